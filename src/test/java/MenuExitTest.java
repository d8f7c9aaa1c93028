/*
 * Checks the two main menu items that end the game, each test in its own launch. Both tests choose
 * the item, back out with the right soft key to the menu (2), then choose it again and confirm.
 * After the confirm the MIDlet must be destroyed. The more-games test also routes the emulator
 * through a proxy that records every platformRequest, so it can check that exactly one URL was
 * requested.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The menu jobs that end the game, each in its own launch. */
public class MenuExitTest {
    /** Confirms the main menu item on its confirm screen and waits until the emulator has destroyed the MIDlet. */
    static void confirmAndWaitDestroyed() throws Exception {
        // The MIDlet is fetched before FIRE so that the loop polls the same instance the confirm
        // acts on.
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        GameRunner.key(GameRunner.FIRE);
        // destroyed is a private field of MIDlet and is read by reflection; it is polled every 50
        // ms and the test fails after 100 polls, about 5 s.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        for (int i = 0; !destroyed.getBoolean(game); i++) {
            assertTrue("the MIDlet was not destroyed", i < 100);
            Thread.sleep(50);
        }
    }

    @Test
    public void moreGamesOpensExitUrl() throws Exception {
        GameRunner.launch("src/test/resources/menu-exit.jad");
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        final List<String> requests = new ArrayList<String>();
        // The proxy logs the URL of each platformRequest and passes every call on to the real
        // emulator unchanged.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (p, m, a) -> {
                    if (m.getName().equals("platformRequest")) {
                        requests.add((String) a[0]);
                    }
                    return m.invoke(real, a);
                }));
        try {
            MenuTest.toMenu(GameRunner.RIGHT_SOFT);
            // This launch answered the sound question with the right soft key, so sound is off and
            // no music player exists.
            assertEquals("sound off", false, GameRunner.get("soundOn"));
            assertNull("no music", GameRunner.get("bgmPlayer"));
            MenuTest.choose("mainMenuIds", 26, 63);
            assertEquals("http://127.0.0.1/more-games", GameRunner.get("exitUrl"));
            GameRunner.keyUntil(GameRunner.RIGHT_SOFT, 2, 3000);
            // Backing out clears the stored URL, so the single URL in the request list at the end
            // can only come from the confirm.
            assertNull(GameRunner.get("exitUrl"));
            MenuTest.choose("mainMenuIds", 26, 63);
            confirmAndWaitDestroyed();
            assertEquals(Collections.singletonList("http://127.0.0.1/more-games"), requests);
        } finally {
            // The real emulator is put back even when an assertion fails, so later tests do not
            // run through the proxy.
            MIDletBridge.setMicroEmulator(real);
        }
    }

    @Test
    public void exitDestroysMidlet() throws Exception {
        GameRunner.launch();
        MenuTest.toMenu(GameRunner.LEFT_SOFT);
        MenuTest.choose("mainMenuIds", 35, 48);
        GameRunner.keyUntil(GameRunner.RIGHT_SOFT, 2, 3000);
        MenuTest.choose("mainMenuIds", 35, 48);
        confirmAndWaitDestroyed();
        // The engine's screen field still reads 11 after the MIDlet is gone.
        assertEquals(11, GameRunner.screen());
    }
}
