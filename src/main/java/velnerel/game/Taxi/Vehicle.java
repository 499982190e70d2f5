/*
 * Simulates one car on the tile map. Each tick, run (or control) picks a target speed and heading,
 * drive turns them into velocity and position, wallCD resolves wall overlaps, and draw animates
 * the sprite and reports when the car can be dropped. Coordinates x, y are fine world units:
 * dividing by Map.SEG gives map pixels, and dividing by Map.SIZESEG gives the tile indices sx, sy.
 * setPosStat refreshes sx, sy and cTile after every move. The static map and the scratch field tv
 * are shared by every vehicle, so each update reads and overwrites them.
 */
package velnerel.game.Taxi;

import velnerel.lib.G;
import velnerel.lib.MMR;
import velnerel.lib.MathEx;
import velnerel.lib.POS;
import velnerel.lib.Timer;

public class Vehicle extends POS {
	/**
	 * Codes for state; this class assigns only ACCEL and tests only CRASH and REVERSE.
	 */
	static final int ACCEL = 1;
	static final int BOOST = 7;
	static final int BRAKE = 4;
	static final int CRASH = 6;
	static final int CRUISE = 2;
	static final int DRIFT = 0;
	static final int GRIP = 1;
	static final int REVERSE = 5;

	/**
	 * Map shared by all vehicles; it must be assigned before run, drive, draw or any collision
	 * call, since all of them read it.
	 */
	static public Map map;

	/**
	 * Scratch slot for the car found by the latest traffic scan; it is shared by all vehicles and
	 * overwritten on each scan step.
	 */
	static Vehicle tv;

	/**
	 * Target speed for this tick: control and run start it at mSpeed and lower it for signals,
	 * turns and the car ahead, and drive eases speed toward it.
	 */
	float cSpeed;
	int cTile;
	public int dir;
	int drawX;
	int drawY;
	/**
	 * Largest change per axis that drive may apply to vp in one call. It is recomputed at the end
	 * of drive, so each call uses the previous call's value, and the first call sees 0.
	 */
	int gr;
	int grip;
	int height;
	/**
	 * Cruising speed picked in setDrive; control and run reset cSpeed to it each tick.
	 */
	float mSpeed;
	/**
	 * Length of vp scaled by map.itv, refreshed by drive; the collision code copies it back into
	 * speed.
	 */
	int realSpeed;
	int state;
	int sx;
	int sy;
	Timer timer;
	POS ap = new POS();
	/**
	 * Tile the car steers toward during a lane change; a zero coordinate means there is no target.
	 */
	POS tPos = new POS();
	POS size = new POS();
	/**
	 * Current per-tick displacement in world units, which drive adds to x and y.
	 */
	POS vp = new POS();
	/**
	 * Desired displacement for the current speed and heading; vp approaches it by at most gr per
	 * axis.
	 */
	POS dp = new POS();
	int carType;
	int acc;
	float speed;
	/**
	 * Map layer used for every tile lookup; drive switches it on tiles 34 and 35.
	 */
	int floor;
	MMR img;
	/**
	 * When true, the car may change lanes around a blocker and gets 50 more cruising speed in
	 * setDrive.
	 */
	boolean bSwitchLane;
	/**
	 * Control mode: type 3 ignores signals and looks less far ahead, type 1 treats tile 9 as a
	 * wall, and carType 9 gets type 2, which makes run turn one step at a time.
	 */
	public int vCtrlType;
	boolean bChase;
	/**
	 * Route choice at junctions: random picks are doubled so they are even, while tiles 23 to 26
	 * set the odd values 7, 1, 3 and 5 that the diagonal branches of control use.
	 */
	int aiDrive;

	public Vehicle(POS pos) {
	}

	/**
	 * The sprite must exist before setDrive and setDir run, because setDir sizes the car from img
	 * frames.
	 */
	public Vehicle(POS pos, int direction, MMR mmr, int carType) {
		this.carType = carType;
		acc = 10;
		speed = 0.0f;
		floor = 0;
		img = new MMR(Traffic.mmrName[carType], mmr);
		img.setLoop(true);
		if (pos != null) {
			// Converts tile indices to world units 25 map pixels into the tile; setPOS(POS) uses
			// the same formula.
			x = (pos.x * Map.SIZE + 25) * Map.SEG;
			y = (pos.y * Map.SIZE + 25) * Map.SEG;
		}
		bSwitchLane = MathEx.rate(100);
		if (this.carType == 9) {
			vCtrlType = 2;
			bChase = false;
		}
		setDrive();
		setDir(direction);
		aiDrive = MathEx.rand(0, 3) << 1;
	}

