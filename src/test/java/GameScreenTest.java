import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameScreenTest {
   /**
    * Lane 0, 1 and 2 map to keys 7, 8 and 9.
    */
   private static final int[] LANE_KEYS = {Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9};

   /** Strikes the first falling monster far from the line, leaves the next one standing and strikes every other one at the line. */
   @Test
   public void strikesAtTheLineHitAndEachMissCostsSix() throws Exception {
      GameScreen scene = new GameScreen();
      Emulator.enter(scene, 2);
      int[][] m = (int[][]) Emulator.field(GameScreen.class, scene, "monsters");
      boolean struckFar = false;
      int left = -1;
      boolean gone = false;
      int hits = 0;
      int score = -1;
      for (int frame = 0; frame < 1000 && score < 0; ++frame) {
         // Once the left monster's slot 3 turns 2 it is gone, and its lane may be struck again.
         gone = gone || left >= 0 && m[left][3] == 2;
         boolean standing = left >= 0 && !gone;
         int lane = -1;
         int near = -1;
         // No strike is chosen once the next frame would reach the round's end.
         for (int i = 0; i < m.length && lane < 0 && GameBase.getElapsedTime() + GameUtil.FRAME_TIME < GameBase.ROUND_TIME; ++i) {
            // Falling, or stopped at the line with more than the coming update left to stay.
            boolean falling = m[i][4] != -1 && (m[i][3] == 1 || m[i][3] == 4 && m[i][6] > 1);
            // The first faller still above y 100 is struck far from the line, which counts as a
            // miss.
            if (falling && !struckFar && m[i][1] < 100) {
               struckFar = true;
               lane = m[i][5];
            } else if (falling && struckFar && left < 0 && m[i][1] >= 170) {
               left = i;
            } else if (falling && m[i][1] >= 170 && !(standing && m[left][5] == m[i][5])
                  && (near < 0 || urgency(m[i]) > urgency(m[near]))) {
               near = i;
            }
         }
         // A far strike takes this frame's key, so no hit is counted then.
         if (near >= 0 && lane < 0) {
            ++hits;
            lane = m[near][5];
         }
         if (lane >= 0) {
            Emulator.key(LANE_KEYS[lane], true);
         } else if (GameBase.isResultReady()) {
            Emulator.key(Canvas.KEY_NUM5, true);
         }
         score = Emulator.run(1);
         if (lane >= 0) {
            Emulator.key(LANE_KEYS[lane], false);
         }
      }
      assertTrue(struckFar && left >= 0 && hits > 20);
      assertEquals(Integer.valueOf(hits), Emulator.field(GameScreen.class, scene, "hitCount"));
      // The far strike and the monster left standing cost 6 each.
      assertEquals(100 - 6 * 2, score);
   }

   /** The nearest to the line first, and at the line the one with the least time left. */
   private static int urgency(int[] monster) {
      // Larger is more urgent. At y 180 with 2 left gives 178, and falling at y 175 gives 171.
      return monster[1] - (monster[3] == 4 ? monster[6] : 4);
   }
}
