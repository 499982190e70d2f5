/*
 * Runs the title screen. The constructor loads seven images, taking images 1 to 3 from a language
 * folder chosen by def.bKr, then starts the music and the intro timer, refreshes car and item-time
 * data, and asks for a login reward at most once. draw plays a slide-in intro on timer[0]. At
 * frame 137 it moves nShot to 1, starts timer[1] and calls addMenu, so the menus exist only after
 * the intro. draw also polls the pending reward request, and touch opens a login control while the
 * player is logged out.
 */
package velnerel.game.Taxi;

import android.content.Intent;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlPopup;
import velnerel.lib.G;
import velnerel.lib.Gcanvas;
import velnerel.lib.Image;
import velnerel.lib.Scene;
import velnerel.lib.Sound;
import velnerel.lib.Timer;
import velnerel.lib.WebDialog;
import velnerel.lib.Wipi_Ranking;
import velnerel.lib.def;

//타이틀 화면
public class SceneTITLE extends Scene
{
	Image[]	title 	= new Image[7];
	Timer[] timer	= new Timer[2];
	Wipi_Ranking wr;
	
	SceneTITLE()
	{
		var_.selMenu = 0;
		var_.selCtlg = 0;
		m.cSequence = TITLE;
		title[0] = Image.load("img/title/t0.jpg");
		// Index 0 is the JPEG background. Indexes 4 to 6 always come from the img folder.
		for(int i = 1; i < title.length; i++){
			if(i<4){
				if(def.bKr)
					title[i] = Image.loadPng("img/title/t"+i);
				else
					title[i] = Image.loadPng("imgen/title/t"+i);
			}
			else
				title[i] = Image.loadPng("img/title/t"+i);	
		}
		timer[0] = new Timer(5);
		Sound.playbg(0); 

		var_.loadCar();
		
		// Item times are checked for slots 0 to 3.
		for(int i=0; i<4; i++)
			var_.checkItemTime(i);
		
		if(!var_.id.equals("")){
			var_.bLogin = true;
			
			// 로그인 상태에서 보상은 한 번만 요청
			if(!var_.bReward) {
				wr = new Wipi_Ranking();
				wr.getReward(var_.id);
				// Setting this flag keeps a later return to this scene from asking for the reward
				// again.
				var_.bReward = true;
			}
		}
	}
	
	//Menu 추가
	void addMenu()
	{
		ctrl.add(new CtrlMenu(0, 0, m.w, 106, 4, 1) {
			
			@Override
			public void ctrlEvent(int event, int button) { 
				if (event == 1)
				{
					if (button == 0) {
						m.nextScene(TUTORIAL);						
					}
					else if(button == 1){						
						// With progress at 0, buttons 1 to 3 only show a popup and clear the
						// selection, so only the tutorial can be entered.
						if(var_.progress!=0){
							Map.gameType = Map.STREET;
							Map.trackName = "map";
							m.nextScene(PLAY);
						}
						else{
							ctrl.add(new CtrlPopup(CtrlPopup.OK, Gcanvas.getString(R.string.var3)){ });
							deSelect();
						}
						
					}
					else if(button == 2){
						if(var_.progress!=0)
							m.nextScene(TIMEATTACK);
						else{
							ctrl.add(new CtrlPopup(CtrlPopup.OK, Gcanvas.getString(R.string.var3)){ });
							deSelect();
						}
							
					} 
					else if(button == 3){
						if(var_.progress!=0)
							m.nextScene(GARAGE);
						else{
							ctrl.add(new CtrlPopup(CtrlPopup.OK, Gcanvas.getString(R.string.var3)){ });
							deSelect();
						}
							
					} 
				}
			}
			
			@Override
			public void init()
			{
				if(var_.progress!=0){
					for(int i=0; i<4; i++){
						if(def.bKr)
							getButton(i).setFocusImage("img/title/u" + (i+1) + ".png");	
						else
							getButton(i).setFocusImage("imgen/title/u" + (i+1) + ".png");
						getButton(i).setSize(200, 106);
					}
				}
				else{
					// Locked buttons get a base image instead of focus images. Button 0 keeps its
					// focus image.
					for(int i=1; i<4; i++){					
						getButton(i).setBaseImage("img/grg/e7.png");
						getButton(i).setSize(200, 106);
					}
					if(def.bKr)
						getButton(0).setFocusImage("img/title/u1.png");
					else
						getButton(0).setFocusImage("imgen/title/u1.png");
					getButton(0).setSize(200, 106);
				}
				
				alignButton();
			}
		});

		// The second menu is anchored to the bottom edge: its y of m.h-84 plus its height of 84
		// ends at m.h.
		ctrl.add(new CtrlMenu(43, m.h - 84, 310, 84, 3, 1) {
			
			@Override
			public void ctrlEvent(int event, int button) {
				if (event == 1)
				{
					if(button == 0){
						Intent intent;	
						intent = new Intent(Gcanvas.mC, WebDialog.class);
						Gcanvas.mC.startActivity(intent);
					}					
					else if(button == 1){
						addOption();
					}
				}
			}
			
			@Override
			public void init()
			{
				for(int i=0; i<3; i++){
					getButton(i).setSize(80, 84);
				}
				
				alignButton();
			}
		});
	}
	

