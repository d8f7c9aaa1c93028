import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

final class GameEngine extends Canvas implements LevelStats, ActionTables, Runnable
{
	/**
	 * Opening the same path again is a no-op, so the stream position and the loaded chunk offsets
	 * are kept. A different path closes the old stream and reads the header: total entry count,
	 * chunk count, each chunk's first entry index, then chunk 0's offset table.
	 */
	static void openResource(String path)
	{
		if (resourcePath != null && path.compareTo(resourcePath) == 0)
			return;
		if (dataStream != null)
			closeStream();
		resourcePath = path;
		dataStream = path.getClass().getResourceAsStream(resourcePath);
		totalSize = (short)readShort();
		chunkStarts = new short[chunkCount = (short)readShort()];
		for (int i = 0; i < chunkCount; i++)
		{
			chunkStarts[i] = (short)readShort();
		}
		currentChunk = 0;
		readChunkOffsets();
	}

	/**
	 * A chunk holds the entries from its start up to the next chunk's start, or up to totalSize
	 * for the last chunk. One more offset than entries is read, so each entry's end is the next
	 * entry's start. For example, starts {0, 40} with totalSize 100 give chunk 1 sixty entries and
	 * 61 offsets.
	 */
	private static void readChunkOffsets()
	{
		int chunkLength;
		if (currentChunk == chunkCount - 1)
		{
			chunkLength = totalSize - chunkStarts[currentChunk];
		}
		else
		{
			chunkLength = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
		}
		offsets = new int[chunkLength + 1];
		for (int i = 0; i < chunkLength + 1; i++)
		{
			offsets[i] = readInt();
		}
	}

