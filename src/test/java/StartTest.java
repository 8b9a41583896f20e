/*
 * Starting the phone must leave the main menu active, with exactly seven items in a fixed order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesTheMainMenuWithItsSevenItems() throws Exception {
        MainCanvas canvas = Phone.start();
        assertSame(canvas.mainMenu, ScreenView.active);
        String[] labels = {"New game", "Load", "High scores", "Settings", "Help", "About", "Exit"};
        assertEquals(labels.length, canvas.mainMenu.items.size());
        for (int i = 0; i < labels.length; i++) {
            // Each item's data is its label text.
            assertEquals(labels[i], ((MenuItem) canvas.mainMenu.items.elementAt(i)).data);
        }
    }
}
