/*
 * Runs one driving session: the constructor restores the taxi from saved packed coordinates,
 * builds a Traffic map for STREET or a Lap map otherwise, and tries to load a script handler. Each
 * frame, draw first handles any pending pause or close request, then draws either the world map or
 * the track with its HUD, and repeats steering steps on buttonTimer. touch turns touches into
 * vehicle states and direction steps, or sends them to the pause menu or world map while the map
 * is paused. touch and draw share agl, buttonTimer, prsAccl and prsBrake, so steering set by a
 * touch keeps repeating in draw while held. pause() only raises bPause; gamePause builds the
 * CtrlMenu on the next draw and gameResume removes it.
 */
package velnerel.game.Taxi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlPopup;
import velnerel.lib.G;
import velnerel.lib.Image;
import velnerel.lib.LoadScript;
import velnerel.lib.MMR;
import velnerel.lib.MainViewT;
import velnerel.lib.MathEx;
import velnerel.lib.Num;
import velnerel.lib.POS;
import velnerel.lib.Scene;
import velnerel.lib.Sound;
import velnerel.lib.Timer;
import velnerel.lib.WebDialog;

public class ScenePLAY extends Scene {
	/**
	 * Needle angle actually drawn; draw moves it toward the speed-based target by at most 10 per
	 * frame.
	 */
	int drawSpeed;               // 시속게이지 그림
	Image[] mainUI, button;
	VeTaxi vTaxi;                // 택시 차량
	Map    map;                  // 지도
	ScriptHandler sh;            // 스크립트 핸들러
	Timer  buttonTimer;          // 버튼입력 타이머

	/**
	 * Sliding window of the last five speed samples; the shown speed is var_.avg over them, which
	 * smooths frame-to-frame jitter.
	 */
	int[]  avgSpeed = new int[5];// 평균 속도
	boolean bClose = false;      // 게임 닫힘 여부
	/**
	 * Five speed streaks: [0],[1] offset from screen centre, [2] length multiplier, [3] frames
	 * left; a streak respawns when [3] reaches 0.
	 */
	int[][] vec = new int[5][4]; // 가속 그래픽
	/**
	 * goGarage makes backMenu pick GARAGE over every other next scene.
	 */
	boolean bHoldCar, goGarage;  // 차고에 다시 갈때 true
	/**
	 * Pause request consumed at the start of the next draw, so gamePause and its menu are always
	 * built from draw.
	 */
	boolean bPause = false;

	Bitmap  imgWM[];             // 월드맵 이미지
	int[][] zonePos;             // 월드맵에서 지역의 위치
	/**
	 * Two point lists loaded from scripts "wm0" and "wm1"; coordinates are doubled and scaled by
	 * zoom when drawn.
	 */
	int[][][] wmpos;
	float zoom = 100.0f;         // 월드맵에서의 배율
	/**
	 * fx, fy are the top-left of the view in unzoomed world-map pixels; the map is treated as 1000
	 * by 1000.
	 */
	int fx, fy, dx, dy;          // 월드맵에서의 뷰영역
	boolean worldMap;            // 월드맵 활성화여부
	Num wnum = new Num("w", 10); // 월드맵 번호
	Image imgPause;
	MMR effect;
	CtrlMenu cm;

	// 조작 관련 변수들
	int agl;                     // 스티어링 각도
	int prsDir = -1;
	int px, py;                  // 키입력 관련 포지션
	boolean prsAccl = false;     // 엑셀레이터 터치 여부
	boolean prsBrake = false;    // 브레이크 터치 여부

	ScenePLAY() {
		// Canvas drawing stays off while driving; gamePause, backMenu and close turn it back on,
		// and gameResume turns it off again.
		MainViewT.bCanvasEnable = false;
		m.cSequence = PLAY;
		// User data must be loaded before var_.sx and var_.sy are read below.
		var_.loadUserData();

		// GUI 로드
		button = new Image[10];
		mainUI = new Image[18];
		// Fixed image sets: button b0 to b9 and mainUI m0 to m17; draw indexes into both by
		// number.
		for (int i = 0; i < button.length; i++) button[i] = Image.load("img/ui/b"+i+".png");
		for (int i = 0; i < mainUI.length; i++) mainUI[i] = Image.load("img/ui/m"+i+".png");

		bHoldCar = false;

		// 차량과 지도 등록
		POS bsp = new POS();
		bsp.x = var_.sx;
		// var_.sy packs three fields: y in bits 0-15, floor in bits 16-19 and map view in bits
		// 20-23. backMenu packs them back with the same shifts.
		bsp.y = var_.sy&0xffff;
		vTaxi = new VeTaxi(bsp);
		// Only STREET restores floor and map view from the packed sy; other game types use Lap and
		// ignore those bits.
		if (Map.gameType == Map.STREET) {
			map = new Traffic(vTaxi);
			vTaxi.floor = (var_.sy>>16)&0xf;
			map.mapView = (var_.sy>>20)&0xf;
		}
		else map = new Lap(vTaxi);
		map.sp = this;
		map.setFocus(vTaxi);

		// 퀘스트 지도 등록
		MainView.cq.map = map;

		// The script handler is optional: if it fails to build, sh stays null and each use in this
		// class checks for null.
		try {
			sh = new ScriptHandler(Map.trackName, this);
		} catch (Exception e) {
			sh = null;
		}
		vTaxi.vCtrlType = 1;
		Vehicle.map = map;
		if (Map.gameType == Map.STREET) {
			Sound.playbg(1);
			// Zones from var_.zoneOpen onward are closed on the street map; drawWorldMap marks
			// those same zones.
			map.closeMap(var_.zoneOpen);
		} else Sound.stopbg();

		// 스티어링 관련 세팅
		if (var_.bControlType == 1) agl = -1;

		// 지도 로딩
		map.initMap();
	}

