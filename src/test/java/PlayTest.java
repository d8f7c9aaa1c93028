/*
 * Plays stages in a fresh launch for each test and reaches each stage through the cheat and the
 * level select. The tests cover fighting, power moves, the partner, drops and the chest, map and
 * pause, stage exits and defeats. Game state is read and written directly by reflection: engine
 * fields through GameRunner, actor fields through f, and actors are picked out of the actors array
 * by field values. The movement helpers steer the hero by comparing world coordinates and holding
 * arrow keys. The save file is deleted before and after every test, so stage progress never
 * carries over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J7-J10, J16, J17, J22: playing a stage (screen 8), entered through the level select from a fresh game. */
public class PlayTest {
    private static final int FIRE = GameRunner.FIRE, LSK = GameRunner.LEFT_SOFT, RSK = GameRunner.RIGHT_SOFT;
    private static final int LEFT = GameRunner.LEFT, RIGHT = GameRunner.RIGHT, UP = GameRunner.UP, DOWN = GameRunner.DOWN;
    /**
     * The record store file the emulator keeps for the game.
     */
    private static final File SAVE = new File("target/home/.microemulator/suite-null/_%%47%%_sacrifice.rs");

    @Before
    @After
    public void noSave() {
        SAVE.delete();
    }

    /** Main menu, 1 0 0 9, Continue: the level select (50); the stage's row, FIRE; waits for play. */
    private static void play(int stage) throws Exception {
        GameRunner.launch();
        GameRunner.waitScreen(23, 20000);
        GameRunner.keyUntil(LSK, 67, 3000);
        GameRunner.keyUntil(FIRE, 7, 3000);
        GameRunner.keyUntil(RSK, 18, 3000);
        GameRunner.keyUntil(FIRE, 2, 3000);
        // The whole 1 0 0 9 sequence is repeated, with no limit, until the cheat flag is set.
        while (!(Boolean) GameRunner.get("cheatEnabled")) {
            for (int k : new int[] {49, 48, 48, 57}) {
                GameRunner.key(k);
            }
        }
        // Position 1 is the item that FIRE turns into the level select (50).
        while (GameRunner.getInt("menuIndex") != 1) {
            GameRunner.key(DOWN);
        }
        GameRunner.keyUntil(FIRE, 50, 3000);
        // Stages above 17 are reached with UP, because UP from row 0 goes to the last row. For
        // example, stage 34 takes one UP and stage 2 takes two DOWNs.
        while (GameRunner.getInt("listSelected") != stage) {
            GameRunner.key(stage > 17 ? UP : DOWN);
        }
        GameRunner.keyUntil(FIRE, 9, 3000);
        // Up to 40 s is allowed between screen 9 and play (8).
        GameRunner.keyUntil(FIRE, 8, 40000);
        assertEquals(stage, GameRunner.getInt("stageIndex"));
    }

    /**
     * getDeclaredField only finds fields declared on the object's own class, not inherited ones;
     * any Number field is read as an int.
     */
    private static int f(Object o, String name) throws Exception {
        java.lang.reflect.Field x = o.getClass().getDeclaredField(name);
        x.setAccessible(true);
        return ((Number) x.get(o)).intValue();
    }

    private static Object hero() throws Exception {
        return GameRunner.get("player");
    }

    /** The first actor in play with these values of the two fields, or null. */
    private static Object find(String field, int value, String field2, int value2) throws Exception {
        // Null slots are skipped, and the first match in array order is returned.
        for (Object a : (Object[]) GameRunner.get("actors")) {
            if (a != null && f(a, field) == value && f(a, field2) == value2) {
                return a;
            }
        }
        return null;
    }

    private static Object byUid(int uid) throws Exception {
        // Passing uid for both pairs makes find test a single field.
        return find("uid", uid, "uid", uid);
    }

