package velnerel.lib;

import java.util.Vector;

/*
 *  컨트롤 관리 객체 
 */
public class Controller 
{
	Vector<Ctrl> ctrls = new Vector<Ctrl>();

	// 컨트롤을 추가한다.
	public void addCtrl(Ctrl ctrl)
	{
		ctrls.add(ctrl);
	}
	
	// 컨트롤을 제거한다.
	public void removeCtrl(Ctrl ctrl)
	{
		ctrls.removeElement(ctrl);
	}
	
	// IDX 번호의 컨트롤를 제거한다.
	public void removeAt(int idx)
	{
		ctrls.removeElementAt(idx);
	}
	
	// ID에 해당하는 컨트롤를 삭제한다.
	public void removeID(int ID)
	{
		// After a removal, i steps back so the element shifted into slot i is checked; every
		// control with that ID is removed.
		for(int i=0; i<ctrls.size(); i++)
		{
			if(ctrls.get(i).ID == ID)
			{
				ctrls.removeElementAt(i);
				i--;
			}
		}
	}
	
	// 모든 컨트롤를 삭제한다.
	public void removeAllElement()
	{
		ctrls.removeAllElements();		
	}
	
	// 일정 위치의 Ctrl을 반환한다.
	public Ctrl getCtrlAt(int idx)
	{
		return ctrls.get(idx);
	}	
	
	// 컨트롤 배열의 길이를 반환한다.
	public int getLength()
	{
		return ctrls.size();
	}
	
	// ID에 해당하는 컨트롤을 반환
	public Ctrl getCtrlID(int ID)
	{
		// Returns the first match, or null.
		int len = ctrls.size();
		for(int i=0; i<len; i++)
		{
			if(ctrls.get(i).ID == ID)
				return ctrls.get(i);
		}
		
		return null;
	}
}
