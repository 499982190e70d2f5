/*
 * Plain public fields for one ranking row, with no logic.
 */
package velnerel.lib;

/**
 * One rank entry. nRank 0 is an empty slot; negative values carry a request's result.
 */
public class _ranker {
	public int nRank;
	public String strName;
	public int nScore;
}
