/*
 * Checks fight rules in the running program: the damage one fighter takes from another, the time
 * bonus shown on the status screen, how a sprite steps and mirrors animation data, and how it
 * reads frame data from a stream. Each test gets the program from Phone.start, which starts it
 * once for the whole run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

public class FightRulesTest {

    private MainCanvas canvas;

    @Before
    public void start() throws Exception {
        canvas = Phone.start();
    }

    /**
     * Template 0 at y 100, held facing left, so tests set fighters apart only by their x.
     */
    private static Monster fighter(int x) {
        Monster fighter = new Monster();
        fighter.loadTemplate(0);
        fighter.posX = x;
        fighter.posY = 100;
        fighter.forcedDirection = Sprite.DIR_LEFT;
        return fighter;
    }

    @Test
    public void damageFromIsFullHalfOrGuardedAndNeedsAMoveTableOffset() {
        Monster attacker = fighter(0);
        attacker.forcedDirection = Sprite.DIR_RIGHT;
        attacker.damage = 20;
        attacker.offsetX = 16;
        attacker.offsetY = -10;
        // The attacker faces right with these offsets. It should hit a fighter 20 away fully, one
        // 2 away for half and one 40 away not at all. A fighter in animation 4 takes a quarter
        // (5), one with knockback time left takes nothing, and with both offsets at zero no hit
        // lands.
        assertEquals(20, fighter(20).damageFrom(attacker));
        assertEquals(10, fighter(2).damageFrom(attacker));
        assertEquals(0, fighter(40).damageFrom(attacker));
        Monster guarding = fighter(20);
        guarding.currentAnim = 4;
        assertEquals(5, guarding.damageFrom(attacker));
        Monster knockedBack = fighter(20);
        knockedBack.knockbackTimer = 3;
        assertEquals(0, knockedBack.damageFrom(attacker));
        attacker.offsetX = 0;
        attacker.offsetY = 0;
        assertEquals(0, fighter(20).damageFrom(attacker));
    }

    @Test
    public void theTimeBonusFallsEachSecondAndIsOnlyAddedWhilePositive() throws Exception {
        // level 0: limit 3000, less 50 a second
        assertEquals("Score: 2500", scoreAfter(10500));
        // 10.5 s counts as 10 whole seconds, so the bonus is 3000 - 10 * 50 = 2500. At 70 s it
        // would be 3000 - 3500, which is below zero, so nothing is added.
        assertEquals("Score: 0", scoreAfter(70000));
        // showStatus leaves the status screen on show, so the main menu is put back for the tests
        // that follow.
        canvas.showScreen(canvas.mainMenu);
    }

    private String scoreAfter(int elapsedMs) throws Exception {
        GameScreen game = Level.play(0, -1);
        // Moving startMs back makes the game count elapsedMs as already played; the score is the
        // third line of the status screen.
        Level.set(game, "startMs", Integer.valueOf(GameScreen.nowMs - elapsedMs));
        Level.call(game, "showStatus");
        return Phone.texts().split("\n")[2];
    }

    @Test
    public void advanceAnimationStepsOnCumulativeTicksAndEndsAtTheLoopLimit() {
        Sprite sprite = new Sprite();
        // header: step, tick, loops, loop limit 1, flag 0x10 (steps carry a frame index)
        short[] data = {0, 0, 0, 1, 0x10, 2, 3, 0, 1, 4, 0, 0, 0};
        sprite.advanceAnimation(data);
        assertEquals(0, sprite.velX);
        // The first step takes effect only on the second call. The second step's zeros come on the
        // fourth call, which also ends the single loop allowed.
        sprite.advanceAnimation(data);
        assertEquals(3, sprite.velX);
        assertEquals(1, sprite.frameIndex);
        sprite.advanceAnimation(data);
        assertTrue(Sprite.hasAnimation(data));
        sprite.advanceAnimation(data);
        assertEquals(0, sprite.velX);
        assertEquals(0, sprite.frameIndex);
        assertFalse(Sprite.hasAnimation(data));

        // flag 1 adds to the velocity, and a limit of 0 loops forever
        short[] adding = {0, 0, 0, 0, 0x11, 1, 2, 1, 0};
        sprite.advanceAnimation(adding);
        sprite.advanceAnimation(adding);
        assertEquals(4, sprite.velX);
        assertEquals(2, sprite.velY);
        assertTrue(Sprite.hasAnimation(adding));
    }

    @Test
    public void mirrorAnimationNegatesEachStepsDx() {
        short[] framed = {0, 0, 0, 1, 0x10, 1, 4, 0, 1, 3, -2, 1, 0};
        Sprite.mirrorAnimation(framed);
        // dx is the second value of each step. Steps hold four values with flag 0x10 and three
        // without it, and only the dx values change sign.
        assertArrayEquals(new short[]{0, 0, 0, 1, 0x10, 1, -4, 0, 1, 3, 2, 1, 0}, framed);
        short[] plain = {0, 0, 0, 1, 0, 1, 4, 0, 3, -2, 1};
        Sprite.mirrorAnimation(plain);
        assertArrayEquals(new short[]{0, 0, 0, 1, 0, 1, -4, 0, 3, 2, 1}, plain);
    }

    @Test
    public void readFramesKeepsTheImagesOfTheExtraEntries() throws Exception {
        // layout 2, one row and one extra entry, two images each (length 0: none stored)
        byte[] stream = {2, 0, 1, 1, 2,
                0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0};
        Sprite sprite = new Sprite();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(stream));
        sprite.readFrames(in);
        // An empty stream shows that all 27 bytes were read, the extra entry included. Frame 1
        // then reports the 3 that only that entry holds.
        assertEquals(0, in.available());
        sprite.frameIndex = 1;
        assertEquals(3, sprite.getFramesPerDirection());
    }
}
