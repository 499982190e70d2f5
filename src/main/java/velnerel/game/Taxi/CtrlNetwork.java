/*
 * Runs the login, ID registration and ranking requests of a dialog panel through a Wipi_Ranking
 * client. setStat first releases the previous state's image, fields and buttons, then builds new
 * ones. Buttons and getRank only set the step counter nCnt to 1. Each draw advances the counter,
 * sends the request and polls the client's fState until it reports end of data, then acts on
 * getResult. remove only sets bClose, and the next draw releases everything and drops the panel
 * from Scene.ctrl.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.Ctrl;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlEditText;
import velnerel.lib.G;
import velnerel.lib.Scene;
import velnerel.lib.Wipi_Ranking;
import velnerel.lib._ranker;

public class CtrlNetwork extends Ctrl{
	
	static final int LOGIN = 1;
	static final int REG = 2;
	static final int RANKING = 3;
	
	boolean bClose = false;
	/**
	 * Request step shared by buttons, getRank and draw: 0 idle, 1 requested, 2 send now, 3 waiting
	 * for the reply; new requests are ignored unless it is 0.
	 */
	int nCnt = 0;
	int stat = 0;
	
	Bitmap upImg;
	
	CtrlButton cb[];
	CtrlEditText cet[];
	
	int type, record;
	String strTrack;
	
	// id reg
	String text[];
	
	Wipi_Ranking wr;
	_ranker rank[];
	public CtrlNetwork(int t){
		x = 10; y = 0;
		w = MainView.w - 20; h = 219;
		wr = new Wipi_Ranking();
		rank = wr.RankList;
		setStat(t);
	}
	
	// id에 허용되지 않는 특수문자 검사용
	public boolean checkString(String str)
	{
		// Returns true at the first listed character found, so "ab/c" gives true and "abc" gives
		// false.
		String strlist[] = {",", "*", "\"", "\'", "\\", "/", "|", "?", ":", "<", ">"};
		boolean brtn = false;
		for(String s: strlist)
		{
			if(str.indexOf(s) >= 0)
			{
				brtn = true;
				break;
			}
		}
		return brtn;
	}
	
	void setStat(int t){
		nCnt = 0;
		close();
		// Cleared after close so that a remove pending from the old state does not close the newly
		// built panel.
		bClose = false;
		
		if(t == LOGIN){
			if(velnerel.lib.def.bKr) upImg = G.loadPng("img/title/l0");
			else upImg = G.loadPng("imgen/title/l0");
			cet = new CtrlEditText[2];
			cet[0] = new CtrlEditText(110, 60, 200, 55);
			cet[0].setString(var_.id);
			cet[1] = new CtrlEditText(404, 60, 120, 55);
			cet[1].setString(var_.pass);
			cet[1].setPassword(true);
			cb = new CtrlButton[3];
			cb[0] = new CtrlButton(530, 50, G.loadPng("img/title/b0"), G.loadPng("img/title/b0f")){
				public void ctrlEvent(int e, int v) {
					if(e != 1) return;
					if(nCnt != 0) return;
					nCnt = 1;
				}
			};
			String dir = "imgen/";
			if(velnerel.lib.def.bKr) dir = "img/";
			
			cb[1] = new CtrlButton(650, 55, G.loadPng(dir+"title/b1"), G.loadPng(dir+"title/b1f")){
				public void ctrlEvent(int e, int v) {
					if(e != 1) return;
					if(nCnt != 0) return;
					setStat(REG);
				}
			};
			cb[2] = new CtrlButton(650, 110, G.loadPng(dir+"title/b2"), G.loadPng(dir+"title/b2f")){
				public void ctrlEvent(int e, int v) {
					if(e != 1) return;
					if(nCnt != 0) return;
					remove();
				}
			};
		}
		else if(t == REG){
			text = G.getMultiString(G.getString(R.string.reg), 400, 15);
			if(velnerel.lib.def.bKr) upImg = G.loadPng("img/title/l1");
			else upImg = G.loadPng("imgen/title/l1");
			cet = new CtrlEditText[1];
			cet[0] = new CtrlEditText(130, 60, 300, 55);
			cet[0].setString("");
			cb = new CtrlButton[2];
			String dir = "imgen/";
			if(velnerel.lib.def.bKr) dir = "img/";
			cb[0] = new CtrlButton(650, 55, G.loadPng(dir+"title/b1"), G.loadPng(dir+"title/b1f")){
				public void ctrlEvent(int e, int v) {
					
					if(e != 1) return;
					if(nCnt != 0) return;
					nCnt++;
				}
			};
			
			cb[1] = new CtrlButton(650, 110, G.loadPng(dir+"title/b2"), G.loadPng(dir+"title/b2f")){
				public void ctrlEvent(int e, int v) {
					
					if(e != 1) return;
					if(nCnt != 0) return;
					remove();
				}
			};
			
			text = G.getMultiString(G.getString(R.string.reg), 500, 15);
		}
		stat = t;
	}
	
	@Override
	public void ctrlEvent(int event, int value) {
		
	}

	public void getRank(String track, int t, int r){
		// Ignored unless the panel is in RANKING state, idle and logged in; draw later sends the
		// stored values.
		if(stat != RANKING || nCnt != 0 || !var_.bLogin) return;
		nCnt = 1;
		type = t; 	record = r;
		strTrack = track;
	}
	
	public void remove(){
		bClose = true;
	}
	
	public void closeWipi(){
		wr.disconnect();
		// Resetting fState keeps the next request's step-3 poll from seeing this request's end of
		// data at once.
		wr.fState = Wipi_Ranking.STATE_CONNECTING;
	}
	
	@Override
	public void draw(G canvas) {
		// The release and removal from Scene.ctrl happen here, ahead of all drawing, because
		// remove only sets the flag.
		if (bClose) {
			close();
			Scene.ctrl.remove(this);
			return;
		}
		
		switch(stat){
		// LOGIN
		case LOGIN:
			canvas.setColor(0xb0000000);
			canvas.fillRect(x, y, w, h);
			canvas.setAlpha(255);
			canvas.drawImage(upImg, x, y, 0);
			canvas.setFontColor(0xffffffff);
			canvas.setFontSize(18);
			canvas.drawString("Username", 14, 75, 0);
			canvas.drawString("Password", 314, 75, 0);
			
			for(int i = 0; i < 3; i++) cb[i].draw(canvas);
			for(int i = 0; i < 2; i++) cet[i].draw(canvas);
			
			// The steps fall through within one call: a tap's 1 becomes 2, the login is sent and
			// the counter reaches 3 before the poll below runs.
			if(nCnt == 1) nCnt++;
			if(nCnt == 2){
				wr.login(cet[0].getString(), cet[1].getString());
				nCnt++;
			}
			if(nCnt == 3)
			if(wr.fState == Wipi_Ranking.STATE_END_OF_DATA){
				nCnt = 0;
				closeWipi();
				// Login Failed
				if(wr.getResult() == -2){
					Scene.m.simplePopup(11);
					break;
				}
				var_.id = cet[0].getString();
				var_.pass = cet[1].getString();
				var_.bLogin = true;
				var_.saveUserData();
				close();
				Scene.ctrl.remove(this);
			}
			break;
			
		case REG:
			canvas.setColor(0xb0000000);
			canvas.fillRect(x, y, w, h);
			canvas.setAlpha(255);
			canvas.drawImage(upImg, x, y, 0);
			canvas.setFontColor(0xffffffff);
			canvas.setFontSize(20);
			canvas.drawString("Username", 20, 71, 0);
			canvas.setFontSize(16);
			for(int i = 0; i < text.length; i++) canvas.drawString(text[i], 25, 132 + i*18, 0);
			
			for(int i = 0; i < 2; i++) cb[i].draw(canvas);
			for(int i = 0; i < 1; i++) cet[i].draw(canvas);
			
			// A name with a checkString character gives popup 17, a length outside 2 to 25 gives
			// popup 16 (as "a" does), and "ab" moves on to sending.
			if(nCnt == 1){
				String t = cet[0].getString();
				if(checkString(t))
				{
					Scene.m.simplePopup(17);
					nCnt = 0;
				}
				else if(t.length() <= 25 && t.length() >= 2)
				{
					nCnt++;
				}
				else
				{
					Scene.m.simplePopup(16);
					
					nCnt = 0;
				}
			}
			if(nCnt == 2){
				wr.idreg(cet[0].getString(), "");
				nCnt++;
			}
			if(nCnt == 3)
			if(wr.fState == Wipi_Ranking.STATE_END_OF_DATA){
				nCnt = 0;
				closeWipi();
				// ID Overlapped
				if(wr.getResult() == -2){
					Scene.m.simplePopup(12);
					break;
				}
				// ID Registered
				else if(wr.getResult() == -1){
					var_.bLogin = true;
					var_.id = cet[0].getString();
					var_.pass = "";
					var_.saveUserData();
					close();
					Scene.ctrl.remove(this);
					break;
				}
				
				// Failed
				Scene.m.simplePopup(15);
			}
			break;
		// Ranking
		case RANKING:
			if(nCnt == 1) nCnt++;
			if(nCnt == 2){
				wr.getRank(strTrack, var_.id, type, record);
				nCnt++;
			}
			if(nCnt == 3)
			if(wr.fState == Wipi_Ranking.STATE_END_OF_DATA){
				nCnt = 0;
				closeWipi();
			}
			break;
		}
	}
	
	@Override
	public boolean point(int type, int x, int y){
		if(bClose) return true;
		if(type != 1) return true;
		
		// In RANKING the method returns false and handles nothing, so the touch can reach other
		// controls.
		if(stat == RANKING) return false;
		// Login
		else if(stat == LOGIN){
			if(isBound(x, y)){
				if(cet != null){
					if(cet[0] != null) cet[0].point(type, x, y);
					if(cet[1] != null) cet[1].point(type, x, y);
				}
				if(cb != null){
					// Register swaps in the REG panel's two buttons, so the length is read each turn.
					for(int i = 0; i < cb.length; i++) cb[i].point(type, x, y);
				}
			}
		}
		// REG
		else if(stat == REG){
			if(isBound(x, y)){
				if(cet != null){
					if(cet[0] != null) cet[0].point(type, x, y);
				}
				if(cb != null){
					for(int i = 0; i < cb.length; i++) cb[i].point(type, x, y);
				}
			}
		}
		
		// A tap outside the panel in LOGIN or REG returns true, the same as one inside it.
		return true;
	}
	
	@Override
	public void close(){
		// The null checks let close run again safely, since setStat and draw both call it.
		wr.disconnect();
		if(upImg != null){
			upImg.recycle(); upImg = null;
		}
		if(cet != null){
			for(int i = 0; i < cet.length; i++) cet[i].close();
			cet = null;
		}
		if(cb != null){
			for(int i = 0; i < cb.length; i++) cb[i].close();
			cb = null;
		}
	}
}
