/*
 * Shows a centered 360 by 378 options panel with three two-choice menus, for sound, control type
 * and auto-acceleration, and a button that wipes saved data. Each menu's init reads the current
 * value from var_ to preselect a button. Each choice writes the value back and saves options at
 * once. A tap outside the panel closes it.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.Ctrl;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlPopup;
import velnerel.lib.G;
import velnerel.lib.MainViewT;
import velnerel.lib.Scene;
import velnerel.lib.Sound;

public class CtrlOption extends Ctrl{
	Bitmap bg;
	Scene s;
	CtrlButton cb;
	CtrlMenu cm[] = new CtrlMenu[4];
	String imgDir = "img/opt/";
	CtrlOption(Scene s){
		x = MainView.hw - 180;
		y = MainView.hh - 189;
		w = 360;
		h = 378;
		this.s = s;
		bg = G.loadPng("img/opt/bg");
		cm[0] = new CtrlMenu(MainView.hw + 40, MainView.hh - 123, 115, 46, 2, 1){
			public void ctrlEvent(int e, int v) {
				if(e != 1) return;
				// Index 0 means on and 1 off, matching init, which selects 0 when sound is on;
				// cm[2] uses the same mapping for auto-acceleration.
				var_.bSnd = (v==0)?true:false;
				var_.saveOption();
			}
			public void init() {
				getButton(0).setBaseImage(imgDir + "0_0.png");
				getButton(0).setFocusImage(imgDir + "0_1.png");
				getButton(1).setBaseImage(imgDir + "1_0.png");
				getButton(1).setFocusImage(imgDir + "1_1.png");
				bLock = true;
				if(var_.bSnd) setSelect(0);
				else setSelect(1);
				alignButton();
			}
		};
		cm[1] = new CtrlMenu(MainView.hw + 40, MainView.hh - 50, 115, 46, 2, 1){
			public void ctrlEvent(int e, int v) {
				if(e != 1) return;
				// The selected index is stored as the control type itself, so init passes it
				// straight to setSelect.
				var_.bControlType = v;
				var_.saveOption();
			}
			public void init() {
				getButton(0).setBaseImage(imgDir + "2_0.png");
				getButton(0).setFocusImage(imgDir + "2_1.png");
				getButton(1).setBaseImage(imgDir + "3_0.png");
				getButton(1).setFocusImage(imgDir + "3_1.png");
				bLock = true;
				setSelect(var_.bControlType);
				alignButton();
			}
		};
		cm[2] = new CtrlMenu(MainView.hw + 40, MainView.hh + 30, 115, 46, 2, 1){
			public void ctrlEvent(int e, int v) {
				if(e != 1) return;
				var_.bAutoAccel = (v == 0)?true:false;
				var_.saveOption();
			}
			public void init() {
				getButton(0).setBaseImage(imgDir + "0_0.png");
				getButton(0).setFocusImage(imgDir + "0_1.png");
				getButton(1).setBaseImage(imgDir + "1_0.png");
				getButton(1).setFocusImage(imgDir + "1_1.png");
				bLock = true;
				if(var_.bAutoAccel) setSelect(0);
				else setSelect(1);
				alignButton();
			}
		};
		cb = new CtrlButton(MainView.hw + 60, MainView.hh + 109, G.loadPng(imgDir + "5_0"), G.loadPng(imgDir + "5_1")){
			public void ctrlEvent(int e, int v) {
				if(e != 1) return;
				Scene.ctrl.add(new CtrlPopup(CtrlPopup.OKCANCEL, G.mC.getString(R.string.var25)){
					public void ctrlEvent(int e, int v) {
						// Only popup value 1 clears all data and restarts at the title scene; any
						// other value leaves the data untouched.
						if(v == 1){
							var_.clearAllData();
							MainViewT.nextScene(Scene.TITLE);
						}
					}
				});
			}
		};
	}
	
	@Override
	public void ctrlEvent(int event, int value) {
		
	}
	
	@Override
	public void draw(G canvas) {
		canvas.clearScreen(0xa0000000);
		// frame
		canvas.setAlpha(0xff);
		canvas.drawImage(bg, MainView.hw, MainView.hh, 3);
		
		int cnt = 3;
		for(int i = 0; i < cnt; i++) cm[i].draw(canvas);
		cb.draw(canvas);
	}
	
	@Override
	public boolean point(int type, int x, int y){
		if(isBound(x, y)){
			int cnt = 3;
			for(int i = 0; i < cnt; i++) cm[i].point(type, x, y);
			cb.point(type, x, y);
			return true;
		}
		// Any touch type outside the panel removes it, first stopping background music when sound
		// is off.
		if(!var_.bSnd){
			Sound.stopbg();
		}
		Scene.ctrl.remove(this);
		return true;
	}
}
