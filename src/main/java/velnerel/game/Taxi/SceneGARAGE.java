/*
 * Runs the garage scene, where the player repairs the taxi, buys and equips tuning packages and
 * single parts, and buys cash-shop items. The nShot field records which screen is open: 0 for the
 * top tabs only, 1 repair, 2 tuning categories, 3 cash shop, 4 package list and 5 part list. The
 * back button and the top tabs use it to decide what to rebuild. Every screen builder first
 * removes the previous screen's controls. The selPak/eqPak pair drives the stat preview that
 * draw() paints each frame, and buying writes the new stats into var_ and saves them. Store
 * billing moves through nCashStat, which draw() advances once per frame.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.game.Taxi.GG.MarketBilling;
import velnerel.game.Taxi.GG.R;
import velnerel.lib.Ctrl;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlPopup;
import velnerel.lib.CtrlScrollMenu;
import velnerel.lib.CtrlTextBox;
import velnerel.lib.G;
import velnerel.lib.Gcanvas;
import velnerel.lib.LoadScript;
import velnerel.lib.MainViewT;
import velnerel.lib.Scene;
import velnerel.lib.Sound;
import velnerel.lib.Timer;
import velnerel.lib.Wipi_Ranking;

/**
 * Scene controls are added to ctrl and taken away with removeCtrl. The fields below hold the
 * controls of the screen that is open now, so each rebuild can remove them first.
 */
public class SceneGARAGE extends Scene {
	/**
	 * Static, so it is shared by both drawCarInfo overloads. Whichever overload draws first loads
	 * it, when slot 0 is still null.
	 */
	static Bitmap imgInfo[] = new Bitmap[6];
	
	// image
	Bitmap imgTune;
	/**
	 * img holds frames, badges and overlays, indexed by number. imgDress holds the four dress
	 * overlays that taxiDress loads.
	 */
	Bitmap img[]=new Bitmap[14],bg[]=new Bitmap[2],imgDress[]=new Bitmap[4];
	Bitmap imgLv;
	
	// data
	Timer timer[]=new Timer[2];
	/**
	 * The parts equipped in the six slots of the tuning grid, by slot. addPackageMenu refills it
	 * from var_.eqItem, and a purchase in the part list overwrites one slot.
	 */
	Part eqItem[] = new Part[6];
	/**
	 * eqPak holds the stat bonus now equipped for the open category. selPak holds the candidate
	 * shown in the preview. pak lists the packages of a non-part category.
	 */
	Package eqPak,selPak,pak[];
	/**
	 * selItem is the selected part, or a scratch record in the cash shop. cashItem is a copy of
	 * the cash row being bought; its speed field holds the row index.
	 */
	Part item[],selItem,cashItem;
	/**
	 * In the part list this is the global part type (category offset plus slot). In the cash shop
	 * it is the selected row index.
	 */
	int itemType;
	boolean bClose = false;
	/**
	 * Slots 0-2 hold the fuel, hull and boost refill prices, and slot 3 holds their sum.
	 */
	int reparePrice[] = new int[4];
	/**
	 * buyCashItem sets 1, and draw() moves the value on each frame until it falls back to 0.
	 */
	int nCashStat=0; // cash 유로 충전  : 0-대기 1-결제창 필요 2-결제중 10- 완료
	
	// ui
	CtrlMenu itemList,tune,upMenu;
	CtrlButton ctrlBuyButton;
	Ctrl text;
	LoadScript cashScript;
	
	/**
	 * subIdx is the slot picked in the tuning grid. packCtgIdx is the tuning category, where 3
	 * means single parts with no package list.
	 */
	int subIdx,packCtgIdx;
	/**
	 * Created only after a successful store charge to register it. draw() disconnects it and drops
	 * it once it ends or fails.
	 */
	Wipi_Ranking rank;

	/**
	 * Loads the images, adds the back button and top tabs, then loads the dress overlays so the
	 * first frame can draw them.
	 */
	SceneGARAGE(){
		m.cSequence=GARAGE;
		for(int i=0;i<img.length;i++){
		// Image 10 comes from another folder. Images 0 and 5 switch to the non-Korean folder when
		// def.bKr is false.
		if (i == 10) {
			img[i] = G.loadPng("img/ta/e2");
			} else if (i != 5 && i != 0) {
					img[i] = G.loadPng("img/grg/e" + i);
			} else {
				if (velnerel.lib.def.bKr) {
					img[i] = G.loadPng("img/grg/e" + i);
				} else {
					img[i] = G.loadPng("imgen/grg/e" + i);
				}
			}
		}
		imgLv= G.loadPng("img/ui/m11");
		bg[0]=G.loadImg("img/grg/bg.jpg");
		bg[1]=G.loadPng("img/grg/taxi");
		
		timer[0]=new Timer(5);
		
		Sound.playbg(1);
		
		// Back button in the top-right corner, 130 by 76 pixels.
		ctrl.add(new CtrlButton(MainViewT.w - 130, 0, 130, 76) {
			@Override
			public void init() {
			}
			@Override
			public void ctrlEvent(int state, int data) {
				if (state == 1) {
					// From the part list it goes to the package list of the same category, but
					// category 3 has no package list, so it goes to the category screen instead.
					// From the package list it also goes to the category screen. From repair, tune
					// or cash it leaves only the top tabs, and at the top level it leaves the
					// scene.
					if(nShot==5){
						if(packCtgIdx==3){
							clearTuneMenu();
							initTune();
						}else
							addPackageMenu(packCtgIdx);
					}else if(nShot==4){
						clearTuneMenu();
						initTune();
					}else if(nShot!=0){
						clearTuneMenu();
						addUpMenu();
					}else
						MainViewT.nextScene(MainViewT.preScene);
				}
			}
		});
		
		addUpMenu();
		
		taxiDress();
		Sound.playbg(2);		
	}
	
