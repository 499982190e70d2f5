/*
 * Implements the player's taxi: the constructor builds its animations, equipped part overlays and
 * handling values from the shared var_ settings, drive() advances the physics each frame, draw()
 * renders it with boost effects, and drawSkidmark() records and draws tyre marks. Motion is split
 * into a target displacement dp, derived from speed and facing, and the actual velocity vp, which
 * chases dp by at most gr per axis per frame; while the two differ the car slides, which is how
 * drifting works. Positions are kept in Map.SEG fixed-point units and divided down for drawing.
 */
package velnerel.game.Taxi;

import velnerel.lib.G;
import velnerel.lib.MMR;
import velnerel.lib.MathEx;
import velnerel.lib.POS;
import velnerel.lib.Sound;
import velnerel.lib.Timer;

public class VeTaxi extends Vehicle {
	
	boolean bHold, bLDrf;
	boolean bIligal = false;
	MMR 	landing;
	int brake;
	Timer backTimer, boostTimer;
	
	int gripState;
	int dz, gr, len;
	
	class Skidmark {
		POS l = new POS(), r = new POS();
	}
	
	static final int MARK_NUM = 60;
	/**
	 * Ring buffer of mark points. idx is the next slot to write, and a slot whose l.x is 0 breaks
	 * the line between its neighbours.
	 */
	Skidmark[] skidmark = new Skidmark[MARK_NUM];

	boolean bSndDrift = false;
	boolean bSndBoost = false;
	int idx = 0, dTime;
	MMR boost;
	
	boolean bCrash;
	boolean bBoost;
	
	MMR[] part = new MMR[4];

	public VeTaxi(POS pos){
		super(pos);
		speed = 0;
		bCrash = false;
		img = new MMR("taxi");
		img.setLoop(true);
		landing = new MMR("bst1");
		landing.setLoop(true);
		boost = new MMR("bst");
		boost.setLoop(true);
		int i;
		for(i = 0; i < 4; ++i) {
			// Equipment slots 20 to 23 choose the part overlays; a value n above 0 loads variant
			// n-1.
			if(var_.eqItem[i+20] > 0) {
				part[i] = new MMR("tp_" + i + '_' + (var_.eqItem[i+20] - 1));
				part[i].setLoop(true);
			}
		}
		
		// These sizes are in pixels from frame 4, while setDir stores them scaled by Map.SEG.
		size.x = (img.img[4].getWidth()-7) >> 1;
		size.y = (img.img[4].getHeight() * 3 / 5) >> 1;

		// 初始化位置
		if(pos != null) {
			sx = pos.x;
			sy = pos.y;
			// Spawns at the tile's position plus 25 pixels on each axis, scaled to fixed point.
			x = (pos.x * Map.SIZE + 25) * Map.SEG;
			y = (pos.y * Map.SIZE + 25)  * Map.SEG;
		}
		setDrive();

		aiDrive = -1;
		state = CRUISE;
		gripState = GRIP;
		mSpeed = 4*var_.speed;
		acc = (int) (var_.acc * Map.SEG / mSpeed);
		brake = var_.brake;
		grip = var_.grip;
		floor = 0;
		int k;
		for(k = 0; k < MARK_NUM; ++k) {
			skidmark[k] = new Skidmark();
		}
	}
	public void close() {
		super.close();
		for(int i = 0; i < 4; ++i)
			if(part[i] != null) {
				part[i].close();
				part[i] = null;
			}
		if(boost != null) {
			boost.close();
			boost = null;
		}
		if(landing != null) {
			landing.close();
			landing = null;
		}
		skidmark = null;
	}
	
