/*
 * Calls the library's drawing and control classes directly, with no running game: Gcanvas text
 * splitting, the pixels drawn by blurScreen and drawImageAlpha, MSR's palette rewrite of PNG
 * bytes, CtrlEditText's password switch, and selection in the scroll bar and menus. Bitmaps are
 * read back pixel by pixel.
 */
package velnerel.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.method.PasswordTransformationMethod;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drawing, text wrapping, palette mapping and the controls of the library. */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest {
	@Test
	public void aNewlineBeforeAWordEndsTheLineOnce() {
		String[] lines = { "Go", "now" };
		// The static form takes an extra argument, 18. Both forms must give exactly two lines,
		// with no empty entry from the newline.
		assertArrayEquals(lines, Gcanvas.getMultiString("Go\nnow", 300, 18));
		assertArrayEquals(lines, new Gcanvas().getMultiString("Go\nnow", 300));
	}

	@Test
	public void theBlurAndASpriteSheetWindowDrawWhereAsked() {
		Bitmap out = Bitmap.createBitmap(100, 4, Bitmap.Config.ARGB_8888);
		Gcanvas g = new Gcanvas(out);
		Bitmap dot = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		dot.eraseColor(Color.RED);
		// The 1x1 red dot must show at (0, 2) of the 100x4 target but not at (90, 2), so it is not
		// spread across the width.
		g.blurScreen(dot);
		assertEquals(Color.RED, out.getPixel(0, 2));
		assertEquals(0, out.getPixel(90, 2));
		Bitmap sheet = Bitmap.createBitmap(1, 4, Bitmap.Config.ARGB_8888);
		sheet.setPixel(0, 2, Color.BLUE);
		// Source offset (0, 2) picks row 2 of the 1x4 sheet, so its blue pixel lands on the top
		// row at x 10.
		g.drawImageAlpha(10, 0, 1, 2, sheet, 0, 2, 255);
		assertEquals(Color.BLUE, out.getPixel(10, 0));
	}

	@Test
	public void registeredMappingKeepsOtherColoursAndImagesWithoutAPalette() {
		MSR msr = new MSR();
		msr.initMapping(MSR.MAP2REGISTERED, 0);
		msr.registerMap(0xff0000, 0x0000ff);
		// Length 6, the PLTE tag, then two RGB entries, ff0000 and 00ff00, and four zero bytes.
		// After the call, the registered red has become 0000ff and the unregistered green is
		// unchanged.
		byte[] png = { 0, 0, 0, 6, 'P', 'L', 'T', 'E', -1, 0, 0, 0, -1, 0, 0, 0, 0, 0 };
		msr.changeColors(png);
		assertArrayEquals(new byte[] { 0, 0, -1, 0, -1, 0 }, Arrays.copyOfRange(png, 8, 14));
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// An image without a palette must come back from changeColors byte for byte as it was.
		Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		byte[] rgba = o.toByteArray();
		msr.changeColors(rgba);
		assertArrayEquals(o.toByteArray(), rgba);
	}

	@Test
	public void aPasswordFieldTurnsBackToPlainText() {
		Context c = RuntimeEnvironment.getApplication();
		new FrameLayout(c).addView(new MainViewT(c, null));
		CtrlEditText e = new CtrlEditText(0, 0, 100, 40);
		e.setPassword(true);
		// Switching on and back off must clear bPass and take the password transformation off et.
		e.setPassword(false);
		assertFalse(e.bPass);
		assertFalse(e.et.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void aVerticalDragScrollsAndDisabledButtonsAreNotSelected() {
		CtrlScrollBar bar = new CtrlScrollBar(90, 0, 100, 400, true);
		bar.setTouchArea(0, 0, 100, 100);
		// A 40-pixel drag upward, from y 80 to y 40, is expected to leave the focus at -20.
		bar.point(0, 50, 80);
		bar.point(2, 50, 60);
		bar.point(2, 50, 40);
		assertEquals(-20, bar.getFocus());
		CtrlScrollMenu menu = new CtrlScrollMenu(0, 0, 300, 100, 3, false) {
			public void init() {
			}
		};
		// setSelect skips a disabled button and keeps 0, but takes 2 once 0 is disabled too. The
		// anonymous subclasses only give init, and ctrlEvent for CtrlMenu, empty bodies.
		menu.getButton(1).bDisable = true;
		menu.setSelect(1);
		assertEquals(0, menu.select);
		menu.getButton(0).bDisable = true;
		menu.setSelect(2);
		assertEquals(2, menu.select);
		CtrlMenu plain = new CtrlMenu(0, 0, 300, 100, 2, false) {
			public void init() {
			}

			public void ctrlEvent(int n, int v) {
			}
		};
		plain.getButton(1).bDisable = true;
		plain.setSelect(1);
		assertEquals(0, plain.select);
	}
}
