/*
 * Draws non-negative integers using ten per-digit images for 0-9, loaded from num/<name><digit>.
 * Each draw method takes digits with % 10 and / 10, drawing from the least significant digit
 * leftwards in steps of the cell width w. baseDigit sets a minimum digit count, which pads with
 * leading zeros. The align bits choose the starting x: with align & 1 set, x moves right by half
 * the total width. With neither align & 1 nor align & 8 set, x is taken as the first cell and
 * moved to the last digit's cell. The canvas and GL variants lay digits out the same way from the
 * Bitmap and Image arrays.
 */
package velnerel.lib;

import android.graphics.Bitmap;

public class Num {
    public Num( String name, int width ){
        numFont = new Bitmap[ 10 ];
        imgNum = new Image[ 10 ];
        for( int i=0 ; i<10 ; i++ ) {
            numFont[i] = Gcanvas.loadImg( "num/" + name + i + ".png" );
            imgNum[i] = Image.loadPng("num/" + name + i );
        }
        
        // The cell width defaults to the width of the digit-8 bitmap, and a positive width
        // argument overrides it.
        this.w = numFont[ 8 ].getWidth();
        if( width > 0 ) this.w = width;
        baseDigit = 1;  
    }
    
    /**
     * Recycles only the Bitmaps and leaves imgNum untouched.
     */
    public void close() {
        for( int i=0 ; i<10 ; i++ ) numFont[i].recycle();        
    }

    /**
     * Example with w 10, baseDigit 1 and align 0, val 123: totalW is 30 and x moves by 20, so 3 is
     * drawn at x+20, 2 at x+10 and 1 at x, and the method returns 30. For val 0 a single '0' is
     * drawn because cnt < baseDigit.
     */
    public int drawNumber( Gcanvas g, int val, int x, int y, int align ) {
        if( val < 0 ) return 0; // 음수 표시 안함
                
        int cnt = 0;
        int totalW = 0;
        
        if( (align & 1) != 0 ) {
            int tmp = val;
            // Counts the digits but never fewer than baseDigit, adding one cell each.
            for( ; tmp > 0 || cnt < baseDigit ; tmp /= 10, cnt++ )
                totalW += this.w;
            
            x = x+totalW/2;
        } else if( (align & 8) == 0 ) {
            int tmp = val;
            for( int i=0 ; tmp > 0 || i < baseDigit ; tmp /= 10, i++ )
                totalW += this.w;
            x = x + totalW-this.w;
        }        
        
        cnt = 0;
        for( ; val > 0 || cnt < baseDigit ; val /= 10, cnt++ ) {
            g.drawImage( numFont[ val % 10 ], x-cnt*this.w, y, align );
        }
        
        return cnt*this.w;
    }

    /**
     * Uses the same layout as drawNumber, but draws imgNum through drawImageGL.
     */
    public int drawNumberGL( G g, int val, int x, int y, int align ) {
        if( val < 0 ) return 0; // 음수 표시 안함

        int cnt = 0;
        int totalW = 0;

        if( (align & 1) != 0 ) {
            int tmp = val;
            for( ; tmp > 0 || cnt < baseDigit ; tmp /= 10, cnt++ ) {
                totalW += this.w;
            }
            x = x+totalW/2;
        } else if( (align & 8) == 0 ) {
            int tmp = val;
            for( int i=0 ; tmp > 0 || i < baseDigit ; tmp /= 10, i++ )
                totalW += this.w;
            x = x + totalW-this.w;
        }

        cnt = 0;
        for( ; val > 0 || cnt < baseDigit ; val /= 10, cnt++ ) {
            g.drawImageGL( imgNum[ val % 10 ], x-cnt*this.w, y, align );
        }

        return cnt*this.w;
    }