	/**
	 * Handles a hit on a full wall: it reports the hit to the map, backs the car out along its
	 * velocity, then reflects and halves the velocity on the blocked axes.
	 */
	void cdSolidWall() {
		boolean b = true;

		// The strength passed to setHit is 0 when |vp.x| + |vp.y| exceeds 6000, and 1 otherwise.
		map.setHit(Math.abs(vp.x) + Math.abs(vp.y) > 6000 ? 0 : 1,
				x, y);
		// Steps back one vp at a time until the tile under the car is 10 or above; the zero check
		// keeps a stationary car from looping forever.
		if (vp.x != 0 || vp.y != 0) {
			while (cTile < 10) {
				x -= vp.x;
				y -= vp.y;
				setPosStat();
			}
		}
		// A wall above or below bounces the vertical component, and a wall to the left or right
		// bounces the horizontal one; for example, vp.y = 400 becomes -200.
		if (map.getTileBase(floor, sx, sy - 1) < 10 || map.getTileBase(floor, sx, sy + 1) < 10) {
			vp.y = -vp.y / 2;
			b = false;
		}
		if (map.getTileBase(floor, sx - 1, sy) < 10 || map.getTileBase(floor, sx + 1, sy) < 10) {
			vp.x = -vp.x / 2;
			b = false;
		}
		// No wall beside the car on either axis means a corner hit, so both components bounce.
		if (b) {
			vp.x = -vp.x / 2;
			vp.y = -vp.y / 2;
		}
		// Takes realSpeed as drive last computed it; the bounce above has not updated that value.
		speed = getSpeed();
	}

	public void close() {
		if (img != null) {
			img.close();
		}
		img = null;
	}

