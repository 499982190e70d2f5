/*
 * Runs the tutorial track-selection screen. The constructor loads art and builds the catalogue
 * tabs, the scrolling track list, the ghost list and the back and start buttons, then restores the
 * last catalogue and track through setUMenu and setSelectTrack. setUMenu reads one "tulist" script
 * per catalogue and decides which tracks are unlocked. setSelectTrack reads one track's record
 * from that script into the Map and var_ globals and requests its online ranking. draw polls both
 * the ranking held by network and any running FileTransfer, and pressing start copies trackName
 * into Map and moves to the PLAY scene.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlPopup;
import velnerel.lib.CtrlScrollMenu;
import velnerel.lib.CtrlTextBox;
import velnerel.lib.FileTransfer;
import velnerel.lib.G;
import velnerel.lib.Gcanvas;
import velnerel.lib.LoadScript;
import velnerel.lib.MainViewT;
import velnerel.lib.Scene;
import velnerel.lib.Sound;
import velnerel.lib.def;

public class SceneTUTORIAL extends Scene {

	/**
	 * Index 0 is the background and index 1 the header loaded from img or imgen. Indexes 2 and 3
	 * are the panels that draw places at x 8 and x 310.
	 */
	Bitmap[] images = new Bitmap[5];
	/**
	 * Indexes 0 to 2 are drawn for medal levels 1 to 3, so level n uses index n-1.
	 */
	Bitmap[] medalImages = new Bitmap[4];
	Bitmap tempImage;
	Bitmap trackImg;
	String trackName;
	Bitmap levelImage;

	CtrlTextBox trackTextBox;
	CtrlMenu trackMenu;
	CtrlButton exButton;
	CtrlMenu ghostMenu;


	int carCount = 5;
	/**
	 * Five stats that setCarData copies, in order, into speed, acc, brake, grip and boost.
	 */
	int[] carData = new int[carCount];

	CtrlNetwork network;

	/**
	 * One flag per track of the current catalogue, rebuilt by setUMenu; only tracks whose flag is
	 * true can be selected.
	 */
	boolean[] bOpen;

	/**
	 * 0 shows the track description box; 1 hides it and draws the track image with its medal
	 * targets. exButton flips the value and setSelectTrack resets it to 0.
	 */
	int state = 0;

	/**
	 * The open script of the current catalogue: setUMenu closes and replaces it, and
	 * setSelectTrack seeks into it, so both depend on the same record layout.
	 */
	LoadScript trackList;
	/**
	 * Non-null while a ghost upload or download runs; draw clears it when the transfer ends, and
	 * touch ignores the ghost list until then.
	 */
	FileTransfer fileTransfer;

	int fileTransferIndex = 0;

	SceneTUTORIAL() {
		m.cSequence = TUTORIAL;
		images[0] = G.loadImg("img/title/t0.jpg");
		levelImage = G.loadPng("img/ui/m11");

		ctrl.add(network = new CtrlNetwork(CtrlNetwork.RANKING));
		// Uploads the player's ghost file for the last played track under a remote name that
		// carries var_.id. This must run before setSelectTrack below, which clears
		// var_.bNewRecord.
		if (var_.bNewRecord && var_.bLogin) {
			fileTransfer = new FileTransfer();
			fileTransfer.create(Map.trackName + "_" + Map.gameType + "_.gcd", Map.trackName + "/"
					+ Map.trackName + "_" + Map.gameType + "_" + var_.id + ".gcd");
		}
		// Six buttons: the first five map to ranking rows 1 to 5, and the sixth, placed apart at
		// 229,317, means no ghost. The menu is not added to ctrl, so draw and touch drive it
		// directly.
		ghostMenu = new CtrlMenu(220, 142, 80, 192, 1, 6) {
			@Override
			public void init() {
				bLock = true;
				for (int i = 0; i < 6; i++) {
					getButton(i).setBaseImage("img/ta/ghost.png");
					getButton(i).setFocusImage("img/ta/ghostf.png");
				}
				alignButton();
				getButton(5).setPos(229, 317);
				setSelect(5);
			}

			@Override
			public void ctrlEvent(int event, int index) {
				if (event == 1) {
					if (index < 5) {
						// Rows start at rank index 1 because draw shows network.rank[0] on a line
						// of its own; rows with nRank 0 are ignored.
						if (network.rank[index + 1].nRank > 0) {
							// Fetches the chosen ghost from a server path built from the track,
							// the game type and the rank holder's name, and stores it as a local
							// file; ghostId records whose ghost was chosen.
							fileTransfer = new FileTransfer();

							fileTransfer.link(trackName + "/" + trackName + "_" + Map.gameType + "_" + network.rank[index + 1].strName + ".gcd", trackName
									+ "_" + Map.gameType + "_" + network.rank[index + 1].strName + ".gcd");
							var_.ghostId = network.rank[index + 1].strName;
						}
					} else {
						var_.ghostId = "";
					}
				}
			}

		};
		// Starts with no ghost selected; setSelectTrack also moves ghostMenu to the no-ghost
		// button.
		var_.ghostId = "";
		// Index 1 depends on def.bKr, index 4 is a garage image, and indexes 2 and 3 load e1 and
		// e2.
		for (int i = 1; i < images.length; i++) {
			if (i == 1) {
				if (def.bKr)
					images[i] = G.loadPng("img/ta/t0");
				else
					images[i] = G.loadPng("imgen/ta/t0");
			} else if (i == 4)
				images[i] = G.loadPng("img/grg/e7");
			else
				images[i] = G.loadPng("img/ta/e" + (i - 1));
		}

		for (int i = 0; i < medalImages.length; i++) {
			if (i == 3)
				medalImages[i] = G.loadPng("img/md4");
			else
				medalImages[i] = G.loadPng("img/md" + i);
		}

		// When var_.checkTutor() is true, all three catalogue tabs work and the saved tab is
		// restored; otherwise only tab 0 is accepted.
		if (var_.checkTutor()) {
			ctrl.add(new CtrlMenu(172, 0, 456, 76, 3, 1) {
				@Override
				public void init() {
					bLock = true;
					for (int i = 0; i < 3; i++) {
						if (def.bKr)
							getButton(i).setFocusImage("img/ta/tb" + i + ".png");
						else
							getButton(i).setFocusImage("imgen/ta/tb" + i + ".png");
					}
					setSelect(var_.selCtlg);
					alignButton();
				}

				@Override
				public void ctrlEvent(int event, int index) {
					if (event == 1) {
						// Switching tabs rebuilds the track list and selects its first track.
						setUMenu(index);
						var_.selMenu = 0;
						setSelectTrack(var_.selMenu);
					}
				}
			});
		} else {
			ctrl.add(new CtrlMenu(172, 0, 456, 76, 3, 1) {
				@Override
				public void init() {
					bLock = true;
					for (int i = 0; i < 3; i++) {
						if (def.bKr)
							getButton(i).setFocusImage("img/ta/tb" + i + ".png");
						else
							getButton(i).setFocusImage("imgen/ta/tb" + i + ".png");
					}
					setSelect(0);
					alignButton();
				}

				@Override
				public void ctrlEvent(int event, int index) {
					if (event == 1) {
						// Tabs 1 and 2 are refused with a popup, and the highlight returns to tab
						// 0.
						if (index > 0) {
							SceneTUTORIAL.m.simplePopup(3);
							setSelect(0);
						} else {
							setUMenu(index);
							var_.selMenu = 0;
							setSelectTrack(var_.selMenu);
						}
					}
				}
			});
		}

		ctrl.add(new CtrlButton(MainViewT.w - 130, 0, 130, 76) {
			@Override
			public void init() {
			}

			@Override
			public void ctrlEvent(int event, int index) {
				if (event == 1) {
					MainViewT.nextScene(TITLE);
				}
			}
		});

		ctrl.add(new CtrlButton(409, 270, G.loadPng("img/ta/start"), G.loadPng("img/ta/start1")) {
			@Override
			public void init() {
			}

			@Override
			public void ctrlEvent(int event, int index) {
				if (event == 1) {
					Map.trackName = trackName;
					MainViewT.nextScene(PLAY);
				}
			}
		});
		// Restores the catalogue and track chosen last time. This also creates trackList,
		// trackTextBox and exButton, which close relies on.
		setUMenu(var_.selCtlg);
		setSelectTrack(var_.selMenu);

		Sound.playbg(2);
		
		
		if(var_.checkTutor()){
			// progress is set and saved before the popup appears, so the popup is shown once.
			// Choosing index 1 resets the control type and opens the options control.
			if(var_.progress==0){
				var_.progress=1;
				var_.saveUserData();
				ctrl.add(new CtrlPopup(CtrlPopup.OKCANCEL, G.getString(R.string.var18)) {
					@Override
					public void ctrlEvent(int event, int index) {
						if(index==1){
							var_.bControlType=0;
							ctrl.add(new CtrlOption(SceneTUTORIAL.m.scene));
						}
					}});
			}
		}else if(var_.id.equals("")){
			ctrl.add(new CtrlPopup(CtrlPopup.OKCANCEL, G.getString(R.string.var19)) {
				@Override
				public void ctrlEvent(int event, int index) {
					if(index==1){
						ctrl.add(new CtrlNetwork(CtrlNetwork.REG) {});
					}
				}});
		}
		
		
		// A pending medal reward is shown, added to gold and saved, then set to zero so the next
		// construction does not pay it again.
		if(var_.medalPrice>0){
			ctrl.add(new CtrlPopup(CtrlPopup.OK, new String[] { G.getString(R.string.var20), "" + var_.medalPrice }) {});
			var_.addGold(var_.medalPrice);
			var_.saveUserData();
			var_.medalPrice=0;
		}
		
	}

	/**
	 * Only the ghost list receives touches here, and only while no transfer runs, so a second
	 * download cannot start over a running one.
	 */
	@Override
	public void touch(int cPointType, int x, int y) {
		if (fileTransfer == null)
			ghostMenu.point(cPointType, x, y);
	}

	@Override
	public void draw(G g) {
		g.drawImage(images[0], 0, 0, 0);
		g.drawImage(images[1], 0, 0, 0);

		g.setFontSize(18.0F);

		g.drawImage(images[2], 8, 100, 0);

		// A logged-in player sees their own rank line, the top five rows and the ghost list; while
		// a transfer runs, a loading notice is shown instead.
		if (var_.bLogin) {
			if (fileTransfer == null) {
				if (network.rank[0].nRank > 0) {
					g.drawString("Rank." + network.rank[0].nRank, 30, 314, 0);
					if (Map.gameType == Map.T_DRIFT)
						g.drawString("" + network.rank[0].nScore, 150, 315, 0);
					else
						var_.drawTimeString(g, network.rank[0].nScore, 150, 315);
				} else {
					// With no rank yet but a local high score, a ranking request is sent while
					// network.nCnt is 0. The second argument is 1 for drift tracks and 0
					// otherwise.
					if (Lap.hiScore > 0 && network.nCnt == 0) {
						if (Map.gameType != Map.T_DRIFT)
							network.getRank(trackName + Map.gameType, 0, Lap.hiScore);
						else
							network.getRank(trackName + Map.gameType, 1, Lap.hiScore);
					}
				}

				// Rows are 33 pixels apart: row 1 sits at y 141 and row 5 at y 273.
				for (int i = 1; i < 6; i++) {
					if (network.rank[i].nRank > 0) {
						if (Map.gameType == Map.T_DRIFT)
							g.drawString("" + network.rank[i].nScore, 50, 108 + i * 33, 0);
						else
							var_.drawTimeString(g, network.rank[i].nScore, 50, 108 + i * 33);
						var_.drawID(g, network.rank[i].strName, 110, 108 + i * 33, 120);
					}
				}
				ghostMenu.draw(g);
			} else {
				// 4 = transfer finished, -1 = transfer failed
				if (fileTransfer.fState == FileTransfer.STATE_END_OF_DATA || fileTransfer.fState == FileTransfer.STATE_ERROR) {
					// The transfer is polled every frame. On failure the ghost choice falls back
					// to none, and in both end states the connection is closed and the field
					// cleared, which re-enables ghost touches.
					if (fileTransfer.fState == FileTransfer.STATE_ERROR) {
						ctrl.add(new CtrlPopup(CtrlPopup.OK, G.getString(R.string.var27)) {});
						var_.ghostId = "";
						ghostMenu.setSelect(5);
					}
					fileTransfer.disconnect();
					fileTransfer = null;
				} else {
					g.drawString("Loading Ghost Car", 70, 210, 0);
				}
			}
		} else {
			g.setFontColor(0xFFFFFFFF);
			if (def.bKr)
				g.drawString("아이디를 만들어주세요.", 70, 315, 0);
			else
				g.drawString("Please Make your ID.", 70, 315, 0);
		}

		g.drawImage(images[3], 310, 100, 0);
		SceneGARAGE.drawCarInfo(g);

		// In map view the track image is drawn at double size with the three medal targets, best
		// first: i = 0 draws medalImages[2] with var_.medal[2].
		if (state != 0) {
			g.drawImageScale(trackImg, 330, 120, 2f, 2f, 0);
			g.setFontSize(24.0F);

			for (int i = 0; i < 3; i++) {
				g.drawImage(medalImages[2 - i], 350, 130 + i * 30, 0);
				// Each value is drawn twice, in black offset by 2 pixels and then in white, to
				// form a shadow.
				g.setFontColor(0);
				if (Map.gameType != Map.T_DRIFT)
					var_.drawTimeString(g, var_.medal[2 - i], 439, 135 + i * 30);
				else
					g.drawString("" + var_.medal[2 - i], 439, 135 + i * 30, 0);
				g.setFontColor(0xFFFFFFFF);
				if (Map.gameType != Map.T_DRIFT)
					var_.drawTimeString(g, var_.medal[2 - i], 437, 133 + i * 30);
				else
					g.drawString("" + var_.medal[2 - i], 437, 133 + i * 30, 0);
			}

			// Drift tracks also show their time limit, with the same shadowing.
			if (Map.gameType == Map.T_DRIFT) {
				g.setFontColor(0);
				g.drawString(G.getString(R.string.limitTime) + ":", 449, 235, 8);
				var_.drawTimeString(g, var_.limitTime, 459, 235);

				g.setFontColor(0xFFFFFFFF);
				g.drawString(G.getString(R.string.limitTime) + ":", 447, 233, 8);
				var_.drawTimeString(g, var_.limitTime, 457, 233);
			}
		}
	}

	/**
	 * Loads catalogue ctlg's script, rebuilds bOpen and replaces the scrolling track menu with one
	 * button per record. It only highlights button 0, so callers follow it with setSelectTrack to
	 * load that track's data.
	 */
	void setUMenu(int ctlg) {
		var_.selCtlg = ctlg;
		if (trackList != null)
			trackList.close();
		String name = "tulist" + ctlg;
		trackList = new LoadScript(name);
		removeCtrl(trackMenu);
		bOpen = new boolean[trackList.length];
		ctrl.add(trackMenu = new CtrlScrollMenu(0, MainViewT.h - 119, MainViewT.w, 119, trackList.length, false) {

			@Override
			public void init() {
				// Slot 0 is the normal frame, 1 the focused frame, 2 the current track's picture
				// and 3 the lock icon.
				Bitmap img[] = new Bitmap[4];

				img[0] = G.loadPng("img/grg/e1");
				img[1] = G.loadPng("img/grg/e2");
				img[3] = G.loadPng("img/grg/e7");
				Bitmap[] nimg;
				Gcanvas gc;
				// Carries the previous track's medal level into the next iteration. It is 0 after
				// a locked track or after one without a medal, and that locks the next track.
				int nSet = 0;
				for (int i = 0; i < trackList.length; i++) {
					trackList.goOffset(i);
					CtrlButton btn = getButton(i);
					nimg = new Bitmap[2];

					nimg[0] = Bitmap.createBitmap(173, 119, Bitmap.Config.ARGB_8888);
					gc = new Gcanvas(nimg[0]);
					gc.drawImage(img[0], 0, 0, 0);

					btn.bDisable = false;
					bOpen[i] = false;

					// a track stays locked until the previous one earned a medal;
					// the first one depends on the previous catalogue
					if (nSet <= 0 && (i != 0 || !chkOpen(var_.selCtlg))) {
						gc.drawImage(img[3], 84, 60, 3);

						btn.setBaseImage(nimg[0]);
					} else {
						nSet = 0;
						// Each record is read as name, title and picture file, then required
						// level, game type, a skipped limit time and the three medal values.
						String name = trackList.getVString();
						String str1 = trackList.getVString();
						img[2] = G.loadPng("img/cs/" + trackList.getVString());

						int needLevel = trackList.getInt();
						// A track whose required level is above the player's stays locked and
						// shows that level beside the lock.
						if (needLevel <= var_.level) {
							bOpen[i] = true;
							int gType = trackList.getInt();
							int score = var_.getHiScore(name + "_" + gType);
							trackList.getInt();
							int medal[] = new int[3];

							medal[0] = trackList.getInt();
							medal[1] = trackList.getInt();
							medal[2] = trackList.getInt();

							// Drift scores count higher as better and other types lower. Example:
							// with medals 60, 50, 40, a time of 45 gives nSet 2 and a time of 70
							// gives no medal.
							if (gType == Map.T_DRIFT) {
								if (score > 0) {
									if (score >= medal[2])
										nSet = 3;
									else if (score >= medal[1])
										nSet = 2;
									else if (score >= medal[0])
										nSet = 1;
								}
							} else if (score > 0) {
								if (score <= medal[2])
									nSet = 3;
								else if (score <= medal[1])
									nSet = 2;
								else if (score <= medal[0])
									nSet = 1;
							}

							gc.drawImage(img[2], 88, 45, 3);
							if (nSet > 0) {
								gc.drawImage(medalImages[nSet - 1], 88, 55, 3);
							}

							gc.setFontSize(20.0F);
							gc.setFontColor(0);
							gc.drawString(str1, 86, 92, 3);
							gc.setFontColor(0xFFFFFFFF);
							gc.drawString(str1, 84, 90, 3);

							btn.setBaseImage(nimg[0]);

							// A second bitmap, drawn the same way on the focused frame, becomes
							// the focus image.
							nimg[1] = Bitmap.createBitmap(173, 119, Bitmap.Config.ARGB_8888);
							gc.setBuffer(nimg[1]);
							gc.drawImage(img[1], 0, 0, 0);

							gc.drawImage(img[2], 88, 45, 3);
							if (nSet > 0) {
								gc.drawImage(medalImages[nSet - 1], 88, 55, 3);
							}
							gc.setFontColor(0);
							gc.drawString(str1, 86, 92, 3);
							gc.setFontColor(0xFFFFFFFF);
							gc.drawString(str1, 84, 90, 3);
							btn.setFocusImage(nimg[1]);
						} else {
							bOpen[i] = false;
							gc.drawImage(img[3], 84, 60, 3);
							var_.lvNum.drawNumber(gc, needLevel, 90, 60, 8);
							gc.drawImage(levelImage, 91, 59, 0);
							btn.setBaseImage(nimg[0]);
						}
					}
				}
				bLock = true;
				G.recycle(img);
				alignButton();
			}

			@Override
			public void ctrlEvent(int event, int index) {
				if (event == 1) {
					// Tapping a locked track shows a popup, and the highlight returns to the
					// current track.
					if (bOpen[index]) {
						setSelectTrack(index);
					} else {
						ctrl.add(new CtrlPopup(CtrlPopup.OK, G.getString(R.string.var26)) {});
						setSelect(var_.selMenu);
					}
				}
			}
		});
		trackMenu.setSelect(0);
	}

	/**
	 * Reads the whole record of track index and publishes it to globals: name, game type, limit
	 * time, high score, medals, medal level and the car stats fixed for that track. It also resets
	 * the view to the description and requests the track's ranking.
	 */
	void setSelectTrack(int index) {
		state = 0;
		var_.selMenu = index;
		removeCtrl(trackTextBox);
		trackList.goOffset(index);
		trackName = trackList.getVString();
		ghostMenu.setSelect(5);
		// The description is the title, a newline, then the extra text read after the medals.
		String str = trackList.getVString() + "\n";
		trackImg = G.loadPng("img/cs/" + trackList.getVString());
		trackList.getInt();
		Map.gameType = trackList.getInt();
		var_.limitTime = trackList.getInt();
		Lap.hiScore = var_.getHiScore(trackName + "_" + Map.gameType);
		var_.medal[0] = trackList.getInt();
		var_.medal[1] = trackList.getInt();
		var_.medal[2] = trackList.getInt();
		// Here catalogues 0 and 1 count lower as better and the others higher, and any positive
		// high score earns at least level 1. Example: with medals 60, 50, 40, a high score of 55
		// gives getMedal 1.
		if (Lap.hiScore > 0) {
			if (var_.selCtlg < 2) {
				if (Lap.hiScore <= var_.medal[2])
					var_.getMedal = 3;
				else if (Lap.hiScore <= var_.medal[1])
					var_.getMedal = 2;
				else
					var_.getMedal = 1;
			} else {
				if (Lap.hiScore >= var_.medal[2])
					var_.getMedal = 3;
				else if (Lap.hiScore >= var_.medal[1])
					var_.getMedal = 2;
				else
					var_.getMedal = 1;
			}
		} else {
			var_.getMedal = 0;
		}

		str += trackList.getVString();

		var_.speed = trackList.getByte2();
		var_.acc = trackList.getByte2();
		var_.brake = trackList.getByte2();
		var_.grip = trackList.getByte2();
		// Boost is read as a percentage of 1000000, so 50 gives maxBoost 500000; boost, fuel and
		// hull all start full.
		var_.maxBoost = 1000000 * trackList.getByte2() / 100;
		var_.boost = var_.maxBoost;
		var_.fuel = var_.maxFuel;
		var_.hull = var_.maxHull;
		// The next four bytes fill equipment slots 20 to 23.
		for (int equip = 0; equip < 4; equip++)
			var_.eqItem[20 + equip] = trackList.getByte1();

		// After a new record, MainView.cq.checkClear runs and the ranking request carries the high
		// score; otherwise a score of 0 is sent. Clearing the flag afterwards keeps this from
		// repeating.
		if (var_.bNewRecord && var_.bLogin) {
			MainView.cq.checkClear(2, var_.selCtlg + 3, var_.selMenu);
			if (Map.gameType != Map.T_DRIFT)
				network.getRank(trackName + Map.gameType, 0, Lap.hiScore);
			else
				network.getRank(trackName + Map.gameType, 1, Lap.hiScore);
		} else if (Map.gameType != Map.T_DRIFT) {
			network.getRank(trackName + Map.gameType, 0, 0);
		} else {
			network.getRank(trackName + Map.gameType, 1, 0);
		}
		var_.bNewRecord = false;

		removeCtrl(trackTextBox);
		ctrl.add(trackTextBox = new CtrlTextBox(333, 114, 226, 144, str));
		removeCtrl(exButton);
		// Toggles between the description, with the text box added back, and the map view, with
		// the text box removed, swapping the button's own image each time.
		ctrl.add(exButton = new CtrlButton(330, 280, G.loadPng("img/ta/map")) {
			@Override
			public void init() {
			}

			@Override
			public void ctrlEvent(int event, int index) {
				if (event == 1) {
					if (state == 0) {
						this.setBaseImage("img/ta/ex.png");
						ctrl.remove(trackTextBox);
					} else {
						this.setBaseImage("img/ta/map.png");
						ctrl.add(trackTextBox);
					}
					state = 1 - state;
				}
			}
		});

		trackMenu.setSelect(index);
	}

	/**
	 * Decides whether the first track of catalogue sel is unlocked; catalogue 0 always is.
	 */
	boolean chkOpen(int sel) {
		if (sel == 0)
			return true;
		// Opens the previous catalogue, reads its last track, and compares that track's high score
		// with its first medal value, which follows its game type and limit time.
		LoadScript tkl = new LoadScript("tulist" + (sel - 1));
		tkl.goOffset(tkl.length - 1);
		String str = tkl.getVString();
		tkl.getVString();
		tkl.getVString();
		tkl.getInt();
		int gType = tkl.getInt();

		int score = var_.getHiScore(str + "_" + gType);
		tkl.getInt();
		int stdScore = tkl.getInt();

		boolean bRet = false;

		// A score of 0 never unlocks. Drift needs at least stdScore, and other types need at most
		// stdScore.
		if (score > 0) {
			if (gType == Map.T_DRIFT) {
				if (score >= stdScore)
					bRet = true;
			} else {
				if (score <= stdScore)
					bRet = true;
			}
		}
		tkl.close();

		return bRet;
	}

	/**
	 * Copies carData into the var_ stats and refills fuel and hull; maxBoost is left as it was.
	 */
	void setCarData() {
		var_.speed = carData[0];
		var_.acc = carData[1];
		var_.brake = carData[2];
		var_.grip = carData[3];
		var_.boost = carData[4];
		var_.fuel = var_.maxFuel;
		var_.hull = var_.maxHull;
	}

	/**
	 * Frees the bitmaps, disconnects any running transfer and closes the controls and the script.
	 * trackImg, exButton, trackTextBox and trackList must be non-null here, which the
	 * constructor's setSelectTrack call ensures.
	 */
	@Override
	public void close() {
		G.recycle(images);
		G.recycle(medalImages);

		trackImg.recycle();
		levelImage.recycle();

		if (fileTransfer != null)
			fileTransfer.disconnect();

		ghostMenu.close();
		trackMenu.close();
		exButton.close();
		trackTextBox.close();
		network.close();
		trackList.close();
	}
}
