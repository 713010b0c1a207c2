import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlaySceneTest {
   /**
    * The hook stays low (DOWN) while the first shot flies past, then UP/DOWN aim it where each
    * later shot crosses the hook column x 20; five catches land. One miss: 100 - 15 = 85.
    */
   @Test
   public void oneShotMissedFiveLandedScore85() throws Exception {
      int level = GameBase.level;
      GameBase.level = 1;
      PlayScene scene = new PlayScene();
      Emulator.enter(scene, 0);
      for (int f = 0; f < 800 && !GameBase.isResultSet(); ++f) {
         boolean first = Emulator.intField(scene, "missCount") == 0;
         // 155 keeps the hook low while the first shot flies by; 61 is where it waits with no shot
         // coming.
         int target = first ? 155 : 61;
         Actor[] shots = (Actor[]) Emulator.field(PlayScene.class, scene, "enemies");
         for (int i = 0; i < shots.length; ++i) {
            Actor a = shots[i];
            if (!first && a.active && a.mode == 0 && a.x > 20) {
               // Frames until the shot reaches x 20. velocityX is negative, so x 80 at -6 gives
               // 10.
               int n = (a.x - 20) / -a.velocityX;
               // velocityY grows by speed each frame: with n 10 and speed 2 the pull adds 90 px.
               target = a.y + n * a.velocityY + n * (n - 1) * a.speed / 2;
            }
         }
         int aim = Emulator.intField(scene, "aimY");
         // A 4 px dead band stops the hook swinging to and fro. UP lowers aimY.
         if (aim > target + 4) {
            Emulator.tap(Canvas.KEY_NUM2);
         } else if (aim < target - 4) {
            Emulator.tap(Canvas.KEY_NUM8);
         }
         assertEquals(-1, Emulator.run(1));
      }
      assertEquals(1, Emulator.intField(scene, "missCount"));
      assertEquals(5, Emulator.intField(scene, "dropsLanded"));
      // FIRE at once is too early for the result panel: the scene stays.
      Emulator.tap(Canvas.KEY_NUM5);
      assertEquals(-1, Emulator.run(1));
      Emulator.run(10);
      Emulator.tap(Canvas.KEY_NUM5);
      assertEquals(85, Emulator.run(1));
      GameBase.level = level;
   }
}
