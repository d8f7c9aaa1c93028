import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements LevelStats, ActionTables, Runnable
{

	private static Sprite activeSprite;
	public static Sprite[] sprites;
	private static Graphics graphics;
	public static int frameCounter;
	public static int cameraX;
	public static int cameraY;
	public static int scrollX;
	public static int scrollY;
	public static int scrollSpeed;
	public static int shakeX;
	public static int shakeY;
	public static int shakeTimer;
	public static short[] counters = new short[4];
	public static int difficulty = 2;
	public static Actor borderActor;
	static int sceneState;
	private static Sprite uiSprites;
	public static int playerIndex;
	public static int menuIndex;
	public static int[] savedX = new int[2];
	public static int[] savedY = new int[2];
	public static int[] savedHp = new int[2];
	public static int[] savedMaxHp = new int[2];
	public static int[] savedLevel = new int[2];
	public static int ammoRegen = 2400;
	public static boolean paused;
	public static boolean soundEnabled;
	private static int menuChoice;
	public static int stageIndex;
	private static boolean isFirstRun;
	private static boolean gameOver;
	private static boolean vibrateOn;
	public static boolean showingBattleEnd;
	public static boolean needsRedraw;
	public static boolean inputLocked;
	private static Actor dialogActor;
	private static boolean keepSprites;
	public static Actor enemyActor;
	public static boolean guardActive;
	private static int enemyDelay;
	private static int fadeAlpha2;
	private static int fadeTimer2;
	private static int bonusFrame;
	private static Actor targetActor;
	private static int flagMode;
	public static Actor player;
	private static int mapWidth;
	private static int mapHeight;
	private static String[][] stringTable;
	private static byte[][][] animFrames;
	private static short[] animIds;
	private static short[] animCounters;
	private static int[][] animOffsets;
	private static boolean messageShown;
	private static boolean captureNext;
	private static int pendingChoice;
	static boolean cutsceneRunning;
	private static byte[] saveData;
	public static int pendingAction;
	public static int bannerSlot;
	private static int exitCode;

	private static void paintMenu()
	{
        fillQuad(0x30000000, 0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
		// During the first 10 frames the overlay is drawn twice, which darkens the screen more.
		if(frameCounter < 10)
            fillQuad(0x30000000, 0, 0, 240, 320);
		else
        if (stageIndex != 11)
        {
            if (dialogActor == null)
            {
					drawColoredText(graphics, 0xff0000, "\u6218\u5f79\u80dc\u5229", 120, 160, 3);
            } else
            {
                dialogActor.setState(0);
                dialogActor.draw(0, 0);
                dialogActor.advanceFrame();
            }
        }
        if (stageIndex == 11)
            isFirstRun = true;
        if (stageIndex == 0)
            gameOver = true;
		if(frameCounter > 10 && (dialogActor == null || dialogActor.isAnimationDone()) && stageIndex != 11)
        {
		    // The UI sprite is loaded once and then reused; a load failure is only printed.
		    if(uiSprites == null)
			try
			{
				loadResource("/1");
                (uiSprites = loadSprite(0)).loadImages(0, 0, -1, -1);
                uiSprites.finishLoading();
				closeStream();
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}
		    // This blinks five frames on and five frames off.
		    if(frameCounter % 10 < 5)
                uiSprites.drawFrame(graphics, 60, 0, 0, 0, 0, 0);
		}
		// && binds tighter than ||, so stage 11 proceeds at once without waiting for input.
		if(frameCounter > 10
            && (dialogActor == null || dialogActor.isAnimationDone())
            && hasPressed()
				|| stageIndex == 11)
        {
            // A stage with a second graph entry other than -1 goes to screen 52 instead of
            // advancing.
            int i = ActionTables.stageGraph[stageIndex][1];
            if (i != -1)
            {
                setScreen(52);
                return;
            }
            advanceStage();
		}
	}

    /**
     * This moves to the next stage from stageGraph[stage][2] and stores it at byte 12 of saveData.
     * Stage 0 first requires counter 2; otherwise it goes to screen 39. -100 ends the chain and
     * sets stage -1, and 99 goes to screen 6.
     */
    private static void advanceStage() {
        if (dialogActor != null) {
            dialogActor.frameIndex = 0;
        }
        keepSprites = true;
        releaseResources();
        // Stage 10 is not saved before advancing.
        if (stageIndex != 10) {
            saveGame();
        }
        if (stageIndex == 11 || stageIndex == 0) {
            if (stageIndex == 0 && !isCounterReady(2)) {
                exitCode = 2;
                setScreen(39);
                menuChoice = 4;
                resetTextState();
                return;
            }
            stageIndex = ActionTables.stageGraph[stageIndex][2];
            writeByte(saveData, 12, stageIndex);
        } else if (ActionTables.stageGraph[stageIndex][2] == -100) {
            vibrateOn = true;
            saveGame();
            stageIndex = -1;
        } else {
            stageIndex = ActionTables.stageGraph[stageIndex][2];
            writeByte(saveData, 12, stageIndex);
            if (stageIndex == 99) {
                setScreen(6);
                return;
            }
        }
        setScreen(9);
    }

	/**
	 * Each script i has tracks j. Byte 0 is the track kind: 1 moves the camera, 2 drives an
	 * existing entity whose id is in bytes 2 and 3, and 3 drives an actor spawned on demand.
	 * Commands are a 2-byte little-endian frame id, a count, then that many opcodes with operands.
	 */
	private static void runScript()
	{
        Actor linkedActor = null;
        for (int i = 0; i < animIds.length; i++) {
			// A negative counter marks a script that is not running.
			if(animCounters[i] < 0)
				continue;
            boolean done = false;
            while (!done) {
				done = true;
				byte[][] animFrame = animFrames[i];
				// backup is the tick before the increment; commands whose frame id is at or below
				// it apply.
				short backup = animCounters[i]++;
                for (int j = 0; j < animFrame.length; j++) {
					Actor tmp = null;
                    byte[] frame = animFrame[j];
					// At least a 2-byte frame id must remain past the offset, or the track is
					// finished.
					if(animOffsets[i][j] < frame.length - 2)
					{
						int curpos;
						switch(frame[0])
						{
                        case 1: // '\001'
							break;

                        case 2: // '\002'
							curpos = (frame[2] & 0xff) + ((frame[3] & 0xff) << 8);
                            tmp = findEntityById(curpos);
							break;

						case 3: // '\003'
                            short notid = (short) ((frame[2] & 0xff)
                                    + ((frame[3] & 0xff) << 8));
                            // The uid packs the sprite id, script index and track index, e.g.
                            // notid 5, i 2, j 3 gives 0x50203. It stays distinct per track only
                            // while i and j are below 256.
                            curpos = (notid << 16)
                                    + (i << 8)
                                    + j;                                                   // id is the uid
                            tmp = findTransientEntity(curpos);
                            if (tmp == null) {
                                player.spawnSprite(0, notid, 0, 200);
                                tmp = Actor.lastSpawned;
                                Actor.lastSpawned = null;
                                tmp.uid = curpos;
                                tmp.facingLeft = false;
                                addTransientEntity(tmp);
                            }
                            break;

						default:
							break;
						}
						int ptr = animOffsets[i][j];
						int backcameraX = 0;
						int backcameraY = 0;
						short curframeId = -1;
						// Low byte first, e.g. bytes 0x34,0x12 give 0x1234.
						short sframeId = (short)((frame[ptr] & 0xff) + ((frame[ptr + 1] & 0xff) << 8));
						ptr += 2;
                        int nparam = frame[ptr++];    // 获取参数数量
                        for (int k = 0; k < nparam; k++) {            // 循环处理参数列表，根据当前命令执行相应操作
                            byte opcode;
                            // Extension opcodes return how many operand bytes they used.
                            if ((opcode = frame[ptr++]) >= 100) {    // 判断当前命令是否为扩展命令
                                ptr += runExtCommand(opcode, frame, ptr, backup, sframeId);        // 若是扩展命令，则调用运行扩展命令的方法
                            } else {
                                switch (opcode) {        // 若不是扩展命令，则根据具体命令类型进行操作
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 41:
                                        short sframeId2 = (short) ((frame[ptr] & 0xff) +
                                                ((frame[ptr + 1] & 0xff) << 8));
                                        ptr += 2;
                                        int newHp = (short) ((frame[ptr] & 0xff) +
                                                ((frame[ptr + 1] & 0xff) << 8));
                                        ptr += 2;
                                        if (backup <= sframeId) {
                                            backcameraX = sframeId2;
                                            backcameraY = newHp;
                                            if (opcode == 12) {
                                                // Opcode 12 centres the target on the 240x320 view,
                                                // e.g. point 500,400 gives camera 380,240.
                                                backcameraX = sframeId2 - 120;
                                                backcameraY = newHp - 160;
                                            }
                                            if (opcode == 11 || opcode == 12) {
                                                // Opcodes 11 and 12 keep the view inside the map; 21
                                                // and 41 are not clamped.
                                                if (backcameraX < 0) {
                                                    backcameraX = 0;
                                                } else if (backcameraX > mapWidth - 240) {
                                                    backcameraX = mapWidth - 240;
                                                }
                                                if (backcameraY < 0) {
                                                    backcameraY = 0;
                                                } else if (backcameraY > mapHeight - 320) {
                                                    backcameraY = mapHeight - 320;
                                                }
                                            }
                                            curframeId = sframeId;
                                        }
                                        if (frame[0] == 3) {
                                            // A spawned actor is placed directly only for a
                                            // frame-0 command on the first tick; later moves
                                            // interpolate.
                                            if (backup == 0 && sframeId == 0) {
                                                tmp.worldX = sframeId2;
                                                tmp.worldY = newHp;
                                            }
                                        }
                                        continue;
                                    case 22:
                                    case 32:
                                    case 42:
										if(sframeId <= backup)
										{
											int newstate = frame[ptr];
											if(newstate < 0)
												newstate += 256;
											tmp.setState(newstate);
										}
										ptr++;
										continue;

								case 23: // '\027'
								case 43: // '+'
										if(sframeId <= backup)
										{
											// the shift binds looser than the additions: the three low bytes are shifted left by 16
											int param = (frame[ptr] & 0xff) + ((frame[ptr + 1] & 0xff) << 8) + (frame[ptr + 2] & 0xff) << 16 + ((frame[ptr + 3] & 0xff) << 24);
											// Java uses only the low five bits of an int shift
											// count, and the fourth byte lands at bit 24 and
											// above, so the count is always 16. After the shift
											// back, the mask is frame[ptr] + (frame[ptr+1] << 8) +
											// frame[ptr+2]; for example, bytes 1,0,0,x give 1.
											tmp.flags |= param >> 16;
											tmp.facingLeft = (tmp.flags & 1) != 0;
										}
										ptr += 4;
										continue;

								case 24: // '\030'
								case 44: // ','
										if(sframeId <= backup)
										{
											int param = (frame[ptr] & 0xff) + ((frame[ptr + 1] & 0xff) << 8) + (frame[ptr + 2] & 0xff) << 16 + ((frame[ptr + 3] & 0xff) << 24);
											tmp.flags &= ~(param >> 16);
											tmp.facingLeft = (tmp.flags & 1) != 0;
										}
										ptr += 4;
										continue;

								case 25: // '\031'
								case 26: // '\032'
								case 27: // '\033'
								case 28: // '\034'
								case 29: // '\035'
								case 30: // '\036'
								case 33: // '!'
								default:
										continue;

								case 31: // '\037'
										// Type 31 fires only on its exact tick, and its four
										// operand bytes are read only then.
										if(backup == sframeId)
										{
											short type = (short)((frame[ptr] & 0xff) + ((frame[ptr + 1] & 0xff) << 8));
											ptr += 2;
											short p = (short)((frame[ptr] & 0xff) + ((frame[ptr + 1] & 0xff) << 8));
											ptr += 2;
											boolean done1 = false;
											switch(type)
											{
											default:
												break;

											case 999:
												done1 = true;
												messageShown = true;
												splitLines(stringTable[1][p]);
												break;

											case 998:
												done1 = true;
                                                pendingChoice = p;
												break;

											case 997:
												done1 = true;
                                                captureNext = !captureNext;
												break;

											case 996:
												done1 = true;
												break;

											case 995:
												done1 = true;
										    cutsceneRunning = true;
											    player.spawnEffect(46, player.worldX, player.worldY);
											    flagMode = 1;
                                                ammoRegen = 2400;
												break;

											case 994:
												done1 = true;
												break;
											}
											if(!done1)
											{
												int val = 2;
												// Menu group 9 is used when no stage is active, 2
												// otherwise.
												if(stageIndex == -1)
													val = 9;
												if(loadMenu(val, 1, type, p))
												{
													setScreen(21);
                                                    pendingAction = -1;
												}
												
											}
										}
										continue;

								case 34: // '"'
								case 35: // '#'
								case 36: // '$'
										{
											int entityId = (frame[ptr] & 0xff) + ((frame[ptr + 1] & 0xff) << 8);
											ptr += 2;
											linkedActor = findEntityById(entityId);
											break;
										}

								case 37: // '%'
								case 38: // '&'
								case 39: // '\''
										break;
						}
							// Only opcodes 34 to 39 reach this point, because the other cases
							// continue. Length cycles 1,2,3 over 34..36 and 37..39, and each unit
							// is two operand bytes; only the first pair is kept as param. For
							// example, opcode 38 gives length 2 and consumes 4 bytes.
							int length = (opcode - 34) % 3 + 1;
							int param = -1;
							if(length > 0)
							{
                                param = (frame[ptr] & 0xff) + ((frame[ptr + 1] & 0xff) << 8);
								ptr += 2;
							}
							if(length >= 2)
								ptr += 2;
							if(length >= 3)
								ptr += 2;
							// For 34 to 36, linkedActor was just set by the same command, so no
							// effect is applied and the link is cleared again.
							if(linkedActor != null)
							{
								linkedActor = null;
							} else
							if(backup == sframeId)
                                applyEffect(param, length);
						}
						}
						// The offset advances only once the command's frame id has been reached;
						// otherwise the same command is parsed again on the next pass.
						if(sframeId == backup)
						{
							animOffsets[i][j] = ptr;
						} else
						if(sframeId < backup)
							animOffsets[i][j] = ptr;
						// The while loop repeats, bumping the tick counter each pass, until every
						// track of this script has used up its bytes. Finished tracks of type 3
						// drop their spawned actor.
						if(animOffsets[i][j] < frame.length - 2)
						{
							done = false;
						} else
						if(frame[0] == 3)
							removeEntity(tmp);
						if(curframeId >= 0)
						{
							if(frame[0] == 1)
							{
								// This moves by the remaining distance divided by the ticks left
								// plus one, so the target is reached on tick curframeId. For
								// example, from 0 toward 100 with 4 ticks left, the step is 20.
								// Integer division truncates.
								cameraX += (backcameraX - cameraX) / ((curframeId - backup) + 1);
								cameraY += (backcameraY - cameraY) / ((curframeId - backup) + 1);
							} else
							{
							    tmp.worldX += (backcameraX - tmp.worldX) / ((curframeId - backup) + 1);
							    tmp.worldY += (backcameraY - tmp.worldY) / ((curframeId - backup) + 1);
							    tmp.isInRange();
							}
						}
                    }
                }
            }
            // Only the first active script is run per call; it runs to its end and then the scene
            // stops.
            stopScene(i);
            setScreen(8);
            return;
        }
    }

	/**
	 * This prepares enemyActor at the player's position and facing. After 300 ticks of enemyDelay,
	 * updateBattle may start the exit sequence.
	 */
	public static void startBattle()
	{
		if(enemyActor == null)
		{
				(enemyActor = new Actor()).kind = 100;
		}
		enemyDelay = 300;
		guardActive = true;
		// Player 0 uses sheet 1 for the enemy, and any other player uses sheet 0.
		if(playerIndex == 0)
			enemyActor.sheet = sprites[1];
		else
			enemyActor.sheet = sprites[0];
		if(playerIndex == 0)
			enemyActor.setState(6);
		else
			enemyActor.setState(8);
		enemyActor.frameIndex = 0;
		enemyActor.frameTick = 0;
		enemyActor.elapsedTicks = 0;
		player.velX = 0;
	    player.velY = 0;
		player.accelY = 0;
		enemyActor.worldX = player.worldX;
		enemyActor.worldY = player.worldY;
		enemyActor.facingLeft = player.facingLeft;
		// Bit 0 of flags mirrors facingLeft; -2 clears only that bit.
		if(enemyActor.facingLeft)
	        enemyActor.flags |= 1;
		else
            enemyActor.flags &= -2;
		fadeAlpha2 = 16;
		fadeTimer2 = 50;
		bannerSlot = 0;
		// The sheet's variant is saved in subtype so finishBattle can restore it after the random
		// pick.
		enemyActor.subtype = enemyActor.sheet.getVariant();
	    enemyActor.sheet.setVariant(randomRange(0, 3));
	 	setScreen(47);
	}

	private static void updateEnemy()
	{
		enemyActor.updateBounds();
		render();
        fadeAlpha2 += 20;
		if(fadeAlpha2 > 204)
			fadeAlpha2 = 204;
		// Black with alpha in the top byte. Starting from 16 and rising 20 per frame, it reaches
		// the 204 cap on the tenth frame.
		fillQuad(0 | fadeAlpha2 << 24, 0, 0, 240, 320);
		if(enemyActor.frameIndex >= 5 && enemyActor.frameIndex <= 14)
        {
            // This is the box centre minus the camera; the shift binds looser than the minus, so
            // it halves the width.
            drawRingEmblem(graphics,
					enemyActor.szQBox[0] + (enemyActor.szQBox[2] - enemyActor.szQBox[0] >> 1) - cameraX,
					enemyActor.szQBox[1] + (enemyActor.szQBox[3] - enemyActor.szQBox[1] >> 1) - cameraY,
					enemyActor.szQBox[0] + (enemyActor.szQBox[2] - enemyActor.szQBox[0] >> 1) - cameraX,
					enemyActor.szQBox[1] + (enemyActor.szQBox[3] - enemyActor.szQBox[1] >> 1) - cameraY,
					50, 80, (frameCounter * 5), true);
            fadeTimer2 -= 5;
		}
		enemyActor.draw(cameraX, cameraY);
		enemyActor.advanceFrame();
		// Frame 23 ends the entry animation.
		if(enemyActor.frameIndex == 23)
        {
			enemyActor.setState(0);
			setScreen(8);
		}
	}

	public static void startBattleEnd()
	{
		fadeAlpha2 = 16;
		fadeTimer2 = 50;
		bannerSlot = 0;
		bonusFrame = 0;
		showingBattleEnd = true;
        setScreen(66);
	}

	private static void paintBattleWin()
	{
		if(bonusFrame < 10)
        {
			render();
			fadeAlpha2 += 20;
			if(fadeAlpha2 > 204)
				fadeAlpha2 = 204;
			fillQuad(0 | fadeAlpha2 << 24, 0, 0, 240, 320);
			drawRingEmblem(graphics,
					player.szQBox[0] + (player.szQBox[2] - player.szQBox[0] >> 1) - cameraX,
					player.szQBox[1] + (player.szQBox[3] - player.szQBox[1] >> 1) - cameraY,
					player.szQBox[0] + (player.szQBox[2] - player.szQBox[0] >> 1) - cameraX,
					player.szQBox[1] + (player.szQBox[3] - player.szQBox[1] >> 1) - cameraY,
					50, 80, (frameCounter * 5), true);
            fadeTimer2 -= 5;
			player.draw(cameraX, cameraY);
			bonusFrame++;
		} else
		{
			showingBattleEnd = false;
            setScreen(8);
		}
	}

	private static void finishBattle()
	{
		enemyActor.updateBounds();
		render();
        fadeAlpha2 += 20;
		if(fadeAlpha2 > 204)
			fadeAlpha2 = 204;
		fillQuad(0 | fadeAlpha2 << 24, 0, 0, 240, 320);
		enemyActor.draw(cameraX, cameraY);
		enemyActor.advanceFrame();
		// Frame 8 ends the exit animation, and the enemy is then released.
		if(enemyActor.frameIndex == 8)
        {
            enemyActor.sheet.setVariant(enemyActor.subtype);
			guardActive = false;
			enemyActor.release();
			enemyActor = null;
			targetActor = null;
			setScreen(8);
		}
	}

	/**
	 * The per-tick AI runs while guardActive. It picks a target among recent ids, moves in fixed
	 * point, and chooses a new action when waitTicks runs out.
	 */
	private static void updateBattle()
	{
		if(guardActive)
        {
			if(borderActor != null)
            {
				if(targetActor == null)
					targetActor = findEntityById(Actor.recentIds[randomRange(0, Actor.recentCount)]);
                if (targetActor.health <= 0) {
                    targetActor = findEntityById(Actor.recentIds[randomRange(0, Actor.recentCount)]);
                }
            }
			int state = -1;
			enemyDelay--;
			// Once the delay has expired and the current animation is done, this switches to the
			// exit state 17 and screen 64.
			if(enemyDelay < 0 && GameCanvas.enemyActor.isAnimationDone())
			{
				GameCanvas.enemyActor.setState(17);
				GameCanvas.enemyActor.frameIndex = 0;
				GameCanvas.enemyActor.frameTick = 0;
				GameCanvas.enemyActor.elapsedTicks = 0;
				player.velX = 0;
				player.velY = 0;
				player.accelY = 0;
				if(GameCanvas.enemyActor.facingLeft)
	            	GameCanvas.enemyActor.flags |= 1;
				else
					GameCanvas.enemyActor.flags &= -2;
				fadeAlpha2 = 16;
				fadeTimer2 = 50;
				bannerSlot = 0;
                setScreen(64);
			}
			if(targetActor != null)
			{
				int l2 = targetActor.worldX - GameCanvas.enemyActor.worldX;
				int j3 = targetActor.worldY - GameCanvas.enemyActor.worldY;
				int tmp = l2 * l2 + j3 * j3;
				// Squared distances are compared to avoid a root: 19600 is 140 squared. Far
				// targets give 0, near targets within 22 rows give 2, and anything else, including
				// exactly 140, gives 1.
				if(tmp > 19600)
					state = 0;
				else if(tmp < 19600 && Math.abs(j3) < 22)
					state = 2;
				else
					state = 1;
			}
			// Positions are fixed point with 8 fractional bits. This resets the integer part to
			// worldX and keeps the fraction, e.g. fixedX 0x1280 with worldX 20 becomes 0x1480.
			GameCanvas.enemyActor.fixedX += GameCanvas.enemyActor.worldX - (GameCanvas.enemyActor.fixedX >> 8) << 8;
			GameCanvas.enemyActor.fixedY += GameCanvas.enemyActor.worldY - (GameCanvas.enemyActor.fixedY >> 8) << 8;
            GameCanvas.enemyActor.fixedX += GameCanvas.enemyActor.velX;
			GameCanvas.enemyActor.fixedY += GameCanvas.enemyActor.velY;
            GameCanvas.enemyActor.velX += GameCanvas.enemyActor.accelX;
            GameCanvas.enemyActor.velY = GameCanvas.enemyActor.velY;
            GameCanvas.enemyActor.accelX = 0;
            GameCanvas.enemyActor.accelY = 0;
            GameCanvas.enemyActor.worldX = GameCanvas.enemyActor.fixedX >> 8;
            GameCanvas.enemyActor.worldY = GameCanvas.enemyActor.fixedY >> 8;
            GameCanvas.enemyActor.updateBounds();
			if(targetActor != null)
				GameCanvas.enemyActor.facingLeft = targetActor.worldX < GameCanvas.enemyActor.worldX;
			int aiNode = 0;
			switch(GameCanvas.enemyActor.state)
			{
			case 0: // '\0'
				GameCanvas.enemyActor.velX = 0;
				GameCanvas.enemyActor.velY = 0;
				GameCanvas.enemyActor.waitTicks--;
				if(GameCanvas.enemyActor.waitTicks <= 0)
				{
					switch(state)
					{
					case -1: 
						aiNode = -1;
						break;

					case 0: // '\0'
						aiNode = randomRange(0, 4);
						break;

					case 1: // '\001'
						int roll = randomRange(0, 100);
						if(roll < 70)
							aiNode = randomRange(1, 4);
						else
						if(roll >= 80)
							aiNode = 0;
						else
							aiNode = randomRange(6, 9);
						break;

					case 2: // '\002'
						int roll2 = randomRange(0, 100);
						if(roll2 < 90)
							aiNode = 5;
						else
							aiNode = randomRange(6, 9);
						break;
					}
					if(aiNode == -1)
					{
						int px = player.worldX - GameCanvas.enemyActor.worldX;
						int py = player.worldY - GameCanvas.enemyActor.worldY;
						int pd = px * px + py * py;
						// 3600 is 60 squared, so the enemy only closes in when it is more than 60
						// pixels from the player.
						if(pd > 3600)
						{
							GameCanvas.enemyActor.waitTicks = randomRange(5, 10);
							GameCanvas.enemyActor.setState(2);
							switch(randomRange(0, 6))
							{
							case 0: // '\0'
							case 1: // '\001'
								GameCanvas.enemyActor.velY = 0;
								if(player.worldX > GameCanvas.enemyActor.worldX)
								{
									// In 8.8 fixed point, 0xa00 is 10 pixels per tick, and 0x500
									// is 5.
									GameCanvas.enemyActor.velX = 0xa00;
									GameCanvas.enemyActor.facingLeft = false;
								} else
								if(player.worldX < GameCanvas.enemyActor.worldX)
								{
									GameCanvas.enemyActor.velX = -2560;
									GameCanvas.enemyActor.facingLeft = true;
								}
								break;

							case 2: // '\002'
							case 3: // '\003'
								GameCanvas.enemyActor.velX = 0;
								if(player.worldY > GameCanvas.enemyActor.worldY)
								{
									GameCanvas.enemyActor.velY = 0x500;
								} else
								if(player.worldY < GameCanvas.enemyActor.worldY)
								{
									GameCanvas.enemyActor.velY = -1280;
								}
								break;

							case 4: // '\004'
							case 5: // '\005'
								if(player.worldX > GameCanvas.enemyActor.worldX)
								{
									GameCanvas.enemyActor.velX = 0xa00;
									GameCanvas.enemyActor.facingLeft = false;
								} else
								if(player.worldX < GameCanvas.enemyActor.worldX)
								{
									GameCanvas.enemyActor.velX = -2560;
									GameCanvas.enemyActor.facingLeft = true;
								}
								if(player.worldY > GameCanvas.enemyActor.worldY)
								{
									GameCanvas.enemyActor.velY = 0x500;
								} else
								if(player.worldY < GameCanvas.enemyActor.worldY)
								{
									GameCanvas.enemyActor.velY = -1280;
								}
								break;
							}
						} else
						{
							GameCanvas.enemyActor.waitTicks = randomRange(5, 10);
							GameCanvas.enemyActor.setState(0);
						}
					} else
					if(aiNode == 5)
					{
						GameCanvas.enemyActor.velX = 0;
						GameCanvas.enemyActor.velY = 0;
						int roll4 = randomRange(0, 100);
						if(roll4 < 60)
							GameCanvas.enemyActor.setState(randomRange(3, 6));
						else
						if(roll4 < 80)
							GameCanvas.enemyActor.setState(randomRange(6, 9));
						else
							GameCanvas.enemyActor.setState(randomRange(18, 21));
						GameCanvas.enemyActor.waitTicks = 0;
					} else
					if(aiNode == 0)
					{
						GameCanvas.enemyActor.setState(0);
						GameCanvas.enemyActor.waitTicks = randomRange(5, 10);
					} else
					{
						GameCanvas.enemyActor.setState(2);
						GameCanvas.enemyActor.waitTicks = randomRange(5, 10);
						switch(aiNode)
						{
						case 1: // '\001'
							GameCanvas.enemyActor.velY = 0;
							// 0x400 is 4 pixels per tick and 512 is 2; the retreat cases 6 to 8
							// back off at 2 and approach at 4.
							if(targetActor.worldX > GameCanvas.enemyActor.worldX)
								GameCanvas.enemyActor.velX = 0x400;
							else
							if(targetActor.worldX < GameCanvas.enemyActor.worldX)
								GameCanvas.enemyActor.velX = -1024;
							break;

						case 2: // '\002'
							GameCanvas.enemyActor.velX = 0;
							if(targetActor.worldY > GameCanvas.enemyActor.worldY)
								GameCanvas.enemyActor.velY = 512;
							else
							if(targetActor.worldY < GameCanvas.enemyActor.worldY)
								GameCanvas.enemyActor.velY = -512;
							break;

						case 3: // '\003'
							if(targetActor.worldX > GameCanvas.enemyActor.worldX)
								GameCanvas.enemyActor.velX = 0x400;
							else
							if(targetActor.worldX < GameCanvas.enemyActor.worldX)
								GameCanvas.enemyActor.velX = -1024;
							if(targetActor.worldY > GameCanvas.enemyActor.worldY)
								GameCanvas.enemyActor.velY = 512;
							else
							if(targetActor.worldY < GameCanvas.enemyActor.worldY)
								GameCanvas.enemyActor.velY = -512;
							break;

						case 6: // '\006'
							GameCanvas.enemyActor.velY = 0;
							if(targetActor.worldX < GameCanvas.enemyActor.worldX)
								GameCanvas.enemyActor.velX = 512;
							else
							if(targetActor.worldX > GameCanvas.enemyActor.worldX)
								GameCanvas.enemyActor.velX = -1024;
							break;

						case 7: // '\007'
							GameCanvas.enemyActor.velX = 0;
							if(GameCanvas.enemyActor.worldY < targetActor.worldY)
								GameCanvas.enemyActor.velY = -512;
							else
								GameCanvas.enemyActor.velY = 512;
							break;

						case 8: // '\b'
							if(targetActor.worldX < GameCanvas.enemyActor.worldX)
								GameCanvas.enemyActor.velX = 512;
							else
							if(targetActor.worldX > GameCanvas.enemyActor.worldX)
								GameCanvas.enemyActor.velX = -1024;
							if(GameCanvas.enemyActor.worldY < targetActor.worldY)
								GameCanvas.enemyActor.velY = -512;
							else
								GameCanvas.enemyActor.velY = 512;
							break;
						}
					}
				}
				break;

			case 2: // '\002'
				GameCanvas.enemyActor.facingLeft = GameCanvas.enemyActor.velX < 0;
			GameCanvas.enemyActor.moveWithTiles(false, true);
				GameCanvas.enemyActor.waitTicks--;
				// Leaving borderActor's box turns the enemy back toward it at 10 pixels per tick.
				if(borderActor != null)
					if(!Actor.boxesOverlap(GameCanvas.enemyActor.szQBox, borderActor.szQBox))
				{
					if(GameCanvas.enemyActor.worldX > borderActor.worldX)
						GameCanvas.enemyActor.velX = -2560;
					else
						GameCanvas.enemyActor.velX = 0xa00;
				}
				if(GameCanvas.enemyActor.waitTicks <= 0)
				{
					GameCanvas.enemyActor.setState(0);
					GameCanvas.enemyActor.waitTicks = randomRange(0, 5);
				}
				break;

			case 3: // '\003'
			case 4: // '\004'
			case 5: // '\005'
			case 6: // '\006'
			case 7: // '\007'
			case 8: // '\b'
			case 18: // '\022'
			case 19: // '\023'
			case 20: // '\024'
				GameCanvas.enemyActor.velX = 0;
				GameCanvas.enemyActor.velY = 0;
				if(GameCanvas.enemyActor.isAnimationDone())
					GameCanvas.enemyActor.setState(0);
				break;
			}
			if(GameCanvas.enemyActor.facingLeft)
	            GameCanvas.enemyActor.flags |= 1;
			else
				GameCanvas.enemyActor.flags &= -2;
		}
	}
}
