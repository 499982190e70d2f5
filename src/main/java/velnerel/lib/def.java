/*
 * bKr and lang are mutable statics that default to English; V is a constant flag value.
 */
package velnerel.lib;

/**
 * Build settings: bKr selects the Korean assets and texts, lang the data folder and help page,
 * and V is the value that asks gradientFillRect for a vertical gradient.
 */
public class def {
	public static boolean bKr = false;
	public static String lang = "en";
	public static final int V = 1;
}
