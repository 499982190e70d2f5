/*
 * Gcanvas is a Canvas that draws into an 800x480 off-screen bitmap, with helpers for anchored
 * images and text, tinting, clipping, gradients and line-wrapping of text. All the helpers share
 * two paints, drawPaint for shapes and images and textPaint for text, so colour, alpha and size
 * set through the setters carry over to later calls. The current clip is mirrored in crt so that
 * clipped image draws can put it back afterwards. The static loaders read files from the assets of
 * the Context given to setContext, which must be called before any loader or getString.
 */
package velnerel.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Anchor bits used by the drawing methods: 1 = horizontal centre, 8 = right,
 * 2 = vertical centre, 0x20 = bottom.
 */
public class Gcanvas extends Canvas {

    /**
     * crt mirrors the clip last set through the setClip or resetClip methods; the clipped
     * drawImage variants REPLACE the clip with it after drawing.
     */
    Rect scratchRect;
    Rect crt = new Rect(); // 剪切区
    /**
     * saveRt is a single save slot: saveClip overwrites it and restoreClip reads it back, so saves
     * do not nest.
     */
    Rect saveRt = new Rect();
    public Paint drawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public Paint textPaint = new Paint(7);
    /**
     * The fixed virtual screen size; the default buffer, captures, clearScreen and resetClip all
     * use these dimensions.
     */
    public static final int STATIC_SIZE_WIDTH = 800;
    public static final int STATIC_SIZE_HEIGHT = 480;
    Bitmap _buffer = null;
    Bitmap _captureBuffer = null;

    public static float W;
    public static float H;
    public static float scaleW;
    public static float scaleH;

    static BitmapFactory.Options opts;
    public static Context mC = null;

    public static void setContext(Context stage) {
        mC = stage;
    }

    /**
     * Scale factors map the virtual 800x480 screen onto the real one, e.g. a 1600x960 screen gives
     * scaleW = 2 and scaleH = 2.
     */
    public static void setScale(int width, int height) {
        W = width;
        H = height;

        scaleW = (W / STATIC_SIZE_WIDTH);
        scaleH = (H / STATIC_SIZE_HEIGHT);
    }

    /**
     * Allocates its own 800x480 ARGB buffer and draws into it; crt starts as the full buffer,
     * since that is the clip bounds of a fresh target.
     */
    public Gcanvas() {
        _buffer = Bitmap.createBitmap(Gcanvas.STATIC_SIZE_WIDTH, Gcanvas.STATIC_SIZE_HEIGHT, Bitmap.Config.ARGB_8888);
        setBitmap(_buffer);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        drawPaint.setStyle(Paint.Style.FILL);
        textPaint.setSubpixelText(true);
        textPaint.setLinearText(true);
        textPaint.setTextSize(20);
        drawPaint.setStrokeWidth(1);
        crt = getClipBounds();
    }

    /**
     * Wraps a caller-supplied bitmap; unlike the default constructor, textPaint keeps the default
     * Paint text size here.
     */
    public Gcanvas(Bitmap buffer) {
        _buffer = buffer;
        this.setBitmap(_buffer);
        drawPaint.setStyle(Paint.Style.FILL);
        drawPaint.setStrokeWidth(1);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        crt = getClipBounds();

    }

    public static String getString(int res) {
        return Gcanvas.mC.getString(res);
    }

    public void resetColorFilter() {
        drawPaint.setColorFilter(null);
    }

    /**
     * SRC_ATOP tints every drawn pixel to the given colour while keeping each pixel's own alpha,
     * so image shapes keep their outline; it stays on drawPaint until resetColorFilter.
     */
    public void setColorFilter(int color) {
        drawPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    }

    public void restoreScreen(Canvas canvas) {
        if (_captureBuffer != null)
            canvas.drawBitmap(_captureBuffer, 0, 0, drawPaint);
    }

    public void clearCaptureScreen() {
        if (_captureBuffer != null) {
            _captureBuffer.recycle();
            _captureBuffer = null;
        }
    }

    /**
     * Points the canvas at a new buffer just long enough to copy the current frame into it, then
     * retargets _buffer so later drawing goes back to the main buffer.
     */
    public void captureScreen() {
        _captureBuffer = Bitmap.createBitmap(Gcanvas.STATIC_SIZE_WIDTH, Gcanvas.STATIC_SIZE_HEIGHT, Bitmap.Config.ARGB_8888);
        _captureBuffer.eraseColor(0);
        setBitmap(_captureBuffer);
        drawBitmap(_buffer, 0, 0, null);
        setBitmap(_buffer);
    }

