/*
 * Base class for game screens. Subclasses draw and handle touches, and every screen shares one
 * static list of controls. ctrlDraw paints the controls in list order. ctrlTouch offers a touch to
 * them in reverse order, so the control drawn last answers first.
 */
package velnerel.lib;

import java.util.ArrayList;

public abstract class Scene {

	public static MainViewT m;
	public static ArrayList<Ctrl> ctrl = new ArrayList<Ctrl>();
	public static final int TITLE = 0;
	public static final int TIMEATTACK = 1;
	public static final int PLAY = 2;
	public static final int ITEMSHOP = 3;
	public static final int MAINMENU = 4;
	public static final int VELNEREL = 5;
	public static final int ACHIEVE = 6;
	public static final int LOGO = 7;
	public static final int GARAGE = 8;
	public static final int TUTORIAL = 9;
	public static final int FREE = 1000;
	public int shotCounter,preEventType,nShot; 


	int pdx,pdy;
	public abstract void draw(G c);
	public abstract void touch(int type, int x, int y);
	
	public static void ctrlDraw(G c) {
		// A null entry ends the pass, so controls after it are neither drawn nor touched.
		for (int i=0, n = ctrl.size(); i < n; i++) {
			Ctrl cont = ctrl.get(i);
			if (cont == null)
				break;
			cont.draw(c);
		}
	}

	public void close() {
	}
	
	public void key(int key,int type){
	}

	public void changeShot(int n) {
		nShot = n;
	}

	public static boolean ctrlTouch(int type, int x, int y) {
		// Walks from the end of the list. The first control whose point returns true consumes the
		// touch, and the scan stops there.
		for (int i=ctrl.size()-1; i >= 0; i--) {
			Ctrl cont = ctrl.get(i);
			if (cont == null)
				break;
			if (cont.point(type, x, y))
				return true;
		}
		return false;
	}

	public void pause() {
	}

	public void removeCtrl(Ctrl cont) {
		if (cont != null) {
			ctrl.remove(cont);
			cont.close();
		}
	}
	public void resume() {
	}
}
// Scene manager abstract class
