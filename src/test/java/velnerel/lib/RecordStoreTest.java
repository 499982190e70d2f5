/*
 * Writes records through MS_RMS and FileIO into app storage and reads them back, and checks
 * Buffer's byte order. setContext hands Gcanvas the application before each test. Records are
 * opened with true to write and false to read, and closed before they are reopened. Fields are
 * read back in the order they were written, and strings with the lengths they were written with.
 */
package velnerel.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
	@Before
	public void setContext() {
		Gcanvas.setContext(RuntimeEnvironment.getApplication());
	}

	@Test
	public void aRecordReadsBackFieldForField() {
		MS_RMS out = new MS_RMS();
		out.open("rec", true);
		out.writeBool(true);
		out.writeInt(-123456);
		out.writeLong(1L << 40);
		// Each string is written with a length and must be read with the same one; the empty
		// string also round-trips.
		out.writeString("", 50);
		out.writeString("driver", 20);
		out.writeByteArray(new byte[] { 1, 2, 3 });
		out.close();

		MS_RMS in = new MS_RMS();
		assertTrue(in.open("rec", false));
		assertTrue(in.readBool());
		assertEquals(-123456, in.readInt());
		assertEquals(1L << 40, in.readLong());
		assertEquals("", in.readString(50));
		assertEquals("driver", in.readString(20));
		byte[] b = new byte[3];
		in.readByteArray(b);
		assertArrayEquals(new byte[] { 1, 2, 3 }, b);
		in.close();
	}

	@Test
	public void aMissingRecordOpensFalseAndCreateTruncates() {
		MS_RMS rms = new MS_RMS();
		assertFalse(rms.open("none", false));
		rms.close();

		rms.open("short", true);
		rms.writeInt(1);
		rms.writeInt(2);
		rms.close();
		// Opening with true truncates. After writing 1 and 2 and then only 3, a single int
		// remains, and a second read throws IllegalArgumentException.
		rms.open("short", true);
		rms.writeInt(3);
		rms.close();
		assertTrue(rms.open("short", false));
		assertEquals(3, rms.readInt());
		try {
			rms.readInt();
			throw new AssertionError("read past the record");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void aLargeGhostFileGrowsAndDeleteRemovesIt() {
		FileIO f = new FileIO();
		f.open("tr_0_.gcd", true);
		f.writeByte((byte) 0);
		// One byte plus 100000 ints makes 400001 bytes. Skipping 4 * 99999 bytes after the first
		// byte lands on the last int, 99999.
		for (int i = 0; i < 100000; i++)
			f.writeInt(i);
		f.close();
		assertTrue(f.open("tr_0_.gcd", false));
		assertEquals(0, f.readByte());
		f.readByteArray(new byte[4 * 99999]);
		assertEquals(99999, f.readInt());
		f.close();

		// MS_RMS.delete removes the file that FileIO wrote, so opening it again for reading fails.
		MS_RMS.delete("tr_0_.gcd");
		assertFalse(new FileIO().open("tr_0_.gcd", false));
	}

	@Test
	public void aBufferMadeFromAStreamReadsItsBytes() {
		Buffer b = new Buffer(new ByteArrayInputStream(new byte[] { 4, 3, 2, 1 }));
		// Bytes 4, 3, 2, 1 read as 0x01020304, so getInt is little-endian.
		assertEquals(0x01020304, b.getInt());
	}
}
