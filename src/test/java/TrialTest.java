/*
 * Drives the trial build's purchase path and the MIDlet life cycle. A purchase only schedules a
 * Timer task, so its result shows up later. The tests share static state in Game_TST_2P and
 * GameUtil, and each test clears instance before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class TrialTest {
   @Test
   public void purchaseIsRefusedAndTheFormSaysSo() throws Exception {
      Emulator.start();
      GameEngine engine = new GameEngine();
      Form form = new Form("試用版");
      engine.attachForm(form);
      engine.purchase();
      // Polls up to 50 times, 50 ms apart, for the refusal to reach the form.
      for (int i = 0; i < 50 && form.size() == 0; ++i) {
         Thread.sleep(50);
      }
      assertEquals(1, form.size());
      assertEquals(GameEngine.REFUSED, ((StringItem) form.get(0)).getText());
      assertEquals(0, engine.tickCount);
      assertFalse(engine.isPurchased());
   }

   @Test
   public void theTrialStageEndsOnTheExpiredForm() throws Exception {
      Emulator.start();
      Game_TST_2P midlet = new Game_TST_2P();
      midlet.startApp();
      GameEngine engine = midlet.trialApp.game;
      assertEquals("試用版", engine.form.getTitle());
      // Submits 60 on its first update. Because it is entered at STAGE_LENGTH - 1, that result
      // ends the trial's last stage.
      GameBase last = new GameBase() {
         public boolean initialize() { return false; }
         public void paint(Graphics g) { }
         public int update(int elapsed) { return nextScene(submitScore(60, true)); }
         public void release() { }
         public void handleKey(int keyCode) { }
      };
      Emulator.enter(last, GameUtil.STAGE_LENGTH - 1);
      assertEquals(60, Emulator.run(1));
      assertTrue(GameUtil.stageOver);
      assertEquals("注意!", engine.form.getTitle());
      assertEquals(1, engine.form.size());
      Game_TST_2P.instance = null;
   }

   @Test
   public void startAppAfterPauseAppSetsTheLoopGoingAgain() throws Exception {
      Emulator.start();
      Game_TST_2P midlet = new Game_TST_2P();
      midlet.startApp();
      GameUtil.stageOver = false;
      midlet.startGame();
      Thread.sleep(300);
      midlet.pauseApp();
      Thread.sleep(100);
      // The count is read 100 ms after pauseApp, and it must then stay still for 300 ms.
      int paused = GameUtil.frameIndex;
      Thread.sleep(300);
      assertEquals(paused, GameUtil.frameIndex);
      midlet.startApp();
      Thread.sleep(300);
      assertTrue(GameUtil.frameIndex > paused);
      // Setting stageOver lets the loop end. Waiting for running to clear keeps the loop from
      // running into later tests.
      GameUtil.stageOver = true;
      while (GameUtil.running) {
         Thread.sleep(10);
      }
      Game_TST_2P.instance = null;
   }
}
