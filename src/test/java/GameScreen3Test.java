import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameScreen3Test {
   /** Presses the lane key (1, 2, 3) of the object for one frame. */
   private static int launch(int[] object) {
      int key = Canvas.KEY_NUM1 + object[11];
      Emulator.key(key, true);
      int score = Emulator.run(1);
      Emulator.key(key, false);
      return score;
   }

   @Test
   public void meterFilledWithOnePlainObjectKnockedAwayScores95() throws Exception {
      // GameBase.level is shared static state; it is restored at the end.
      int level = GameBase.level;
      GameBase.level = 1;
      GameScreen3 game = new GameScreen3();
      Emulator.enter(game, 8);
      // FIRE held all round fills the meter up to the cap; plain objects (types 5..7) that land
      // raise the cap by 20 of its 100 px, bad ones (8, 9) would lower it. Every bad object is
      // knocked away (no cost) and so is the first plain one (5 points).
      Emulator.key(Canvas.KEY_NUM5, true);
      boolean lockTried = false;
      boolean plainKnocked = false;
      int score = -1;
      for (int t = 0; t < 800 && score < 0; ++t) {
         int[][] objects = (int[][]) Emulator.field(GameScreen3.class, game, "objects");
         int waiting = -1;
         for (int i = 0; i < objects.length; ++i) {
            // A waiting object of a bad type, or the first plain one while none has been knocked.
            if (objects[i][6] != 0 && objects[i][7] == 0 && objects[i][10] > 4
                  && (objects[i][9] >= 8 || !plainKnocked)) {
               waiting = i;
            }
         }
         // Frames with nothing to launch, with a launch in progress or with the result set just
         // run on.
         if (waiting < 0 || (Boolean) Emulator.field(GameScreen3.class, game, "launchLocked") || GameBase.isResultSet()) {
            score = Emulator.run(1);
            continue;
         }
         // Set before the launch, so no later plain object is chosen.
         plainKnocked |= objects[waiting][9] < 8;
         score = launch(objects[waiting]);
         // Slot 7 becomes 2 once the launch is taken.
         assertEquals(2, objects[waiting][7]);
         for (int i = 0; i < objects.length && !lockTried; ++i) {
            if (objects[i][6] != 0 && objects[i][7] == 0 && objects[i][10] > 4) {
               // A second lane key during a launch is not taken: one launch at a time.
               lockTried = true;
               launch(objects[i]);
               assertEquals(0, objects[i][7]);
            }
         }
      }
      Emulator.key(Canvas.KEY_NUM5, false);
      // The full meter ended the round early; FIRE, still held, took the result panel.
      assertEquals(true, GameBase.getElapsedTime() < GameBase.ROUND_TIME);
      // The meter is full at 100 px, kept 1024 to the pixel.
      assertEquals(100, Emulator.intField(game, "scrollPosition") >> 10);
      assertEquals(true, lockTried);
      assertEquals(1, Emulator.field(GameScreen3.class, game, "destroyedCount"));
      // The one plain object knocked away costs its 5 points.
      assertEquals(100 - 5, score);
      GameBase.level = level;
   }
}
