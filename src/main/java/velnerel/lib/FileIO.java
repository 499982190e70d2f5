/*
 * Adds one-byte reads and writes to MS_RMS, growing the write buffer by one byte.
 */
package velnerel.lib;

/**
 * The ghost and score files (.gcd): records of the same store as MS_RMS, with single bytes too.
 */
public class FileIO extends MS_RMS {
	public byte readByte() {
		return buf.getByte();
	}

	public void writeByte(byte v) {
		room(1).put(v);
	}
}