	void addOption() {
		ctrl.add(new CtrlOption(this));
	}

	/**
	 * Saves car and, for STREET, position and user data, then switches scene; draw calls it on the
	 * frame after bClose is set.
	 */
	void backMenu() {
		MainViewT.bCanvasEnable = true;

		// 차량정보 저장
		if (Map.gameType == Map.TIMEATTACK || Map.gameType == Map.DRIFT) var_.saveCar();
		if (Map.gameType == Map.STREET) {
			var_.sx = vTaxi.sx;
			// Inverse of the constructor's unpacking. Example: sy 300, floor 2, mapView 1 gives
			// 300 + 131072 + 1048576 = 1179948; masking gives back 300, (>>16)&0xf gives 2, >>20
			// gives 1. sy must fit in 16 bits and floor and mapView in 4.
			var_.sy = vTaxi.sy + (vTaxi.floor<<16) + (map.mapView<<20);
			var_.saveCar();
			var_.saveUserData();
		}

		// 선택한 장면으로 이동
		if      (goGarage)                     MainViewT.nextScene(GARAGE); // 정비소 이동
		else if (Map.gameType == Map.STREET)            MainViewT.nextScene(TITLE); // 마을맵 이동
		else if (Map.gameType == Map.TIMEATTACK || Map.gameType == Map.DRIFT) MainViewT.nextScene(TIMEATTACK); // 일반레이스 선택창
		else                                   MainViewT.nextScene(TUTORIAL); // 토너먼트 선택창 이동
	}

	@Override
	public void changeShot(int shot) {
		if (shot == 0)
			gameResume();
	}

	@Override
	public void close() {
		MainViewT.bCanvasEnable = true;
		map.close();
		G.recycle(button);
		G.recycle(mainUI);
		G.recycle(imgWM);
		if (imgPause != null) {
			imgPause.recycle();
			imgPause = null;
		}
		wnum.close();
		if (effect != null)
			effect.close();
		Sound.stop(0);
		if (sh != null)
			sh.close();
		if (cm != null)
			cm.close();
	}

