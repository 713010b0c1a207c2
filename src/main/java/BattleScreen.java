/*
 * Runs a minigame in which a marker (the shadow sprite at posX/posY) slides in to the screen
 * centre. A fixed cycle of five commands then repeats: three ring patterns struck with direction
 * keys, one timed shot, and one swing in which the player sprite is launched and must be caught
 * with a key press. Each frame, update steps three machines in a fixed order: state moves the
 * marker and reacts to keys, phase moves the player sprite (camX/camY), and subState/mode set up
 * and run the current command. Hits grow a gradient bar that paint draws. Play stops when the bar
 * is full at a command change, when the player falls below the play area, or when time runs out,
 * and computeScore then turns misses, bar shortfall and falls into a result.
 */
import javax.microedition.lcdui.Graphics;

/**
 * initialize must run before paint or update, since both use the sprites and the HUD effect it
 * creates; release drops them again.
 */
public final class BattleScreen extends GameBase {
   private Sprite bgSprite;
   private Sprite fxSprite;
   private Sprite playerSprite;
   private Sprite shadowSprite;
   private Sprite gunSprite;
   /**
    * Counts only frames in which the game logic runs; phase 3 takes it modulo 4 to cycle four
    * wobble frames.
    */
   private int frameCount;
   // 0 while playing, 1 once the bar has filled, 2 after falling off the screen
   private int pauseTimer;
   // positions and speeds are fixed-point values with 10 fractional bits
   private int posX;
   private int posY;
   private int scrollSpeed;
   /**
    * Marker machine: 0 slide-in, 1 idle, 2-4 replaying a ring pattern, 5-9 the timed shot, 10-17
    * the swing; 18 is set by a late shot and has no case, so the marker stays put.
    */
   private int state;
   private int stateTimer;
   /**
    * True while the marker travels to, or pauses at, a slot for a struck step; paint hides the
    * shadow during that pause (state 4).
    */
   private boolean hitFlag;
   private int baseX;
   private boolean flashRed;
   private static int[] tmpPos = new int[2];
   /**
    * Screen centre in whole pixels; between steps the marker rests at (centerX, 140).
    */
   private final int centerX = GameUtil.screenWidth / 2;
   /**
    * Player sprite position in the same fixed-point units; phases 0, 2 and 5 copy it from
    * posX/posY, while phases 3 and 6 move it on its own.
    */
   private int camX;
   private int camY;
   private int velY;
   private int accel;
   private int maxVel;
   private int targetY;
   private int bounceCount;
   private boolean falling;
   private boolean moving;
   private int pauseFrames;
   /**
    * Player machine, separate from state: 0 follow during the slide-in, 1 intro animation, 2
    * follow, 3 launched flight, 4 frozen, 5 follow, 6 fall off screen.
    */
   private int phase;
   private int bodyWidth;
   private int bodyHeight;
   private int leftLimit;
   private int rightLimit;
   private int topLimit;
   private int ceilY;
   private int bottomLimit;
   private int hudId;
   /**
    * 0 means the command at cmdIndex still needs setting up, 1 that it is running; advanceCommand
    * puts it back to 0.
    */
   private int subState;
   /**
    * Starts at -1 so the first advanceCommand selects command 0; it then cycles 0 to 4.
    */
   private int cmdIndex;
   /**
    * Kind of the running command: 0 ring targets, 1 timed shot, 2 swing. It also picks the bar
    * step in growBar and what paint draws.
    */
   private int mode;
   private int scrollStep;
   private int stepIndex;
   private int stepCount;
   private int spawnIndex;
   private int cooldown;
   private int topEdge;
   private int slot0X;
   private int slot0Y;
   private int slot2X;
   private int slot2Y;
   private int slot3X;
   private int slot3Y;
   private int slot4X;
   private int slot4Y;
   private int lastX;
   private int lastY;
   private int waitTimer;
   private int timer;
   private int baseTime;
   /**
    * Shot timer marks: when the timer reaches threshold the shot window closes, and a press once
    * the timer is below timeoutLimit sends the player off screen.
    */
   private int threshold = -1;
   private int timeoutLimit = -10;
   private int angleIndex;
   private int startX;
   private int startY;
   private int waitDuration;
   /**
    * Frames the player has after landing from the swing to press key 16 before checkSpawnTimeout
    * lets it fall.
    */
   private int reloadFrames;
   /**
    * Bar length in pixels. barValue holds the filled length in fixed point and is capped at barMax
    * << 10.
    */
   private int barMax;
   private int barHeight;
   private int barValue;
   private boolean barFull;
   /**
    * The bar starts at the from colour on its left; paint keeps red at fromR for every column and
    * shifts only blue and then green.
    */
   private int fromR = 33;
   private int fromG = 255;
   private int fromB = 33;
   private int toR = 33;
   private int toG = 33;
   private int toB = 255;
   /**
    * Bar increments per growBar call; initialize sets them to one half, one and one and a quarter
    * hundredths of the full bar.
    */
   private int stepSlow;
   private int stepMid;
   private int stepFast;
   /**
    * Frames the bar HUD item stays visible after the last growth; update hides it once this drops
    * below zero.
    */
   private int flashTimer;
   /**
    * Each miss or early press takes one point off computeScore.
    */
   private int missCount;
   private Effect hud;
   /**
    * Slots of the current ring pattern in spawn order; the slot numbers used are 0, 2, 3 and 4,
    * and no pattern uses 1.
    */
   private int[] pattern;
   /**
    * Pattern sets for commands 0, 1 and 2; the third entry of patternsA has only three steps.
    */
   private final int[][] patternsA = new int[][]{{0, 2, 3, 4}, {4, 3, 0, 2}, {2, 3, 4}};
   private final int[][] patternsB = new int[][]{{0, 0, 4, 4}, {2, 2, 3, 3}, {3, 3, 4, 4}};
   private final int[][] patternsC = new int[][]{{0, 4, 0, 4}, {2, 3, 2, 3}};
   /**
    * Per pattern step: 0 unresolved, 1 struck (set by markSlotDone with the target's order), 2
    * missed. The replay in state 2 reads it one step at a time.
    */
   private int[] hitTable = new int[20];
   /**
    * Ring target rows: [0] is -1 when the row is free and 1 when live, [1] is the ring radius
    * counting down from 50, [2] the slot, [3] the step index in the pattern.
    */
   private int[][] targets = new int[20][4];
   /**
    * Points on a circle of radius 30 around (startX, startY), visited one per frame by state 12;
    * reaching the 270 entry launches the player.
    */
   private final int[] angles = new int[]{180, 170, 160, 60, 300, 270, 180};
   private boolean shooting;
   /**
    * Set by startCelebration; in mode 2 paint shows the effect at lastX/lastY only while this
    * holds.
    */
   private boolean waiting;
   /**
    * True from the start of the swing command until the player lands; while it holds,
    * checkSpawnTimeout does not count down.
    */
   private boolean spawning;
   private boolean spawnDone;
   private boolean roundStarted;
   private boolean active;

