/*
 * Describes an upgrade item read from an item script. One static script, for the last item type
 * used, is shared by all instances and is reloaded only when a different type is requested.
 * getItemTypeNum reports how many records a type has. The constructor positions the script with
 * loadData and then reads one record's fields in order.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.lib.G;
import velnerel.lib.LoadScript;

public class Part {

	static final int CHAGER = 0;
	static final int PISTON = 1;
	static final int PLUG = 2;
	static final int INTERCOOLER = 3;
	static final int CAM = 4;
	static final int ECU = 5;

	static G gItemIcon;
	static G gItemMenu;
	
	static boolean cbPack;	
		
	public static LoadScript ls;
	static int cType = -1;
	
	static int cIdx;
	static int cNum;
	
	String name;
	int price;
	int mPrice;
	int level;
	
	String text;
	
	int speed;
	int acc;
	int brake;
	int grip;
	int hull;
	int fuel;
	int nos;
	
	
	Bitmap icon;
	
	static void init() {
		
	}
	
	public Part() {
		
	}
	public Part(int itype,int num) {
		loadData(itype, num);
		
		name = ls.getVString();
		icon = G.loadPng("img/grg/item/"+ls.getVString());
		price = ls.getInt();
		mPrice = ls.getInt();
		level = ls.getByte1();
		// A byte is read and discarded so the read position lines up with the text field that
		// follows.
		ls.getByte1();		
		
		text = ls.getVString();
		
		speed = ls.getByte2();
		acc =  ls.getByte2();
		brake =  ls.getByte2();
		grip =  ls.getByte2();
		hull =  ls.getByte2();
		fuel = ls.getByte2();
		nos = ls.getByte2();
	}
	
	static int getItemTypeNum(int itype) {
		// Reloading only on a type change keeps a single script open; cNum is reset to -1 whenever
		// the script is replaced here.
		if(ls==null || cType!=itype) {
			cNum = -1;			
			cType = itype;
			ls = new LoadScript("item"+cType);
		}
		
		return ls.length;
	}
	
	/**
	 * Sets the shared cNum and moves the shared script to record num. Every Part constructor
	 * depends on this static state being positioned just before it reads.
	 */
	static void loadData(int itype,int num) {
		if(ls==null || cType!=itype) {					
			cType = itype;
			ls = new LoadScript("item"+cType);
		}
		cNum = num;
		ls.goOffset(cNum);
	}

}
