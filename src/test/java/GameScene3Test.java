import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameScene3Test {
   /**
    * Level 1, mode 2 (types 18, 20, 24, 25 to let land, bonus 19 and 21 to knock away). FIRE swings
    * the hand when a flying item is 112 px from the pivot (10,142), so it meets the ring 64..92 in
    * the swing: every bonus item and the first other one are knocked. 100 - 20 + 1 per bonus, less 15
    * for a bonus item that lands after the last swing.
    */
   @Test
   public void bonusItemsKnockedOneOtherKnocked() throws Exception {
      int level = GameBase.level;
      GameBase.level = 1;
      GameScene3 scene = new GameScene3(GameUtil.SCENE3_MODE);
      Emulator.enter(scene, 4);
      int bonus = 0;
      int other = 0;
      // The last seen [12] of each item, so a knock counts once, on its change from 0.
      int[] hit = new int[3];
      while (!GameBase.isResultSet()) {
         int[][] items = (int[][]) Emulator.field(GameScene3.class, scene, "items");
         boolean swing = false;
         for (int i = 0; i < 3; ++i) {
            int[] it = items[i];
            boolean isBonus = it[8] == 19 || it[8] == 21;
            // Distance to the pivot is compared squared, so no square root is needed.
            int dx = it[0] - 10;
            int dy = it[1] - 142;
            // [2] nonzero is an active item, [9] == 1 a flying one, [12] == 0 one not yet knocked.
            // A non-bonus item qualifies only while none has been knocked.
            if (it[2] != 0 && it[9] == 1 && it[12] == 0 && (isBonus || other == 0) && dx * dx + dy * dy < 112 * 112) {
               swing = true;
            }
         }
         // No swing in the last second, so the hand is back at rest (state 1) at time-up.
         swing &= GameBase.getElapsedTime() < GameBase.ROUND_TIME - 1000;
         // FIRE goes down only while the hand is at rest (state 1); otherwise this call leaves it
         // released.
         Emulator.key(Canvas.KEY_NUM5, swing && Emulator.intField(scene, "state") == 1);
         assertEquals(-1, Emulator.run(1));
         Emulator.key(Canvas.KEY_NUM5, false);
         for (int i = 0; i < 3; ++i) {
            if (hit[i] == 0 && items[i][12] != 0) {
               if (items[i][8] == 19 || items[i][8] == 21) {
                  ++bonus;
               } else {
                  ++other;
               }
            }
            hit[i] = items[i][12];
         }
      }
      assertEquals(1, other);
      assertTrue(bonus >= 3);
      // FIRE at once neither swings (the result is stored) nor passes the panel (not shown 500 ms).
      Emulator.key(Canvas.KEY_NUM5, true);
      assertEquals(-1, Emulator.run(1));
      Emulator.key(Canvas.KEY_NUM5, false);
      assertEquals(1, Emulator.intField(scene, "state"));
      // Ten frames (500 ms) let the result panel accept FIRE.
      Emulator.run(10);
      Emulator.key(Canvas.KEY_NUM5, true);
      int score = Emulator.run(1);
      Emulator.key(Canvas.KEY_NUM5, false);
      // Knocked: the one other item (-20) and every bonus item (+1); landed bonus items cost 15.
      assertEquals(1, Emulator.intField(scene, "otherKnocked"));
      assertEquals(bonus, Emulator.intField(scene, "bonusKnocked"));
      // 100 - 20 + 1 per bonus knocked - 15 per bonus landed: 3 knocked and 1 landed give 80 + 3 -
      // 15 = 68.
      assertEquals(80 + bonus - 15 * Emulator.intField(scene, "bonusLanded"), score);
      GameBase.level = level;
   }
}
