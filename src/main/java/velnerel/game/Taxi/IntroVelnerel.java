/*
 * Draws an animated splash: the word "VelneRel" with four colored bars that swing open around a
 * pivot, plus a mirrored reflection below. Each paint works out the elapsed time since the first
 * paint after reset, so the animation replays after reset.
 */
package velnerel.game.Taxi;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.SystemClock;

import velnerel.lib.Gcanvas;

public class IntroVelnerel {

		/**
		 * Bar lengths as fractions of fBarSize.
		 */
		float[] rBar={0.6f,0.8f,1.0f,1.0f};
		/**
		 * Final rotation angle in degrees for each bar.
		 */
		float[] degBar={10.0f,55.0f,90.0f,120.0f};
		int x;
		int y;
		int tick = 0;
		 long tStartTime = -1;
		
		int[] rgbBar={0xEDF0F9,0x8DF4E9,0x04D2FC,0x0463BC};  
		private void drawBar(Gcanvas  g, int idx,  float cx,
				float cy) {
			g.save();
			g.setColor(rgbBar[idx]);
			g.translate(cx, cy);
			// Bar idx turns tick*(idx+1) degrees up to its cap. At 300 ms tick is 10, giving 10,
			// 20, 30 and 40 degrees.
			g.rotate(-Math.min(tick*(idx+1), degBar[idx]));
			// Bar thickness is a quarter of fBarSize, centered on the pivot line.
			g.fillRect(0.0f, -fBarSize*0.125f, fBarSize*rBar[idx], fBarSize*0.25f);
			g.restore();
		}
		

	 /**
	  * Set in paint before the bars are drawn. drawBar depends on it.
	  */
	 float fBarSize;

		
		
		public void paint(Gcanvas canvas) {
	        long uptimeMillis = SystemClock.uptimeMillis();
	        if (tStartTime == -1) tStartTime = uptimeMillis;
	        // One tick is 30 ms.
	        tick = (int) (uptimeMillis-tStartTime)/30;
	        
		
		canvas.clearScreen(0);
		float cx=x+MainView.w*0.3f;
		float cy=y+MainView.h*0.5f;
		
		float fontSize=MainView.w/9.0f;
		fBarSize = 1.2f*fontSize;
	
		
		float bx=cx -  MainView.w*0.1f;
		float by=cy + fBarSize*0.5f;
		
		canvas.setFontSize(fontSize);
		canvas.setFontColor(0xffffffff);
        canvas.textPaint.setFakeBoldText(true);     
        canvas.drawString("VelneRel",cx, by-fontSize*0.2f, 32);
		
    	for(int idx=0;idx<4;idx++){
    		drawBar( canvas, idx, bx, by);
		}
		canvas.save();
		// Flips and squashes the scene to half height around by+10 to form the reflection.
		canvas.scale(1.0f, -0.5f,0,by+10);
		canvas.setFontColor(0xffffffff);
        canvas.drawString("VelneRel",cx, by-fontSize*0.2f, 32);
        for(int idx=0;idx<4;idx++){
    		drawBar( canvas,idx, bx, by);
		}
        canvas.textPaint.setFakeBoldText(false);     
        // Darkens the reflection with black, from opaque to half transparent.
        LinearGradient shaderReflectionA = new LinearGradient(0.0f,by-fBarSize-1,0.0f, by+10,0xff000000, 0x80000000, Shader.TileMode.CLAMP);
		canvas.drawPaint.setShader(shaderReflectionA);
		canvas.fillRect(0.0f, by-fBarSize-1, MainView.w, fBarSize+11);
		canvas.drawPaint.setShader(null);
        canvas.setFontSize(20);
		canvas.restore();
		

	}
		
		public void reset() {
			
	        tStartTime = -1;
			
		}


		
}