   /**
    * Loads all sprites from image 56 set 1, measures their bounds, applies the difficulty settings
    * and places the marker at the right screen edge; always returns false.
    */
   public final boolean initialize() {
      initScene(15);
      prepareRound();
      this.bgSprite = new Sprite();
      this.bgSprite.load(56, 1);
      this.bgSprite.setAnimation(0, 0, false);
      this.bgSprite.setPosition(0, 0);
      this.fxSprite = new Sprite();
      this.fxSprite.load(56, 1);
      this.fxSprite.setAnimation(6, 0, false);
      this.fxSprite.computeBounds();
      // Each measurement reads Sprite.bounds right after init(), so it must follow the
      // setFrame/init of the sprite it measures; reordering these calls mixes up the bounds.
      this.topEdge = Sprite.bounds[3] - Sprite.bounds[1] + 1;
      this.playerSprite = new Sprite();
      this.playerSprite.load(56, 1);
      this.playerSprite.setAnimation(2, 0, true);
      this.playerSprite.computeBounds();
      this.bodyWidth = Sprite.bounds[2] - Sprite.bounds[0] + 1;
      this.bodyHeight = Sprite.bounds[3] - Sprite.bounds[1] + 1;
      this.topLimit = Sprite.bounds[1];
      this.bottomLimit = Sprite.bounds[3];
      this.leftLimit = Sprite.bounds[0];
      this.rightLimit = Sprite.bounds[2];
      this.playerSprite.setAnimation(1, 0, true);
      this.playerSprite.computeBounds();
      this.ceilY = Sprite.bounds[1];
      this.playerSprite.setAnimation(1, 0, false);
      this.shadowSprite = new Sprite();
      this.shadowSprite.load(56, 1);
      this.shadowSprite.setAnimation(5, 0, false);
      this.shadowSprite.computeBounds();
      this.baseX = Sprite.bounds[0];
      this.gunSprite = new Sprite();
      this.gunSprite.load(56, 1);
      this.gunSprite.setAnimation(18, 0, false);
      this.gunSprite.setPosition(12, 20);
      this.gunSprite.computeBounds();
      // Bar size comes from the frame graphic, leaving 8 pixels of its width and 3 of its height
      // for the border.
      this.barMax = Sprite.bounds[2] - Sprite.bounds[0] - 8;
      this.barHeight = Sprite.bounds[3] - Sprite.bounds[1] - 3;
      // Difficulty sets ring shrink speed (scrollStep), shot timer, swing wait and landing window.
      // barStep is one hundredth of the full bar in fixed point: with barMax 100, (100 << 10) /
      // 100 = 1024, so stepSlow is 512, stepMid 1024 and stepFast 1280. Any other difficulty value
      // leaves all of these at zero.
      switch(getDifficulty()) {
      case 1:
      case 2:
         this.scrollStep = 1;
         this.baseTime = 50;
         this.waitDuration = 30;
         this.reloadFrames = 20;
         int barStep = (this.barMax << 10) / 100;
         this.stepSlow = barStep / 2;
         this.stepMid = barStep;
         this.stepFast = barStep + (barStep >> 2);
         break;
      case 3:
      case 4:
         this.scrollStep = 2;
         this.baseTime = 40;
         this.waitDuration = 30;
         this.reloadFrames = 15;
         barStep = (this.barMax << 10) / 100;
         this.stepSlow = barStep / 2;
         this.stepMid = barStep;
         this.stepFast = barStep + (barStep >> 2);
         break;
      case 5:
         this.scrollStep = 3;
         this.baseTime = 40;
         this.waitDuration = 20;
         this.reloadFrames = 10;
         barStep = (this.barMax << 10) / 100;
         this.stepSlow = barStep / 2;
         this.stepMid = barStep;
         this.stepFast = barStep + (barStep >> 2);
      }

      GameUtil.initPopups(15);
      GameUtil.initEffects(15);
      this.hud = new Effect(56, 1, 20, 4, 2);
      // The HUD item sits at the bar's left end, vertically centred on y 20 like the columns paint
      // draws; growBar later sets its width.
      this.hudId = this.hud.addItem(12, 20 - this.barHeight / 2, 1, this.barHeight, 5, 0, 0, false);
      this.hud.hide(this.hudId);
      // The subtraction binds before the shift, so this is (screenWidth - baseX) in fixed point:
      // the shadow's left bound offset is placed at the right edge. posY is 140 pixels (140 *
      // 1024) and scrollSpeed is 30 pixels per frame.
      this.posX = GameUtil.screenWidth - this.baseX << 10;
      this.posY = 143360;
      this.scrollSpeed = 30720;
      this.state = 0;
      this.hitFlag = false;
      this.flashRed = false;
      // The player starts on the marker; phase 0 keeps it there until the slide-in ends.
      this.camX = this.posX;
      this.camY = this.posY;
      this.phase = this.state;
      this.active = false;
      this.cmdIndex = -1;
      this.subState = 0;
      this.barValue = 0;
      this.barFull = false;
      this.flashTimer = 0;
      this.pauseTimer = 0;
      return false;
   }