	/**
	 * Draws the stats panel with no preview. The acc/brake/grip bars use width (p-20)*116/200, so
	 * a stat of 20 draws nothing and 220 fills 116 px: acc 120 gives 58 px. Hull and fuel fill 121
	 * px at 2,000,000, and boost fills 121 px at 1,000,000.
	 */
	static void drawCarInfo(G g){
		if(imgInfo[0]==null)
			for(int i=0;i<imgInfo.length;i++)
				imgInfo[i]=G.loadPng("img/grg/u"+i);
		
		g.drawImage(imgInfo[0],MainViewT.w-8,100,8);
		var_.lvNum.drawNumber(g,var_.level,MainViewT.w-169,111,8);
		
		for(int i=0;i<3;i++)
		{
			int p=(i==0)?var_.acc:((i==1)?var_.brake:var_.grip);
			g.setClip(MainViewT.w-149,154+i*18,(p-20)*116/200,19);
			g.drawImage(imgInfo[1],MainViewT.w-149,154+i*18,0);
		}
		
		// Capacity bars, sized from the maxima.
		for(int i=0;i<3;i++)
		{
			int p=(i==0)?var_.maxHull*121/2000000:((i==1)?var_.maxFuel*121/2000000:var_.maxBoost*121/1000000);
			g.setClip(MainViewT.w-151,230+i*18,p,20);
			g.drawImage(imgInfo[3],MainViewT.w-151+p,230+i*18,8);
		}
		
		// Current-level bars, drawn over the capacity bars and clipped to the current value.
		for(int i=0;i<3;i++)
		{
			int p=(i==0)?var_.hull*121/2000000:((i==1)?var_.fuel*121/2000000:var_.boost*121/1000000);
			g.setClip(MainViewT.w-151,229+i*18,p,20);
			g.drawImage(imgInfo[2],MainViewT.w-151,230+i*18,0);
		}
		
		g.resetClip();
		
		var_.snum.drawNumber(g,var_.speed,MainViewT.w-58,120,8);
		
		var_.drawGold(g,MainViewT.w-212,294);		
	}
	/**
	 * Draws the same panel, but when part is non-null it previews the car with part in place of
	 * eqPak. In draw() the argument is selPak, so the panel is plain whenever nothing is selected.
	 */
	void drawCarInfo(G g,Part part){
		if(imgInfo[0]==null)
			for(int i=0;i<imgInfo.length;i++)
				imgInfo[i]=G.loadPng("img/grg/u"+i);
		
		g.drawImage(imgInfo[0],MainViewT.w-8,100,8);
		var_.lvNum.drawNumber(g,var_.level,MainViewT.w-169,111,8);
		
		for(int i=0;i<3;i++)
		{
			int p = 0,ps = 0,ps1=0;
			
			// ps1 strips the equipped bonus and ps adds the candidate's. For example, acc 120,
			// eqPak.acc 10 and part.acc 30 give ps 140.
			if (i == 0) {
				p = var_.acc;
				ps1=var_.acc;
				if(part!=null){
					if(eqPak!=null)
						ps1-=eqPak.acc;
					ps = ps1+part.acc;
				}
			} else if (i == 1) {
				p = var_.brake;
				ps1=var_.brake;
				if(part!=null){
					if(eqPak!=null)
						ps1-=eqPak.brake;
					ps = ps1+part.brake;
				}
			} else {
				p = var_.grip;
				ps1=var_.grip;
				if(part!=null){
					if(eqPak!=null)
						ps1-=eqPak.grip;
					ps = ps1+part.grip;
				}
			}
			if(part==null){
				g.setClip(MainViewT.w-149,154+i*18,(p-20)*116/200,19);
				g.drawImage(imgInfo[1],MainViewT.w-149,154+i*18,0);
			} else{
				// On a gain, the gain image is drawn out to the candidate value and the current
				// bar goes on top: with 140 against 120, the widths are 69 px and 58 px. On a
				// loss, the loss image covers the current value and the candidate bar goes on top.
				if(ps>p){
					g.setClip(MainViewT.w-149,154+i*18,(ps-20)*116/200,19);
					g.drawImage(imgInfo[4],MainViewT.w-149,154+i*18,0);
					
					g.setClip(MainViewT.w-149,154+i*18,(p-20)*116/200,19);
					g.drawImage(imgInfo[1],MainViewT.w-149,154+i*18,0);
				}else{
					g.setClip(MainViewT.w-149,154+i*18,(p-20)*116/200,19);
					g.drawImage(imgInfo[5],MainViewT.w-149,154+i*18,0);
					
					g.setClip(MainViewT.w-149,154+i*18,(ps-20)*116/200,19);
					g.drawImage(imgInfo[1],MainViewT.w-149,154+i*18,0);
				}
			}
		}
		
		for(int i=0;i<3;i++)
		{
			int p=0,ps=0;
			// Capacity is converted to the package's units, which are 10,000 per point (the buy
			// code multiplies by 10000). For example, maxHull 1,000,000 is 100 units. Take off
			// eqPak.hull 10 and add part.hull 30 to get 120, which draws 120*117/200 = 70 px.
			// Boost uses 100 units for a full 117 px bar.
			if(part!=null){
				if (i == 0)
					ps=var_.maxHull*200/2000000;
				else if (i == 1)
					ps=var_.maxFuel*200/2000000;
				else 
					ps=var_.maxBoost*100/1000000;
				if(eqPak!=null){
					if(i==0)
						ps-=eqPak.hull;
					else if(i==1)
						ps-=eqPak.fuel;
					else
						ps-=eqPak.nos;
				}
				if(i==0){
					p = (ps+part.hull)*117/200;
				} else if (i == 1) {
					p = (ps+part.fuel)*117/200;
				} else {
					p = (ps+part.nos)*117/100;
				}
			}else{
				if(i==0)
					p=var_.maxHull*117/2000000;
				else if(i==1)
					p=var_.maxFuel*117/2000000;
				else 
					p=var_.maxBoost*117/1000000;
			}
			g.setClip(MainViewT.w-151,230+i*18,p,20);
			g.drawImage(imgInfo[3],MainViewT.w-151+p,230+i*18,8);
		}
		
		for(int i=0;i<3;i++)
		{
			int p=(i==0)?var_.hull*117/2000000:((i==1)?var_.fuel*117/2000000:var_.boost*117/1000000);
			g.setClip(MainViewT.w-151,229+i*18,p,20);
			g.drawImage(imgInfo[2],MainViewT.w-151,230+i*18,0);
		}
		
		g.resetClip();
		
		// The speed number shows current plus candidate minus equipped.
		int p1 = var_.speed;
		if(part!=null)
		{
			p1 += part.speed;
			if(eqPak!=null)
				p1-=eqPak.speed;
		}
		var_.snum.drawNumber(g,p1,MainViewT.w-58,120,8);
		
		var_.drawGold(g,MainViewT.w-212,294);		
	}
	/**
	 * Opens the part list for tuning slot i of the current category. It requires that tune and
	 * eqPak already exist: the callers are grid taps, which check eqPak in selectPak, and the
	 * category-3 setup, which sets both first.
	 */
	void addItemMenu(int i)
	{
		if(itemList!=null)
			removeCtrl(itemList);
		
		nShot=5;
		subIdx=i;		
		// Categories 0-3 map slot i to part types i, i+6, i+11 and i+16. The var_.eqItem and
		// var_.buyItem tables store parts at type+3, because indices 0-2 hold the packages of
		// categories 0-2.
		if(packCtgIdx==0)
			itemType=i;
		else if(packCtgIdx==1)
			itemType=i+6;
		else if(packCtgIdx==2)
			itemType=i+11;
		else
			itemType=i+16;
		
		pak=null;
		
		// A scratch package that selectItem refills on each selection to hold the preview totals.
		selPak=new Package(3,0);
		
		item=new Part[Part.getItemTypeNum(itemType)];
		ctrl.add(itemList=new CtrlScrollMenu(0,MainViewT.h-131,MainViewT.w,131,item.length,false) {
			@Override
			public void init() {
				for(int i=0;i<item.length;i++)
				{
					item[i]=new Part(itemType,i);
					
					Bitmap btn[] = new Bitmap[2];
					Gcanvas g;

					btn[0] = Bitmap.createBitmap(173,119, Bitmap.Config.ARGB_8888);
					g = new Gcanvas(btn[0]);
					g.setFontSize(18);
					g.setFontColor(0xFFFFFFFF);
					g.drawImage(img[1],0,0,0);
					g.drawImage(item[i].icon,88,55,3);
					g.drawString(item[i].name, 88, 96, 3);

					// The equipped part gets the equipped mark. An unowned part shows its gold or
					// velnerel price, or its level requirement if the player is below it. An
					// owned, unequipped part shows no badge.
					if (var_.eqItem[itemType+3] == (i + 1)) {
						g.drawImage(img[5], 27, 35, 0);
					} else if (var_.buyItem[itemType+3][i] == 0) {
						if (item[i].level <= var_.level) {
							if (item[i].price > 0) {
								g.drawImage(img[3],27,60,0);
								var_.drawGold(g, item[i].price, 120,60);
							} else {
								g.drawImage(img[8],27,60,0);
								var_.drawGold(g, item[i].mPrice, 120,60);
							}
						}else{
							g.drawImage(img[7],86,50,3);
							var_.lvNum.drawNumber(g,item[i].level,90,60, 8);
							g.drawImage(imgLv,91,59,0);
						}
					}
					
					getButton(i).setBaseImage(btn[0]);
					
					g.setBuffer(btn[1] = Bitmap.createBitmap(173,119, Bitmap.Config.ARGB_4444));
					g.drawImage(img[2],0,0,0);
					
					g.drawImage(item[i].icon,88,55,3);
					g.drawString(item[i].name, 88, 96, 3);

					// Same badge rule as the base image; eqItem-1 == i is the same test as eqItem
					// == i+1.
					if (var_.eqItem[itemType+3]- 1 == i) {
						g.drawImage(img[5], 27, 35, 0);
					} else if (var_.buyItem[itemType+3][i] == 0) {
						if (item[i].level <= var_.level) {
							if (item[i].price > 0) {
								g.drawImage(img[3],27,60,0);
								var_.drawGold(g, item[i].price, 120,60);
							} else {
								g.drawImage(img[8],27,60,0);
								var_.drawGold(g, item[i].mPrice, 120,60);
							}
						}else{
							g.drawImage(img[7],86,50,3);
							var_.lvNum.drawNumber(g,item[i].level,90,60, 8);
							g.drawImage(imgLv,91,59,0);
						}
					}

					getButton(i).setFocusImage(btn[1]);					
				}
				alignButton();
			}
			@Override
			public void ctrlEvent(int state, int data) {
				if(state==1)
					selectItem(data);
			}
		});
		
		// Redraws the grid button of this slot so it shows the part now equipped, for example
		// after a purchase.
		Bitmap btn[] = new Bitmap[2];
		Gcanvas g;
		btn[0] = Bitmap.createBitmap(70,70, Bitmap.Config.ARGB_4444);
		g = new Gcanvas(btn[0]);
		if(eqItem[subIdx]!=null)
			g.drawImageScale(eqItem[subIdx].icon,35,35,0.6f,0.6f,3);
		tune.getButton(subIdx).setBaseImage(btn[0]);
		
		btn[1] = Bitmap.createBitmap(70,70, Bitmap.Config.ARGB_4444);
		g = new Gcanvas(btn[1]);
		
		g.drawImage(img[6],35,35, 3);
		if(eqItem[subIdx]!=null)
			g.drawImageScale(eqItem[subIdx].icon,35,35,0.6f,0.6f,3);
		tune.getButton(subIdx).setFocusImage(btn[1]);
		
		// Selects the equipped part when there is one, otherwise the first. selectItem needs the
		// list's selection to match, because its buy button reads itemList.select.
		if(var_.eqItem[itemType+3]>0)
		{
			itemList.setSelect(var_.eqItem[itemType+3]-1);
			selectItem(var_.eqItem[itemType+3]-1);
		}
		else
		{
			itemList.setSelect(0);
			selectItem(0);
		}
	}
	/**
	 * Replaces the category's content. Category 3 gets a six-slot grid of single parts and then
	 * the list for slot 0; the other categories get a package list.
	 */
	void addPackageMenu(int packType){
		packCtgIdx=packType;
		
		removeCtrl(itemList);
		removeCtrl(ctrlBuyButton);
		removeCtrl(tune);
		tune=null;
		
		nShot=4;
		// imgTune is the category background that draw() shows while the tuning grid exists.
		if (velnerel.lib.def.bKr) {
			imgTune = G.loadPng("img/grg/bg" + packType);
		} else {
			imgTune = G.loadPng("imgen/grg/bg" + packType);
		}

		// For single parts, eqPak is rebuilt from scratch as the sum of the six equipped parts
		// (types 16-21, stored at eqItem 19-24). selectItem then diffs against it.
		if (packType == 3) {
			eqPak = new Package(3, 0);
			
			for (int i = 0; i < 6; i++) {
				eqItem[i] = null;
				if (var_.eqItem[i + 19] > 0) {
					eqItem[i] = new Part(i + 16,var_.eqItem[i + 19] - 1);
				}
			}

			for (int i = 0; i < eqItem.length; i++) {
				if (eqItem[i] != null) {
					eqPak.speed += eqItem[i].speed;
					eqPak.acc += eqItem[i].acc;
					eqPak.grip += eqItem[i].grip;
					eqPak.brake += eqItem[i].brake;
					eqPak.hull += eqItem[i].hull;
					eqPak.fuel += eqItem[i].fuel;
					eqPak.nos += eqItem[i].nos;
					eqPak.img[i] = eqItem[i].icon;
				}
			}
			ctrl.add(tune=new CtrlMenu(29,107,282,194,3,2) {

				@Override
				public void init() {
					for(int i=0;i<6;i++)
					{		
						Bitmap btn[]=new Bitmap[2];
						Gcanvas g;
						
						btn[0]=Bitmap.createBitmap(70,70, Bitmap.Config.ARGB_4444);
						g = new Gcanvas(btn[0]);
						
						if(eqItem[i]!=null)
							g.drawImageScale(eqItem[i].icon,35,35,0.6f,0.6f,3);
						
						getButton(i).setBaseImage(btn[0]);
						
						btn[1]=Bitmap.createBitmap(70,70, Bitmap.Config.ARGB_4444);
						g = new Gcanvas(btn[1]);
						
						g.drawImage(img[6],35,35, 3);
						if(eqItem[i]!=null)
							g.drawImageScale(eqItem[i].icon,35,35,0.6f,0.6f,3);
						
						getButton(i).setFocusImage(btn[1]);
					}
					// packCtgIdx is 3 in this branch, so all six slots stay visible here.
					if (packCtgIdx == 1 || packCtgIdx == 2)
						getButton(5).bHide = true;
					alignButton();
				}
				@Override
				public void ctrlEvent(int event, int selIdx) {
					if(event==1)
						addItemMenu(selIdx);
				}
			});
			
			// Opens slot 0 at once, so nShot ends at 5 even though it was set to 4 above.
			tune.setSelect(0);
			addItemMenu(0);
			
			return;
		}
		
		pak=new Package[Package.getItemTypeNum(packType)];
		ctrl.add(itemList=new CtrlScrollMenu(0,MainViewT.h-131,MainViewT.w,131,pak.length,false) {
			@Override
			public void init() {
				for(int i=0;i<pak.length;i++)
				{
					// Each row gets a new Package, so stat sums added below start from that
					// package's own values.
					pak[i]=new Package(packCtgIdx,i);
					
					Bitmap btn[] = new Bitmap[2];
					Gcanvas g;

					btn[0] = Bitmap.createBitmap(173,119, Bitmap.Config.ARGB_4444);
					g = new Gcanvas(btn[0]);
					g.setFontSize(18);
					g.setFontColor(0xFFFFFFFF);
					g.drawImage(img[1],0,0,0);
					g.drawImageScale(pak[i].icon,88,50,0.5f,0.5f,3);
					g.drawString(pak[i].name, 88, 96, 3);

					if (var_.eqItem[packCtgIdx] == (i + 1)) {
						g.drawImage(img[5], 27, 35, 0);
					} else if (var_.buyItem[packCtgIdx][i] == 0) {
						if (pak[i].level <= var_.level) {
							if (pak[i].price > 0) {
								g.drawImage(img[3],27,60,0);
								var_.drawGold(g, pak[i].price, 120,60);
							} else {
								g.drawImage(img[8],27,60,0);
								var_.drawGold(g, pak[i].mPrice, 120,60);
							}
						}else{
							g.drawImage(img[7],86,50,3);
							var_.lvNum.drawNumber(g,pak[i].level,90,60, 8);
							g.drawImage(imgLv,91,59,0);
						}
					}
					
					getButton(i).setBaseImage(btn[0]);
					
					g.setBuffer(btn[1] = Bitmap.createBitmap(173,119, Bitmap.Config.ARGB_4444));
					g.drawImage(img[2],0,0,0);
					
					g.drawImageScale(pak[i].icon,88,50,0.5f,0.5f,3);
					g.drawString(pak[i].name, 88, 96, 3);

					if (var_.eqItem[packCtgIdx] - 1 == i) {
						g.drawImage(img[5], 27, 35, 0);
					} else if (var_.buyItem[packCtgIdx][i] == 0){
						if (pak[i].level <= var_.level) {
							if (pak[i].price > 0) {
								g.drawImage(img[3],27,60,0);
								var_.drawGold(g, pak[i].price, 120,60);
							} else {
								g.drawImage(img[8],27,60,0);
								var_.drawGold(g, pak[i].mPrice, 120,60);
							}
						}else{
							g.drawImage(img[7],86,50,3);
							var_.lvNum.drawNumber(g,pak[i].level,90,60, 8);
							g.drawImage(imgLv,91,59,0);
						}
					}
					
					getButton(i).setFocusImage(btn[1]);
					
					// A type-1 package also carries the parts equipped in its category. Their
					// stats are added to it and their icons fill its img slots, and eqItem is
					// refilled as a side effect, which selectItem later relies on. Category 0 uses
					// six slots (types 0-5, eqItem 3-8). Categories 1 and 2 use five slots (types
					// 6-10 at eqItem 9-13, and types 11-15 at eqItem 14-18), and slot 5 is
					// cleared.
					if(pak[i].type==1)
					{						
						switch(packCtgIdx)
						{
							case 0:
								for (int j = 0; j < 6; j++) {
									eqItem[j] = null;
									if (var_.eqItem[j + 3] > 0) {
										eqItem[j] = new Part(j,var_.eqItem[j + 3] - 1);
									}
								}
								break;
							case 1:
								for (int j = 0; j < 5; j++) {
									eqItem[j] = null;
									if (var_.eqItem[j + 9] > 0) {
										eqItem[j] = new Part(j+6,var_.eqItem[j + 9] - 1);
									}
								}
								eqItem[5]=null;
								break;
							case 2:
								for (int j = 0; j < 5; j++) {
									eqItem[j] = null;
									if (var_.eqItem[j + 14] > 0) {
										eqItem[j] = new Part(j+11,var_.eqItem[j + 14] - 1);
									}
								}
								eqItem[5]=null;
								break;
						}
						

						for (int j = 0; j < eqItem.length; j++) {
							if (eqItem[j] != null) {
								pak[i].speed += eqItem[j].speed;
								pak[i].acc += eqItem[j].acc;
								pak[i].grip += eqItem[j].grip;
								pak[i].brake += eqItem[j].brake;
								pak[i].hull += eqItem[j].hull;
								pak[i].fuel += eqItem[j].fuel;
								pak[i].nos += eqItem[j].nos;
								pak[i].img[j] = eqItem[j].icon;
							}
						}
					}
				}
				
				alignButton();
			}
			@Override
			public void ctrlEvent(int state, int data) {
				if(state==1)
					selectPak(data);
			}
		});
		
		// eqPak points at the list entry itself, not a copy, so selectPak can detect the equipped
		// package by identity. When nothing is equipped in the category, eqPak is not assigned
		// here.
		if(packCtgIdx<3)
		{
			if(var_.eqItem[packCtgIdx]>0)
			{
				eqPak=pak[var_.eqItem[packCtgIdx]-1];
				itemList.setSelect(var_.eqItem[packCtgIdx]-1);
				selectPak(var_.eqItem[packCtgIdx]-1);
			}
			else
				selectPak(0);
		}
	}
	
