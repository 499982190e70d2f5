/*
 * Runs a lap-based race on a track map through the states READY, RUN, then CLEAR or FAIL. Each
 * frame, draw drives the player car, draws the map layers and the ghost, and reacts to special
 * tiles such as checkpoints, the start line, floor switches and view switches. It then draws the
 * heads-up display for the current game type. While driving, putPos records the car's position
 * into putcc, and getPos replays a stored run from getcc. saveGhostCar and loadGhostCar write and
 * read one shared .gcd layout, and setGhost turns a recorded run into the replayed one. initMap
 * sets maxSeg and the start position that the lap logic depends on.
 */
package velnerel.game.Taxi;

import android.util.Log;

import java.util.Vector;

import velnerel.lib.FileIO;
import velnerel.lib.G;
import velnerel.lib.Image;
import velnerel.lib.MMR;
import velnerel.lib.POS;
import velnerel.lib.Scene;
import velnerel.lib.Sound;
import velnerel.lib.Timer;

public class Lap extends Map{
  /**
   * Static, so the best lap time or drift score outlives this Lap and is shared by every Lap in
   * the process; 0 means no record yet.
   */
  static int hiScore = 0;
  Timer LapTimer;
  /**
   * segLap counts checkpoints passed in order this lap; ghostScore is the stored ghost's score and
   * stays 0 when the ghost is the player's own run.
   */
  int segLap,GhostScore,driveType,ghostScore;
  VeTaxi ghostCar;
  Image eventMap;
  int maxSeg;
  MMR imgSig;
  Image imgMedal;
  Image[] imgScore = new Image[3];
  CarControl posRecord,tempCarControl;
  /**
   * putcc holds the samples recorded for the current lap; getcc holds the samples being replayed
   * by the ghost.
   */
  Vector<CarControl> putcc = new Vector<CarControl>();
  Vector<CarControl> getcc = new Vector<CarControl>();
  /**
   * Equipment bytes read from the ghost file; bytes 20 to 23 choose the ghost's four part
   * animations.
   */
  byte[] ghostEq = new byte[25];
  /**
   * cNum is the number of samples in putcc; gNum is the index of the next getcc sample to replay.
   */
  int cNum=0,gNum=0;
  int DftPoint;
  Timer drawTimer;
  long lastFrameTime;
  

  boolean bLoadSig = true;
  /**
   * Loads the ghost run, if there is one, and the HUD and minimap images. For game types other
   * than TIMEATTACK and DRIFT, it also refills fuel, hull and boost.
   */
  public Lap(VeTaxi car) {
    bLoadSig = true;
    myCar = car;
    segLap = 0;
    state = READY;
    var_.medalPrice=0;
    myCar.bHold = true;
    ghostCar = new VeTaxi(new POS());
    if (loadGhostCar()) {
      CarControl control = getcc.elementAt(0);
      ghostCar.setPOS(control.x,control.y);  
      for (int i=0;i<4;i++) {
        // A part byte of 0 means no part, so a value v selects animation v-1 for part i.
        if (ghostEq[20+i]>0) {
          ghostCar.part[i] = new MMR("tp_"+i+"_"+(ghostEq[20+i]-1));
          ghostCar.part[i].setLoop(true);
        }
        else
          ghostCar.part[i] = null;
      }
    } else
      ghostCar.setPOS(0,0);
    for (int i=0;i<imgScore.length;i++)
      imgScore[i] = Image.loadPng("img/sc"+i);
    eventMap = Image.loadPng("img/"+trackName);
    if (gameType != TIMEATTACK && gameType != DRIFT) {
      var_.fuel = var_.maxFuel; var_.hull = var_.maxHull; var_.boost = var_.maxBoost;
    }
    imgSig = new MMR("sig");
  }
  /**
   * Unless cashItem[1] is set, the hull loses (15+v)*150, clamped at 0. For example, v = 10 costs
   * 3750. Speeds above 30 show hit effect 1 instead of 0.
   */
  private void setCrash(float v) {
    if (var_.cashItem[1]==0) {
      var_.hull -= (15+v)*150;
      if (var_.hull <0) var_.hull = 0;                        
    }
    if (v>30) setHit(1,myCar.x,myCar.y);
    else setHit(0,myCar.x,myCar.y);
    // The penalty adds 300 frames to the lap clock. Forcing a sample before and after the jump
    // gives two samples with the same position, so replay computes zero speed across the gap and
    // does not glide the ghost.
    putPos(true);
    LapTimer.setFrame(LapTimer.getFrame()+300);
    putPos(true);
  }

