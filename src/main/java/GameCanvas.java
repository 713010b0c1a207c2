/*
 * Runs a timed aiming mini-game scene, driven by three state machines that update() advances once
 * per frame. `phase` slides the launcher (ballX, ballY) in from the right, swings three aim lines
 * between angles 80 and maxAngle, and slides the launcher out again. `subState` reads the action
 * key (16) to lock the angle. A locked angle in 100..124 opens a target that a second press shoots
 * at; any other angle flies off as a miss and the round restarts. `state` moves the character
 * (ballPx, ballPy) through its enter, wait and leave cycle, and the end of that cycle starts the
 * next round. When time is up, paint() and update() switch to the result that calculateScore()
 * produces.
 */
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends GameBase {

    private int frameCount;
    private Sprite mainSprite;
    private Sprite shotSprite;
    private Sprite aimSprite;
    /**
     * 0 slides ballX in from the right, 1 swings the aim lines, 2 slides ballX back out; state 4
     * sets it to 2 when the character lands.
     */
    private int phase;
    private int tipXa;
    private int tipYa;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    private int scrollSpeed;
    private int angle;
    private boolean angleUp;
    private boolean angleUpB;
    private boolean angleUpC;
    private boolean roundStarted;
    private int maxAngle;
    private int ballX;
    private int ballY;
    private int originX;
    private int originY;
    private int timerA;
    private int angleB;
    private int timerB;
    private int angleC;
    private boolean lineVisible;
    private int tipXb;
    private int tipYb;
    private int tipXc;
    private int tipYc;
    private int colorA;
    private int colorB;
    private int colorC;
    private int rangeWidth;
    /**
     * 0 slides the character left, 4 lowers it to 195, 1 holds it (target and hit marker), 2
     * raises it to 180, 3 slides it off to the right.
     */
    private int state;
    private int ballPx;
    private int ballPy;
    private int stateSpeed;
    private int offsetX;
    private int targetRadius;
    private boolean radiusUp;
    private boolean hasTarget;
    private int targetX;
    private int targetY;
    private boolean showHit;
    private int hitX;
    private int hitY;
    private int offsetHitX;
    private int offsetHitY;
    private int pathSpeed;
    private int[] pathPos;
    private int pathState;
    private int pathTimer;
    private int pathDuration;
    private boolean overlayVisible;
    /**
     * 0 waits for the key, 1 judges the locked angle, 2-3 run the on-target shot, 4-6 run the
     * missed shot, 7-8 are delays; 9 has no case and idles until resetIntro.
     */
    private int subState;
    private boolean introActive;
    private int flyX;
    private int flyY;
    private int travelOffset;
    private int spriteBottom;
    private int spriteTop;
    private int velX;
    private int velY;
    private int gravity;
    private int power;
    private int waitTimer;
    private int shotTimer;
    private boolean launched;
    private boolean shooting;
    private boolean shotReady;
    private int[] resultPos;
    private int missCount;
    private int hitCount;
    private int targetCount;
    private int shotCount;
    private int speed;
    private int radiusSpeed;
    private int distance;

    /**
     * Returns the projectile to the line origin (180, 60) and re-arms input; introActive makes
     * paint() draw it behind the foreground layer.
     */
    private void resetIntro() {
        flyX = 180;
        flyY = 60;
        subState = 0;
        introActive = true;
    }

    /**
     * In phase 0 the projectile rides on the sliding launcher; in subStates 8 and 9 it shows only
     * while shotReady, which subState 7 sets and the hit-marker path clears.
     */
    private void drawAim(Graphics pen) {
        if (phase == 0) {
            if (isResultSet()) return;
            mainSprite.setPosition(ballX, ballY);
            mainSprite.setAnimation(6, 0, false);
            mainSprite.draw(pen);
            return;
        }
        switch (subState) {
            case 8:
            case 9:
                if (shotReady) {
                    mainSprite.setPosition(flyX, flyY);
                    mainSprite.setAnimation(6, 0, false);
                    mainSprite.draw(pen);
                }
                break;
            default:
                mainSprite.setPosition(flyX, flyY);
                mainSprite.setAnimation(6, 0, false);
                mainSprite.draw(pen);
                break;
        }
    }

    /**
     * Starts with angle at the lower limit 80; timerA and timerB delay lines B and C, and ballX
     * begins travelOffset past the right edge so phase 0 slides it in.
     */
    private void startRound() {
        angle = 80;
        timerA = 8;
        timerB = 16;
        angleUp = true;
        lineVisible = false;
        ballX = GameUtil.screenWidth + travelOffset;
        ballY = 60;
        phase = 0;
        // angleB and angleC keep their old values here, but paint() hides those lines until their
        // timers run out again.
        updateTrajectory();
    }

    private void restartGame() {
        startRound();
        roundStarted = true;
    }

    // Line tips from the origin; trig values are fixed point scaled by 1024
    private void updateTrajectory() {
        // The product is shifted, not the factor alone, because >> binds looser than *; e.g. a
        // cosine of 512 with distance 108 gives 512*108>>10 = 54, so tipXa = 234.
        tipXa = 180 + (GameUtil.cos(angle) * distance >> 10);
        tipYa = 60 + (GameUtil.sin(angle) * distance >> 10);
        tipXb = 180 + (GameUtil.cos(angleB) * distance >> 10);
        tipYb = 60 + (GameUtil.sin(angleB) * distance >> 10);
        tipXc = 180 + (GameUtil.cos(angleC) * distance >> 10);
        tipYc = 60 + (GameUtil.sin(angleC) * distance >> 10);
    }

    public final boolean initialize() {
        scrollSpeed = 20;
        maxAngle = 140;
        originX = 190;
        originY = 57;
        colorA = 0xFF2609;
        colorB = 0xCEB092;
        colorC = 0xC6C7A9;
        stateSpeed = 5;
        offsetHitX = 15; offsetHitY = -15;
        pathSpeed = 5;
        pathPos = new int[2];
        pathDuration = 5;
        resultPos = new int[2];

        initScene(10);

        mainSprite = new Sprite(); mainSprite.load(51, 1);
        // Sprite.bounds is one static array that each computeBounds() overwrites, so each result
        // must be copied out before the next call, as the following lines do.
        shotSprite = new Sprite(); shotSprite.load(51, 1); shotSprite.setAnimation(9, 0, false); shotSprite.computeBounds();

        // maxX - minX is the ball's width; it places aimSprite to the right of the ball.
        minX = Sprite.bounds[0]; maxX = Sprite.bounds[2]; minY = Sprite.bounds[1]; maxY = Sprite.bounds[3];
        mainSprite.setAnimation(1, 0, false); mainSprite.computeBounds();
        // Inclusive width of animation 1, which paint() draws at (21, 103); the HUD below is
        // placed 5 pixels to its right.
        rangeWidth = Sprite.bounds[2] - Sprite.bounds[0] + 1;
        mainSprite.setAnimation(3, 0, false); mainSprite.computeBounds();
        // Slack added to the slide thresholds in states 0 and 3 so the character is fully off
        // screen before it wraps.
        offsetX = -Sprite.bounds[0];
        mainSprite.setAnimation(6, 0, false); mainSprite.computeBounds();
        // Animation 6 is the projectile; its bottom edge is tested against the ground at 224 and
        // its top edge against the fall-out line at 250.
        spriteBottom = Sprite.bounds[3]; spriteTop = Sprite.bounds[1];
        travelOffset = -Sprite.bounds[0];

        aimSprite = new Sprite(); aimSprite.load(51, 1);
        aimSprite.setAnimation(13, 0, true);
        aimSprite.setPosition(ballX + (maxX - minX) + (maxX - minX >> 1), ballY - (maxY - minY));

        missCount = 0; hitCount = 0;

        // Higher levels need more shots, swing and pulse faster, and draw shorter lines; any other
        // value leaves all four at 0, so the angles never move.
        switch (getDifficulty()) {
            case 1: targetCount = 3; speed = 3; radiusSpeed = 2; distance = 108; break;
            case 2: targetCount = 4; speed = 3; radiusSpeed = 3; distance = 80; break;
            case 3: targetCount = 5; speed = 4; radiusSpeed = 3; distance = 60; break;
            case 4: targetCount = 5; speed = 4; radiusSpeed = 4; distance = 40; break;
            case 5: targetCount = 6; speed = 5; radiusSpeed = 4; distance = 35; break;
        }

        prepareRound();
        // restartGame places the launcher for phase 0, resetPlayer parks the character in state 1,
        // and resetIntro arms subState 0.
        restartGame(); resetPlayer(); resetIntro();
        GameUtil.setHudPosition(21 + rangeWidth + 5, 103, 1);
        return false;
    }

    /**
     * Layers are drawn back to front: background (0), aim lines, launcher base, character, target,
     * the unlaunched projectile, hit marker, overlay, launcher top and aim marker, foreground (2),
     * the launched projectile, the panel (1), and then popups and HUD.
     */
    public final void paint(Graphics pen) {
        mainSprite.setAnimation(0, 0, false); mainSprite.setPosition(0, 0); mainSprite.draw(pen);

        if (lineVisible && !isResultSet()) {
            // Each line is drawn three times at x-1, x and x+1 to make it 3 pixels thick; line A
            // comes last, so it lies on top.
            if (timerB <= 0) {
                pen.setColor(colorC); pen.drawLine(originX-1, originY, tipXc-1, tipYc);
                pen.drawLine(originX, originY, tipXc, tipYc); pen.drawLine(originX+1, originY, tipXc+1, tipYc);
            }
            if (timerA <= 0) {
                pen.setColor(colorB); pen.drawLine(originX-1, originY, tipXb-1, tipYb);
                pen.drawLine(originX, originY, tipXb, tipYb); pen.drawLine(originX+1, originY, tipXb+1, tipYb);
            }
            pen.setColor(colorA); pen.drawLine(originX-1, originY, tipXa-1, tipYa);
            pen.drawLine(originX, originY, tipXa, tipYa); pen.drawLine(originX+1, originY, tipXa+1, tipYa);
        }

        if (!isResultSet()) {
            shotSprite.setPosition(ballX, ballY);
            // Animation 11 (firing) is left to finish; anything else is reset to the idle 9.
            if (shotSprite.animation != 11) shotSprite.setAnimation(9, 0, false);
            shotSprite.draw(pen);
        }

        mainSprite.setPosition(ballPx, ballPy); mainSprite.setAnimation(3, 0, false); mainSprite.draw(pen);

        if (hasTarget) {
            mainSprite.setPosition(ballPx, ballPy); mainSprite.setAnimation(4, 0, false); mainSprite.draw(pen);
            mainSprite.setPosition(targetX, targetY); mainSprite.setAnimation(5, 0, false); mainSprite.draw(pen);
        }

        if (introActive && !isResultSet()) drawAim(pen);

        if (showHit) {
            // In states 2 and 3 the marker rides with the rising and leaving character instead of
            // keeping its own path position.
            if (state == 2 || state == 3) mainSprite.setPosition(ballPx, ballPy);
            else mainSprite.setPosition(hitX, hitY);
            mainSprite.setAnimation(7, 0, false); mainSprite.draw(pen);
        }

        if (overlayVisible) { mainSprite.setPosition(ballPx, ballPy); mainSprite.setAnimation(8, 0, false); mainSprite.draw(pen); }

        // The launcher's top layer and the aim marker are hidden while the firing animation plays.
        if (!isResultSet() && shotSprite.animation != 11) {
            shotSprite.setPosition(ballX, ballY); shotSprite.setAnimation(10, 0, false); shotSprite.draw(pen);
            aimSprite.setPosition(ballX + (maxX - minX), ballY); aimSprite.draw(pen);
        }

        mainSprite.setAnimation(2, 0, false); mainSprite.setPosition(0, 0); mainSprite.draw(pen);

        if (!introActive) drawAim(pen);

        mainSprite.setAnimation(1, 0, false); mainSprite.setPosition(21, 103); mainSprite.draw(pen);

        GameUtil.drawPopups(pen); GameUtil.drawHud(pen); drawHud(pen);
    }

    /**
     * Returns 101 in every case except when the result screen hands off to nextScene().
     */
    public final int update(int delta) {
        updateTimer(delta);
        frameCount++;
        GameUtil.updatePopups();

        switch (state) {
            case 0:
                ballPx -= scrollSpeed;
                // Snaps to exactly 118 once within offsetX of it, so a 20-pixel step can't
                // overshoot the rest position.
                if (ballPx <= 118 + offsetX) { ballPx = 118; state = 4; }
                break;
            case 1:
                if (hasTarget) {
                    if (radiusUp) {
                        // With radiusSpeed 3 the value runs 10, 13, …, 58, 61 clamped to 60, then
                        // back down; updateTarget uses it as the arc angle.
                        targetRadius += radiusSpeed;
                        if (targetRadius > 60) { targetRadius = 60; radiusUp = false; }
                    } else {
                        targetRadius -= radiusSpeed;
                        if (targetRadius < 10) { targetRadius = 10; radiusUp = true; }
                    }
                    updateTarget();
                }
                if (showHit) {
                    switch (pathState) {
                        // startPath takes no handle, and it runs here only after the shot path of
                        // subStates 2-3 has finished; pathTimer 5 holds the marker for 6 updates
                        // before the character rises.
                        case 0: GameUtil.startPath(hitX, hitY, ballPx, ballPy, pathSpeed); pathState = 1; break;
                        case 1:
                            if (GameUtil.stepPath(pathPos)) { shotReady = false; pathTimer = pathDuration; pathState = 2; }
                            hitX = pathPos[0]; hitY = pathPos[1]; break;
                        case 2:
                            if (--pathTimer < 0) { shotReady = false; state = 2; pathState = 3; GameUtil.endPath(); }
                            break;
                    }
                }
                break;
            case 2:
                ballPy -= stateSpeed;
                // Rising from 195 to 180 at 5 per update takes 3 updates.
                if (ballPy <= 180) { ballPy = 180; state = 3; }
                break;
            case 3:
                ballPx += scrollSpeed;
                // After the result is set the character stays off screen instead of wrapping.
                if (ballPx >= GameUtil.screenWidth + offsetX && !isResultSet()) {
                    // resetPlayer clears the target and hit flags, but its position and state are
                    // overwritten so the character slides in from the right at height 180.
                    resetPlayer(); ballPx = GameUtil.screenWidth + offsetX; ballPy = 180; state = 0;
                }
                break;
            case 4:
                ballPy += stateSpeed;
                // Landing also sets phase 2, which slides the launcher out and leads to the next
                // round.
                if (ballPy >= 195) { ballPy = 195; state = 1; lineVisible = false; phase = 2; }
                break;
        }

        if (isRunning()) {
            switch (subState) {
                case 0:
                    // Clearing key 16 stops the same press from firing the shot in subState 2;
                    // roundStarted false freezes the swing in phase 1.
                    if (!isResultSet() && GameUtil.isKeyPressed(16)) { GameUtil.clearKey(16); roundStarted = false; lineVisible = false; subState = 1; }
                    break;
                case 1:
                    // Locked angles 100..124 inclusive count as on target. Any other angle
                    // launches the projectile from distance 15, and introActive false moves it in
                    // front of the foreground.
                    if (angle >= 100 && angle <= 124) { radiusUp = true; hasTarget = true; targetRadius = 10; updateTarget(); overlayVisible = false; subState = 2; }
                    else { power = 15; launched = true; shotSprite.setAnimation(11, 0, false); shotTimer = 4; shooting = true; subState = 4; introActive = false; }
                    break;
                case 2:
                    // Two stepPath calls at speed 20 move the projectile straight off its start
                    // point on the same frame.
                    if (GameUtil.isKeyPressed(16)) { shotSprite.setAnimation(11, 0, false); hasTarget = false; GameUtil.startPath(flyX, flyY, targetX, targetY, 20); GameUtil.stepPath(resultPos); GameUtil.stepPath(resultPos); flyX = resultPos[0]; flyY = resultPos[1]; subState = 3; }
                    break;
                case 3:
                    if (GameUtil.stepPath(resultPos)) {
                        // A shot lands as a hit only if the pulsing radius is in 30..50 at
                        // arrival; popup kind 2 marks a hit and kind 1 a shot outside it, and both
                        // count toward shotCount.
                        if (targetRadius >= 30 && targetRadius <= 50) { GameUtil.spawnPopup(flyX, flyY, 0, -12, 1, 2); hitCount++; }
                        else GameUtil.spawnPopup(flyX, flyY, 0, -12, 1, 1);
                        // With waitTimer 5 the test --waitTimer < 0 passes on the 6th update, so
                        // subStates 7 and 8 each last 6 updates.
                        shotCount++; hasTarget = false; waitTimer = 5; subState = 7;
                    }
                    flyX = resultPos[0]; flyY = resultPos[1];
                    break;
                case 4:
                    // The projectile moves out along the locked angle with a growing distance of
                    // 15, 35, 55, …
                    flyX = 180 + (GameUtil.cos(angle) * power >> 10);
                    flyY = 60 + (GameUtil.sin(angle) * power >> 10);
                    power += 20;
                    // shotTimer 4 makes the miss popup appear on the 5th update, and missCount
                    // rises once per launch.
                    if (shooting && --shotTimer < 0) { GameUtil.spawnPopup(flyX, flyY, 0, -12, 1, 0); missCount++; shooting = false; }
                    // On reaching the ground at 224, x is recomputed as 180 + (y - 60)·cos/sin so
                    // the landing point lies on the aim line; the bounce then rises 8+6+4+2 = 20
                    // pixels before falling.
                    if (launched && flyY + spriteBottom >= 224) { flyY = 224 - spriteBottom; flyX = (flyY - 60) * GameUtil.cos(angle) / GameUtil.sin(angle); flyX += 180; launched = false; velX = -5; velY = -8; gravity = 2; subState = 5; }
                    if (flyX < 0 || flyX > GameUtil.screenWidth) subState = 6;
                    break;
                case 5:
                    flyX += velX; flyY += velY; velY += gravity;
                    // The bounce ends once the projectile's top edge passes 250.
                    if (flyY + spriteTop >= 250) subState = 6;
                    break;
                case 6:
                    // A missed shot adds nothing to shotCount; the round just restarts with the
                    // launcher sliding in.
                    resetIntro(); restartGame(); break;
                case 7:
                    if (--waitTimer < 0) { overlayVisible = true; waitTimer = 5; subState = 8; shotReady = true; }
                    break;
                case 8:
                    // The hit marker appears 15 pixels right of and 15 above the character; state
                    // 1 then moves it onto the character.
                    if (--waitTimer < 0) { showHit = true; hitX = ballPx + offsetHitX; hitY = ballPy + offsetHitY; pathState = 0; subState = 9; }
                    break;
            }

            aimSprite.update(delta);
            shotSprite.update(delta);
            // Once the firing animation finishes, the launcher returns to idle so paint() shows
            // its top layer and aim marker again.
            if (shotSprite.animation == 11 && shotSprite.isAnimationDone()) shotSprite.setAnimation(9, 0, false);

            switch (phase) {
                case 0:
                    ballX -= scrollSpeed;
                    // Snaps to 180 and starts the swing; roundStarted lets phase 1 move the
                    // angles.
                    if (ballX <= 180 + travelOffset) { ballX = 180; roundStarted = true; phase = 1; lineVisible = true; }
                    break;
                case 1:
                    if (roundStarted) {
                        // Each angle bounces between 80 and maxAngle by speed per update, so B and
                        // C trail A by the gap they were given.
                        if (angleUp) { angle += speed; if (angle > maxAngle) { angle = maxAngle; angleUp = false; } }
                        else { angle -= speed; if (angle < 80) { angle = 80; angleUp = true; } }
                        if (angleUpB) { angleB += speed; if (angleB > maxAngle) { angleB = maxAngle; angleUpB = false; } }
                        else { angleB -= speed; if (angleB < 80) { angleB = 80; angleUpB = true; } }
                        if (angleUpC) { angleC += speed; if (angleC > maxAngle) { angleC = maxAngle; angleUpC = false; } }
                        else { angleC -= speed; if (angleC < 80) { angleC = 80; angleUpC = true; } }
                        // With speed 3, timerA runs 8, 5, 2, -1 and expires on the 3rd update,
                        // starting angleB 8 below angle and rising; timerB's 16 gives angleC a 16
                        // gap.
                        if (timerA > 0) { timerA -= speed; if (timerA <= 0) { angleB = angle - 8; angleUpB = true; } }
                        if (timerB > 0) { timerB -= speed; if (timerB <= 0) { angleC = angle - 16; angleUpC = true; } }
                        updateTrajectory();
                    }
                    break;
                case 2:
                    ballX += scrollSpeed;
                    if (ballX >= GameUtil.screenWidth + travelOffset) { startRound(); resetIntro(); }
                    break;
            }

            // Play continues until the scene timer runs out; the checks below run only after that.
            if (!isTimeUp()) return 101;

            if (!isResultSet()) {
                // The result is set once; isResultSet then blocks new rounds, input and most
                // drawing.
                setResult(computeRank(calculateScore()));
            }
            // && binds tighter, so the scene ends on key 16 once the result is ready, or on the
            // result timeout alone.
            if (isResultReady() && GameUtil.isKeyPressed(16) || isResultTimedOut()) return nextScene(submitScore(calculateScore(), true));
            return 101;
        }

        return 101;
    }

    public final void release() {
        GameUtil.unloadImage(51, 1); GameUtil.releaseAll();
        mainSprite = null; shotSprite = null;
    }

    public final void handleKey(int key) {
        GameUtil.forwardKey(key);
    }

    /**
     * Parks the character at its rest point (118, 195) in the waiting state, with the overlay
     * shown and the target and hit marker cleared.
     */
    private void resetPlayer() {
        ballPx = 118; ballPy = 195;
        hasTarget = false; showHit = false;
        state = 1; overlayVisible = true;
    }

    private void updateTarget() {
        // The pulsing radius is used as the angle, so the target moves along an arc of radius 40
        // around (93, 169).
        targetX = 93 + (GameUtil.cos(targetRadius) * 40 >> 10);
        targetY = 169 + (GameUtil.sin(targetRadius) * 40 >> 10);
    }

    // Base score minus misses plus hits; extra shots add a bonus, missing shots cost 20 each
    private int calculateScore() {
        // E.g. 1 miss, 3 hits and 3 shots against 5 targets gives 100 - 20 + 3 = 83, then 2
        // missing shots take away 40, leaving 43 before clamping.
        int score = 100 - missCount * 20 + hitCount;
        int extraShots = 0;
        if (shotCount - targetCount > 0) {
            extraShots = shotCount - targetCount;
        }
        int missingShots = 0;
        if (targetCount - shotCount > 0) {
            missingShots = targetCount - shotCount;
        }
        return clampScore(score + (extraShots << 1) - missingShots * 20);
    }
}