    public int drawNumberAlpha( int alpha, Gcanvas g, int val, int x, int y ) {
        return drawNumberAlpha( alpha, g, val, x, y, false, 1, 0 );
    }
    /**
     * The step d is one pixel wider than the cell. Unless bLeft is set, x first moves right one d
     * per digit of val, ignoring padding; each digit is then drawn one pixel higher and x steps
     * left. Example with w 10 and val 42: d is 11, 2 is drawn at x+22 and 4 at x+11, and the
     * method returns 22-4 = 18. base pads with zeros like baseDigit.
     */
    public int drawNumberAlpha( int alpha, Gcanvas g, int val, int x, int y, boolean bLeft, int base, int width ) {
        if( val < 0 ) return 0; // 음수 표시 안함
        int d = (width == 0 ? this.w : width) + 1;
        if( !bLeft ) {
            for( int tmp = (val == 0 ? 1 : val); tmp > 0; tmp /= 10 ) x += d; // 오른쪽 계산
        }
        
        int cnt = 0;
        for( ; val > 0 || ( val == 0 && cnt < base ); val /= 10, cnt++ ) {
            g.drawImageAlpha( numFont[ val % 10 ], x, y-1, alpha );
            x -= d;
        }
        return (d)*cnt-4;
    }

    /**
     * Here x stays fixed and the offset is held in totalW: half the scaled width when align & 1 is
     * set, or the scaled width minus one cell for left placement. Example with w 20, scale 0.5,
     * val 45 and align 0: totalW is 20-10 = 10, so 5 is drawn at x+10 and 4 at x, and the method
     * returns 20. Each position is truncated to int.
     */
    public int drawNumberScale( Gcanvas g, int val, int x, int y, float scale, int align ) {
        if( val < 0 ) return 0; // 음수 표시 안함

        int cnt = 0;
        float totalW = 0;

        if( (align & 1) != 0 ) {
            int tmp = val;
            for( ; tmp > 0 || cnt < baseDigit ; tmp /= 10, cnt++ )
                totalW += this.w * scale;

            totalW /= 2.f;
        } else if( (align & 8) == 0 ) {
            int tmp = val;
            for( int i=0 ; tmp > 0 || i < baseDigit ; tmp /= 10, i++ ) totalW += this.w * scale;
            totalW -= this.w * scale;
        }

        cnt = 0;
        for( ; val > 0 || cnt < baseDigit ; val /= 10, cnt++ ) {
            g.drawImageScale( numFont[ val % 10 ], (int)(x + totalW - cnt*(this.w * scale)), y, scale, scale, align );
        }

        return (int)(cnt*this.w*scale);
    }

    /**
     * Uses the same layout as drawNumberScale, using imgNum and drawImageGLScale.
     */
    public int drawNumberScaleGL( G g, int val, int x, int y, float scale, int align ) {
        if( val < 0 ) return 0; // 음수 표시 안함

        int cnt = 0;
        float totalW = 0;

        if( (align & 1) != 0 ) {
            int tmp = val;
            for( ; tmp > 0 || cnt < baseDigit ; tmp /= 10, cnt++ )
                totalW += this.w * scale;

            totalW /= 2.f;
        } else if( (align & 8) == 0 ) {
            int tmp = val;
            for( int i=0 ; tmp > 0 || i < baseDigit ; tmp /= 10, i++ ) totalW += this.w * scale;
            totalW -= this.w * scale;
        }

        cnt = 0;
        for( ; val > 0 || cnt < baseDigit ; val /= 10, cnt++ ) {
            g.drawImageGLScale( imgNum[ val % 10 ], (int)(x + totalW - cnt*(this.w * scale)), y, scale, scale, align );
        }

        return (int)(cnt*this.w*scale);
    }


    /**
     * Divides by 10 until val is at most 9, so 0 counts as one digit and 123 as three. It ignores
     * baseDigit, and a negative val returns 0.
     */
    public int width( int val, int width ) {
        int width2 = (width == 0 ? this.w : width);
        int totalW = 0;
        for( ; val >= 0 ; val = (val > 9 ? val / 10 : -1) )
            totalW += width2;
        
        return totalW;
    }
    
    public void setWidth( int width ) { this.w = width; }
    public void setBase( int baseDigit ) { this.baseDigit = baseDigit; }
    
    Bitmap[] numFont;
    Image[] imgNum;
    int w;
    /**
     * The minimum digit count drawn, set to 1 by the constructor.
     */
    int baseDigit;
}