   /**
    * Draws, in order: the background or a full flash, the player, the marker, the running
    * command's graphics, the bar, then popups, HUD and effects.
    */
   public final void paint(Graphics g) {
      // A red flash lasts one frame, and pauseFrames is not counted down on that frame.
      if (this.flashRed) {
         g.setColor(255, 0, 0);
         g.fillRect(0, 0, GameUtil.screenWidth, 224);
         this.flashRed = false;
      } else if (--this.pauseFrames >= 0) {
         g.setColor(255, 255, 255);
         g.fillRect(0, 0, GameUtil.screenWidth, 224);
      } else {
         // Draw mode 2 applies only while the launched player is in phase 3's landing branch.
         if (this.phase == 3 && this.moving) {
            this.bgSprite.drawMode = 2;
         } else {
            this.bgSprite.drawMode = 1;
         }

         this.bgSprite.draw(g);
      }

      this.playerSprite.setPosition(this.camX >> 10, this.camY >> 10);
      // The player is clipped to the 224-pixel play area, so a falling sprite is cut off at y 224;
      // the full-screen clip is restored right after.
      g.setClip(0, 0, GameUtil.screenWidth, 224);
      this.playerSprite.draw(g);
      g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
      // The marker is hidden while a struck step pauses at its slot (state 4 with hitFlag) and
      // during the shot's firing pause (state 7).
      if (state != 4 || !this.hitFlag) {
         if (this.state != 7) {
            this.shadowSprite.setPosition(this.posX >> 10, this.posY >> 10);
            this.shadowSprite.draw(g);
         }
      }

      // Command graphics stay up during play, and after the round stops only until the result is
      // set.
      if (pauseTimer == 0 || !isResultSet()) {
         switch(subState) {
         case 1:
            switch(this.mode) {
            case 0:
               int frame0 = 0;
               int frame2 = 0;
               int frame3 = 0;
               int frame4 = 0;
               int show4 = 0;
               int show0 = 0;
               int show2 = 0;
               int show3 = 0;
               int ringX = 0;
               int ringY = 0;

               // Each live target draws a ring three pixels thick (radii r, r-1, r-2) centred 2
               // pixels up and left of its slot. The colour bands match the scoring in update:
               // above 45 an early press, 41 to 45 neutral, 40 or less good.
               for(int i = 0; i < this.targets.length; ++i) {
                  if (this.targets[i][0] != -1) {
                     switch(this.targets[i][2]) {
                     case 0:
                        frame0 = 8;
                        show0 = 1;
                        ringX = this.slot0X - 2;
                        ringY = this.slot0Y - 2;
                        break;
                     case 2:
                        frame2 = 11;
                        show2 = 1;
                        ringX = this.slot2X - 2;
                        ringY = this.slot2Y - 2;
                        break;
                     case 3:
                        frame3 = 13;
                        show3 = 1;
                        ringX = this.slot3X - 2;
                        ringY = this.slot3Y - 2;
                        break;
                     case 4:
                        frame4 = 15;
                        show4 = 1;
                        ringX = this.slot4X - 2;
                        ringY = this.slot4Y - 2;
                     }

                     int color;
                     if (this.targets[i][1] > 45) {
                        color = 16711680;
                     } else if (this.targets[i][1] > 40) {
                        color = 16776960;
                     } else {
                        color = 65280;
                     }

                     GameUtil.drawArc(g, ringX, ringY, this.targets[i][1], color, 0, 360);
                     GameUtil.drawArc(g, ringX, ringY, this.targets[i][1] - 1, color, 0, 360);
                     GameUtil.drawArc(g, ringX, ringY, this.targets[i][1] - 2, color, 0, 360);
                  }
               }

               // Slot icons are drawn once per slot after all rings, so several targets on one
               // slot share a single icon on top of their rings.
               if (show0 != 0) {
                  this.fxSprite.setAnimation(frame0, 0, false);
                  this.fxSprite.setPosition(this.slot0X, this.slot0Y);
                  this.fxSprite.draw(g);
               }

               if (show2 != 0) {
                  this.fxSprite.setAnimation(frame2, 0, false);
                  this.fxSprite.setPosition(this.slot2X, this.slot2Y);
                  this.fxSprite.draw(g);
               }

               if (show3 != 0) {
                  this.fxSprite.setAnimation(frame3, 0, false);
                  this.fxSprite.setPosition(this.slot3X, this.slot3Y);
                  this.fxSprite.draw(g);
               }

               if (show4 != 0) {
                  this.fxSprite.setAnimation(frame4, 0, false);
                  this.fxSprite.setPosition(this.slot4X, this.slot4Y);
                  this.fxSprite.draw(g);
               }
               break;
            case 1:
               // The shot marker shows beside slot 0 until the timer drops below zero.
               if (this.shooting && this.timer >= 0) {
                  this.fxSprite.setPosition(this.slot0X + 50, this.slot0Y);
                  this.fxSprite.draw(g);
               }
               break;
            case 2:
               if (this.waiting) {
                  this.fxSprite.setPosition(this.lastX + 50, this.lastY);
                  this.fxSprite.draw(g);
               }
            }
         }
      }

      try {
         // The bar is drawn as one-pixel columns. colorRange totals the channel differences, 0 +
         // 222 + 222 = 444 with the defaults, and colorStep spreads it over the width. At width 10
         // colorStep is 44; column 6 gets blue 33 + 264 = 297, so blue caps at 255 and green drops
         // by 42 to 213.
         int barWidth = this.barValue >> 10;
         int colorRange = Math.abs(this.fromR - this.toR) + Math.abs(this.fromG - this.toG) + Math.abs(this.fromB - this.toB);
         int colorStep;
         if (barWidth != 0) {
            colorStep = colorRange / barWidth;
         } else {
            colorStep = 0;
         }

         // blue rises first; once it overflows, the excess is taken from green
         for(int i = 0; i < barWidth; ++i) {
            int red = this.fromR;
            int green = this.fromG;
            int overflow = 0;
            int blue = this.fromB + colorStep * i;
            if (blue > 255) {
               overflow = blue - 255;
               blue = 255;
            }

            if (overflow > 0) {
               green -= overflow;
            }

            g.setColor(red, green, blue);
            g.fillRect(i + 12, 20 - this.barHeight / 2, 1, this.barHeight);
         }

         // The frame graphic is drawn over the columns. An exception anywhere in this block skips
         // the rest of the bar, but not the popups and HUD drawn after it.
         this.gunSprite.draw(g);
      } catch (Exception e) {
      }

      GameUtil.drawPopups(g);
      this.hud.draw(g);
      GameUtil.drawEffects(g);
      drawHud(g);
   }

