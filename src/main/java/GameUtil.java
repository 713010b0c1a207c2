import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The game's engine: the loop that MainCanvas runs, the stage of mini-games, the key mask, the
 * image cache and the small services (random numbers, fixed-point trigonometry, popups, one-shot
 * effects, particles, the path mover) that the scenes share.
 */
public final class GameUtil {
   public static int screenWidth = 240;
   public static int screenHeight = 320;
   public static int centerX = 120;
   public static boolean closing;
   public static int frameIndex;
   public static int tier;
   public static int[][] tierTable = new int[1][4];

   /** Milliseconds per frame of the loop. */
   static final int FRAME_TIME = 50;
   /** The mini-games of a stage, in the order of their numbers. */
   static final int STAGE_LENGTH = 11;
   /** The mode GameScene3 is built with. */
   static final int SCENE3_MODE = 2;

   static MainCanvas canvas;
   static GameBase scene;
   static int sceneIndex = -1;
   static boolean stageOver;
   static boolean running;
   private static boolean paused;
   private static int keys;
   /** The arrow and FIRE bits of digits 0..9: 2 UP, 4 LEFT, 5 FIRE, 6 RIGHT, 8 DOWN. */
   private static final int[] DIGIT_KEYS = {0, 0, 256, 0, 64, 16, 32, 0, 128, 0};
   private static int released;

   private static HashRandom random = new HashRandom();
   private static Hashtable images = new Hashtable();
   private static int[] sinTable = new int[91];
   private static int hudX = -1;
   private static int hudY;
   private static int hudAnchor;
   private static Sprite labels;
   private static final String[] POPUP_TEXT = {"MISS", "BAD", "GOOD"};
   private static int[][] popups = new int[0][];
   private static Sprite[] effects = new Sprite[0];
   private static int[][] particles = new int[0][];
   private static Image particleImage;
   private static int pathX;
   private static int pathY;
   private static int pathToX;
   private static int pathToY;
   private static int pathSpeed;

   private Image image;

   static {
      for (int deg = 0; deg <= 90; ++deg) {
         // Rounded to the nearest whole value, so sinTable[90] is exactly 1024 and sinTable[30] is
         // 512.
         sinTable[deg] = (int) Math.floor(Math.sin(Math.toRadians(deg)) * 1024.0 + 0.5);
      }
   }

   /** An image made from PNG bytes, drawn whole (BitmapFont's glyph atlas). */
   public GameUtil(byte[] png) {
      this.image = Image.createImage(png, 0, png.length);
   }

