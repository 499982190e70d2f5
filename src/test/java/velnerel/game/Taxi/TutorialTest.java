/*
 * Runs the tutorial from the title for a player with an empty id, using Racing's park and race
 * helpers, and checks scripts, menus and results. list() reaches the tutorial menu and must come
 * before race(). Files a test relies on are written before list() starts the game. newPlayer
 * resets var_'s record flag and medal price before each test, because var_'s fields are static.
 */
package velnerel.game.Taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.G;
import velnerel.lib.Scene;

/** The tutorial as the title starts it: catalogues, scripted tracks, game types and medals. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest extends Racing {
	@Before
	public void newPlayer() {
		var_.bNewRecord = false;
		var_.medalPrice = 0;
	}

	/** The tutorial of a new player without an ID, its register prompt answered with Cancel. */
	void list() throws Exception {
		p = Play.start();
		// An empty id makes the tutorial prompt to register. 293 335 answers Cancel, where the
		// first test taps OK at 507 335.
		var_.id = "";
		p.wait(8000);
		p.run("tap 100 53");
		p.wait(3000);
		p.run("tap 293 335");
	}

	/** First Lap driven as its script asks: up the first straight, the right side, the start line. */
	void firstLap() throws Exception {
		park(3, 6, 200);
		park(21, 10, 200);
		park(3, 12, 200);
	}

	@Test
	public void withoutAnIdTheTutorialAsksToRegisterAndOkOpensRegistration() throws Exception {
		p = Play.start();
		var_.id = "";
		p.wait(8000);
		p.run("tap 100 53");
		p.wait(3000);
		assertEquals(G.getString(R.string.var19), ServerTest.popup());
		p.run("tap 507 335");
		p.wait(100);
		assertTrue(Scene.ctrl.get(Scene.ctrl.size() - 1) instanceof CtrlNetwork);
	}

	@Test
	public void tu1sScriptHoldsTheWheelUntilItReleasesItAndItsChecksClearTheTrack() throws Exception {
		list();
		race();
		// While bHoldCar is set, the wheel tap leaves dir at 0. Reaching (3, 6) releases the car,
		// and the same tap then turns it to 1.
		assertTrue(s.bHoldCar);
		assertNotNull(s.sh.img);
		p.run("tap 200 410");
		assertEquals(0, s.vTaxi.dir);
		park(3, 6, 200);
		assertFalse(s.bHoldCar);
		p.run("tap 200 410");
		assertEquals(1, s.vTaxi.dir);
		// Crossing the start line before the right side leaves lap.state at 0, so checkpoints only
		// count in order. After (21, 10), the second pass ends at state 3, clears both images and
		// saves a tu1_3 score.
		park(3, 12, 200);
		assertEquals(0, lap.state);
		park(21, 10, 200);
		assertNotNull(s.sh.imgMap);
		park(3, 12, 200);
		assertEquals(3, lap.state);
		assertNull(s.sh.img);
		assertNull(s.sh.imgMap);
		assertTrue(var_.getHiScore("tu1_3") > 0);
	}

	@Test
	public void clearingTu1OpensCatalogue1AndItsMedalIsSavedUnlocksTheNextTrackAndPaysOnce() throws Exception {
		list();
		// While catalogue 1 is locked, its tab pops var3 and selCtlg stays 0.
		p.run("tap 400 38");
		assertEquals(G.getString(R.string.var3), ServerTest.popup());
		p.run("tap 400 335");
		assertEquals(0, var_.selCtlg);
		int gold = var_.getGold();
		race();
		firstLap();
		p.wait(3000);
		SceneTUTORIAL tu = (SceneTUTORIAL) p.view.scene;
		// The first clear pays 1000 gold, names the sum in var20 and opens bOpen[1]. Clearing the
		// same track again shows no popup and pays nothing more.
		assertEquals(G.getString(R.string.var20) .replace("%1", "1000"), ServerTest.popup());
		assertEquals(gold + 1000, var_.getGold());
		assertTrue(tu.bOpen[1]);
		p.run("tap 400 335");
		p.run("tap 400 38");
		assertEquals(1, var_.selCtlg);
		p.run("tap 248 38");
		race();
		firstLap();
		p.wait(3000);
		assertNull(ServerTest.popup());
		assertEquals(gold + 1000, var_.getGold());
	}

	@Test
	public void eachGameTypeFailsByItsRule() throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		files.mkdirs();
		// A tu1_3 file whose score after the leading byte is 100 passes checkTutor, as the last
		// test shows. It is written before list() so it is in place when the game starts.
		Files.write(new File(files, "tu1_3_.gcd").toPath(), new byte[] { 0, 100, 0, 0, 0 });
		list();
		// catalogue, track, game type: a lap out of time, a race out of time, coins left at the time
		// limit, a drift lap under the bronze score
		int[][] tracks = { { 0, 1, 3 }, { 0, 2, 4 }, { 1, 0, 6 }, { 2, 0, 5 } };
		for (int[] t : tracks) {
			SceneTUTORIAL tu = (SceneTUTORIAL) p.view.scene;
			tu.setUMenu(t[0]);
			tu.setSelectTrack(t[1]);
			race();
			assertEquals(t[2], Map.gameType);
			// Type 3 is failed by setting var_.medal[0] to 1, and types 4 and 6 by cutting
			// var_.limitTime to 1. Type 5 is driven round its four checkpoints by park.
			if (t[2] == 3)
				var_.medal[0] = 1;
			else if (t[2] != 5)
				var_.limitTime = 1;
			else {
				park(13, 4, 100);
				park(21, 10, 100);
				park(13, 15, 100);
				park(3, 12, 100);
			}
			p.wait(100);
			assertEquals(4, lap.state);
			if (t[2] == 6)
				assertEquals(7, lap.itemv.size());
			p.wait(3000);
		}
		// No failed run may save a score, so the four hi-scores are expected to sum to 0.
		assertEquals(0, var_.getHiScore("tu2_3") + var_.getHiScore("tu3_4") + var_.getHiScore("tu4_6") + var_.getHiScore("tu7_5"));
	}

	@Test
	public void aLockedTrackShowsVar26AndTheMapButtonSwitchesThePanel() throws Exception {
		list();
		SceneTUTORIAL tu = (SceneTUTORIAL) p.view.scene;
		// 432 420 hits a locked track: var26 pops up and selMenu stays 0. 364 310 then toggles
		// tu.state between 0 and 1, removing and restoring trackTextBox in Scene.ctrl.
		p.run("tap 432 420");
		assertEquals(G.getString(R.string.var26), ServerTest.popup());
		p.run("tap 400 335");
		assertEquals(0, var_.selMenu);
		p.run("tap 364 310");
		assertEquals(1, tu.state);
		assertFalse(Scene.ctrl.contains(tu.trackTextBox));
		p.run("tap 364 310");
		assertEquals(0, tu.state);
		assertTrue(Scene.ctrl.contains(tu.trackTextBox));
	}

	@Test
	public void checkTutorReadsTheScoreAfterTheLeadingByte() throws Exception {
		Play.start();
		File tu1 = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tu1_3_.gcd");
		// With a 1 in front of four zeros the check fails even though a byte is set, while a 0 in
		// front of 100 passes. So only the bytes after the first count as the score.
		Files.write(tu1.toPath(), new byte[] { 1, 0, 0, 0, 0 });
		assertFalse(var_.checkTutor());
		Files.write(tu1.toPath(), new byte[] { 0, 100, 0, 0, 0 });
		assertTrue(var_.checkTutor());
	}
}
