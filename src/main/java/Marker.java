/*
 * Moves a marker through five screen slots and draws it, with settings shared by all markers held
 * in static fields. Static methods pick the next type and duration, along with flags and credits,
 * and updateAnimation copies these values into a marker each time it finishes slot 4. Each of
 * these refills counts toward maxCycles. In mode 1, updateAnimation moves the marker a little each
 * frame. draw then paints the layers for the marker's current state from static sprites and a
 * shared effect item, which the setters must supply first.
 */
import javax.microedition.lcdui.Graphics;

final class Marker {
    /**
     * Slot coordinates indexed by state 0..4: every slot has x 214, and y climbs 38 px per slot,
     * from 267 at slot 0 to 115 at slot 4.
     */
    public static final int[] xPositions = {214, 214, 214, 214, 214};
    public static final int[] yPositions = {267, 229, 191, 153, 115};
    /**
     * Slot whose marker draws as selected, with shadow and orbit; draw compares it against each
     * marker's state.
     */
    public static int activeSlot;
    /**
     * Three rows of 20 types; pickNextSlot picks a row from kind and walks its columns by
     * tickOffset + completedCount modulo 20.
     */
    private static int[][] lanePattern = {{0, 1, 2, 1, 0, 0, 2, 1, 2, 0, 1, 1, 2, 0, 2, 0, 1, 1, 0, 2}, {3, 2, 0, 1, 2, 3, 1, 0, 2, 1, 3, 0, 2, 0, 3, 1, 2, 0, 3, 1}, {0, 3, 4, 2, 1, 3, 0, 2, 4, 1, 0, 4, 3, 1, 2, 0, 1, 4, 3, 2}};
    public static int tickOffset = 0;
    private static Sprite shadowSprite = null;
    private static Sprite badgeSprite = null;
    private static Sprite[] orbitSprites = null;
    private static Sprite iconSprite = null;
    private static Effect effectLayer = null;
    private static int effectIndex;
    /**
     * Counts refills across all markers; once it reaches maxCycles, a marker that finishes slot 4
     * gets level -1 and is no longer drawn.
     */
    public static int completedCount = 0;
    public static int pendingCount = 0;
    public static int maxCycles = 12;
    public static int frameDuration;
    public static int nextType;
    public static boolean flagEnabled;
    public static int sourceValue;
    private static boolean specialPending;
    public static int activeMarker;
    public static boolean paused;
    public boolean done = false;
    private boolean wasFlagged = false;
    public boolean special;
    private int colorSet;
    public int starCount;
    public int bulletCount;
    public int pauseTicks;
    private int[][] shapeTable = {{1, 2, 3, 2, 2, 3, 3, 4, 4, 1, 1, 1, 2, 3, 4, 1, 2, 3, 2, 1, 2, 3, 2}, {11, 22}};
    private int[][] pairTable = {{11, 22}, {11, 22}, {11, 22}};
    private int[][] offsetTable = {{11, 22}, {33, 44}, {22, 33}, {44, 55}};
    public int drawX;
    public int drawY;
    public int labelX;
    public int labelY;
    public int level;
    public int range;
    public int state;
    /**
     * -1 lets markers cycle through all five slots; any other value holds markers above that slot
     * still and sends a marker that reaches it back to slot 0 refilled.
     */
    public static int targetState = -1;
    public int savedValue;
    public static int nextValue;
    private static Sprite mainSprite = null;
    private static Sprite altSprite = null;
    /**
     * A move spans maxFrames interpolating calls of updateAnimation, and the following call
     * completes it, so 11 calls per slot.
     */
    private static int maxFrames = 10;
    public static int totalTicks = 0;
    public int frameCounter;

    Marker() {
        // range stays 100 until setLevel picks a per-stage value.
        range = 100;
        frameCounter = 0;
    }

    /**
     * The orbit array is held by reference from setOrbitSprites, so its entries are nulled in the
     * caller's array too; effectLayer and effectIndex are kept.
     */
    public static void clearSprites() {
        mainSprite = null;
        altSprite = null;
        shadowSprite = null;
        badgeSprite = null;
        if (orbitSprites != null) {
            for (int i1 = 0; i1 < orbitSprites.length; i1++) {
                orbitSprites[i1] = null;
            }
        }
        iconSprite = null;
    }

