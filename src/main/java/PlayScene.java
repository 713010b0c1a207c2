/*
 * Runs one timed catching round. Items from a pool of 20 sprites ride a circle around the screen
 * centre and are launched with a random velocity once the angle passes dropAngle. The player moves
 * a hook point up and down, and any active item within 25 px is grabbed automatically, pulled
 * back, slid along the bottom and dropped into the static slots array. paint and update share
 * state: paint computes the arc point (targetX/targetY) and the hook tip (pointerX/pointerY) that
 * the next update reads. The round ends after five landings or at time up, with a score based on
 * missed items.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayScene extends GameBase {
   private Sprite cannonSprite;
   private Effect effects;
   private static int maxEnemies = 20;
   /**
    * One pool serves the shot riding the arc, launched shots and the hooked item. acquireShot
    * hands out the first inactive entry, and update deactivates entries that leave the play area.
    */
   private TrailSprite[] enemies = new TrailSprite[maxEnemies];
   private int targetX;
   private int targetY;
   private int originX;
   private int originY;
   /**
    * The drawn circle has half this radius because paint divides by 2, so 80 gives 40 px.
    */
   private int radius;
   private int angle;
   /**
    * Added to angle on each update. initialize sets it by difficulty, each launch halves it and
    * each wrap past endAngle doubles it.
    */
   private int angularSpeed;
   private int startAngle;
   private int endAngle;
   private int dropAngle;
   private int shotCount;
   private int missCount;
   private Sprite arcSprite;
   private Actor activeShot;
   private boolean shotFired;
   private int pointerX;
   private int pointerY;
   private int aimX;
   private int aimY;
   private int swingOffset;
   private int swingSpeed;
   private int swingStep;
   private int returnStep;
   /**
    * 0 aiming, 1 hook extending, 2 hook retracting.
    */
   private int phase;
   private Sprite hookSprite;
   private Actor hookedTarget;
   private boolean hooked;
   private boolean reachRight;
   private int dropX;
   private int dropY;
   private int dropStep;
   private int dropTarget;
   /**
    * 0 idle, 1 the caught item slides right along y 207, 2 it falls until it lands in a slot.
    */
   private int dropState;
   private Actor droppedItem;
   private int spriteSpeed;
   private int lowAngleMin;
   private int lowAngleMax;
   private int highAngleMin;
   private int highAngleMax;
   private int dropsLanded;
   private int frameCount;
   private int spawnIndex;
   private int spawnCycle;
   private int lastAngle;
   private static int angleTolerance;
   /**
    * Frames of landed items, with -1 for an empty slot. Being static, they can be read through the
    * class.
    */
   public static int[] slots = new int[6];
   private static int filledSlots;

   public PlayScene() {
      this.originX = GameUtil.centerX;
      this.originY = GameUtil.screenHeight / 2;
      this.radius = 80;
      this.startAngle = 90;
      this.endAngle = 360;
      this.dropAngle = 180;
      this.shotCount = 0;
      this.missCount = 0;
      this.shotFired = false;
      this.aimX = 20;
      this.aimY = GameUtil.screenHeight / 2 - 50;
      this.swingOffset = 0;
      this.swingStep = 20;
      this.returnStep = 20;
      this.phase = 0;
      this.hooked = false;
      this.reachRight = false;
      this.dropStep = 10;
      this.spriteSpeed = 2;
      // lowAngleMin (-15) is numerically above lowAngleMax (-23); the launch adjustment in update
      // uses their difference, 8.
      this.lowAngleMin = -15;
      this.lowAngleMax = -23;
      this.highAngleMin = -9;
      this.highAngleMax = -10;
      this.spawnCycle = 5;
      this.lastAngle = 0;
   }

   public final boolean initialize() {
      initScene(1);
      this.angularSpeed = 6;
      // Difficulties 1, 2 and any other value keep 6, difficulties 3 and 4 double it to 12, and
      // difficulty 5 triples it to 18.
      switch(getDifficulty()) {
      case 3:
         this.angularSpeed <<= 1;
         break;
      case 4:
         this.angularSpeed <<= 1;
         break;
      case 5:
         this.angularSpeed *= 3;
         break;
      default:
         break;
      }

      this.dropsLanded = 0;
      this.spawnIndex = 1;
      this.aimX = 20;
      this.aimY = GameUtil.screenHeight / 2 - 50;
      this.shotCount = 0;
      this.missCount = 0;
      this.cannonSprite = new Sprite();
      this.cannonSprite.load(41, 1);
      this.cannonSprite.setPosition(0, 0);

      // Rebuilds the whole pool, including after release has nulled its entries.
      for(int i = 0; i < this.enemies.length; ++i) {
         Sprite s = new Sprite();
         s.load(41, 0);
         s.setPosition(0, 0);
         this.enemies[i] = new TrailSprite(s, 0);
      }

      this.angle = this.startAngle;
      this.arcSprite = new Sprite();
      this.arcSprite.load(41, 0);
      this.arcSprite.setPosition(0, 0);
      this.shotFired = false;
      this.activeShot = this.acquireShot();
      // spawnIndex was just set to 1, so this first call advances it to 2 and the first shot uses
      // animation 6.
      int step = this.nextSpawnStep();
      this.activeShot.sprite.setAnimation(step, 0, false);
      ((TrailSprite)this.activeShot).index = step;
      this.activeShot.frame = step;
      this.activeShot.x = this.targetX;
      this.activeShot.y = this.targetY;
      this.activeShot.mode = 1;
      this.swingOffset = 0;
      this.pointerX = this.aimX;
      this.pointerY = this.aimY;
      this.swingOffset = 0;
      this.swingSpeed = 0;
      this.phase = 0;
      this.hookSprite = new Sprite();
      this.hookSprite.load(41, 0);
      this.effects = new Effect(41, 0, 27, 4, 2);

      // -1 marks an empty slot, which is the value the landing code searches for.
      for(int i = 0; i < slots.length; ++i) {
         slots[i] = -1;
      }

      filledSlots = 0;
      // Key 16 confirms the result, so it is cleared here to keep an earlier press from being read
      // in this round.
      GameUtil.clearKey(16);
      return true;
   }

   public final void paint(Graphics g) {
      // Both cannon frames are drawn on each paint, animation 0 first and then 1 over it.
      this.cannonSprite.setAnimation(0, 0, false);
      this.cannonSprite.draw(g);
      this.cannonSprite.setAnimation(1, 0, false);
      this.cannonSprite.draw(g);
      if(!isResultSet()) {
         // fixed-point trigonometry, scaled by 1024
         int xOff = this.originX + (GameUtil.cos(this.angle) * this.radius / 2 >> 10);
         int yOff = this.originY + (GameUtil.sin(this.angle) * this.radius / 2 >> 10);
         this.arcSprite.setPosition(xOff, yOff);
         // These become the position update gives the next shot, so update depends on paint having
         // run since the angle last changed.
         this.targetX = xOff;
         this.targetY = yOff;
         // Before the drop angle the unfired shot sits 15 px above the arc point, the same offset
         // update uses at launch.
         if(this.angle < this.dropAngle && this.activeShot != null) {
            this.activeShot.x = this.targetX;
            this.activeShot.y = this.targetY - 15;
         }

         if(this.angle < this.dropAngle) {
            this.arcSprite.setAnimation(24, 0, false);
         } else {
            this.arcSprite.setAnimation(26, 0, false);
         }

         this.arcSprite.draw(g);
      }

      // The carrier of a dropping item is drawn twice, animation 24 before the item sprites and 25
      // after them, so it layers around the item.
      if(this.dropState != 0) {
         this.arcSprite.setPosition(this.dropX, this.dropY);
         this.arcSprite.setAnimation(24, 0, false);
         this.arcSprite.draw(g);
      }

      for(int i = 0; i < this.enemies.length; ++i) {
         if(this.enemies[i].active) {
            this.enemies[i].draw(g);
         }
      }

      if(!this.shotFired && this.activeShot != null && this.angle <= this.dropAngle) {
         this.arcSprite.setPosition(this.targetX, this.targetY);
         this.arcSprite.setAnimation(25, 0, false);
         this.arcSprite.draw(g);
      }

      if(this.dropState != 0) {
         this.arcSprite.setPosition(this.dropX, this.dropY);
         this.arcSprite.setAnimation(25, 0, false);
         this.arcSprite.draw(g);
      }

      if(!isResultSet()) {
         // The hook tip lies swingOffset/2 from the aim point along angle swingSpeed, so the
         // largest offset of 50 reaches 25 px, the same radius update uses to pick a target.
         int hx = this.aimX + (GameUtil.cos(this.swingSpeed) * this.swingOffset / 2 >> 10);
         int hy = this.aimY + (GameUtil.sin(this.swingSpeed) * this.swingOffset / 2 >> 10);
         this.hookSprite.setPosition(hx, hy);
         this.pointerX = hx;
         this.pointerY = hy;
         // Animation 23 is set once on entering phase 2 rather than again on each frame.
         if(this.phase != 2) {
            this.hookSprite.setAnimation(22, 0, false);
         } else if(this.hookSprite.animation != 23) {
            this.hookSprite.setAnimation(23, 0, false);
         }

         this.hookSprite.draw(g);
      }

      this.effects.draw(g);
      drawHud(g);
   }

   public final int update(int timeStep) {
      ++this.frameCount;
      updateTimer(timeStep);
      if(isRunning()) {
         this.effects.update(timeStep);
         // Example: the first catch has dropsLanded 0, so the item slides from x 0 to 150 at 10 px
         // per update and then falls 10 px per update until it passes screenHeight - 40. The next
         // catch stops its slide at 130.
         switch(this.dropState) {
         case 1:
            this.dropX += this.dropStep;
            if(this.dropX >= this.dropTarget) {
               this.dropX = this.dropTarget;
               this.dropState = 2;
               if(this.dropsLanded >= 5) {
                  this.effects.addItem(150 - 20 * this.dropsLanded, 187, 130, 20, 10, 0, 0, false);
               }
            }

            // Past x 55 the item shows frame index+3, for example 9 for an item spawned with index
            // 6.
            if(this.droppedItem.frame != ((TrailSprite)this.droppedItem).index + 3 && this.droppedItem.x > 55) {
               this.droppedItem.frame = ((TrailSprite)this.droppedItem).index + 3;
            }

            this.droppedItem.x = this.dropX;
            this.droppedItem.y = this.dropY - 15;
            break;
         case 2:
            this.dropY += this.dropStep;
            if(this.dropY > GameUtil.screenHeight - 40) {
               this.dropState = 0;
               if(this.droppedItem.frame != ((TrailSprite)this.droppedItem).index + 3) {
                  this.droppedItem.frame = ((TrailSprite)this.droppedItem).index + 3;
               }

               int frame = this.droppedItem.frame;

               // Scans from the second-to-last slot down to 0 for the first -1, so the five
               // landings a round allows fill slots 4, 3, 2, 1 and 0 in turn, and slot 5 stays -1.
               for(int i = slots.length - 2; i >= 0; --i) {
                  if(slots[i] == -1) {
                     slots[i] = frame;
                     ++filledSlots;
                     break;
                  }
               }

               ++this.dropsLanded;
            }
         }

         // Once the round has ended, the result is shown a single time. This branch then keeps
         // returning 101 until the player confirms or the result times out.
         if(this.dropsLanded >= 5 || isTimeUp()) {
            // Once the round has ended, enemies, hook and arc stop moving, because every path
            // through this branch returns before reaching them.
            if(!isResultSet()) {
               setResult(computeRank(this.computeScore()));
            }

            // Parsed as (result ready and key 16 down) or result timed out.
            if(isResultReady() && GameUtil.isKeyPressed(16) || isResultTimedOut()) {
               // Whether any item landed is passed as submitScore's flag. filledSlots is static
               // and is reset only in initialize.
               if(filledSlots > 0) {
                  return nextScene(submitScore(this.computeScore(), true));
               }

               return nextScene(submitScore(this.computeScore(), false));
            }

            return 101;
         }

         for(int i = 0; i < this.enemies.length; ++i) {
            if(this.enemies[i].active) {
               this.enemies[i].update(timeStep);
               this.enemies[i].sprite.computeBounds();
               // computeBounds writes into the shared static Sprite.bounds, so it is read right
               // after the call; width is entry 2 minus entry 0 plus one.
               int width = Sprite.bounds[2] - Sprite.bounds[0] + 1;
               // An enemy that moves past y 224 or goes wholly off the left edge counts as a miss,
               // which costs 15 in computeScore.
               if(this.enemies[i].y > 224 || this.enemies[i].x < -width) {
                  this.enemies[i].active = false;
                  ++this.missCount;
               }
            }
         }

         if(this.phase == 0) {
            // The aim moves 8 px per update and is clamped to 57..155; for example, 150 plus 8
            // gives 158, which is set back to 155.
            if(GameUtil.isKeyPressed(128)) {
               this.aimY += 8;
               if(this.aimY + 25 > 180) {
                  this.aimY = 155;
               }
            } else if(GameUtil.isKeyPressed(256)) {
               this.aimY -= 8;
               if(this.aimY - 25 < 32) {
                  this.aimY = 57;
               }
            }
         }

         switch(this.phase) {
         case 0: {
            int targetDist = 0;
            Actor nearest = null;

            // Takes the first active item in pool order within 25 px, not the closest one.
            for(int i = 0; i < this.enemies.length; ++i) {
               if(this.enemies[i].active) {
                  int dist = GameUtil.sqrt((this.aimX - this.enemies[i].x) * (this.aimX - this.enemies[i].x) + (this.aimY - this.enemies[i].y) * (this.aimY - this.enemies[i].y));
                  if(dist < 25) {
                     targetDist = dist;
                     nearest = this.enemies[i];
                     break;
                  }
               }
            }

            this.hookedTarget = nearest;
            if(this.hookedTarget != null) {
               if(targetDist != 0) {
                  // ratio is the sine of the angle from the aim point to the target, scaled by
                  // 1024 like GameUtil's sin and cos; a target 12 px above at distance 24 gives
                  // 512.
                  int ratio = (this.aimY - this.hookedTarget.y << 10) / targetDist;
                  this.swingSpeed = GameUtil.asin(ratio);
               } else {
                  this.swingSpeed = 0;
               }

               this.hookedTarget.mode = 1;
               this.hooked = true;
               // On the right side swingOffset grows positive and on the left it grows negative,
               // so negating the angle here keeps the vertical part of the hook's path pointing
               // toward the target on both sides.
               if(this.hookedTarget.x >= this.aimX) {
                  this.reachRight = true;
                  this.swingSpeed = -this.swingSpeed;
               } else {
                  this.reachRight = false;
               }

               this.swingOffset = 0;
               this.phase = 1;
               GameUtil.clearKey(16);
            } else {
               // With nothing in range, the hook stays at the aim point and the right side is
               // assumed.
               this.swingSpeed = 0;
               this.reachRight = true;
            }
            break;
         }
         case 1:
         case 2:
            if(this.phase == 1) {
               if(this.reachRight) {
                  // Extends by 20 per update (0, 20, 40, then 60 clamped to 50), so the hook
                  // reaches full length on the third update and starts retracting.
                  this.swingOffset += this.swingStep;
                  if(this.swingOffset > 50) {
                     this.swingOffset = 50;
                     this.phase = 2;
                  }
               } else {
                  this.swingOffset -= this.swingStep;
                  if(Math.abs(this.swingOffset) > 50) {
                     this.swingOffset = -50;
                     this.phase = 2;
                  }
               }

               if(this.hookedTarget != null) {
                  // the hook tip has reached the target
                  boolean reached;
                  if(this.hookedTarget != null && this.hookedTarget.active) {
                     // pointerX/pointerY come from the previous paint, so this tests the tip
                     // position last drawn. Within 10 px the target snaps to that position.
                     int dist = GameUtil.sqrt((this.pointerX - this.hookedTarget.x) * (this.pointerX - this.hookedTarget.x) + (this.pointerY - this.hookedTarget.y) * (this.pointerY - this.hookedTarget.y));
                     reached = dist < 10;
                  } else {
                     reached = false;
                  }

                  if(reached) {
                     this.hookedTarget.x = this.pointerX;
                     this.hookedTarget.y = this.pointerY;
                     this.phase = 2;
                     this.effects.burst(this.pointerX, this.pointerY, 6, 0, 20, 0, 360, 10, 20, true);
                  }
               }
            } else {
               // Retracts by 20 per update; from full reach, 50, 30, 10 and then -10 crosses zero
               // and ends the pull.
               if(this.reachRight) {
                  this.swingOffset -= this.returnStep;
               } else {
                  this.swingOffset += this.returnStep;
               }

               if(this.reachRight && this.swingOffset < 0 || !this.reachRight && this.swingOffset > 0) {
                  // Whatever was locked in phase 0 is handed to the drop sequence at (0, 207), and
                  // its slide stops 20 px further left for each earlier landing.
                  if(this.hooked && this.hookedTarget != null) {
                     this.hookedTarget.sprite.stopAnimation();
                     this.swingOffset = 0;
                     if(this.hookedTarget != null) {
                        Actor caught = this.hookedTarget;
                        this.dropX = 0;
                        this.dropY = 207;
                        this.droppedItem = caught;
                        this.dropState = 1;
                        this.dropTarget = 150 - 20 * this.dropsLanded;
                        this.hookedTarget = null;
                     }
                  }

                  this.pointerX = this.aimX;
                  this.pointerY = this.aimY;
                  this.swingSpeed = 0;
                  this.phase = 0;
                  this.hooked = false;
                  break;
               }
            }

            // In phase 2 the locked target follows the hook tip on every update, whether or not
            // the reach test above fired.
            if(this.phase == 2 && this.hookedTarget != null) {
               this.hookedTarget.x = this.pointerX;
               this.hookedTarget.y = this.pointerY;
            }
         }

         // Example at speed 6: the angle goes from 90 to 180 in 15 updates, the shot is launched
         // and the speed halves to 3. It then takes 61 more updates to pass 360, where the speed
         // doubles back to 6 and a new shot is taken from the pool.
         this.angle += this.angularSpeed;
         if(this.angle > this.endAngle) {
            this.angle = this.startAngle;
            this.angularSpeed <<= 1;
            this.shotFired = false;
            this.activeShot = this.acquireShot();
            this.activeShot.x = this.targetX;
            this.activeShot.y = this.targetY - 15;
            int step = this.nextSpawnStep();
            ((TrailSprite)this.activeShot).index = step;
            this.activeShot.sprite.setAnimation(step, 0, false);
            this.activeShot.frame = step;
            this.activeShot.mode = 1;
         } else if(this.angle >= this.dropAngle && !this.shotFired) {
            if(this.activeShot != null) {
               this.activeShot.x = this.targetX;
               this.activeShot.y = this.targetY - 15;
               // velocityX is drawn by randomRange(-10, -9) and velocityY by randomRange(-23,
               // -15).
               this.activeShot.velocityX = GameUtil.randomRange(this.highAngleMax, this.highAngleMin);
               this.activeShot.velocityY = GameUtil.randomRange(this.lowAngleMax, this.lowAngleMin);
               int diff = Math.abs(this.lastAngle - this.activeShot.velocityY);
               // keep consecutive launches from being too similar
               if(this.lastAngle < 0 && diff < angleTolerance) {
                  // lastAngle is 0 before the first launch, so this only applies from the second
                  // launch on. For example, last -18 and new -17 give (-21) % 8 = -5, so the new
                  // value is -15 - 5 = -20.
                  this.activeShot.velocityY = this.lowAngleMin - Math.abs((this.activeShot.velocityY - angleTolerance) % (this.lowAngleMin - this.lowAngleMax));
               }

               this.activeShot.speed = this.spriteSpeed;
               this.activeShot.mode = 0;
               this.activeShot.launch();
               ++this.shotCount;
            }

            this.shotFired = true;
            // The starting speeds 6, 12 and 18 are even, so halving here and doubling at the wrap
            // return the same speed.
            this.angularSpeed /= 2;
            this.lastAngle = this.activeShot.velocityY;
            this.activeShot = null;
         }
      }

      return 101;
   }

   /**
    * Drops both images and the pool entries; initialize rebuilds them and must run before this
    * scene is painted or updated again.
    */
   public final void release() {
      GameUtil.unloadImage(41, 0);
      GameUtil.unloadImage(41, 1);

      for(int i = 0; i < this.enemies.length; ++i) {
         this.enemies[i] = null;
      }

      this.effects.release();
   }

   public final void handleKey(int id) {
      GameUtil.forwardKey(id);
   }

   private Actor acquireShot() {
      for(int i = 0; i < this.enemies.length; ++i) {
         if(!this.enemies[i].active) {
            this.enemies[i].active = true;
            return this.enemies[i];
         }
      }

      return null;
   }

   /**
    * Cycles spawnIndex through 1..5 and maps it to animations 2, 6, 10, 14 and 18, four apart;
    * landed items show index+3.
    */
   private int nextSpawnStep() {
      ++this.spawnIndex;
      if(this.spawnIndex > this.spawnCycle) {
         this.spawnIndex = 1;
      }

      switch(this.spawnIndex) {
      case 1:
         return 2;
      case 2:
         return 6;
      case 3:
         return 10;
      case 4:
         return 14;
      case 5:
         return 18;
      default:
         return 2;
      }
   }

   /**
    * The score is 100 minus 15 per miss. On time up it loses a further 20 for levels 1-2, 30 for 3-4
    * and 50 for 5. Level 3 with two misses and time up gives 40 before clampScore; any other level
    * passes 100 through unchanged.
    */
   private int computeScore() {
      int power = 100;
      int missed = this.missCount;
      switch(getDifficulty()) {
      case 1:
         power = 100 - missed * 15;
         if(isTimeUp()) {
            power -= 20;
         }
         break;
      case 2:
         power = 100 - missed * 15;
         if(isTimeUp()) {
            power -= 20;
         }
         break;
      case 3:
         power = 100 - missed * 15;
         if(isTimeUp()) {
            power -= 30;
         }
         break;
      case 4:
         power = 100 - missed * 15;
         if(isTimeUp()) {
            power -= 30;
         }
         break;
      case 5:
         power = 100 - missed * 15;
         if(isTimeUp()) {
            power -= 50;
         }
         break;
      default:
         break;
      }

      // The value can go below zero before clampScore; for example, seven misses on level 1 give
      // 100 - 105 = -5.
      return clampScore(power);
   }

   static {
      // A difference between consecutive launch velocityY values below this triggers the
      // adjustment in update; a difference of exactly 4 does not.
      angleTolerance = 4;
   }
}
