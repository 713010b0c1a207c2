import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameSceneTest {
   private static int held;

   /**
    * Keeps at most one key down. A change releases the held key before pressing the new one, and 0
    * only releases it. Holding the same key again sends nothing, so a held key gives no repeated
    * presses.
    */
   private static void hold(int keyCode) {
      if (keyCode != held) {
         if (held != 0) {
            Emulator.key(held, false);
         }
         if (keyCode != 0) {
            Emulator.key(keyCode, true);
         }
         held = keyCode;
      }
   }

   /**
    * LEFT/RIGHT put the tray under falling ingredients the recipe wants (all come down at or past
    * the left edge) until 2 are still wanted, and RIGHT keeps it away from the rest, so the 30 s run
    * out: 100 + one point per perfect catch - 10 (level 1) for each of the 2 still wanted.
    */
   @Test
   public void timeUpWithTwoStillWanted() throws Exception {
      // GameBase.level is static and shared by every test, so it is saved here and put back at the
      // end.
      int level = GameBase.level;
      GameBase.level = 1;
      Emulator.enter(new GameScene(), 1);
      SpriteItem[] items = (SpriteItem[]) Emulator.field(SpritePool.class, null, "projectiles");
      int caught = 0;
      // The recipe's total less 2, so catching stops with exactly 2 still wanted; columns {2, 3,
      // 1} give 4.
      int wanted = -2;
      for (int i = 0; i < Board.columns.length; ++i) {
         wanted += Board.columns[i];
      }
      while (!GameBase.isResultSet()) {
         SpriteItem low = null;
         for (int i = 0; i < items.length; ++i) {
            // The lowest faller not yet hit and still above y 260.
            if (items[i] != null && !items[i].hit && items[i].offsetY > 0 && items[i].posY < 260 && (low == null || items[i].posY > low.posY)) {
               low = items[i];
            }
         }
         SpriteItem top = Board.currentItem();
         caught = 0;
         for (int i = 0; i < Board.slots.length; ++i) {
            caught += Board.slots[i] == null ? 0 : 1;
         }
         // With enough caught, or with the lowest faller of a kind whose column is full, RIGHT
         // takes the tray away from every faller.
         if (caught >= wanted || low != null && Board.occupiedCounts[low.frameType] >= Board.columns[low.frameType]) {
            hold(Canvas.KEY_NUM6);
         } else if (low == null) {
            hold(0);
         } else {
            // A faller lands when its x is within half a tray of the top's x (the tray's x - 4).
            int aim = low.posX - (top == null ? -4 : top.baseX);
            hold(Board.getOriginX() > aim + 3 ? Canvas.KEY_NUM4 : Board.getOriginX() < aim - 3 ? Canvas.KEY_NUM6 : 0);
         }
         // -1 means the scene stays for another frame.
         assertEquals(-1, Emulator.run(1));
      }
      hold(0);
      assertEquals(wanted, caught);
      assertEquals(0, GameScene.missCount);
      assertEquals(2, Board.countMisses());
      // FIRE before the result panel takes it: the scene stays.
      Emulator.tap(Canvas.KEY_NUM5);
      assertEquals(-1, Emulator.run(1));
      // Lets the result panel become ready to take FIRE.
      Emulator.run(10);
      Emulator.tap(Canvas.KEY_NUM5);
      int shots = ((Integer) Emulator.field(GameScene.class, null, "shotCount")).intValue();
      // One point per shot plus 100, less 10 for each of the 2 still wanted: 7 shots give 87.
      assertEquals(100 + shots - 2 * 10, Emulator.run(1));
      GameBase.level = level;
   }

   /** A Bomb that resets with every kind of the recipe already landed still picks a kind. */
   @Test(timeout = 10000)
   public void bombResetsWithTheRecipeComplete() throws Exception {
      Emulator.enter(new GameScene(), 1);
      for (int k = 0; k < Board.columns.length; ++k) {
         Board.occupiedCounts[k] = Board.columns[k];
      }
      for (int i = 0; i < 20; ++i) {
         new Bomb(50, 0);
      }
   }

   /** A shaking item in the top slot of a full stack has no slot above it to topple from. */
   @Test
   public void aShakingItemInTheTopSlotOfAFullStack() throws Exception {
      Emulator.enter(new GameScene(), 1);
      // The board is filled only once the round is running.
      while (!GameBase.isRunning()) {
         Emulator.run(1);
      }
      for (int i = 0; i < Board.slots.length; ++i) {
         Board.add(new SpriteItem(0, 0, 0, 0, 0, 0, 0, 0));
      }
      Board.slots[Board.slots.length - 1].shaking = true;
      assertEquals(-1, Emulator.run(1));
      assertNotNull(Board.slots[Board.slots.length - 1]);
   }
}