    public static void setOrbitSprites(Sprite[] orbits) {
        orbitSprites = orbits;
    }

    public static void setShadowSprite(Sprite shadow) {
        shadowSprite = shadow;
    }

    public static void setBadgeSprite(Sprite badge) {
        badgeSprite = badge;
    }

    public static void setIconSprite(Sprite icon) {
        iconSprite = icon;
    }

    /**
     * Restarts animation 18 for the icon that draw shows at this slot; draw sets activeMarker back
     * to -1 once it ends.
     */
    public static void setActiveMarker(int marker) {
        activeMarker = marker;
        if (iconSprite != null) {
            iconSprite.setAnimation(18, 0, false);
        }
    }

    /**
     * Adds one item at the screen centre and keeps its index; draw uses effectLayer for every
     * marker whose colorSet is not -1, so this must run before such a marker is drawn.
     */
    public static void setEffectLayer(Effect layer) {
        effectLayer = layer;
        effectIndex = layer.addItem(0, 0, GameConstants.centerX, GameConstants.centerY, 5, 0, 0, false);
    }

    public final void setState(int s) {
        this.state = s;
    }

    public static int getXPosition(int index) {
        return xPositions[index];
    }

    public static int getYPosition(int index) {
        return yPositions[index];
    }

    public static void setMainSprites(Sprite main, Sprite alt) {
        mainSprite = main;
        altSprite = alt;
    }

    /**
     * Range comes from a per-stage table of five levels, e.g. stage 1, level 2 gives 220. A level
     * outside 0..4, such as the -1 of a spent marker, or a stage outside 0..3, leaves range
     * unchanged.
     */
    public final void setLevel(int level) {
        this.level = level;
        switch (GameConstants.stage) {
            case 0:
                switch (level) {
                    case 0:
                        this.range = 150;
                        break;
                    case 1:
                        this.range = 120;
                        break;
                    case 2:
                        this.range = 100;
                        break;
                    case 3:
                        this.range = 180;
                        break;
                    case 4:
                        this.range = 120;
                }
                break;
            case 1:
                switch (level) {
                    case 0:
                        this.range = 120;
                        break;
                    case 1:
                        this.range = 180;
                        break;
                    case 2:
                        this.range = 220;
                        break;
                    case 3:
                        this.range = 160;
                        break;
                    case 4:
                        this.range = 130;
                }
                break;
            case 2:
                switch (level) {
                    case 0:
                        this.range = 110;
                        break;
                    case 1:
                        this.range = 180;
                        break;
                    case 2:
                        this.range = 160;
                        break;
                    case 3:
                        this.range = 200;
                        break;
                    case 4:
                        this.range = 100;
                }
                break;
            case 3:
                switch (level) {
                    case 0:
                        this.range = 100;
                        break;
                    case 1:
                        this.range = 150;
                        break;
                    case 2:
                        this.range = 150;
                        break;
                    case 3:
                        this.range = 180;
                        break;
                    case 4:
                        this.range = 120;
                }
        }
    }

    /**
     * The argument is not read; bulletCount is always set to 0.
     */
    public final void resetCounter(int count) {
        this.bulletCount = 0;
    }

    /**
     * frameDuration comes from the patterns row at patternIndex, which then advances and wraps to
     * 0 at the row end. Kind 3 uses lane row 2 in both branches; other kinds use their own row, so
     * they must be 0..2 here.
     */
    public static void pickNextSlot() {
        frameDuration = GameConstants.patterns[GameConstants.stage][GameConstants.kind][GameConstants.patternIndex];
        if (++GameConstants.patternIndex >= GameConstants.patterns[GameConstants.stage][GameConstants.kind].length) {
            GameConstants.patternIndex = 0;
        }
        int index;
        if (GameConstants.kind == 3 && GameUtil.tierTable[GameUtil.tier][GameConstants.stage] == 0) {
            index = 2;
        } else if (GameConstants.kind == 3) {
            index = 2;
        } else {
            index = GameConstants.kind;
        }
        specialPending = true;
        // Example: kind 1, tickOffset 0, completedCount 3 reads lanePattern[1][3] = 1 before
        // mapValue turns it into a stage-specific type. The sum must be non-negative, or the
        // remainder and index go negative.
        nextType = lanePattern[index][(tickOffset + completedCount) % 20];
        nextType = GameUtil.mapValue(GameConstants.stage, nextType);
    }

