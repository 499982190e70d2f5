/*
 * Creates two main-looper handlers and then the game view. The first takes message 1 as a product
 * id, remembers it and asks BillingHelper for the purchase. The second receives the verified
 * purchase list and sets MarketBilling.result to 1 only when a purchased order carries that
 * remembered id. Resume and pause start and stop the view's frame loop.
 */
package velnerel.game.Taxi.GG;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

import velnerel.lib.MainViewT;

/**
 * The launcher: it hosts the game view and carries purchase requests (message 1, the product id)
 * to the billing service and their verified answers back to MarketBilling.
 */
public class ArmActivity extends Activity {
	/**
	 * Static, so code without a reference to the activity can post purchase requests; each
	 * onCreate replaces it.
	 */
	public static Handler mHandler;
	public Handler mTransactionHandler;
	String productId;
	MainViewT view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					// Kept so the transaction handler can match the answer to this request.
					productId = (String) msg.obj;
					BillingHelper.requestPurchase(productId);
				}
			}
		};
		mTransactionHandler = new Handler(Looper.getMainLooper()) {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				// Reset before the scan, so a null list (an answer that failed the check) or no
				// matching purchased order leaves 0.
				MarketBilling.result = 0;
				ArrayList<BillingSecurity.VerifiedPurchase> purchases = (ArrayList<BillingSecurity.VerifiedPurchase>) msg.obj;
				if (purchases != null)
					for (BillingSecurity.VerifiedPurchase p : purchases)
						if (p.isPurchased() && p.productId.equals(productId))
							MarketBilling.result = 1;
			}
		};
		MarketBilling.init(this);
		setContentView(R.layout.main);
		view = (MainViewT) findViewById(R.id.mainView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		view.resume();
	}

	@Override
	protected void onPause() {
		// The frame loop and sound stop before the activity's own pause runs.
		view.pause();
		super.onPause();
	}
}
