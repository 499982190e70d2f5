/*
 * A modal message box built on CtrlMenu. The type bits choose either one OK button or an OK/Cancel
 * pair, with OK tested first, and IMAGE adds a picture to the left of the text. Button images come
 * from one of two directories depending on def.bKr. After the buttons are laid out in a strip, the
 * box is reset to a fixed 468×278 frame around MainViewT.hw/hh, and the message is wrapped into
 * lines by setString. point() claims every event and removes the popup from Scene.ctrl when a
 * button is tapped.
 */
package velnerel.lib;

import android.graphics.Bitmap;

public class CtrlPopup extends CtrlMenu {
	/**
	 * Bit flags combined with |: OKCANCEL 1, OK 2, IMAGE 8.
	 */
	public static int OKCANCEL = 0x0001;
	public static int OK = 0x0002;
	public static int IMAGE = 0x0008;

	Bitmap image;
	Bitmap box;
	String[] textStr;
	int textSize;
	int select, index;
	int type;

	public CtrlPopup(int type, String... textP) {
		// The super call lays out one placeholder in a 428×50 strip below centre. It is only a
		// starting frame, which setButtonList replaces.
		super(MainViewT.hw - 214, MainViewT.hh + 70, 428, 50, 1,
				false);
		this.type = type;
		CtrlButton tCb;
		if ((this.type & CtrlPopup.OK) != 0) {
			// setButtonList uses the strip box still set by super. Because each placeholder is 0
			// wide, setBaseImage then moves it by minus half the image width, centring the image
			// on the placeholder point.
			setButtonList(1, 1);
			tCb = getButton(0);
			if (def.bKr) {
				tCb.setBaseImage("img/pb0.png");
				tCb.setFocusImage("img/pb1.png");
			} else {
				tCb.setBaseImage("imgen/pb0.png");
				tCb.setFocusImage("imgen/pb1.png");
			}
		} else if ((this.type & CtrlPopup.OKCANCEL) != 0) {
			setButtonList(2, 1);
			tCb = getButton(0);
			if (def.bKr) {
				tCb.setBaseImage("img/pb2.png");
				tCb.setFocusImage("img/pb3.png");
				tCb = getButton(1);
				tCb.setBaseImage("img/pb0.png");
				tCb.setFocusImage("img/pb1.png");
			} else {
				tCb.setBaseImage("imgen/pb2.png");
				tCb.setFocusImage("imgen/pb3.png");
				tCb = getButton(1);
				tCb.setBaseImage("imgen/pb0.png");
				tCb.setFocusImage("imgen/pb1.png");
			}
		}
		if ((this.type & CtrlPopup.IMAGE) != 0) {
			// With IMAGE, textP[0] is the picture path, textP[1] the message, and substitution
			// arguments start at textP[2].
			image = G.loadImg(textP[0]);
			if ((this.type & CtrlPopup.OK) != 0) {

				tCb = getButton(0);
				// Fixed positions replace alignButton whenever a picture is shown.
				tCb.setPos(MainViewT.hw + 50, MainViewT.hh + 80);

			} else if ((this.type & CtrlPopup.OKCANCEL) != 0) {

				tCb = getButton(0);
				tCb.setPos(MainViewT.hw - 10, MainViewT.hh + 80);

				tCb = getButton(1);
				tCb.setPos(MainViewT.hw + 110, MainViewT.hh + 80);

			}
		} else {
			alignButton();
		}
		if (def.bKr)
			box = G.loadImg("img/p0.png");
		else
			box = G.loadImg("imgen/p0.png");
		// The dialog frame is set only after the buttons are placed, so they keep their strip
		// positions; x = hw - 234 with w 468 centres it on hw.
		x = MainViewT.hw - 234;
		y = MainViewT.hh - 139;
		w = 468;
		h = 278;

		ID = 1;
		// Must follow the image load, because setString subtracts the image width.
		setString(textP);

		// This is CtrlPopup's own select field, which hides CtrlMenu.select, so the menu's
		// selection is unaffected.
		select = -1;
	}

