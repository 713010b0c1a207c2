/*
 * Each run counts a tick and calls GameEngine.tick; past 3 ticks, or once a non-zero roundCount
 * reaches maxRounds, it cancels the timer, finishes the round unless already over, and zeroes
 * tickCount.
 */
import java.util.TimerTask;

final class PlayTimerTask extends TimerTask {
    private GameEngine owner;

    public PlayTimerTask(GameEngine engine) {
        this.owner = engine;
    }

    public final void run() {
        this.owner.tickCount++;
        if (this.owner.tickCount > 3 || this.owner.roundCount >= this.owner.maxRounds && this.owner.roundCount != 0) {
            GameEngine.getTimer(this.owner).cancel();
            if (!this.owner.roundOver()) {
                GameEngine.finishRound(this.owner);
            }

            this.owner.tickCount = 0;
        } else {
            GameEngine.tick(this.owner);
        }
    }
}
