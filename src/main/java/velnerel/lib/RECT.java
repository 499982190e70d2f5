/*
 * An integer rectangle stored as left, top, width and height, with helpers for the right and
 * bottom edges, the centre point and a point-containment test.
 */
package velnerel.lib;

public class RECT {
    public RECT( RECT src ){
        this.x = src.x;
        this.y = src.y;
        this.w = src.w;
        this.h = src.h;
    }
    
    public RECT(){
    }
    
    void setRect( int x, int y, int w, int h ) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
    public int r(){ return x+w; }
    public int b(){ return y+h; }
    public int cw(){ return x+(w>>1); }
    public int ch(){ return y+(h>>1); }
    /**
     * Half-open test: the left and top edges are inside and the right and bottom edges are not, so
     * a zero-width rectangle contains no point.
     */
    public boolean isBound( int x, int y ) {
        return this.x <= x && x < this.x+this.w
            && this.y <= y && y < this.y+this.h;
    }
    public int x,y,w,h;
}
