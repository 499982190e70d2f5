/*
 * Holds one ghost sample as five plain package-visible ints, with no behaviour of its own.
 */
package velnerel.game.Taxi;

/**
 * One ghost-car sample: the lap frame it was taken at, the heading and the world position.
 */
class CarControl {
	static final int POSITION = 0;
	int time, dir, type, x, y;
}
