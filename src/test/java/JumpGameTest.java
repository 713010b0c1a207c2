import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class JumpGameTest {
   /** Waits for the held block with the base at x, drops it with FIRE and lets it fall. */
   private static void dropAt(JumpGame game, int x) throws Exception {
      // The base moves by 4 from 60, so x must be 60 plus a multiple of 4 or the wait never ends.
      while (Emulator.intField(game, "state") != 1 || Emulator.intField(game, "scrollX") != x) {
         Emulator.run(1);
      }
      Emulator.key(Canvas.KEY_NUM5, true);
      Emulator.run(1);
      Emulator.key(Canvas.KEY_NUM5, false);
      // Covers the 13-frame fall and the landing.
      Emulator.run(16);
   }

   @Test
   public void fourBlocksStackedAndOneMissedScore90() throws Exception {
      int level = GameBase.level;
      GameBase.level = 1;
      JumpGame game = new JumpGame();
      Emulator.enter(game, 10);
      // Level 1: the block stays at x 120, the base sways 60..180 by 4 and a block lands while the
      // base lies within 120 +- 30. Dropped with the base at 120 it falls 13 frames to the line and
      // the base is 52 px away: a miss. Dropped with the base at its left end it lands.
      dropAt(game, 120);
      assertEquals(1, Emulator.intField(game, "missCount"));
      for (int i = 0; i < 4; ++i) {
         dropAt(game, 60);
      }
      assertEquals(4, Emulator.intField(game, "passedCount"));
      // The target of 4 ends the round early; FIRE at once is too early for the panel.
      Emulator.key(Canvas.KEY_NUM5, true);
      assertEquals(-1, Emulator.run(1));
      Emulator.key(Canvas.KEY_NUM5, false);
      assertEquals(-1, Emulator.run(10));
      assertEquals(true, GameBase.getElapsedTime() < GameBase.ROUND_TIME);
      // Before the panel takes FIRE, resultCode shifted right by 2 already holds the score.
      assertEquals(90, ((Integer) Emulator.field(GameBase.class, null, "resultCode")).intValue() >> 2);
      Emulator.key(Canvas.KEY_NUM5, true);
      assertEquals(100 - 10, Emulator.run(1));
      Emulator.key(Canvas.KEY_NUM5, false);
      // A passed round raises the level by one.
      assertEquals(2, GameBase.level);
      GameBase.level = level;
   }
}
