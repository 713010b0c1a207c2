import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StackGameTest {
   /** Waits until the bouncing mover's next step lands within lo..hi px, then presses FIRE. */
   private static void stopAt(StackGame game, int lo, int hi, boolean release) throws Exception {
      while (true) {
         if (Emulator.intField(game, "state") == 2) {
            // Slot 1 is y, 3 the step and 9 the direction (0 up), all 1024 to the pixel.
            int[] mover = ((int[][]) Emulator.field(StackGame.class, game, "items"))[Emulator.intField(game, "currentIndex")];
            // One update ahead, because FIRE pressed now is acted on in the next update.
            int next = (mover[1] + (mover[9] == 0 ? -mover[3] : mover[3])) >> 10;
            if (next >= lo && next <= hi) {
               break;
            }
         }
         Emulator.run(1);
      }
      Emulator.key(Canvas.KEY_NUM5, true);
      Emulator.run(1);
      // With release false FIRE stays held for the check that follows.
      if (release) {
         Emulator.key(Canvas.KEY_NUM5, false);
      }
   }

   @Test
   public void fourHitsOneMissAndOneMiddlingStopScore91() throws Exception {
      int level = GameBase.level;
      GameBase.level = 1;
      StackGame game = new StackGame();
      Emulator.enter(game, 9);
      // The lane is y 115..135 around the line y 125: a stop within 10 px of it hits (+4), one
      // within 15 px of the band's ends 90 and 160 misses (-25), one in between is neither.
      stopAt(game, 120, 130, false);
      // FIRE still held is not taken as the next stop: the next mover keeps bouncing.
      Emulator.run(10);
      assertEquals(2, Emulator.intField(game, "state"));
      assertEquals(1, Emulator.intField(game, "droppedCount"));
      Emulator.key(Canvas.KEY_NUM5, false);
      stopAt(game, 120, 130, true);
      stopAt(game, 120, 130, true);
      // Round 2, after the first round's fill.
      stopAt(game, 120, 130, true);
      // Within 15 px of the end at 160, so a miss.
      stopAt(game, 146, 170, true);
      // More than 10 px from 125 and short of 145, so neither a hit nor a miss.
      stopAt(game, 137, 142, true);
      assertEquals(4, Emulator.intField(game, "perfectCount"));
      assertEquals(1, Emulator.intField(game, "missCount"));
      int score = -1;
      for (int t = 0; t < 400 && score < 0; ++t) {
         // FIRE goes down only once the result panel is ready to take it.
         Emulator.key(Canvas.KEY_NUM5, GameBase.isResultReady());
         score = Emulator.run(1);
      }
      Emulator.key(Canvas.KEY_NUM5, false);
      assertEquals(true, GameBase.getElapsedTime() < GameBase.ROUND_TIME);
      // The miss costs 25 and each of the 4 hits adds 4: 91.
      assertEquals(100 - 25 + 4 * 4, score);
      GameBase.level = level;
   }
}
