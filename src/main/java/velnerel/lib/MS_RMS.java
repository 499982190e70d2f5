/*
 * Keeps one open record at a time in a Buffer. open either starts an empty 1024-byte write buffer
 * or reads the whole file into one. The read and write methods move through that buffer in order,
 * and close writes it out only when the record was opened for writing, dropping it either way.
 * Reads must follow the order and field sizes used when the record was written.
 */
package velnerel.lib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A record store: each record is a file of that exact name in the app's files directory, read
 * and written in order, little-endian as in Buffer. A record opened for writing is rewritten
 * whole on close.
 */
public class MS_RMS {
	String name;
	Buffer buf;
	boolean write;

	/**
	 * With create the record starts empty; without it, false means the record does not exist.
	 */
	public boolean open(String name, boolean create) {
		this.name = name;
		// Only a record opened with create is written back on close; writes to a record opened for
		// reading are lost.
		write = create;
		if (create) {
			buf = new Buffer(1024);
			return true;
		}
		try {
			InputStream is = Gcanvas.mC.openFileInput(name);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] part = new byte[4096];
			// Copies the file in 4096-byte chunks until read returns no more bytes.
			for (int n; (n = is.read(part)) > 0;)
				bytes.write(part, 0, n);
			is.close();
			buf = new Buffer(bytes.toByteArray());
			return true;
		} catch (IOException e) {
			// After a false open the buffer is null, so no reads may follow.
			buf = null;
			return false;
		}
	}

	public void close() {
		if (buf != null && write) {
			try {
				OutputStream os = Gcanvas.mC.openFileOutput(name, Context.MODE_PRIVATE);
				os.write(buf.getBuffer());
				os.close();
			} catch (IOException e) {
			}
		}
		// Dropped in both cases; the record must be opened again before further use.
		buf = null;
	}

	public static void delete(String name) {
		Gcanvas.mC.deleteFile(name);
	}

	/** The write buffer, doubled when n more bytes would not fit. */
	Buffer room(int n) {
		// Example: with focus 1020 and max_len 1024, an int (4 bytes) still fits exactly. A long
		// (1028 > 1024) grows the buffer to max(2048, 1028) = 2048.
		if (buf.focus + n > buf.max_len) {
			Buffer larger = new Buffer(Math.max(buf.max_len * 2, buf.focus + n));
			larger.put(buf.getBuffer());
			buf = larger;
		}
		return buf;
	}

	public int readInt() {
		return buf.getInt();
	}

	public long readLong() {
		return buf.getLong();
	}

	public boolean readBool() {
		return buf.getBool();
	}

	/** Reads a field of len bytes, without its zero padding. */
	public String readString(int len) {
		byte[] b = new byte[len];
		buf.get(b);
		// trim also strips the zero bytes used as padding, so "ab" written into an 8-byte field
		// reads back as "ab".
		return new String(b).trim();
	}

	public void readByteArray(byte[] dst) {
		buf.get(dst);
	}

	public void writeInt(int v) {
		room(4).put(v);
	}

	public void writeLong(long v) {
		room(8).put(v);
	}

	public void writeBool(boolean v) {
		room(1).put(v);
	}

	/** Writes s into a field of len bytes, cut or padded with zeros. */
	public void writeString(String s, int len) {
		byte[] b = new byte[len];
		// getBytes uses the platform's default charset, so len counts bytes, not characters.
		byte[] src = s.getBytes();
		// Longer strings are cut: "taxi" in a 2-byte field is stored as "ta".
		System.arraycopy(src, 0, b, 0, Math.min(len, src.length));
		writeByteArray(b);
	}

	public void writeByteArray(byte[] src) {
		room(src.length).put(src);
	}
}