	public boolean draw(G g, boolean bPaused){
		drawX = x / Map.SEG - map.fx + MainView.hw;
		drawY = y / Map.SEG - map.fy + MainView.hh - height / 60;

		
		if(speed <= 0 || bPaused) {
			img.pause();
		} else {
			// Frame delay falls as speed rises, e.g. speed 100 gives 125 ms, while speed 200 gives
			// 68, which is raised to 80.
			int idelay = (int)(15000f / (speed + 20f));
			if(idelay < 80)	idelay = 80;
			img.resume();
			img.setDelay(idelay);
		}
		int i;
		for(i = 0; i < 4; ++i) {
			if(part[i] != null) {
				part[i].setFrame(img.getFrame());
				part[i].setMotion(img.getMotion());
			}
		}
		
		if(height > 200){
			// The shadow shrinks with altitude, e.g. height 1200 gives scale 0.5.
			float scale = 1f / ((height + 800) / 1000f);
			g.drawImageGLScale(map.shadow, drawX, drawY + height / 60 + 9, scale, scale, 3);
		}
			

		// The boost flame is drawn under the body and parts and the landing layer over them, both
		// following the body's motion.
		if(!bHold && (bBoost || boostTimer != null)) {
			boost.setMotion(img.getMotion());
			boost.setDelay(50);
			landing.setMotion(img.getMotion());
			landing.setDelay(50);
			boost.draw(g, drawX, drawY);
		}
		img.draw(g, drawX, drawY);
		for(i = 0; i < 4; ++i) {
			if(part[i] != null) {
				part[i].draw(g, drawX, drawY);
			}
		}
		if(!bHold && (bBoost || boostTimer != null)) {
			landing.draw(g, drawX, drawY);
			
			Sound.play(5, true);

			if(boostTimer != null && boostTimer.isNextFrame())
				boostTimer = null;
		} else
			Sound.stop(5);
		
		if(timer != null && timer.getFrame() > 15)
			timer = null;
		
		return false;
	}
	
	public void drawSkidmark(G g) {
			
		int idx1 = idx - 1;
		if(idx1 < 0) idx1 = skidmark.length - 1;
			
		// Marks are laid only on the ground above speed 30 while drifting, braking or boosting.
		if(height <= 0 && speed > 30 && (gripState == DRIFT || state == BRAKE || bBoost || boostTimer != null)) {
			int l_X = (x+15*MathEx.cos(dir*45))/Map.SEG+MainView.hw;
			int l_Y = (y-10*MathEx.sin(dir*45))/Map.SEG+MainView.hh;
			int r_X = (x-15*MathEx.cos(dir*45))/Map.SEG+MainView.hw;
			int r_Y = (y+10*MathEx.sin(dir*45))/Map.SEG+MainView.hh;

			int idx2 = idx - 1;
			if(idx2 < 0) idx2 = MARK_NUM-1;
			
			// A new point is stored only after either wheel moves more than 4 pixels from the last
			// one, so a slow slide does not fill the buffer.
			if(Math.abs(skidmark[idx2].l.x - l_X) > 4 
					|| Math.abs(skidmark[idx2].l.y - l_Y) > 4 
					|| Math.abs(skidmark[idx2].r.x - r_X) > 4 
					|| Math.abs(skidmark[idx2].r.y - r_Y) > 4				
				) {
				
				skidmark[idx].l.x = x/Map.SEG+15*MathEx.cos(dir*45)/Map.SEG + MainView.hw;
				skidmark[idx].l.y = y/Map.SEG-10*MathEx.sin(dir*45)/Map.SEG + MainView.hh;
				skidmark[idx].r.x = x/Map.SEG-15*MathEx.cos(dir*45)/Map.SEG + MainView.hw;
				skidmark[idx].r.y = y/Map.SEG+10*MathEx.sin(dir*45)/Map.SEG + MainView.hh;
				
				++idx;
				idx = idx % MARK_NUM;
			}
				
			dTime += map.itv;
			// About every 200 ms of itv, a hit effect 4 is spawned near the car with up to 12
			// pixels of jitter; the random reset of dTime varies the spacing.
			if(dTime > 200) {
				map.setHit(4,
						x - dp.x + MathEx.rand(-12*Map.SEG,12*Map.SEG),
						y - dp.y + MathEx.rand(-12*Map.SEG,12*Map.SEG));
				dTime = MathEx.rand(-50,50);
			}

			if(!bBoost && !map.bPause) {
				Sound.play(0, true);
			}
		} else {
			// When marking stops, a single 0 separator is written, and only if the previous slot
			// is not already one.
			if(skidmark[idx1].l.x != 0) {
				skidmark[idx].l.x = 0;
				++idx;
				idx = idx % MARK_NUM;
				
				Sound.stop(0);
			}
		}
			
		g.drawPaint.setStrokeWidth(5);
		g.setColor(0);
		int count = idx, k;
		// Walks forward from the oldest slot, idx+1, raising alpha so newer segments are darker;
		// k=58 reaches alpha 106.
		for(k = 1; k < MARK_NUM-1; ++k) {
			g.setAlpha(k * 110 / MARK_NUM);
			count++;
			count %= MARK_NUM;
			int nIdx = (count+1)%MARK_NUM;
			if(skidmark[count].l.x > 0 && skidmark[nIdx].l.x > 0) {
				g.drawLineGL(skidmark[count].l.x - map.fx,  skidmark[count].l.y - map.fy,
						skidmark[nIdx].l.x - map.fx,  skidmark[nIdx].l.y- map.fy);
				g.drawLineGL(skidmark[count].r.x - map.fx,  skidmark[count].r.y - map.fy,  
						skidmark[nIdx].r.x - map.fx,  skidmark[nIdx].r.y- map.fy);
			}
		}
		g.setColor(0xffffffff);

	}	
	
