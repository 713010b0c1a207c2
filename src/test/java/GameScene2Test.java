import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameScene2Test {
   /**
    * Level 1: two targets of 3 hits on rows y 77 and 147. No key at first: the 2 s auto-start leaves
    * the player at y 110, between the rows, and it slides past the grid: a miss. Then UP/DOWN steer it
    * to the leftmost target's row, FIRE strikes the stopped-at target until both are cleared.
    * Score 100 - 15 per pass that reached the grid's left edge.
    */
   @Test
   public void firstPassMissedThenBothTargetsCleared() throws Exception {
      // The level is restored at the end so it does not leak into other tests.
      int level = GameBase.level;
      GameBase.level = 1;
      GameScene2 scene = new GameScene2();
      Emulator.enter(scene, 7);
      int[][] targets = (int[][]) Emulator.field(GameScene2.class, scene, "targets");
      int passes = 0;
      int before = 0;
      boolean held = false;
      while (!GameBase.isResultSet()) {
         int state = Emulator.intField(scene, "state");
         int key = 0;
         int aim = -1;
         for (int i = 0; i < targets.length; ++i) {
            // By default the leftmost live target, where [3] marks a live target and [0] its x.
            if (targets[i][3] != 0 && (aim < 0 || targets[i][0] < targets[aim][0])) {
               aim = i;
            }
            // A target with [2] == 1 is the one the player stopped at; it is struck first.
            if (targets[i][3] != 0 && targets[i][2] == 1) {
               key = Canvas.KEY_NUM5;
               aim = i;
               break;
            }
         }
         // No steering before the first pass ends, so the auto-start pass misses.
         if (state == 1 && passes > 0 && key == 0 && aim >= 0) {
            int dy = Emulator.intField(scene, "playerY") - targets[aim][1];
            // A 10 px dead zone ends steering near the row; NUM2 moves up, NUM8 down.
            key = dy > 10 ? Canvas.KEY_NUM2 : dy < -10 ? Canvas.KEY_NUM8 : 0;
         }
         if (key == Canvas.KEY_NUM5 && !held) {
            // The first strike: FIRE held for 5 frames counts once.
            held = true;
            Emulator.key(key, true);
            assertEquals(-1, Emulator.run(5));
            Emulator.key(key, false);
            // One strike from 3 hits leaves 2, so five held frames count once.
            assertEquals(2, targets[aim][4]);
            continue;
         }
         if (key != 0) {
            Emulator.key(key, true);
         }
         assertEquals(-1, Emulator.run(1));
         if (key != 0) {
            Emulator.key(key, false);
         }
         // Each entry into state 5 is a pass that reached the grid's left edge.
         if (Emulator.intField(scene, "state") == 5 && state != 5) {
            ++passes;
         }
      }
      assertTrue(passes >= 1);
      assertEquals(0, Emulator.intField(scene, "aliveCount"));
      assertTrue(GameBase.getElapsedTime() < GameBase.ROUND_TIME);
      int score = 100 - 15 * passes;
      // resultCode holds the score in its bits above the low two, e.g. a score of 85 is 340 plus
      // those bits.
      assertEquals(score, ((Integer) Emulator.field(GameBase.class, null, "resultCode")).intValue() >> 2);
      // FIRE at once is too early for the result panel: the scene stays.
      Emulator.key(Canvas.KEY_NUM5, true);
      assertEquals(-1, Emulator.run(1));
      Emulator.key(Canvas.KEY_NUM5, false);
      // Ten frames (500 ms) let the result panel accept FIRE.
      Emulator.run(10);
      Emulator.key(Canvas.KEY_NUM5, true);
      assertEquals(score, Emulator.run(1));
      Emulator.key(Canvas.KEY_NUM5, false);
      GameBase.level = level;
   }
}
