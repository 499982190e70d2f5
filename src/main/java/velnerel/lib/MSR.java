/*
 * Reads numbered chunks from a container opened as an asset ("<name>.msr") or as a raw resource.
 * The header is a little-endian chunk count followed by count+1 little-endian offsets, and chunk i
 * spans offset[i] to offset[i+1]. Chunks are read forward through one stream, which is reopened
 * from the start when an earlier chunk is needed. loadImage decodes a chunk as a PNG. When a
 * mapping mode was set through initMapping and registerMap, it first rewrites the palette and
 * patches the palette chunk's CRC so the edited bytes still decode.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class MSR {
    /**
     * Mapping modes: none; registered pairs only; or registered pairs with unmatched colours
     * turned grey or set to one silhouette colour.
     */
    static final int MAP2NONE = 0;

    static final int MAP2REGISTERED = 1;

    static final int MAP2GREYSCALE = 2;

    static final int MAP2SILHOUETTE = 3;

    InputStream is = null;

    int[] fromColorMap;

    int[] offset = null;

    /**
     * Current stream position in file bytes, compared with the offset table to decide whether to
     * skip forward or reopen.
     */
    int lPos = 0;

    int nColorMapSize;

    int nSize = 0;

    String strChunkFile = "";

    int[] toColorMap;

    int rgbSilhouette;

    /**
     * -1 means the source is the asset named by strChunkFile; any other value is the raw resource
     * id used to reopen.
     */
    int LastRID = -1;

    int fMappingType = 0;

    private int[] crc_table;

    protected int findPos(byte[] buffer, String pattern) {
        return findPos(buffer, pattern.getBytes());
    }

    /**
     * Returns the index of the first match, or -1. Only positions where the whole pattern fits are
     * tried.
     */
    protected int findPos(byte[] buffer, byte[] pattern) {
        int pos = -1;
        boolean found;
        for (int j = 0; j + pattern.length <= buffer.length; j++) {
            found = true;
            for (int i = 0; i != pattern.length; i++) {
                if (buffer[j + i] == pattern[i]) {
                    continue;
                } else {
                    found = false;
                    break;
                }
            }
            if (found) {
                return j;
            }
        }
        return pos;
    }

    /**
     * One table-driven CRC-32 step per byte; crc_table must already be built.
     */
    protected int update_crc(int crc, byte[] buf, int offset, int len) {
        int c = crc;
        int n;
        for (n = 0; n < len; n++) {
            c = crc_table[(c ^ buf[n + offset]) & 0xff] ^ (c >>> 8);
        }
        return c;
    }

    /**
     * Starts from all ones and inverts the result, which is how PNG chunk CRCs are computed.
     */
    protected int crc(byte[] buf, int offset, int len) {
        return ~update_crc(0xffffffff, buf, offset, len);
    }

    protected void changeColors(byte[] buffer) {

        int pos = findPos(buffer, "PLTE");
        if (pos < 0)
            return;
        // The 4 bytes before "PLTE" are the big-endian chunk length, and each entry is 3 bytes, so
        // length 48 gives 16 colours.
        int nColors = readInt(buffer, pos - 4) / 3;
        int nTemp, c, r, g, b, colorIndex;
        boolean bColorMapped;

        pos += 4;
        for (int i = 0; i < nColors; i++) {
            bColorMapped = false;
            // Reads 4 bytes and drops the last one, leaving the entry as 24-bit RGB to compare
            // with the registered colours.
            nTemp = readInt(buffer, pos);
            nTemp = nTemp >>> 8;

            // color Mapping
            for (colorIndex = 0; colorIndex < nColorMapSize; colorIndex++) {
                if (nTemp == fromColorMap[colorIndex]) {

                    buffer[pos] = (byte) ((toColorMap[colorIndex] >>> 16) & 0xff);
                    buffer[pos + 1] = (byte) ((toColorMap[colorIndex] >>> 8) & 0xff);
                    buffer[pos + 2] = (byte) ((toColorMap[colorIndex]) & 0xff);
                    bColorMapped = true;
                    break;
                }
            }
            // default color Mapping
            if (!bColorMapped && fMappingType > MAP2REGISTERED) {
                // Uses the channel average: r 90, g 120, b 150 gives 120 for all three.
                if (fMappingType == MAP2GREYSCALE) {
                    // 그레이 스케일
                    r = (nTemp >>> 16) & 0xff;
                    g = (nTemp >>> 8) & 0xff;
                    b = nTemp & 0xff;
                    c = (r + g + b) / 3;
                    buffer[pos] = (byte) c;
                    buffer[pos + 1] = (byte) c;
                    buffer[pos + 2] = (byte) c;
                } else
                {
                    // 실루에트 매핑
                    buffer[pos] = (byte) ((rgbSilhouette >>> 16) & 0xff);
                    buffer[pos + 1] = (byte) ((rgbSilhouette >>> 8) & 0xff);
                    buffer[pos + 2] = (byte) ((rgbSilhouette) & 0xff);
                }
            }
            pos += 3;
        }
        // crc recomputing over the chunk type and palette data
        nTemp = crc(buffer, pos - nColors * 3 - 4, nColors * 3 + 4);
        writeInt(buffer, pos, nTemp);
    }

    public void closeChunkFile()
    {
        if (is!=null)
        {
            offset = null;
            try {
                is.close();
            }
            catch (Exception e){}
            is = null;
            strChunkFile = null;
            LastRID = -1;
        }
    }

    /**
     * Feeds each int as four big-endian bytes, and builds the table if needed.
     */
    public int getCRC(int[] colors, int start, int size) {
        byte buffer[] = new byte[4];
        int crc;
        if (crc_table == null)
            make_crc_table();
        crc = 0xffffffff;
        for (int i = 0; i < size; i++) {
            buffer[3] = (byte) (colors[i + start] & 0xff);
            buffer[2] = (byte) ((colors[i + start] >> 8) & 0xff);
            buffer[1] = (byte) ((colors[i + start] >> 16) & 0xff);
            buffer[0] = (byte) ((colors[i + start] >> 24) & 0xff);
            crc = update_crc(crc, buffer, 0, 4);
        }
        return ~crc;
    }

    public int getSize() {
        // nSize includes the trailing end offset, so this returns the header's chunk count: count
        // 5 gives 6 offsets and chunks 0 to 4.
        return nSize - 1;
    }

    public void initMapping(int fMappingType, int color) {
        this.fMappingType = fMappingType;
        rgbSilhouette = color;
        nColorMapSize = 0;
        if (crc_table == null)
            make_crc_table();
    }

    public void loadChunk(int i, byte[] buffer) {
        try {
            // The stream only moves forward. An earlier chunk means reopening the asset (or the raw
            // resource) and skipping from its start.
            if (lPos <= offset[i]) {
                if (lPos < offset[i])
                    is.skip(offset[i] - lPos);
            } else {
                is.close();
                is = null;
                is = LastRID != -1 ? Gcanvas.mC.getResources().openRawResource(LastRID) : Gcanvas.mC.getAssets().open(strChunkFile);
                is.skip(offset[i]);
            }
            int n = 0, r;
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full or the stream ends.
            while (n < buffer.length && (r = is.read(buffer, n, buffer.length - n)) > 0)
                n += r;
            // lPos moves to the chunk's end, which is where the stream stands after a full read.
            // Exceptions are swallowed, and any bytes not read stay zero.
            lPos = offset[i + 1];
        } catch (Exception e) {
        }

    }

    public byte[] loadData(int i) {
        byte[] data;
        // An index at or past the chunk count gives null.
        if (i >= getSize())
            data = null;
        else {
            data = new byte[offset[i + 1] - offset[i]];
            loadChunk(i, data);
        }
        return data;
    }

    public Bitmap loadImage(int i) {
        Bitmap img = null;
        if (i >= getSize())
            img = null;
        else {
            byte[] byteArray = new byte[offset[i + 1] - offset[i]];

            loadChunk(i, byteArray);

            // Colours are rewritten in the raw bytes before decoding, and only when a "PLTE" chunk
            // is found; otherwise the bytes are left unchanged.
            if (fMappingType != MAP2NONE)
                changeColors(byteArray);

            img = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        }
        return img;
    }

    protected void make_crc_table() {
        int c, n, k;
        crc_table = new int[256];
        for (n = 0; n < 256; n++) {
            c = n;
            for (k = 0; k < 8; k++)
                c = ((c & 1) == 1) ? (0xedb88320 ^ (c >>> 1)) : (c >>> 1);
            crc_table[n] = c;
        }
    }

    public boolean open(String str) {
        boolean bLoadResult = true;

        // Opening the same file again does nothing, so its offsets and stream position are kept.
        if (!(str + ".msr").equals(strChunkFile)) {
            if (is != null)
                closeChunkFile();
            strChunkFile = str + ".msr";

            try {
                is = Gcanvas.mC.getAssets().open(strChunkFile);
                nSize = readInt() + 1;

                offset = new int[nSize];

                for (int i = 0; i < nSize; i++)
                    offset[i] = readInt();
            } catch (Exception e) {
                // On failure the name is cleared, so the next open of the same file retries.
                strChunkFile = null;
                return false;
            }
            // The stream is assumed to sit at offset[0], so the first chunk must start right after
            // the header, at byte 4 + 4*nSize.
            lPos = offset[0];
        }

        return bLoadResult;
    }

    public boolean openChunkFile(int rId) {
        boolean bLoadResult = true;

        // Works like open, but is keyed by resource id.
        if (LastRID != rId) {
            if (is != null)
                closeChunkFile();

            try {
                is = Gcanvas.mC.getResources().openRawResource(rId);
                nSize = readInt() + 1;

                offset = new int[nSize];

                for (int i = 0; i < nSize; i++)
                    offset[i] = readInt();

            } catch (Exception e) {
                return false;
            }
            lPos = offset[0];
            LastRID = rId;
        }

        return bLoadResult;
    }

    /**
     * Little-endian, unlike readInt(byte[], int), which reads big-endian PNG fields.
     */
    public int readInt() throws Exception {
        return (is.read()) | (is.read() << 8) | (is.read() << 16)
                | (is.read() << 24);
    }

    public int readInt(byte[] buffer, int pos) {
        return ((buffer[pos] & 0xff) << 24) + ((buffer[pos + 1] & 0xff) << 16)
                + ((buffer[pos + 2] & 0xff) << 8) + (buffer[pos + 3] & 0xff);
    }

    /**
     * Stores pairs of 24-bit RGB colours, and at most 16 fit. initMapping resets the count, so
     * pairs added afterwards overwrite earlier ones.
     */
    public void registerMap(int from, int to) {
        if (fromColorMap == null) {
            fromColorMap = new int[16];
            toColorMap = new int[16];
        }
        fromColorMap[nColorMapSize] = from;
        toColorMap[nColorMapSize++] = to;
    }

    /**
     * After this, loadImage decodes chunks unchanged until initMapping is called again.
     */
    public void releaseMap() {
        fromColorMap = null;
        toColorMap = null;
        crc_table = null;
        fMappingType = MAP2NONE;
        nColorMapSize = 0;
    }

    /**
     * Big-endian, matching PNG field order.
     */
    public void writeInt(byte[] buffer, int pos, int data) {
        buffer[pos] = (byte) ((data >> 24) & 0xff);
        buffer[pos + 1] = (byte) ((data >> 16) & 0xff);
        buffer[pos + 2] = (byte) ((data >> 8) & 0xff);
        buffer[pos + 3] = (byte) ((data) & 0xff);
    }
}
