/*
 * Opens the in-play tabs and the SMS flows in a fresh launch for each test, each reaching stage 0
 * through the cheat and the level select. Billing.setPaid decides how an SMS send ends: unpaid
 * sends end in phase 2 and paid ones in phase 4. The tests check what each outcome grants and what
 * is written to saveData. The paid flag is reset and the save file deleted around every test, so
 * no purchase carries into the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J11-J14: the status, weapon, armour and SMS tabs opened from play, and the activation after stage 0. */
public class ShopTest {
    private static final int LSK = GameRunner.LEFT_SOFT, RSK = GameRunner.RIGHT_SOFT, FIRE = GameRunner.FIRE;
    /** The game's record store: each test starts without a save and leaves none (paid counters persist). */
    private static final File SAVE = new File("target/home/.microemulator/suite-null/_%%47%%_sacrifice.rs");
    private boolean launched;

    @Before
    @After
    public void noSave() throws Exception {
        if (launched) {
            setPaid(false);
        }
        SAVE.delete();
    }

    /** Main menu, the level select (1 0 0 9, Continue), stage 0 starts with FIRE; waits for play. */
    private void play() throws Exception {
        GameRunner.launch();
        launched = true;
        GameRunner.waitScreen(23, 20000);
        GameRunner.keyUntil(LSK, 67, 10000);
        GameRunner.keyUntil(FIRE, 7, 10000);
        GameRunner.keyUntil(RSK, 18, 10000);
        GameRunner.keyUntil(FIRE, 2, 10000);
        stage0();
    }

    private static void stage0() throws Exception {
        // Types 1 0 0 9, each key until the game has taken it.
        for (int n = 0; n < 40 && !(Boolean) GameRunner.get("cheatEnabled"); n++) {
            // cheatIndex picks which of 1, 0, 0, 9 is due, with at most 40 presses in all.
            GameRunner.key(new int[] {49, 48, 48, 57}[GameRunner.getInt("cheatIndex")]);
        }
        // Position 1 leads to the level select (50), where FIRE takes the first row, stage 0.
        while (GameRunner.getInt("menuIndex") != 1) {
            GameRunner.key(GameRunner.DOWN);
        }
        GameRunner.keyUntil(FIRE, 50, 3000);
        GameRunner.keyUntil(FIRE, 9, 3000);
        GameRunner.keyUntil(FIRE, 8, 40000);
        assertEquals(0, GameRunner.getInt("stageIndex"));
    }

    private static void setPaid(boolean paid) throws Exception {
        // Calls the game's Billing.setPaid by reflection; the flag decides which phase send() ends
        // in.
        GameRunner.call("Billing", "setPaid", new Class<?>[] {boolean.class}, paid);
    }

