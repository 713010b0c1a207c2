/*
 * Runs a stacking minigame. A held piece slides between minX and maxX, and key 16 drops it under
 * gravity toward a base that sways left and right. A piece that crosses groundLine inside the base
 * span is stacked and raises groundLine; one that crosses y 224 counts as a miss. Each obstacles
 * row is one piece: [0]/[1] position, [2]/[3] speed, [4]/[5] acceleration, [6] visible, [7] mode
 * (0 held, 1 falling, 2 riding the base), [8] frame, [10] landed, [11] previous y. initialize must
 * run before update and paint.
 */
import javax.microedition.lcdui.Graphics;

public final class JumpGame extends GameBase
{
  private Sprite runnerSprite;

  private Sprite shadowSprite;

  private int obstacleTypes = 5;

  /**
   * Indexed by landed frame minus 3 and filled in initialize from frames 3 to 7.
   */
  private int[] obstacleHeights = new int[obstacleTypes]; // 装饰块高度

  private Effect hitEffect;

  private int shadowGap; // 影子的位置偏移

  private int runnerX; // 运动员的位置坐标
  private int runnerY;

  /**
   * Only ever set to baseSpeed, so at difficulty 1 to 4 the held piece stays at centerX.
   */
  private int moveSpeed; // 运动员的移动速度

  private int baseSpeed; // 运动员的基准速度

  private int minX; // 运动员的最小移动坐标

  private int maxX; // 运动员的最大移动坐标

  /**
   * Holder phase: 0 lowering, 1 sliding with a piece, 2 pausing and then rising after a drop, 3
   * leaving once the result is set.
   */
  private int state;

  private int direction; // 左右

  private int firstLane; // 第一种方块的帧号

  private int lastLane; // 最后一种方块的帧号

  private int lane; // 当前方块的帧号

  private int spawnedIndex; // 生成的对象池索引

  private int runnerHeight; // 运动员的高度

  private int jumpTimer; // 跳起计时器

  private final int centerX = GameUtil.screenWidth / 2; // 屏幕中心x

  private int scrollX; // 底座x

  private int scrollY; // 底座y

  private int swayDelta; // 摇摆的移动距离

  private int swaySpeed; // 摇摆的移动速度

  private int swayMin; // 摇摆的左边界

  private int swayMax; // 摇摆的右边界

  /**
   * 0 while the base sways; it is set to 1 when the target is reached, and that stops the sway.
   */
  private int bonusState; // 奖励状态

  private int swayDirection; // 摇摆方向

  private int hitLeftOffset; // 碰撞左偏移

  private int hitRightOffset; // 碰撞右偏移

  private int bottomY; // 地面y

  private int topY; // 顶点y

  private int groundLine; // 碰撞检测线

  private int passedCount; // 已叠上的方块

  private int missCount; // 掉落的方块

  private int hitCount; // 落在底座上的方块

  private int targetCount; // 目标个数

  private int[][] obstacles; // 方块数组