    /**
     * Stamps the image four times, offset 2 px left, right, up and down; any alpha set on
     * drawPaint beforehand applies to all four stamps, and the alpha is put back to opaque at the
     * end.
     */
    public void blurScreen(Bitmap captureBuffer) {
        drawImage(captureBuffer, -2, 0);
        drawImage(captureBuffer, 2, 0);
        drawImage(captureBuffer, 0, -2);
        drawImage(captureBuffer, 0, +2);
        drawPaint.setAlpha(255);
    }

    public void setClip(RECT rt) {
        crt.left = rt.x;
        crt.top = rt.y;
        crt.right = rt.x + rt.w;
        crt.bottom = rt.y + rt.h;
        clipRect(crt, Region.Op.REPLACE);

    }

    public void fillRect(float x, float y, float w, float h) {
        drawRect(x, y, x + w, y + h, drawPaint);
    }

    /**
     * Shows a w by h window of bmp at (x, y) whose top-left is bitmap pixel (dx, dy), e.g. one
     * frame of a sprite sheet; the temporary clip is then replaced by crt.
     */
    public void drawImageAlpha(int x, int y, int w, int h, Bitmap bmp, int dx, int dy, int alpha) {
        this.clipRect(x, y, x + w, y + h, Region.Op.INTERSECT);
        drawPaint.setAlpha(alpha);
        this.drawBitmap(bmp, x - dx, y - dy, drawPaint);
        drawPaint.setAlpha(255);
        this.clipRect(crt, Region.Op.REPLACE);
    }

    public void drawImageAlpha(Bitmap bmp, int x, int y, int alpha) {
        drawPaint.setAlpha(alpha);
        this.drawBitmap(bmp, x, y, drawPaint);
        drawPaint.setAlpha(255);
    }

    /**
     * A colour with a zero alpha byte borrows the paint's current alpha, e.g. 0x00FF00 while alpha
     * is 128 becomes 0x8000FF00; a colour that sets its own alpha is used unchanged.
     */
    public void setFontColor(int color) {
        if (((color) & 0xff000000) == 0)
            color = textPaint.getAlpha() << 24 | (color);

        textPaint.setColor(color);
    }

    public int stringLen(String str) {
        return (int) textPaint.measureText(str);
    }

    /**
     * Anchor bit 1 or 8 shifts the text left by half or all of its measured width; vertically the
     * baseline goes a full text size below y by default, half a size with bit 2, and at y with
     * 0x20.
     */
    public void drawString(String string, float x, float y, int anchor) {
        int dx = 0;
        if ((anchor & 1) != 0) {
            dx = (int) (textPaint.measureText(string) / 2);
        } else if ((anchor & 8) != 0) {
            dx = (int) (textPaint.measureText(string));
        }
        int dy = (int) textPaint.getTextSize();
        if ((anchor & 2) != 0) {
            dy = (int) (textPaint.getTextSize() / 2);
        } else if ((anchor & 0x20) != 0) {
            dy = 0;
        }

        // The float arguments select Canvas's own float drawText, so the int override's screen
        // scaling does not apply here. With size 20, a text 100 wide and anchor 1|2 at (400, 240),
        // the text is drawn at (350, 250).
        this.drawText(string, x - dx, dy + y, textPaint);
    }

    /** Draws at virtual-screen coordinates scaled to the real screen; always uses textPaint. */
    public void drawText(String string, int x, int y, Paint paint) {
        drawText(string, scaleW * x, scaleH * y, textPaint);
    }

    public void setFontSize(float size) {
        textPaint.setTextSize((size));
    }

