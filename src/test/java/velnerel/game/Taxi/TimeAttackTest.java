/*
 * Plays time attack from the title through the Racing helpers. list() opens the track list as a
 * new player, race() starts the selected track, and lap() parks on each checkpoint in turn to
 * finish a lap. Records are checked in the tr1_<type>_.gcd files through saved(). Network cases
 * base Play.serve on a temporary folder and poll with ServerTest.until. Static state such as
 * var_.bNewRecord, Lap.hiScore and the server port carries between tests, so noNewRecord clears
 * the record flag first.
 */
package velnerel.game.Taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.CtrlMenu;
import velnerel.lib.G;
import velnerel.lib.Scene;

/** Time attack as the title starts it: laps, records and ghosts, ranking and rank rewards. */
@RunWith(RobolectricTestRunner.class)
public class TimeAttackTest extends Racing {
	/**
	 * A fresh server folder for each test, so records and ghosts do not carry over.
	 */
	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	/** No record waits for upload from an earlier test. */
	@Before
	public void noNewRecord() {
		var_.bNewRecord = false;
	}

	/** The time-attack list of a new player, opened from the title. */
	void list() throws Exception {
		p = Play.start();
		var_.id = "";
		p.wait(8000);
		// The title button at 500 53 opens time attack; the 3 s wait covers the scene change.
		p.run("tap 500 53");
		p.wait(3000);
	}

	/** Checkpoints 28, 29 and 30 of Harbor Loop in order, ms on each, then the start line. */
	void lap(int ms) throws Exception {
		park(13, 4, ms);
		park(21, 10, ms);
		park(13, 15, ms);
		// The time spent on checkpoints sets the lap time, so lap(200) beats lap(500).
		park(3, 12, 100);
	}

	/** Opens the pause menu. */
	void pause() throws Exception {
		p.run("tap 30 30");
		p.wait(100);
	}

