/*
 * Tracks achievements read from the "ac" script, where each record holds a name, a text, and
 * MAX_ACHIEVE_LEVEL goal and price pairs. checkAc compares a score from var_.acScore with the
 * goals, advances var_.acRank, counts every level gained in acScore[7], and queues a banner.
 * drawAchieveButton shows queued banners one at a time, and getPrice pays out the prices of levels
 * not yet claimed through var_.acCrank.
 */
package velnerel.lib;

import android.graphics.Bitmap;

import velnerel.game.Taxi.var_;

public class Achieve 
{
	public static final int MAX_ACHIEVE_LEVEL = 10;

	public int[][] goal;
	public int[][] price;

	MainViewT mainView;
	/**
	 * 0 means not earned, 0x01 earned and waiting for a banner, 0x10 banner shown or showing.
	 */
	byte[] acFlags;
	LoadScript script;
	int showButtonIdx;
	Timer timer;
	Bitmap imgIcon;
	Bitmap imgButton;
	String text;
	Box box;
	
	Bitmap[] img = new Bitmap[3];

	public Achieve(MainViewT mainView)
	{
		this.mainView = mainView;
		
		script = new LoadScript("ac");
		
		{
			acFlags = new byte[script.length];
			
	    	price = new int[acFlags.length][MAX_ACHIEVE_LEVEL];
	    	goal = new int[acFlags.length][MAX_ACHIEVE_LEVEL];
	    	for(int i=0; i<acFlags.length; i++)
	    	{
	    		script.goOffset(i);
	    		// Skips the name and text strings so the reads below start at the goal and price
	    		// pairs.
	    		script.getVString();
	    		script.getVString();
		   	
	    		for(int j=0; j<MAX_ACHIEVE_LEVEL; j++)
	    		{
	    			goal[i][j] = script.getInt();
	    			price[i][j] = script.getByte2();
	    		}
	    	}
			showButtonIdx = -1;
		}
	}
	
	void achievement(int idx)
	{
		// Only the first earning queues a banner; if none is showing, it takes the banner slot at
		// once.
		if(acFlags[idx] == 0)
		{
			acFlags[idx] = 0x01;
			if(showButtonIdx< 0)
			{
				showButtonIdx = idx;
				acFlags[idx] = 0x10;
			}
		}
	}
	
	public void checkAc(int idx)
	{
		int val = var_.acScore[idx];
		switch(idx){
			case 0:
				// Index 0 is compared in units of 60, for example 150 becomes 2; index 5 is
				// compared in units of 10000.
				val /= 60;
				break;
			case 5:
				val /= 10000;
				break;
		}
		
		if(var_.acRank[idx] >= MAX_ACHIEVE_LEVEL) return;
		
		if(goal[idx][var_.acRank[idx]] > val) return;

		achievement(idx);
		
		// Example: goals 1, 5, 10 with val 6 and rank 0 raise rank to 2 and add 2 to acScore[7].
		while(var_.acRank[idx] < MAX_ACHIEVE_LEVEL && goal[idx][var_.acRank[idx]] <= val)
		{
			var_.acRank[idx]++;
			var_.acScore[7]++;
		}
		// Runs after any level gain, including when idx is already 7, so gained levels can in turn
		// earn the counting achievement.
		checkAc(7);
	}
	
	// Draw Achievement Button
	public void drawAchieveButton(Gcanvas g)
	{
		if (showButtonIdx >= 0)
		{
			if (timer == null)
			{
				script.goOffset(showButtonIdx);
				
				timer = new Timer(15*6);
				imgIcon = Gcanvas.loadPng("img/ac/t"+showButtonIdx);
				imgButton = Gcanvas.loadPng("img/ac/ban");
				text = script.getVString();
			}
			
			// When the banner ends, the first flag still equal to 1 is promoted, so queued banners
			// appear in index order.
			if (timer.getFrame()>=18)
			{
				// 시간 지나면 사라지도록.
				showButtonIdx = -1;
				for(int j=0; j<script.length; j++)
					if ((acFlags[j]&1) == 1)
					{
						showButtonIdx = j;
						acFlags[j] = 0x10;
						break;
					}
				timer = null;
				imgIcon = null;
			}
			else
			{
				g.setColor(0xffffffff);
				g.setFontSize(37);
				
				// Slide-in offset: at frame 4, x is 6 and the banner is drawn 210 px left,
				// reaching rest at frame 10.
				int x = 10-timer.getFrame();
				if (x > 0)
				{
					g.setClip(MainViewT.hw-190, MainViewT.h-132, 500, 120);
					
					// 애니메이션 들어오기...
					g.drawImage(imgButton, MainViewT.hw-190-x*35, MainViewT.h-132);
					g.drawString(text, MainViewT.hw-160-x*35, MainViewT.h-68, 0);
					
					g.resetClip();
				}
				else
				{
					// 기본 배경.
					g.drawImage(imgButton, MainViewT.hw-190, MainViewT.h-132);
					// 문자열.
					g.drawString(text, MainViewT.hw-160, MainViewT.h-68, 0);
				}
				

				// 아이콘 깜박임.
				if (timer.getFrame() == 1 || timer.getFrame() == 3)
					g.drawImageColor(imgIcon, MainViewT.hw-280, MainViewT.h-132, 0xffffffff);
				else
					g.drawImage(imgIcon, MainViewT.hw-280, MainViewT.h-132);
			}
		}
	}
	
    public String getAcName(int idx){
        script.goOffset(idx);
        return script.getVString();
    }
    
    public String getAcText(int idx){
        script.goOffset(idx);
        script.getVString();
        return script.getVString();
    }
    
    public int getPrice(int idx){
        int sum = 0;
        // Sums prices from acCrank up to acRank and advances acCrank, so a repeat call returns 0
        // until a new level is reached; crank 1 and rank 3 yield price[1] plus price[2].
        while(var_.acCrank[idx] < var_.acRank[idx]){
            sum += price[idx][var_.acCrank[idx]];
            var_.acCrank[idx]++;
        }
        return sum;
    }
}
