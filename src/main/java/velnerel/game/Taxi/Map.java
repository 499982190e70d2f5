/*
 * Loads a two-layer tile map from the assets named after the static trackName and renders it
 * around a focus point, along with objects, effects, items and a minimap. It also rewrites and
 * restores blocks of cells, and scores drifts for myCar. Each cell packs base type, image indices
 * and an object index into one int, and the accessors unpack it. trackName and bmpWM must be set
 * before construction. drawTile computes the visible range sx..ey that drawUpTile and drawObjTile
 * reuse, so it has to run first in each frame. setFocus moves fx,fy, which every draw method
 * subtracts.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import velnerel.lib.G;
import velnerel.lib.Gcanvas;
import velnerel.lib.Image;
import velnerel.lib.LoadScript;
import velnerel.lib.MMR;
import velnerel.lib.MathEx;
import velnerel.lib.Num;
import velnerel.lib.POS;
import velnerel.lib.Sound;
import velnerel.lib.Timer;

public abstract class Map extends POS {
	
// Layer mapping (int - 4 bytes each)
// -------
// 000000FF		- Base tile type
// 0000FF00		- Background image index
// 00FF0000		- Foreground image index
// FF000000		- Object image index
// -------
//
	//game type
	static final int TUTOR=3;
	static final int T_RACE=4;
	static final int T_DRIFT=5;
	
	static int gameType;
	
	// map img index by type
	static final int TRANS=2;
	static final int STREET=2;
	static final int DRIFT=1;
	static final int TIMEATTACK=0;
	
	static String trackName;
	static final int CLEAR=3;
	static final int FAIL=4;
	static final int COIN=6;
	static final int READY=1;
	static final int RUN=0;
	
	/**
	 * SIZE is a tile's edge in pixels, and world coordinates are pixels times SEG, so SIZESEG is
	 * one tile in world units (50*1000 = 50000).
	 */
	static int SIZE=50;
	static int SEG=1000;
	static int SIZESEG=SIZE*SEG;
	
	Num number;
	
	static Bitmap bmpWM;
	
	VeTaxi myCar;
	
	static int OBJNUM=40;
	Image[][] tileImg;
	int objOft=0;
	int cDest;
	POS[] destPos;
	/**
	 * sx..ex and sy..ey are the tile columns and rows that drawTile last found visible, and fx,fy
	 * is the focus point in pixels.
	 */
	int sx, sy, ex, ey, fx, fy;
	public int itv;
	ScenePLAY sp;
	int state;
	
	Image imgSig[];
	
	//General item
	Image shadow;
	Image itemImg[];
	
	//============================ DRIFT ==============================
	int driftPt;
	int driftCnt;
	boolean cDrft;
	int driftLen;
	int roadSize;//road tiles counted while drawing
	int mapView=0;
	//=========================== RACE ===============================
	Timer tDftCnt;
	MMR hit[];
	
	// tile layers: 0 base, 1 upper
	int[][][] maparray;
	
	
	/**
	 * Converts a world coordinate to a screen x. For example, px=120000, fx=100 and hw=240 give
	 * 120-100+240 = 260.
	 */
	int getDrawXPos(int px){
		return px/SEG-fx+MainView.hw;
	}
	int getDrawYPos(int py){
		return py/SEG-fy+MainView.hh;
	}
	
	// event map(block,alot)
	int eventDest[][]=new int[1][2];
	
	ArrayList<Effect> pev;//down
	ArrayList<Effect> rev;//up
	EffMMR tempMmr;
	/**
	 * posDft.x==0 means no drift segment is being tracked, and drawDrift and resetDrift rely on
	 * that sentinel.
	 */
	POS posDft;//last stop point 
	public POS tempPos;
	POS popPos;
