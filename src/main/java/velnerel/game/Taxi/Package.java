/*
 * Loads one package record from a script cached per package type and reads its fields in file
 * order, as Part does but with its own static script. The record layout differs from Part's: it
 * has a type byte, four stat values, one skipped value, and then six image names.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.lib.G;
import velnerel.lib.LoadScript;

public class Package extends Part {
	
	public static LoadScript pls;
	static int pType;
	
	
	Bitmap[] img = new Bitmap[6];
	
	int type;
	
	/**
	 * Fields must be read in exactly this order, since each get call advances the read position
	 * that loadData set.
	 */
	public Package(int ptype,int num) {
		loadData(ptype, num);
		
		name = pls.getVString();
		icon = G.loadPng("img/grg/item/"+pls.getVString());
		price = pls.getInt();
		mPrice = pls.getInt();
		level = pls.getByte1();
		type = pls.getByte1();
		
		text = pls.getVString();
		
		speed = pls.getByte2();
		acc =  pls.getByte2();
		brake =  pls.getByte2();
		grip =  pls.getByte2();
		pls.getByte2();
		
		for(int i=0;i<6;i++)
			img[i] = G.loadPng("img/grg/item/"+pls.getVString());
	}

	static int getItemTypeNum(int ptype) {
		if(pls==null || pType!=ptype) {
			cNum = -1;			
			pType = ptype;
			pls = new LoadScript("package"+pType);
		}
		
		return pls.length;
	}
	
	static void loadData(int ptype,int num) {
		if(pls==null || pType!=ptype) {					
			pType = ptype;
			pls = new LoadScript("package"+pType);
		}
		cNum = num;
		pls.goOffset(cNum);
	}
}