    /**
     * Draws the whole string once in incColor, enlarged by 2*inc, as the outline, then redraws
     * each character at the normal size in the original colour on top of it. Here vertical anchors
     * move the baseline up from y, unlike in drawString.
     */
    public void drawStringStroke(String string, float x, float y, float inc, int incColor, int anchor) {
        int dx = 0;
        int dy = 0;
        int len = string.length();

        float tempSize = textPaint.getTextSize();
        int orgColor = textPaint.getColor();

        if ((anchor & 1) != 0) {
            dx = (int) (textPaint.measureText(string) / 2);
        } else if ((anchor & 8) != 0) {
            dx = (int) (textPaint.measureText(string));
        }

        if ((anchor & 2) != 0) {
            dy = (int) (textPaint.getTextSize() / 2);
        } else if ((anchor & 0x20) != 0) {
            dy = (int) (textPaint.getTextSize());
        }

        textPaint.setColor(incColor);
        textPaint.setTextSize(tempSize + 2 * inc);
        this.drawText(string, x - dx, y - dy, textPaint);

        textPaint.setColor(orgColor);

        int sx = 0;
        for (int i = 0; i < len; i++) {
            textPaint.setTextSize(tempSize + 2 * inc);
            // Each character is placed at the width of its prefix measured in the enlarged size,
            // so the characters line up with the outline glyphs beneath them; they are nudged inc
            // right and inc up to sit inside that outline.
            sx = (int) textPaint.measureText(string, 0, i);
            textPaint.setTextSize(tempSize);
            this.drawText(string.substring(i, i + 1), x - dx + sx + inc, y - dy - inc, textPaint);
        }
        textPaint.setTextSize(tempSize);

    }

    public Bitmap getBuffer() {
        return _buffer;
    }

    /**
     * The new bitmap is erased to fully transparent before it becomes the drawing target.
     */
    public void setBuffer(Bitmap bmp) {
        _buffer = bmp;
        _buffer.eraseColor(0);
        setBitmap(_buffer);
    }

    public void drawImage(int x, int y, int w, int h, Bitmap bmp, int dx, int dy) {
        this.clipRect(x, y, x + w, y + h, Region.Op.INTERSECT);
        this.drawBitmap(bmp, x - dx, y - dy, drawPaint);
        this.clipRect(crt, Region.Op.REPLACE);
    }

    public void drawImage(Bitmap bmp, float x, float y) {
        this.drawBitmap(bmp, x, y, drawPaint);
    }

    /**
     * Anchor bits pick which point of the bitmap lands on (x, y): bit 1 or 8 moves it left by half
     * or the full width, and bit 2 or 0x20 moves it up by half or the full height.
     */
    public void drawImage(Bitmap bmp, int x, int y, int anchor) {
        int dx = 0;
        int dy = 0;

        if ((anchor & 1) != 0) {
            dx = bmp.getWidth() / 2;
        } else if ((anchor & 8) != 0) {
            dx = bmp.getWidth();
        }
        if ((anchor & 2) != 0) {
            dy = bmp.getHeight() / 2;
        } else if ((anchor & 0x20) != 0) {
            dy = bmp.getHeight();
        }

        this.drawBitmap(bmp, x - dx, y - dy, drawPaint);
    }

    /**
     * Copies the whole buffer to the app canvas at (0, 0) without scaling.
     */
    public void rePaint(Canvas appCanvas) {
        appCanvas.drawBitmap(_buffer, 0, 0, drawPaint);
    }

    public void setColor(int c) {
        if (((c) & 0xff000000) == 0)
            c = drawPaint.getAlpha() << 24 | (c);

        drawPaint.setColor(c);
    }

    public void setAlpha(int alpha) {
        drawPaint.setAlpha(alpha);
    }

    public void drawLine(float x1, float y1, float x2, float y2) {
        this.drawLine(x1, y1, x2, y2, drawPaint);
    }

    /**
     * Draws an outline only; the style goes back to FILL, the style the other shape helpers
     * expect.
     */
    public void drawRect(int x1, int y1, int len, int len2) {
        drawPaint.setStyle(Paint.Style.STROKE);
        this.drawRect(x1, y1, x1 + len, y1 + len2, drawPaint);
        drawPaint.setStyle(Paint.Style.FILL);
    }

    public void drawRoundRect(int x, int y, int w, int h, int rx, int ry) {
        // Anti-aliasing is switched on here and left on for every later draw that uses drawPaint.
        drawPaint.setAntiAlias(true);
        RectF r = new RectF(x, y, x + w, y + h);
        this.drawRoundRect(r, rx, ry, drawPaint);
    }

    public int getPixelColor(Bitmap bm, int x, int y) {
        return bm.getPixel(x, y);
    }

