/*
 * Runs one boss mini-game screen: the hero throws bursts of tiles, one tile is flagged and chased
 * by a marker, and the player sends the boss sweeping left to grab it. Tiles live in the
 * fixed-point trackTable and markers in heroActivity; update moves both every frame, steps phase
 * through the opening bursts, then steps attackPhase through aim, sweep, wait, carry, release and
 * settle before resetting boss and hero for a new round. paint only reads this state. missCount
 * and attackCount, gathered per round, feed computeScore once the GameBase timer runs out.
 */
import javax.microedition.lcdui.Graphics;

//============================================================
//						本體遊戲畫面
//============================================================
public final class GameScreen2 extends GameBase
{
	//================================================================================
	//	本體遊戲使用物件
	//================================================================================
	private Sprite	heroSprite, brickSprite, enemySprite, hudSprite;

	/**
	 * Hero position in pixels; the min/max fields are the hero sprite's box relative to that
	 * position, read from Sprite.bounds right after computeBounds.
	 */
	private int		heroX,heroY, heroH, 
					heroMinX, heroMaxX, heroMinY, heroMaxY, screenFloor;
	/**
	 * phase steps the opening of a round: 0 waits for key 256, 1 throws a second burst, 2 idles.
	 * spawnCount caps flags by spawnBasicEnemy: resetHero sets it to 1 and each flag uses it up.
	 */
	private int		phase, spawnCount;
	
	/**
	 * Marker rows, nine ints each: 0 active, 1 and 2 position in 10-bit fixed point, 3 and 4
	 * target (the tracked tile's position), 5 step per frame, 6 locked on target, 7 index of the
	 * tracked tile in trackTable, 8 set once the boss has grabbed that tile, which hides the
	 * marker.
	 */
	private int[][]	heroActivity;

	/**
	 * Tile rows, fourteen ints each, positions and speeds in 10-bit fixed point (1024 is one
	 * pixel): 0,1 position; 2 active; 3,4 acceleration; 5,6 speed limits; 7 colour type, where 3
	 * marks a tile the boss can grab; 8 motion mode; 9,10 velocity; 11 homing velocity already
	 * set; 12 attached to boss; 13 released by boss, so it is dropped below 224 instead of
	 * screenFloor.
	 */
	private int[][]	trackTable;
	private int		trackW;
	/**
	 * Scratch pair for a tile's coordinates: fixed point in the marker loop, whole pixels in the
	 * boss sweep.
	 */
	private int[]	probe;

	/**
	 * trackX and trackY hold the boss position in pixels; the min/max fields are the tile sprite's
	 * box, used on the tile side of the grab test.
	 */
	private int		trackX, trackY,
					trackMinX, trackMaxX, trackMinY, trackMaxY;
	/**
	 * Boss sprite box relative to trackX and trackY, the boss side of the grab test.
	 */
	private int		attackX, attackMaxX, attackY, attackMaxY;
	private int		BOSS_START_X= 210, BOSS_MIN_X= 72, BOSS_START_Y= 155;
	/**
	 * attackPhase: 0 idle, 1 marker locked and waiting for key 16, 2 sweeping left, 3 waiting for
	 * ungrabbable tiles to leave, 4 carrying back right, 5 countdown on attackTimer, 6 waiting for
	 * released tiles to fall.
	 */
	private int		attackPhase, attackTimer, bossHeight;
	/**
	 * Whether phase 5 had any attached tile to release; phase 6 counts a hit only when it did.
	 */
	private boolean	attackState;
		
	/**
	 * Frame counter bumped each update; its parity picks the alert frame.
	 */
	private int		animFrame;
	
	/**
	 * Per-session tallies for computeScore; each hit short of playerLife costs 30 points.
	 */
	private int		missCount, attackCount, playerLife;
	/**
	 * Difficulty switches read by paint: crosshair lines through each marker, and the blinking
	 * frame on a locked marker.
	 */
	private boolean	isTrackMultiply, isTrackAlert;
	
	/**
	 * Boss pixels per frame: sweep steps in phase 2 and return speed in phase 4, smaller on harder
	 * settings.
	 */
	private int		MOVE_SPEED			= 30;
	
