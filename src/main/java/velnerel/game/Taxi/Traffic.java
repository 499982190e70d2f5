/*
 * Runs the taxi game's street traffic around the player's car. It spawns and removes AI vehicles,
 * passengers and pickup items on a ring around the car, draws the world row by row so nearer
 * objects overlap farther ones, resolves car collisions, and manages fares, scripted events,
 * bonuses and the fuel and repair stations. Every frame, draw measures the elapsed milliseconds
 * into itv and sorts vehicles and passengers by row. It then either renders a frozen scene while
 * paused, or drives, collides and draws every vehicle before updating money, destinations and
 * result banners. Fares start in takePasseanger and events in startEvent; both end through
 * goalPassenger or the timeout branch of drawDesArrow, and they share state, eventType, destPos,
 * cDest, destTime, destTimer and price.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.CtrlPopup;
import velnerel.lib.G;
import velnerel.lib.Image;
import velnerel.lib.LoadScript;
import velnerel.lib.MMR;
import velnerel.lib.MathEx;
import velnerel.lib.Num;
import velnerel.lib.POS;
import velnerel.lib.RECT;
import velnerel.lib.Sound;
import velnerel.lib.Timer;
import velnerel.lib.def;

public class Traffic extends Map {
	/**
	 * Set by setChase and cleared only when a removed police car (carType 9) brings policeNum to
	 * zero; while true, takePasseanger and startEvent return at once.
	 */
	public boolean bChase;
	MMR[] imgPs=new MMR[3];
	Image[] imgMedal=new Image[4];
	Image[] navImage=new Image[3];
	Image[] imgBonus=new Image[4];
	/**
	 * Scratch references reused by many loops below; any method that iterates overwrites them, so
	 * never keep a value in them across calls.
	 */
	Passenger tempP;
	Vehicle tempV;
	/**
	 * Holds every vehicle including myCar; VSize must be changed together with every add or
	 * remove, because the loops iterate up to VSize rather than ve.size().
	 */
	ArrayList<Vehicle> ve=new ArrayList<Vehicle>(40);
	ArrayList<Passenger> pe=new ArrayList<Passenger>(30);
	/**
	 * Count of live police cars, raised when popCar(9) succeeds and lowered wherever a carType 9
	 * vehicle is removed.
	 */
	int policeNum=0; 
	int cZoneNum;
	int VSize=0;
	int PSize=0;
	/**
	 * Set in draw to the index of the first floor-1 vehicle after sorting, or to VSize when there
	 * is none; floor-1 vehicles are drawn after the upper tiles.
	 */
	int UpVNum=0;	//1층 차량시작번호
	Image eventMap;
	POS eventMapPos=new POS();
	MMR[] eventImg=new MMR[2];
	/**
	 * Elapsed-frame limits read from the event script: beating [1] earns three stars and beating
	 * [0] earns two.
	 */
	int[] medalDestTime=new int[2];
	/**
	 * Car tile position saved when an event starts; the retry popup after a failed event moves the
	 * car back here.
	 */
	POS prePos=new POS();
	/**
	 * Tile coordinates of possible fare destinations in the current zone, filled by setZone.
	 */
	int[][] destList;
	int eventNum;
	/**
	 * 0 means no job, 1 a fare inside the current zone, 2 a fare to another zone, and 10 plus the
	 * script's kind byte a scripted event (12 and 13 have their own handling).
	 */
	int eventType;
	/**
	 * px and py are added to the gap before halving when setCrashCar pushes two overlapping cars
	 * apart.
	 */
	int px;
	int py;
	/**
	 * Each "event0" record begins with the marker tile x and y as 2-byte values and two 1-byte
	 * values, the second of which is the event kind. startEvent adds 10 to it and draw subtracts 2
	 * to pick a flag sprite. The player's car is added first, so VSize starts at 1.
	 */
	public Traffic(VeTaxi car) {
		myCar=car;
		Passenger.map=this;
		vc=new VposComparator();
		pc=new PposComparator();
		VATimer=new Timer(5);
		PATimer=new Timer(150);
		imgVe=new MMR[mmrName.length];
		for(int i=0;i<mmrName.length;i++) imgVe[i]=new MMR(mmrName[i]);
		for(int i=0;i<imgMedal.length;i++) imgMedal[i]=Image.loadPng("img/md"+i);
		for(int i=0;i<3;i++) imgPs[i]=new MMR("p"+i);
		ve.add(myCar);
		VSize++;
		pT = System.currentTimeMillis();
		signalTimer=new Timer(3000);
		imgArr=Image.load("img/ui/arrow.png");
		PoliceTimer=new Timer(10000);
		priceNum=new Num("p",21);
		bonusNum=new Num("b",20);
		for(int i=0;i<imgBonus.length;i++)  imgBonus[i]=Image.loadPng("img/ui/bi"+i);
		zoneImg=G.loadPng("img/zone");
		for(int i=0;i<2;i++) eventImg[i]=new MMR("flag"+i);
		for(int i=0;i<3;i++) navImage[i]=Image.loadPng("img/map"+i);
		LoadScript ls=new LoadScript("event0");
		// eventStar is sized to the number of event records before loadZoneData runs.
		var_.eventStar=new int[ls.length];
		var_.loadZoneData();
		eventDest=new int[ls.length][4];
		for(int i=0;i<ls.length;i++)
		{
			ls.goOffset(i);
			eventDest[i][0]=ls.getByte2();
			eventDest[i][1]=ls.getByte2();
			eventDest[i][2]=ls.getByte1();
			eventDest[i][3]=ls.getByte1();
		}
		ls.close();
	}
	@Override
	void addItem(POS pos,int itemCode)
	{
		// Rejects positions outside the map and tiles whose layer-0 base code is below 10, the
		// same threshold initMap uses when counting road tiles.
		if(pos.x<0||pos.y<0||pos.x>=this.x||pos.y>=this.y) return;
		if((maparray[0][pos.y][pos.x]&0xff)<10) return;
		tempItem= new Item();
		if(itemCode<0)
		{
			// Out of 0..99: 0-49 gives gold (type 0), 50-69 fuel (2), 70-89 boost (3), and 90-99
			// velnerel (1), because both of the last two branches give type 1.
			itemCode=MathEx.rand(0,99);
			if(itemCode<50) tempItem.type=0;
			else if(itemCode<70) tempItem.type=2;
			else if(itemCode<90) tempItem.type=3;
			else if(itemCode<96) tempItem.type=1;
			else tempItem.type=1;
		}
		else tempItem.type=itemCode;
		tempItem.x=pos.x;
		tempItem.y=pos.y;
		itemv.add(tempItem);
	}
	boolean bResume=false;
	int iPosx,iPosy,iPopIndex;
	int carPopIndex=MathEx.rand(0, 55);
	RECT tempRt = new RECT();
	/**
	 * Calls setState(false) on every tracked passenger; the chase, fare and event entry points
	 * call this first.
	 */
	void allPsgWalk()
   	{
   		for(int i=0;i<PSize;i++)
   		{
   			tempP=pe.get(i);
   			tempP.setState( false);
   		}
   	}
/**
 * comboNum resets on every call, but the rest runs only while myCar.timer is null, so hits during
 * a running crash timer cost nothing more. Without cashItem[1] the hull loses (15+speed)*150,
 * clamped at 0. During a fare (eventType 1..9), price loses speed/3*itv/10 plus half the bonus
 * totals; for example, speed 300, itv 20 and no bonuses give -200, shown as -2. The 100-tick crash
 * timer and the 300-frame time penalty apply only while state is 2.
 */
