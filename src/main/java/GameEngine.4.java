import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameEngine extends Canvas implements LevelStats, ActionTables, Runnable {
    private static SpriteSheet ui;
    public static SpriteSheet[] sp;
    private static SpriteSheet bg;
    private static Graphics g;
    private static int lastGameState;
    public static int gameCounter;
    private static int time;
    private static SpriteSheet helpSheet;
    private static int menuCounter;
    private static int animID;
    private static int animID2;
    public static int playerNum;
    public static int score;
    private static int ammo2;
    public static int[] exp = new int[2];
    public static int[] xp2 = new int[2];
    public static int[] hp = new int[2];
    public static int[] cost = new int[2];
    public static int[] enemyHP = new int[2];
    public static int[] extraStat = new int[2];
    public static int[] spd = new int[2];
    public static int[] dropRateMax = new int[2];
    public static int[] atk = new int[2];
    private static int[] weaponLevel = new int[2];
    public static int attackPower = 0;
    public static int[] weaponParam = new int[2];
    public static int[] nowAtk = new int[2];
    public static int coinMax = 2400;
    public static int ammo = 300;
    public static int[] maxLv = new int[2];
    private static int[] atkLevel = new int[2];
    private static int[] spdLevel = new int[2];
    private static int[] possession = new int[2];
    private static int[] upgradeLevels = new int[12];
    private static int primaryItem;
    private static int primaryCount;
    private static int secondaryItem;
    private static int secondaryCount;
    private static int xp3;
    public static boolean paused;
    private static int chance;
    private static int[] lv = new int[2];
    private static boolean flashbacklight;
    public static int combo;
    public static boolean paused2;
    public static int lastObjective = -1;
    public static boolean strongAttack = false;
    public static int delayToNextAction = 0;
    private static boolean ready2Start = false;
    private static boolean nextActionButton = false;
    private static boolean readyToPunch = false;
    private static boolean readyToBlock = false;
    private static boolean allInputEnabled = false;
    private static int textWidth;
    private static int textHeight;
    static int earnedCoins;
    private static byte bossID = 0;
    private static int defaultHaste;
    public static int stageId;
    private static boolean item;
    private static boolean gameOver;
    private static boolean unlocked;
    public static boolean powerLocked;
    static boolean[] upgradeEnabled;
    private static boolean[] upgrade;
    private static int menuID;
    public static int hitCount;
    private static int energy;
    public static Actor player;
    private static String[][] TEXT;
    private static byte[] rs;
    private static boolean zero;
    private static int lineHeight;

    /**
     * Eight help pages. Memory is freed first by dropping the background, and then any missing
     * sprite sheets are loaded from resource "/2".
     */
    private static void levelSelect() {
        if (bg != null) {
            bg = null;
            System.gc();
        }
        if (sp[6] == null || sp[0] == null) {
            try {
                resImgs("/2");
                if (sp[6] == null) {
                    sp[6] = loadSprite(6);
                    sp[6].setBounds(0, 0, -1, -1);
                    sp[6].build();
                }
                if (sp[0] == null) {
                    sp[0] = loadSprite(0);
                    sp[0].setBounds(0, 0, -1, -1);
                    sp[0].build();
                }
                if (sp[1] == null) {
                    sp[1] = loadSprite(1);
                    sp[1].setBounds(0, 0, -1, -1);
                    sp[1].build();
                }
                if (sp[20] == null) {
                    sp[20] = loadSprite(20);
                    sp[20].setBounds(0, 0, -1, -1);
                    sp[20].build();
                }
                closeStream();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        g.setColor(0x330D03);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x7E3203);
        g.fillRect(0, 0, 240, 5);
        g.fillRect(0, 315, 240, 5);
        g.drawLine(0, 6, 240, 6);
        g.drawLine(0, 8, 240, 8);
        g.drawLine(0, 313, 240, 313);
        g.drawLine(0, 311, 240, 311);
        g.setColor(0xB3B98D);
        g.fillRect(4, 22, 232, 276);
        g.setColor(0x068880);
        g.fillRect(7, 25, 226, 270);
        g.setColor(0xCA7910);
        g.drawRect(4, 22, 231, 276);
        g.drawRect(7, 25, 225, 269);
        g.drawRect(9, 27, 221, 265);
        g.setColor(0xF9C202);
        g.fillRect(77, 0, 86, 20);
        g.setColor(0x9C050C);
        g.fillRect(80, 0, 80, 19);
        g.setColor(0x740603);
        g.fillRect(80, 0, 80, 3);
        g.fillRect(80, 12, 80, 4);
        g.setColor(0x3A0302);
        g.fillRect(80, 16, 80, 3);
        drawColoredText(g, 0xFFFFFF, TEXT[0][3], 120, 10, 3);
        if (menuCounter == 0) {
            helpSheet.drawFrame(g, 18, 0, 0, 0, 0, 0);
            drawSymbolText(g, TEXT[0][93], 40, 60);
            drawSymbolText(g, TEXT[0][94], 40, 90);
            // The animation frame advances every second tick and loops. For example, gameCounter
            // 37 gives frame 18 modulo the frame count.
            sp[0].drawAnimation(g, 2, gameCounter / 2 % sp[0].frameCount(2), 80, 230, 0, 0, 0);
            sp[1].drawAnimation(g, 2, gameCounter / 2 % sp[1].frameCount(2), 160, 230, 1, 0, 0);
        } else if (menuCounter == 1) {
            helpSheet.drawFrame(g, 18, 0, 0, 0, 0, 0);
            drawSymbolText(g, TEXT[0][95], 40, 60);
            drawSymbolText(g, TEXT[0][96], 40, 90);
            // A new random animation is picked every 30 ticks.
            if (gameCounter % 30 == 0) {
                animID = randomRange(3, 6);
            }
            sp[0].drawAnimation(g, animID, gameCounter / 2 % sp[0].frameCount(animID), 180, 230, 1, 0, 0);
            sp[1].drawAnimation(g, animID, gameCounter / 2 % sp[1].frameCount(animID), 60, 230, 0, 0, 0);
        } else if (menuCounter == 2) {
            helpSheet.drawFrame(g, 18, 0, 0, 0, 0, 0);
            drawSymbolText(g, TEXT[0][97], 40, 60);
            drawSymbolText(g, TEXT[0][98], 40, 90);
            if (gameCounter % 30 == 0) animID = randomRange(18, 21);
            sp[0].drawAnimation(g, animID, gameCounter / 2 % sp[0].frameCount(animID), 60, 230, 0, 0, 0);
        } else if (menuCounter == 3) {
            helpSheet.drawFrame(g, 18, 0, 0, 0, 0, 0);
            // The sequence restarts every 20 ticks. Frames are clamped at 15 and 8 so that the
            // last frame holds until the restart.
            if (gameCounter % 20 == 0) {
                animID = 17;
                animID2 = 0;
            }
            sp[6].drawAnimation(g, 38, animID2 <= 15 ? animID2 : 15, 180, 200, 1, 0, 0);
            sp[0].drawAnimation(g, animID, animID2 <= 8 ? animID2 : 8, 180, 230, 1, 0, 0);
            sp[6].drawAnimation(g, 38, animID2 <= 15 ? animID2 : 15, 60, 200, 0, 0, 0);
            sp[1].drawAnimation(g, animID, animID2 <= 8 ? animID2 : 8, 60, 230, 0, 0, 0);

            drawSymbolText(g, TEXT[0][99], 40, 60);
            drawSymbolText(g, TEXT[0][100], 40, 90);
            animID2++;
        } else if (menuCounter == 4) {
            helpSheet.drawFrame(g, 18, 0, 0, 0, 0, 0);
            drawSymbolText(g, TEXT[0][101], 40, 60);
            drawSymbolText(g, TEXT[0][102], 40, 90);
            do {
                if (gameCounter % 30 == 0) animID = randomRange(0, 18);
            } while (animID == 12 || animID == 13);
            sp[0].drawAnimation(g, animID, gameCounter / 2 % sp[0].frameCount(animID), 60, 230, 0, 0, 0);
            sp[1].drawAnimation(g, animID, gameCounter / 2 % sp[1].frameCount(animID), 80, 230, 0, 0, 0);
        } else if (menuCounter == 5) {
            helpSheet.drawFrame(g, 18, 0, 0, 0, 0, 0);
            drawSymbolText(g, TEXT[0][103], 40, 60);
            drawSymbolText(g, TEXT[0][104], 40, 90);
            if (gameCounter % 30 == 0) {
                animID = randomRange(6, 9);
            }
            sp[0].drawAnimation(g, animID, gameCounter / 2 % sp[0].frameCount(animID), 180, 230, 1, 0, 0);
            sp[1].drawAnimation(g, animID, gameCounter / 2 % sp[1].frameCount(animID), 60, 230, 0, 0, 0);
        } else if (menuCounter == 6) {
            helpSheet.drawFrame(g, 18, 0, 0, 0, 0, 0);
            drawSymbolText(g, TEXT[0][111], 40, 60);
            drawSymbolText(g, TEXT[0][112], 40, 90);
            if (gameCounter % 30 == 0) animID = 14;
            sp[0].drawAnimation(g, animID, gameCounter / 2 % sp[0].frameCount(animID), 180, 230, 1, 0, 0);
            sp[1].drawAnimation(g, animID, gameCounter / 2 % sp[1].frameCount(animID), 60, 230, 0, 0, 0);
        } else if (menuCounter == 7) {
            helpSheet.drawFrame(g, 19, 0, 0, 0, 0, 0);
            for (int i = 105; i <= 110; i++) {
                drawAlignedText(g, TEXT[0][i], 120, 100 + lineHeight * (i - 105), 17);
            }
        }

        // The page indicator is 1-based, showing "1/8" through "8/8".
        drawText(g, (menuCounter + 1) + "/" + 8, 187, 246, 0, 2);
        drawSoftKeyLabels(-1, 33);

        // Paging wraps in both directions, from 7 to 0 and from 0 to 7. The animation is reset so
        // that the new page starts from its first animation.
        if (isJustPressed(8256)) {
            menuCounter++;
            animID = 0;
            if (menuCounter >= 8) {
                menuCounter = 0;
            }
        } else if (isJustPressed(4112)) {
            menuCounter--;
            animID = 0;
            if (menuCounter < 0) menuCounter = 7;
        }

        if (isJustPressed(131072)) {
            // Returning to state 2 releases the two sheets that this screen may have loaded.
            if (lastGameState == 2) {
                sp[6] = null;
                sp[0] = null;
                System.gc();
            }
            if (lastGameState == 14) {
                menuID = 0;
            }
            setScreen(lastGameState);
        }
    }

    private static void clearScreen() {
        // The clip is reset first so that the fill covers the full 240x320 screen even after an
        // earlier draw narrowed it.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * upgradeLevels keeps six slots per player: 0-5 for player 0 and 6-11 for player 1. i must
     * stay within 0..5.
     */
    private static int getSlot(int i, int u) {
        if (u == 0) return upgradeLevels[i + 0];
        else return upgradeLevels[i + 6];
    }

    /**
     * Index 0 or below always counts as set. Index 5 depends on counter 0 for either player. Other
     * indices read the player's half of upgrade, with player 1 offset by 6.
     */
    private static boolean isFlagSet(int i, int u) {
        if (i <= 0) {
            return true;
        } else if (i == 5) {
            return isCounterReady(0);
        } else {
            if (u == 0) {
                return upgrade[i];
            } else {
                return upgrade[i + 6];
            }
        }
    }

    private static void updateTick() {
        // Both resources regenerate by one per tick up to their caps of 2400 and 300.
        if (coinMax < 2400) coinMax++;
        if (ammo < 300) ammo++;
        if (Actor.altMode) {
            // Alt mode drains one unit per tick. It ends at zero unless powerLocked holds it, and
            // leaving alt mode resets the player state and attack power.
            dropRateMax[playerNum]--;
            if (dropRateMax[playerNum] <= 0 && !powerLocked) {
                Actor.altMode = false;
                player.setState(0);
                attackPower = 0;
                if (playerNum == 1) player.sheet.setMode(-1);
            }
        }
        if (chance > 500) {
            int i = 0;
            // From stage 3 on, i stays 0, so only text 161 can appear. Note that the text indices
            // are not in the same order as i.
            if (stageId < 3) i = randomRange(0, 9);
            if (i == 0) showText(TEXT[0][161], false);
            else if (i == 1) showText(TEXT[0][162], false);
            else if (i == 2) showText(TEXT[0][164], false);
            else if (i == 3) showText(TEXT[0][165], false);
            else if (i == 4) showText(TEXT[0][166], false);
            else if (i == 5) showText(TEXT[0][167], false);
            else if (i == 6) showText(TEXT[0][168], false);
            else if (i == 7) showText(TEXT[0][169], false);
            else if (i == 8) showText(TEXT[0][163], false);
        }
        chance++;

        // each bit of lv marks a goal from the table that has already been reached
        for (int j = 0; j < TIMER_GFX.length; j++) {
            if ((lv[playerNum] & (1 << j)) != 0) continue;
            boolean flag = false;
            switch (TIMER_GFX[j][0]) {
                case 0:
                    if (hitCount >= TIMER_GFX[j][1]) flag = true;
                    break;
                case 1:
                    if (nowAtk[playerNum] >= TIMER_GFX[j][1]) flag = true;
                    break;
                case 2:
                    if (time >= TIMER_GFX[j][1]) flag = true;
                    break;
                case 3:
                    if (atkLevel[playerNum] >= TIMER_GFX[j][1]) flag = true;
                    break;
                default:
                    break;
            }
            if (flag) {
                lv[playerNum] |= (1 << j);
                showText(TEXT[0][169], true);
            }
        }
    }

    /**
     * exp starts at 1 because it indexes the level tables. The two item choices are kept from the
     * stored record while their counts are cleared.
     */
    private static void resetGameData() {
        exp[0] = 1;
        exp[1] = 1;
        xp2[0] = 0;
        xp2[1] = 0;
        nowAtk[0] = 0;
        nowAtk[1] = 0;
        maxLv[0] = 0;
        maxLv[1] = 0;
        atkLevel[0] = 1;
        atkLevel[1] = 1;
        spdLevel[0] = 0;
        spdLevel[1] = 0;
        possession[0] = 0;
        possession[1] = 0;
        stageId = 10;
        item = true;
        gameOver = false;
        unlocked = false;
        flashbacklight = false;

        for (int n = 0; n < 12; n++) {
            upgradeLevels[n] = 0;
        }

        primaryItem = rs[16];
        primaryCount = 0;
        secondaryItem = rs[18];
        secondaryCount = 0;
        xp3 = 0;
        ammo2 = 0;

        for (int n = 0; n < 3; n++) {
            upgradeEnabled[n] = false;
        }

        score = 0;
        bossID = 0;
        defaultHaste = 0;
        energy = 0;
        earnedCoins = 0;
        for (int count = 0; count < 12; count++) {
            upgrade[count] = false;
        }
        // Writes the reset values back at once so the record matches memory.
        saveGame();
    }

    /**
     * Save record layout: exp bytes at 0-1, xp2 and nowAtk shorts at 2-9, flags at 13-15, items at
     * 16-20, upgradeEnabled at 22-24, upgrade flags at 25-36, upgradeLevels at 37-48, coins per
     * player at 49/50, score int at 51, ammo2 int at 55, and bytes at 63-65.
     */
    private static void saveGame() {
        System.out.println("Saving Game Data.... now save level " + stageId);
        writeByte(rs, 0, exp[0]);
        writeByte(rs, 1, exp[1]);
        // The cast to short keeps only the low 16 bits, so values above 32767 are stored wrapped.
        writeShort(rs, 2, (short) xp2[0]);
        writeShort(rs, 4, (short) xp2[1]);

        writeShort(rs, 6, (short) nowAtk[0]);
        writeShort(rs, 8, (short) nowAtk[1]);

        writeByte(rs, 13, item ? 1 : 0);
        writeByte(rs, 14, gameOver ? 1 : 0);
        writeByte(rs, 15, unlocked ? 1 : 0);
        // Recomputes the derived stats from the exp levels. false leaves cost untouched.
        loadLevelTables(false);
        for (int n = 0; n < 12; n++) {
            writeByte(rs, 37 + n, upgradeLevels[n]);
        }
        // Stage 11 never writes earned coins, so the stored amount for that player is kept.
        if (stageId != 11) {
            if (playerNum == 0) writeByte(rs, 49, earnedCoins);
            else writeByte(rs, 50, earnedCoins);
        }

        writeByte(rs, 16, primaryItem);
        writeByte(rs, 17, primaryCount);
        writeByte(rs, 18, secondaryItem);
        writeByte(rs, 19, secondaryCount);
        writeByte(rs, 20, xp3);
        for (int n = 0; n < 3; n++) {
            // Only enabled entries are written. For a false entry, whatever byte is already at
            // that offset stays.
            if (upgradeEnabled[n]) writeByte(rs, 22 + n, 1);
        }
        writeInt(rs, 51, score);
        writeInt(rs, 55, ammo2);
        writeByte(rs, 63, (int) bossID);
        writeByte(rs, 64, defaultHaste);
        writeByte(rs, 65, energy);
        syncSaveRecord(true);

        for (int n = 0; n < 12; n++) {
            if (upgrade[n]) writeByte(rs, 25 + n, 1);
            else writeByte(rs, 25 + n, 0);
        }
    }

    public static void nextLevel() {
        // Both players advance together, but only while the active player is below level 29. This
        // keeps exp a valid table index and a byte in the save.
        if (exp[playerNum] < 29) {
            exp[playerNum]++;
            exp[(playerNum + 1) % 2]++;
        }
        xp2[playerNum] = 0;
        xp2[(playerNum + 1) % 2] = 0;
        combo = 0;
        paused = false;
        paused2 = true;
        loadLevelTables(true);
    }

    /**
     * The tables are indexed by exp (1..29). COST_GFX and REPAIR_COST step every 3 levels and
     * EFFECT_GFX every 5. For example, exp 14 reads COST_GFX[4] and EFFECT_GFX[2].
     */
    private static void loadLevelTables(boolean playerActivated) {
        hp[0] = EXP_NEEDED[exp[0]];
        hp[1] = EXP_NEEDED[exp[1]];

        if (defaultHaste > 0) {
            // defaultHaste is 1-based, and a value of n adds DRAIN_GFX[n - 1] on top of the base
            // enemy value.
            enemyHP[0] = COST_GFX[exp[0] / 3] + DRAIN_GFX[defaultHaste - 1];
            enemyHP[1] = COST_GFX[exp[1] / 3] + DRAIN_GFX[defaultHaste - 1];
        } else {
            enemyHP[0] = COST_GFX[exp[0] / 3];
            enemyHP[1] = COST_GFX[exp[1] / 3];
        }
        atk[0] = EFFECT_GFX[exp[0] / 5];
        atk[1] = EFFECT_GFX[exp[0] / 5];
        spd[0] = REPAIR_COST[exp[0] / 3];
        spd[1] = REPAIR_COST[exp[0] / 3];
        weaponLevel[0] = EXP[exp[0]];
        weaponLevel[1] = EXP[exp[1]];
        weaponParam[0] = DROP_ITEM[exp[0]];
        weaponParam[1] = DROP_ITEM[exp[1]];
        if (playerActivated) {
            // Only on a level change is the active player's cost refilled from the new enemyHP.
            cost[playerNum] = enemyHP[playerNum];
        }
    }

    /**
     * Tutorial step machine driven by lastObjective, running from -1 up to 9. Each step advances
     * when the running script stops, and most steps restart the scripts for the next one.
     */
    private static void updateTutorial() {
        if (!ready2Start) {
            player.spawnEffect(158, 6, 34, 302);
        }
        if (!nextActionButton) {
            player.spawnEffect(158, 6, 36, 302);
        }
        if (!readyToPunch) {
            player.spawnEffect(158, 6, 35, 302);
        }
        if (!readyToBlock) {
            player.spawnEffect(158, 6, 37, 302);
        }
        if (delayToNextAction > 0 && lastObjective != -1) {
            // Maps the objective to the actor state that shows its hint. Objective 2 picks 16 or
            // 17 by strongAttack, and state 15 is never spawned.
            int progress = 15 + lastObjective;
            if (lastObjective == 0) progress = 15;
            else if (lastObjective == 2) {
                if (strongAttack) {
                    progress = 16;
                } else {
                    progress = 17;
                }
            }
            // The hint is spawned only when the focus is not already showing it and the player is
            // not in states 6-8.
            if (player.focus == null || player.focus.state != progress) {
                if (progress != 15 && player.state != 6 && player.state != 7 && player.state != 8)
                    player.spawnIfEmpty(progress, player.x, player.y);
            }
        }

        // Resources are zeroed every tick, so they are only available in the steps that set them
        // again below (250 in step 2, 300 ammo in step 3).
        dropRateMax[playerNum] = 0;
        ammo = 0;
        coinMax = 0;

        switch (lastObjective) {
            case -1:
                Actor.lockTimer = 1;
                delayToNextAction = 30;
                lastObjective += 1;
                ready2Start = false;
                nextActionButton = false;
                readyToPunch = false;
                readyToBlock = false;
                break;
            case 0:
                if (isJustPressed(16388)) {
                    ready2Start = true;
                }
                if (isJustPressed(4112)) {
                    nextActionButton = true;
                }
                if (isJustPressed(8256)) {
                    readyToBlock = true;
                }
                if (isJustPressed(33024)) {
                    readyToPunch = true;
                }
                // Movement is unlocked once all four inputs have been seen, and allInputEnabled
                // keeps this from repeating.
                if (ready2Start && nextActionButton && readyToPunch && readyToBlock && allInputEnabled == false) {
                    Actor.stopped = false;
                    Actor.lockTimer = 10;
                    allInputEnabled = true;
                }
                if (Actor.stopped && allInputEnabled == true) {
                    delayToNextAction = 30;
                    Actor.stopped = false;
                    lastObjective += 1;
                    resetScripts();
                    startScript(lastObjective);
                    Actor.lockTimer = 1;
                }
                break;
            case 1:
                if (Actor.stopped) {
                    Actor.stopped = false;
                    delayToNextAction = 30;
                    lastObjective += 1;
                    resetScripts();
                    startScript(lastObjective);
                    Actor.lockTimer = 1;
                }
                break;
            case 2:
                dropRateMax[playerNum] = 250;
                if (Actor.stopped) {
                    Actor.stopped = false;
                    lastObjective += 1;
                    delayToNextAction = 30;
                    resetScripts();
                    startScript(lastObjective);
                    Actor.lockTimer = 1;
                }
                break;
            case 3:
                ammo = 300;
                if (Actor.stopped) {
                    Actor.stopped = false;
                    lastObjective = 4;
                    delayToNextAction = 30;
                    resetScripts();
                    startScript(4);
                    Actor.lockTimer = 1;
                }
                break;
            case 4:
                if (Actor.stopped) {
                    Actor.stopped = false;
                    delayToNextAction = 30;
                    // Step 4 jumps straight to objective 7 while starting script 5.
                    lastObjective = 7;
                    resetScripts();
                    startScript(5);
                }
                break;
            case 5:
                ammo = 0;
                if (Actor.stopped) {
                    Actor.stopped = false;
                    lastObjective += 1;
                    resetScripts();
                    startScript(lastObjective);
                }
                break;
            case 6:
                if (Actor.stopped) {
                    Actor.stopped = false;
                    lastObjective += 1;
                    resetScripts();
                    startScript(lastObjective);
                }
                break;
            case 7:
                if (Actor.stopped) {
                    Actor.stopped = false;
                    lastObjective += 1;
                    player.setState(0);
                }
                break;
            default:
                break;
        }
        // Script 8 is started exactly once, and then the screen changes after every script has
        // finished.
        if (lastObjective == 8) {
            resetScripts();
            startScript(lastObjective);
            lastObjective += 1;
        }
        if (lastObjective == 9 && !anyScriptRunning()) {
            setScreen(15);
        }
    }

    private static void drawText(Graphics g, String text, int x, int y, int format, int fontType) {
        drawGlyphs(text, x, y, format, fontType, -1);
    }

    private static void drawNumber(Graphics g, int pnt, int x, int y, int format, int fontType) {
        String pntStr = pnt + "";
        drawGlyphs(pntStr, x, y, format, fontType, -1);
    }

    private static void drawGlyphs(String pntStr, int x, int y, int format, int fontType, int buffer) {
        while (pntStr.length() < -1) {
            pntStr = "0" + pntStr;
        }

        // glyph offset, glyph width, glyph height and letter spacing of the chosen font
        int[] info = new int[4];
        if (fontType == 0) {
            info[0] = 14;
            info[1] = 16;
            info[2] = 16;
            info[3] = 0;
        } else if (fontType == 1) {
            info[0] = 0;
            info[1] = 8;
            info[2] = 8;
            info[3] = 0;
        } else if (fontType == 2) {
            info[0] = 28;
            info[1] = 8;
            info[2] = 8;
            info[3] = -1;
        }

        // Aligns the string when an anchor other than top-left is given
        if ((format & (Graphics.BOTTOM | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER)) != 0) {
            measureText(pntStr, info); // Sends values to measureText to size the string
            if ((format & Graphics.RIGHT) != 0) { // if its right-justified...
                x -= textWidth;
            } else if ((format & Graphics.HCENTER) != 0) { // if its center-justified...
                // Halves the width to centre the text. For example, a width of 30 shifts it left
                // by 15.
                x -= textWidth >> 1;
            }
            if ((format & Graphics.BOTTOM) != 0) {
                y -= textHeight;
            } else if ((format & Graphics.VCENTER) != 0) {
                y -= textHeight >> 1;
            }
        }
        int txtX = x;
        int txtY = y;

        for (int i = 0; i < pntStr.length(); i++) {
            char c = pntStr.charAt(i);
            // Digits map to frames offset + 0..9, and the symbols sit at offset + 10..14. For
            // example, with fontType 2, '7' draws frame 35 and '/' draws frame 40.
            int id = c - '0' + info[0];
            if (c == '/') id = info[0] + 12;
            else if (c == '+') id = info[0] + 10;
            else if (c == '-') id = info[0] + 11;
            else if (c == ':') id = info[0] + 13;
            else if (c == '%') id = info[0] + 14;
            // frameModules holds four entries per module reference, so frameOffsets[id] << 2 finds
            // the first module of glyph frame id, and its low byte selects the width in
            // moduleWidths. Each glyph advances the pen by that width plus the font's letter
            // spacing.
            int fId = sp[20].frameModules[sp[20].frameOffsets[id] << 2] & 0xFF;
            sp[20].drawFrame(g, id, txtX, txtY, 0, 0, 0);
            txtX += (sp[20].moduleWidths[fId] & 0xFF) + info[3];
        }
    }

    private static void measureText(String pntStr, int[] info) {
        textWidth = 0;
        textHeight = info[2];
        int textX = 0;
        for (int i = 0; i < pntStr.length(); i++) {
            char c = pntStr.charAt(i);
            // Only '/' is remapped here, and it goes to frame 40 (font 2 offset 28 + 12). The
            // width is the sum of glyph advances, and the height is the font's glyph height.
            int id = c - '0' + info[0];
            if (c == '/') id = 28 + 12;
            int fId = sp[20].frameModules[sp[20].frameOffsets[id] << 2] & 0xFF;
            textX += (sp[20].moduleWidths[fId] & 0xFF) + info[3];
        }
        if (textX > textWidth) textWidth = textX;
    }

    /**
     * f selects one part: 0 is the level base, 1 is DIFFICULTY[t], and 2 is the upgrade bonus. Any
     * other f gives the sum of all three in alt mode, otherwise just the base.
     */
    static int getStat(int t, int f) {
        int level = exp[playerNum];
        int result = EXP[level];
        int result2 = DIFFICULTY[t];
        // UPGRADE_STATS stores three values per upgrade level, and this reads the third. For
        // example, slot level 2 reads index 8.
        int result4 = UPGRADE_STATS[3 * getSlot(t, playerNum) + 2];
        if (f == 0) {
            return result;
        } else if (f == 1) {
            return result2;
        } else if (f == 2) {
            return result4;
        } else {
            if (Actor.altMode) return result + result2 + result4;
            return result;
        }
    }
}