	void drive(){
		if(!bHold) {
			if(height <= 0) {
				// Braking lowers speed. Once the car is stopped with zero velocity, backTimer
				// starts, and when its frame count passes 0 the state switches to REVERSE.
				if(state == BRAKE) {
					// 倒车
					speed -= brake*map.itv/300;
					if(speed <= 0) {
						speed = 0;
						if(vp.x == 0 && vp.y == 0) {
							if(backTimer != null) {
								if(backTimer.getFrame() > 0) {
									state = REVERSE;
								}
							} else
								backTimer = new Timer(500);
						}
					}
				} else {
					backTimer = null;
					// Negative speed left over from reversing is braked back to 0 when cruising or
					// accelerating.
					if(speed < 0 && (state == CRUISE || state == ACCEL)) {
						speed += brake*map.itv/300;
						if(speed > 0) speed = 0;
					}
				}

				// 加速
				if(boostTimer != null)
					speed += (mSpeed - speed) * acc*map.itv/(90f*mSpeed);
				else {
					// The boost item approaches mSpeed with divisor 500, against 90 for a pad
					// boost from boostTimer, and halves gr, loosening grip for this frame.
					if(bBoost) {
						gr /= 2;
						speed += (mSpeed - speed) * acc*map.itv/(500f*mSpeed);
						
						// The boost gauge drains unless the game is in STREET mode and cash item 3
						// is owned.
						if(map.gameType != Map.STREET
								|| var_.cashItem[3] == 0)
							var_.boost -= map.itv * 100;

						if(var_.boost < 0) {
							var_.boost = 0;
							bBoost = false;
						}

						if(!bSndBoost)
							bSndBoost = true;
					} else {
						if(bSndBoost)
							bSndBoost = false;
					}
				}

				switch(getAngleDif()){
				case 0:
					if(gripState == DRIFT){ 
						if(state == BRAKE) {
							gripState = GRIP;
						} else if(state == CRUISE){
							speed = getSpeed() *2;
						} else {
							speed -= (speed - getSpeed()*2) * acc*map.itv/(650f*mSpeed);
						}
					} else {
						if(state == ACCEL){// 前進 
							if(var_.cashItem[2] == 0) {
								var_.fuel -= speed * map.itv / 100f;
							}
							// With no fuel or no hull left, the car only approaches half its top
							// speed.
							if(var_.fuel <= 0) {
								var_.fuel = 0;
								speed += (mSpeed/2f - speed) * acc*map.itv/(650f*mSpeed);
							} else if(var_.hull <= 0) {
								speed += (mSpeed/2f - speed) * acc*map.itv/(650f*mSpeed);
							} else {
								speed += (mSpeed - speed) * acc*map.itv/(650f*mSpeed);
							}
						} else if(state == REVERSE) {// 後退
							// Reverse pushes speed toward -mSpeed/2.
							speed -= (mSpeed/2f + speed) * acc*map.itv/(500f*mSpeed/2);
						}
					}
					break;
				case 1:
					if(gripState == DRIFT) {
						gr = gr * 3 / 5;
						if(state == CRUISE)
							speed = getSpeed() * 2;
					}
					break;
				case 2:
					gr = gr * 3 / 5;
					gripState = DRIFT;
					if(state == CRUISE)
						speed = getSpeed() * 2;
					else if(state == BRAKE)
						speed = 0;
					// The sign of the cross product of dp and vp records which side the drift goes
					// to.
					bLDrf = (dp.x*vp.y - dp.y*vp.x > 0);
					break;
				default:
					break;
				}
				
				dp.x = (int)speed*MathEx.sin(dir*45)*map.itv/2000;
				dp.y = (int)speed*MathEx.cos(dir*45)*map.itv/2000;
				
				int nv = dp.x - vp.x;
				int mv = dp.y - vp.y;
				// vp moves toward dp by at most gr per axis. Only when both axes match does the
				// car return to GRIP.
				if(nv > gr) vp.x += gr;					
				else if(nv < -gr) vp.x -= gr;
				else  {
					vp.x = dp.x;
				}
				
				if(mv > gr) vp.y += gr;
				else if(mv < -gr) vp.y -= gr;
				else {
					vp.y = dp.y;
					if(vp.x == dp.x)
						gripState = GRIP;
				}
				
				// Velocity on each axis is kept strictly inside ±Map.SIZESEG.
				if(vp.x >= Map.SIZESEG) vp.x = Map.SIZESEG - 1;
				else if(vp.x <= -Map.SIZESEG) vp.x = -Map.SIZESEG + 1;
				if(vp.y >= Map.SIZESEG) vp.y = Map.SIZESEG - 1;
				else if(vp.y <= -Map.SIZESEG) vp.y = -Map.SIZESEG + 1;
				
				// Tile 38 launches the car with a vertical speed proportional to its speed. The
				// airborne branch then lowers dz by itv each frame until height returns to 0, and
				// landing spawns hit effect 3.
				if(cTile == 38){
					dz = (int)(speed*1.5f);
					height = 1;
				}

			} else {

				dz -= map.itv;
				height += dz*map.itv/100;
				
				if(height <= 0) {
					height = 0;
					map.setHit(3, x, y);
				}
			}
			
			x += vp.x;
			y += vp.y;

			// gr is recomputed after moving, so the reductions made in the switch last only one
			// frame; e.g. grip 10 and itv 17 give 10*289/340 = 8.
			gr = grip*map.itv*map.itv/340;

			realSpeed = MathEx.getLength(vp.x, vp.y)/(map.itv*2);
			
			// Standing on tile 39 starts a 1500 ms pad boost.
			if(cTile == 39 && height <= 0) {
				boostTimer = new Timer(1500);
			}
		} else {
			Sound.stop(18);
		}
		
		setPosStat();
		// bIligal is recomputed on every call. It is set above speed 428, or on one-way tiles 11
		// to 18, where each pair (11,15), (12,16), (13,17) and (14,18) forbids three neighbouring
		// directions.
		bIligal = false;
		if(speed > 107*4) {
			bIligal = true;
		} else if(cTile >= 11 && cTile <= 18){
			// one-way tiles: forbidden directions per tile
			if(cTile == 11 || cTile == 15) {
				if(dir == 4 || dir == 3 || dir == 5)
					bIligal = true;
			} else if(cTile == 12 || cTile == 16) {
				if(dir == 6 || dir == 7 || dir == 5)
					bIligal = true;
			} else  if(cTile == 13 || cTile == 17) {
				if(dir == 7 || dir == 0 || dir == 1)
					bIligal = true;
			} else  {
				if(dir == 1 || dir == 2 || dir == 3)
					bIligal = true;
			}
		}
	}
	
	public void setDir(int direction){
		// The direction is wrapped to 0..7, e.g. -1 becomes 7.
		dir = direction % 8;
		if(dir < 0) dir += 8;
		
		// Sizes come from frame (dir*2)+8, e.g. dir 3 uses frame 14; odd directions set both axes
		// to half the width value.
		size.y = ((img.img[(dir<<1) +8].getHeight() * 3 / 5) >> 1) * Map.SEG;
		size.x = ((img.img[(dir<<1) +8].getWidth() -15) >> 1) * Map.SEG;
		if(dir % 2 == 1)
			size.x = size.y = size.x >> 1;
		
		img.setMotion(dir);
	}
}
