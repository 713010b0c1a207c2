import javax.microedition.lcdui.Graphics;

/**
 * A mini-game of the stage. GameUtil builds it, calls initialize once, then update and paint every
 * frame until update returns something other than 101, then release. The statics are the round's
 * services: the intro, the clock, the result and the panel that shows it.
 */
public abstract class GameBase {
   public static int credits;
   public static boolean bonusActive;
   public static int bonusPhase;

   /** The stage's level, 1 to 5. */
   static int level = 1;
   static int gameId;
   static int roundScore;

   static final int INTRO_TIME = 1500;
   static final int ROUND_TIME = 30000;
   static final int RESULT_READY_TIME = 500;
   static final int RESULT_TIME = 8000;

   private static int introTime;
   private static long playTime;
   private static int resultTime;
   private static boolean resultSet;
   private static int resultCode;

   public abstract boolean initialize();

   public abstract void paint(Graphics g);

   /** One frame of elapsed ms; 101 stays in the scene, anything else is the round's result. */
   public abstract int update(int elapsed);

   public abstract void release();

   /** A key code from the canvas. */
   public abstract void handleKey(int keyCode);

   /** The first call of a scene's initialize: its mini-game number; starts the intro. */
   public static void initScene(int id) {
      gameId = id;
      roundScore = 0;
      // The seconds display is off unless the scene places it.
      GameUtil.setHudPosition(-1, 0, 0);
      GameUtil.initPopups(8);
      GameUtil.initEffects(4);
      prepareRound();
   }

   /** Puts the clock back to the start of the intro and clears the result. */
   public static void prepareRound() {
      introTime = 0;
      playTime = 0L;
      resultTime = 0;
      resultSet = false;
      resultCode = 0;
   }

   public static int getDifficulty() {
      return level;
   }

   /** Advances the intro, the round's clock and the result panel's time. */
   public static void updateTimer(int elapsed) {
      // During the intro the whole frame counts toward the intro, and any overshoot past
      // INTRO_TIME is dropped. The round's clock starts on the next frame.
      if (introTime < INTRO_TIME) {
         introTime += elapsed;
      } else {
         playTime += elapsed;
      }
      // The result's time runs whether or not the round clock does.
      if (resultSet) {
         resultTime += elapsed;
      }
   }

   /** The intro is over: the round plays, and stays so through its result. */
   public static boolean isRunning() {
      return introTime >= INTRO_TIME;
   }

   public static boolean isTimeUp() {
      return playTime >= ROUND_TIME;
   }

   /** Starts the round's clock again, once a scene's own opening has played. */
   public static void restartClock() {
      playTime = 0L;
   }

   public static long getElapsedTime() {
      return playTime;
   }

   static int getRemainingSeconds() {
      long left = ROUND_TIME - playTime;
      // This rounds up, so the display shows 30 until a full second has passed: 29999 ms left
      // shows 30.
      return left > 0 ? (int) ((left + 999) / 1000) : 0;
   }

   public static boolean isResultSet() {
      return resultSet;
   }

   /** Stores the round's result code once and shows the panel. */
   public static void setResult(int code) {
      // Only the first result is kept. Later calls change nothing until prepareRound.
      if (!resultSet) {
         resultSet = true;
         resultCode = code;
         resultTime = 0;
      }
   }

   /** A score 0..100 as a result code: the score times four plus its grade 0 (C) to 3 (S). */
   public static int computeRank(int score) {
      score = clampScore(score);
      // The score is clamped first, so codes stay within 0..403. For example, 75 gives grade 2 and
      // code 302; drawHud reads it back with >> 2 and & 3.
      int grade = score >= 90 ? 3 : score >= 70 ? 2 : score >= 40 ? 1 : 0;
      return score * 4 + grade;
   }

   /** The result panel is up and takes FIRE. */
   public static boolean isResultReady() {
      return resultSet && resultTime >= RESULT_READY_TIME;
   }

   /** The result panel has been shown long enough to leave by itself. */
   public static boolean isResultTimedOut() {
      return resultSet && resultTime >= RESULT_TIME;
   }

   /** Records the round's score for the stage; cleared tells whether the round was completed. */
   public static int submitScore(int score, boolean cleared) {
      roundScore = clampScore(score);
      return roundScore;
   }

   /** The value update returns to leave the scene with the round's result. */
   public static int nextScene(int code) {
      // 101 means "stay in the scene", so a result of 101 is turned into 100 to make sure the
      // scene is left.
      return code == 101 ? 100 : code;
   }

   public static int clampScore(int score) {
      return score < 0 ? 0 : score > 100 ? 100 : score;
   }

   /** Drawn last: the clock bar, the intro and the result panel. */
   public static void drawHud(Graphics g) {
      int w = GameUtil.screenWidth;
      int h = GameUtil.screenHeight;
      g.setClip(0, 0, w, h);
      g.setColor(0x202020);
      g.fillRect(0, h - 6, w, 6);
      g.setColor(0x40C040);
      // The bar shrinks from full width to 0 over the round. With w 240 and playTime 15000, it is
      // 120 px wide; the product is worked out in long.
      g.fillRect(0, h - 6, (int) (w * (ROUND_TIME - Math.min(playTime, ROUND_TIME)) / ROUND_TIME), 6);
      if (!isRunning()) {
         drawPanel(g, "GAME " + gameId, "LEVEL " + level);
      } else if (resultSet) {
         // The grade in the low two bits selects a letter from "CBAS", 0 to 3.
         drawPanel(g, "SCORE " + (resultCode >> 2), "RANK " + "CBAS".charAt(resultCode & 3));
      }
   }

   private static void drawPanel(Graphics g, String first, String second) {
      int cx = GameUtil.screenWidth / 2;
      int cy = GameUtil.screenHeight / 2;
      g.setColor(0x000000);
      g.fillRect(cx - 70, cy - 30, 140, 60);
      g.setColor(0xFFFFFF);
      g.drawRect(cx - 70, cy - 30, 139, 59);
      g.drawString(first, cx, cy - 4, Graphics.BOTTOM | Graphics.HCENTER);
      g.drawString(second, cx, cy + 2, Graphics.TOP | Graphics.HCENTER);
   }
}
