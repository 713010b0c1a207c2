/*
 * Runs a timed mini-game round with a fill meter and falling objects. While key code 16 is held,
 * the meter fills, but it can only advance up to a bar width that grows when plain-type objects
 * reach the ground and shrinks when types 8 or 9 do. initialize sizes everything from sprite frame
 * bounds and must run before update or paint. update advances the meter phases, a per-object state
 * machine over the pooled objects array and a three-lane wave spawner, and paint draws that same
 * state. Positions, velocities, barWidth and scrollPosition share a 10-bit fixed-point format,
 * turned into pixels with >> 10, and computeScore turns the fill and counters into a ranked
 * result.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen3 extends GameBase {
    private Sprite mainSprite;
    private Sprite leftSprite;
    private Sprite rightSprite;
    private Sprite topSprite;
    private Sprite bombSprite;
    private Sprite missileSprite;
    private Sprite rocketSprite;

    private Effect powerMeter;
    private int meterId;

    /**
     * Horizontal screen centre, where paint draws the animation-14 prompt while phase is 0.
     */
    private final int centerX = GameUtil.screenWidth / 2;
    /**
     * Height of animation 1 plus one pixel, set in initialize; explodeY reads this field at
     * construction, before initialize has set it.
     */
    private int lowerHeight;
    private int spriteWidth;
    private int spriteHeight;

    /**
     * Counts update calls; its parity makes objects in state 3 alternate between frames 0 and 4.
     */
    private int frameCounter;

    /**
     * Meter phase: 0 waits for key 16, 1 fills while it is held, 2 is a short pause after release
     * that then returns to 0.
     */
    private int phase;
    private int phaseTimer;
    /**
     * Full meter length in pixels (frame 15 width minus 8); reaching it ends the round, and
     * adjustBarWidth caps the target at it.
     */
    private int trackWidth;
    /**
     * Meter thickness in pixels (frame 15 height minus 3), centred on y 20 in paint and in the
     * power meter item.
     */
    private int meterHeight;

    /**
     * Kept at or below barWidth, so the fill can only catch up with the bar and never pass it.
     */
    private int scrollPosition;     // current scroll position of the "loading" bar (fixed-point)
    /**
     * Starts at -1 so that the first advance of the fill counts as growth.
     */
    private int lastScrollPosition; // last scroll position (fixed-point)
    private int unitScale = 1024;   // fixed-point scale (1.0 == 1024)
    private int halfUnitScale = unitScale / 2;
    private boolean finished;

    /**
     * Gradient end points; paint uses only their summed channel difference, 0 + 222 + 222 = 444,
     * and keeps red at startR.
     */
    private int startR = 33;
    private int startG = 255;
    private int startB = 33;
    private int endR = 33;
    private int endG = 33;
    private int endB = 255;

    /**
     * Moves one pixel (1024) per update toward targetBarWidth; both values stay multiples of 1024,
     * so the bar lands on the target exactly.
     */
    private int barWidth;             // animated width (fixed-point)
    private int targetBarWidth;       // target width (fixed-point)
    private int barColor = 0x00f30060; // base bar color

    /**
     * Set to 20% of trackWidth for every difficulty, e.g. a trackWidth of 100 gives 20 px per
     * landing.
     */
    private int hitShift;   // bar width change in pixels when an object lands

    /**
     * Set to reloadTime (3) when a type 8 or 9 object lands, and decremented on every running
     * update.
     */
    private int flashTimer; // set when a wrong object lands, then counts down

    /**
     * Six pooled slots of 12 ints: 0-1 position, 2-3 velocity and 4-5 acceleration (all
     * fixed-point), 6 active flag, 7 state, 8 frame, 9 type (used as the animation), 10 wait
     * countdown, and 11 lane 0-2, which picks the launch key and sprite.
     */
    private int[][] objects;
    /**
     * Number of updates an object waits in state 0 before it starts dropping.
     */
    private int spawnInterval;
    private final int explodeX = GameUtil.screenWidth / 2;
    /**
     * Field initialisers run before initialize, while lowerHeight is still 0, so this value is
     * 224, the same ground line that update tests against.
     */
    private final int explodeY = 224 - lowerHeight;
    /**
     * Objects are clipped to rows above this y (the top of animation 2 plus 5), so they are not
     * drawn below it.
     */
    private int clipBottom;

    /**
     * Reused output buffer that spreadVelocity fills with an x and y velocity.
     */
    private int[] tmpVelocity;

    /**
     * At most one of these three flags is true per update, taken from the first matching key in
     * bomb, missile, rocket order.
     */
    private boolean bombPressed;
    private boolean missilePressed;
    private boolean rocketPressed;
    /**
     * True from a launch until the lane sprite's animation ends or the object leaves the top;
     * while it is set no launch key is read, so only one launch runs at a time.
     */
    private boolean launchLocked;

    /**
     * Wave spawner state: wavePhase 0 rolls a delay, 1 counts it down and then spawns, and 2 waits
     * for the pool to empty; laneUsed marks the lanes filled in the current wave.
     */
    private int waveTimer;
    private int wavePhase;
    private int[] laneUsed;

    private int destroyedCount;
    private int lostCount;
    private int missedCount;

    /**
     * Bounds for how many objects per wave take their type from the range starting at 8; the
     * remaining lanes get types from the range starting at 5.
     */
    private int minCount;
    private int maxCount;

    /**
     * Updates the meter graphic stays visible after it last grew; it is reset to 10 on growth and
     * the graphic is hidden once the timer drops below 0.
     */
    private int reloadTimer;
    private int reloadTime = 3;


    // ===== Init =====
    public final boolean initialize() {
        initScene(19);

        // All seven sprites load the same resource (60, 1) and differ only in the animation each
        // one is set to.
        mainSprite = new Sprite();
        mainSprite.load(60, 1);

        leftSprite = new Sprite();
        leftSprite.load(60, 1);

        rightSprite = new Sprite();
        rightSprite.load(60, 1);

        topSprite = new Sprite();
        topSprite.load(60, 1);


        // Compute internal sizes from frame bounds
        mainSprite.setAnimation(15, 0, false);
        // computeBounds writes into the shared static Sprite.bounds, so each size must be read
        // right after its own setAnimation and computeBounds pair, before the next pair overwrites
        // it.
        mainSprite.computeBounds();
        // Width is bounds[2] - bounds[0]; for example, a frame spanning 0..107 gives a trackWidth
        // of 99.
        trackWidth = (Sprite.bounds[2] - Sprite.bounds[0]) - 8;
        meterHeight = (Sprite.bounds[3] - Sprite.bounds[1]) - 3;

        mainSprite.setAnimation(1, 0, false);
        mainSprite.computeBounds();
        lowerHeight = (Sprite.bounds[3] - Sprite.bounds[1]) + 1;

        mainSprite.setAnimation(2, 0, false);
        mainSprite.computeBounds();
        clipBottom = Sprite.bounds[1] + 5;

        mainSprite.setAnimation(14, 0, false);
        mainSprite.computeBounds();
        spriteWidth = (Sprite.bounds[2] - Sprite.bounds[0]) + 1;
        spriteHeight = (Sprite.bounds[3] - Sprite.bounds[1]) + 1;

        bombSprite = new Sprite();
        bombSprite.load(60, 1);

        missileSprite = new Sprite();
        missileSprite.load(60, 1);

        rocketSprite = new Sprite();
        rocketSprite.load(60, 1);

        // Initialize counters
        destroyedCount = 0;
        lostCount = 0;
        missedCount = 0;

        // Level configuration
        switch (getDifficulty()) {
            case 1:
            case 2:
                spawnInterval = 40;
                hitShift = (trackWidth * 20) / 100;
                minCount = 0;
                maxCount = 1;
                break;
            case 3:
            case 4:
                spawnInterval = 30;
                hitShift = (trackWidth * 20) / 100;
                minCount = 1;
                maxCount = 2;
                break;
            case 5:
                spawnInterval = 25;
                hitShift = (trackWidth * 20) / 100;
                minCount = 1;
                maxCount = 2;
                break;
        }

        topSprite.setAnimation(4, 0, true);

        rightSprite.setAnimation(3, 0, true);
        leftSprite.setAnimation(2, 0, true);
        phase = 0;
        lastScrollPosition = -1;
        scrollPosition = 0;
        barWidth = 0;
        targetBarWidth = 0;
        finished = false;
        reloadTimer = 0;

        // Object pool (used for pooling objects)
        objects = new int[6][12];
        tmpVelocity = new int[2];


        waveTimer = 0;
        // Starting in wavePhase 1 with waveTimer 0 makes the first wave spawn on the first update
        // after the 2 s delay, because the timer drops to -1 at once.
        wavePhase = 1;

        laneUsed = new int[3];

        launchLocked = false;
        flashTimer = 0;

        GameUtil.initPopups(6);

        // The meter item sits at x 12 with height meterHeight centred on y 20, matching the
        // rectangles that paint draws; it starts hidden, and update shows it only while the fill
        // grows.
        powerMeter = new Effect(60, 1, 16, 4, 2);
        meterId = powerMeter.addItem(12, 20 - meterHeight / 2, 1, meterHeight, 5, 0, 0, false);
        powerMeter.hide(meterId);

        return false;
    }


    /**
     * Draws back to front: background, top and right layers, clipped objects, left layer and
     * foreground, then the meter, popups and HUD, so later draws cover earlier ones.
     */
    public final void paint(Graphics graphics) {

        // mainSprite is shared across several animations, so each draw sets its position and
        // animation first.
        mainSprite.setPosition(0, 0);
        mainSprite.setAnimation(0, 0, false);
        mainSprite.draw(graphics);


        topSprite.setPosition(0, 0);
        topSprite.draw(graphics);
        rightSprite.setPosition(0, 0);
        rightSprite.draw(graphics);

        // Objects are drawn only until a result is set; the clip is restored to the full screen
        // afterwards, so the later layers are not cut off.
        if (!isResultSet()) {
            graphics.setClip(0, 0, GameUtil.screenWidth, clipBottom);
            for (int i = 0; i < objects.length; i++) {
                if (objects[i][6] != 0) {
                    // draw the object based on its state
                    mainSprite.setPosition(objects[i][0] >> 10, objects[i][1] >> 10);
                    // Slot 9 is used directly as the animation and slot 8 as its frame; in state 3
                    // the frame alternates between 0 and 4.
                    mainSprite.setAnimation(objects[i][9], objects[i][8], false);
                    mainSprite.draw(graphics);

                    // In state 0, a lane marker (animation 11, 12 or 13 for lane 0, 1 or 2) is
                    // drawn spriteHeight below the object to show which key launches it.
                    if (objects[i][7] == 0) {
                        switch (objects[i][11]) {
                            case 0:
                                mainSprite.setAnimation(11, 0, false);
                                break;
                            case 1:
                                mainSprite.setAnimation(12, 0, false);
                                break;
                            case 2:
                                mainSprite.setAnimation(13, 0, false);
                                break;
                        }
                        mainSprite.setPosition(objects[i][0] >> 10, (objects[i][1] >> 10) + spriteHeight);
                        mainSprite.draw(graphics);
                    }

                    // During launch and flight, the lane's launch sprite is drawn at the position
                    // it was given when its key was pressed.
                    if (objects[i][7] == 2 || objects[i][7] == 3) {
                        switch (objects[i][11]) {
                            case 0:
                                bombSprite.draw(graphics);
                                break;
                            case 1:
                                missileSprite.draw(graphics);
                                break;
                            case 2:
                                rocketSprite.draw(graphics);
                                break;
                        }
                    }
                }
            }
            graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        }

        leftSprite.setPosition(0, 0);
        leftSprite.draw(graphics);

        mainSprite.setPosition(0, 0);
        mainSprite.setAnimation(1, 0, false);
        mainSprite.draw(graphics);

        // In phase 0, the animation-14 prompt is shown at the screen centre on the ground line.
        if (phase == 0) {
            mainSprite.setPosition(centerX, 224);
            mainSprite.setAnimation(14, 0, false);
            mainSprite.draw(graphics);
        }


        // let's draw a "loading" bar
        int steps = scrollPosition >> 10;
        int r = 0;
        int g = 0;
        int b = 0;
        int stepSize = 0;
        int totalDiff = Math.abs(startR - endR) + Math.abs(startG - endG) + Math.abs(startB - endB);


        // --- Draw the target-width rectangle in the base color ---
        graphics.setColor(barColor);
        graphics.fillRect(12, 20 - meterHeight / 2, barWidth >> 10, meterHeight);

        // For example, 100 filled pixels give stepSize 444 / 100 = 4; with no fill the guard skips
        // the division and the loop below draws nothing.
        if (steps != 0) {
            stepSize = totalDiff / steps;
        }

        // lets change drawn bar color
        for (int i = 0; i < steps; i++) {
            b = startB;
            g = startG;
            r = startR;
            int offset = 0;
            if ((b = b + stepSize * i) > 255) {
                offset = b - 255;
                b = 255;
            }
            if (offset > 0) {
                g -= offset;
            }
            graphics.setColor(r, g, b);
            graphics.fillRect(12 + i, 20 - meterHeight / 2, 1, meterHeight);
        }


        // Animation 15, the frame whose bounds defined trackWidth and meterHeight, is drawn over
        // the fill at the meter origin.
        mainSprite.setPosition(12, 20);
        mainSprite.setAnimation(15, 0, false);
        mainSprite.draw(graphics);

        powerMeter.draw(graphics);

        GameUtil.drawPopups(graphics);
        drawHud(graphics);
    }


    /**
     * Advances one frame. Timers, the meter effect and popups update every call. While the game is
     * running it also steps the meter phases (only before time is up and the meter is full), eases
     * the bar width, reads launch input and steps the objects and waves. Finally it sets the
     * result and returns nextScene's value once the scene may be left, and 101 otherwise.
     */
    public final int update(int frameDelta) {

        updateTimer(frameDelta);
        frameCounter += 1;
        powerMeter.update(frameDelta);
        GameUtil.updatePopups();

        if (isRunning()) {
            if (!isTimeUp()) {
                if (!finished) {
                    int dt = frameDelta;
                    switch (phase) {

                        case 0: // Phase 0: wait for key held then transition to phase 1
                            // Key 16 is read with isKeyPressed and never cleared, so holding it
                            // carries straight into phase 1.
                            if (GameUtil.isKeyPressed(16))
                                phase = 1;
                            break;

                        case 1:
                            leftSprite.update(dt);
                            rightSprite.update(dt);
                            topSprite.update(dt);

                            // while the key is held, increase the bar
                            if (GameUtil.isKeyPressed(16)) {

                                // Advance fixed-point scroll (increment by halfUnitScale each frame while held)
                                int inc = halfUnitScale;
                                int targetFixed = trackWidth << 10;

                                // advance toward the bar width while key held
                                if (scrollPosition < barWidth) {
                                    scrollPosition += inc;
                                    if (scrollPosition > barWidth)
                                        scrollPosition = barWidth;
                                }

                                // check completion
                                if (scrollPosition >= targetFixed) {
                                    scrollPosition = targetFixed;
                                    finished = true;
                                }

                                // Visual update: only when a whole pixel is filled and the position grew
                                if ((scrollPosition >> 10) > 0 && scrollPosition > lastScrollPosition) {
                                    powerMeter.show(meterId);
                                    powerMeter.setWidth(meterId, scrollPosition >> 10);

                                    // Because the countdown below runs in the same update, the
                                    // meter stays visible for about ten more updates after the
                                    // last growth.
                                    reloadTimer = 10;
                                }

                                lastScrollPosition = scrollPosition;
                            } else {
                                // key released -> go to phase 2 for a short delay (then back to 0)
                                phase = 2;
                                phaseTimer = 3;
                            }
                            break;

                        case 2:
                            leftSprite.update(dt);
                            topSprite.update(dt);
                            phaseTimer--;
                            if (phaseTimer < 0)
                                phase = 0;
                            break;
                    }
                }
            }

            int i;

            // count down until the meter bar is hidden again
            reloadTimer -= 1;
            if (reloadTimer < 0)
                powerMeter.hide(meterId);


            // Adjust animated barWidth toward targetBarWidth in fixed-point units
            if (barWidth < targetBarWidth) {
                barWidth += unitScale;
                if (barWidth > targetBarWidth)
                    barWidth = targetBarWidth;
            }
            if (barWidth > targetBarWidth) {
                barWidth -= unitScale;
                if (barWidth < 0)
                    barWidth = 0;
                // Shrinking the bar also pulls the fill back, keeping scrollPosition at or below
                // barWidth, so progress can be lost.
                if (scrollPosition > barWidth)
                    scrollPosition = barWidth;
            }

            bombPressed = false;
            missilePressed = false;
            rocketPressed = false;

            // Only the first pressed key in this order counts, and it is cleared so that one press
            // launches once.
            if (!isResultSet() && !launchLocked) {
                if (GameUtil.isKeyPressed(524288)) {
                    bombPressed = true;
                    GameUtil.clearKey(524288);
                } else if (GameUtil.isKeyPressed(262144)) {
                    missilePressed = true;
                    GameUtil.clearKey(262144);
                } else if (GameUtil.isKeyPressed(131072)) {
                    rocketPressed = true;
                    GameUtil.clearKey(131072);
                }
            }

            // frameDelta is passed to the launch sprites as their animation step.
            int gravity = frameDelta;
            for (i = 0; i < objects.length; i++) {
                if (objects[i][6] != 0) { // active
                    switch (objects[i][7]) {
                        // Slot 10 counts down from spawnInterval, so the object stays launchable
                        // for about that many updates, e.g. 40 on difficulty 1.
                        case 0: // ready to be launched, should wait for enabler
                            objects[i][10]--;

                            // when time runs out, let it drop
                            if (objects[i][10] < 0) {
                                objects[i][7] = 1; // dropping
                                break;
                            }

                            // wait for "enable" signal to launch!
                            if (objects[i][11] == 0 && bombPressed) {
                                bombSprite.setAnimation(10, 0, false);
                                bombSprite.setPosition(objects[i][0] >> 10, objects[i][1] >> 10);

                                launchLocked = true;
                                objects[i][7] = 2; // switch to launching State
                            }
                            if (objects[i][11] == 1 && missilePressed) {
                                missileSprite.setAnimation(10, 0, false);
                                missileSprite.setPosition(objects[i][0] >> 10, objects[i][1] >> 10);

                                launchLocked = true;
                                objects[i][7] = 2; // switch to launching State
                            }
                            if (objects[i][11] == 2 && rocketPressed) {
                                rocketSprite.setAnimation(10, 0, false);
                                rocketSprite.setPosition(objects[i][0] >> 10, objects[i][1] >> 10);

                                launchLocked = true;
                                objects[i][7] = 2; // switch to launching State
                            }
                            break;

                        // The velocity applied here was set by spreadVelocity at the end of the
                        // bounce, since states 0 and 2 do not move the object.
                        case 1: // dropping...
                            moveObject(i);
                            // The ground is y 224 px. Plain types raise the target bar width by
                            // hitShift, while types 8 and 9 lower it and set flashTimer. In both
                            // cases the slot is freed.
                            if ((objects[i][1] >> 10) > 224) { // touches the ground level

                                if (isPlainType(objects[i][9])) { // different handling for a plain type
                                    // adjust the score
                                    adjustBarWidth(hitShift);

                                    if (!isPlainType(objects[i][9])) { // different handling for a plain type
                                        GameUtil.spawnPopup(objects[i][0] >> 10, objects[i][1] >> 10, 0, -12, 1, 1);
                                        lostCount += 1;
                                    }

                                } else {
                                    flashTimer = reloadTime;
                                    adjustBarWidth(-hitShift);
                                }
                                objects[i][6] = 0; // delete the object
                            }
                            break;

                        // Waits until the lane sprite's animation collides with a spriteWidth-wide
                        // area at the object's pixel position. On contact the object is sent right
                        // at 6 px and up at 20 px per update, scored by launchShot and moved to
                        // state 3.
                        case 2: // launching
                            switch (objects[i][11]) {

                                case 0:
                                    bombSprite.update(gravity);
                                    if (bombSprite.collide(objects[i][0] >> 10, objects[i][1] >> 10, spriteWidth) != -1) {
                                        objects[i][2] = 6144;
                                        objects[i][3] = -20480;
                                        launchShot(i);
                                        objects[i][7] = 3; // switch to "after launch" stage
                                    }
                                    break;
                                case 1:
                                    missileSprite.update(gravity);
                                    if (missileSprite.collide(objects[i][0] >> 10, objects[i][1] >> 10, spriteWidth) != -1) {
                                        objects[i][2] = 6144;
                                        objects[i][3] = -20480;
                                        launchShot(i);
                                        objects[i][7] = 3;
                                    }
                                    break;
                                case 2:
                                    rocketSprite.update(gravity);
                                    if (rocketSprite.collide(objects[i][0] >> 10, objects[i][1] >> 10, spriteWidth) != -1) {
                                        objects[i][2] = 6144;
                                        objects[i][3] = -20480;
                                        launchShot(i);
                                        objects[i][7] = 3; // switch to "after launch" stage
                                    }
                                    break;
                            }
                            break;

                        // Starting from the 80 px rest line, y goes 60, 42, 26, 12, 0, -10, so the
                        // slot is freed on the sixth update; launchLocked is cleared then, or
                        // earlier if the launch animation finishes first.
                        case 3: // After launch, flying away...
                            moveObject(i);

                            switch (objects[i][11]) {

                                case 0:
                                    bombSprite.update(gravity);
                                    if (bombSprite.isAnimationDone()) {
                                        bombSprite.release();
                                        launchLocked = false;
                                    }
                                    break;

                                case 1:
                                    missileSprite.update(gravity);
                                    if (missileSprite.isAnimationDone()) {
                                        missileSprite.release();
                                        launchLocked = false;
                                    }
                                    break;

                                case 2:
                                    rocketSprite.update(gravity);
                                    if (rocketSprite.isAnimationDone()) {
                                        rocketSprite.release();
                                        launchLocked = false;
                                    }
                                    break;
                            }

                            // make it blink;
                            if ((frameCounter % 2) == 0) {
                                objects[i][8] = 0;
                            } else {
                                objects[i][8] = 4;
                            }

                            // if it goes above 0, then let's kill it.
                            if ((objects[i][1] >> 10) < 0) {
                                objects[i][6] = 0; // delete the object
                                launchLocked = false;
                            }

                            break;

                        // New objects start here, falling from y 0 at 2 px per update squared
                        // until they pass 80 px; they then snap to 80 px and bounce up at 4 px per
                        // update.
                        case 4: // falling
                            moveObject(i);
                            if ((objects[i][1] >> 10) > 80) {
                                objects[i][1] = 81920;
                                objects[i][3] = -4096;
                                objects[i][7] = 5; // bounce
                            }

                            break;

                        // When the bounce comes back past 80 px, the object snaps to 80, takes a
                        // velocity that spreadVelocity computes from its position and (explodeX,
                        // explodeY), and waits in state 0.
                        case 5: // bouncing...
                            moveObject(i);
                            if ((objects[i][1] >> 10) > 80) {
                                objects[i][1] = 81920;
                                objects[i][3] = 0;

                                GameUtil.spreadVelocity(objects[i][0] >> 10, objects[i][1] >> 10, explodeX, explodeY, 8, tmpVelocity);
                                objects[i][2] = tmpVelocity[0];
                                objects[i][3] = tmpVelocity[1];

                                objects[i][7] = 0; // waiting for launch
                            }
                            break;

                    }
                }
            }

            // Waves start only after 2000 ms of elapsed time.
            if (getElapsedTime() >= 2000L) {

                switch (wavePhase) {
                    case 0:
                        // Rolls the delay before the next wave with randomRange(30, 50) and clears
                        // the lane marks.
                        waveTimer = GameUtil.randomRange(30, 50);
                        for (i = 0; i < laneUsed.length; i++)
                            laneUsed[i] = 0;
                        wavePhase = 1;
                        break;

                    case 1:
                        waveTimer--;
                        if (waveTimer < 0) {

                            // count objects take types from randomRange(8, 10), and the other 3 -
                            // count take types from randomRange(5, 8). With count at most 3, each
                            // lane gets exactly one object per wave and the do-while always finds
                            // a free lane.
                            int count = GameUtil.randomRange(minCount, maxCount + 1);

                            for (int s = 3 - count; s > 0; s--) {
                                do {
                                    i = GameUtil.randomRange(0, laneUsed.length);
                                } while (laneUsed[i] != 0);
                                laneUsed[i] = 1;
                                switch (i) {
                                    case 0:
                                        // The lane x positions are 61440, 122880 and 184320, that
                                        // is 60, 120 and 180 px.
                                        spawnObject(61440, 0, GameUtil.randomRange(5, 8), i);
                                        break;
                                    case 1:
                                        spawnObject(122880, 0, GameUtil.randomRange(5, 8), i);
                                        break;
                                    case 2:
                                        spawnObject(184320, 0, GameUtil.randomRange(5, 8), i);
                                        break;
                                }
                            }

                            for (int s = count; s > 0; s--) {
                                do {
                                    i = GameUtil.randomRange(0, laneUsed.length);
                                } while (laneUsed[i] != 0);
                                laneUsed[i] = 1;
                                switch (i) {
                                    case 0:
                                        spawnObject(61440, 0, GameUtil.randomRange(8, 10), i);
                                        break;
                                    case 1:
                                        spawnObject(122880, 0, GameUtil.randomRange(8, 10), i);
                                        break;
                                    case 2:
                                        spawnObject(184320, 0, GameUtil.randomRange(8, 10), i);
                                        break;
                                }
                            }

                            wavePhase = 2;
                        }
                        break;

                    // A new wave starts only after every slot is free, so a lane never holds
                    // objects from two waves.
                    case 2:
                        boolean allUnused = true;
                        for (i = 0; i < objects.length; i++) {
                            if (objects[i][6] != 0) {
                                allUnused = false;
                                break;
                            }
                        }
                        if (allUnused)
                            wavePhase = 0; // go to wave cycle
                        break;

                }
            }


            // decrement the flash timer
            flashTimer--;
            // Once time is up or the meter is full, the result is computed only once. The scene is
            // left when the result is ready and key 16 is held, or when the result times out.
            if (isTimeUp() || finished) {
                if (!isResultSet()) {
                    int score = computeScore();
                    int rank = computeRank(score);
                    setResult(rank);
                }

                if (isResultReady() && GameUtil.isKeyPressed(16) || isResultTimedOut()) {
                    return nextScene(submitScore(computeScore(), true));
                }
                return 101;
            }
        }
        return 101;
    }


    /**
     * Frees the image, effect and popups and nulls the sprite fields, so paint and update cannot
     * run after this.
     */
    public final void release() {

        GameUtil.unloadImage(60, 1);

        // release effects
        powerMeter.release();

        // Clear effects
        GameUtil.clearPopups();

        // drop the sprite references
        mainSprite = null;

        leftSprite = null;
        rightSprite = null;
        topSprite = null;

        bombSprite = null;
        missileSprite = null;
        rocketSprite = null;
    }


    public final void handleKey(int key) {
        GameUtil.forwardKey(key);
    }


    // adjust the target bar width in fixed-point units; delta is given in pixels
    private void adjustBarWidth(int delta) {
        targetBarWidth += delta << 10;
        if ((targetBarWidth >> 10) > trackWidth)
            targetBarWidth = trackWidth << 10;
        if (targetBarWidth < 0)
            targetBarWidth = 0;
    }


    /**
     * Plain types add to destroyedCount with a popup whose last argument is 1; types 8 and 9 add
     * to missedCount with 2.
     */
    private void launchShot(int idx) {

        if (isPlainType(objects[idx][9])) { // different handling for plain types
            GameUtil.spawnPopup(objects[idx][0] >> 10, objects[idx][1] >> 10, 0, -12, 1, 1);
            destroyedCount += 1;
            return;
        }
        GameUtil.spawnPopup(objects[idx][0] >> 10, objects[idx][1] >> 10, 0, -12, 1, 2);
        missedCount += 1;
    }


    /**
     * Types 8 and 9 are the only non-plain types; every other value counts as plain.
     */
    private boolean isPlainType(int type) {
        return (type != 8) && (type != 9);
    }


    /**
     * Position gains the old velocity first, then velocity gains the acceleration; an acceleration
     * of 2048 adds 2 px per update to the speed.
     */
    private void moveObject(int idx) {
        objects[idx][0] += objects[idx][2];
        objects[idx][1] += objects[idx][3];
        objects[idx][2] += objects[idx][4];
        objects[idx][3] += objects[idx][5];
    }


    /**
     * Uses the first inactive slot, and if all six slots are active the spawn is skipped. The y
     * argument is not read: each object starts at y 0 in falling state 4, and slot 4 is never
     * written, so it keeps its zero value.
     */
    private void spawnObject(int x, int y, int type, int param) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i][6] == 0) {
                objects[i][0] = x; // x
                objects[i][1] = 0; // y
                objects[i][9] = type; // type

                objects[i][8] = 0; // frame
                objects[i][7] = 0; // state

                objects[i][5] = 2048; // accel Y

                objects[i][10] = spawnInterval; // duration

                objects[i][11] = param; // Variation:
                objects[i][2] = 0; // vel X
                objects[i][3] = 0; // vel Y
                objects[i][7] = 4; // State
                objects[i][6] = 1; // active

                break;
            }
        }
    }


    /**
     * Starts at 100, takes 5 per destroyed and 20 per lost object, then subtracts the unfilled
     * share of the meter as a percentage. For example, trackWidth 100, a 60 px fill and 2
     * destroyed give 100 - 10 - 40 = 50 before clampScore.
     */
    private int computeScore() {
        int score = 100;
        score -= destroyedCount * 5;
        score -= lostCount * 20;
        int filled = scrollPosition >> 10;
        int empty = trackWidth - filled;
        if (empty > 0)
            score -= (empty * 100) / trackWidth;
        return clampScore(score);
    }
}
