/*
 * Runs one round of a stacking game. initialize loads every sprite from resource 42, measures the
 * bar and slot sprites, picks slot counts by difficulty and lays out the slot rows, so it must run
 * before paint, update or release. update drives a state machine: 0 is live play, 1 drops the
 * spawned unit, 2 presses the stack down, 3 springs it back up, and 4, or running out of time,
 * ends the round with a result. paint draws the scene and eases the slot icons toward the targets
 * that updateTargets recomputes from Board.occupiedCounts. Static fields (bar sizes, overlay,
 * bonus flag, miss and shot counts) are shared with triggerBonus and with code that reads the
 * public ones.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene extends GameBase {
    private Bomb hero;
    /**
     * Current state of the update machine: 0 play, 1 unit falling, 2 stack pressed down, 3 stack
     * rebounding, 4 finished.
     */
    private int state = 0;
    private Sprite backdrop;
    private Sprite slotIcon;
    private Sprite leftPanel;
    private Sprite rightPanel;
    /**
     * Static so that the static triggerBonus can move and animate it; paint and update only touch
     * it while bonusActive is set.
     */
    private static Sprite overlay;
    public static Sprite barSprite;
    /**
     * Filled by initialize from barSprite animations 1 to 8; each width is the bounds span plus
     * one, each height is the span alone.
     */
    public static int[] barHeights = new int[8];
    public static int[] barWidths = new int[8];
    /**
     * Selects barHeights[7] as the vertical offset for each newly spawned unit in update.
     */
    private static int slotIndex = 7;
    /**
     * Set to half of barWidths[0]; an upper neighbour shifted farther than this from a shaking
     * item makes the stack above it fall.
     */
    public static int halfWidth;
    /**
     * Slot rows are laid out leftward from this x, so their right ends stay near the screen
     * centre.
     */
    private int rowRightX;
    private int rowY;
    private int slotSpacingX;
    private int rowPadding;
    private int slideSpeed;
    private int slotWidth;
    private int slotHeight;
    /**
     * Bounds passed to GameUtil.randomRange for the offsetY given to each item knocked off the
     * stack.
     */
    public static int minJitter = -15;
    public static int maxJitter = -10;
    public static int scrollStep = 5;
    /**
     * slotX holds each column's drawn x; paint steps it by slideSpeed toward targetX and clamps it
     * so it never overshoots.
     */
    private int[] slotX;
    private int[] targetX;
    /**
     * Panels are drawn only while this is true; the first left or right key press in state 0
     * clears it.
     */
    private static boolean started;
    private static boolean bonusActive;
    private int stopY;
    private int frameCounter;
    private int frameDelay;
    private SpriteItem activeUnit;
    private Effect actionBar;
    /**
     * Reset in initialize and charged 15 points each in computeScore.
     */
    public static int missCount;
    /**
     * Raised once per accepted triggerBonus call and added to the base score of 100.
     */
    private static int shotCount;

    public GameScene() {
        this.rowRightX = GameUtil.centerX;
        this.slotSpacingX = 15;
        this.rowPadding = 11;
        this.slideSpeed = 8;
        this.frameDelay = 2;
        // Both arrays are sized from Board.columns, so that array must already have its final
        // length when a scene is constructed.
        this.slotX = new int[Board.columns.length];
        this.targetX = new int[Board.columns.length];
    }

    /**
     * actionBar only exists after initialize, so calling release first would throw a
     * NullPointerException.
     */
    public final void release() {
        GameUtil.releaseAll();
        GameUtil.unloadImage(42, 0);
        GameUtil.unloadImage(42, 1);
        this.actionBar.release();
        barSprite = null;
        overlay = null;
        this.backdrop = null;
        barSprite = null;
        this.leftPanel = null;
        this.rightPanel = null;
        overlay = null;
        this.slotIcon = null;
        this.leftPanel = null;
        this.rightPanel = null;
        this.hero = null;
        SpritePool.clearSlots();
        Board.release();
    }

    public final boolean initialize() {
        GameBase.initScene(5);
        GameScene gameScene = null;
        // Counters are cleared before prepareRound so that a replayed round starts its score from
        // scratch.
        GameScene.missCount = 0;
        GameScene.shotCount = 0;
        GameBase.prepareRound();
        gameScene = this;
        gameScene.backdrop = new Sprite();
        gameScene.backdrop.load(42, 1);
        gameScene.backdrop.setAnimation(0, 0, false);
        gameScene.backdrop.setPosition(0, 0);
        (GameScene.barSprite = new Sprite()).load(42, 0);
        gameScene.leftPanel = new Sprite();
        gameScene.leftPanel.load(42, 0);
        gameScene.leftPanel.setAnimation(16, 0, true);
        gameScene.rightPanel = new Sprite();
        gameScene.rightPanel.load(42, 0);
        gameScene.rightPanel.setAnimation(15, 0, true);
        (GameScene.overlay = new Sprite()).load(42, 0);
        gameScene.slotIcon = new Sprite();
        gameScene.slotIcon.load(42, 0);
        gameScene.slotIcon.setAnimation(9, 0, false);
        // computeBounds writes into the shared Sprite.bounds, so each measurement must be read
        // right after the computeBounds call that produced it.
        gameScene.slotIcon.computeBounds();
        gameScene.slotWidth = Sprite.bounds[2] - Sprite.bounds[0];
        // Only half the icon width is kept; slotX and paint use it as the per-level step, together
        // with slotSpacingX.
        gameScene.slotWidth /= 2;
        gameScene.slotHeight = Sprite.bounds[3] - Sprite.bounds[1];
        int i = 0;
        // Bar animation i + 1 fills index i, so the eight animations 1 to 8 fill indexes 0 to 7.
        while (i < GameScene.barWidths.length) {
            GameScene.barSprite.setAnimation(i + 1, 0, false);
            GameScene.barSprite.computeBounds();
            GameScene.barWidths[i] = Sprite.bounds[2] - Sprite.bounds[0] + 1;
            GameScene.barHeights[i] = Sprite.bounds[3] - Sprite.bounds[1];
            ++i;
        }
        gameScene.leftPanel.computeBounds();
        // Holds the left panel's right bound, reused from the loop counter.
        i = Sprite.bounds[2];
        gameScene.rightPanel.computeBounds();
        int min = Sprite.bounds[0];
        // The left panel's right edge lands at 120 - barHeights[0]/2 - 2 and the right panel's
        // left edge at 120 - barHeights[0]/2 + 2, leaving a 4-pixel gap; both rest with their
        // bottoms at 212 - barHeights[0].
        gameScene.leftPanel.setPosition(120 - GameScene.barHeights[0] / 2 - i - 2, 212 - GameScene.barHeights[0]);
        gameScene.rightPanel.setPosition(120 - GameScene.barHeights[0] / 2 - min + 2, 212 - GameScene.barHeights[0]);
        this.actionBar = new Effect(42, 0, 17, 4, 2);
        gameScene = this;
        // Defaults of 3 to 6 apply for any difficulty outside 1 to 5; difficulty 4, for example,
        // gives 4 to 6.
        int minSlots = 3;
        int maxSlots = 6;
        if (GameBase.getDifficulty() == 1) {
            minSlots = 2;
            maxSlots = 3;
        } else if (GameBase.getDifficulty() == 2) {
            minSlots = 3;
            maxSlots = 4;
        } else if (GameBase.getDifficulty() == 3) {
            minSlots = 3;
            maxSlots = 5;
        } else if (GameBase.getDifficulty() == 4) {
            minSlots = 4;
            maxSlots = 6;
        } else if (GameBase.getDifficulty() == 5) {
            minSlots = 5;
            maxSlots = 7;
        }
        for (int column = 0; column < Board.columns.length; ++column) {
            Board.columns[column] = 1;
        }
        GameUtil.distribute(Board.columns, minSlots, 0);
        // rowY is computed between the two distribute calls and uses minSlots; with minSlots 3 it
        // becomes 113 - (rowPadding + slotHeight), so three rows would centre on y 113.
        gameScene.rowY = 113 - (gameScene.rowPadding + gameScene.slotHeight) * (minSlots - 1) / 2;
        GameUtil.distribute(Board.columns, maxSlots - minSlots, 0, 2);
        for (int column = 0; column < Board.columns.length; ++column) {
            // A column holding n slots starts (n - 1) * slotWidth + n * slotSpacingX left of
            // rowRightX, so the row grows leftward; with n = 3 that is 2 * slotWidth + 45.
            gameScene.slotX[column] = gameScene.rowRightX - (Board.columns[column] - 1) * gameScene.slotWidth - Board.columns[column] * gameScene.slotSpacingX;
            gameScene.targetX[column] = gameScene.slotX[column];
        }
        GameScene.halfWidth = GameScene.barWidths[0] / 2;
        SpritePool.releaseSlots();
        this.state = 0;
        Board.reset();
        // Clearing the per-column counts makes updateTargets treat every slot as free at the
        // start.
        for (int count = 0; count < Board.occupiedCounts.length; ++count) {
            Board.occupiedCounts[count] = 0;
        }
        this.hero = new Bomb(GameUtil.centerX + GameScene.barWidths[0] / 2, 0);
        GameScene.started = true;
        GameScene.bonusActive = false;
        // Always returns false.
        return false;
    }

    public final void handleKey(int key) {
        GameUtil.forwardKey(key);
    }

    public final void paint(Graphics g) {
        this.backdrop.draw(g);
        // Pool sprites are drawn only in state 0, so they vanish while a unit drops and the stack
        // bounces.
        if (this.state == 0) {
            SpritePool.draw(g);
        }
        Board.draw(g);
        GameScene scene = this;
        // row advances only for columns with slots, so empty columns leave no vertical gap.
        int row = 0;
        for (int column = 0; column < Board.columns.length; ++column) {
            if (Board.columns[column] > 0) {
                scene.slotIcon.setAnimation(column + 9, 0, false);
                // The slide runs in paint, so the speed of the icons follows the repaint rate
                // rather than update calls.
                if (scene.targetX[column] > scene.slotX[column]) {
                    scene.slotX[column] += scene.slideSpeed;
                    if (scene.slotX[column] >= scene.targetX[column]) {
                        scene.slotX[column] = scene.targetX[column];
                    }
                } else if (scene.targetX[column] < scene.slotX[column]) {
                    scene.slotX[column] -= scene.slideSpeed;
                    if (scene.slotX[column] <= scene.targetX[column]) {
                        scene.slotX[column] = scene.targetX[column];
                    }
                }
                for (int level = 0; level < Board.columns[column]; ++level) {
                    // Level k of a column sits k * (slotWidth + slotSpacingX) right of that
                    // column's slotX.
                    scene.slotIcon.setPosition(scene.slotX[column] + level * scene.slotWidth + level * scene.slotSpacingX, scene.rowY + row * scene.rowPadding + row * scene.slotHeight);
                    scene.slotIcon.draw(g);
                }
                ++row;
            }
        }
        if (GameScene.bonusActive) {
            GameScene.overlay.draw(g);
        }
        this.actionBar.draw(g);
        if (GameScene.started) {
            this.leftPanel.draw(g);
            this.rightPanel.draw(g);
        }
        GameUtil.drawPopups(g);
        GameBase.drawHud(g);
    }

    /**
     * Returns 101 to stay in this scene; only the end-of-round branch can return anything else.
     */
    public final int update(int curStage) {
        GameBase.updateTimer(curStage);
        GameUtil.updatePopups();
        this.leftPanel.update(curStage);
        this.rightPanel.update(curStage);
        if (GameBase.isRunning()) {
            this.actionBar.update(curStage);
            if (this.state == 4 || GameBase.isTimeUp()) {
                // The rank is computed once; afterwards each frame waits until key 16 is pressed
                // once the result is ready, or until the result times out, and then submits the
                // score and moves on.
                if (!GameBase.isResultSet()) {
                    GameBase.setResult(GameBase.computeRank(this.computeScore()));
                }
                return (GameBase.isResultReady() && GameUtil.isKeyPressed(16)) || GameBase.isResultTimedOut() ? GameBase.nextScene(GameBase.submitScore(this.computeScore(), true)) : 101;
            }
            switch (this.state) {
                case 0: {
                    if (GameScene.bonusActive) {
                        GameScene.overlay.update(curStage);
                        if (GameScene.overlay.isAnimationDone()) {
                            GameScene.bonusActive = false;
                        }
                    }
                    // Moving the board also hides the hint panels for the rest of the round.
                    if (GameUtil.isKeyPressed(64)) {
                        Board.moveLeft();
                        GameScene.started = false;
                    } else if (GameUtil.isKeyPressed(32)) {
                        Board.moveRight();
                        GameScene.started = false;
                    }
                    this.hero.update();
                    SpritePool.update(curStage);
                    GameScene scene = this;
                    SpriteItem hoverItem = Board.currentItem();
                    scene.updateTargets();
                    // While an item is hovered, landing is tested against its rectangle in screen
                    // space; otherwise it is tested against the base bar.
                    if (hoverItem != null) {
                        SpritePool.checkStackLanding(Board.getOriginX() + hoverItem.baseX, Board.getOriginY() + hoverItem.baseY, hoverItem.getWidth(), hoverItem.getHeight(), hoverItem);
                    } else {
                        SpritePool.checkLanding(Board.getOriginX(), Board.getOriginY(), GameScene.barWidths[0], GameScene.barHeights[0]);
                    }
                    // On readiness, a unit with three random 0 to 255 values spawns barHeights[7]
                    // above the hovered item (5 pixels lower for frame types 0, 3 and 4); it
                    // starts 60 pixels above stopY and falls in state 1.
                    if (Board.isReady()) {
                        scene.state = 1;
                        SpriteItem hoverItem2 = Board.currentItem();
                        SpriteItem item = SpritePool.spawn(6, GameUtil.randomRange(0, 255), GameUtil.randomRange(0, 255), GameUtil.randomRange(0, 255), Board.getOriginX(), hoverItem2.baseY - GameScene.barHeights[GameScene.slotIndex], 0, 0);
                        if (hoverItem2.frameType == 0 || hoverItem2.frameType == 3 || hoverItem2.frameType == 4) {
                            item.baseY = hoverItem2.baseY - GameScene.barHeights[GameScene.slotIndex] + 5;
                        } else {
                            item.baseY = hoverItem2.baseY - GameScene.barHeights[GameScene.slotIndex];
                        }
                        scene.activeUnit = item;
                        scene.stopY = scene.activeUnit.baseY + Board.getOriginY();
                        scene.activeUnit.setPosition(hoverItem2.baseX + Board.getOriginX() - GameScene.barHeights[0] / 4, scene.stopY - 60);
                        scene.activeUnit.removed = true;
                        if (Board.add(item)) {
                            item.moving = true;
                        }
                    }
                    // Scans from the top slot down for a shaking item whose upper neighbour is
                    // offset by more than halfWidth; the lowest such case is the one found.
                    int stackStart = -1;
                    for (int slotIdx = Board.slots.length - 1; slotIdx >= 0; --slotIdx) {
                        if (Board.slots[slotIdx] != null) {
                            if (Board.slots[slotIdx].shaking && slotIdx + 1 < Board.slots.length && Board.slots[slotIdx + 1] != null && Math.abs(Board.slots[slotIdx + 1].posX - Board.slots[slotIdx].posX) > GameScene.halfWidth) {
                                stackStart = slotIdx + 1;
                                break;
                            }
                        }
                    }
                    if (stackStart >= 0) {
                        // Every item from stackStart up is dropped: its type count decrements, so
                        // updateTargets slides that column's icons back, and its screen position
                        // is fixed from its board-relative base before the slot is cleared.
                        for (int slotIdx2 = Board.slots.length - 1; slotIdx2 >= stackStart; --slotIdx2) {
                            if (Board.slots[slotIdx2] != null) {
                                Board.occupiedCounts[Board.slots[slotIdx2].frameType]--;
                                Board.slots[slotIdx2].hit = true;
                                Board.slots[slotIdx2].visible = true;
                                Board.slots[slotIdx2].moving = false;
                                Board.slots[slotIdx2].offsetY = GameUtil.randomRange(GameScene.minJitter, GameScene.maxJitter);
                                Board.slots[slotIdx2].setPosition(Board.slots[slotIdx2].baseX + Board.getOriginX(), Board.slots[slotIdx2].baseY + Board.getOriginY());
                                Board.slots[slotIdx2] = null;
                            }
                        }
                        // This break leaves the switch, skipping the final break.
                        break;
                    }
                    break;
                }
                case 1: {
                    SpritePool.update(curStage);
                    this.updateTargets();
                    // The unit falls 10 pixels per update and snaps to stopY; the action bar item
                    // then spans from stopY down to the board origin.
                    int speed = this.activeUnit.posY + 10;
                    if (speed > this.stopY) {
                        speed = this.stopY;
                        this.state = 2;
                        this.actionBar.addItem(Board.getOriginX() - GameScene.barWidths[0] / 2, speed, GameScene.barWidths[0], Board.getOriginY() - speed, 15, 10, 20, false);
                        // With frameDelay 2 the counter goes 1, 0, -1, so state 2 lasts three
                        // updates, and state 3 the same.
                        this.frameCounter = this.frameDelay;
                    }
                    this.activeUnit.setPosition(this.activeUnit.posX, speed);
                    break;
                }
                case 2: {
                    --this.frameCounter;
                    if (this.frameCounter < 0) {
                        this.state = 3;
                        this.frameCounter = this.frameDelay;
                    }
                    int shift = 0;
                    // The n-th occupied slot, counting from index 0, moves down n pixels, so
                    // higher slots sink more and the unit drops by the number of occupied slots.
                    for (int slot = 0; slot < Board.slots.length; ++slot) {
                        if (Board.slots[slot] != null) {
                            final SpriteItem item = Board.slots[slot];
                            item.baseY += shift + 1;
                            ++shift;
                        }
                    }
                    this.activeUnit.setPosition(this.activeUnit.posX, this.activeUnit.posY + shift);
                    break;
                }
                case 3: {
                    int shift2 = 0;
                    --this.frameCounter;
                    if (this.frameCounter < 0) {
                        this.state = 4;
                    }
                    // Mirrors state 2 with the same counts and frame total, so the baseY values
                    // return to where they were if the occupancy is unchanged.
                    for (int slot = 0; slot < Board.slots.length; ++slot) {
                        if (Board.slots[slot] != null) {
                            final SpriteItem item = Board.slots[slot];
                            item.baseY -= shift2 + 1;
                            ++shift2;
                        }
                    }
                    this.activeUnit.setPosition(this.activeUnit.posX, this.activeUnit.posY - shift2);
                    break;
                }
            }
        }
        return 101;
    }

    /**
     * Free slots are columns minus occupied; with 5 columns and 3 occupied the target is rowRightX
     * - slotWidth - 30, so icons slide right as their column fills.
     */
    private void updateTargets() {
        for (int column = 0; column < Board.columns.length; ++column) {
            this.targetX[column] = this.rowRightX - (Board.columns[column] - Board.occupiedCounts[column] - 1) * this.slotWidth - (Board.columns[column] - Board.occupiedCounts[column]) * this.slotSpacingX;
        }
    }

    public static void triggerBonus(int x, int y) {
        // Ignored while the overlay still plays, so shotCount rises at most once per overlay
        // animation; update clears the flag when the animation ends.
        if (GameScene.bonusActive) {
            return;
        }
        GameScene.overlay.setAnimation(18, 0, false);
        GameUtil.spawnPopup(x, y, 0, -12, 1, 2);
        GameScene.overlay.setPosition(x, y);
        GameScene.bonusActive = true;
        ++GameScene.shotCount;
    }

    /**
     * Score is 100 + shotCount, minus 15 per missCount and minus 10, 10, 15, 15 or 20 per
     * Board.countMisses for difficulties 1 to 5; difficulty 5 with 2 shots, 1 miss and 3 counted
     * misses gives 102 - 15 - 60 = 27 before clampScore.
     */
    private int computeScore() {
        int missedCount = 0;
        missedCount = Board.countMisses();
        int score = 100 + GameScene.shotCount;
        switch (GameBase.getDifficulty()) {
            case 1: {
                score = score - GameScene.missCount * 15 - missedCount * 10;
                break;
            }
            case 2: {
                score = score - GameScene.missCount * 15 - missedCount * 10;
                break;
            }
            case 3: {
                score = score - GameScene.missCount * 15 - missedCount * 15;
                break;
            }
            case 4: {
                score = score - GameScene.missCount * 15 - missedCount * 15;
                break;
            }
            case 5: {
                score = score - GameScene.missCount * 15 - missedCount * 20;
                break;
            }
        }
        return GameBase.clampScore(score);
    }
}
