/*
 * Plays one round of GameScreen2 in the emulator and checks its score. Each frame reads the
 * scene's phase fields and chooses at most one key. It holds that key for a single run(1) and then
 * releases it, so every press lasts exactly one frame.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameScreen2Test {
   /** Run 1 lets its target pass, runs 2 and 3 attack it on its way down, then no run starts. */
   @Test
   public void attackedTargetsScoreAndAnUnattackedOneIsAMiss() throws Exception {
      GameScreen2 scene = new GameScreen2();
      Emulator.enter(scene, 6);
      int[][] bricks = (int[][]) Emulator.field(GameScreen2.class, scene, "trackTable");
      int runs = 0;
      int attacks = 0;
      int score = -1;
      for (int frame = 0; frame < 1000 && score < 0; ++frame) {
         int phase = Emulator.intField(scene, "phase");
         int attackPhase = Emulator.intField(scene, "attackPhase");
         int key = 0;
         if (GameBase.isResultReady()) {
            key = Canvas.KEY_NUM5;
         } else if (GameBase.isRunning() && phase == 0 && runs < 3) {
            key = Canvas.KEY_NUM2;
            ++runs;
         } else if (attackPhase == 1 && runs > 1) {
            for (int i = 0; i < bricks.length; ++i) {
               // Attacks count only from run 2 on. An entry qualifies when slot 2 is nonzero, slot
               // 7 equals 3, slot 10 is positive and slot 1 is 80 or more after the 10-bit shift.
               // Each matching entry adds one to attacks, even though only one key is pressed.
               if (bricks[i][2] != 0 && bricks[i][7] == 3 && bricks[i][10] > 0 && bricks[i][1] >> 10 >= 80) {
                  key = Canvas.KEY_NUM5;
                  ++attacks;
               }
            }
         }
         if (key != 0) {
            Emulator.key(key, true);
         }
         score = Emulator.run(1);
         if (key != 0) {
            Emulator.key(key, false);
         }
      }
      int life = Emulator.intField(scene, "playerLife");
      assertEquals(3, runs);
      assertEquals(2, attacks);
      assertEquals(100 - 10 * 1 - 30 * (life - attacks), score);
   }
}
