/*
 * Scrolls along one axis and draws a fading thumb. scPos is the content offset, mh the content
 * length (never below vh), vh the visible length, and scBarLen the thumb length. point() turns
 * drags into scPos changes and fling speed into accel. draw() applies that momentum and clamping
 * each frame as well as painting, so it must run every frame for a fling to settle. getFocus
 * returns -scPos as the offset to apply to content.
 */
package velnerel.lib;

public class CtrlScrollBar extends Ctrl {
	int mh, vh;
	RECT tRt;
	public boolean bV; // Vertical Bar

	int scPos;
	int scrollShow; // Show time.
	int scBarLen;

	int preP = -1; // pre Point
	int preA = 0; // pre Point
	int accel = 0; // Acceleration
	boolean isDrag = false;
	int focus;
	boolean bOverS;

	public CtrlScrollBar(int x, int y, int height, int maxH, boolean vertical) {
		bV = vertical;

		/* Set scroll Bar *********/
		this.x = x;
		this.y = y;

		if (bV) {
			// The 55-wide band is 21 + 13 + 21, so the 13-wide thumb drawn at +21 sits centred in
			// a wider touch strip.
			this.x -= 21;
			w = 55;
			h = height;
		} else {
			this.y -= 21;
			w = height;
			h = 55;
		}

		/* Set touch region *******/
		tRt = new RECT(this);

		/* Set Max and V Length **/
		mh = maxH;
		vh = height;
		// Keeping mh at least vh keeps the thumb within the track: height 200 with mh 800 gives
		// scBarLen 50.
		if (mh < vh)
			mh = vh;
		scBarLen = (vh * height) / mh;

		/* Set Scroll position ****/
		scrollShow = 30;
		scPos = 0;
		accel = 0;

	}

	public void ctrlEvent(int event, int num) {

	}

	public void draw(G g) {

		// Check Dragging..
		if (!isDrag) {

			// Accelation..
			if (accel > 2) {
				accel -= 1;
				scrollShow = 30;
			} else if (accel < -2) {
				accel += 1;
				scrollShow = 30;
			} else
				accel = 0;

			scPos += accel;
			// Check Position.
			if (bV) {
				if (scPos < 0)
					scPos = 0;
				else if (scPos >= mh - h)
					scPos = mh - h;
			} else {
				// With bOverS, horizontal overshoot decays by half each frame instead of snapping
				// back: -20, -10, -5.
				if (scPos < 0)
					if (bOverS)
						scPos >>= 1;
					else
						scPos = 0;
				else if (scPos >= mh - w)
					if (bOverS)
						scPos -= (scPos - (mh - w)) >> 1;
					else
						scPos = mh - w;
			}
		}

		if (bHide || scrollShow < 1)
			return;
		// Alpha is scrollShow*4 + 1, so 121 at scrollShow 30, fading as scrollShow counts down.
		g.setColor(0x01A1A1A1 + (scrollShow << 26));
		scrollShow -= 1;

		if (bV) {
			g.drawRoundRect(x + 21, y + 0 + (scPos * vh) / mh, 13, scBarLen, 5,
					5);
		} else {
			g.drawRoundRect(x + scPos, y + 21, scBarLen, 13, 5, 5);
		}
		g.setColor(0xffffffff);

	}

	public int getFocus() {
		if (bV)
			return -scPos;
		else
			return -scPos;
	}

	public int key(int key, int action) {
		return -1;
	}

	public boolean point(int event, int x, int y) {
		// Event 2 on the bar itself drags the thumb directly with no momentum. In the touch area,
		// a drag starts only after moving more than 15 from the press point; preA = -1000 then
		// keeps it engaged. accel = preP - y, so dragging content up raises scPos.
		if (event == 2) {
			isDrag = false;
			accel = 0;
			if (!bHide && isBound(x, y)) {
				if (bV) {
					if (preP >= 0)
						scPos += y - preP;
					preP = y;

				} else {
					if (preP >= 0)
						scPos += x - preP;
					preP = x;
				}
				return true;

			} else if (tRt.isBound(x, y)) {

				if (Math.abs(preA - (bV ? y : x)) > 15) {
					preA = -1000;
					if (bV) {
						if (preP >= 0) {
							accel = preP - y;
							scPos += accel;
							if (scPos < 0 || scPos >= mh - h)
								bOverS = true;
							else
								bOverS = false;
						}
						preP = y;
					} else {
						if (preP >= 0) {
							accel = preP - x;
							scPos += accel;
							if (scPos < 0 || scPos >= mh - w)
								bOverS = true;
							else
								bOverS = false;
						}
						preP = x;
					}
					scrollShow = 30;
					isDrag = true;
				}
				return true;

			}
		} else if (event == 0) {
			// Records the press coordinate that the 15-unit drag threshold is measured from.
			preA = bV ? y : x;

		} else if (event == 1) {
			isDrag = false;
			if (preP > 0) {
				preP = -1;
				return true;
			}
		}
		return false;
	}

	public void setFocus(int focus) {
		accel = 0;
		// Scales a content position by (vh - scBarLen)/mh: vh 200, scBarLen 50, mh 800 and focus
		// 400 give scPos 75.
		scPos = ((vh - scBarLen) * focus) / mh;
	}

	public void setMaxLength(int maxLength) {

		mh = maxLength;
		if (mh < vh)
			mh = vh;
		scPos = 0;
		accel = 0;
		if (bV)
			scBarLen = (vh * h) / mh;
		else
			scBarLen = (vh * w) / mh;
	}

	public void setRect(int x, int y, int size) {
		this.x = x;
		this.y = y;
		if (bV) {
			this.x -= 21;
			w = 55;
			h = size;
		} else {
			this.y -= 21;
			w = size;
			h = 55;
		}
		scBarLen = (vh * size) / mh;
		scPos = 0;
	}

	public void setTouchArea(int x, int y, int w, int h) {
		tRt.x = x;
		tRt.y = y;
		if (bV) {
			tRt.w = w;
			// The touch area's length along the axis also becomes vh; scBarLen is rederived from
			// it only in setMaxLength or setRect.
			this.vh = tRt.h = h;
		} else {
			this.vh = tRt.w = w;
			tRt.h = h;
		}

	}
}