	static void closeStream()
	{
		try
		{
			if (dataStream != null)
			{
				dataStream.close();
				dataStream = null;
			}
			streamPos = 0;
			System.gc();
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	/**
	 * Positions the stream at entry index and returns its payload length. Chunk 0 lives in the
	 * base resource after the header, and chunk n lives in "path.n".
	 */
	private static int openRecord(int index)
	{
		int targetChunk;
		// Picks the last chunk whose first entry is not above index.
		for (targetChunk = chunkCount - 1; targetChunk >= 0 && chunkStarts[targetChunk] > index; targetChunk--)
			;
		if (currentChunk != targetChunk)
		{
			currentChunk = targetChunk;
			closeStream();
			if (currentChunk == 0)
			{
				// Reopening chunk 0 must step over the header (two shorts plus one per chunk)
				// before the offset table can be read.
				dataStream = resourcePath.getClass().getResourceAsStream(resourcePath);
				readShort();
				readShort();
				for (int i = 0; i < chunkCount; i++)
				{
					readShort();
				}
			}
			else
			{
				dataStream = resourcePath.getClass().getResourceAsStream(resourcePath + "." + currentChunk);
			}
			readChunkOffsets();
		}
		else if (dataStream == null)
		{
			if (currentChunk == 0)
			{
				dataStream = resourcePath.getClass().getResourceAsStream(resourcePath);
			}
			else
			{
				dataStream = resourcePath.getClass().getResourceAsStream(resourcePath + "." + currentChunk);
			}
		}
		// Offsets are byte positions in the chunk's file, compared against streamPos. The stream
		// only moves forward, so a target behind the current position reopens the file and skips
		// from its start.
		int entryIndex = index - chunkStarts[currentChunk];
		int startOffset = offsets[entryIndex];
		// One byte at the entry start is consumed and not returned, hence the -1. Offsets 10 and
		// 15 skip to byte 10, drop it, and leave 4 bytes to read.
		int length = offsets[entryIndex + 1] - offsets[entryIndex] - 1;
		int skip = startOffset;
		if (streamPos != skip)
		{
			if (streamPos > skip)
			{
				closeStream();
				if (currentChunk == 0)
				{
					dataStream = resourcePath.getClass().getResourceAsStream(resourcePath);
				}
				else
				{
					dataStream = resourcePath.getClass().getResourceAsStream(resourcePath + "." + currentChunk);
				}
			}
			else
			{
				skip -= streamPos;
			}
			skipBytes(skip);
		}
		readByte();
		return length;
	}

	private static byte[] readRecord(int index)
	{
		int length;
		// A negative length, such as equal neighbouring offsets, yields null.
		if ((length = openRecord(index)) < 0)
			return null;
		byte[] data = new byte[length];
		readFully(data, 0, data.length);
		return data;
	}

	/**
	 * Skips by reading into a shared 256-byte scratch buffer, so streamPos stays exact.
	 */
	private static void skipBytes(int n)
	{
		if (n == 0)
			return;
		if (skipBuffer == null)
			skipBuffer = new byte[256];
		while (n > 256)
		{
			readFully(skipBuffer, 0, 256);
			n -= 256;
		}
		if (n > 0)
			readFully(skipBuffer, 0, n);
	}

	private static int readByte()
	{
		try
		{
			int b;
			// streamPos advances only for a real byte. At end of stream -1 is returned and the
			// position is unchanged.
			if ((b = dataStream.read()) >= 0)
				streamPos++;
			return b;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	private static int readShort()
	{
		// Little-endian: the low byte comes first.
		return readByte() & 0xFF | (readByte() & 0xFF) << 8;
	}

	private static int readInt()
	{
		return readByte() & 0xFF | (readByte() & 0xFF) << 8 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24;
	}

	// Always fills the buffer from index 0; the start argument is not used.
	private static int readFully(byte[] b, int start, int n)
	{
		try
		{
			int off = 0;
			int remaining = n;
			while (remaining > 0)
			{
				int read = dataStream.read(b, off, remaining);
				remaining -= read;
				off += read;
			}
			streamPos += n;
			return n;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	public static void resetScripts()
	{
		scriptsDirty = false;
		// -1 marks a script as idle. anyScriptRunning and runScripts only treat counters of 0 or
		// more as running.
		for (int i = 0; i < animCounters.length; i++)
		{
			animCounters[i] = -1;
		}
		for (int i = 0; i < animIds.length; i++)
		{
			byte[][] b = animFrames[i];
			for (int j = 0; j < b.length; j++)
			{
				byte[] b1 = b[j];
				// Each track's starting read position comes from its last two bytes. A track
				// counts as finished once its position reaches length - 2.
				animOffsets[i][j] = (b1[b1.length - 2] & 0xFF) + (b1[b1.length - 1] << 8 & 0xFF);
			}
		}
		resetText();
	}

	public static void startScript(int index)
	{
		cameraLocked = true;
		animCounters[index] = 0;
		letterboxTarget = 35;
		// Clears input so keys pressed before the scene do not leak into it.
		clearKeys();
		paused = false;
	}

	private static void stopScene(int index)
	{
		cameraLocked = false;
		// -2 marks a finished script, which is kept apart from the -1 idle state set by
		// resetScripts.
		animCounters[index] = -2;
		letterboxTarget = 0;
		messageShown = false;
		captureNext = false;
		resetText();
		int j;
		for (j = 0; j < activeCount; j++)
		{
			activeObjects[j] = null;
		}
		activeCount = 0;
		// A chained script recorded by event 998 is started here, after resetScripts has set every
		// counter back to idle.
		if (pendingChoice != -1)
		{
			fadeCountdown = 5;
			resetScripts();
			startScript(pendingChoice);
			pendingChoice = -1;
		}
		else if (stageIndex == 0)
		{
			if (index == 1)
			{
				ammo2++;
				if (openDialog(2, 0, 313, 313))
					setScreen(21);
			}
			if (index == 3)
			{
				if (!isCounterReady(2))
				{
					exitCode = 2;
					setScreen(39);
					menuChoice = 7;
					resetTextState();
				}
			}
		}
	}

	private static boolean anyScriptRunning()
	{
		if (animCounters != null)
			for (int i = 0; i < animCounters.length; i++)
				if (animCounters[i] >= 0)
					return true;
		return false;
	}

	private static void runScripts()
	{
		Actor target = null;
		for (int i = 0; i < animIds.length; i++)
		{
			if (animCounters[i] < 0)
				continue;
			boolean done = true;
			byte[][] b = animFrames[i];
			// Post-increment, so a script's first tick runs with frame 0.
			short frame = animCounters[i]++;
			for (int j = 0; j < b.length; j++)
			{
				Actor actor = null;
				byte[] b2 = b[j];
				if (animOffsets[i][j] < b2.length - 2)
				{
					byte type;
					// Byte 0 is the track type. Type 2 drives an existing entity by id. Type 3
					// drives a spawned entity. Any other type, including 1, moves the camera.
					switch (type = b2[0])
					{
					case 2:
					{
						actor = findEntityById((b2[2] & 0xFF) + ((b2[3] & 0xFF) << 8));
					}
						break;

					case 3:
					{
						short spriteId = (short)((b2[2] & 0xFF) + ((b2[3] & 0xFF) << 8));
						// Packs sprite, script and track into one id so the same spawned entity is
						// found again on later ticks. Sprite 5, script 2, track 3 gives 0x50203.
						int uid = (spriteId << 16) + (i << 8) + j;
						if ((actor = findTransientEntity(uid)) == null)
						{
							player.spawnSprite(0, spriteId, 0, 200);
							actor = Actor.lastSpawned;
							Actor.lastSpawned = null;
							actor.uid = uid;
							actor.facingLeft = false;
							addTransientEntity(actor);
						}
					}
						break;

					default:
						break;
					}
					int pos = animOffsets[i][j];
					int x = 0;
					int y = 0;
					short moveEnd = -1;
					// Each keyframe is a 16-bit time, a command count byte, then the commands.
					short time = (short)((b2[pos] & 0xFF) + ((b2[pos + 1] & 0xFF) << 8));
					pos += 2;
					byte count = b2[pos++];
					for (int p = 0; p < count; p++)
					{
						byte cmd;
						if ((cmd = b2[pos++]) >= 100)
						{
							// Commands from 100 up take their argument length from resultTable.
							pos += runExtCommand(cmd, b2, pos, frame, time);
							continue;
						}
						switch (cmd)
						{
						case 11:
						case 12:
						case 21:
						case 41:
						{
							// Arguments are read whether or not the keyframe is due, so pos stays
							// aligned with the command stream.
							short valueX = (short)((b2[pos] & 0xFF) + ((b2[pos + 1] & 0xFF) << 8));
							pos += 2;
							short valueY = (short)((b2[pos] & 0xFF) + ((b2[pos + 1] & 0xFF) << 8));
							pos += 2;
							if (frame <= time)
							{
								x = valueX;
								y = valueY;
								if (cmd == 12)
								{
									// Turns a centre point into a top-left corner for a 240x320
									// view.
									x -= 120;
									y -= 160;
								}
								if (cmd == 11 || cmd == 12)
								{
									// Clamps the target so the view stays inside the map.
									if (x < 0)
										x = 0;
									else if (x > mapWidth - 240)
										x = mapWidth - 240;
									if (y < 0)
										y = 0;
									else if (y > mapHeight - 320)
										y = mapHeight - 320;
								}
								moveEnd = time;
							}
							if (type == 3 && frame == 0 && time == 0)
							{
								actor.worldX = valueX;
								actor.worldY = valueY;
							}
						}
							continue;

						case 22:
						case 32:
						case 42:
						{
							if (time <= frame)
							{
								int state;
								if ((state = b2[pos]) < 0)
									state += 256;
								actor.setState(state);
							}
							pos++;
						}
							continue;

						case 23:
						case 43:
						{
							if (time <= frame)
							{
								// '+' binds before '<<': the sum of the first three terms is shifted left by 16
								int value = (b2[pos] & 0xFF) + ((b2[pos + 1] & 0xFF) << 8)
										+ (b2[pos + 2] & 0xFF) << 16 + ((b2[pos + 3] & 0xFF) << 24);
								actor.flags |= value >> 16;
								actor.facingLeft = (actor.flags & 1) != 0;
							}
							pos += 4;
						}
							continue;

						case 24:
						case 44:
						{
							if (time <= frame)
							{
								int value = (b2[pos] & 0xFF) + ((b2[pos + 1] & 0xFF) << 8)
										+ (b2[pos + 2] & 0xFF) << 16 + ((b2[pos + 3] & 0xFF) << 24);
								actor.flags &= ~(value >> 16);
								actor.facingLeft = (actor.flags & 1) != 0;
							}
							pos += 4;
						}
							continue;

						case 31:
						{
							if (time == frame)
							{
								short eventId = (short)((b2[pos] & 0xFF) + ((b2[pos + 1] & 0xFF) << 8));
								pos += 2;
								short eventArg = (short)((b2[pos] & 0xFF) + ((b2[pos + 1] & 0xFF) << 8));
								pos += 2;
								boolean handled = false;
								switch (eventId)
								{
								case 994:
									handled = true;
									break;

								case 995:
									handled = true;
									choiceMade = true;
									player.spawnIfEmpty(46, player.worldX, player.worldY);
									flagMode = 1;
									ammoRegen = 2400;
									break;

								case 996:
									handled = true;
									break;

								case 997:
									handled = true;
									captureNext = !captureNext;
									break;

								case 998:
									handled = true;
									pendingChoice = eventArg;
									System.out.println("change to trailer: " + pendingChoice);
									break;

								case 999:
									handled = true;
									messageShown = true;
									splitLines(stringTable[1][eventArg]);
									break;

								default:
									break;
								}
								if (!handled)
								{
									int menu = 2;
									if (stageIndex == -1)
										menu = 9;
									if (openDialog(menu, 1, eventId, eventArg))
									{
										setScreen(21);
										bannerSlot = -1;
									}
								}
							}
						}
							continue;

						case 34:
						case 35:
						case 36:
						{
							int entityId = (b2[pos] & 0xFF) + ((b2[pos + 1] & 0xFF) << 8);
							pos += 2;
							target = findEntityById(entityId);
						}
							break;

						case 37:
						case 38:
						case 39:
							break;

						default:
							continue;
						}
						// commands 34..39 carry one to three 16-bit arguments
						int argCount = (cmd - 34) % 3 + 1;
						int arg = -1;
						if (argCount > 0)
						{
							arg = (b2[pos] & 0xFF) + ((b2[pos + 1] & 0xFF) << 8);
							pos += 2;
						}
						if (argCount >= 2)
							pos += 2;
						if (argCount >= 3)
							pos += 2;
						if (target != null)
							target = null;
						else if (time == frame)
							runSceneCommand(arg, argCount);
					}
					// The read position only moves past a keyframe once its time is reached. Until
					// then the same keyframe is parsed again on every tick.
					if (time == frame)
					{
						animOffsets[i][j] = pos;
					}
					else if (time < frame)
					{
						animOffsets[i][j] = pos;
					}
					if (animOffsets[i][j] < b2.length - 2)
						done = false;
					else if (type == 3)
						removeEntity(actor);
					if (moveEnd >= 0)
						if (type == 1)
						{
							// Each tick covers the remaining distance divided by the remaining
							// frames, so the target is reached exactly at moveEnd. Going from 0 to
							// 100 with moveEnd 4 moves 20 on frame 0.
							cameraX += (x - cameraX) / (moveEnd - frame + 1);
							cameraY += (y - cameraY) / (moveEnd - frame + 1);
						}
						else
						{
							actor.worldX += (x - actor.worldX) / (moveEnd - frame + 1);
							actor.worldY += (y - actor.worldY) / (moveEnd - frame + 1);
							actor.isInRange();
						}
				}
			}
			if (done)
				stopScene(i);
		}
	}

	private static void runSceneCommand(int command, int argCount)
	{
		// Only the two-argument form of commands 34..39 does anything.
		if (argCount != 1 && argCount == 2)
		{
			switch (command)
			{
			case 0:
				letterboxTarget = 160;
				return;

			case 1:
				letterboxTarget = 35;
				return;

			case 2:
				letterboxTarget = 0;
				return;

			case 3:
				// stageParams holds four entries per stage.
				if (openDialog(3, 1, ActionTables.stageParams[(stageIndex << 2) + 2], ActionTables.stageParams[(stageIndex << 2) + 3]))
				{
					setScreen(21);
					return;
				}
				setScreen(15);
				break;

			default:
				break;
			}
		}
	}

	private static int getResult(int index)
	{
		// Extended command ids start at 100.
		return resultTable[index - 100];
	}

	private static int runExtCommand(int id, byte[] data, int pos, int time, int startTime)
	{
		int result = getResult(id);
		// The effect fires only on the keyframe's own frame. The argument length is always
		// returned so parsing stays aligned.
		if (time != startTime)
			return result;
		switch (id)
		{
		case 100:
		{
			short entityId = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
			pos += 2;
			short first = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
			pos += 2;
			short second = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
			pos = entityId;
			Actor entity;
			(entity = findEntityById(pos)).setTimeScale(first, second);
			break;
		}

		case 104:
		{
			short strength = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
			shake(strength);
			break;
		}

		default:
			break;
		}
		return result;
	}

	/**
	 * The save is a single 67-byte record with id 1. Loading with no record sets hasSaveSlot, and
	 * saving with no record adds one. Any exception leaves saveData as it was.
	 */
	private static void syncSaveRecord(boolean save)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("/sacrifice", true);
			if (store.getNumRecords() <= 0)
			{
				if (!save)
				{
					hasSaveSlot = true;
					store.closeRecordStore();
					return;
				}
				store.addRecord(saveData, 0, 67);
			}
			else if (save)
				store.setRecord(1, saveData, 0, 67);
			else
				store.getRecord(1, saveData, 0);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Maps each key to one bit, and unmapped keys give 0. Codes 48..57 are the digit keys, 42 is
	 * '*' and 35 is '#'.
	 */
	private static int keyToMask(int keyCode)
	{
		int mask;
		switch (keyCode)
		{
		default:
			mask = 0;
			break;

		case 48:
			mask = 1;
			break;

		case 49:
			mask = 2;
			break;

		case 50:
			mask = 4;
			break;

		case 51:
			mask = 8;
			break;

		case 52:
			mask = 16;
			break;

		case 53:
			mask = 32;
			break;

		case 54:
			mask = 64;
			break;

		case 55:
			mask = 128;
			break;

		case 56:
			mask = 256;
			break;

		case 57:
			mask = 512;
			break;

		case 42:
			mask = 2048;
			break;

		case 35:
			mask = 1024;
			break;

		case -5:
			mask = 65536;
			break;

		case -2:
			mask = 32768;
			break;

		case -1:
			mask = 16384;
			break;

		case -4:
			mask = 8192;
			break;

		case -3:
			mask = 4096;
			break;

		case -7:
			mask = 131072;
			break;

		case -6:
			mask = 262144;
			break;
		}
		return mask;
	}

	/**
	 * Runs once per frame. This frame's press and release events move into prevKeys and
	 * prevReleased, so a press reads as just-pressed for one frame only. lastKey returns to -1
	 * whenever the held set changes, then counts frames held.
	 */
	private static void updateKeyState()
	{
		if (prevKeys != 0)
			pressTicks = 0;
		pressTicks++;
		if (heldNow != heldKeys)
			lastKey = -1;
		if (heldNow != 0)
			lastKey++;
		heldNow = heldKeys;
		prevKeys = pressedKeys;
		prevReleased = releasedKeys;
		pressedKeys = 0;
		releasedKeys = 0;
	}

	protected final void keyPressed(int keyCode)
	{
		pressedKeys |= keyToMask(keyCode);
		// While a script runs on screen 8, only a lone press of one of three keys gets through.
		// Any other press, or any combination, clears input.
		if (anyScriptRunning() && pressedKeys != 131072 && pressedKeys != 32 && pressedKeys != 65536)
			if (screenState == 8)
			{
				clearKeys();
				return;
			}
		heldNow |= pressedKeys;
		heldKeys |= pressedKeys;
	}

	protected final void keyReleased(int keyCode)
	{
		releasedKeys |= keyToMask(keyCode);
		heldKeys &= ~releasedKeys;
	}

	public static boolean isHeld(int mask)
	{
		if ((heldNow & mask) != 0)
			return true;
		return false;
	}

	public static boolean isJustPressed(int mask)
	{
		if ((prevKeys & mask) != 0)
			return true;
		return false;
	}

	public static boolean isJustReleased(int mask)
	{
		if ((prevReleased & 65568) != 0)
			return true;
		return false;
	}

	private static boolean hasPressed()
	{
		if (prevKeys != 0)
			return true;
		return false;
	}

	private static void clearKeys()
	{
		heldKeys = 0;
		heldNow = 0;
		prevKeys = 0;
		prevReleased = 0;
		pressedKeys = 0;
		releasedKeys = 0;
	}

	protected final void pointerPressed(int x, int y)
	{
	}

	private static void updateParticles()
	{
		if (spawnTimer > 1)
		{
			spawnTimer--;
		}
		else
		{
			// The streak count is rolled again whenever the timer runs out. It never exceeds the
			// 60 slots allocated below.
			spawnTimer = 200 + randomRange(0, 300);
			starCount = randomRange(5, 60);
		}
		if (!starsReady)
		{
			if (bubbleX == null)
			{
				bubbleX = new int[60];
				bubbleY = new int[60];
				bubbleSize = new byte[60];
				bubbleType = new byte[60];
				snowX = new int[120];
				snowY = new int[120];
				snowPhase = new int[120];
				snowSpeed = new int[120];
				snowDot = new byte[120];
			}
			for (int i = 0; i < 60; i++)
			{
				bubbleX[i] = i << 3;
				bubbleY[i] = randomRange(0, 100) * 320 / 100;
				bubbleSize[i] = (byte)(10 + randomRange(0, 8));
				bubbleType[i] = (byte)(7 + randomRange(0, 6));
			}
			starsReady = true;
		}
		graphics.setColor(-2368549);
		int phase = frameCounter % 3;
		for (int i = 0; i < starCount; i++)
		{
			bubbleY[i] += bubbleSize[i];
			bubbleX[i] -= bubbleType[i];
			// Wraps positions into the 240x320 screen.
			for (; bubbleY[i] < 0; bubbleY[i] += 320)
				;
			for (; bubbleY[i] > 320; bubbleY[i] -= 320)
				;
			for (; bubbleX[i] > 240; bubbleX[i] -= 240)
				;
			for (; bubbleX[i] < 0; bubbleX[i] += 240)
				;
			graphics.drawLine(bubbleX[i], bubbleY[i], bubbleX[i] - 7, bubbleY[i] + 13);
			// Only every third particle is moved on a given frame.
			if (phase == i % 3)
			{
				snowSpeed[i] = randomRange(0, 100) * 240 / 100;
				snowPhase[i] = randomRange(0, 100) * 320 / 100;
			}
			if (i % 2 == 0 && snowPhase[i] > 180)
			{
				sprites[15].drawAnimFrame(graphics, 0, frameCounter % 3, snowSpeed[i], snowPhase[i], 0, 0, 0);
			}
		}
		// Flashes happen only when more than 30 streaks are active.
		if (starCount > 30)
			if (flashTimer > 0)
			{
				if (++flashTimer >= randomRange(2, 3))
					flashTimer = 0;
			}
			else if (randomRange(0, 200) < 2)
				flashTimer = 1;
	}

}
