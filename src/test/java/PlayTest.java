/*
 * Plays the first stage through GameHarness and checks movement, shooting, enemies, pickups, pause
 * and death by reading and writing the level's and the hero's fields. startStage goes from menu
 * entry 0 through the story pages (state 15) and stage select (state 3) into play (state 10), and
 * the other test classes reuse it. Objects handed to the running level, such as shots and pickups,
 * are built through the canvas's class loader so that the game's casts of them succeed. The last
 * two tests construct Hero and Walker directly and need no running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class PlayTest {

    GameHarness game;

    @After
    public void stop() throws Exception {
        GameHarness.stop(game);
    }

    /** New game: through the chapter story and stage select into the first stage. */
    public static GameHarness startStage() throws Exception {
        GameHarness game = GameHarness.startAtMenu(0);
        // The story opens on page 1 of 2, so two FIREs turn the page and then leave it, and a
        // third picks the one hero; loading may take up to 10 s.
        game.press(GameHarness.FIRE);
        game.waitState(15, 3000);
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        game.waitState(3, 3000);
        game.press(GameHarness.FIRE);
        game.waitState(10, 10000);
        return game;
    }

    /**
     * Goes through intField, so short fields such as hp read the same as int ones.
     */
    int hero(String field) throws Exception {
        return game.intField(game.hero(), field);
    }

    Vector list(String name) throws Exception {
        return (Vector) GameHarness.get(game.level(), name);
    }

    /** A shot made in the game's class loader. */
    Object shot(int x, int y, int kind, int direction) throws Exception {
        // The class comes from MicroEmulator's loader, not the test path's Walker that the last
        // test uses; an instance of the latter would fail the game's casts.
        Class walker = game.canvas.getClass().getClassLoader().loadClass("Walker");
        return walker.getConstructor(int.class, int.class, int.class, int.class).newInstance(x, y, kind, direction);
    }

    /** The walking enemy of the stage. */
    Object walker() throws Exception {
        // Returns the first enemy of type 1, or null when there is none, after which the caller's
        // intField fails.
        Vector enemies = list("enemies");
        for (int i = 0; i < enemies.size(); i++) {
            if (game.intField(enemies.elementAt(i), "type") == 1) {
                return enemies.elementAt(i);
            }
        }
        return null;
    }

    @Test
    public void storyThenStageSelectThenLoading() throws Exception {
        game = GameHarness.startAtMenu(0);
        game.press(GameHarness.FIRE);
        game.waitState(15, 3000);
        // Story pages count from 1, and DOWN turns to page 2.
        assertEquals(1, game.intField(game.canvas, "pageIndex"));
        game.press(GameHarness.DOWN);
        assertEquals(2, game.intField(game.canvas, "pageIndex"));
        game.press(GameHarness.FIRE);
        game.waitState(3, 3000);
        Object[] heroes = (Object[]) GameHarness.get(game.canvas, "sprites");
        assertNotNull(heroes[0]);
        // Only one hero slot is open in the first chapter, so RIGHT leaves slotCursor at 0.
        game.press(GameHarness.RIGHT);
        assertEquals("one hero in the first chapter", 0, game.intField(game.canvas, "slotCursor"));
        game.press(GameHarness.FIRE);
        game.waitState(9, 3000);
        game.waitState(10, 10000);
        // The hero starts at x 16 and y 16 + 16 × 16 = 272, with 1000 hp.
        assertEquals(16, hero("x"));
        assertEquals(16 + 16 * 16, hero("y"));
        assertEquals(1000, hero("hp"));
    }

    @Test
    public void arrowsTurnWalkStopAtWallsAndScroll() throws Exception {
        game = startStage();
        // dir is -1 before any move; the first RIGHT only sets it to 2 and leaves x at 16.
        assertEquals(-1, hero("dir"));
        game.press(GameHarness.RIGHT);
        assertEquals("the first press only turns", 2, hero("dir"));
        assertEquals(16, hero("x"));
        // 2.5 s of DOWN carries the hero past y 272, and another 0.5 s leaves y unchanged, which
        // shows the wall stops it.
        game.hold(GameHarness.DOWN, 2500);
        int bottom = hero("y");
        assertTrue(bottom > 272);
        game.hold(GameHarness.DOWN, 500);
        assertEquals("the bottom wall stops the hero", bottom, hero("y"));
        game.hold(GameHarness.RIGHT, 3000);
        // After 3 s of RIGHT, x is past 150 and the layer's offsetX is above 0, so the view has
        // scrolled.
        assertTrue(hero("x") > 150);
        Object layer = GameHarness.get(game.level(), "spriteLayer");
        assertTrue("the view follows", game.intField(layer, "offsetX") > 0);
        // near the bottom of a map taller than wide, a shot still flies
        game.hold(GameHarness.FIRE, 150);
        assertEquals(1, list("playerBullets").size());
    }

    @Test
    public void chargeShootAndPickTheNextSlot() throws Exception {
        game = startStage();
        int[] slots = (int[]) GameHarness.get(game.hero(), "slots");
        // Slot 1 gets 5 shots by writing the hero's array directly; key '1' then selects it.
        slots[1] = 5;
        game.press('1');
        assertEquals(1, hero("selectedSlot"));
        game.press(GameHarness.RIGHT);
        // power is cleared so that the charge measured below starts from 0; the raw keyPressed
        // holds FIRE down with no release.
        GameHarness.set(game.hero(), "power", Integer.valueOf(0));
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameHarness.FIRE);
        Thread.sleep(1000);
        assertTrue("holding fire charges", hero("power") >= 30);
        // Holding 0 ms releases FIRE at once; the release fires one slot 1 shot, taking 5 to 4,
        // and resets power to 0.
        game.hold(GameHarness.FIRE, 0);
        assertEquals(0, hero("power"));
        assertEquals("one shot of slot 1", 4, slots[1]);
        assertTrue(list("playerBullets").size() >= 1);
        // With one shot left, the next shot empties slot 1 and the selection moves back to slot 0.
        slots[1] = 1;
        game.hold(GameHarness.FIRE, 150);
        assertEquals(0, slots[1]);
        assertEquals("an emptied slot moves the selection on", 0, hero("selectedSlot"));
    }

    @Test
    public void keyThreeCyclesTheHud() throws Exception {
        game = startStage();
        // Starting from 0, key '3' steps displayMode to 1, then 2, then back to 0.
        int[] modes = {1, 2, 0};
        for (int i = 0; i < 3; i++) {
            game.press('3');
            assertEquals(modes[i], game.intField(game.level(), "displayMode"));
        }
    }

    @Test
    public void enemiesWalkTurnAtWallsSpotTheHeroShootAndAreShot() throws Exception {
        game = startStage();
        Object walker = walker();
        int y = game.intField(walker, "y");
        Thread.sleep(500);
        // The walker starts with y growing and direction -1; within 5 s direction must turn to 1.
        assertTrue("the walker walks", game.intField(walker, "y") > y);
        long end = System.currentTimeMillis() + 5000;
        while (game.intField(walker, "direction") == -1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("it turns at the wall", 1, game.intField(walker, "direction"));
        // the hero steps into its sight, in its row
        GameHarness.set(game.hero(), "x", Integer.valueOf(game.intField(walker, "x") - 64));
        GameHarness.set(game.hero(), "y", Integer.valueOf(game.intField(walker, "y")));
        end = System.currentTimeMillis() + 8000;
        while (hero("hp") == 1000 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Standing 64 pixels to its left in its row makes the walker take direction -2 and fire
        // bullets that drop hp below 1000 within 8 s.
        assertEquals("it faces the hero", -2, game.intField(walker, "direction"));
        assertTrue("enemy bullets hurt", hero("hp") < 1000);
        // The hero is left of the walker, so RIGHT faces it; up to ten shots about 950 ms apart,
        // ending at the first loss of life.
        game.press(GameHarness.RIGHT);
        int life = game.intField(walker, "life");
        for (int i = 0; i < 10 && game.intField(walker, "life") >= life; i++) {
            game.hold(GameHarness.FIRE, 150);
            Thread.sleep(500);
        }
        assertTrue("bullets take life", game.intField(walker, "life") < life);
    }

    @Test
    public void killsScoreAndPickupsAreCollected() throws Exception {
        game = startStage();
        Vector enemies = list("enemies");
        // The last enemy in the list is the one killed here.
        Object standing = enemies.elementAt(enemies.size() - 1);
        // Field.set refuses an Integer for a short field, so Short values are used wherever a
        // short field is written.
        GameHarness.set(standing, "life", Short.valueOf((short) -1));
        Thread.sleep(500);
        assertFalse(enemies.contains(standing));
        // The level must drop the dead enemy within 500 ms and add 100 to the score.
        assertEquals("scoreValues[2]", 100, game.intField(game.canvas, "score"));

        Class pickup = game.canvas.getClass().getClassLoader().loadClass("Pickup");
        Vector pickups = list("powerUps");
        pickups.removeAllElements(); // the kill may have dropped one
        // Kind 3 is placed at the hero's start, 16, 272, so it is collected within 300 ms and sets
        // slot 3 to 20.
        pickups.addElement(pickup.getConstructor(int.class, int.class, int.class).newInstance(3, 16, 272));
        Thread.sleep(300);
        assertEquals(0, pickups.size());
        assertEquals("Pickup.delays[3]", 20, ((int[]) GameHarness.get(game.hero(), "slots"))[3]);
        GameHarness.set(game.hero(), "hp", Short.valueOf((short) 500));
        // Kind 7 must raise hp from 500 by at least 50.
        pickups.addElement(pickup.getConstructor(int.class, int.class, int.class).newInstance(7, 16, 272));
        Thread.sleep(300);
        assertTrue("healing", hero("hp") >= 550);
    }

    @Test
    public void pauseResumesAndGoesBackToTheMenu() throws Exception {
        game = startStage();
        // SOFT_LEFT and '#' both pause into state 11; FIRE on the first pause entry resumes, while
        // DOWN and FIRE go to the menu and clear the level to null.
        game.press(GameHarness.SOFT_LEFT);
        game.waitState(11, 2000);
        game.press(GameHarness.FIRE);
        game.waitState(10, 2000);
        game.press('#');
        game.waitState(11, 2000);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.waitState(2, 2000);
        assertNull(game.level());
    }

    @Test
    public void pauseExitEndsTheGame() throws Exception {
        game = startStage();
        game.press('#');
        game.waitState(11, 2000);
        // UP from the first pause entry reaches the exit, which ends the game thread within 3 s.
        game.press(GameHarness.UP);
        game.press(GameHarness.FIRE);
        Thread thread = (Thread) GameHarness.get(game.midlet, "thread");
        thread.join(3000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void deathWaitsThreeSecondsThenMenuAndScoreScreen() throws Exception {
        game = startStage();
        // hp 0 leads to state 13 within 2 s; 1.5 s later animFrame is 16, and FIRE is ignored
        // until 3 s have passed.
        GameHarness.set(game.hero(), "hp", Short.valueOf((short) 0));
        game.waitState(13, 2000);
        Thread.sleep(1500);
        assertEquals("the death animation", 16, hero("animFrame"));
        game.press(GameHarness.FIRE);
        assertEquals("not before 3 s", 13, game.state());
        // About 3.3 s after death frame is 5, FIRE returns to state 2 and the display shows
        // ScoreCanvas.
        Thread.sleep(1800);
        assertEquals(5, hero("frame"));
        game.press(GameHarness.FIRE);
        game.waitState(2, 2000);
        Thread.sleep(300);
        assertEquals("ScoreCanvas", org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent().getClass().getName());
    }

    @Test
    public void aTypeTwoHeroTurnsOnlySomeBullets() throws Exception {
        game = startStage();
        GameHarness.set(game.hero(), "type", Short.valueOf((short) 2));
        GameHarness.set(game.hero(), "hp", Short.valueOf((short) 2000));
        // a bullet that stands on the hero (speed 0) until it hurts
        list("enemyBullets").addElement(shot(hero("x"), hero("y") - 5, 1, -1));
        long end = System.currentTimeMillis() + 3000;
        while (hero("hp") == 2000 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("four bullets in five hurt", hero("hp") < 2000);
    }

    @Test
    public void aSplitShotIsDoneWithOnceItSplits() throws Throwable {
        game = startStage();
        game.press('#');
        game.waitState(11, 2000); // paused: the stage waits for the frame drawn below
        // the walker stands on the cell that splits kind 4 shots (bit 2, row 21, column 3)
        Object walker = walker();
        // Held still at 56, 350, the walker sits 10 pixels below the kind 4 shot placed at 56,
        // 340.
        GameHarness.set(walker, "canMove", Boolean.FALSE);
        GameHarness.set(walker, "x", Integer.valueOf(56));
        GameHarness.set(walker, "y", Integer.valueOf(350));
        Vector shots = list("playerBullets");
        shots.addElement(shot(56, 340, 4, -1));
        // publicLookup only finds public members, so render must be public; one call on a 176 ×
        // 208 image, the device's size, runs a single frame while the stage is paused.
        MethodHandles.publicLookup().findVirtual(game.level().getClass(), "render", MethodType.methodType(void.class, Graphics.class))
                .invoke(game.level(), Image.createImage(176, 208).getGraphics());
        assertEquals("four pieces", 4, shots.size());
        assertEquals("the first piece flies on", 0, game.intField(shots.elementAt(0), "phase"));
    }

    @Test
    public void aHitHeroStandsAgainAfterTheHitAnimation() {
        // Built in the test's own class loader with no running game; state 3 must return to 0
        // after two updateState calls.
        Hero hero = new Hero((short) 0, 16, 16);
        hero.state = 3;
        hero.updateState();
        hero.updateState();
        assertEquals(0, hero.state);
    }

    /**
     * The timeout turns a call that never returns into a failure.
     */
    @Test(timeout = 10000)
    public void aBouncingShotTakesTheOneOpenWay() {
        for (int i = 0; i < 20; i++) {
            // heading down, with left and right blocked and the way back barred
            assertEquals(-1, new Walker(16, 16, 0, -1).chooseDirection(true, true, false, false));
        }
        new Walker(16, 16, 0, -1).chooseDirection(true, true, true, true); // no way at all: any
    }
}
