/*
 * Keeps up to 15 falling sprites in a static slot array that every caller shares. spawn fills the
 * first empty slot. update moves live sprites down with a capped fall speed and frees those below
 * the screen, and draw paints only those not held in Board.slots. checkLanding and
 * checkStackLanding test falling sprites against the base or the top sprite, pass accepted ones to
 * Board.add with offsets relative to the origin, and knock the others aside. The pre-move y that
 * update saves in extra is what checkStackLanding compares.
 */
import javax.microedition.lcdui.Graphics;

final class SpritePool
{

    /**
     * A slot is null when free; an entry stays until update drops it off screen or the slots are
     * cleared.
     */
    private static SpriteItem[] projectiles = new SpriteItem[15];  // 子弹
    /**
     * Paired with spentCounts: update starts a new wave only when no counter is above its spent
     * count.
     */
    private static int[] counters = new int[]{1, 1, 1};        // 计数
    private static int[] spentCounts = new int[]{0, 0, 0};
    private static int waveCount = 0;


    /**
     * Building an instance empties the shared static slots.
     */
    public SpritePool() {
        for (int i = 0; i < 15; i++) {
            projectiles[i] = null;
        }
    }

    public final static void releaseSlots() {
        for (int i = 0; i < 15; i++) {
            // 有值的槽位置空
            if (projectiles[i] != null) {
                projectiles[i] = null;
            }
        }
    }

    /**
     * Same effect as releaseSlots, with a guard for a null array.
     */
    public final static void clearSlots() {
        if (projectiles != null) {
            for (int i = 0; i < 15; ++i) {
                projectiles[i] = null;
            }
        }
    }

    /**
     * 在第一个空槽位生成一个精灵,最后两个参数不使用
     *
     * @return 新的精灵,没有空槽位时为null
     */
    public final static SpriteItem spawn(int frameType, int unused1, int unused2, int unused3, int x, int y, int ignored1, int ignored2) {
        for (int i = 0; i < 15; i++) {
            if (projectiles[i] == null) {
                projectiles[i] = new SpriteItem(frameType, unused1, unused2, unused3, x, y, 0, 0);
                return projectiles[i];
            }
        }
        return null;
    }

    public final static void draw(Graphics g) {
        for (int i = 0; i < 15; i++) {
            if (projectiles[i] != null) {
                boolean onBoard = false;
                // 已放在Board上的不在这里绘制
                for (int j = 0; j < Board.slots.length; j++) {
                    if (projectiles[i] == Board.slots[j]) {
                        onBoard = true;
                    }
                }
                if (!onBoard) {
                    projectiles[i].draw(g);
                }
            }
        }
    }

    public final static int update(int delta) {
        for (int i = 0; i < 15; i++) {
            if (projectiles[i] != null) {
                // Saves the y from before this update's move.
                projectiles[i].extra = projectiles[i].posY;
                boolean remove = false;
                // A sprite flagged hit but invisible stays still, is made visible once moving is
                // cleared, and is never removed here.
                if (projectiles[i].hit && !projectiles[i].visible) {
                    if (!projectiles[i].moving) {
                        projectiles[i].visible = true;
                    }
                    remove = false;
                } else {
                    // y轴速度随着y轴加速度提升
                    projectiles[i].offsetY += 3;
                    // Once falling, x speed drops to 1 or -1 by its sign, with 0 taken as
                    // positive; from offsetY -7 the speeds go -4, -1, 2, 5, 8 and then stay at 8.
                    if (projectiles[i].offsetY > 0) {
                        // x轴速度转向
                        projectiles[i].offsetX = projectiles[i].offsetX >= 0 ? 1 : -1;
                    }
                    if (projectiles[i].offsetY > 8) {// y轴速度最大值
                        projectiles[i].offsetY = 8;
                    }
                    // x轴位置随着x轴速度进行变化
                    projectiles[i].posX += projectiles[i].offsetX;
                    // y轴位置随着y轴速度进行变化
                    projectiles[i].posY += projectiles[i].offsetY;
                    if (projectiles[i].posY > GameUtil.screenHeight + 10) { // 掉出画面
                        remove = true;
                    }
                }
                if (remove) {
                    projectiles[i] = null;
                }
            }
        }

        // 所有计数都用完后开始新的一轮
        boolean allSpent = true;
        // The reset also clears moving on every live sprite.
        for (int i = 0; i < 3; i++) {
            if (counters[i] - spentCounts[i] > 0) {
                allSpent = false;
                break;
            }
        }

        if (allSpent) {
            for (int i = 0; i < 3; i++) {
                spentCounts[i] = 0;
            }
            waveCount++;
            for (int i = 0; i < 15; i++) {
                if (projectiles[i] != null) {
                    projectiles[i].moving = false;
                }
            }
        }

        return 0;
    }

