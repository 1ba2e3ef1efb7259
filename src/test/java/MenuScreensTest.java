/*
 * Tests of menu navigation that use the real menu table. Setup clears the keys, builds the menus
 * and resets to row 0 on the main menu (screen 16). Each test then opens items and checks the
 * screen, the current row, the active index and the history stack.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The menu table (GameState.itemDefinitions) drives MenuScreens' navigation and history. */
public class MenuScreensTest {

    @Before
    public void mainMenu() {
        GameState.keyState = new byte[20];
        GameState.initMenus();
        GameState.screenId = 16;
        MenuScreens.resetMenuTo(0);
    }

    @Test
    public void choosingAnItemOpensItsRowsScreenAndBackReturns() {
        // Slot 12, the down key's slot, only moves the highlight, so processKeyState returns
        // false; slot 15, fire, then returns true.
        GameState.keyState[12] = -1;
        assertFalse(MenuScreens.processKeyState(0, 8, 11, 12, true, true, false));
        GameState.keyState[12] = 0;
        GameState.keyState[15] = -1;
        assertTrue(MenuScreens.processKeyState(0, 8, 11, 12, true, true, false));
        MenuScreens.openMenuItem(GameState.selectedRows[0]);
        // Item 1 of row 0 names row 14, whose column 0 is screen 60.
        assertEquals(60, GameState.screenId);
        assertEquals(14, GameState.currentMenu);
        assertEquals(1, GameState.activeIndex);
        assertEquals(0, GameState.menuStack[0]);
        // Going back pops menuStack, which restores row 0, item 0 and screen 16.
        MenuScreens.goBack();
        assertEquals(16, GameState.screenId);
        assertEquals(0, GameState.currentMenu);
        assertEquals(0, GameState.activeIndex);
    }

    @Test
    public void itemWithoutChildGoesBack() {
        MenuScreens.resetMenuTo(17);
        MenuScreens.openMenuItem(0);
        assertEquals(30, GameState.screenId);
        // The screen opened from row 17 has no child row, so its item 0 returns to screen 29 on
        // row 17.
        MenuScreens.openMenuItem(0);
        assertEquals(29, GameState.screenId);
        assertEquals(17, GameState.currentMenu);
        assertEquals(0, GameState.activeIndex);
    }
}
