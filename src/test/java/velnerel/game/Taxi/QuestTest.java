/*
 * Drives the town scene through TownTest's helpers to check the current quest, its clear reward,
 * zone unlocking, timed events and what survives a restart. Each test first calls town.town(),
 * then writes MainView.cq and var_ fields directly, steps frames with p.wait and taps with p.run.
 * The helpers quest, fare and startEvent all act on that shared town and on static game state, so
 * they only work after town.town() has run.
 */
package velnerel.game.Taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.G;

/**
 * The town's quests and events (dat/quest, event0). The quest button is at 770 160; the quest
 * panel's OK and an event popup's OK at 529 344.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestTest {
	/**
	 * The TownTest whose town() setup, park helper and p, t and s fields every test and helper
	 * here go through.
	 */
	TownTest town = new TownTest();

	/** Makes quest row i the current one, not yet done. */
	void quest(int i) {
		MainView.cq.cqIndex = i;
		MainView.cq.userVal = 0;
		MainView.cq.bClear = false;
		// The index, count and clear flag are written before setQuest, so it works from row i with
		// nothing yet done.
		MainView.cq.setQuest();
	}

	/** A passenger gets in (the world map that opens is closed) and is driven to the goal. */
	void fare() throws Exception {
		// Setting bPassenger to 1 seats a passenger at once; after one 100 ms step, the tap at 30
		// 30 dismisses the world map this opens.
		town.t.bPassenger = 1;
		town.p.wait(100);
		town.p.run("tap 30 30");
		// park takes tile coordinates, so destination 0's position is divided by Map.SIZESEG
		// before the car is set down there.
		town.park(town.t.destPos[0].x / Map.SIZESEG, town.t.destPos[0].y / Map.SIZESEG);
		// The second wait gives the arrival time to be counted before the next fare starts.
		town.p.wait(1000);
	}

	/** Stops on the start tile of an event and confirms its popup. */
	void startEvent(int x, int y) throws Exception {
		town.park(x, y);
		town.p.wait(200);
		// Traffic state 2 is asserted before the OK tap, so a tile that starts no event fails here
		// rather than in a later check.
		assertEquals(2, town.t.state);
		town.p.run("tap 529 344");
	}

	@Test
	public void theQuestButtonShowsTheQuestAndAFaresQuestPaysOnceForItsCount() throws Exception {
		town.town();
		// Quest row 4 is one that three fares complete for 200 gold, as the loop and the gold
		// checks below show.
		quest(4);
		town.p.run("tap 770 160");
		town.p.wait(100);
		assertTrue(MainView.cq.bShow);
		assertTrue(town.t.bPause);
		town.p.run("tap 529 344");
		town.p.wait(100);
		assertFalse(MainView.cq.bShow);
		assertFalse(town.t.bPause);
		// The panel reopens by itself once the third fare meets the count.
		for (int i = 0; i < 3; i++)
			fare();
		assertTrue(MainView.cq.bShow);
		int gold = var_.getGold();
		// The first OK pays the 200 gold and moves on to row 5. The second OK only closes the
		// panel, and the gold staying at gold + 200 shows the reward is not paid twice.
		town.p.run("tap 529 344");
		assertEquals(gold + 200, var_.getGold());
		assertEquals(5, MainView.cq.cqIndex);
		town.p.run("tap 529 344");
		town.p.wait(100);
		assertFalse(MainView.cq.bShow);
		assertEquals(gold + 200, var_.getGold());
	}

	@Test
	public void aZoneUnlockQuestOpensTheBlocksBarriers() throws Exception {
		town.town();
		int[][] cells = town.t.maparray[0];
		// Cell [318][370] of layer 0 holds tile 9 in its low byte while the zone is closed.
		assertEquals(9, cells[318][370] & 0xff);
		quest(6);
		// The quest is marked cleared directly instead of being played, so the next frame shows
		// the clear panel, whose OK grants the unlock.
		MainView.cq.bClear = true;
		town.p.wait(100);
		town.p.run("tap 529 344");
		assertEquals(1, var_.zoneOpen);
		// After the unlock, that cell's low byte is 10 or more and its top byte is 0. Cell
		// [318][340] outside the block keeps tile 9.
		assertTrue((cells[318][370] & 0xff) >= 10);
		assertEquals(0, cells[318][370] >>> 24);
		assertEquals(9, cells[318][340] & 0xff);
	}

	@Test
	public void aCheckpointEventCollectedInTimeGivesStarsByItsLimits() throws Exception {
		town.town();
		// progress is set to 6 before the event's start tile at (415, 345) is used.
		var_.progress = 6;
		int gold = var_.getGold();
		for (int run = 0; run < 2; run++) {
			startEvent(415, 345);
			// 9 s is past the 3-star limit (8 s) and within the 2-star one (12 s).
			town.p.wait(run == 0 ? 9000 : 100);
			// The three checkpoints north of the start, at y 338, 331 and 324, are touched in that
			// order.
			for (int y : new int[] { 338, 331, 324 }) {
				town.park(415, y);
				town.p.wait(100);
			}
			town.p.wait(1000);
		}
		// The second, fast run raises event 0's stars to 3; the slow first run earned 2.
		assertEquals(3, var_.eventStar[0]);
		// 50 gold doubled per star gained: 2 stars from none, then 1 more.
		assertEquals(gold + 200 + 100, var_.getGold());
	}

	@Test
	public void anEventStartedWithAPoliceCarAboutLetsPoliceComeAgain() throws Exception {
		town.town();
		var_.progress = 6;
		Traffic t = town.t;
		// A police car is added by hand, so VSize and policeNum are raised to match the list.
		// Starting the event must then bring policeNum back to 0.
		t.ve.add(new Vehicle(t.popPos, 0, t.imgVe[9], 9));
		t.VSize++;
		t.policeNum++;
		startEvent(415, 345);
		assertEquals(0, t.policeNum);
	}

	@Test
	public void aCheckpointEventThatRunsOutLeavesTheMinimap() throws Exception {
		town.town();
		var_.progress = 6;
		startEvent(415, 345);
		// The car is parked off every checkpoint, and destTime is cut to 50, so the event's time
		// runs out within the 1.5 s wait.
		town.park(405, 357);
		town.t.destTime = 50;
		town.p.wait(1500);
		assertNull(town.t.eventMap);
	}

	@Test
	public void aRoadBlockEventThatRunsOutFailsAndRestoresTheBarriers() throws Exception {
		town.town();
		var_.progress = 7;
		// progress 7 and one star on event 0 are set before the start tile at (398, 357) is used.
		var_.eventStar[0] = 1;
		startEvent(398, 357);
		int[][] cells = town.t.maparray[0];
		// While the event runs, cell [344][395] is barrier tile 9. Once time runs out it is back
		// to 10 or more, and the var23 popup is showing.
		assertEquals(9, cells[344][395] & 0xff);
		town.park(405, 357);
		town.t.destTime = 50;
		town.p.wait(1500);
		assertTrue((cells[344][395] & 0xff) >= 10);
		assertEquals(G.getString(R.string.var23), ServerTest.popup());
	}

	@Test
	public void questStateAndStarsSurviveARestart() throws Exception {
		town.town();
		quest(4);
		fare();
		var_.eventStar[0] = 2;
		// saveZoneData writes the stars; the quest row and its fare count are read back after the
		// restart as well.
		var_.saveZoneData();
		Play p = town.p;
		// The restart needs 8 s for logo and title. The tap at 300 53 then reopens the town, where
		// row 4 with one fare counted and 2 stars on event 0 must be back.
		p.restart();
		p.wait(8000);
		p.run("tap 300 53");
		p.wait(3000);
		assertEquals(4, MainView.cq.cqIndex);
		assertEquals(1, MainView.cq.userVal);
		assertEquals(2, var_.eventStar[0]);
	}
}
