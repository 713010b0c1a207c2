/*
 * A full-screen canvas that passes each system callback (visibility, keys, painting, commands,
 * size changes and its run loop) on to the static GameUtil, keeping no state of its own.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable, CommandListener {
   public MainCanvas() {
      this.setFullScreenMode(true);
   }

   /**
    * While GameUtil.closing is set, losing or regaining visibility neither pauses nor resumes the
    * game.
    */
   public final void hideNotify() {
      if(!GameUtil.closing) {
         GameUtil.pause(true);
      }

   }

   public final void showNotify() {
      if(!GameUtil.closing) {
         GameUtil.resume();
      }

   }

   public final void pointerPressed(int x, int y) {
   }

   public final void pointerReleased(int x, int y) {
   }

   public final void keyPressed(int keyCode) {
      GameUtil.setKey(keyCode, true);
   }

   public final void keyReleased(int keyCode) {
      GameUtil.setKey(keyCode, false);
   }

   public final void run() {
      GameUtil.run();
   }

   public final void paint(Graphics g) {
      GameUtil.paint(g);
   }

   public final void commandAction(Command command, Displayable displayable) {
      GameUtil.commandAction(command, displayable);
   }

   /**
    * A height below GameUtil.screenHeight re-requests full-screen mode instead of being reported,
    * so GameUtil only hears of sizes at least that tall.
    */
   public final void sizeChanged(int width, int height) {
      if(height < GameUtil.screenHeight) {
         this.setFullScreenMode(true);
      } else {
         GameUtil.sizeChanged(width, height);
      }

   }
}
