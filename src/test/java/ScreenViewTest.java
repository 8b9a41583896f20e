/*
 * These tests check ScreenView on its own, using screens built by hand and shown through the
 * canvas that Phone.start returns. They cover how moving the selection skips entries that can't be
 * chosen, how a link item and the back link switch screens, and how a value item steps through its
 * values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScreenViewTest {

    private MainCanvas canvas;

    @Before
    public void start() throws Exception {
        canvas = Phone.start();
    }

    /**
     * Showing the main menu again keeps a test's screen from staying active in the next test.
     */
    @After
    public void backToTheMainMenu() {
        canvas.showScreen(canvas.mainMenu);
    }

    @Test
    public void movingSkipsItemsThatCannotBeChosen() {
        ScreenView screen = new ScreenView(170, 140);
        screen.addText(1, "title");
        screen.addItem(new MenuItem(0, "first"));
        screen.addText(2, "a text between");
        screen.addItem(new MenuItem(0, "second"));
        screen.addItem(new MenuItem(7, new byte[]{0, 70, 10}));
        screen.layout();
        canvas.showScreen(screen);
        // Index 0 is the title text, so the first choosable entry, index 1, starts selected.
        assertEquals(1, screen.selectedIndex);
        // Down (-2) from 1 skips the text at index 2 and lands on 3; a second press stays on 3, so
        // the type 7 item at 4 can't be chosen either.
        screen.onEvent(-2);
        assertEquals(3, screen.selectedIndex);
        screen.onEvent(-2);
        assertEquals(3, screen.selectedIndex);
        screen.onEvent(-1);
        assertEquals(1, screen.selectedIndex);
    }

    @Test
    public void aLinkShowsItsTargetAndTheBackLinkTheParent() {
        ScreenView first = new ScreenView(170, 140);
        first.layout();
        ScreenView second = new ScreenView(170, 140);
        second.rightItem = ScreenView.backLink;
        second.layout();
        // A type 5 item carries a label and its target screen; -6 follows the left item and -7 the
        // right item.
        first.leftItem = new MenuItem(5, new Object[]{"next", second});
        canvas.showScreen(first);
        first.onEvent(-6);
        assertSame(second, canvas.currentScreen);
        second.onEvent(-7);
        assertSame(first, canvas.currentScreen);
    }

    @Test
    public void choosingAValueItemStepsItsValue() {
        ScreenView screen = new ScreenView(170, 140);
        MenuItem toggle = new MenuItem(0, new String[]{"on", "off"});
        screen.addItem(toggle);
        screen.layout();
        canvas.showScreen(screen);
        // Each select (-5) steps the value, 0 to 1 and then back to 0 after the last of the two
        // labels.
        screen.onEvent(-5);
        assertEquals(1, toggle.getValue());
        screen.onEvent(-5);
        assertEquals(0, toggle.getValue());
    }
}