	@Override
	public void draw(G g) {
		// Handling the request here, before any drawing, keeps the pause menu in place for this
		// frame's overlay.
		if (bPause) {
			gamePause();
			bPause = false;
		}

		// After this, a pending bClose leaves the scene; otherwise a script read of 1 sets bClose,
		// so the scene leaves one frame later.
		g.setAlpha(0xff);

		// 메시지 수신시 씬 종료
		if (bClose) backMenu();
		else if (sh != null && sh.read() == 1) bClose = true;
		else if (worldMap)
			drawWorldMap(g);
		else {
			// 부스트게이지
			if (var_.maxBoost > 0) {
				// The map is drawn first so the HUD sits on top of it.
				map.draw(g);
				g.drawImageGL(button[3], MainViewT.w - 60, MainViewT.h - 218, 3);
				if (vTaxi.bBoost) g.drawImageGL(button[8], MainViewT.w - 60, MainViewT.h
						- 218, 3);
				g.drawImageGL(mainUI[4], MainViewT.w - 118, 3, 8);
				// The clip top rises with boost. Example: boost at half of maxBoost gives 111 - 53
				// = 58, so the lower 53 px of the 106 px gauge show.
				g.setClip(MainViewT.w - 186, 111 - ((var_.boost * 106) / var_.maxBoost),
						100, 106);
				g.drawImageGL(mainUI[5], MainViewT.w - 186, 5, 0);
				g.resetClip();
			}
			else map.draw(g);

			// 경고 메시지
			if (var_.fuel <= 0) g.drawImageGL(mainUI[12+Timer.getFrame(0,1,120)], MainViewT.hw,
			                                      MainViewT.hh - 45 + Timer.getFrameLoop(0,5,60), 3);
			else if (var_.hull <= 0) g.drawImageGL(mainUI[14+Timer.getFrame(0,1,120)], MainViewT.hw,
			                                      MainViewT.hh - 45 + Timer.getFrameLoop(0,5,60), 3);

			// 스피드 베이스
			if (map.bonusState[0] != 0) {
				// Streak direction is opposite to velocity. Example: vp.x/itv = 700 gives rvx =
				// -20.
				int rvx =  -(vTaxi.vp.x/map.itv)/35, rvy =  -(vTaxi.vp.y/map.itv)/35;
				for (int i=0; i<5; i++) {
					// A streak whose life ran out gets a new random start near the centre, length
					// 3 to 5 and life 4 to 6 frames.
					if (vec[i][3] == 0) {
						vec[i][0] = MathEx.rand(-25, 25) + rvx;
						vec[i][1] = MathEx.rand(-25, 25) + rvy;
						vec[i][2] = MathEx.rand(3,6);
						vec[i][3] = MathEx.rand(4, 7);
					}
					// Each streak is drawn twice, a wide translucent line and a thin one over it,
					// with the same endpoints.
					g.drawPaint.setStrokeWidth(2);
					g.setColor(0x80ffb751);
					g.drawLineGL(MainViewT.hw + vec[i][0], MainViewT.hh + vec[i][1], MainViewT.hw + vec[i][0] + vec[i][2]*rvx, MainViewT.hh + vec[i][1] + vec[i][2]*rvy);
					g.drawPaint.setStrokeWidth(0.7f);
					g.setColor(0xa0ff00);
					g.drawLineGL(MainViewT.hw + vec[i][0], MainViewT.hh + vec[i][1], MainViewT.hw + vec[i][0] + vec[i][2]*rvx, MainViewT.hh + vec[i][1] + vec[i][2]*rvy);
					g.setColor(0xffffffff);
					// The streak moves forward by its own length each frame, so consecutive
					// segments join up.
					vec[i][3]--;
					vec[i][0] += vec[i][2]*rvx; vec[i][1] += vec[i][2]*rvy;
				}
				g.setAlpha(0xff);
			}

			// Steering highlights: type 0 lights the left or right half for agl -1 or 1; type 1
			// lights one of eight sectors for agl 0 to 7, and agl -1 shows none.
			if (!bHoldCar) {
				// 스티어링
				if (var_.bControlType == 0) {
					g.drawImageGL(button[4], 130, MainViewT.h - 70, 3);
					if (agl == -1) { // 좌회전
						g.setClip(23, MainViewT.h - 170, 100, 170);
						g.drawImageGL(button[9], 130, MainViewT.h - 70, 3);
						g.resetClip();
					}
					else if (agl == 1) { // 우회전
						g.setClip(130, MainViewT.h - 170, 212, 170);
						g.drawImageGL(button[9], 130, MainViewT.h - 70, 3);
						g.resetClip();
					}
				}
				else if (var_.bControlType == 1) {
					g.drawImageGL(button[0], 130, MainViewT.h - 130, 3);
					if (agl != -1) {
						switch (agl) {
						case 0: g.setClip(95, MainViewT.h - 255, 70, 90); break;
						case 1: g.setClip(165,MainViewT.h - 255, 92, 88); break;
						case 2: g.setClip(165,MainViewT.h - 165, 70,66); break;
						case 3: g.setClip(165,MainViewT.h - 100, 70,90); break;
						case 4: g.setClip(95, MainViewT.h - 100, 70,90); break;
						case 5: g.setClip(5,  MainViewT.h - 100, 93,90); break;
						case 6: g.setClip(5,  MainViewT.h - 165, 93,66); break;
						case 7: g.setClip(5,  MainViewT.h - 255, 93,90); break;
						}
						g.drawImageGL(button[5], 130, MainViewT.h - 130, 3);
						g.resetClip();
					}
				}
			}

			// 엑셀러레이터, 브레이크
			if (var_.bControlType == 2) {
				// Type 2 has one button in each bottom corner; touch treats y > h-100 at x < 130
				// or x > w-130 as brake.
				g.drawImageGL(button[1], 0, MainViewT.h, 32);
				g.drawImageGL(button[1], MainViewT.w, MainViewT.h, 40);
			}
			else {
				g.drawImageGL(button[1], MainViewT.w - 200, MainViewT.h - 80, 3);
				g.drawImageGL(button[2], MainViewT.w - 60, MainViewT.h - 88, 3);
				if (prsBrake) g.drawImageGL(button[6], MainViewT.w - 200, MainViewT.h - 80, 3);
				if (prsAccl)  g.drawImageGL(button[7], MainViewT.w - 60, MainViewT.h - 88, 3);
			}

			g.drawImageGL(mainUI[7], 6, 6, 4);
			if (Map.gameType == Map.STREET) {
				g.drawImageGL(mainUI[8], 6+66, 6, 4);

				if (MainView.cq.bQuest) {
					g.drawImageGL(mainUI[16], MainViewT.w-3, 130, 8);
					if (MainView.cq.cqVal[0] == 0 || MainView.cq.cqVal[0] == 10) {
						g.drawImageGL(mainUI[17], MainViewT.w-28, 180, 8);
						map.number.drawNumberGL(g, MainView.cq.userVal, MainViewT.w-40, 180, 8);
						map.number.drawNumberGL(g, MainView.cq.cqVal[1], MainViewT.w-34, 180, 4);
					}
				}
			}

			// 스피드 및 각종 스테이터스
			g.drawImageGL(mainUI[0], MainViewT.w-3, 3, 8);
			// 스피드바운드
			for (int i=0; i<4; i++) avgSpeed[i] = avgSpeed[i+1];
			// Shift the window left and append the newest sample.
			avgSpeed[4] = vTaxi.getSpeed();
			MainViewT.number[0].drawNumberGL(g, var_.avg(avgSpeed), MainViewT.w - 53, 40, 8);
			// Target needle angle is speed scaled to 0 to 252. Example: speed 50 of mSpeed 100
			// gives 126; from 0 the needle takes 12 steps of 10 to 120, then snaps to 126 once
			// within 10.
			int sgauge = (int)vTaxi.speed*252 / (int)vTaxi.mSpeed;
			if (sgauge > drawSpeed + 10) drawSpeed += 10;
			else if (sgauge < drawSpeed - 10) drawSpeed -= 10;
			else drawSpeed = sgauge;
			g.drawImageGL(mainUI[9], 420, 3, 0);

			// abs keeps the needle on the positive side when speed, and so drawSpeed, is negative.
			g.drawImageGLAngle(mainUI[1], MainViewT.w - 82, 54, Math.abs(drawSpeed), 3);
			// Hull and fuel gauges clip from the top by the missing share. Example: hull at half
			// gives top 56 and 50 of 100 px visible.
			g.setClip(MainViewT.w-151, 106-((var_.hull*100)/var_.maxHull), 59,100);
			g.drawImageGL(mainUI[2], MainViewT.w - 151, 6, 4);
			g.setClip(MainViewT.w-67, 106-((var_.fuel*100)/var_.maxFuel), 59,100);
			g.drawImageGL(mainUI[3], MainViewT.w-67, 6, 4);
			// The exp bar width is exp's share of 187 px.
			g.setClip(425, 6, (var_.exp*187)/ var_.maxExp, 27);
			// While any bonus is active the exp bar is tinted with a cycling green channel and
			// sound 17 loops unless paused; otherwise the sound stops.
			if (map.bonusState[0] != 0 || map.bonusState[1] != 0 || map.bonusState[2] != 0) {
				g.drawImageGLColor(mainUI[10], 425, 6, 0xffff0000+(Timer.getFrameLoop(0, 255, 1)<<8));
				if (!map.bPause) Sound.play(17, true);
			}
			else {
				g.drawImageGL(mainUI[10], 425, 6, 0);
				Sound.stop(17);
			}
			g.resetClip();
			g.drawImageGL(mainUI[11], 400, 4, 0);
			// Level-up is a one-shot flag: it starts the "eff" animation and sound 13, then clears
			// itself.
			if (var_.bLvup) {
				var_.lvNum.drawNumberScaleGL(g, var_.level, 400, 5, 2, 8);
				effect = new MMR("eff");
				effect.setLoop(false);
				Sound.play(13, false);
				var_.bLvup = false;
			} else var_.lvNum.drawNumberGL(g, var_.level, 400, 5, 8);
			// The effect is drawn each frame until draw returns true, then it is closed and
			// dropped.
			if (effect != null && effect.draw(g, 400, 25)) {
				effect.close();
				effect = null;
			}
			var_.drawGoldGL(g,144,6);

			if (sh != null) sh.draw(g);
			if (map.bPause && imgPause != null) {
				g.drawImageGL(imgPause, MainViewT.hw, MainViewT.hh, 3);
				cm.draw(g);
			}

			// 방향 전환이 가능한 상태 인지 확인
			if (buttonTimer != null && buttonTimer.isNextFrame()) {
				if (var_.bControlType == 0) {
					if (!bHoldCar && !vTaxi.bHold && agl != 0) vTaxi.setDir(vTaxi.dir + agl);
				}
				else {
					if (agl != vTaxi.dir) {
						if (agl > vTaxi.dir && agl - vTaxi.dir < 4 || agl < vTaxi.dir && vTaxi.dir - agl > 4) {
							if (!bHoldCar && !vTaxi.bHold) vTaxi.setDir(vTaxi.dir+1);
						}
						else if (!bHoldCar && !vTaxi.bHold) vTaxi.setDir(vTaxi.dir-1);
					}
				}
			}

			// 퀘스트 정보
			if (!map.bPause) {
				// A cleared STREET quest is shown once and pauses the map; the bPause check stops
				// it repeating while paused.
				if (MainView.cq.bClear && Map.gameType == Map.STREET) {
					MainView.cq.show();
					map.pause();
				}
			}
		}
	}

