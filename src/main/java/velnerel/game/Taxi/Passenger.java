/*
 * Animates a pedestrian that either walks along path tiles or stands hailing the taxi. Each frame,
 * draw moves a walker and calls changeDir when the tile ahead is not base 5. It may also switch
 * the walker to calling through setState. A caller reports a pickup when the player's stopped car
 * is near the screen centre, and draw's return value signals either a pickup or leaving the
 * screen. The shared static map supplies tiles, camera focus and the frame interval.
 */
package velnerel.game.Taxi;

import velnerel.lib.G;
import velnerel.lib.Image;
import velnerel.lib.MMR;
import velnerel.lib.MathEx;
import velnerel.lib.POS;
import velnerel.lib.Sound;
import velnerel.lib.Timer;

public class Passenger extends POS {

	public static Traffic map;

	public static Image[] callImg = new Image[2];
	
	public static final int WALK = 0;
	public static final int CALL = 1;	
	int state;
	
	int speed;
	public int dir;
	boolean bCallable;
	int callType = 0;
	/**
	 * Turn offsets are added to dir modulo 4, in the order changeDir tries them; the last one, 2,
	 * reverses direction.
	 */
	int[] turnOrder = {1,3,2}; 

	MMR img;

	public Passenger(POS pos,int mdir,MMR img,boolean bSleep) {
		if(callImg[0]==null) {
			callImg[0] = Image.loadPng("img/ui/call0");
			callImg[1] = Image.loadPng("img/ui/call1");
		}
		bCallable = MathEx.rate(50);

		if(var_.progress==1)
			state = CALL;
		else if(false && !map.bChase && map.state == Map.RUN && MathEx.rate(50))
			state = CALL;
		else
			state = WALK;
		
		this.img = new MMR("p0",img);		
		// 맵에서 생성
		if(state==CALL) {
			speed = 0;		
			// A caller faces the first neighbouring tile whose base value is above 9, checked up,
			// down, right, then left; if none qualifies, it falls back to walking.
			if(map.getTileBase(0,pos.x, pos.y-1)>9)
				dir = 0;
			else if(map.getTileBase(0,pos.x, pos.y+1)>9)
				dir = 2;
			else if(map.getTileBase(0,pos.x+1, pos.y)>9)
				dir = 1;
			else if(map.getTileBase(0,pos.x-1, pos.y)>9)
				dir = 3;
			else
				state = WALK;
			
			// Calling motions are stored after the four walking motions, hence dir+4.
			this.img.setMotion(dir+4);
			this.img.setDelay(100);
		}			
		
		if(state==WALK) {
			
			speed = MathEx.rand(8, 24);
			dir = mdir;
			this.img.setMotion(dir);
			// Faster walkers animate faster: speed 8 gives a delay of 112, and speed 24 gives 16.
			this.img.setDelay(100-(speed-10)*6);
		} else {
			Sound.playRate(10+MathEx.rand(0, 1), false, 0.7f+0.1f*MathEx.rand(0, 3));
		}
			
			
		
		this.img.setLoop(true);
		if(pos!=null) {
			// Tile coordinates become fixed-point positions: scaled by Map.SIZE, offset 25 into
			// the tile, then scaled by Map.SEG. draw divides back by Map.SEG for pixels and by
			// Map.SIZESEG for tiles.
			x = (pos.x*Map.SIZE+25) * Map.SEG;
			y = (pos.y*Map.SIZE+25) * Map.SEG;
		}
	}
	
	int sx,sy;
	void changeDir() {
		int obDir = dir;		
		// Half the time the first two offsets swap (1 and 3 become 3 and 1), so the two side turns
		// are tried in random order before reversing.
		if(MathEx.rate(50)) {
			turnOrder[0] = 4-turnOrder[0];
			turnOrder[1] = 4-turnOrder[1];
		}		
		// Takes the first candidate whose neighbouring tile has base 5 and updates the animation.
		// If none qualifies, dir keeps the last candidate tried, the reverse, and the motion is
		// left unchanged.
		for(int i=0;i<3;i++) {
			dir = (obDir + turnOrder[i])%4;			
			switch(dir) {
			case 0:
				if(map.getTileBase(0,sx, sy-1)==5) {
					img.setMotion(dir);
					img.setDelay(100-(speed-10)*6);
					return;
				}
				break;
			case 1:
				if(map.getTileBase(0,sx+1, sy)==5) {
					img.setMotion(dir);
					img.setDelay(100-(speed-10)*6);
					return;
				}
				break;
			case 2:
				if(map.getTileBase(0,sx, sy+1)==5) {
					img.setMotion(dir);
					img.setDelay(100-(speed-10)*6);
					return;
				}
				break;
			case 3:
				if(map.getTileBase(0,sx-1, sy)==5) {
					img.setMotion(dir);
					img.setDelay(100-(speed-10)*6);
					return;
				}
				break;
			}
		}		
	}

