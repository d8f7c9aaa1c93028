/**
 * Per-stage tables and the combat tables, one entry per stage id 0..34 (10 = prologue, 11 =
 * tutorial, 0 = trial stage). Plain values: the stages share level pack "/3" (stage 1 "/4", the
 * last stage "/5"), background record 0 of "/15" and tile sheets 0/1 of "/17".
 */
interface ActionTables {
    /** Per stage: story page before, story page after (-1 = none, else 0..9), next stage (99 = credits), stage sharing the maps. */
    int[][] stageGraph = {
        {-1, -1, 1, 0}, {-1, -1, 2, 1}, {-1, -1, 3, 2}, {-1, -1, 4, 3}, {-1, -1, 5, 4},
        {-1, -1, 6, 5}, {-1, -1, 7, 6}, {-1, -1, 8, 7}, {-1, -1, 9, 8}, {-1, -1, 12, 9},
        {-1, -1, 11, 10}, {-1, 0, 0, 11}, {-1, -1, 13, 12}, {-1, -1, 14, 13}, {-1, -1, 15, 14},
        {-1, -1, 16, 15}, {-1, -1, 17, 16}, {-1, -1, 18, 17}, {-1, -1, 19, 18}, {-1, -1, 20, 19},
        {-1, -1, 21, 20}, {-1, -1, 22, 21}, {-1, -1, 23, 22}, {-1, -1, 24, 23}, {-1, -1, 25, 24},
        {-1, -1, 26, 25}, {-1, -1, 27, 26}, {-1, -1, 28, 27}, {-1, -1, 29, 28}, {-1, -1, 30, 29},
        {-1, -1, 31, 30}, {-1, -1, 32, 31}, {-1, -1, 33, 32}, {-1, -1, 34, 33}, {-1, -1, 99, 34}
    };
    /** Per stage: first record in "/15" of the background map (3 records from there). */
    int[] stageBackgrounds = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /** Per stage: level pack resource (records 0..6); "/4" is stage 1, "/5" the last stage. */
    String[] levelPaths = {
        "/3", "/4", "/3", "/3", "/3", "/3", "/3", "/3", "/3",
        "/3", "/3", "/3", "/3", "/3", "/3", "/3", "/3", "/3",
        "/3", "/3", "/3", "/3", "/3", "/3", "/3", "/3", "/3",
        "/3", "/3", "/3", "/3", "/3", "/3", "/3", "/5"
    };
    /** Per stage: music track (1..9). */
    int[] stageMusic = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    /** Per stage: ambient effect (0 none, 1 animations, 2 particles, 3 snow). */
    int[] stageAmbience = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /** Names of the stage select rows. */
    String[] levelNames = {
        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
        "10", "11", "12", "13", "14", "15", "16", "17", "18", "19",
        "20", "21", "22", "23", "24", "25", "26", "27", "28", "29",
        "30", "31", "32", "33", "34"
    };
    /** Second text set of the stage select rows. */
    String[] levelTitles = {
        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
        "10", "11", "12", "13", "14", "15", "16", "17", "18", "19",
        "20", "21", "22", "23", "24", "25", "26", "27", "28", "29",
        "30", "31", "32", "33", "34"
    };
    /** Row count of the stage select. */
    String[] levelList = levelNames;
    /** Per stage: script started on entry, -1 = none. */
    int[] stageScripts = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    /** Four per stage: first and last line (string table 1) of the start dialog, then of the end dialog; -1 = none. */
    int[] stageMessageIds = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, 20, 21, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    /** Two per stage: records in "/17" of the background and foreground tile sheets (-1 = no foreground). */
    int[] stageSheets = {
        0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1,
        0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1,
        0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1,
        0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1
    };
    /** Per stage: image set of the stage tile sheets. */
    int[] stageFrameSets = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /** Per stage: palette of the stage tile sheets. */
    int[] tilePalettes = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /** Per stage: palette of actor kinds that follow the stage palette. */
    int[] stagePalettes = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /** Per stage: hero played (0 or 1); stages 9 and 11 do not read it. */
    int[] stageHeroes = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /** Hero 0: {player state, damage factor in tenths} per attacking state. */
    int[][] heroADamage = {
        {3, 10}, {4, 10}, {5, 10}, {6, 10}, {7, 10},
        {8, 10}, {17, 10}, {18, 10}, {19, 10}, {20, 10}
    };
    /** Hero 1: {player state, damage factor in tenths} per attacking state. */
    int[][] heroBDamage = {
        {3, 10}, {4, 10}, {5, 10}, {6, 10}, {7, 10},
        {8, 10}, {17, 10}, {18, 10}, {19, 10}, {20, 10}
    };
    /** Hero 0, enemy already hurt: {player state, hurt-state offset per attack type 1..4}. */
    int[][] heroAReactions = {
        {3, 7, 24, 0, 0}, {4, 7, 24, 0, 0}, {5, 7, 24, 0, 0}, {6, 7, 24, 0, 0}, {7, 7, 24, 0, 0},
        {8, 7, 24, 0, 0}, {17, 7, 24, 0, 0}, {18, 7, 24, 0, 0}, {19, 7, 24, 0, 0}, {20, 7, 24, 0, 0}
    };
    /** Hero 1, enemy already hurt: {player state, hurt-state offset per attack type 1..4}. */
    int[][] heroBReactions = {
        {3, 7, 24, 0, 0}, {4, 7, 24, 0, 0}, {5, 7, 24, 0, 0}, {6, 7, 24, 0, 0}, {7, 7, 24, 0, 0},
        {8, 7, 24, 0, 0}, {17, 7, 24, 0, 0}, {18, 7, 24, 0, 0}, {19, 7, 24, 0, 0}, {20, 7, 24, 0, 0}
    };
    /** Hero 0, enemy not hurt: {player state, hurt-state offset per attack type 1..4}. */
    int[][] heroAHeavyReactions = {
        {3, 4, 21, 0, 0}, {4, 4, 21, 0, 0}, {5, 4, 21, 0, 0}, {6, 4, 21, 0, 0}, {7, 4, 21, 0, 0},
        {8, 4, 21, 0, 0}, {17, 4, 21, 0, 0}, {18, 4, 21, 0, 0}, {19, 4, 21, 0, 0}, {20, 4, 21, 0, 0}
    };
    /** Hero 1, enemy not hurt: {player state, hurt-state offset per attack type 1..4}. */
    int[][] heroBHeavyReactions = {
        {3, 4, 21, 0, 0}, {4, 4, 21, 0, 0}, {5, 4, 21, 0, 0}, {6, 4, 21, 0, 0}, {7, 4, 21, 0, 0},
        {8, 4, 21, 0, 0}, {17, 4, 21, 0, 0}, {18, 4, 21, 0, 0}, {19, 4, 21, 0, 0}, {20, 4, 21, 0, 0}
    };
    /** {player state, hit-stop of the player, hit-stop of the enemy, feedback (0 = none)}. */
    int[][] hitPauseTable = {
        {3, 0, 0, 0}, {4, 0, 0, 0}, {5, 0, 0, 0}, {6, 0, 0, 0}, {7, 0, 0, 0},
        {8, 0, 0, 0}, {17, 0, 0, 0}, {18, 0, 0, 0}, {19, 0, 0, 0}, {20, 0, 0, 0}
    };
    /** Summoned ally by summon tier: {HP / 100, damage, experience}. */
    int[][] summonStats = {
        {5, 4, 3}, {9, 6, 4}, {13, 8, 5}, {17, 10, 6}, {21, 12, 7}, {25, 14, 8}
    };
}
