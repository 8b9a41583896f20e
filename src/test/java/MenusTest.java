/*
 * Drives the menus of the running program as a player does, by choosing items and pressing keys.
 * It checks the help, about and settings screens, the high-score table and its clearing, the
 * saving and reading back of flags and scores, the scramble round trip, and exit. After each test
 * the main menu is put back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenusTest {

    private MainCanvas canvas;

    @Before
    public void start() throws Exception {
        canvas = Phone.start();
    }

    @After
    public void backToTheMainMenu() {
        // Exit clears Phone.canvas, so after that test there is no menu to go back to.
        if (Phone.canvas != null) {
            canvas.showScreen(canvas.mainMenu);
        }
    }

    @Test
    public void helpShowsItsTextAndGoesBack() {
        Phone.choose(canvas.helpItem);
        assertTrue(Phone.texts().startsWith("Beat the enemies"));
        // -7 is the right soft key, which here leads back to the main menu.
        canvas.keyPressed(-7);
        assertSame(canvas.mainMenu, canvas.currentScreen);
    }

    @Test
    public void aboutShowsTheVersion() {
        Phone.choose(canvas.aboutItem);
        assertTrue(Phone.texts().endsWith("Version: 1.0.0\n"));
    }

    @Test
    public void theSoundSwitchChangesTheFlagAndTheSavedRecord() throws Exception {
        boolean soundOn = canvas.midlet.hasFlag(1);
        Phone.choose(canvas.settingsItem);
        // onShow selects the first item that can be chosen, so select steps the sound switch.
        canvas.keyPressed(-5);
        assertEquals(!soundOn, canvas.midlet.hasFlag(1));
        canvas.keyPressed(-7);
        assertSame(canvas.mainMenu, canvas.currentScreen);
        // The first byte of record 1 in store "s" must already equal the flags, so the switch is
        // saved as soon as it is made.
        RecordStore store = RecordStore.openRecordStore("s", false);
        assertEquals(canvas.midlet.flags, store.getRecord(1)[0]);
        store.closeRecordStore();
    }

    @Test
    public void clearingTheScoresAsksFirst() {
        Phone.clearScores();
        canvas.insertScore(700);
        Phone.choose(canvas.rankingItem);
        ScreenView table = canvas.currentScreen;
        // The right soft key asks first. A second right answers no and keeps the table. Left
        // answers yes and empties it, and left on the empty table leads to the main menu.
        canvas.keyPressed(-7);
        assertEquals("Clear all high scores?\n", Phone.texts());
        canvas.keyPressed(-7);
        assertSame(table, canvas.currentScreen);
        assertEquals("1:  700\n", Phone.texts());
        canvas.keyPressed(-7);
        canvas.keyPressed(-6);
        assertEquals("No scores yet\n", Phone.texts());
        canvas.keyPressed(-6);
        assertSame(canvas.mainMenu, canvas.currentScreen);
    }

    @Test
    public void insertScoreKeepsTheTableInOrder() {
        Phone.clearScores();
        // A score of 0 gets no place (-1). Later returns give the row each score takes: 500 goes
        // above 300, and a second 300 lands at 2, below the first. Once all five rows are full, 50
        // cannot beat the last 50, but 60 replaces it, which gives the table checked below.
        assertEquals(-1, canvas.insertScore(0));
        assertEquals(0, canvas.insertScore(300));
        assertEquals(0, canvas.insertScore(500));
        assertEquals(2, canvas.insertScore(100));
        // a tie ranks below the score already there
        assertEquals(2, canvas.insertScore(300));
        assertEquals(4, canvas.insertScore(50));
        // the table is full: the fifth score must be beaten
        assertEquals(-1, canvas.insertScore(50));
        assertEquals(4, canvas.insertScore(60));
        Phone.choose(canvas.rankingItem);
        assertEquals("1:  500\n2:  300\n3:  300\n4:  100\n5:  60\n", Phone.texts());
    }

    @Test
    public void theStartReadsBackTheSavedFlagsAndScores() {
        Phone.clearScores();
        canvas.insertScore(1234);
        canvas.midlet.setFlag(1, !canvas.midlet.hasFlag(1));
        byte flags = canvas.midlet.flags;
        canvas.saveRecords();
        // Zeroing the flags and running the start again shows that they come back from the saved
        // record.
        canvas.midlet.flags = 0;
        canvas.run();
        assertEquals(flags, canvas.midlet.flags);
        Phone.choose(canvas.rankingItem);
        assertEquals("1:  1234\n", Phone.texts());
    }

    @Test
    public void unscrambleUndoesScramble() {
        // Every key from -128 to 255, every shift 0 to 7 and every byte value: 384 * 8 * 256 =
        // 786432 round trips, each compared as a byte.
        for (int key = -128; key < 256; key++) {
            for (int shift = 0; shift < 8; shift++) {
                for (int value = -128; value < 128; value++) {
                    byte stored = (byte) canvas.scramble(key, shift, value);
                    assertEquals((byte) value, (byte) canvas.unscramble((byte) key, shift, stored));
                }
            }
        }
    }

    @Test
    public void exitDestroysTheMidlet() {
        GMIDlet midlet = canvas.midlet;
        Phone.choose(canvas.exitItem);
        assertNull(MIDletBridge.getMIDletContext(midlet));
        // the next test starts the program again
        Phone.canvas = null;
    }
}
