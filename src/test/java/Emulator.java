import java.io.InputStream;
import java.lang.reflect.Field;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Test helper: MicroEmulator's default device, headless, and GameUtil's loop driven by hand. */
final class Emulator {
   /**
    * The device and canvas are set up once per JVM and shared by all tests.
    */
   private static boolean ready;

   static synchronized void start() throws Exception {
      if (ready) {
         return;
      }
      EmulatorContext context = new EmulatorContext() {
         private final DeviceDisplay display = new J2SEDeviceDisplay(this);
         private final FontManager fonts = new J2SEFontManager();
         private final InputMethod input = new J2SEInputMethod();

         // A headless screen: listeners and repaint requests are dropped and there is no display
         // image.
         private final DisplayComponent screen = new DisplayComponent() {
            public void addDisplayRepaintListener(DisplayRepaintListener l) { }
            public void removeDisplayRepaintListener(DisplayRepaintListener l) { }
            public MutableImage getDisplayImage() { return null; }
            public void repaintRequest(int x, int y, int width, int height) { }
         };

         public DisplayComponent getDisplayComponent() { return screen; }
         public InputMethod getDeviceInputMethod() { return input; }
         public DeviceDisplay getDeviceDisplay() { return display; }
         public FontManager getDeviceFontManager() { return fonts; }
         // Resources come from the test classpath, so "/res/..." sheets load as on a device.
         public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
         public boolean platformRequest(String url) { return false; }
      };
      // The device is set before any lcdui object is made, MainCanvas included.
      DeviceFactory.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(),
            "org/microemu/device/default/device.xml", J2SEDevice.class));
      GameUtil.canvas = new MainCanvas();
      ready = true;
   }

   /** Makes scene the current one of the stage, at the given index, and initializes it. */
   static void enter(GameBase scene, int index) throws Exception {
      start();
      // Clears stageOver and the keys so state from an earlier test does not carry over.
      GameUtil.sceneIndex = index;
      GameUtil.scene = scene;
      GameUtil.stageOver = false;
      GameUtil.resetKeys();
      scene.initialize();
   }

   /** A key pressed (down) or released on the canvas, as MainCanvas hands it on. */
   static void key(int keyCode, boolean down) {
      if (down) {
         GameUtil.canvas.keyPressed(keyCode);
      } else {
         GameUtil.canvas.keyReleased(keyCode);
      }
   }

   /** A key pressed and released at once, before the next frame. */
   static void tap(int keyCode) {
      key(keyCode, true);
      key(keyCode, false);
   }

   /** Runs frames of 50 ms, painting each, until the scene leaves or frames run out. */
   static int run(int frames) {
      // An off-screen image: nothing is shown, but painting every frame still surfaces drawing
      // errors.
      Image screen = Image.createImage(GameUtil.screenWidth, GameUtil.screenHeight);
      Graphics g = screen.getGraphics();
      for (int i = 0; i < frames && GameUtil.scene != null; ++i) {
         GameUtil.step(GameUtil.FRAME_TIME);
         GameUtil.paint(g);
      }
      // -1 while the scene is still current; once it has left, the round's score.
      return GameUtil.scene == null ? GameBase.roundScore : -1;
   }

   /** The private field name declared by type, of owner (null for a static one). */
   static Object field(Class type, Object owner, String name) throws Exception {
      // getDeclaredField sees only fields declared by type itself, so GameBase's static fields
      // need GameBase.class.
      Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
   }

   /** The private int field name declared by owner's own class. */
   static int intField(Object owner, String name) throws Exception {
      // A field inherited from a superclass is not found, and a non-int field fails the cast.
      return ((Integer) field(owner.getClass(), owner, name)).intValue();
   }
}
