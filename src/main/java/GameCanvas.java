/*
 * Runs a bar-themed arcade game on a 128x116 MIDP canvas, drawing every screen into one shared
 * off-screen image that paint copies to the display at the end. The constructor schedules a Ticker
 * task with this canvas on a Timer every 83 ms. The static screen code selects what paint draws
 * and how the key handlers react. changeScreen parks screen on a loading code and hands the target
 * to a LoadingThread; loadScreen takes the same code, frees the old screen's images and sprites,
 * builds the new ones and sets screen only at its end. In-game events such as day start, lost
 * bonus and game over are kept in static flags that paint both reads and clears, so they are acted
 * on while drawing. Score upload and phone verification run in run() on a worker thread, which
 * posts form data, shows status on screen 33 and may chain from verification into a score
 * submission.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  public MainMidlet midlet;
  /**
   * lives is shown on the HUD as lives+1 and the game ends once it drops below 0, so a new game's
   * 3 reads as x4. playerLane starts at 2 and the lane handlers keep it within 0 to 3.
   */
  public static int frame, score, lastScore, bestScore, scrollOffset, lives, day, playerLane;
  /**
   * Thickness in pixels of the black bands drawn inward from all four edges. They change by 8 per
   * paint, and 64 from each side covers the whole 128x116 frame.
   */
  private static int wipeSize, fadeSize, shutterSize;
  public static Image loadingMug, loadingTop, loadingBeer, loadingBack;
  /**
   * frameImage is the 128x116 image behind buffer; paint blits it to the real Graphics as its last
   * step.
   */
  private static Image frameImage, gameBg, menuBg, logoImage, doorImage, footerImage, arrowImages[];
  public static BusyBarStore saveStore;
  public static Graphics buffer; //back buffer of the Graphics to draw everything
  private Image lifeIcon;
  public static boolean fired, bonusTime, bonusLost, fadeOut, dayOver, quitRequested, doorOpen, canThrow, showMessage;
  /**
   * first lets the game-over block in paint run once per loaded game; loadScreen(90) sets it back
   * to true.
   */
  private static boolean newGame, fadeIn, showFired, dayStart, first=true, shuttering;

  public ScoreSubmitter net;
  public Timer timer;
  public static CollisionList sprites;
  /**
   * menuState is 0 while playing, 1 while the pause menu is open and 2 for the Pause screen.
   * menuIndex picks one of the four pauseItems, and selIndex indexes menuItems or continueItems
   * depending on newGame.
   */
  private byte menuIndex,menuState,selIndex;
  private String[] helpLines, menuItems, continueItems, pauseItems;
  public String message;
  public boolean transitioning;
  private boolean transitionIn;
  public static int screen;
  /**
   * mugIndex wraps to 0 once it passes 3 before each throw, so throws cycle through thrownMugs
   * entries 0 to 3.
   */
  public static int mugIndex=0, messageTimer, missCount, catchCount, doorTimer;
  /**
   * Loading progress drawn by drawLoading; loadScreen(90) raises it from 0 to 8 as each asset
   * group finishes.
   */
  private static int loadStep;

  public static Hero player;
  public static Walker bartender;
  public static KidSprite kid;
  public static BeerSprite[] mugs;
  public static Spike[] thrownMugs;
  private static SoundPlayer introMusic, gameOverMusic;
  public static SoundPlayer catchSound;

  private int rank;
  private String userId, hash;
  public boolean hasError=false;
  public String errorText="";


  /**
   * While true, the hall of fame shows Connecting... instead of the score table.
   */
  public static boolean connecting=true;

  /**
   * drawHallOfFame reads rows 1 to 10, column 0 as the name line and column 1 as the line beneath
   * it; row 0 is never drawn.
   */
  public String[][] scoreTable;
  /**
   * Page 1 shows table rows 1 to 5 and page 2 rows 6 to 10.
   */
  private int scorePage=1;

  private boolean requestFailed;
  /**
   * run() keeps comparing its own thread with worker and stops once they differ, so nulling or
   * replacing worker abandons an older request.
   */
  private Thread worker;
  private String statusTitle="", statusLine="", statusDetail="";
  /**
   * 1 sends only the phone number, 2 adds the password and gid for verification, and any other
   * value submits the score.
   */
  public int requestType = 1;


  /**
   * buffer and frameImage are static, so only the first canvas allocates them; the sounds and the
   * ScoreSubmitter are created for each new canvas.
   */
  public GameCanvas(MainMidlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
    if(buffer == null){
      //if buffer was not created
      frameImage = Image.createImage(128,116);
      buffer = frameImage.getGraphics();
    }

    introMusic = new SoundPlayer("/Intro.mid", "audio/midi");
    introMusic.setVolume(50);
    gameOverMusic = new SoundPlayer("/GameOver.wav", "audio/x-wav");
    gameOverMusic.setVolume(50);
    catchSound = new SoundPlayer("/Catch.mid", "audio/midi");
    catchSound.setVolume(50);

    if (timer == null) {
      //if timer was not created, create a timer and assign a task
      //to be ran at interval of 83 miliseconds, roughly 12 fps
      timer = new Timer();
      timer.schedule(new Ticker(this),0,83);

    }
    net = new ScoreSubmitter(midlet);
  }

  /**
   * Draws in a fixed order: background and HUD, sprites, message, game event handling, the wipe,
   * door, shutter and day-fade overlays, and the menu text on top. The border and blit at the end
   * run for every screen.
   */
  public final void paint(Graphics g) {
    GameCanvas self = this;
    // Clip changes such as the door drawing stay on the shared buffer, so each paint resets it
    // first.
    buffer.setClip(0,0,128,116);
    if(screen==90){
      buffer.setClip(0,0,128,116);
      buffer.drawImage(gameBg,0,0,Graphics.TOP|Graphics.LEFT);

      FontRenderer.drawText("?",2,105,1,0);
      FontRenderer.drawText(score+"",62,4,2,1);

      buffer.setClip(0,0,128,116);
      FontRenderer.drawText(day+"",23,9,1,1);
      buffer.drawImage(lifeIcon,107,7,Graphics.TOP|Graphics.LEFT);
      FontRenderer.drawText("x",115,7,1,0);
      FontRenderer.drawText((lives+1)+"",121,7,1,0);

      sprites.drawAll(buffer);

      // Nothing here counts messageTimer down; the message is hidden on the first paint that finds
      // it at 0.
      if(showMessage){
        FontRenderer.drawText(message,69,58,2,1);
        if(messageTimer==0){     
           showMessage=false;
        }
      }

      // One-shot event that clears its own flag and ends the day: the door opens with doorTimer
      // 60, fadeSize goes back to 0 so the next day fade starts fully open, and Lost Bonus is
      // shown with messageTimer 24.
      if(bonusLost){	//bonus lost
        doorOpen = true;
        doorTimer = 60;
        bonusLost = false;
        dayOver = true;
        bartender.waiting = false;
        fadeSize = 0;
        KidSprite.snapRequested = true;
        bonusTime = false;
        KidSprite.bounced = false;
        frame = 0;  //reset the frame counter to 0
        message="Lost Bonus";
        messageTimer = 24;
        showMessage=true;
        System.gc();
      }


      // Game over: first makes this run once, freezing the player and all 10 mugs and setting the
      // bartender flags. showFired then lets the save block below run exactly once.
      if(lives<0 && first){ //game over
        fired = true;
        player.setVelocity(0,0);
        player.frameIndex = 8; //change player sprite to standing still
        showFired = true;
        KidSprite.snapRequested = true;
        bartender.waiting = false;
        bartender.moving = false;
        bartender.holdingMug = false;
        bartender.triggered = true;
        player.hurtFlag = true;
        first = false;
        for(int i=0; i<10; i++){
          mugs[i].setVelocity(0,0);
          mugs[i].stopped = true;
        }        
        bonusTime = false;
      }

      // dayStart is raised when the day fade has fully reopened. day is only incremented here,
      // which is why the fade showed day+1 beforehand.
      if(dayStart){ //day start sequence
        dayOver = false;
        bartender.setPosition(10,116);	//reposition bartender
        bartender.lane = 2;
        player.jumpRequested = true;
        frame = 0;  //reset the frame counter to 0
        day++;
        // Saving the new day lets Continue resume from it later.
        saveStore.save(score,bestScore,lastScore,lives,day,saveStore.flags,saveStore.playerName,saveStore.phoneNumber); //save day number
        while(!bartender.waiting){  //wait until the frame counter hits a multiple of 48
          if(frame%48==0){
            bartender.waiting=true;
          }
        }
        playerLane=2; //update lane
        dayStart = false;
        System.gc();
      }

      // Saves day 1 and flags 0. loadScreen(12) sets newGame when the saved day is 1, so after a
      // game over the menu offers no Continue entry.
      if(fired && showFired){ //game over
        gameOverMusic.startPlayer();
        lastScore = score;
        if(score>bestScore){
          bestScore = score;
        }
        saveStore.save(score,bestScore,lastScore,lives,1,0,saveStore.playerName,saveStore.phoneNumber); //save the score
        showFired = false;
      }

      if(fired){
        showMessage=false;
        FontRenderer.drawText("You are",64,48,2,1);
        FontRenderer.drawText("fired!",64,68,2,1);

      }

      // loadScreen(90) clears quitRequested, so this jump happens once per request.
      if(quitRequested){
        self.changeScreen(50);
      }

    //misc animations
      if (transitioning) {  //wipe transition
        if (transitionIn && wipeSize < 64) {
          wipeSize += 8;
        } else {
          if (!transitionIn && wipeSize > 0) {
            wipeSize -= 8;
            if (wipeSize <= 0) {
              transitioning = false;
            }
          }
        }
        buffer.setColor(0,0,0);
        buffer.fillRoundRect(0, 0, 128, wipeSize, 0, 100);
        buffer.fillRoundRect(0, 116 - wipeSize, 128, wipeSize, 0, 100);
        buffer.fillRoundRect(0, 0, wipeSize, 116, 0, 100);
        buffer.fillRoundRect(128 - wipeSize, 0, wipeSize, 116, 0, 100);
      }

      // Nothing here counts doorTimer down. From 45 to 59 the door is drawn at x 112, below 45 at
      // x 85 clipped to the area right of x 102, and at 0 the door closes.
      if(doorOpen){ //door animation
        if(doorTimer==0){ //end of countdown
          doorOpen = false;
        }else if(doorTimer<45){
          buffer.setClip(102,103,128,116);
          buffer.drawImage(doorImage,85,103,Graphics.TOP|Graphics.LEFT);
          buffer.setClip(0,0,128,116);
        }else if(doorTimer<60){
          buffer.setClip(112,103,128,116);
          buffer.drawImage(doorImage,112,103,Graphics.TOP|Graphics.LEFT);
          buffer.setClip(0,0,128,116);
        }
      }

      // drawLoading sets shutterSize to 64 on each loading paint, so the game appears behind
      // closed shutters that open by 8 per paint.
      if(shuttering){ //shutters opening after loading
        if(shutterSize>0){
          shutterSize-=8;
        }
        buffer.fillRect(0,0,128,shutterSize);
        buffer.fillRect(0,116-shutterSize,128,shutterSize);
        buffer.fillRect(0,0,shutterSize,116);
        buffer.fillRect(128-shutterSize,0,shutterSize,116);
        if(shutterSize<0){
          shuttering = false;
        }
      }

      // Closes the bands from 0 to 64 in 8 paints, then reopens them in 8 more. At the end
      // dayStart is raised, so the next paint runs the day-start block. This is skipped once
      // fired.
      if(fadeOut && !fired){ //close and reopen shutters between days
        if(!fadeIn && fadeSize<64){
          fadeSize+=8;
          if(fadeSize>=64){
            fadeIn = true;
          }
        }else if(fadeIn && fadeSize>0){
          fadeSize-=8;
          if(fadeSize<=0){
            fadeIn = false;
            dayStart = true;
            fadeOut = false;
          }
        }
        buffer.setColor(0,0,0);
        buffer.fillRect(0,0,128,fadeSize);
        buffer.fillRect(0,116-fadeSize,128,fadeSize);
        buffer.fillRect(0,0,fadeSize,116);
        buffer.fillRect(128-fadeSize,0,fadeSize,116);
        showMessage=false;
        FontRenderer.drawText("DAY  "+(day+1),64,58,2,1);
      }

      // Drawn after the overlays so the menu and Pause text stay readable over a fully closed
      // wipe; the selected pause item is drawn with size 2.
      if(menuState==1){            //draw menu on top of Canvas
        for(int i = 0; i < 4; ++i){
          FontRenderer.drawText(pauseItems[i],64,30+i*20,menuIndex == i?2:1,1);
        }
        FontRenderer.drawText("Select",3,106,1,0);
        FontRenderer.drawText("Back",125,106,1,2);
      }else if(menuState==2){            //pause screen
        FontRenderer.drawText("Pause",64,58,2,1);
        FontRenderer.drawText("Resume",3,106,1,0);
      }
    }else{                               //not running
      if(screen==11 || screen==12){           //Main Menu
        buffer.drawImage(menuBg,64,0,Graphics.TOP|Graphics.HCENTER);
        buffer.drawImage(logoImage,64,2,Graphics.TOP|Graphics.HCENTER);
        buffer.drawImage(footerImage,64,107,Graphics.TOP|Graphics.HCENTER);
        if(screen==12){
          if(newGame){
            // The arrows alternate between two x positions on even and odd frames.
            buffer.drawImage(arrowImages[1],frame%2==0?16:12,96,Graphics.TOP|Graphics.LEFT);
            buffer.drawImage(arrowImages[0],frame%2==0?110:116,96,Graphics.TOP|Graphics.LEFT);
            // Which list the label comes from depends on newGame; the key handler keeps selIndex
            // inside that list.
            FontRenderer.drawText(menuItems[selIndex],67,96,1,1);
          }else{
            buffer.drawImage(arrowImages[1],frame%2==0?16:12,96,Graphics.TOP|Graphics.LEFT);
            buffer.drawImage(arrowImages[0],frame%2==0?110:116,96,Graphics.TOP|Graphics.LEFT);
            FontRenderer.drawText(continueItems[selIndex],67,96,1,1);
          }
        }else{
          // Visible for frame values 0 to 4 of every 10, hidden for 5 to 9.
          if(frame%10<5){
            FontRenderer.drawText("Press Any Key",64,96,1,1);
          }
        }
      }else if(screen == 31 || screen == 33){                     //Loading screen
        drawLoading();
      }else if(screen==50){                      //High Score
        buffer.drawImage(menuBg,64,0,Graphics.TOP|Graphics.HCENTER);
        FontRenderer.drawText("High Score",64,17,3,1);
        FontRenderer.drawText(saveStore.bestScore+"",64,38,3,1);
        FontRenderer.drawText("Last Score",64,59,3,1);
        // Shown as 0 whenever lastScore is negative.
        FontRenderer.drawText((lastScore>=0?lastScore:0)+"",64,79,3,1);
        
        FontRenderer.drawText("Update",3,105,1,0);
        FontRenderer.drawText("Back",125,105,1,2);
      }else if(screen == 101) {
        drawHallOfFame();
      }
      else if (screen == 41 || screen == 42 || screen == 60) {  //Help and Mobile Space
        drawHelp();
      }else if(screen == 20){                      //Exit screen
        buffer.drawImage(menuBg,64,0,Graphics.TOP|Graphics.HCENTER);
        FontRenderer.drawText("Thanks for",63,16,1,1);
        FontRenderer.drawText("playing",63,28,1,1);
        FontRenderer.drawText("Busy Bar",63,44,2,1);
        FontRenderer.drawText("Powered by",64,76,1,1);
        FontRenderer.drawText("Example Studio",64,88,1,1);
        FontRenderer.drawText("www.studio.example",64,100,1,1);        
      }
    }
    
    // Applies to every screen: reset the clip, draw the 1-pixel black frame, then copy the whole
    // back buffer.
    buffer.setClip(0,0,128,116);
    buffer.setColor(0,0,0);
    buffer.drawRect(0,0,127,115);
    g.drawImage(frameImage,0,0,0); //draw back buffer
  }

  /**
   * Repaints at once when the canvas becomes visible, rather than waiting for the next timer tick.
   */
  public final void showNotify() {
    repaint();
    serviceRepaints();
  }

  /**
   * Leaves a fully closed wipe (64) with the Pause state, so on return only the Pause text shows
   * until a resume key sets transitionIn false. Only screen 90 draws this state.
   */
  public final void hideNotify() {
    transitioning = true;
    transitionIn = true;
    menuState = 2;  //pause
    wipeSize = 64;
    repaint();
    serviceRepaints();
  }


  /**
   * Routes each key by the current screen code; screen 90 passes every key to handleMenuKey.
   */
  public final void keyPressed(int keyCode){
    GameCanvas self = this;
    if(screen==90){
      handleMenuKey(keyCode);
    }else if(screen==33){
      // Nulling worker makes run() return at its next thread check without switching screens
      // itself, so this handler moves to the high score screen.
      if(keyCode == -22 || keyCode == 22){
          worker = null;
          self.changeScreen(50);
          return;
      }
    } else if (screen == 32) {
      getGameAction(keyCode);
      if (keyCode != 22 && keyCode == -22) {
        return;
      }
    }else if(screen==42 || screen==41 || screen==60){     
      int gameKey = keyCode;
      if(gameKey==22||gameKey==-22){
        self.changeScreen(12);
        return;
      }else if((gameKey==-21||gameKey==21||gameKey==-23||gameKey==23) && screen==60){
        self.changeScreen(90);
        return;
      }else if(getGameAction(gameKey)==DOWN||gameKey==56){
        if(8-scrollOffset/10<self.helpLines.length){
          scrollOffset-=70;
        }
      }else if(getGameAction(gameKey)==UP||keyCode ==50){
        if (scrollOffset < 0){
          scrollOffset+=70;
        }
      }
 
      repaint();
      serviceRepaints();
      return;
    }else if(screen==101){
      int key=0;
      key = getGameAction(keyCode);
      // Cancel stops the midlet's shared ScoreSubmitter: it clears its thread, marks it failed and
      // not busy, and stores a single result row before going back to the high score screen.
      if(keyCode == 22 || keyCode == -22){
          //cancel the running score request
          ScoreSubmitter dis= midlet.gameState.net;
          System.out.println("stop");
          dis.thread = null;
          dis.failed = true;
          dis.busy = false;
          dis.results = new String[1][2];
          dis.results[0][0] = "false";
          dis.results[0][1] = "Connection Cancel...";
          System.out.println("stop!!!");
          changeScreen(50);
      }else if(key == UP){
            scorePage = 1;
      }else if(key == DOWN){
            scorePage = 2;
      }

      repaint();
      serviceRepaints();
    }else if(screen==11 || screen==12){    //Main Menu
      int gameKey = getGameAction(keyCode);
      // Any key leaves the title screen, before the key is checked for anything else.
      if(screen==11){ //any key leaves the title screen
        self.changeScreen(12);
        return;
      }
      // The two lists are offset by one because continueItems starts with Continue. For example
      // selIndex 2 means Sound when newGame is true (menuItems[2]) but High Score otherwise
      // (continueItems[2]).
      if ((gameKey == FIRE || keyCode == 53 || keyCode==-21 || keyCode==21 || keyCode==-23 || keyCode==23)) { //fire

        // newGame stays false, so loadScreen(90) restores lives, day and score from saveStore.
        if (selIndex == 0 && newGame == false) { //continue
          loadStep = 0;
          self.changeScreen(90);
          selIndex = 0;
        } else if(selIndex == 0 && newGame == true || selIndex == 1 && newGame == false){ //start
          // newGame true makes loadScreen(90) start at 3 lives, day 1 and score 0.
          newGame = true;
          loadStep = 0;
          self.changeScreen(90);
        } else if(selIndex == 1 && newGame == true || selIndex == 2 && newGame == false){ // High Score
         self.changeScreen(50);
        }else if(selIndex == 2 && newGame == true || selIndex == 3 && newGame == false){ // Sound
          // The label names what the next press does: while sound is enabled it is switched to
          // Sound On, then all three players are toggled off.
          if(introMusic.enabled) {
            menuItems[2] = "Sound On";
            continueItems[3] = "Sound On";
            pauseItems[2] = "Sound On";
          }else {
            menuItems[2] = "Sound Off";
            continueItems[3] = "Sound Off";
            pauseItems[2] = "Sound Off";
            catchSound.startPlayer();
          }
          introMusic.toggleEnabled();
          gameOverMusic.toggleEnabled();
          catchSound.toggleEnabled();
        } else if(selIndex == 3 && newGame == true || selIndex == 4 && newGame == false) { //Mobile Space
          self.changeScreen(42);
        } else if(selIndex == 4 && newGame == true || selIndex == 5 && newGame == false) { //Help
          self.changeScreen(41);
        } else {
          self.changeScreen(20);
        }
        return;
      }
      int key = gameKey;
      // Keys 6 and 8 (KEY_NUM6 and KEY_NUM8) also move forward. The selection wraps at the end of
      // the list in use, 6 entries for a new game and 7 with Continue.
      if(key==RIGHT||keyCode==54||key==DOWN||keyCode==56){
        selIndex++;
        if(selIndex>menuItems.length-1 && newGame == true){
          selIndex = 0;
        }else if(selIndex>continueItems.length-1 && newGame == false){
          selIndex = 0;
        }
        self.repaint();
      }else if(key==LEFT||keyCode==52||key==UP||keyCode==50){
        selIndex--;
        if(selIndex<0 && newGame == true){
          selIndex = (byte)(menuItems.length-1);
        }else if(selIndex<0 && newGame == false){
          selIndex = (byte)(continueItems.length-1);
        }
        self.repaint();
      }
    }
  }

  /**
   * Only in-game keys repeat, so a held key keeps acting on the player and pause menu.
   */
  public final void keyRepeated(int keyCode)
    {
    if (screen == 90)
      handleMenuKey(keyCode);
    }

  /**
   * The high score screen acts on release rather than press.
   */
  public final void keyReleased(int keyCode)
    {
      if (screen == 50)
      {
      if (keyCode == 22 || keyCode == -22)
        {
        changeScreen(12);
        return;
        }
      if (keyCode == -21 || keyCode == 21)
        {
        // With no stored phone number the login leads to a type 1 request that asks for one;
        // otherwise it leads to type 2 verification.
        requestType = saveStore.phoneNumber.equals("") ? 1 : 2;
        midlet.display.setCurrent(midlet.loginForm);
        return;
        }
      if (keyCode == -23 || keyCode == 23)
        {
        // Goes to code 100, which changeScreen shows as the looping loading screen 32. connecting
        // makes the hall of fame show Connecting... until it is cleared.
        scorePage = 1;
        connecting = true;
        changeScreen(100);
        }
      }
    }

  /**
   * screen 30 matches no branch in paint, so only the border is drawn. Game and title loads show
   * loading screen 31, and code 100 shows screen 32, until the LoadingThread finishes.
   */
  public final void changeScreen(int next) {
    transitioning = true;
    screen = 30; //neutral state while the next screen loads
    transitioning = false; //skip transition for menus
    if(next==90||next==11){
      screen = 31;
    }else if(next==100){
      screen = 32;
    }
    //prepare next screen
    LoadingThread loadingThread = new LoadingThread(this, next);
    loadingThread.start(); //load content
  }

  /**
   * Frees every screen's images, sprites and static frame arrays before building the next screen,
   * so each screen reloads only its own assets. Any failure while freeing is ignored.
   */
  public final void loadScreen(int next) {
    try{
      //release images and sprites
      if(gameBg!=null) gameBg = null;
      if(arrowImages!=null) arrowImages = null;
      if(helpLines!=null) helpLines = null;
      if(logoImage!=null) logoImage = null;
      if(footerImage!=null) footerImage = null;
      if(sprites!=null){
        sprites = null;
      }
      if(menuBg!=null){
        menuBg = null;
      }
      if(doorImage!=null){
        doorImage = null;
      }
      if(player!=null){
        player = null;
      }
      if(bartender!=null){
        bartender = null;
      }
      if(kid!=null){
        kid = null;
      }
      if(mugs!=null){
        mugs = null;
      }
      if(thrownMugs!=null){
        thrownMugs = null;
      }
      for(int i = 0; i<10; i++){
        Walker.walkerFrames[i] = null;
      }
      BeerSprite.clearImages();
      for(int i = 0; i<10; i++){
        Hero.heroFrames[i] = null;
      }
      KidSprite.releaseFrames();
      Spike.releaseFrames();
    }catch(Exception e){

    }

    System.gc(); //garbage collection
    // loadStep is raised after each asset group so the loading screen fills up. An exception while
    // decoding skips the remaining images, but the sprites below are still created.
    if(next==90){
      GameCanvas self = this;
      loadStep = 0;
      self.menuState = 0;
      try{

        if(gameBg == null){
          gameBg = PngEncoder.encodeImage(128, 116, 256,PngEncoder.readResource("/Background.d"), PngEncoder.readResource("/Background1.p"), -1, 0, 0, 0);
        }
        loadStep = 1;   //update loading step to level graphics

        if(doorImage == null){
          doorImage = PngEncoder.encodeImage(33, 13, 256, PngEncoder.readResource("/Door.d"), PngEncoder.readResource("/Uni.p"), 0, 0, 0, 0);
        }

        if(self.lifeIcon==null){
          self.lifeIcon = Image.createImage("/Life.i");
        }

        byte[] p=PngEncoder.readResource("/Uni.p");
        byte[] d=PngEncoder.readResource("/Boss.d");
        // The static frame arrays were nulled above, so they are recreated before the 10 frames
        // are decoded.
        Walker.walkerFrames = new Image[10];
        for(int i = 0; i<10; i++){
         if(Walker.walkerFrames[i]==null) Walker.walkerFrames[i]= PngEncoder.encodeImage(17, 32, 256, d,p, 0, 0, i, 0);
        }
        loadStep = 2;   //update loading step to level graphics
        p=PngEncoder.readResource("/Uni.p");
        d=PngEncoder.readResource("/Bety.d");
        Hero.heroFrames = new Image[10];
        for(int i = 0; i<10; i++){
          if(Hero.heroFrames[i]==null) Hero.heroFrames[i]= PngEncoder.encodeImage(25, 38, 256, d,p, 0, 0, i, 0);
        }
        loadStep=3;
        KidSprite.loadFrames();
        loadStep=4;
        BeerSprite.loadImages();
        loadStep=5;
        Spike.loadFrames();
      }catch(Exception e){
      }
      // The sprites are inserted in a fixed sequence: player, bartender, kid, the 10 mugs, then
      // the 5 thrown mugs.
      sprites = new CollisionList();
      player = new Hero(105, 58, 128, 116, 4); //player
      sprites.insertSorted(player);
      bartender = new Walker(10, 58, 128, 116, 4); //bartender
      sprites.insertSorted(bartender);
      kid = new KidSprite(128, 116, 128, 5, 0); //kid
      sprites.insertSorted(kid);
      mugs = new BeerSprite[10];
      for(int i=0; i<10; i++){
        // All 10 mugs start stopped at 0,0; the game-over loop in paint relies on there being
        // exactly 10.
        mugs[i] = new BeerSprite(0, 0, 128, 116, 0);
        mugs[i].stopped = true;
        sprites.insertSorted(mugs[i]);  //beer mugs
      }
      loadStep=6;
      thrownMugs = new Spike[5];
      for(int i=0; i<5; i++){
        thrownMugs[i] = new Spike(128, 116, 128, 116, 4);
        sprites.insertSorted(thrownMugs[i]);
      }
      playerLane = 2;
      // Continue restores the saved progress, while a new game starts over.
      if(newGame){
        lives = 3;
        day = 1;
        score = 0;
      }else{
        lives = saveStore.lives;
        day = saveStore.day;
        score = saveStore.score;
      }
      loadStep=7;
      quitRequested = false; //flag to quit to the high score screen
      // Re-arms the one-shot game-over block in paint.
      this.first = true;
      bonusTime = false;
      dayOver = false;

      self.transitioning = false;
      self.transitionIn = false;

      frame=0;
      fired=false;
      loadStep = 8;
      try{
           Thread.currentThread().sleep(200);
         }catch(Exception e){}

      // Lets the game screen's next paints open the shutters from 64.
      shuttering=true;

      System.gc();
    }else if(next==11){
      
      try{
           Thread.currentThread().sleep(30);
         }catch(Exception e){}

      // If reading the app properties fails, the store is built with the gid read so far and an
      // empty uid.
      String gid="",uid="";
      try{
        gid = midlet.getAppProperty("gid");
        uid = midlet.getAppProperty("uid");
        saveStore = new BusyBarStore(gid, uid);
      }catch(Exception e){
          saveStore = new BusyBarStore(gid, "");
      }

      try{
        // The stored account name and secret become userId and hash, which the screen 42 page
        // request sends. Failures leave them as they were.
        String acc_id = BusyBarStore.readAuthName();
        userId=acc_id;
        String token =BusyBarStore.readAuthSecret();
        hash=token;
        BusyBarStore.readPlayerName();
      }catch(Exception e)
      {}

      
        try{
           Thread.currentThread().sleep(30);
        }catch(Exception e){}
        
        try{
          if(menuBg == null){
              menuBg = PngEncoder.encodeImage(128, 116, 256,PngEncoder.readResource("/Background.d"), PngEncoder.readResource("/Background2.p"), -1, 0, 0, 0);
          }
          if(logoImage == null){
            logoImage = PngEncoder.encodeImage(90, 94, 64, PngEncoder.readResource("/Logo.d"), PngEncoder.readResource("/Logo.p"), 0, 0, 0, 0);
          }
          if(footerImage == null){
            footerImage = PngEncoder.encodeImage(125, 9, 3, PngEncoder.readResource("/Ozura.d"), PngEncoder.readResource("/Ozura.p"), 0, 0, 0, 0);
          }
         
        }catch(Exception e){
          System.out.println("Image not found\n" + e);
        }

        try{
           Thread.currentThread().sleep(30);
        }catch(Exception e){}


        // Copies the saved values into the statics that paint and the menus use.
        introMusic.startPlayer();
       bestScore = saveStore.bestScore;
       lastScore = saveStore.lastScore;
       score = saveStore.score;
       day = saveStore.day;
       lives = saveStore.lives;
       frame = 0;

       // Index 2 of menuItems, index 3 of continueItems and index 2 of pauseItems are the sound
       // entries the key handlers rewrite.
       menuItems = new String[]{"Start Game","High Score","Sound OFF","Mobile Space","Help","Exit"};
       continueItems = new String[]{"Continue","Start Game","High Score","Sound OFF","Mobile Space","Help","Exit"};
       pauseItems = new String[]{"New Game","Main Menu","Sound Off","Exit"};

       // The canvas is only made current once the title assets are ready.
       midlet.display.setCurrent(midlet.gameState);
    }else if(next==12){
     introMusic.startPlayer();
     // Saved day 1 counts as having nothing to continue, so the menu uses menuItems without
     // Continue.
     newGame = saveStore.day==1?true:false;
     boolean sound = introMusic.enabled;
      // Labels name the next action, so enabled sound shows Sound Off.
      if(sound) {
        menuItems[2] = "Sound Off";
        continueItems[3] = "Sound Off";
      }else {
        menuItems[2] = "Sound On";
        continueItems[3] = "Sound On";
      }

      try{
          arrowImages = new Image[2];
          byte[] p=PngEncoder.readResource("/Uni.p");
          byte[] d=PngEncoder.readResource("/LRUD.d");
          // Entry 1 is drawn at the left of the selection and entry 0 at the right.
          arrowImages[1] = PngEncoder.encodeImage(7, 7, 256, d, p, 0, 0, 0, 0);
          arrowImages[0] = PngEncoder.encodeImage(7, 7, 256, d, p, 0, 2, 0, 0);
          if(menuBg == null){
            menuBg = PngEncoder.encodeImage(128, 116, 256,PngEncoder.readResource("/Background.d"), PngEncoder.readResource("/Background2.p"), -1, 0, 0, 0);
          }
          if(logoImage == null){
            logoImage = PngEncoder.encodeImage(90, 94, 64, PngEncoder.readResource("/Logo.d"), PngEncoder.readResource("/Logo.p"), 0, 0, 0, 0);
          }
          if(footerImage == null){
            footerImage = PngEncoder.encodeImage(125, 9, 3, PngEncoder.readResource("/Ozura.d"), PngEncoder.readResource("/Ozura.p"), 0, 0, 0, 0);
          }
        }catch(Exception e){
          System.out.println("Image not found\n" + e);
        }

      frame = 0;  //reset the frame counter to 0
    }else if(next==41||next==42||next==60||next == 50 || next == 101||next==70){
      // High score (50), hall of fame (101) and 70 need no text lines, only the background.
      if(next==50||next==70||next == 101){
      }else{ //Help

        if(next == 42){ //Mobile Space opens the portal page
          helpLines = new String[] {"Developed by:","Example Studio","www.studio.example"};
          // Asks the platform to open a web page whose query carries userId and hash; any failure
          // is ignored.
          try{
            midlet.platformRequest("http://portal.example/Phone/index.asp?sub_id=" + userId + "&hash=" + hash);
          }catch(Exception e){}
        }else{
          if(next == 41){ //Help
            helpLines = new String[] {
              "",
              "Story",
              "Betty is broke and",
              "she  needs  money",
              "to pay  her  rent.",
              "Lucky for her, the",
              "bar near her house",
              "is looking  for  a",
              "waitress and hired",
              "her. On the  first",
              "day,  Betty   was",
              "surprise  to  see",
              "that people  keep",
              "coming in and out",
              "of the  bar non-",
              "stop. She  needs",
              "to grab the beer",
              "thrown by the bar-",
              "tender and pass it",
              "to  the  customer",
              "who is  eager  to",
              "get their hands on",
              "the  Special Brew.",
              "Be quick, be fast",             
              "or  be  fired.",
              "",
              "Instructions",
              "Try and catch all",
              "the mugs  thrown",
              "to you. Beware of",
              "the  small  brat",
              "who will  come to",
              "steal  beer.  At",
              "bonus level  try",
              "and  dodge  the",
              "empty mugs thrown",
              "to  you  by  the ",
              "small  brat.",
              "",
              "Key Config",
              "Keypad",
              "2  -   Move Up",
              "8  -   Move Down",
              "5  -   Throw Mug",};
          }          
        }
      }

      // Each text screen starts unscrolled.
      menuIndex = 0;
      scrollOffset = 0;

      try{
        if(menuBg == null){
            menuBg = PngEncoder.encodeImage(128, 116, 256,PngEncoder.readResource("/Background.d"), PngEncoder.readResource("/Background2.p"), -1, 0, 0, 0);
        }

        // The scroll arrows are not needed on the high score screen.
        if(next!=50){
        arrowImages = new Image[2];
        byte[] p=PngEncoder.readResource("/Uni.p");
        byte[] d=PngEncoder.readResource("/LRUD.d");
        arrowImages[0] = PngEncoder.encodeImage(7, 7, 256, d, p, 0, 1, 0, 0);
        arrowImages[1] = PngEncoder.encodeImage(7, 7, 256, d, p, 0, 5, 0, 0);
        }
      }catch(Exception e){
      }
      frame = 0;  //reset the frame counter to 0
    }else if(next==33){
      // Replacing worker makes any older run() stop at its next thread check, so only the new
      // request updates the screen.
      worker = null;
      worker = new Thread(this);
      worker.start();
    }else{
      try{
        if(next==20 && menuBg == null){
          menuBg = PngEncoder.encodeImage(128, 116, 256,PngEncoder.readResource("/Background.d"), PngEncoder.readResource("/Background2.p"), -1, 0, 0, 0);
        }
      }catch(Exception e){}
    }
    // screen is set only after loading ends, so paint never draws this screen before its images
    // exist.
    screen = next;
    repaint();
    serviceRepaints();
    System.gc();
  }

  private void drawHallOfFame(){
    buffer.drawImage(menuBg,64,0,Graphics.TOP|Graphics.HCENTER);
    FontRenderer.drawText("Hall Of Fame",63,2,2,1);
    // Wraps the error text at 18 characters per line, 15 pixels apart. For example "Connection
    // timed out by server" (30 chars) breaks at the space at 16, drawing "Connection timed", then
    // "out by server".
    if(midlet.gameState.hasError){
      FontRenderer.drawText("Error Message",64,30,2,1);
       String msg=midlet.gameState.errorText;
       int len = msg.length();
       int y = 48;
       try{
         int start = 0;
         int count = 18;
         //wrap the message at spaces
         while(start<len)
         {
           if(start + count < len)
           {
             int ite = msg.lastIndexOf(' ',start+count);
             int end = ite<start ? start+count : ite; //a word longer than a line is cut at its end
             FontRenderer.drawText(msg.substring(start,end),64,y,1,1);
             // Skips the space so the next line does not start with it.
             start = ite<start ? end : ite + 1;
           }
           else
           {
             FontRenderer.drawText(msg.substring(start),64,y,1,1);
             start = len;
           }
           y+=15;
         }
         buffer.setClip(0,0,128,116);
       }catch(Exception e){}
    }else{
      if(connecting){
        FontRenderer.drawText("Connecting...",64,53,2,1);
      }else{
        for(int i=0;i<10;i++){
            try{
              if(i<5&&scorePage==1){
            FontRenderer.drawText((i+1)+". "+midlet.gameState.scoreTable[i+1][0],15,15+20*i,1,0);
            FontRenderer.drawText(midlet.gameState.scoreTable[i+1][1],40,15+10+20*i,1,0);
          }else if(i>=5&&i<10&&scorePage==2){
            FontRenderer.drawText((i+1)+". "+midlet.gameState.scoreTable[i+1][0],15,15+20*(i-5),1,0);
            FontRenderer.drawText(midlet.gameState.scoreTable[i+1][1],40,15+10+20*(i-5),1,0);
          }


            }catch (Exception e){}
        }
        FontRenderer.drawText("Back",125,105,1,2);
      }
    }
  }

  private void drawHelp(){
    buffer.drawImage(menuBg,64,0,Graphics.TOP|Graphics.HCENTER);
    int length = 8-scrollOffset/10;
    if(length>helpLines.length){
      length = helpLines.length;
    }
    // About lines alternate sizes: even indexes small at y 25 plus offset, odd ones size 2 two
    // pixels higher.
    if(screen==42){ //mobile space

              FontRenderer.drawText("About",64,6,3,1);
              for(int i=-scrollOffset/10;i<length;i++){
                if(i%2==0)
                  FontRenderer.drawText(helpLines[i],8,25+i*10+scrollOffset,1,0);
                else
                  FontRenderer.drawText(helpLines[i],8,23+i*10+scrollOffset,2,0);
              }

    }else{//help
      FontRenderer.drawText("Help",64,6,3,1);
      for(int i=-scrollOffset/10;i<length;i++){        
        //a line after an empty line is a heading
        if(i==0||!helpLines[i-1].equals(""))
          FontRenderer.drawText(helpLines[i],10,25+i*10+scrollOffset,screen!=42?1:2,0);
        else
          FontRenderer.drawText(helpLines[i],8,20+i*10+scrollOffset-1,screen!=42?2:1,0);
      }
    }

        //scrolling arrows
        if(scrollOffset<0){
          buffer.drawImage(arrowImages[0],68,106,Graphics.TOP|Graphics.LEFT);
        }
        // The down arrow shows while lines remain below the window, and the up arrow above it
        // while scrolled down.
        if(7-scrollOffset/10<helpLines.length-1){
          buffer.drawImage(arrowImages[1],60,106,Graphics.TOP|Graphics.LEFT);
        }
    FontRenderer.drawText("Back",125,105,1,2);
  }

  private void drawLoading(){
    // Reset on every loading paint so the game screen starts behind fully closed shutters.
    shutterSize = 64;

    buffer.setClip(0,0,128,116);
        buffer.fillRect(0,0,128,116);

    if (screen == 31 || screen == 32) {                     //Loading screen

        buffer.drawImage(loadingBack,64,37,Graphics.HCENTER|Graphics.VCENTER);
        // Each 3 steps of loadStep add four beer images stacked 3 pixels apart, and the top rises
        // 3 pixels per step. At loadStep 5, i takes 0 and 3, giving eight images, with the top at
        // y 69-15=54.
        for(int i=0; i<=loadStep; i+=3){
          buffer.drawImage(loadingBeer,64,78-i*3-3,Graphics.BOTTOM|Graphics.HCENTER);
          buffer.drawImage(loadingBeer,64,78-i*3-6,Graphics.BOTTOM|Graphics.HCENTER);
          buffer.drawImage(loadingBeer,64,78-i*3-9,Graphics.BOTTOM|Graphics.HCENTER);
          buffer.drawImage(loadingBeer,64,78-i*3-12,Graphics.BOTTOM|Graphics.HCENTER);
        }
        buffer.drawImage(loadingTop,64,69-loadStep*3,Graphics.BOTTOM|Graphics.HCENTER);

        buffer.drawImage(loadingMug,70,58,Graphics.HCENTER|Graphics.VCENTER);
        FontRenderer.drawText("Loading...",64,86,1,1);

        buffer.setClip(0,0,128,116);

        // Screen 32 has no real progress to show, so it cycles loadStep 0 to 10 as an animation.
        if(screen==32){
          loadStep++;
          if(loadStep>10) loadStep = 0;
        }
            
    }

    if(screen == 33){
      // Inside this branch screen is never 31, so the title is small at y 25. The status line
      // appears only for requests other than type 1.
      FontRenderer.drawText(statusTitle,63,40-(screen==31?0:15),screen==31?2:1,1);
      if(requestType!=1){
        FontRenderer.drawText(statusLine,63,46,1,1);
      }

      try{
        int length = statusDetail.length();
        int y = 0;
        // Characters per line come from the font's small width less 2; lines are smallCharHeight+3
        // apart and are raised 12 pixels for type 1 requests.
        int count = 128/(FontRenderer.smallCharWidth-2);
        int incremental = FontRenderer.smallCharHeight+3;
        int start = 0;
        //wrap the detail text at spaces
        while(start<length){
          if(start+count<length){
            int ite = statusDetail.lastIndexOf(' ',start+count);
            int end = ite<start ? start+count : ite; //a word longer than a line is cut at its end
            FontRenderer.drawText(statusDetail.substring(start,end),63,y+50-(requestType==1?12:0),1,1);
            start = ite<start ? end : ite + 1;
            y+=incremental;
          }else{
            FontRenderer.drawText(statusDetail.substring(start),63,y+46-(requestType==1?12:0),1,1);
            start=length;
          }
        }
        
      }catch(Exception e){
      }
      FontRenderer.drawText("Cancel",125,105,1,2);
    }
  }

  /**
   * Handles in-game keys by menuState: 2 waits for a resume key, 1 drives the pause menu, and 0
   * moves and throws for the player.
   */
  private void handleMenuKey(int keyCode){
    //in-game keys: pause screen, pause menu and player control
    GameCanvas self = this;
    if(menuState==2){
      if (keyCode == -23 || keyCode == 23 || keyCode == -21 || keyCode == 21) { //resume
        // Clearing transitionIn lets the wipe shrink back over the next 8 paints.
        self.transitionIn = false;
        menuState = 0;
        return;
      }
    }else{
      if (menuState == 1) {
        int gameKey = getGameAction(keyCode);
        if (gameKey == UP||keyCode == 50) { //scroll up
          menuIndex--;
          if (menuIndex < 0) {
            menuIndex = 3;
          }
          repaint();
          serviceRepaints();
        } else if (gameKey == DOWN||keyCode == 56) { //scroll down
          menuIndex++;
          if (menuIndex > 3) {
            menuIndex = 0;
          }
          repaint();
          serviceRepaints();
        } else if (gameKey == FIRE || keyCode == 53 || keyCode == -21 || keyCode == 21 || keyCode == -23 || keyCode == 23) {
          // menuIndex matches the order of pauseItems: New Game, Main Menu, Sound, Exit.
          if (menuIndex == 0) { //New Game
            loadStep=0;
            newGame = true;
            self.changeScreen(90);
          } else if (menuIndex == 1) { //Main Menu
            self.changeScreen(12);
          } else if (menuIndex == 2) { //Sound
            try {
              if(introMusic.enabled) {
                pauseItems[2] = "Sound On";
                menuItems[2] = "Sound On";
                continueItems[3] = "Sound On";
              }else {
                pauseItems[2] = "Sound Off";
                menuItems[2] = "Sound Off";
                continueItems[3] = "Sound Off";
              }
              introMusic.toggleEnabled();
              gameOverMusic.toggleEnabled();
              catchSound.toggleEnabled();
            } catch (Exception e) {
            }
          } else if (menuIndex == 3) { //Exit
            self.changeScreen(20);
          } else { //close menu
            self.transitionIn = false;
            menuState = 0;
          }
        }
        if (keyCode == 22 || keyCode == -22) { //close menu
          self.transitionIn = false;
          menuState = 0;
          repaint();
          serviceRepaints();
          return;
        }
        // XOR with 1 swaps within pairs: 0 and 1, 2 and 3.
        if (gameKey == LEFT||keyCode == 52 || gameKey == RIGHT||keyCode == 54) { //swap the item with the other one of its pair
          menuIndex = (byte) (menuIndex ^ 1);
          repaint();
          serviceRepaints();
          return;
        }
      } else if (!fired) {
        // Each lane move sets player.onGround, which blocks all further input here, including
        // opening the menu, until it is cleared again.
        if (menuState == 0 && !dayOver && !player.onGround) {
          int gameKey = getGameAction(keyCode);
          if (keyCode == -21 || keyCode == 21 || keyCode == -23 || keyCode == 23) { //handle keys
            // Starts the wipe from 0 so it closes over the next 8 paints behind the menu.
            wipeSize = 0; //Open menu
            self.transitionIn = true;
            menuIndex = 0;
            menuState = 1;
            transitioning = true;
            repaint();
            serviceRepaints();
            return;
          } else if ((gameKey == UP||keyCode == 50) && frame > 24) {      //some devices use numpad
              // Up is allowed from lanes 1 to 3 and down from 0 to 2, so playerLane stays within 0
              // to 3.
              if(playerLane>0 && playerLane<4){
                player.setVelocity(0,-5);
                player.frameIndex = 2;
                playerLane--;
                player.onGround = true;
                return;
              }
          } else if ((gameKey == DOWN||keyCode == 56) && frame > 24) {
              if(playerLane>=0 && playerLane<3){
                player.setVelocity(0,5);
                player.frameIndex = 0;
                playerLane++;
                player.onGround = true;
                return;
              }
          }else if(gameKey == FIRE||keyCode==53){
            // A throw needs the kid in the same lane, on screen (posX below 128), grounded, and
            // canThrow set; each throw clears canThrow.
            if(playerLane==kid.lane){
              if(kid.posX<128&&KidSprite.grounded&&canThrow){
                    if(mugIndex>3) mugIndex = 0;
                    player.frameIndex = 6;
                    kid.setVelocity(-1,0);
                    thrownMugs[mugIndex].setPosition(player.posX,player.posY);
                    // The boundary is the bottom of the player's image.
                    Spike.setBoundaryY(player.posY+player.imageHeight);
                    // The expression reduces to (kid.posX + 5*kid.velX - player.posX)/10, with
                    // velX just set to -1. For example kid at 60 and player at 105 give
                    // (60-5-105)/10 = -5 pixels across and -10 up per step.
                    thrownMugs[mugIndex].setVelocity((128-(kid.posX+5*kid.velX)-(128-player.posX))/-10,-10);
                    mugIndex++;
                    canThrow=false;
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Builds a form body for requestType and posts it to the url app property. It parses a
   * "code|detail" reply into the status fields and saves, then pauses and either chains
   * verification into a score submission or returns to the high score screen.
   */
  public final void run() {
    statusTitle = "Connecting...";
    statusLine = "";
    statusDetail ="";

    repaint();

    requestFailed = false;
    Thread thread = Thread.currentThread();
    String url="",reqBody="";
    try{
      url = midlet.getAppProperty("url");
      if(requestType == 1){
        reqBody =  "pn=" + saveStore.phoneNumber;
      }else if(requestType == 2){
        reqBody =  "pn=" + saveStore.phoneNumber + "&pw=" + saveStore.password + "&gid=" + midlet.getAppProperty("gid");
      }else{
        // A score submission sends the platform name, player name, gid, creation value, last score
        // and f=0.
        reqBody =  "pm=" + System.getProperty("microedition.platform") + "&uid=" + saveStore.playerName + "&gid=" + midlet.getAppProperty("gid") + "&vc=" + saveStore.createdAt  + "&sc=" + saveStore.lastScore + "&f=" + 0;
      }
    }catch(Exception e){
        // A failure while building the request skips the connection and shows the email app
        // property as the detail.
        statusTitle = "Authentication Failed";
        try{
          statusDetail = midlet.getAppProperty("email");
        }catch(Exception e2){}
        repaint();
        requestFailed = true;
    }
    if(!requestFailed){
      HttpConnection http = null;
      OutputStream os = null;
      InputStream is = null;
      try{
        // open connection
        http = (HttpConnection)Connector.open(url);
        http.setRequestMethod(HttpConnection.POST);
        http.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
        http.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
        http.setRequestProperty("Content-Language", "en-US");
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Checked before each blocking step so a cancelled or replaced request stops writing to
        // the shared status fields.
        if(thread!=worker) return;
        // send request
        try {
          os = ((OutputConnection)http).openOutputStream();
           if(thread!=worker) return;
           if (reqBody != null) {
             os.write(reqBody.getBytes());
           }
        } catch (IOException ioe) {
          // Rethrown as a plain IOException so the outer handler shows Connection error.
          throw new IOException("Connection error.");         
        } finally {
          try {
            if (os != null) {
              os.close();
            }
          } catch (IOException ioe) {
          } finally {
            os = null;
          }
        }
        if(thread!=worker) return;
        // pull response
        if (http.getResponseCode() == HttpConnection.HTTP_OK) {
          statusTitle = "Retrieving data...";
          repaint();
          is = ((InputConnection)http).openInputStream();
          if(thread!=worker) return;
          if (is != null) {
               try {
                 StringBuffer sb = new StringBuffer();
                 int ch;

                 // Each byte becomes one char, so the reply is read as single-byte text.
                 while ((ch = is.read()) != -1) {
                   sb.append((char) ch);
                 }

                 if(requestType==3) rank = 0;
                 String result =sb.toString();
                 try{
                   //response is "code|detail"
                   int indexOfSep = result.indexOf('|');
                   if(indexOfSep!=-1){
                     result = sb.toString().substring(0,indexOfSep);
                     statusDetail = sb.toString().substring(indexOfSep+1);
                   }
                 }catch(Exception e){
                     System.out.println("Data passing error!!!");
                 }

                 // A reply that is not a number throws here and ends in "Failed to retrive data.".
                 int rank = Integer.parseInt(result);

                 // Code 0 means the request was rejected: the stored phone number and password are
                 // cleared.
                 if(rank==0){
                      saveStore.phoneNumber = "";
                      saveStore.password = "";
                      if(requestType == 1){
                        statusTitle = "Invalid phone number";
                      }else{
                        statusTitle = "Authentication Failed";
                      }
                      try{
                        statusDetail = midlet.getAppProperty("email");
                      }catch(Exception e2){}
                      requestFailed = true;
                  }else if(rank>100){
                      statusTitle="Your Ranking:";
                      statusLine="over 100";
                  }else {
                     if(requestType==1) {
                       statusTitle = "Successfully send";
                       statusDetail = "You will receive a password via SMS shortly.  Once you  get your password, try uploading your score again.";
                     } else if(requestType==2){
                       statusTitle = "Successfully verified";
                       statusLine = "Please wait...";
                       // On verification the reply detail becomes the stored player name, which
                       // the chained score submission sends.
                       saveStore.playerName = statusDetail;
                     }else if(requestType==3){
                       statusTitle = "Your Ranking:";
                       statusLine = result.toString();
                     }
                  }

                    // The flag saved is 1 only for a score submission that came back with a
                    // nonzero code.
                    saveStore.save(score,bestScore,lastScore,lives,day,(requestType==3&&rank!=0?1:0),saveStore.playerName,saveStore.phoneNumber); //save score
                 
              } catch (Exception e) {
                statusTitle = "Failed to retrive data.";
                try{
                  statusDetail = midlet.getAppProperty("email");
                }catch(Exception e2){}
                requestFailed = true;
              }
              
            repaint();



          } else {
            statusTitle = "Connection error.";
            try{
              statusDetail = midlet.getAppProperty("email");
            }catch(Exception e2){}
            requestFailed = true;
          }
        } else {
          statusTitle = "Connection error.";
          try{
            statusDetail = midlet.getAppProperty("email");
          }catch(Exception e2){}
          requestFailed = true;
        }
      } catch (IOException ioe) {
        statusTitle = "Connection error.";
         try{
              statusDetail = midlet.getAppProperty("email");
         }catch(Exception e2){}
        requestFailed = true;
      } catch (Exception e2){
        statusTitle = "Connection error.";
        try{
          statusDetail = midlet.getAppProperty("email");
        }catch(Exception e3){}
        requestFailed = true;
      } finally {
        try {
          if (http != null) {
            http.close();
          }
          if (is != null) {
            is.close();
          }
          if (os != null) {
            os.close();
          }
        } catch (Exception e) {
        }
      }
      repaint();

   } 

    if(thread!=worker) return;

    // Failed phone or verification requests clear and save the credentials, so the next attempt
    // asks for a phone number again; failed score submissions keep them.
    if (requestFailed&&requestType<3) {
      saveStore.phoneNumber="";
      saveStore.password="";
      saveStore.save(score,bestScore,lastScore,lives,day,0,saveStore.playerName,saveStore.phoneNumber); //save score
    }
  // pause
       int time = 3000;
       if(requestType==1&&requestFailed)
         time=10000;
       else if(requestType==2){
         if(requestFailed)
          time = 5000;
         else
          time =0;
       }
         try{
           Thread.currentThread().sleep(time);
         }catch(Exception e){}
       
        if(thread!=worker) return;
        //after a successful verification, submit the score
        if(requestType==2&&!requestFailed){
                 requestType = 3;
                 worker =null;
                 worker = new Thread(this);
                 worker.start();
        }else{

           changeScreen(50);
        }
        System.gc();
  }
}
