/*
 * Plays through stages with GameHarness, using kill to set an enemy's life below zero rather than
 * shooting it. clearStage runs one stage's script: the first kill of a walking enemy must add a
 * door to the enemy list, a stage number that is a multiple of 5 also passes the boss states 17
 * and 12, and killing a door leads through the stage-clear dialog 14 to state 16. pageThrough
 * presses FIRE through a dialog and counts the changes of the canvas's flip flag. The tests chain
 * these to finish a chapter, to sample item drops and to resume from a save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StageTest {

    GameHarness game;

    @After
    public void stop() throws Exception {
        GameHarness.stop(game);
    }

    /** Kills the first enemy that the test picks, as a run of hits would. */
    void kill(String flag, boolean wanted) throws Exception {
        Vector enemies = (Vector) GameHarness.get(game.level(), "enemies");
        for (int i = 0; i < enemies.size(); i++) {
            Object enemy = enemies.elementAt(i);
            // Picks the first enemy whose boolean flag equals wanted, skipping type 2, and fails
            // when none matches.
            if (((Boolean) GameHarness.get(enemy, flag)).booleanValue() == wanted && game.intField(enemy, "type") != 2) {
                GameHarness.set(enemy, "life", Short.valueOf((short) -1));
                return;
            }
        }
        throw new AssertionError("no enemy to kill");
    }

    boolean hasDoor() throws Exception {
        Vector enemies = (Vector) GameHarness.get(game.level(), "enemies");
        for (int i = 0; i < enemies.size(); i++) {
            if (((Boolean) GameHarness.get(enemies.elementAt(i), "isDoor")).booleanValue()) {
                return true;
            }
        }
        return false;
    }

    /** Presses fire until the screen leaves the given state; the flips of the speaker marker seen. */
    int pageThrough(int state) throws Exception {
        int flips = 0;
        boolean flip = ((Boolean) GameHarness.get(game.canvas, "flip")).booleanValue();
        // At most 60 presses, so a dialog that never leaves its state ends the loop instead of
        // hanging; the flips seen are returned either way.
        for (int i = 0; i < 60 && game.state() == state; i++) {
            game.press(GameHarness.FIRE);
            boolean now = ((Boolean) GameHarness.get(game.canvas, "flip")).booleanValue();
            if (now != flip) {
                flips++;
                flip = now;
            }
        }
        return flips;
    }

    /** Kills the walker, sees the boss encounter on a chapter's first stage, then opens a door. */
    void clearStage() throws Exception {
        int stage = game.intField(game.canvas, "stage");
        assertFalse(hasDoor());
        kill("canMove", true);
        Thread.sleep(500);
        assertTrue("the first walking kill raises the doors", hasDoor());
        // Stages count from 0, so stage 0 meets the boss and stages 1 to 4 do not; FIRE is pressed
        // while waiting for state 12 to pass earlier text.
        if (stage % 5 == 0) {
            game.waitState(17, 2000);
            game.waitState(12, 5000, GameHarness.FIRE);
            assertTrue("the boss dialog changes speaker", pageThrough(12) >= 2);
            assertEquals(10, game.state());
        }
        kill("isDoor", true);
        game.waitState(14, 2000);
        assertTrue("the stage-clear dialog changes speaker", pageThrough(14) >= 1);
        assertEquals(16, game.state());
    }

    @Test
    public void chapterOfFiveStagesEndsWithInterludeAndOneMoreHero() throws Exception {
        game = PlayTest.startStage();
        // Each stage starts the hero at y 16 + row × 16, for example 272 for row 16.
        int[] rows = (int[]) GameHarness.get(game.canvas, "stageRows");
        for (int stage = 0; stage < 5; stage++) {
            game.waitState(10, 15000);
            assertEquals(stage, game.intField(game.canvas, "stage"));
            Object sheet = GameHarness.get(GameHarness.get(game.level(), "spriteLayer"), "sprite");
            // A flagLayer of 2 on the layer's sprite is taken as the sign that the map has loaded.
            assertTrue("the map is loaded", game.intField(sheet, "flagLayer") == 2);
            assertEquals(16 + rows[stage] * 16, game.intField(game.hero(), "y"));
            clearStage();
        }
        // After the fifth stage comes the interlude in state 18; once it is paged through,
        // ScoreCanvas is shown while the canvas is already in state 3 with chapter 1.
        game.waitState(18, 10000);
        pageThrough(18);
        Thread.sleep(300);
        Object scores = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        assertEquals("the score upload screen", "ScoreCanvas", scores.getClass().getName());
        assertEquals(3, game.state());
        assertEquals(1, game.intField(game.canvas, "chapter"));
        for (int screen = 0; screen < 2; screen++) { // 取消 twice: name entry, then the table
            game.press(GameHarness.LEFT);
            game.press(GameHarness.FIRE);
        }
        Thread.sleep(300);
        assertEquals("MainCanvas", MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent().getClass().getName());
        // A second hero slot is now filled, and slotCursor wraps over the two slots: RIGHT gives 1
        // and then 0, and LEFT from 0 gives 1.
        assertNotNull(((Object[]) GameHarness.get(game.canvas, "sprites"))[1]);
        game.press(GameHarness.RIGHT);
        assertEquals("two heroes in the second chapter", 1, game.intField(game.canvas, "slotCursor"));
        game.press(GameHarness.RIGHT);
        assertEquals(0, game.intField(game.canvas, "slotCursor"));
        game.press(GameHarness.LEFT);
        assertEquals(1, game.intField(game.canvas, "slotCursor"));
    }

    @Test
    public void laterStageDropsItsOwnPhaseItems() throws Throwable {
        game = PlayTest.startStage();
        clearStage();
        game.waitState(10, 15000);
        assertEquals(1, game.intField(game.canvas, "stage"));
        // a method handle: plain reflection, past 15 calls, is refused by MicroEmulator's class loader
        MethodHandle randomDrop = MethodHandles.publicLookup().findVirtual(game.level().getClass(), "randomDrop", MethodType.methodType(int.class));
        boolean[] seen = new boolean[8];
        // 2000 draws make each allowed item show up; seen has eight entries, so a result outside 0
        // to 7 throws.
        for (int i = 0; i < 2000; i++) {
            seen[(int) randomDrop.invoke(game.level())] = true;
        }
        // phase 1 drops items 3, 4 and healing (7); items 1, 2, 5 and 6 are other phases'
        assertTrue(seen[3] && seen[4] && seen[7]);
        assertFalse(seen[1] || seen[2] || seen[5] || seen[6]);
    }

    @Test
    public void continueResumesTheSavedStageAndScore() throws Exception {
        game = PlayTest.startStage();
        clearStage();
        game.waitState(10, 15000);
        int score = game.intField(game.canvas, "score");
        // The two kills of the first stage already gave points.
        assertTrue(score > 0);
        game.press('#');
        game.waitState(11, 2000);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.waitState(2, 2000);
        // Quitting to the menu clears the score, and DOWN with FIRE on entry 1 must bring back
        // stage 1 and the score saved before.
        assertEquals(0, game.intField(game.canvas, "score"));
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE); // 继续游戏
        game.waitState(10, 10000);
        assertEquals(1, game.intField(game.canvas, "stage"));
        assertEquals(score, game.intField(game.canvas, "score"));
    }
}