    /**
     * A colour with no alpha byte is made opaque, so clearing always covers the full 800x480 area;
     * the previous paint colour is put back afterwards.
     */
    public void clearScreen(int color) {
        int tmp = drawPaint.getColor();

        if (((color) & 0xff000000) == 0)
            color = 0xff000000 | (color);

        drawPaint.setColor(color);
        this.drawRect(0, 0, Gcanvas.STATIC_SIZE_WIDTH, Gcanvas.STATIC_SIZE_HEIGHT, drawPaint);
        drawPaint.setColor(tmp);
    }

    public void resetClip() {
        crt.left = 0;
        crt.top = 0;
        crt.right = Gcanvas.STATIC_SIZE_WIDTH;
        crt.bottom = Gcanvas.STATIC_SIZE_HEIGHT;
        this.clipRect(0, 0, Gcanvas.STATIC_SIZE_WIDTH, Gcanvas.STATIC_SIZE_HEIGHT, Region.Op.REPLACE);
    }

    public void restoreClip() {
        crt.left = saveRt.left;
        crt.top = saveRt.top;
        crt.right = saveRt.right;
        crt.bottom = saveRt.bottom;
        this.clipRect(saveRt, Region.Op.REPLACE);
    }

    public void saveClip() {
        saveRt.left = crt.left;
        saveRt.top = crt.top;
        saveRt.right = crt.right;
        saveRt.bottom = crt.bottom;
    }

    public void setClip(int x, int y, int w, int h) {
        crt.left = x;
        crt.top = y;
        crt.right = x + w;
        crt.bottom = y + h;
        this.clipRect(crt, Region.Op.REPLACE);
    }

    /**
     * A t equal to def.V runs the gradient from top to bottom, and any other value runs it from
     * left to right; the shader is removed afterwards so later fills are solid.
     */
    public void gradientFillRect(float x1, float y1, float len, float len2, int c1, int c2, int t) {
        LinearGradient mylg = null;
        if (t == def.V)
            mylg = new LinearGradient(x1, y1, x1, y1 + len2, c1, c2, Shader.TileMode.CLAMP);
        else
            mylg = new LinearGradient(x1, y1, x1 + len, y1, c1, c2, Shader.TileMode.CLAMP);

        drawPaint.setShader(mylg);
        this.drawRect(x1, y1, x1 + len, y1 + len2, drawPaint);
        drawPaint.setShader(null);
    }

    public void drawImageAngle(Bitmap imgPrev, int x, int y, int angle, int anchor) {
        int dx = 0;
        int dy = 0;

        if ((anchor & 1) != 0) {
            dx = imgPrev.getWidth() / 2;
        } else if ((anchor & 8) != 0) {
            dx = imgPrev.getWidth();
        }
        if ((anchor & 2) != 0) {
            dy = imgPrev.getHeight() / 2;
        } else if ((anchor & 0x20) != 0) {
            dy = imgPrev.getHeight();
        }

        // Translating to (x, y) before rotating makes the bitmap turn by angle degrees around its
        // anchor point.
        this.save();
        this.translate(x, y);
        this.rotate(angle);
        this.drawBitmap(imgPrev, -dx, -dy, drawPaint);
        this.restore();
    }

    public void drawImageSkew(Bitmap imgPrev, int x, int y, float sx, float sy, int anchor) {
        int dx = 0;
        int dy = 0;

        if ((anchor & 1) != 0) {
            dx = imgPrev.getWidth() / 2;
        } else if ((anchor & 8) != 0) {
            dx = imgPrev.getWidth();
        }
        if ((anchor & 2) != 0) {
            dy = imgPrev.getHeight() / 2;
        } else if ((anchor & 0x20) != 0) {
            dy = imgPrev.getHeight();
        }

        this.save();
        // The skew also applies to (x, y), so the drawn position shifts with the skew factors.
        this.skew(sx, sy);
        this.drawBitmap(imgPrev, x - dx, y - dy, drawPaint);
        this.restore();

    }

    public void drawImageScale(Bitmap imgPrev, int x, int y, float sx, float sy, int anchor) {
        int dx = 0;
        int dy = 0;

        if ((anchor & 1) != 0) {
            // Anchor offsets use the scaled size, and the draw position is divided by the scale
            // because scale() multiplies every coordinate. E.g. a 100x50 bitmap, sx = 2, anchor 1,
            // x = 400: dx = 100, it is drawn at 150 in scaled space, so it lands at 300 and spans
            // 200 px centred on 400.
            dx = (int) (sx * imgPrev.getWidth() / 2);
        } else if ((anchor & 8) != 0) {
            dx = (int) (sx * imgPrev.getWidth());
        }
        if ((anchor & 2) != 0) {
            dy = (int) (sy * imgPrev.getHeight() / 2);
        } else if ((anchor & 0x20) != 0) {
            dy = (int) (sy * imgPrev.getHeight());
        }

        this.save();
        this.scale(sx, sy);
        this.drawBitmap(imgPrev, (x - dx) / sx, (y - dy) / (sy), drawPaint);
        this.restore();
    }

