/*
 * Runs a timing mini-game as a tick-driven state machine: update moves items and advances the
 * state, and paint draws what the current state shows. Each round spawns three markers, one after
 * another, that bounce vertically in fixed-point pixels. Pressing key 16 freezes the current
 * marker, scores it by its distance from the lane centre and records its position in history.
 * After each round, replay states read the recorded positions back in order, lay trail items along
 * each one and widen a track effect from x 48. After two rounds the sixth replayed trail ends the
 * game, and the reward comes from the perfect, miss and drop counts.
 */
import javax.microedition.lcdui.Graphics;

public final class StackGame extends GameBase {

    private Sprite board;
    private Sprite cursor;
    /**
     * Ticks left before states 7 and 8 move on; paint also uses it to blink the markers.
     */
    private int countdown;
    private Effect track;
    private int trackId;
    /**
     * Cleared by any press outside hitRange; state 8 shows the track only if it is still set for
     * the round.
     */
    private boolean hitOk;
    /**
     * 0 starts a round, 1 spawns a marker, 2 waits for the press, 3 loads the next recorded drop,
     * 4 and 5 lay trail items, 6 ends the game, and 7 and 8 are countdown pauses.
     */
    private int state;
    private int currentIndex;
    // Per-item slots; positions are fixed-point values shifted by 10 bits
    private int[][] items;
    /**
     * One row per press holding kind, pixel x and pixel y; a kind of -1 marks a row not yet
     * written.
     */
    private int[][] history;
    private int[] lastPoint;
    private int[] segmentEnds;
    private int historyCount;
    /**
     * Column indexes into each items row; column 0 holds x, in the same 10-bit fixed point as y.
     */
    private int slotY = 1;
    private int slotVy = 2;
    private int slotStep = 3;
    private int slotPad = 4;
    private int slotExtra = 5;
    private int slotActive = 6;
    private int slotPhase = 7;
    private int slotKind = 8;
    private int slotDir = 9;
    private int slotTicks = 10;
    private int slotCount = 11;
    private int maxItems = 80;
    /**
     * Per-tick bounce speed range in fixed point, replaced by difficulty in initialize; 5120 is 5
     * pixels per tick.
     */
    private int stepMin = 5120;
    private int stepMax = 6144;
    /**
     * Markers still to spawn in the current round, counting down from 3.
     */
    private int dropsLeft;
    /**
     * Next history row the replay reads; it keeps its value across the pause between rounds.
     */
    private int segmentIndex;
    private int waitTicks;
    /**
     * True until the first replay reaches row 3, which is where the pause before the second round
     * goes.
     */
    private boolean firstSegment;
    private int segmentX;
    private int segmentEnd;
    private int leftX;
    private int rightX;
    private int laneY;
    private int laneBottom;
    private int laneWidth;
    private int laneHeight;
    private int cursorWidth;
    private int cursorHeight;
    /**
     * A quarter of the lane width; moveStep is a quarter of this, so a trail segment takes about
     * five steps.
     */
    private int segmentWidth;
    private int moveStep;
    private int hitRange;
    private int missRange;
    private int perfectCount;
    private int missCount;
    /**
     * Presses expected over the two rounds; each one missing costs 20 reward.
     */
    private int dropLimit = 6;
    private int droppedCount;
    private boolean gameOver;