	/**
	 * Rebuilds the three top tabs: repair, tune and cash.
	 */
	void addUpMenu(){
		removeCtrl(upMenu);
		ctrl.add(upMenu=new CtrlMenu(172,0,456,71,3,1) {
			@Override
			public void init() {
				bLock=true;
				for(int i=0;i<3;i++){
					if (velnerel.lib.def.bKr) {
						getButton(i).setFocusImage("img/grg/ub" + i + ".png");
					} else {
						getButton(i).setFocusImage("imgen/grg/ub" + i + ".png");
					}
				}
				
				alignButton();
			}
			@Override
			public void ctrlEvent(int state, int data) {
				if(state!=1)
					return;
				// Each tab rebuilds only when its screen is not open. The tune tab does nothing on
				// the package or part list (nShot 4 or 5), so the back button is the way out of
				// those.
				if(data==0){
					if(nShot!=1){					
						initRepare();
						nShot=1;
					}
				}
				else if(data==1){
					if(nShot<4){
						clearTuneMenu();
						initTune();
						nShot=2;
					}
				}
				else if(data==2){
					if(nShot!=3){
						initCashMenu();
						nShot=3;
					}
				}
			}
		});
	}
	
	/**
	 * Rebuilds the repair list with freshly computed prices. Each successful repair calls this
	 * again, so the repaired entry then shows 0.
	 */
	void initRepare(){
		clearTuneMenu();
		
		nShot=1;
		ctrl.add(itemList = new CtrlMenu(20,MainViewT.h-131,MainViewT.w-30,131,4,1) {
			@Override
			public void init() {
				// Integer division drops fractions, so a fuel gap below 1000 costs nothing. Hull
				// costs more at higher levels: a 400,000 gap at level 1 costs 400,000*10/10000 =
				// 400 gold.
				reparePrice[0]=(var_.maxFuel-var_.fuel)/1000;
				reparePrice[1]=(var_.maxHull-var_.hull)*(var_.level+9)/10000;
				reparePrice[2]=(var_.maxBoost-var_.boost)/1000;
				reparePrice[3]=reparePrice[0]+reparePrice[1]+reparePrice[2];
				
				for(int i=0;i<4;i++)
				{		
					Bitmap btn[]=new Bitmap[2],image;
					Gcanvas g;
					
					btn[0]=Bitmap.createBitmap(173,119, Bitmap.Config.ARGB_4444);
					g = new Gcanvas(btn[0]);
					
					if (velnerel.lib.def.bKr) {
						image = G.loadPng("img/grg/i" + i);
					} else {
						image = G.loadPng("imgen/grg/i" + i);
					}
					
					g.drawImage(img[1],0,0,0);
					g.drawImage(img[3],27,90,0);
					g.drawImage(image,88,55,3);
					
					var_.drawGold(g,reparePrice[i],120,90);
					
					getButton(i).setBaseImage(btn[0]);
					
					g.setBuffer(btn[1]=Bitmap.createBitmap(173,119, Bitmap.Config.ARGB_4444));
					g.drawImage(img[2],0,0,0);
					g.drawImage(img[3],27,90,0);
					g.drawImage(image,88,55,3);
					
					var_.drawGold(g,reparePrice[i],120,90);
					
					getButton(i).setFocusImage(btn[1]);
				}
				
				alignButton();
			}
			@Override
			public void ctrlEvent(int state, int data) {
				if(state==1)
					switch(data)
					{
						case 0:
							// The price must be strictly below the gold held. With gold equal to
							// the price, the not-enough-gold popup shows instead.
							if(reparePrice[0]<var_.getGold())
							{
								var_.addGold(-reparePrice[0]);
								var_.fuel=var_.maxFuel;
								
								var_.saveCar();
								var_.saveUserData();
								
								initRepare();
							}
							else
								ctrl.add(new CtrlPopup(CtrlPopup.OK,G.getString(R.string.var10)){});
							break;
						case 1:
							if(reparePrice[1]<var_.getGold())
							{
								var_.addGold(-reparePrice[1]);
								var_.hull=var_.maxHull;
								
								var_.saveCar();
								var_.saveUserData();
								
								initRepare();
							}
							else
								ctrl.add(new CtrlPopup(CtrlPopup.OK,G.getString(R.string.var10)){});
							break;
						case 2:
							if(reparePrice[2]<var_.getGold())
							{
								var_.addGold(-reparePrice[2]);
								var_.boost=var_.maxBoost;
								
								var_.saveCar();
								var_.saveUserData();
								initRepare();
							}
							else
								ctrl.add(new CtrlPopup(CtrlPopup.OK,G.getString(R.string.var10)){});
							break;
						case 3:
							if(reparePrice[3]<var_.getGold())//need Money
							{
								var_.addGold(-reparePrice[3]);
								var_.hull=var_.maxHull;
								var_.fuel=var_.maxFuel;
								var_.boost=var_.maxBoost;
								
								var_.saveCar();
								var_.saveUserData();
								initRepare();
							}
							else
								ctrl.add(new CtrlPopup(CtrlPopup.OK,G.getString(R.string.var10)){});
							break;
					}
			}
		});
	}
	/**
	 * Shows the four tuning categories; tapping one opens addPackageMenu with its index.
	 */
	void initTune(){
		if(itemList!=null)
			removeCtrl(itemList);
		nShot=2;
		
		ctrl.add(itemList = new CtrlMenu(20,MainViewT.h-131,MainViewT.w-30,131,4,1) {
			@Override
			public void init() {
				for(int i=0;i<4;i++)
				{		
					String path="";
					if(i==0)
						path="img/grg/item/e0";
					else if(i==1)
						path="img/grg/item/u0";
					else if(i==2)
						path="img/grg/item/d0";
					else
						path="img/grg/item/c0";
					
					String name = G.mC.getString(R.string.tune0+i);
					Bitmap image = G.loadPng(path);
					
					Bitmap btn[]=new Bitmap[2];
					Gcanvas g;
					
					btn[0]= Bitmap.createBitmap(173, 119, Bitmap.Config.ARGB_4444);
					g = new Gcanvas(btn[0]);
					g.setFontColor(0xFFFFFFFF);
					g.setFontSize(18);
					g.drawImage(img[1],0,0,0);
					// The first three buttons are drawn at half scale with an extra overlay from
					// img[11+i]; the fourth is drawn at full size without one.
					if(i<3){
						g.drawImageScale(image,88,55,0.5f,0.5f,3);
						g.drawImage(img[11+i],9,9,0);
					}else
						g.drawImage(image,88,55,3);
					g.drawString(name,88,98,3);
					
					getButton(i).setBaseImage(btn[0]);
					
					g.setBuffer(btn[1]=Bitmap.createBitmap(173,119, Bitmap.Config.ARGB_4444));
					g.drawImage(img[2],0,0,0);
					if(i<3){
						g.drawImageScale(image,88,55,0.5f,0.5f,3);
						g.drawImage(img[11+i],9,9,0);
					}else
						g.drawImage(image,88,55,3);
					g.drawString(name,88,98,3);
					
					getButton(i).setFocusImage(btn[1]);
				}
				
				alignButton();
			}
			@Override
			public void ctrlEvent(int state, int data) {
				if(state==1)
					addPackageMenu(data);
			}
		});
		
	}