   /**
    * Advances one frame. While the game runs, time is not up and pauseTimer is not positive, it
    * steps state, then phase, then the active command, and returns 101. Otherwise it sets the
    * result once from computeScore and leaves through nextScene when the result is ready and key
    * 16 is pressed, or when the result times out.
    */
   public final int update(int delta) {
      updateTimer(delta);
      GameUtil.updatePopups();
      this.hud.update(delta);
      GameUtil.updateEffects(delta);
      if (isRunning()) {
         if (!isTimeUp()) {
            // Any positive pauseTimer (bar full or a fall) stops the game logic and falls through
            // to the result code below.
            if (pauseTimer <= 0) {
               ++frameCount;
               switch(state) {
               case 0:
                  // For example, a screen 240 wide gives centerX 120: the marker moves 30 pixels a
                  // frame and snaps to 120 on the frame it reaches or passes it.
                  this.posX -= this.scrollSpeed;
                  if (this.posX >> 10 <= this.centerX) {
                     this.posX = this.centerX << 10;
                     this.state = 1;
                  }
                  break;
               // Replays the pattern one step at a time. A struck step sends the marker to its
               // slot. An unresolved step restarts the path to the centre every frame and stays in
               // state 2 until it is struck or missed. At stepIndex == stepCount one last trip to
               // the centre runs, and the next visit, with stepIndex past stepCount, starts the
               // next command.
               case 2:
                  if (this.stepIndex > this.stepCount) {
                     this.advanceCommand();
                     this.state = 1;
                     break;
                  }

                  if (this.stepIndex < this.stepCount && this.hitTable[this.stepIndex] == 1) {
                     switch(this.pattern[this.stepIndex]) {
                     case 0:
                        GameUtil.startPath(this.posX >> 10, this.posY >> 10, this.slot0X, this.slot0Y, 30);
                        break;
                     case 2:
                        GameUtil.startPath(this.posX >> 10, this.posY >> 10, this.slot2X, this.slot2Y, 30);
                        break;
                     case 3:
                        GameUtil.startPath(this.posX >> 10, this.posY >> 10, this.slot3X, this.slot3Y, 30);
                        break;
                     case 4:
                        GameUtil.startPath(this.posX >> 10, this.posY >> 10, this.slot4X, this.slot4Y, 30);
                     }

                     this.hitFlag = true;
                     this.state = 3;
                  } else {
                     GameUtil.startPath(this.posX >> 10, this.posY >> 10, this.centerX, 140, 30);
                     this.hitFlag = false;
                     if (this.stepIndex == this.stepCount) {
                        this.state = 3;
                     }
                  }

                  // This check runs after the branch above, so a missed step replaces the
                  // restarted centre path with the same target and moves on to state 3.
                  if (this.hitTable[this.stepIndex] == 2) {
                     GameUtil.startPath(this.posX >> 10, this.posY >> 10, this.centerX, 140, 30);
                     this.hitFlag = false;
                     this.state = 3;
                  }
                  break;
               case 3:
                  // stepPath writes the next point into tmpPos and returns true on the final one;
                  // the position is copied out on every frame, that one included.
                  if (GameUtil.stepPath(tmpPos)) {
                     this.state = 4;
                     this.stateTimer = 4;
                     if (this.hitFlag) {
                        // Slots 0 and 4 (above and below) use hit animation 3, and slots 2 and 3
                        // (left and right) use animation 4.
                        switch(this.pattern[this.stepIndex]) {
                        case 0:
                        case 4:
                           this.playerSprite.setAnimation(3, 0, true);
                           break;
                        case 2:
                        case 3:
                           this.playerSprite.setAnimation(4, 0, true);
                        }
                     }

                     ++this.stepIndex;
                  }

                  this.posX = tmpPos[0] << 10;
                  this.posY = tmpPos[1] << 10;
                  break;
               case 4:
                  // The pause lasts five frames (stateTimer 4 down to -1). After a struck step
                  // growBar runs on each of them, so each hit adds five bar steps.
                  this.playerSprite.update(delta);
                  if (this.hitTable[this.stepIndex - 1] == 1) {
                     this.growBar();
                  }

                  if (--this.stateTimer < 0) {
                     this.state = 2;
                     this.playerSprite.setAnimation(2, 0, false);
                     this.hitFlag = false;
                  }
                  break;
               case 5:
                  // Key 256 sends the marker to slot 0 to fire.
                  if (GameUtil.isKeyPressed(256)) {
                     GameUtil.clearKey(256);
                     GameUtil.startPath(this.posX >> 10, this.posY >> 10, this.slot0X, this.slot0Y, 30);
                     this.state = 6;
                  }
                  break;
               case 6:
                  if (GameUtil.stepPath(tmpPos)) {
                     this.stateTimer = 4;
                     this.state = 7;
                     this.playerSprite.setAnimation(3, 0, true);
                  }

                  this.posX = tmpPos[0] << 10;
                  this.posY = tmpPos[1] << 10;
                  break;
               case 7:
                  this.playerSprite.update(delta);
                  // Each press restarts the four-frame pause. The timer counts down in mode 1. A
                  // press while it is at or above threshold (-1) shows popup kind 2; from -2 to
                  // -10 it gives a hit effect and a red flash. Below -10 it moves the marker up 20
                  // pixels and the player down 20 into a fall (phase 6), and the marker freezes in
                  // state 18.
                  if (GameUtil.isKeyPressed(256)) {
                     this.stateTimer = 4;
                     GameUtil.clearKey(256);
                     if (this.timer < this.timeoutLimit) {
                        this.posY -= 20480;
                        this.state = 18;
                        this.camY += 20480;
                        this.velY = 10240;
                        this.accel = 2048;
                        this.playerSprite.setAnimation(2, 0, false);
                        this.phase = 6;
                     } else if (this.timer < this.threshold) {
                        GameUtil.spawnEffect((this.posX >> 10) + GameUtil.randomRange(-this.bodyWidth / 2, this.bodyWidth / 2),
                              (this.posY >> 10) + this.ceilY + GameUtil.randomRange(-5, 5), 56, 1, 19);
                        this.flashRed = true;
                     } else {
                        GameUtil.spawnPopup(this.slot0X + 50, this.slot0Y, 0, -15, 1, 2);
                     }
                  }

                  // The bar grows on every frame of state 7, whether a key is pressed or not.
                  this.growBar();
                  if (--this.stateTimer < 0) {
                     GameUtil.startPath(this.posX >> 10, this.posY >> 10, this.centerX, 140, 30);
                     this.state = 8;
                     this.playerSprite.setAnimation(2, 0, false);
                  }
                  break;
               case 8:
                  if (GameUtil.stepPath(tmpPos)) {
                     // Back at the centre, the shot repeats from state 5 until the timer has
                     // passed threshold; after that, state 9 ends the command.
                     if (this.timer < this.threshold) {
                        this.state = 9;
                     } else {
                        this.state = 5;
                     }
                  }

                  this.posX = tmpPos[0] << 10;
                  this.posY = tmpPos[1] << 10;
                  break;
               case 9:
                  // Waits for the current path to report its end before advancing; the path comes
                  // either from state 8 or from the shot timing out in mode 1.
                  if (GameUtil.stepPath(tmpPos)) {
                     this.advanceCommand();
                     this.state = 1;
                  }

                  this.posX = tmpPos[0] << 10;
                  this.posY = tmpPos[1] << 10;
                  break;
               case 10:
                  // Swing: key 16 within waitDuration frames starts it; otherwise the command
                  // counts as a miss and the next one begins.
                  if (GameUtil.isKeyPressed(16)) {
                     this.angleIndex = 0;
                     // angles[0] is 180, so the marker first travels to the point on the circle's
                     // left.
                     this.computeTargetPos(tmpPos, this.angles[this.angleIndex]);
                     GameUtil.startPath(this.posX >> 10, this.posY >> 10, tmpPos[0], tmpPos[1], 30);
                     GameUtil.clearKey(16);
                     this.state = 11;
                     this.waiting = false;
                  } else {
                     --this.timer;
                     if (this.timer < 0) {
                        this.state = 1;
                        GameUtil.spawnPopup(this.slot0X + 50, this.startY, 0, -15, 1, 0);
                        ++this.missCount;
                        this.advanceCommand();
                     }
                  }
                  break;
               case 11:
                  if (GameUtil.stepPath(tmpPos)) {
                     this.state = 12;
                  }

                  this.posX = tmpPos[0] << 10;
                  this.posY = tmpPos[1] << 10;
                  break;
               case 12:
                  this.computeTargetPos(tmpPos, this.angles[this.angleIndex]);
                  this.posX = tmpPos[0] << 10;
                  this.posY = tmpPos[1] << 10;
                  ++this.angleIndex;
                  if (this.angleIndex >= this.angles.length) {
                     this.state = 13;
                  } else if (this.angles[this.angleIndex] == 270) {
                     this.computeTargetPos(tmpPos, 0);
                     this.camX = tmpPos[0] << 10;
                     this.camY = tmpPos[1] << 10;
                     this.velY = -20480;
                     this.accel = 2048;
                     this.maxVel = 30720;
                     this.targetY = this.camY - 10240;
                     this.phase = 3;
                     this.bounceCount = 19;
                     this.falling = true;
                  }
                  break;
               case 13:
                  // The catch press counts only after landing (spawning false) and while the
                  // landing window in cooldown is still open.
                  if (!this.spawning && this.cooldown > 0 && GameUtil.isKeyPressed(16)) {
                     GameUtil.startPath(this.posX >> 10, this.posY >> 10, this.centerX, 140, 30);
                     this.phase = 4;
                     GameUtil.clearKey(16);
                     this.waiting = false;
                     this.pauseFrames = 2;
                     this.state = 14;
                  }
                  break;
               case 14:
                  if (GameUtil.stepPath(tmpPos)) {
                     this.phase = 5;
                     this.state = 15;
                     GameUtil.spawnPopup(this.slot0X + 50, this.startY, 0, -15, 1, 2);
                  }

                  this.posX = tmpPos[0] << 10;
                  this.posY = tmpPos[1] << 10;
                  break;
               case 15:
                  // Two frames of 2-pixel nudges to the right, then a snap back to centre, make a
                  // small shake before the next command.
                  this.posX += 2048;
                  this.state = 16;
                  break;
               case 16:
                  this.posX += 2048;
                  this.state = 17;
                  break;
               case 17:
                  // advanceCommand resets subState, so the command block below sets the next state
                  // in this same frame and state 17 runs only once.
                  this.posX = this.centerX << 10;
                  this.advanceCommand();
                  break;
               default:
                  break;
               }

               // phase runs after state, so the phases that follow the marker see the position
               // already updated this frame.
               switch(this.phase) {
               case 0:
                  this.camX = this.posX;
                  this.camY = this.posY;
                  if (this.state == 1) {
                     ++this.phase;
                  }
                  break;
               case 1:
                  // Phase 1 plays the intro animation once. Its end starts the first command and
                  // restarts the clock.
                  this.playerSprite.update(delta);
                  if (this.playerSprite.isAnimationDone()) {
                     this.playerSprite.setAnimation(2, 0, false);
                     ++this.phase;
                     this.advanceCommand();
                     restartClock();
                  }
                  break;
               case 2:
                  this.playerSprite.update(delta);
                  this.camX = this.posX;
                  this.camY = this.posY;
                  break;
               case 3:
                  // Landing branch, taken once the player is moving down again at or below
                  // targetY. On its first frame it ends spawning, opens the landing window
                  // (cooldown = reloadFrames), starts the celebration and flashes white. Movement
                  // here is divided by 100, so the player barely drifts. checkSpawnTimeout runs
                  // last, and only when the two other tests hold.
                  if (this.velY > 0 && this.targetY <= this.camY && !this.checkSpawnTimeout()) {
                     if (this.playerSprite.animation != 2 || this.playerSprite.frameIndex != 0) {
                        this.playerSprite.setAnimation(2, 0, false);
                     }

                     this.camY += this.velY / 100;
                     this.velY += this.accel / 100;
                     if (this.velY > this.maxVel) {
                        this.velY = this.maxVel;
                     }

                     this.moving = true;
                     if (this.spawning) {
                        this.cooldown = this.reloadFrames;
                        this.spawning = false;
                        this.startCelebration();
                        this.pauseFrames = 2;
                     }
                  } else {
                     // Flight branch. Tracing the launch: velY goes -20, -18 and so on, reaching 0
                     // after 10 frames and lifting the player 110 pixels. The first positive speed
                     // is then held while bounceCount counts down 19 frames of hover, during which
                     // the bar grows and the sprite wobbles through four frames. After that the
                     // player falls with doubled gravity (4 per frame, capped at 30).
                     if (this.checkSpawnTimeout() || this.bounceCount <= 0) {
                        if (this.playerSprite.animation != 2 || this.playerSprite.frameIndex != 0) {
                           this.playerSprite.setAnimation(2, 0, false);
                        }
                     } else {
                        this.growBar();
                        switch(this.frameCount % 4) {
                        case 0:
                           this.playerSprite.setAnimation(2, 0, false);
                           break;
                        case 1:
                           this.playerSprite.setAnimation(2, 4, false);
                           break;
                        case 2:
                           this.playerSprite.setAnimation(2, 1, false);
                           break;
                        case 3:
                           this.playerSprite.setAnimation(2, 7, false);
                        }
                     }

                     if (this.velY > 0 && this.bounceCount > 0) {
                        --this.bounceCount;
                     } else {
                        this.camY += this.velY;
                        if (this.bounceCount > 0) {
                           this.velY += this.accel;
                        } else {
                           this.velY += this.accel << 1;
                        }

                        if (this.velY > this.maxVel) {
                           this.velY = this.maxVel;
                        }
                     }

                     // The snap to targetY happens only once, because falling is cleared, and it
                     // hands over to the landing branch; after a missed catch nothing stops the
                     // fall.
                     if (this.falling && this.targetY <= this.camY) {
                        this.camY = this.targetY;
                        this.falling = false;
                     }

                     this.moving = false;
                  }

                  // Falling more than bodyHeight below the 224-pixel play area ends the game with
                  // pauseTimer 2, which costs 25 points in computeScore.
                  if ((this.camY >> 10) - this.bodyHeight > 224) {
                     this.pauseTimer = 2;
                  }
                  break;
               case 4:
               default:
                  break;
               case 5:
                  this.camX = this.posX;
                  this.camY = this.posY;
                  break;
               case 6:
                  // Fall after a late shot: plain gravity until the player leaves the play area.
                  this.camY += this.velY;
                  this.velY += this.accel;
                  if ((this.camY >> 10) - this.bodyHeight > 224) {
                     this.pauseTimer = 2;
                  }
               }

               // Runs only after the first advanceCommand, which happens when the intro in phase 1
               // ends.
               if (this.active) {
                  switch(this.subState) {
                  case 0:
                     // Commands 0 to 2 are ring patterns. Command 3 is the timed shot, starting at
                     // state 5 with timer baseTime. Command 4 is the swing around a circle centred
                     // 30 pixels left of centre at y 140, waiting waitDuration frames for key 16.
                     // updateSlots fixes the slot positions around the player's spot at setup.
                     switch(this.cmdIndex) {
                     case 0:
                        this.loadPattern(this.cmdIndex);
                        break;
                     case 1:
                        this.loadPattern(this.cmdIndex);
                        break;
                     case 2:
                        this.loadPattern(this.cmdIndex);
                        break;
                     case 3:
                        this.fxSprite.setAnimation(10, 0, true);
                        this.updateSlots();
                        this.timer = this.baseTime;
                        this.shooting = true;
                        this.state = 5;
                        this.mode = 1;
                        break;
                     case 4:
                        this.fxSprite.setAnimation(6, 0, true);
                        this.updateSlots();
                        this.startCelebration();
                        this.state = 10;
                        this.startX = this.centerX - 30;
                        this.startY = 140;
                        this.angleIndex = 0;
                        this.spawning = true;
                        this.timer = this.waitDuration;
                        this.mode = 2;
                     }

                     this.subState = 1;
                     break;
                  case 1:
                     switch(this.mode) {
                     case 0:
                        // Only the patternsC command spawns on a timer, every 9 frames (cooldown 8
                        // counted down past zero). The other commands spawn the next target 11
                        // frames after a press through waitTimer, or at once after a miss.
                        if (--this.cooldown < 0 && !this.spawnDone && this.cmdIndex == 2) {
                           this.cooldown = 8;
                           this.spawnTarget();
                        }

                        // the closest (smallest ring) target of each slot
                        int nearest0 = -1;
                        int nearest2 = -1;
                        int nearest3 = -1;
                        int nearest4 = -1;

                        // Each live ring shrinks by scrollStep per frame and is missed when its
                        // radius drops below topEdge - 2 * scrollStep. For example, with topEdge
                        // 20 and scrollStep 1, a ring spawned at 50 is missed on frame 33, at
                        // radius 17.
                        for(int i = 0; i < this.targets.length; ++i) {
                           if (this.targets[i][0] != -1) {
                              this.targets[i][1] -= this.scrollStep;
                              if (this.targets[i][1] < this.topEdge - (this.scrollStep << 1)) {
                                 this.targets[i][0] = -1;
                                 int slot = this.targets[i][2];
                                 int popupX = 0;
                                 int popupY = 0;
                                 switch(slot) {
                                 case 0:
                                    popupX = this.slot0X - 2;
                                    popupY = this.slot0Y - 2;
                                    break;
                                 case 2:
                                    popupX = this.slot2X - 2;
                                    popupY = this.slot2Y - 2;
                                    break;
                                 case 3:
                                    popupX = this.slot3X - 2;
                                    popupY = this.slot3Y - 2;
                                    break;
                                 case 4:
                                    popupX = this.slot4X - 2;
                                    popupY = this.slot4Y - 2;
                                 }

                                 // A miss shows popup kind 0, starts the replay if none has
                                 // started, and marks hitTable at the current replay step
                                 // stepIndex.
                                 GameUtil.spawnPopup(popupX, popupY, 0, -15, 1, 0);
                                 ++this.missCount;
                                 this.updateSlotsFlag();
                                 if (this.cmdIndex == 2) {
                                    this.hitTable[this.stepIndex] = 2;
                                 } else {
                                    this.spawnTarget();
                                    this.hitTable[this.stepIndex] = 2;
                                 }
                              } else {
                                 // Among the live rings of each slot, the one with the smallest
                                 // radius is the one a key press takes.
                                 switch(this.targets[i][2]) {
                                 case 0:
                                    if (nearest0 == -1) {
                                       nearest0 = i;
                                    } else if (this.targets[i][1] < this.targets[nearest0][1]) {
                                       nearest0 = i;
                                    }
                                    break;
                                 case 1:
                                 default:
                                    break;
                                 case 2:
                                    if (nearest2 == -1) {
                                       nearest2 = i;
                                    } else if (this.targets[i][1] < this.targets[nearest2][1]) {
                                       nearest2 = i;
                                    }
                                    break;
                                 case 3:
                                    if (nearest3 == -1) {
                                       nearest3 = i;
                                    } else if (this.targets[i][1] < this.targets[nearest3][1]) {
                                       nearest3 = i;
                                    }
                                    break;
                                 case 4:
                                    if (nearest4 == -1) {
                                       nearest4 = i;
                                    } else if (this.targets[i][1] < this.targets[nearest4][1]) {
                                       nearest4 = i;
                                    }
                                 }
                              }
                           }
                        }

                        // Keys map to slots: 256 to slot 0 (above), 128 to slot 4 (below), 64 to
                        // slot 2 (left), 32 to slot 3 (right). A press takes the nearest ring:
                        // above 45 counts as early, 40 or less as good, and 41 to 45 shows no
                        // popup. In each case the step is marked struck and the next spawn follows
                        // 10 frames later. A press on a slot with no ring is only cleared.
                        if (GameUtil.isKeyPressed(256)) {
                           if (nearest0 != -1) {
                              this.targets[nearest0][0] = -1;
                              if (this.targets[nearest0][1] > 45) {
                                 this.playBadEffect(0);
                              } else if (this.targets[nearest0][1] <= 40) {
                                 this.playGoodEffect(0);
                              }

                              this.markSlotDone(this.targets[nearest0][3]);
                              this.waitTimer = 10;
                           }

                           GameUtil.clearKey(256);
                        }

                        if (GameUtil.isKeyPressed(128)) {
                           if (nearest4 != -1) {
                              this.targets[nearest4][0] = -1;
                              if (this.targets[nearest4][1] > 45) {
                                 this.playBadEffect(4);
                              } else if (this.targets[nearest4][1] <= 40) {
                                 this.playGoodEffect(4);
                              }

                              this.markSlotDone(this.targets[nearest4][3]);
                              this.waitTimer = 10;
                           }

                           GameUtil.clearKey(128);
                        }

                        if (GameUtil.isKeyPressed(64)) {
                           if (nearest2 != -1) {
                              this.targets[nearest2][0] = -1;
                              if (this.targets[nearest2][1] > 45) {
                                 this.playBadEffect(2);
                              } else if (this.targets[nearest2][1] <= 40) {
                                 this.playGoodEffect(2);
                              }

                              this.markSlotDone(this.targets[nearest2][3]);
                              this.waitTimer = 10;
                           }

                           GameUtil.clearKey(64);
                        }

                        if (GameUtil.isKeyPressed(32)) {
                           if (nearest3 != -1) {
                              this.targets[nearest3][0] = -1;
                              if (this.targets[nearest3][1] > 45) {
                                 this.playBadEffect(3);
                              } else if (this.targets[nearest3][1] <= 40) {
                                 this.playGoodEffect(3);
                              }

                              this.markSlotDone(this.targets[nearest3][3]);
                              this.waitTimer = 10;
                           }

                           GameUtil.clearKey(32);
                        }

                        // waitTimer reaches -1 only from a press's 10, because spawnTarget sets it
                        // to -1000 so it cannot fire again before the next press.
                        if (--this.waitTimer == -1) {
                           this.spawnTarget();
                        }
                        break;
                     case 1:
                        // Timed shot: the timer falls from baseTime by one per frame. When it
                        // reaches threshold, a marker that is not firing at slot 0 (state 7)
                        // counts a miss and heads back to the centre in state 9; a marker that is
                        // firing only hides the shot marker.
                        this.fxSprite.update(delta);
                        --this.timer;
                        if (this.timer == this.threshold) {
                           if (this.state != 7) {
                              GameUtil.startPath(this.posX >> 10, this.posY >> 10, this.centerX, 140, 30);
                              this.playerSprite.setAnimation(2, 0, false);
                              this.state = 9;
                              GameUtil.spawnPopup(this.slot0X + 50, this.slot0Y, 0, -15, 1, 0);
                              ++this.missCount;
                           } else {
                              this.shooting = false;
                           }
                        }
                        break;
                     case 2:
                        this.fxSprite.update(delta);
                     }
                     break;
                  // subState 2 only returns to setup.
                  case 2:
                     this.subState = 0;
                  }
               }

               // flashTimer keeps falling while the bar is idle; once it is below zero, the HUD
               // item is hidden each frame until growBar shows it again.
               --this.flashTimer;
               if (this.flashTimer < 0) {
                  this.hud.hide(this.hudId);
               }

               return 101;
            }
         }

         // The result is computed once; computeScore runs again when the score is submitted.
         if (!isResultSet()) {
            setResult(computeRank(this.computeScore()));
         }

         if (isResultReady() && GameUtil.isKeyPressed(16) || isResultTimedOut()) {
            return nextScene(submitScore(this.computeScore(), true));
         }

         return 101;
      }

      return 101;
   }