    /**
     * Kind 1 in stages 1 to 3 starts with a fixed type; otherwise pickNextSlot still advances
     * patternIndex, though its frameDuration and specialPending are overwritten just below.
     */
    public static void chooseStart() {
        if (GameConstants.stage == 3 && GameConstants.kind == 1) {
            nextType = 3;
        } else if (GameConstants.stage == 2 && GameConstants.kind == 1) {
            nextType = 3;
        } else if (GameConstants.stage == 1 && GameConstants.kind == 1) {
            nextType = 2;
        } else {
            pickNextSlot();
        }
        frameDuration = 5;
        specialPending = false;
    }

    /**
     * Choice 1, for example, gives duration 3 and type 2. Any choice outside 0..4 keeps the
     * previous pair but still earns a credit, capped at 5, and marks the next refill special.
     */
    public static void applyChoice(int choice) {
        switch (choice) {
            case 0:
                frameDuration = 1;
                nextType = 1;
                break;
            case 1:
                frameDuration = 3;
                nextType = 2;
                break;
            case 2:
                frameDuration = 1;
                nextType = 3;
                break;
            case 3:
                frameDuration = 3;
                nextType = 4;
                break;
            case 4:
                frameDuration = 1;
                nextType = 0;
        }
        if (GameBase.credits < 5) {
            GameBase.credits++;
        }
        specialPending = true;
    }

    /**
     * Acts only in mode 1 and always returns 101. Frames 1..maxFrames interpolate the draw
     * position; the next call ends the move, refilling the marker from the static next values when
     * it leaves slot 4 or the target slot, and steps state on modulo 5.
     */
    public final int updateAnimation() {
        switch (GameConstants.mode) {
            case 1:
                // A spent marker restarts from state -1, and a marker above a set targetState does
                // not move.
                if (this.state < 5 && (targetState == -1 || this.state <= targetState)) {
                    this.frameCounter++;
                    if (this.frameCounter <= maxFrames) {
                        // Interpolate between the current slot and the next one
                        if (this.state == 4) {
                            // From slot 4 the marker heads to (214, 83) instead of wrapping to
                            // slot 0, while its label, used for the star row, heads to (198, 45).
                            this.drawX = xPositions[this.state] + (214 - xPositions[this.state]) * this.frameCounter / maxFrames;
                            this.drawY = yPositions[this.state] + (83 - yPositions[this.state]) * this.frameCounter / maxFrames;
                            this.labelX = xPositions[this.state] + (198 - xPositions[this.state]) * this.frameCounter / maxFrames;
                            this.labelY = yPositions[this.state] + (45 - yPositions[this.state]) * this.frameCounter / maxFrames;
                            // break leaves the switch, so an interpolating frame returns without
                            // the hand-off below.
                            break;
                        }
                        // Integer interpolation: state 0 at frame 5 gives drawY = 267 + (229 -
                        // 267) * 5 / 10 = 248.
                        this.drawX = xPositions[this.state] + (xPositions[(this.state + 1) % 5] - xPositions[this.state]) * this.frameCounter / maxFrames;
                        this.drawY = yPositions[this.state] + (yPositions[(this.state + 1) % 5] - yPositions[this.state]) * this.frameCounter / maxFrames;
                        break;
                    }
                    if (this.state == 4 || targetState != -1 && this.state == targetState) {
                        if (this.level >= 0 && targetState == -1) {
                            // Only free-running markers with a live level go to register; a marker
                            // stopped at targetState does not.
                            GameConstants.register(this);
                        }
                        // Every marker finishing a move reads the same static values, so they must
                        // be chosen before this hand-off.
                        if (completedCount < maxCycles) {
                            this.bulletCount = frameDuration;
                            this.starCount = 0;
                            this.pauseTicks = 0;
                            setLevel(nextType);
                            this.savedValue = nextValue;
                            this.done = false;
                            this.wasFlagged = flagEnabled;
                            this.special = specialPending;
                            this.colorSet = sourceValue;
                            completedCount++;
                            if (targetState != -1) {
                                // Forcing state 4 makes the increment below wrap the marker to
                                // slot 0.
                                this.state = 4;
                            }
                        } else {
                            // Past maxCycles the marker is spent: level -1 hides it in draw, and
                            // state -1 becomes 0 below.
                            setLevel(-1);
                            this.state = -1;
                        }
                    }
                    totalTicks++;
                    // Snaps to the exact slot so interpolation rounding does not carry over;
                    // frameCounter 0 starts the next move.
                    this.state = (this.state + 1) % 5;
                    this.drawX = xPositions[this.state];
                    this.drawY = yPositions[this.state];
                    this.frameCounter = 0;
                }
                break;
            default:
                break;
        }
        return 101;
    }