	/**
	 * Builds the cash-shop list from the rows of the "cash" script. selItem serves only as scratch
	 * space while each row's button is drawn.
	 */
	void initCashMenu(){
		clearTuneMenu();
		nShot=3;
		
		cashScript=new LoadScript("cash");
		
		ctrl.add(itemList=new CtrlScrollMenu(0,MainViewT.h-131,MainViewT.w,131,cashScript.length,false) {
			@Override
			public void init() {				
				if(selItem==null)
					selItem=new Part();
				
				Bitmap btn[];
				btn= new Bitmap[2];
				Gcanvas g;

				for(int i=0;i<cashScript.length;i++)
				{					
					// Each row holds a name, an image name under img/grg/item, two prices, a
					// description, and the two values that buyCashItem grants.
					cashScript.goOffset(i);
					
					btn[0] = Bitmap.createBitmap(173,119, Bitmap.Config.ARGB_4444);
					g = new Gcanvas(btn[0]);
					
					selItem.name = cashScript.getVString();
					g.setFontSize(18);
					g.setFontColor(0x0);
					
					String str = "img/grg/item/"+cashScript.getVString();
					
					Bitmap image = G.loadPng(str);
					selItem.price=cashScript.getInt();
					selItem.mPrice=cashScript.getInt();
					selItem.text=cashScript.getVString();
					selItem.acc=cashScript.getInt();
					selItem.brake=cashScript.getInt();
					
					g.drawImage(img[1], 0,0, 0);
					g.drawImage(image, 88,55, 3);
					
					// The name is drawn twice, first in black 2 px down and right, then in white,
					// giving it a shadow.
					g.drawString(selItem.name, 86,92, 3);
					
					g.setFontColor(0xFFFFFFFF);
					g.drawString(selItem.name, 84,90, 3);

					if (selItem.price > 0) {
						g.drawImage(img[8],27,60,0);
						var_.drawGold(g, selItem.price, 120,60);
					} else {
						g.drawImage(img[9],27,60,0);
						if (velnerel.lib.def.bKr) {
							var_.drawGold(g, selItem.mPrice, 120,60);
							g.drawString("원",120,60, 0);
						}else
							g.drawString(""+(selItem.mPrice/100)+"."+(selItem.mPrice%100)+G.mC.getString(R.string.value),140,60, 8);
					}
						
					getButton(i).setBaseImage(btn[0]);
					
					g.setBuffer(btn[1]=Bitmap.createBitmap(173,119, Bitmap.Config.ARGB_4444));
					g.drawImage(img[2],0,0, 0);
					
					g.drawImage(image, 88,55, 3);
					g.setFontColor(0x0);
					g.drawString(selItem.name, 86,92, 3);
					g.setFontColor(0xFFFFFFFF);
					g.drawString(selItem.name, 84,90, 3);

					if (selItem.price > 0) {
						g.drawImage(img[8],27,60,0);
						var_.drawGold(g, selItem.price, 120,60);
					} else {
						g.drawImage(img[9],27,60,0);
						if (velnerel.lib.def.bKr) {
							var_.drawGold(g, selItem.mPrice, 120,60);
							g.drawString("원",120,60, 0);
						} else
							g.drawString(""+(selItem.mPrice/100)+"."+(selItem.mPrice%100)+G.mC.getString(R.string.value),140,60, 8);
					}
					
					getButton(i).setFocusImage(btn[1]);
				}
				
				alignButton();
			}
			@Override
			public void ctrlEvent(int event, int selIdx) {
				if(event==1)
					setCashMenu(selIdx);
			}
		});
		// setCashMenu opens the script again for each selection.
		cashScript.close();
		itemList.setSelect(0);
		setCashMenu(0);
	}	
	