    public void drawImageSize(Bitmap imgPrev, int x, int y, int w, int h) {
        // Scale factors stretch the bitmap to exactly w by h, e.g. a 50x25 bitmap into 100x100
        // gives sx = 2 and sy = 4; x and y are divided by them so the top-left still lands on (x,
        // y).
        float sx = (float) w / imgPrev.getWidth();
        float sy = (float) h / imgPrev.getHeight();

        this.save();
        this.scale(sx, sy);
        this.drawBitmap(imgPrev, (x) / sx, (y) / (sy), drawPaint);
        this.restore();
    }

    public void drawImageColor(Bitmap imgPrev, int x, int y, int color) {
        drawPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        drawBitmap(imgPrev, x, y, drawPaint);

        // Setting the filter to null also removes any filter set earlier by setColorFilter.
        drawPaint.setColorFilter(null);

    }

    public void drawEffectRect(int x, int y, int w, int h) {

        // Timer.getFrame supplies the dash phase, so calls on different frames shift the stamped
        // pattern along the edges.
        float phase = Timer.getFrame(0, 500, 50);

        // define a path
        Path path = new Path();
        path.moveTo(-2, 0);
        path.lineTo(2, -4);
        path.lineTo(-2, -4);
        path.lineTo(-6, 0);
        path.lineTo(-2, 4);
        path.lineTo(2, 4);

        // create a path effect
        PathDashPathEffect dashEffect = new PathDashPathEffect(path, 8, phase, PathDashPathEffect.Style.ROTATE);

        // compose with a corner
        ComposePathEffect cornerEffect = new ComposePathEffect(dashEffect, new CornerPathEffect(10));

        // set the effect
        drawPaint.setPathEffect(cornerEffect);
        drawPaint.setStyle(Paint.Style.STROKE);
        this.drawRect(x, y, x + w, y + h, drawPaint);
        // The path effect and FILL style are put back so later fills are not dashed.
        drawPaint.setStyle(Paint.Style.FILL);
        drawPaint.setPathEffect(null);
    }

    /**
     * Replicates gray into the red, green and blue bytes with opaque alpha, e.g. 0x80 gives
     * 0xff808080; any value above 255 becomes black.
     */
    public static int getColorGrayScale(int gray) {
        if (gray > 255) {
            gray = 0;
        }
        return 0xff000000 + ((gray << 8) + gray + (gray << 16));
    }

    /**
     * Maps 0 to 999 across a hue ramp with no alpha byte: 0 to 249 goes red to yellow, 250 to 499
     * yellow to green, 500 to 749 green to cyan, and 750 to 999 cyan to blue, e.g. 100 gives
     * 0xff6400. Negative values give red and 1000 or more gives blue.
     */
    public int gradientColor(int i) {
        return i >= 0 ? (i < 250 ? 0xff0000 + (i << 8) : (i < 500 ? 0xffff00 - ((i - 250) << 16) : (i < 750 ? 0xff00 + (i - 500)
                : (i < 1000 ? 0xffff - ((i - 750) << 8) : 0xff)))) : 0xff0000;
    }

    /**
     * Returns null if the asset cannot be opened or read; only IOException is caught here, whereas
     * loadImg catches any Exception.
     */
    public static Bitmap loadBitmap(String img) {
        InputStream is = null;
        Bitmap bmp = null;
        try {
            is = Gcanvas.mC.getAssets().open(img);
            bmp = BitmapFactory.decodeStream(is, null, opts);
            is.close();
        } catch (IOException e) {
            return null;

        }
        return bmp;
    }

