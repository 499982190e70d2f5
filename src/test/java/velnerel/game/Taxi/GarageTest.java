/*
 * Plays the garage through Play. Each test reaches the title with OptionsTest.title, opens the
 * garage with one tap, taps the positions listed in the class comment, and checks gold, Velnerel,
 * items and stats in var_, or the popup text through ServerTest.popup. Billing is covered three
 * ways: a request answered by BillingService leaves the shop unpaid, the nonce check is called
 * directly, and one test wraps ArmActivity's transaction handler to give a paid answer.
 */
package velnerel.game.Taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import velnerel.game.Taxi.GG.ArmActivity;
import velnerel.game.Taxi.GG.BillingSecurity;
import velnerel.game.Taxi.GG.BillingService;
import velnerel.game.Taxi.GG.C;
import velnerel.game.Taxi.GG.MarketBilling;
import velnerel.game.Taxi.GG.R;
import velnerel.lib.G;

/**
 * The garage as the title opens it. Top menu: Repair 248 36, Tune 400 36, Cash 552 36, Back 735 36;
 * lists along the bottom (y 414); Buy at 480 306; part slots from 64 142; a popup's OK at 400 335.
 */
@RunWith(RobolectricTestRunner.class)
public class GarageTest {
	static SceneGARAGE open(Play p) throws Exception {
		// The title's garage button; 300 ms lets the scene load.
		p.run("tap 700 50");
		p.wait(300);
		return (SceneGARAGE) p.view.scene;
	}

	static void taps(Play p, String... at) throws Exception {
		for (String xy : at)
			p.run("tap " + xy);
	}

	/** The text of the popup on top, or null. */
	@Test
	public void aRepairCostsGoldAndFillsTheGauge() throws Exception {
		Play p = OptionsTest.title();
		// Drains the fuel so a repair is needed; the repair then costs 100 gold and fills the tank
		// to maxFuel.
		var_.fuel -= 100000;
		int gold = var_.getGold();
		open(p);
		taps(p, "248 36", "106 414");
		assertEquals(gold - 100, var_.getGold());
		assertEquals(var_.maxFuel, var_.fuel);
	}

	@Test
	public void aPartBoughtForGoldIsEquippedAndHoldsAtTheNextStart() throws Exception {
		Play p = OptionsTest.title();
		int gold = var_.getGold();
		open(p);
		// Tune menu, a list entry, a part slot, then Buy: 250 gold, and part 20 is bought,
		// equipped and raises acc to 40.
		taps(p, "400 36", "703 414", "170 142", "480 306");
		assertEquals(gold - 250, var_.getGold());
		assertEquals(1, var_.buyItem[20][0]);
		assertEquals(1, var_.eqItem[20]);
		assertEquals(40, var_.acc);
		// Restart reloads the saved files, so equipment and stats must survive it; speed is then
		// 153.
		p.restart();
		p.wait(8000);
		assertEquals(1, var_.eqItem[20]);
		assertEquals(40, var_.acc);
		assertEquals(153, var_.speed);
	}

	@Test
	public void aVelnerelCashItemCostsVelnerelAndGrantsItsGoods() throws Exception {
		Play p = OptionsTest.title();
		// Adds the difference, leaving exactly 30 Velnerel.
		var_.addVelnerel(30 - var_.getVelnerel());
		int gold = var_.getGold();
		open(p);
		// The first cash item costs 10 (30 to 20) and gives 500 gold; the second, below, costs the
		// remaining 20.
		taps(p, "552 36", "480 306");
		assertEquals(20, var_.getVelnerel());
		assertEquals(gold + 500, var_.getGold());
		// the timed item, free fuel for 3 days, is kept by the next title until its time is up
		taps(p, "259 414", "480 306");
		assertEquals(0, var_.getVelnerel());
		// The timed item stores its end time here, and 0 when there is none.
		long end = var_.cashItem[2];
		assertTrue(end > 0);
		// Two days in, a restart keeps the item; after the third day a restart clears it to 0.
		ShadowSystemClock.advanceBy(Duration.ofDays(2));
		p.restart();
		p.wait(8000);
		assertEquals(end, var_.cashItem[2]);
		ShadowSystemClock.advanceBy(Duration.ofDays(1));
		p.restart();
		p.wait(8000);
		assertEquals(0, var_.cashItem[2]);
	}

