/*
 * Overlays a native Android EditText on the canvas-drawn UI. The constructor builds, positions and
 * shows the widget and opens the soft keyboard, so a new control starts in editing mode. setFocus
 * switches between the live widget and a drawn copy of its text. The cached text is refreshed from
 * the widget only when focus is dropped, while getString reads the widget directly.
 */
package velnerel.lib;

import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class CtrlEditText extends Ctrl {
	String text;
	EditText et;

	boolean bPass;

	public CtrlEditText(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		text = "";
		bPass = false;

		et = new EditText(G.mC);
		et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		et.setSingleLine(true);
		bFocus = false;

		// Width and height are both scaled by G.scaleH, while the margins use G.scaleW; the
		// margins are also pulled 4 units up and left of the control position.
		RelativeLayout.LayoutParams tLp = new RelativeLayout.LayoutParams((int) ((w) * G.scaleH),
				(int) ((h) * G.scaleH));

		tLp.leftMargin = (int) (((x) - 4) * G.scaleW);
		tLp.topMargin = (int) (((y) - 4) * G.scaleW);
		et.setLayoutParams(tLp);

		Scene.m.showView(et);
		bFocus = true;
		InputMethodManager imm = (InputMethodManager) G.mC
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(et, 0);

		et.setFocusableInTouchMode(true);
		et.setFocusable(true);

	}

	public void close() {

		// The view is hidden only while it is still focused, because losing focus has already
		// hidden it.
		if (bFocus)
			Scene.m.hideView(et);
		et = null;
	}

	public void ctrlEvent(int noti, int menuNum) {

	}

	public void draw(G g) {

		g.setColor(0xffffffff);
		g.drawRoundRect(x, y, w - 14, h - 12, 3, 3);
		g.setFontColor(0);
		g.setFontSize(18f);
		g.setClip(x, y, w - 6, h - 6);
		int i;
		// Password mode draws one asterisk per character at a fixed 14-unit pitch: three
		// characters land at x+6, x+20 and x+34.
		if (bPass)
			for (i = 0; i < text.length(); i++)
				g.drawString("*", x + 6 + 14 * i, y + 8, 0);
		else
			g.drawString(text, x + 6, y + 8, 0);
		g.resetClip();

	}

	public String getString() {
		return et.getText().toString();
	}

	public boolean point(int event, int notiX, int notiY) {
		// Only event 1 moves focus, by hit test; every path returns true, so this control claims
		// all point events.
		if (event == 1) {
			boolean bF = isBound(notiX, notiY);
			if (bF) {
				setFocus(true);
			} else {
				setFocus(false);
			}

		}
		return true;
	}

	public void setFocus(boolean bF) {
		if (bF) {
			bFocus = true;
			InputMethodManager imm = (InputMethodManager) G.mC
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(et, 0);

			et.requestFocus();
			et.setFocusableInTouchMode(true);
			et.setFocusable(true);
			Scene.m.showView(et);
		} else {
			// Snapshot the typed text before hiding so draw() shows the latest value.
			text = et.getText().toString();
			bFocus = false;
			et.setFocusableInTouchMode(false);
			et.setFocusable(false);
			InputMethodManager imm = (InputMethodManager) G.mC
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			Scene.m.hideView(et);

		}

	}

	public void setPassword(boolean bPass) {
		// Turning password off restores the single-line transformation so the field stays on one
		// line.
		et.setInputType(InputType.TYPE_CLASS_TEXT | (bPass ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));

		PasswordTransformationMethod tm = new PasswordTransformationMethod();
		et.setTransformationMethod(bPass ? tm : SingleLineTransformationMethod.getInstance());

		this.bPass = bPass;
	}

	public void setString(String str) {
		// Null is stored as the empty string, so draw() and length checks never see null.
		if (str == null) {
			str = "";
		}
		text = str;
		et.setText(str);
	}

}
