/*
 * Checks startup: Play.start shows the logo scene, and after 8 s of frames the title shows with
 * two CtrlMenu controls. A title menu tap must leave var_.progress as it was set.
 */
package velnerel.game.Taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velnerel.lib.CtrlMenu;
import velnerel.lib.Ctrl;
import velnerel.lib.Scene;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void theLogoGivesWayToTheTitleAndItsMenus() throws Exception {
		Play p = Play.start();
		assertTrue(p.view.scene instanceof SceneLOGO);
		p.wait(8000);
		assertTrue(p.view.scene instanceof SceneTITLE);
		int menus = 0;
		for (Ctrl c : Scene.ctrl)
			if (c instanceof CtrlMenu)
				menus++;
		assertEquals(2, menus);
	}

	@Test
	public void aTitleMenuButtonKeepsTheSavedProgress() throws Exception {
		Play p = Play.start();
		p.wait(8000);
		// progress is set after the title has loaded, so the tap at 500 53 must not reload or
		// reset it.
		var_.progress = 7;
		p.run("tap 500 53");
		assertEquals(7, var_.progress);
	}
}