	public void drawWorldMap(G g) {
		// Images load on first use at indexes 10 to 20 only; index 17 comes from the garage
		// folder. The draw code uses only those indexes.
		if (imgWM == null) {
			imgWM = new Bitmap[21];
			for (int i=10; i<imgWM.length; i++)
				if (i==17) imgWM[i] = G.loadPng("img/grg/e7");
				else       imgWM[i] = G.loadPng("img/wm"+i);
		}
		// 화면 조작
		zoom = m.getZoomVal();
		Log.i("dev", "dev zoom = " + zoom);
		// Zooms around the screen centre. Example: fx 0, zoom 2, hw 400 gives x = -400.
		int x = (int)(-fx * zoom + MainViewT.hw  * (1 - zoom));  // 이미지를 그릴위치 X
		int y = (int)(-fy * zoom + MainViewT.hh * (1 - zoom));  // 이미지를 그릴위치 Y
		// Clamps the view to the 1000 px map at this zoom; at an edge, fx or fy is reset to the
		// matching value so panning resumes from there.
		if (x > 0) { x = 0; fx = 0; }
		else if (x < -(1000*zoom - MainViewT.w )) { x = (int)-(1000*zoom - MainViewT.w );  fx = (int)(-MainViewT.hw  + 1000 - MainViewT.hw/zoom); }
		if (y > 0) { y = 0; fy = 0; }
		else if (y < -(1000*zoom - MainViewT.h)) { y = (int)-(1000*zoom - MainViewT.h); fy = (int)(-MainViewT.hh + 1000 - MainViewT.hh/zoom); }
		// Rail and event coordinates are stored at half scale, hence the *2 before zoom.
		g.drawImageScale(Map.bmpWM, x, y, zoom, zoom, 0);

		// 레일 표시
		for (int k=0; k<wmpos[0].length; k++)
			g.drawImage(imgWM[13], (int)(x+wmpos[0][k][0]*2*zoom), (int)(y+wmpos[0][k][1]*2*zoom), 33);
		for (int k=0; k<wmpos[1].length; k++)
			g.drawImage(imgWM[14], (int)(x+wmpos[1][k][0]*2*zoom), (int)(y+wmpos[1][k][1]*2*zoom), 33);
		// 이벤트 표시
		for (int k=var_.zoneOpen; k<zonePos.length; k++) {
			// Only zones at index var_.zoneOpen and above get a marker, matching the zones closed
			// in the constructor.
			int zx = (int)(x + zonePos[k][0]*2*zoom);
			int zy = (int)(y + zonePos[k][1]*2*zoom);
			g.drawImage(imgWM[17], zx, zy, 3);
		}

		// 차량 표시
		g.drawImage(imgWM[10], (int)(x+vTaxi.sx*2*zoom), (int)(y+(vTaxi.sy+2)*2*zoom) - Timer.getFrameLoop(0,3,80), 33);
		// An active destination replaces the event list; the destination is divided by SIZESEG to
		// reach world-map units.
		if (map.destPos != null) {
			g.drawImage(imgWM[11], (int)(x+map.destPos[map.cDest].x/Map.SIZESEG*2*zoom), (int)(y+(map.destPos[map.cDest].y/Map.SIZESEG+2)*2*zoom) - Timer.getFrameLoop(0,3,80)+30, 33);
		}
		else { // 이벤트 출력
			for (int i=0; i<map.eventDest.length; i++) {
				// Events are shown in order up to the first one whose predecessor has no star.
				if (i>0 && var_.eventStar[i-1] == 0) break;
				// eventDest[i][3] selects the marker image from index 13 up; a starred event shows
				// image 17 plus its star count, otherwise its number.
				g.drawImage(imgWM[map.eventDest[i][3]+13], (int)(x + map.eventDest[i][0]*2*zoom), (int)(y + map.eventDest[i][1]*2*zoom), 3);
				if (var_.eventStar[i] > 0)
					g.drawImage(imgWM[var_.eventStar[i]+17], (int)(x + map.eventDest[i][0]*2*zoom), (int)(y + map.eventDest[i][1]*2*zoom), 3);
				else wnum.drawNumber(g, i+1, (int)(x + map.eventDest[i][0]*2*zoom) - 5, (int)(y + map.eventDest[i][1]*2*zoom) - 1, 3);
			}
		}

		// 종료 버튼
		g.drawImage(imgWM[12], 5, 5, 0);
	}

