import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;

/**
 * Starts a level behind the device check, as MainCanvas.onItemAction does after it: the game
 * screen with its menu command and listener, the level-start screen, then start("/", level).
 * The level, lives (savedLives) and score are those the canvas holds.
 */
public class Level {

    static GameScreen start(int level) throws Exception {
        MainCanvas canvas = Phone.start();
        canvas.level = level;
        if (canvas.gameScreen != null) {
            canvas.gameScreen.stop();
        }
        canvas.gameScreen = new GameScreen(canvas);
        canvas.gameScreen.addCommand(new Command(MainCanvas.texts[2], Command.OK, 0));
        canvas.gameScreen.setCommandListener(canvas.midlet);
        canvas.showScreen((ScreenView) call(canvas, "buildLevelStartScreen", canvas.progressBar));
        canvas.gameScreen.start("/", level);
        GameScreen game = canvas.gameScreen;
        waitUntil(game, "messageLines", true);
        return game;
    }

    /** A new game's values, then the level started and its intro dismissed */
    static GameScreen play(int level, int lives) throws Exception {
        MainCanvas canvas = Phone.start();
        canvas.savedLives = lives;
        canvas.score = 0;
        canvas.startTime = System.currentTimeMillis();
        GameScreen game = start(level);
        press(game, -5);
        waitUntil(game, "messageLines", false);
        return game;
    }

    /** Waits until the game's field is set (not null, or true) or unset. */
    static void waitUntil(GameScreen game, String name, boolean set) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Object value = get(game, name);
            if ((value != null && !Boolean.FALSE.equals(value)) == set) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " did not change");
            }
            Thread.sleep(20);
        }
    }

    /** A key press and release, then time for the game to take it (message frames are 300 ms). */
    static void press(GameScreen game, int key) throws InterruptedException {
        game.keyPressed(key);
        Thread.sleep(100);
        game.keyReleased(key);
        Thread.sleep(300);
    }

    /** Walks the player up to the enemy and punches (key 3) until the enemy is knocked out. */
    static void knockOut(GameScreen game, Monster enemy) throws Exception {
        enemy.health = 1;
        long end = System.currentTimeMillis() + 20000;
        while (enemy.health > 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the enemy was not knocked out");
            }
            GameScreen.player.posX = enemy.posX - 16;
            press(game, 51);
        }
    }

    static Object get(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    static void set(Object object, String name, Object value) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }

    static Object call(Object object, String name, Object... arguments) throws Exception {
        Method[] methods = object.getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name)) {
                methods[i].setAccessible(true);
                return methods[i].invoke(object, arguments);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