	/**
	 * Loads cash row idx into selItem and shows its description and buy button. itemType keeps the
	 * row index for the purchase.
	 */
	void setCashMenu(int idx)
	{
		itemType = idx;
		
		removeCtrl(text);
		removeCtrl(ctrlBuyButton);
		
		cashScript=new LoadScript("cash");
		cashScript.goOffset(idx);
		
		selItem.name=cashScript.getVString();
		// Skips the image name.
		cashScript.getVString();

		selItem.mPrice=cashScript.getInt();
		selItem.price=cashScript.getInt();
		selItem.text=cashScript.getVString();
		selItem.acc=cashScript.getInt();
		selItem.brake=cashScript.getInt();
		
		ctrl.add(ctrlBuyButton=new CtrlButton() {
			
			@Override
			public void init() {
				setPos(480,306);
				
				setBaseImage("img/grg/buy.png");
				setFocusImage("img/grg/buy1.png");
			}
			@Override
			public void ctrlEvent(int state, int data) {
				if(state==1)
					buyCashItem();
			}
		});
		
		ctrl.add(text=new CtrlTextBox(333,114, 226,144, selItem.text));
	}
	/**
	 * The row is copied into cashItem because setCashMenu overwrites selItem while a store
	 * purchase may still be pending. The row index goes into the speed field, which later selects
	 * the billing price, the product id and the menu to rebuild.
	 */
	void buyCashItem(){		
		cashItem=new Part();
		cashItem.mPrice=selItem.mPrice;
		cashItem.name=selItem.name;
		cashItem.price=selItem.price;
		cashItem.text=selItem.text;
		cashItem.acc=selItem.acc;
		cashItem.brake=selItem.brake;
		cashItem.speed=itemType;
		
		// Items with mPrice are paid in velnerel at once. All others start store billing through
		// nCashStat, continued in draw().
		if(cashItem.mPrice>0){
			if(var_.getVelnerel()>=cashItem.mPrice){
				var_.addVelnerel(-cashItem.mPrice);
			
				// Negative acc marks a timed item: acc -1 is item 0, and brake is the duration.
				// Otherwise acc is gold and brake is velnerel granted.
				if(cashItem.acc<0)
					var_.setItemTime(-(cashItem.acc+1),cashItem.brake);
				else{
					var_.addGold(cashItem.acc);
					var_.addVelnerel(cashItem.brake);
				}
				
				Sound.play(13, false);
				var_.saveUserData();
				
				setCashMenu(cashItem.speed);
				
				cashItem=null;
			}else{
				// Rebuilds the menu before the popup is added, so the popup sits above the new
				// controls.
				setCashMenu(cashItem.speed);
				ctrl.add(new CtrlPopup(CtrlPopup.OK,G.getString(R.string.var10)){});
			}
		}else{
			// draw() starts billing on the next frame.
			nCashStat=1;
		}
	}
	