	/**
	 * Straight headings 0, 2, 4 and 6 check the tiles ahead, then turn or re-centre on the current
	 * tile. Diagonal headings keep going until the map gives a straight direction. A final scan
	 * caps cSpeed by the distance to the car ahead or starts a lane change.
	 */
	void control(Traffic traffic) { // 속도와 방향을 결정한다.
		if (state == CRASH) {
			cSpeed = 0.0f;
		} else {
			// Position inside the tile in map pixels; an offset below 20 or above 30 triggers a
			// diagonal lane correction.
			int offX = x / Map.SEG % Map.SIZE;
			int offY = y / Map.SEG % Map.SIZE;
			int lookahead;
			// Lookahead grows with speed: at speed 100 a normal car gets 100 / 30 = 3, capped at
			// 6, while type 3 uses speed / 60, capped at 2. The tile loops below run steps 1 to
			// lookahead - 1.
			if (vCtrlType == 3) {
				lookahead = (int) (speed / 60.0f);
				if (lookahead > 2) {
					lookahead = 2;
				}
			} else {
				lookahead = (int) (speed / 30.0f);
				if (lookahead > 6) {
					lookahead = 6;
				}
			}
			cSpeed = mSpeed;
			int tileBase;
			if (dir == 0) {
				// Heading 0 scans toward smaller sy, and the loop only acts while cSpeed exceeds
				// 50. Tiles 10 and 11 leave it unchanged; tile 15 with traffic.signal not 0 caps
				// it at 50 unless the car is type 3; every other tile caps it at 80.
				for (int step = 1; step < lookahead; step++) {
					if (cSpeed > 50.0f) {
						tileBase = map.getTileBase(floor, sx, sy - step);
						if (tileBase == 11 || tileBase == 10) {
						} else if (tileBase == 15
								&& traffic.signal != 0
								&& vCtrlType != 3) {
							if (cSpeed > 50.0f) {
								cSpeed = 50.0f;
							}
						} else if (tileBase == 19 && aiDrive == 2
								|| tileBase == 23) {
							if (cSpeed > 80.0f) {
								cSpeed = 80.0f;
							}
						} else if (cSpeed > 80.0f) {
							cSpeed = 80.0f;
						}
					}
				}
				// Tile 23 forces heading 7 and route 7; tiles 12, 16, and 19 with route 2 turn to
				// heading 1; tiles 14 and 18 turn to 7. Because && binds tighter than ||, the
				// route test applies only to tile 19.
				tileBase = map.getTileBase(floor, sx, sy);
				if (tileBase == 23) {
					setDir(7);
					aiDrive = 7;
				} else if (tileBase == 12 || tileBase == 16 || tileBase == 19
						&& aiDrive == 2) {
					setDir(1);
				} else if (tileBase == 14 || tileBase == 18) {
					setDir(7);
				} else if (tileBase == 15) {
					// Stops the car on tile 15 unless traffic.signal is 0 or the car is type 3.
					if (traffic.signal != 0 && vCtrlType != 3) {
						cSpeed = 0.0f;
					}
					if (offX < 20) {
						setDir(1);
					} else if (offX > 30) {
						setDir(7);
					}
				} else if (offX < 20) {
					setDir(1);
				} else if (offX > 30) {
					setDir(7);
				}
			} else if (dir == 2) {
				for (int step = 1; step < lookahead; step++) {
					if (cSpeed > 50.0f) {
						tileBase = map.getTileBase(floor, sx + step, sy);
						if (tileBase == 12 || tileBase == 10) {
						} else if (tileBase == 16
								&& traffic.signal != 2
								&& vCtrlType != 3) {
							if (cSpeed > 50.0f) {
								cSpeed = 50.0f;
							}
						} else if (tileBase == 20 && aiDrive == 4
								|| tileBase == 24) {
							if (cSpeed > 80.0f) {
								cSpeed = 80.0f;
							}
						} else if (cSpeed > 80.0f) {
							cSpeed = 80.0f;
						}
					}
				}
				tileBase = map.getTileBase(floor, sx, sy);
				if (tileBase == 24) {
					setDir(1);
					aiDrive = 1;
				} else if (tileBase == 13 || tileBase == 17 || tileBase == 20
						&& aiDrive==4) {
					setDir(3);
				} else if (tileBase == 11 || tileBase == 15) {
					setDir(1);
				} else if (tileBase == 16) {
					if (traffic.signal != 2 && vCtrlType != 3) {
						cSpeed = 0.0f;
					}
					if (offY < 20) {
						setDir(3);
					} else if (offY > 30) {
						setDir(1);
					}
				} else if (offY < 20) {
					setDir(3);
				} else if (offY > 30) {
					setDir(1);
				}
			} else if (dir == 4) {
				for (int step = 1; step < lookahead; step++) {
					if (cSpeed > 50.0f) {
						tileBase = map.getTileBase(floor, sx, sy + step);
						if (tileBase == 13 || tileBase == 10) {
						} else if (tileBase == 17
								&& traffic.signal != 4
								&& vCtrlType != 3) {
							if (cSpeed > 50.0f) {
								cSpeed = 50.0f;
							}
						} else if (tileBase == 21 && aiDrive == 6
								|| tileBase == 25) {
							if (cSpeed > 80.0f) {
								cSpeed = 80.0f;
							}
						} else if (cSpeed > 80.0f) {
							cSpeed = 80.0f;
						}
					}
				}
				tileBase = map.getTileBase(floor, sx, sy);
				if (tileBase == 25) {
					setDir(3);
					aiDrive = 3;
				} else if (tileBase == 14 || tileBase == 18 || tileBase == 21
						&& aiDrive == 6) {
					setDir(5);
				} else if (tileBase == 12 || tileBase == 16) {
					setDir(3);
				} else if (tileBase == 17) {
					if (traffic.signal != 4 && vCtrlType != 3) {
						cSpeed = 0.0f;
					}
					if (offX < 20) {
						setDir(3);
					} else if (offX > 30) {
						setDir(5);
					}
				} else if (offX < 20) {
					setDir(3);
				} else if (offX > 30) {
					setDir(5);
				}
			} else if (dir == 6) {
				for (int step = 1; step < lookahead; step++) {
					if (cSpeed > 50.0f) {
						tileBase = map.getTileBase(floor, sx - step, sy);
						if (tileBase == 14 || tileBase == 10)
							;
						else if (tileBase == 18
								&& traffic.signal != 6
								&& vCtrlType != 3) {
							if (cSpeed > 50.0f) {
								cSpeed = 50.0f;
							}
						}
						else if (tileBase == 22 && aiDrive == 0
								|| tileBase == 26) {
							if (cSpeed > 80.0f) {
								cSpeed = 80.0f;
							}
						} else if (cSpeed > 80.0f) {
							cSpeed = 80.0f;
						}
					}
				}
				tileBase = map.getTileBase(floor, sx, sy);
				if (tileBase == 26) {
					setDir(5);
					aiDrive = 5;
				} else if (tileBase == 11 || tileBase == 15 || tileBase == 22
						&& aiDrive == 0) {
					setDir(7);
				} else if (tileBase == 13 || tileBase == 17) {
					setDir(5);
				} else if (tileBase == 18) {
					// Unlike the other headings, the stop on tile 18 also needs offX below 40.
					if (traffic.signal != 6 && vCtrlType != 3 && offX < 40) {
						cSpeed = 0.0f;
					}
					if (offY < 20) {
						setDir(5);
					} else if (offY > 30) {
						setDir(7);
					}
				} else if (offY < 20) {
					setDir(5);
				} else if (offY > 30) {
					setDir(7);
				}
			} else if (dir == 1) {
				if (cSpeed > 50.0f) {
					cSpeed = 50.0f;
				}
				if (tPos.x == 0 || tPos.y == 0) {
					int turn = map.getTileDir(floor, sx, sy);
					if (turn == -19 && aiDrive == 2) {
						if (offY < 30) {
							cSpeed = mSpeed;
							setDir(2);
						}
					} else if (turn == 0) {
						if (offX > 20) {
							cSpeed = mSpeed;
							setDir(turn);
						}
					} else if (turn == 2) {
						if (offY < 30) {
							cSpeed = mSpeed;
							setDir(turn);
						}
					} else if (aiDrive == 1) {
						if (offX > 20) {
							for (int step = 0; step < 10; step++) {
								turn = map.getTileDir(floor, sx, sy - step);
								if (turn >= 0) {
									if (turn == 0) {
										setDir(turn);
										aiDrive = MathEx.rand(0, 3) << 1;
										if (aiDrive == 0) {
											aiDrive = 2;
										}
									}
									break;
								}
							}
						}
					}
				} else if (tPos.x == sx || tPos.y == sy) {
					tPos.x = 0;
					tPos.y = 0;
				}
			} else if (dir == 3) {
				if (cSpeed > 50.0f) {
					cSpeed = 50.0f;
				}
				if (tPos.x == 0 || tPos.y == 0) {
					int turn = map.getTileDir(floor, sx, sy);
					if (turn == -20 && aiDrive == 4) {
						if (offX > 20) {
							cSpeed = mSpeed;
							setDir(4);
						}
					} else if (turn == 2) {
						if (offY > 20) {
							cSpeed = mSpeed;
							setDir(turn);
						}
					} else if (turn == 4) {
						if (offX > 20) {
							cSpeed = mSpeed;
							setDir(turn);
						}
					} else if (aiDrive == 3) {
						if (offY > 20) {
							for (int step = 0; step < 10; step++) {
								turn = map.getTileDir(floor, sx + step, sy);
								if (turn >= 0) {
									if (turn == 2) {
										setDir(turn);
										aiDrive = MathEx.rand(0, 3) << 1;
										if (aiDrive == 2) {
											aiDrive = 4;
										}
									}
									break;
								}
							}
						}
					}
				} else if (tPos.x == sx || tPos.y == sy) {
					tPos.x = 0;
					tPos.y = 0;
				}
			} else if (dir == 5) {
				if (cSpeed > 50.0f) {
					cSpeed = 50.0f;
				}
				if (tPos.x == 0 || tPos.y == 0) {
					int turn = map.getTileDir(floor, sx, sy);
					if (turn == -21 && aiDrive == 6) {
						if (offY > 20) {
							cSpeed = mSpeed;
							setDir(aiDrive);
						}
					} else if (turn == 4) {
						if (offX < 30) {
							cSpeed = mSpeed;
							setDir(turn);
						}
					} else if (turn == 6) {
						if (offY > 20) {
							cSpeed = mSpeed;
							setDir(turn);
						}
					} else if (aiDrive == 5) {
						if (offX < 30) {
							for (int step = 0; step < 10; step++) {
								turn = map.getTileDir(floor, sx, sy + step);
								if (turn >= 0) {
									if (turn == 4) {
										setDir(turn);
										aiDrive = MathEx.rand(0, 3) << 1;
										if (aiDrive == 4) {
											aiDrive = 6;
										}
									}
									break;
								}
							}
						}
					}
				} else if (tPos.x == sx || tPos.y == sy) {
					tPos.x = 0;
					tPos.y = 0;
				}
			} else if (dir == 7) {
				if (cSpeed > 50.0f) {
					cSpeed = 50.0f;
				}
				if (tPos.x == 0 || tPos.y == 0) {
					int turn = map.getTileDir(floor, sx, sy);
					if (turn == -22 && aiDrive == 0) {
						if (offX < 30) {
							cSpeed = mSpeed;
							setDir(0);
						}
					} else if (turn == 0) {
						if (offX < 30) {
							setDir(turn);
						}
					} else if (turn == 6) {
						if (offY < 30) {
							setDir(turn);
							cSpeed = mSpeed;
						}
					} else if (aiDrive == 7) {
						if (offY < 30) {
							for (int k = 0; k < 10; k++) {
								turn = map.getTileDir(floor, sx - k, sy);
								if (turn >= 0) {
									if (turn == 6) {
										setDir(turn);
										aiDrive = MathEx.rand(0, 3) << 1;
										if (aiDrive == 6) {
											aiDrive = 0;
										}
									}
									break;
								}
							}
						}
					}
				} else if (tPos.x == sx || tPos.y == sy) {
					tPos.x = 0;
					tPos.y = 0;
				}
			}

			// Scans from the car's own tile for up to lookahead + 2 tiles, following tile
			// directions through junctions.
			int dir = this.dir, tx = 0, ty = 0; // 잡아놓은 방향을 넘겨 준 뒤,
			for (int step = 0; step <= lookahead + 1; step++) { // step 거리만큼 이동 가능한 방향을 알아본다.
				tv = traffic.isInCar(sx + tx, sy + ty, this);
				if (tv != null) {
					// A lane switch needs bSwitchLane, no current target and a close blocker. It
					// picks a diagonal neighbour with the same base code whose side strip isInCar
					// reports empty, steers there and skips the speed cap.
					if (bSwitchLane && tPos.x == 0 && tPos.y == 0 && step < 3) { // 0~2까지
						if (cTile == 11) {
							if (map.getTileBase(floor, sx - 1, sy - 1)==11
									&& traffic.isInCar(sx - 1, sy - step- 3,
											1, step + 5, this) == null) {
								tPos.x = sx - 1;
								tPos.y = sy - 1;
								setDir(7);
								return;
							} else if (map.getTileBase(floor, sx + 1, sy - 1)==11
									&& traffic.isInCar(sx + 1, sy
											- step - 3, 1, step + 5, this) == null) {
								tPos.x = sx + 1;
								tPos.y = sy - 1;
								setDir(1);
								return;
							}
						} else if (cTile == 12) {
							if (map.getTileBase(floor, sx + 1, sy - 1)==12
									&& traffic.isInCar(sx - 2, sy - 1,
											step + 5, 1, this) == null) {
								tPos.x = sx + 1;
								tPos.y = sy - 1;
								setDir(1);
								return;
							} else if (map.getTileBase(floor, sx + 1, sy + 1)==12
									&& traffic.isInCar(sx - 2, sy + 1,
											step + 5, 1, this) == null) {
								tPos.x = sx + 1;
								tPos.y = sy + 1;
								setDir(3);
								return;
							}
						} else if (cTile == 13) {
							if (map.getTileBase(floor, sx - 1, sy + 1)==13
									&& traffic.isInCar(sx - 1, sy - 2, 1,
											step + 5, this) == null) {
								tPos.x = sx - 1;
								tPos.y = sy + 1;
								setDir(5);
								return;
							} else if (map.getTileBase(floor, sx + 1, sy + 1)==13
									&& traffic.isInCar(sx + 1, sy - 2, 1,
											step + 5, this) == null) {
								tPos.x = sx + 1;
								tPos.y = sy + 1;
								setDir(3);
								return;
							}
						} else if (cTile == 14) {
							if (map.getTileBase(floor, sx - 1, sy - 1)==14
									&& traffic.isInCar(sx - step - 3, sy
											- 1, step + 5, 1, this) == null) {
								tPos.x = sx - 1;
								tPos.y = sy - 1;
								setDir(7);
								return;
							} else if (map.getTileBase(floor, sx - 1, sy + 1)==14
									&& traffic.isInCar(sx - step - 3, sy
											+ 1, step + 5, 1, this) == null) {
								tPos.x = sx - 1;
								tPos.y = sy + 1;
								setDir(5);
								return;
							}
						}
					}
					// For the nearest two steps, the test compares world x and y, so a car beside
					// or behind on the same tile is skipped; for diagonals, the other car must lie
					// strictly in that quadrant.
					if (step < 2) { // 차와 0~1거리에 있을때
						switch (this.dir) { // 앞에 있지 않은 차는 무시한다.
						case 0:
							if (tv.y >= y) {
								continue;
							}
							break;
						case 1:
							if (tv.y < y && tv.x > x) {
								break;
							}
							continue;
						case 2:
							if (tv.x <= x) {
								continue;
							}
							break;
						case 3:
							if (tv.y > y && tv.x > x) {
								break;
							}
							continue;
						case 4:
							if (tv.y <= y) {
								continue;
							}
							break;
						case 5:
							if (tv.y > y && tv.x < x) {
								break;
							}
							continue;
						case 6:
							if (tv.x >= x) {
								continue;
							}
							break;
						case 7:
							if (tv.y < y && tv.x < x) {
								break;
							}
							continue;
						default:
							break;
						}
					}
					// 앞차와의 거리에 따라 속도를 제한한다.
					int limit = (Math.abs(tv.x - x) + Math.abs(tv.y - y) - 71000) / 1500;
					// The cap is the Manhattan distance beyond 71000 world units in steps of 1500:
					// a gap of 191000 gives 80, and any gap up to 71000 gives 0.
					if (limit < 0) {
						limit = 0;
					}
					if (cSpeed > limit) {
						cSpeed = limit;
					}
					return;
				} else { // 해당열에 차가 없을 때,
					// A tile direction of 0 or more redirects the scan; a negative value keeps the
					// current one.
					int tileDir = map.getTileDir(floor, sx + tx, sy + ty);
					if (tileDir >= 0) {
						dir = tileDir;
					}
					// On the first step of a lane change, the scan moves sideways toward tPos
					// instead of forward, so it checks the target lane.
					if (step == 0 && tPos.x != 0 && tPos.y != 0) {
						switch (dir) {
						case 0:
							if (tPos.x < sx) {
								tx--;
							} else if (tPos.x > sx) {
								tx++;
							} else {
								ty--;
							}
							break;
						case 2:
							if (tPos.y < sy) {
								ty--;
							} else if (tPos.y > sy) {
								ty++;
							} else {
								tx++;
							}
							break;
						case 4:
							if (tPos.x < sx) {
								tx--;
							} else if (tPos.x > sx) {
								tx++;
							} else {
								ty++;
							}
							break;
						case 6:
							if (tPos.y < sy) {
								ty--;
							} else if (tPos.y > sy) {
								ty++;
							} else {
								tx--;
							}
							break;
						}
					} else {
						switch (dir) {
						case 0:
							ty--;
							break;
						case 2:
							tx++;
							break;
						case 4:
							ty++;
							break;
						case 6:
							tx--;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * The frame delay is 15000 / (speed + 20), so speed 100 gives 125, and faster cars animate
	 * faster.
	 */
	void draw(G g, int dx, int dy) {
		if (speed == 0.0f) {
			img.pause();
		} else {
			int duration = (int) (15000.0f / (speed + 20.0f));
			img.resume();
			img.setDelay(duration);
		}
		// A car whose cruising speed is exactly 50 is drawn as a filled rectangle instead of the
		// sprite.
		if (mSpeed == 50.0f) {
			g.fillRect(dx - 30, dy - 30, dx + 30, dy + 30);
		} else {
			img.draw(g, dx, dy);
		}
	}

	public boolean draw(G g, boolean bPause) {
		// Screen position: world units are turned into map pixels, minus the view origin map.fx,
		// fy, plus MainView.hw, hh.
		drawX = x / Map.SEG - map.fx + MainView.hw;
		drawY = y / Map.SEG - map.fy + MainView.hh;
		if (speed == 0.0f || bPause) {
			img.pause();
		}else {
			int duration = (int) (15000.0f / (speed + 20.0f));
			img.resume();
			img.setDelay(duration);
		}

		// Crash sequence: on each timer frame the car spins one heading step, and the next
		// interval grows as it slows.
		if (state == CRASH && timer.isNextFrame()) {
			if (timer.getDelay() >= 3000) {
				return true;
			} else {
				// The interval is 2000 minus a tenth of |vp.x| + |vp.y|, but at least 30: a sum of
				// 5000 gives 1500, and a sum of 19700 or more gives 30.
				int delay = 2000 - (Math.abs(vp.x) + Math.abs(vp.y)) / 10;
				if (delay < 30) {
					delay = 30;
				}
				// The spin direction follows the sign of vp.x + vp.y.
				if (vp.x + vp.y < 0) {
					setDir(dir + 1);
				} else {
					setDir(dir - 1);
				}
				// An interval above 1400 means the sum is under 6000. carType 9 then recovers into
				// ACCEL, while other cars get 5000, which meets the 3000 test on the next frame.
				if (delay > 1400) {
					if (carType == 9) {
						state = ACCEL;
					} else {
						delay = 5000;
					}
				}
				timer.setDelay(delay);
				timer.reset();
			}
		}
		img.draw(g, drawX, drawY);
		// A chasing car is kept until it is 250 pixels outside the screen.
		if (bChase) {
			if (drawX <= -250 || drawX >= MainView.w + 250
					|| drawY <= -250 || drawY >= MainView.h + 250)
				return true;
			else
				return false;
		} else if (drawX >= -50 && drawX <= MainView.w + 50
				&& drawY >= -50 && drawY <= MainView.h + 50) {
			return false;
		} else if (drawX < -500 || drawX < -50 && map.vfx - vp.x / Map.SEG>0
				|| drawY < -500 || drawY < -50 && map.vfy - vp.y / Map.SEG>0
				|| drawX > MainView.w + 500
				|| drawX > MainView.w + 50 && map.vfx - vp.x / Map.SEG<0
				|| drawY > MainView.h + 500
				|| drawY > MainView.h + 50 && map.vfy - vp.y / Map.SEG<0)
			return true;
		return false;
	}

	/**
	 * Eases speed toward cSpeed, turns it into a displacement dp for the heading, lets vp follow
	 * dp at a rate limited by gr, then moves the car and refreshes its tile state.
	 */
	void drive() {
		int angle = dir * 45;
		// Above target, speed drops by gr / 40 per call without going below cSpeed.
		if (speed >= cSpeed) {
			speed -= gr / 40;
			if (speed < cSpeed) {
				speed = cSpeed;
			}
		} else {
			// Below target, the gain shrinks as the gap closes: cSpeed 100, speed 0, acc 120 and
			// itv 50 give 100 * 120 * 50 / 90000, about 6.7.
			speed += ((cSpeed - speed) * acc * map.itv) / (900.0f * cSpeed);
		}
		// The cast applies to speed only, so the product and both divisions are integer arithmetic
		// on the MathEx sine and cosine of dir * 45.
		dp.x = (int) speed * MathEx.sin(angle) / 700 * map.itv;
		dp.y = (int) speed * MathEx.cos(angle) / 700 * map.itv;
		int diffX = dp.x - vp.x;
		int diffY = dp.y - vp.y;
		// Each axis moves toward dp by at most gr, which gives the car inertia; within gr it snaps
		// to dp.
		if (diffX > gr) {
			vp.x += gr;
		} else if (diffX < -gr) {
			vp.x -= gr;
		} else {
			vp.x = dp.x;
		}
		if (diffY > gr) {
			vp.y += gr;
		} else if (diffY < -gr) {
			vp.y -= gr;
		} else {
			vp.y = dp.y;
		}
		x += vp.x; // 다음위치로 이동.
		y += vp.y;
		setPosStat();
		if (state == CRASH) {
			// gr is grip * itv * itv / 200, or / 500 while crashed: grip 70 with itv 50 gives 875
			// or 350.
			gr = grip * map.itv * map.itv / 500;
			speed = 0.0f;
		} else {
			gr = grip * map.itv * map.itv / 200;
		}
		if (cTile == 35) {
			floor = 0;
		} else if (cTile == 34) {
			floor = 1;
		}
		// realSpeed is |vp| / (2 * itv); for example, a length of 2000 at itv 50 gives 20.
		realSpeed = MathEx.getLength(vp.x, vp.y) / (map.itv << 1);
	}

	/**
	 * Returns 0 when the velocity is zero or points exactly along the heading, 1 when it is off by
	 * up to 45 degrees, and 2 beyond that; REVERSE compares against the opposite heading.
	 */
	int getAngleDif() { // 이동 방향과 차의 방향의 차이를 구한다.
		int angle = 0;
		if (vp.y != 0 || vp.x != 0) {
			int temp = dir;
			if (state == REVERSE) {
				temp = (dir + 4) % 8;
			}
			switch (temp) {
			// Heading 0 faces negative y: vp (-3, -5) gives 1 because 5 >= 3, while vp (0, 4)
			// gives 2.
			case 0:
				if (vp.y < 0) {
					if (vp.x == 0) {
						break;
					}
					if (-vp.y >= Math.abs(vp.x)) {
						angle = 1;
						break;
					}
				}
				angle = 2;
				break;
			case 1:
				if (vp.x < 0 || vp.y > 0) {
					angle = 2;
				} else if (-vp.x != vp.y) {
					angle = 1;
				}
				break;
			case 2:
				if (vp.x >= 0 && vp.y == 0) {
					break;
				}
				if (vp.x < Math.abs(vp.y)) {
					angle = 2;
				} else {
					angle = 1;
				}
				break;
			case 3:
				if (vp.x < 0 || vp.y < 0) {
					angle = 2;
				} else if (vp.x != vp.y) {
					angle = 1;
				}
				break;
			case 4:
				if (vp.y >= 0) {
					if (vp.x == 0) {
						break;
					}
					if (vp.y >= Math.abs(vp.x)) {
						angle = 1;
						break;
					}
				}
				angle = 2;
				break;
			case 5:
				if (vp.x > 0 || vp.y < 0) {
					angle = 2;
				} else if (-vp.x != vp.y) {
					angle = 1;
				}
				break;
			case 6:
				if (vp.x <= 0) {
					if (vp.y == 0) {
						break;
					}
					if (-vp.x >= Math.abs(vp.y)) {
						angle = 1;
						break;
					}
				}
				angle = 2;
				break;
			case 7:
				if (vp.x > 0 || vp.y > 0) {
					angle = 2;
				} else if (vp.x != vp.y) {
					angle = 1;
				}
				break;
			default:
				angle = 2;
				break;
			}
		}
		return angle;
	}

	/**
	 * Overwrites vp from speed, map.itv and the angle, and returns vp itself.
	 */
	POS getMV(int angle) {
		vp.x = (int) (speed * map.itv) * MathEx.sin(angle) / 500;
		vp.y = (int) (speed * map.itv) * MathEx.cos(angle) / 500;
		return vp;
	}

	/**
	 * Fills the map's shared tempPos with this car's tile; the next getPOS call on any car
	 * overwrites it.
	 */
	public POS getPOS() {
		map.tempPos.x = sx;
		map.tempPos.y = sy;
		return map.tempPos;
	}

	int getSpeed() {
		return realSpeed;
	}

	int getXSize() {
		return size.x;
	}

	int getYSize() {
		return size.y;
	}

	public boolean isStop() {
		return vp.x == 0 && vp.y == 0 && speed == 0.0f;
	}

	/**
	 * Normal traffic runs control and starts a chase when the player car, flagged bIligal, comes
	 * within 8 columns and 6 rows. A chasing car instead heads for the player and brakes only for
	 * other cars.
	 */
	void run(Traffic traffic) {
		if (!bChase) {
			control(traffic);
			if (Math.abs(traffic.myCar.sx - sx) < 8
					&& Math.abs(traffic.myCar.sy - sy) < 6
					&& traffic.myCar.bIligal) {
				bChase = true;
				traffic.setChase();
			}
		} else {
			if (state == CRASH) {
				cSpeed = 0.0f;
			} else {
				cSpeed = mSpeed;
				int lookahead = (int) (speed / 40.0f);
				if (lookahead > 4) {
					lookahead = 4;
				}
				int targetDir;
				if (vCtrlType == 2) {
					if (tPos.x == 0) {
						// Rounds the angle to one of eight headings: an angle of 90 gives (90 +
						// 27) / 45 = 2.
						targetDir = (MathEx.getAngle(traffic.myCar.sx - sx, traffic.myCar.sy - sy) + 27)
								/ 45 % 8;
					} else if (tPos.x == sx || tPos.y == sy) {
						// Once the target's row or column is reached, the target is cleared and
						// the car aims from its own tile.
						tPos.x = 0;
						tPos.y = 0;
						targetDir = (MathEx.getAngle(traffic.myCar.sx - sx, traffic.myCar.sy - sy) + 27)
								/ 45 % 8;
					} else {
						targetDir = (MathEx.getAngle(traffic.myCar.sx - tPos.x, traffic.myCar.sy - tPos.y) + 27)
								/ 45 % 8;
					}
					// Turns one step per tick the shorter way round: from dir 7 toward 1 the gap
					// of 6 exceeds 4, so setDir(8) wraps to 0.
					if (targetDir < dir) {
						if (dir - targetDir > 4) {
							setDir(dir + 1);
						} else {
							setDir(dir - 1);
						}
					} else if (targetDir > dir) {
						if (targetDir - dir > 4) {
							setDir(dir - 1);
						} else {
							setDir(dir + 1);
						}
					}
				} else {
					// Other control types snap straight to the heading of the vector from the
					// player to this car; setDir wraps the result into 0 to 7.
					setDir((MathEx.getAngle(sx - traffic.myCar.sx, sy
							- traffic.myCar.sy) + 27) / 45);
				}
				targetDir = dir;
				int lookX = 0;
				int lookY = 0;
				for (int step = 0; step <= lookahead + 1; step++) {
					tv = traffic.isInCar(sx + lookX, sy + lookY, this);
					// The player car is skipped here, so it never slows the chaser; other cars are
					// found along the heading, including diagonals.
					if (tv != null && tv != traffic.myCar) {
						if (step < 2) { // 앞에 있지 않은 차는 무시한다.
							switch (dir) {
							case 0:
								if (tv.y >= y) {
									continue;
								}
								break;
							case 1:
								if (tv.y < y && tv.x > x) {
									break;
								}
								continue;
							case 2:
								if (tv.x <= x) {
									continue;
								}
								break;
							case 3:
								if (tv.y > y && tv.x > x) {
									break;
								}
								continue;
							case 4:
								if (tv.y <= y) {
									continue;
								}
								break;
							case 5:
								if (tv.y > y && tv.x < x) {
									break;
								}
								continue;
							case 6:
								if (tv.x >= x) {
									continue;
								}
								break;
							case 7:
								if (tv.y < y && tv.x < x) {
									break;
								}
								continue;
							default:
								break;
							}
						}
						// Same cap as in control, but starting at 61000 units, so a chaser closes
						// in 10000 units nearer.
						int limit = (Math.abs(tv.x - x)
								+ Math.abs(tv.y - y) - 61000) / 1500;
						if (limit < 0) {
							limit = 0;
						}
						if (cSpeed > limit) {
							cSpeed = limit;
						}
						return;
					} else {
						switch (dir) {
						case 0:
							lookY = lookY - 1;
							break;
						case 1:
							lookY = lookY - 1;
							lookX++;
							break;
						case 2:
							lookX++;
							break;
						case 3:
							lookY++;
							lookX++;
							break;
						case 4:
							lookY++;
							break;
						case 5:
							lookY++;
							lookX = lookX - 1;
							break;
						case 6:
							lookX = lookX - 1;
							break;
						case 7:
							lookX = lookX - 1;
							lookY = lookY - 1;
							break;
						}
					}
				}
			}
		}
	}

	public void setDir(int direction) {
		// Normalises any integer to 0 to 7, so -1 becomes 7 and 9 becomes 1.
		dir = direction % 8;
		if (dir < 0) {
			dir += 8;
		}
		// Half extents in world units: y from three fifths of the height of frame dir * 2, x from
		// its width less 15; diagonals use half the x extent on both axes.
		size.y = ((img.img[dir << 1].getHeight() * 3 / 5) >> 1) * Map.SEG;
		size.x = ((img.img[dir << 1].getWidth() - 15) >> 1) * Map.SEG;
		if (dir % 2 == 1) {
			size.x = size.y = size.x >> 1;
		}
		img.setMotion(dir);
	}

	void setDrive() {
		state = ACCEL;
		speed = 0.0f;
		int rand = MathEx.rand(80, 160);
		// cSpeed and mSpeed share one value; a random 100 on a lane-switching car gives 150.
		cSpeed = mSpeed = rand + (bSwitchLane ? 50 : 0);
		if (carType == 9) {
			acc = 30;
		} else {
			acc = 120;
		}
		grip = 70;
	}

	public void setPOS(int x, int y) {
		this.x = x;
		this.y = y;
	}

	void setPOS(POS pos) {
		this.x = (pos.x * Map.SIZE + 25) * Map.SEG;
		this.y = (pos.y * Map.SIZE + 25) * Map.SEG;
	}

	/**
	 * Must run after every change to x or y, because control, wallCD and cdSolidWall read sx, sy
	 * and cTile.
	 */
	void setPosStat() {
		sx = x / Map.SIZESEG;
		sy = y / Map.SIZESEG;
		cTile = map.getTileBase(floor, sx, sy);
	}

	/**
	 * Returns true when the car overlapped a wall tile and was pushed back; tiles 10 and above are
	 * open road.
	 */
	boolean wallCD() {// wall collision detection.
		if (cTile < 10) {
			// Tile 9 blocks only control type 1, and tile 8 blocks only cars at height 0; a
			// blocking one then counts as a full wall.
			if (cTile == 9) {
				if (vCtrlType != 1) {
					return false;
				} else {
					cTile = 0;
				}
			} else if (cTile == 8) {
				if (height > 0) {
					return false;
				} else {
					cTile = 0;
				}
			}
			// Codes 5 to 7 share the shapes of 0 to 2; cTile is changed in place, and setPosStat
			// restores it.
			if (cTile > 4) {
				cTile -= 5;
			}
			// 0 is a full wall; 1 to 4 block one diagonal half of the tile, tested by the sum or
			// difference of the in-tile offsets against 50.
			if (cTile == 0) {
				cdSolidWall();
				return true;
			} else {
				int mapX = x / Map.SEG % Map.SIZE;
				int mapY = y / Map.SEG % Map.SIZE;
				// Inside the blocked half, one sign of the velocity sends the car to cdSolidWall;
				// the other undoes this tick's move and reverses vp at half strength.
				if (cTile == 1) {
					if (mapX + mapY > 50) {
						if (vp.x + vp.y < 0) {
							cdSolidWall();
							return true;
						} else {
							map.setHit(Math.abs(vp.x) + Math.abs(vp.y) > 6000 ? 0 : 1, x, y);
							x -= vp.x;
							y -= vp.y;
							vp.x = -vp.x / 2;
							vp.y = -vp.y / 2;
							setPosStat();
							speed = getSpeed();
							return true;
						}
					}
				} else if (cTile == 2) {
					if (50 - mapX + mapY > 50) {
						if (-vp.x + vp.y < 0) {
							cdSolidWall();
							return true;
						} else {
							map.setHit(Math.abs(vp.x) + Math.abs(vp.y) > 6000 ? 0 : 1, x, y);
							x -= vp.x;
							y -= vp.y;
							vp.x = -vp.x / 2;
							vp.y = -vp.y / 2;
							setPosStat();
							speed = getSpeed();
							return true;
						}
					}
				} else if (cTile == 3) {
					if (mapX + mapY < 50) {
						if (-vp.x + -vp.y < 0) {
							cdSolidWall();
							return true;
						} else {
							map.setHit(Math.abs(vp.x) + Math.abs(vp.y) > 6000 ? 0 : 1, x, y);
							x -= vp.x;
							y -= vp.y;
							vp.x = -vp.x / 2;
							vp.y = -vp.y / 2;
							setPosStat();
							speed = getSpeed();
							return true;
						}
					}
				} else if (cTile == 4) {
					if (50 - mapX + mapY < 50) {
						if (vp.x + -vp.y < 0) {
							cdSolidWall();
							return true;
						} else {
							map.setHit(Math.abs(vp.x)
									+ Math.abs(vp.y) > 6000 ? 0 : 1, x, y);
							x -= vp.x;
							y -= vp.y;
							vp.x = -vp.x / 2;
							vp.y = -vp.y / 2;
							setPosStat();
							speed = getSpeed();
							return true;
						}
					}
				}
			}
		}
		return false;
	}
}
