/*
 * Requests run synchronously: requestPurchase asks the running service for signed data with a
 * fresh nonce, verifies that data at once and posts the result as message 0 to whatever handler
 * was set.
 */
package velnerel.game.Taxi.GG;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Passes a purchase request to the billing service, checks its answer with BillingSecurity and
 * hands the verified orders (null when the answer fails the check) to the completed handler.
 */
public class BillingHelper {
	/**
	 * Set by BillingService.onCreate and cleared by stopService. While it is null, a request goes
	 * on to verification with null data.
	 */
	static BillingService service;
	static Handler completedHandler;

	public static void setCompletedHandler(Handler handler) {
		completedHandler = handler;
	}

	static void requestPurchase(String productId) {
		String signedData = null;
		if (service != null)
			signedData = service.requestPurchase(productId, BillingSecurity.generateNonce());
		// The signature passed here is always null.
		verifyPurchase(signedData, null);
	}

	static void verifyPurchase(String signedData, String signature) {
		ArrayList<BillingSecurity.VerifiedPurchase> purchases = BillingSecurity.verifyPurchase(signedData, signature);
		// With no handler set, the verified result is dropped.
		if (completedHandler != null)
			completedHandler.sendMessage(Message.obtain(completedHandler, 0, purchases));
	}

	public static void stopService() {
		if (service != null) {
			service.stopSelf();
			service = null;
		}
	}
}