   /**
    * Frees the images of set 56 (parts 1 and 2), the popups, effects, key state and HUD, and
    * clears the sprites, so paint and update must not run afterwards.
    */
   public final void release() {
      GameUtil.unloadImage(56, 1);
      GameUtil.unloadImage(56, 2);
      GameUtil.clearPopups();
      GameUtil.clearEffects();
      GameUtil.resetKeys();
      this.hud.release();
      this.bgSprite = null;
      this.fxSprite = null;
      this.playerSprite = null;
      this.shadowSprite = null;
      this.gunSprite = null;
   }

   /**
    * Keys are only queued here; update reads them with isKeyPressed and clears each one it
    * handles.
    */
   public final void handleKey(int key) {
      GameUtil.forwardKey(key);
   }

   /**
    * Marks the pattern step at index as struck and starts the replay if it has not started yet.
    */
   private void markSlotDone(int index) {
      this.hitTable[index] = 1;
      this.updateSlotsFlag();
   }

   /**
    * Starts the replay (state 2) on the first resolved step of a pattern, hit or miss; later calls
    * do nothing until loadPattern clears roundStarted.
    */
   private void updateSlotsFlag() {
      if (!this.roundStarted) {
         this.roundStarted = true;
         this.state = 2;
      }
   }

   /**
    * Moves to the next of the five commands, wrapping from 4 to 0. A full bar at this point stops
    * play with pauseTimer 1, so a full bar ends the round only between commands.
    */
   private void advanceCommand() {
      ++this.cmdIndex;
      if (this.cmdIndex > 4) {
         this.cmdIndex = 0;
      }

      if (this.barFull) {
         this.pauseTimer = 1;
      }

      this.active = true;
      this.subState = 0;
   }

