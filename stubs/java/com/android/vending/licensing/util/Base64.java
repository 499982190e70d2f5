// Stand-in for the licensing library's Base64 helper, which no registry serves: it hands on to
// the platform's decoder.
package com.android.vending.licensing.util;

public class Base64 {
	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
