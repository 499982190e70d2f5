/*
 * An image button whose box is sized from its base bitmap, or from its focus bitmap when there is
 * no base. draw() centres the focus bitmap in the w×h box while bFocus is set and a focus bitmap
 * exists, and the base bitmap otherwise. point() sets bFocus from a hit test and forwards hits to
 * ctrlEvent. close() recycles both bitmaps, so any other holder of the same Bitmap objects can no
 * longer draw them.
 */
package velnerel.lib;

import android.graphics.Bitmap;

public abstract class CtrlButton extends Ctrl {
	public Bitmap baseImg;
	Bitmap focusImg;
	
	/**
	 * Only calls init(); position, size, ID and the flags keep their field defaults.
	 */
	public CtrlButton() {
		init();
	}
	public CtrlButton(int x, int y, int w, int h) {
		ID = 0;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		bLock = false;
		bFocus = false;
	}

	public CtrlButton(int x, int y, Bitmap baseImg) {
		ID = 0;
		this.x = x;
		this.y = y;
		this.baseImg = baseImg;
		// The size comes from the bitmap, so this constructor needs a non-null baseImg.
		this.w = this.baseImg.getWidth();
		this.h = this.baseImg.getHeight();
		bLock = false;
		bFocus = false;
	}

	public CtrlButton(int x, int y, Bitmap baseImg, Bitmap focusImg) {
		ID = 0;
		this.x = x;
		this.y = y;
		// The base image decides the size when both are given. The focus image sizes the box only
		// when there is no base, and with both null w and h keep their defaults.
		if (baseImg != null) {
			this.baseImg = baseImg;
			this.w = this.baseImg.getWidth();
			this.h = this.baseImg.getHeight();
		}
		if (focusImg != null) {
			this.focusImg = focusImg;
			if (baseImg == null) {
				this.w = this.focusImg.getWidth();
				this.h = this.focusImg.getHeight();
			}
		}
		bLock = false;
		bFocus = false;
	}

	public CtrlButton(int x, int y, String baseImagePath,
			String focusImagePath, int w, int h, int id) {
		ID = id;
		this.x = x;
		this.y = y;
		if (baseImagePath != null && focusImagePath != null) {
			baseImg = G.loadImg(baseImagePath);
			focusImg = G.loadImg(focusImagePath);
			this.w = baseImg.getWidth();
			this.h = baseImg.getHeight();
		} else if (baseImagePath != null) {
			baseImg = G.loadImg(baseImagePath);
			this.w = baseImg.getWidth();
			this.h = baseImg.getHeight();
		} else if (focusImagePath != null) {
			focusImg = G.loadImg(focusImagePath);
			this.w = focusImg.getWidth();
			this.h = focusImg.getHeight();
		} else {
			this.w = w;
			this.h = h;
		}
		bLock = false;
		bFocus = false;

		// An explicit w or h above zero overrides the loaded image size, so 0 means "use the
		// image". For example, a 80×40 base with w=100 and h=0 gives a 100×40 box.
		if (w > 0)
			this.w = w;
		if (h > 0)
			this.h = h;
	}

	public void close() {
		if (baseImg != null) {
			baseImg.recycle();
			baseImg = null;
		}
		if (focusImg != null) {
			focusImg.recycle();
			focusImg = null;
		}
	}

	public void draw(G g) {
		if (bHide)
			return;
		if (bFocus && focusImg != null) {
			// Shifting by one halves the spare space to centre the image: w=100 with a 60-wide
			// image draws at x+20.
			g.drawImage(focusImg, x + ((w - focusImg.getWidth()) >> 1), y
					+ ((h - focusImg.getHeight()) >> 1));
		} else if (baseImg != null) {
			g.drawImage(baseImg, x + ((w - baseImg.getWidth()) >> 1), y
					+ ((h - baseImg.getHeight()) >> 1));
		}
	}

	public void init() {
	}

	public int key(int key, int action) {
		return -1;
	}

	public boolean point(int event, int x, int y) {
		if (!bHide) {
			// A miss clears focus without an event. A hidden button ignores points and keeps
			// whatever focus it had.
			if (isBound(x, y)) {
				bFocus = true;
				ctrlEvent(event, 0);
				return true;
			} else
				bFocus = false;
		}
		return false;
	}

	public void setBaseImage(Bitmap img) {

		if (img == null)
			baseImg = null;
		else {
			baseImg = img;
			// Shift binds looser than minus, so this is x += (w - width)/2. It keeps the new image
			// centred on the old box before the box shrinks or grows to the image: w 100 with a
			// 60-wide image gives x += 20 and w = 60.
			x += w - baseImg.getWidth() >> 1;
			w = baseImg.getWidth();
			y += h - baseImg.getHeight() >> 1;
			h = baseImg.getHeight();
		}
	}

	public void setBaseImage(String str) {
		if (str == null) {
			if (baseImg != null)
				baseImg = null;
		} else {
			baseImg = null;

			baseImg = G.loadImg(str);
			x += w - baseImg.getWidth() >> 1;
			w = baseImg.getWidth();
			y += h - baseImg.getHeight() >> 1;
			h = baseImg.getHeight();
		}
	}

	public void setFocusImage(Bitmap img) {
		if (img == null)
			focusImg = null;
		else {
			focusImg = img;
			x += w - focusImg.getWidth() >> 1;
			w = focusImg.getWidth();
			y += h - focusImg.getHeight() >> 1;
			h = focusImg.getHeight();
		}
	}

	public void setFocusImage(String str) {
		if (str == null) {
			if (focusImg != null)
				focusImg = null;
		} else {
			// Same recentring as the base image; whichever image is set last defines the box size.
			focusImg = G.loadImg(str);
			x += w - focusImg.getWidth() >> 1;
			w = focusImg.getWidth();
			y += h - focusImg.getHeight() >> 1;
			h = focusImg.getHeight();
		}
	}

	public void setPos(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setSize(int w, int h) {
		this.w = w;
		this.h = h;
	}

}
