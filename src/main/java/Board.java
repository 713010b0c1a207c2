import javax.microedition.lcdui.Graphics;

/**
 * GameScene's tray and the stack on it: the recipe (columns, the count wanted of each kind), what
 * has landed of each kind, and the stacked items from the bottom up.
 */
public final class Board {
   public static int[] columns = new int[6];
   /** Landed items per kind; the last entry counts the top piece. */
   public static int[] occupiedCounts = new int[7];
   public static SpriteItem[] slots = new SpriteItem[16];

   /** Pixels the tray moves a frame while LEFT or RIGHT is held. */
   static final int STEP = 6;
   /** The y of the tray's bottom edge. */
   static final int TRAY_BOTTOM = 212;

   private static int originX;
   private static int originY;

   /** Stacks the item on top; an item the recipe no longer wants counts as a miss. */
   public static boolean add(SpriteItem item) {
      // The stack fills from the lowest free slot, so slots stay contiguous from the bottom. When
      // all 16 are taken the item is neither stacked nor counted.
      for (int i = 0; i < slots.length; ++i) {
         if (slots[i] == null) {
            slots[i] = item;
            int kind = item.frameType;
            // Kinds at or past columns.length are never misses, because the recipe does not list
            // them. occupiedCounts has one more entry than columns, for the top piece.
            if (kind < columns.length && occupiedCounts[kind] >= columns[kind]) {
               ++GameScene.missCount;
            }
            ++occupiedCounts[kind];
            return true;
         }
      }
      return false;
   }

   /** The tray's top-left corner, where GameScene and SpritePool put its box (x, y, w, h). */
   public static int getOriginX() {
      return originX;
   }

   public static int getOriginY() {
      return originY;
   }

   public static SpriteItem currentItem() {
      for (int i = slots.length - 1; i >= 0; --i) {
         if (slots[i] != null) {
            return slots[i];
         }
      }
      return null;
   }

   /** Every kind of the recipe has landed as often as it is wanted. */
   public static boolean isReady() {
      for (int k = 0; k < columns.length; ++k) {
         if (occupiedCounts[k] < columns[k]) {
            return false;
         }
      }
      // An empty stack is never ready, even when every count in the recipe is zero.
      return currentItem() != null;
   }

   public static void moveLeft() {
      originX = Math.max(0, originX - STEP);
   }

   public static void moveRight() {
      // This keeps the tray's right edge on screen, using the width of bar 0.
      originX = Math.min(GameUtil.screenWidth - GameScene.barWidths[0], originX + STEP);
   }

   public static void draw(Graphics g) {
      GameScene.barSprite.setPosition(originX, originY);
      GameScene.barSprite.setAnimation(1, 0, false);
      GameScene.barSprite.draw(g);
      for (int i = 0; i < slots.length; ++i) {
         if (slots[i] != null) {
            slots[i].draw(g);
         }
      }
   }

   /** Empties the stack and centres the tray on the screen; the recipe stays. */
   public static void reset() {
      for (int i = 0; i < slots.length; ++i) {
         slots[i] = null;
      }
      originX = GameUtil.centerX - GameScene.barWidths[0] / 2;
      // The tray's top is placed so that its bottom edge sits at TRAY_BOTTOM.
      originY = TRAY_BOTTOM - GameScene.barHeights[0];
   }

   public static void release() {
      reset();
   }

   /** The items the recipe still wants. */
   public static int countMisses() {
      int missing = 0;
      for (int k = 0; k < columns.length; ++k) {
         // Extra items of one kind do not make up for another: with columns {2, 1} and counts {3,
         // 0}, the result is 1.
         missing += Math.max(0, columns[k] - occupiedCounts[k]);
      }
      return missing;
   }
}
