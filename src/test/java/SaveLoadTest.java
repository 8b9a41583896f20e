/*
 * These tests play level 0 to its end, save into slot 2 from the results screen and reset the
 * canvas fields. They then rerun the canvas so the saved game must come back from the record
 * store, and check the load list and the restored level, lives and score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class SaveLoadTest {

    /**
     * Returning to the main menu after each test keeps a finished game screen from being active in
     * the next test.
     */
    @After
    public void backToTheMainMenu() throws Exception {
        Phone.start().showScreen(Phone.canvas.mainMenu);
    }

    @Test
    public void aSavedGameSurvivesARestartAndLoadsBack() throws Exception {
        MainCanvas canvas = Phone.start();
        GameScreen game = Level.play(0, -1);
        Level.knockOut(game, GameScreen.player.target);
        Phone.waitForTheEnd();
        ScreenView results = canvas.currentScreen;
        long score = canvas.score;

        // The right soft key opens the slot list, and choosing index 2 saves there; afterwards the
        // results screen stays current and its right item links to the main menu.
        canvas.keyPressed(-7);
        canvas.currentScreen.selectedIndex = 2;
        canvas.keyPressed(-5);
        assertSame(results, canvas.currentScreen);
        assertSame(canvas.mainMenuLink, results.rightItem);

        // a new start reads the record store again
        canvas.score = 0;
        canvas.level = 0;
        canvas.savedLives = -1;
        canvas.run();
        Phone.choose((MenuItem) canvas.mainMenu.items.elementAt(1));
        // Slot 2 holds "l1" and the score taken before saving, so level 1 was stored.
        assertEquals("0: Empty\n1: Empty\n2: l1 " + score + "\n3: Empty\n4: Empty\n", Phone.texts());
        // the empty slots can't be chosen
        assertEquals(2, canvas.currentScreen.selectedIndex);
        canvas.keyPressed(-1);
        assertEquals(2, canvas.currentScreen.selectedIndex);

        canvas.keyPressed(-5);
        assertTrue(Phone.texts().startsWith("Sorry"));
        game = Level.start(canvas.level);
        assertEquals(1, canvas.level);
        assertEquals(3, GameScreen.player.lives);
        assertEquals(Long.valueOf(score), Level.get(game, "score"));
        // Stopping and dropping the game screen keeps its loop from running into later tests.
        canvas.gameScreen.stop();
        canvas.gameScreen = null;
    }
}