    /** The first kind 101 drop in the given state (0 food, 2 gold, 4 chest), or null. */
    private static Object drop(int state) throws Exception {
        return find("kind", 101, "state", state);
    }

    private static int hp() throws Exception {
        return ((int[]) GameRunner.get("currentEnergy"))[0];
    }

    /** Both keys held together. */
    private static void hold2(int a, int b, long ms) throws Exception {
        // Presses go straight to the display access, so both keys are down at the same time; the
        // method waits 150 ms after releasing them.
        org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(a);
        d.keyPressed(b);
        Thread.sleep(ms);
        d.keyReleased(a);
        d.keyReleased(b);
        Thread.sleep(150);
    }

    /** One player's step against the actor with this uid: line up, face it, FIRE. False once it is gone. */
    private static boolean step(int uid) throws Exception {
        Object a = byUid(uid);
        if (a == null) {
            return false;
        }
        // Positive dx means the actor is to the right of the hero, and positive dy means it is
        // below, where DOWN leads.
        int dx = f(a, "worldX") - f(hero(), "worldX"), dy = f(a, "worldY") - f(hero(), "worldY");
        boolean left = (Boolean) hero().getClass().getField("facingLeft").get(hero());
        // An actor other than kind 14 with health 0 or below is waited on for 100 ms instead of
        // struck; kind 14 is struck whatever its health.
        if (f(a, "kind") != 14 && f(a, "health") <= 0) {
            Thread.sleep(100);
        } else if (Math.abs(dy) > 10) {
            GameRunner.hold(dy > 0 ? DOWN : UP, 80);
        } else if (Math.abs(dx) > 40 || Math.abs(dx) > 12 && dx < 0 != left) {
            GameRunner.hold(dx < 0 ? LEFT : RIGHT, 60);
        } else {
            GameRunner.key(FIRE);
        }
        return true;
    }

    /** Fights the actor with this uid until it is gone (at most n steps). */
    private static void fight(int uid, int n) throws Exception {
        // The loop body is empty: step does the work and ends the loop by returning false once the
        // actor is gone.
        for (int i = 0; i < n && step(uid); i++) {
        }
        assertNull("uid " + uid + " still there", byUid(uid));
    }

    /** Walks right up to the crate, which blocks the way, and breaks it. */
    private static void breakCrate() throws Exception {
        // Holding right for 1.2 s brings the hero to the crate, uid 20, which is then fought for
        // at most 20 steps.
        GameRunner.hold(RIGHT, 1200);
        fight(20, 20);
    }

    /** Walks (short steps) until the hero stands on the actor: depth first, then across. */
    private static void walkTo(Object a) throws Exception {
        // The hero takes at most 40 steps of 80 ms, and being within 6 on both axes counts as
        // standing on the actor. Running out of steps does not fail; callers check what follows.
        for (int i = 0; i < 40; i++) {
            int dx = f(a, "worldX") - f(hero(), "worldX"), dy = f(a, "worldY") - f(hero(), "worldY");
            if (Math.abs(dy) > 6) {
                GameRunner.hold(dy > 0 ? DOWN : UP, 80);
            } else if (Math.abs(dx) > 6) {
                GameRunner.hold(dx > 0 ? RIGHT : LEFT, 80);
            } else {
                return;
            }
        }
    }

