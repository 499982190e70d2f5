/*
 * Holds the game's shared state as static fields: menu selections, currency, level and experience,
 * car stats, bought and equipped items and timed items. It moves that state to and from stored
 * records through MS_RMS and FileIO. init creates the number renderers and HUD images once, and
 * the draw methods read them, so init must run first. Each load method falls back to defaults when
 * its record is missing, and clearAllData deletes the records and reloads so the fields return to
 * those defaults. Currency is kept multiplied by 324, and getGold and getVelnerel divide it back.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.lib.FileIO;
import velnerel.lib.G;
import velnerel.lib.Gcanvas;
import velnerel.lib.Image;
import velnerel.lib.LoadScript;
import velnerel.lib.MS_RMS;
import velnerel.lib.Num;
import velnerel.lib.Timer;

/**
 * Every member is static, so all callers read and write the same single copy of this state.
 */
public class var_ {
	public static int selCtlg = 0;
	public static int selMenu = 0;
	public static int selPak = 0;
	public static int selLevel = 0;
	static int getMedal = 0;
	static int limitScore = 0;
	static int limitTime = 0;
	static String ghostId;
	static boolean bLogin = true;
	public static boolean bReward = false;
	public static boolean bNewRecord;
	/**
	 * Sized by loadZoneData to the entry count of the event0 script; saveZoneData reads its
	 * length, so it throws NullPointerException if called before any load.
	 */
	static int[] eventStar;

	public static int[] acScore;
	public static int[] acRank;
	public static int[] acCrank;

	static Num[] num;
	static Num tnum;
	static Num snum;
	static Num lvNum;
	static int sx;
	static int sy;
	static int progress;
	public static long velnerelNum;
	public static boolean bAutoAccel = true;
	public static int bControlType = 0;
	public static boolean bSnd = true;
	/**
	 * Expiry stamps in minutes since the epoch, one per timed item; 0 means inactive.
	 */
	static long[] cashItem = new long[4];
	static int[] medal = new int[3];

	static Bitmap[] bmpM;
	public static Bitmap imgBg;
	static Image[] imgM;
	static Image[] imgN;
	static Image[] imgsN;

	static String id = "";
	static String pass = "GuestUser";
	/**
	 * The missing-record branch of loadCar resets speed, acc, brake, grip and maxBoost to these
	 * constants.
	 */
	static final int baseSpeed = 150;
	static final int baseAcc = 30;
	static final int baseBrake = 50;
	static final int baseGrip = 80;
	static final int baseFuel = 1000000 * 2;
	static final int baseHull = 1000000 * 2;
	static final int baseBoost = 1000000 * 0;

	static int speed = baseSpeed;
	static int acc = baseAcc;
	static int brake = baseBrake;
	static int grip = baseGrip;

	static int maxFuel = 1000000;
	static int maxHull = 1000000;
	static int maxBoost = baseBoost;
	static int fuel = 1000000;
	static int hull = 1000000;
	static int boost = baseBoost;

	static int level = 1;
	static int exp = 0;
	static int maxExp = 0;
	static boolean bLvup = false;

	public static int medalPrice;

	/**
	 * Written row by row in saveUserData and read back in the same order; eqItem is stored with
	 * the car record instead.
	 */
	static byte[][] buyItem = new byte[25][20];
	static byte[] eqItem = new byte[25];
	static int zoneOpen = 0;

	static long goldNum = 0;
	static int drawGold = 0;
	static int drawStone = 0;

	/**
	 * Each group has its own null check, so repeated calls reload nothing and a group that already
	 * exists is skipped.
	 */
	public static void init() {
		if (num == null) {
			num = new Num[2];
			num[0] = new Num("g", 9);
			num[0].setBase(3);
			num[1] = new Num("m", 9);
			num[1].setBase(3);
			bmpM = new Bitmap[3];
			imgM = new Image[3];
			for (int i = 0; i < 3; i++) {
				bmpM[i] = G.loadBitmap("img/m" + i + ".png");
				imgM[i] = Image.load("img/m" + i + ".png");
			}
		}
		if (tnum == null) {
			tnum = new Num("t", 0);
			tnum.setBase(2);
			imgN = new Image[2];
			for (int i = 0; i < 2; i++) {
				imgN[i] = Image.load("img/n" + i + ".png");
			}
		}
		if (snum == null) {
			snum = new Num("s", 0);
			snum.setBase(2);
			imgsN = new Image[2];
			for (int i = 0; i < 2; i++) {
				imgsN[i] = Image.load("img/s" + i + ".png");
			}
		}
		if (lvNum == null) {
			lvNum = new Num("l", 0);
		}
	}