    /**
     * Distance is measured from the origin shifted left by half of barHeights[0]. The first
     * overlapping sprite within halfWidth ends the call whether or not it landed, so at most one
     * sprite lands per call; overlapping sprites farther out are pushed away and the scan goes on.
     */
    public final static void checkLanding(int x, int y, int width, int height) {

        for (int i = 0; i < 15; i++) {
            if (projectiles[i] != null) {
                // 与Board的水平距离
                int distance = Math.abs(projectiles[i].posX - (Board.getOriginX() - GameScene.barHeights[0] / 2));
                if (projectiles[i].offsetY > 0 && projectiles[i].overlaps(x, y, width, height)) { //碰撞判定
                    if (distance <= GameScene.halfWidth) {
                        if (Board.add(projectiles[i])) { //碰撞处理
                            // Puts the sprite's bottom on the origin line and stores its x
                            // relative to the origin; frame types 0, 3 and 4 sit 5 pixels lower.
                            projectiles[i].setPosition(projectiles[i].posX, Board.getOriginY() - projectiles[i].getHeight());
                            projectiles[i].baseX = projectiles[i].posX - Board.getOriginX();
                            if (projectiles[i].frameType == 0 || projectiles[i].frameType == 3 || projectiles[i].frameType == 4) {
                                projectiles[i].baseY = (-projectiles[i].getHeight()) + 5;
                            } else {
                                projectiles[i].baseY = -projectiles[i].getHeight();
                            }
                            projectiles[i].moving = true;
                            // 中心点偏移判定
                            if (distance <= GameScene.barWidths[0] / 10) {
                                // A landing within a tenth of barWidths[0] (5 pixels when that is
                                // 50) triggers the bonus and moves baseX to the centre used for
                                // the distance.
                                GameScene.triggerBonus(Board.getOriginX(), Board.getOriginY());
                                projectiles[i].baseX = -GameScene.barHeights[0] / 2;
                                return;
                            }

                        }
                        return;
                    } else {
                        // Gives a new vertical speed and scrollStep sideways, away from the
                        // origin; a sprite exactly at the origin goes left.
                        if ((projectiles[i].posX - Board.getOriginX()) > 0) {
                            projectiles[i].offsetY = GameUtil.randomRange(GameScene.minJitter, GameScene.maxJitter);
                            projectiles[i].offsetX = GameScene.scrollStep;
                        } else {
                            projectiles[i].offsetY = GameUtil.randomRange(GameScene.minJitter, GameScene.maxJitter);
                            projectiles[i].offsetX = -GameScene.scrollStep;
                        }
                        projectiles[i].visible = true;
                    }
                }
            }
        }

    }