	public void gamePause() {
		// Sound pauses on every call, but the menu is built only if the map is not already paused,
		// so repeated calls do not stack menus.
		Sound.pause();
		if (!map.bPause) {
			MainViewT.bCanvasEnable = true;
			map.pause();
			Sound.stop(0); // 엔진소리 제거
			Sound.stop(5);
			vTaxi.bSndBoost = false;
			vTaxi.bSndDrift = false;
			// Five-button menu; init assigns images per button and game type.
			cm = new CtrlMenu(MainViewT.hw-160, MainViewT.hh-140, 320,300, 1, 5) {
				@Override
				public void init() {
					for (int i=0; i<5; i++) {
						// Button 1 gets image 5 outside STREET and button 3 gets image 1 in
						// TIMEATTACK or DRIFT, matching the different actions below.
						if      (i == 1 && Map.gameType != Map.STREET)                           { getButton(i).setBaseImage("img/ps/5.png"); getButton(i).setFocusImage("img/ps/5f.png"); }
						else if (i == 3 && (Map.gameType == Map.TIMEATTACK || Map.gameType == Map.DRIFT)) { getButton(i).setBaseImage("img/ps/1.png"); getButton(i).setFocusImage("img/ps/1f.png"); }
						else { getButton(i).setBaseImage("img/ps/"+i+".png"); getButton(i).setFocusImage("img/ps/"+i+"f.png"); }
					}
					alignButton();
				}

				@Override
				public void ctrlEvent(int msg, int param) {
					// msg 1 carries the pressed button index in param.
					if (msg == 1) {
						switch (param) {
						case 0: ScenePLAY.this.gameResume(); break;
						// STREET: progress below 3 only shows a message; map state 2 asks first;
						// otherwise it goes straight to the garage. Other types reload PLAY.
						case 1:
							if (Map.gameType == Map.STREET) {
								if (var_.progress < 3) {
									ScenePLAY.ctrl.add(new CtrlPopup(CtrlPopup.OK, G.mC.getString(R.string.var9)) {
										@Override
										public void ctrlEvent(int msg, int param) {
										}
									});
								}
								else if (ScenePLAY.this.map.state == 2) {
									ScenePLAY.ctrl.add(new CtrlPopup(CtrlPopup.OKCANCEL, G.mC.getString(R.string.var6)) {
										@Override
										public void ctrlEvent(int msg, int param) {
											if (param == 1) {
												ScenePLAY.this.goGarage = true;
												ScenePLAY.this.bClose = true;
											}
										}
									});
								}
								else {
									ScenePLAY.this.goGarage = true;
									ScenePLAY.this.bClose = true;
								}
							}
							else MainViewT.nextScene(PLAY);
							break;
						case 2: ScenePLAY.this.addOption(); break;
						// TIMEATTACK and DRIFT go to the garage; other types open the WebDialog
						// activity.
						case 3:
							if (Map.gameType == Map.TIMEATTACK || Map.gameType == Map.DRIFT) {
								ScenePLAY.this.goGarage = true;
								ScenePLAY.this.bClose = true;
							}
							else {
								Intent myIntent = new Intent(G.mC, WebDialog.class);
								G.mC.startActivity(myIntent);
							}
							break;
						// Quits only when the popup reports param 1; bClose then makes the next
						// draw call backMenu.
						case 4:
							ScenePLAY.ctrl.add(new CtrlPopup(CtrlPopup.OKCANCEL, G.mC.getString(R.string.var1)) {
								@Override
								public void ctrlEvent(int msg, int param) {
									if (param == 1) ScenePLAY.this.bClose = true;
								}
							});
							break;
						}
					}
				}
			};
			// Pause background; gameResume and close recycle it.
			imgPause = Image.loadPng("img/ps/bg");
		}
	}
	
