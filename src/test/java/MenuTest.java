/*
 * Runs the menu jobs against one launch shared by the whole class. start() reaches the main menu
 * once with sound on, and the tests then run in name order, each ending on the screen the next one
 * expects. The helpers choose items by action id rather than by position and read engine fields by
 * name. track() gives the track being played, or -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Menu jobs in one launch with sound on, in order: each test ends where the next begins. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        GameRunner.launch();
        toMenu(GameRunner.LEFT_SOFT);
    }

    /** From launch to the main menu, answering the sound question with the given key. */
    static void toMenu(int soundKey) throws Exception {
        GameRunner.waitScreen(23, 20000);
        GameRunner.keyUntil(soundKey, 67, 3000);
        GameRunner.keyUntil(GameRunner.FIRE, 7, 3000);
        GameRunner.keyUntil(GameRunner.RIGHT_SOFT, 18, 3000);
        GameRunner.keyUntil(GameRunner.FIRE, 2, 3000);
    }

    /** Moves the menu (item array field) to the item with that action id and chooses it. */
    static void choose(String menu, int action, int screen) throws Exception {
        // The array maps each menu position to an action id. RIGHT is pressed until the item at
        // menuIndex has the wanted id, failing after 20 presses, and FIRE must then reach the
        // given screen.
        int[] ids = (int[]) GameRunner.get(menu);
        for (int i = 0; ids[GameRunner.getInt("menuIndex")] != action; i++) {
            assertTrue("menu item " + action + " not reached", i < 20);
            GameRunner.key(GameRunner.RIGHT);
        }
        GameRunner.keyUntil(GameRunner.FIRE, screen, 3000);
    }

    /**
     * Returns the track only while the player exists and is STARTED, so a stopped, paused or
     * absent player all read as -1.
     */
    static int track() throws Exception {
        Player p = (Player) GameRunner.get("bgmPlayer");
        return p != null && p.getState() == Player.STARTED ? GameRunner.getInt("currentTrack") : -1;
    }

    @Test
    public void a_soundQuestionAndVolume() throws Exception {
        assertEquals(2, GameRunner.getInt("volumeStep"));
        assertEquals(0, track());
        choose("mainMenuIds", 31, 3);
        // Three LEFT presses from step 2 must still end at 0, so the step does not go below 0.
        for (int i = 0; i < 3; i++) {
            GameRunner.key(GameRunner.LEFT);
        }
        assertEquals(0, GameRunner.getInt("volumeStep"));
        assertEquals("0 bars stop the music", -1, track());
        // Four RIGHT presses from 0 end at 3, so the step stops there.
        for (int i = 0; i < 4; i++) {
            GameRunner.key(GameRunner.RIGHT);
        }
        assertEquals(3, GameRunner.getInt("volumeStep"));
        GameRunner.keyUntil(GameRunner.RIGHT_SOFT, 2, 3000);
        // Leaving the screen restarts track 0, and volumeLevels maps step 3 to 100.
        assertEquals("the menu track plays again, at volumeLevels[3]", 0, track());
        assertEquals(100, ((int[]) GameRunner.get("volumeLevels"))[3]);
    }

    /** Presses the key until the engine field holds the value. */
    static void until(int code, String field, int value) throws Exception {
        // Fails if the field has not reached the value after three presses.
        for (int i = 0; GameRunner.getInt(field) != value; i++) {
            assertTrue(field + " did not reach " + value, i < 3);
            GameRunner.key(code);
        }
    }

    @Test
    public void b_helpEightPages() throws Exception {
        choose("mainMenuIds", 33, 5);
        assertEquals(0, GameRunner.getInt("pageIndex"));
        // LEFT from page 0 must reach page 7, and RIGHT from 7 must reach 0, each within three
        // presses, so the pages wrap around.
        until(GameRunner.LEFT, "pageIndex", 7);
        until(GameRunner.RIGHT, "pageIndex", 0);
        until(GameRunner.RIGHT, "pageIndex", 1);
        GameRunner.keyUntil(GameRunner.RIGHT_SOFT, 2, 3000);
    }

    @Test
    public void c_aboutShowsVersion() throws Exception {
        choose("mainMenuIds", 34, 6);
        // Row 133 of the first string table is the about line, which must end with the version and
        // no longer contain X.X.X.
        String line = ((String[][]) GameRunner.get("stringTable"))[0][133];
        assertTrue(line, line.endsWith("1.0.0") && !line.contains("X.X.X"));
        // scrollOffset must drop within 300 ms with no key pressed.
        int y = GameRunner.getInt("scrollOffset");
        Thread.sleep(300);
        assertTrue("the credits scroll up", GameRunner.getInt("scrollOffset") < y);
        GameRunner.keyUntil(GameRunner.RIGHT_SOFT, 2, 3000);
    }

    @Test
    public void d_levelSelect() throws Exception {
        // Keys 1 0 0 9 (codes 49 48 48 57) typed on the main menu must set cheatEnabled before
        // level select action 29 is chosen.
        for (int k : new int[] {49, 48, 48, 57}) {
            GameRunner.key(k);
        }
        assertEquals(true, GameRunner.get("cheatEnabled"));
        choose("mainMenuIds", 29, 50);
        // UP from the first row reaches row 34 and scrolls the list so row 27 is on top. DOWN then
        // reaches row 0 and row 1, with the top back at 0.
        until(GameRunner.UP, "listSelected", 34);
        assertEquals(27, GameRunner.getInt("listTop"));
        until(GameRunner.DOWN, "listSelected", 0);
        until(GameRunner.DOWN, "listSelected", 1);
        assertEquals(0, GameRunner.getInt("listTop"));
        // Key code 42 is *.
        GameRunner.key(42);
        assertEquals("* shows the titles", true, GameRunner.get("showLevelTitles"));
        // FIRE on row 1 must give stage 1 on screen 9. The second FIRE waits up to 30 s for play
        // (8), where track 1 must be playing.
        GameRunner.keyUntil(GameRunner.FIRE, 9, 3000);
        assertEquals(1, GameRunner.getInt("stageIndex"));
        GameRunner.keyUntil(GameRunner.FIRE, 8, 30000);
        assertEquals(1, track());
    }

    @Test
    public void e_hideShowPauses() throws Exception {
        // Showing another Displayable hides the game canvas. suspended must be set within about
        // 2.5 s, and the music must stop.
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable game = display.getCurrent();
        display.setCurrent(new Form("call"));
        for (int i = 0; !(Boolean) GameRunner.get("suspended"); i++) {
            assertTrue("hideNotify did not pause", i < 50);
            Thread.sleep(50);
        }
        assertEquals(-1, track());
        // Showing the canvas again brings up the pause menu (14) with suspended cleared, but music
        // only returns when Resume (action 46) goes back to play.
        display.setCurrent(game);
        GameRunner.waitScreen(14, 3000);
        assertFalse((Boolean) GameRunner.get("suspended"));
        assertEquals("music waits for Resume", -1, track());
        choose("pauseMenu", 46, 8);
        assertEquals(1, track());
    }

    @Test
    public void f_pauseMenu() throws Exception {
        // Each pause job starts from play with RIGHT_SOFT (14): action 31 (screen 3), then action
        // 33 (screen 5), then action 18 (48) twice. The first time is backed out of with
        // RIGHT_SOFT; the second is confirmed with FIRE, which reaches the main menu with track 0
        // playing.
        GameRunner.keyUntil(GameRunner.RIGHT_SOFT, 14, 3000);
        assertEquals(-1, track());
        choose("pauseMenu", 31, 3);
        GameRunner.keyUntil(GameRunner.RIGHT_SOFT, 14, 3000);
        choose("pauseMenu", 33, 5);
        GameRunner.keyUntil(GameRunner.RIGHT_SOFT, 14, 3000);
        choose("pauseMenu", 18, 48);
        GameRunner.keyUntil(GameRunner.RIGHT_SOFT, 14, 3000);
        choose("pauseMenu", 18, 48);
        GameRunner.keyUntil(GameRunner.FIRE, 2, 3000);
        assertEquals(0, track());
    }
}
