/*
 * Checks town rules on the TownTest scene: a crash along either axis, a lane change into an
 * occupied lane, bonus totals going back to zero, a drift starting from a slide either way, the
 * last object tile being drawn, and a touch beside the quest panel. Each test writes Traffic or
 * VeTaxi fields directly, then calls the game method or steps one frame. The outcome therefore
 * depends only on the state set up here.
 */
package velnerel.game.Taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the town mended in faults A7-A10: crashes, bonus streaks, drifts and object tiles. */
@RunWith(RobolectricTestRunner.class)
public class TownRulesTest {
	TownTest town = new TownTest();

	@Test
	public void aCrashDamagesOnEitherAxis() throws Exception {
		town.town();
		Traffic t = town.t;
		VeTaxi taxi = town.s.vTaxi;
		// clearTraffic empties the roads, so only the cars made here can be involved.
		t.clearTraffic();
		int[][] hits = { { 3000, 0 }, { 0, 3000 } };
		for (int[] hit : hits) {
			Vehicle car = new Vehicle(t.popPos, 0, t.imgVe[2], 2);
			// The car sits ten times the velocity away along the axis of motion, so each hit comes
			// along one axis only: 3000 on x, then 3000 on y.
			car.x = taxi.x + hit[0] * 10;
			car.y = taxi.y + hit[1] * 10;
			taxi.vp.x = hit[0];
			taxi.vp.y = hit[1];
			int hull = var_.hull;
			t.setCrashCar(taxi, car);
			assertTrue(var_.hull < hull);
			// Each crash must lower hull and leave the other car in state 6.
			assertEquals(6, car.state);
		}
	}

	@Test
	public void aCarChangingLaneSouthwardSlowsForACarInItsNewLane() throws Exception {
		town.town();
		Traffic t = town.t;
		t.clearTraffic();
		// Southbound lanes at x 334-336: the car moves from (335,330) to (336,331), where a car
		// stands.
		Vehicle car = new Vehicle(t.popPos, 3, t.imgVe[2], 2), ahead = new Vehicle(t.popPos, 4, t.imgVe[2], 2);
		car.x = (335 * 50 + 25) * Map.SEG;
		car.y = (330 * 50 + 25) * Map.SEG;
		ahead.x = (336 * 50 + 25) * Map.SEG;
		ahead.y = (331 * 50 + 25) * Map.SEG;
		car.setPosStat();
		car.tPos.x = 336;
		car.tPos.y = 331;
		// At speed 60, with a car standing in the target tile, control() must bring cSpeed below
		// 50.
		car.speed = 60;
		t.ve.add(ahead);
		t.VSize++;
		car.control(t);
		assertTrue(car.cSpeed < 50);
	}

	@Test
	public void bonusTotalsStartAgainAfterTheirStreak() throws Exception {
		town.town();
		// Both totals are set above zero; after one 100 ms step both must be 0 again.
		town.t.bonusPrice[0] = 5000;
		town.t.bonusPrice[1] = 3000;
		town.p.wait(100);
		assertEquals(0, town.t.bonusPrice[0]);
		assertEquals(0, town.t.bonusPrice[1]);
	}

	@Test
	public void aSlideEitherWayWhileFacingUpStartsADrift() throws Exception {
		town.town();
		VeTaxi taxi = town.s.vTaxi;
		for (int side : new int[] { -1, 1 }) {
			taxi.setDir(0);
			taxi.state = 1;
			taxi.speed = 300;
			// Facing direction 0 at speed 300 with gripState 1, a sideways velocity of 8000 in
			// either direction must make drive() set gripState to 0.
			taxi.gripState = 1;
			taxi.vp.x = side * 8000;
			taxi.vp.y = 0;
			taxi.drive();
			assertEquals(0, taxi.gripState);
		}
	}

	@Test
	public void theLastObjectTileDrawsAndOnePastItIsSkipped() throws Exception {
		town.town();
		int[][] cells = town.t.maparray[0];
		// Object ids go in the top byte of a cell. 133 must be drawn, and 134, one past it, must
		// be skipped without failing the frame.
		cells[360][410] |= 133 << 24;
		cells[360][411] |= 134 << 24;
		town.p.wait(100);
		Bitmap frame = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		// The whole window is drawn into an 800x480 bitmap so one pixel of the barrier can be
		// sampled.
		town.p.activity.getWindow().getDecorView().draw(new Canvas(frame));
		// Tile (410,360) has its bottom edge at y 365, 275 px across; the barrier is yellow.
		assertEquals(0xfff0c81e, frame.getPixel(289, 337));
	}

	@Test
	public void aTouchBesideTheQuestPanelLeavesItOpen() throws Exception {
		Play p = Play.start();
		p.wait(8000);
		// The title button at 300 53 opens the town with the quest panel showing. A tap at 100 100
		// lies outside the panel and must not close it.
		p.run("tap 300 53");
		p.wait(3000);
		p.run("tap 100 100");
		assertTrue(MainView.cq.bShow);
	}
}