    /**
     * Only Board sprites whose saved y is greater than this sprite's, meaning they were lower last
     * update, are tested, from the highest slot down. For top, the given rectangle decides a
     * landing as in checkLanding; a lower sprite is tested with its own box.
     */
    public final static void checkStackLanding(int x, int y, int width, int height, SpriteItem top) {

        for (int i = 0; i < 15; i++) {
            if (projectiles[i] != null) {

                // Board上已有的精灵
                for (int j = Board.slots.length - 1; j >= 0; j--) {
                    if (Board.slots[j] != null && projectiles[i] != Board.slots[j]) {
                        // 只检查上一帧位置在它上方的精灵
                        if (Board.slots[j].extra > projectiles[i].extra) {
                            // 最上面的精灵
                            if (Board.slots[j] == top) {
                                int distance = Math.abs(projectiles[i].posX - (Board.slots[j].baseX + Board.getOriginX()));
                                if (projectiles[i].offsetY >  0 && projectiles[i].overlaps(x, y, width, height)) {
                                    if (distance <= GameScene.halfWidth) {
                                        if (Board.add(projectiles[i])) {
                                            // y comes from top's posY less top's height, while
                                            // baseY below stacks the new sprite's height onto
                                            // top.baseY.
                                            projectiles[i].setPosition(projectiles[i].posX, Board.slots[j].posY - Board.slots[j].getHeight());
                                            projectiles[i].baseX = projectiles[i].posX - Board.getOriginX();

                                            // A near-centre landing triggers the bonus at top and
                                            // copies top.baseX, which lines the two up.
                                            if (distance <= GameScene.barWidths[0] / 10) {
                                                GameScene.triggerBonus(top.posX, top.posY);
                                                projectiles[i].baseX = top.baseX;
                                            }
                                            // 根据种类确定叠放高度
                                            if (top.frameType == 0 || top.frameType == 3 || top.frameType == 4) {
                                                // Over top frame types 0, 3 and 4 the sprite sits 5
                                                // pixels lower; top.baseY -40 and height 20 give
                                                // -55.
                                                projectiles[i].baseY = (-projectiles[i].getHeight()) + top.baseY + 5;
                                            } else {
                                                projectiles[i].baseY = -projectiles[i].getHeight() + top.baseY;
                                            }
                                            projectiles[i].moving = true;
                                        }
                                        // Ends the slot scan for this sprite whether or not
                                        // Board.add accepted it.
                                        break;
                                    } else {
                                        // 在右边时x轴速度为正
                                        if ((projectiles[i].posX -  (Board.slots[j].baseX + Board.getOriginX())) > 0) {
                                            projectiles[i].offsetY = GameUtil.randomRange(GameScene.minJitter, GameScene.maxJitter);
                                            projectiles[i].offsetX = GameScene.scrollStep;
                                        } else {
                                            projectiles[i].offsetY = GameUtil.randomRange(GameScene.minJitter, GameScene.maxJitter);
                                            projectiles[i].offsetX = -GameScene.scrollStep;
                                        }
                                        projectiles[i].visible = true;
                                    }
                                }
                            } else {
                                // 撞到下面的精灵时弹开,被撞的精灵开始摇晃
                                if (projectiles[i].offsetY > 0 && projectiles[i].overlaps(Board.getOriginX() + Board.slots[j].baseX, Board.getOriginY() + Board.slots[j].baseY, Board.slots[j].getWidth(), Board.slots[j].getHeight())) {
                                    // Each lower sprite that is hit shakes for 6; the scan does
                                    // not stop, so one sprite can hit several.
                                    int distance = Math.abs(projectiles[i].posX - (Board.slots[j].baseX + Board.getOriginX()));
                                    Board.slots[j].shaking = true;
                                    Board.slots[j].shakeTimer = 6;
                                    // Near the middle only the vertical speed changes; farther out
                                    // the sprite is also pushed sideways, away from the sprite it
                                    // hit.
                                    if (distance <= GameScene.halfWidth) {

                                        projectiles[i].visible = true;
                                        projectiles[i].offsetY = GameUtil.randomRange(GameScene.minJitter, GameScene.maxJitter);

                                    }else {
                                        if ((projectiles[i].posX - (Board.slots[j].baseX + Board.getOriginX())) > 0) {
                                            projectiles[i].offsetY = GameUtil.randomRange(GameScene.minJitter, GameScene.maxJitter);
                                            projectiles[i].offsetX = GameScene.scrollStep;
                                        } else {
                                            projectiles[i].offsetY = GameUtil.randomRange(GameScene.minJitter, GameScene.maxJitter);
                                            projectiles[i].offsetX = -GameScene.scrollStep;
                                        }
                                        projectiles[i].visible = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }
}
