import javax.microedition.lcdui.Graphics;

/**
 * A sprite with a place and a flight: in mode 0 it flies with its velocity, speed pulling it down
 * each update; in mode 1 the scene places it.
 */
public class Actor {
   public Sprite sprite;
   public int x;
   public int y;
   /** The action that draw shows. */
   public int frame;
   public int mode;
   public int tick;
   public boolean active;
   public int velocityX;
   public int velocityY;
   public int speed;

   public Actor(Sprite sprite, int frame) {
      this.sprite = sprite;
      this.frame = frame;
   }

   public void update(int elapsed) {
      if (this.mode == 0) {
         this.x += this.velocityX;
         this.y += this.velocityY;
         // Speed is added after the move, so it acts on the next update: with velocityY 0 and
         // speed 2, y moves by 0, 2, 4, and so on.
         this.velocityY += this.speed;
      }
   }

   public void draw(Graphics g) {
      this.sprite.setPosition(this.x, this.y);
      // The animation is set only when the frame changes, so a running animation is not restarted
      // on every draw.
      if (this.sprite.animation != this.frame) {
         this.sprite.setAnimation(this.frame, 0, false);
      }
      this.sprite.draw(g);
   }

   /** Starts free flight from the current place and velocity. */
   public void launch() {
      this.mode = 0;
      this.reset();
   }

   /** Clears what a previous flight left; called by launch. */
   public void reset() {
      this.tick = 0;
   }
}
