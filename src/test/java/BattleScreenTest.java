import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BattleScreenTest {
   /** The arrow of each slot: 0 up, 2 left, 3 right, 4 down. */
   private static final int[] SLOT_KEY = {-1, 0, -3, -4, -2};
   private BattleScreen scene;

   @Test
   public void cleanPlayFillsTheBarAndAnEarlyReleaseCostsOnePoint() throws Exception {
      GameBase.level = 1;
      scene = new BattleScreen();
      Emulator.enter(scene, 5);
      boolean early = true;
      int score = -1;
      // The loop ends at a score or after 1000 frames (50 s), so a stuck scene fails the assert
      // instead of hanging.
      for (int frame = 0; score < 0 && frame < 1000; ++frame) {
         int[] keys = new int[5];
         int n = 0;
         int mode = Emulator.intField(scene, "mode");
         int state = Emulator.intField(scene, "state");
         if (GameBase.isResultReady()) {
            // FIRE once the result panel accepts it makes the scene leave, so run returns the
            // score.
            keys[n++] = -5;
         } else if (mode == 0 && Emulator.intField(scene, "subState") == 1) {
            // Each ring is let go with its arrow once its radius is 40 or less; the very first one
            // at 48, too early.
            int[][] targets = (int[][]) Emulator.field(BattleScreen.class, scene, "targets");
            for (int i = 0; i < targets.length; ++i) {
               // Any release clears early, so only a ring seen at 49 before every other release
               // goes early.
               if (targets[i][0] != -1 && (targets[i][1] <= 38 || early && targets[i][1] == 49)) {
                  keys[n++] = SLOT_KEY[targets[i][2]];
                  early = false;
               }
            }
         } else if (mode == 1 && (state == 5 || state == 7 && frame % 2 == 0 && Emulator.intField(scene, "timer") >= 1)) {
            keys[n++] = -1; // goes up, then mashes UP while the prompt shows
         } else if (mode == 2 && (state == 10 || state == 13 && !((Boolean) Emulator.field(BattleScreen.class, scene, "spawning")).booleanValue() && Emulator.intField(scene, "cooldown") > 0)) {
            keys[n++] = -5; // jumps, then jumps out after landing
         }
         // Keys go down before the frame and up after it, so each press lasts one 50 ms step.
         for (int i = 0; i < n; ++i) {
            Emulator.key(keys[i], true);
         }
         score = Emulator.run(1);
         for (int i = 0; i < n; ++i) {
            Emulator.key(keys[i], false);
         }
      }
      // The bar filled (no penalty), nothing fell, one early release: 100 - 1.
      assertEquals(99, score);
   }
}
