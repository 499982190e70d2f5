/*
 * Drives the game on the main looper: a posted Runnable draws one frame into G's 800x480 buffer
 * every 33 ms, and onDraw stretches that buffer over the view. A scene switch is requested through
 * the static nextScene and begins on the next frame. The current scene is closed, the controls are
 * cleared, and a LoadScene thread runs loadState while frames show the loading image and tip. When
 * that thread ends, the scene it left becomes Ctrl.s. Subclasses fill the empty hooks init,
 * loadState, initTip, drawTip and drawLoadImage.
 */
package velnerel.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import velnerel.game.Taxi.GG.R;

/**
 * The engine: it runs the frames on the main looper, about 30 a second, switches scenes behind
 * the loading screen, and hands touches to the controls and the scene in 800x480 coordinates.
 */
public class MainViewT extends View {
	/**
	 * The logical screen size that touches are mapped to, with its halves.
	 */
	public static int w = 800, h = 480, hw = 400, hh = 240;
	public static Num[] number;
	public static int preScene;
	public static boolean bCanvasEnable;
	/**
	 * nSequence is the requested scene number. cSequence is copied to preScene when a switch
	 * starts.
	 */
	public static int nSequence, cSequence;
	/**
	 * When true, a "Loading..." label is drawn over the scene each frame.
	 */
	static volatile boolean bLoading;
	/**
	 * Set by nextScene and cleared when a switch starts. A second request before that only
	 * replaces nSequence.
	 */
	static boolean bNext;

	/**
	 * Volatile because the loading thread may replace it while the main thread reads it.
	 */
	public volatile Scene scene;
	public Handler mHandler;
	public POS dragPos = new POS();
	/** The thread building the next scene; null when no switch is under way. */
	public LoadScene loader;
	public G g;

	static final int FRAME_MS = 33;
	/**
	 * Pinch zoom is clamped to zoomMin..zoomMax, all 1 until setZoomVal widens the range. zoom0
	 * and dist0 hold the zoom and finger distance at the second finger's down.
	 */
	float zoom = 1f, zoomMin = 1f, zoomMax = 1f, zoom0, dist0;
	/**
	 * The last position per pointer id (mod 10), used to compute drag deltas.
	 */
	int[] lastX = new int[10], lastY = new int[10];
	boolean bRunning;
	Paint presentPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	Rect dst = new Rect();

	Runnable frame = new Runnable() {
		public void run() {
			// Stops a run that was already queued when pause came.
			if (!bRunning)
				return;
			// Reposted before drawing, so the 33 ms period includes the drawing time, about 30
			// frames a second.
			mHandler.postDelayed(this, FRAME_MS);
			drawFrame();
		}
	};