// =================== preset interfaces ============================
	abstract void pause();
	abstract void resume();
	abstract void addItem(POS pos,int itemCode);
	abstract void draw(G g);
	Vector<Item> itemv;
	Item tempItem;
	Image tempBitmap;
	
	abstract void initMap();

	int[] objIdx=new int[OBJNUM];
	
	int[] bonusPrice=new int[3];
	int[] bonusState=new int[3];
	
	boolean bPause=false;
	/**
	 * Both map files use the same format: width in bytes 0-1 and height in bytes 4-5, each
	 * little-endian, then 4 little-endian bytes per cell row by row from offset 8. A failure
	 * leaves that layer null, which drawUpTile checks for layer 1.
	 */
	public Map(){
		String str=trackName+".map";
		maparray=new int[2][][];//2 layers.
		try {
			InputStream is = G.mC.getAssets().open(str);
			byte[] buf = new byte[is.available()];
			is.read(buf);
			// Little-endian 16-bit width. Bytes 0x40,0x01 give 64+256 = 320.
			x=(buf[0]&0xff)+((buf[1]&0xff)<<8);
			y=(buf[4]&0xff)+((buf[5]&0xff)<<8);
			maparray[0]= new int[y][x];
			int i=0;
			for(int uy=0;uy<y;uy++){
				for(int ux=0;ux<x;ux++){
					maparray[0][uy][ux]=(buf[8+i]&0xff)+((buf[8+i+1]&0xff)<<8)+((buf[8+i+2]&0xff)<<16)+((buf[8+i+3]&0xff)<<24);
					i+=4;
				}
			}
			is.close();
		} catch (Exception e) {
		}
		
		str=trackName+"h"+".map";
		try {
			InputStream is = G.mC.getAssets().open(str);
			byte[] buf = new byte[is.available()];
			is.read(buf);
			// This overwrites x,y with the upper file's size, and the bounds checks for both
			// layers and openMap's row width then use these values.
			x=(buf[0]&0xff)+((buf[1]&0xff)<<8);
			y=(buf[4]&0xff)+((buf[5]&0xff)<<8);
			maparray[1]= new int[y][x];
			int i=0;
			for(int uy=0;uy<y;uy++){
				for(int ux=0;ux<x;ux++){
					maparray[1][uy][ux]=(buf[8+i]&0xff)+((buf[8+i+1]&0xff)<<8)+((buf[8+i+2]&0xff)<<16)+((buf[8+i+3]&0xff)<<24);
					i+=4;
				}
			}
			is.close();
		} catch (Exception e) {
		}
		loadMapImg();
		
		// Slots 0-4 hold hit animations and slot 5 a landing one, and setHit picks among these
		// indices by hit type.
		hit=new MMR[7];
		for(int i=0;i<hit.length;i++){
			if(i==5){
				hit[i]=new MMR("land");
			}else{
				hit[i]=new MMR("hit/h"+i);
			}
			
		}
		
		pev=new ArrayList<Effect>(20);
		rev=new ArrayList<Effect>(20);
		posDft=new POS();
		tempPos=new POS();
		popPos=new POS();
		
		itemv=new Vector<Item>();
		resetDrift();
		
		number=new Num("d",13);
		
		// Paints ten images side by side at 100-pixel steps into the shared bmpWM bitmap, the same
		// way closeMap repaints it.
		Gcanvas gcv=new Gcanvas(bmpWM);
		for(int h=0;h<10;h++){
			Bitmap bmp=G.loadPng("img/wm"+h);
			gcv.drawImage(bmp, h*100, 0, 0);
			bmp.recycle();
		}
		
		itemImg=new Image[5];
		for(int i=0;i<itemImg.length;i++){
			itemImg[i]=Image.loadPng("img/item"+i);
		}
		
		imgSig=new Image[3];
		for(int i=0;i<imgSig.length;i++){
			imgSig[i]=Image.loadPng("img/sig"+i);
		}
		shadow=Image.loadPng("img/"+"shadow");
	}
	/**
	 * Loads image n of each set from file n, with bg and bf names padded to three digits (7
	 * becomes "map/bg/007") and obj names unpadded. A cell value t selects image t-1, so 0 means
	 * no image.
	 */
	public void loadMapImg(){
		String[] path={"bg","bf","obj"};
		String[] pathimg={"map/bg/","map/bf/","map/obj/"};
		tileImg=new Image[path.length][];
        tileImg[0]=new Image[137];
        for(short b=0;b<tileImg[0].length;b++){
            if(b<10){
            	tileImg[0][b]=Image.loadPng(pathimg[0]+"00"+b);
            }else if(b<100){
            	tileImg[0][b]=Image.loadPng(pathimg[0]+"0"+b);
            }
            else{
            	tileImg[0][b]=Image.loadPng(pathimg[0]+""+b);
            }
        }
        tileImg[1]=new Image[180];
        for(short f=0;f<tileImg[1].length;f++){
            if(f<10){
            	tileImg[1][f]=Image.loadPng(pathimg[1]+"00"+f);
            }else if(f<100){
            	tileImg[1][f]=Image.loadPng(pathimg[1]+"0"+f);
            }
            else{
            	tileImg[1][f]=Image.loadPng(pathimg[1]+f);
            }
        }
        tileImg[2]=new Image[133];
        for(short f=0;f<tileImg[2].length;f++){
        	tileImg[2][f]=Image.loadPng(pathimg[2]+f);
        }
	}
	/**
	 * Restores the previous block from the map file when index>0, then seals each cell listed in
	 * script block+index. Each cell keeps its image bytes, gets base 9 (below the >9 road test)
	 * and gets object b+132. For example, c=0x12345678 and b=1 become 0x345609 with object 133 on
	 * top. It then repaints bmpWM, adding an overlay only for index<5.
	 */
	void closeMap(int index){
		if(index>0)openMap(index-1);
		LoadScript ls=new LoadScript("block"+index);
		int cnt=ls.length;
		short x,y,b;
		for(int a=0;a<cnt;a++){
			ls.goOffset(a);
			x=ls.getByte2();
			y=ls.getByte2();
			b=ls.getByte2();
			int c=maparray[0][y][x];
			c&=0xffff00;//keep image bytes, clear base and object bytes
			c+=9;
			
			maparray[0][y][x]=c+((b+132)<<24);
		}
		Gcanvas gcv=new Gcanvas(bmpWM);
		for(int h=0;h<10;h++){
			Bitmap bmp=G.loadPng("img/wm"+h);
			gcv.drawImage(bmp, h*100, 0, 0);
			bmp.recycle();
		}
		
		if(index<5){
			Bitmap bmp=G.loadPng("img/wm"+"m"+index);
			gcv.drawImageSize(bmp, 0, 0, SEG, SEG);
			bmp.recycle();
		}
	}
	/**
	 * Takes {x, y, b} triples and applies the same cell rewrite as closeMap(int), without
	 * restoring an earlier block or repainting bmpWM.
	 */
	void closeMap(int[][] index){
		int k;
		for(int a=0,cnt=index.length;a<cnt;a++){
			k=maparray[0][index[a][1]][index[a][0]];
			k&=0xffff00;//keep image bytes, clear base and object bytes
			k+=9+((index[a][2]+132)<<24);
			maparray[0][index[a][1]][index[a][0]]=k;
		}
	}
	/**
	 * Reloads the listed cells of layer 0 from the base map file. It first sorts positions by
	 * linear offset y*x+x so the stream can be read forward using skip only.
	 */
	void openMap(int index){
		String str=trackName+".map";

		InputStream is;
		byte[] buf = new byte[4];
		try {
			int count=0;
			LoadScript ls=new LoadScript("block"+index);
			int cnt=ls.length;
			int[][] pos=new int[cnt][2];
			int p;
			is = G.mC.getAssets().open(str);
			is.skip(8);
			for(int a=0;a<cnt;a++){
				ls.goOffset(a);
				pos[a][0]=ls.getByte2();
				pos[a][1]=ls.getByte2();
			}
			for(int a=0;a<cnt;a++){
				for(int c=a+1;c<cnt;c++){
					if(pos[a][0]+pos[a][1]*x>pos[c][0]+pos[c][1]*x){
						p=pos[a][0];
						pos[a][0]=pos[c][0];
						pos[c][0]=p;
						
						p=pos[a][1];
						pos[a][1]=pos[c][1];
						pos[c][1]=p;
					}
				}
			}
			for(int a=0;a<cnt;a++){
				// count holds the bytes consumed after the header
				count+=is.skip((pos[a][0]+pos[a][1]*x)*4-count);
				count+=is.read(buf);//4Byte
				maparray[0][pos[a][1]][pos[a][0]]=(buf[0]&0xff)+((buf[1]&0xff)<<8)+((buf[2]&0xff)<<16)+((buf[3]&0xff)<<24);
			}
			is.close();
		} catch (Exception e) {
		}
	}
	/**
	 * Same reload as openMap(int), but the caller's array is sorted in place, so its row order has
	 * changed after the call.
	 */
	void openMap(int[][] index){
		int cnt=index.length;
		String str=trackName+".map";
		InputStream is;
		
		byte[] buf = new byte[4];
		try {
			int count=0;
			int p;
			is = G.mC.getAssets().open(str);
			is.skip(8);
			for(int a=0;a<cnt;a++){
				for(int c=a+1;c<cnt;c++){
					if(index[a][0]+index[a][1]*x>index[c][0]+index[c][1]*x){
						p=index[a][0];
						index[a][0]=index[c][0];
						index[c][0]=p;
						
						p=index[a][1];
						index[a][1]=index[c][1];
						index[c][1]=p;
					}
				}
			}
			for(int a=0;a<cnt;a++){
				// count holds the bytes consumed after the header
				count+=is.skip((index[a][0]+index[a][1]*x)*4-count);
				count+=is.read(buf);//4Byte
				maparray[0][index[a][1]][index[a][0]]=(buf[0]&0xff)+((buf[1]&0xff)<<8)+((buf[2]&0xff)<<16)+((buf[3]&0xff)<<24);
			}
			is.close();
		} catch (Exception e) {
		}
	}
	abstract void setState(int st);
	
	/**
	 * Sets the focus to the vehicle's pixel position and stores the change in vfx,vfy. With fx=100
	 * and v.x=130500, fx becomes 130 and vfx becomes 30.
	 */
	void setFocus(Vehicle v) {
		vfx = fx;
		vfy = fy;
		fx = v.x / SEG;
		fy = v.y / SEG;
		vfx = fx - vfx;
		vfy = fy - vfy;
	}
	int vfx, vfy;
	
	/**
	 * Types 0-2 add a hit animation to rev, which drawUpEffect draws. Type 3 adds the landing
	 * animation to pev, which drawDownEffect draws. Type 4 adds slot 6 with a random motion. Other
	 * type values do nothing.
	 */
	void setHit(int type,int x,int y){
		if(type==0){//body
			Sound.play(1, false);
			int h=MathEx.rand(0,2);
			rev.add(new EffMMR(hit[h],x,y));
		}else if(type==1){//corner
			Sound.play(2, false);
			int h=MathEx.rand(3,4);
			rev.add(new EffMMR(hit[h],x,y));
		}else if(type==2){//track
			Sound.play(10, false);
			int h=MathEx.rand(0,2);
			rev.add(new EffMMR(hit[h],x,y));
		}else if(type==3){//off track
			Sound.play(2, false);
			pev.add(new EffMMR(hit[5],x-10,y+25));
		}
		else if(type==4){//e-face
			tempMmr=new EffMMR(hit[6],x-10,y+25);
			tempMmr.mmr.setMotion(MathEx.rand(0,1));
			rev.add(tempMmr);
		}
	}
	/**
	 * Out-of-range cells read as 0. Elsewhere in this class, a base greater than 9 counts as road.
	 */
	public int getTileBase(int sector, int px, int py) {
		if( px < 0 || py < 0 || px >= x || py >= y ){
			return 0;
		}
		return maparray[sector][py][px]&0xff;
	}
	
	/**
	 * Bases 11-14 and 15-18 map to directions 0, 2, 4 and 6. Bases of 19 and up come back negated
	 * (base 20 gives -20), so they stay distinct from -1, which covers out-of-range cells, base 10
	 * and the rest.
	 */
	public int getTileDir(int sector, int px, int py) {
		if( px < 0 || py < 0 || px >= x || py >= y )
			return -1;
		switch(maparray[sector][py][px]&0xff){
		case 11:
		case 15:
			return 0;
		case 12:
		case 16:
			return 2;
		case 13:
		case 17:
			return 4;
		case 14:
		case 18:
			return 6;
		case 10:
			return -1;
		}
		if( (maparray[sector][py][px]&0xff) >= 19 )
			return -(maparray[sector][py][px]&0xff);
		return -1;
	}
	
	public int getTileObj(int px, int py) {
		if( px < 0 || py < 0 || px >= x || py >= y )
			return 0;
		// The mask undoes sign extension, since object indices of 128 and up (such as closeMap's
		// b+132) set the int's top bit.
		return (maparray[0][py][px]>>24)&0xff;
	}
	
	public int getTileFgImg(int px, int py) {
		if( px < 0 || py < 0 || px >= x || py >= y )
			return 0;
		return (maparray[0][py][px]&0xff0000)>>16;
	}
	
	public int getTileBgImg(int px, int py) {
		if( px < 0 || py < 0 || px >= x || py >= y )
			return 0;
		return (maparray[0][py][px]&0xff00)>>8;
	}
	
	private int getUpTileBgImg(int px, int py) {
		if( px < 0 || py < 0 || px >= x || py >= y )
			return 0;
		return (maparray[1][py][px]>>8)&0xff;
	}
	
	private int getUpTileFgImg(int px, int py) {
		if( px < 0 || py < 0 || px >= x || py >= y )
			return 0;
		return (maparray[1][py][px]>>16)&0xff;
	}
	int DftCombo;
	/**
	 * Clears the running drift score and combo. Only posDft.x is reset, because it alone marks
	 * whether a segment is active.
	 */
	void resetDrift(){
		driftPt=0;
		posDft.x=0;
		DftCombo=1;
		posDft.x=0;
		driftCnt=0;
	}
	/**
	 * Returns the banked drift points on the frame the count-out timer passes 50 frames, and 0
	 * otherwise. g may be null to update without drawing. While the timer runs, the number fades
	 * at alpha 250-frame*4, and drifting again cancels the timer and restarts the segment. A crash
	 * calls resetDrift before starting the timer, so the later payout is 0.
	 */
	int drawDrift(G g){
		int dp=0;
		if(tDftCnt!=null){
			if(tDftCnt.getFrame()>50){
				tDftCnt=null;
				dp=driftPt+driftCnt;
				resetDrift();
			}else{
				if(g!=null){
					g.setAlpha(250-tDftCnt.getFrame()*4);
					number.drawNumberGL(g,driftPt+driftCnt,MainView.hw+30,MainView.hh-60,8);
					g.setAlpha(255);
				}
				if(myCar.gripState==Vehicle.DRIFT){
					posDft.x=myCar.x;
					posDft.y=myCar.y;
					cDrft=myCar.bLDrf;
					tDftCnt=null;
				}
			}
		}else{
			if(posDft.x>0){
				if(myCar.bCrash){
					tDftCnt=new Timer(10);//Hit
					myCar.bCrash=false;
					resetDrift();
				}else if(myCar.gripState==Vehicle.DRIFT){
					// Distance from the segment start, with each delta shifted right by 9 (divided
					// by 512) before measuring.
					driftLen=MathEx.getLength(((myCar.x-posDft.x)>>9), ((myCar.y-posDft.y)>>9));
					// Switching drift side counts as a combo. It banks the segment's best distance
					// into driftPt and starts a new segment at the car.
					if(!(cDrft==myCar.bLDrf)){
						cDrft=myCar.bLDrf;
						DftCombo++;
						posDft.x=myCar.x;
						posDft.y=myCar.y;
						driftPt+=driftCnt;
						driftCnt=0;
					}else if(driftLen<driftCnt){
						// A segment ends once distance drops below 80% of its best. For example,
						// with a best of 100 a length of 75 starts the timer, while 85 does not.
						if(driftLen<driftCnt*8/10){
							tDftCnt=new Timer(10);
						}
					}else{
						driftCnt=driftLen;
					}
					driftPt+=myCar.getSpeed()*itv/100;
					// Drifting also fills the shared boost value, capped at maxBoost.
					var_.boost+=myCar.getSpeed()*itv/2;
					if(var_.boost>var_.maxBoost)var_.boost=var_.maxBoost;
				}else{
					tDftCnt=new Timer(10);
				}
				if(g!=null)number.drawNumberGL(g,driftPt+driftCnt,MainView.hw+30,MainView.hh-60,8);
			}else{
				if(myCar.gripState==Vehicle.DRIFT){
					posDft.x=myCar.x;
					posDft.y=myCar.y;
					cDrft=myCar.bLDrf;
				}
			}
		}
		
		return dp;
	}
	/**
	 * Drops each item whose draw reports it finished, and steps the index back so the next item is
	 * not skipped.
	 */
	public void drawItem(G g){
		int ly=itemv.size();
		for(int a=0;a<ly;a++){
			tempItem=itemv.get(a);
			if(tempItem.draw(g)){
				itemv.remove(a);
				a--;
				ly--;
			}
		}
	}
	/**
	 * Reuses the range from the last drawTile, walking right to left and bottom to top. It adds to
	 * roadSize without resetting it, so after both calls roadSize includes both passes.
	 */
	void drawUpTile(G g){
		if(maparray[1]==null)return;
		int  wx=-fx+MainView.hw+ex*SIZE;
		int wxt=-fx+MainView.hw+ex*SIZE;
		int wy=-fy+MainView.hh+ey*SIZE;
		int tb,t;
		for(int y=ey;y>=sy;y--){
			for(int x=ex;x>=sx;x--){
				tb=getTileBase(0, x, y);
				if(tb>9)roadSize++;
				t=getUpTileBgImg(x,y);
				if(t>0 && t<=tileImg[0].length){
					g.drawImageGL(tileImg[0][t-1], wx, wy, 0);
				}
				t=getUpTileFgImg(x,y);
				if(t>0 && t<=tileImg[1].length){
					g.drawImageGL(tileImg[1][t-1], wx, wy, 0);
				}
				wx-=SIZE;
			}
			wx=wxt;
			wy-=SIZE;
		}
	}
	void drawTile(G g){
		// With fx=1000, hw=240 and SIZE=50, sx = 710/50-1 = 13 and ex = 1290/50-1 = 24. Column ex
		// is then drawn at x = -1000+240+1200 = 440.
		sx=(fx-MainView.hw-SIZE)/SIZE-1;
		sy=(fy-MainView.hh-SIZE)/SIZE-1;
		ex=(fx+MainView.hw+SIZE)/SIZE-1;
		ey=(fy+MainView.hh+SIZE)/SIZE-1;
		g.setFontSize(10);
		
		int  wx=-fx+MainView.hw+ex*SIZE;
		int wxt=-fx+MainView.hw+ex*SIZE;
		int wy=-fy+MainView.hh+ey*SIZE;
		int tb,t;
		roadSize=0;
		for(int y=ey;y>=sy;y--){
			for(int x=ex;x>=sx;x--){
				tb=getTileBase(0, x, y);
				if(tb>9)roadSize++;
				t=getTileBgImg(x,y);
				if(t>0 && t<=tileImg[0].length){
					g.drawImageGL(tileImg[0][t-1], wx, wy, 0);
				}else{
					// Cells without a valid background image get bg image 99 (file 099) instead of
					// being left blank.
					g.drawImageGL(tileImg[0][99], wx, wy, 0);
				}
				wx-=SIZE;
			}
			wx=wxt;
			wy-=SIZE;
		}
		wx=-fx+MainView.hw+ex*SIZE;
		wxt=-fx+MainView.hw+ex*SIZE;
		wy=-fy+MainView.hh+ey*SIZE;
		g.setFontSize(13);
		for(int y=ey;y>=sy;y--){
			for(int x=ex;x>=sx;x--){
				t=getTileFgImg(x,y);
				if(t>0 && t<=tileImg[1].length)g.drawImageGL(tileImg[1][t-1], wx, wy, 0);
				wx-=SIZE;
			}
			wx=wxt;
			wy-=SIZE;
		}
		g.setFontSize(20);
	}
	/**
	 * Draws only row y, from two columns left of sx through ex. wy uses y+1, placing images at the
	 * row's lower edge.
	 */
	void drawObjTile(G g, int y) {
		int  wx=-fx+MainView.hw+(sx-2)*SIZE;
		int wy=-fy+MainView.hh+(y+1)*SIZE;
		int tb;
		for(int x=sx-2;x<=ex;x++){
			tb=getTileObj(x,y);
			if(tb>0 && tb<=tileImg[2].length)g.drawImageGL(tileImg[2][tb-1], wx, wy, 0x24);
			wx+=SIZE;
		}
	}
	/**
	 * Covers 50 columns by 36 rows around the vehicle's tile at 4 pixels per tile, painting road
	 * tiles (base greater than 9) over a 200x150 translucent box.
	 */
	void drawMinimap(G g,Vehicle v){
		g.setAlpha(100);
		g.setColor(0);
		g.fillRect(0, 0, 200, 150);
		int px,py;
		py=0;
		g.setColor(0x00ffffff);
		
		for(int y=v.sy-18;y<v.sy+18;y++){
			py+=4;
			px=0;
			for(int x=v.sx-25;x<v.sx+25;x++){
				if(getTileBase(0, x, y)>9)
					g.fillRect(px, py, 4,4);
				px+=4;
			}
		}
	}
	
	/**
	 * Effects store world coordinates, which are converted to screen positions here. Finished
	 * effects are removed in place.
	 */
	void drawDownEffect(G g){
		int ly=pev.size();
		Effect e;
		for(int a=0;a<ly;a++){
			e=pev.get(a);
			if(e.draw(g,getDrawXPos(e.x),getDrawYPos(e.y))){
				pev.remove(a);
				a--;
				ly--;
			}
		}
	}
	void drawUpEffect(G g){
		int ly=rev.size();
		Effect e;
		for(int a=0;a<ly;a++){
			e=rev.get(a);
			if(e.draw(g,getDrawXPos(e.x),getDrawYPos(e.y))){
				rev.remove(a);
				a--;
				ly--;
			}
		}
	}
	
	abstract class Effect extends POS{
		abstract boolean draw(G g, int x, int y);
	}
	class EffNum extends Effect{
		@Override
		boolean draw(G g, int x, int y) {
			return false;
		}
	}
	class EffMMR extends Effect{
		MMR mmr;
		
		/**
		 * Builds its own MMR from the shared template in hit instead of drawing the template
		 * directly.
		 */
		public EffMMR(MMR curs,int x, int y){
			super();
			mmr= new MMR(curs);
			this.x=x;this.y=y;
			mmr.setLoop(false);
		}
		@Override
		boolean draw(G g, int x, int y){
			return mmr.draw(g, x, y);
		}
		
	}
	abstract class Item extends POS{
		int drawX;
		int drawY;
		int h;
		int type=-1;
		
		abstract boolean ctrl();
	
		/**
		 * x,y are tile coordinates drawn at the tile centre and raised by h/60 pixels. The shadow
		 * stays at ground level, scaled by 4000/(h+800), so h=3200 gives scale 1 and h=1200 gives
		 * 2. type must be set to a valid index before drawing.
		 */
		boolean draw(G g){
			drawX=x*SIZE+(SIZE>>1)-fx+MainView.hw;
			drawY=y*SIZE+(SIZE>>1)-fy+MainView.hh-(h/60);
			float scale;
			if(h>0){
				scale=1/((h+800)/4000f);
				g.drawImageGLScale(shadow,drawX,drawY+(h/60)+9,scale,scale,3);
			}
			g.drawImageGL(itemImg[type],drawX,drawY,3);
			return ctrl();
		}
	}
	
	/**
	 * Releases images, animations and sounds and nulls maparray, so no tile accessor or draw
	 * method may run afterwards.
	 */
	void close(){
		for(int a=0;a<tileImg.length;a++){
			G.recycle(tileImg[a]);
		}
		G.recycle(imgSig);
		G.recycle(itemImg);
		for(int a=0;a<hit.length;a++){
			if(hit[a]!=null){
				hit[a].close();
				hit[a]=null;
			}
		}
		number.close();
		eventDest=null;
		maparray=null;
		objIdx=null;
		pev.clear();
		rev.clear();
		shadow.recycle();
		Sound.stop();
		itemv.clear();
		myCar.close();
	}
}
