/*
 * Runs the game under Robolectric for tests and scripted play. start builds ArmActivity through
 * its whole lifecycle. The input methods turn 800x480 script coordinates into view pixels and
 * dispatch them to the game view or to an activity the game opened. wait idles the main looper in
 * 33 ms steps so the frame loop runs. Every input ends by idling the looper and checking for
 * started or finished activities. The play test copies the saved files in before the script and
 * out after it, so each run continues the last one.
 */
package velnerel.game.Taxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import taxiserver.TaxiServer;

import velnerel.game.Taxi.GG.ArmActivity;
import velnerel.game.Taxi.GG.R;
import velnerel.lib.MathEx;

/**
 * Starts the game the way its host does and plays an input file:
 * mvn -q test -Dtest=Play -Dplay=FILE. Lines, in 800x480 coordinates: wait MS, down X Y,
 * move X Y, up X Y, tap X Y, pinch X Y FROM TO (two fingers), type TEXT, back, seed N (the game's
 * dice), restart (the game again, with what it saved), shot NAME (the screen, to target/play/NAME.png). An activity that the game starts (the help page) takes the screen until
 * it finishes. The app's files are kept in target/play/files between runs, and those of the
 * stand-in game server, which it starts unless -Dtaxi.server.host is given, in target/play/server.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
	static final File DIR = new File("target/play");
	static final File FILES = new File(DIR, "files");

	ActivityController<ArmActivity> game;
	Activity activity;
	MainView view;
	/** An activity the game started, while it is open. */
	Activity other;
	/**
	 * Shared by all events of one gesture; set on down and reused by later moves and ups.
	 */
	long downTime;

	/** Starts the stand-in game server on a free loopback port, its data in dir, and points the game at it. */
	static TaxiServer serve(File dir) throws IOException {
		// Port 0 lets the server take a free port, read back through port().
		TaxiServer server = new TaxiServer(0, dir);
		System.setProperty("taxi.server.host", "127.0.0.1");
		System.setProperty("taxi.server.port", "" + server.port());
		return server;
	}

	/** Starts ArmActivity, the server host set to this machine unless given and every sound known to the media player. */
	static Play start() {
		// A host that was already given is kept.
		if (System.getProperty("taxi.server.host") == null)
			System.setProperty("taxi.server.host", "127.0.0.1");
		// Every sound reports an hour's length and no preparation delay, so playback never fails
		// for lack of media info.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		Play p = new Play();
		// setup runs create, start and resume, so the frame loop is already posted.
		p.game = Robolectric.buildActivity(ArmActivity.class).setup();
		p.activity = p.game.get();
		p.view = (MainView) p.activity.findViewById(R.id.mainView);
		return p;
	}

	/** Advances the game ms milliseconds, frame by frame; a scene being built is waited for. */
	void wait(int ms) throws InterruptedException {
		// Steps of 33 ms, with a shorter last step: wait(100) idles 33, 33, 33, then 1.
		for (int t = 0; t < ms; t += 33) {
			// Joining the loader makes a scene switch finish before time moves on, so runs repeat
			// exactly.
			if (view.loader != null)
				view.loader.join();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(33, ms - t)));
		}
	}

	void touch(int action, int x, int y) throws ClassNotFoundException {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			downTime = now;
		// Example: in a 1600-pixel-wide view, script x 400 becomes 800 pixels.
		MotionEvent e = MotionEvent.obtain(downTime, now, action, x * view.getWidth() / 800f,
				y * view.getHeight() / 480f, 0);
		if (other != null)
			other.dispatchTouchEvent(e);
		else
			view.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
		switchActivity();
	}

	/** Opens what the game started, pausing the game, and resumes the game once it finishes. */
	void switchActivity() throws ClassNotFoundException {
		// Takes the intent off the queue, so each start is handled once.
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null) {
			// The game pauses the way it would behind another activity.
			game.pause();
			other = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
			View page = other.getWindow().getDecorView().findViewById(R.id.webPopup);
			if (page != null)
				System.out.println("play: the page loads " + shadowOf((WebView) page).getLastLoadedUrl());
		} else if (other != null && other.isFinishing()) {
			other = null;
			game.resume();
		}
	}

	/** Two fingers on a level line through (x, y), from apart to to apart in five moves, then lifted. */
	void pinch(int x, int y, int from, int to) throws Exception {
		downTime = SystemClock.uptimeMillis();
		fingers(MotionEvent.ACTION_DOWN, 1, x, y, from);
		// The second finger's index, shifted into the action.
		fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, x, y, from);
		// Five even steps, for example from 100 to 200: 120, 140, 160, 180, 200.
		for (int k = 1; k <= 5; k++)
			fingers(MotionEvent.ACTION_MOVE, 2, x, y, from + (to - from) * k / 5);
		fingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, x, y, to);
		fingers(MotionEvent.ACTION_UP, 1, x, y, to);
	}

	void fingers(int action, int n, int x, int y, int apart) {
		MotionEvent.PointerProperties[] id = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			id[i] = new MotionEvent.PointerProperties();
			id[i].id = i;
			id[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			at[i] = new MotionEvent.PointerCoords();
			// The fingers sit apart/2 either side of x: x 400, apart 100 gives 350 and 450.
			at[i].x = (x + (i == 0 ? -apart : apart) / 2f) * view.getWidth() / 800f;
			at[i].y = y * view.getHeight() / 480f;
		}
		// n pointers, with meta and button state 0, precision 1 and 1, and device, edge, source
		// and flags 0.
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, id, at, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Closes the game and starts it again on the files it saved, as a second run would. */
	void restart() {
		// The old activity is only paused; the new one starts on the files the old one saved.
		game.pause();
		Play next = start();
		game = next.game;
		activity = next.activity;
		view = next.view;
	}

	void key(int code) throws ClassNotFoundException {
		Activity a = other != null ? other : activity;
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		shadowOf(Looper.getMainLooper()).idle();
		switchActivity();
	}

	void shot(String name) throws Exception {
		DIR.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(DIR, name + ".png"));
		// Always 800x480, whatever the view's size.
		Bitmap frame = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(frame);
		Activity top = other != null ? other : activity;
		top.getWindow().getDecorView().draw(c);
		View page = top.getWindow().getDecorView().findViewById(R.id.webPopup);
		if (page != null) {
			// No page loads or lays out here: its area is shown with the address it loads.
			Paint paint = new Paint();
			paint.setColor(0xffffffff);
			c.drawRect(0, 0, page.getLayoutParams().width, 480, paint);
			paint.setColor(0xff000000);
			paint.setTextSize(14);
			c.drawText(shadowOf((WebView) page).getLastLoadedUrl(), 10, 30, paint);
		}
		frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	void run(String line) throws Exception {
		// Splits the command from the rest, which type and shot use whole; the number arguments
		// are split again.
		String[] a = line.trim().split("\\s+", 2);
		String[] n = a.length > 1 ? a[1].split("\\s+") : new String[0];
		switch (a[0]) {
		case "wait": wait(Integer.parseInt(n[0])); break;
		case "down": touch(MotionEvent.ACTION_DOWN, Integer.parseInt(n[0]), Integer.parseInt(n[1])); break;
		case "move": touch(MotionEvent.ACTION_MOVE, Integer.parseInt(n[0]), Integer.parseInt(n[1])); break;
		case "up": touch(MotionEvent.ACTION_UP, Integer.parseInt(n[0]), Integer.parseInt(n[1])); break;
		case "tap":
			touch(MotionEvent.ACTION_DOWN, Integer.parseInt(n[0]), Integer.parseInt(n[1]));
			touch(MotionEvent.ACTION_UP, Integer.parseInt(n[0]), Integer.parseInt(n[1]));
			break;
		case "pinch": pinch(Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2]), Integer.parseInt(n[3])); break;
		case "restart": restart(); break;
		case "type":
			// Types into the focused EditText of the game activity only.
			View v = activity.getWindow().getDecorView().findFocus();
			if (v instanceof EditText)
				((EditText) v).append(a[1]);
			break;
		case "back": key(KeyEvent.KEYCODE_BACK); break;
		case "seed":
			// Reseeds MathEx's private shared Random, so later dice rolls repeat.
			Field dice = MathEx.class.getDeclaredField("random");
			dice.setAccessible(true);
			((Random) dice.get(null)).setSeed(Long.parseLong(n[0]));
			break;
		case "shot": shot(a[1]); break;
		// Blank lines and lines starting with # are skipped; any other unknown command fails.
		default: if (!a[0].isEmpty() && !a[0].startsWith("#")) throw new IllegalArgumentException(line);
		}
	}

	@Test
	public void play() throws Exception {
		List<String> lines = Files.readAllLines(new File(System.getProperty("play", "example.play")).toPath());
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		files.mkdirs();
		// Saved files go in before start, so the game loads them when it starts.
		if (FILES.isDirectory())
			for (File f : FILES.listFiles())
				Files.copy(f.toPath(), new File(files, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Starts the local server only when no host was given.
		if (System.getProperty("taxi.server.host") == null)
			serve(new File(DIR, "server"));
		Play p = start();
		for (String line : lines) {
			System.out.println("play: " + line);
			p.run(line);
		}
		// Replaces the kept files with the game's current ones.
		FILES.mkdirs();
		for (File f : FILES.listFiles())
			f.delete();
		for (File f : files.listFiles())
			Files.copy(f.toPath(), new File(FILES, f.getName()).toPath());
	}
}
