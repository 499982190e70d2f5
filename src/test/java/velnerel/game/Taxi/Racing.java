/*
 * Holds the Play, the racing scene and its Lap for subclasses. race() taps the chosen track's
 * start and waits out the countdown before reading s and lap; park() writes s.vTaxi, so it needs
 * race() first.
 */
package velnerel.game.Taxi;

/** What the time-attack and tutorial tests share: the race started from a list, and the car placed on a tile. */
abstract class Racing {
	Play p;
	ScenePLAY s;
	Lap lap;

	/** Start on the chosen track, through the countdown. */
	void race() throws Exception {
		p.run("tap 484 305");
		p.wait(4500);
		s = (ScenePLAY) p.view.scene;
		lap = (Lap) s.map;
	}

	/** Puts the car at rest on tile (x, y) for ms. */
	void park(int x, int y, int ms) throws Exception {
		// This puts the car at the tile centre: tile 13 gives (13*50+25)*Map.SEG = 675*Map.SEG.
		s.vTaxi.x = (x * 50 + 25) * Map.SEG;
		s.vTaxi.y = (y * 50 + 25) * Map.SEG;
		s.vTaxi.vp.x = s.vTaxi.vp.y = 0;
		s.vTaxi.speed = 0;
		s.vTaxi.state = 2;
		p.wait(ms);
	}
}
