import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class GameCanvasTest {
   private GameCanvas scene;

   private int get(String name) throws Exception {
      Field f = GameCanvas.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.getInt(scene);
   }

   /** FIRE held for three frames (150 ms), as a thumb presses it. */
   private void fire() {
      Emulator.key(-5, true);
      Emulator.run(3);
      Emulator.key(-5, false);
      Emulator.run(1);
   }

   /** Waits for the swinging aim line to reach [lo, hi] and throws. */
   private void throwAt(int lo, int hi) throws Exception {
      while (get("phase") != 1 || get("subState") != 0 || get("angle") < lo || get("angle") > hi) {
         Emulator.run(1);
      }
      fire();
   }

   /** Waits for the target's radius to reach [lo, hi], throws at it and waits until it lands. */
   private void throwAtTarget(int lo, int hi) throws Exception {
      while (get("subState") != 2 || get("targetRadius") < lo || get("targetRadius") > hi) {
         Emulator.run(1);
      }
      fire();
      while (get("subState") != 7) {
         Emulator.run(1);
      }
   }

   @Test
   public void twoHitsABadThrowAndAMissScoreTheirPoints() throws Exception {
      GameBase.level = 1;
      scene = new GameCanvas();
      Emulator.enter(scene, 3);
      throwAt(104, 118);
      throwAtTarget(34, 46); // radius 30..50 when thrown: a hit
      throwAt(104, 118);
      throwAtTarget(34, 46);
      throwAt(104, 118);
      throwAtTarget(10, 22); // outside 30..50: a bad throw, counted as a shot
      throwAt(80, 92); // outside 100..124: the throw misses
      while (!GameBase.isResultReady()) { // time runs out; the result waits for FIRE
         assertEquals(-1, Emulator.run(1));
      }
      Emulator.key(-5, true);
      // Level 1 wants 3 shots: 100 - 20 * 1 miss + 2 hits, 3 shots taken.
      assertEquals(82, Emulator.run(2));
   }
}