  /**
   * Adds an item only inside the map and only on a tile whose layer-0 byte is 10 or more; anything
   * else is silently ignored.
   */
  void addItem(POS pos, int h) {
    if (pos.x<0 || pos.y <0 || pos.x >= x  || pos.y >= y) return;
    if ((maparray[0][pos.y][pos.x] & 0xff) < 10) return;
    tempItem = new Item();
    tempItem.type = 0;
    tempItem.x = pos.x;
    tempItem.y = pos.y;
    tempItem.h = h;
    itemv.add(tempItem);
  }

  class Item extends Map.Item {

    boolean ctrl(){
      // Counts as touched when the item's screen position, lifted by h/60, is within 30 pixels of
      // the screen centre on both axes and its height differs from the car's by less than 3000. On
      // a touch it spawns hit effect 2 at the tile centre, raised by h*17.
      if (drawX > MainView.hw-30 && drawX < MainView.hw +30
          && drawY + h/60 > MainView.hh-30 && drawY + h/60 < MainView.hh +30 
          && Math.abs(myCar.height - h) < 3000) {
        setHit(2,x*SIZESEG+(SIZESEG >> 1),y*SIZESEG+(SIZESEG >> 1)-h*17);
        return true;
      } else
        return false;
    }
  }
  public void close() {
    super.close();
    ghostCar.close();
    if (imgSig!=null) imgSig.close();
    if (eventMap!=null) eventMap.recycle();
    if (imgMedal!=null) imgMedal.recycle();
    G.recycle(imgScore);
    putcc.removeAllElements();
    getcc.removeAllElements();
    ghostEq=null;
  }
  void draw(G g){
    // itv is the time in milliseconds since the last frame, capped at 300 so a long stall cannot
    // fling the ghost forward; getPos scales the ghost's speed by it.
    itv = (int)(System.currentTimeMillis()-lastFrameTime);
    lastFrameTime = System.currentTimeMillis();
    if (itv>300) itv = 300;
    
    if (!bPause) {  
      myCar.drive(); setFocus(myCar);
      drawTile(g);
      myCar.drawSkidmark(g);
      }
      else{        
        drawTile(g);
      }
      // The wall check also runs while paused or in READY; each hit costs hull and adds time
      // through setCrash.
      if (myCar.wallCD()){
        setCrash(myCar.getSpeed());
        myCar.bCrash = true;
      }
    // mapView is set by tiles 32 and 33. It decides whether the upper tile layer is drawn under
    // the car or over it.
    if (mapView == 1) {
      drawUpTile(g);
      drawDownEffect(g);
      myCar.draw(g,bPause);
    } else {
      drawDownEffect(g);
      myCar.draw(g,bPause);
      drawUpTile(g);
    }
    
    // Only object rows from 6 above to 8 below the car's row are drawn.
    for (int i = myCar.sy -6 ;i<myCar.sy +9;i++) {
      drawObjTile(g,i);
    }
    
    
    drawItem(g);
    drawUpEffect(g);
    if (!bPause) {
      DftPoint += drawDrift(g);
    }
    if (state == FAIL) {
      g.drawImageGL(imgMedal,MainView.hw,MainView.hh-10,3);
      // After a finish or failure the result image stays until drawTimer passes frame 10, then the
      // scene switches to TUTORIAL.
      if (drawTimer.getFrame() > 10) {
        MainView.nextScene(Scene.TUTORIAL);
      }
    } else if (state == CLEAR) {
      if (imgSig.getFrame() > 6) imgSig.setFrame(6);
      if (imgMedal!=null) g.drawImageGL(imgMedal,MainView.hw,MainView.hh-10,3);
      if (drawTimer.getFrame() > 10) {
        MainView.nextScene(Scene.TUTORIAL);
      }
    } else {
      if (state == READY) {
        if (bLoadSig) {
          bLoadSig = false;
          imgSig.setLoop(false);
          imgSig.setDelay(1000);
          imgSig.setFrame(0);
        }

        // Recreating the timer every READY frame keeps the lap clock at zero until the countdown
        // ends.
        LapTimer = new Timer(10);
        // The countdown signal plays its frames one second apart; passing frame 3 starts the race,
        // releases the car and records the first sample.
        if (imgSig.getFrame() > 3) {
          state = RUN;
          myCar.bHold = false;
          Sound.play(7,false);
          Sound.playbg(3);
          putPos(true);
        } else if (imgSig.isNextFrame()) {
          Sound.play(6,false);
          
        }
      } else {
          if (ghostCar.x>0) {
          getPos();
          if (!bPause) {
            ghostCar.x += ghostCar.vp.x;
            ghostCar.y += ghostCar.vp.y;              
        }
        // ghost fades out as it nears the screen centre
        int ap = Math.abs(ghostCar.drawX-MainView.hw)+ Math.abs(ghostCar.drawY-MainView.hh);
        g.setFontColor(0xffffffff);
        if (ap>200) g.setAlpha(255);
        else g.setAlpha(55+ap);
        ghostCar.draw(g,bPause);
        g.setFontSize(10);
        g.drawString(var_.ghostId,ghostCar.drawX,ghostCar.drawY-38,3);
        g.setAlpha(255);
      }
          // Unforced samples are recorded only if the last one is more than 10 frames old.
          putPos(false);  
          g.setColor(0xffffffff);
          g.setFontSize(24);
          // Checkpoint tiles 28 to 31 count only in order: segLap 0 needs tile 28, segLap 1 needs
          // tile 29, and so on.
          if (myCar.cTile == segLap + 28 && myCar.cTile<32) {
              segLap++;
          }
          else if (myCar.cTile == 27) { 
            // The start line finishes a lap only after all maxSeg checkpoints. Touching tile 27
            // earlier does nothing.
            if (segLap == maxSeg) {
              putPos(true);
              DftPoint += driftPt + driftCnt;
              resetDrift();
              // T_RACE and T_DRIFT end the session on the first finished lap. T_DRIFT fails below
              // the lowest medal score.
              if (gameType == T_RACE || gameType == T_DRIFT) {
                  if (gameType == T_DRIFT && DftPoint < var_.medal[0]) {
                      setState(FAIL);
                  } else {
                      setState(CLEAR);
                  }
              } else if (gameType != TUTOR) {
                  // Time attack: a lower frame count is better, and any time beats an empty
                  // record.
                  if (gameType ==TIMEATTACK 
                          && (hiScore==0 || hiScore > LapTimer.getFrame())) {
                      hiScore = LapTimer.getFrame();
                      imgSig.close();
                      imgSig = new MMR("newr");
                      imgSig.setLoop(false);
                      saveGhostCar();
                      if (var_.ghostId.equals("")) setGhost(true);
                      else setGhost(false);
                      var_.bNewRecord = true;
                      Sound.play(14,false);
                  } else if (gameType ==DRIFT 
                          && var_.limitTime-LapTimer.getFrame() > 0
                          && (hiScore == 0 || hiScore <= DftPoint))
                  {
                      hiScore = DftPoint;
                      imgSig.close();
                      imgSig = new MMR("newr");
                      imgSig.setLoop(false);
                      saveGhostCar();
                      if (var_.ghostId.equals("")) setGhost(true);
                      else setGhost(false);
                      var_.bNewRecord = true;
                      Sound.play(14,false);
                  } else {
                      setGhost(false);
                      Sound.play(4,false);
                  }
                  DftPoint = 0;
                  segLap = 0;
                  LapTimer = new Timer(10);
                  putPos(true);
              }
            }
          } else if (myCar.cTile == 35) {
            myCar.floor = 0;
          } else if (myCar.cTile == 34) {
            myCar.floor = 1;
          } else if (myCar.cTile == 32) {
            mapView = 0;
          } else if (myCar.cTile == 33) {
            mapView = 1;
          }
          
          if (eventMap!=null) {
              // minimap around the car
              g.setClip(10,140,200,200);
              g.setAlpha(170);
              g.drawImageGLScale(eventMap,
                      110-myCar.x/10000,
                      240-myCar.y/10000,
                      5,
                      5,
                      0);
              // Red marker whose green byte cycles through getFrameLoop(0,255,1).
              g.setColor(0xffff0000+(Timer.getFrameLoop(0,255,1)<<8));
              g.fillRectGL(108,238,6,6);
              g.setColor(0xffffffff);
              g.resetClip();        
          } 
      
      
      }
      // The HUD and the timeout checks run only while the state is READY or RUN.
      switch (gameType) {
      case TIMEATTACK:
        var_.drawTime(g,LapTimer.getFrame(),10,60,true);
        g.drawImageGL(imgScore[1],10,100,0);
        var_.drawTime(g,hiScore,10,115,false);
        if (ghostScore > 0) {
          g.drawImageGL(imgScore[2],10,140,0);
          var_.drawTime(g,ghostScore,12,155,false);
        }
        break;
      case DRIFT:
        var_.drawTime(g,var_.limitTime-LapTimer.getFrame(),10,60,true);
        g.drawImageGL(imgScore[0],10,100,0);
        var_.tnum.drawNumberGL(g,DftPoint,168,120,8);
        g.drawImageGL(imgScore[1],10,150,0);
        var_.snum.drawNumberGL(g,hiScore,168,165,8);
        if (ghostScore>0) {
          g.drawImageGL(imgScore[2],10,190,0);
          var_.snum.drawNumberGL(g,ghostScore,168,205,8);
        }
        break;
      case TUTOR:
        // TUTOR counts down to the first medal time and fails once that time is exceeded.
        var_.drawTime(g,var_.medal[0]-LapTimer.getFrame(),10,60,true);
        if (var_.medal[0]-LapTimer.getFrame() < 0) {
          setState(FAIL); 
        }
        g.drawImageGL(imgScore[1],10,100,0);
        var_.drawTime(g,hiScore,12,116,false);
        if (ghostScore>0) {
          g.drawImageGL(imgScore[2],10,140,0);
          var_.drawTime(g,ghostScore,12,155,false);
        }        
        break;      
      case T_RACE:
        var_.drawTime(g,var_.limitTime-LapTimer.getFrame(),10,60,true);
        if (var_.limitTime-LapTimer.getFrame() < 0) { 
          setState(FAIL); 
        }
        g.drawImageGL(imgScore[0],10,95,0);
        var_.drawTime(g,LapTimer.getFrame(),10,116,false);
        g.drawImageGL(imgScore[1],10,140,0);
        var_.drawTime(g,hiScore,10,155,false);
        if (ghostScore>0) {
          g.drawImageGL(imgScore[2],10,180,0);
          var_.drawTime(g,ghostScore,12,195,false);
        }
        break;      
      case T_DRIFT:
        var_.drawTime(g,var_.limitTime-LapTimer.getFrame(),10,60,true);
        if (var_.limitTime-LapTimer.getFrame() < 0) { 
          setState(FAIL); 
        }
        g.drawImageGL(imgScore[0],10,100,0);
        var_.tnum.drawNumberGL(g,DftPoint,168,120,8);
        g.drawImageGL(imgScore[1],10,150,0);
        var_.snum.drawNumberGL(g,hiScore,168,166,8);
        if (ghostScore>0) {
          g.drawImageGL(imgScore[2],10,190,0);
          var_.snum.drawNumberGL(g,ghostScore,168,205,8);
        }
        break;      
      case COIN:    
        var_.drawTime(g,var_.limitTime-LapTimer.getFrame(),10,60,true);
        if (var_.limitTime-LapTimer.getFrame() < 0) { 
          setState(FAIL); 
        }
        g.drawImageGL(imgScore[0],10,95,0);
        var_.drawTime(g,LapTimer.getFrame(),10,116,false);
        g.drawImageGL(imgScore[1],10,140,0);
        var_.drawTime(g,hiScore,10,155,false);
        if (ghostScore>0) {
          g.drawImageGL(imgScore[2],10,180,0);
          var_.drawTime(g,ghostScore,12,195,false);
        }
        int gn = itemv.size();
        // COIN clears once every item is gone and otherwise shows how many remain.
        if (gn == 0) setState(CLEAR);
        else var_.tnum.drawNumberGL(g,gn,MainView.hw,80,3);
        break;      
      }
    }

    if (imgSig != null) imgSig.draw(g,MainView.hw,MainView.hh-100);
  }

