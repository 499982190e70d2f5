/*
 * Drives town mode through TownTest's helpers: town() starts a new player, and park() stops the
 * taxi on a tile. Each test then lets the game run with p.wait or taps screen points, and checks
 * var_ and the play scene. JUnit builds a new instance of this class, and so a new TownTest, for
 * every test, so p, s and t start empty each time. town() must run first, because park, pickUp and
 * every p call use the fields it fills.
 */
package velnerel.game.Taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.G;

/**
 * The town's gas station, items, pause menu (Resume 400 127, Garage 400 188, Quit 400 371; a
 * popup's OK at 529 344, or 400 335 alone), world map and saved position.
 */
@RunWith(RobolectricTestRunner.class)
public class TownServicesTest {
	TownTest town = new TownTest();

	@Test
	public void theGasTileRefuelsForGoldAsFarAsTheGoldGoes() throws Exception {
		town.town();
		// The taxi is 60000 below full. The asserts expect 60 gold taken and showPrice set to -60,
		// so the tile sells 1000 fuel per gold.
		var_.fuel = var_.maxFuel - 60000;
		int gold = var_.getGold();
		town.park(410, 359);
		town.p.wait(100);
		assertEquals(var_.maxFuel, var_.fuel);
		assertEquals(gold - 60, var_.getGold());
		assertEquals(-60, town.t.showPrice);
		// Adding 5 minus the balance leaves exactly 5 gold. With 60000 missing again, only 5000 is
		// bought and gold stops at 0.
		var_.addGold(5 - var_.getGold());
		var_.fuel = var_.maxFuel - 60000;
		town.p.wait(100);
		assertEquals(var_.maxFuel - 55000, var_.fuel);
		assertEquals(0, var_.getGold());
	}

	@Test
	public void anItemPickedUpPaysItsGoods() throws Exception {
		town.town();
		town.park(405, 357);
		town.p.wait(100);
		var_.fuel = var_.maxFuel - 100000;
		var_.boost = 0;
		int gold = var_.getGold(), velnerel = var_.getVelnerel();
		// One item of each type 0 to 3 is added at the taxi's own position. Together they are
		// expected to give 50 gold, 10 velnerel, 80000 fuel (100000 missing becomes 20000) and
		// 80000 boost, unless maxBoost is lower.
		for (int type = 0; type < 4; type++)
			town.t.addItem(town.s.vTaxi.getPOS(), type);
		town.p.wait(100);
		assertEquals(gold + 50, var_.getGold());
		assertEquals(velnerel + 10, var_.getVelnerel());
		assertEquals(var_.maxFuel - 20000, var_.fuel);
		assertEquals(Math.min(80000, var_.maxBoost), var_.boost);
	}

	@Test
	public void quitFromThePauseMenuSavesThePositionAndTheNextVisitStartsThere() throws Exception {
		town.town();
		var_.progress = 4;
		town.park(405, 357);
		town.t.mapView = 1;
		town.p.wait(100);
		town.p.run("tap 30 30");
		town.p.wait(100);
		town.p.run("tap 400 371");
		town.p.run("tap 529 344");
		town.p.wait(3000);
		assertTrue(town.p.view.scene instanceof SceneTITLE);
		assertEquals(405, var_.sx);
		// The saved y is 357 + (1 << 20) = 1048933, exactly 1 << 20 more than the sy the resumed
		// taxi gets back.
		assertEquals(357 + (1 << 20), var_.sy);
		town.p.run("tap 300 53");
		town.p.wait(3000);
		ScenePLAY s = (ScenePLAY) town.p.view.scene;
		assertEquals(405, s.vTaxi.sx);
		assertEquals(357, s.vTaxi.sy);
		assertEquals(1, s.map.mapView);
	}

	@Test
	public void thePauseMenuGoesToTheGarageOnlyFromProgressThreeAndAsksDuringAFare() throws Exception {
		town.town();
		town.p.run("tap 30 30");
		town.p.wait(100);
		town.p.run("tap 400 188");
		town.p.wait(100);
		assertEquals(G.getString(R.string.var9), ServerTest.popup());
		town.p.run("tap 400 335");
		town.p.run("tap 400 127");
		// With a passenger aboard, Garage asks with var6 instead and its OK enters SceneGARAGE.
		// 735 36 later leaves the garage for play with Map.gameType 2.
		town.pickUp();
		town.p.run("tap 30 30");
		town.p.wait(100);
		town.p.run("tap 400 188");
		town.p.wait(100);
		assertEquals(G.getString(R.string.var6), ServerTest.popup());
		town.p.run("tap 529 344");
		town.p.wait(3000);
		assertTrue(town.p.view.scene instanceof SceneGARAGE);
		town.p.run("tap 735 36");
		town.p.wait(3000);
		assertTrue(town.p.view.scene instanceof ScenePLAY);
		assertEquals(2, Map.gameType);
	}

	@Test
	public void theWorldMapOpensZoomsWithinItsBoundsPansAndCloses() throws Exception {
		town.town();
		ScenePLAY s = town.s;
		town.p.run("tap 100 30");
		town.p.wait(100);
		assertTrue(s.worldMap);
		// Zoom is expected to end at exactly 2.2 after this pinch and at 0.8 after the second one,
		// whatever the finger distances.
		town.p.run("pinch 400 240 100 600");
		town.p.wait(100);
		assertEquals(2.2f, s.zoom, 0.001f);
		int fx = s.fx;
		// Dragging 100 pixels to the left at zoom 2.2 must raise fx by exactly 100.
		town.p.run("down 600 300");
		town.p.run("move 500 300");
		town.p.run("up 500 300");
		town.p.wait(100);
		assertEquals(fx + 100, s.fx);
		town.p.run("pinch 400 240 600 50");
		town.p.wait(100);
		assertEquals(0.8f, s.zoom, 0.001f);
		town.p.run("tap 30 30");
		town.p.wait(100);
		assertFalse(s.worldMap);
		assertFalse(town.t.bPause);
	}
}
