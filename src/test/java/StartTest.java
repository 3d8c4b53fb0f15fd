/*
 * Starts the game through GameHarness at its title, checks that it reports state 1, that getting
 * there took at least 5.5 s of logos, and that the canvas's first image is loaded; the harness is
 * stopped after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    GameHarness game;

    @After
    public void stop() throws Exception {
        GameHarness.stop(game);
    }

    @Test
    public void logosPassThenTitleScreen() throws Exception {
        long started = System.currentTimeMillis();
        game = GameHarness.startAtTitle();
        assertEquals(1, game.state());
        // the three logos stay about 2 s each
        long shown = System.currentTimeMillis() - started;
        // 5500 rather than 6000 leaves half a second of slack under three logos of about 2 s each,
        // so timing jitter does not fail the test.
        assertEquals("logos lasted " + shown + " ms", true, shown >= 5500);
        Object[] images = (Object[]) GameHarness.get(game.canvas, "images");
        assertNotNull("title.png", images[0]);
    }
}