	//================================================================================
	//	繼承GameBase實作的函式
	//================================================================================
	//------------------------------------------------------------
	//	初始化
	//------------------------------------------------------------
	public final boolean initialize()
	{
		//--------------------------------------------------
		// create sprite will use
		//--------------------------------------------------
		GameBase.initScene(17);

		//	主角
		heroSprite = new Sprite();
		heroSprite.load(58,1);
		heroSprite.setAnimation(1,0,false);
		heroSprite.computeBounds();
		// Bounds are inclusive, hence the +1; heroH sets screenFloor and the hero lift in the
		// opening.
		heroH = Sprite.bounds[3] - Sprite.bounds[1] + 1;
		heroMinX = Sprite.bounds[0];
		heroMaxX = Sprite.bounds[2];
		heroMinY = Sprite.bounds[1];
		heroMaxY = Sprite.bounds[3];
		
		//	地磚
		brickSprite = new Sprite();
		brickSprite.load(58,1);
		brickSprite.setAnimation(2,0,false);
		brickSprite.computeBounds();
		// trackW is the tile width; spawnTrack lays tile columns this far apart.
		trackW = Sprite.bounds[2] - Sprite.bounds[0] + 1;
		trackMinX = Sprite.bounds[0];
		trackMaxX = Sprite.bounds[2];
		trackMinY = Sprite.bounds[1];
		trackMaxY = Sprite.bounds[3];
		
		//	BOSS
		enemySprite = new Sprite();
		enemySprite.load(58, 1);
		enemySprite.setAnimation(13, 0, false);
		enemySprite.computeBounds();
		// bossHeight holds the boss sprite height; it is used only to offset popups and the
		// exclamation mark above the boss.
		bossHeight = Sprite.bounds[3] - Sprite.bounds[1] + 1;
		attackX = Sprite.bounds[0];
		attackMaxX = Sprite.bounds[2];
		attackY = Sprite.bounds[1];
		attackMaxY = Sprite.bounds[3];
		
		//	HUD
		hudSprite = new Sprite();
		hudSprite.load(58,1);
		
		//--------------------------------------------------
		// set variables
		//--------------------------------------------------
		
		//	計算螢幕範圍
		screenFloor		= 224 - heroH;
		//	初始化遊戲相關數值
		probe			= new int[2];
		missCount		= 0;
		attackCount	= 0;
		
		// A difficulty outside 1 to 5 matches no case and keeps the field values: playerLife 0,
		// both switches false, MOVE_SPEED 30.
		switch(GameBase.getDifficulty())
		{
			case 1: //  簡單
			case 2: //  普通
				playerLife				= 3;
				isTrackMultiply		= true;
				isTrackAlert	= true;
				MOVE_SPEED	= 30;
			break;
			case 3: //  難
			case 4: //  地獄
				playerLife				= 4;
				isTrackMultiply		= false;
				isTrackAlert	= true;
				MOVE_SPEED	= 20;
			break;
			case 5: //  不可能
				playerLife				= 5;
				isTrackMultiply		= false;
				isTrackAlert	= false;
				MOVE_SPEED	= 10;
			break;
		}
		//	開始Boss戰鬥
		resetHero();
		resetBOSS();
		//	建立地磚表
		trackTable		= new int[40][14];
		// Only two marker slots exist, so spawnBasicEnemy binds no marker while both are active.
		heroActivity		= new int[2][9];
		GameUtil.initPopups(2);
		//--------------------------------------------------
		// return
		//--------------------------------------------------
		return false;
	}
	//------------------------------------------------------------
	//	繪圖
	//------------------------------------------------------------
	public final void paint(Graphics graphics)
	{
		//--------------------------------------------------
		// Hero
		//--------------------------------------------------
		heroSprite.setPosition(0, 0);
		// Hero animation 0 is drawn at the origin first, behind the tiles and everything else.
		heroSprite.setAnimation(0, 0, false);
		heroSprite.draw(graphics);
		//--------------------------------------------------
		// Track
		//--------------------------------------------------
		for (int i = 0; i < trackTable.length; i++)
		{
			//	地磚動作
			if (trackTable[i][2] == 0) continue;
			//	地磚變色
			switch(trackTable[i][7])
			{
				// Colour types 0 to 2 use animations 4 to 6; type 3 uses animation 2.
				case 0: 	brickSprite.setAnimation(4,0,false); break;
				case 1: 	brickSprite.setAnimation(5,0,false); break;
				case 2: 	brickSprite.setAnimation(6,0,false); break;
				case 3: 	brickSprite.setAnimation(2,0,false); break;
			}
			//	不繪製附著BOSS或飛行中的磚塊
			if (GameBase.isResultSet() && trackTable[i][7] == 3 && (trackTable[i][12] != 0 || trackTable[i][13] != 0)) continue;
			//	繪製地磚
			brickSprite.setPosition(trackTable[i][0] >> 10, trackTable[i][1] >> 10);
			// Shifting fixed-point coordinates right by 10 gives pixels.
			brickSprite.draw(graphics);
		}
		//--------------------------------------------------
		// tracks locker
		//--------------------------------------------------
		if (!GameBase.isResultSet())
		{
			// Clips marker drawing to the 224-pixel play area; the clip goes back to full screen
			// after the loop.
			graphics.setClip(0, 0, GameUtil.screenWidth, 224);
			for(int i = 0; i< heroActivity.length; i++)
			{
				// Skips empty slots and markers whose tile the boss already holds.
				if (heroActivity[i][0] == 0 || heroActivity[i][8] != 0) continue;
				//	增加軌道行進範圍
				if (isTrackMultiply)
				{
					heroSprite.setAnimation(10,0, false);
					heroSprite.setPosition(heroActivity[i][1] >> 10, GameUtil.screenHeight/2);
					heroSprite.draw(graphics);
					heroSprite.setAnimation(11,0, false);
					heroSprite.setPosition(GameUtil.screenWidth/2, heroActivity[i][2] >> 10);
					heroSprite.draw(graphics);
				}
				//	紅色警示框
				if (isTrackAlert && heroActivity[i][6] != 0)
				{
					heroSprite.setPosition(heroActivity[i][1] >> 10, heroActivity[i][2] >> 10);	
					heroSprite.setAnimation(7,0, false);
					//	動畫來回播放
					if (animFrame % 2 == 0)
						heroSprite.setFrame(0);
					else
						heroSprite.setFrame(1);	
					heroSprite.draw(graphics);
				}
			}
			graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		}
		//--------------------------------------------------
		// Hero 修正
		//--------------------------------------------------
		heroSprite.setPosition(heroX, heroY);
		heroSprite.setAnimation(1, 0, false);
		heroSprite.draw(graphics);
		//--------------------------------------------------
		// Hud
		//--------------------------------------------------
		if (!GameBase.isResultSet() && phase == 0)
		{
			hudSprite.setPosition(GameUtil.screenWidth/2,  80);
			hudSprite.draw(graphics);	
		}
		//--------------------------------------------------
		// Boss
		//--------------------------------------------------
		if (!GameBase.isResultSet())
		{
			//	movable boss
			enemySprite.setPosition(trackX, trackY);
			enemySprite.draw(graphics);
			if (attackPhase == 1)
			{
				//	exclamation mark
				hudSprite.setAnimation(8,0,true);
				// The mark sits twice the boss height above the boss while it waits for the attack
				// key.
				hudSprite.setPosition(trackX, trackY - (bossHeight<<1));
				hudSprite.draw(graphics);
			}
		}
		
		//--------------------------------------------------
		// paint
		//--------------------------------------------------
		GameUtil.drawPopups(graphics);
		//	輔助軟鍵顯示-在最上層繪製
		GameBase.drawHud(graphics);
	}

