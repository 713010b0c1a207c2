/*
 * Runs a timed mini-game in which a player sprite scrolls leftward across a set of rows, is
 * steered up or down, and must stop on targets and strike each one several times until it
 * vanishes. initialize() reads the difficulty, caches sprite bounds in fields and places one
 * target at random in each row. update() then advances a per-target state machine and a player
 * state machine once per tick, and paint() draws whatever those states leave visible. Both methods
 * share the targets table and the state fields, so initialize() must run first; release() drops
 * the sprites afterwards.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene2 extends GameBase {

   private Sprite background;
   private Sprite player;
   private Sprite cursor;
   private Sprite shadowLeft;
   private Sprite shadowRight;
   private Sprite label;
   private Sprite effect;
   /**
    * Pixel height of the grid area, split evenly among rows when targets are placed.
    */
   private int gridCount;
   private int gridMinX;
   private int gridMaxX;
   private int gridMinY;
   private int tileLeft;
   private int tileRight;
   private int tileBottom;
   /**
    * Vertical range allowed for playerY, in screen coordinates (grid bounds shifted by the grid
    * origin's y of 117); enforced at the end of every phase-1 tick.
    */
   private int minPlayerY;
   private int maxPlayerY;
   /**
    * Target hit box relative to a target's position; its bottom edge is the target's y itself, so
    * no bottom offset is stored.
    */
   private int enemyOffsetLeft;
   private int enemyOffsetRight;
   private int enemyOffsetTop;
   private int labelOffsetY;
   private int shadowOffsetY;
   /**
    * Only phase 1 does any work in update(); initialize() sets it.
    */
   private int phase;
   private int aliveCount;
   private int rowCount;
   private int hitsToKill;
   // Per target: [0] x, [1] y, [2] target state, [3] active flag, [4] hits left
   private int[][] targets;
   /**
    * Per-row flag, 1 once that row holds a target, so placement puts exactly one target in each
    * row.
    */
   private int[] occupied;
   private int playerX;
   private int playerY;
   private int playerWidth;
   private int playerBoundLeft;
   private int playerBoundRight;
   private int playerBoundTop;
   private int playerBoundBottom;
   /**
    * Milliseconds spent in state 0; at 2000 the player launches by itself.
    */
   private int elapsedTicks = 0;
   /**
    * Pixels the player moves left per tick while in state 1; entering and leaving use five times
    * this.
    */
   private int scrollSpeed;
   private int jumpSpeed;
   // 0 waiting, 1 moving, 2 stopped at a target, 3 respawn, 4 entering, 5 leaving after a miss
   private int state;
   /**
    * True until the first launch; while true, paint() shows the two guide sprites above and below
    * the player.
    */
   private boolean awaitingFirstMove;
   private int misses;
   private int kills;
   private int dropSpeed;
   /**
    * Vertical drift kept after the last steer: 1 decreases playerY by dropSpeed each tick, 2
    * increases it, any other value leaves it alone.
    */
   private int drift;

   /**
    * Sets up a new round and always returns false. The difficulty switch sets the row count,
    * speeds and hits per target; difficulty 5, for example, gives 4 rows needing 5 hits each, with
    * a drift of 3 pixels per tick.
    */
   public final boolean initialize() {
      GameBase.initScene(18);
      this.misses = 0;
      this.kills = 0;
      this.drift = 0;

      switch(GameBase.getDifficulty()) {
      case 1:
      case 2:
         this.rowCount = 2;
         this.scrollSpeed = 2;
         this.hitsToKill = 3;
         this.dropSpeed = 0;
         this.jumpSpeed = 3;
         break;
      case 3:
      case 4:
         this.rowCount = 3;
         this.scrollSpeed = 4;
         this.hitsToKill = 4;
         this.dropSpeed = 1;
         this.jumpSpeed = 3;
         break;
      case 5:
         this.rowCount = 4;
         this.scrollSpeed = 4;
         this.hitsToKill = 5;
         this.dropSpeed = 3;
         this.jumpSpeed = 3;
      }

      GameUtil.initPopups(this.rowCount);
      this.background = new Sprite();
      this.background.load(59, 1);
      this.background.setAnimation(1, 0, false);
      this.background.visible = true;
      this.background.computeBounds();
      this.background.visible = false;
      // The background sprite is measured while briefly visible so Sprite.bounds holds the
      // box of each sequence; every read of bounds below depends on the computeBounds() just
      // before it.
      this.gridCount = Sprite.bounds[3] - Sprite.bounds[1] + 1;
      this.gridMinX = Sprite.bounds[0];
      this.gridMaxX = Sprite.bounds[2];
      this.gridMinY = Sprite.bounds[1];
      this.background.setAnimation(4, 0, false);
      this.background.computeBounds();
      this.tileLeft = Sprite.bounds[0];
      this.tileRight = Sprite.bounds[2];
      this.tileBottom = Sprite.bounds[3];
      this.background.setAnimation(1, 0, false);
      this.background.computeBounds();
      // The player's vertical range comes from the same sequence-1 bounds as the grid, so the
      // player can reach every row.
      this.minPlayerY = 117 + Sprite.bounds[1];
      this.maxPlayerY = 117 + Sprite.bounds[3];
      this.player = new Sprite();
      this.player.load(59, 1);
      this.player.setAnimation(7, 0, false);
      this.player.visible = true;
      this.player.computeBounds();
      this.player.visible = false;
      this.playerWidth = Sprite.bounds[2] - Sprite.bounds[0] + 1;
      this.playerBoundLeft = Sprite.bounds[0];
      this.playerBoundRight = Sprite.bounds[2];
      this.playerBoundTop = Sprite.bounds[1];
      this.playerBoundBottom = Sprite.bounds[3];
      // The cursor sits at the grid origin (57, 117); besides being drawn, it supplies the
      // collide() test that accepts target positions.
      this.cursor = new Sprite();
      this.cursor.load(59, 1);
      this.cursor.setAnimation(1, 0, false);
      this.cursor.setPosition(57, 117);
      this.background.setAnimation(3, 0, false);
      this.background.computeBounds();
      this.enemyOffsetLeft = Sprite.bounds[0];
      this.enemyOffsetRight = Sprite.bounds[2];
      this.enemyOffsetTop = Sprite.bounds[1];
      this.shadowLeft = new Sprite();
      this.shadowLeft.load(59, 1);
      this.shadowLeft.setAnimation(10, 0, true);
      this.shadowRight = new Sprite();
      this.shadowRight.load(59, 1);
      this.shadowRight.setAnimation(11, 0, true);
      this.label = new Sprite();
      this.label.load(59, 1);
      this.label.setAnimation(9, 0, true);
      this.label.computeBounds();
      this.labelOffsetY = Sprite.bounds[1];
      this.shadowOffsetY = Sprite.bounds[3];
      this.effect = new Sprite();
      this.effect.load(59, 1);
      // One target slot per row; the slot index is unrelated to the row a target sits in.
      this.targets = new int[this.rowCount][5];
      this.occupied = new int[this.rowCount];
      this.awaitingFirstMove = true;
      this.elapsedTicks = 0;
      this.playerX = 190;
      this.playerY = 113;
      this.player.setAnimation(7, 0, true);
      this.state = 0;
      // Each row gets an equal share of the grid height; with a grid 90 pixels tall and 3 rows,
      // row 2 starts 60 pixels below gridMinY.
      int rowHeight = this.gridCount / this.rowCount;

      for(int index = 0; index < this.targets.length; ++index) {
         this.targets[index][3] = 0;
      }

      // The cursor is shown only while collide() picks target positions and is hidden again once
      // all targets are placed.
      this.cursor.visible = true;
      int remaining = this.rowCount;

      int row;
      // Draws random rows until every row is filled, skipping rows already marked in occupied, so
      // the loop runs until the last free row is drawn.
      placing:
      while(remaining > 0) {
         row = GameUtil.randomRange(0, this.targets.length);
         if (this.occupied[row] == 0) {
            int candidateX;
            int candidateY;
            // Retries random x positions within the grid until the point lands on the cursor
            // sprite, i.e. collide() returns something other than -1; y is fixed by the row.
            do {
               candidateX = 57 + GameUtil.randomRange(this.gridMinX, this.gridMaxX);
               candidateY = 117 + this.gridMinY + rowHeight * row;
            } while(this.cursor.collide(candidateX, candidateY, 1) == -1);

            --remaining;
            this.occupied[row] = 1;
            // Finds the first inactive slot; there are as many slots as rows, so one is free for
            // each row placed.
            int slot = 0;

            while(true) {
               if (slot >= this.targets.length) {
                  continue placing;
               }

               if (this.targets[slot][3] == 0) {
                  break;
               }

               ++slot;
            }

            this.targets[slot][0] = candidateX;
            this.targets[slot][1] = candidateY;
            this.targets[slot][4] = this.hitsToKill;
            this.targets[slot][2] = 0;
            this.targets[slot][3] = 1;
         }
      }

      this.cursor.visible = false;
      this.aliveCount = this.rowCount;
      this.phase = 1;
      return false;
   }

   /**
    * Reuses the background sprite to draw the backdrop and then each target tile, switching its
    * sequence before every draw, so the order of setAnimation and draw calls matters.
    */
   public final void paint(Graphics graphics) {
      this.background.setPosition(0, 0);
      this.background.setAnimation(0, 0, false);
      this.background.draw(graphics);
      this.cursor.setPosition(57, 117);
      this.cursor.setAnimation(1, 0, false);
      this.cursor.draw(graphics);

      for(int index = 0; index < this.targets.length; ++index) {
         if (this.targets[index][3] != 0) {
            // Target state 0 is an idle tile, 1 a tile with the label (player stopped on it), 2
            // the label plus the hit effect, and 3 the effect alone while the target disappears;
            // states 1–3 are hidden once a result is set.
            switch(this.targets[index][2]) {
            case 0:
               this.background.setPosition(this.targets[index][0], this.targets[index][1]);
               this.background.setAnimation(2, 0, false);
               this.background.draw(graphics);
               this.background.setAnimation(3, 0, false);
               this.background.draw(graphics);
               break;
            case 1:
               if (!GameBase.isResultSet()) {
                  this.background.setPosition(this.targets[index][0], this.targets[index][1]);
                  this.background.setAnimation(2, 0, false);
                  this.background.draw(graphics);
                  this.background.setAnimation(4, 0, false);
                  this.background.draw(graphics);
                  this.label.setPosition(this.targets[index][0] + (this.tileRight - this.tileLeft) / 2, this.targets[index][1] + this.tileBottom - this.labelOffsetY);
                  this.label.draw(graphics);
               }
               break;
            case 2:
               if (!GameBase.isResultSet()) {
                  this.label.setPosition(this.targets[index][0] + (this.tileRight - this.tileLeft) / 2, this.targets[index][1] + this.tileBottom - this.labelOffsetY);
                  this.label.draw(graphics);
                  this.effect.setPosition(this.targets[index][0], this.targets[index][1]);
                  this.effect.draw(graphics);
               }
               break;
            case 3:
               if (!GameBase.isResultSet()) {
                  this.effect.setPosition(this.targets[index][0], this.targets[index][1]);
                  this.effect.draw(graphics);
               }
            }
         }
      }

      if (!GameBase.isResultSet()) {
         // Deliberate fall-through: state 0 draws the guide sprites only before the first move and
         // then shares the player draw with states 1, 3, 4 and 5; state 2 hides the player because
         // it is resting on a target.
         switch(this.state) {
         case 0:
            if (this.awaitingFirstMove) {
               this.shadowLeft.setPosition(this.playerX + this.playerBoundLeft + this.playerWidth / 2, this.playerY + this.playerBoundTop - (this.shadowOffsetY << 1));
               this.shadowLeft.draw(graphics);
               this.shadowRight.setPosition(this.playerX + this.playerBoundLeft + this.playerWidth / 2, this.playerY + this.playerBoundBottom - (this.labelOffsetY << 1));
               this.shadowRight.draw(graphics);
            }
         case 1:
         case 3:
         case 4:
         case 5:
            this.player.setPosition(this.playerX, this.playerY);
            this.player.draw(graphics);
         case 2:
         default:
            break;
         }
      }

      GameUtil.drawPopups(graphics);
      GameBase.drawHud(graphics);
   }

   /**
    * Returns 101 on every tick that stays in this scene; a different value comes only from
    * nextScene() after the result screen ends.
    */
   public final int update(int delta) {
      GameBase.updateTimer(delta);
      GameUtil.updatePopups();
      if (!GameBase.isRunning()) {
         return 101;
      } else if (!GameBase.isTimeUp() && !this.isCleared()) {
         // Targets are updated before the player, so a kill finished this tick switches the player
         // to respawn in the same tick.
         switch(this.phase) {
         case 1:
            for(int index = 0; index < this.targets.length; ++index) {
               if (this.targets[index][3] != 0) {
                  switch(this.targets[index][2]) {
                  case 0:
                     break;
                  case 1:
                     // Each press of key 16 on the target the player stopped on removes one hit
                     // and is cleared, so holding the key counts once; with 3 hits to kill, the
                     // third press starts the kill effect.
                     if (GameUtil.isKeyPressed(16)) {
                        this.targets[index][4]--;
                        GameUtil.clearKey(16);
                        if (this.targets[index][4] == 0) {
                           ++this.kills;
                           GameUtil.spawnPopup(this.targets[index][0] + (this.tileRight - this.tileLeft) / 2, this.targets[index][1], 0, -12, 1, 2);
                           this.effect.setAnimation(6, 0, false);
                           this.targets[index][2] = 3;
                        } else {
                           this.effect.setAnimation(5, 0, false);
                           this.targets[index][2] = 2;
                        }
                     }
                     break;
                  // After a non-fatal hit the effect plays once, then the target returns to state
                  // 1 to take more hits.
                  case 2:
                     this.effect.update(delta);
                     if (this.effect.isAnimationDone()) {
                        this.targets[index][2] = 1;
                     }
                     break;
                  case 3:
                     this.effect.update(delta);
                     // When the kill effect ends the target is removed; the player respawns unless
                     // that was the last target, in which case isCleared() ends the round on the
                     // next tick.
                     if (this.effect.isAnimationDone()) {
                        this.targets[index][3] = 0;
                        --this.aliveCount;
                        if (!this.isCleared()) {
                           this.state = 3;
                        }
                     }
                  }
               }
            }

            this.shadowLeft.update(delta);
            this.shadowRight.update(delta);
            this.label.update(delta);

            switch(this.state) {
            // Launches the player either after 2000 ms, with a random drift direction, or on key
            // 256 (upward) or key 128 (downward), nudging playerY by jumpSpeed in that direction.
            case 0:
               this.elapsedTicks += delta;
               if (this.awaitingFirstMove && this.elapsedTicks >= 2000) {
                  this.awaitingFirstMove = false;
                  this.playerY -= this.jumpSpeed;
                  this.drift = 1 + GameUtil.randomRange(0, 2);
                  this.state = 1;
               } else if (GameUtil.isKeyPressed(256)) {
                  this.awaitingFirstMove = false;
                  this.playerY -= this.jumpSpeed;
                  this.drift = 1;
                  this.state = 1;
               } else if (GameUtil.isKeyPressed(128)) {
                  this.awaitingFirstMove = false;
                  this.playerY += this.jumpSpeed;
                  this.drift = 2;
                  this.state = 1;
               }
               break;
            case 1:
               // A key press moves the player by jumpSpeed and sets the drift direction; with no
               // key, the player keeps drifting by dropSpeed, which is 0 on difficulties 1 and 2.
               if (GameUtil.isKeyPressed(256)) {
                  this.playerY -= this.jumpSpeed;
                  this.drift = 1;
               } else if (GameUtil.isKeyPressed(128)) {
                  this.playerY += this.jumpSpeed;
                  this.drift = 2;
               } else {
                  switch(this.drift) {
                  case 1:
                     this.playerY -= this.dropSpeed;
                     break;
                  case 2:
                     this.playerY += this.dropSpeed;
                     break;
                  default:
                     break;
                  }
               }

               this.playerX -= this.scrollSpeed;
               boolean hit = false;
               // The first active target whose box overlaps the player's box stops the player on
               // it; the player's box is its cached bounds offset by its position.
               for(int index = 0; index < this.targets.length; ++index) {
                  if (this.targets[index][3] != 0 && GameUtil.intersects(this.targets[index][0] + this.enemyOffsetLeft, this.targets[index][0] + this.enemyOffsetRight, this.targets[index][1] + this.enemyOffsetTop, this.targets[index][1], this.playerX + this.playerBoundLeft, this.playerX + this.playerBoundRight, this.playerY + this.playerBoundTop, this.playerY + this.playerBoundBottom)) {
                     this.targets[index][2] = 1;
                     hit = true;
                     break;
                  }
               }

               if (hit) {
                  this.state = 2;
               } else if (this.playerX + this.playerBoundLeft < 57) {
                  this.player.setAnimation(8, 0, true);
                  ++this.misses;
                  GameUtil.spawnPopup(this.playerX, this.playerY, 0, -12, 1, 1);
                  this.state = 5;
               }
               break;
            // Respawn puts the player just past the right screen edge at the starting height
            // before it slides in.
            case 3:
               this.playerX = GameUtil.screenWidth;
               this.playerY = 113;
               this.state = 4;
               break;
            case 4:
               // Slides in at five times the scroll speed and snaps to x 190; with scrollSpeed 4
               // that is 20 pixels per tick. It resumes in state 1, so drift and steering carry
               // over.
               this.playerX -= this.scrollSpeed * 5;
               if (this.playerX < 190) {
                  this.playerX = 190;
                  this.state = 1;
               }
               break;
            case 5:
               // Retreats right at five times the scroll speed, playing the miss animation, then
               // re-enters from the right edge.
               this.player.update(delta);
               this.playerX += this.scrollSpeed * 5;
               if (this.playerX + this.playerBoundLeft > GameUtil.screenWidth) {
                  this.playerX = GameUtil.screenWidth - this.playerBoundLeft;
                  this.player.setAnimation(7, 0, false);
                  this.state = 4;
               }
               break;
            default:
               break;
            }

            // Clamp applied after every state, so no steering or drift can leave the grid's
            // vertical range.
            if (this.playerY < this.minPlayerY) {
               this.playerY = this.minPlayerY;
            }

            if (this.playerY > this.maxPlayerY) {
               this.playerY = this.maxPlayerY;
            }
            break;
         default:
            break;
         }

         return 101;
      } else {
         int score;
         // The rank is computed and stored only once, on the first tick after the round ends.
         if (!GameBase.isResultSet()) {
            score = this.computeScore();
            GameBase.setResult(GameBase.computeRank(score));
         }

         // The result screen waits for fire with key 16 held, or for its time to run out, before
         // ending the game with the final score.
         if (GameBase.isResultReady() && GameUtil.isKeyPressed(16) || GameBase.isResultTimedOut()) {
            score = this.computeScore();
            return GameBase.nextScene(GameBase.submitScore(score, true));
         } else {
            return 101;
         }
      }
   }

   /**
    * Clears the popups and drops every sprite reference; the scene cannot be painted or updated
    * again without calling initialize().
    */
   public final void release() {
      GameUtil.clearPopups();
      this.background = null;
      this.player = null;
      this.cursor = null;
      this.shadowLeft = null;
      this.shadowRight = null;
      this.label = null;
      this.effect = null;
   }

   /**
    * Keys are only forwarded; update() reads them later through GameUtil.isKeyPressed.
    */
   public final void handleKey(int keyCode) {
      GameUtil.forwardKey(keyCode);
   }

   private boolean isCleared() {
      return this.aliveCount == 0;
   }

   /**
    * Takes 15 points per miss and 30 per surviving target off 100 before clamping; with 2 misses
    * and 1 target left, the clamp gets 100 - 30 - 30 = 40.
    */
   private int computeScore() {
      return GameBase.clampScore(100 - this.misses * 15 - this.aliveCount * 30);
   }
}