	/**
	 * Removes the open screen's controls, returns to nShot 0 and clears the preview state, so
	 * draw() shows plain stats until a new screen sets them.
	 */
	void clearTuneMenu(){
		removeCtrl(itemList);
		removeCtrl(tune);
		removeCtrl(ctrlBuyButton);
		removeCtrl(text);
		
		nShot=0;
		
		eqPak=null;
		selPak=null;
		pak=null;
		item=null;
	}
	@Override
	public void touch(int type, int x, int y) {
	}

	@Override
	public void close() {
		G.recycle(img);
		G.recycle(bg);		
		G.recycle(imgDress);
		imgLv.recycle();
		
		removeCtrl(itemList);
		removeCtrl(tune);
		removeCtrl(ctrlBuyButton);
		removeCtrl(text);
		
	}

	/**
	 * Paints the background, the taxi with its dress overlays, and the stats panel, then the panel
	 * for the open screen. After that it advances the billing state and the ranking connection.
	 */
	@Override
	public void draw(G g) {
		g.drawImage(bg[0],0,0,0);
		int x=MainViewT.hw-100,y=MainViewT.hh-125;
		g.drawImage(bg[1],x,y,0);
		// Each of the four dress slots has a fixed offset from the taxi's top-left corner.
		for(int i=0;i<4;i++)
			if(imgDress[i]!=null)
			{
				if(i==0)
					g.drawImage(imgDress[i],x+49,y+81,0);
				else if(i==1)
					g.drawImage(imgDress[i],x+189,y+35,0);
				else if(i==2)
					g.drawImage(imgDress[i],x+20,y+132,0);
				else
					g.drawImage(imgDress[i],x+183,y+129,0);
			}
		g.drawImage(img[0],0,0,0);
		
		drawCarInfo(g,selPak);
		
		// The package and part screens show the category background while the tuning grid exists;
		// otherwise they show the selected package's icon.
		if(nShot>3){
			g.drawImage(img[4], 10, 100, 0);
			
			if(tune!=null)
				g.drawImage(imgTune, 169,223, 3);
			else if(selPak!=null)
				g.drawImage(selPak.icon, 169,223, 3);
		}else if(nShot==3){
			g.drawImage(img[4],10,100,0);

			g.setFontSize(22);
			g.drawString(G.getString(R.string.cash), 150,120, 3);
			
			g.setFontColor(0xFFFFFFFF);
			g.setFontSize(18);

			// Minutes since the epoch. var_.cashItem holds each timed item's end in the same unit,
			// with 0 meaning inactive.
			long currentUTC = System.currentTimeMillis()/1000/60;
			int leftMins;
			
			for(int i=0;i<4;i++)
			{
				if(var_.cashItem[i]==0)
					g.setFontColor(0xFF999999);
				else
				{
					// While timed item 2 is active, fuel is refilled on every frame of this
					// screen; item 1 does the same for hull.
					if(i==2)
						var_.fuel=var_.maxFuel;
					else if(i==1)
						var_.hull=var_.maxHull;
					
					g.setFontColor(0xFFFFFFFF);
				}
				
				g.drawString(G.getString(R.string.cash0+i),20,150+i*30,0);
				
				if(var_.cashItem[i]>0)
				{
					// The remaining time shows in days above 1440 minutes, in hours above 60, and
					// otherwise in minutes. For example, 3000 shows as 2 days, 90 as 1 hour, and
					// 45 as 45 minutes.
					leftMins=(int)(var_.cashItem[i]-currentUTC);
					if (leftMins > 60*24)
						g.drawString(""+(leftMins/1440) + G.getString(R.string.leftday), 140,150+ i*30, 0);
					else if (leftMins > 60)
						g.drawString(""+(leftMins/60) + G.getString(R.string.lefthour), 140,150+ i*30, 0);
					else
						g.drawString(""+ leftMins + G.getString(R.string.leftmin), 140,150+ i*30, 0);
				}
			}			
		}
		
		if(nCashStat>0)
		{
			// State 1 sends the row index to MarketBilling. State 2 polls until the charge is
			// done: on success it registers the purchase with the user id, the row's product id
			// and price, then moves to 10; on failure it returns to 0. State 10 grants the item
			// the same way the velnerel path does.
			if(nCashStat==1)
			{
				MarketBilling.setPrice(cashItem.speed);
				nCashStat=2;
			}
			else if(nCashStat==2)
			{
				if(MarketBilling.isDone()){
					if(MarketBilling.checkCharge())
					{
						rank=new Wipi_Ranking();
						rank.cashReg(var_.id,MarketBilling.PID[cashItem.speed],cashItem.price);
						
						nCashStat=10;
					}
					else
						nCashStat=0;
				}
			}
			else if(nCashStat==10)
			{
				nCashStat=0;
				
				if(cashItem.acc<0)
					var_.setItemTime(-(cashItem.acc+1),cashItem.brake);
				else
				{
					var_.addGold(cashItem.acc);
					var_.addVelnerel(cashItem.brake);
				}
				
				Sound.play(13, false);
				var_.saveUserData();
				
				setCashMenu(cashItem.speed);
				
				cashItem=null;
			}
		}
		else if(rank!=null){
			switch(rank.fState){
				case Wipi_Ranking.STATE_ERROR:
				case Wipi_Ranking.STATE_END_OF_DATA:
					rank.disconnect();
					rank=null;
					break;
			}
		}
	}
	/**
	 * Builds the preview as the equipped sum minus the slot's current part plus the candidate. For
	 * example, eqPak.acc 25 with slot part acc 10 and candidate acc 15 gives selPak.acc 30.
	 */
	void selectItem(int i){
		selPak.speed=eqPak.speed;
		selPak.acc=eqPak.acc;
		selPak.grip=eqPak.grip;
		selPak.brake=eqPak.brake;
		selPak.hull=eqPak.hull;
		selPak.fuel=eqPak.fuel;
		selPak.nos=eqPak.nos;
		
		selItem=item[i];

		removeCtrl(text);
		removeCtrl(ctrlBuyButton);

		ctrl.add(text=new CtrlTextBox(333,114, 226,144, selItem.text));
		
		if(eqItem[subIdx]!=null)
		{
			selPak.speed-=eqItem[subIdx].speed;
			selPak.acc-=eqItem[subIdx].acc;
			selPak.grip-=eqItem[subIdx].grip;
			selPak.brake-=eqItem[subIdx].brake;
			selPak.hull-=eqItem[subIdx].hull;
			selPak.fuel-=eqItem[subIdx].fuel;
			selPak.nos-=eqItem[subIdx].nos;
		}
		
		selPak.speed+=selItem.speed;
		selPak.acc+=selItem.acc;
		selPak.grip+=selItem.grip;
		selPak.brake+=selItem.brake;
		selPak.hull+=selItem.hull;
		selPak.fuel+=selItem.fuel;
		selPak.nos+=selItem.nos;
		
		ctrl.add(ctrlBuyButton=new CtrlButton() {
			
			@Override
			public void init() {
				setPos(480,306);
				
				// The button reads buy for unowned parts and set for owned ones, according to the
				// list's current selection.
				if(var_.buyItem[itemType+3][itemList.select]==0){
					setBaseImage("img/grg/buy.png");
					setFocusImage("img/grg/buy1.png");
				}
				
				else
				{
					setBaseImage("img/grg/set.png");
					setFocusImage("img/grg/set1.png");
				}
			}
			@Override
			public void ctrlEvent(int state, int data) {
				if(state==1)
				{
					if(selItem.level>var_.level)
						ctrl.add(new CtrlPopup(CtrlPopup.OK,G.getString(R.string.var5)){});
					else if (isBuyable(selItem)) {
						// Owned parts are only re-equipped. Unowned ones are paid in gold when
						// they have a gold price, otherwise in velnerel, and marked as owned.
						eqItem[subIdx] = new Part(itemType,itemList.select);
						if(var_.buyItem[itemType+3][itemList.select]==0){
							if (selItem.price > 0)
								var_.addGold(-selItem.price);
							else
								var_.addVelnerel(-selItem.mPrice);
							
							var_.buyItem[itemType+3][itemList.select]=1;
						}
						var_.eqItem[itemType+3]=(byte) (itemList.select+1);

						// Only the difference from the old baseline is applied. Capacities are in
						// units of 10,000, so selPak.hull 12 against eqPak.hull 10 raises maxHull
						// by 20,000.
						var_.speed+=(selPak.speed-eqPak.speed);
						var_.acc+=(selPak.acc-eqPak.acc);
						var_.grip+=(selPak.grip-eqPak.grip);
						var_.brake+=(selPak.brake-eqPak.brake);
						var_.maxHull+=(selPak.hull-eqPak.hull)*10000;
						var_.maxFuel+=(selPak.fuel-eqPak.fuel)*10000;
						var_.maxBoost+=(selPak.nos-eqPak.nos)*10000;
						
						
						// Current values are capped at the new maxima, so a part with less
						// capacity cannot leave more hull, fuel or boost than the car can hold.
						if(var_.hull>var_.maxHull)
							var_.hull=var_.maxHull;
						if(var_.fuel>var_.maxFuel)
							var_.fuel=var_.maxFuel;
						if(var_.boost>var_.maxBoost)
							var_.boost=var_.maxBoost;
						
						// The new totals become the baseline for the next preview diff.
						eqPak.speed=selPak.speed;
						eqPak.acc=selPak.acc;
						eqPak.grip=selPak.grip;
						eqPak.brake=selPak.brake;
						eqPak.fuel=selPak.fuel;
						eqPak.hull=selPak.hull;
						eqPak.nos=selPak.nos;
						
						// Dress slots 0-3 read eqItem 20-23, which are single-part slots 1-4, so a
						// part change can change the overlays.
						taxiDress();
						
						var_.saveCar();
						var_.saveUserData();
						
						MainView.cq.checkClear(3,itemType+3,itemList.select);
						
						// Rebuilding the list updates the badges, the grid icon and the preview.
						addItemMenu(subIdx);
					}
					else
						ctrl.add(new CtrlPopup(CtrlPopup.OK,G.getString(R.string.var10)){});
				}
			}
		});
	}
	