   /**
    * Picks a random pattern for ring command index, resets the spawn and replay counters, clears
    * the hit table for the new steps and frees every target row. The first target spawns at once
    * except for command 2, which spawns on cooldown.
    */
   private void loadPattern(int index) {
      int choice = 0;
      switch(index) {
      case 0:
         choice = GameUtil.randomRange(0, this.patternsA.length);
         this.pattern = this.patternsA[choice];
         break;
      case 1:
         choice = GameUtil.randomRange(0, this.patternsB.length);
         this.pattern = this.patternsB[choice];
         break;
      case 2:
         choice = GameUtil.randomRange(0, this.patternsC.length);
         this.pattern = this.patternsC[choice];
      }

      this.cooldown = 4;
      this.spawnDone = false;
      this.spawnIndex = 0;
      this.updateSlots();
      this.stepIndex = 0;
      this.stepCount = this.pattern.length;

      for(int i = 0; i < this.stepCount; ++i) {
         this.hitTable[i] = 0;
      }

      this.roundStarted = false;

      for(int i = 0; i < this.targets.length; ++i) {
         this.targets[i][0] = -1;
      }

      this.state = 1;
      if (index != 2) {
         this.spawnTarget();
      }

      this.mode = 0;
   }

   /**
    * Places the four slots 30 pixels beyond the player's bounds on each side. For example, with
    * the player at (120, 140) and topLimit -20, slot 0 sits at (120, 90). lastX/lastY keep the
    * player's own point for the swing effect.
    */
   private void updateSlots() {
      this.slot0X = this.camX >> 10;
      this.slot0Y = (this.camY >> 10) + this.topLimit - 30;
      this.slot2X = (this.camX >> 10) + this.leftLimit - 30;
      this.slot2Y = this.camY >> 10;
      this.slot3X = (this.camX >> 10) + this.rightLimit + 30;
      this.slot3Y = this.camY >> 10;
      this.slot4X = this.camX >> 10;
      this.slot4Y = (this.camY >> 10) + this.bottomLimit + 30;
      this.lastX = this.camX >> 10;
      this.lastY = this.camY >> 10;
   }