  /**
   * Reads the file written by saveGhostCar, named after the track, game type and ghostId. It
   * returns false if the file cannot be opened or holds no samples. The stored score is kept only
   * for another player's ghost (non-empty ghostId). The car stats are read and discarded just to
   * reach the equipment bytes and samples.
   */
  boolean loadGhostCar() {
    FileIO io = new FileIO();

    if (io.open(trackName+"_"+gameType+"_"+var_.ghostId+".gcd",false)) {
      io.readByte();
      if (!var_.ghostId.equals("")) {
        ghostScore = io.readInt();
      } else {
        ghostScore = 0;
        io.readInt();        
      }
      io.readInt(); //level
      io.readInt(); //speed      
      io.readInt(); //accel
      io.readInt(); //brake
      io.readInt(); //grip
      io.readInt(); //fuel
      io.readInt(); //hull
      io.readInt(); //boost
      io.readInt(); //maxfuel
      io.readInt(); //maxhull
      io.readInt(); //maxboost
      io.readByteArray(ghostEq);
      int nx = io.readInt();
      if (nx > 0) {
        for (int i=0;i<nx;i++) {
          CarControl control = new CarControl();
          control.time = io.readInt();
          control.dir = io.readByte();
          control.x = io.readInt();
          control.y = io.readInt();
          getcc.add(control);
        }
      } else {
        io.close();
        return false;        
      }
      io.close();
      return true;
    } else {
      io.close();
      return false;
    }    
  }
  /**
   * With gNum at 0 it snaps the ghost to the first sample. Afterwards it advances at most one
   * sample per call, and only once the lap clock reaches that sample's time. Past the last sample
   * the ghost stops.
   */
  void getPos() {
    if (getcc == null) return;
    
    if (gNum==0) {
          if (getcc.size() > 0) {
            CarControl control = getcc.elementAt(gNum);
            if (control!=null) {
              ghostCar.setDir(control.dir);
              ghostCar.x = control.x;
              ghostCar.y = control.y;   
                      
              gNum++;
            }
          }
    }
    else if (gNum < getcc.size()) {
        CarControl control = getcc.elementAt(gNum);
        
        tempCarControl = getcc.elementAt(gNum-1);
        
        if (control!=null && control.time <= LapTimer.getFrame()) {
            ghostCar.setDir(control.dir); 
            ghostCar.x = control.x;
            ghostCar.y = control.y;
            // interpolate ghost speed between the two recorded samples
            if (control.time > tempCarControl.time) { 
              // Speed per frame is the distance between the two samples times itv, over their time
              // gap times 10. For example, dx 4000, gap 20 and itv 16 give 4000*16/200 = 320.
              ghostCar.vp.x = (control.x - tempCarControl.x)*itv/((control.time - tempCarControl.time)*10);
              ghostCar.vp.y = (control.y - tempCarControl.y)*itv/((control.time - tempCarControl.time)*10);  
            } else {
              ghostCar.vp.x = 0;
              ghostCar.vp.y = 0;  
            }
            this.gNum++; 
        }
    } else {
        ghostCar.vp.x = 0;
        ghostCar.vp.y = 0;  
    }
  }
  /**
   * imm forces a sample regardless of the 10-frame spacing. Recording stops after 78000 samples.
   */
  void putPos(boolean imm) {
    posRecord = new CarControl();
    if (cNum<78000) {
      if (cNum==0) {
        posRecord.time = LapTimer.getFrame();
        posRecord.type = CarControl.POSITION;
        posRecord.dir = myCar.dir;
        posRecord.x = myCar.x;
        posRecord.y = myCar.y;
        putcc.add(posRecord); 
        cNum++;
      }
      else {   
        tempCarControl = putcc.elementAt(cNum-1);
        // sample at most every 10 frames unless forced
        if ((imm || tempCarControl.time < LapTimer.getFrame()-10)){
          posRecord.time = LapTimer.getFrame();
          posRecord.type = CarControl.POSITION;
          posRecord.dir = myCar.dir;
          posRecord.x = myCar.x;
          posRecord.y = myCar.y;                    
          putcc.add(posRecord); 
          cNum++;
        }
      }
    }
  }
  /**
   * With b true the current recording replaces the replayed run. Vector.clone is shallow, but
   * clearing putcc afterwards leaves the clone's elements intact. Either way recording and replay
   * restart from sample 0.
   */
  void setGhost(boolean b) {
    if (b){
      getcc.removeAllElements();
      getcc = null;
      getcc = (Vector<CarControl>)putcc.clone();
    }
    putcc.removeAllElements();
    gNum = 0;
    cNum = 0;
    getPos();
        
  }
  /**
   * Always writes with an empty ghostId in the name, so it produces the file that loadGhostCar
   * opens when ghostId is "". The layout is a zero byte, the score, 11 car stats, equipment bytes,
   * a sample count, then time, dir byte, x and y for each sample.
   */
  void saveGhostCar() {
    FileIO io = new FileIO();
        
    io.open(trackName+"_"+gameType+"_.gcd",true);
    int nv = putcc.size();
    io.writeByte((byte)0);
    io.writeInt(hiScore);
    io.writeInt(var_.level);
    io.writeInt(var_.speed);
    io.writeInt(var_.acc);
    io.writeInt(var_.brake);
    io.writeInt(var_.grip);
    io.writeInt(var_.fuel);
    io.writeInt(var_.hull);
    io.writeInt(var_.boost);
    io.writeInt(var_.maxFuel);
    io.writeInt(var_.maxHull);
    io.writeInt(var_.maxBoost);
    io.writeByteArray(var_.eqItem);
    io.writeInt(nv);
    for (int i=0;i<nv;i++) {
        tempCarControl = putcc.elementAt(i);
        io.writeInt(tempCarControl.time);
        io.writeByte((byte)tempCarControl.dir);
        io.writeInt(tempCarControl.x);
        io.writeInt(tempCarControl.y);
    }
    io.close();
  }

