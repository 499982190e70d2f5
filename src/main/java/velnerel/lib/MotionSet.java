/*
 * Holds only package-visible fields and no logic of its own.
 */
package velnerel.lib;

/**
 * One motion of an MMR animation: its frame timer, and for each frame the image indices and
 * their offsets.
 */
class MotionSet {
	Timer timer;
	int maxFrame;
	byte[] nCount;
	byte[][] nIdx;
	short[][] cx, cy;
}
