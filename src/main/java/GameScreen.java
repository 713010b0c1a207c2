/*
 * Runs a three-lane reaction game in which monsters appear above one of three lanes, fall to a
 * fixed line at y 183, and are struck when the player presses that lane's key in time. initialize
 * builds every sprite and the lane and monster tables that paint and update later read. update
 * advances timers, monster states, key hits and spawning once per frame and returns the next
 * state, 101 while the round goes on. paint draws the same tables in layers. Hits switch the
 * shooter mode that drives spark particles, and the score depends only on the miss count.
 */
import javax.microedition.lcdui.Graphics;

/**
 * <p>
 * 实现游戏的主控类。
 * </p>
 */
public final class GameScreen extends GameBase {

    /**
     * 头部精灵。
     */
    private Sprite headSprite;

    /**
     * 发射器精灵。
     */
    private Sprite shooterSprite;

    /**
     * 底部精灵。
     */
    private Sprite bottomSprite;

    /**
     * 模式。可取0-3
     */
    private int mode;

    /**
     * 本次游戏已游戏的桢数。
     */
    private int frameCount;

    /**
     * 发射器喷射的冷却时间。
     */
    private int sprayCooldown;

    /**
     * 三条线的信息，每条7个元素：
     * 吸收特效坐标(0-1)，横向交线坐标(2-3)，竖向交线坐标(4-5)，是否已被击中(6)。
     */
    private int[][] laneInfo = new int[3][7];

    /**
     * 三条线的贴图：横向交线、竖向交线、吸收特效。
     */
    private Sprite[][] laneSprites = new Sprite[3][3];

    /**
     * 判定区域的半宽。
     */
    private static int halfHitRange;

    /**
     * 敌怪下移的速度。
     */
    private static int fallSpeed = 5;

    /**
     * 下一次怪物出现还需要的时间。
     */
    private int spawnCooldown;

    /**
     * 10组敌人的信息：坐标(0-1)，速度(2)，状态(3)，是否使用中(4，-1为空闲)，
     * 所在的线(5)，停留计时(6)。
     */
    private int[][] monsters = new int[10][7];

    /**
     * 10只敌怪的贴图。
     */
    private Sprite[] monsterSprites = new Sprite[10];

    /**
     * 特效对象。
     */
    private Effect effect;

    /**
     * 本次游戏已错过的敌怪数。
     */
    private int missCount;

    /**
     * 本次游戏已歼灭的敌怪数。
     */
    private int hitCount;

