/**
 * Moves one sprite up from the bottom of the screen and back down, then respawns it with a new
 * kind. update runs a two-state cycle on offset: state 0 rises with speed growing by one per frame
 * up to maxSpeed until offset passes maxOffset, then state 1 sinks until offset drops below zero
 * and calls reset. reset rescales the speed limits by difficulty, picks kind and takes a fresh
 * sprite from SpritePool at y = groundY + height - offset, which is GameUtil.screenHeight -
 * offset.
 */
final class Bomb
{
	private int		maxOffset 		= 30;
	private int		offset			= 0;
	private int		baseX			= 50;
	private int		groundY		= GameUtil.screenHeight - maxOffset;
	private int		width			= 10;
	private int		height		= maxOffset;
	private int		speed		= 1;

	private int		state			= 0;
	private int		kind;
	private SpriteItem	sprite;
	
	private static int maxSpeed		= 2;
	private static int upSpeedLimit	= -1;

	public Bomb(int x, int y)
	{ 
		this.baseX		= x;
		reset();
	}

	private void reset()
	{
		// maxSpeed and upSpeedLimit are static, so each reset of any Bomb rewrites them for all
		// instances; difficulty 4 or 5 doubles them to 4 and -2 and the start speed to 2.
		maxSpeed 	 = 2;
		upSpeedLimit = -1;
		speed 		 = 1;
		if (GameBase.getDifficulty() == 1) //  簡單
		{
		}
		else if (GameBase.getDifficulty() == 2) //  普通
		{
		}
		else if (GameBase.getDifficulty() == 3) //  難
		{
		}
		else if (GameBase.getDifficulty() == 4) //  地獄
		{
			maxSpeed 	 <<= 1;
			upSpeedLimit <<= 1;
			speed 	 <<= 1;
		}
		else if (GameBase.getDifficulty() == 5) //  不可能
		{
			maxSpeed 	 <<= 1;
			upSpeedLimit <<= 1;
			speed 	 <<= 1;
		}
		
		int y = groundY + height - offset;
		// About 7 in 10 spawns choose a kind still needed, while any kind is.
		if (GameUtil.randomRange(0, 10) <= 6 && Board.countMisses() > 0)
		{
			do
			{
				kind = GameUtil.randomRange(0, 6);
			} while (Board.columns[kind] <= 0 || Board.occupiedCounts[kind] >= Board.columns[kind]);
		}
		else
		{
			kind = GameUtil.randomRange(0, 6);
		}
		
		offset = 0;
		sprite = SpritePool.spawn(kind, GameUtil.randomRange(0,255), GameUtil.randomRange(0,255), GameUtil.randomRange(0,255), baseX + width/2, y, 0, 0);
		state = 0;
	}

	public final void update()
	{
		if (state == 0)
		{
			speed++;
			if (speed > maxSpeed) speed = maxSpeed;
			offset += speed;
			
			if (sprite != null) 
			{
				int y = groundY + height - offset;
				sprite.setPosition(baseX + width/2, y);
			}
			
			if (offset > maxOffset)
			{
				offset = maxOffset;
				speed  = -speed;
				state  = 1;
				
				int velocityX = GameUtil.randomRange(-10, -15);
				int velocityY = GameUtil.randomRange(-45, -40);
				sprite.offsetX = velocityX;
				sprite.offsetY = velocityY;
			}
		}
		else if (state == 1)
		{
			speed++;
			// At difficulty 1 the flip leaves speed at -2; the increment gives -1, which this cap
			// holds, so offset falls by one per frame.
			if (speed >= upSpeedLimit) speed = upSpeedLimit;
			offset += speed;
			
			if (offset < 0)
			{
				speed    = 1;
				offset   = 0;
				state    = 0;
				reset();
			}
		}
	}
}