	public void addMenu(int num) {
	}

	public void close() {
		if (box != null) {
			box.recycle();
			box = null;
		}
		if (image != null) {
			image.recycle();
			image = null;
		}

		textStr = null;
	}

	public void ctrlEvent(int event, int num) {

	}

	public void draw(G g) {

		int i;

		// Ten outlines grow outward with alpha (10-i)*5, from 50 down to 5, forming a soft shadow.
		for (i = 0; i < 10; i++) {
			g.setColor((((10 - i) * 5) << 24));
			g.drawRect(x - i, y, w + (i << 1), h + i);
		}
		g.setColor(0xcc000000);
		g.fillRect(x, y, w, h);
		g.setColor(-1);

		g.drawImage(box, x, y);
		super.draw(g);

		g.setFontColor(-1);
		g.setFontSize(textSize);

		if ((type & IMAGE) != 0) {
			g.drawImage(image, x + 18, y + 55, 0);
			for (i = 0; i < textStr.length; i++) {
				if (textStr[i] != null)
					g.drawString(textStr[i], x + 28 + image.getWidth(), y
							+ 50 + (textSize + 9) * i, 0);
			}
		} else {
			for (i = 0; i < textStr.length; i++) {
				if (textStr[i] != null)
					g.drawString(textStr[i], x + 24, y + 50 + (textSize + 9) * i, 0);
			}
		}

	}

	public void init() {

	}

	public int key(int key, int action) {
		return -1;

	}

	public boolean point(int event, int x, int y) {
		// Only a tap inside the box checks buttons. Button index i, 0 being the first, goes to
		// ctrlEvent before the popup removes itself from Scene.ctrl.
		if (event == 1 && isBound(x, y)) {
			int i;
			for (i = 0; i < nW; i++) {
				if (button[0][i].isBound(x, y)) {
					ctrlEvent(event, i);

					Scene.ctrl.remove(this);

					return true;
				}
			}
			return true;
		}

		return true;
	}

	/**
	 * Placeholders are replaced inside the passed array, so a caller's array is modified in place.
	 */
	void setString(String... textP) {

		int i, tPos;
		if ((type & IMAGE) != 0) {
			for (i = 0; i < textP.length - 2; i++) {
				// replace each "%n" placeholder with the matching argument
				while (true) {
					// "%1" takes textP[2], "%2" textP[3] and so on. Skipping two characters means
					// only %1 to %9 match whole: "Got %1 gold" with "5" becomes "Got 5 gold".
					tPos = textP[1].indexOf("%" + (i + 1));
					if (tPos < 0)
						break;
					else {
						textP[1] = textP[1].substring(0, tPos) + textP[i + 2]
								+ textP[1].substring(tPos + 2, textP[1].length());
					}
				}
			}
			textSize = 20;
			textStr = G.getMultiString(textP[1], (400 - image.getWidth()),
					textSize);
			// Size 20 is tried first, and a message wrapping to fewer than three lines is redone
			// at 24 for larger text.
			if (textStr.length < 3) {
				textSize = 24;
				textStr = G.getMultiString(textP[1], (400 - image.getWidth()),
						textSize);
			}
		} else {
			for (i = 0; i < textP.length - 1; i++) {
				while (true) {
					tPos = textP[0].indexOf("%" + (i + 1));
					if (tPos < 0)
						break;
					else {
						textP[0] = textP[0].substring(0, tPos) + textP[i + 1]
								+ textP[0].substring(tPos + 2, textP[0].length());
					}
				}
			}

			textSize = 20;
			textStr = G.getMultiString(textP[0], 400, textSize);

			if (textStr.length < 3) {
				textSize = 24;
				textStr = G.getMultiString(textP[0], 400, textSize);
			}
		}
	}

	void setText(int menuNum) {

	}

}
