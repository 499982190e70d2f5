/*
 * Runs a level script one record at a time. read() first lets a pending check move the read
 * position, then executes records until one halts. readScript decodes each record into car
 * control, item placement, stage clear, conditional jumps, new checks or overlay images. A queued
 * check fires once, when the car reaches a tile (optionally stopped) or when the drift score
 * passes a threshold, and its target becomes loadIdx.
 */
package velnerel.game.Taxi;

import java.util.ArrayList;

import velnerel.lib.G;
import velnerel.lib.Image;
import velnerel.lib.LoadScript;
import velnerel.lib.POS;

public class ScriptHandler extends LoadScript {

	abstract class Check {
		int desPos;
		abstract int chk();
	}
	
	class DriftCheck extends Check {
		int tScore, type;
		DriftCheck(int p, int tp) {
			desPos = p;
			tScore = tp;
		}
		/**
		 * A threshold of 0 fires only while driftPt is exactly 0. Any other threshold needs
		 * driftPt strictly above it, e.g. tScore 5 fires at 6, not 5.
		 */
		public int chk() {
			if(tScore == 0) {
				if(s.map.driftPt == 0)
					return desPos;
			} else if(s.map.driftPt > tScore)
				return desPos;
			return -1;
		}
		
	}
	
	class PosCheck extends Check {
		POS pos = new POS();
		int type;
		PosCheck(int p, int x, int y, int t) {
			desPos = p;
			pos.x = x;
			pos.y = y;
			type = t;
		}
		/**
		 * Type 0 fires as soon as the car's tile equals pos; type 1 also waits until the car is
		 * stopped.
		 */
		public int chk() {
			if(s.map.myCar.sx == pos.x && s.map.myCar.sy == pos.y) {
				if(type == 0)
					return desPos;
				else if(s.map.myCar.isStop())
					return desPos;
			}
			return -1;
		}
			
	}
	
	class Img {
		Image img;
		int x, y;
		Img(Image i, int x1, int y1) {
			img = i;
			x = x1;
			y = y1;
		}
	}
	byte[] sType;
	String str;
	int x, y, z;
	ArrayList<Check> chkList = new ArrayList<Check>();
	ScenePLAY s;
	Img img;
	Img imgMap;
	int loadIdx;

	public ScriptHandler(String path, ScenePLAY s1) {
		super(path);
		s = s1;
		loadIdx = 0;
	}
	
	public void close() {
		chkList.clear();
		if(img != null) img.img.recycle();
		if(imgMap != null) imgMap.img.recycle();
	}
	
	public void draw(G g) {
		if(img != null)
			g.drawImageGL(img.img, img.x ,img.y, 0);
		// The map overlay is kept in world pixels and shifted by the camera offset and screen
		// half-size (plus 25 on x), so it scrolls with the map.
		if(imgMap != null)
			g.drawImageGL(imgMap.img, 
					imgMap.x - s.map.fx + MainView.hw + 25, 
					imgMap.y - s.map.fy + MainView.hh, 
					33);
	}
	
	/**
	 * Only the first check that fires is applied. Records returning -1 are passed over; the first
	 * returning 0 stops the loop without advancing, so it is read again on the next call until a
	 * check or jump moves loadIdx.
	 */
	public int read() {
		int i, count = chkList.size();
		for(i = 0; i < count; ++i) {
			int dest = chkList.get(i).chk();
			if(dest >= 0) {
				loadIdx = dest;
				chkList.remove(i);
				break;
			}
		}
		
		while(true) {
			i = readScript(loadIdx);
			if(i < 0)
				++loadIdx;
			else
				break;
		}
		return i;
	}
	
	// returns -1 when reading should go on with the next entry
	int readScript(int index) {
		if(length > index) {
			goOffset(index);
			sType = getVString().getBytes();
			str = getVString();
			// Each record holds two strings, two 16-bit targets and an int parameter.
			short tar1 = getByte2(), tar2 = getByte2();
			int para = getInt();
			
			switch(sType[0]) {
			case 's':
				if(str.equals("dr")) {
					if(tar1 == 1) {
						s.bHoldCar = true;
					} else {
						// tar1 of 1 holds the car; values above 1 also select control type tar1-2,
						// e.g. 3 gives 1.
						if(tar1 > 1) var_.bControlType = tar1-2;
						s.bHoldCar = false;
					}
				} else {
					s.map.popPos.x = tar1;
					s.map.popPos.y = tar2;
					s.map.addItem(s.map.popPos, para * 60);
				}
				break;
			case 'c':
				if(sType[1] == 'l') {
					s.map.setState(Map.CLEAR);
					return 0;
				} else {
					if(str.equals("rp"))
						chkList.add(new PosCheck(para, tar1, tar2, 0));
					else if(str.equals("dr"))
						chkList.add(new DriftCheck(para, tar1));
					else
						chkList.add(new PosCheck(para, tar1, tar2, 1));
				}
				break;
			case 'i':
				if(sType[1] == 'f') {
					if(str.equals("pgr") && var_.progress >= tar1) {
						// The next read starts at para.
						loadIdx = para;
						return 0;
					}
				} else {
					if(para == 0) {
						if(img != null) img.img.recycle();
						if(tar1 >= 0) {
							Image ii = Image.load(str);
							img = new Img(ii, tar1, tar2);
						} else {
							img = null;
						}
					} else {
						if(imgMap != null) imgMap.img.recycle();
						if(tar1 >= 0) {
							Image ii = Image.load(str);
							// Tile coordinates become world pixels, e.g. tile (2,3) is stored at x
							// 2*SIZE+25, y 4*SIZE.
							imgMap = new Img(ii, (tar1*Map.SIZE + 25), (tar2+1)*Map.SIZE);
						} else {
							imgMap = null;
						}
					}
				}
				break;
			// Unknown record types halt reading at this index.
			default:
				return 0;
			}
			
			return -1;
		}
		return 0;
	}
}