   /**
    * Puts the next pattern step into the first free target row with radius 50 and its step order;
    * after the last step, spawnDone blocks further spawns until loadPattern.
    */
   private void spawnTarget() {
      if (!this.spawnDone) {
         int slot = this.pattern[this.spawnIndex];
         int order = this.spawnIndex;

         for(int i = 0; i < this.targets.length; ++i) {
            if (this.targets[i][0] == -1) {
               this.targets[i][0] = 1;
               this.targets[i][2] = slot;
               this.targets[i][1] = 50;
               this.targets[i][3] = order;
               break;
            }
         }

         ++this.spawnIndex;
         if (this.spawnIndex >= this.pattern.length) {
            this.spawnDone = true;
         }

         this.waitTimer = -1000;
      }
   }

   /**
    * Good press: popup kind 2 at the slot, offset by the same 2 pixels as the ring centre.
    */
   private void playGoodEffect(int kind) {
      int x = 0;
      int y = 0;
      switch(kind) {
      case 0:
         x = this.slot0X - 2;
         y = this.slot0Y - 2;
         break;
      case 2:
         x = this.slot2X - 2;
         y = this.slot2Y - 2;
         break;
      case 3:
         x = this.slot3X - 2;
         y = this.slot3Y - 2;
         break;
      case 4:
         x = this.slot4X - 2;
         y = this.slot4Y - 2;
      }

      GameUtil.spawnPopup(x, y, 0, -15, 1, 2);
   }

