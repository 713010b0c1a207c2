/*
 * Runs one timed mini-game scene. An arm centred on the right screen edge swings an item along an
 * arc and launches it when the sweep passes triggerY. The player presses key 16 to swing a hand
 * whose ring-shaped reach knocks items away. initialize must run before update and paint. Each
 * update moves the hand through states 0 to 3, the arm through phases 0 to 2, and up to three
 * 15-int item slots. An item that leaves the screen or lands on the stage ends the round, and
 * calcRating turns the landed and knocked counters into the result at time-up.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene3 extends GameBase 
{
	private Sprite sprite;
	private Sprite cursor;
	private Sprite hand;
	private int startX = 10;
	private int startY;
	private int state;
	private int stateTimer;
	private int cursorOffsetX;
	private int handOffsetX;
	private int handOffsetY;
	/**
	 * Width of animation 5's bounds plus one; the hit ring is this wide, centred on radius
	 * cursorOffsetX around the hand's start point.
	 */
	private int ringWidth;
	/**
	 * Horizontal centre of the arm's arc, set to the screen width.
	 */
	private int scrollLimit;
	private int baseY;
	private int lowY;
	private int highY;
	private int tipX;
	private int tipY;
	private int phase;
	private int dir;
	private int radius;
	/**
	 * Argument passed to GameUtil.cos and GameUtil.sin for the arm tip, kept between minSweep and
	 * maxSweep.
	 */
	private int sweep;
	private int maxSweep;
	private int hitMargin;
	/**
	 * Sweep value at which the held item is launched.
	 */
	private int triggerY;
	private int minSweep;
	private boolean triggered;
	/**
	 * Slot of the item spawned by the last resetRound, or -1 when all three slots were busy.
	 */
	private int spawnIndex;
	/**
	 * Right and top edges of animation 1's bounds; an item entering this area is scored as landed
	 * and removed.
	 */
	private int stageX;
	private int stageY;
	/**
	 * Bounds of animations 18 to 26, indexed by item type minus 18, used to centre a held item on
	 * the arm tip.
	 */
	private int[] frameWidths;
	private int[] frameHeights;
	private int tick;
	/**
	 * Three item slots: [0],[1] pixel position, [2] active flag, [3],[4] per-update velocity
	 * change, [7] arm direction at spawn, [8] type, [9] 0 held or 1 moving, [10],[11] velocity,
	 * [12] knocked flag, [13],[14] position with 10 fraction bits.
	 */
	private int[][] items;
	private int[] typeTable;
	private static int[] typesA = {
		22, 23, 26
	};
	private static int[] typesB = {
		18, 20, 24, 25
	};
	public static int modeA = 1;
	public static int modeB = 2;
	/**
	 * Static, so each constructor call sets it for every instance; typesA is used when it equals
	 * modeA, otherwise typesB.
	 */
	private static int mode = 2;
	private static int[] bonusTypes = {
		19, 21
	};
	/**
	 * Per-type flags so every type in typeTable (usedA) or bonusTypes (usedB) is drawn once before
	 * any type repeats.
	 */
	private int[] usedA;
	private int[] usedB;
	private int spawnTimer;
	private int spawnDelay;
	private int speedParam;
	private int velocity;
	/**
	 * step/divisor scales each flight step, for example 6/10 at difficulty 1.
	 */
	private int step;
	private int divisor;
	/**
	 * Percent chance that a new item takes its type from bonusTypes.
	 */
	private int chance;
	private int bonusLanded;
	private int otherKnocked;
	private int bonusKnocked;
	
	public GameScene3(int gameMode)
	{
		this.startY = 142;
		this.cursorOffsetX = 78;
		this.handOffsetX = 17;
		this.handOffsetY = 13;
		this.triggered = false;
		this.frameWidths = new int[9];
		this.frameHeights = new int[9];
		this.spawnDelay = 10;
		this.lowY = 60;
		this.highY = 130;
		
		this.scrollLimit = GameUtil.screenWidth;
		this.radius = 30;
		this.minSweep = 60;
		this.maxSweep = 300;
		this.hitMargin = 100;

		mode = gameMode;
	}
	
	public final boolean initialize() 
	{
		GameBase.initScene(14);
		
		this.bonusLanded = 0;
        this.otherKnocked = 0;
        this.bonusKnocked = 0;
		
		// Difficulties 1 and 2 share settings, as do 3 and 4; 5 is fastest and uses chance 70. Any
		// other value leaves these fields unchanged.
		switch(GameBase.getDifficulty())
		{
			case 1:
				this.speedParam = 1;
				this.velocity = 8;
				this.step = 6;
				this.divisor = 10;
				this.chance = 50;
				break;
			case 2:
				this.speedParam = 1;
				this.velocity = 8;
				this.step = 6;
				this.divisor = 10;
				this.chance = 50;
				break;
			case 3:
				this.speedParam = 2;
				this.velocity = 14;
				this.step = 8;
				this.divisor = 10;
				this.chance = 50;
				break;
			case 4:
				this.speedParam = 2;
				this.velocity = 14;
				this.step = 8;
				this.divisor = 10;
				this.chance = 50;
				break;
			case 5:
				this.speedParam = 2;
				this.velocity = 20;
				this.step = 10;
				this.divisor = 10;
				this.chance = 70;
				break;
			default : 
				
				break;
		}
		
		this.sprite = new Sprite();
		this.sprite.load(50, 1);
		this.sprite.setAnimation(5, 0, true);
		this.sprite.computeBounds();
        this.ringWidth = Sprite.bounds[2] - Sprite.bounds[0] + 1;
        
        this.cursor = new Sprite();
        this.cursor.load(50, 1);
        this.cursor.setAnimation(2, 0, true);
       
        this.hand = new Sprite();
        this.hand.load(50, 1);
        this.hand.setPosition(this.startX + this.cursorOffsetX + this.handOffsetX, this.startY + this.handOffsetY);
        
        // One sprite does all the measuring: animation 1 gives the stage edges, then each type
        // animation gives its frame size.
        this.sprite.setAnimation(1, 0, true);
        this.sprite.computeBounds();
        this.stageX = Sprite.bounds[2];
        this.stageY = Sprite.bounds[1];
		
		for(int i=0; i < this.frameWidths.length; i++)
        {
            this.sprite.setAnimation(i + 18, 0, true);
            this.sprite.computeBounds();
            this.frameWidths[i] = Sprite.bounds[2] - Sprite.bounds[0];
            this.frameHeights[i] = Sprite.bounds[3] - Sprite.bounds[1];
        }		
		  this.items = new int[3][15];
          if(mode == modeA)
          {
          	this.typeTable = typesA;
              this.usedA = new int[typesA.length];
          }  else
          {
          	this.typeTable = typesB;
              // usedA is sized to whichever table typeTable refers to, so its indices match
              // typeTable's.
              this.usedA = new int[typesB.length];
          }
          this.usedB = new int[bonusTypes.length];
		
		 GameUtil.initPopups(3);
		 GameUtil.initEffects(3);
		 GameUtil.initParticles(50, 1, this.stageY);
		 
		 this.state = 0;
		 this.hand.setAnimation(3, 0, true);
		 // resetRound fills a slot in items and reads the used flags, so it must come after they
		 // are allocated.
		 this.resetRound();
		 this.spawnTimer = this.spawnDelay;

		 return false;
	}
	
	/**
	 * Layers are drawn back to front: background animations 0 and 1, the cursor, the arm's back
	 * layer, items, the arm's front layer, then hand, effects, particles, popups and HUD.
	 */
	public final void paint(Graphics graphics) 
	{
		 this.sprite.setPosition(0, 0);
		 this.sprite.setAnimation(0, 0, false);
         this.sprite.draw(graphics);
         this.sprite.setPosition(0, 0);
         this.sprite.setAnimation(1, 0, false);
         this.sprite.draw(graphics);
         this.cursor.setPosition(0, 0);
         this.cursor.draw(graphics);
         // The arm is drawn only in phase 0. Its frame depends on swing direction and on whether
         // the item has been launched.
         if(this.phase == 0)
         {
         	switch(this.dir)
             {
             case 1: 
                 if(!this.triggered)
                     this.sprite.setAnimation(9, 0, false);
                 else
                     this.sprite.setAnimation(11, 0, false);
                 break;
                 
             case 2: 
                 if(!this.triggered)
                     this.sprite.setAnimation(6, 0, false);
                 else
                     this.sprite.setAnimation(8, 0, false);
                 break;
             }
             this.sprite.setPosition(this.tipX, this.tipY);
             this.sprite.draw(graphics);
         }
         for(int i=0; i < this.items.length; i++)
         {
         	if(this.items[i][2] == 0)
                 continue;
             // Items left of stageX are clipped at the stage top, so they disappear into it. The
             // full-screen clip is restored after each item.
             if(this.items[i][0] < this.stageX)
                 graphics.setClip(0, 0, GameUtil.screenWidth, this.stageY);
             this.sprite.setPosition(this.items[i][0], this.items[i][1]);
             // Knocked items flicker between frames 0 and 4 on even and odd ticks.
             if(this.items[i][12] == 0)
                 this.sprite.setAnimation(this.items[i][8], 0, false);
             else
             if(this.tick % 2 == 0)
                 this.sprite.setAnimation(this.items[i][8], 0, false);
             else
                 this.sprite.setAnimation(this.items[i][8], 4, false);
             this.sprite.draw(graphics);
             graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
         }
         // This front layer is drawn after the items so it overlaps the held item. It is dropped
         // once the item is launched.
         if(this.phase == 0 && !this.triggered)
         {
         	switch(this.dir)
             {
             case 1: 
                 this.sprite.setAnimation(10, 0, false);
                 break;

             case 2: 
                 this.sprite.setAnimation(7, 0, false);
                 break;
             } 
             this.sprite.setPosition(this.tipX, this.tipY);
             this.sprite.draw(graphics);
         }
         this.hand.draw(graphics);
         GameUtil.drawEffects(graphics);
         GameUtil.drawParticles(graphics);
         GameUtil.drawPopups(graphics);
         GameBase.drawHud(graphics);
		
	}
	
	public final int update(int elapsed) 
	{
		this.tick++;
		GameBase.updateTimer(elapsed);
		GameUtil.updateEffects(elapsed);
		GameUtil.updateParticles(elapsed);
		GameUtil.updatePopups();
		// 101 is returned unless time-up hands control to GameBase.nextScene.
		int result = 101;
		// Counting down from spawnDelay 10 to -1 takes 11 updates, so a few particles appear just
		// above the stage every 11th update.
		if(--this.spawnTimer < 0)
        {
            int count = GameUtil.randomRange(0, 3);
            for(int i = 0; i < count; i++)
                GameUtil.spawnParticle(GameUtil.randomRange(0, this.stageX), this.stageY - GameUtil.randomRange(0, 20), 90, -3, GameUtil.randomRange(0, 2) != 1 ? -2 : 2, 12);

            this.spawnTimer = this.spawnDelay;
        }
		
		this.cursor.update(elapsed);
		// Hand, arm, items and time-up handling advance only while GameBase reports running;
		// timers, effects, particles and the cursor update regardless.
		if(GameBase.isRunning())
		{
			switch(this.state)
	        {
	        case 0: 
	            this.hand.setAnimation(3, 0, true);
	            this.state = 1;
	            break;

	        case 1: 
	            // A swing starts only once the hand has returned to state 1 and before a result
	            // exists.
	            if(!GameBase.isResultSet() && GameUtil.isKeyPressed(16))
	            {
	                this.hand.setPosition(this.startX, this.startY);
	                this.hand.setAnimation(5, 0, false);
	                this.state = 2;
	            }
	            break;

	        case 2: 			
				this.hand.update(elapsed);
				// When the swing animation ends, the hand returns to its rest position. State 3
				// then holds it for 6 updates (5 down to -1) before it re-arms.
				if(this.hand.isAnimationDone())
				{
					this.hand.setPosition(this.startX + this.cursorOffsetX + this.handOffsetX, this.startY + this.handOffsetY);
					this.hand.setAnimation(4, 0, true);
					this.stateTimer = 5;
					this.state = 3;
					break;
				}
				 // Hits are tested on every update of the swing. Items already knocked are
				 // skipped, so each item is counted at most once.
				 for(int i = 0; i < this.items.length; i++)
				 {
					 if(this.items[i][2] == 0 || this.items[i][12] != 0)
	                 continue;
					 int itemX = this.items[i][0];
					 int itemY = this.items[i][1];

					 // hit when the item lies on the ring swept by the hand
					 int dist = GameUtil.sqrt(Math.abs(this.startX - itemX) * Math.abs(this.startX - itemX) + Math.abs(this.startY - itemY) * Math.abs(this.startY - itemY));
	                 // Example: cursorOffsetX 78 and ringWidth 20 accept distances 69 to 87.
	                 boolean hit = dist > this.cursorOffsetX - this.ringWidth / 2 && dist < this.cursorOffsetX + this.ringWidth / 2;
	                 if(hit)
	                 {
	                	 // A knocked item gets integer velocities and no acceleration. With [12]
	                	 // set, it moves in whole pixels through the else branch below, even if it
	                	 // had been launched in fixed point.
	                	 this.items[i][9] = 1;
                         this.items[i][10] = GameUtil.randomRange(-10, 10);
                         this.items[i][11] = -20;
                         this.items[i][3] = 0;
                         this.items[i][4] = 0;
                         this.items[i][12] = 1;
                         GameUtil.spawnEffect(this.items[i][0], this.items[i][1], 50, 1, 27);
                         // Types 19 and 21 are the bonusTypes and have their own counter.
                         if(this.items[i][8] == 19 || this.items[i][8] == 21)
                         {
                             GameUtil.spawnPopup(this.items[i][0], this.items[i][1], 0, -12, 1, 2);
                             this.bonusKnocked++;
                         } else
                         {
                             GameUtil.spawnPopup(this.items[i][0], this.items[i][1], 0, -12, 1, 0);
                             this.otherKnocked++;
                         }
						
					 }
				 }
	            break;

	        case 3: 
	            if(--this.stateTimer < 0)
	                this.state = 0;
	            break;
	        }
	        switch(this.phase)
	        {
	        // Example at velocity 8 from minSweep 60: after 13 updates the sweep reaches 164,
	        // which is at least triggerY 160, so the item launches. After 31 updates it reaches
	        // 308, is clamped to 300, and the arm stops in phase 1.
	        case 0: 
	            this.sweep += this.velocity;
	            if(this.velocity > 0 && this.sweep > this.maxSweep)
	            {
	                this.velocity = -this.velocity;
	                this.sweep = this.maxSweep;
	                this.phase = 1;
	            } else
	            if(this.velocity < 0 && this.sweep < this.minSweep)
	            {
	                this.velocity = -this.velocity;
	                this.sweep = this.minSweep;
	                this.phase = 1;
	            }
	            // The multiplication binds before the shift, so the product of cos and radius is
	            // shifted right by 10.
	            this.tipX = this.scrollLimit + (GameUtil.cos(this.sweep) * this.radius >> 10);
	            this.tipY = this.baseY + (GameUtil.sin(this.sweep) * this.radius >> 10);
	            // After launch only the tip keeps moving; launch happens at most once per round.
	            if(this.triggered)
					break;
	            // A forward sweep launches with velocity (-8, -18) and acceleration (0, 2). A
	            // backward sweep launches with (-18, 8) and (0, 1). Both are converted to fixed
	            // point.
	            if(this.velocity > 0 && this.sweep >= this.triggerY)
	            {
	                this.triggered = true;
	                int idx = this.spawnIndex;
	                if(idx >= 0)
	                {
	                    this.items[idx][9] = 1;
	                    this.items[idx][10] = -8;
	                    this.items[idx][11] = -18;
	                    this.items[idx][3] = 0;
	                    this.items[idx][4] = 2;
	                    convertToFixed(idx);
	                }
	                break;
	            }
	            if(this.velocity < 0 && this.sweep <= this.triggerY)
	            {
	                this.triggered = true;
	                int idx = this.spawnIndex;
	                if(idx >= 0)
	                {
	                    this.items[idx][9] = 1;
	                    this.items[idx][10] = -18;
	                    this.items[idx][11] = 8;
	                    this.items[idx][3] = 0;
	                    this.items[idx][4] = 1;
	                    convertToFixed(idx);
	                }
	            }
			    break;
				

	        case 2: 
	            // Waits until GameBase.getElapsedTime reaches 2000 before the next round.
	            if(GameBase.getElapsedTime() >= 2000L)
	                resetRound();
	            break;


			// Phase 1 (arm stopped) lands here, and nothing changes until an item leaves and sets
			// phase 2.
			default:
				
			break;
	        }
	        for(int i = 0; i < this.items.length; i++)
	        {
	            if(this.items[i][2] == 0)
	                continue;
	            switch(this.items[i][9])
	            {
	             case 0: 
	                // A held item follows the tip, centred by its frame size, which relies on
	                // types lying in 18 to 26.
	                this.items[i][0] = this.tipX - this.frameWidths[this.items[i][8] - 18] / 2;
	                this.items[i][1] = this.tipY - this.frameHeights[this.items[i][8] - 18] / 2;
	                break;

	             case 1: 
	                // The fixed-point step: at step 6 and divisor 10, a velocity of -8192 (-8 px)
	                // moves x by -4915, about -4.8 pixels. Position is updated before velocity.
	                if(this.items[i][12] == 0)
	                {
	                    this.items[i][13] += this.items[i][10] * this.step / this.divisor;
	                    this.items[i][14] += this.items[i][11] * this.step / this.divisor;
	                    this.items[i][0] = this.items[i][13] >> 10;
	                    this.items[i][1] = this.items[i][14] >> 10;
	                    this.items[i][10] += this.items[i][3] * this.step / this.divisor;
	                    this.items[i][11] += this.items[i][4] * this.step / this.divisor;
	                } else
	                {
	                    // Knocked items move by whole-pixel velocities that grow by the
	                    // acceleration each update.
	                    this.items[i][0] += this.items[i][10];
	                    this.items[i][1] += this.items[i][11];
	                    this.items[i][10] += this.items[i][3];
	                    this.items[i][11] += this.items[i][4];
	                }
	                break;
	            }
	            // Leaving the left, top or bottom edge deactivates the item without scoring it.
	            if(this.items[i][0] < 0 || this.items[i][1] > GameUtil.screenHeight || this.items[i][1] < 0)
	                this.items[i][2] = 0;
	            else
	            if(this.items[i][0] > 0 && this.items[i][0] < this.stageX && this.items[i][1] >= this.stageY)
	            {
	                // A landing deactivates the item, and only types 19 and 21 add to bonusLanded.
	                GameUtil.spawnEffect(this.items[i][0], this.stageY, 50, 1, 17);
	                this.items[i][2] = 0;
	                if(this.items[i][8] == 19 || this.items[i][8] == 21)
	                {
	                    GameUtil.spawnPopup(this.items[i][0], this.stageY, 0, -12, 1, 1);
	                    this.bonusLanded++;
	                }
	            }
	            // Inactive items were skipped above, so this fires only for an item that left
	            // during this update. It ends the round even while the arm is still swinging.
	            if(this.items[i][2] == 0)
	                this.phase = 2;
	        }

	        if(GameBase.isTimeUp())
	        {
	            // At time-up the result is set once from the current rating.
	            if(!GameBase.isResultSet())
	                GameBase.setResult(GameBase.computeRank(calcRating()));
	            // && binds before ||, so the scene ends either on key 16 once the result is ready
	            // or when the result times out.
	            if(GameBase.isResultReady() && GameUtil.isKeyPressed(16) || GameBase.isResultTimedOut())
	            {
	                result = GameBase.nextScene(GameBase.submitScore(calcRating(), true));
	            } else
	            {
	                result = 101;
	            }
	        }
		}
		return result;
	}
	
	/**
	 * items is nulled here, so update and paint must not run after release.
	 */
	public final void release() 
	{
		
        GameUtil.unloadImage(50, 1);
        this.sprite = null;
        this.cursor = null;
        this.hand = null;
        GameUtil.clearEffects();
        GameUtil.clearParticles();
        GameUtil.clearPopups();
        this.items = null;
	}
	
	public final void handleKey(int keyCode) 
	{
		GameUtil.forwardKey(keyCode);
	}
	
	/**
	 * Only one item is spawned per round, into the first free slot.
	 */
	private void resetRound()
    {
        this.phase = 0;
        // Places the tip out of view until update recomputes it in phase 0.
        this.tipX = 1000;
        // A side of 0 starts the arm at minSweep on highY moving forward. Any other value starts
        // it at maxSweep on lowY moving backward.
        int side = GameUtil.randomRange(0, this.speedParam);
        int i;
        if(side == 0)
        {
            this.dir = 2;
            this.tipY = this.highY;
            this.velocity = Math.abs(this.velocity);
            this.sweep = this.minSweep;
            this.baseY = this.highY;
            // triggerY sits hitMargin into the sweep: 60+100 = 160 going forward, or 300-100 = 200
            // going backward.
            this.triggerY = this.sweep + this.hitMargin;
        } else
        {
        	this.dir = 1;
            this.tipY = this.lowY;
            this.velocity = -Math.abs(this.velocity);
            this.sweep = this.maxSweep;
            this.baseY = this.lowY;
            this.triggerY = this.sweep - this.hitMargin;
        }
        this.triggered = false;
        int newDir = this.dir;
        for(i = 0; i < this.items.length; i++)
        {
            if(this.items[i][2] == 0)
            {
                this.items[i][2] = 1;
                this.items[i][9] = 0;
                int roll = GameUtil.randomRange(0, 100);
                int freeCount = 0;
                // A roll below chance picks a type from bonusTypes; otherwise it picks from
                // typeTable.
                if(roll < this.chance)
                {
                    // freeCount becomes 1 at the first unused type and the loop stops there. It
                    // stays 0 only when every type has been used.
                    for(int j = 0; j < this.usedB.length; j++)
                    {
                        if(this.usedB[j] != 0)
                            continue;
                        freeCount++;
                        break;
                    }

                    // every type used once: start a new cycle
                    if(freeCount == 0)
                    {
                        for(int j = 0; j < this.usedB.length; j++)
                            this.usedB[j] = 0;

                    }
                    // After the reset above at least one flag is 0, so the redraw loop can end.
                    // side is reused here as an index.
                    do
                        side = GameUtil.randomRange(0, bonusTypes.length);
                    while(this.usedB[side] == 1);
                    this.items[i][8] = bonusTypes[side];
                    this.usedB[side] = 1;
                } else
                {
                    for(int j = 0; j < this.usedA.length; j++)
                    {
                        if(this.usedA[j] != 0)
                            continue;
                        freeCount++;
                        break;
                    }

                    if(freeCount == 0)
                    {
                        for(int j = 0; j < this.usedA.length; j++)
                            this.usedA[j] = 0;

                    }
                    do
                        side = GameUtil.randomRange(0, this.typeTable.length);
                    while(this.usedA[side] == 1);
                    this.items[i][8] = this.typeTable[side];
                    this.usedA[side] = 1;
                }
                this.items[i][0] = this.tipX;
                this.items[i][1] = this.tipY;
                this.items[i][7] = newDir;
                this.items[i][12] = 0;
                break;
            }
        }

        // When the loop ran off the end, every slot was busy, and -1 makes the trigger launch
        // nothing this round.
        this.spawnIndex = i >= this.items.length ? -1 : i;
        if(this.state == 3)
            this.state = 0;
    }
	
	// moves position, speed and acceleration to fixed point with 10 fraction bits
	private void convertToFixed(int idx)
    {
        // Example: pixel x 100 becomes 102400, and velocity -8 becomes -8192. [0] and [1] stay in
        // pixels and are refreshed from [13],[14] >> 10.
        this.items[idx][13] = this.items[idx][0] << 10;
        this.items[idx][14] = this.items[idx][1] << 10;
        this.items[idx][10] <<= 10;
        this.items[idx][11] <<= 10;
        this.items[idx][3] <<= 10;
        this.items[idx][4] <<= 10;
    }
	
	/**
	 * Example: one bonus landed, two other knocks and three bonus knocks give 100 - 15 - 40 + 3 =
	 * 48 before clampScore.
	 */
	private int calcRating()
    {
        return GameBase.clampScore(100 - bonusLanded * 15 - otherKnocked * 20 + bonusKnocked);
    }
}