	void addOption()
	{
		ctrl.add(new CtrlOption(this));
	}

	@Override
	public void close()
	{
		G.recycle(title);
	}

	@Override
	public void draw(G g) { 
		g.drawImageGL(title[0], 0, 0, 0);
		if(nShot == 0){
			// The menus are added once, when nShot changes from 0 to 1.
			if(timer[0].getFrame() >= 137){
				nShot++;
				timer[1] = new Timer(1);
				addMenu();
			}
			else{
				// At frame 0 this image is drawn at y -138, and at frame 137 at y -1. That is one
				// pixel short of the y 0 used once nShot is 1.
				g.drawImageGL(title[2], 0, timer[0].getFrame()-138, 0);
				g.drawImageGL(title[3], 0, m.h-timer[0].getFrame()+138, 32);
			}
		}
		if(nShot == 1){
			g.drawImageGL(title[2], 0, 0, 0);
			g.drawImageGL(title[3], 0, m.h, 32);
			// x equals m.w-20 + 800 - 2·frame. At frame 0 the image starts 800 px right of its
			// final place and reaches m.w-20 at frame 400, where the else branch holds it.
			if(timer[1].getFrame()<400)
				g.drawImageGL(title[1], m.w-20+800-timer[1].getFrame()*2, m.h-30, 40);
			else
				g.drawImageGL(title[1], m.w-20, m.h-30, 40);
		}
		g.drawImageGL(title[4], m.w-10, 130, 8);
		
		g.setFontColor(0xffffffff);
		g.setFontSize(18);
		if(var_.bLogin){
			var_.drawID(g, var_.id, m.w-220, 137, 130);
			if(def.bKr)
				g.drawString("님로그인", m.w-20, 137, 8);
			else
				g.drawString(" Log On", m.w-20, 137, 8);
			
			g.drawImageGL(title[6], m.w-235, 150, 3);
		}
		else{		
			if(def.bKr)
				g.drawString("여기를 눌러 로그인", m.w-220, 137, 4);
			else
				g.drawString("Please Login.", m.w-220, 137, 4);
			
			g.drawImageGL(title[5], m.w-235, 150, 3);
		}
		
		// 보상 조회가 끝나면 결과를 반영하고 연결을 닫는다
		if(wr != null && wr.fState == Wipi_Ranking.STATE_END_OF_DATA){
			// Only an nRank of 0 grants the reward, and nScore is the velnerel amount added and
			// saved.
			if(wr.RankList[0].nRank == 0){
				ctrl.add(new CtrlPopup(CtrlPopup.OK, G.getString(R.string.var21), wr.RankList[0].nScore+"") { });
				var_.addVelnerel(wr.RankList[0].nScore);
				var_.saveUserData();
			}
			
			// Disconnecting and clearing wr stops this block from running on the next frame.
			wr.disconnect();
			wr = null;
		}
		
		g.setFontSize(14);
		g.drawString(MainView.getVersionCode(), m.w-230, m.h-30, 3);
		g.drawString("Copyright(c) 2012 Example Games,Inc.", m.w-230, m.h-15, 3);
	}

	@Override
	public void touch(int type, int x, int y)
	{ 
		// Only type 1 counts, inside the right 200 px and between y 100 and 180, next to the login
		// text.
		if(x > m.w-200 && y > 100 && y < 180 && type ==1)
			if(!var_.bLogin)
				ctrl.add(new CtrlNetwork(CtrlNetwork.LOGIN) { });
	}
}