	/**
	 * The threshold grows with level: level 1 gives 6000, level 2 gives 9000.
	 */
	public static void setExp() {
		maxExp = (level + 1) * 3000;
	}

	/**
	 * Only one comparison runs, so a call gains at most one level, and any surplus is dropped when
	 * exp resets. Example: at level 1 with exp 5900, adding 500 gives 6400 > 6000, so level
	 * becomes 2, maxExp 9000 and exp 0. An exp of exactly 6000 does not level up.
	 */
	public static void addExp(int amount) {
		exp += amount;
		if (exp > maxExp) {
			level++;
			setExp();
			exp = 0;
			bLvup = true;
		}
	}
	/**
	 * Uses truncating integer division, so {1, 2, 4} gives 7 / 3 = 2. An empty array makes length
	 * 0 and the division throws ArithmeticException.
	 */
	public static int avg(int[] value) {
		int i, sum = 0;
		for (i = 0; i < value.length; i++)
			sum += value[i];
		return sum / value.length;
	}
	
	/**
	 * Skips one leading byte and returns the int after it. Returns 0 when the record can't be
	 * opened; close runs either way.
	 */
	public static int getHiScore(String fName) {
		FileIO f = new FileIO();
		int ret = 0;
		if(f.open(fName+"_.gcd", false)){
			f.readByte();
			ret = f.readInt();
		}
		f.close();
		return ret;
	}

	/**
	 * Stores the amount times 324, so addGold(1000) adds 324000 and getGold then reports 1000. A
	 * negative amount subtracts.
	 */
	public static void addGold(int score) {
		goldNum += score * 324;
		// Gold is clamped at zero, but velnerelNum has no such floor.
		if (goldNum < 0) goldNum = 0;
	}
	public static void addVelnerel(int score) {
		velnerelNum += score * 324;
	}

	/**
	 * A stamp at or before the current minute resets to 0; a stamp already at 0 stays 0.
	 */
	static void checkItemTime(int id) {
		long now = System.currentTimeMillis() / 1000 / 60;
		if (cashItem[id] <= now)
			cashItem[id] = 0;
	}

	// item expiry is kept in minutes since the epoch
	static void setItemTime(int id, int day) {
		// One day is 1440 minutes. An active item is extended from its current expiry rather than
		// from now, so buying 3 days twice gives 8640 minutes in total.
		if (cashItem[id] == 0) {
			cashItem[id] = (System.currentTimeMillis() / 1000 / 60) + day
					* (60 * 24);
		} else {
			cashItem[id] += (day * (60 * 24));
		}
	}

	/**
	 * The records are deleted first, so loadUserData and loadCar take their default branches.
	 * Currency is zeroed before loadUserData, so its zero-balance check grants the starting gold
	 * again. Subtracting getGold() times 324 leaves a remainder under 324, which still reads as 0.
	 */
	static void clearAllData() {
		MS_RMS.delete("taxievent");
		MS_RMS.delete("taxitrack");
		MS_RMS.delete("taxitrack2");
		MS_RMS.delete("taxicar0");
		MS_RMS.delete("taxidatacar");
		MainView.cq.loadData();
		for (int j = 0; j < 3; j++) {
			LoadScript ls = new LoadScript("tulist" + j);
			// A tulist entry builds its file name from the first string plus the second int,
			// skipping two strings and one int in between.
			for (int i = 0; i < ls.length; i++) {
				ls.goOffset(i);
				String fileName = ls.getVString();
				ls.getVString();
				ls.getVString();
				ls.getInt();
				fileName += "_" + ls.getInt();
				MS_RMS.delete(fileName + "_.gcd");
			}
			ls.close();
		}
		for (int j = 0; j < 2; j++) {
			LoadScript ls = new LoadScript("talist" + j);
			for (int i = 0; i < ls.length; i++) {
				ls.goOffset(i);
				// A talist entry uses the script index j as its suffix.
				String fileName = ls.getVString();
				fileName += "_" + j;
				MS_RMS.delete(fileName + "_.gcd");
			}
			ls.close();
		}
		addGold(-getGold());
		addVelnerel(-getVelnerel());
		loadUserData();
		loadCar();
	}

