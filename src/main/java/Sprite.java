import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation player over a sprite sheet (group, index). A sheet is the image res/G_I.png and the
 * frame table res/G_I.txt, one frame a line: "action left top right bottom ms", the rectangle
 * inclusive and relative to the anchor, the frames of an action in the order of their lines.
 */
public class Sprite {
   /** {left, top, right, bottom} of the current frame, inclusive, relative to the anchor. */
   public static int[] bounds = new int[4];

   /**
    * Frame tables keyed by "group_index", parsed once per sheet and shared by every sprite bound
    * to it.
    */
   private static Hashtable tables = new Hashtable();

   /** The current action and the frame within it. */
   public int animation = -1;
   public int frameIndex;
   public int drawMode = 1;
   public boolean visible = true;

   private Image image;
   private int[][][] table;
   private int x;
   private int y;
   private int transform;
   private boolean loop;
   private boolean done;
   private boolean stopped;
   private int frameTime;

   /** Binds the sprite to sheet (group, index); the image is shared with every other user. */
   public void load(int group, int index) {
      this.image = GameUtil.loadImage(group, index);
      this.table = loadTable(group, index);
   }

   /**
    * A missing or unreadable file becomes a RuntimeException naming the sheet. A non-number throws
    * NumberFormatException, and a line with fewer than six fields runs off its end. Example: "0 -8
    * -16 7 -1 100" adds frame {-8, -16, 7, -1, 100} to action 0.
    */
   static int[][][] loadTable(int group, int index) {
      String name = group + "_" + index;
      int[][][] table = (int[][][]) tables.get(name);
      if (table != null) {
         return table;
      }
      Vector actions = new Vector();
      try {
         InputStream in = Sprite.class.getResourceAsStream("/res/" + name + ".txt");
         if (in == null) {
            throw new IOException("no frame table");
         }
         String text = new String(GameUtil.readAll(in), "UTF-8");
         int start = 0;
         while (start < text.length()) {
            // The last line may lack a newline; trim also removes a trailing '\r'.
            int end = text.indexOf('\n', start);
            if (end < 0) {
               end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
               continue;
            }
            int[] v = new int[6];
            int pos = 0;
            for (int i = 0; i < 6; ++i) {
               // Only runs of spaces separate fields; a tab does not.
               while (line.charAt(pos) == ' ') {
                  ++pos;
               }
               int stop = line.indexOf(' ', pos);
               v[i] = Integer.parseInt(line.substring(pos, stop < 0 ? line.length() : stop));
               pos = stop < 0 ? line.length() : stop;
            }
            // Actions grow to the highest number seen. A number the file skips gets an empty frame
            // list, which frame() treats as nothing to show.
            while (actions.size() <= v[0]) {
               actions.addElement(new Vector());
            }
            ((Vector) actions.elementAt(v[0])).addElement(new int[] {v[1], v[2], v[3], v[4], v[5]});
         }
      } catch (IOException e) {
         throw new RuntimeException("sheet " + name + ": " + e.getMessage());
      }
      table = new int[actions.size()][][];
      for (int a = 0; a < table.length; ++a) {
         Vector frames = (Vector) actions.elementAt(a);
         table[a] = new int[frames.size()][];
         frames.copyInto(table[a]);
      }
      tables.put(name, table);
      return table;
   }

   public void setAnimation(int action, int frame, boolean loop) {
      this.setAnimation(action, frame, loop, 0);
   }

   /** Selects an action from the given frame, drawn with a MIDP transform, and restarts it. */
   public void setAnimation(int action, int frame, boolean loop, int transform) {
      this.animation = action;
      this.frameIndex = frame;
      this.loop = loop;
      this.transform = transform;
      this.done = false;
      this.stopped = false;
      this.frameTime = 0;
   }

   public void setFrame(int frame) {
      this.frameIndex = frame;
      this.frameTime = 0;
   }

   private int[] frame() {
      if (this.table == null || this.animation < 0 || this.animation >= this.table.length) {
         return null;
      }
      int[][] frames = this.table[this.animation];
      if (frames.length == 0) {
         return null;
      }
      // A frameIndex past the end is clamped to the last frame.
      return frames[this.frameIndex < frames.length ? this.frameIndex : frames.length - 1];
   }

   /** Steps the animation by elapsed ms: a looping action wraps, another stops on its last frame. */
   public void update(int elapsed) {
      if (this.stopped || this.done || this.table == null || this.animation < 0 || this.animation >= this.table.length) {
         return;
      }
      int[][] frames = this.table[this.animation];
      this.frameTime += elapsed;
      // One long elapsed time can pass several frames. Example: 100 ms frames, frame 0, 250 ms
      // elapsed gives frame 2 with 50 ms carried. Subtracting at least 1 ends the loop even for a
      // 0 ms frame.
      while (frames.length > 0 && this.frameTime >= frames[Math.min(this.frameIndex, frames.length - 1)][4]) {
         this.frameTime -= Math.max(1, frames[Math.min(this.frameIndex, frames.length - 1)][4]);
         if (this.frameIndex + 1 < frames.length) {
            ++this.frameIndex;
         } else if (this.loop) {
            this.frameIndex = 0;
         } else {
            // A non-looping action keeps its last frame, and done stops further updates.
            this.done = true;
            return;
         }
      }
   }

   public boolean isAnimationDone() {
      return this.done;
   }

   /** Holds the current frame until the next setAnimation. */
   public void stopAnimation() {
      this.stopped = true;
   }

   /** Hides the sprite's action until it is set again; the shared image stays loaded. */
   public void release() {
      this.animation = -1;
      // With animation -1, frame() yields null, so draw, collide and computeBounds do nothing.
      this.done = true;
   }

   /** Fills bounds with the current frame's rectangle (all 0 when there is none). */
   public void computeBounds() {
      int[] f = this.frame();
      if (f == null) {
         bounds[0] = bounds[1] = bounds[2] = bounds[3] = 0;
         return;
      }
      bounds[0] = f[0];
      bounds[1] = f[1];
      bounds[2] = f[2];
      bounds[3] = f[3];
   }

   /** -1 when a size x size box at (x, y) misses the current frame at the sprite's place, else 0. */
   public int collide(int x, int y, int size) {
      int[] f = this.frame();
      if (f == null) {
         return -1;
      }
      // The box covers size pixels a side, x to x + size - 1.
      return GameUtil.intersects(this.x + f[0], this.x + f[2], this.y + f[1], this.y + f[3], x, x + size - 1, y, y + size - 1) ? 0 : -1;
   }

   public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /** Draws the current frame at the anchor: its rectangle of the sheet's image, outlined. */
   public void draw(Graphics g) {
      int[] f = this.frame();
      if (f == null) {
         return;
      }
      int w = f[2] - f[0] + 1;
      int h = f[3] - f[1] + 1;
      int left = this.x + f[0];
      int top = this.y + f[1];
      // MIDP transforms 4 to 7 turn by 90 or 270 degrees, so width and height swap.
      int sw = this.transform >= 4 ? h : w;
      int sh = this.transform >= 4 ? w : h;
      // The source region starts at the image's origin and is clipped to the image, because
      // drawRegion throws IllegalArgumentException for a region outside its image.
      g.drawRegion(this.image, 0, 0, Math.min(sw, this.image.getWidth()), Math.min(sh, this.image.getHeight()), this.transform, left, top, Graphics.TOP | Graphics.LEFT);
      g.setColor(0x000000);
      // drawRect with w - 1 outlines exactly w pixels.
      g.drawRect(left, top, w - 1, h - 1);
   }
}