    @Test
    public void fightWithCombosAndChargedAttack() throws Exception {
        play(0);
        // Enemy records of kinds 8, 11 and 33 start with the record's full hp (its value x100).
        java.lang.reflect.Constructor<?> actor = GameRunner.gameClass("Actor").getConstructor(short[].class);
        for (short kind : new short[] {8, 11, 33}) {
            // The only 50 in the record is at slot 11, so health must be 50 × 100 = 5000 for each
            // of the three kinds.
            assertEquals(5000, f(actor.newInstance(new short[] {kind, 98, 300, 260, 0, 0, 0x10, 0, 0, -1, 0, 50, 0, 0, 0, 0}), "health"));
        }
        // Arrows and 2 4 6 8 walk; two keys together walk diagonally.
        int x = f(hero(), "worldX"), y = f(hero(), "worldY");
        // Key 6 (54) walks right. RIGHT with 8 (56) must move down-right. Key 2 (50) and then
        // LEFT, held one after the other, must end up-left of the start.
        GameRunner.hold(54, 300);
        assertTrue(f(hero(), "worldX") > x);
        x = f(hero(), "worldX");
        hold2(RIGHT, 56, 300);
        assertTrue(f(hero(), "worldX") > x && f(hero(), "worldY") > y);
        x = f(hero(), "worldX");
        y = f(hero(), "worldY");
        GameRunner.hold(50, 300);
        GameRunner.hold(LEFT, 300);
        assertTrue(f(hero(), "worldX") < x && f(hero(), "worldY") < y);
        // Holding FIRE charges (state 9); releasing a full charge fires state 6 and its close-up (65).
        org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(FIRE);
        // After 2.5 s held, the hero is in state 9 with the gauge at 100.
        Thread.sleep(2500);
        assertEquals(9, f(hero(), "state"));
        assertEquals(100, ((int[]) GameRunner.get("chargeGauge"))[0]);
        d.keyReleased(FIRE);
        GameRunner.waitScreen(65, 3000);
        assertEquals(6, f(hero(), "state"));
        GameRunner.waitScreen(8, 3000);
        // Waits up to 5 s for state 6 to end before the next charge begins.
        for (int i = 0; i < 100 && f(hero(), "state") == 6; i++) {
            Thread.sleep(50);
        }
        // A heavy enemy (35) blinking after its death (state 9) takes no more hits from a state 7
        // charge (gauge 200, with the longer charge unlocked), nor gives a second kill.
        ((boolean[]) GameRunner.get("unlocked"))[2] = true;
        // FIRE is held down until the gauge reaches 200, checked every 50 ms for at most 10 s.
        d.keyPressed(FIRE);
        for (int i = 0; i < 200 && ((int[]) GameRunner.get("chargeGauge"))[0] < 200; i++) {
            Thread.sleep(50);
        }
        boolean left = (Boolean) hero().getClass().getField("facingLeft").get(hero());
        // The heavy enemy is built 25 in front of the hero on the side it faces, already in state
        // 9. Health 0 and 300 wait ticks keep it in play while the charge lands.
        Object heavy = actor.newInstance(new short[] {35, 99, (short) (f(hero(), "worldX") + (left ? -25 : 25)), (short) f(hero(), "worldY"), 0, 9, 0x10, 0, 0, -1, 0, 0, 0, 0, 0, 0});
        // sprites[16] is given to it as its sheet before addEntity puts it into play.
        heavy.getClass().getField("sheet").set(heavy, ((Object[]) GameRunner.get("sprites"))[16]);
        heavy.getClass().getField("health").set(heavy, 0);
        heavy.getClass().getField("waitTicks").set(heavy, 300);
        // The kill count is taken before the strike, so the check below shows that no kill was
        // added.
        int kills = ((int[]) GameRunner.get("kills"))[0];
        GameRunner.call("GameEngine", "addEntity", new Class<?>[] {heavy.getClass()}, heavy);
        d.keyReleased(FIRE);
        GameRunner.waitScreen(65, 3000);
        assertEquals(7, f(hero(), "state"));
        GameRunner.waitScreen(8, 3000);
        for (int i = 0; i < 100 && f(hero(), "state") == 7; i++) {
            Thread.sleep(50);
        }
        assertEquals(9, f(heavy, "state"));
        assertEquals(kills, ((int[]) GameRunner.get("kills"))[0]);
        heavy.getClass().getField("waitTicks").set(heavy, 1);
        // A combo in the arena: each hit takes the hero's damage off an enemy and counts in the combo.
        breakCrate();
        // After the crate, 2.5 s of walking right brings enemy uid 10 within reach.
        GameRunner.hold(RIGHT, 2500);
        Object enemy = byUid(10);
        int full = f(enemy, "health");
        // The hero steps until the first hit lowers the enemy's health, at most 40 steps, and then
        // fights on until the enemy is gone.
        for (int i = 0; i < 40 && f(enemy, "health") == full; i++) {
            step(10);
        }
        assertTrue(f(enemy, "health") < full);
        assertTrue(GameRunner.getInt("comboCount") > 0);
        fight(10, 80);
    }