    public final boolean initialize() {
        GameBase.initScene(20);
        GameUtil.initPopups(3);
        GameUtil.initEffects(3);
        this.track = new Effect(61, 1, 7, 4, 2);
        this.board = new Sprite();
        this.board.load(61, 1);
        this.board.setAnimation(2, 0, false);
        this.board.computeBounds();
        // computeBounds leaves the current animation's extents in the shared Sprite.bounds, read
        // here as left, top, right and bottom, so each read must follow its matching computeBounds
        // call.
        this.leftX = Sprite.bounds[0];
        this.rightX = Sprite.bounds[2];
        this.laneY = Sprite.bounds[1];
        this.laneBottom = Sprite.bounds[3];
        this.laneWidth = Sprite.bounds[2] - Sprite.bounds[0] + 1;
        this.laneHeight = Sprite.bounds[3] - Sprite.bounds[1] + 1;
        this.cursor = new Sprite();
        this.cursor.load(61, 1);
        this.cursor.setAnimation(1, 0, true);
        this.cursor.computeBounds();
        this.cursorWidth = Sprite.bounds[2] - Sprite.bounds[0] + 1;
        // The board's animation 4 at frame 2 is measured only for its height; paint sets the
        // board's animation again before each draw.
        this.board.setAnimation(4, 2, false);
        this.board.computeBounds();
        this.cursorHeight = Sprite.bounds[3] - Sprite.bounds[1] + 1;
        // With a lane height of 20, hitRange is 10 pixels and missRange is 15.
        this.hitRange = this.laneHeight / 2;
        this.missRange = this.hitRange + (this.hitRange >> 1);
        this.perfectCount = this.missCount = this.droppedCount = 0;
        // Any other difficulty keeps whatever stepMin and stepMax already hold.
        switch (GameBase.getDifficulty()) {
            case 1:
            case 2:
                this.stepMin = 2048;
                this.stepMax = 3072;
                break;
            case 3:
            case 4:
                this.stepMin = 5120;
                this.stepMax = 6144;
                break;
            case 5:
                this.stepMin = 5120;
                this.stepMax = 10240;
                break;
        }
        this.items = new int[this.maxItems][this.slotCount];
        this.history = new int[this.maxItems][3];
        this.lastPoint = new int[3];
        this.segmentEnds = new int[2];
        this.segmentIndex = 0;
        for (int i = 0; i < this.history.length; i++) {
            this.history[i][0] = -1;
        }
        this.historyCount = 0;
        this.firstSegment = true;
        // For a lane 140 wide, segmentWidth is 35 and moveStep is 8.
        this.segmentWidth = this.laneWidth / 4;
        this.moveStep = this.segmentWidth / 4;
        this.countdown = 20;
        this.gameOver = false;
        this.state = 0;
        // The track's height is twice the lane height and its top is placed so it stays centred on
        // 125 regardless of lane height.
        this.trackId = this.track.addItem(48, 125 - this.laneHeight, 1, this.laneHeight << 1, 5, 0, 0, false);
        this.track.hide(this.trackId);
        return false;
    }

    /**
     * Trail layers 2 to 4 go under everything else, the markers and side cursors appear only in
     * the listed states, and the track, popups, effects and HUD go on top.
     */
    public final void paint(Graphics g) {
        this.board.setAnimation(0, 0, false);
        this.board.setPosition(0, 0);
        this.board.draw(g);
        this.drawItems(g, 2);
        this.drawItems(g, 3);
        this.drawItems(g, 4);
        switch (this.state) {
            case 0:
            case 1:
            case 2:
                this.drawCursor(g);
                this.drawItems(g, 0);
                this.drawItems(g, 1);
                break;
            case 3:
                if (this.waitTicks > 0) {
                    this.drawCursor(g);
                    this.drawItems(g, 0);
                    this.drawItems(g, 1);
                }
                break;
            case 7:
            case 8:
                // Blink while counting down
                if (this.countdown % 5 < 3) {
                    this.drawCursor(g);
                    this.drawItems(g, 0);
                    this.drawItems(g, 1);
                }
                break;
        }
        this.track.draw(g);
        GameUtil.drawPopups(g);
        GameUtil.drawEffects(g);
        GameBase.drawHud(g);
    }

