import java.util.Timer;

import javax.microedition.lcdui.Form;

/**
 * STAND-IN for the billing service's client, which cannot be had here. It always answers unpaid:
 * a purchase runs the project's PlayTimerTask, whose every tick is refused, and the refusal is
 * shown on the attached form.
 */
public final class GameEngine {
   static final String REFUSED = "購買失敗：付費服務無法使用。";

   public int tickCount;
   public int roundCount;
   public int maxRounds = 1;
   Form form;
   private Timer timer;

   /** The service would bind to the MIDlet here; the stand-in has nothing to bind. */
   public void init(Object midlet, Object options) {
   }

   public boolean isPurchased() {
      return false;
   }

   /** Asks the service on a timer; each tick is refused. */
   public void purchase() {
      this.cancelTimer();
      this.tickCount = 0;
      this.roundCount = 0;
      this.timer = new Timer();
      this.timer.schedule(new PlayTimerTask(this), 100L, 100L);
   }

   public void attachForm(Form form) {
      this.form = form;
   }

   /** Keys reach the service's own screens, of which the stand-in has none. */
   public void keyPressed(int key) {
   }

   public void pause() {
      this.cancelTimer();
   }

   public void stop() {
      this.cancelTimer();
   }

   private void cancelTimer() {
      if (this.timer != null) {
         this.timer.cancel();
         this.timer = null;
      }
   }

   /** The purchase went through: never, here. */
   public boolean roundOver() {
      return false;
   }

   static Timer getTimer(GameEngine engine) {
      return engine.timer;
   }

   /** One request to the service, refused. */
   static void tick(GameEngine engine) {
   }

   /** The purchase ended unpaid: the attached form shows the refusal. */
   static void finishRound(GameEngine engine) {
      if (engine.form != null) {
         engine.form.append(REFUSED);
      }
   }
}