    @Test
    public void powerMovesAndPartner() throws Exception {
        play(1);
        // Stage 1: past the crate the partner joins; its prompt waits for 9.
        breakCrate();
        GameRunner.hold(RIGHT, 1500);
        // FIRE closes the prompt (21). After 300 ms the partner charge must read 2400.
        GameRunner.waitScreen(21, 3000);
        GameRunner.keyUntil(FIRE, 8, 3000);
        Thread.sleep(300);
        assertEquals(2400, GameRunner.getInt("partnerCharge"));
        // Key 9 (57) leads through screen 47, and play resumes with partnerActive set.
        GameRunner.keyUntil(57, 47, 3000);
        GameRunner.waitScreen(8, 5000);
        assertTrue((Boolean) GameRunner.get("partnerActive"));
        // It fights for 300 ticks (20 s); the test ends its stay early, then it leaves (64). Meanwhile
        // a lock is up whose recorded enemies are gone: it finds no target and goes on.
        Class<?> actor = GameRunner.gameClass("Actor");
        // Every arena id is set to 999 so that none matches an actor. With summonCount 3 and uid
        // 12 as zoneActor, partnerTicks must still fall within 300 ms.
        java.util.Arrays.fill((int[]) actor.getField("arenaIds").get(null), 999);
        actor.getField("summonCount").set(null, 3);
        GameRunner.set(GameRunner.gameClass("GameEngine"), "partnerTarget", null);
        GameRunner.set(GameRunner.gameClass("GameEngine"), "zoneActor", byUid(12));
        int delay = GameRunner.getInt("partnerTicks");
        Thread.sleep(300);
        assertTrue(GameRunner.getInt("partnerTicks") < delay);
        // The lock fields are reset first, and zeroing partnerTicks then starts the departure. The
        // charge must end below 2400.
        GameRunner.set(GameRunner.gameClass("GameEngine"), "zoneActor", null);
        actor.getField("summonCount").set(null, 0);
        GameRunner.set(GameRunner.gameClass("GameEngine"), "partnerTicks", 0);
        GameRunner.waitScreen(64, 5000);
        GameRunner.waitScreen(8, 5000);
        assertTrue(!(Boolean) GameRunner.get("partnerActive") && GameRunner.getInt("partnerCharge") < 2400);
        // 3 steps back; 7 with a full shadow gauge strikes and empties it.
        int x = f(hero(), "worldX");
        // Key 3 (51) must give state 14 and move the hero more than 25 to the left within 500 ms,
        // with boostCharge at 300.
        GameRunner.key(51);
        assertEquals(14, f(hero(), "state"));
        Thread.sleep(500);
        assertTrue(f(hero(), "worldX") < x - 25);
        assertEquals(300, GameRunner.getInt("boostCharge"));
        // Key 7 (55) gives state 17 and spends part of boostCharge.
        GameRunner.key(55);
        assertEquals(17, f(hero(), "state"));
        assertTrue(GameRunner.getInt("boostCharge") < 300);
        // 1 with a full rage gauge (hits fill it, 25 each at this level) turns rage mode on (66).
        ((int[]) GameRunner.get("rageGauge"))[0] = 250;
        // 250 equals ten hits at 25 each. Key 1 (49) must then open screen 66.
        Thread.sleep(300);
        GameRunner.keyUntil(49, 66, 3000);
        GameRunner.waitScreen(8, 3000);
        Thread.sleep(300);
        // altMode is a private static field of Actor, so it is read with a null target.
        java.lang.reflect.Field rage = GameRunner.gameClass("Actor").getDeclaredField("altMode");
        rage.setAccessible(true);
        assertTrue((Boolean) rage.get(null));
    }