	/**
	 * Undoes gamePause only while the map is paused; Sound.resume runs regardless, pairing with
	 * the unconditional Sound.pause.
	 */
	public void gameResume() {
		if (map.bPause) {
			if (imgPause != null) {
				imgPause.recycle();
				imgPause = null;
			}
			map.resume();
			if (cm != null) cm.close();
			cm = null;
			MainViewT.bCanvasEnable = false;
		}
		Sound.resume();
	}

	/**
	 * Pauses the map and opens the world map; the zone and rail tables load once and are kept for
	 * later openings.
	 */
	public void initWorldMap() {
		map.pause();
		if (zonePos == null) {
			LoadScript script = new LoadScript("zone");
			zonePos = new int[script.length][3];
			for (int i=0; i<script.length; i++) {
				script.goOffset(i);
				// Each zone entry holds three 2-byte values; drawWorldMap uses the first two as a
				// position.
				zonePos[i][0] = script.getByte2();
				zonePos[i][1] = script.getByte2();
				zonePos[i][2] = script.getByte2();
			}
			script.close();
		}
		if (wmpos == null) {
			wmpos = new int[2][][];
			for (int i=0; i<2; i++) {
				LoadScript script = new LoadScript("wm"+i);
				wmpos[i] = new int[script.length][2];
				for (int j=0; j<script.length; j++) {
					script.goOffset(j);
					wmpos[i][j][0] = script.getByte2();
					wmpos[i][j][1] = script.getByte2();
				}
				script.close();
			}
		}
		// Zoom is limited to 0.8 to 2.2 while the world map is open.
		m.setZoomVal(0.8f, 2.2f);
		zoom = m.getZoomVal();
		// Centres the view on the taxi at double scale, then clamps to the map. Example: sx 100,
		// hw 400 gives fx = -200, clamped to 0.
		fx = vTaxi.sx*2-MainViewT.hw; fy = vTaxi.sy*2-MainViewT.hh;
		if (fx < 0) fx = 0;
		else if (fx > 1000-MainViewT.w ) fx = 1000-MainViewT.w;
		if (fy < 0) fy = 0;
		else if (fy > 1000-MainViewT.h) fy = 1000-MainViewT.h;
		worldMap = true;

		// Engine and related sounds stop, and the flags are cleared, so they do not play over the
		// map.
		Sound.stop(0); // 엔진소리 제거
		Sound.stop(5);

		vTaxi.bSndBoost = false;
		vTaxi.bSndDrift = false;
	}

	@Override
	public void pause() {
		// Only records the request; the next draw calls gamePause.
		bPause = true;
	}

	/**
	 * Maps a touch to a direction sector in agl. Type 2 measures from the screen centre: within 14
	 * px it brakes and returns with agl unchanged, otherwise it accelerates. Other types measure
	 * from the pad centre (130, h-130).
	 */
	void setAngle(int x, int y) {
		if (!bHoldCar) {
			if (var_.bControlType == 2) {
				x -= MainViewT.hw;
				y -= MainViewT.hh;
				if (MathEx.getLength(x, y) < 14) {
					vTaxi.state = Vehicle.BRAKE;
					return;
				}
				vTaxi.state = Vehicle.ACCEL;
			}
			else {
				x -= 130; y -= MainViewT.h - 130;
			}
			agl = MathEx.getAngle(x, y);
			// Eight sectors: 0 covers 330 to 30 degrees; 2, 4 and 6 are 60 degrees wide, the
			// others 30. Example: 100 degrees gives 2 and 45 gives 1.
			if (agl <= 330 && agl >= 30) {
				if      (agl <= 60)  agl = 1;
				else if (agl <  120) agl = 2;
				else if (agl <= 150) agl = 3;
				else if (agl <  210) agl = 4;
				else if (agl <= 240) agl = 5;
				else if (agl <  300) agl = 6;
				else                 agl = 7;
			}
			else agl = 0; // 직진
			prsDir = agl;
		}
	}
	