   /**
    * Early press: popup kind 1 at the slot, at the ring-centre offset.
    */
   private void playBadEffect(int kind) {
      int x = 0;
      int y = 0;
      switch(kind) {
      case 0:
         x = this.slot0X - 2;
         y = this.slot0Y - 2;
         break;
      case 2:
         x = this.slot2X - 2;
         y = this.slot2Y - 2;
         break;
      case 3:
         x = this.slot3X - 2;
         y = this.slot3Y - 2;
         break;
      case 4:
         x = this.slot4X - 2;
         y = this.slot4Y - 2;
      }

      GameUtil.spawnPopup(x, y, 0, -15, 1, 1);
      // A BAD (early) press also counts toward missCount, so every early press lowers
      // computeScore.
      ++this.missCount;
   }

   /**
    * Landing window countdown: while spawning is false, each call lowers cooldown, and once it is
    * below zero the call returns true, hides the celebration and sets pauseFrames to 2. After it
    * first returns true, phase 3 calls it twice per frame and it keeps setting pauseFrames to 2 on
    * every frame.
    */
   private boolean checkSpawnTimeout() {
      if (!this.spawning && --this.cooldown < 0) {
         this.waiting = false;
         this.pauseFrames = 2;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Point at angle on a circle of radius 30 around (startX, startY). The >> 10 removes the trig
    * scale, so if cos and sin return values scaled by 1024, angle 180 gives (startX - 30, startY).
    */
   private void computeTargetPos(int[] pos, int angle) {
      pos[0] = this.startX + (GameUtil.cos(angle) * 30 >> 10);
      pos[1] = this.startY + (GameUtil.sin(angle) * 30 >> 10);
   }

   /**
    * Starts the celebration animation on fxSprite; paint draws it at lastX + 50 while waiting
    * holds.
    */
   private void startCelebration() {
      this.waiting = true;
      this.fxSprite.setAnimation(7, 0, true);
   }

   /**
    * Adds the mode's step to barValue, clamps it at barMax << 10 and sets barFull, which ends the
    * round at the next advanceCommand. The HUD item is shown at the bar's pixel width and kept up
    * for 10 more frames.
    */
   private void growBar() {
      switch(this.mode) {
      case 0:
         this.barValue += this.stepSlow;
         break;
      case 1:
         this.barValue += this.stepMid;
         break;
      case 2:
         this.barValue += this.stepFast;
      }

      if (this.barValue >= this.barMax << 10) {
         this.barValue = this.barMax << 10;
         this.barFull = true;
      }

      if (this.barValue >> 10 > 0) {
         this.hud.show(this.hudId);
         this.hud.setWidth(this.hudId, this.barValue >> 10);
         this.flashTimer = 10;
      }
   }

   /**
    * Starts at 100, then takes one off per miss, 2 per unfilled bar pixel (the subtraction binds
    * before the shift) and 25 after a fall. Example: with barMax 100, the bar at 90, 3 misses and
    * a fall, 100 - 3 - 20 - 25 = 52 before clampScore.
    */
   private int computeScore() {
      int score = 100 - this.missCount;
      int bar;
      if ((bar = this.barValue >> 10) < this.barMax) {
         score -= this.barMax - bar << 1;
      }

      if (this.pauseTimer == 2) {
         score -= 25;
      }

      return clampScore(score);
   }
}