	//------------------------------------------------------------
	//	更新內容
	//------------------------------------------------------------
	public final int update(int keyStatus) 
	{
		//--------------------------------------------------
		// handle soft key
		//--------------------------------------------------
		GameBase.updateTimer(keyStatus);
		//--------------------------------------------------
		// handle animation
		//--------------------------------------------------
		animFrame++;
		GameUtil.updatePopups();
		//--------------------------------------------------
		// get command
		//--------------------------------------------------
		if (GameBase.isRunning())
		{
			// Key 256 throws a burst from a hero position lifted by heroH, and the next frame
			// restores heroY and throws a second burst with faster upward speeds. spawnBasicEnemy
			// flags a tile in the first burst when randomRange(0, 2) yields 0, else in the second;
			// spawnCount of 1 allows only one flag per round.
			switch(phase)
			{
				//	遊戲開始啟動畫面
				case 0:
					if (!GameBase.isResultSet())
					{
						hudSprite.update(keyStatus);
						if (GameUtil.isKeyPressed(256))
						{
							GameUtil.clearKey(256);					// reset select key
							heroY -= heroH;
							spawnTrack(0);
							if (GameUtil.randomRange(0, 2) == 0) spawnBasicEnemy(0);
							phase = 1;
						}
					}
				break;
				//	遊戲初始第一列地磚
				case 1:
					heroY += heroH;
					spawnTrack(1);
					spawnBasicEnemy(1);
					phase = 2;
				break;
				//	遊戲初始階段結束，開始自動生產模式
				case 2:
					// Phase 2 only re-arms spawnCount each frame; no more tiles are thrown until
					// the next round.
					spawnCount = 1;
				break;
			}
			//--------------------------------------------------
			// handle tracks
			//--------------------------------------------------
			for (int i = 0; i < trackTable.length; i++)
			{
				//	地磚動作
				if (trackTable[i][2] == 0) continue;
				// Tiles held by the boss skip physics; moveAttachedObjects places them instead.
				if (trackTable[i][12] != 0) continue;		// if attached to boss

				//	changed position
				trackTable[i][0] += trackTable[i][9];
				// Position moves by the old velocity, then velocity gains acceleration and is
				// clamped to plus or minus the limit. With y acceleration 1<<10 and a start speed
				// of -16<<10, a tile rises for 16 frames, then falls and is dropped once below
				// screenFloor.
				trackTable[i][1] += trackTable[i][10];
				//	changed speed
				trackTable[i][9] += trackTable[i][3];
				trackTable[i][10] += trackTable[i][4];
				//	recorrect x speed
				if (trackTable[i][9] > 0)
				{
					if (trackTable[i][9] > trackTable[i][5])
						trackTable[i][9] = trackTable[i][5];
				}
				else if (trackTable[i][9] < 0)
				{
					if (trackTable[i][9] < -trackTable[i][5])
						trackTable[i][9] = -trackTable[i][5];
				}
				//	recorrect y speed
				if (trackTable[i][10] > 0)
				{
					if (trackTable[i][10] > trackTable[i][6])
						trackTable[i][10] = trackTable[i][6];
				}
				else if (trackTable[i][10] < 0)
				{
					if (trackTable[i][10] < -trackTable[i][6])
						trackTable[i][10] = -trackTable[i][6];
				}
				//	地磚生命週期
				//	trackTable[i][13] = 0 為正常模式 反之 為BOSS打地磚的狀況
				if (trackTable[i][10] > 0 && trackTable[i][13] == 0)
				{
					//	地磚到達螢幕邊緣
					if (trackTable[i][1] >> 10 > screenFloor)
					{
						//	result of disable track
						trackTable[i][2] = 0;
					}
				}
				else if (trackTable[i][10] > 0 && trackTable[i][13] == 1)
				{
					//	結束BOSS打磚塊，使磚塊下墜出螢幕
 					if (trackTable[i][1] >> 10 > 224)
					{
						//	result of disable track
						trackTable[i][2] = 0;
					}
				}
				//	如果是自動追蹤模式
				if (trackTable[i][8] == 2)
				{
					if (trackTable[i][11] == 0)
					{
						// A homing tile gets one x velocity aimed to reach heroX in 40 to 80
						// frames: from x 100 px to heroX 120 with divisor 40, (20 * 1024) / 40 =
						// 512, half a pixel per frame.
						trackTable[i][9] = ( (heroX << 10) - trackTable[i][0]) / GameUtil.randomRange(40, 80);
						trackTable[i][11] = 1;	
					}
					else
					{
						// Later frames only zero the x velocity once the tile reaches or passes
						// heroX, so it stops under the hero.
						if (trackTable[i][9] > 0)
						{
							if (trackTable[i][0] >= (heroX << 10))
								trackTable[i][9] = 0;
						}
						else if (trackTable[i][9] < 0)
						{
							if (trackTable[i][0] <= (heroX << 10))
								trackTable[i][9] = 0;
						}
					}
				}
			}
			//--------------------------------------------------
			// handle finish
			//--------------------------------------------------
			if (GameBase.isTimeUp())
			{
				if (!GameBase.isResultSet())
				{
					// The result is fixed once from the score at time-up; later frames keep moving
					// tiles but skip round logic, waiting for key 16 once the result is ready or
					// for its timeout.
					GameBase.setResult(GameBase.computeRank(computeScore()));
				}
				if ((GameBase.isResultReady() && GameUtil.isKeyPressed(16)) || GameBase.isResultTimedOut())
				{
					return  GameBase.nextScene(GameBase.submitScore(computeScore(), true));
				}
				else
				{
					return 101;
				}
			}
			//	manage tracks activity
			for (int i = 0; i < heroActivity.length; i++)
			{
				// Each marker follows its tile: a dead tile frees the marker, otherwise it steps
				// up to [5] (20 px) per axis per frame toward the tile, snapping to it instead of
				// overshooting.
				if (heroActivity[i][0] == 0) continue;
				int trackIndex = heroActivity[i][7];
				boolean found;
				if (trackTable[trackIndex][2] == 0)
				{
					found = false;
				}
				else
				{
					probe[0] = trackTable[trackIndex][0];
					probe[1] = trackTable[trackIndex][1];
					found = true;
				}
				
				if (found)
				{
					// The target is refreshed every frame, so the marker chases a moving tile.
					heroActivity[i][3] = probe[0];
					heroActivity[i][4] = probe[1];
					//	搖動X軸設定
					if (heroActivity[i][1] > heroActivity[i][3])
					{
						heroActivity[i][1] -= heroActivity[i][5];
						//	過了要到的位置則停下來
						if (heroActivity[i][1] < heroActivity[i][3])
							heroActivity[i][1] = heroActivity[i][3];
					}
					else if (heroActivity[i][1] < heroActivity[i][3])
					{
						heroActivity[i][1] += heroActivity[i][5];
						//	過了要到的位置則停下來
						if (heroActivity[i][1] > heroActivity[i][3])
							heroActivity[i][1] = heroActivity[i][3];
					}
					//	搖動Y軸設定
					if (heroActivity[i][2] > heroActivity[i][4])
					{
						heroActivity[i][2] -= heroActivity[i][5];
						//	過了要到的位置則停下來
						if (heroActivity[i][2] < heroActivity[i][4])
							heroActivity[i][2] = heroActivity[i][4];
					}
					else if (heroActivity[i][2] < heroActivity[i][4])
					{
						heroActivity[i][2] += heroActivity[i][5];
						//	過了要到的位置則停下來
						if (heroActivity[i][2] > heroActivity[i][4])
							heroActivity[i][2] = heroActivity[i][4];
					}
					//	是否已經鎖定了目標？
					if (heroActivity[i][6] == 0 && heroActivity[i][1] == heroActivity[i][3] && heroActivity[i][2] == heroActivity[i][4])
					{
						// The first frame the marker sits exactly on its tile it locks and sets
						// attackPhase to 1; a locked marker keeps following without setting it
						// again.
						attackPhase = 1;
						heroActivity[i][6] = 1;
					}
				} 
				else
				{
					heroActivity[i][0] = 0;					// disable the activity
				}
			}
			//--------------------------------------------------
			// handle phase
			//--------------------------------------------------
			//	switch attack phase
			switch(attackPhase)
			{
				//	對準標的準備攻擊
				case 1:
					//	按下發動按鍵開始攻擊
					if (GameUtil.isKeyPressed(16))
					{
						//	reset key
						GameUtil.clearKey(16);
						attackPhase = 2;
						return 101;
					}
					// If every tile is gone before the key, the round counts as a miss; break
					// leaves the switch and falls through to resetBOSS and resetHero.
					if (noObjectsActive())
					{
						missCount++;
						//	Prompt
						GameUtil.spawnPopup(trackX, trackY - bossHeight, 0, -10, 1, 1);
						break;
					}
					return 101;
				//	開始攻擊
				case 2:
					//	設定攻擊速度
					for (int xt = 0; xt < MOVE_SPEED; xt++)
					{
						//	Boss onMove
						trackX--;
						// Each step moves the boss one pixel left and tests it against every
						// active type-3 tile; the first overlap attaches that tile, pins its y to
						// the boss and hides the markers tracking it.
						boolean passed = false;
						for (int i = 0; i < trackTable.length; i++)
						{
							//	檢查活動狀態
							if (trackTable[i][2] == 0 || trackTable[i][7] != 3) continue;
							//  檢查地磚軌道是否碰撞，回傳偵測到的磚塊的位置
							probe[0] = trackTable[i][0] >> 10;
							probe[1] = trackTable[i][1] >> 10;
							//	頭頂碰撞偵測
							if (GameUtil.intersects(probe[0] + trackMinX, probe[0] + trackMaxX, probe[1] + trackMinY, probe[1] + trackMaxY,
								   trackX + attackX, trackX + attackMaxX, trackY + attackY, trackY + attackMaxY))
							{
								//	設定為與BOSS連結
								trackTable[i][12] = 1;
								//	重新校正位序
								trackTable[i][1] = trackY << 10;
								//	把拉到的地磚設定成可追蹤的狀態
								for (int j = 0; j < heroActivity.length; j++)
								{
									if (heroActivity[j][0] == 0) continue;
									if (i == heroActivity[j][7]) heroActivity[j][8] = 1;
								}
								//	每次只偵測一次就好
								passed = true;
								break;
							}
						}
						//  改變BOSS狀態
						if (passed)
						{
							enemySprite.setAnimation(13, 0, false);
							// The boss snaps to the grabbed tile's pixel x, so the carry in phase
							// 4 starts from there.
							trackX = probe[0];
							attackPhase = 3;
							return 101;
						}
						else if (trackX < BOSS_MIN_X)
						{
							// Reaching BOSS_MIN_X without a grab still ends the sweep; phase 5
							// then finds nothing to release and counts a miss.
							trackX = BOSS_MIN_X;
							enemySprite.setAnimation(13, 0, false);
							attackPhase = 3;
							return 101;
						}
					}
				return 101;
				case 3:
					// Phase 3 waits until every active tile is type 3, that is until the others
					// have dropped past screenFloor.
					boolean isEmpty = true;
					for (int i = 0; i < trackTable.length; i++)
					{
						if (trackTable[i][2] != 0)
						{
							if (trackTable[i][7] != 3)
							{
								isEmpty = false;
								break;
							}
						}
					}
					if (isEmpty) attackPhase = 4;	
				return 101;
				//	重置位置然後設定攻擊timer
				case 4:
					// Carries attached tiles right by MOVE_SPEED each frame; the second move after
					// clamping to BOSS_START_X keeps them on the boss.
					trackX += MOVE_SPEED;
					moveAttachedObjects();
					if (trackX > BOSS_START_X)
					{
						trackX = BOSS_START_X;
						moveAttachedObjects();
						attackTimer = 15;
						attackPhase = 5;
					}
				return 101;
				//	回歸攻擊前哨站
				case 5:
					// Pre-decrementing from 15 fires the release on the sixteenth frame of phase
					// 5.
					if (--attackTimer < 0)
					{
						enemySprite.setAnimation(12, 0, false);
						//	地磚到處飛舞
						boolean hasTrack = false;
						for(int i = 0; i< trackTable.length; i++)
						{
							if (trackTable[i][2] == 0) continue;
							// Released tiles keep their y speed but lose x speed and x
							// acceleration and get flag 13, so they fall straight from the boss's
							// x and are dropped only below 224.
							if (trackTable[i][12] != 0)
							{
								trackTable[i][12] = 0;
								trackTable[i][0] = trackX << 10;
								trackTable[i][9] = 0;
								trackTable[i][3] = 0;
								//	地磚脫離BOSS的飛翔狀態
								trackTable[i][13] = 1;
								hasTrack = true;
							}
						}
						if (hasTrack)
							attackState = true;
						else
						{
							attackState = false;
							missCount++;
							GameUtil.spawnPopup(trackX, trackY - bossHeight, 0, -10, 1, 0);
						}
						
						attackPhase = 6;
					}
				return 101;
				case 6:
					// The round settles once all tiles are gone; a hit needs attackState from
					// phase 5, and the break then resets boss and hero.
					if (noObjectsActive())
					{
						if (attackState)
						{
							attackCount++;
							GameUtil.spawnPopup(trackX, trackY - bossHeight, 0, -10, 1, 2);
						}
						break;
					}
					return 101;
				default:
					return 101;
			}
			//	重設BOSS與英雄
			resetBOSS();
			resetHero();
		}
		//--------------------------------------------------
		// return
		//--------------------------------------------------
		return 101;
	}
	//------------------------------------------------------------
	//	解構
	//------------------------------------------------------------
	public final void release()
	{
		//--------------------------------------------------
		// release sprites
		//--------------------------------------------------
		GameUtil.unloadImage(58, 1);
		//--------------------------------------------------
		// release other objects
		//--------------------------------------------------
		if (trackTable != null)
		{
			// Each row is dropped before the table; heroActivity keeps its outer array.
			for (int i = 0; i < trackTable.length; i++)
				trackTable[i] = null;
		}
		trackTable = null;
		for (int i = 0; i < heroActivity.length; i++)
			heroActivity[i] = null;
		heroSprite 		= null;
		brickSprite 		= null;
		enemySprite 	= null;
		hudSprite 	= null;
	}
	//------------------------------------------------------------
	//	套用選項設定
	//------------------------------------------------------------
	public final void handleKey(int setting)
	{
		GameUtil.forwardKey(setting);
	}
	//================================================================================
	//	相關私用函式
	//================================================================================
	//------------------------------------------------------------
	//	重置英雄
	//------------------------------------------------------------
	private void resetHero()
	{
		//	將英雄重置在螢幕中央
		heroX		= GameUtil.screenWidth/2;
		//	將英雄就定在離畫面底部無邊緣的位置
		heroY 		= 224 - heroMaxY;
		// Back to the opening phase with one flag allowed; hud animation 9 is what paint shows
		// while phase is 0.
		phase		= 0;
		spawnCount = 1;
		//	開始模式
		hudSprite.setAnimation(9,0, true);
	}

