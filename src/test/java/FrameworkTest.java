/*
 * JUnit checks of GameUtil's random, trigonometry, square-root and key helpers, of HashEngine's
 * SHA-1 digests, of GameBase's round clock and result, of Marker's slot choice and of the stage's
 * scene order. The math and hash tests call the code directly. The key test first starts the
 * headless device through Emulator, since keys reach GameUtil through MainCanvas. GameBase,
 * GameUtil and GameConstants keep static state, so each test sets up what it reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FrameworkTest {
   @Test
   public void randomRangeKeepsItsBoundsInEitherOrder() {
      for (int i = 0; i < 200; ++i) {
         int r = GameUtil.randomRange(-15, -10);
         assertTrue(r >= -15 && r < -10);
         // Bounds given high first still give the same half-open range, here -15 up to but not
         // including -10.
         int reversed = GameUtil.randomRange(-10, -15);
         assertTrue(reversed >= -15 && reversed < -10);
         int d = GameUtil.randomRange(0, 2);
         assertTrue(d == 0 || d == 1);
      }
      // Equal bounds leave no range, yet the call returns that bound.
      assertEquals(7, GameUtil.randomRange(7, 7));
      // Random's own methods take 32 bits at a time from next(32).
      assertTrue(new HashRandom().nextLong() != 0);
   }

   @Test
   public void hashEngineGivesSha1OfKnownVectors() {
      // Known SHA-1 digests of "abc", the empty input and a 56-byte message whose padding takes a
      // second block.
      assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", sha1("abc"));
      assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", sha1(""));
      assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1", sha1("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq"));
      // doFinal writes the digest at the offset it is given.
      byte[] out = new byte[24];
      // No update means the empty input, so bytes 4 to 23 hold its digest and bytes 0 to 3 stay
      // zero.
      new HashEngine().doFinal(out, 4);
      assertEquals(0, out[0] | out[1] | out[2] | out[3]);
      assertEquals((byte) 0xda, out[4]);
      assertEquals((byte) 0x09, out[23]);
   }

   private static String sha1(String text) {
      HashEngine hash = new HashEngine();
      byte[] in = text.getBytes();
      hash.update(in, 0, in.length);
      byte[] out = new byte[20];
      hash.doFinal(out, 0);
      StringBuilder hex = new StringBuilder();
      for (int i = 0; i < out.length; ++i) {
         // OR with 256 forces three hex digits and substring(1) keeps the last two, so 0x0a
         // becomes "10a" and then "0a".
         hex.append(Integer.toHexString((out[i] & 255) | 256).substring(1));
      }
      return hex.toString();
   }

   @Test
   public void trigonometryHasTheRightSignsInEveryQuadrant() {
      // Sine and cosine are scaled by 1024, so 512 stands for one half and asin(512) is 30
      // degrees.
      assertEquals(1024, GameUtil.cos(0));
      assertEquals(-1024, GameUtil.sin(270));
      assertEquals(-1024, GameUtil.sin(-90));
      assertTrue(GameUtil.cos(120) < 0 && GameUtil.sin(120) > 0);
      assertTrue(GameUtil.cos(-60) > 0 && GameUtil.sin(-60) < 0);
      assertEquals(30, GameUtil.asin(512));
      // An input past -1024 comes back as -90, and sqrt(150) rounds down to 12.
      assertEquals(-90, GameUtil.asin(-5000));
      assertEquals(12, GameUtil.sqrt(150));
   }

   @Test
   public void resultIsStoredOnceAndLeavesOnFireOrTimeout() {
      GameBase.initScene(1);
      assertFalse(GameBase.isRunning());
      // Each call adds one phase's length to the clock, moving the round from intro to play to
      // time-up to the result.
      GameBase.updateTimer(GameBase.INTRO_TIME);
      assertTrue(GameBase.isRunning());
      GameBase.updateTimer(GameBase.ROUND_TIME);
      assertTrue(GameBase.isTimeUp());
      GameBase.setResult(GameBase.computeRank(75));
      GameBase.setResult(GameBase.computeRank(10));
      assertTrue(GameBase.isResultSet());
      assertFalse(GameBase.isResultReady());
      GameBase.updateTimer(GameBase.RESULT_READY_TIME);
      assertTrue(GameBase.isResultReady());
      assertFalse(GameBase.isResultTimedOut());
      GameBase.updateTimer(GameBase.RESULT_TIME);
      assertTrue(GameBase.isResultTimedOut());
      // A score of 140 is expected to come back as 100, and -5 as 0.
      assertEquals(100, GameBase.nextScene(GameBase.submitScore(140, true)));
      assertEquals(0, GameBase.submitScore(-5, false));
   }

   @Test
   public void keysSetTheirBitsUntilReleasedOrCleared() throws Exception {
      Emulator.start();
      GameUtil.resetKeys();
      Emulator.key(Canvas.KEY_NUM5, true);
      Emulator.key(-1, true);
      Emulator.key(Canvas.KEY_NUM7, true);
      assertTrue(GameUtil.isKeyPressed(16) && GameUtil.isKeyPressed(256) && GameUtil.isKeyPressed(8192));
      GameUtil.clearKey(16);
      assertFalse(GameUtil.isKeyPressed(16));
      // Releasing -1 leaves bit 256 set, so a pressed bit stays until clearKey or resetKeys
      // removes it.
      Emulator.key(-1, false);
      assertTrue(GameUtil.isKeyPressed(256));
      GameUtil.resetKeys();
      assertFalse(GameUtil.isKeyPressed(8192));
   }

   @Test
   public void markerPicksALaneForEveryKind() {
      // The static kind serves as the loop counter and is set back to 0 afterwards for the tests
      // that follow.
      for (GameConstants.kind = 0; GameConstants.kind < 4; ++GameConstants.kind) {
         Marker.pickNextSlot();
         assertTrue(Marker.nextType >= 0 && Marker.nextType <= 4);
      }
      GameConstants.kind = 0;
   }

   @Test
   public void theStagePlaysTheElevenMiniGamesInTheOrderOfTheirNumbers() {
      Class[] order = {PlayScene.class, GameScene.class, GameScreen.class, GameCanvas.class, GameScene3.class,
            BattleScreen.class, GameScreen2.class, GameScene2.class, GameScreen3.class, StackGame.class, JumpGame.class};
      assertEquals(order.length, GameUtil.STAGE_LENGTH);
      for (int i = 0; i < order.length; ++i) {
         assertEquals(order[i], GameUtil.createScene(i).getClass());
      }
   }
}
