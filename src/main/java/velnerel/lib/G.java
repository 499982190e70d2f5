/*
 * Keeps a static table from handles to bitmaps. addTexture stores a copy under a fresh handle, the
 * GL-named draws look the handle up and draw the copy through the inherited Gcanvas calls, and
 * releaseTexture removes and recycles it. Every access to the table is synchronized, so it can be
 * used from more than one thread.
 */
package velnerel.lib;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * The frame context. The GL-named draws are done in software into the same 800x480 buffer as
 * every Gcanvas draw: an Image is a handle to a copy of its bitmap held here, and a null or
 * released Image draws nothing.
 */
public class G extends Gcanvas {
	static final HashMap<Integer, Bitmap> textures = new HashMap<Integer, Bitmap>();
	/**
	 * Pre-incremented from 0, so the first handle is 1 and handles are never reused.
	 */
	static int lastHandle;

	/** The caller recycles bmp afterwards, so a copy is kept. */
	public static Image addTexture(Bitmap bmp) {
		Image img = new Image();
		img.w = bmp.getWidth();
		img.h = bmp.getHeight();
		img.pw = 1f;
		img.ph = 1f;
		// An immutable ARGB_8888 copy, so recycling the source bitmap leaves the texture intact.
		Bitmap copy = bmp.copy(Bitmap.Config.ARGB_8888, false);
		synchronized (textures) {
			img.handle = ++lastHandle;
			textures.put(img.handle, copy);
		}
		return img;
	}

	public static void releaseTexture(int handle) {
		Bitmap bmp;
		synchronized (textures) {
			// An unknown or already released handle gives null, so releasing twice does nothing.
			bmp = textures.remove(handle);
		}
		if (bmp != null)
			bmp.recycle();
	}

	/**
	 * A null image, or a handle that is no longer in the table, gives null, and every draw below
	 * then skips.
	 */
	static Bitmap texture(Image img) {
		if (img == null)
			return null;
		synchronized (textures) {
			return textures.get(img.handle);
		}
	}

	public static void recycle(Bitmap[] bmps) {
		if (bmps != null)
			for (Bitmap bmp : bmps)
				if (bmp != null)
					bmp.recycle();
	}

	public static void recycle(Image[] imgs) {
		if (imgs != null)
			for (Image img : imgs)
				if (img != null)
					img.recycle();
	}

	public void drawImageGL(Image img, int x, int y, int anchor) {
		Bitmap bmp = texture(img);
		if (bmp != null)
			drawImage(bmp, x, y, anchor);
	}

	public void drawImageGLScale(Image img, int x, int y, float sx, float sy, int anchor) {
		Bitmap bmp = texture(img);
		if (bmp != null)
			drawImageScale(bmp, x, y, sx, sy, anchor);
	}

	public void drawImageGLColor(Image img, int x, int y, int color) {
		Bitmap bmp = texture(img);
		if (bmp != null)
			drawImageColor(bmp, x, y, color);
	}

	public void drawImageGLAngle(Image img, int x, int y, int angle, int anchor) {
		Bitmap bmp = texture(img);
		if (bmp != null)
			drawImageAngle(bmp, x, y, angle, anchor);
	}

	public void drawImageGLAlpha(Image img, int x, int y, int alpha) {
		Bitmap bmp = texture(img);
		if (bmp != null)
			drawImageAlpha(bmp, x, y, Math.max(alpha, 0));
	}

	public void fillRectGL(int x, int y, int w, int h) {
		fillRect(x, y, w, h);
	}

	public void drawLineGL(int x1, int y1, int x2, int y2) {
		drawLine(x1, y1, x2, y2);
	}
}
