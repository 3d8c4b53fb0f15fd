/*
 * Starts the game. The constructor stores itself and a new MainCanvas in static fields, shows the
 * canvas and runs it on its own thread. The lifecycle calls startApp and pauseApp pass through to
 * the canvas's resume and pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ExampleMIDlet extends MIDlet {

    public static ExampleMIDlet instance;
    public static MainCanvas canvas;
    public Thread thread;
    public Display display;

    public ExampleMIDlet() {
        instance = this;
        display = Display.getDisplay(this);
        canvas = new MainCanvas(this);
        display.setCurrent(canvas);
        thread = new Thread(canvas);
        thread.start();
    }

    public final void startApp() {
        canvas.resume();
    }

    public final void pauseApp() {
        canvas.pause();
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
