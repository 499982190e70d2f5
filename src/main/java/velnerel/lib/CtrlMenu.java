/*
 * A grid of CtrlButton cells, nH rows by nW columns, with the selection held as a row-major index
 * select = nW*row + col. setButtonList rebuilds the grid with zero-size placeholder buttons spread
 * inside the menu box, and alignButton re-spreads the existing buttons edge to edge. point()
 * hit-tests the cells, moves the selection through setSelect, and reports through ctrlEvent.
 * Subclasses supply init() and their reaction to ctrlEvent.
 */
package velnerel.lib;

public abstract class CtrlMenu extends Ctrl
{
	int			nW, nH;
	boolean		isSel;

	public MMR	cursor;

	public int		select, lastEvent;
	CtrlButton[][]	button;

	public CtrlMenu(int x, int y, int w, int h, int alignX, int alignY)
	{
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		bFocus = false;
		bLock = false;
		lastEvent = -1;
		setButtonList(alignX, alignY);

		// Only this constructor calls init(); the size/orientation constructor does not.
		init();

	}

	public CtrlMenu(int x, int y, int w, int h, int size, boolean bV)
	{
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		bFocus = false;
		bLock = false;
		lastEvent = -1;
		// Vertical gives one column of size rows; horizontal gives one row of size columns.
		if (bV)
			setButtonList(1, size);
		else
			setButtonList(size, 1);

	}

	public void alignButton()
	{
		int i, j;
		for (i = 0; i < nH; i++)
		{
			for (j = 0; j < nW; j++)
			{
				if (button[i][j] == null)
					continue;
				if (nW <= 1)
				{
					// A single column is centred. Otherwise column j sits at x + (w -
					// bw)*j/(nW-1), so the first cell is flush left and the last flush right:
					// w=300, bw=100, nW=3 gives offsets 0, 100, 200.
					button[i][j].x = x + (w / 2) - (button[i][j].w / 2);
				} else
				{
					button[i][j].x = x + (((w) - (button[i][j].w)) * j)
							/ (nW - 1);
				}
				if (nH <= 1)
				{
					button[i][j].y = y + (h / 2) - (button[i][j].h / 2);
				} else
				{
					button[i][j].y = y + (((h) - (button[i][j].h)) * i)
							/ (nH - 1);
				}
			}
		}

	}

	public Ctrl baseImage(String tFile)
	{
		return null;
	}

	/**
	 * One-shot flag: reports true once, then clears itself.
	 */
	boolean checkSelect()
	{
		if (isSel)
		{
			isSel = false;
			return true;
		} else
			return false;
	}

	public void close()
	{
		int i, j;
		for (i = 0; i < button.length; i++)
		{
			for (j = 0; j < button[i].length; j++)
			{
				if (button[i][j] != null)
					button[i][j].close();

			}
		}
	}

	public void deSelect()
	{
		// Decode select into row select/nW and column select%nW: with nW=3, index 4 is row 1,
		// column 1.
		if (!button[this.select / nW][this.select % nW].bDisable)
		{
			button[this.select / nW][this.select % nW].bFocus = false;
		}
	}

	public void draw(G g)
	{
		int i, j;
		for (i = 0; i < nH; i++)
		{
			for (j = 0; j < nW; j++)
			{
				button[i][j].draw(g);
			}
		}
		RECT r = getButton(select, false);

		if (bFocus && cursor != null)
		{
			// The cursor is drawn centred on the selected cell.
			cursor.draw(g, r.x + (r.w >> 1), r.y + (r.h >> 1));
		}
	}

	public CtrlButton getButton(int num)
	{
		if (num >= nW * nH||num<0)
			return null;
		return button[num / nW][num % nW];
	}

	CtrlButton getButton(int num, boolean bSwipe)
	{
		if (num >= nW * nH||num<0)
			return null;
		// Swipe order is column-major: row num%nH, column num/nH. With nH=2, index 3 is row 1,
		// column 1.
		if (bSwipe)
			return button[num % nH][num / nH];
		return button[num / nW][num % nW];
	}

	public int getButtonNumber()
	{
		return nW * nH;
	}

	public abstract void init();

	public boolean point(int event, int x, int y)
	{
		if (!bHide)
		{
			if (isBound(x, y))
			{
				int i, j;
				for (i = 0; i < nH; i++)
				{
					for (j = 0; j < nW; j++)
					{
						if (button[i][j].isBound(x, y)
								&& !button[i][j].bDisable && !button[i][j].bHide)
						{
							notifyEvent = event;

							// Event 1 always fires ctrlEvent(1). Other events fire ctrlEvent(2)
							// only when focus or selection changes, so staying on the same cell
							// does not repeat it.
							if (notifyEvent == 1)
							{
								bFocus = true;
								setSelect(nW * i + j);
								ctrlEvent(1, select);
							} else if (!bFocus || select != nW * i + j)
							{
								bFocus = true;
								setSelect(nW * i + j);
								ctrlEvent(2, select);
							}
							return true;
						}
					}
				}
			} else
			{
				// A point outside the menu drops focus from the menu and its selected cell unless
				// bLock is set.
				if (!bLock)
				{
					button[this.select / nW][this.select % nW].bFocus = false;
					bFocus = false;
				}
			}
		}
		return false;
	}

	public void setBaseImage(String baseImage)
	{

	}

	void setButtonList(int x, int y)
	{
		int i, j;
		nW = x;
		nH = y;
		select = 0;
		button = new CtrlButton[nH][];
		for (i = 0; i < nH; i++)
		{
			button[i] = new CtrlButton[nW];
			for (j = 0; j < nW; j++)
			{
				// The parameters x and y are the grid sizes and shadow the fields, hence this.x.
				// Placeholders sit at interior fractions of the box: w=300 and nW=2 give offsets
				// 100 and 200.
				button[i][j] = new ButtonList(this.x + (w * (j + 1))
						/ (nW + 1), this.y + (h * (i + 1)) / (nH + 1));

			}
		}
	}

	public void setSelect(int num)
	{
		// Selection moves only to an enabled button; a disabled one leaves it where it is.
		if (!button[num / nW][num % nW].bDisable)
		{
			button[this.select / nW][this.select % nW].bFocus = false;
			this.select = num;
			button[this.select / nW][this.select % nW].bFocus = true;
		}
	}

	public void showBox(boolean bShow, int select)
	{
	}

	/**
	 * A button with no images and a 0×0 box, used as a placeholder until a subclass assigns
	 * images.
	 */
	class ButtonList extends CtrlButton
	{
		public ButtonList(int x, int y)
		{
			super(x, y, null, null, 0, 0, 0);
		}

		public void ctrlEvent(int noti, int menuNum)
		{
		}

		public void init()
		{
		}
	}

}
