/*
 * Actor that leaves a two-sample trail. Every few ticks, update copies the current sample into the
 * older one and records the actor's position. draw paints both samples with offset frames before
 * the actor itself. reset sets both samples to -1, the empty marker, and zeroes the tick counters;
 * fields left at Java's default 0 would be drawn at the origin.
 */
import javax.microedition.lcdui.Graphics;

final class TrailSprite extends Actor
{
	private int trailX;
	private int trailY;
	private int prevTrailX;
	private int prevTrailY;
	private int lastTrailTick;
	private int trailInterval = 2;
	public int index;

	public TrailSprite(Sprite sprite, int index)
    {
        super(sprite, 0);
        this.index = index;
    }
	
	/**
	 * The trail shows only after 10 ticks and outside mode 1. -1 marks an empty sample; the older
	 * sample draws with frame + 2.
	 */
	public final void draw(Graphics graphics)
    {
        if(tick > 10 && mode != 1)
        {
            if(prevTrailX != -1)
            {
                sprite.setPosition(prevTrailX, prevTrailY);
                sprite.setAnimation(frame + 2, 0, false);
                sprite.draw(graphics);
            }
            if(trailX != -1)
            {
                sprite.setPosition(trailX, trailY);
                sprite.setAnimation(frame + 1, 0, false);
                sprite.draw(graphics);
            }
        }
        super.draw(graphics);
    }
	
	public final void update(int elapsed)
    {
        tick++;
        // With trailInterval 2, a sample is taken on every third tick after reset: ticks 3, 6, 9.
        if(tick - lastTrailTick > trailInterval)
        {
            // The first sample leaves the older one at -1, so one trail image shows until the next
            // sample.
            if(trailX != -1)
            {
                prevTrailX = trailX;
                prevTrailY = trailY;
            }
            trailX = x;
            trailY = y;
            lastTrailTick = tick;
        }
        super.update(elapsed);
    }
	
	public final void reset()
    {
        prevTrailY = -1;
        prevTrailX = -1;
        trailY = -1;
        trailX = -1;
        tick = 0;
        lastTrailTick = tick;
    }
}