	public MainViewT(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context is set first, because sound, resources and file access go through Gcanvas.
		Gcanvas.setContext(context);
		Scene.m = this;
		Sound.init(this);
		Sound.setVolume(Sound.MAX_VOLUME);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		mHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Message 5 opens the quit popup.
				if (msg.what == 5)
					askQuit();
			}
		};
		g = new G();
		// The control list is static, so controls left over from an earlier view are cleared here.
		Scene.ctrl.clear();
		bNext = false;
		init();
		// Set only after init, which may build the first scene.
		Ctrl.s = scene;
	}

	/** Builds the next scene off the frame loop. */
	public class LoadScene extends Thread {
		public void run() {
			// Runs the loadState hook on this thread; drawFrame notices the end through isAlive.
			loadState();
		}
	}

	/**
	 * Static so any scene can request a switch; it takes effect on the next frame.
	 */
	public static void nextScene(int n) {
		nSequence = n;
		bNext = true;
	}

	public static void setLoading(boolean b) {
		bLoading = b;
	}

	public static String getVersionCode() {
		try {
			return "Ver " + Gcanvas.mC.getPackageManager().getPackageInfo(Gcanvas.mC.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Any failure, such as a missing package, gives an empty string.
			return "";
		}
	}

	public void resume() {
		// The guard keeps a second resume from posting a second loop, which would double the frame
		// rate.
		if (!bRunning) {
			bRunning = true;
			mHandler.post(frame);
		}
	}

	public void pause() {
		bRunning = false;
		mHandler.removeCallbacks(frame);
		// The scene is not paused during a load, because it is being replaced.
		if (scene != null && loader == null)
			scene.pause();
		Sound.pause();
	}

	void drawFrame() {
		// A request made during a load waits, with bNext still true, until the load has ended.
		if (bNext && loader == null) {
			bNext = false;
			preScene = cSequence;
			scene.close();
			Scene.ctrl.clear();
			initTip();
			loader = new LoadScene();
			loader.start();
		}
		// Once the loader is dead, the new scene becomes Ctrl.s and is drawn in this same frame.
		if (loader != null && !loader.isAlive()) {
			loader = null;
			Ctrl.s = scene;
		}
		// Clip and alpha are reset every frame so that one scene's settings do not carry into the
		// next frame.
		g.resetClip();
		g.setAlpha(255);
		if (loader != null) {
			g.clearScreen(0);
			drawLoadImage();
			drawTip(g);
		} else {
			scene.draw(g);
			Scene.ctrlDraw(g);
			if (bLoading) {
				g.setFontColor(0xffffffff);
				g.setFontSize(20);
				g.drawString("Loading...", w - 20, h - 40, 8);
			}
		}
		// Schedules onDraw to present the finished buffer.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Stretches the 800x480 buffer to the view's size, with bitmap filtering.
		dst.set(0, 0, getWidth(), getHeight());
		canvas.drawBitmap(g.getBuffer(), null, dst, presentPaint);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		// touch divides by the scales set here. With a 1600x960 view, a touch at 800,480 arrives
		// as 400,240, which EngineTest checks.
		Gcanvas.setScale(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Touches are dropped during a load or before any scene exists, but still reported as
		// handled so the gesture keeps coming.
		if (loader != null || scene == null)
			return true;
		int action = e.getActionMasked();
		// Zoom follows the ratio of finger distances. For example, fingers 100 px apart at the
		// second down, now 150 apart, with zoom0 1, give 1.5 before the clamp.
		if (e.getPointerCount() == 2) {
			float d = (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
			if (action == MotionEvent.ACTION_POINTER_DOWN) {
				zoom0 = zoom;
				dist0 = d;
			} else if (action == MotionEvent.ACTION_MOVE && dist0 > 0)
				zoom = Math.max(zoomMin, Math.min(zoomMax, zoom0 * d / dist0));
		}
		// A move sends every pointer as type 2; a down or pointer down sends the acting pointer as
		// type 0; all else, including up, pointer up and cancel, sends it as type 1.
		if (action == MotionEvent.ACTION_MOVE) {
			for (int i = 0; i < e.getPointerCount(); i++)
				touch(2, e, i);
		} else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
			touch(0, e, e.getActionIndex());
		else
			touch(1, e, e.getActionIndex());
		return true;
	}

	/** Hands one pointer's event to the controls, then, unless one took it, to the scene. */
	void touch(int type, MotionEvent e, int i) {
		// Maps view pixels back to 800x480 coordinates.
		int x = (int) (e.getX(i) / Gcanvas.scaleW);
		int y = (int) (e.getY(i) / Gcanvas.scaleH);
		int id = e.getPointerId(i) % lastX.length;
		// The delta from the same pointer's previous event. For example, last x 100 and now 112
		// give 12. A down or up gives 0.
		dragPos.x = type == 2 ? x - lastX[id] : 0;
		dragPos.y = type == 2 ? y - lastY[id] : 0;
		lastX[id] = x;
		lastY[id] = y;
		// ctrlTouch returning true means a control took the event.
		if (!Scene.ctrlTouch(type, x, y))
			scene.touch(type, x, y);
	}

	public float getZoomVal() {
		return zoom;
	}

	public void setZoomVal(float min, float max) {
		zoomMin = min;
		zoomMax = max;
		// The current zoom is pulled into the new range at once.
		zoom = Math.max(min, Math.min(max, zoom));
	}

	/** Shows the string named "var"+n in an OK popup. */
	public void simplePopup(int n) {
		int id = getResources().getIdentifier("var" + n, "string", getContext().getPackageName());
		Scene.ctrl.add(new CtrlPopup(CtrlPopup.OK, Gcanvas.getString(id)) {
		});
	}

	void askQuit() {
		Scene.ctrl.add(new CtrlPopup(CtrlPopup.OKCANCEL, Gcanvas.getString(R.string.quit)) {
			public void ctrlEvent(int e, int v) {
				// v is 1 for OK, which stops the background sound and finishes the activity.
				if (v == 1) {
					Sound.stopbg();
					((Activity) getContext()).finish();
				}
			}
		});
	}

	void runOnUi(Runnable r) {
		// Runs at once on the main thread and posts from any other thread, since view changes must
		// happen on the main thread.
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			mHandler.post(r);
	}

	public void showView(final View v) {
		runOnUi(new Runnable() {
			public void run() {
				// Adds v beside this view only if it is not attached yet, so showing it twice is
				// harmless.
				if (v.getParent() == null)
					((ViewGroup) getParent()).addView(v);
			}
		});
	}

	public void hideView(final View v) {
		runOnUi(new Runnable() {
			public void run() {
				// Removes v from whatever parent holds it; a null or detached view is ignored.
				if (v != null && v.getParent() != null)
					((ViewGroup) v.getParent()).removeView(v);
			}
		});
	}

	/**
	 * Empty hooks for subclasses; ctrlKeyHandler returns 0 by default.
	 */
	public void init() {
	}

	public int ctrlKeyHandler(int dev, int key, int value) {
		return 0;
	}

	public void loadState() {
	}

	public void initTip() {
	}

	public void drawTip(Gcanvas g) {
	}

	public void drawLoadImage() {
	}
}
