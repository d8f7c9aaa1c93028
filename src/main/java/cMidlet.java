/*
 * Creates the game engine on the first start, makes it the current display and runs it on its own
 * thread; later starts only show it again and resume it. Pausing and destroying both call
 * GameEngine.pause, and destroyed lets notifyDestroyed run only once.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the one engine, shows it and runs its loop.
 */
public class cMidlet extends MIDlet {
    static cMidlet instance;
    private GameEngine engine;
    private boolean destroyed;

    public cMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (engine == null) {
            engine = new GameEngine(this);
            Display.getDisplay(this).setCurrent(engine);
            new Thread(engine).start();
        } else {
            Display.getDisplay(this).setCurrent(engine);
            engine.resume();
        }
    }

    protected void pauseApp() {
        GameEngine.pause();
    }

    protected void destroyApp(boolean unconditional) {
        if (!destroyed) {
            destroyed = true;
            GameEngine.pause();
            notifyDestroyed();
        }
    }
}
