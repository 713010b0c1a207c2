import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameCanvasTest {
   private GameCanvas scene;

   /** FIRE held for three frames (150 ms), as a thumb presses it. */
   private void fire() {
      // After three held frames, one released frame lets the scene see the key go up before the
      // next throw.
      Emulator.key(-5, true);
      Emulator.run(3);
      Emulator.key(-5, false);
      Emulator.run(1);
   }

   /** Waits for the swinging aim line to reach [lo, hi] and throws. */
   private void throwAt(int lo, int hi) throws Exception {
      // There is no frame limit; a scene that never reaches the wanted state hangs the test.
      while (Emulator.intField(scene, "phase") != 1 || Emulator.intField(scene, "subState") != 0 || Emulator.intField(scene, "angle") < lo || Emulator.intField(scene, "angle") > hi) {
         Emulator.run(1);
      }
      fire();
   }

   /** Waits for the target's radius to reach [lo, hi], throws at it and waits until it lands. */
   private void throwAtTarget(int lo, int hi) throws Exception {
      while (Emulator.intField(scene, "subState") != 2 || Emulator.intField(scene, "targetRadius") < lo || Emulator.intField(scene, "targetRadius") > hi) {
         Emulator.run(1);
      }
      fire();
      // subState 7 is taken as the throw having landed.
      while (Emulator.intField(scene, "subState") != 7) {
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
      // FIRE stays held across both frames; the scene leaves within them and run returns the
      // score.
      Emulator.key(-5, true);
      // Level 1 wants 3 shots: 100 - 20 * 1 miss + 2 hits, 3 shots taken.
      assertEquals(82, Emulator.run(2));
   }
}