	/**
	 * Throws three tiles per column across the hero's width, columns trackW apart from the left
	 * bound plus half a tile to the right bound minus half a tile. spawn_type 0 gives upward
	 * speeds of 14 to 18 px per frame (14336 is 14 * 1024), type 1 gives 18 to 20.
	 */
	private void spawnTrack(int spawn_type)
	{
		//	取得英雄自己的寬度
		int temp_trackX		= heroX + heroMinX + trackW / 2;
		int temp_maxTrackX	= heroX + heroMaxX - trackW / 2;
		int temp_trackY;
		int temp_trackSpeed;
		int temp_trackType;
		// The y term parses as (heroY + random) << 10, since + binds tighter than <<.
		while(temp_trackX <= temp_maxTrackX)
		{
			//	英雄左手、中間與右手同時放磚
			for (int j = 0; j < 3; j++)
			{
				//	隨機決定磚塊開始行進的Y軸。
				temp_trackY	 	= heroY + GameUtil.randomRange(heroMinY, heroMaxY) << 10;
				//	隨機決定磚塊行進的初始速度。0=從英雄頭上發射，1=從英雄頭上低射
				temp_trackSpeed	= (spawn_type == 0) ? GameUtil.randomRange(-14336, -18432) : GameUtil.randomRange(-18432, -20480);
				//	隨機磚塊 - 角色想要的磚塊類型
				temp_trackType	= GameUtil.randomRange(0, 3);
				//	找出空的地磚欄位
				int trackIndex = 0;
				// Each tile takes the first inactive row; when all forty are active the tile is
				// not placed.
				while(trackIndex < trackTable.length)
				{
					if (trackTable[trackIndex][2] != 0)
					{
						trackIndex++;
						continue;
					}
					//	目前地磚活動的X位置
					trackTable[trackIndex][0] 	= temp_trackX << 10;
					//	目前地磚活動的Y位置
					trackTable[trackIndex][1] 	= temp_trackY;
					//	目前地磚X軸行進速度
					trackTable[trackIndex][9] 	= 0;
					//	目前地磚Y軸行進速度
					trackTable[trackIndex][10] 	= temp_trackSpeed;
					//	目前地磚X軸加速權重
					trackTable[trackIndex][3] 	= 0;
					//	目前地磚Y軸加速權重
					trackTable[trackIndex][4] 	= 1 << 10;
					//	目前地磚X軸最大速度
					trackTable[trackIndex][5] 	= 20<<10;
					//	目前地磚Y軸最大速度
					trackTable[trackIndex][6] 	= 20<<10;
					//	地磚類型
					trackTable[trackIndex][7] 	= temp_trackType;
					//	是否開始進行追蹤的自動射擊功能
					trackTable[trackIndex][11] 	= 0;
					//	是否開始運作該地磚
					//	如果地磚生成是正常模式 
					//		地磚生命週期無時間限置，遊戲超出範圍則會被KILL
					//		0=直線，1=拋物線，2=追蹤以英雄為中心的磚塊
					trackTable[trackIndex][8] 	= GameUtil.randomRange(0, 3);
					// Setting the active flag makes the row unavailable to later spawns until
					// physics clears it.
					trackTable[trackIndex][2] 	= 1;
					//	是否與Boss連接在一起
					trackTable[trackIndex][12] = 0;
					//	Boss是否飛行類型的磚塊
					trackTable[trackIndex][13] = 0;
					break;
				}
			}
			//	設定下一磚塊的X位置
			temp_trackX += trackW;
		}
	}
	//------------------------------------------------------------
	//	設定遊戲開始時敵魂出現
	//------------------------------------------------------------
	private void spawnBasicEnemy(int spawn_type)
	{
		// Flags one random active, rising, unflagged tile, giving it an upward speed of 16 px per
		// frame and type 3, then binds the first free marker to it from a random screen corner,
		// unlocked, with a 20 px step. spawnCount drops even if no marker slot was free.
		if (spawnCount > 0)
		{
			int index;
			do
			{
				index = GameUtil.randomRange(0, trackTable.length);
			} while (trackTable[index][2] == 0 || trackTable[index][7] == 3 || trackTable[index][10] >= 0);
			trackTable[index][10] = -(16<<10);
			trackTable[index][7] = 3;
			//	將BOSS自動攻擊設定到可以追蹤的磚塊上面
			int enemyIdx = 0;
			while (enemyIdx < heroActivity.length)
			{
				if (heroActivity[enemyIdx][0] != 0)
				{
					enemyIdx++;
					continue;
				}
				// need be alerted
				heroActivity[enemyIdx][0] = 1;
				//	左右哪裡隨機放一個
				if (GameUtil.randomRange(0, 2) == 0)
					heroActivity[enemyIdx][1] = GameUtil.screenWidth << 10;
				else heroActivity[enemyIdx][1] = 0;
				//	上下隨機放置一個
				if (GameUtil.randomRange(0, 2) == 0)
					heroActivity[enemyIdx][2] = GameUtil.screenHeight << 10;
				else heroActivity[enemyIdx][2] = 0;
				//	alerted tracks
				heroActivity[enemyIdx][7] = index;
				//	no alert state
				heroActivity[enemyIdx][6] = 0;
				//	MOVE SPEED
				heroActivity[enemyIdx][5] = 20 << 10;
				//	disable tracking
				heroActivity[enemyIdx][8] = 0;
				break;
			}
			spawnCount--;
			return;
		}
	}

