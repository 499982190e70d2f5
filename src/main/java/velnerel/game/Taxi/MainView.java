/*
 * Sets up shared game data at start, routes key input and picks the active scene for the taxi
 * game. init loads options, user, car and zone data, creates the quest controller and starts at
 * the logo scene, and loadState later swaps scenes by the value of nSequence. Keys either switch
 * to play, pause and post message 5 on Back, or are consumed. initTip must run before drawTip,
 * which draws the tip lines and renews them on a timer.
 */
package velnerel.game.Taxi;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.Gcanvas;
import velnerel.lib.MainViewT;
import velnerel.lib.MathEx;
import velnerel.lib.Num;
import velnerel.lib.Scene;
import velnerel.lib.Timer;

public class MainView extends MainViewT
{
	LoadScene loadScene;
	
	public MainView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	/**********************************************************************//**
	[MAIN][INIT] Class Initialization
	 **************************************************************************
	 */
	public void init()
	{
		// The shared map bitmap is 1000 by 1000 pixels in RGB_565, two bytes per pixel, so about 2
		// MB.
		Map.bmpWM = Bitmap.createBitmap(1000, 1000, Bitmap.Config.RGB_565);		
		    				
		// Eight slots are allocated but only indices 0 and 1 are filled here.
		number = new Num[8]; 
		
		number[0] = new Num("s", 0);		
		number[1] = new Num("g", 0);		
		
		// var_.init and Part.init run before the load calls, which fill the state they prepare.
		var_.init();	
		Part.init();
		var_.loadOption();
		var_.loadUserData();
		var_.loadCar();		
		var_.loadZoneData();
		
		cq = new CtrlQuest();
		// The logo scene is shown first, and later scenes come from loadState.
		scene = new SceneLOGO();		
	}
	
	/**********************************************************************//**
	[INPUT][KEY] Key Handler
	 **************************************************************************
	 */
	public int ctrlKeyHandler(int dev, int key, int value)
	{
		// Only device 1 keys 1 and 2 with value 0 act, both switching to the play scene, and the
		// result is always 0.
		switch(dev)
		{
		case 1:

			switch(key)
			{
			case 1:
				if(value == 0)
				{
					nextScene(Scene.PLAY);
				}
				
				break;

			case 2:
				if(value == 0)
				{
					nextScene(Scene.PLAY);
				}	
				break;				
			}
			break;
		}
		
		return 0;
	}

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean action_taken = false;

        action_taken = true;

        switch (event.getKeyCode())
        {
            /**************************************************************************
            [BUTTON][EXIT] Press [ Back ] Key
             **************************************************************************
             */
            case KeyEvent.KEYCODE_BACK:
            	// scene may be null here, so it is paused only when set, before message 5 is
            	// posted.
            	if(scene != null)
            	{
            		scene.pause();	
            	}
            	
    			mHandler.sendMessage(Message.obtain(mHandler,
			                 5,
			                 null));	
        		
                break;

		    default:
		    	action_taken = super.onKeyDown(keyCode, event); 
		    	break;
		    	
        }    
        
        return(action_taken);
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
	    // Key-up events are always reported as handled, so none reach the parent view.
	    boolean action_taken = false;
	    
	    action_taken = true;
	    
	    return(action_taken);
    }
    
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
    {
	    return true;
    }
	
	public void initTip()
	{
		// The tip string id is the base tip id plus a random offset, and the text is wrapped to
		// width w - 100 at size 18.
		tipStr = Gcanvas.getMultiString(Gcanvas.getString(R.string.tip + MathEx.rand(0, 16)), w - 100, 18);		
		
		tipTimer = new Timer(5500);
	}
	
	public void drawTip(Gcanvas g)
	{
		g.setFontColor(0xFFFF00);
		g.setFontSize(20);
		g.drawString("Tip!", 50, 320, 0);	
		g.setFontColor(0xFFFFFFFF);
		g.setFontSize(18);
		
		// Lines stack 29 pixels apart from y 350, so line index 2 lands at 408.
		for(int i = 0; i < tipStr.length; i++)
		{
		    g.drawString(tipStr[i], 50, 350 + i * 29, 0);		
		}
		
		// When tipTimer reports its next frame, a new random tip replaces the current one.
		if(tipTimer.isNextFrame())
		{
			initTip();
		}
	}

	public void drawLoadImage()
	{
	}
	/**********************************************************************//**
	 [MAIN] Scene Setting
	  **************************************************************************
	*/
	public void loadState()
	{
    	// Values of nSequence not listed here leave scene unchanged.
    	switch(nSequence)
    	{		
         	case  Scene.TITLE: scene = new SceneTITLE(); break;
        	case  Scene.TIMEATTACK: scene = new SceneTIMEATTACK(); break;
         	case  Scene.PLAY: scene = new ScenePLAY(); break;
        	case  Scene.GARAGE: scene = new SceneGARAGE(); break;
        	case  Scene.LOGO: scene = new SceneLOGO(); break;
        	case  Scene.TUTORIAL: scene = new SceneTUTORIAL(); break;
    	}		
    }		
	
	String[] tipStr;
	Timer tipTimer;

	/**
	 * Static, so other classes reach the quest controller that init creates.
	 */
	public static CtrlQuest cq;
}
