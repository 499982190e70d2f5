// Stand-in for the market's billing service, which is not rebuilt: it charges nothing and
// answers every purchase request as not charged.
package velnerel.game.Taxi.GG;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not bound by anyone; it is reached only through the static BillingHelper.service it sets when
 * created.
 */
public class BillingService extends Service {
	@Override
	public void onCreate() {
		super.onCreate();
		// Until the service is created, requests carry no data.
		BillingHelper.service = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The answer to a purchase request: unsigned data with the request's nonce and one cancelled
	 * order for the product.
	 */
	String requestPurchase(String productId, long nonce) {
		try {
			JSONObject order = new JSONObject();
			// Ordinal 1, CANCELED, so the order never counts as bought.
			order.put("purchaseState", C.PurchaseState.CANCELED.ordinal());
			order.put("productId", productId);
			order.put("packageName", getPackageName());
			order.put("purchaseTime", System.currentTimeMillis());
			JSONObject data = new JSONObject();
			// The caller's nonce is echoed so that BillingSecurity's nonce check accepts the
			// answer.
			data.put("nonce", nonce);
			data.put("orders", new JSONArray().put(order));
			return data.toString();
		} catch (JSONException e) {
			// A JSON failure yields null, which then goes to verification as no data.
			return null;
		}
	}
}
