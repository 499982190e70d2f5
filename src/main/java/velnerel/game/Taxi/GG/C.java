/*
 * Holds the purchase-state enum, whose valueOf(int) maps a response number to a state by ordinal.
 */
package velnerel.game.Taxi.GG;

public class C {
	/** The purchaseState numbers of a purchase response: 0, 1, 2. */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/** An unknown number counts as cancelled. */
		public static PurchaseState valueOf(int index) {
			// For example, 0 gives PURCHASED, while 7 or -1 fall back to CANCELED.
			PurchaseState[] values = values();
			if (index < 0 || index >= values.length)
				return CANCELED;
			return values[index];
		}
	}
}