  public final boolean initialize() {
    GameBase.initScene(21);
    runnerSprite = new Sprite();
    runnerSprite.load(62, 0);
    runnerSprite.setAnimation(17, 0, true);
    runnerSprite.computeBounds();
    // Height of frame 17, taken from the shared Sprite.bounds that computeBounds has just filled,
    // so it must be read before the next computeBounds call.
    runnerHeight = Sprite.bounds[3] - Sprite.bounds[1] + 1;
    shadowSprite = new Sprite();
    shadowSprite.load(62, 0);
    shadowSprite.setAnimation(17, 0, true);
    shadowSprite.computeBounds();
    // Measures the same frame again on the second sprite; the value sets the distance between the
    // shadow and the holder.
    shadowGap = Sprite.bounds[3] - Sprite.bounds[1] + 1;
    runnerSprite.setAnimation(2, 0, true);
    runnerSprite.computeBounds();
    // Frame 2 is the base: its left, top and bottom bounds set the landing span and the hit-effect
    // box.
    hitLeftOffset = Sprite.bounds[0];
    bottomY = Sprite.bounds[3];
    topY = Sprite.bounds[1];
    runnerSprite.setAnimation(1, 0, true);
    runnerSprite.computeBounds();
    // The right edge comes from frame 1, the swaying part, pulled in by 6 pixels.
    hitRightOffset = Sprite.bounds[2] - 6;
    for (int i = 0; i < obstacleTypes; i++) {
      runnerSprite.setAnimation(3 + i, 0, true);
      runnerSprite.computeBounds();
      obstacleHeights[i] = Sprite.bounds[3] - Sprite.bounds[1];
    }
    missCount = 0;
    hitCount = 0;
    // Any other difficulty leaves baseSpeed, swaySpeed and targetCount at 0, and a target of 0
    // counts as reached at once.
    switch (GameBase.getDifficulty()) {
      case 1:
      case 2:
        baseSpeed = 0;
        swaySpeed = 4;
        targetCount = 4;
        break;
      case 3:
      case 4:
        baseSpeed = 0;
        swaySpeed = 8;
        targetCount = 5;
        break;
      case 5:
        baseSpeed = 3;
        swaySpeed = 8;
        targetCount = 5;
        break;
    }
    GameUtil.initPopups(10);
    hitEffect = new Effect(62, 0, 13, 5, 2);
    // Ten rows of twelve ints; entries that are never written, such as the x acceleration, stay 0.
    obstacles = new int[10][12];
    runnerX = centerX;
    runnerY = 0 - runnerHeight;
    minX = centerX - 20;
    maxX = centerX + 20;
    firstLane = 8;
    lastLane = 12;
    lane = firstLane;
    spawnedIndex = spawnObstacle(lane, runnerX, runnerY);
    direction = GameUtil.randomRange(0, 2);
    moveSpeed = baseSpeed;
    state = 0;
    scrollX = GameUtil.screenWidth / 2;
    scrollY = 200;
    swayMin = scrollX - 60;
    swayMax = scrollX + 60;
    bonusState = 0;
    swayDirection = GameUtil.randomRange(0, 2);
    groundLine = scrollY + bottomY - 3;
    passedCount = 0;
    if (swayDirection == 0)
      swayDelta = swaySpeed;
    else
      swayDelta = -swaySpeed;
    return false;
  }

  public final void paint(Graphics g) {
    runnerSprite.setAnimation(0, 0, false);
    runnerSprite.setPosition(0, 0);
    runnerSprite.draw(g);

    switch (state) {
      case 0: // 落入
      case 1: // 射击
        runnerSprite.setPosition(runnerX, runnerY);
        runnerSprite.setAnimation(14, 0, false);
        runnerSprite.draw(g);
        if (state == 1) {
          // The shadow sprite is drawn above the holder, runnerHeight plus shadowGap higher.
          shadowSprite.setPosition(runnerX, (runnerY - runnerHeight) - shadowGap);
          shadowSprite.draw(g);
        }
        break;
      case 2: // 跳起
        runnerSprite.setPosition(runnerX, runnerY);
        runnerSprite.setAnimation(16, 0, false);
        runnerSprite.draw(g);
        break;
    }
    // 摇摆
    runnerSprite.setPosition(scrollX, scrollY);
    runnerSprite.setAnimation(1, 0, false);
    runnerSprite.draw(g);
    // 木块
    g.setClip(0, 0, GameUtil.screenWidth, 224);
    for (int i = 0; i < obstacles.length; i++) {
      if (obstacles[i][6] != 0) {
        runnerSprite.setPosition(obstacles[i][0], obstacles[i][1]);
        runnerSprite.setAnimation(obstacles[i][8], obstacles[i][9], false);
        runnerSprite.draw(g);
      }
    }
    g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);

