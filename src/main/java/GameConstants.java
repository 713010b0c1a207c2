/**
 * The settings that Marker reads: the screen centre, the stage (0..3) and lane kind (0..3) with
 * their duration patterns, the per-stage sheet and first frame, and the label offsets.
 */
public final class GameConstants {
   public static int centerX = 120;
   public static int centerY = 160;
   public static int stage;
   public static int kind;
   public static int mode = 1;
   /**
    * Indexed [stage][kind]. Each stage's durations are one less than the stage before.
    */
   public static int[][][] patterns = {
      {{10, 10}, {10, 8}, {8, 8}, {8, 6}},
      {{9, 9}, {9, 7}, {7, 7}, {7, 5}},
      {{8, 8}, {8, 6}, {6, 6}, {6, 4}},
      {{7, 7}, {7, 5}, {5, 5}, {5, 3}}
   };
   public static int patternIndex;
   public static Sprite selectedSprite;
   /** The sheet (group, index) of each stage's markers, and the frame of level 0 in it. */
   public static int[] frameOffsetX = {40, 40, 40, 40};
   public static int[] frameOffsetY = {0, 0, 0, 0};
   /**
    * Each stage's first frame is 5 past the previous one, which fits levels 0..4 from
    * GameUtil.mapValue.
    */
   public static int[] frameBase = {0, 5, 10, 15};
   public static int bulletLimit = 8;
   /** The label sits this far from its marker: slot 4's (214, 83) puts it at (198, 45). */
   public static int labelDx = -16;
   /**
    * The label sits at the marker's position plus these offsets.
    */
   public static int labelDy = -38;

   /** Told of a marker that has completed. */
   public static void register(Marker marker) {
   }
}