    private static Object member(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int[] ints(String field) throws Exception {
        return (int[]) GameRunner.get(field);
    }

    private static int saved(int offset) throws Exception {
        // Masking with 255 reads the byte as 0-255: a stored 0xC8 reads 200, not -56.
        return ((byte[]) GameRunner.get("saveData"))[offset] & 255;
    }

    /** On an SMS prompt (39): the left soft key sends; returns the phase the billing answer gave. */
    private static int send() throws Exception {
        // LEFT_SOFT leads to screen 61. Phase 1 is waited out for up to 5 s, and whatever phase is
        // then held is returned, 2 or 4 in these tests.
        GameRunner.keyUntil(LSK, 61, 3000);
        long end = System.currentTimeMillis() + 5000;
        while (GameRunner.getInt("phase") == 1 && System.currentTimeMillis() < end) {
            Thread.sleep(30);
        }
        return GameRunner.getInt("phase");
    }

    @Test
    public void statusAndWeapons() throws Exception {
        play();
        GameRunner.keyUntil(LSK, 31, 5000);
        // RIGHT goes through the tabs 33, 32, 38 and back to 31. LEFT from 31 goes to 38.
        for (int tab : new int[] {33, 32, 38, 31}) {
            GameRunner.keyUntil(GameRunner.RIGHT, tab, 3000);
        }
        GameRunner.keyUntil(GameRunner.LEFT, 38, 3000);
        GameRunner.keyUntil(GameRunner.RIGHT, 31, 3000);
        GameRunner.keyUntil(GameRunner.RIGHT, 33, 3000);
        // Weapon 1 is locked until a chest gives it.
        while (GameRunner.getInt("weaponCursor") != 1) {
            GameRunner.key(GameRunner.DOWN);
        }
        // FIRE on the locked weapon opens a dialog, and the next FIRE closes it with weapon 0
        // still equipped.
        GameRunner.key(FIRE);
        assertTrue((Boolean) GameRunner.get("dialogOpen"));
        GameRunner.key(FIRE);
        assertEquals(0, GameRunner.getInt("equippedWeapon"));
        // A chest in play gives weapon 1; equipping it switches the hero's weapon layer.
        ((boolean[]) GameRunner.get("weaponsOwned"))[1] = true;
        // Ownership is granted directly in weaponsOwned. FIRE then equips weapon 1, and the
        // player's sheet reads variant 0.
        GameRunner.key(FIRE);
        assertEquals(1, GameRunner.getInt("equippedWeapon"));
        Object sheet = member(GameRunner.get("player"), "sheet");
        assertEquals(0, member(sheet, "variant"));
        // 0 upgrades: without gold the dialog offers gold by SMS; its right soft key comes back.
        GameRunner.key(48);
        assertEquals(296, GameRunner.getInt("dialogId"));
        GameRunner.keyUntil(FIRE, 39, 3000);
        assertEquals(3, GameRunner.getInt("exitCode"));
        GameRunner.keyUntil(RSK, 33, 3000);
        // With gold earned in play the upgrade is rolled against the table; the gold goes either way.
        GameRunner.set(GameRunner.gameClass("GameEngine"), "cash", 1500);
        // Key 0 (48) gives dialog 296 without gold and 297 with it. Going from 1500 to 500 means
        // the upgrade costs 1000. Dialog 298 means the roll won and level 1 is set; 299 means
        // level 0 stays.
        GameRunner.key(48);
        assertEquals(297, GameRunner.getInt("dialogId"));
        GameRunner.key(FIRE);
        int result = GameRunner.getInt("dialogId");
        assertTrue(result == 298 || result == 299);
        assertEquals(result == 298 ? 1 : 0, ints("weaponLevels")[1]);
        assertEquals(500, GameRunner.getInt("cash"));
    }

    @Test
    public void armour() throws Exception {
        play();
        GameRunner.keyUntil(LSK, 31, 5000);
        GameRunner.keyUntil(GameRunner.LEFT, 38, 3000);
        GameRunner.keyUntil(GameRunner.LEFT, 32, 3000);
        assertEquals(100, ints("energyMax")[0]);
        GameRunner.key(FIRE);
        // Without gold: OK on the dialog offers gold by SMS, whose right soft key comes back.
        GameRunner.key(FIRE);
        assertTrue((Boolean) GameRunner.get("dialogOpen"));
        GameRunner.keyUntil(FIRE, 39, 3000);
        assertEquals(3, GameRunner.getInt("exitCode"));
        GameRunner.keyUntil(RSK, 32, 3000);
        // Gold earned in play buys tier 1: max HP rises by its bonus and the tier is ticked.
        GameRunner.set(GameRunner.gameClass("GameEngine"), "cash", 1200);
        // 1200 minus the 200 left shows tier 1 costs 1000. Max HP goes from 100 to 120, bit 1
        // (value 2) of armorOwned is set, and armorShopStep is back at 0.
        GameRunner.key(FIRE);
        assertEquals(200, GameRunner.getInt("cash"));
        assertEquals(1, GameRunner.getInt("armorTier"));
        assertEquals(120, ints("energyMax")[0]);
        assertEquals(2, ((Number) GameRunner.get("armorOwned")).intValue() & 2);
        assertEquals(0, GameRunner.getInt("armorShopStep"));
    }

    /** From play to the SMS mall (38): gold, keys, then weapon 6 through the weapon tab (ends there). */
    private static int[] buyAll() throws Exception {
        // phases keeps the send result for each row. Row 1 is gold (exitCode 3), row 2 is keys
        // (exitCode 1), and row 0 is weapon 6 through the weapon tab (exitCode 0).
        int[] phases = new int[3];
        GameRunner.keyUntil(LSK, 31, 5000);
        GameRunner.keyUntil(GameRunner.LEFT, 38, 3000);
        for (int item : new int[] {1, 2, 0}) {
            while (GameRunner.getInt("menuIndex") != item) {
                GameRunner.key(GameRunner.DOWN);
            }
            // Row 0 opens the weapon tab (33) with the cursor on weapon 6 (5), and a second FIRE
            // reaches the SMS prompt.
            GameRunner.keyUntil(FIRE, item == 0 ? 33 : 39, 3000);
            if (item == 0) {
                assertEquals(5, GameRunner.getInt("weaponCursor"));
                GameRunner.keyUntil(FIRE, 39, 3000);
            }
            assertEquals(new int[] {0, 3, 1}[item], GameRunner.getInt("exitCode"));
            // Failed (2): a key returns to the prompt. Done (4): its right soft key leaves it.
            if ((phases[item] = send()) == 2) {
                GameRunner.keyUntil(RSK, 39, 3000);
            }
            // Goes back where it came from: the weapon tab for row 0 and the mall for the others,
            // so the loop ends on the weapon tab.
            GameRunner.keyUntil(RSK, item == 0 ? 33 : 38, 3000);
        }
        return phases;
    }

    /** In play, a chest with no key left offers keys by SMS (39); the chest dialog opens as touching a dropped chest does. */
    private static int chestWithoutKey() throws Exception {
        GameRunner.call("GameEngine", "openDialog", new Class<?>[] {int.class, int.class, int.class, int.class}, 10, 0, 289, 289);
        GameRunner.call("GameEngine", "setScreen", new Class<?>[] {int.class}, 21);
        GameRunner.keyUntil(FIRE, 39, 5000);
        assertEquals(1, GameRunner.getInt("exitCode"));
        int phase = send();
        // A failed send (2) first goes back to the prompt. RIGHT_SOFT then leads to the reward
        // (100) if the key was bought, or back to play (8).
        if (phase == 2) {
            GameRunner.keyUntil(RSK, 39, 3000);
        }
        // Bought: the key opens the chest at once and its reward is shown (100).
        GameRunner.keyUntil(RSK, phase == 4 ? 100 : 8, 3000);
        return phase;
    }

    @Test
    public void smsUnpaid() throws Exception {
        play();
        // Unpaid, every send fails (2) and nothing is granted: no weapon, gold, key or counter.
        assertEquals(2, chestWithoutKey());
        assertEquals("[2, 2, 2]", java.util.Arrays.toString(buyAll()));
        assertEquals(0, GameRunner.getInt("equippedWeapon"));
        assertEquals(0, GameRunner.getInt("cash"));
        assertEquals(0, GameRunner.getInt("chestCount"));
        assertEquals(0, GameRunner.getInt("countZero") + GameRunner.getInt("ammo") + GameRunner.getInt("countThree"));
    }

    @Test
    public void smsPaid() throws Exception {
        play();
        // Paid from here on. The bought key is spent on the chest at once, so chestCount stays 0
        // and dialog 311 shows.
        setPaid(true);
        assertEquals(4, chestWithoutKey());
        assertEquals(0, GameRunner.getInt("chestCount"));
        assertEquals(311, GameRunner.getInt("dialogId"));
        GameRunner.keyUntil(FIRE, 8, 3000);
        assertEquals("[4, 4, 4]", java.util.Arrays.toString(buyAll()));
        // Weapon 6 (cursor 5) now equips; 30000 gold and a chest key were granted; all were saved.
        GameRunner.key(FIRE);
        assertEquals(5, GameRunner.getInt("equippedWeapon"));
        assertEquals(30000, GameRunner.getInt("cash"));
        assertEquals(1, GameRunner.getInt("chestCount"));
        assertEquals(1, GameRunner.getInt("countZero"));
        assertEquals(1, saved(16));
        // Gold is stored low byte first in bytes 51 and 52: 30000 is 0x7530, so byte 51 holds 48
        // and byte 52 holds 117, and 48 + 117 × 256 = 30000.
        assertEquals(30000, saved(51) | saved(52) << 8);
        assertEquals(1, saved(55));
    }

    /** Puts the hero on stage 0's exit (a player walks there through the arena) and ends the stage. */
    private static void finishStage0() throws Exception {
        Object hero = GameRunner.get("player");
        for (Object a : (Object[]) GameRunner.get("actors")) {
            // The hero takes the x of the kind 6 actor in state 2; if there are several, the last
            // one wins.
            if (a != null && (Integer) member(a, "kind") == 6 && (Integer) member(a, "state") == 2) {
                hero.getClass().getField("worldX").set(hero, member(a, "worldX"));
            }
        }
        GameRunner.waitScreen(15, 3000);
        // The stage's end screen (15) leads on to the SMS prompt with exitCode 2.
        GameRunner.keyUntil(FIRE, 39, 5000);
        assertEquals(2, GameRunner.getInt("exitCode"));
    }

    @Test
    public void activation() throws Exception {
        play();
        finishStage0();
        // The unpaid activation fails. Backing out twice reaches the main menu with stage 0
        // current and save byte 12 at 0.
        assertEquals(2, send());
        GameRunner.keyUntil(RSK, 39, 3000);
        GameRunner.keyUntil(RSK, 2, 3000);
        assertEquals(0, GameRunner.getInt("stageIndex"));
        assertEquals(0, saved(12));
        stage0();
        finishStage0();
        // The paid activation succeeds: countTwo and save byte 18 become 1, and the game goes on
        // to stage 1, saved in byte 12.
        setPaid(true);
        assertEquals(4, send());
        assertEquals(1, GameRunner.getInt("countTwo"));
        assertEquals(1, saved(18));
        GameRunner.keyUntil(RSK, 9, 3000);
        GameRunner.keyUntil(FIRE, 8, 40000);
        assertEquals(1, GameRunner.getInt("stageIndex"));
        assertEquals(1, saved(12));
    }
}
