/*
 * Image loads an asset bitmap through Gcanvas's Context, hands it to G.addTexture and keeps the
 * Image that call returns, holding handle and size.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class Image {

    int handle;
    int w;
    int h;

    float pw;
    float ph;

    public static Image load(String img) {
        InputStream is = null;
        Bitmap bmp = null;
        Image eimg = new Image();
        try {
            is = Gcanvas.mC.getAssets().open(img);
            bmp = BitmapFactory.decodeStream(is, null, Gcanvas.opts);
            is.close();
            eimg = G.addTexture(bmp);
            // The decoded bitmap is recycled once addTexture returns; any exception gives null.
            bmp.recycle();
        } catch (Exception e) {
            return null;
        }

        return eimg;
    }

    public static Image loadPng(String img) {
        return load(img + ".png");
    }

    public void recycle() {
        // A handle of 0 means already released, so repeat calls release only once.
        if (this.handle != 0) {
            G.releaseTexture(this.handle);
            this.handle = 0;
        }
    }

    public int getWidth() {
        return w;
    }

    public int getHeight() {
        return h;
    }

}
