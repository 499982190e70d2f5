package velnerel.lib;

/**
 * Base for UI controls. The defaults are key returning -1 and point returning false; subclasses
 * override what they handle.
 */
abstract public class Ctrl extends RECT
{
	public static Scene s;
    public int ID;          // 컨트롤 객체에 접근하기 위한 아이디 값
    public boolean bFocus; // 포커스
	public boolean bLock;
	public boolean bHide;
	public boolean bDisable;
    public int notifyEvent;	// 이벤트 전달하기 위한 변수

    /**
     * Every control starts unfocused, unlocked, visible and enabled.
     */
    public Ctrl()
    {
    	bFocus = false;
    	bLock = false;
    	bHide = false;
    	bDisable = false;
    }
    
    // 컨트롤를 그리다.
	public void draw(G canvas)
	{
	}

    // 이벤트를 받다.
    public abstract void ctrlEvent(int event, int index);
    
    // 키보드 처리
    public int key(int keyStatus, int c)
    {
    	return -1;
    }
    
    public boolean point(int event, int x, int y)
    {
    	return false;
    }

    // ctrl을 닫는다.
    public void close()
    {
    }
}
