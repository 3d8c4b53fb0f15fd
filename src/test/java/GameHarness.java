/*
 * Drives the game from outside the emulator. startAtTitle boots MicroEmulator headless with
 * ExampleMIDlet, polls MIDletBridge until a MIDlet other than the one current before appears and
 * its canvas field is set, and then waits for state 1. Tests then call press, hold and waitState,
 * which inject key codes through the display access and poll the canvas's state field. get and set
 * reach private fields by reflection. stop ends the game thread after each test, so that a later
 * start can spot its new MIDlet by comparing it with the old one.
 */
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ExampleMIDlet the way MicroEmulator does (its headless mode, record stores in memory),
 * sends it the phone's key codes and reads the game's fields. The game's classes live in
 * MicroEmulator's class loader, so they are reached by reflection from the running MIDlet.
 */
public class GameHarness {

    /**
     * Negative codes for arrows, fire and soft keys; digits and '#' are sent by tests as their own
     * characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Both stay null until startAtTitle finds the new MIDlet, and stop skips a game whose canvas
     * is still null.
     */
    public MIDlet midlet;
    public Object canvas;

    /** Starts the MIDlet and waits for the title screen (state 1). */
    public static GameHarness startAtTitle() throws Exception {
        GameHarness game = new GameHarness();
        if (System.getProperty("score.server") == null) {
            // no test calls the address written in ScoreCanvas
            System.setProperty("score.server", "127.0.0.1:1");
        }
        // A MIDlet left from an earlier test is remembered, so it is not taken for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--resizableDevice", "176", "208", "ExampleMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        // If 20 s pass without a canvas, the loop ends with canvas null, and the waitState below
        // fails when state() reflects on null.
        while (game.canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            game.midlet = MIDletBridge.getCurrentMIDlet();
            if (game.midlet != before && game.midlet.getClass().getName().equals("ExampleMIDlet")) {
                game.canvas = get(game.midlet, "canvas");
            }
        }
        game.waitState(1, 20000);
        return game;
    }

    /** From the title, opens the main menu and moves the cursor to the given entry. */
    public static GameHarness startAtMenu(int entry) throws Exception {
        GameHarness game = startAtTitle();
        // Each DOWN moves the cursor one entry, so entry 0 needs no press and entry 5 needs five.
        game.press(FIRE);
        game.waitState(2, 5000);
        for (int i = 0; i < entry; i++) {
            game.press(DOWN);
        }
        return game;
    }

    /** Ends the game as its exit entries do, and waits until MicroEmulator has let it go. */
    public static void stop(GameHarness game) throws Exception {
        if (game != null && game.canvas != null) {
            set(game.canvas, "running", Boolean.FALSE);
            ((Thread) get(game.midlet, "thread")).join(5000);
            Thread.sleep(500);
        }
    }

    public static Object get(Object target, String name) throws Exception {
        return find(target, name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        find(target, name).set(target, value);
    }

    private static Field find(Object target, String name) throws Exception {
        // getDeclaredField looks only at the target's exact class, so a field declared in a
        // superclass throws NoSuchFieldException; setAccessible opens private fields.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public int state() throws Exception {
        // state is cast to Integer, so it must be an int field; intField takes any Number and so
        // also reads the short fields such as hp and life.
        return ((Integer) get(canvas, "state")).intValue();
    }

    public int intField(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    public Object level() throws Exception {
        return get(canvas, "level");
    }

    public Object hero() throws Exception {
        return get(level(), "player");
    }

    /** A key held for the given time, then released; then a pause of three frames. */
    public void hold(int keyCode, long millis) throws Exception {
        // The events go to whatever the display currently shows, which may be a screen other than
        // the canvas.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(300);
    }

    /** A press that only one frame sees. */
    public void press(int keyCode) throws Exception {
        hold(keyCode, 30);
    }

    public void waitState(int wanted, long millis) throws Exception {
        waitState(wanted, millis, 0);
    }

    /** Waits for a state, pressing the key (unless 0) every few frames meanwhile. */
    public void waitState(int wanted, long millis, int keyCode) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The deadline is checked only after a mismatch, so a state already reached returns at
        // once even when millis is 0.
        while (state() != wanted) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " instead of " + wanted);
            }
            if (keyCode != 0) {
                // Each press takes about 330 ms, so with a key the state is checked roughly every
                // 380 ms.
                press(keyCode);
            }
            Thread.sleep(50);
        }
    }
}
