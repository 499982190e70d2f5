/*
 * Runs the time-attack and drift track selection screen: category tabs, a scrolling track list
 * read from a script, a leaderboard with ghost picks, and start and exit buttons. setUMenu loads
 * the script for a category and rebuilds the track menu, and setSelectTrack then reads one track's
 * fields in a fixed order, works out the medal and asks the network control for rankings. draw
 * polls the ranking and file-transfer state on every frame. getStone is shared state: while it is
 * non-zero, tab and track changes are refused until draw has paid out the ranking reward.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlPopup;
import velnerel.lib.CtrlScrollMenu;
import velnerel.lib.CtrlTextBox;
import velnerel.lib.FileTransfer;
import velnerel.lib.G;
import velnerel.lib.Gcanvas;
import velnerel.lib.LoadScript;
import velnerel.lib.MainViewT;
import velnerel.lib.Scene;
import velnerel.lib.Sound;
import velnerel.lib.def;

public class SceneTIMEATTACK extends Scene
{
	CtrlTextBox			textBox;
	CtrlMenu			undermenu;
	CtrlButton			exitButton;
	LoadScript			script;
	/**
	 * One entry per script track: 1 if the player's level unlocks it, 0 if locked; the track menu
	 * checks it before accepting a selection.
	 */
	int[]				openMap;
	Bitmap				trackImg;
	Bitmap[]			img = new Bitmap[5];
	int 				clen = 5;
	int					state=0;
	/**
	 * 0 when idle, -1 after a new record has been submitted, then briefly the reward amount once
	 * draw sees the player's rank.
	 */
	int					getStone=0;
	CtrlNetwork			network;
	Bitmap				imgLv;
	FileTransfer		fileTransfer;
	Bitmap				imgMedal;
	CtrlMenu			cGhost;
	String				trackName;
	
	SceneTIMEATTACK()
	{		
		getStone=0;
		m.cSequence=TIMEATTACK;
		
		// The ranking control's rank[0] holds the player's own entry and rank[1..5] the top
		// entries shown in the list.
		ctrl.add(network = new CtrlNetwork(CtrlNetwork.RANKING));
		imgLv = G.loadPng("img/ui/m11");
		img[0]=G.loadImg("img/title/t0.jpg");
		// Slot 1 is the language-dependent header, slot 4 comes from the garage folder, and the
		// others come from the time-attack folder.
		for(int i=1;i<img.length;i++)
		{
			if(i==1)
			{
				if(def.bKr==true)
				{
					img[i]=G.loadPng("img/ta/e" + (i-1));
				}
				else
				{
					img[i]=G.loadPng("imgen/ta/e" + (i-1));
				}
			}
			else if(i==4)
			{
				img[i]=G.loadPng("img/grg/e7");
			}
			else
			{
				img[i]=G.loadPng("img/ta/e" + (i-1));
			}
		}
		
		// After a run that set a new record, a transfer pairs the local ghost file with a remote
		// path keyed by the user id; while fileTransfer is set, draw shows a loading message and
		// touch skips the ghost menu.
		if(var_.bNewRecord==true&&var_.bLogin)
		{
			fileTransfer=new FileTransfer();
			fileTransfer.create(
					Map.trackName+"_"+Map.gameType+"_.gcd",
					Map.trackName+"/"+Map.trackName+"_"+Map.gameType+"_"+var_.id+".gcd");
		}
		imgMedal=G.loadPng("img/md4");
	
		// Six buttons: the first five match leaderboard rows, and the sixth is moved to its own
		// spot and means no ghost, so it is selected by default.
		cGhost = new CtrlMenu(220,142, 80, 192, 1, 6)
		{
			@Override
			public void init()
			{
				for(int i=0;i<6;i++)
				{
					getButton(i).setBaseImage("img/ta/ghost.png");
					getButton(i).setFocusImage("img/ta/ghostf.png");
				}
				alignButton();
				getButton(5).setPos(229,317);
				setSelect(5);
			}
			@Override
			public void ctrlEvent(int eventType,int index)
			{
				if(eventType==1)
				{
					if(index<5)
					{
						// Ghost button index maps to leaderboard entry index+1, because rank[0] holds
						// the player's own entry. Empty slots have nRank 0 and are ignored.
						if(network.rank[index+1].nRank>0)
						{
							// Argument order here is remote path then local name, the reverse of
							// the create call above; the entry's name becomes the ghost id used
							// for the run.
							fileTransfer=new FileTransfer();
							fileTransfer.link(
									trackName+"/"+trackName+"_"+var_.selCtlg+"_"+network.rank[index+1].strName+".gcd",
									trackName+"_"+var_.selCtlg+"_"+network.rank[index+1].strName+".gcd");
							var_.ghostId=network.rank[index+1].strName;
						}
					}
					else
					{
						var_.ghostId="";
					}
				}	
			}
		};
		// Cleared so a ghost picked on an earlier visit is not reused by default.
		var_.ghostId="";
		// Category tabs: index 0 starts a time-attack race and index 1 a drift race, as mapped by
		// the start button.
		ctrl.add(new CtrlMenu(172,0, 172+284, 76, 2, 1)
		{
			@Override
			public void init()
			{
				bLock=true;
				for(int i=0;i<2;i++)
				{
					if(def.bKr==true)
					{
						getButton(i).setFocusImage("img/ta/ta"+i+".png");
					}
					else
					{
						getButton(i).setFocusImage("imgen/ta/ta"+i+".png");
					}
				}
				setSelect(var_.selCtlg);
				alignButton();
			}
			@Override
			public void ctrlEvent(int eventType,int index)
			{
				if(eventType==1)
				{
					// While a reward is pending, the tab change is refused and the track menu is
					// put back on the current track.
					if(getStone!=0)
					{
						undermenu.setSelect(var_.selMenu);
					}
					else
					{
						// Changing category rebuilds the track list and selects its first track.
						setUMenu(index);
						var_.selMenu=0;
						setSelectTrack(0);
					}
				}
			}
		});
		ctrl.add(new CtrlButton(MainViewT.w-130, 0, 130, 76)
		{
			@Override
			public void init(){}
			@Override
			public void ctrlEvent(int eventType,int index)
			{
				if(eventType==1)
				{
					MainViewT.nextScene(TITLE);
				}
			}
			});
			ctrl.add(new CtrlButton(409, 270, G.loadPng("img/ta/start"),G.loadPng("img/ta/start1")) 
			{
				@Override
				public void init(){}
				@Override
				public void ctrlEvent(int eventType,int value)
				{
					if(eventType==1)
					{
						// bNewRecord is cleared here, so the constructor and setSelectTrack only
						// submit a score if it is set true again.
						Map.trackName=trackName;
						if(var_.selCtlg==0)
						{
							Map.gameType=Map.TIMEATTACK;
						}
						else
						{
							Map.gameType=Map.DRIFT;
						}
						var_.bNewRecord=false;

						MainViewT.nextScene(PLAY);
					}
				}
			});
		// A stored pending price forces the new-record path; setUMenu must run first because
		// setSelectTrack reads the script and undermenu it creates.
		if(var_.loadGetPrice())
		{
			var_.bNewRecord=true;
			setUMenu(var_.selCtlg);
			setSelectTrack(var_.selMenu);
		}
		else
		{
			setUMenu(var_.selCtlg);
			setSelectTrack(var_.selMenu);
		}

		Sound.playbg(2);	
	}

	
	/**
	 * Relies on undermenu and textBox having been created by the constructor's setUMenu and
	 * setSelectTrack calls.
	 */
	@Override
	public void close()
	{
		G.recycle(img);
		if(imgMedal!=null)
		{
			imgMedal.recycle();
			imgMedal=null;
		}
		imgLv.recycle();
		if(trackImg!=null) trackImg.recycle();
		if(fileTransfer!=null)
		{
			fileTransfer.disconnect();
		}
		undermenu.close();
		textBox.close();
	}
	
	@Override
	public void draw(G g)
	{
		g.drawImage(img[0], 0,0,0);
		g.drawImage(img[1], 0,0,0);
		
		g.drawImage(img[2], 8,100,0);
		g.drawImage(img[3], 310,100,0);
		
		SceneGARAGE.drawCarInfo(g);
		g.setFontSize(18);

		if(var_.bLogin)
		{
			if(fileTransfer==null)
			{
				if(network.rank[0].nRank>0)
				{
					if(getStone!=0)
					{
						// Reward by rank: 1 gives 200, 2 gives 100, 3 gives 50, 4 or 5 gives 30,
						// and any lower rank gives 10; rank 4, for example, pays 30. Resetting
						// getStone to 0 afterwards unlocks the menus.
						if(network.rank[0].nRank==1)
						{
							getStone=200;
						}
						else if(network.rank[0].nRank==2)
						{
							getStone=100;
						}
						else if(network.rank[0].nRank==3)
						{
							getStone=50;
						}
						else if(network.rank[0].nRank<6)
						{
							getStone=30;
						}
						else
						{
							getStone=10;
						}
						
						
						ctrl.add(new CtrlPopup(CtrlPopup.OK,
							G.getString(R.string.var21),
							""+(getStone))
						{
						});
						var_.loadGetPrice();
						var_.addVelnerel(getStone);
						var_.saveUserData();
						getStone=0;

					}
					g.drawString("Rank."+network.rank[0].nRank, 30, 314,0);

					
					if(var_.selCtlg==1)
					{
						g.drawString(""+network.rank[0].nScore, 120, 315,0);
					}
					else
					{
						var_.drawTimeString(g, network.rank[0].nScore,120,315);
					}
				}
				else 
				{
					// With no rank received yet, a stored high score and a count of zero, the
					// request is sent again; the second argument is 0 for time attack and 1 for
					// drift.
					if(Lap.hiScore>0 && network.nCnt==0)
					{
						if(var_.selCtlg==0)
						{
							network.getRank(trackName+var_.selCtlg, 0, Lap.hiScore);
						}
						else
						{
							network.getRank(trackName+var_.selCtlg, 1, Lap.hiScore);
						}
					}
				}
				
				
				
				// Rows are spaced 33 pixels apart: row 1 is drawn at y=141 and row 5 at y=273.
				// Drift shows a raw score and time attack a formatted time.
				for(int i=1;i<6;i++)
				{
					if(network.rank[i].nRank>0)
					{
						if(var_.selCtlg==1)
						{
							g.drawString(""+network.rank[i].nScore, 50, 33*i + 108,0);
						}
						else
						{
							var_.drawTimeString(g, network.rank[i].nScore,50,33*i + 108);
						}
						var_.drawID(g,network.rank[i].strName, 110, 33*i + 108,120);
					}
				}
				
				cGhost.draw(g);
			}
			else 
			{
				// On end or error the transfer is closed and nulled so the leaderboard comes back;
				// an error also shows a popup and falls back to the no-ghost button.
				if(fileTransfer.fState==FileTransfer.STATE_END_OF_DATA||fileTransfer.fState==FileTransfer.STATE_ERROR)
				{
					if(fileTransfer.fState==FileTransfer.STATE_ERROR)
					{
						ctrl.add(new CtrlPopup(CtrlPopup.OK,
								G.getString(R.string.var27))
								{});
						var_.ghostId="";
						cGhost.setSelect(5);
					}
					
					fileTransfer.disconnect();
					fileTransfer=null;
				}
				else
				{
					g.drawString("Loading Ghost Car",70,210,0);
				}
			}
		}
		else 
		{
			g.setFontColor(0xFFFFFFFF);
			if(def.bKr==true)
			{
				g.drawString("아이디를 만들어주세요.", 70,315,0);
			}
			else
			{
				g.drawString("Please Make your ID.", 70,315,0);
			}
		}
		if(state!=0)
		{
			g.drawImageScale(trackImg, 330,120,2,2,0);
			g.setFontSize(24);
			g.setFontColor(0);
			// Each value is drawn twice, black at +2 pixels and then white on top, for a drop
			// shadow.
			if(var_.selCtlg==0)
			{
				var_.drawTimeString(g, var_.limitTime,449,235);
				g.setFontColor(0xFFFFFFFF);
				var_.drawTimeString(g, var_.limitTime,447,233);
			}
			else
			{
				var_.drawTimeString(g, var_.limitTime,449,205);
				g.setFontColor(0xFFFFFFFF);
				var_.drawTimeString(g, var_.limitTime,447,203);
				
				
				g.setFontColor(0);
				g.drawString(""+var_.limitScore,449,235,0);
				g.setFontColor(0xFFFFFFFF);
				g.drawString(""+var_.limitScore,447,233,0);
			}
		}
	}

	/**
	 * Refused while a reward is pending; otherwise it reads the track entry in script order: name,
	 * info, image, level (skipped), limit time, drift-only limit score, then description.
	 */
	void setSelectTrack(int index)
	{
		if(getStone!=0)
		{
			undermenu.setSelect(var_.selMenu);
		}
		else
		{
			state=0;
			removeCtrl(textBox);
			script.goOffset(index);
			var_.selMenu=index;
			trackName=script.getVString();
			String trackInfo=script.getVString()+'\n';
			if(trackImg!=null) trackImg.recycle();
			trackImg=G.loadPng("img/cs/"+ script.getVString());
			script.getInt();
			
			Lap.hiScore=var_.getHiScore(trackName+"_"+var_.selCtlg);
			cGhost.setSelect(5);
			
			var_.limitTime=script.getInt(); 
			if(var_.selCtlg==1)
			{
				var_.limitScore=script.getInt();//score
			}
			trackInfo +=script.getVString();
			var_.getMedal=0;
			// Time attack earns the medal when lower is better: a high score of 55000 against a
			// limit of 60000 gives 3. Drift earns it when the score reaches limitScore.
			if(Lap.hiScore>0)
			{
				if(var_.selCtlg==0)
				{
					if(Lap.hiScore<=var_.limitTime)
					{
						var_.getMedal=3;
					}
				}
				else
				{
					if(Lap.hiScore>=var_.limitScore)
					{
						var_.getMedal=3;
					}
				}
			}
			// A new record marks the clear, submits the high score, saves the pending price and
			// sets getStone to -1, which locks the menus until draw pays out.
			if(var_.bNewRecord==true&&var_.bLogin)
			{
				MainView.cq.checkClear(2, var_.selCtlg, var_.selMenu);
				if(var_.bLogin)
				{
					if(var_.selCtlg==0)
					{
						network.getRank(trackName+var_.selCtlg, 0, Lap.hiScore);
					}
					else
					{
						network.getRank(trackName+var_.selCtlg, 1, Lap.hiScore);
					}
					var_.saveGetPrice();
					getStone=-1;
				}
			}
			else
			{
				// Otherwise the ranking is requested with a score of 0 only to fill the
				// leaderboard.
				if(var_.selCtlg==0)
				{
					network.getRank(trackName+var_.selCtlg, 0, 0);
				}
				else
				{
					network.getRank(trackName+var_.selCtlg, 1, 0);
				}
			}
			// Cleared so that later track selections do not submit the score again.
			var_.bNewRecord=false;
			
			removeCtrl(textBox);
			ctrl.add(textBox = new CtrlTextBox(333, 114, 226, 144,trackInfo));
			undermenu.setSelect(index);
		}
	}
	
	/**
	 * Loads the category's script, replaces the previous track menu and resizes openMap to the
	 * script's track count.
	 */
	void setUMenu(int ctg)
	{
		var_.selCtlg=ctg;
		String scriptFile="talist"+ctg;
		script = new LoadScript(scriptFile);

		removeCtrl(undermenu);
		
		openMap=new int[script.length];
		ctrl.add(undermenu = new CtrlScrollMenu(0, MainViewT.h-119, MainViewT.w, 119, script.length, false)
		{
			@Override
			public void init()
			{
				// Slot 0 is the normal frame, slot 1 the focused frame, slot 2 the track thumbnail
				// reloaded for each track, and slot 3 the lock icon.
				Bitmap[] imgClr=new Bitmap[4];
				imgClr[0]= G.loadPng("img/grg/e1");
				imgClr[1]= G.loadPng("img/grg/e2");
				imgClr[3]=G.loadPng("img/grg/e7");
				for(int i=0;i<script.length;i++)
				{
					script.goOffset(i);
					CtrlButton btn=getButton(i);
					
					Bitmap[] imgButton=new Bitmap[2];
					imgButton[0] =  Bitmap.createBitmap(173, 119, Bitmap.Config.ARGB_8888);
					Gcanvas g1=new Gcanvas(imgButton[0]);
					g1.drawImage(imgClr[0], 0, 0, 0);
					btn.bDisable=false;
					
					openMap[i]=0;
					String trackName=script.getVString();
					int hiScore=var_.getHiScore(trackName+"_"+var_.selCtlg);

					String trackInfo=script.getVString();
					if(imgClr[2]!=null) imgClr[2].recycle();
					imgClr[2]= G.loadPng("img/cs/"+script.getVString());

					int level=script.getInt();
					// Tracks at or below the player's level get both a normal and a focused button
					// image; in drift one int is skipped first, so limitTime here reads the
					// following field.
					if(level<=var_.level)
					{
						openMap[i]=1;
						
						if(var_.selCtlg==1)
						{
							script.getInt();
						}
						int limitTime=script.getInt();
						int medalNum=0;
						
						if(hiScore>0)
						{
							if(var_.selCtlg==0)
							{
								if(hiScore<=limitTime)
								{
									medalNum=1;
								}
							}
						}


						g1.drawImage(imgClr[2], 88, 45, 3);
						g1.setFontSize(20);
						g1.setFontColor(0);
						g1.drawString(trackInfo, 86, 92, 3);
						g1.setFontColor(0xFFFFFFFF);
						g1.drawString(trackInfo, 84, 90, 3);

						btn.setBaseImage(imgButton[0]);
						imgButton[1] =  Bitmap.createBitmap(173, 119, Bitmap.Config.ARGB_8888);
						g1.setBuffer(imgButton[1]);
						g1.drawImage(imgClr[1], 0, 0, 0);
						g1.drawImage(imgClr[2], 88, 45, 3);
						g1.setFontColor(0);
						g1.drawString(trackInfo, 86, 92, 3);
						g1.setFontColor(0xFFFFFFFF);
						g1.drawString(trackInfo, 84, 90, 3);
						btn.setFocusImage(imgButton[1]);
					}
					else
					{
						// A locked track shows the lock icon and the required level and gets no
						// focus image.
						g1.drawImage(imgClr[3], 84, 60, 3);
						var_.lvNum.drawNumber(g1, level, 90, 60, 8);
						g1.drawImage(imgLv, 91, 59,0);

						
						btn.setBaseImage(imgButton[0]);
					}
				}
				bLock=true;
				// The frames have already been painted into the per-button bitmaps, so the shared
				// source images can be released.
				G.recycle(imgClr);
				
				alignButton();
			}
			@Override
			public void ctrlEvent(int eventType,int index)
			{
				if(eventType==1)
				{
					// A locked track shows a popup and puts the selection back on the current
					// track.
					if(openMap[index]==0)
					{
						SceneTIMEATTACK.ctrl.add(new CtrlPopup(CtrlPopup.OK, G.getString(R.string.var24)) {});
						setSelect(var_.selMenu);
					}
					else
					{
						setSelectTrack(index);
					}
				}
			}
		});
		undermenu.setSelect(0);
	}

	@Override
	public void touch(int type, int x, int y)
	{
		// Touches reach the ghost menu only when no ghost transfer is in progress.
		if(fileTransfer!=null)
		{
			
		}
		else
		{
			cGhost.point(type, x, y);
		}
	}

}
