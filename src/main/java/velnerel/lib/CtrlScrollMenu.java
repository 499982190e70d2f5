/*
 * Shows a menu of buttons inside a fixed viewport and scrolls them with a hidden scroll bar that
 * covers the same area. The constructor sizes the menu to the full length of its buttons and gives
 * the scroll bar both the viewport length and that content length. On each draw the menu origin
 * moves to the viewport edge plus the scroll bar's focus offset, and every button shifts by the
 * same change, so buttons follow the scroll without being rebuilt.
 */
package velnerel.lib;

public class CtrlScrollMenu extends  CtrlMenu	{

	POS pt	= new POS();	int scrollDraw ;
	CtrlScrollBar csb;		
	/**
	 * Refers to the scroll bar's tRt object as it was at construction; draw reads its x or y as
	 * the scrolling origin.
	 */
	public RECT drawRt ;

	public CtrlScrollMenu(int px, int py, int width, int height,int nButton, boolean bVertical) {
		super(px, py, width, height ,nButton, bVertical);
		x = px ;
		y = py ;
		
		bFocus = true;
		bLock = false ;
		
		scrollDraw = 0 ; 		
		pt.x	= -1 ;	pt.y	= -1 ;
		
		init() ;
		
		// A vertical menu's height becomes the button height times nButton, e.g. 4 buttons of 40
		// px give h = 160, which the scroll bar measures against the viewport height; the
		// horizontal case does the same with widths.
		if( bVertical	) {
			w = width ;
			h = button[0][0].h*nButton ;		
			csb	= new CtrlScrollBar(px, py, height, nButton*button[0][0].h, bVertical) ;
		} else {
			w = button[0][0].w*nButton ;
			h = height ;
			csb	= new CtrlScrollBar(px, py, width, nButton*button[0][0].w, bVertical) ;
		}
		
		csb.bHide = true ;
		
		// The scroll bar's touch area is the visible viewport, not the full menu size computed
		// above.
		csb.setTouchArea(px, py, width, height);
		drawRt	= csb.tRt ;		
		
		alignButton() ;
	}	
	@Override
	public void ctrlEvent( int event, int index )	{}
	
	@Override
	public void draw( G g ) {
		g.setClip(csb.tRt) ;
		int _x, _y ;
		if( csb.bV	) {
			_y	= y;			y	= drawRt.y +csb.getFocus() ;
			
			// The buttons move by the change in origin: with y at 100, drawRt.y at 100 and a focus
			// of -30, the new y is 70, _y is 30 and each button's y drops by 30.
			_y	-= y ;
			
			for (int i = 0; i < nH; i++){
				for (int j = 0; j < nW; j++){
					button[i][j].y	-= _y ;			
					button[i][j].draw(g) ;					
				}
			}
		}else {	
			_x	= x ;	x	= drawRt.x +csb.getFocus() ;	
			
			_x	-= x ;
			
			for (int i = 0; i < nH; i++){
				for (int j = 0; j < nW; j++){
					button[i][j].x	-= _x ;			
					button[i][j].draw(g) ;					
				}
			}			
		}
				
		if (bFocus){
			getButton(select) ;
			if (cursor != null)
				cursor.draw(g, x + (w >> 1), y + (h >> 1));
		}	
		
		// Buttons are clipped to tRt, but the scroll bar is drawn after the clip is reset.
		g.resetClip();
		
		csb.draw(g) ;
	}
	
	public RECT getDrawRect	() 	{	return csb.tRt ;	}
	
	@Override
	public void init() {}
	
	/**
	 * The scroll bar sees every touch first; the result comes only from the menu.
	 */
	@Override
	public boolean point(int type, int px, int py) {
		
		csb.point(type, px, py) ;
		
		return super.point(type, px, py) ;
	}
	
	public void setDrawRect(int px, int py, int width, int height){	
		csb.setTouchArea(px, py, width, height);
		csb.setRect(px, py, height) ;
	}
	
	public void setScrollPos (int px, int py, int height ) {		csb.setRect(px, py, height) ;	}
	
	/**
	 * Disabled buttons are ignored and the old selection stays. Index n maps to row n / nW and
	 * column n % nW, e.g. with nW = 3, n = 7 is row 2, column 1. If the new button's r() passes
	 * tRt's r(), scPos grows by the excess.
	 */
	@Override
	public void setSelect(int n) {
		if(button[n / nW][n % nW].bDisable ) 
			return ;
		
		button[select / nW][select % nW].bFocus = false;
		
		select = n ;

		button[select / nW][select % nW].bFocus = true;
		
		if(button[select / nW][select % nW].r() > csb.tRt.r() )
			csb.scPos += button[select / nW][select % nW].r() - csb.tRt.r() ;		
	}
	
	/**
	 * Moves the origin just enough to bring the selected button fully inside tRt vertically, e.g.
	 * a button at y 40 with tRt.y 50 moves y down by 10, then runs alignButton with the new
	 * origin.
	 */
	void setSelectAlign() {
		CtrlButton	btn = button[select / nW][select % nW] ;
		
		if( btn.y < csb.tRt.y ) 
			y -= btn.y - csb.tRt.y ;
		else if( btn.y+btn.h > csb.tRt.y+csb.tRt.h )
			y -= (btn.y+btn.h) - ( csb.tRt.y+csb.tRt.h) ; 
		
		alignButton() ;
	}
}
