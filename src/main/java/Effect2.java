import javax.microedition.lcdui.Graphics;

/**
 * One slot of an Effect: a rectangle item over (x, y, w, h), or a burst of count sparks flying out
 * to radius between two angles. Drawn with the effect's sprite.
 */
public final class Effect2 {
   Sprite sprite;
   boolean used;
   boolean shown;
   boolean burst;
   boolean loop;
   int x;
   int y;
   int width;
   int height;
   int life;
   int age;
   int count;
   int radius;
   int angleFrom;
   int angleTo;

   /** One frame older; an item that has lived its life is hidden, a spent burst frees its slot. */
   void update() {
      // Looping items, and items not shown, do not age.
      if (!this.used || !this.shown || this.loop) {
         return;
      }
      if (++this.age >= this.life) {
         this.shown = false;
         // A rectangle item keeps its slot so its id stays valid for show. A spent burst frees its
         // slot.
         this.used = !this.burst;
      }
   }

   public void draw(Graphics g) {
      if (!this.used || !this.shown) {
         return;
      }
      if (!this.burst) {
         g.setColor(0xFFFFFF);
         g.fillRect(this.x, this.y, this.width, this.height);
         return;
      }
      // Sparks move out linearly, from 0 at age 0 to radius at the end of life.
      int distance = this.radius * this.age / Math.max(1, this.life);
      for (int i = 0; i < this.count; ++i) {
         // Angles are spread evenly without reaching angleTo: 0 to 360 with 4 sparks gives 0, 90,
         // 180 and 270.
         int angle = this.angleFrom + (this.angleTo - this.angleFrom) * i / this.count;
         // sin and cos are scaled by 1024, and the shift by 10 turns the result back into pixels.
         this.sprite.setPosition(this.x + (GameUtil.cos(angle) * distance >> 10), this.y + (GameUtil.sin(angle) * distance >> 10));
         this.sprite.draw(g);
      }
   }
}
