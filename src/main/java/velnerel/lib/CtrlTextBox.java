/*
 * Shows the lines of one string in white at a 21-pixel line pitch, clipped to the box and scrolled
 * vertically by its own scroll bar.
 */
package velnerel.lib;

public class CtrlTextBox extends Ctrl {
	static final int	TEXT_HEIGHT	= 18 ;
	POS	prePos	= new POS() ;
	String[]	text ;
	int	len , scrollPos ;
	CtrlScrollBar	csb ;
	
	public CtrlTextBox(int px, int py, int pw, int ph, String str) {
		x	= px ;		y	= py ;
		w	= pw ;		h	= ph ;
		
		scrollPos	= 0 ;
		
		notifyEvent	= -1 ;
		
		if( str != null ) {
			// Lines are laid out 15 pixels narrower than the box, leaving room for the bar placed
			// at x + w - 13; a null string leaves text null and len at 0.
			text	= G.getMultiString(str, w-15, TEXT_HEIGHT) ;
			len	= text.length ;						
		}
		// Content length counts one line more than the text, e.g. 5 lines give 6 * 21 = 126.
		csb	= new CtrlScrollBar(px+w-13, py, ph, (len+1)*(TEXT_HEIGHT+3), true);
		csb.setTouchArea(px, py, pw, ph ) ;
	}

	@Override
	public void ctrlEvent(int event, int index) {}
	@Override
	public void draw(G g) {
		g.setFontColor(0xffffffff) ;
		g.setFontSize(TEXT_HEIGHT);
		
		g.setClip(this);
		
		for(int a=0; a<len; a++) {
			g.drawString(text[a], x, y+a*(TEXT_HEIGHT+3)+csb.getFocus(), 0);
		}
		
		g.resetClip();
		
		csb.draw(g) ;
	}
	@Override
	public int key(int action, int keyCode) {	return 0;	}
	@Override
	public boolean point(int type, int px, int py) {
		
		return csb.point(type, px, py); 
	}
	
	/**
	 * Resetting the bar's maximum keeps it in step with the new line count.
	 */
	void setString(String str) {
		text	= G.getMultiString(str, w-15, TEXT_HEIGHT);
		len	= text.length ;		
		
		scrollPos = 0 ;
		csb.setMaxLength((len+1)*(TEXT_HEIGHT+3)) ;
	}
}
