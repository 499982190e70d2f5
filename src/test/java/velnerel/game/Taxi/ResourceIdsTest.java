package velnerel.game.Taxi;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velnerel.game.Taxi.GG.R;

/** The literal ids in Sound and SceneGARAGE must meet the resources aapt numbers. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
	@Test
	public void literalIdsMeetTheGeneratedResources() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (int i = 0; i < 20; i++)
			assertEquals("sfx" + String.format("%02d", i), res.getResourceEntryName(2130968576 + i));
		for (int rid = 0; rid < 4; rid++)
			assertEquals("theme" + rid, res.getResourceEntryName(2130968602 + rid));
		for (int i = 0; i < 4; i++) {
			assertEquals("tune" + i, res.getResourceEntryName(2131034115 + i));
			assertEquals("cash" + i, res.getResourceEntryName(2131034122 + i));
		}
		for (int i = 1; i <= 16; i++)
			assertEquals("tip" + i, res.getResourceEntryName(R.string.tip + i));
	}
}