    switch (state) {
      case 0://落入
      case 1://射击
        // Frame 15 is drawn over the pieces, so the held piece sits between holder frames 14 and
        // 15.
        runnerSprite.setPosition(runnerX, runnerY);
        runnerSprite.setAnimation(15, 0, false);
        runnerSprite.draw(g);
        break;
    }
    // 底座
    runnerSprite.setPosition(scrollX, scrollY);
    runnerSprite.setAnimation(2, 0, false);
    runnerSprite.draw(g);
    hitEffect.draw(g);
    GameUtil.drawPopups(g);
    GameBase.drawHud(g);
  }

  public final int update(int delta) {
    GameBase.updateTimer(delta);
    GameUtil.updatePopups();
    hitEffect.update(delta);
    if (GameBase.isRunning()) {
      shadowSprite.update(delta);

      int i;
      if (GameBase.isResultSet() && state != 3) {
        state = 3;
      }
      switch (state) {
        case 0:// 落入
          // Moves down 20 per update, and the first step past 70 is clamped and starts sliding;
          // from -30 the steps are -10, 10, 30, 50, 70, then 90 is clamped to 70.
          runnerY += 20;
          if (runnerY > 70) {
            runnerY = 70;
            state = 1;
          }
          setObstaclePosition(spawnedIndex, runnerX, runnerY);
          break;
        case 1:// 射击
          if (direction == 0) {
            runnerX += moveSpeed;
            if (runnerX > maxX) {
              moveSpeed = baseSpeed;
              direction = 1;
            }
          } else {
            runnerX -= moveSpeed;
            if (runnerX < minX) {
              moveSpeed = baseSpeed;
              direction = 0;
            }
          }
          setObstaclePosition(spawnedIndex, runnerX, runnerY);
          // Releases the piece from rest with y acceleration 2; clearing key 16 keeps one press
          // from being read twice.
          if (GameUtil.isKeyPressed(16)) {
            i = spawnedIndex;
            obstacles[i][3] = 0; // y轴速度
            obstacles[i][5] = 2; // y方向加速度
            obstacles[i][7] = 1; // 状态:下落
            GameUtil.clearKey(16);
            // The pre-decrement from 15 first drops below 0 on the 16th update, so the holder
            // waits 16 updates before rising.
            jumpTimer = 15;
            state = 2;// 跳起
          }
          break;
        case 2:// 跳起
          if (--jumpTimer < 0) {
            runnerY -= 20;
            if (runnerY + runnerHeight < 0) { // 如果跳出屏幕,生成新的木块
              lane++;
              if (lane > lastLane) {
                lane = firstLane;
              }
              spawnedIndex = spawnObstacle(lane, runnerX, runnerY);
              state = 0;// 落入
            }
          }
          break;
        case 3:// 离开
          runnerY -= 20;
          break;
      }
      i = 0;
      // Only bonusState 0 moves the base, so after the target is reached it stays put.
      switch (bonusState) {
        case 0://摇摆
          if (swayDirection == 0) {
            scrollX += swayDelta;
            if (scrollX > swayMax) {
              scrollX = swayMax;
              swayDelta = -swaySpeed;
              swayDirection = 1;
            }
          } else {
            scrollX += swayDelta;
            if (scrollX < swayMin) {
              scrollX = swayMin;
              swayDelta = swaySpeed;
              swayDirection = 0;
            }
          }
          break;
      }

      for (i = 0; i < obstacles.length; i++) {
        if (obstacles[i][6] != 0) {
          obstacles[i][11] = obstacles[i][1]; // 保存移动前的y坐标
          switch (obstacles[i][7]) {
            case 1: // 下落状态
              // Position moves by the old speed before the speed grows, so from rest y advances by
              // 0, 2, 4, 6, for totals of 0, 2, 6, 12.
              obstacles[i][0] += obstacles[i][2]; //步进x位置
              obstacles[i][1] += obstacles[i][3]; //步进y位置
              obstacles[i][2] += obstacles[i][4]; //速度按加速度改变
              obstacles[i][3] += obstacles[i][5]; //速度按加速度改变
              // 如果未达到目标个数,y从碰撞线上方到达碰撞线,并且x在底座范围内
              if (!reachedTarget() && obstacles[i][10] == 0 && obstacles[i][11] < groundLine && obstacles[i][1] >= groundLine && obstacles[i][0] > scrollX + hitLeftOffset && obstacles[i][0] < scrollX + hitRightOffset) {
                // Sits the piece on groundLine and raises the line by the piece height minus 5;
                // groundLine 230 with height 20 puts the piece at 210 and the line at 215.
                switch (obstacles[i][8]) {
                  case 8://种类0
                    obstacles[i][1] = groundLine - obstacleHeights[0];
                    groundLine = (groundLine - obstacleHeights[0]) + 5;
                    break;
                  case 9:
                    obstacles[i][1] = groundLine - obstacleHeights[1];
                    groundLine = (groundLine - obstacleHeights[1]) + 5;
                    break;
                  case 10:
                    obstacles[i][1] = groundLine - obstacleHeights[2];
                    groundLine = (groundLine - obstacleHeights[2]) + 5;
                    break;
                  case 11:
                    obstacles[i][1] = groundLine - obstacleHeights[3];
                    groundLine = (groundLine - obstacleHeights[3]) + 5;
                    break;
                  case 12:
                    obstacles[i][1] = groundLine - obstacleHeights[4];
                    groundLine = (groundLine - obstacleHeights[4]) + 5;
                    break;
                }
                passedCount += 1;
                // The piece that reaches the target plays the effect over the base box and stops
                // the sway.
                if (reachedTarget()) {
                  hitEffect.addItem((scrollX + hitLeftOffset), (scrollY + topY), (hitRightOffset - hitLeftOffset), (bottomY - topY), 5, 0, 0, false);
                  bonusState = 1;
                }
                obstacles[i][0] = scrollX;//跟随底座
                // Switches to the landed frame, so 8 to 12 become 3 to 7.
                obstacles[i][8] -= obstacleTypes;
                obstacles[i][10] = 1;
                obstacles[i][7] = 2;// 跟随底座状态
                GameUtil.spawnPopup(obstacles[i][0], obstacles[i][1], 0, 4 - 16, 1, 2);
                hitCount++;
              } else if (obstacles[i][11] < 224 && obstacles[i][1] > 224) { //跌落画面
                GameUtil.spawnPopup(obstacles[i][0], obstacles[i][1], 0, 4 - 16, 1, 0);
                missCount++;
              } else if (obstacles[i][1] > 264) {
                obstacles[i][6] = 0; //木块隐藏
              }
              break;
            case 2:
              obstacles[i][0] = scrollX;
              break;
          }
        }
      }
      // The result is computed only once; then the scene waits for key 16 after the result is
      // ready, or for the timeout, before it submits the score.
      if (GameBase.isTimeUp() || reachedTarget()) {
        if (!GameBase.isResultSet()) {
          GameBase.setResult(GameBase.computeRank(computeScore()));
        }
        if (GameBase.isResultReady() && GameUtil.isKeyPressed(16) || GameBase.isResultTimedOut()) {
          return GameBase.nextScene(GameBase.submitScore(computeScore(), true));
        }
        return 101;
      }
    }
    return 101;
  }

  public final void release() {
    GameUtil.unloadImage(62, 0);
    GameUtil.clearPopups();
    hitEffect.release();
    obstacles = null;
    runnerSprite = null;
    shadowSprite = null;
  }

  public final void handleKey(int keyCode) {
    GameUtil.forwardKey(keyCode);
  }

  /**
   * Returns the first hidden row, or -1 when all ten rows are visible; mode 0 makes update leave
   * the piece to setObstaclePosition.
   */
  private int spawnObstacle(int type, int x, int y) {
    for (int i = 0; i < obstacles.length; i++) {
      if (obstacles[i][6] == 0) {
        obstacles[i][8] = type;
        obstacles[i][0] = x;
        obstacles[i][1] = y;
        obstacles[i][2] = 0; //x速度
        obstacles[i][3] = 0; //y速度
        obstacles[i][10] = 0;
        obstacles[i][7] = 0;
        obstacles[i][6] = 1; //木块可见
        return i;
      }
    }
    return -1;
  }

  private void setObstaclePosition(int index, int x, int y) {
    obstacles[index][0] = x;
    obstacles[index][1] = y;
  }

  private boolean reachedTarget() {
    if (passedCount >= targetCount) {
      return true;
    }
    return false;
  }


  /**
   * Takes 10 per miss and 20 per piece short of the target; target 5 with 3 stacked and 2 misses
   * gives 100 - 20 - 40 = 40 before the clamp.
   */
  private int computeScore() {
    int score = 100 - missCount * 10;
    if (passedCount < targetCount) {
      score -= (targetCount - passedCount) * 20;
    }
    return GameBase.clampScore(score);
  }
}