	@Override
	public void touch(int state, int x, int y) {
		// 지도 일때와 월드맵 일때의 터치컨트롤이 다름
		if (map.bPause) {
			if (worldMap) {
				if (state == 1) {
					if (x<70 && y<70) {
						gameResume(); 
						worldMap = false;
					} 
				} else if (state == 2) {
					fx -= m.dragPos.x; fy -= m.dragPos.y;
				}
			} else if (cm != null) cm.point(state, x, y);
		} else {
			// State 2 branch: zones are tested in order boost strip, type 2 layout, left pad,
			// right pedals, then elsewhere.
			if (state == 2) { // 터치 이동시
				// 부스트 영역에 있는 경우
				if (x > MainViewT.w - 140 && y < MainViewT.h - 200) {
					// Boost starts only with boost left.
					if (var_.boost > 0) vTaxi.bBoost = true;
				}
				else if (var_.bControlType == 2) {
					// Type 2 brakes in either bottom corner, or reverses when already moving
					// backward.
					if (y > MainViewT.h - 100 && (x < 130 || x > MainViewT.w - 130)) {
						if (vTaxi.speed < 0) vTaxi.state = Vehicle.REVERSE;
						else                 vTaxi.state = Vehicle.BRAKE;
						prsBrake = true;
					}
					else {
						setAngle(x, y);
						// 방향전환이 가능한 상태 인지 확인
						if (buttonTimer != null) {
							// The first move only creates the timer; steps happen on its ticks, as
							// in draw.
							if (buttonTimer.isNextFrame()) {
								if (agl != vTaxi.dir) {
									if (agl > vTaxi.dir && agl-vTaxi.dir < 4 || agl < vTaxi.dir && vTaxi.dir-agl > 4) {
										if (!bHoldCar && !vTaxi.bHold) vTaxi.setDir(vTaxi.dir+1);
									}
									else { if (!bHoldCar && !vTaxi.bHold) vTaxi.setDir(vTaxi.dir-1); }
								}
							}
						}
						else buttonTimer = new Timer(200);
					}
				}
				else { // 왼쪽 터치
					// This left-pad test uses a 260 px zone for state 2 and a 300 px zone for
					// state 0.
					if (x > 0 && x < 260 && y > MainViewT.h - 260) {
						if (var_.bControlType == 0) {
							if (buttonTimer != null) {
								if (buttonTimer.isNextFrame()) {
									if (x < 130) {
										// Type 0: left half steers -1, right half +1, one step per
										// tick.
										if (!bHoldCar && !vTaxi.bHold) { agl = -1; vTaxi.setDir(vTaxi.dir-1); prsDir = 0; }
									}
									else { if (!bHoldCar && !vTaxi.bHold) { agl =  1; prsDir = 1; vTaxi.setDir(vTaxi.dir+1); } }
								}
							}
							else buttonTimer = new Timer(300);
						}
						else { // 조이패드
							setAngle(x, y);
							if (buttonTimer != null) {
								if (buttonTimer.isNextFrame()) { // 방향전환이 가능한 상태 인지 확인
									if (agl != vTaxi.dir) {
										if (agl > vTaxi.dir && agl-vTaxi.dir < 4 || agl < vTaxi.dir && vTaxi.dir-agl > 4) {
											if (!bHoldCar && !vTaxi.bHold) vTaxi.setDir(vTaxi.dir+1);
										}
										else if (!bHoldCar && !vTaxi.bHold) vTaxi.setDir(vTaxi.dir-1);
									}
								}
							}
							else buttonTimer = new Timer(200);
						}
					}
					// 오른쪽 터치
					else if (x > MainViewT.w - 300 && y > MainViewT.h - 200) {
						vTaxi.bBoost = false;
						// The rightmost 120 px accelerate; the rest of the pedal zone brakes, or
						// reverses when speed is already negative.
						if      (x > MainViewT.w - 120) { vTaxi.state = Vehicle.ACCEL; prsAccl = true; prsBrake = false; }
						else {
							if (vTaxi.speed < 0) vTaxi.state = Vehicle.REVERSE;
							else                 vTaxi.state = Vehicle.BRAKE;
							prsBrake = true; prsAccl = false;
						}
					}
					// 아무 일도 없다면 엑셀러레이터
					else {
						// Touching elsewhere with auto-accel accelerates; otherwise the car brakes
						// while moving forward and cruises at or below zero.
						if (var_.bAutoAccel) vTaxi.state = Vehicle.ACCEL;
						else if (vTaxi.speed > 0) vTaxi.state = Vehicle.BRAKE;
						else    vTaxi.state = Vehicle.CRUISE;
						prsAccl = false; prsBrake = false;
					}
					
				}
				px = x; py = y;
			}
			else if (state == 0) {
				// UI영역 확인
				if (x > MainViewT.w - 80 && y > 125 && y < 200 && MainView.cq.bQuest) {
					MainView.cq.show();
					map.pause();
				}
				else if (x > MainViewT.w - 80 && y < MainViewT.h - 200) {
					if (var_.boost > 0) {
						vTaxi.bBoost = true;
						vTaxi.state = Vehicle.ACCEL;
					}
				}
				else if (x < 140 && y < 70) {
					// Top-left 70 px toggles pause; the next 70 px open the world map on STREET
					// only.
					if (x < 70) {
						if (map.bPause) gameResume();
						else bPause = true;
					}
					else if (Map.gameType == Map.STREET) initWorldMap();
					vTaxi.bBoost = false;
				}
				else {
					// Type 2 state 0: a single steering step now, then a Timer(200) takes over
					// repeats in draw and moves.
					if (var_.bControlType == 2) {
						if (y > MainViewT.h - 100 && (x < 130 || x > MainViewT.w - 130)) {
							if (vTaxi.speed < 0) vTaxi.state = Vehicle.REVERSE;
							else                 vTaxi.state = Vehicle.BRAKE;
						}
						else {
							setAngle(x, y);
							// 방향전환이 가능한 상태 인지 확인
							if (agl != vTaxi.dir) {
								if (agl > vTaxi.dir && agl-vTaxi.dir < 4 || agl < vTaxi.dir && vTaxi.dir-agl > 4) {
									if (!bHoldCar && !vTaxi.bHold) vTaxi.setDir(vTaxi.dir+1);
								}
								else { if (!bHoldCar && !vTaxi.bHold) vTaxi.setDir(vTaxi.dir-1); }
							}
							buttonTimer = new Timer(200);
						}
					}
					else {
						// 왼쪽 터치
						if (x > 0 && x < 300 && y > MainViewT.h - 300) {
							// 스티어링, 좌회전 / 우회전
							if (var_.bControlType == 0) {
								if (x < 130) { if (!bHoldCar && !vTaxi.bHold) { agl = -1; vTaxi.setDir(vTaxi.dir-1); } }
								else { if (!bHoldCar && !vTaxi.bHold) { agl =  1; vTaxi.setDir(vTaxi.dir+1); } }
								// Type 0 buttons repeat on a Timer(300), slower than the pad's
								// Timer(200).
								buttonTimer = new Timer(300);
							}
							else {
								setAngle(x, y);
								// 방향전환이 가능한 상태 인지 확인
								if (agl != vTaxi.dir) {
									if (agl > vTaxi.dir && agl-vTaxi.dir < 4 || agl < vTaxi.dir && vTaxi.dir-agl > 4) {
										if (!bHoldCar && !vTaxi.bHold) vTaxi.setDir(vTaxi.dir+1);
									}
									else { if (!bHoldCar && !vTaxi.bHold) vTaxi.setDir(vTaxi.dir-1); }
								}
								buttonTimer = new Timer(200);
							}
						}
						// 오른쪽 터치
						else if (x > MainViewT.w - 300 && y > MainViewT.h - 200) {
							// For state 0, speed 0 on the brake side gives REVERSE; the state 2
							// branch gives BRAKE at speed 0.
							if (x > MainViewT.w - 120) { vTaxi.state = Vehicle.ACCEL; prsAccl = true; }
							else {
								if (vTaxi.speed > 0) vTaxi.state = Vehicle.BRAKE;
								else vTaxi.state = Vehicle.REVERSE;
								prsBrake = true;
							}
							vTaxi.bBoost = false;
						}
					}
				}
				px = x; py = y;
			}
			else if (var_.bControlType == 2) {
				// Any other state with type 2 stops steering and boost, then cruises unless moving
				// forward with auto-accel.
				buttonTimer = null; vTaxi.bBoost = false;
				if (vTaxi.vp.x == 0 && vTaxi.vp.y == 0 && vTaxi.speed == 0) vTaxi.state = Vehicle.CRUISE;
				else if (vTaxi.speed <= 0) vTaxi.state = Vehicle.CRUISE;
				else if (var_.bAutoAccel) vTaxi.state = Vehicle.ACCEL;
				else vTaxi.state = Vehicle.CRUISE;
			}
			else {
				// Other states in the left pad stop steering repeats and reset agl: 0 for type 0
				// buttons, -1 for the pad so no sector stays lit.
				if (x > 0 && x < 300 && y > MainViewT.h - 300) { buttonTimer = null; if (var_.bControlType == 0) agl = 0; else agl = -1;  return; } // 직진
				// Other states on the pedals clear the pressed highlights and settle the car into
				// cruise, or accelerate with auto-accel while moving forward.
				if (x > MainViewT.w - 300 && y > MainViewT.h - 200) {
					vTaxi.bBoost = false; prsBrake = false; prsAccl = false;
					if (vTaxi.vp.x == 0 && vTaxi.vp.y == 0 && vTaxi.speed == 0) vTaxi.state = Vehicle.CRUISE;
					else if (vTaxi.speed <= 0) vTaxi.state = Vehicle.CRUISE;
					else if (var_.bAutoAccel) vTaxi.state = Vehicle.ACCEL;
					else vTaxi.state = Vehicle.CRUISE;
					return;
				}
				// Other states elsewhere also stop steering and boost.
				buttonTimer = null; if (var_.bControlType == 0) agl = 0; else agl = -1;
				vTaxi.bBoost = false;
			}
		}
	}
}
