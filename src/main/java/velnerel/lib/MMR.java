/*
 * Plays a sprite animation made of several motions. Motion data comes from "mmr/<name>.MMR" or
 * from chunk 0 of an MSR file. Images are numbered PNGs in "mmr/<name>/", or are shared from
 * another MMR. Each motion holds frames; each frame lists pieces, each with a 1-based image index
 * and a signed x,y offset, and a per-motion Timer supplies the frame to show. setMotion chooses
 * the motion that draw, pause, resume, setFrame and setDelay act on.
 */
package velnerel.lib;

public class MMR {
    String name;
    public Image img[];
    Timer timer;
    MotionSet mSet[];
    int nCurMotion;
    int imgNum;
    int msetNum;
    public int posX;
    public int posY;
    /**
     * True when this instance loaded its own images. close recycles images only in that case, so
     * images shared from another MMR stay usable.
     */
    public boolean localImage;
    boolean isLoop;
    /**
     * 0 means opaque, because setAlpha stores 255 as 0; this lets draw skip alpha changes
     * entirely.
     */
    int alpha;
    int nCurFrame;

    public MMR(String str
    ) {
        posX = 0;
        posY = 0;
        name = str;

        getMMR(str);
        getImageRes(str);
    }

    /**
     * With a non-null mmr, reuses its image array and count and reads only the motion data for
     * str.
     */
    public MMR(String str, MMR mmr) {

        name = str;

        if (mmr!=null)
        {
            localImage = false;
            img = mmr.img;
            imgNum = mmr.imgNum;
            getMMR(str);
        }
        else {
        getMMR(str);
        getImageRes(str);
        }
    }
    public MMR(String str, int x, int y) {

        posX = x;
        posY = y;
        name = str;

        getMMR(str);
        getImageRes(str);
    }
    public MMR(MMR mmr) {

        name = mmr.name;

        if (mmr!=null)
        {
            localImage = false;
            img = mmr.img;
            imgNum = mmr.imgNum;
            getMMR(name);
        }
        else {
            getMMR(name);
            getImageRes(name);
        }
    }
    public MMR() {
    }

    public void close() {
        if (localImage)
            for (int i = 0; i < img.length; i++) {
                if (img[i] != null) {
                    img[i].recycle();
                    img[i] = null;
                }
            }
        mSet = null;
        timer = null;
    }

    public boolean draw(G g) {
        // The Timer decides the frame. Past the last frame, a looping animation restarts at 0,
        // while a non-looping one draws nothing and returns true to signal the end.
        nCurFrame = mSet[nCurMotion].timer.getFrame();
        if (nCurFrame > mSet[nCurMotion].maxFrame-1) {
            if (isLoop)  {
                resetFrame();
                nCurFrame = 0;
            }
            else  return true;
        }

        // Alpha is set only for translucent drawing and is put back to 255 afterwards, so later
        // draws on g are unaffected.
        if (alpha!=0)
            g.setAlpha(alpha);
        for (int i = 0; i < mSet[nCurMotion].nCount[nCurFrame]; i++) {
            // Stored indices are 1-based: stored 1 draws img[0]. Stored 0 wraps to 255, which is
            // never below imgNum (at most 50), so that piece is skipped.
            int nIdx = ((mSet[nCurMotion].nIdx[nCurFrame][i] - 1) & 0xFF);
            if (nIdx < imgNum) {
                g.drawImageGL(img[nIdx],
                        posX + mSet[nCurMotion].cx[nCurFrame][i],
                        posY +  mSet[nCurMotion].cy[nCurFrame][i], 0);
            }
        }

        if (alpha!=0)
            g.setAlpha(255);

        return false;
    }

    /**
     * Works like draw(g), but places pieces relative to the given origin instead of posX, posY. It
     * also treats a negative frame as out of range.
     */
    public boolean draw(G g, int offsetX, int offsetY) {

        nCurFrame = mSet[nCurMotion].timer.getFrame();
        if (nCurFrame<0 || nCurFrame > mSet[nCurMotion].maxFrame-1) {
            if (isLoop)  {
                resetFrame();
                nCurFrame = 0;
            }
            else  return true;
        }

        if (alpha!=0)
            g.setAlpha(alpha);
        for (int i = 0; i < mSet[nCurMotion].nCount[nCurFrame]; i++) {
            int nIdx = ((mSet[nCurMotion].nIdx[nCurFrame][i] - 1) & 0xFF);
            if (nIdx < imgNum) {

                g.drawImageGL(img[nIdx],
                        offsetX + mSet[nCurMotion].cx[nCurFrame][i],
                        offsetY + mSet[nCurMotion].cy[nCurFrame][i], 0);
            }
        }

        if (alpha!=0)
            g.setAlpha(255);

        return false;
    }

    public int getFrame() {
        return mSet[nCurMotion].timer.getFrame();
    }

    void getImageRes(String mmrName) {
        // Numbering must be contiguous from 0.png. The first missing file stops loading, leaving a
        // null slot after the last image; loading also stops when all 50 slots are full.
        img = new Image[50];
        imgNum = 0;
        localImage = true;

        // loads numbered images until one is missing
        while (imgNum < img.length) {
            img[imgNum] = Image.load("mmr/" + mmrName + "/" + imgNum + ".png");
            if (img[imgNum] == null)
                break;
            imgNum++;
        }

    }