	public boolean draw(G g, boolean bPause) {
		if(bPause)
			img.pause();
		
		
		if(!bPause) {
			switch(dir) {
				case 0:					
					y -= speed * map.itv;
					sx =  x / Map.SIZESEG;
					sy =  y / Map.SIZESEG;
					// The turn check runs only once the walker is past the middle of its tile in
					// the travel direction; when moving up, that means the remainder is below
					// half.
					if(y%(Map.SIZESEG)<Map.SIZESEG>>1) {
						if(map.getTileBase(0, sx, sy-1)!=5)
							changeDir();
					}
				break;
				case 1:
					x += speed * map.itv;
					sx =  x / Map.SIZESEG;
					sy =  y / Map.SIZESEG;
					if(x%Map.SIZESEG>Map.SIZESEG>>1) {
						if(map.getTileBase(0, sx+1, sy)!=5)
							changeDir();
					}
					break;
				case 2:
					y += speed * map.itv;
					sx =  x / Map.SIZESEG;
					sy =  y / Map.SIZESEG;
					if(y%Map.SIZESEG>Map.SIZESEG>>1) {
						if(map.getTileBase(0, sx, sy+1)!=5)
							changeDir();
					}
					break;
				case 3:
					x -= speed * map.itv;
					sx =  x / Map.SIZESEG;
					sy =  y / Map.SIZESEG;
					if(x%Map.SIZESEG<Map.SIZESEG>>1) {
						if(map.getTileBase(0, sx-1, sy)!=5)
							changeDir();
					}
					break;
			}
			
		}
		
		// World position in pixels, minus the camera focus, plus half the screen size, puts the
		// map focus at the screen centre.
		int screenX = (x/Map.SEG)-map.fx+MainView.hw;
		int screenY = (y/Map.SEG)-map.fy+MainView.hh;
		
		img.draw(g, screenX, screenY);
		
		if(state==CALL) {
			float s = 1.2f-0.01f*Timer.getFrameLoop(0, 40, 10);
			if(dir==1)
				g.drawImageGLScale(callImg[callType], screenX+20, screenY-55, s,s, 3);
			else
				g.drawImageGLScale(callImg[callType], screenX-20, screenY-55, s,s, 3);
			
			
			// A pickup requires the caller to be within 60 pixels of the screen centre on both
			// axes while the car's vp is zero. bPassenger gets callType+1, so 1 or 2.
			if(screenX >= MainView.hw-60 && screenX <= MainView.hw+60 && screenY >= MainView.hh-60 && screenY <= MainView.hh+60) {
				if(map.myCar.vp.x==0 && map.myCar.vp.y==0) {
					map.bPassenger = callType+1;
					return true;
				}
			}
		} else {			
			int distX = Math.abs(screenX-MainView.hw);
			int distY = Math.abs(screenY-MainView.hh);
			// Walkers in a band 100–350 px horizontally and 100–240 px vertically from the centre
			// may start calling, but only if isInPerson on the 7x7 tile area around them returns
			// false.
			if(bCallable && distX>100&&distX<350 && distY>100&&distY<240) {
				map.tempRt.x = sx-3;
				map.tempRt.y = sy-3;
				map.tempRt.w = 7;
				map.tempRt.h = 7;
				if(map.isInPerson(map.tempRt,this,true)==false) {
					setState(true);
				}
			}
		}
		// Also returns true once the passenger is more than 100 px beyond any screen edge.
		return screenX < -100 || screenX > MainView.w+100 || screenY < -100 || screenY > MainView.h+100;
	}
	
	void setState(boolean call) {
		// Calling is allowed only outside a chase and while the map is running; otherwise the
		// passenger walks on in its current dir.
		if(call && !map.bChase && map.state == Map.RUN)
			state = CALL;
		else
			state = WALK;
		
		if(state==CALL) {
			speed = 0;		
			if(map.getTileBase(0,x / Map.SIZESEG, y / Map.SIZESEG-1)>9)
				dir = 0;
			else if(map.getTileBase(0,x / Map.SIZESEG, y / Map.SIZESEG+1)>9)
				dir = 2;
			else if(map.getTileBase(0,x / Map.SIZESEG+1, y / Map.SIZESEG)>9)
				dir = 1;
			else if(map.getTileBase(0,x / Map.SIZESEG-1, y / Map.SIZESEG)>9)
				dir = 3;
			else
				state = WALK;
			
			img.setMotion(dir+4);
			img.setDelay(100);
		}			
		
		if(state==WALK) {
			speed = MathEx.rand(8, 24);
			img.setMotion(dir);
			img.setDelay(100-(speed-10)*6);
		}
		
		if(state==CALL) {
			Sound.play(11, false);
			// callType 1 requires an opened-zone count that covers the current zone. It is then
			// certain past zone 4 and has a 12% chance below that.
			if(var_.zoneOpen>0 && map.cZoneNum<=var_.zoneOpen) {
				if(map.cZoneNum>4 || MathEx.rate(12))
					callType = 1;
			}
		}
			
		img.setLoop(true);
	}
}
