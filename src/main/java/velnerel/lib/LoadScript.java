/*
 * Reads records from a table-indexed binary file, loaded either from an asset in a
 * language-specific "dat" folder or from a byte array. The header is a 2-byte little-endian count,
 * followed by count+1 two-byte little-endian byte offsets, so record i spans point[i] to
 * point[i+1]. goOffset copies one record into the read buffer, and the get methods then consume
 * that buffer in order by advancing offset, so goOffset must come first. getText serves string
 * records through one shared instance over "text".
 */
package velnerel.lib;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class LoadScript {
    int[] point;
    String fileName;
    InputStream is;
    public int length;
    byte[] read;
    int offset =0;
    int focus =0;
    static LoadScript textScript;
    //resource에서 읽은 데이터를 보관하고 있음
    byte[] array;

    /**
     * Little-endian, with byte off as the lowest: bytes 01 00 00 00 give 1.
     */
    static int getCInt(byte[] data, int off) {
        return ((data[off+3]<<24)&0xff000000)|((data[off+2]<<16)&0x00ff0000)|
                ((data[off+1]<< 8)&0x0000ff00)|((data[off+0]    )&0x000000ff);
    }
    /**
     * Little-endian 16-bit value: bytes 10 00 give 16.
     */
    static short getCShort(byte[] data, int off) {
        return (short)(((data[off+1]<< 8)&0xff00)|((data[off+0]    )&0xff));
    }
    /**
     * Opens the "text" file on first use and keeps it. Each call moves to the given row and reads
     * that row's first zero-terminated string.
     */
    static String getText(int index){
        if (textScript==null)
            textScript = new LoadScript("text");
        textScript.goOffset(index);
        return textScript.getVString();
    }

    public LoadScript(String fileName) {
        // English uses "dat/". Any other language code is appended to the folder name, so lang
        // "ko" and name "text" give "datko/text.dat".
        if (def.lang.equals("en"))
            this.fileName = "dat/"+fileName + ".dat";
        else
            this.fileName = "dat"+def.lang+"/"+fileName + ".dat";
        try
        {
            is = Gcanvas.mC.getAssets().open(this.fileName);
            byte[] c_length = new byte[2];
            is.read(c_length);
            length = getCShort(c_length,0);

            point = new int[length + 1];
            for (int i = 0; i <= length; i++) {
                // Each offset is an unsigned 16-bit little-endian value, so no record can start
                // past byte 65535.
                point[i] = is.read() + (is.read() << 8);
            }

            // Header size is 2 count bytes plus (length+1)*2 table bytes: length 3 gives 2 + 8 =
            // 10. focus tracks where the stream now stands.
            focus = (length + 2) *2;
        }
        catch (Exception e) {
            System.out.println("readExcel error " + e);
        }
    }

    //for script resource
    public LoadScript( byte[] data){
        array = data;
        try {
            is = new ByteArrayInputStream(array);
            byte[] c_length = new byte[2];
            is.read(c_length);
            length = getCShort(c_length, 0);

            point = new int[length + 1];
            for (int i = 0; i <= length; i++) {
                point[i] = is.read() + (is.read() << 8);
            }

            focus = (length + 2) * 2;
        } catch (Exception e) {
            System.out.println("readExcel error " + e);
        }
    }

    public void close() {
        try {
            is.close();
            is = null;
            read = null;
            System.gc();
        }
        catch (Exception e) {}
    }

    public byte getByte1() {
        byte value = read[offset];
        offset++;
        return value;
    }

    public short getByte2() {
        short value = getCShort(read, offset);
        offset += 2;
        return value;
    }

    public int getInt() {
        int value = getCInt(read, offset);
        offset += 4;
        return value;
    }

    /**
     * Decodes a fixed-length field with the default charset and trims padding from both ends.
     */
    public String getString(int len) {
        String value = new String(read, offset, len).trim();
        offset += len;
        return value;
    }

    /**
     * Scans to the zero byte and counts the terminator too, so offset moves past it; trim then
     * drops the trailing NUL. Bytes 'A','B',0 give "AB" and advance offset by 3. If GB2312
     * decoding is unavailable, null is returned but offset still advances.
     */
    public String getVString() {
        int pos = 0;

        while(read[offset+pos]!=0)
            pos++;
        pos++;
        String value=null;
        try {
            value = new String(read,offset,pos,"GB2312").trim();
        }

        catch(UnsupportedEncodingException e){
        }
        offset += pos;
        return value;
    }

    public void goOffset(int row){
        // The record length comes from consecutive table entries: point[row]=10 and
        // point[row+1]=25 give 15 bytes.
        read = new byte[point[row+1] - point[row]];
        try {
            // The stream only moves forward, so a record that starts before focus means reopening
            // the source and skipping from byte 0. The source is the array if one was given, else
            // the asset.
            if (focus > point[row]) {
                try {
                    is.close();
                }
                catch (Exception e) {}
                is = null;
                if (array!=null)
                    is = new ByteArrayInputStream(array);
                else
                    is = Gcanvas.mC.getAssets().open(fileName);
                is.skip(point[row]);
            } else {
                // The stream is already at or before the record, so only the gap is skipped: focus
                // 10 and point[row] 40 skip 30.
                is.skip(point[row] - focus);
            }
            is.read(read);
            // focus now marks the end of the record, which is where the stream stands after the
            // read.
            focus = read.length + point[row];
        }
        catch (Exception e) {
            System.out.println("readExcel error " + e);
        }

        // Reading of each record starts at its first byte.
        offset = 0;
    }


    /**
     * Performs the same header read as the file constructor, but on an existing instance, so one
     * object can switch to another file. Failures are silent here.
     */
    public void loadScript(String fileName) {
        if (def.lang.equals("en"))
            this.fileName = "dat/"+fileName + ".dat";
        else
            this.fileName = "dat"+def.lang+"/"+fileName + ".dat";
        try
        {
            is = Gcanvas.mC.getAssets().open(this.fileName);
            byte[] c_length = new byte[2];
            is.read(c_length);
            length = getCShort(c_length,0);

            point = new int[length + 1];
            for (int i = 0; i <= length; i++) {
                point[i] = is.read() + (is.read() << 8);
            }

            focus = (length + 2) *2;
        }
        catch (Exception e) {}
    }


}
