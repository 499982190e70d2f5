/*
 * A mutable integer point; MainViewT reuses one as the drag delta.
 */
package velnerel.lib;

public class POS {
	public int x, y;

	public POS() {
	}
}