	/** The best score saved in Harbor Loop's record of game type t, or -1 without one. */
	static int saved(int t) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tr1_" + t + "_.gcd");
		if (!f.isFile())
			return -1;
		// The score is the little-endian int in bytes 1 to 4 after one leading byte. For example,
		// bytes ?, E8, 03, 00, 00 read as 1000.
		return ByteBuffer.wrap(Files.readAllBytes(f.toPath()), 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	@Test
	public void theCountdownHoldsTheCarAndOnlyALapThroughEveryCheckpointInOrderCounts() throws Exception {
		list();
		p.run("tap 484 305");
		// At 2 s into the 4.5 s countdown the car is still held; by 4.5 s it is released.
		p.wait(2000);
		s = (ScenePLAY) p.view.scene;
		lap = (Lap) s.map;
		assertTrue(s.vTaxi.bHold);
		p.wait(2500);
		assertFalse(s.vTaxi.bHold);
		// Checkpoint (21, 10) is skipped, so reaching the start line counts no lap: hiScore stays
		// 0 and no file is written.
		park(13, 4, 300);
		park(13, 15, 300);
		park(3, 12, 100);
		assertEquals(0, Lap.hiScore);
		assertEquals(-1, saved(0));
		// After (21, 10) and then (13, 15) are reached in order, the lap counts. The file then
		// holds hiScore, and bNewRecord is set.
		park(21, 10, 300);
		park(13, 15, 300);
		park(3, 12, 100);
		assertTrue(Lap.hiScore > 0);
		assertEquals(Lap.hiScore, saved(0));
		assertTrue(var_.bNewRecord);
	}

	@Test
	public void aBetterTimeIsSavedAndAWorseOneIsNot() throws Exception {
		list();
		race();
		lap(500);
		int first = saved(0);
		// A slower lap at 800 ms per checkpoint leaves the file and hiScore alone; a faster one at
		// 200 ms replaces both.
		lap(800);
		assertEquals(first, saved(0));
		assertEquals(first, Lap.hiScore);
		lap(200);
		assertTrue(saved(0) < first);
		assertEquals(saved(0), Lap.hiScore);
	}

	@Test
	public void theNextRaceShowsTheSavedGhostDrivingItsRecordedLine() throws Exception {
		list();
		race();
		lap(500);
		pause();
		// From the pause menu, 400 190 starts the race again. Its map is a new Lap that has loaded
		// the saved ghost path into getcc and placed ghostCar.
		p.run("tap 400 190");
		p.wait(4500);
		s = (ScenePLAY) p.view.scene;
		Lap next = (Lap) s.map;
		assertNotEquals(lap, next);
		assertTrue(next.getcc.size() > 2);
		assertTrue(next.ghostCar.x > 0);
		boolean reached = false;
		// Within 60 frames, about 2 s, the ghost must land exactly on the first checkpoint's tile
		// centre, where the recorded car was parked.
		for (int i = 0; i < 60 && !reached; i++) {
			p.wait(33);
			reached = next.ghostCar.x == (13 * 50 + 25) * Map.SEG && next.ghostCar.y == (4 * 50 + 25) * Map.SEG;
		}
		assertTrue(reached);
	}

	@Test
	public void aNewRecordIsUploadedAndRankedAndItsRewardPaidOnce() throws Exception {
		Play.serve(data.getRoot());
		p = Play.start();
		p.wait(8000);
		// The player is logged in as Racer and saved, so the record goes up under that id.
		var_.id = "Racer";
		var_.bLogin = true;
		var_.saveUserData();
		p.run("tap 500 53");
		p.wait(3000);
		race();
		lap(300);
		int velnerel = var_.getVelnerel();
		pause();
		// From pause, 400 370 and then 530 335 leave the race for the time-attack list, where the
		// new record is uploaded and ranked.
		p.run("tap 400 370");
		p.wait(100);
		p.run("tap 530 335");
		p.wait(3000);
		SceneTIMEATTACK ta = (SceneTIMEATTACK) p.view.scene;
		// rank[0] is the player's own entry and rank[1] is the top of the table.
		ServerTest.until(p, () -> ta.network.rank[0].nRank == 1 && ServerTest.popup() != null);
		assertEquals("Racer", ta.network.rank[1].strName.trim());
		assertEquals(Lap.hiScore, ta.network.rank[0].nScore);
		assertTrue(new File(data.getRoot(), "taxi2/tr1/tr1_0_Racer.gcd").isFile());
		// Rank 1 pays 200 velnerel. Leaving to the title with 735 36 and coming back must not pay
		// it again.
		assertEquals(velnerel + 200, var_.getVelnerel());
		p.run("tap 400 335");
		p.run("tap 735 36");
		p.wait(3000);
		p.run("tap 500 53");
		p.wait(3000);
		assertEquals(velnerel + 200, var_.getVelnerel());
	}

	@Test
	public void aRivalsGhostIsDownloadedAndOneThatCannotBeShowsVar27() throws Exception {
		File server = data.getRoot();
		// records.properties gives Ann 1500 under the key tr10/Ann, and her ghost file sits in
		// taxi2/tr1 on the server.
		Files.write(new File(server, "records.properties").toPath(), "tr10/Ann=1500\n".getBytes());
		new File(server, "taxi2/tr1").mkdirs();
		Files.write(new File(server, "taxi2/tr1/tr1_0_Ann.gcd").toPath(), new byte[] { 0, 1, 2, 3 });
		Play.serve(server);
		p = Play.start();
		p.wait(8000);
		var_.id = "Racer";
		var_.bLogin = true;
		p.run("tap 500 53");
		p.wait(3000);
		SceneTIMEATTACK ta = (SceneTIMEATTACK) p.view.scene;
		ServerTest.until(p, () -> ta.network.rank[1].nRank == 1);
		// Tapping Ann's row downloads her ghost; fileTransfer returns to null when the download is
		// done.
		p.run("tap 260 158");
		ServerTest.until(p, () -> ta.fileTransfer == null);
		assertEquals("Ann", var_.ghostId.trim());
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		assertTrue(new File(files, "tr1_0_" + ta.network.rank[1].strName + ".gcd").isFile());
		// A port freed by closing its socket refuses connections, so the second download fails
		// with var27 and clears ghostId.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("taxi.server.port", "" + closed.getLocalPort());
		p.run("tap 260 158");
		ServerTest.until(p, () -> ServerTest.popup() != null);
		assertEquals(G.getString(R.string.var27), ServerTest.popup());
		assertEquals("", var_.ghostId);
	}

	@Test
	public void aLockedTrackShowsVar24AndDoesNotStart() throws Exception {
		list();
		// 432 420 is a locked track. After its popup is closed, race() still starts tr1.
		p.run("tap 432 420");
		assertEquals(G.getString(R.string.var24), ServerTest.popup());
		p.run("tap 400 335");
		race();
		assertEquals("tr1", Map.trackName);
	}

	@Test
	public void theDriftTrackKeepsTheScoreOfALapEndedInItsTimeLimitOnly() throws Exception {
		list();
		// 514 38 selects the drift tab, which makes gameType 1.
		p.run("tap 514 38");
		race();
		assertEquals(1, Map.gameType);
		// DftPoint is set by hand to serve as the lap's score.
		lap.DftPoint = 2500;
		lap(300);
		assertEquals(2500, saved(1));
		// With limitTime cut to 50, the second lap ends past its limit, so its 4000 is not kept.
		var_.limitTime = 50;
		lap.DftPoint = 4000;
		lap(300);
		assertEquals(2500, saved(1));
		assertEquals(2500, Lap.hiScore);
		pause();
		p.run("tap 400 370");
		p.run("tap 530 335");
		p.wait(3000);
		// Back on the list, the tab control at (172, 0) still has the drift tab selected.
		CtrlMenu tabs = (CtrlMenu) Scene.ctrl.stream().filter(c -> c.x == 172 && c.y == 0).findFirst().get();
		assertEquals(1, tabs.select);
	}

	@Test
	public void timeAttackOpenedAfterTheTutorialsThirdCatalogueListsItsOwnTracks() throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		files.mkdirs();
		// A tutorial record file is written first, before 552 38 selects catalogue 2 in the
		// tutorial list.
		Files.write(new File(files, "tu1_3_.gcd").toPath(), new byte[] { 0, 100, 0, 0, 0 });
		p = Play.start();
		p.wait(8000);
		p.run("tap 100 53");
		p.wait(3000);
		p.run("tap 552 38");
		assertEquals(2, var_.selCtlg);
		p.run("tap 735 36");
		p.wait(3000);
		p.run("tap 500 53");
		p.wait(3000);
		SceneTIMEATTACK ta = (SceneTIMEATTACK) p.view.scene;
		// Opening time attack afterwards resets selCtlg to 0 and lists tr1 instead of keeping the
		// tutorial's catalogue.
		assertEquals(0, var_.selCtlg);
		assertEquals("tr1", ta.trackName);
	}
}
