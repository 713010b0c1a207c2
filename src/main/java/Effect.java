import javax.microedition.lcdui.Graphics;

/**
 * A layer of effect items: rectangle items (bars, tracks,
 * columns) that a scene shows, hides, resizes and moves by id, and radial bursts of sparks drawn
 * with one action of a sheet.
 */
public final class Effect {
   public Effect2[] slots;
   private Sprite sprite = new Sprite();
   private int period;
   private int frames;

   /** capacity items at most; period is the number of updates between two animation steps. */
   public Effect(int group, int index, int action, int capacity, int period) {
      this.sprite.load(group, index);
      this.period = period;
      this.slots = new Effect2[capacity];
      for (int i = 0; i < capacity; ++i) {
         this.slots[i] = new Effect2();
         // Every slot shares one sprite, so all items show the same animation frame.
         this.slots[i].sprite = this.sprite;
      }
      this.sprite.setAnimation(action, 0, true);
   }

   /**
    * The first slot not in use. A hidden rectangle item keeps its slot, because used stays true.
    */
   private int free() {
      for (int i = 0; i < this.slots.length; ++i) {
         if (!this.slots[i].used) {
            return i;
         }
      }
      return -1;
   }

   /**
    * A rectangle item at (x, y, w, h), shown for life updates (for good when loop is set); returns
    * its id, or -1 when every slot is in use. The two middle values are kept for the scenes that
    * pass them and do not change the item.
    */
   public int addItem(int x, int y, int w, int h, int life, int unused1, int unused2, boolean loop) {
      int id = this.free();
      if (id < 0) {
         return -1;
      }
      Effect2 e = this.slots[id];
      e.used = true;
      e.shown = true;
      e.burst = false;
      e.loop = loop;
      e.x = x;
      e.y = y;
      e.width = w;
      e.height = h;
      e.life = life;
      e.age = 0;
      return id;
   }

   /**
    * count sparks from (x, y) flying out from inner to radius px between angleFrom and angleTo
    * degrees, over minLife to maxLife updates.
    */
   public void burst(int x, int y, int count, int inner, int radius, int angleFrom, int angleTo, int minLife, int maxLife, boolean loop) {
      int id = this.free();
      if (id < 0) {
         return;
      }
      Effect2 e = this.slots[id];
      e.used = true;
      e.shown = true;
      e.burst = true;
      // Bursts never loop, so update always ends and frees them.
      e.loop = false;
      e.x = x;
      e.y = y;
      e.count = count;
      e.radius = radius;
      e.angleFrom = angleFrom;
      e.angleTo = angleTo;
      // One is added because randomRange excludes its upper bound.
      e.life = GameUtil.randomRange(minLife, maxLife + 1);
      // The burst starts part-way through its life so sparks begin at the inner distance. With
      // inner 10, radius 40 and life 20, age is 5 and sparks first show 10 px out.
      e.age = inner * e.life / Math.max(1, radius);
   }

   /** Shows the item again for its life. */
   public void show(int id) {
      // An id of -1 from a full addItem is ignored here and in hide, setWidth and placeEffect.
      if (id >= 0) {
         this.slots[id].shown = true;
         this.slots[id].age = 0;
      }
   }

   public void hide(int id) {
      if (id >= 0) {
         this.slots[id].shown = false;
      }
   }

   public void setWidth(int id, int width) {
      if (id >= 0) {
         this.slots[id].width = width;
      }
   }

   public void placeEffect(int id, int x, int y) {
      if (id >= 0) {
         this.slots[id].x = x;
         this.slots[id].y = y;
      }
   }

   public void update(int elapsed) {
      // The sheet advances once every period updates, by period times elapsed, so its time keeps
      // pace. With period 3 and 50 ms frames, it moves 150 ms every third update.
      if (++this.frames >= this.period) {
         this.frames = 0;
         this.sprite.update(elapsed * this.period);
      }
      for (int i = 0; i < this.slots.length; ++i) {
         this.slots[i].update();
      }
   }

   public void draw(Graphics g) {
      for (int i = 0; i < this.slots.length; ++i) {
         this.slots[i].draw(g);
      }
   }

   /** Frees every item; the sheet stays loaded. */
   public void release() {
      for (int i = 0; i < this.slots.length; ++i) {
         this.slots[i].used = false;
         this.slots[i].shown = false;
      }
   }
}
