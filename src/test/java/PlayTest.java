/*
 * Plays levels in the running program and checks what a player would see: the notice New game
 * gives here, the intro, walking and hitting, enemies taking turns, a thrower's knives, losing
 * lives, winning one or both levels, and the pause menu. Levels start through Level, which gets
 * past the device check. The test thread presses keys and waits on the game's fields while the
 * game runs on its own thread. SoundRecorder tells which sounds were played.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlayTest {

    private MainCanvas canvas;

    @Before
    public void start() throws Exception {
        canvas = Phone.start();
        // A fixed seed gives Sprite.random the same sequence on every run.
        Sprite.random = new Random(7);
    }

    @After
    public void backToTheMainMenu() {
        // Puts back the MIDlet Phone started, then stops and drops any game so that the next test
        // starts one afresh.
        canvas.midlet = Phone.midlet;
        if (canvas.gameScreen != null) {
            canvas.gameScreen.stop();
            canvas.gameScreen = null;
        }
        canvas.showScreen(canvas.mainMenu);
    }

    @Test
    public void newGameShowsTheNoticeOnThisScreen() {
        Phone.choose(canvas.newGameItem);
        // Chosen from the menu, New game must show the notice and make no game screen; the right
        // soft key leads back.
        assertTrue(Phone.texts().replace('\n', ' ').startsWith("Sorry, this game does not support"));
        assertNull(canvas.gameScreen);
        canvas.keyPressed(-7);
        assertSame(canvas.mainMenu, canvas.currentScreen);
    }

    @Test
    public void theIntroScrollsAndAnyOtherKeyDismissesIt() throws Exception {
        // Level.start keeps the intro on show, unlike Level.play, which dismisses it.
        canvas.savedLives = -1;
        GameScreen game = Level.start(0);
        assertTrue(game.messageLines[0].startsWith("Level 0."));
        // -2 scrolls the intro down a line and -1 scrolls it back up. Key 53 is neither, so it
        // dismisses the intro and clears messageLines.
        Level.press(game, -2);
        assertEquals(1, Level.get(game, "scrollIndex"));
        Level.press(game, -1);
        assertEquals(0, Level.get(game, "scrollIndex"));
        Level.press(game, 53);
        assertNull(game.messageLines);
    }

    @Test
    public void thePlayerWalksAndHitsTakeTheAttackersDamage() throws Exception {
        GameScreen game = Level.play(0, -1);
        Monster player = GameScreen.player;
        int x = player.posX;
        // Holding -4 for half a second must move the player right.
        game.keyPressed(-4);
        Thread.sleep(500);
        game.keyReleased(-4);
        assertTrue(player.posX > x);
        Monster enemy = player.target;
        SoundRecorder sounds = SoundRecorder.install(canvas);
        while (enemy.health == 100) {
            // Before each punch (key 51) the player is put 16 to the left of the enemy, until a
            // hit lands. Setting idleFrames to 0 makes each punch count as coming soon after the
            // last.
            player.posX = enemy.posX - 16;
            // a heavy hit this soon after the last one earns the bonus
            game.idleFrames = 0;
            Level.press(game, 51);
        }
        // a full hit takes 20, a near one 10, a guarded one 5
        assertTrue(enemy.health == 80 || enemy.health == 90 || enemy.health == 95);
        // The first hit is full (80), near (90) or guarded (95), as FightRulesTest expects, and
        // with its bonus it scores at least 100.
        assertTrue(((Long) Level.get(game, "score")).longValue() >= 100);
        assertTrue(sounds.heard(7) && sounds.heard(9) && sounds.heard(8));
    }

    @Test
    public void enemiesComeInTurnAndTheThrowerHurtsThePlayer() throws Exception {
        // Level 1 with 3 lives: the first target must be knocked out before the thrower becomes
        // the player's target.
        GameScreen game = Level.play(1, 3);
        SoundRecorder sounds = SoundRecorder.install(canvas);
        Monster first = GameScreen.player.target;
        Level.knockOut(game, first);
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.player.target == first || GameScreen.player.health == 100) {
            assertTrue("no knife hit the player", System.currentTimeMillis() < end);
            Monster thrower = GameScreen.player.target;
            // A thrower more than 60 away is brought within 50 so that its knives can reach the
            // player.
            if (thrower != first && Math.abs(thrower.posX - GameScreen.player.posX) > 60) {
                GameScreen.player.posX = thrower.posX - 50;
            }
            Thread.sleep(50);
        }
        // The thrower's projectileGroup must be 0, and one knife must have taken 8 of the player's
        // 100 health.
        assertEquals(1, GameScreen.player.target.projectileGroup + 1);
        assertEquals(92, GameScreen.player.health);
        assertTrue(sounds.heard(6) && sounds.heard(4) && sounds.heard(3));
    }

    @Test
    public void aThrowerThrowsOnlyTheShotsItWasLoadedWith() throws Exception {
        GameScreen game = Level.play(1, 3);
        // The second entry of the level's enemies is the thrower this test watches for.
        Monster thrower = ((Monster[]) Level.get(game, "enemies"))[1];
        Level.knockOut(game, GameScreen.player.target);
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.player.target != thrower) {
            assertTrue("the thrower did not come", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // paused, the game updates no fighter, so the test steps the thrower itself
        Level.set(game, "paused", Boolean.TRUE);
        // Gives the game's thread time to take the pause before the test steps the thrower itself.
        Thread.sleep(200);
        Sprite knife = ((Sprite[][]) Level.get(game, "projectileGroups"))[0][0];
        // With one shot loaded, the first punch throws and uses it up. The second punch finds none
        // left and throws nothing.
        thrower.shotsLeft = 1;
        assertTrue(punches(thrower, knife));
        assertEquals(0, thrower.shotsLeft);
        assertFalse(punches(thrower, knife));
        assertEquals(0, thrower.shotsLeft);
    }

    /** Whether the thrower's punch (frame 2, on its moveTable) threw the hidden knife */
    private static boolean punches(Monster thrower, Sprite knife) {
        // The knife is hidden first, so its visibility afterwards tells whether this punch threw
        // it.
        knife.setVisible(false);
        // knockbackTimer -1 and currentAnim -1 clear what the last punch left behind, so
        // playAnimation(2) starts from frame 0. Three updates then reach the frame that throws.
        thrower.knockbackTimer = -1;
        thrower.currentAnim = -1;
        thrower.frameIndex = 0;
        thrower.playAnimation(2);
        for (int i = 0; i < 3; i++) {
            thrower.update();
        }
        return knife.visible;
    }

    @Test
    public void losingALifeWithLivesLeftBringsThePlayerBack() throws Exception {
        GameScreen game = Level.play(1, 2);
        Monster player = GameScreen.player;
        // A 100-point hit with 2 lives leaves 1 life. Once animation 5 is over, the player must be
        // back at full health, active, and walking left on -3.
        Level.call(game, "damagePlayer", Integer.valueOf(100));
        assertEquals(1, player.lives);
        while (player.currentAnim == 5) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        assertEquals(100, player.health);
        assertTrue(player.active);
        int x = player.posX;
        game.keyPressed(-3);
        Thread.sleep(500);
        game.keyReleased(-3);
        assertTrue(player.posX < x);
    }

    @Test
    public void losingTheLastLifeShowsTheResults() throws Exception {
        GameScreen game = Level.play(0, 1);
        SoundRecorder sounds = SoundRecorder.install(canvas);
        // Losing the only life ends the level. The results read "Level lost" and offer Restart on
        // the left soft key and the main menu link on the right.
        Level.call(game, "damagePlayer", Integer.valueOf(100));
        Phone.waitForTheEnd();
        assertTrue(Phone.texts().startsWith("Level 0\nLevel lost\n"));
        assertTrue(sounds.heard(5) && sounds.heard(2));
        assertSame(canvas.restartItem, canvas.currentScreen.leftItem);
        assertSame(canvas.mainMenuLink, canvas.currentScreen.rightItem);
    }

    @Test
    public void winningALevelOffersContinueThatCarriesScoreAndLives() throws Exception {
        GameScreen game = Level.play(0, -1);
        SoundRecorder sounds = SoundRecorder.install(canvas);
        // Winning level 0 moves the canvas to level 1 with 3 saved lives. Continue (left soft key)
        // drops the game screen, and the level that Level.start(1) then starts must carry those
        // lives and the score.
        Level.knockOut(game, GameScreen.player.target);
        Phone.waitForTheEnd();
        assertTrue(sounds.heard(1));
        assertTrue(Phone.texts().startsWith("Level 0\nLevel won\nScore: " + canvas.score + "\n"));
        assertSame(canvas.continueItem, canvas.currentScreen.leftItem);
        assertEquals("Save", canvas.currentScreen.rightItem.data);
        assertEquals(1, canvas.level);
        assertEquals(3, canvas.savedLives);
        long score = canvas.score;
        canvas.keyPressed(-6);
        assertNull(canvas.gameScreen);
        game = Level.start(1);
        assertEquals(3, GameScreen.player.lives);
        assertEquals(Long.valueOf(score), Level.get(game, "score"));
    }

    @Test
    public void winningTheLastLevelShowsTheClosingTextThenTheScoreTable() throws Exception {
        // With the table cleared first, this run's score is the only row.
        Phone.clearScores();
        GameScreen game = Level.play(1, 3);
        Monster first = GameScreen.player.target;
        Level.knockOut(game, first);
        while (GameScreen.player.target == first) {
            Thread.sleep(50);
        }
        Level.knockOut(game, GameScreen.player.target);
        // After the second enemy the closing text shows. Select dismisses it, the score table
        // follows, and the left soft key leads to the level 1 results.
        Level.waitUntil(game, "messageLines", true);
        assertEquals("Both levels are won.", game.messageLines[0]);
        Level.press(game, -5);
        Phone.waitForTheEnd();
        assertEquals("1:  " + canvas.score + "\n", Phone.texts());
        canvas.keyPressed(-6);
        assertTrue(Phone.texts().startsWith("Level 1\nLevel won\n"));
        assertSame(canvas.mainMenuLink, canvas.currentScreen.rightItem);
    }

    @Test
    public void theMenuCommandPausesResumeGoesOnAndQuitLeaves() throws Exception {
        GameScreen game = Level.play(0, -1);
        // The game screen's command pauses the game and shows the 4-item game menu, with Resume on
        // the right soft key.
        canvas.midlet.commandAction(new Command("", Command.OK, 0), game);
        assertEquals(Boolean.TRUE, Level.get(game, "paused"));
        assertSame(canvas.gameMenu, canvas.currentScreen);
        assertEquals(4, canvas.gameMenu.items.size());
        assertSame(canvas.resumeItem, canvas.gameMenu.rightItem);
        // The display tells the game screen of the switch from its event thread; a player is
        // slower than that, so Resume is pressed once it has done so.
        CountDownLatch switched = new CountDownLatch(1);
        Display.getDisplay(canvas.midlet).callSerially(switched::countDown);
        assertTrue(switched.await(5, TimeUnit.SECONDS));
        canvas.keyPressed(-7);
        Level.waitUntil(game, "paused", false);
        // pauseApp, called as the platform would, must pause the game again and leave the game
        // menu as the active screen.
        canvas.midlet.pauseApp();
        assertEquals(Boolean.TRUE, Level.get(game, "paused"));
        assertSame(canvas.gameMenu, ScreenView.active);
        // Choosing Quit from the game menu must return to the main menu and drop the game.
        Phone.choose(canvas.quitToMenuItem);
        assertSame(canvas.mainMenu, canvas.currentScreen);
        assertNull(canvas.gameScreen);
    }
}
