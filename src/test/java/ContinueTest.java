/*
 * Drives the game through GameRunner. It writes a crafted save into the "/sacrifice" record store,
 * restarts, and checks that Continue restores it. It then checks that New game over the save
 * resets play to stage 10, and that a save whose byte 13 is 0 continues into stage 11. restart and
 * pauseToMenu hold the menu navigation and screen numbers the test relies on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J4, J23: Continue after a restart, and New game over a save. */
public class ContinueTest {
    /** Quits through the main menu (Exit, yes) and launches the game again. */
    static void restart() throws Exception {
        MenuTest.choose("mainMenuIds", 35, 48);
        // Waits until the MIDlet is destroyed before relaunching, so a fresh engine reads the
        // store.
        MenuExitTest.confirmAndWaitDestroyed();
        GameRunner.launch();
        StoryTest.toMenu();
        assertEquals("a save: the cursor is on Continue", 1, GameRunner.getInt("menuIndex"));
    }

    /** From play (screen 8, no script running) back to the main menu. */
    static void pauseToMenu() throws Exception {
        // RIGHT_SOFT until screen 14, then the pause menu entry, then FIRE until screen 2.
        GameRunner.keyUntil(GameRunner.RIGHT_SOFT, 14, 3000);
        MenuTest.choose("pauseMenu", 18, 48);
        GameRunner.keyUntil(GameRunner.FIRE, 2, 3000);
    }

    @Test
    public void continueRestoresSaveAndNewGameResetsIt() throws Exception {
        StoryTest.deleteSave();
        GameRunner.launch();
        StoryTest.toMenu();
        // The save of a player who reached stage 4 at levels 7/6 with 45678 gold, 3 chest keys, and
        // weapon 2 of hero 0 found, upgraded to level 3 and equipped, and the first armour.
        byte[] save = new byte[67];
        // Gold is split over bytes 51 and 52: 45678 = 178 * 256 + 110. The asserted max HP of 160
        // follows from LevelStats: level 7 / 3 and level 6 / 3 both give tier 2, so 140 base plus
        // 20 for armour tier 1.
        save[0] = 7;
        save[1] = 6;
        save[2] = 123;
        save[4] = 45;
        save[12] = 4;
        save[13] = 1;
        save[27] = 1;
        save[39] = 3;
        save[49] = 2;
        save[51] = (byte) 45678;
        save[52] = (byte) (45678 >> 8);
        save[55] = 3;
        save[64] = 1;
        // The store was emptied by deleteSave, so addRecord creates record id 1, which
        // setRecord(1, ...) overwrites further down.
        RecordStore store = RecordStore.openRecordStore("/sacrifice", true);
        store.addRecord(save, 0, 67);
        store.closeRecordStore();
        restart();

        // The cursor is already on Continue, so FIRE picks it.
        GameRunner.keyUntil(GameRunner.FIRE, 9, 3000);
        assertEquals(4, GameRunner.getInt("stageIndex"));
        assertArrayEquals(new int[] {7, 6}, (int[]) GameRunner.get("heroLevel"));
        assertArrayEquals(new int[] {123, 45}, (int[]) GameRunner.get("heroExp"));
        assertEquals(45678, GameRunner.getInt("cash"));
        assertEquals(3, GameRunner.getInt("chestCount"));
        assertTrue(((boolean[]) GameRunner.get("weaponsOwned"))[2]);
        assertEquals(3, ((int[]) GameRunner.get("weaponLevels"))[2]);
        assertArrayEquals("max HP with the armour's bonus", new int[] {160, 160},
                (int[]) GameRunner.get("energyMax"));
        // Screen 8 is play, where the equipped weapon is checked.
        GameRunner.keyUntil(GameRunner.FIRE, 8, 15000);
        assertEquals("weapon 2 equipped", 2, GameRunner.getInt("equippedWeapon"));

        pauseToMenu();
        MenuTest.choose("mainMenuIds", 28, 48);
        assertEquals("overwrite the save?", 174, GameRunner.getInt("messageId"));
        GameRunner.keyUntil(GameRunner.FIRE, 9, 3000);
        assertEquals(10, GameRunner.getInt("stageIndex"));
        assertArrayEquals(new int[] {1, 1}, (int[]) GameRunner.get("heroLevel"));
        assertEquals(0, GameRunner.getInt("cash"));
        byte[] saved = StoryTest.record();
        assertEquals("level 1", 1, saved[0]);
        assertEquals("no gold", 0, saved[52]);

        // Out of the prologue into the tutorial and back to the menu. A save of stage 4 whose byte 13
        // says the tutorial was not done: after a restart, Continue goes to the tutorial.
        GameRunner.waitScreen(8, 20000);
        GameRunner.keyUntil(GameRunner.RIGHT_SOFT, 9, 3000);
        GameRunner.waitScreen(21, 20000);
        GameRunner.keyUntil(GameRunner.FIRE, 8, 3000);
        pauseToMenu();
        // Only the tutorial byte changes; the save still says stage 4, so that byte alone sends
        // Continue to stage 11.
        save[13] = 0;
        store = RecordStore.openRecordStore("/sacrifice", true);
        store.setRecord(1, save, 0, 67);
        store.closeRecordStore();
        restart();
        GameRunner.keyUntil(GameRunner.FIRE, 9, 3000);
        assertEquals(11, GameRunner.getInt("stageIndex"));
    }
}