	/**
	 * Field order is the record layout, and loadOption reads it back in the same order.
	 */
	static void saveOption() {
		MS_RMS saver = new MS_RMS();
		saver.open("taxioption", true);
		saver.writeBool(bAutoAccel);
		saver.writeInt(bControlType);
		saver.writeBool(bSnd);
		saver.close();
	}

	/**
	 * A missing record resets auto-accel and sound to true but leaves bControlType as it is. An
	 * exception is swallowed, so fields read before the failure keep their new values.
	 */
	static void loadOption() {
		MS_RMS saver = new MS_RMS();
		try {
			if (saver.open("taxioption", false)) {
				bAutoAccel = saver.readBool();
				bControlType = saver.readInt();
				bSnd = saver.readBool();
			} else {
				bAutoAccel = true;
				bSnd = true;
			}
		} catch (Exception e) { }
		saver.close();
	}

	/**
	 * The write order defines the layout that loadUserData reads. The id and pass strings use
	 * fixed widths of 50 and 20.
	 */
	static void saveUserData() {
		MS_RMS saver = new MS_RMS();
		saver.open("taxitrack", true);
		saver.writeLong(goldNum);
		saver.writeLong(velnerelNum);
		for (byte[] bs : buyItem) {
			saver.writeByteArray(bs);
		}
		saver.writeInt(progress);

		saver.writeInt(level);
		saver.writeInt(exp);
		saver.writeInt(sx);
		saver.writeInt(sy);
		saver.writeString(id, 50);
		saver.writeString(pass, 20);

		saver.writeInt(zoneOpen);
		for (int i = 0; i < cashItem.length; i++)
			saver.writeLong(cashItem[i]);
		saver.close();
		MainView.cq.saveData();
	}

	static void loadUserData() {
		MS_RMS saver = new MS_RMS();
		try {
			if (saver.open("taxitrack", false)) {
				goldNum = saver.readLong();
				velnerelNum = saver.readLong();
				for (byte[] bs : buyItem) {
					saver.readByteArray(bs);
				}
				progress = saver.readInt();
				level = saver.readInt();
				// Runs before exp is read, so maxExp already matches the stored level.
				setExp();
				exp = saver.readInt();
				sx = saver.readInt();
				sy = saver.readInt();
				id = saver.readString(50);
				pass = saver.readString(20);
				// While progress is below 4, the start position is forced to 412, 358 and any
				// positive progress is reduced to 1.
				if (progress < 4) {
					sx = 412;
					sy = 358;
					if (progress > 0) {
						progress = 1;
					}
				}
				zoneOpen = saver.readInt();
				for (int i = 0; i < cashItem.length; i++)
					cashItem[i] = saver.readLong();
			} else {
				sx = 412;
				sy = 358;
				// The 1000 starting gold is granted only when the balance is zero.
				if (getGold() == 0) {
					addGold(1000);
					setExp();
				}
				id = "";
				zoneOpen = 0;
				level = 1;
				exp = 0;
				setExp();
				progress = 1;
				for (int i = 0; i < cashItem.length; i++)
					cashItem[i] = 0;
				for (int i = 0; i < buyItem.length; i++)
					for (int j = 0; j < buyItem[i].length; j++)
						buyItem[i][j] = 0;
			}
		} catch (Exception e) { }
		saver.close();
		// Login state comes only from a non-empty id, whether the data was loaded or defaulted.
		if (!id.equals("")) {
			bLogin = true;
		} else {
			bLogin = false;
		}
	}

