/*
 * Tests the title's lower menu through Play: the three option toggles persist to the next start,
 * clearing all data gives back a new player on a new title scene, and help opens a page activity
 * that a touch beside the page closes.
 */
package velnerel.game.Taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.Scene;
import velnerel.lib.WebDialog;

/** The title's lower menu: help (button 0) and options (button 1). */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	static Play title() throws Exception {
		Play p = Play.start();
		// 8 s of frames, from start to the title.
		p.wait(8000);
		return p;
	}

	@Test
	public void optionsAreSavedAndLoadedAtTheNextStart() throws Exception {
		Play p = title();
		// Opens options, then flips the sound, control type and auto-accel toggles.
		p.run("tap 198 438");
		p.run("tap 528 140");
		p.run("tap 528 213");
		p.run("tap 528 293");
		assertFalse(var_.bSnd);
		// Only the in-memory values change, so the next start must read back the saved ones.
		var_.bSnd = true;
		var_.bControlType = 0;
		var_.bAutoAccel = true;
		// No wait is needed: the options are loaded during start.
		Play.start();
		assertFalse(var_.bSnd);
		assertEquals(1, var_.bControlType);
		assertFalse(var_.bAutoAccel);
	}

	@Test
	public void clearAllDataGivesANewPlayerAndTheTitle() throws Exception {
		Play p = title();
		var_.addGold(4000);
		var_.addVelnerel(30);
		var_.level = 4;
		var_.progress = 5;
		var_.sx = 100;
		// Saves a non-new player so the reset has something to undo.
		var_.saveUserData();
		Scene before = p.view.scene;
		p.run("tap 198 438");
		// Clear-all button, then the popup's OK.
		p.run("tap 515 370");
		p.run("tap 530 335");
		p.wait(200);
		assertNotSame(before, p.view.scene);
		assertTrue(p.view.scene instanceof SceneTITLE);
		// New-player values: 1000 gold, no Velnerel, level 1, position 412,358.
		assertEquals(1000, var_.getGold());
		assertEquals(0, var_.getVelnerel());
		assertEquals(1, var_.level);
		assertEquals(412, var_.sx);
		assertEquals(358, var_.sy);
	}

	@Test
	public void helpOpensThePageAndATouchBesideItClosesIt() throws Exception {
		Play p = title();
		p.run("tap 83 438");
		assertTrue(p.other instanceof WebDialog);
		WebView page = (WebView) p.other.findViewById(R.id.webPopup);
		assertEquals("http://www.help-site.example/smart_phone/taxi_help_en.mana", shadowOf(page).getLastLoadedUrl());
		// A touch on the page leaves it open; one at 700 lies beside it and closes it, and Play
		// then sets other to null.
		p.run("tap 300 240");
		assertFalse(p.other.isFinishing());
		p.run("tap 700 240");
		assertEquals(null, p.other);
	}
}
