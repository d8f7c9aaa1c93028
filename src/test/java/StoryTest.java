/*
 * Plays one game session in MicroEmulator and checks it with JUnit. start removes the save,
 * launches once and keys through to the menu, then the tests run in name order, each starting on
 * the screen the previous one left. Input goes as taps until a condition holds (pressUntil) or as
 * a held key (holdUntil), and both fail the test after a bound instead of spinning. record reads
 * the single saved record, whose bytes the tests check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** J3, J5, J6, J23 in one launch from an empty record store, in order: each test ends where the next begins. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    /**
     * Unlike Supplier, ok may throw, so lambdas can call helpers here such as step() that declare
     * throws Exception.
     */
    interface Cond {
        boolean ok() throws Exception;
    }

    @BeforeClass
    public static void start() throws Exception {
        // The save is gone before launch, so a_ finds the menu cursor on New game.
        deleteSave();
        GameRunner.launch();
        toMenu();
    }

    /**
     * A phone that never saved. The emulator's home (and so its file record store) is fixed for this
     * JVM under target/home-story before the first launch, away from the other test classes, then
     * the record store is removed.
     */
    static void deleteSave() {
        System.setProperty("user.home", new File("target/home-story").getAbsolutePath());
        // Removes only this suite's record-store file under the config path; delete's result is
        // ignored, so a file that is already missing is no error.
        new File(org.microemu.app.Config.getConfigPath(), "suite-null/_%%47%%_sacrifice.rs").delete();
    }

    static void toMenu() throws Exception {
        // Each call passes a key, a screen number and a time limit; the first screen may take up
        // to 20 s and later steps 3 s each.
        GameRunner.waitScreen(23, 20000);
        GameRunner.keyUntil(GameRunner.RIGHT_SOFT, 67, 3000);
        GameRunner.keyUntil(GameRunner.FIRE, 7, 3000);
        GameRunner.keyUntil(GameRunner.RIGHT_SOFT, 18, 3000);
        GameRunner.keyUntil(GameRunner.FIRE, 2, 3000);
    }

    /** The one record of "/sacrifice". */
    static byte[] record() throws Exception {
        // createIfNecessary is false, so a missing store throws RecordStoreNotFoundException and
        // fails the test rather than creating an empty store.
        RecordStore store = RecordStore.openRecordStore("/sacrifice", false);
        try {
            // RMS record IDs start at 1, so with exactly one record ID 1 is it as long as no
            // record was ever deleted.
            assertEquals(1, store.getNumRecords());
            return store.getRecord(1);
        } finally {
            // Runs on every path, including a failed assertion, so the store is not left open
            // while the game keeps using it.
            store.closeRecordStore();
        }
    }

    /** Presses the key (at most 20 times) until the condition holds. */
    static void pressUntil(int code, Cond cond) throws Exception {
        // Checks before each press, so nothing is sent if the condition already holds; 20 presses
        // 300 ms apart, about 6 s, then the assertion fails at i = 20.
        for (int i = 0; !cond.ok(); i++) {
            assertTrue("no effect of key " + code, i < 20);
            GameRunner.key(code);
            Thread.sleep(300);
        }
    }

    /**
     * Polls every 30 ms; the deadline is checked only after a failed poll, so a condition true at
     * first look passes even with ms 0.
     */
    static void waitFor(String what, Cond cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.ok()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(30);
        }
    }

    /** Holds the key down until the condition holds. */
    static void holdUntil(int code, Cond cond) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The press goes straight to the display so the key stays down across game frames until
        // the condition holds.
        display.keyPressed(code);
        try {
            waitFor("key " + code + " held without effect", cond, 20000);
        } finally {
            // Released in finally so a timed-out wait does not leave the key stuck down for the
            // later tests.
            display.keyReleased(code);
        }
    }

    static short[] scriptClocks() throws Exception {
        return (short[]) GameRunner.get("scriptClocks");
    }

    static int step() throws Exception {
        return GameRunner.getInt("tutorialStep");
    }

    /** Waits for the dialog (21), checks its first line and closes it. */
    static void dialog(String text) throws Exception {
        GameRunner.waitScreen(21, 15000);
        String line = ((String[]) GameRunner.get("speechLines"))[0];
        assertTrue(line, line.contains(text));
        // Returns only once the dialog screen is gone, so the next step starts outside it.
        pressUntil(GameRunner.FIRE, () -> GameRunner.screen() != 21);
    }

    @Test
    public void a_newGameSavesAndPlaysPrologue() throws Exception {
        assertEquals("no save: the cursor is on New game", 0, GameRunner.getInt("menuIndex"));
        GameRunner.keyUntil(GameRunner.FIRE, 9, 3000);
        // By the time screen 9 shows the new game is saved: one 67-byte record.
        byte[] saved = record();
        assertEquals(67, saved.length);
        assertEquals("level 1", 1, saved[0]);
        GameRunner.waitScreen(8, 20000);
        assertEquals(10, GameRunner.getInt("stageIndex"));
        assertTrue("scene 1 runs", scriptClocks()[0] >= 0);
        // One FIRE must move from scene 1 (clock slot 0) to scene 2 (slot 9) while stageIndex
        // stays 10.
        GameRunner.key(GameRunner.FIRE);
        waitFor("scene 2 runs", () -> scriptClocks()[9] >= 0, 5000);
        assertEquals("5/FIRE skipped scene 1 only", 10, GameRunner.getInt("stageIndex"));
        GameRunner.keyUntil(GameRunner.RIGHT_SOFT, 9, 3000);
        assertEquals("the right soft key skipped the prologue", 11, GameRunner.getInt("stageIndex"));
    }

    @Test
    public void b_tutorialEndsInStageZero() throws Exception {
        dialog("Welcome");
        assertEquals(0, step());
        // Up, down and left get fixed 300 ms holds; only right is held until the step changes, to
        // 1.
        GameRunner.hold(GameRunner.UP, 300);
        GameRunner.hold(GameRunner.DOWN, 300);
        GameRunner.hold(GameRunner.LEFT, 300);
        holdUntil(GameRunner.RIGHT, () -> step() == 1);
        dialog("attack");
        pressUntil(GameRunner.FIRE, () -> step() == 2);
        dialog("rage");
        // The game fills the gauge itself; '1' is pressed only after slot 1 reads 250.
        waitFor("rage gauge forced full", () -> ((int[]) GameRunner.get("rageGauge"))[1] == 250, 3000);
        GameRunner.key('1');
        dialog("Rage mode");
        pressUntil(GameRunner.FIRE, () -> step() == 3);
        dialog("shadow");
        waitFor("shadow gauge forced full", () -> GameRunner.getInt("boostCharge") == 300, 3000);
        pressUntil('7', () -> step() == 4);
        dialog("dodge");
        // The step jumps here from 4 straight to 7.
        pressUntil('3', () -> step() == 7);
        dialog("charge");
        holdUntil(GameRunner.FIRE, () -> ((int[]) GameRunner.get("chargeGauge"))[1] == 100);
        dialog("complete");
        GameRunner.waitScreen(52, 8000);
        // lastScreen records what preceded screen 52; it must be 15.
        assertEquals("victory screen first", 15, GameRunner.getInt("lastScreen"));
        GameRunner.hold(GameRunner.FIRE, 4000);
        GameRunner.waitScreen(9, 15000);
        assertEquals(0, GameRunner.getInt("stageIndex"));
        // The tutorial's end is saved in the same single record, at bytes 12 and 13.
        byte[] saved = record();
        assertEquals("stage 0 saved", 0, saved[12]);
        assertEquals("tutorial done", 1, saved[13]);
    }
}