private void setCrash(float speed)
	{
		comboNum=0;
		if(myCar.timer==null)
		{
			if(var_.cashItem[1]==0) 
			{
				var_.hull-=(15+speed)*150;
				if(var_.hull<0) var_.hull=0;
			}
			if(state==2)
			{
				if(eventType>=1&&eventType<10)
				{
					showPrice=(int)-(speed/3*itv/10+(bonusPrice[0]+bonusPrice[1]+bonusPrice[2])/2);
					price+=showPrice;
					showPrice/=100;
					if(state!=FAIL||state!=CLEAR) {
					showTimer=new Timer(40);}}
				myCar.timer=new Timer(100);	
				destTime-=300;
			}
			for(int i=0;i<3;i++)  bonusPrice[i]=0;
			myCar.bCrash=true;
			return;
		}
	}
	void setChase()
	{
		allPsgWalk();
		bChase=true;
	}
	/**
	 * bPassenger 1 keeps the trip in the current zone, or in the last open zone if the current one
	 * is not open yet. Any other value draws a random open zone and steps past the current one.
	 * The first trip (progress below 3) always uses destination 0. Later trips redraw until the
	 * destination lies at least 35 tiles away in Manhattan distance. A distance of 50 gives
	 * destTime 7500 for type 1 and 9500 for type 2, and price starts at five times that plus the
	 * current drift points.
	 */
	void takePasseanger()
	{
		if(bChase) return;
		allPsgWalk();
		state=2;
		destPos=new POS[1];
		destPos[0]=new POS();
		if(bPassenger==1)		 {
			if(cZoneNum<=var_.zoneOpen) setZone(cZoneNum);
			else setZone(var_.zoneOpen-1);
			eventType=1;
		}
		else {
			int zn=MathEx.rand(0, var_.zoneOpen-1);
			if(zn==cZoneNum) zn++;
			setZone(zn);
			eventType=2;
		}
		cDest=0;
		int t;
		if(var_.progress<3)
		{
			t=0;
			var_.progress=3;
		}else {
			if(var_.progress==4) var_.progress=5;
			t=MathEx.rand(0, destList.length-1);
			while(Math.abs(myCar.sx-destList[t][0])
					+Math.abs(myCar.sy-destList[t][1])<35)
			{
				t=MathEx.rand(0, destList.length-1);
		}}
		destTimer=new Timer(10);
		if(destAni!=null) destAni.close();
		destAni=new MMR("mark");
		if(eventType==1) destTime=(Math.abs(myCar.sx-destList[t][0])+
				Math.abs(myCar.sy-destList[t][1]))*140+500;
		else destTime=(Math.abs(myCar.sx-destList[t][0])+
				Math.abs(myCar.sy-destList[t][1]))*160+1500;
		// Turns the destination tile into world units at the tile centre, which is SIZESEG times
		// the tile plus half a SIZESEG.
		destPos[cDest].x=destList[t][0]*SIZESEG+(SIZESEG>>1);
		destPos[cDest].y=destList[t][1]*SIZESEG+(SIZESEG>>1);
		price=destTime*5+(driftPt+driftCnt);
		for(int i=0;i<3;i++)  bonusPrice[i]=0;
		resetDrift();
		sp.initWorldMap();
	}
	void initItem()
	{
	}
	/**
	 * Events unlock at progress 6: reaching 6 moves it to 7, and any lower value returns without
	 * starting. The event record is read again, skipping the four header fields the constructor
	 * already stored, and its times and reward are scaled by 100.
	 */
	void startEvent(int num)
	{
		if(bChase) return;
		if(var_.progress<=6)
		{
			if(var_.progress==6) var_.progress=7;
			else return;
		}
		eventNum=num;
		allPsgWalk();
		state=2;
		clearTraffic();
		LoadScript ls=new LoadScript("event0");
		ls.goOffset(eventNum);
		ls.getByte2();ls.getByte2();ls.getByte1(); ls.getByte1();
		destTime=ls.getByte2()*100;
		medalDestTime[0]=ls.getByte2()*100;
		medalDestTime[1]=ls.getByte2()*100;
		price=ls.getByte2()*100;
		eventType=eventDest[eventNum][3]+10;
		eventMap=Image.loadPng("img/event"+eventNum);
		// Type 13 has one destination plus a mini-map anchor, and applies the tile rows of script
		// "e"+num through closeMap. goalPassenger and the timeout path reapply the same rows
		// through openMap. Other types treat each record of "e"+num as an ordered checkpoint.
		if(eventType==13)
		{
			destAni=new MMR("mark");
			destPos=new POS[1];
			destPos[0]=new POS();
			destPos[0].x=ls.getByte2()*SIZESEG+(SIZESEG>>1);
			destPos[0].y=ls.getByte2()*SIZESEG+(SIZESEG>>1);
			eventMapPos.x=ls.getByte2()*SIZESEG+(SIZESEG>>1);
			eventMapPos.y=ls.getByte2()*SIZESEG+(SIZESEG>>1);
			LoadScript ls2=new LoadScript("e"+eventNum);
			int [][] mapv=new int[ls2.length][3];
			for(int i=0;i<ls2.length;i++)
			{
				ls2.goOffset(i);
				mapv[i][0]=ls2.getByte2();
				mapv[i][1]=ls2.getByte2();
				mapv[i][2]=ls2.getByte2();
			}
			ls2.close();
			closeMap(mapv);
		}
		else
		{
			destAni=new MMR("box");
			mmrBox=new MMR("box",destAni);
			mmrBox.setMotion(1);
			mmrBox.setLoop(false);
			LoadScript ls2=new LoadScript("e"+eventNum);
			destPos=new POS[ls2.length];
			for(int i=0;i<ls2.length;i++)
			{
				destPos[i]=new POS();
				ls2.goOffset(i);
				destPos[i].x=ls2.getByte2()*SIZESEG+(SIZESEG>>1);
				destPos[i].y=ls2.getByte2()*SIZESEG+(SIZESEG>>1);
			}
			ls2.close();
		}
		ls.close();
		cDest=0;
		destTimer=new Timer(10);
		for(int i=0;i<3;i++)  bonusPrice[i]=0;
		resetDrift();
		Sound.playbg(3);
		// The game pauses here; for types 12 and 13, the info popup's OK button calls resume,
		// which takes effect on the next draw.
		pause();
		prePos.x=myCar.sx;
		prePos.y=myCar.sy;
		if(eventType==12) ScenePLAY.ctrl.add(new CtrlPopup(CtrlPopup.OK|CtrlPopup.IMAGE,"img/info0.png",
			G.mC.getString( R.string.var7)){
			public void ctrlEvent(int id, int x) {
				switch(x){
				case 0:
					Traffic.this.resume();
					break;}}
			});
		else if(eventType==13) ScenePLAY.ctrl.add(new CtrlPopup(CtrlPopup.OK|CtrlPopup.IMAGE,"img/info1.png",
				G.mC.getString( R.string.var8)){
				public void ctrlEvent(int id, int x) {
					switch(x){
					case 0:
						Traffic.this.resume();
						break;}}
				});
	}
	/**
	 * time becomes the elapsed frames on destTimer; the log line shows the time that was still
	 * left.
	 */
	void goalPassenger()
	{
		state=RUN;
		destPos=null;
		int time=destTime-destTimer.getFrame();
		Log.d("Record",(time/100)+":"+(time%100));
		time=destTimer.getFrame();
		if(var_.progress<4) var_.progress=4;
		if(eventType>10)
		{
			if(eventType==13)
			{
				LoadScript ls2=new LoadScript("e"+eventNum);
				int [][] mapv=new int[ls2.length][3];
				for(int i=0;i<ls2.length;i++)
				{
					ls2.goOffset(i);
					mapv[i][0]=ls2.getByte2();
					mapv[i][1]=ls2.getByte2();
					mapv[i][2]=ls2.getByte2();
				}
				ls2.close();
					openMap(mapv);
			}
			// Stars pay only when they beat the stored record: price is multiplied by twice the
			// star gain, so going from 1 to 3 stars gives four times the base. An equal or worse
			// result leaves price unscaled and the record unchanged.
			int star=1;
			if(medalDestTime[1]>time) star=3;
			else if(medalDestTime[0]>time) star=2;
			if(var_.eventStar[eventNum]<star){
				price*=(star-var_.eventStar[eventNum])*2;
				var_.eventStar[eventNum]=star;
			}
			showPrice=price/100;
			var_.saveZoneData();
			MainView.cq.checkClear(1, eventNum, star);

		}else {
			price+=driftPt+driftCnt;
			showPrice=price/100;
			if(eventType==1) MainView.cq.checkClear(0, 1);
			else {
				MainView.cq.checkClear(0, 1);
				MainView.cq.checkClear(10,1);
			}
		}
		resetDrift();
		if(eventMap!=null) { eventMap.recycle(); eventMap=null; }
		Sound.playbg(1);
		eventType=0;
		// Gold receives price/100 and experience price/40, so a price of 8000 gives 80 gold and
		// 200 experience.
		var_.addGold(price/100);
		var_.addExp(price/40);
		var_.sx=myCar.sx;
		// Packs the floor into bits 16 and up and mapView into bits 20 and up of the saved y
		// value.
		var_.sy=myCar.sy+(myCar.floor<<16)+(mapView<<20);
		var_.saveUserData();
		showTimer=new Timer(30);
		state=CLEAR;
		Sound.play(13,false);
		if(showMMR!=null) showMMR.close();
		showMMR=new MMR("clear");
	}
	/**
	 * Draws the arrow toward the current destination. While time remains it also shows the clock
	 * and the price, which pulses while any bonus is active outside events. Destinations are
	 * checked only within 7 tile-widths horizontally and 48 vertically.
	 */
	public void drawDesArrow(G g)
	{
		int angle=MathEx.getAngle(destPos[cDest].x-myCar.x, destPos[cDest].y-myCar.y);
		g.drawImageGLAngle(imgArr,MainView.hw+MathEx.sin(angle)/10,MainView.hh+MathEx.cos(angle)/10,angle, 3);
		if(destTime-destTimer.getFrame()>0)
		{
			var_.drawTime(g, destTime-destTimer.getFrame(), 10, 80, true);
			if(bonusState[0]+bonusState[1]+bonusState[2]!=0&&eventType<=10)
				priceNum.drawNumberScaleGL(g, price/100,61,141,1+Timer.getFrameLoop(0,40,4)*0.01f, 3);
			else priceNum.drawNumberGL(g, price/100,61,141, 3);
			if(Math.abs(destPos[cDest].x-myCar.x)<SIZESEG*7&&
				Math.abs(destPos[cDest].y-myCar.y)<SIZESEG*48)
			{
				if(eventType>=1&&eventType<10)
				{ 
					if(bChase==false)
					{
						destAni.draw(g,getDrawXPos(destPos[cDest].x),getDrawYPos(destPos[cDest].y)); 
						// A fare completes only when the car has fully stopped (vp is zero) within
						// one tile of the destination.
						if(myCar.vp.x==0&&myCar.vp.y==0&&Math.abs(destPos[cDest].x-myCar.x)<SIZESEG&&
							Math.abs(destPos[cDest].y-myCar.y)<SIZESEG)		goalPassenger();
					}
				}
				else if(eventType==12||eventType==13)
				{ 
					if(cDest>0) mmrBox.draw(g,getDrawXPos(destPos[cDest-1].x),getDrawYPos(destPos[cDest-1].y)); 
					destAni.draw(g,getDrawXPos(destPos[cDest].x),getDrawYPos(destPos[cDest].y));
					// Event checkpoints need only a touch within one tile. Earlier ones advance
					// cDest and the combo, and the last one finishes the event.
					if(Math.abs(destPos[cDest].x-myCar.x)<SIZESEG&&Math.abs(destPos[cDest].y-myCar.y)<SIZESEG)
					{
							if(cDest<destPos.length-1) {
								cDest++; comboNum++; mmrBox.setFrame(0);
								Sound.play(1, false); }
							else 
							{
								comboNum=0;
								goalPassenger();
							}
						}
				}
				}
			}
		else 
		{
			// Once time runs out the job fails; type 13 also reapplies its map rows so the blocked
			// tiles are restored.
			destPos=null;
			state=FAIL;
			showTimer=new Timer(25);
			if(showImage!=null) showImage.recycle();
			showImage=Image.loadPng("img/fail");
			if(eventType==13){
				LoadScript ls2=new LoadScript("e"+eventNum);
				int [][] mapv=new int[ls2.length][3];
				for(int i=0;i<ls2.length;i++)
				{
					ls2.goOffset(i);
					mapv[i][0]=ls2.getByte2();
					mapv[i][1]=ls2.getByte2();
					mapv[i][2]=ls2.getByte2();
				}
				ls2.close();
					openMap(mapv); 
			}
			if(eventMap!=null) eventMap.recycle(); eventMap=null;
			}
	}
	int cPsgY=0;
	int idxPsgY=0;
	/**
	 * At progress 1 a fixed tutorial passenger is placed, progress moves to 2, and the quest panel
	 * is shown with the game paused. Otherwise it makes up to 20 random attempts on the spawn ring
	 * around the car.
	 */
	public boolean popPsg()
	{
		if(var_.progress==1) 
		{
			popPos.x=416;
			popPos.y=359;
			pe.add(new Passenger(popPos,1,imgPs[MathEx.rand(0,2)],true));
			PSize++;
			var_.progress=2;
			MainView.cq.show(); pause(); return true; 
		}
		tempRt.w=7;
		tempRt.h=7;
		for(int j=0;j<20;j++)
		{
			iPopIndex=MathEx.rand(0,55);
			// Index 0..55 walks a ring: 0..16 is the top row (sy-5, x from sx-8 to sx+8), 17..27
			// the right column (x=sx+8, y from sy-5 to sy+5), 28..44 the bottom row from sx+8 back
			// to sx-8, and 45..55 the left column from sy+5 back to sy-5.
			if(iPopIndex<17)
			{popPos.x=iPopIndex-8+myCar.sx;
			popPos.y=myCar.sy-5;}
				else if(iPopIndex<28)
				{popPos.y=iPopIndex-22+myCar.sy;
				popPos.x=myCar.sx+8;}
					else if(iPopIndex<45)
					{popPos.y=myCar.sy+5;
					popPos.x=36-iPopIndex+myCar.sx;}
						else
						{popPos.x=myCar.sx-8;
						popPos.y=50-iPopIndex+myCar.sy;}
			// Steps up to five tiles outward. A base-5 tile qualifies if a neighbour, tested from
			// a random start direction, is also base 5; the passenger then spawns facing that
			// neighbour, provided fewer than passengerNum already exist.
			for(int i=0;i<5;i++)
			{
				if(iPopIndex<17)  popPos.y--;
				else if(iPopIndex<28)popPos.x++;
				else if(iPopIndex<45)popPos.y++;
				else popPos.x--;
				if(this.getTileBase(0, popPos.x, popPos.y)==5) 
				{
					int dir=MathEx.rand(0, 3);
					for(int tries=0;tries<4;tries++,dir++)
					{
						dir%=4;
						switch(dir)
						{
						case 0:
							if(this.getTileBase(0, popPos.x, popPos.y-1)==5) 
							{
								if(passengerNum>PSize)
								{
									tempRt.x=popPos.x-3;
									tempRt.y=popPos.y-3;
									pe.add(new Passenger(popPos,0,imgPs[MathEx.rand(0,2)],false));
									PSize++;
									return true;
								}
							}
							break;
						case 1:
							if(this.getTileBase(0, popPos.x+1, popPos.y)==5) 
							{
								if(passengerNum>PSize)
								{
									tempRt.x=popPos.x-3;
									tempRt.y=popPos.y-3;
									pe.add(new Passenger(popPos,1,imgPs[MathEx.rand(0,2)],false));
									PSize++;
									return true;
								}
							}
							break;
						case 2:
							if(this.getTileBase(0, popPos.x, popPos.y+1)==5) 
							{
								if(passengerNum>PSize)
								{
									tempRt.x=popPos.x-3;
									tempRt.y=popPos.y-3;
									pe.add(new Passenger(popPos,2,imgPs[MathEx.rand(0,2)],false));
									PSize++;
									return true;
								}
							}
							break;
						case 3:
							if(this.getTileBase(0, popPos.x-1, popPos.y)==5) 
							{
								if(passengerNum>PSize)
								{
									tempRt.x=popPos.x-3;
									tempRt.y=popPos.y-3;
									pe.add(new Passenger(popPos,3,imgPs[MathEx.rand(0,2)],false));
									PSize++;
									return true;
								}
							}
							break;
					}}
				}
			}
		}
		return false;
	}
	/**
	 * pe is sorted by y, and cPsgY is a cursor reset each frame. Passengers whose sy is at or
	 * above row are drawn, and those whose draw returns true are removed. The first slot is kept
	 * while progress is 3 or less.
	 */
	void drawPassenger(G g,int row)
	{
		while(cPsgY<PSize)
		{
			tempP=pe.get(cPsgY);
			if(tempP.sy>row) break;
			if(tempP.draw(g, bPause)&&((var_.progress>3)||(cPsgY>0)))
			{
				pe.remove(cPsgY);
				PSize--;
			}
			else cPsgY++;
		}
	}
	/**
	 * Any positive value makes the next draw start a fare through takePasseanger; 1 keeps the trip
	 * inside the current zone.
	 */
	public int bPassenger=0;
	/**
	 * Caps VSize; draw recomputes it every frame from roadSize.
	 */
	static int trafficLevel=10;
	static int passengerNum=10;
	MMR[] imgVe;
	long pT;
	Timer signalTimer;
	int signal;
	Image imgArr;
	Timer PoliceTimer;
	int comboNum=0;
	Num priceNum,bonusNum;
	/**
	 * The index into this list is a vehicle's carType; "police" sits at index 9, which matches the
	 * carType 9 checks.
	 */
	static String []mmrName={"bus0","bus1","car0","car1","gt0","gt1","truck0","suv0","suv1","police","truck1"};
	Bitmap zoneImg;
	Image showImage;
	MMR showMMR;
	Timer showTimer;
	int showPrice;
	int price;
	MMR destAni;
	MMR mmrBox;
	Timer destTimer;
	int destTime;
	Timer ghostTimer;
	Timer VATimer;
	Timer PATimer;
	@Override
	void resume(){bResume=true;}
	void setResume()
	{
		bPause=false;
		bResume=false;
		MainView.bCanvasEnable=false;
		signalTimer.resume();
		if(destTimer!=null) destTimer.resume();
		VATimer.resume();
		PATimer.resume();
	}
	/**
	 * Besides stopping timers and looped sounds, this ends any braking or reversing and clears the
	 * pedal and steering inputs, so the car does not keep driving on resume.
	 */
	@Override
	void pause()
	{
		MainView.bCanvasEnable=true;
		bPause=true;
		signalTimer.pause();
		if(destTimer!=null) destTimer.pause();
		myCar.backTimer=null;
		if(myCar.state==Vehicle.BRAKE||myCar.state==Vehicle.REVERSE) myCar.state=Vehicle.CRUISE;
		sp.prsAccl=false; sp.prsBrake=false;
		if(var_.bControlType==1) sp.agl=-1; else sp.agl=0;
		VATimer.pause();
		PATimer.pause();
		Sound.stop(0);
		Sound.stop(6);
		Sound.stop(17);
		Sound.stop(9);
		Sound.stop(8);
	}
	/**
	 * Removes every vehicle except myCar; i is decremented after each removal so the element that
	 * shifts into place is not skipped.
	 */
	void clearTraffic(){
		for(int i=0;i<VSize;i++)
		{
			if(myCar==ve.get(i))continue;
			if(ve.get(i).carType==9){--policeNum; if(policeNum<=0) bChase=false;}
			ve.remove(i);
			VSize--;
			i--;
		}
	}
	VposComparator vc;
	PposComparator pc;
	/**
	 * Pushes the pair apart along the axis with the larger gap, then swaps their velocity vectors.
	 * A car pushed onto a tile with a code below 10 has its push undone. hurt compares the swapped
	 * velocities: above itv*5 (100 when itv is 20) AI cars crash for 50 ticks and the player goes
	 * through setCrash; otherwise the lighter hit effect plays.
	 */
	void setCrashCar(Vehicle t1,Vehicle t2) //두 차량 충돌 처리
	{	
		int x=0,y=0;
		int hurt;
		if(Math.abs(t1.x-t2.x)>Math.abs(t1.y-t2.y))
   		{
			if(t1.x>t2.x)
			{
				x=((t2.x+px-t1.x)>>1);
                t1.x-=x;
				t2.x+=x;
			}
			else {
				x=((t2.x-t1.x+px)>>1);
				t1.x-=x;
				t2.x+=x;
			}
   		}
   		else {
   			if(t1.y>t2.y)
			{
				y=((t2.y+py-t1.y)>>1);
                t1.y-=y;
				t2.y+=y;
   			}
			else {
				y=((t2.y-t1.y+py)>>1);
				t1.y-=y;
				t2.y+=y;
			}
   		}
   		int temp=t1.vp.x;
   		t1.vp.x=t2.vp.x;
   		t2.vp.x=temp;
   		temp=t1.vp.y;
   		t1.vp.y=t2.vp.y;
   		t2.vp.y=temp;
   		t1.setPosStat();
		if(t1.cTile<10){
			t1.x+=x;
			t1.y+=y;}
		t2.setPosStat();
		if(t2.cTile<10){
			t2.x-=x;
			t2.y-=y;}
		hurt=Math.abs(t1.vp.x-t2.vp.x)+Math.abs(t1.vp.y-t2.vp.y);
		if(hurt>itv*5)
		{
			
			if(t1.vCtrlType!=1)
			{
				{t1.state=Vehicle.CRASH; t1.timer=new Timer(50); }
			}
			else setCrash(t1.getSpeed());
			if(t2.vCtrlType!=1){
				{t2.state=Vehicle.CRASH; t2.timer=new Timer(50); }
			}
			else setCrash(t2.getSpeed());
			setHit(0, (t1.x+t2.x)>>1, (t1.y+t2.y)>>1);
		}
		else setHit(1, (t1.x+t2.x)>>1, (t1.y+t2.y)>>1);
		t1.speed=t1.getSpeed();
		t2.speed=t2.getSpeed();
	}
	/**
	 * Inclusive rectangle test against passenger tiles, ignoring p; with req true only passengers
	 * in CALL state count.
	 */
	public boolean isInPerson(RECT r,Passenger p,boolean req)
	{
		int rs=r.x+r.w;
		int bs=r.y+r.h;
		for(int i=0;i<PSize;)
		{
			tempP=pe.get(i++);
			if(r.x<=tempP.sx&&rs>=tempP.sx&&r.y<=tempP.sy&&bs>=tempP.sy&&p!=tempP)
			{
				if(req==false) return true;
				if(tempP.state==Passenger.CALL) return true;
			}
		}
		return false;
	}
	public boolean isInPerson(POS pos,Passenger p,boolean req)
	{
		for(int i=0;i<PSize;)
		{
			tempP=pe.get(i++);
			if(pos.x==tempP.sx&&pos.y==tempP .sy &&p!=tempP)
			{
				if(req==false) return true;
				if(tempP.state==Passenger.CALL) return true;
			}
		}
		return false;
	}
	/**
	 * Converts each vehicle's extent to tiles before the overlap test. A null v matches any
	 * vehicle, the player included; otherwise only another vehicle on the same floor matches.
	 */
	Vehicle isInCar(int x,int y,int w,int h,Vehicle v)
	{
		
		int s=x+w;
		int b=y+h;
		for(int i=0;i<VSize;)
		{
			tempV=ve.get(i++);
			if(x<=(tempV.x+tempV.size.x)/SIZESEG&&s>(tempV.x-tempV.size.x)/SIZESEG&&
					y<=(tempV.y+tempV.size.y)/SIZESEG&&b>(tempV.y-tempV.size.y)/SIZESEG)
			{
				if(v==null) return tempV;
				if(tempV!=v&&v.floor==tempV.floor) return tempV;
			}
		}
		return null;
	}
	/**
	 * Matches only when the tile equals one of the four corner tiles of a vehicle's box on v's
	 * floor; v must not be null.
	 */
	Vehicle isInCar(int x,int y,Vehicle v)
	{
		for(int i=0;i<VSize;)
		{
			tempV=ve.get(i++);
			if((x==(tempV.x+tempV.size.x)/SIZESEG||x==(tempV.x-tempV.size.x)/SIZESEG)&&
					(y==(tempV.y+tempV.size.y)/SIZESEG||y==(tempV.y-tempV.size.y)/SIZESEG))
			{
				if(tempV!=v&&v.floor==tempV.floor) return tempV;
			}
		}
		return null;
	}
	/**
	 * Spawns only on a tile with a road direction, while under the traffic cap and with a clear
	 * 5x5 tile area around pos. Type 0 becomes a random carType 0..8, so random traffic never uses
	 * index 9 or 10.
	 */
	public boolean popCar(POS pos,int type)
	{
		boolean b=false;
		int dir=getTileDir(0, pos.x, pos.y);
		if(dir>=0&&(VSize<trafficLevel)&&(isInCar(pos.x-2,pos.y-2,5,5,null)==null))
		{
			if(type==0) type=MathEx.rand(0, 8);
			ve.add(new Vehicle(pos,dir,imgVe[type],type));
			VSize++;
			 b=true;
		}
		return b;
	}
	/**
	 * carPopIndex continues around the same 56-position ring as popPsg from where the last call
	 * stopped, spreading spawns around the car. Each position is probed four or five times, one
	 * tile further out each time.
	 */
	public boolean popCar(int type)
	{
		iPopIndex=MathEx.rand(0,55);
		for(int j=0;j<20;j++)
		{
			carPopIndex++;
			carPopIndex%=56;
			if(carPopIndex<17)
			{popPos.x=carPopIndex-8+myCar.sx;
			popPos.y=myCar.sy-5;}
				else if(carPopIndex<28)
				{popPos.y=carPopIndex-22+myCar.sy;
				popPos.x=myCar.sx+8;}
					else if(carPopIndex<45)
					{popPos.y=myCar.sy+5;
					popPos.x=36-carPopIndex+myCar.sx;}
						else
						{popPos.x=myCar.sx-8;
						popPos.y=50-carPopIndex+myCar.sy;}
			for(int i=0;i<10;i+=MathEx.rand(2, 3))
			{
				if(carPopIndex<17)  popPos.y--;
				else if(carPopIndex<28)popPos.x++;
				else if(carPopIndex<45)popPos.y++;
				else popPos.x--;
				if(popCar(popPos,type)) return true;
			}
		}
		return false;
	}
	/**
	 * After the car moves more than 6 tiles sideways, one item is dropped on each side at mirrored
	 * rows (index 2 puts the right item at sy-2 and the left at sy+2). Moving more than 4 rows
	 * drops one item on the top and bottom edges.
	 */
	void setItem()
	{
		if(Math.abs(iPosx-myCar.sx)>6)
		{
			iPosx=myCar.sx;
			for(int i=0;i<1;i++)
			{
				iPopIndex=MathEx.rand(0,8);
				popPos.x=myCar.sx+8;
				popPos.y=iPopIndex-4+myCar.sy;
				addItem(popPos,-1);
				popPos.x=myCar.sx-8;
				popPos.y=4-iPopIndex+myCar.sy;
				addItem(popPos,-1);
			}
		}
		if(Math.abs(iPosy-myCar.sy)>4)
		{
			iPosy=myCar.sy;
			for(int i=0;i<1;i++)
			{
				iPopIndex=MathEx.rand(0,14);
				popPos.x=iPopIndex-7+myCar.sx;
				popPos.y=myCar.sy-5;
				addItem(popPos,-1);
				popPos.x=7-iPopIndex+myCar.sx;
				popPos.y=myCar.sy+5;
				addItem(popPos,-1);
			}
		}
	}
	void setZone(int num)
	{
		LoadScript ls2=new LoadScript("dest"+num);
		destList=new int[ls2.length][2];
		for(int i=0;i<ls2.length;i++)
		{
			ls2.goOffset(i);
			destList[i][0]=ls2.getByte2();
			destList[i][1]=ls2.getByte2();
		}
		ls2.close();
	}
	int refuelGold=0;
	@Override
   	void draw(G g) {
   		if(bResume)
   		{
   			setResume();
   			pT = System.currentTimeMillis();
   		}
   		else {
   			// itv is capped at 300 ms so a long stall cannot apply a huge step of movement or
   			// money.
   			itv=(int) (System.currentTimeMillis()-pT);
   			pT = System.currentTimeMillis();
   			if(itv>300) itv=300;
   		}
   		// Gives 0, 2, 4 or 6 as signalTimer advances.
   		signal=signalTimer.getFrame()%4*2;
   		// Sorting by row, with floor-1 vehicles after all floor-0 ones, is what lets the loops
   		// below interleave tiles, passengers and cars in depth order and split floors at UpVNum.
   		Collections.sort(this.ve, vc);
   		Collections.sort(pe,pc);
   		// Uses divisors 24 and 50 here, while initMap uses 20 and 46.
   		if(var_.cashItem[0]==0) trafficLevel=roadSize/24+1;
   		else trafficLevel=roadSize/50+1;
   		// While paused, the scene is only drawn: no vehicles drive, no collisions are checked, and
   		// only passengers can still spawn.
   		if(bPause)
   		{
   			 setFocus(myCar);
			 int front=myCar.sy-5;
			 idxPsgY=front;
			drawTile(g);
			if(PATimer.getFrame()>0)
   			if(popPsg()) PATimer.reset();
			cPsgY=0;UpVNum=VSize;
   			for(int i=0;i<VSize;)
			{
				Vehicle tv3=ve.get(i++);
				if(tv3.floor==1) {UpVNum=i-1; break;}
				// Before each vehicle, object tiles and passengers are drawn up to that vehicle's
				// row, so anything nearer the bottom overlaps it.
				for(;front<tv3.sy;front++)
			    {
					 drawObjTile(g, front);
					 drawPassenger(g, front);
				 }
				switch(tv3.vCtrlType)
				{
				case 1: tv3.draw(g, bPause); break;
				case 2: if(tv3.draw(g, bPause))
							{if(tv3.carType==9)
							{--policeNum; 
							if(policeNum<=0) bChase=false;
							}
								ve.remove(--i); VSize--; UpVNum--; break;}
					else break;
				default:
					if(tv3.draw(g, bPause)) 
					{if(tv3.carType==9)
					{--policeNum; 
					if(policeNum<=0) bChase=false;
					}
						ve.remove(--i);	VSize--; UpVNum--; break;}
					break;}
			}
			if(mapView!=0){
				drawUpTile(g);
				for(int i=UpVNum;i<VSize;)
				{
						Vehicle tv3=ve.get(i++);
						switch(tv3.vCtrlType)
						{
						case 1: myCar.draw(g, bPause); break;
						case 2: if(tv3.draw(g, bPause))
									{if(tv3.carType==9){--policeNum; 
									if(policeNum<=0) bChase=false;
									}
										ve.remove(--i); VSize--; break;}
							else break;
						default:
							if(tv3.draw(g, bPause)) 
							{if(tv3.carType==9){--policeNum; 
							if(policeNum<=0) bChase=false;
							}
								ve.remove(--i);	VSize--; break;}
							break;					}
					}
				}
			for(;front<myCar.sy+13;front++)
			{
				drawObjTile(g, front);
				drawPassenger(g, front+1);
			}
			drawUpEffect(g);
   		}
   		else{
   			for(int i=0;i<3;i++) bonusState[i]=0;
   			 myCar.drive();
   			 setFocus(myCar);
   			 int front=myCar.sy-5;
   			 idxPsgY=front;
   			drawTile(g);
   			// Cars spawn only outside scripted events. The spawn delay shortens to 30 while
   			// traffic is under half the cap and to 80 while under two thirds.
   			if(eventType<10&&VSize<trafficLevel){
   				if(VATimer.getFrame()>0)
   				if(popCar(0)){ 
   						if(VSize<trafficLevel>>1) VATimer.setDelay(30);
   						else if(VSize<(trafficLevel*2/3)) VATimer.setDelay(80);
   						VATimer.reset();
   					}}
   			if(PATimer.getFrame()>0)
   				if(popPsg()) PATimer.reset();
   			// A police car can appear only above level 9, outside events, and when none is alive.
   			if(PoliceTimer.getFrame()>0&&policeNum<=0&&
				var_.level>9&&eventType<10)
   			{
				if(popCar(9)) {policeNum++;PoliceTimer.reset();}}
			myCar.drawSkidmark(g);
   			cPsgY=0;UpVNum=VSize;
   			for(int i=0;i<VSize;)
			{
				Vehicle tv3=ve.get(i++);
				if(tv3.floor==1) {UpVNum=i-1; break;}
				for(;front<tv3.sy;front++)
			    {
					 drawObjTile(g, front);
					 drawPassenger(g, front);
				 }
				// Each vehicle is checked only against the vehicles already handled this frame,
				// and only within 47000 units on both axes.
				for(int j=0;j<i-1;j++)
				{
					tempV=ve.get(j);
					if(tv3.x>tempV.x-47000&&tv3.x<tempV.x+47000&&
							tv3.y>tempV.y-47000&&tv3.y<tempV.y+47000){
						int s=tv3.getXSize()+tempV.getXSize();
						int b=tv3.getYSize()+tempV.getYSize();
						// Near-miss bonus: whenever the player is one of the pair and goes faster
						// than 410 without a crash timer, each such pair pays (speed-410)*itv/10
						// every frame. For example, speed 500 and itv 20 give 180.
						if((tempV.vCtrlType==1||tv3.vCtrlType==1)&&myCar.speed>410&&myCar.timer==null)
						{
							bonusState[2]=1;
							int temp=(int)((myCar.speed-410)*itv/10);
							bonusPrice[2]+=temp;
							if(eventType>=1&&eventType<10) price+=temp;
							var_.addExp(temp/10);
						}
					if(Math.abs(tempV.x-tv3.x)<s&&Math.abs(tempV.y-tv3.y)<b)
					{
						// While ghostTimer runs the player passes through cars; the player is also
						// drawn at reduced alpha until that timer ends.
						if(ghostTimer!=null&&(tempV.vCtrlType==1||tv3.vCtrlType==1)) continue;
					if(tempV.height<100&&tv3.height<100)
					{
						setCrashCar(tv3,tempV);
					}}}}
  				 switch(tv3.vCtrlType)
				{
					case 1: if(myCar.wallCD()) //벽충돌시
					{
						setCrash(myCar.getSpeed());
					}
					drawDownEffect(g);
					if(ghostTimer==null) 
					{
						tv3.draw(g, bPause); 
						break;
					}
					g.setAlpha(100);
		   			tv3.draw(g, bPause); 
		   			if(ghostTimer.isNextFrame()) ghostTimer=null;
		   			g.setAlpha(255);
		   			break;
					case 2: tv3.run(this); tv3.drive();
						if(tv3.wallCD())
						{
							tv3.state=Vehicle.CRASH;
							tv3.timer=new Timer(1000);
						}
						if(tv3.draw(g, bPause))
							{
							if(tv3.carType==9){--policeNum; 
							if(policeNum<=0) bChase=false;
							}
								// Decrementing i keeps the loop on the vehicle that moved into the
								// removed slot, and UpVNum shifts with it.
								ve.remove(--i); VSize--; UpVNum--; break;
							}
							else break;
					default:
						tv3.control(this);
						tv3.drive();
						if(tv3.wallCD())
						{
							tv3.state=Vehicle.CRASH;
							tv3.timer=new Timer(1000);
						}
						if(tv3.draw(g, bPause)) 
						{
							if(tv3.carType==9) {
								--policeNum; 
							if(policeNum<=0) bChase=false;
							}
							ve.remove(--i);	VSize--; UpVNum--;
							break;
						}
							break;
				}
			}
			if(mapView!=0){drawUpTile(g);
			for(int i=UpVNum;i<VSize;)
	   		{
   			Vehicle tv3=ve.get(i++);
			for(int j=UpVNum;j<i-1;j++)
			{
				tempV=ve.get(j);
				if(tv3.x>tempV.x-47000&&tv3.x<tempV.x+47000&&
						tv3.y>tempV.y-47000&&tv3.y<tempV.y+47000){
					if((tempV.vCtrlType==1||tv3.vCtrlType==1)&&myCar.speed>410&&myCar.timer==null)
					{
						bonusState[2]=1;
						int temp=(int)((myCar.speed-410)*itv/10);
						bonusPrice[2]+=temp;
						if(eventType>=1&&eventType<10) price+=temp;
						var_.addExp(temp/10);
					}
				int s=tv3.getXSize()+tempV.getXSize();
				int b=tv3.getYSize()+tempV.getYSize();
				if(Math.abs(tempV.x-tv3.x)<s&&Math.abs(tempV.y-tv3.y)<b)
				{
					if(ghostTimer!=null&&(tempV.vCtrlType==1||tv3.vCtrlType==1)) continue;
				if(tempV.height<100&&tv3.height<100){
					setCrashCar(tv3,tempV);
				}}}}
 				 switch(tv3.vCtrlType)
				{	case 1: if(myCar.wallCD()) //벽충돌시
				{
					setCrash(myCar.getSpeed());
				}
				 drawDownEffect(g);
				myCar.draw(g, bPause); break;
				case 2: tv3.run(this); tv3.drive();
				if(tv3.wallCD())
					{
					tv3.state=Vehicle.CRASH;
					tv3.timer=new Timer(1000);
					}
					if(tv3.draw(g, bPause))
						{
								if(tv3.carType==9){--policeNum; 
								if(policeNum<=0) bChase=false;
								}
							ve.remove(--i); VSize--; break;
						}
						else break;
				default:
					tv3.control(this);
					tv3.drive();
					if(tv3.wallCD())
					{
						tv3.state=Vehicle.CRASH;
						tv3.timer=new Timer(1000);
					}
					if(tv3.draw(g, bPause)) 
					{
						if(tv3.carType==9) {
							--policeNum; 
						if(policeNum<=0) bChase=false;
						}
						ve.remove(--i);	VSize--; 
						break;
					}
						break;
			}}}
   		for(;front<myCar.sy+13;front++)
			{
				drawObjTile(g, front);
				drawPassenger(g, front+1);
			}
   		
		setItem();
   		drawItem(g);
		drawUpEffect(g);
		// During an event the mini-map shows the event image around eventMapPos. Otherwise it
		// shows the city map scaled by 1/12500, with the destination pin clamped to the 10..204 by
		// 100..294 box.
		if(eventMap!=null){
    		g.setClip(10, 100, 200, 200);
			g.setAlpha(170);
    		g.drawImageGLScale(eventMap, 110+(eventMapPos.x-myCar.x)/10000, 200+(eventMapPos.y-myCar.y)/10000, 5, 5, 0);
			g.drawImageGL(navImage[1],108, 198, 3);
			g.setColor(0xffffffff);
			g.resetClip();
		}else{
    		g.setClip(10, 100, 200, 200);
			g.setAlpha(170);
			g.drawImageGLScale(navImage[0],  110-myCar.x/12500, 200-myCar.y/12500, 4, 4, 0);
			g.drawImageGL(navImage[1], 108, 198, 3);
    		g.resetClip();
			if(destPos!=null)
			{
				int xx=110+destPos[cDest].x/12500-myCar.x/12500;
				if(xx<10) xx=10;
				else if(xx>204) xx=204;
				int yy=200+destPos[cDest].y/12500-myCar.y/12500;
				if(yy<100) yy=100;
				else if(yy>294) yy=294;
				g.drawImageGL(navImage[2],xx,yy, 3);
			}
			g.setColor(0xffffffff);
		}
		// A fare's price drops by itv/4 each frame and gains the drift returned by
		// drawDrift(null); outside fares the drift is simply drawn.
		if(eventType>=1&&eventType<10){ price-=(itv>>2); price+=drawDrift(null); }
		else drawDrift(g);
		// bonusPrice[1] holds the drift total already paid, so only the increase since the last
		// frame adds price and experience.
		if(driftPt+driftCnt>0&&myCar.timer==null){
			bonusState[1]=1;	
				if(driftPt+driftCnt-bonusPrice[1]<0) bonusPrice[1]=driftPt+driftCnt;
				if(MainView.cq.cqVal[0]==4&&
						 MainView.cq.cqVal[1]==1){
					MainView.cq.checkClear(4,1,driftPt+driftCnt);}
				if(eventType>=1&&eventType<10) price+=driftPt+driftCnt-bonusPrice[1];
				var_.addExp((driftPt+driftCnt-bonusPrice[1])/18);
				bonusPrice[1]=driftPt+driftCnt;
			}
		// Speed bonus above 424: speed*itv/230 per frame, for example 460*20/230 = 40.
		if(myCar.speed>424&&myCar.timer==null)
		{
			if(MainView.cq.cqVal[0]==4&&
					 MainView.cq.cqVal[1]==0){
				MainView.cq.checkClear(4,0,myCar.getSpeed());}
			bonusState[0]=1;
			bonusPrice[0]+=myCar.speed*itv/230;
			if(eventType>=1&&eventType<10) price+=myCar.speed*itv/230;
			var_.addExp((int)(myCar.speed*itv/4000));
		}
		
		if(bChase){
			int t=0x00ff0000+(Timer.getFrameLoop(0, 255, 1)<<24);
			g.gradientFillRect(0,0, MainView.w, 30,t ,0x0,def.V); 
			g.gradientFillRect(0,MainView.h-30, MainView.w, 30,0 ,t,def.V);
		}
		// Only one bonus label shows at a time, chosen in the order near-miss, drift, speed, and
		// only during a fare.
		if(bonusState[2]>0){
			if(eventType>=1&&eventType<10){
			g.drawImageGL(imgBonus[2], MainView.hw+30, MainView.hh-80, 8);
			bonusNum.drawNumberGL(g,bonusPrice[2]/100,MainView.hw+35,MainView.hh-80-6, 0);}
			} 
		else if(bonusState[1]>0) 
		{
			if(eventType>=1&&eventType<10){
			g.drawImageGL(imgBonus[1], MainView.hw+30, MainView.hh-80, 8);
			bonusNum.drawNumberGL(g, bonusPrice[1]/100,MainView.hw+35,MainView.hh-80-6, 0);}
		}
		else if(bonusState[0]>0) 
			{
			if(eventType>=1&&eventType<10){
			g.drawImageGL(imgBonus[0], MainView.hw+30, MainView.hh-80, 8);
			bonusNum.drawNumberGL(g,bonusPrice[0]/100,MainView.hw+35,MainView.hh-80-6, 0);}
		}
		// Totals for bonuses not active this frame reset, so each bonus run starts again from
		// zero.
		if(bonusState[2]==0)  bonusPrice[2]=0;
		if(bonusState[1]==0) bonusPrice[1]=0;
		if(bonusState[0]==0) bonusPrice[0]=0;
		if(myCar.cTile==36)
		{
			 // Refuelling costs one gold per 1000 missing fuel: at max 100000 and fuel 40000 that
			 // is 60 gold. With less gold than that, all the gold is spent for 1000 fuel each.
			 // Nothing happens within 1000 of full.
			 if(var_.fuel<(var_.maxFuel-1000)){
				 int tempPrice=(var_.maxFuel-var_.fuel)/1000;
				 if(var_.getGold()>tempPrice)
				 {
						var_.addGold(-tempPrice); var_.fuel=var_.maxFuel;
				 }
				 else{
					 tempPrice=var_.getGold();
					 var_.fuel+=tempPrice*1000;
					 var_.addGold(-tempPrice);
				 }
				 showTimer=new Timer(40); showPrice=-tempPrice; 
			 }
			 MainView.cq.checkClear(5,1,0);
			 if(var_.progress==5) var_.progress=6;	
		} else if(myCar.cTile==37){
			if(var_.hull<var_.maxHull){
				 // Repair costs the missing hull times (level+9)/10000: 30000 missing at level 1
				 // costs 30 gold. Short of gold, all of it is converted back to hull at the same
				 // rate.
				 int tempPrice=(var_.maxHull-var_.hull)*(var_.level+9)/10000;
				 if(var_.getGold()>tempPrice)
				 {
					var_.addGold(-tempPrice); var_.hull=var_.maxHull;
				 } 
				 else {
					 tempPrice=var_.getGold();
					 var_.hull+=(tempPrice*10000)/(var_.level+9);	
					 var_.addGold(-tempPrice);
				 }
				 showTimer=new Timer(40); showPrice=-tempPrice; 
				 
			 }
			 MainView.cq.checkClear(5, 0, 0);
			if(var_.progress==4) var_.progress=5;	
	}
		else {
			// Tiles 34 and 35 set the car's floor, and 32 and 33 switch mapView.
			if(myCar.cTile==35){
				myCar.floor=0;
			}
			else if(myCar.cTile==34){
				myCar.floor=1;
			}
			else if(myCar.cTile==32){
				mapView=0;
			}
			else if(myCar.cTile==33){
				mapView=1;
			}
			Sound.stop(9);Sound.stop(8);
			if(refuelGold>0)
			{
				refuelGold=refuelGold/1000;
				var_.addGold(-refuelGold);
				refuelGold=0;
			}
		}
	}
   		if(destPos!=null) drawDesArrow(g);
   		// Event markers are shown within 12 tiles sideways and from 8 rows above to 10 below. The
   		// break stops at the first marker whose previous event has no star, so events unlock in
   		// order. An event starts only when the car is stopped exactly on the marker tile.
   		if(state!=2&&var_.progress>3)
	{
		for(int i=0;i<eventDest.length;i++)
		{
			if(eventDest[i][0]>myCar.sx-12&&eventDest[i][0]<myCar.sx+12&&
					eventDest[i][1]>myCar.sy-8&&eventDest[i][1]<myCar.sy+10)
			{
				if(i>0&&var_.eventStar[i-1]==0) break;
				int xxx=getDrawXPos(eventDest[i][0]*SIZESEG)+25;	
				int yyy=getDrawYPos(eventDest[i][1]*SIZESEG)+30;
				eventImg[eventDest[i][3]-2].draw(g,xxx,yyy);
					if(var_.eventStar[i]>0)
					g.drawImageGL(imgMedal[var_.eventStar[i]-1],xxx,yyy-30, 3);
					g.drawImageGL(imgMedal[3],xxx-3,yyy+13, 3);
					number.drawNumberGL(g, i+1, xxx+6, yyy-4, 0);
					if(myCar.sx==eventDest[i][0]&&myCar.sy==eventDest[i][1]&&myCar.isStop()) 
					{
						startEvent(i);
						bPassenger=0;
						return;
					}
			}
		}
	}
   		if(bPassenger>0) {
   			takePasseanger();
   			bPassenger=0;
   		}
   		// The fail banner rises and fades for 25 frames. After a failed event, a popup offers a
   		// retry: option 1 puts the car back at prePos with all motion cleared, and option 0 only
   		// resumes.
   		if(state==FAIL)
   		{
   			comboNum=0;
   			g.drawImageGLAlpha(showImage, MainView.hw-100,  MainView.hh-100-showTimer.getFrame(),255-showTimer.getFrame()*9);
   			if(showTimer.getFrame()>25){
   				state=RUN;
   				showTimer=null;
   				Sound.playbg(1);
   				if(eventType>=10)
   				{
   	   				pause();
   	   				eventType=0;
   					ScenePLAY.ctrl.add(new CtrlPopup(CtrlPopup.OKCANCEL,G.mC.getString(R.string.var23)
   							) {
   				   			public void ctrlEvent(int id, int x) {
   			   	   			switch(x){
   							case 1:
   							Traffic.this.resume();
   							myCar.setPOS(prePos);
   							myCar.speed=0;
   							myCar.vp.x=myCar.vp.y=0;
   							myCar.dp.x=myCar.dp.y=0;
   							break;
   							case 0:
   	   		   	   			Traffic.this.resume();
   	   						break;
   							}}});}
   			}
   		}else if(state==CLEAR){
   			showMMR.draw(g, MainView.hw-30, MainView.hh-120);
   			if(showTimer.getFrame()>25){ 
   				state=RUN; showTimer=null; Sound.playbg(1); showMMR.close();showMMR=null;}
   		}
   		else if(showTimer!=null){
   			int n;
   			if(showPrice>0) n=2;
   			else n=1;
   		if(showTimer.getFrame()<2)
   		{
   			bonusNum.drawNumberScaleGL(g,Math.abs(showPrice), MainView.hw-15, MainView.hh-60, 2f, 2);		
   			g.drawImageGL(imgSig[n],MainView.hw-35, MainView.hh-60+6, 2);
   		}
   		else{
   			bonusNum.drawNumberGL(g,Math.abs(showPrice), MainView.hw-15, MainView.hh-60-showTimer.getFrame(), 2);		
   			g.drawImageGL(imgSig[n],MainView.hw-35, MainView.hh-60+6-showTimer.getFrame(), 2);
   		}if(showTimer.getFrame()>13){
   			showTimer=null;
   		}
   		}
   		if(comboNum>0){
   			g.drawImageGL(imgBonus[3], MainView.hw+0, MainView.hh-120, 0);
   			var_.lvNum.drawNumberGL(g,comboNum,MainView.hw-9,MainView.hh-122, 8);
   		}
   		// 현재 구역 번호는 구역 이미지 픽셀의 상위 4비트
   		cZoneNum=(zoneImg.getPixel(myCar.sx/10, myCar.sy/10)&0xff)>>4;
   }




	/**
	 * Counts road tiles (base above 9) in the 22 by 12 tile window around the focus; 240 such
	 * tiles give trafficLevel 13, or 6 with cashItem[0]. Half that many cars are then placed
	 * nearby, each with up to ten random tries. The car is also turned to the road direction under
	 * it.
	 */
	@Override
	public void initMap() {
		int startX=fx/SIZE-11;
		int startY=fy/SIZE-6;
		int endX=fx/SIZE+11;
		int endY=fy/SIZE+6;
		roadSize=0;
		for(int y = startY; y < endY ; y++)
		{
			for(int x = startX; x < endX ; x++)
			{
				if(getTileBase(0, x, y)>9) roadSize++;
			}
		}
		if(var_.cashItem[0]==0) trafficLevel=roadSize/20+1;
		else trafficLevel=roadSize/46+1;
		if(var_.cashItem[3]==0) var_.boost=var_.maxBoost;
		for(int i=0;i<(trafficLevel>>1);i++)
		{
			for(int k=0;k<10;k++)
			{
				popPos.y=myCar.y/SIZESEG+MathEx.rand(-5,5);
				popPos.x=myCar.x/SIZESEG+MathEx.rand(-9,9);
				if(popCar(popPos,0)) break;
			}
		}
		int dir=getTileDir(0, myCar.sx, myCar.sy);
		if(dir>=0) myCar.setDir(dir);
	}
	@Override
	void setState(int s) {
	}
	@Override
	void close() {
		super.close();
		G.recycle(imgBonus);
		G.recycle(imgMedal);
		if(showImage!=null) showImage.recycle();
		G.recycle(navImage);
		if(eventMap!=null) eventMap.recycle();
		if(imgArr!=null) imgArr.recycle();
		if(destAni!=null) destAni.close();
		ve.clear();
		pe.clear();
		for(int i=0;i<imgVe.length;i++) 	if(imgVe[i]!=null){ imgVe[i].close(); imgVe[i]=null; }
		for(int i=0;i<imgPs.length;i++) 	if(imgPs[i]!=null){ imgPs[i].close(); imgPs[i]=null; }
		for(int i=0;i<eventImg.length;i++) 	if(eventImg[i]!=null){ eventImg[i].close(); eventImg[i]=null; }
		zoneImg.recycle();
		priceNum.close();
		bonusNum.close();
		if(mmrBox!=null) mmrBox.close();
		if(showMMR!=null) showMMR.close();
	}
