/*
 * Runs the game against a local server that Play.serve bases on a temporary folder, checking
 * accounts, rewards, rankings and ghost file transfers. Server state lives in files in that
 * folder, such as ids.properties, rewards.txt, records.properties and taxi2/..., which tests write
 * beforehand or read back after. Requests run on the game's network thread, so each test polls
 * with until(), stepping frames until a requester's fState or a popup changes. popup() reads the
 * newest CtrlPopup's text, and login() and registration() clear var_.id and bLogin before opening
 * the panel.
 */
package velnerel.game.Taxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.Ctrl;
import velnerel.lib.CtrlPopup;
import velnerel.lib.FileTransfer;
import velnerel.lib.G;
import velnerel.lib.MainViewT;
import velnerel.lib.Scene;
import velnerel.lib.Wipi_Ranking;

/** Accounts, rewards, rankings and ghost files through the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	/**
	 * A fresh folder for each test, so ids, rewards and ghosts from one test never reach the next.
	 */
	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	/** Waits, frame by frame, for the game's network thread to bring about c. */
	static void until(Play p, BooleanSupplier c) throws Exception {
		// Up to 400 steps of 33 ms game time plus 5 ms real sleep, about 2 s of real time, give
		// the network thread time to run. The final assert fails if c never holds.
		for (int i = 0; i < 400 && !c.getAsBoolean(); i++) {
			p.wait(33);
			Thread.sleep(5);
		}
		assertTrue(c.getAsBoolean());
	}

	/** The text of the last popup shown, or null. */
	static String popup() {
		Ctrl top = null;
		// The whole list is walked so the last CtrlPopup added, the one on top, is returned.
		for (Ctrl c : Scene.ctrl)
			if (c instanceof CtrlPopup)
				top = c;
		if (top == null)
			return null;
		try {
			// The text is held in a private textStr array of lines. It is read by reflection and
			// joined with no separator.
			Field f = CtrlPopup.class.getDeclaredField("textStr");
			f.setAccessible(true);
			return String.join("", (String[]) f.get(top));
		} catch (ReflectiveOperationException e) {
			// A reflection failure becomes an AssertionError, so the test fails instead of passing
			// over it.
			throw new AssertionError(e);
		}
	}

	/** The title with a new player and its login panel open. */
	Play login() throws Exception {
		Play.serve(data.getRoot());
		Play p = Play.start();
		// id and bLogin are cleared before the logo finishes, so a player saved by an earlier test
		// is not logged in at startup.
		var_.id = "";
		var_.bLogin = false;
		p.wait(8000);
		p.run("tap 700 140");
		return p;
	}

	/** The login panel switched to registration. */
	Play registration() throws Exception {
		Play p = login();
		p.run("tap 700 80");
		return p;
	}

	@Test
	public void anIdRegisteredThroughThePanelIsLoggedInWithAtTheNextStart() throws Exception {
		Play p = registration();
		p.run("tap 200 85");
		p.run("type Driver7");
		p.run("tap 700 80");
		until(p, () -> var_.bLogin);
		assertEquals("Driver7", var_.id);
		// Both are cleared and a new Play is started. The id coming back with bLogin set shows it
		// was saved and logged in again during the 8 s startup.
		var_.id = "";
		var_.bLogin = false;
		Play.start().wait(8000);
		assertEquals("Driver7", var_.id);
		assertTrue(var_.bLogin);
	}

	@Test
	public void registrationRefusesForbiddenCharactersWrongLengthsAndTakenIds() throws Exception {
		// Taken= gives the id Taken an empty password, so it already counts as registered.
		Files.write(new File(data.getRoot(), "ids.properties").toPath(), "Taken=\n".getBytes());
		Play p = registration();
		// The registration panel is the last control added.
		CtrlNetwork panel = (CtrlNetwork) Scene.ctrl.get(Scene.ctrl.size() - 1);
		// Each case pairs an id with the string resource its popup must show: one with a slash,
		// one letter, 26 letters, and a taken id.
		String[][] cases = { { "a/b", "var17" }, { "x", "var16" }, { "abcdefghijklmnopqrstuvwxyz", "var16" }, { "Taken", "var12" } };
		for (String[] c : cases) {
			panel.cet[0].setString(c[0]);
			p.run("tap 700 80");
			until(p, () -> popup() != null);
			int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(c[1], "string", "velnerel.game.Taxi.GG");
			assertEquals(c[0], G.getString(id), popup());
			// Popups are removed between cases so popup() sees only the new one.
			Scene.ctrl.removeIf(k -> k instanceof CtrlPopup);
		}
		assertFalse(var_.bLogin);
	}

	@Test
	public void aWrongPasswordIsRefusedWithPopup11() throws Exception {
		Files.write(new File(data.getRoot(), "ids.properties").toPath(), "Ann=secret\n".getBytes());
		Play p = login();
		p.run("tap 200 85");
		p.run("type Ann");
		// Only the id is typed; the password field stays empty while ids.properties holds secret
		// for Ann.
		p.run("tap 585 75");
		until(p, () -> popup() != null);
		assertEquals(G.getString(R.string.var11), popup());
		assertFalse(var_.bLogin);
	}

	@Test
	public void aWaitingRewardIsPaidOnce() throws Exception {
		File rewards = new File(data.getRoot(), "rewards.txt");
		// A rewards.txt line gives an id and an amount, here 50 for Ann.
		Files.write(rewards.toPath(), "Ann 50\n".getBytes());
		Play.serve(data.getRoot());
		Play p = Play.start();
		var_.id = "Ann";
		var_.bReward = false;
		int before = var_.getVelnerel();
		p.wait(8000);
		// The reward is paid during startup and announced by a popup.
		until(p, () -> popup() != null);
		assertEquals(before + 50, var_.getVelnerel());
		// The same line is written again and the title re-entered with nextScene(0). The balance
		// staying at before + 50 shows re-entering the title does not pay it again.
		Files.write(rewards.toPath(), "Ann 50\n".getBytes());
		MainViewT.nextScene(0);
		p.wait(1000);
		assertEquals(before + 50, var_.getVelnerel());
	}

	@Test
	public void aRecordSentWithGetRankComesBackWithTheCallersRankFirst() throws Exception {
		Play.serve(data.getRoot());
		Play p = Play.start();
		String[] ids = { "Bob", "Ann" };
		int[] times = { 4000, 5000 };
		Wipi_Ranking wr = null;
		for (int i = 0; i < 2; i++) {
			// Each send uses a new Wipi_Ranking, with r as the effectively final copy the lambda
			// needs. Bob sends 4000, then Ann sends 5000.
			Wipi_Ranking r = wr = new Wipi_Ranking();
			wr.getRank("ta00", ids[i], 0, times[i]);
			until(p, () -> r.fState == Wipi_Ranking.STATE_END_OF_DATA);
		}
		// RankList[0] is the caller's own entry: Ann at rank 2 behind Bob's 4000, so the lower
		// score ranks higher. Entries 1 and 2 are the table in order.
		assertEquals(2, wr.RankList[0].nRank);
		assertEquals("Ann", wr.RankList[0].strName);
		assertEquals("Bob", wr.RankList[1].strName);
		assertEquals(4000, wr.RankList[1].nScore);
		assertEquals(5000, wr.RankList[2].nScore);
	}

	@Test
	public void aGhostFileGoesUpAndComesBackByteForByteAndARefusedUploadEndsInError() throws Exception {
		Play.serve(data.getRoot());
		Play p = Play.start();
		byte[] ghost = new byte[20000];
		// Neighbouring bytes differ by 7, so a dropped or reordered byte changes the comparison.
		for (int i = 0; i < ghost.length; i++)
			ghost[i] = (byte) (i * 7);
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		Files.write(new File(files, "ta0_0_.gcd").toPath(), ghost);
		FileTransfer up = new FileTransfer();
		// create uploads a local file under a server name; link downloads a server file to a local
		// name.
		up.create("ta0_0_.gcd", "ta0/ta0_0_Ann.gcd");
		until(p, () -> up.fState == FileTransfer.STATE_END_OF_DATA);
		FileTransfer down = new FileTransfer();
		down.link("ta0/ta0_0_Ann.gcd", "ta0_0_Ann.gcd");
		until(p, () -> down.fState == FileTransfer.STATE_END_OF_DATA);
		assertArrayEquals(ghost, Files.readAllBytes(new File(files, "ta0_0_Ann.gcd").toPath()));

		// A directory made where Bob's ghost file would go leaves the server unable to write it,
		// so that upload must end in STATE_ERROR.
		new File(data.getRoot(), "taxi2/ta0/ta0_0_Bob.gcd").mkdirs();
		FileTransfer refused = new FileTransfer();
		refused.create("ta0_0_.gcd", "ta0/ta0_0_Bob.gcd");
		until(p, () -> refused.fState == FileTransfer.STATE_ERROR);
	}

	@Test
	public void anIdAndAPasswordWithQuerySeparatorsReachTheServerWhole() throws Exception {
		// Ann's password a&b and the id Tom&Jerry both contain the & query separator.
		Files.write(new File(data.getRoot(), "ids.properties").toPath(), "Ann=a&b\n".getBytes());
		Play p = registration();
		p.run("tap 200 85");
		p.run("type Tom&Jerry");
		p.run("tap 700 80");
		until(p, () -> var_.bLogin);
		Properties ids = new Properties();
		ids.load(Files.newInputStream(new File(data.getRoot(), "ids.properties").toPath()));
		// The server stored the whole id, and logging in with the whole password a&b must give a
		// result of 1.
		assertTrue(ids.containsKey("Tom&Jerry"));
		Wipi_Ranking wr = new Wipi_Ranking();
		wr.login("Ann", "a&b");
		until(p, () -> wr.fState == Wipi_Ranking.STATE_END_OF_DATA);
		assertEquals(1, wr.getResult());
	}

	@Test
	public void aRankingReplyThatArrivesInPiecesIsReadWhole() throws Exception {
		Play p = Play.start();
		// The port is saved and restored in finally, so later tests reach the usual server again;
		// 17430 is used when none was set.
		String port = System.getProperty("taxi.server.port");
		// Port 0 takes a free loopback port, and this socket answers the one request in place of
		// the server.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("taxi.server.port", "" + server.getLocalPort());
			Wipi_Ranking wr = new Wipi_Ranking();
			wr.getReward("Ann");
			try (Socket c = server.accept()) {
				DataInputStream in = new DataInputStream(c.getInputStream());
				byte[] head = new byte[16];
				in.readFully(head);
				// The request's 16-byte header ends in the body length, low byte first. The body
				// is then read and discarded.
				in.readFully(new byte[(head[14] & 0xff) | (head[15] & 0xff) << 8]);
				byte[] body = "0,Ann     ,70/".getBytes();
				OutputStream out = c.getOutputStream();
				// The reply header is 1, the request's second byte echoed, the body length and 0,
				// followed by only two body bytes. The rest arrives 300 ms later, so the reader
				// must wait for the full body length.
				out.write(new byte[] { 1, head[1], (byte) body.length, 0, body[0], body[1] });
				out.flush();
				Thread.sleep(300);
				out.write(body, 2, body.length - 2);
				out.flush();
				until(p, () -> wr.fState == Wipi_Ranking.STATE_END_OF_DATA);
			}
			// The body 0,Ann     ,70/ must give a score of 70 in entry 0.
			assertEquals(70, wr.RankList[0].nScore);
		} finally {
			System.setProperty("taxi.server.port", port == null ? "17430" : port);
		}
	}

	@Test
	public void anExistenceCheckADeleteAndAnUnwritableDownloadEachReportTheirOutcome() throws Exception {
		Play.serve(data.getRoot());
		Play p = Play.start();
		File ghosts = new File(data.getRoot(), "taxi2/ta0");
		ghosts.mkdirs();
		Files.write(new File(ghosts, "ta0_0_Ann.gcd").toPath(), new byte[] { 1, 2, 3 });
		FileTransfer there = new FileTransfer();
		// isExist ends in STATE_END_OF_DATA for a file the server has, and in STATE_ERROR for one
		// it lacks.
		there.isExist("ta0/ta0_0_Ann.gcd");
		until(p, () -> there.fState == FileTransfer.STATE_END_OF_DATA);
		FileTransfer missing = new FileTransfer();
		missing.isExist("ta0/ta0_0_Bob.gcd");
		until(p, () -> missing.fState == FileTransfer.STATE_ERROR);

		// A directory at the download's local path leaves it unwritable, so link must report
		// STATE_ERROR.
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "ta0_0_Ann.gcd").mkdirs();
		FileTransfer down = new FileTransfer();
		down.link("ta0/ta0_0_Ann.gcd", "ta0_0_Ann.gcd");
		until(p, () -> down.fState == FileTransfer.STATE_ERROR);

		FileTransfer delete = new FileTransfer();
		delete.delete("ta0/ta0_0_Ann.gcd");
		until(p, () -> delete.fState == FileTransfer.STATE_END_OF_DATA);
		// The delete ends in STATE_END_OF_DATA and removes the file from the server folder.
		assertFalse(new File(ghosts, "ta0_0_Ann.gcd").exists());
	}
}