    /**
     * Wraps s into lines that each reach the width just before their last character is added. E.g.
     * at width 100 with 12-px characters, a line stops after 9 characters, 108 px. A space keeps
     * extending the line past the width, a newline ends the line and is dropped, and an empty s
     * gives an empty array.
     */
    public static String[] getMultiString(String s, int width, int font_size) {
        Paint p = new Paint();
        p.setTextSize(font_size);

        ArrayList<String> stext = new ArrayList<String>();
        int start = 0;
        int end = 0;
        int maxlens = 0;

        // When def.bKr is set, lines may break at any character.
        if (def.bKr) {
            while (end < s.length()) {
                String buffer = new String();
                while (end < s.length() && (p.measureText(buffer) < width || s.substring(end, end + 1).equals(" "))) {
                    if (s.charAt(end) == '\n') {
                        end = end + 1;
                        break;
                    }
                    end++;
                    buffer = s.substring(start, end);
                }

                stext.add(buffer);
                start = end;
                maxlens++;
            }

        } else {
            while (end < s.length()) {
                String buffer = new String();
                while (end < s.length() && (p.measureText(buffer) < width || s.substring(end, end + 1).equals(" "))) {
                    if (s.charAt(end) == '\n') {
                        end = end + 1;
                        break;
                    }
                    end++;
                    buffer = s.substring(start, end);
                }

                if (end < s.length())
                    Log.d("" + end, s.charAt(end) + " " + start);

                // do not break inside a word
                while (start + 1 < end && end < s.length() && s.charAt(end - 1) != '\n' && s.charAt(end) <= 'z' && s.charAt(end) >= 'A') {
                    buffer = s.substring(start, --end);
                }

                stext.add(buffer);
                start = end;
                maxlens++;
            }
        }

        return stext.toArray(new String[0]);
    }

    /**
     * Same wrapping as the static version, but measured with textPaint's current size, and without
     * a break it backs off over any character from '!' to 'z'.
     */
    public String[] getMultiString(String s, int width) {
        ArrayList<String> stext = new ArrayList<String>();
        int start = 0;
        int end = 0;
        int maxlens = 0;

        if (def.bKr) {
            while (end < s.length()) {
                String buffer = new String();
                while (end < s.length() && (textPaint.measureText(buffer) < width || s.substring(end, end + 1).equals(" "))) {
                    if (s.charAt(end) == '\n') {
                        end = end + 1;
                        break;
                    }
                    end++;
                    buffer = s.substring(start, end);
                }

                stext.add(buffer);
                start = end;
                maxlens++;
            }

        } else {
            while (end < s.length()) {
                String buffer = new String();
                while (end < s.length() && (textPaint.measureText(buffer) < width || s.substring(end, end + 1).equals(" "))) {
                    if (s.charAt(end) == '\n') {
                        end = end + 1;
                        break;
                    }
                    end++;
                    buffer = s.substring(start, end);
                }

                // do not break inside a run of printable characters
                while (start + 1 < end && end < s.length() && s.charAt(end - 1) != '\n' && s.charAt(end) < '{' && s.charAt(end) > ' ') {
                    buffer = s.substring(start, --end);
                }

                stext.add(buffer);
                start = end;
                maxlens++;
            }
        }

        return stext.toArray(new String[0]);
    }

    public int getTextSize(String s) {
        return (int) textPaint.measureText(s);
    }

    public static Bitmap loadImg(String img) {
        InputStream is = null;
        Bitmap bmp = null;
        try {
            is = Gcanvas.mC.getAssets().open(img);
            bmp = BitmapFactory.decodeStream(is, null, opts);
            is.close();

        } catch (Exception e) {
            return null;
        }

        return bmp;
    }

    /**
     * Appends ".png" to the name before opening the asset.
     */
    public static Bitmap loadPng(String img) {
        InputStream is = null;
        Bitmap bmp = null;
        String imgName = img + ".png";
        try {
            is = Gcanvas.mC.getAssets().open(imgName);
            bmp = BitmapFactory.decodeStream(is, null, opts);
            is.close();
        } catch (Exception e) {
            return null;
        }

        return bmp;
    }

    /**
     * Returns null only when the asset cannot be opened; an error while closing the stream is
     * ignored, and the decoded drawable is still returned.
     */
    public static Drawable loadDrawable(String img) {
        InputStream is = null;
        Drawable draw = null;

        try {
            is = Gcanvas.mC.getAssets().open(img);

        } catch (IOException e) {
            return null;
        }

        draw = Drawable.createFromStream(is, null);
        try {
            is.close();
        } catch (IOException e) {
        }
        return draw;
    }

}
