/*
 * Shows one quest at a time in a centered panel with a confirm button, and keeps quest progress
 * across sessions. The constructor restores the quest index, counter and cleared flag from the
 * "taxitrack2" record, then setQuest reads that quest's row from the "quest" script and checks
 * whether it is already met. Game code reports progress through checkClear. Pressing the button on
 * a cleared quest pays the reward, advances the index, saves and shows the next quest. Otherwise
 * it closes the panel and checks the conditions again. show and hide add and remove both the panel
 * and its button from s.ctrl together.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.Ctrl;
import velnerel.lib.CtrlButton;
import velnerel.lib.G;
import velnerel.lib.LoadScript;
import velnerel.lib.MS_RMS;
import velnerel.lib.MainViewT;
import velnerel.lib.Sound;

public class CtrlQuest extends Ctrl {
	// 의뢰 표시
	String sName,sText[];
	Bitmap image[];
	CtrlButton cb;
	Bitmap box;
	/**
	 * bQuest is false once cqIndex runs past the last row of the "quest" script.
	 */
	boolean bShow=false,bQuest,bClear;
	Map map;
	
	int[] cqVal;	// 0:type,1~2:val
	int[] cqPrice; // 0:gold,1:mstone
	/**
	 * Row of the "quest" script being shown. It is saved with userVal and bClear.
	 */
	int cqIndex;
	int cqType;
	/**
	 * Counter for quest types 0 and 10, compared against cqVal[1].
	 */
	int userVal;
	/**
	 * Makes the clear sound play once per show.
	 */
	boolean bSnd;
	CtrlQuest() {
		image=new Bitmap[4];
		bShow=false;
		cqVal=new int[3];
		cqPrice=new int[2];
		bSnd=false;
		// Centers the 467x278 panel on the half-screen point.
		x=(MainViewT.hw-234);
		y=(MainViewT.hh-139);
		w=467;
		h=278;
		bClear=false;
		box=G.loadImg("img/p1.png");
		// loadData also calls setQuest, which fills image[3]. draw needs that image for its width.
		loadData();
		String buf;
		if(velnerel.lib.def.bKr) buf="img/pb4.png";
		else buf="imgen/pb4.png";
		cb=new CtrlButton(MainViewT.hw+54,MainViewT.hh+80,G.loadBitmap(buf)) {
			@Override
			public void ctrlEvent(int event, int index) {
			
					if (event == 1) {
						if(bClear){
							hide();
							bClear=false;
								userVal=0;
								cqIndex++;
								// A negative gold reward opens the next zone instead of paying
								// gold or velnerel.
								if(cqPrice[0]<0){
									var_.zoneOpen++;
									map.closeMap(var_.zoneOpen);
								} else {
									var_.addGold(cqPrice[0]);
								var_.addVelnerel(cqPrice[1]);
								}
								var_.saveUserData();
								// Saving after cqIndex++ and userVal=0 makes the next session
								// resume at the new quest with a fresh counter.
								saveData();
								setQuest();
								show();
		
						} else {
							s.changeShot(0);
							hide();
							if(cqVal[0]==0){
								if(cqVal[1]<=userVal) {
									bClear=true;
								}
							} else if(cqVal[0]==10){
								if(cqVal[1]<=userVal) {
									bClear=true;
								}
							} else if(cqVal[0]==1){
								if(var_.eventStar!=null&&var_.eventStar[cqVal[1]]>=cqVal[2]) {
									bClear=true;
								
							}
								
							} else if(cqVal[0]==2){
								LoadScript sc;
								
								if(cqVal[1]<2) sc=new LoadScript("talist"+cqVal[1]);
								else sc=new LoadScript("tulist"+(cqVal[1]-3));
								sc.goOffset(cqVal[2]);
								String buf=sc.getVString();
								sc.getVString();
								sc.getVString();
								int mode,max,val;
								if(cqVal[1]<2)
								{
									mode=cqVal[1];
									sc.getInt();
									max=sc.getInt();
									val=var_.getHiScore(buf+"_"+cqVal[1]);
								} else
								{
									sc.getInt();
									mode=sc.getInt();
									max=sc.getInt();
									val=var_.getHiScore(buf+"_"+mode);
								}
								// Modes 1 and 5 clear when the score reaches max. Other modes
								// clear when the score is at or under max, e.g. max 60 with score
								// 45. A score of 0 counts as no record and never clears.
								if(val>0&&(mode==1||mode==5)){
									if(max<=val) bClear=true;
								} else if(val>0&&max>=val) bClear=true;
								sc.close();
			
								
							} else if(cqVal[0]==3){
								if(var_.eqItem[cqVal[1]]==cqVal[2]+1) {
									bClear=true;
								}
							}
							
						}
	
						}
				}
			};
		
		// Slots 0–2 hold the clear stamp, the gold icon and the velnerel icon. Slot 3 is the
		// per-quest image.
		for(int i=0;i<3;i++) image[i]=G.loadPng("img/q"+i);
	}
	/**
	 * val[0] is the event type and must equal the quest type. Example: a quest of {0,5,0} with
	 * userVal 4 becomes cleared after checkClear(0), which raises userVal to 5.
	 */
	boolean checkClear(int... val){
		if(val[0]!=cqVal[0]) return false;
		switch(val[0]){
		case 0:
			userVal++;
			// The counter is saved before the target check, so progress survives even when the
			// quest is not yet met.
			saveData();
			if(cqVal[1]<=userVal){
				setClear();
				return true;
				
			}
			break;
		case 3: // item
			if(cqVal[1]==val[1]&&cqVal[2]==val[2]){
				setClear();
				return true;
			}
			break;
		case 1: // event star
		// Types 1, 2 and 4 need the same id and at least the target value.
		case 2:
		case 4:
			if(cqVal[1]==val[1]&& cqVal[2]<=val[2]){
				setClear();
				 return true;
			} 
			break;
		case 5:
			if(cqVal[1]==val[1]){
				setClear();
				return true;
			}
			break;
		case 10:
			userVal++;
			saveData();
			if(cqVal[1]<=userVal){
				setClear();
				return true;
			}
			break;
			
		}
		
		
		return false;
	}
	@Override
	public void ctrlEvent(int event, int index) {
	
		
	}

	@Override
	public void draw(G g) {
		int bx=image[3].getWidth();
		for(int i=0;i<10;i++){
			// Alpha falls from 50 at i=0 to 5 at i=9, giving a soft shadow that widens outward.
			g.setColor((10-i)*5<<24);
			g.drawRect(x-i, y, w+(i*2), h+i);
		}
		g.setColor(0xcc000000);
	g.fillRect(x, y, w, h);
	g.setColor(0xffffffff);
	g.drawImage(box, x, y-2);
	
	
	g.setFontColor(0xffff00);
	g.setFontSize(21);
	
	g.drawString(sName,x+bx+28, y+36,0);
	// main quest
	g.setFontColor(0xffffffff);
	g.setFontSize(18);
	g.drawImage(image[3], x+18, y+55,0);

	
for(int i=0;i<sText.length;i++)
	if(sText[i]!=null)
	g.drawString(sText[i],x+bx+28, y+70+(i*18),0);




	g.setFontSize(22);
			
			
// A negative gold value marks a zone-unlock reward, so the localized reward text replaces the
// amount.
if(cqPrice[0]<=-1){
	g.drawString(G.mC.getString(R.string.reward),x+bx+25, y+h-100,0);
} else {
		g.drawString("Reward:",x+bx+75, y+h-100,0);		
		if(cqPrice[0]>0){
			g.drawImage(image[1], x+bx+145, y+h-100,0);
			g.drawString(""+cqPrice[0],x+bx+185,y+h-100,0);
		} else if(cqPrice[1]>0){
			g.drawImage(image[2], x+bx+145, y+h-100,0);
			g.drawString(""+cqPrice[1],x+bx+185,y+h-100,0);
		}
}
		if(bClear){
			g.drawImage(image[0], x+w/2, y+h/2,3);
			// show resets bSnd, so the stamp sound plays once each time a cleared quest is shown.
			if(!bSnd) {
				Sound.play(14, false);
				bSnd=true;
			}
		}

		
	}
	
	void hide(){
		// bShow keeps the panel and button from being removed twice.
		if(bShow){
			bShow=false;
			s.ctrl.remove(cb);
			s.ctrl.remove(this);
		}
	}
	void loadData(){
		MS_RMS rms=new MS_RMS();
		try {
		
		if(rms.open("taxitrack2", false)){
			cqIndex=rms.readInt();
			userVal=rms.readInt();
			// A read error is ignored, so fields read before it keep their values.
			bClear=rms.readBool();
			
		} else {
			cqIndex=0;
			userVal=0;
			bClear=false;
		}
		} catch(Exception e){}
		rms.close();
		
		setQuest();
	}
	@Override
	public boolean point(int event, int x, int y) {
	
		// Touches go only to the button while shown. Returning false lets other controls see the
		// event too.
		if(bShow) cb.point(event, x, y);
		return false;
	}
	void saveData(){
		MS_RMS rms=new MS_RMS();
		// The write order must match the read order in loadData.
		rms.open("taxitrack2", true);
		rms.writeInt(cqIndex);
		rms.writeInt(userVal);
		rms.writeBool(bClear);
		
		
		rms.close();
	}
	void setClear(){
		
		
		bClear=true;
	}
	void setQuest() {
		LoadScript sc=new LoadScript("quest");
		if(cqIndex<sc.length){
			sc.goOffset(cqIndex);
		
			sName=sc.getVString();
			// Wraps the description to 230 pixels per line at font size 18.
			sText=G.getMultiString(sc.getVString(), 230, 18);
			if(velnerel.lib.def.bKr) image[3]=G.loadImg("img/q/"+sc.getVString());
			else image[3]=G.loadImg("imgen/q/"+sc.getVString());
			// Fields are read in row order: name, text, image file, three condition values, then
			// gold and velnerel.
			cqVal[0]=sc.getInt();
			cqVal[1]=sc.getInt();
			cqVal[2]=sc.getInt();
			cqPrice[0]=sc.getInt();
			cqPrice[1]=sc.getInt();
			
			// While the panel is visible, clear checks are left to the button handler.
			if(bShow==false){
				if(cqVal[0]==0){
					if(cqVal[1]<=userVal){
						bClear=true;
					
					}
				} else if(cqVal[0]==10){
					if(cqVal[1]<=userVal){
						bClear=true;
					
					}
				} 
				
				else if(cqVal[0]==1){	// 이벤트 스타
					
					
					if(var_.eventStar!=null&&var_.eventStar[cqVal[1]]>=cqVal[2]) {
						bClear=true;
					
				}
					
				} else if(cqVal[0]==2){
						LoadScript sc2;
						
						if(cqVal[1]<2) sc2=new LoadScript("talist"+cqVal[1]);
						else sc2=new LoadScript("tulist"+(cqVal[1]-3));
						sc2.goOffset(cqVal[2]);
						String buf=sc2.getVString();
						sc2.getVString();
						sc2.getVString();
						int type,val,max;
						if(cqVal[1]<2)
						{
							type=cqVal[1];
							sc2.getInt();
							
							max=sc2.getInt();
							val=var_.getHiScore(buf+"_"+cqVal[1]);
						} else {
							sc2.getInt();
							type=sc2.getInt();
							max=sc2.getInt();
							val=var_.getHiScore(buf+"_"+type);
						}
						if(val>0&&(type==1||type==5)){
							if(max<=val) bClear=true;
						} else if(val>0&&max>=val) bClear=true;
						sc2.close();
		
						
					} else if(cqVal[0]==3){
						if(var_.eqItem[cqVal[1]]==cqVal[2]+1) {
							bClear=true;
						
					}
						
					}
	
				}
			
			
			
			bQuest=true;
		} else
		{
			bQuest=false;
			
		}
		sc.close();
	}
	void show(){
		if(bShow==false){
			bShow=true;
			bSnd=false;
			s.ctrl.add(this);
			s.ctrl.add(cb);
		}
	}

}
