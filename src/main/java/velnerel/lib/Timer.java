/*
 * A millisecond clock that turns elapsed time into frame numbers, one frame every interval
 * milliseconds. pause freezes the elapsed time in haltTime. resume moves initTime back so that
 * counting continues from that value. The static getFrame helpers derive animation frames either
 * from the wall clock or from a Timer's elapsed time.
 */
package velnerel.lib;

public class Timer {

	boolean halt = false;
	int lastCheckFrame = 0;
	long initTime = System.currentTimeMillis();

	public int interval, haltTime;

	public Timer(int flIntval) {
		// The interval is forced to at least 1 so the frame divisions never divide by zero.
		interval = (flIntval <= 0) ? 1 : flIntval;
	}

	public static int getFrame(int min, int max, int interval) {
		return getFrame(min, max, interval, null);
	}

	public static int getFrame(int min, int max, int interval, Timer timer) {
		if (timer == null) {
			// Cycles min..max. With min 2, max 4 and interval 100, a time of 750 ms gives 7 % 3 +
			// 2 = 3.
			return (int) ((System.currentTimeMillis() / interval) 
					% (max - min + 1) + min);
		} else {
			return (timer.getElapsed() / interval) 
					% (max - min + 1) + min;
		}
	}

	public static int getFrameLoop(int min, int max, int interval) {
		return getFrameLoop(min, max, interval, null);
	}

	public static int getFrameLoop(int min, int max, int interval, Timer timer) {
		int result = 0;
		if (timer == null) {
			result = (int) (min + (System.currentTimeMillis() / interval) 
					% ((max - min) * 2));
		} else {
			result = min + (timer.getElapsed() / interval) 
					% ((max - min) * 2);
		}
		if (result > max) {
			// Folds values past max back down: 4 becomes 2 and 5 becomes 1, which gives the
			// sequence 0,1,2,3,2,1.
			result = max - result + max;
		}
		return result;
	}

	public int getDelay() {
		return interval;
	}

	public int getFrame() {
		return getElapsed() / interval;
	}

	public int getElapsed() {
		if (halt) {
			return haltTime;
		} else {
			return (int) (System.currentTimeMillis() - initTime);
		}
	}

	public Timer getTimer() {
		Timer timer = new Timer(this.interval);

		timer.initTime = this.initTime;
		timer.haltTime = this.haltTime;
		timer.halt = this.halt;
		timer.lastCheckFrame = this.lastCheckFrame;

		return timer;
	}

	int getLeft() {
		return interval - getElapsed() % interval;
	}

	public boolean isNextFrame() {
		int nextFrame = getFrame();

		// Returns true once however many frames have passed, because lastCheckFrame jumps straight
		// to the current frame.
		boolean result = nextFrame > lastCheckFrame;

		if (result) {
			lastCheckFrame = nextFrame;
		}

		return result;
	}

	public boolean isPause() {
		return halt;
	}

	public void pause() {
		if (!halt) {
			haltTime = (int) (System.currentTimeMillis() - initTime);
			halt = true;
		}
	}

	public void reset() {
		initTime = System.currentTimeMillis();
		halt = false;
		lastCheckFrame = 0;
	}

	public void resetTimer(int flIntvl) {
		initTime = System.currentTimeMillis();
		interval = flIntvl;
		lastCheckFrame = 0;
	}

	public void resume() {
		if (halt == true) {
			halt = false;
			// Subtracting haltTime leaves the paused span out of the elapsed time.
			initTime = System.currentTimeMillis() - haltTime;
		}
	}

	public void setDelay(int delay) {
		// Keeps the current frame number. With 500 ms elapsed at interval 100 (frame 5), a new
		// delay of 200 moves initTime 1000 ms back, so the frame is still 5.
		initTime = System.currentTimeMillis() - getElapsed() * delay/interval;
		interval = delay <= 0 ? 1 : delay;
	}

	public void setFrame(int frame) {
		frame = frame < 0 ? 0 : frame;
		// Moves the start back by frame*interval, so getFrame returns frame straight away while
		// the timer is running.
		initTime = System.currentTimeMillis() - interval * frame;
	}
}
// Frame timer class