   public final void draw(Graphics g, int x, int y) {
      g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /** The game loop: update the current scene with the elapsed time, repaint, keep the rate. */
   public static void run() {
      running = true;
      long last = System.currentTimeMillis();
      while (!closing && !stageOver) {
         long now = System.currentTimeMillis();
         if (!paused) {
            // Elapsed time runs from one frame's start to the next, sleep included, so the first
            // frame gets about 0.
            step((int) (now - last));
            canvas.repaint();
            canvas.serviceRepaints();
         }
         // last moves on even while paused, so the first frame after resume does not get the whole
         // pause as its elapsed time.
         last = now;
         // The time spent on the frame is taken off FRAME_TIME. Sleeping at least 5 ms still
         // yields to the key and paint threads when a frame overruns.
         long wait = FRAME_TIME - (System.currentTimeMillis() - now);
         try {
            Thread.sleep(wait > 5 ? wait : 5);
         } catch (InterruptedException e) {
         }
      }
      running = false;
   }

   /** One frame: starts the next scene when none runs, updates it and leaves it on a result. */
   static void step(int elapsed) {
      ++frameIndex;
      if (scene == null) {
         nextScene();
         if (scene == null) {
            return;
         }
      }
      int code = scene.update(elapsed);
      // Releases take effect only after update, so a key pressed and released within one frame is
      // still seen once.
      keys &= ~released;
      released = 0;
      if (code != 101) {
         scene.release();
         scene = null;
         releaseAll();
         // Index 10 is the stage's last mini-game. The next nextScene wraps to 0.
         if (sceneIndex == STAGE_LENGTH - 1) {
            endStage();
         }
      }
   }

   /** Builds and starts the mini-game that follows the current one. */
   static void nextScene() {
      // sceneIndex starts at -1, so the first scene is 0.
      sceneIndex = (sceneIndex + 1) % STAGE_LENGTH;
      GameBase next = createScene(sceneIndex);
      // Keys are cleared before initialize so that keys held during the old scene do not carry
      // over.
      keys = 0;
      next.initialize();
      // scene is set only after initialize, so paint never sees a scene that has not run
      // initialize.
      scene = next;
   }

   static GameBase createScene(int index) {
      switch (index) {
      case 0: return new PlayScene();
      case 1: return new GameScene();
      case 2: return new GameScreen();
      case 3: return new GameCanvas();
      case 4: return new GameScene3(SCENE3_MODE);
      case 5: return new BattleScreen();
      case 6: return new GameScreen2();
      case 7: return new GameScene2();
      case 8: return new GameScreen3();
      case 9: return new StackGame();
      default: return new JumpGame();
      }
   }

   /** The stage is played: the trial check decides whether the next stage may follow. */
   static void endStage() {
      TrialApp trial = Game_TST_2P.instance == null ? null : Game_TST_2P.instance.trialApp;
      // While the trial is unpaid, the loop stops and the expiry form shows. Otherwise the level
      // rises, up to 5.
      if (trial != null && !trial.game.isPurchased()) {
         stageOver = true;
         trial.showExpiredForm();
      } else if (GameBase.level < 5) {
         ++GameBase.level;
      }
   }

   public static void paint(Graphics g) {
      // A local copy is used because the loop may clear scene between the check and the call.
      GameBase current = scene;
      if (current != null) {
         current.paint(g);
      } else {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
      }
   }

   public static void pause(boolean interrupted) {
      paused = true;
      // Clearing keys on pause keeps a key held at the interruption from staying set when its
      // release never arrives.
      keys = 0;
   }

   public static void resume() {
      paused = false;
   }

   public static void commandAction(Command command, Displayable displayable) {
   }

   public static void sizeChanged(int width, int height) {
      screenWidth = width;
      screenHeight = height;
      centerX = width / 2;
   }

   /**
    * Keeps the key mask: 16 FIRE, 32 RIGHT, 64 LEFT, 128 DOWN, 256 UP from the game actions of the
    * arrow and fire keys or from digits 5, 6, 4, 8, 2, and 1 << (20 - n) for digit n. A key stays set until it is released (after the frame has seen
    * it) or cleared.
    */
   public static void setKey(int keyCode, boolean down) {
      int mask = 0;
      // Only negative key codes are looked up as game actions. Digit codes are positive and are
      // mapped below.
      int action = keyCode < 0 ? canvas.getGameAction(keyCode) : 0;
      switch (action) {
      case Canvas.FIRE: mask = 16; break;
      case Canvas.RIGHT: mask = 32; break;
      case Canvas.LEFT: mask = 64; break;
      case Canvas.DOWN: mask = 128; break;
      case Canvas.UP: mask = 256; break;
      default: break;
      }
      // '0' (48) is excluded. Digit n also sets bit 20 - n, so bits 11..19 stay clear of the
      // action bits 4..8: '5' gives 16 | 1 << 15.
      if (keyCode > 48 && keyCode <= 57) {
         mask |= DIGIT_KEYS[keyCode - 48] | 1 << (20 - (keyCode - 48));
      }
      if (down) {
         keys |= mask;
         // Pressing a key again cancels a release that is still pending.
         released &= ~mask;
         GameBase current = scene;
         if (current != null) {
            // The scene gets the game action for negative codes and the raw code otherwise.
            current.handleKey(keyCode < 0 ? action : keyCode);
         }
      } else {
         // A release only marks the key. step clears it after the next update.
         released |= mask;
      }
   }

   public static boolean isKeyPressed(int mask) {
      return (keys & mask) != 0;
   }

   public static void clearKey(int mask) {
      keys &= ~mask;
   }

   public static void resetKeys() {
      keys = 0;
      released = 0;
   }

   /** The scenes' key hook: the trial front end takes the key while the game is unpaid. */
   public static void forwardKey(int keyCode) {
      TrialApp trial = Game_TST_2P.instance == null ? null : Game_TST_2P.instance.trialApp;
      if (trial != null) {
         trial.handleKeyCode(keyCode);
      }
   }

   /** A random int from lo inclusive to hi exclusive; the bounds may come in either order. */
   public static int randomRange(int lo, int hi) {
      if (hi < lo) {
         int t = lo;
         lo = hi;
         hi = t;
      }
      // An empty or one-value range returns lo without drawing a random number.
      if (hi - lo <= 1) {
         return lo;
      }
      // The unsigned shift makes the value non-negative before the modulo. randomRange(3, 7) gives
      // 3..6.
      return lo + (random.nextInt() >>> 1) % (hi - lo);
   }

   /** sin of whole degrees, scaled by 1024, for any sign. */
   public static int sin(int deg) {
      // Java's % keeps the sign, so -30 becomes -30 here and then 330.
      deg %= 360;
      if (deg < 0) {
         deg += 360;
      }
      // The table covers 0..90 and the other quadrants mirror it: sin 120 is sin 60, and sin 200
      // is -sin 20.
      if (deg <= 90) {
         return sinTable[deg];
      } else if (deg <= 180) {
         return sinTable[180 - deg];
      } else if (deg <= 270) {
         return -sinTable[deg - 180];
      }
      return -sinTable[360 - deg];
   }

   public static int cos(int deg) {
      return sin(deg + 90);
   }

   /** The angle in degrees (-90..90) whose sin is ratio / 1024. */
   public static int asin(int ratio) {
      // This rounds down to the largest table angle at or below |ratio|: 512 gives 30 and 600
      // gives 35.
      int angle = Math.abs(ratio) >= 1024 ? 90 : 0;
      while (angle < 90 && sinTable[angle + 1] <= Math.abs(ratio)) {
         ++angle;
      }
      return ratio < 0 ? -angle : angle;
   }

   public static int sqrt(int value) {
      if (value <= 0) {
         return 0;
      }
      // Newton's method on integers, giving the floor of the root: 10 goes 10, 5, 3 and gives 3.
      int r = value;
      int next = (r + 1) >> 1;
      while (next < r) {
         r = next;
         next = (r + value / r) >> 1;
      }
      return r;
   }

   /** Writes into out a velocity from (x0, y0) toward (x1, y1) of the given speed, in 1/1024 px. */
   public static void spreadVelocity(int x0, int y0, int x1, int y1, int speed, int[] out) {
      int dx = x1 - x0;
      int dy = y1 - y0;
      int length = sqrt(dx * dx + dy * dy);
      if (length == 0) {
         out[0] = 0;
         out[1] = 0;
         return;
      }
      // With dx 3, dy 4 and speed 2, length is 5 and the velocity is (1228, 1638).
      out[0] = (dx << 10) * speed / length;
      out[1] = (dy << 10) * speed / length;
   }

   /** Adds count increments at random over the entries of values that are above lo and below cap. */
   public static void distribute(int[] values, int count, int lo, int cap) {
      // Each increment goes to one entry chosen uniformly among those strictly between lo and cap.
      // Entries equal to lo never grow, and the loop stops early once none qualify.
      for (int n = 0; n < count; ++n) {
         int open = 0;
         for (int i = 0; i < values.length; ++i) {
            if (values[i] > lo && values[i] < cap) {
               ++open;
            }
         }
         if (open == 0) {
            return;
         }
         int pick = randomRange(0, open);
         for (int i = 0; i < values.length; ++i) {
            if (values[i] > lo && values[i] < cap && pick-- == 0) {
               ++values[i];
               break;
            }
         }
      }
   }

   /** Keeps count entries of values, chosen at random, and sets every other entry to lo. */
   public static void distribute(int[] values, int count, int lo) {
      boolean[] kept = new boolean[values.length];
      for (int n = 0; n < count && n < values.length; ++n) {
         // Picks one of the entries not yet kept, so the kept entries are distinct. A count at or
         // above the length keeps every entry.
         int pick = randomRange(0, values.length - n);
         for (int i = 0; i < values.length; ++i) {
            if (!kept[i] && pick-- == 0) {
               kept[i] = true;
               break;
            }
         }
      }
      for (int i = 0; i < values.length; ++i) {
         if (!kept[i]) {
            values[i] = lo;
         }
      }
   }

   /** A lane value 0..4 as the marker level of a stage. */
   public static int mapValue(int stage, int value) {
      return value < 0 ? 0 : value > 4 ? 4 : value;
   }

   /** Whether box [l1..r1] x [t1..b1] meets box [l2..r2] x [t2..b2]. */
   public static boolean intersects(int l1, int r1, int t1, int b1, int l2, int r2, int t2, int b2) {
      // Edges are inclusive, so boxes that only touch count as meeting.
      return l1 <= r2 && l2 <= r1 && t1 <= b2 && t2 <= b1;
   }

   /** A circle outline of radius r around (cx, cy). */
   public static void drawArc(Graphics g, int cx, int cy, int r, int rgb, int start, int arc) {
      if (r <= 0) {
         return;
      }
      g.setColor(rgb);
      // Graphics.drawArc takes the bounding box, so its side is the diameter 2r.
      g.drawArc(cx - r, cy - r, r << 1, r << 1, start, arc);
   }

   /** The index of key in sorted[lo + 1 .. hi], or -1. */
   public static int binarySearch(int[] sorted, int key, int lo, int hi) {
      // lo is exclusive and hi inclusive, so pass lo one below the first index. For {2, 4, 6}, key
      // 4, lo -1 and hi 2, the result is 1.
      while (hi - lo > 1) {
         int mid = (lo + hi) >>> 1;
         if (sorted[mid] < key) {
            lo = mid;
         } else {
            hi = mid;
         }
      }
      return hi > lo && hi >= 0 && sorted[hi] == key ? hi : -1;
   }

   public static InputStream openStream(int id) {
      return GameUtil.class.getResourceAsStream("/res/" + id + ".bin");
   }

   public static byte[] readResource(int id) throws IOException {
      return readAll(openStream(id));
   }

   static byte[] readAll(InputStream in) throws IOException {
      byte[] buffer = new byte[1024];
      int length = 0;
      int n;
      // Reads until read returns -1. The buffer doubles whenever it fills, so there is always room
      // for the next read.
      while ((n = in.read(buffer, length, buffer.length - length)) > 0) {
         length += n;
         if (length == buffer.length) {
            byte[] grown = new byte[length << 1];
            System.arraycopy(buffer, 0, grown, 0, length);
            buffer = grown;
         }
      }
      in.close();
      byte[] data = new byte[length];
      System.arraycopy(buffer, 0, data, 0, length);
      return data;
   }

   /** The image of sheet (group, index), loaded once and shared until it is unloaded. */
   public static Image loadImage(int group, int index) {
      // The cache key is "group_index", the same as the resource name.
      String name = group + "_" + index;
      Image image = (Image) images.get(name);
      if (image == null) {
         try {
            image = Image.createImage(GameUtil.class.getResourceAsStream("/res/" + name + ".png"));
         } catch (IOException e) {
            // The IOException is wrapped so that callers need not declare it.
            throw new RuntimeException("sheet " + name + ": " + e.getMessage());
         }
         images.put(name, image);
      }
      return image;
   }

   public static void unloadImage(int group, int index) {
      // This only drops the cache entry. Sprites that already hold the image keep it.
      images.remove(group + "_" + index);
   }

   public static void playHitSound() {
      playTone(84, 80);
   }

   public static void playMissSound() {
      playTone(48, 160);
   }

   private static void playTone(int note, int duration) {
      try {
         // Note is a MIDI note number, duration is in ms and 60 is the volume on 0..100. Failures
         // are ignored so sound never stops a frame.
         Manager.playTone(note, duration, 60);
      } catch (Exception e) {
      }
   }

   /** Where drawHud shows the round's remaining seconds; anchor 0 right-aligns, 1 left-aligns. */
   public static void setHudPosition(int x, int y, int anchor) {
      hudX = x;
      hudY = y;
      hudAnchor = anchor;
   }

   public static void drawHud(Graphics g) {
      // An x below 0 hides the display, as initScene sets it.
      if (hudX < 0) {
         return;
      }
      g.setColor(0xFFFFFF);
      g.drawString(String.valueOf(GameBase.getRemainingSeconds()), hudX, hudY,
            Graphics.TOP | (hudAnchor == 1 ? Graphics.LEFT : Graphics.RIGHT));
   }

   /**
    * The looping label action of sheet (group, index) at (x, y), over a width x height area. The
    * last three values are GameScreen's and do not change the labels.
    */
   public static void initLabels(int group, int index, int action, int x, int y, int width, int height, int unused1, int unused2, int unused3) {
      labels = new Sprite();
      labels.load(group, index);
      labels.setAnimation(action, 0, true);
      labels.setPosition(x, y);
   }

   public static void updateControls(int elapsed) {
      labels.update(elapsed);
   }

   public static void paintControls(Graphics g) {
      labels.draw(g);
   }

   /** Room for count rising marks. */
   public static void initPopups(int count) {
      popups = new int[count][];
   }

   /** A rising mark of kind 0 (miss), 1 (bad) or 2 (good) at (x, y), slowed by decel each frame. */
   public static void spawnPopup(int x, int y, int vx, int vy, int decel, int kind) {
      for (int i = 0; i < popups.length; ++i) {
         if (popups[i] == null) {
            // Layout: x, y, vx, vy, decel, kind, frames left (20). A full pool drops the new
            // popup.
            popups[i] = new int[] {x, y, vx, vy, decel, kind, 20};
            return;
         }
      }
   }

   public static void updatePopups() {
      for (int i = 0; i < popups.length; ++i) {
         int[] p = popups[i];
         if (p != null) {
            p[0] += p[2];
            p[1] += p[3];
            // Only upward motion is slowed, and it stops at 0 without turning back: vy -6 with
            // decel 2 goes -4, -2, 0.
            if (p[3] < 0) {
               p[3] = Math.min(0, p[3] + p[4]);
            }
            if (--p[6] <= 0) {
               popups[i] = null;
            }
         }
      }
   }

   public static void drawPopups(Graphics g) {
      for (int i = 0; i < popups.length; ++i) {
         int[] p = popups[i];
         if (p != null) {
            g.setColor(p[5] == 2 ? 0xFFFF00 : 0xFF4040);
            // Kinds outside 0..2 show the first text. Only kind 2 is yellow.
            g.drawString(POPUP_TEXT[p[5] < 0 || p[5] > 2 ? 0 : p[5]], p[0], p[1], Graphics.BOTTOM | Graphics.HCENTER);
         }
      }
   }

   public static void clearPopups() {
      for (int i = 0; i < popups.length; ++i) {
         popups[i] = null;
      }
   }

   /** Room for count one-shot animations. */
   public static void initEffects(int count) {
      effects = new Sprite[count];
   }

   /** Plays the action of sheet (group, index) once at (x, y). */
   public static void spawnEffect(int x, int y, int group, int index, int action) {
      for (int i = 0; i < effects.length; ++i) {
         if (effects[i] == null) {
            Sprite s = new Sprite();
            s.load(group, index);
            s.setAnimation(action, 0, false);
            s.setPosition(x, y);
            effects[i] = s;
            return;
         }
      }
   }

   public static void updateEffects(int elapsed) {
      for (int i = 0; i < effects.length; ++i) {
         if (effects[i] != null) {
            effects[i].update(elapsed);
            // An effect is removed once its single run of the animation ends.
            if (effects[i].isAnimationDone()) {
               effects[i] = null;
            }
         }
      }
   }

   public static void drawEffects(Graphics g) {
      for (int i = 0; i < effects.length; ++i) {
         if (effects[i] != null) {
            effects[i].draw(g);
         }
      }
   }

   public static void clearEffects() {
      for (int i = 0; i < effects.length; ++i) {
         effects[i] = null;
      }
   }

   /** Room for count particles, drawn in the colour of sheet (group, index). */
   public static void initParticles(int group, int index, int count) {
      particleImage = loadImage(group, index);
      particles = new int[count][];
   }

   /** A particle at (x, y) moving by (vx, vy) px a frame for life frames; size is its side in px/30. */
   public static void spawnParticle(int x, int y, int size, int vy, int vx, int life) {
      for (int i = 0; i < particles.length; ++i) {
         if (particles[i] == null) {
            // Layout: x, y, vx, vy, frames left, side in px. The arguments take vy before vx. A
            // size of 90 gives a 3 px side, and the side is never less than 1.
            particles[i] = new int[] {x, y, vx, vy, life, Math.max(1, size / 30)};
            return;
         }
      }
   }

   public static void updateParticles(int elapsed) {
      for (int i = 0; i < particles.length; ++i) {
         int[] p = particles[i];
         if (p != null) {
            p[0] += p[2];
            p[1] += p[3];
            if (--p[4] <= 0) {
               particles[i] = null;
            }
         }
      }
   }

   public static void drawParticles(Graphics g) {
      for (int i = 0; i < particles.length; ++i) {
         int[] p = particles[i];
         if (p != null) {
            // Draws the side × side top-left corner of the sheet.
            g.drawRegion(particleImage, 0, 0, p[5], p[5], 0, p[0], p[1], Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   public static void clearParticles() {
      for (int i = 0; i < particles.length; ++i) {
         particles[i] = null;
      }
   }

   /** Empties every pool and stops the path mover. */
   public static void releaseAll() {
      clearPopups();
      clearEffects();
      clearParticles();
      endPath();
   }

   /** Starts a straight move from (x0, y0) to (x1, y1) at speed px a step. */
   public static void startPath(int x0, int y0, int x1, int y1, int speed) {
      pathX = x0;
      pathY = y0;
      pathToX = x1;
      pathToY = y1;
      pathSpeed = speed;
   }

   /** One step: writes the position into out and tells whether the end is reached. */
   public static boolean stepPath(int[] out) {
      int dx = pathToX - pathX;
      int dy = pathToY - pathY;
      int length = sqrt(dx * dx + dy * dy);
      // The last step snaps to the target so the path ends exactly on it. From (0, 0) to (30, 40)
      // at speed 10, each step is (6, 8).
      if (length <= pathSpeed) {
         pathX = pathToX;
         pathY = pathToY;
      } else {
         pathX += dx * pathSpeed / length;
         pathY += dy * pathSpeed / length;
      }
      out[0] = pathX;
      out[1] = pathY;
      return pathX == pathToX && pathY == pathToY;
   }

   public static void endPath() {
      // With the target set to the current place, the next stepPath reports the end without
      // moving, as long as the speed is not negative.
      pathToX = pathX;
      pathToY = pathY;
   }
}
