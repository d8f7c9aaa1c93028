/**
 * Hero, weapon, armour, enemy and SMS product tables: hero levels 1..29, weapons 0..5 with
 * upgrade levels 0..10, armour tiers 1..5, products 0..3. Plain values.
 */
interface LevelStats {
    /** Resident sheets of "/2" loaded by StartupLoader while a stage loads (heroes 0 and 1 first). */
    int[] records = {0, 1, 5, 6, 7, 9, 12, 15, 19, 20, 23, 28};
    /** Three per upgrade level 0..10: gold cost to reach it, success threshold (1..100), attack bonus. */
    int[] upgradeTable = {
        0, 0, 0, 1000, 95, 1, 2000, 90, 2, 3000, 85, 3,
        4000, 80, 4, 5000, 75, 5, 6000, 70, 6, 7000, 65, 7,
        8000, 60, 8, 9000, 55, 9, 10000, 50, 10
    };
    /** Per weapon: base attack. */
    int[] weaponAttack = {0, 2, 4, 6, 8, 10};
    /** Per weapon: crit bonus in percent. */
    int[] critByPower = {0, 5, 5, 10, 10, 15};
    /** Per product: price; the SMS count needed is v / 2 for even v, v for odd v. Never 0. */
    int[] smsRoutes = {2, 2, 2, 2};
    /** Per product: price text in host mode 1. */
    int[] smsFallbackRoutes = {2, 2, 2, 2};
    /** Per product: string table 0 entry shown after the purchase. */
    int[] smsChannelIds = {242, 243, 244, 245};
    /** Enemy kinds 22, 21, 20, 23, 12, 35 by tier (hero level / 5): {HP / 100, damage, experience}. */
    int[][] statsKind22 = {{20, 4, 3}, {36, 6, 4}, {52, 8, 5}, {68, 10, 6}, {84, 12, 7}, {100, 14, 8}};
    /**
     * Rows are indexed by tier = hero level / 5, so levels 1..29 use tiers 0..5. Tier 2 (levels
     * 10..14) gives 52 * 100 = 5200 HP, 8 damage and 5 experience.
     */
    int[][] statsKind21 = {{20, 4, 3}, {36, 6, 4}, {52, 8, 5}, {68, 10, 6}, {84, 12, 7}, {100, 14, 8}};
    /**
     * Holds the same values row for row as kinds 22 and 21; each kind reads only its own array.
     */
    int[][] statsKind20 = {{20, 4, 3}, {36, 6, 4}, {52, 8, 5}, {68, 10, 6}, {84, 12, 7}, {100, 14, 8}};
    /**
     * Same six rows as the other kinds.
     */
    int[][] statsKind23 = {{20, 4, 3}, {36, 6, 4}, {52, 8, 5}, {68, 10, 6}, {84, 12, 7}, {100, 14, 8}};
    /**
     * Same six rows as the other kinds.
     */
    int[][] statsKind12 = {{20, 4, 3}, {36, 6, 4}, {52, 8, 5}, {68, 10, 6}, {84, 12, 7}, {100, 14, 8}};
    /**
     * Same six rows as the other kinds.
     */
    int[][] statsKind35 = {{20, 4, 3}, {36, 6, 4}, {52, 8, 5}, {68, 10, 6}, {84, 12, 7}, {100, 14, 8}};
    /** Module remaps (fromModule, toModule pairs) of hero sheet 1 for variants 0..4. */
    short[] frameSetA = {};
    /**
     * Variant 1. An empty map is installed by setFrameSet, but remap's pair loop never runs on it,
     * so every module draws unchanged.
     */
    short[] frameSetB = {};
    /**
     * Variant 2; empty, so no module is remapped.
     */
    short[] frameSetC = {};
    /**
     * Variant 3; empty, so no module is remapped.
     */
    short[] frameSetD = {};
    /**
     * Variant 4; empty, so no module is remapped.
     */
    short[] frameSetE = {};
    /** Per hero level: experience needed for the next level; -1 at the last level (29). */
    int[] EXP_NEEDED = {
        0, 10, 20, 30, 40, 50, 60, 70, 80, 90,
        100, 110, 120, 130, 140, 150, 160, 170, 180, 190,
        200, 210, 220, 230, 240, 250, 260, 270, 280, -1
    };
    /** Per hero level: base attack. */
    int[] baseAttack = {
        5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
        15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
        25, 26, 27, 28, 29, 30, 31, 32, 33, 34
    };
    /** Per hero level: rage gained per hit (rageGain; the gauge is full at 250). */
    int[] ragePerHit = {
        25, 25, 25, 25, 25, 30, 30, 30, 30, 30,
        35, 35, 35, 35, 35, 40, 40, 40, 40, 40,
        45, 45, 45, 45, 45, 50, 50, 50, 50, 50
    };
    /** Per hero level / 3: base max HP. */
    int[] baseMaxHp = {100, 120, 140, 160, 180, 200, 220, 240, 260, 280};
    /** Per armour tier 1..5 (index tier - 1): max HP bonus. */
    int[] armorHpBonus = {20, 40, 60, 80, 100};
    /** Per hero level / 5: defence taken off each hit on the hero (armorValues). */
    int[] baseDefense = {1, 2, 3, 4, 5, 6};
    /** Per hero level / 3: charge gained per tick of holding FIRE (chargeRate; 100 per level of charge). */
    int[] chargePerTick = {5, 5, 5, 10, 10, 10, 15, 15, 15, 20};
    /** Goals {kind (0 hits, 1 kills, 2 time, 3 attack level), threshold}, one bit each; none. */
    int[][] goals = {};
    /** Per armour: price in gold. */
    int[] goldPrices = {1000, 2000, 4000, 8000, 16000};
}
