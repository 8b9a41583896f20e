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

    /** Waits until a level has ended and its screen (results or score table) shows. */
    static void waitForTheEnd() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (canvas.gameScreen != null || ScreenView.active != canvas.currentScreen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the level did not end");
            }
            Thread.sleep(50);
        }
    }

    /** Clears the high scores as a player does: High scores, Clear, Yes. */
    static void clearScores() {
        canvas.showScreen(canvas.mainMenu);
        choose(canvas.rankingItem);
        if (canvas.currentScreen.rightItem != null) {
            canvas.keyPressed(-7);
            canvas.keyPressed(-6);
        }
        canvas.showScreen(canvas.mainMenu);
    }

    /** Selects the item on the screen on show and presses select, as a player would. */
    static void choose(MenuItem item) {
        ScreenView screen = canvas.currentScreen;
        screen.selectedIndex = screen.items.indexOf(item);
        canvas.keyPressed(-5);
    }

    /** The label or text of each item of the screen on show */
    static String texts() {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < canvas.currentScreen.items.size(); i++) {
            Object data = ((MenuItem) canvas.currentScreen.items.elementAt(i)).data;
            String[] lines = data instanceof String[] ? (String[]) data : new String[]{String.valueOf(data)};
            for (int j = 0; j < lines.length; j++) {
                all.append(lines[j]).append('\n');
            }
        }
        return all.toString();
    }
}
