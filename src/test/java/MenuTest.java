/*
 * Tests the main menu and its screens by driving the running game through GameHarness. Each test
 * starts at a menu entry, presses keys and reads the canvas's cursor, page and state fields, and
 * the @After hook stops the game so that the next test starts a fresh MIDlet. The last test builds
 * a TextPage itself and checks where its lines start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;

public class MenuTest {

    GameHarness game;

    @After
    public void stop() throws Exception {
        GameHarness.stop(game);
    }

    /**
     * Reads any int-like field of the canvas; pageCount instead reads the dialog object that the
     * canvas currently shows.
     */
    int cursor(String name) throws Exception {
        return game.intField(game.canvas, name);
    }

    int page() throws Exception {
        return cursor("pageIndex");
    }

    int pageCount() throws Exception {
        return game.intField(GameHarness.get(game.canvas, "dialog"), "pageCount");
    }

    @Test
    public void mainMenuCursorWrapsOverSixEntries() throws Exception {
        game = GameHarness.startAtMenu(0);
        assertEquals(0, cursor("mainCursor"));
        game.press(GameHarness.UP);
        assertEquals(5, cursor("mainCursor"));
        game.press(GameHarness.DOWN);
        assertEquals(0, cursor("mainCursor"));
        game.press(GameHarness.DOWN);
        assertEquals(1, cursor("mainCursor"));
    }

    @Test
    public void bubbleGumPagesTurnBackAndReturn() throws Exception {
        // Entry 3 with SOFT_LEFT opens state 24, whose pages count from 1: UP on page 1 and FIRE
        // on page 2 of 2 both leave the page as it is.
        game = GameHarness.startAtMenu(3);
        game.press(GameHarness.SOFT_LEFT);
        game.waitState(24, 3000);
        assertEquals(1, page());
        assertEquals(2, pageCount());
        game.press(GameHarness.UP);
        assertEquals("not before page 1", 1, page());
        game.press(GameHarness.DOWN);
        assertEquals(2, page());
        game.press(GameHarness.FIRE);
        assertEquals("not past the last page", 2, page());
        game.press(GameHarness.UP);
        assertEquals(1, page());
        game.press(GameHarness.SOFT_RIGHT);
        game.waitState(2, 3000);
    }

    @Test
    public void helpMenuOpensItsFourScreens() throws Exception {
        game = GameHarness.startAtMenu(2);
        game.press(GameHarness.FIRE);
        game.waitState(4, 3000);
        // States 20 to 23 are the four help screens in menu order. Each return to state 4 leaves
        // the cursor at 0, as the assertion checks, so entry k needs k DOWN presses.
        int[] screens = {20, 21, 22, 23};
        for (int entry = 0; entry < 4; entry++) {
            for (int i = 0; i < entry; i++) {
                game.press(GameHarness.DOWN);
            }
            assertEquals(entry, cursor("optionCursor"));
            game.press(GameHarness.FIRE);
            game.waitState(screens[entry], 3000);
            assertTrue("text of screen " + screens[entry], pageCount() >= 1);
            // Only the credits screen scrolls by itself: its scrollPos must grow within half a
            // second.
            if (screens[entry] == 23) {
                Object credits = GameHarness.get(game.canvas, "dialog");
                int before = game.intField(credits, "scrollPos");
                Thread.sleep(500);
                assertTrue("the credits scroll", game.intField(credits, "scrollPos") > before);
            }
            game.press(GameHarness.SOFT_RIGHT);
            if (screens[entry] == 21) {
                // 操作说明 goes back to the main menu
                game.waitState(2, 3000);
                // From menu entry 0, two DOWN presses and FIRE reopen state 4, as startAtMenu(2)
                // did.
                game.press(GameHarness.DOWN);
                game.press(GameHarness.DOWN);
                game.press(GameHarness.FIRE);
            }
            game.waitState(4, 3000);
        }
    }

    @Test
    public void continueWithoutSaveStaysInMenu() throws Exception {
        game = GameHarness.startAtMenu(1);
        // Record stores are in memory, so no saved game exists, and half a second after FIRE the
        // state is still 2.
        game.press(GameHarness.FIRE);
        Thread.sleep(500);
        assertEquals(2, game.state());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        game = GameHarness.startAtMenu(5);
        // FIRE on the last entry must end the game thread within 3 s and clear running.
        game.press(GameHarness.FIRE);
        Thread thread = (Thread) GameHarness.get(game.midlet, "thread");
        thread.join(3000);
        assertFalse(thread.isAlive());
        assertFalse(((Boolean) GameHarness.get(game.canvas, "running")).booleanValue());
    }

    @Test
    public void wordWrapStartsEachLineAfterABreakEmpty() throws Exception {
        // The running emulator supplies the Font used below.
        game = GameHarness.startAtTitle();
        Font font = Font.getDefaultFont();
        TextPage page = new TextPage(font.getHeight(), 1);
        // The Java literal holds a backslash followed by n, not a newline character, so the wrap
        // must treat that two-character pair as the break.
        char[] text = "aaaaaaa\\nbb cc".toCharArray();
        GameHarness.set(page, "text", text);
        GameHarness.set(page, "textLength", Integer.valueOf(text.length));
        // wide enough for "bb cc" on a line of its own
        page.layout(font, 0, font.stringWidth("bb cc") + 2, 1000);
        // Two line starts: "aaaaaaa" ends at the break, and "bb cc" fits because the width is its
        // own width plus 2.
        assertEquals("aaaaaaa, then bb cc", 2, ((int[]) GameHarness.get(page, "lineStarts")).length);
    }
}