	/**
	 * An item counts as buyable when it is owned, or when its gold or velnerel price is positive
	 * and affordable.
	 */
	boolean isBuyable(Part item) {
		// The part list checks the part ownership table at itemType+3. Every other screen checks
		// the package table at packCtgIdx.
		if (nShot == 5)
			return (var_.buyItem[itemType + 3][itemList.select] != 0 || (item.price > 0 && item.price <= var_.getGold()) || (item.mPrice > 0 && item.mPrice <= var_.getVelnerel()));
		return (var_.buyItem[packCtgIdx][itemList.select] != 0 || (item.price > 0 && item.price <= var_.getGold()) || (item.mPrice > 0 && item.mPrice <= var_.getVelnerel()));
	}
	
	/**
	 * Selects package i for the preview. For a type-1 package it shows a grid of that package's
	 * part icons, and it builds a buy-or-set button.
	 */
	void selectPak(int i){
		selPak=pak[i];

		removeCtrl(text);
		removeCtrl(ctrlBuyButton);
		
		ctrl.add(text=new CtrlTextBox(333,114, 226,144, selPak.text));
		
		removeCtrl(tune);
		tune=null;
		if(selPak.type==1)
		{
			ctrl.add(tune=new CtrlMenu(29,107,282,194,3,2) {
				@Override
				public void init() {
					for(int i=0;i<6;i++)
					{		
						Bitmap btn[];
						Gcanvas g;
						
						btn=new Bitmap[2];
						
						btn[0]=Bitmap.createBitmap(70,70, Bitmap.Config.ARGB_4444);
						g = new Gcanvas(btn[0]);
						
						if(selPak.img[i]!=null)
							g.drawImageScale(selPak.img[i],35,35,0.6f,0.6f,3);
						
						getButton(i).setBaseImage(btn[0]);
						
						btn[1]=Bitmap.createBitmap(70,70, Bitmap.Config.ARGB_4444);
						g = new Gcanvas(btn[1]);
						
						g.drawImage(img[6],35,35, 3);
						if(selPak.img[i]!=null)
							g.drawImageScale(selPak.img[i],35, 35,0.6f,0.6f,3);
						
						getButton(i).setFocusImage(btn[1]);
					}

					if (packCtgIdx == 1 || packCtgIdx == 2)
						getButton(5).bHide = true;

					alignButton();
				}
				@Override
				public void ctrlEvent(int state, int data) {
					// Slots can be opened only when the equipped package is type 1; otherwise a
					// popup shows.
					if(state==1)
						if(eqPak!=null&&eqPak.type==1)
							addItemMenu(data);
						else
							ctrl.add(new CtrlPopup(CtrlPopup.OK,G.getString(R.string.var0)){});
				}
			});
		}
		
		ctrl.add(ctrlBuyButton=new CtrlButton() {
			
			@Override
			public void init() {
				setPos(480,306);
				
				if(var_.buyItem[packCtgIdx][itemList.select]==0){
					setBaseImage("img/grg/buy.png");
					setFocusImage("img/grg/buy1.png");
				}
				
				else
				{
					setBaseImage("img/grg/set.png");
					setFocusImage("img/grg/set1.png");
				}
			}
			@Override
			public void ctrlEvent(int state, int data) {
				if(state==1)
				{
					// Choosing the package that is already equipped does nothing.
					if(eqPak==selPak);
					else if(selPak.level>var_.level)
						ctrl.add(new CtrlPopup(CtrlPopup.OK,G.getString(R.string.var5)){});
					else if (isBuyable(selPak)) {
						if(var_.buyItem[packCtgIdx][itemList.select]==0){
							if (selPak.price > 0)
								var_.addGold(-selPak.price);
							else
								var_.addVelnerel(-selPak.mPrice);
							
							var_.buyItem[packCtgIdx][itemList.select]=1;
						}
						var_.eqItem[packCtgIdx]=(byte) (itemList.select+1);
						
						// The old package's whole bonus is removed and the new one's added. For
						// type-1 packages these sums include the category's equipped parts, as
						// addPackageMenu built them.
						if(eqPak!=null)
						{						
							var_.speed-=eqPak.speed;
							var_.acc-=eqPak.acc;
							var_.grip-=eqPak.grip;
							var_.brake-=eqPak.brake;
							var_.maxHull-=eqPak.hull*10000;
							var_.maxFuel-=eqPak.fuel*10000;
							var_.maxBoost-=eqPak.nos*10000;
						}
						
						var_.speed+=selPak.speed;
						var_.acc+=selPak.acc;
						var_.grip+=selPak.grip;
						var_.brake+=selPak.brake;
						var_.maxHull+=selPak.hull*10000;
						var_.maxFuel+=selPak.fuel*10000;
						var_.maxBoost+=selPak.nos*10000;
						
						if(var_.hull>var_.maxHull)
							var_.hull=var_.maxHull;
						if(var_.fuel>var_.maxFuel)
							var_.fuel=var_.maxFuel;
						if(var_.boost>var_.maxBoost)
							var_.boost=var_.maxBoost;
						
						var_.saveCar();
						var_.saveUserData();
						
						// Rebuilding the list makes the new package eqPak and updates the badges.
						addPackageMenu(packCtgIdx);
						
						MainView.cq.checkClear(3,packCtgIdx,itemList.select);
					}
					else
						ctrl.add(new CtrlPopup(CtrlPopup.OK,G.getString(R.string.var10)){});
				}
			}
		});
	}
	
	/**
	 * Loads each dress overlay from single-part slot i+1 (eqItem 20-23), as image p<slot>_<part
	 * index>. Empty slots are set to null, so draw() skips them.
	 */
	void taxiDress()
	{
		for(int i=0;i<4;i++)
		{
			if(var_.eqItem[i+20]>0)
				imgDress[i]=G.loadPng("img/grg/p"+i+"_"+(var_.eqItem[i+20]-1));
			else
				imgDress[i]=null;
		}
	}
}