    void getMMR(String str) {
        Buffer buffer;

        // Data is read in this order: motion count; then per motion, a frame count and a Timer
        // value read as a short; then per frame, a piece count; then per piece, an image index and
        // a packed int position.
        buffer = new Buffer("mmr/" + str + ".MMR");

        msetNum = buffer.get();
        // With no motions, mSet keeps its previous value and alpha and isLoop are not reset.
        if (msetNum <= 0)
            return;
        mSet = new MotionSet[msetNum];

        for (int i = 0; i < msetNum; i++) {
            int nFrameNum = buffer.get();

            mSet[i] = new MotionSet();
            mSet[i].nCount = new byte[nFrameNum];
            mSet[i].maxFrame = nFrameNum;
            mSet[i].nIdx = new byte[nFrameNum][];
            mSet[i].cx = new short[nFrameNum][];
            mSet[i].cy = new short[nFrameNum][];
            mSet[i].timer = new Timer(buffer
                    .getShort());

            for (int j = 0; j < nFrameNum; j++) {
                int n = buffer.get();
                mSet[i].nCount[j] = (byte) n;
                mSet[i].nIdx[j] = new byte[n];
                mSet[i].cx[j] = new short[n];
                mSet[i].cy[j] = new short[n];
                for (int k = 0; k < n; k++) {
                    mSet[i].nIdx[j][k] = (byte) buffer.get();

                    int pos = buffer.getInt();

                        // The high 16 bits are x and the low 16 are y, each cast to a signed
                        // short: 0xFFFE0005 gives cx -2 and cy 5.
                        mSet[i].cx[j][k] = (short) ((pos >> 16) & 0xffff);
                        mSet[i].cy[j][k] = (short) ((pos) & 0xffff);
                }
            }
        }
        alpha = 0;
        isLoop = true;

    }
    public void getMSR(String str) {
        int pos;
        MSR msr = new MSR();
        name = str;

        msr.open("mmr/"+str);
        // Chunk 0 holds the motion data, in the same layout that getMMR reads.
        Buffer buffer = new Buffer(msr.loadData(0));

        msetNum = buffer.get();
        if (msetNum <= 0)
            return;
        mSet = new MotionSet[msetNum];

        for (int i = 0; i < msetNum; i++) {
            int nFrameNum = buffer.get();

            mSet[i] = new MotionSet();
            mSet[i].nCount = new byte[nFrameNum];
            mSet[i].maxFrame = nFrameNum;
            mSet[i].nIdx = new byte[nFrameNum][];
            mSet[i].cx = new short[nFrameNum][];
            mSet[i].cy = new short[nFrameNum][];
            mSet[i].timer = new Timer(buffer
                    .getShort());

            for (int j = 0; j < nFrameNum; j++) {
                int n = buffer.get();
                mSet[i].nCount[j] = (byte) n;
                mSet[i].nIdx[j] = new byte[n];
                mSet[i].cx[j] = new short[n];
                mSet[i].cy[j] = new short[n];
                for (int k = 0; k < n; k++) {
                    mSet[i].nIdx[j][k] = (byte) buffer.get();

                    pos = buffer.getInt();

                    mSet[i].cx[j][k] = (short) ((pos>>16) &0xffff);
                    mSet[i].cy[j][k] = (short) ((pos    ) & 0xffff);
                }
            }
        }
        alpha = 0;

        // Chunks after the first count as images, so a file of 6 chunks gives 5 image slots.
        imgNum = msr.getSize()-1;

        img = new Image[imgNum];
        localImage = true;
        for (int i=0; i<imgNum; i++){
        }
    }

    public int getMotion() {
        return nCurMotion;
    }

    public int height() {
        // Takes the height from the first image.
        return img[0].h;
    }

    public boolean isNextFrame() {
        return mSet[nCurMotion].timer.isNextFrame();
    }
    boolean loadMMR(String name)
    {
        this.name = name;
        getMMR(name);
        getImageRes(name);
        return true;
    }

    public void pause() {
        mSet[nCurMotion].timer.pause();
    }

    /**
     * Unlike close, drops the image references without recycling them and sets imgNum to zero.
     */
    void release() {
        if (localImage)
        {
            for (int i = 0; i < imgNum; i++)
                img[i] = null;
            imgNum = 0;
        }

        timer = null;
        mSet = null;
    }

    void resetFrame() {
        mSet[nCurMotion].timer.reset();
    }

    public void resume() {
        mSet[nCurMotion].timer.resume();
    }

    public void setAlpha(int value) {
        // Both 255 and 0 end up meaning opaque.
        alpha = value==255? 0: value;
    }

    public void setDelay(int value) {
        mSet[nCurMotion].timer.setDelay(value);
    }

    public void setFrame(int nFrame) {
        mSet[nCurMotion].timer.setFrame(nFrame);
    }

    public void setLoop(boolean isLoop) {
        this.isLoop = isLoop;
    }
    /**
     * Clamps the motion index into range: with 3 motions, 7 becomes 2 and -1 becomes 0.
     */
    public void setMotion(int n)
    {
        nCurMotion = n;
        if (nCurMotion<0)
            nCurMotion = 0;
        else if (nCurMotion >mSet.length -1 )
            nCurMotion = mSet.length -1 ;
    }

    public void setPos(int x, int y) {
        posX = x;
        posY = y;
    }
}
