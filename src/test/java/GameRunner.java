/*
 * Test helper that launches the game MIDlet in a headless MicroEmulator and waits for a fresh
 * instance. It keeps the GameEngine class from the MIDlet's own class loader and reads or sets the
 * game's static fields and calls its static methods through reflection. It also presses keys
 * through the emulator's display with fixed sleeps. waitScreen and keyUntil poll the screenState
 * field against a deadline and throw AssertionError on timeout.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the game headless in MicroEmulator, through its MIDlet class loader as the emulator does,
 * presses keys as a player would and reads the engine's state.
 */
final class GameRunner {
    /**
     * Negative key codes, passed straight to DisplayAccess.keyPressed.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Loaded through the MIDlet's class loader, so the statics read here are the running game's,
     * not a second copy.
     */
    private static Class<?> engine;

    /** Launches cMidlet with a file record store under target/, kept across launches in one JVM. */
    static void launch() throws Exception {
        launch("brawler.jad");
    }

    /** The same, with the MIDlet properties taken from another jad file. */
    static void launch(String jad) throws Exception {
        // Headless AWT and a user.home under target/ keep the emulator's file record store there.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", new java.io.File("target/home").getAbsolutePath());
        // Remembered so the loop waits for the new instance rather than one from an earlier launch
        // in the same JVM.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "cMidlet", "--propertiesjad", jad});
        // 20 second deadline, polled every 50 ms.
        long end = System.currentTimeMillis() + 20000;
        MIDlet m;
        while ((m = MIDletBridge.getCurrentMIDlet()) == null || m == before || !m.getClass().getName().equals("cMidlet")) {
            check(System.currentTimeMillis() < end, "the MIDlet did not start");
            Thread.sleep(50);
        }
        engine = m.getClass().getClassLoader().loadClass("GameEngine");
    }

    /** The game's own class of that name, as the emulator loaded it. */
    static Class<?> gameClass(String name) throws Exception {
        return engine.getClassLoader().loadClass(name);
    }

    static Object get(String name) throws Exception {
        // Only static fields work, since the target object is null.
        return field(engine, name).get(null);
    }

    static int getInt(String name) throws Exception {
        // Reflection boxes primitives, so int, short and byte fields all come back as a Number.
        return ((Number) get(name)).intValue();
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        field(c, name).set(null, value);
    }

    static Object call(String className, String method, Class<?>[] types, Object... args) throws Exception {
        // Static methods only; they must be declared in that class with exactly these parameter
        // types.
        Method m = gameClass(className).getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField finds only fields declared on the class itself, and setAccessible opens
        // private ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int screen() throws Exception {
        return getInt("screenState");
    }

    /** Presses and releases a key, long enough for the game's frame loop to see it. */
    static void key(int code) throws Exception {
        // Each press lasts 150 ms and is followed by another 150 ms, so the frame loop sees both
        // edges.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(150);
        display.keyReleased(code);
        Thread.sleep(150);
    }

    /** Holds a key down for the given time. */
    static void hold(int code, long ms) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(ms);
        display.keyReleased(code);
        Thread.sleep(150);
    }

    /** Waits until the game shows the screen, or fails after the timeout. */
    static void waitScreen(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Polls every 30 ms.
        while (screen() != state) {
            check(System.currentTimeMillis() < end, "screen " + state + " not reached; still on " + screen());
            Thread.sleep(30);
        }
    }

    /** Presses the key until the game shows the screen. */
    static void keyUntil(int code, int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The screen is checked before each press, so nothing is pressed if it is already reached.
        // Each press takes about 300 ms, so 3000 ms allows around ten presses.
        while (screen() != state) {
            check(System.currentTimeMillis() < end, "screen " + state + " not reached; still on " + screen());
            key(code);
        }
    }

    private static void check(boolean ok, String message) {
        // AssertionError makes JUnit report a failure.
        if (!ok) {
            throw new AssertionError(message);
        }
    }
}