/** 						SUB CLASS 		***************************/




	class PposComparator implements Comparator<Passenger>{
		public int compare(Passenger o1, Passenger o2) {
			return (o1.y-o2.y);
		}
		
	}
	/**
	 * Adds floor<<10 to the row so every floor-1 vehicle sorts after floor-0 ones, as long as rows
	 * stay below 1024.
	 */
	class VposComparator implements Comparator<Vehicle>
	{
		public int compare(Vehicle v1, Vehicle v2)
		{
			return (v1.sy+(v1.floor<<10))-(v2.sy+(v2.floor<<10));
		}
	}
	class Item extends Map.Item
	{
		/**
		 * Returns true to remove the item: either it is more than 300 px off screen, or it is
		 * within 30 px of the screen centre and is collected. Gold gives 50, type 1 gives 10, and
		 * fuel and boost add 80000 each, capped at their maximum.
		 */
		@Override
		boolean ctrl(){
			if(drawX<-300||drawX>MainView.w+300||drawY<-300||drawY>MainView.h+300) return true;
			if(drawX<MainView.hw-30||drawX>MainView.hw+30||drawY<MainView.hh-30||drawY>MainView.hh+30) return false;
			if(type==0)  var_.addGold(50);
			else if(type==1) var_.addVelnerel(10);
			else if(type==2)  {var_.fuel+=80000;
			if(var_.fuel>var_.maxFuel) var_.fuel=var_.maxFuel; }
			else if(type==3)  {var_.boost+=80000;
			if(var_.boost>var_.maxBoost) var_.boost=var_.maxBoost;}
			Traffic.this.setHit(2, (x*SIZESEG)+(SIZESEG>>1), (y*SIZESEG)+(SIZESEG>>1));
			return true;
		}
	}
}