	@Test
	public void aMoneyItemIsAnsweredUnpaidAndTheShopReturnsToNormal() throws Exception {
		Play p = OptionsTest.title();
		int gold = var_.getGold(), velnerel = var_.getVelnerel();
		SceneGARAGE garage = open(p);
		// Creating the service registers it, so the purchase request gets its cancelled-order
		// answer.
		Robolectric.setupService(BillingService.class);
		taps(p, "552 36", "432 414", "480 306");
		p.wait(100);
		// Done but not charged: the cash state returns to 0 and both balances are unchanged.
		assertTrue(MarketBilling.isDone());
		assertFalse(MarketBilling.checkCharge());
		assertEquals(0, garage.nCashStat);
		assertEquals(gold, var_.getGold());
		assertEquals(velnerel, var_.getVelnerel());
	}

	@Test
	public void aLevelTooLowTooLittleMoneyOrNoTunablePackageIsRefusedWithItsPopup() throws Exception {
		Play p = OptionsTest.title();
		// No Velnerel, so every cash-priced purchase must fail.
		var_.addVelnerel(-var_.getVelnerel());
		open(p);
		// A first refusal shows var5. After OK closes it, a second item shows var10 and leaves
		// both item-19 entries at 0.
		taps(p, "400 36", "703 414", "432 414", "480 306");
		assertEquals(G.getString(R.string.var5), ServerTest.popup());
		taps(p, "400 335", "259 414", "480 306");
		assertEquals(G.getString(R.string.var10), ServerTest.popup());
		assertEquals(0, var_.buyItem[19][1] + var_.buyItem[19][2]);
		// a repair needs more gold than its price, even a price of 0
		var_.addGold(-var_.getGold());
		taps(p, "400 335", "248 36", "106 414");
		assertEquals(G.getString(R.string.var10), ServerTest.popup());
		// the engine's tune kit is shown but not equipped: its part slots stay shut
		taps(p, "400 335", "400 36", "106 414", "64 142");
		assertEquals(G.getString(R.string.var0), ServerTest.popup());
	}

	@Test
	public void verifyPurchaseDropsAnAnswerWithANonceItDidNotMake() {
		// An order in the form BillingService builds, with state 1 (cancelled).
		String orders = ",\"orders\":[{\"purchaseState\":1,\"productId\":\"taxi_2012_03\","
				+ "\"packageName\":\"velnerel.game.Taxi.GG\",\"purchaseTime\":0}]}";
		long nonce = BillingSecurity.generateNonce();
		// A nonce one above the one just made is unknown, so the whole answer is dropped. The made
		// nonce yields one order even though that order is cancelled.
		assertNull(BillingSecurity.verifyPurchase("{\"nonce\":" + (nonce + 1) + orders, null));
		assertEquals(1, BillingSecurity.verifyPurchase("{\"nonce\":" + nonce + orders, null).size());
	}

	@Test
	public void aPaidAnswerSetByTheTestGrantsTheItemAndRecordsThePurchase() throws Exception {
		Play p = OptionsTest.title();
		int velnerel = var_.getVelnerel();
		SceneGARAGE garage = open(p);
		ArmActivity arm = (ArmActivity) p.activity;
		// The original handler is kept so the paid list still passes through its product-id check
		// and sets MarketBilling.result.
		final Handler market = arm.mTransactionHandler;
		// this test's own answer: the order for the product, paid
		arm.mTransactionHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				ArrayList<BillingSecurity.VerifiedPurchase> paid = new ArrayList<>();
				// PID[2] must equal the id that the tapped item requested, or the check leaves
				// result at 0.
				paid.add(new BillingSecurity.VerifiedPurchase(C.PurchaseState.PURCHASED, null, MarketBilling.PID[2], "", 0, null));
				market.handleMessage(Message.obtain(market, 0, paid));
			}
		};
		taps(p, "552 36", "432 414", "480 306");
		// Polls up to 10 frames for cash state 10.
		for (int i = 0; i < 10 && garage.nCashStat != 10; i++)
			p.wait(33);
		assertTrue(MarketBilling.checkCharge());
		assertNotNull(garage.rank);
		// One more frame grants the 100 Velnerel and returns the state to 0.
		p.wait(33);
		assertEquals(velnerel + 100, var_.getVelnerel());
		assertEquals(0, garage.nCashStat);
	}
}