    @Test
    public void dropsAndChest() throws Exception {
        play(0);
        // The crate drops food and gold, each on a 70% roll; the test loads the dice (rolls 0-69) so both fall.
        Object dice = GameRunner.get("random");
        // The stub returns n × 7 mod 70 (0, 7, 14, … 63, then 0 again), all within 0-69, so every
        // 70% roll falls. The original generator is put back as soon as the crate is broken.
        GameRunner.set(GameRunner.gameClass("GameEngine"), "random", new java.util.Random() {
            private int n;

            @Override
            public int nextInt() {
                return n++ * 7 % 70;
            }
        });
        breakCrate();
        GameRunner.set(GameRunner.gameClass("GameEngine"), "random", dice);
        // Hurt earlier: walking over the food heals a tenth of the HP, and the gold beside it adds 30-100.
        int max = ((int[]) GameRunner.get("energyMax"))[0];
        ((int[]) GameRunner.get("currentEnergy"))[0] = max / 2;
        // With HP at half, for example 50 of 100, the food must add a tenth, giving 60. The gold
        // (state 2) must also be gone, picked up on the way.
        walkTo(drop(0));
        assertNull(drop(2));
        assertEquals(max / 2 + max / 10, hp());
        assertTrue(GameRunner.getInt("cash") >= 30);
        // The chest (dropped by enemy 11): hitting it without a key offers keys by SMS (39).
        GameRunner.hold(RIGHT, 2500);
        // Arena enemies uid 10, 11 and 12 are beaten in turn, each within 80 steps.
        for (int uid = 10; uid <= 12; uid++) {
            fight(uid, 80);
        }
        walkTo(drop(4));
        // On the chest, FIRE opens its dialog (21). With chestCount 0, the next FIRE leads to the
        // SMS prompt with exitCode 1, and RIGHT_SOFT goes back to play.
        GameRunner.keyUntil(FIRE, 21, 5000);
        assertEquals(0, GameRunner.getInt("chestCount"));
        GameRunner.keyUntil(FIRE, 39, 3000);
        assertEquals(1, GameRunner.getInt("exitCode"));
        GameRunner.keyUntil(RSK, 8, 3000);
        // With a key (found or bought) it opens: the key is spent and the reward shown (100).
        GameRunner.set(GameRunner.gameClass("GameEngine"), "chestCount", 1);
        GameRunner.keyUntil(FIRE, 21, 5000);
        GameRunner.keyUntil(FIRE, 100, 3000);
        assertEquals(0, GameRunner.getInt("chestCount"));
        GameRunner.keyUntil(FIRE, 8, 3000);
        Thread.sleep(500);
        // 500 ms after the reward closes, the opened chest must be gone from the actors.
        assertNull(drop(4));
    }

