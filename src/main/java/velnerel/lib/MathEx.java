/*
 * Wraps one shared Random and converts between headings and vectors scaled by 1024. sin and cos
 * give the x and y parts, and getAngle reverses them. For example, heading 0 is (0, -1024),
 * heading 90 is (1024, 0), and getAngle(1024, 0) is 90.
 */
package velnerel.lib;

import java.util.Random;

/**
 * Integer maths for headings in degrees, clockwise from screen-up, with sines scaled by 1024.
 */
public class MathEx {
	/**
	 * Static and shared; Play reseeds it by reflection to repeat a run.
	 */
	static Random random = new Random();

	/** Uniform over min..max, both ends included; min when max is below it. */
	public static int rand(int min, int max) {
		if (max <= min)
			return min;
		// For example, rand(3, 5) is 3 plus nextInt(3), so 3, 4 or 5.
		return min + random.nextInt(max - min + 1);
	}

	/** True with a chance of p percent. */
	public static boolean rate(int p) {
		// rate(30) holds for 30 of the 100 values 0..99.
		return rand(0, 99) < p;
	}

	/** The x part of heading deg. */
	public static int sin(int deg) {
		return (int) Math.round(1024 * Math.sin(Math.toRadians(deg % 360)));
	}

	/** The screen-y part of heading deg: up is negative. */
	public static int cos(int deg) {
		return (int) -Math.round(1024 * Math.cos(Math.toRadians(deg % 360)));
	}

	/** Heading of (dx,dy) in 0..359; 0 for a zero vector. */
	public static int getAngle(int dx, int dy) {
		if (dx == 0 && dy == 0)
			return 0;
		// atan2(dx, -dy) measures clockwise from screen-up. For example, (0, 5), pointing down,
		// gives 180.
		int a = (int) Math.round(Math.toDegrees(Math.atan2(dx, -dy)));
		// Folds negative results into range: (-1, 0) gives -90, then 270.
		return (a + 360) % 360;
	}

	public static int getLength(int dx, int dy) {
		// Squares are taken in double to avoid int overflow, and the result is truncated: (3, 4)
		// gives 5 and (1, 1) gives 1.
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}
}
