/*
 * Checks sprites, effects and actors directly after Emulator.start, without entering any scene.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteTest {
   @Test
   public void framesReportTheirBoundsAndAdvanceWithTime() throws Exception {
      Emulator.start();
      Sprite s = new Sprite();
      s.load(99, 0);
      s.setAnimation(0, 0, false);
      s.computeBounds();
      assertArrayEquals(new int[] {-5, -6, 4, 5}, Sprite.bounds);
      // The 150 ms step reaches a frame with other bounds, and 60 ms more ends the non-looping
      // animation. A looping one is back at frame 0 after 250 ms.
      s.update(150);
      s.computeBounds();
      assertArrayEquals(new int[] {-2, -2, 1, 1}, Sprite.bounds);
      assertFalse(s.isAnimationDone());
      s.update(60);
      assertTrue(s.isAnimationDone());
      s.setAnimation(0, 0, true);
      s.update(250);
      assertEquals(0, s.frameIndex);
      assertFalse(s.isAnimationDone());
      s.setPosition(100, 100);
      assertEquals(0, s.collide(103, 103, 4));
      assertEquals(-1, s.collide(110, 100, 4));
   }

   @Test
   public void effectItemLivesItsLifeAndIsShownAndHiddenById() throws Exception {
      Emulator.start();
      Effect e = new Effect(99, 0, 1, 2, 1);
      int id = e.addItem(10, 20, 5, 6, 3, 0, 0, false);
      assertTrue(e.slots[id].shown);
      // Three 50 ms updates outlast the item's life of 3 and hide it. A hidden item still holds
      // its slot, so the next add gets the other id and a third add gets -1.
      e.update(50);
      e.update(50);
      e.update(50);
      assertFalse(e.slots[id].shown);
      e.show(id);
      assertTrue(e.slots[id].shown);
      e.hide(id);
      assertFalse(e.slots[id].shown);
      assertEquals(1 - id, e.addItem(0, 0, 1, 1, 5, 0, 0, true));
      assertEquals(-1, e.addItem(0, 0, 1, 1, 5, 0, 0, true));
   }

   @Test
   public void actorFliesUnderGravityUntilTheScenePlacesIt() throws Exception {
      Emulator.start();
      Sprite s = new Sprite();
      s.load(99, 0);
      Actor a = new Actor(s, 0);
      a.x = 0;
      a.y = 100;
      a.velocityX = 3;
      a.velocityY = -10;
      a.speed = 2;
      a.launch();
      // Each 50 ms step adds 3 to x and velocityY to y, then adds 2 to velocityY. So y moves by
      // -10, -8, -6, -4 and -2, going from 100 to 70, and velocityY ends at 0.
      for (int i = 0; i < 5; ++i) {
         a.update(50);
      }
      assertEquals(15, a.x);
      assertEquals(70, a.y);
      assertEquals(0, a.velocityY);
      // With mode 1, the update no longer moves the actor.
      a.mode = 1;
      a.update(50);
      assertEquals(70, a.y);
   }
}