    /**
     * 初始化。
     * <br>在本Screen使用的资源首次加载时被调用。
     *
     * @return false
     */
    public final boolean initialize() {
        /**
         * 初始化公共能力。
         */
        GameBase.initScene(6);

        GameUtil.setHudPosition(195, 26, 0);
        GameUtil.initLabels(47, 1, 18, 31, 31, 95, 100, 5, 19, 6);

        /**
         * 头部部分初始化。
         */
        headSprite = new Sprite();
        // Every sprite on this screen loads the same resource pair 47, 1, which release unloads as
        // a whole.
        headSprite.load(47, 1);
        headSprite.setAnimation(0, 0, true);

        /**
         * 发射器初始化。
         */
        shooterSprite = new Sprite();
        shooterSprite.load(47, 1);
        shooterSprite.setAnimation(7, 0, true);

        /**
         * 模式默认为普通。
         */
        mode = 0;

        bottomSprite = new Sprite();
        bottomSprite.load(47, 1);
        bottomSprite.setAnimation(2, 0, true);

        /**
         * 三条线的信息。
         */
        for (int ii = 0; ii < laneInfo.length; ii++) {
            // Lane x positions step by 27 pixels: lane 0 at 168, lane 1 at 195, lane 2 at 222. The
            // same 168 + lane * 27 formula is reused for spawning, popups and hit bursts, so all
            // of them stay aligned with these columns.
            laneInfo[ii][0] = 168 + ii * 27;
            laneInfo[ii][1] = 209;
            // The cross-line sprites use smaller offsets, 0, 27 and 54, with y 0.
            laneInfo[ii][2] = ii * 27;
            laneInfo[ii][3] = 0;
            laneInfo[ii][4] = ii * 27;
            laneInfo[ii][5] = 0;
            laneInfo[ii][6] = 0;
        }

        /**
         * 三条线的贴图初始化。
         */
        for (int ii = 0; ii < laneSprites.length; ++ii) {
            for (int jj = 0; jj < laneSprites[ii].length; ++jj) {
                laneSprites[ii][jj] = new Sprite();
                laneSprites[ii][jj].load(47, 1);
                // Index 0 is the horizontal cross line, 1 the vertical one and 2 the absorb
                // effect. The two cross lines use one-shot animations, so they play once each time
                // a hit restarts them. The absorb effect loops with action 15 plus the lane index,
                // giving 15, 16 and 17.
                switch (jj) {
                    case 0:
                        /**
                         * 横向的交线。
                         */
                        laneSprites[ii][jj].setAnimation(3, 0, false);
                        laneSprites[ii][jj].setPosition(laneInfo[ii][2], laneInfo[ii][3]);
                        break;
                    case 1:
                        /**
                         * 竖向的交线。
                         */
                        laneSprites[ii][jj].setAnimation(1, 0, false);
                        laneSprites[ii][jj].setPosition(laneInfo[ii][4], laneInfo[ii][5]);
                        break;
                    case 2:
                        /**
                         * 吸收特效。
                         */
                        laneSprites[ii][jj].setAnimation(ii + 15, 0, true);
                        laneSprites[ii][jj].setPosition(laneInfo[ii][0], laneInfo[ii][1]);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * 10组敌人全部置为空闲。
         */
        for (int ii = 0; ii < monsters.length; ++ii) {
            // A value of -1 in slot 4 marks a free slot, and the spawn loop takes the first such
            // slot.
            monsters[ii][4] = -1;
            monsters[ii][3] = 0;
        }

        /**
         * 10个怪物贴图。
         */
        for (int ii = 0; ii < monsterSprites.length; ++ii) {
            monsterSprites[ii] = new Sprite();
            monsterSprites[ii].load(47, 1);
        }
        // Only sprite 0 is configured here, as a reference for measuring the hit range. Each slot
        // gets action 5 again when it spawns.
        monsterSprites[0].setAnimation(6, 0, false);
        monsterSprites[0].setFrame(0);
        monsterSprites[0].computeBounds();

        // Must run after monsterSprites[0] has been set to action 6, frame 0, because
        // Sprite.bounds then holds that frame's bounds. For example, a frame spanning 10..33 is
        // 24 pixels wide, so halfHitRange becomes 12.
        halfHitRange = Sprite.bounds[2] - Sprite.bounds[0] + 1;
        halfHitRange = (halfHitRange / 2);

        // The per-game counters are reset here, but fallSpeed is static and keeps its last value
        // when the difficulty matches no case.
        missCount = 0;
        hitCount = 0;

        // Difficulty 1 to 5 maps to a fall of 4 to 8 pixels per frame. For example, at difficulty
        // 3 (speed 6), a monster starting at y 54 reaches 180 after 21 steps and passes 183 on
        // step 22, where it is clamped.
        switch (GameBase.getDifficulty()) {
            case 1:
                fallSpeed = 4;
                break;
            case 2:
                fallSpeed = 5;
                break;
            case 3:
                fallSpeed = 6;
                break;
            case 4:
                fallSpeed = 7;
                break;
            case 5:
                fallSpeed = 8;
                break;
            default:
                break;
        }

        GameBase.prepareRound();

        GameUtil.initParticles(47, 1, 93);

        effect = new Effect(47, 1, 14, 4, 5);

        /**
         * 进游戏时默认的需要重新计时。
         */
        frameCount = 0;
        // With the cooldown at 0, the first decrement already goes below zero, so a monster
        // appears on the first frame after the 2000 ms start delay.
        spawnCooldown = 0;

        return false;
    }

    /**
     * 渲染。
     *
     * @param gr 图形上下文
     */
    public final void paint(final Graphics gr) {
        /**
         * 头部横幅贴图。
         */
        headSprite.draw(gr);

        /**
         * 非普通模式时才绘制发射器。
         */
        if (mode != 0) {
            // mode starts at 0 and only a hit sets it to 1 to 3, so the shooter stays hidden until
            // the first hit.
            shooterSprite.draw(gr);
        }

        /**
         * 底部贴图。
         */
        bottomSprite.draw(gr);

        /**
         * 怪物贴图(非造型4)。
         */
        for (int ii = 0; ii < monsters.length; ++ii) {
            // Layering: monsters not in action 4 go under the lane lines. Monsters playing action
            // 4, the miss animation, are drawn after the lines so they appear on top.
            if ((monsters[ii][4] != -1)
                    && (monsterSprites[ii].animation != 4)) {
                // update only changes the table coordinates, so each drawn sprite is repositioned
                // from the table before drawing.
                monsterSprites[ii].setPosition(monsters[ii][0], monsters[ii][1]);
                monsterSprites[ii].draw(gr);
            }
        }

        /**
         * 三条线，需要在怪物之后画。
         */
        for (int ii = 0; ii < laneSprites.length; ++ii) {
            for (int jj = 0; jj < laneSprites[ii].length; ++jj) {
                laneSprites[ii][jj].draw(gr);
            }
        }

        /**
         * 怪物贴图(造型4)，画在线的上面。
         */
        for (int ii = 0; ii < monsters.length; ++ii) {
            if ((monsters[ii][4] != -1)
                    && (monsterSprites[ii].animation == 4)) {
                /* 水平坐标左移1 */
                monsterSprites[ii].setPosition(monsters[ii][0] - 1, monsters[ii][1]);
                monsterSprites[ii].draw(gr);
            }
        }

        GameUtil.drawPopups(gr);

        effect.draw(gr);

        GameUtil.drawParticles(gr);

        GameUtil.drawHud(gr);

        // On-screen controls are drawn only while the round is running, matching updateControls in
        // update.
        if (GameBase.isRunning()) {
            GameUtil.paintControls(gr);
        }

        GameBase.drawHud(gr);
    }

    /**
     * 更新。
     *
     * @param timeDelta 距上次更新所经过的时间。
     *
     * @return 下一个状态，游戏进行中为101。
     */
    public final int update(final int timeDelta) {
        ++frameCount;

        GameBase.updateTimer(timeDelta);

        GameUtil.updatePopups();

        GameUtil.updateParticles(timeDelta);

        /**
         * 特效的更新。
         */
        effect.update(timeDelta);

        // The shooter animates every frame, even before the round runs or after time is up.
        shooterSprite.update(timeDelta);

        /**
         * 根据模式切换发射器动画。
         */
        switch (mode) {
            case 1:
                if (shooterSprite.animation != 7) {
                    shooterSprite.setAnimation(7, 0, true);
                }
                break;
            case 2:
                if (shooterSprite.animation != 8) {
                    shooterSprite.setAnimation(8, 0, true);
                }
                break;
            case 3:
                if (shooterSprite.animation != 9) {
                    shooterSprite.setAnimation(9, 0, true);
                }
                break;
            default:
                break;
        }

        /**
         * 非普通模式时发射器喷射火花。
         */
        if (mode != 0) {
            int maxSparks = 0;
            // The cooldown is decremented every frame and is reset only once it drops below zero.
            // Reset values of 9, 6 and 3 therefore give one spray every 10, 7 and 4 frames. Higher
            // modes also allow more sparks per spray.
            if (--sprayCooldown < 0) {
                switch (mode) {
                    case 1:
                        sprayCooldown = 9;
                        maxSparks = 2;
                        break;
                    case 2:
                        sprayCooldown = 6;
                        maxSparks = 4;
                        break;
                    case 3:
                        sprayCooldown = 3;
                        maxSparks = 6;
                        break;
                    default:
                        break;
                }

                final int num = GameUtil.randomRange(1, maxSparks);
                for (int ii = 0; ii < num; ++ii) {
                    // Sparks start at a random x from 31 onward and a random y at or below 130.
                    // Their sideways sign is chosen at random.
                    GameUtil.spawnParticle(31 + GameUtil.randomRange(0, 93), 130 - GameUtil.randomRange(0, 20), 90, -5,
                            GameUtil.randomRange(0, 2) == 1 ? 5 : -5, 10);
                }
            }
        }

        if (GameBase.isRunning()) {
            GameUtil.updateControls(timeDelta);
        }

        if (GameBase.isRunning()) {
            /**
             * 游戏结束时的处理。
             */
            if (GameBase.isTimeUp()) {
                // The result is stored only once, on the first time-up frame. missCount no longer
                // changes after that, because this branch returns before the monster logic.
                if (!GameBase.isResultSet()) {
                    GameBase.setResult(GameBase.computeRank(computeScore()));
                }
                // The state stays at 101 until the result is ready and key 16 is pressed, or until
                // the result display times out. Only then is the score submitted and the next
                // scene chosen.
                if ((GameBase.isResultReady() && GameUtil.isKeyPressed(16)) || GameBase.isResultTimedOut()) {
                    return GameBase.nextScene(GameBase.submitScore(computeScore(), true));
                }
                // Returning here freezes monsters, key handling and spawning for the rest of the
                // time-up phase.
                return 101;
            }

            /**
             * 被击中的线播放动画。
             */
            for (int ii = 0; ii < laneInfo.length; ++ii) {
                // Only lanes flagged as hit advance their cross-line animations. Lanes never hit
                // stay on frame 0.
                switch (laneInfo[ii][6]) {
                    case 1:
                        laneSprites[ii][0].update(timeDelta);
                        laneSprites[ii][1].update(timeDelta);
                        break;
                    default:
                        break;
                }
            }

            /**
             * 怪物的更新。
             */
            for (int ii = 0; ii < monsters.length; ++ii) {
                if (monsters[ii][4] != -1) {
                    monsterSprites[ii].update(timeDelta);
                    // Monster states are: 0, appear animation (action 5); 1, falling; 4, resting
                    // on the line with a countdown in slot 6; 2, miss animation, after which the
                    // slot is freed; 3, hit, freed on the next frame.
                    switch (monsters[ii][3]) {
                        case 0:
                            /**
                             * 出现动画结束后开始下落。
                             */
                            if (monsterSprites[ii].isAnimationDone()) {
                                monsterSprites[ii].setAnimation(6, 0, true);
                                monsters[ii][3] = 1;
                            }
                            break;

                        case 1:
                            // Falling adds the per-monster speed copied from fallSpeed at spawn.
                            // On reaching the line, the monster is clamped to 183 and gets a
                            // 3-frame rest counter.
                            monsters[ii][1] += monsters[ii][2];
                            if (monsters[ii][1] > 183) {
                                monsters[ii][1] = 183;
                                monsters[ii][3] = 4;
                                monsters[ii][6] = 3;
                            }
                            break;

                        case 2:
                            /**
                             * 动画结束后，回收此格子。
                             */
                            if (monsterSprites[ii].isAnimationDone()) {
                                monsters[ii][4] = -1;
                            }
                            break;

                        case 3:
                            monsters[ii][4] = -1;
                            break;

                        case 4:
                            /**
                             * 停留时间用完仍未被击中，算作错过。
                             */
                            if (--monsters[ii][6] < 0) {
                                // The popup uses the monster's lane column with marker 0, the same
                                // marker used for a too-early press.
                                GameUtil.spawnPopup(168 + monsters[ii][5] * 27, 168, 0, -12, 1, 0);
                                monsters[ii][3] = 2;
                                monsterSprites[ii].setAnimation(4, 0, false);
                                ++missCount;
                                GameUtil.playMissSound();
                            }
                            break;

                        default:
                            break;
                    }
                }
            }

            /**
             * 按键判断是哪一条线。
             */
            int ct = -1;
            // Only one lane is handled per frame, checked in the order 8192, 4096, 2048. Clearing
            // the key makes a single press count once.
            if (GameUtil.isKeyPressed(8192)) {
                GameUtil.clearKey(8192);
                ct = 0;
            } else if (GameUtil.isKeyPressed(4096)) {
                GameUtil.clearKey(4096);
                ct = 1;
            } else if (GameUtil.isKeyPressed(2048)) {
                GameUtil.clearKey(2048);
                ct = 2;
            }

            if (ct != -1) {
                // The search picks the monster with the largest y, the one nearest the line, in
                // the pressed lane, among those falling or still resting. Appearing monsters are
                // skipped. lowest starts at 0, which every spawned y of 54 or more exceeds.
                int lowest = 0;
                int lowestI = -1;
                for (int ii = 0; ii < monsters.length; ++ii) {
                    if (monsters[ii][4] != -1
                            && monsters[ii][5] == ct
                            && (monsters[ii][3] == 1
                                    || (monsters[ii][3] == 4 && monsters[ii][6] > 0))
                            && monsters[ii][1] > lowest) {
                        lowest = monsters[ii][1];
                        lowestI = ii;
                    }
                }

                if (lowestI != -1) {
                    int markType;
                    // A hit needs the monster within twice halfHitRange of the line. For example,
                    // with halfHitRange 12 the window is 24 pixels, so y from 159 to 183 counts as
                    // a hit. A press made earlier removes the monster as a miss.
                    if (Math.abs(monsters[lowestI][1] - 183) > (halfHitRange << 1)) {
                        /**
                         * 距离太远，算作错过。
                         */
                        monsters[lowestI][3] = 2;
                        monsterSprites[lowestI].setAnimation(4, 0, false);
                        markType = 0;
                        ++missCount;
                        GameUtil.playMissSound();
                    } else {
                        /**
                         * 击中了。播放特效。
                         */
                        monsters[lowestI][3] = 3;
                        // Once a lane is flagged as hit, its cross lines are updated every frame
                        // from then on. The setAnimation calls restart their one-shot animation for
                        // each new hit.
                        laneInfo[ct][6] = 1;
                        laneSprites[ct][0].setAnimation(3, 0, false);
                        laneSprites[ct][1].setAnimation(1, 0, false);
                        /**
                         * 改变上部的发射器模式。
                         */
                        switch (ct) {
                            case 0:
                                mode = 1;
                                break;
                            case 1:
                                mode = 2;
                                break;
                            case 2:
                                mode = 3;
                                break;
                            default:
                                break;
                        }
                        GameUtil.playHitSound();
                        markType = 2;
                        ++hitCount;
                        // The burst is centred on the struck lane's column at the line height.
                        effect.burst(168 + ct * 27, 183, 5, 0, halfHitRange, 0, 360, 3, 6, true);
                    }
                    // Marker 2 marks a hit and marker 0 a miss. The column comes from the
                    // monster's stored lane, which equals ct here.
                    GameUtil.spawnPopup(168 + monsters[lowestI][5] * 27, 168, 0, -12, 1, markType);
                }
            }

            /**
             * 生成新的怪物。
             */
            if (--spawnCooldown < 0 && GameBase.getElapsedTime() > 2000L) {
                // The cooldown is reset even when all 10 slots are busy and nothing spawns.
                spawnCooldown = GameUtil.randomRange(5, 15);

                // The random value is stored as the lane index and sets the spawn column.
                final int direction = GameUtil.randomRange(0, 3);

                /**
                 * 第一个未使用的。
                 */
                for (int ii = 0; ii < monsters.length; ++ii) {
                    if (monsters[ii][4] == -1) {
                        monsters[ii][4] = 1;
                        monsters[ii][3] = 0;
                        monsters[ii][5] = direction;
                        monsters[ii][0] = 168 + direction * 27;
                        monsters[ii][1] = 54;
                        monsters[ii][2] = fallSpeed;
                        monsterSprites[ii].setAnimation(5, 0, false);
                        // The return ends the loop after filling one slot, so at most one monster
                        // spawns per frame. The state value is the same 101 either way.
                        return 101;
                    }
                }
                return 101;
            }
        }

        return 101;
    }

    /**
     * 释放。
     * <br>在本Screen第一次卸载资源前被调用。
     */
    public final void release() {
        // The image shared by all of this screen's sprites is unloaded before the references are
        // dropped.
        GameUtil.unloadImage(47, 1);

        //将引用类型变量设置为null.以得到及时的GC
        headSprite = null;
        shooterSprite = null;
        monsterSprites = null;

        for (int ii = 0; ii < laneInfo.length; ii++) {
            laneInfo[ii] = null;
        }

        if (laneInfo != null) {
            for (int ii = 0; ii < laneInfo.length; ii++) {
                laneInfo[ii] = null;
            }
        }

        if (laneSprites != null) {
            for (int ii = 0; ii < laneSprites.length; ii++) {
                for (int jj = 0; jj < laneSprites[ii].length; ++jj) {
                    laneSprites[ii][jj] = null;
                }
            }
        }

        if (monsters != null) {
            for (int ii = 0; ii < monsters.length; ++ii) {
                monsters[ii] = null;
            }
            monsters = null;
        }

        if (monsterSprites != null) {
            for (int ii = 0; ii < monsterSprites.length; ++ii) {
                monsterSprites[ii] = null;
            }
            monsterSprites = null;
        }

        effect.release();

        GameUtil.releaseAll();
        GameUtil.releaseAll();
    }

    /**
     * 转发按键。
     *
     * @param keyCode 键值
     */
    public final void handleKey(final int keyCode) {
        // Keys are only recorded here. update reads them through isKeyPressed on its next frame.
        GameUtil.forwardKey(keyCode);
    }

    /**
     * 根据错过的敌怪数计算成绩。
     */
    private int computeScore() {
        // Each miss costs 6 points from 100. For example, 17 misses gives -2 before clampScore
        // is applied.
        return GameBase.clampScore(100 - missCount * 6);
    }
}
