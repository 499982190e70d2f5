/*
 * Starts a seeded new game from the title into town mode, drives it with Play's scripted taps,
 * presses and waits, and checks the taxi, the Traffic map and var_. town() fills p, s and t and
 * must run before park or pickUp. TownServicesTest uses these helpers through its own instance.
 */
package velnerel.game.Taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Town mode as the title starts it: driving, fares, crashes and fuel. */
@RunWith(RobolectricTestRunner.class)
public class TownTest {
	Play p;
	ScenePLAY s;
	Traffic t;

	/** A new player in the town with the wheel and auto-accel, the quest panel closed. */
	void town() throws Exception {
		p = Play.start();
		// Given before play starts; pickUp's fixed passenger tile assumes this seed.
		p.run("seed 1");
		var_.bControlType = 0;
		var_.bAutoAccel = true;
		p.wait(8000);
		p.run("tap 300 53");
		p.wait(3000);
		p.run("tap 529 344");
		p.wait(100);
		s = (ScenePLAY) p.view.scene;
		t = (Traffic) s.map;
	}

	/** Puts the taxi at rest in the middle of tile (x, y). */
	void park(int x, int y) {
		// A tile spans 50 units and its middle is 25 units in, scaled by Map.SEG, so tile 405
		// gives 20275 * Map.SEG.
		s.vTaxi.x = (x * 50 + 25) * Map.SEG;
		s.vTaxi.y = (y * 50 + 25) * Map.SEG;
		s.vTaxi.vp.x = s.vTaxi.vp.y = 0;
		s.vTaxi.speed = 0;
		s.vTaxi.state = 2;
	}

	/** The first passenger, at (416,359), is picked up beside the taxi; the world map is closed. */
	void pickUp() throws Exception {
		// One row above the passenger at (416, 359), which is near enough for the pickup within
		// 200 ms; t.state 2 confirms it.
		park(416, 358);
		p.wait(200);
		assertEquals(2, t.state);
		p.run("tap 30 30");
		p.wait(100);
	}

	@Test
	public void theTaxiAcceleratesAndTurnsWithTheWheelAndThePad() throws Exception {
		town();
		assertEquals(2, s.vTaxi.dir);
		int x = s.vTaxi.x;
		p.run("down 740 392");
		p.wait(1000);
		assertTrue(s.vTaxi.speed > 50);
		assertTrue(s.vTaxi.x > x);
		p.run("tap 70 410");
		assertEquals(1, s.vTaxi.dir);
		var_.bAutoAccel = false;
		p.run("tap 740 392");
		assertEquals(2, s.vTaxi.state);
		var_.bControlType = 1;
		p.run("tap 130 470");
		assertEquals(2, s.vTaxi.dir);
	}

	@Test
	public void aSteeringButtonReleasedOffThePadStopsTurning() throws Exception {
		town();
		p.run("down 70 410");
		p.run("move 400 300");
		p.run("up 400 300");
		int dir = s.vTaxi.dir;
		p.wait(1000);
		assertEquals(dir, s.vTaxi.dir);
	}

	@Test
	public void aFareDeliveredInTimePaysInGold() throws Exception {
		town();
		pickUp();
		int gold = var_.getGold();
		// destPos is in map units; dividing by Map.SIZESEG gives the tile that park takes.
		park(t.destPos[0].x / Map.SIZESEG, t.destPos[0].y / Map.SIZESEG);
		p.wait(200);
		assertEquals(3, t.state);
		assertTrue(var_.getGold() > gold);
		assertEquals(4, var_.progress);
	}

	@Test
	public void aFareWhoseTimeRunsOutFails() throws Exception {
		town();
		pickUp();
		int gold = var_.getGold();
		// A destTime of 50 runs out within the 1500 ms wait. The fare is then dropped (destPos
		// null, state 0) and pays nothing.
		t.destTime = 50;
		p.wait(1500);
		assertNull(t.destPos);
		assertEquals(0, t.state);
		assertEquals(gold, var_.getGold());
	}

	@Test
	public void aCrashIntoACarLowersTheHull() throws Exception {
		town();
		t.clearTraffic();
		park(406, 358);
		// The car stands 80 * Map.SEG ahead in x on the taxi's row with both speeds 0. Traffic was
		// cleared first so nothing else is hit, and VSize is raised along with the add to match
		// the list.
		Vehicle car = new Vehicle(t.popPos, 2, t.imgVe[2], 2);
		car.x = s.vTaxi.x + 80 * Map.SEG;
		car.y = s.vTaxi.y;
		car.cSpeed = car.mSpeed = 0;
		t.ve.add(car);
		t.VSize++;
		p.run("down 740 392");
		p.wait(2000);
		assertTrue(var_.hull < var_.maxHull);
	}

	@Test
	public void drivingBurnsFuel() throws Exception {
		town();
		int fuel = var_.fuel;
		p.run("down 740 392");
		p.wait(1000);
		assertTrue(var_.fuel < fuel);
	}
}