    /**
     * Layers in order: base or selected button, then level or flag frame, then the highlight for
     * activeSlot, then bullet and star rows, badge and effect. A spent marker (level -1) draws
     * nothing.
     */
    public final void draw(Graphics g) {
        mainSprite.setAnimation(0, 0, true);
        mainSprite.computeBounds();
        // Inclusive bounds, so a frame spanning 10..29 is 20 wide. Read for action 0, so the
        // size is that of frame 0.
        int iw = Sprite.bounds[2] - Sprite.bounds[0] + 1;
        int ih = Sprite.bounds[3] - Sprite.bounds[1] + 1;
        if (this.level == -1) {
            return;
        }
        if (this.state == 4) {
            // At slot 4 the selected button shows only outside modes 1 and 4; in mode 1 the base
            // is drawn only while the marker is not moving (frameCounter 0).
            if (this.state == activeSlot && GameConstants.mode != 1 && GameConstants.mode != 4) {
                // colorSet 0 picks the shared selected sprite, any other value altSprite.
                Sprite btn = this.colorSet == 0 ? GameConstants.selectedSprite : altSprite;
                btn.setPosition(this.drawX, this.drawY);
                btn.draw(g);
            } else if (GameConstants.mode != 1 || this.frameCounter == 0) {
                int blink = this.colorSet == 0 ? 40 : 0;
                mainSprite.load(40, 0);
                mainSprite.setPosition(this.drawX, this.drawY);
                mainSprite.setAnimation(blink, 0, true);
                mainSprite.draw(g);
            }
        } else if (this.state == activeSlot && GameConstants.mode != 1 && GameConstants.mode != 4
                && (!GameBase.bonusActive || GameBase.bonusPhase < 8 || GameBase.bonusPhase > 11)) {
            Sprite btn = this.colorSet == 0 ? GameConstants.selectedSprite : altSprite;
            btn.setPosition(this.drawX, this.drawY);
            btn.draw(g);
        } else {
            int blink = this.colorSet == 0 ? 40 : 0;
            mainSprite.load(40, 0);
            mainSprite.setPosition(this.drawX, this.drawY);
            mainSprite.setAnimation(blink, 0, true);
            mainSprite.draw(g);
        }
        if (mainSprite != null) {
            // A flagged marker shows frame 38 until done; otherwise the frame is the stage's base
            // plus level.
            if (this.wasFlagged & !this.done) {
                mainSprite.load(40, 0);
                mainSprite.setPosition(this.drawX, this.drawY);
                mainSprite.setAnimation(38, 0, true);
                mainSprite.draw(g);
            } else {
                mainSprite.load(GameConstants.frameOffsetX[GameConstants.stage], GameConstants.frameOffsetY[GameConstants.stage]);
                mainSprite.setPosition(this.drawX, this.drawY);
                mainSprite.setAnimation(GameConstants.frameBase[GameConstants.stage] + this.level, 0, true);
                mainSprite.draw(g);
            }
        }
        // The highlight shows only in modes other than 1, 3 and 4, and during a bonus only before
        // phase 8. Placing the shadow at drawX - iw/2, drawY - ih/2 centres the frame-0 box on the
        // marker.
        if (shadowSprite != null && this.state == activeSlot && GameConstants.mode != 1 && GameConstants.mode != 3 && GameConstants.mode != 4
                && (!GameBase.bonusActive || GameBase.bonusPhase < 8)) {
            shadowSprite.computeBounds();
            shadowSprite.setPosition(this.drawX - iw / 2, this.drawY - ih / 2);
            shadowSprite.draw(g);
            if (orbitSprites != null) {
                // Four sprites circling the marker, angles in fixed point (>> 10)
                int idx = 12 * (GameUtil.frameIndex % 30);
                for (int i = 0; i < 4; i++) {
                    int angle = idx - i * 30;
                    orbitSprites[i].setPosition(this.drawX + (iw * GameUtil.cos(angle) / 2 >> 10), this.drawY + (ih * GameUtil.sin(angle) / 2 >> 10));
                    orbitSprites[i].draw(g);
                }
            }
        }
        // While a slot-4 marker moves in mode 1, its stars follow the label position, centred on a
        // row of bulletCount places 6 px apart.
        if (this.state == 4 && GameConstants.mode == 1 && this.frameCounter > 0) {
            int total = this.bulletCount;
            mainSprite.load(40, 0);
            mainSprite.setAnimation(8, 0, true);
            for (int j = 0; j < this.starCount; j++) {
                // Centring example: total 4 puts stars at labelX - 9, - 3, + 3 and + 9.
                mainSprite.setPosition(this.labelX - total * 6 / 2 + 3 + j * 6, this.labelY);
                mainSprite.draw(g);
            }
        } else if (this.colorSet != 0) {
            mainSprite.load(40, 0);
            if (this.done) {
                if (this.state == activeMarker) {
                    iconSprite.setPosition(this.drawX, this.drawY);
                    iconSprite.draw(g);
                    // Clearing activeMarker when the icon ends makes later frames fall back to
                    // frame 16.
                    if (iconSprite.isAnimationDone()) {
                        activeMarker = -1;
                    }
                } else {
                    mainSprite.setAnimation(16, 0, true);
                    mainSprite.setPosition(this.drawX, this.drawY);
                    mainSprite.draw(g);
                }
            } else {
                mainSprite.setAnimation(17, 0, true);
                mainSprite.setPosition(this.drawX, this.drawY);
                mainSprite.draw(g);
            }
            mainSprite.setAnimation(9, 0, true);
            int total = this.bulletCount;
            // Bullets (frame 9) form a centred row 15 px below the marker; stars (frame 8) share
            // its left edge, so they cover the first starCount bullet places.
            for (int j = 0; j < total; j++) {
                mainSprite.setPosition(this.drawX - total * 6 / 2 + 3 + j * 6, this.drawY + 15);
                mainSprite.draw(g);
            }
            mainSprite.setAnimation(8, 0, true);
            for (int j = 0; j < this.starCount; j++) {
                mainSprite.setPosition(this.drawX - total * 6 / 2 + 3 + j * 6, this.drawY + 15);
                mainSprite.draw(g);
            }
            // The badge needs a special refill and bulletCount at or below bulletLimit; for
            // colorSet 2 it shows only during a bonus.
            if (this.special && this.bulletCount <= GameConstants.bulletLimit && (this.colorSet != 2 || GameBase.bonusActive)) {
                badgeSprite.setPosition(this.drawX, this.drawY + 6);
                badgeSprite.draw(g);
            }
        }
        if (this.colorSet != -1) {
            // The one effect item is moved to each marker in turn and drawn at once, so all
            // markers share it; a negative effectIndex skips the drawing.
            effectLayer.placeEffect(effectIndex, this.drawX + GameConstants.labelDx, this.drawY + GameConstants.labelDy);
            Effect2 eff = effectIndex < 0 ? null : effectLayer.slots[effectIndex];
            if (eff != null) {
                eff.draw(g);
            }
        }
    }
}