	//------------------------------------------------------------
	//	設定BOSS拉地磚的狀態
	//------------------------------------------------------------
	private void moveAttachedObjects()
	{
		// Pins every attached tile to the boss's pixel position, converted to fixed point.
		for (int i = 0; i < trackTable.length; i++)
		{
			if (trackTable[i][2] == 0) continue;
			//	另BOSS帶走磚塊
			if (trackTable[i][12] != 0)
			{
				trackTable[i][0] = trackX << 10;
				trackTable[i][1] = trackY << 10;
			}
		}
	}

	//------------------------------------------------------------
	//	檢查地磚是否還存活？
	//------------------------------------------------------------
	private boolean noObjectsActive()
	{
		// Attached tiles still count as active here.
		for(int i = 0; i< trackTable.length; i++)
			//	找到存活的地磚
			if (trackTable[i][2] != 0) return false;
		return true;
	}

	//------------------------------------------------------------
	//	重設BOSS
	//------------------------------------------------------------
	private void resetBOSS()
	{
		// The boss returns to its start and goes idle; animation 12 is also the one set when tiles
		// are released.
		enemySprite.setAnimation(12, 0, false);
		trackX	 = BOSS_START_X;
		trackY	 = BOSS_START_Y;
		attackPhase	 = 0;
	}

	//------------------------------------------------------------
	//	計算分數
	//------------------------------------------------------------
	private int computeScore()
	{
		//  1.失誤比率(0)
		int score_1 	= 0;
		//  2.未攻擊次數(30)
		int score_2 	= 0;
		// Each miss costs 10 and each hit short of playerLife costs 30 before clamping: life 3, 1
		// hit and 2 misses give 100 - 20 - 60 = 20.
		int score_all 	= 100 - (missCount * 10);
		if (playerLife - attackCount > 0)
		{
			score_2 = (playerLife - attackCount) * 30;
			score_all -= score_2;
		}
		return GameBase.clampScore(score_all);
	}
}
