/*
 * Plays the start-up logo sequence as a small state machine on nScene: the animated intro, then a
 * rating image, then a switch to the title scene. Timing uses wall-clock milliseconds held in
 * tmStart, and a touch skips straight to the rating image.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.lib.G;
import velnerel.lib.MainViewT;
import velnerel.lib.MathEx;
import velnerel.lib.Scene;
import velnerel.lib.Wipi_Ranking;

public class SceneLOGO extends Scene {

	Wipi_Ranking rank;
	
	long tmStart;
	long _lt;
	
	int nScene;
	int nAniTicker;
	Bitmap imgRate;
	IntroVelnerel intro;
	
	int cx, cy;	
	
	final byte sin[] = {0,41,63,55,21,-21,-55,-63,-41};	
	public SceneLOGO() {
		m.cSequence = LOGO;
		
		imgRate = G.loadPng("img/allgr");
		
		nScene = 0;
		nAniTicker = 0;
		
		cx = MainViewT.w/2;
		cy = MainViewT.h/2-73;
		
		intro = new IntroVelnerel();
		intro.reset();
	}

	@Override
	public void changeShot(int nshot) {
		if(nshot>=0)
			nScene = nshot;
	}

	public void ctrlEvent(int event) {
	}

	@Override
	public void draw(G g) {
		
		switch( nScene ) 
		{
		case -1:
			g.clearScreen(0xFFFFFF);
			break;
		case 0:
			g.clearScreen(0xFFFFFF);
			// On the first frame the deadline is set 2200 ms ahead; _tmTick turns positive once it
			// passes.
			if(nAniTicker==0) 
			{
				g.clearScreen(0xFFFFFF);
				g.setColor(0x000000);        	
				tmStart = System.currentTimeMillis()+2200;								
			}
			long _tmTick = System.currentTimeMillis() - tmStart;
     
			nAniTicker++;
     
			intro.paint(g);
			if( _tmTick > 0 ) 
			{
				nScene++;
				// tmStart is set 2200 ms ahead again, and case 1 waits until 2000 ms after it, so
				// the rating image shows for about 4.2 s.
				tmStart = System.currentTimeMillis()+2200;
				g.setColor(0xFFFFFFFF);
			}
			break;
		case 1: //ratingstart
			g.clearScreen(0xFFFFFF);			
			g.drawImage(imgRate,MainViewT.hw,MainViewT.hh, 3 );
			if(System.currentTimeMillis()-tmStart>2000)
				nScene++;
			break;
		
		case 2: //next			
			g.setColor(0xFFFFFFFF);
			MainViewT.nextScene(TITLE);
			// Returns before resetClip once the title scene has been requested.
			return;						
		}
		g.resetClip();
	
	}

	public void drawFuzzyCircle(G g,int r1,int r2) {		
		int r=r1, ox = 0, oy = 0, x = 0, y = 0,ox2=0,oy2=0;
		g.setColor(0x846EE4);
		// Random angle steps of 15–45 degrees alternate between radii r2 and r1. The >>10 divides
		// each trig product by 1024 to get pixels, and the final line closes back to the first
		// point.
		for (int i= 0; i< 360; i+= MathEx.rand(15, 45)) {
			r = (r==r1)?r2:r1;			
			x = MathEx.cos(i)*r>>10;
			y = MathEx.sin(i)*r>>10;
			if(i>0)
				g.drawLine(cx+ox, cy+oy, cx+x, cy+y);
			else {
				ox2 = x;
				oy2 = y;
			}
			ox = x;
			oy = y;
		}
		g.drawLine(cx+ox2, cy+oy2, cx+x, cy+y);
	}
	
	@Override
	public void key(int keyCode, int action) {		
	}

	void next() {
		
	}

	@Override
	public void touch(int action, int x, int y) {
		// A touch keeps the current tmStart, so the rating image stays until 2000 ms past whatever
		// deadline was last set.
		if( action == 1){
			nScene = 1;
		}
	}
}