	/**
	 * Returns false only when a write throws.
	 */
	static boolean saveCar() {
		try {
			MS_RMS saver = new MS_RMS();
			saver.open("taxicar0", true);
			saver.writeInt(speed);
			saver.writeInt(acc);
			saver.writeInt(brake);
			saver.writeInt(grip);
			saver.writeInt(fuel);
			saver.writeInt(hull);
			saver.writeInt(boost);
			saver.writeInt(maxFuel);
			saver.writeInt(maxHull);
			saver.writeInt(maxBoost);
			saver.writeByteArray(eqItem);
			saver.close();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Both branches return true; false means an exception was thrown. The defaults fill fuel and
	 * hull to their maximums.
	 */
	static boolean loadCar() {
		try {
			MS_RMS saver = new MS_RMS();
			if (saver.open("taxicar0", false)) {
				speed = saver.readInt();
				acc = saver.readInt();
				brake = saver.readInt();
				grip = saver.readInt();
				fuel = saver.readInt();
				hull = saver.readInt();
				boost = saver.readInt();
				maxFuel = saver.readInt();
				maxHull = saver.readInt();
				maxBoost = saver.readInt();
				saver.readByteArray(eqItem);
			} else {
				speed = baseSpeed;
				acc = baseAcc;
				brake = baseBrake;
				grip = baseGrip;
				maxFuel = 1000000;
				fuel = maxFuel;
				maxHull = 1000000;
		        hull = maxHull;
		        maxBoost = baseBoost;
				boost = maxBoost;
				for (int i = 0; i < eqItem.length; i++)
					eqItem[i] = 0;
			}
			saver.close();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	// the first int marks a valid record
	static void saveGetPrice() {
		MS_RMS saver = new MS_RMS();
		saver.open("taxidatacar", true);
		saver.writeInt(433356);
		saver.writeInt(selCtlg);
		saver.writeInt(selMenu);
		saver.close();
	}

	/**
	 * Acts once: the record is deleted after reading whether or not the marker matched, so a
	 * second call returns false. selCtlg and selMenu change only on a match.
	 */
	static boolean loadGetPrice() {
		MS_RMS saver = new MS_RMS();
		boolean ret = false;
		if (saver.open("taxidatacar", false)) {
			if (433356 == saver.readInt()) {
				selCtlg = saver.readInt();
				selMenu = saver.readInt();
				ret = true;
			}
		}
		saver.close();
		MS_RMS.delete("taxidatacar");
		return ret;
	}

	/**
	 * Reads the record with the same layout as getHiScore and is true when the stored int is
	 * positive.
	 */
	public static boolean checkTutor() {
		FileIO f = new FileIO();
		boolean ret = false;
		if(f.open("tu1_3_.gcd", false)) {
			f.readByte();
			ret = f.readInt() > 0;
		}
		f.close();
		return ret;
	}

	static void saveZoneData() {
		MS_RMS saver = new MS_RMS();
		saver.open("taxievent", true);
		saver.writeInt(eventStar.length);
		for (int i : eventStar) {
			saver.writeInt(i);
		}
		saver.close();
	}

	static void loadZoneData() {
		MS_RMS saver = new MS_RMS();
		LoadScript ls = new LoadScript("event0");
		// The array size comes from the script, not from the saved count. Saved entries beyond it
		// are ignored, and missing ones stay at Java's default of 0.
		eventStar = new int[ls.length];
		if (saver.open("taxievent", false)) {
			int size = saver.readInt();
			for (int i = 0; i < size; i++) {
				if(i >= ls.length)break;
				eventStar[i] = saver.readInt();
			}
		} else {
			for (int i = 0; i < eventStar.length; i++) {
				eventStar[i] = 0;
			}
		}
		saver.close();
		ls.close();
	}

	/**
	 * Splits num into three-digit groups: units at x, thousands at x-33, millions at x-66, with
	 * bmpM[1] drawn under each higher group. Example: 1234567 draws 567, 234 and 1. A group with
	 * another group to its left uses setBase(3), and the leftmost group uses 1.
	 */
	static void drawGold(Gcanvas g, int num, int x, int y) {
		var_.num[0].setBase(3);
		var_.num[0].drawNumber(g, num % 1000, x, y + 7, 8);
		if (num >= 1000) {
			if (num >= 1000000)
				var_.num[0].setBase(3);
			else
				var_.num[0].setBase(1);
			var_.num[0].drawNumber(g, (num / 1000) % 1000, x - 33, y + 7,
					8);
			g.drawImage(bmpM[1], x - 33, y + 17,
					4);
		}
		if (num >= 1000000) {
			var_.num[0].setBase(1);
			var_.num[0].drawNumber(g, (num / 1000000) % 1000, x - 66,
					y + 7, 8);
			g.drawImage(bmpM[1], x - 66, y + 17,
					4);
		}
	}

	/**
	 * The shown value moves halfway to the real balance while more than 10 away, then by one per
	 * call. Example: from 0 toward 100 it shows 50, 75, 87 and 93, then 94 up to 100. The second
	 * row repeats this for velnerel at y+26, using num[1] and bmpM[2].
	 */
	static void drawGold(G g, int x, int y) {
		if (Math.abs(drawGold - getGold()) > 10) {
			drawGold += (getGold() - drawGold) >> 1;
		} else if (drawGold < getGold()) {
			drawGold++;
		} else if (drawGold > getGold()) {
			drawGold--;
		}
		g.drawImage(bmpM[0], x, y, 4);
		num[0].setBase(3);
		num[0].drawNumber(g, drawGold % 1000, x + 169, y + 4, 8);

		if (drawGold >= 1000) {
			if (drawGold >= 1000000)
				num[0].setBase(3);
			else
				num[0].setBase(1);
			num[0].drawNumber(g, (drawGold / 1000) % 1000, x + 136, y + 4, 8);
			g.drawImage(bmpM[1], x + 136, y + 14, 4);
		}
		if (drawGold >= 1000000) {
			num[0].setBase(1);
			num[0].drawNumber(g, (drawGold / 1000000) % 1000, x + 103,
					y + 4, 8);
			g.drawImage(bmpM[1], x + 103, y + 14, 4);
		}

		if (Math.abs(drawStone - getVelnerel()) > 10) {
			// For a negative difference, >> is an arithmetic shift, so -100 >> 1 is -50 and the
			// count moves down.
			drawStone += (getVelnerel() - drawStone) >> 1;
		} else if (drawStone < getVelnerel()) {
			drawStone++;
		} else if (drawStone > getVelnerel()) {
			drawStone--;
		}
		num[1].setBase(3);
		num[1].drawNumber(g, drawStone % 1000, x + 169, y + 26, 8);
		if (drawStone >= 1000) {
			if (drawStone >= 1000000)
				num[1].setBase(3);
			else
				num[1].setBase(1);
			num[1].drawNumber(g, (drawStone / 1000) % 1000, x + 136,
					y + 26, 8);
			g.drawImage(bmpM[2], x + 136, y + 36, 4);
		}
		if (drawStone >= 1000000) {
			num[1].setBase(1);
			num[1].drawNumber(g, (drawStone / 1000000) % 1000, x + 103,
					y + 26, 8);
			g.drawImage(bmpM[2], x + 103, y + 36, 4);
		}
	}

	/**
	 * Mirrors the Bitmap version with GL calls and imgM. It shares the drawGold and drawStone
	 * counters, so calling both versions in one frame advances the animation twice.
	 */
	static void drawGoldGL(G g, int x, int y) {
		if (Math.abs(drawGold - getGold()) > 10) {
			drawGold += (getGold() - drawGold) >> 1;
		} else if (drawGold < getGold()) {
			drawGold++;
		} else if (drawGold > getGold()) {
			drawGold--;
		}
		g.drawImageGL(imgM[0], x, y, 4);
		num[0].setBase(3);
		num[0]
				.drawNumberGL(g, drawGold % 1000, x + 169, y + 4,
						8);

		if (drawGold >= 1000) {
			if (drawGold >= 1000000)
				num[0].setBase(3);
			else
				num[0].setBase(1);
			num[0]
					.drawNumberGL(g, (drawGold / 1000) % 1000, x + 136, y + 4,
							8);
			g.drawImageGL(imgM[1], x + 136, y + 14, 4);
		}
		if (drawGold >= 1000000) {
			num[0].setBase(1);
			num[0].drawNumberGL(g, (drawGold / 1000000) % 1000, x + 103,
					y + 4, 8);
			g.drawImageGL(imgM[1], x + 103, y + 14, 4);
		}

		if (Math.abs(drawStone - getVelnerel()) > 10) {
			drawStone += (getVelnerel() - drawStone) >> 1;
		} else if (drawStone < getVelnerel()) {
			drawStone++;
		} else if (drawStone > getVelnerel()) {
			drawStone--;
		}
		num[1].setBase(3);
		num[1]
				.drawNumberGL(g, drawStone % 1000, x + 169, y + 26,
						8);
		if (drawStone >= 1000) {
			if (drawStone >= 1000000)
				num[1].setBase(3);
			else
				num[1].setBase(1);
			num[1]
					.drawNumberGL(g, (drawStone / 1000) % 1000, x + 136,
							y + 26, 8);
			g.drawImageGL(imgM[2], x + 136, y + 36, 4);
		}
		if (drawStone >= 1000000) {
			num[1].setBase(1);
			num[1].drawNumberGL(g, (drawStone / 1000000) % 1000, x + 103,
					y + 26, 8);
			g
					.drawImageGL(imgM[2], x + 103, y + 36, 4);
		}
	}
	/**
	 * Text that fits is drawn with anchor 8 at the right edge x+w. Longer text is clipped to a w
	 * by 60 box and shifted by Timer.getFrameLoop over a range from -5 to the overflow plus 5.
	 * resetClip must follow so later drawing is not clipped.
	 */
	public static void drawID(G g, String str, int x, int y, int w) {
		if (g.getTextSize(str) < w) {
			g.drawString(str, x + w, y, 8);
		} else {
			g.setClip(x, y, w, 60);
			g.drawString(str, x
					- Timer.getFrameLoop(-5, g.getTextSize(str) - w + 5, 40),
					y, 0);
			g.resetClip();
		}
	}
	
	/**
	 * num is in hundredths of a second, so 12345 draws minutes 2, seconds 3 and hundredths 45.
	 * Negative values draw as zero. big selects tnum with imgN; otherwise snum with imgsN is used
	 * at tighter offsets.
	 */
	static void drawTime(G g, int num, int x, int y, boolean big) {
		if (num < 0)
			num = 0;
		if (big) {
			g.drawImageGL(imgN[0], x + 43, y, 4);
			g
					.drawImageGL(imgN[1], x + 100, y + 4, 4);
			tnum
					.drawNumberGL(g, (num / 6000) % 60, x, y, 4);
			tnum.drawNumberGL(g, (num / 100) % 60, x + 60, y, 4);
			tnum.drawNumberGL(g, num % 100, x + 114, y, 4);
		} else {
			g.drawImageGL(imgsN[0], x + 26, y, 4);
			g.drawImageGL(imgsN[1], x + 60, y + 4, 4);
			snum
					.drawNumberGL(g, (num / 6000) % 60, x, y, 4);
			snum.drawNumberGL(g, (num / 100) % 60, x + 36, y, 4);
			snum.drawNumberGL(g, num % 100, x + 68, y, 4);
		}
	}

	/**
	 * Seconds and hundredths get a leading zero below 10, and minutes are not padded or wrapped.
	 * Example: 6505 prints "1:05.05".
	 */
	static void drawTimeString(G g, int num, int x, int y) {
		int n = (num / 100) % 60;
		if (n < 10) {
			if (num % 100 < 10) {
				g.drawString((num / 6000) + ":0" + n + "."
						+ "0" + (num % 100), x, y, 0);
			} else {
				g.drawString((num / 6000) + ":0" + n + "." + (num % 100),
						x, y, 0);
			}
		} else {
			if (num % 100 < 10) {
				g.drawString((num / 6000) + ":" + n + "." + "0"
						+ (num % 100), x, y, 0);
			} else {
				g.drawString((num / 6000) + ":" + n + "."
						+ (num % 100), x, y, 0);
			}
		}
	}

	/**
	 * Truncates the scaled balance, so goldNum values from 324 to 647 all read as 1.
	 */
	static int getGold() {
		return (int) (goldNum / 324);
	}

	static int getVelnerel() {
		return (int) (velnerelNum / 324);
	}
}
