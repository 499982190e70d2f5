/*
 * Robolectric tests of MainViewT through the real launcher. Each test starts the game with Play
 * and puts Probe in place, a scene that records its last touch and whether it was closed, or
 * Taker, a control whose point result the test sets. It then drives frames, touches or keys and
 * checks the scene switch, the routing and scaling of touches, and the quit popup.
 */
package velnerel.game.Taxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import velnerel.lib.Ctrl;
import velnerel.lib.CtrlPopup;
import velnerel.lib.G;
import velnerel.lib.MainViewT;
import velnerel.lib.Scene;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	static class Probe extends Scene {
		boolean closed;
		int[] touched;

		public void draw(G g) {
		}

		public void touch(int type, int x, int y) {
			touched = new int[] { type, x, y };
		}

		public void close() {
			closed = true;
		}
	}

	static class Taker extends Ctrl {
		boolean takes;

		public void ctrlEvent(int focusID, int event) {
		}

		public boolean point(int type, int x, int y) {
			return takes;
		}
	}

	/**
	 * Sends raw view pixels, not 800x480 coordinates as Play.touch does, so the scaling test
	 * controls the pixels directly.
	 */
	static void touch(Play p, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		p.view.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void aSceneSwitchClosesTheOldSceneAndClearsItsControls() throws Exception {
		Play p = Play.start();
		Probe old = new Probe();
		// Set directly, so no load runs and Ctrl.s is not updated.
		p.view.scene = old;
		// The value the switch must copy into preScene.
		MainViewT.cSequence = 8;
		Taker left = new Taker();
		Scene.ctrl.add(left);
		MainViewT.nextScene(0);
		// A few frames: the switch starts, Play.wait joins the loader, and the next frame finishes
		// the switch.
		p.wait(100);
		assertTrue(old.closed);
		assertFalse(Scene.ctrl.contains(left));
		assertEquals(8, MainViewT.preScene);
		assertTrue(p.view.scene instanceof SceneTITLE);
		assertSame(p.view.scene, Ctrl.s);
	}

	@Test
	public void aTouchThatAControlTakesDoesNotReachTheScene() throws Exception {
		Play p = Play.start();
		Probe scene = new Probe();
		p.view.scene = scene;
		Taker c = new Taker();
		Scene.ctrl.add(c);
		// The control takes the down, so the scene must not see it. Once takes is cleared, the up
		// reaches the scene as type 1.
		c.takes = true;
		touch(p, MotionEvent.ACTION_DOWN, 10, 10);
		assertNull(scene.touched);
		c.takes = false;
		touch(p, MotionEvent.ACTION_UP, 10, 10);
		assertArrayEquals(new int[] { 1, 10, 10 }, scene.touched);
	}

	@Test
	@Config(qualifiers = "w1600dp-h960dp-land-mdpi")
	public void touchesArriveIn800x480WithTheirType() throws Exception {
		Play p = Play.start();
		Probe scene = new Probe();
		p.view.scene = scene;
		touch(p, MotionEvent.ACTION_DOWN, 800, 480);
		assertArrayEquals(new int[] { 0, 400, 240 }, scene.touched);
		touch(p, MotionEvent.ACTION_MOVE, 1600, 0);
		assertArrayEquals(new int[] { 2, 800, 0 }, scene.touched);
		touch(p, MotionEvent.ACTION_UP, 2, 4);
		assertArrayEquals(new int[] { 1, 1, 2 }, scene.touched);
	}

	@Test
	public void backAsksWhetherToQuitAndOkFinishes() throws Exception {
		Play p = Play.start();
		// Enough frames for the game to reach its title.
		p.wait(8000);
		p.key(KeyEvent.KEYCODE_BACK);
		assertTrue(Scene.ctrl.get(Scene.ctrl.size() - 1) instanceof CtrlPopup);
		assertFalse(p.activity.isFinishing());
		// The OK button of the OK/Cancel popup.
		p.run("tap 530 335");
		assertTrue(p.activity.isFinishing());
	}
}
