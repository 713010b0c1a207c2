import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the trial front end, and on its word shows MainCanvas and runs the game loop.
 */
public final class Game_TST_2P extends MIDlet {
   public static Game_TST_2P instance;
   TrialApp trialApp;
   private MainCanvas canvas;

   public Game_TST_2P() {
      instance = this;
   }

   protected void startApp() {
      // The first start creates the trial front end; every later call is a resume after pauseApp.
      if (this.trialApp == null) {
         this.trialApp = new TrialApp();
      } else {
         GameUtil.resume();
      }
   }

   /** Shows the game's canvas and starts its loop once. */
   public void startGame() {
      if (this.canvas == null) {
         this.canvas = new MainCanvas();
         GameUtil.canvas = this.canvas;
      }
      Display.getDisplay(this).setCurrent(this.canvas);
      // running keeps a second startGame from starting a second loop thread, though it still shows
      // the canvas again.
      if (!GameUtil.running) {
         GameUtil.running = true;
         new Thread(this.canvas).start();
      }
   }

   protected void pauseApp() {
      GameUtil.pause(true);
      if (this.trialApp != null) {
         this.trialApp.pauseGame();
      }
   }

   public void destroyApp(boolean unconditional) {
      // closing is raised before the trial front end stops and the MIDlet reports itself
      // destroyed.
      GameUtil.closing = true;
      if (this.trialApp != null) {
         this.trialApp.stopGame();
      }
      this.notifyDestroyed();
   }
}