  /**
   * Before the race starts the countdown animation is what advances, so that is what gets paused;
   * afterwards it is the lap clock.
   */
  void pause() {
    bPause = true;
    if (state==READY) imgSig.pause();
    else LapTimer.pause();
  }
  void resume() {
    bPause = false;
    if (state==READY) imgSig.resume();
    else LapTimer.resume();
  }
  /**
   * maxSeg becomes the highest checkpoint number, where tile 28 is 1 and tile 31 is 4, and never
   * less than 1.
   */
  void initMap() {
    for (int j=0;j<y;j++) {
      for (int i=0;i<x;i++) {
        int cTile = getTileBase(0,i,j);
        if (cTile > 27 && cTile < 32 && cTile - 27 > maxSeg) maxSeg = cTile-27;
      }
    }
    if (maxSeg<=0) maxSeg=1;
    // place the car in the middle of the start line
    for (int j=0;j<y;j++) {
      for (int i=0;i<x;i++) {
        // The first start tile found, scanning row by row, decides the start line. If the tile to
        // its right is also a start tile the line runs across and the car faces dir 0; otherwise
        // it runs down and the car faces dir 2.
        if (getTileBase(0,i,j) == 27) {
          if (getTileBase(0,i+1,j) == 27) {
            int k=1;
            while (getTileBase(0,i+k,j) == 27) k++;
            // The car is centred on the middle tile of the run: five tiles starting at i = 3 give
            // column 3+(4/2) = 5.
            myCar.setPOS(
                    (i+(k-1)/2)*SEG*SIZE+(SIZE>>1)*SEG,
                    (j)*SEG*SIZE+(SIZE>>1)*SEG);
            myCar.setDir(0);
            return;
          } else {
            int k=1;
            while (getTileBase(0,i,j+k) == 27) k++;
            myCar.setPOS(
                    (i)*SEG*SIZE+(SIZE>>1)*SEG,
                    (j+(k-1)/2)*SIZE*SEG+(SIZE>>1)*SEG);
            myCar.setDir(2);
            return;
          }
        }
      }
    }
  }
  /**
   * Only the first CLEAR or FAIL takes effect; later calls are ignored once the session has ended.
   */
  void setState(int s) {
    if (s==CLEAR) {
      if (state != FAIL && state != CLEAR) {
        Log.d("Time",""+LapTimer.getFrame());
        // The animation shown so far is released before it is replaced.
        imgSig.close();
        // Drift scores rise toward the medals: reaching medal[2] gives 2, medal[1] gives 1,
        // medal[0] gives 0, and less means FAIL.
        if (gameType==T_DRIFT) {
              DftPoint+=driftPt+driftCnt;
          if (hiScore <= DftPoint) {
              hiScore = DftPoint;
              int medal = -1;
              if (hiScore >= var_.medal[2]) medal = 2;
              else if (hiScore >= var_.medal[1]) medal = 1;
              else if (hiScore >= var_.medal[0]) medal = 0;
              if (medal < 0) {
                  imgSig = null;
                  imgMedal = Image.loadPng("img/fail");
                  drawTimer = new Timer(200);
                  state = FAIL;
                  return;
              }
                saveGhostCar();
                if (var_.ghostId.equals("")) setGhost(true);
                else setGhost(false);
                imgSig = new MMR("newr");
                // A medal pays only if it beats getMedal, and every tier not yet held is added.
                // With selCtlg 1, getMedal 0 and medal 2 the payout is 2*500 + 2*400 + 2*100 =
                // 1600.
                if (medal+1 > var_.getMedal) {
                  imgMedal = Image.loadPng("img/ta/"+medal);
                  if (medal==2) var_.medalPrice+=(var_.selCtlg+1)*500;
                  if (medal>=1&&var_.getMedal < 2) var_.medalPrice+=(var_.selCtlg+1)*400;
                  if (var_.getMedal < 1) var_.medalPrice+=(var_.selCtlg+1)*100;
                }
                var_.bNewRecord = true;
                Sound.play(14,false);
              } else {
                  int medal = -1;
                  if (DftPoint >= var_.medal[2]) medal = 2;
                  else if (DftPoint >= var_.medal[1]) medal = 1;
                  else if (DftPoint >= var_.medal[0]) medal = 0;

                  if (medal < 0) {
                      imgSig = null;
                      imgMedal = Image.loadPng("img/fail");
                      drawTimer = new Timer(200);
                      state = FAIL;
                      return;
                  }
                  imgSig = new MMR("clear");
                  Sound.play(13,false);
              }
        } else if ((gameType==TUTOR||gameType==T_RACE||gameType==COIN) 
          && (hiScore==0 || hiScore > LapTimer.getFrame())) {
                  hiScore = LapTimer.getFrame();
                  saveGhostCar();
              if (var_.ghostId.equals("")) setGhost(true);
              else setGhost(false);
              imgSig = new MMR("clear");
              imgSig.close();
              imgSig = new MMR("newr");
              int medal;
              // Lower times are better here, so a record always earns at least medal 0.
              if (hiScore <= var_.medal[2]) medal = 2;
              else if (hiScore <= var_.medal[1]) medal = 1;
              else medal = 0;
              if (medal+1 > var_.getMedal) {
                imgMedal = Image.loadPng("img/ta/"+medal);
                if (medal==2) var_.medalPrice+=(var_.selCtlg+1)*500;
                if (medal>=1&&var_.getMedal < 2) var_.medalPrice+=(var_.selCtlg+1)*400;
                if (var_.getMedal < 1) var_.medalPrice+=(var_.selCtlg+1)*100;
              }
              var_.bNewRecord = true;
              Sound.play(14,false);
          } else {
            imgSig = new MMR("clear");
            Sound.play(13,false);
          }

          // Not reached by the drift branches that return early with FAIL.
          imgSig.setFrame(0);
          imgSig.setLoop(false);
          drawTimer = new Timer(200);
          state = CLEAR;
          Sound.play(4,false);
      }      
    }else if (s==FAIL){
    // Failure drops the signal animation, so draw shows only the fail image until drawTimer runs
    // out.
    if (state != FAIL && state != CLEAR) {
              imgSig = null;
            drawTimer = new Timer(200);
            imgMedal = Image.loadPng("img/fail"); 
            drawTimer = new Timer(200);
            state = FAIL;
          }
  }
  }
}