    /**
     * Returns 101 while the scene goes on; once time is up or the game is over, it returns the
     * next scene only after the result is ready and key 16 is pressed, or after the result times
     * out.
     */
    public final int update(int delta) {
        GameBase.updateTimer(delta);
        GameUtil.updatePopups();
        GameUtil.updateEffects(delta);
        this.track.update(delta);
        if (GameBase.isRunning()) {
            // The cursor animation is held still during the two countdown pauses.
            if (this.state != 7 && this.state != 8) {
                this.cursor.update(delta);
            }
            // Items move before the state machine runs, so a marker frozen by a press this tick
            // has already taken its step.
            for (int i = 0; i < this.items.length; i++) {
                if (this.items[i][this.slotActive] != 0) {
                    // Kinds 0 and 1 are the markers; in phase 1 they stay where the press froze
                    // them.
                    if (this.items[i][this.slotKind] < 2) {
                        switch (this.items[i][this.slotPhase]) {
                            case 0:
                                // Bounce vertically between the two limits
                                if (this.items[i][this.slotDir] == 0) {
                                    this.items[i][this.slotY] -= this.items[i][this.slotStep];
                                    // 92160 and 163840 are 90 and 160 pixels; a marker that passes
                                    // a limit is clamped onto it and turns round.
                                    if (this.items[i][this.slotY] < 92160) {
                                        this.items[i][this.slotY] = 92160;
                                        this.items[i][this.slotDir] = 1;
                                    }
                                } else {
                                    this.items[i][this.slotY] += this.items[i][this.slotStep];
                                    if (this.items[i][this.slotY] > 163840) {
                                        this.items[i][this.slotY] = 163840;
                                        this.items[i][this.slotDir] = 0;
                                    }
                                }
                                break;
                        }
                    } else {
                        // Trail kinds count slotTicks up to 2 and then stop; drawItems uses that
                        // count as the frame for kind 2.
                        switch (this.items[i][this.slotPhase]) {
                            case 0:
                                this.items[i][this.slotTicks]++;
                                if (this.items[i][this.slotTicks] == 2) {
                                    this.items[i][this.slotPhase] = 1;
                                }
                                break;
                        }
                    }
                }
            }
            // A round runs states 1 and 2 three times, then 8; replay then alternates 3 with 4 or
            // 5 for each recorded drop, and 7 sits between the two rounds.
            switch (this.state) {
                case 0:
                    this.dropsLeft = 3;
                    this.hitOk = true;
                    this.state = 1;
                    break;
                case 1:
                    // x moves right one segment per drop: dropsLeft values of 3, 2 and 1 place
                    // markers 1, 2 and 3 segment widths past leftX.
                    this.currentIndex = this.spawnItem(0, this.leftX + this.segmentWidth * (4 - this.dropsLeft), GameUtil.randomRange(this.laneY, this.laneBottom));
                    --this.dropsLeft;
                    this.state = 2;
                    break;
                case 2:
                    if (GameUtil.isKeyPressed(16)) {
                        int kind = this.items[this.currentIndex][this.slotKind];
                        int x = this.items[this.currentIndex][0];
                        int y = this.items[this.currentIndex][this.slotY];
                        // 128000 is 125 pixels, midway between the bounce limits; a marker at 133
                        // pixels with a hitRange of 10 is 8 off and counts as perfect.
                        if (Math.abs(y - 128000) >> 10 <= this.hitRange) {
                            GameUtil.spawnEffect(x >> 10, y >> 10, 61, 1, 8);
                            GameUtil.spawnPopup(x >> 10, y >> 10, 0, -12, 1, 2);
                            this.perfectCount++;
                        } else {
                            // Outside the hit band, distance is taken to the limit on the marker's
                            // side; at 158 pixels that is 2 from 160, within a missRange of 15, so
                            // a miss is counted. Farther away nothing is counted, but hitOk is
                            // still cleared.
                            int diff = (y > 128000) ? Math.abs(y - 163840) : Math.abs(y - 92160);
                            if (diff >> 10 <= this.missRange) {
                                GameUtil.spawnPopup(x >> 10, y >> 10, 0, -12, 1, 1);
                                this.missCount++;
                            }
                            this.hitOk = false;
                        }
                        y >>= 10;
                        x >>= 10;
                        // historyCount is not reset between rounds and rows are never cleared, so
                        // one round's three rows and the next round's follow on in order.
                        this.history[this.historyCount][0] = kind;
                        this.history[this.historyCount][1] = x;
                        this.history[this.historyCount][2] = y;
                        this.historyCount++;
                        // Phase 1 stops the marker's bounce, but it stays active and drawn until
                        // state 3 clears the markers.
                        this.items[this.currentIndex][this.slotPhase] = 1;
                        if (this.dropsLeft > 0) {
                            this.state = 1;
                        } else {
                            this.waitTicks = 0;
                            // With paint's blink, markers show on ticks where countdown mod 5 is
                            // 0, 1 or 2.
                            this.countdown = 20;
                            this.state = 8;
                        }
                        this.droppedCount++;
                        GameUtil.clearKey(16);
                    }
                    break;
                case 3:
                    // Entered with waitTicks at zero or below, so it moves on in the same tick.
                    if (--this.waitTicks < 0) {
                        this.lastPoint[0] = this.history[this.segmentIndex][0];
                        this.lastPoint[1] = this.history[this.segmentIndex][1];
                        this.lastPoint[2] = this.history[this.segmentIndex][2];
                        this.segmentEnds[0] = this.lastPoint[1];
                        this.segmentEnds[1] = this.lastPoint[2];
                        this.segmentX = this.segmentEnds[0] - this.segmentWidth / 2;
                        this.segmentEnd = this.segmentEnds[0] + this.segmentWidth / 2;
                        // Rows 0 to 2 come from the first round and get single trails in state 4;
                        // rows 3 to 5 come from the second round and get the three-row trails of
                        // state 5.
                        if (this.segmentIndex < 3) {
                            this.state = 4;
                        } else if (this.firstSegment && this.segmentIndex == 3) {
                            for (int i = 0; i < this.items.length; i++) {
                                if (this.items[i][this.slotActive] != 0 && this.items[i][this.slotKind] < 2) {
                                    this.items[i][this.slotActive] = 0;
                                }
                            }
                            this.firstSegment = false;
                            --this.segmentIndex;
                            this.track.hide(this.trackId);
                            this.countdown = 20;
                            this.state = 7;
                        } else if (this.segmentIndex < 6) {
                            this.state = 5;
                        } else {
                            this.track.hide(this.trackId);
                            this.state = 6;
                        }
                        ++this.segmentIndex;
                    }
                    break;
                case 4:
                    if (--this.waitTicks < 0) {
                        // Each step lays one kind 2 item at the recorded height with jitter, and
                        // the track widens to reach segmentX.
                        this.spawnItem(2, this.segmentX, this.segmentEnds[1] + GameUtil.randomRange(-5, 5));
                        this.segmentX += this.moveStep;
                        this.track.setWidth(this.trackId, this.segmentX - 48);
                        // With segmentWidth 35 and moveStep 8, steps fall at x-17, -9, -1, +7 and
                        // +15; segmentX then reaches x+23 and the segment ends after five items.
                        if (this.segmentX > this.segmentEnd) {
                            this.state = 3;
                        } else {
                            // A wait of 2 brings the next step three ticks later.
                            this.waitTicks = 2;
                        }
                    }
                    break;
                case 5:
                    if (--this.waitTicks < 0) {
                        // Three items of a random kind from 3 upward, placed at the recorded
                        // height and half a lane height to either side, each jittered.
                        this.spawnItem(GameUtil.randomRange(3, 5), this.segmentX + GameUtil.randomRange(-5, 5), this.segmentEnds[1] + this.laneHeight / 2 + GameUtil.randomRange(-5, 5));
                        this.spawnItem(GameUtil.randomRange(3, 5), this.segmentX + GameUtil.randomRange(-5, 5), this.segmentEnds[1] + GameUtil.randomRange(-5, 5));
                        this.spawnItem(GameUtil.randomRange(3, 5), this.segmentX + GameUtil.randomRange(-5, 5), this.segmentEnds[1] - this.laneHeight / 2 + GameUtil.randomRange(-5, 5));
                        this.segmentX += this.moveStep;
                        this.track.setWidth(this.trackId, this.segmentX - 48);
                        if (this.segmentX > this.segmentEnd) {
                            this.state = 3;
                        } else {
                            this.waitTicks = 2;
                        }
                    }
                    break;
                case 6:
                    this.gameOver = true;
                    break;
                case 7:
                    // Between rounds the countdown only leads back to state 0, which resets
                    // dropsLeft and hitOk.
                    if (--this.countdown < 0) {
                        this.state = 0;
                    }
                    break;
                case 8:
                    if (--this.countdown < 0) {
                        // The track restarts at width 1 for this replay only if no press fell
                        // outside the hit band; otherwise it stays hidden.
                        if (this.hitOk) {
                            this.track.setWidth(this.trackId, 1);
                            this.track.show(this.trackId);
                        }
                        this.state = 3;
                    }
                    break;
            }
            // setResult runs once; later ticks return 101 until the exit condition below holds.
            if (GameBase.isTimeUp() || this.gameOver) {
                if (!GameBase.isResultSet()) {
                    GameBase.setResult(GameBase.computeRank(this.computeReward()));
                }
                return ((GameBase.isResultReady() && GameUtil.isKeyPressed(16)) || GameBase.isResultTimedOut()) ? GameBase.nextScene(GameBase.submitScore(this.computeReward(), true)) : 101;
            }
        }
        return 101;
    }

