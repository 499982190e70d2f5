/*
 * Checks that each id counted on from a first resource names the expected entry: sfx00-sfx19,
 * theme0-theme3, tune0-tune3, cash0-cash3 and tip1-tip16. Each id is the first id plus an offset,
 * and its entry name is read back.
 */
package velnerel.game.Taxi;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velnerel.game.Taxi.GG.R;

/**
 * Sound, SceneGARAGE and MainView count ids on from sfx00, theme0, tune0, cash0 and tip, so those
 * resources must be consecutive.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
	@Test
	public void idsCountedFromAResourceMeetConsecutiveResources() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (int i = 0; i < 20; i++)
			assertEquals("sfx" + String.format("%02d", i), res.getResourceEntryName(R.raw.sfx00 + i));
		for (int rid = 0; rid < 4; rid++)
			assertEquals("theme" + rid, res.getResourceEntryName(R.raw.theme0 + rid));
		for (int i = 0; i < 4; i++) {
			assertEquals("tune" + i, res.getResourceEntryName(R.string.tune0 + i));
			assertEquals("cash" + i, res.getResourceEntryName(R.string.cash0 + i));
		}
		// tip itself is the base, so the offsets start at 1: R.string.tip + 1 must be tip1.
		for (int i = 1; i <= 16; i++)
			assertEquals("tip" + i, res.getResourceEntryName(R.string.tip + i));
	}
}