    @Test
    public void mapStatusAndPause() throws Exception {
        play(0);
        // Key 0 (48) opens screen 19 and LEFT_SOFT opens screen 31, each closed with RIGHT_SOFT.
        // RIGHT_SOFT then pauses (14), and FIRE returns to play.
        GameRunner.keyUntil(48, 19, 3000);
        GameRunner.keyUntil(RSK, 8, 3000);
        GameRunner.keyUntil(LSK, 31, 3000);
        GameRunner.keyUntil(RSK, 8, 3000);
        GameRunner.keyUntil(RSK, 14, 3000);
        GameRunner.keyUntil(FIRE, 8, 3000);
        // A left scroll limit (kind 2 subtype 10) is found even when it lies farther off than the right edge.
        Object mark = find("kind", 2, "subtype", 1);
        // The mark is moved to x 100 and the hero to x 700, so it lies 600 to the left;
        // findNearestTarget(true) must still return it.
        mark.getClass().getField("subtype").set(mark, 10);
        mark.getClass().getField("worldX").set(mark, 100);
        hero().getClass().getField("worldX").set(hero(), 700);
        assertEquals(mark, GameRunner.call("GameEngine", "findNearestTarget", new Class<?>[] {boolean.class}, true));
        // When the oldest popup (a hit) has risen, the next one (a heal) keeps its own type.
        ((int[]) GameRunner.get("popupTypes"))[1] = 1;
        ((int[]) GameRunner.get("popupOffsets"))[0] = 116;
        ((int[]) GameRunner.get("popupOffsets"))[1] = 80;
        // Slot 0 sits at offset 116, and slot 1 has type 1 at offset 80. With the count at 2,
        // within 300 ms the first popup is removed and the second moves to slot 0, keeping type 1.
        GameRunner.set(GameRunner.gameClass("GameEngine"), "popupCount", 2);
        Thread.sleep(300);
        assertEquals(1, GameRunner.getInt("popupCount"));
        assertEquals(1, ((int[]) GameRunner.get("popupTypes"))[0]);
    }

    @Test
    public void exitClearsStageAndLoadsNext() throws Exception {
        play(2);
        // Past the arena (a player gets there by beating it), the exit at x 750 ends the stage.
        hero().getClass().getField("worldX").set(hero(), 700);
        // Placing the hero at x 700 passes the arena, and 1 s of walking right carries it over x
        // 750.
        GameRunner.hold(RIGHT, 1000);
        GameRunner.waitScreen(15, 3000);
        GameRunner.keyUntil(FIRE, 9, 5000);
        assertEquals(3, GameRunner.getInt("stageIndex"));
        // Save byte 12 must hold 3, matching stageIndex, and the record store file must exist.
        assertEquals(3, ((byte[]) GameRunner.get("saveData"))[12]);
        assertTrue(SAVE.exists());
        GameRunner.keyUntil(FIRE, 8, 40000);
    }

    @Test
    public void timeOutAndNoHpLose() throws Exception {
        play(1);
        // Stage 1's mission gives 180 s; in its last second the time runs out: defeat (12).
        assertTrue(GameRunner.getInt("countdown") > 170000);
        // More than 170000 out of 180 s means countdown counts in milliseconds, so 1000 leaves one
        // second.
        GameRunner.set(GameRunner.gameClass("GameEngine"), "countdown", 1000);
        GameRunner.waitScreen(12, 5000);
        // Any key retries, from stage 0 as the code has it.
        GameRunner.keyUntil(FIRE, 9, 5000);
        assertEquals(0, GameRunner.getInt("stageIndex"));
        GameRunner.keyUntil(FIRE, 8, 40000);
        // Enemy hits drain the HP; at 0 the hero falls (13) and the defeat screen follows.
        ((int[]) GameRunner.get("currentEnergy"))[0] = 0;
        // HP was set to 0 directly. The defeat screen must follow with the hero in state 13.
        GameRunner.waitScreen(12, 5000);
        assertEquals(13, f(hero(), "state"));
    }

    @Test
    public void lastStageEndsInCredits() throws Exception {
        play(34);
        // Past the arena, the last stage's end trigger starts its closing script: a dialog, then victory.
        hero().getClass().getField("worldX").set(hero(), 700);
        GameRunner.hold(RIGHT, 1000);
        GameRunner.waitScreen(21, 3000);
        GameRunner.keyUntil(FIRE, 15, 5000);
        // After victory (15), FIRE leads to screen 6 with stageIndex 99, and RIGHT_SOFT returns
        // from there to the main menu (2).
        GameRunner.keyUntil(FIRE, 6, 5000);
        assertEquals(99, GameRunner.getInt("stageIndex"));
        GameRunner.keyUntil(RSK, 2, 3000);
    }
}