    /**
     * Unloads the image set both sprites came from, releases the track and popups, and drops the
     * sprite references, so paint must not run again without a new initialize.
     */
    public final void release() {
        GameUtil.unloadImage(61, 1);
        this.track.release();
        GameUtil.clearPopups();
        GameUtil.releaseAll();
        this.board = null;
        this.cursor = null;
    }

    public final void handleKey(int key) {
        GameUtil.forwardKey(key);
    }

    /**
     * Draws the board's lane animation, then a cursor at each end of the lane, both at the lane's
     * vertical middle.
     */
    private void drawCursor(Graphics g) {
        this.board.setAnimation(2, 0, false);
        this.board.setPosition(0, 0);
        this.board.draw(g);
        this.cursor.setPosition(this.leftX - this.cursorWidth / 2, this.laneY + this.laneHeight / 2);
        this.cursor.draw(g);
        this.cursor.setPosition(this.rightX + this.cursorWidth / 2, this.laneY + this.laneHeight / 2);
        this.cursor.draw(g);
    }

    private void drawItems(Graphics g, int layer) {
        if (layer >= 2) {
            // Trail layers are clipped to the rectangle at (48, 87) that is 140 wide and 70 high;
            // the full-screen clip is restored afterwards.
            g.setClip(48, 87, 140, 70);
        }
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i][this.slotActive] != 0 && this.items[i][this.slotKind] == layer) {
                switch (this.items[i][this.slotKind]) {
                    case 0:
                    case 1:
                        this.board.setAnimation(3, 0, false);
                        break;
                    case 2:
                        this.board.setAnimation(4, 0, false);
                        this.board.setFrame(this.items[i][this.slotTicks]);
                        break;
                    case 3:
                        this.board.setAnimation(5, 0, false);
                        break;
                    case 4:
                        this.board.setAnimation(6, 0, false);
                        break;
                }
                this.board.setPosition(this.items[i][0] >> 10, this.items[i][this.slotY] >> 10);
                this.board.draw(g);
            }
        }
        if (layer >= 2) {
            g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        }
    }

    // Returns the index of the first free slot, or -1 when all are in use
    private int spawnItem(final int kind, final int x, final int y) {
        // The first inactive slot is taken, and its bounce speed and direction are drawn fresh
        // from the difficulty range.
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i][this.slotActive] == 0) {
                this.items[i][0] = x << 10;
                this.items[i][this.slotY] = y << 10;
                this.items[i][this.slotVy] = 0;
                this.items[i][this.slotStep] = GameUtil.randomRange(this.stepMin, this.stepMax);
                // A direction of 0 bounces upward first; any other value bounces downward.
                this.items[i][this.slotDir] = GameUtil.randomRange(0, 2);
                this.items[i][this.slotPad] = 0;
                this.items[i][this.slotExtra] = 0;
                this.items[i][this.slotKind] = kind;
                this.items[i][this.slotPhase] = 0;
                this.items[i][this.slotActive] = 1;
                return i;
            }
        }
        return -1;
    }

    private int computeReward() {
        // Example: 4 perfect, 1 miss and all 6 drops give 100 - 25 + 16 = 91; with only 4 drops it
        // loses 40 more and gives 51, before clampScore.
        int reward = 100 - this.missCount * 25 + (this.perfectCount << 2);
        if (this.dropLimit - this.droppedCount > 0) {
            reward -= (this.dropLimit - this.droppedCount) * 20;
        }
        return GameBase.clampScore(reward);
    }
}
