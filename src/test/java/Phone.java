import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GMIDlet once for the whole test run in MicroEmulator's Headless mode, in this process,
 * as the README's start command does in a window, and waits for the main menu.
 */
public class Phone {

    static GMIDlet midlet;
    static MainCanvas canvas;

    static synchronized MainCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", "game.jad", "GMIDlet"});
            long end = System.currentTimeMillis() + 30000;
            while (canvas == null || canvas.currentScreen != canvas.mainMenu || canvas.mainMenu == null) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the main menu did not show");
                }
                Thread.sleep(100);
                midlet = (GMIDlet) MIDletBridge.getCurrentMIDlet();
                if (midlet != null) {
                    canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent();
                }
            }
        }
        return canvas;
    }
}
