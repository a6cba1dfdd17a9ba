/*
 * Entry point that creates a single GameCanvas on the first startApp, shows it and starts its
 * frame thread; later startApp calls return at once, and the static instance lets the canvas end
 * the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Gamelet extends MIDlet {
    public static Gamelet instance;
    public GameCanvas screen;

    public final void startApp() {
        if (screen != null) {
            return;
        }
        instance = this;
        screen = new GameCanvas();
        Display.getDisplay(this).setCurrent(screen);
        new Thread(screen).start();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        instance = null;
    }
}
