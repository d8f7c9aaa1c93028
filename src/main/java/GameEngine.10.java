import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * All fields and helpers are static, so every caller shares one set of view, dialog, weather and
 * music state.
 */
final class GameEngine extends Canvas implements LevelStats, ActionTables, Runnable {
    public static GameState gameState;

    /**
     * Drifting particles over the view, pushed sideways by random gusts of wind.
     */
    private static void drawWeather(Graphics g, int layer) {
        Random random = new Random();
        // The arrays are allocated only once. Clearing snowReady only reseeds the positions.
        if (!snowReady) {
            if (snowX == null) {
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
            for (int i = 0; i < 120; i++) {
                // nextInt() % 100 lies in -99..99, so particles start up to 237 px either side of
                // the view origin and the wrap below folds them back. Drift comes out as -1, 0 or
                // 1, and kind as -1, 0 or 1.
                snowX[i] = random.nextInt() % 100 * 240 / 100 + cameraX;
                snowY[i] = random.nextInt() % 100 * 320 / 100 + cameraY;
                snowSpeed[i] = random.nextInt() % 2;
                snowDot[i] = (byte) (random.nextInt() % 2);
            }
            snowReady = true;
        }
        g.setColor(0xFFFFFF);
        // A calm period lasts 80 + nextInt() % 30 frames, that is 51..109, and then a new gust is
        // set. A gust loses one unit every 3 frames, so a wind of 5 dies out in 15 frames before
        // the next calm.
        if (spawnTimer > 1) {
            spawnTimer--;
        } else if (windStrength != 0) {
            // Gust dies down one step at a time
            windStrength -= windStrength > 0 ? 1 : -1;
            spawnTimer = 3;
            if (windStrength == 0) {
                spawnTimer = 80 + random.nextInt() % 30;
            }
        } else {
            spawnTimer = 80 + random.nextInt() % 30;
            windStrength = randomRange(-7, 7);
        }
        for (int i = 0; i < 120; i++) {
            snowX[i] += snowSpeed[i] + windStrength;
            snowY[i]++;
            // Kind 0 falls 2 px per frame and draws as a 2x2 square. Other kinds fall 1 px and
            // draw a single pixel.
            if (snowDot[i] == 0) {
                snowY[i]++;
            }
            // Wrap around the 240x320 view
            snowX[i] = (snowX[i] - cameraX + 240) % 240 + cameraX;
            snowY[i] = (snowY[i] - cameraY + 320) % 320 + cameraY;
            if (snowDot[i] != 0) {
                g.drawLine(snowX[i] - cameraX, snowY[i] - cameraY, snowX[i] - cameraX, snowY[i] - cameraY);
            } else {
                g.drawRect(snowX[i] - cameraX, snowY[i] - cameraY, 1, 1);
            }
        }
    }

    private static void loadMusic() {
        try {
            openResource("/19");
            // Fills midiStreams slots 0-13, which must already exist. A track without data keeps
            // its slot null. An exception leaves the later slots as they were and skips
            // closeStream.
            for (int track = 0; track < 14; track++) {
                byte[] data = readRecord(track);
                if (data != null) {
                    midiStreams[track] = new ByteArrayInputStream(data);
                }
            }
            closeStream();
        } catch (Exception e) {
            // missing sound data is ignored
        }
    }

    private static void playMusic(int channel, int track, int loopCount, boolean restart) {
        if (track != -1 && dirty) {
            Player current = bgmPlayer;
            // Without restart, a playing player is left alone, even if it plays another track.
            if (!restart && current != null && current.getState() == Player.STARTED) {
                return;
            }
            // The old player is stopped, closed and garbage collected before a new one is created.
            if (current != null) {
                stopMusic();
                current.close();
                currentTrack = -1;
                System.gc();
            }
            currentTrack = track;
            try {
                InputStream stream = midiStreams[track];
                // reset() rewinds the ByteArrayInputStream to its start and close() has no effect
                // on it, so the same stream can be replayed later.
                stream.reset();
                bgmPlayer = Manager.createPlayer(stream, "audio/midi");
                bgmPlayer.realize();
                stream.close();
            } catch (Exception e) {
                // playback is attempted below regardless
            }
            Player created = bgmPlayer;
            try {
                int level = volumeLevels[shotCount];
                Controllable controllable = created;
                try {
                    // A missing VolumeControl leaves the volume at the device default.
                    if (controllable != null) {
                        ((VolumeControl) controllable.getControl("VolumeControl")).setLevel(level);
                    }
                } catch (Exception e) {
                    // volume control is optional
                }
                created.setLoopCount(loopCount);
                created.start();
                // nextTrack is cleared only after start() succeeds.
                nextTrack = -1;
            } catch (Exception e) {
                // playback failures are ignored
            }
        }
    }

    private static void stopAllMusic() {
        stopMusic();
        stopMusic();
    }

    private static void stopMusic() {
        try {
            Player current = bgmPlayer;
            if (current == null) {
                return;
            }
            if (current.getState() == Player.STARTED) {
                current.stop();
            }
            // The state is read again after stop(), so a started player goes from STARTED to
            // PREFETCHED to REALIZED in one call. It is not closed here.
            if (current.getState() == Player.PREFETCHED) {
                current.deallocate();
            }
            currentTrack = -1;
        } catch (Exception e) {
            // stopping failures are ignored
        }
    }

    /**
     * Loads the dialog lines first..last of the given table. A leading digit
     * 0-5 on a line selects its portrait, except for dialog type 6.
     */
    public static boolean openDialog(int type, int table, int first, int last) {
        // first == -1 means no dialog: nothing changes and false is returned.
        if (first == -1) {
            return false;
        }
        menuType = type;
        // Types 0, 4, 5 and 7 show the single line first unchanged. last is ignored and no
        // portrait digit is read.
        if (type != 0 && type != 4 && type != 5 && type != 7) {
            // A reversed range shrinks to one line. itemTexts and itemIcons must hold last
            // - first + 1 entries, and every entry needs at least one character.
            if (last < first) {
                last = first;
            }
            itemCount2 = last - first + 1;
            for (int line = 0; line < itemCount2; line++) {
                String entry = stringTable[table][first + line];
                int portrait = entry.charAt(0) - '0';
                // Example: "3Hello" gives portrait 3 and the line "Hello"; with type 6 the line
                // stays "3Hello".
                if (portrait >= 0 && portrait <= 5 && type != 6) {
                    itemIcons[line] = entry.charAt(0) - '0';
                    itemTexts[line] = entry.substring(1, entry.length());
                } else {
                    itemTexts[line] = entry.substring(0, entry.length());
                    itemIcons[line] = -1;
                }
            }
            itemIndex = 0;
        } else {
            itemTexts[0] = stringTable[table][first];
        }
        slideHeight = 5;
        gameState.setState(1);
        // Clearing both flags keeps a press made before the dialog opened from acting on it at
        // once.
        confirmed = false;
        enemyRolled = false;
        return true;
    }

    private static void drawDialogBand(int x, int y, int width, int height) {
        // The band always spans the full 240 px width; x and width are not used. Two-tone border
        // lines sit above and below it.
        fillQuad(0xCC706848, 0, y, 240, height);
        graphics.setColor(0xB0A870);
        graphics.drawLine(0, y - 2, 240, y - 2);
        graphics.drawLine(0, y + height + 1, 240, y + height + 1);
        graphics.setColor(0xD0D0A0);
        graphics.drawLine(0, y - 1, 240, y - 1);
        graphics.drawLine(0, y + height, 240, y + height);
        // The portrait appears only once slideHeight reaches 58. Indices outside 0-4, including -1
        // and 5, draw nothing.
        if (slideHeight >= 58 && itemIcons[itemIndex] >= 0 && itemIcons[itemIndex] <= 4) {
            hudSprite.drawAnimFrame(graphics, 5, itemIcons[itemIndex], 0, y - 1, 0, 0, 0);
        }
    }

    /**
     * Rolls a random event, applies its reward and returns the event index.
     */
    private static int chooseEvent() {
        // Each roll costs one ammo2. The first roll, while unlocked[2] is false, always gives
        // entry 11. After that, pick selects a band: 1-5 gives entry 8, 6-15 entry 9 and 16-25
        // entry 10. 26-50, 51-70, 71-85 and 86-100 give entries 0-3 when playerIndex is 0 and 4-7
        // otherwise.
        ammo2--;
        int entryId = 0;
        int pick = randomRange(1, 101);
        if (!unlocked[2]) {
            unlocked[2] = true;
            entryId = 11;
            dialogId = 311;
        } else if (pick > 0 && pick <= 5) {
            entryId = 8;
            if (!isCounterReady(0)) {
                dialogOpen = true;
                dialogId = 312;
                score += 10000;
            } else {
                // When counter 0 is ready, byte 16 of saveData is set to 10 instead of awarding
                // points.
                writeByte(saveData, 16, 10);
                dialogOpen = true;
                dialogId = 308;
            }
        } else if (pick >= 6 && pick <= 15) {
            entryId = 9;
            if (!unlocked[0]) {
                unlocked[0] = true;
                dialogOpen = true;
                dialogId = 309;
            } else {
                dialogOpen = true;
                dialogId = 312;
                score += 10000;
            }
        } else if (pick >= 16 && pick <= 25) {
            entryId = 10;
            if (!unlocked[1]) {
                unlocked[1] = true;
                dialogOpen = true;
                dialogId = 310;
            } else {
                dialogOpen = true;
                dialogId = 312;
                score += 10000;
            }
        } else if (playerIndex == 0) {
            if (pick >= 26 && pick <= 50) {
                entryId = 0;
                if (!isFlagSet(1, 0)) {
                    clearedFlags[1] = true;
                    dialogId = 300;
                } else {
                    dialogOpen = true;
                    dialogId = 312;
                    score += 10000;
                }
            } else if (pick >= 51 && pick <= 70) {
                entryId = 1;
                if (!isFlagSet(2, 0)) {
                    clearedFlags[2] = true;
                    dialogId = 301;
                } else {
                    dialogOpen = true;
                    dialogId = 312;
                    score += 10000;
                }
            } else if (pick >= 71 && pick <= 85) {
                entryId = 2;
                if (!isFlagSet(3, 0)) {
                    clearedFlags[3] = true;
                    dialogOpen = true;
                    dialogId = 302;
                } else {
                    dialogOpen = true;
                    dialogId = 312;
                    score += 10000;
                }
            } else if (pick >= 86 && pick <= 100) {
                entryId = 3;
                if (!isFlagSet(4, 0)) {
                    clearedFlags[4] = true;
                    dialogId = 303;
                } else {
                    dialogOpen = true;
                    dialogId = 312;
                    score += 10000;
                }
            }
        } else if (pick >= 26 && pick <= 50) {
            entryId = 4;
            if (!isFlagSet(1, 1)) {
                clearedFlags[7] = true;
                dialogId = 304;
            } else {
                dialogOpen = true;
                dialogId = 312;
                score += 10000;
            }
        } else if (pick >= 51 && pick <= 70) {
            entryId = 5;
            if (!isFlagSet(2, 1)) {
                clearedFlags[8] = true;
                dialogOpen = true;
                dialogId = 305;
            } else {
                dialogOpen = true;
                dialogId = 312;
                score += 10000;
            }
        } else if (pick >= 71 && pick <= 85) {
            entryId = 6;
            if (!isFlagSet(3, 1)) {
                clearedFlags[9] = true;
                dialogOpen = true;
                dialogId = 306;
            } else {
                dialogOpen = true;
                dialogId = 312;
                score += 10000;
            }
        } else if (pick >= 86 && pick <= 100) {
            entryId = 7;
            if (!isFlagSet(4, 1)) {
                clearedFlags[10] = true;
                dialogOpen = true;
                dialogId = 307;
            } else {
                dialogOpen = true;
                dialogId = 312;
                score += 10000;
            }
        }
        // Runs for every outcome. A pick outside 1-100 returns entry 0 and leaves dialogId
        // unchanged.
        setScreen(100);
        return entryId;
    }

    /**
     * Draws each animation layer at the offset its frame table gives for
     * the current frame; a negative offset hides the layer.
     */
    private static void drawAnimations() {
        // Needs at least four layers. Each table entry is a y offset.
        for (int i = 0; i < animFrames2.length; i++) {
            int frame = frameCounter % animFrames2[i].length;
            short offset = animFrames2[i][frame];
            if (offset >= 0) {
                graphics.drawImage(animImages[i], 0, offset, 0);
            }
        }
        // Layer 3's first entry also moves. It climbs by one per call from -50 to 90 and then
        // wraps to -50, and while it is negative, frame 0 hides the layer.
        animFrames2[3][0]++;
        if (animFrames2[3][0] > 90) {
            animFrames2[3][0] = -50;
        }
    }

    /**
     * Writes an alpha gradient into a pixel buffer: direction 0 fills rows
     * with faded edges, otherwise a stepped run of columns is filled.
     */
    private static void fillGradient(int x, int y, int direction, int steps,
                                     int startValue, int endValue, int length,
                                     int[] pixels, int stride) {
        // Alpha is kept in 8.8 fixed point so the per-row step keeps its fraction. (value &
        // 0xFF00) << 16 moves the integer part into the alpha byte over white. Example: startValue
        // 0, endValue 255 and steps 5 give a step of 13056, so the rows get alpha 0, 51, 102, 153
        // and 204.
        if (direction == 0) {
            int dst = 0;
            int value = startValue << 8;
            int step = ((endValue << 8) - value) / steps;
            for (int i = 0; i < steps; i++) {
                int j = 0;
                int coord = dst;
                // The first four pixels get 1/5 to 4/5 of the row alpha and the last four get 4/5
                // down to 1/5, which softens both edges. x and y are not used; rows start at index
                // 0.
                for (; j < 4; j++) {
                    pixels[coord++] = (value / 5 * (j + 1) & 0xFF00) << 16 | 0xFFFFFF;
                }
                int fill = (value & 0xFF00) << 16 | 0xFFFFFF;
                for (; j < length - 4; j++) {
                    pixels[coord++] = fill;
                }
                for (; j < length; j++) {
                    pixels[coord++] = (value / 5 * (length - j) & 0xFF00) << 16 | 0xFFFFFF;
                }
                value += step;
                dst += stride;
            }
            return;
        }

        // The stepped run uses a Bresenham-style error term. Each column moves one pixel right,
        // and one row down whenever the error reaches zero, giving a slope of steps/direction.
        // Example: direction 4 and steps 2 move down at columns 0 and 2. Only a positive direction
        // enters the loop.
        int remaining = direction > 0 ? -direction : direction;
        int stepDirection = direction > 0 ? 1 : -1;
        int column = stride * 0;
        int value = startValue << 8;
        int step = ((endValue << 8) - value) / direction;
        for (int i = 0; i < direction; i++) {
            int row = column;
            // The top byte takes the integer part of value. Each column is a vertical run of
            // length pixels.
            int color = value << 16 | 0xDBDAB2;
            for (int j = 0; j < length; j++) {
                pixels[row] = color;
                row += stride;
            }
            value += step;
            column += stepDirection;
            remaining += steps << 1;
            if (remaining >= 0) {
                column += stride;
                remaining -= direction << 1;
            }
        }
    }

    private static void applyFont(Graphics g, Font font, int color) {
        bodyFont = font;
        g.setColor(color);
        g.setFont(font);
    }

    /**
     * Only ASCII letters and digits count as word characters; everything else is a break point.
     */
    private static boolean isAlphanumeric(char ch) {
        return ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z'
                || ch >= 'A' && ch <= 'Z';
    }

    /**
     * Returns the index where a line wider than maxWidth should break,
     * moved back to the start of a word, or -1 if the text fits.
     */
    private static int findLineBreak(String text, Font font, int maxWidth) {
        if (text == null) {
            return -1;
        }

        int width = 0;
        // The break lands on the character whose width reaches maxWidth. If that character is
        // inside a word, the scan backs up to the word's first character. Example: a break at the
        // 'r' of "hello world" returns 6, the 'w'.
        for (int i = 0; i < text.length(); i++) {
            int next = i;
            width += font.charWidth(text.charAt(next));
            if (width >= maxWidth) {
                if (isAlphanumeric(text.charAt(next))) {
                    while (isAlphanumeric(text.charAt(--next)));
                    return next + 1;
                }
                return next;
            }
        }
        return -1;
    }

    private static String replaceMarker(String text, String marker, String replacement) {
        int index = text.indexOf(marker);
        if (index >= 0) {
            // Only the first occurrence is replaced, and only one character is cut at index, so
            // marker must be one character long.
            text = text.substring(0, index) + "" + replacement + text.substring(index + 1);
        }
        return text;
    }

    private static void resetTextState() {
        pageIndex2 = 1;
        pageCount = 1;
        offsetX = 0;
        offsetY = 0;
    }

    private static void drawText(Graphics g, String text, int x, int y, int align) {
        // The small system font is set on every call, replacing any font set before.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // drawString does not accept VCENTER, so it becomes TOP with y raised by half a line.
        if ((align & Graphics.VCENTER) != 0) {
            align &= ~Graphics.VCENTER;
            align |= Graphics.TOP;
            y -= lineHeight >> 1;
        }
        g.drawString(text, x, y, align);
    }

    private static void drawColoredText(Graphics g, int color, String text, int x, int y, int align) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(color);
        if ((align & Graphics.VCENTER) != 0) {
            align &= ~Graphics.VCENTER;
            align |= Graphics.TOP;
            y -= lineHeight >> 1;
        }
        g.drawString(text, x, y, align);
    }

    private static void drawSymbolText(Graphics g, String text, int x, int y) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xFFFFFF);
        // Drawing starts at 40 whatever x is.
        int pen = 40;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '|') {
                // Symbol token: next character selects the sprite icon
                if (text.charAt(i + 1) == '0') {
                    sprites[6].drawAnimFrame(graphics, 9, (frameCounter / 2) % 2, pen, y + 13, 0, 0, 0);
                } else {
                    sprites[6].drawAnimFrame(graphics, text.charAt(i + 1) - '1', (frameCounter / 2) % 2, pen, y + 13, 0, 0, 0);
                }
                // Together with the loop's i++, this skips three characters: '|', the digit and
                // the one after it. '|0' picks icon 9 and '|1' to '|9' pick icons 0-8. Icons
                // alternate between frames 0 and 1 every 2 frames and take 26 px.
                i += 2;
                pen += 26;
            } else {
                g.drawChar(text.charAt(i), pen, y, 0);
                pen += charWidth;
            }
        }
    }

    private static void drawCenteredMessage(Graphics g, String text, int x, int y, int align,
                                            int maxWidth, int maxLines) {
        // Always centered on (120, 160) with align 3 (HCENTER | VCENTER), 200 px wide and in
        // white. Only g and text are used.
        drawWrappedLines(g, 0xFFFFFF, text, 120, 160, 3, 200, 100);
    }

    private static void drawParagraph(Graphics g, String text, int x, int y, int align, int maxWidth) {
        drawWrappedLines(g, g.getColor(), text, x, y, align, maxWidth, 100);
    }

    private static void drawShortText(Graphics g, String text, int x, int y, int align) {
        drawWrappedLines(g, 0xFFFFFF, text, x, y, align, 200, 2);
    }

    /**
     * Parses an 8-character "0xRRGGBB" string; any other length yields red.
     */
    private static int parseHexColor(String text) {
        if (text.length() != 8) {
            return 0xFF0000;
        }
        int color = 0;
        // Characters 0-1, the "0x", are skipped. The digit at position i is shifted by 4 * (7 - i)
        // bits, so "0x12AB34" yields 0x12AB34.
        for (int i = 2; i < 8; i++) {
            int digit;
            switch (text.charAt(i)) {
                case 'A':
                case 'a':
                    digit = 10;
                    break;
                case 'B':
                case 'b':
                    digit = 11;
                    break;
                case 'C':
                case 'c':
                    digit = 12;
                    break;
                case 'D':
                case 'd':
                    digit = 13;
                    break;
                case 'E':
                case 'e':
                    digit = 14;
                    break;
                case 'F':
                case 'f':
                    digit = 15;
                    break;
                default:
                    digit = text.charAt(i) - '0';
                    break;
            }
            for (int shift = 0; shift < 7 - i; shift++) {
                digit <<= 4;
            }
            color += digit;
        }
        return color;
    }

    private static void drawWrappedText(Graphics g, String text, int x, int y, int color,
                                        int outlineColor, int align, int maxWidth, int lineLimit) {
        int textLen = text.length();
        int lineStart = 0;
        int maxLines = 100;
        // Only text is used. Lines of 200 / charWidth characters are drawn white with a black
        // outline, centered at x 120 from y 160; align 0x11 is HCENTER | TOP. Example: charWidth
        // 10 gives 20 characters per line.
        for (int lineIdx = 0; lineIdx < maxLines && lineStart < textLen; lineIdx++) {
            int wrapEdge = 200;
            int margin = wrapEdge / charWidth;
            int lineLen = margin;
            if (lineStart + margin >= textLen) {
                lineLen = textLen - lineStart;
            }
            drawOutlinedText(g, text.substring(lineStart, lineStart + lineLen), 120,
                    160 + lineIdx * lineHeight, 0xFFFFFF, 0, 0x11);
            lineStart += lineLen;
        }
    }

    /**
     * Draws text wrapped to wrapEdge pixels. A '^'-delimited "0xRRGGBB" code
     * starts a colored run that ends at the next '^' marker.
     */
    private static int drawWrappedLines(Graphics g, int defaultColor, String text, int x, int y,
                                        int align, int wrapEdge, int maxLines) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(defaultColor);

        int totalLen = text.length();
        int charMargin = wrapEdge / charWidth;
        int lineStart = 0;
        int lineLen = charMargin;

        int highlightStart = text.indexOf('^');
        int highlightStop = -1;
        int highlightColor = 0xFF0000;
        int wrappedLines = 0;

        // drawString does not accept VCENTER, so the block is centered by hand. Lines are counted
        // in fixed chunks of charMargin characters, and y moves up by half their total height.
        // Example: 45 characters at 20 per line give 3 lines, so y rises by 1.5 lines. A text
        // needing maxLines or more counts as maxLines.
        if ((align & Graphics.VCENTER) != 0) {
            int scanned = 0;
            int chunk = charMargin;
            for (int i = 0; i < maxLines; i++) {
                if (scanned >= totalLen) {
                    wrappedLines = i;
                    break;
                }
                if (scanned + charMargin >= totalLen) {
                    chunk = totalLen - scanned;
                }
                scanned += chunk;
            }
            if (wrappedLines == 0) {
                wrappedLines = maxLines;
            }
            y -= lineHeight * wrappedLines / 2;
            align &= ~Graphics.VCENTER;
            align |= Graphics.TOP;
        }

        // Markup is "^0xRRGGBB^" before the colored run and a second '^' pair, such as "^^", after
        // it. Both pairs are removed, and both must be present. Example: "Get ^0xFF0000^gold^^
        // now" becomes "Get gold now" with highlightStart 4 and highlightStop 8.
        if (highlightStart != -1) {
            int closing = text.indexOf('^', highlightStart + 1);
            String colorCode = text.substring(highlightStart + 1, closing);
            highlightColor = parseHexColor(colorCode);
            String strippedText = text.substring(0, highlightStart)
                    + text.substring(closing + 1, text.length());
            highlightStop = strippedText.indexOf('^');
            int stopEnd = strippedText.indexOf('^', highlightStop + 1);
            text = strippedText.substring(0, highlightStop)
                    + strippedText.substring(stopEnd + 1, strippedText.length());
            totalLen = text.length();
        }

        for (int line = 0; line < maxLines; line++) {
            int ww = 0;
            // Characters up to 126 count half a charWidth and all others a full one. On overflow
            // the line ends before the character that crossed wrapEdge, and that shorter length
            // carries over to later lines.
            for (int i = lineStart; i < totalLen; i++) {
                if (text.charAt(i) >= 0 && text.charAt(i) <= 126) {
                    ww += charWidth >> 1;
                } else {
                    ww += charWidth;
                }
                if (ww > wrapEdge) {
                    charMargin = lineLen = i - lineStart;
                    wrappedLines = line;
                    break;
                }
            }
            // Returns the number of lines drawn once the text runs out.
            if (lineStart >= totalLen) {
                return line;
            }
            if (lineStart + charMargin >= totalLen) {
                lineLen = totalLen - lineStart;
            }

            // The colored run is drawn in up to three pieces: the text before it in the current
            // color, the run in highlightColor, and, if it ends on this line, the rest in
            // defaultColor. Each piece is placed by measuring the text before it.
            if (lineStart < highlightStart && highlightStart < lineStart + lineLen) {
                g.drawSubstring(text, lineStart, highlightStart - lineStart,
                        x, y + line * lineHeight, align);
                graphics.setColor(highlightColor);
                if (lineStart < highlightStop && highlightStop < lineStart + lineLen) {
                    g.drawSubstring(text, highlightStart, highlightStop - highlightStart,
                            x + measureText(text.substring(lineStart, highlightStart)),
                            y + line * lineHeight, align);
                    graphics.setColor(defaultColor);
                    g.drawSubstring(text, highlightStop,
                            lineLen - (highlightStop - lineStart),
                            x + measureText(text.substring(lineStart, highlightStop)),
                            y + line * lineHeight, align);
                } else {
                    g.drawSubstring(text, highlightStart,
                            lineStart + lineLen - highlightStart,
                            x + measureText(text.substring(lineStart, highlightStart)),
                            y + line * lineHeight, align);
                }
            } else if (lineStart < highlightStop && highlightStop < lineStart + lineLen) {
                g.drawSubstring(text, lineStart, highlightStop - lineStart,
                        x, y + line * lineHeight, align);
                graphics.setColor(defaultColor);
                g.drawSubstring(text, highlightStop, lineLen - (highlightStop - lineStart),
                        x + measureText(text.substring(lineStart, highlightStop)),
                        y + line * lineHeight, align);
            } else {
                g.drawSubstring(text, lineStart, lineLen, x, y + line * lineHeight, align);
            }

            lineStart += lineLen;
        }
        return wrappedLines;
    }

    private static void drawOutlinedText(Graphics g, String text, int x, int y,
                                         int textColor, int outlineColor, int align) {
        // The outline is four copies shifted by one pixel. The text is drawn last so it sits on
        // top.
        applyFont(g, bannerFont, outlineColor);
        drawText(g, text, x, y + 1, align);
        drawText(g, text, x, y - 1, align);
        drawText(g, text, x + 1, y, align);
        drawText(g, text, x - 1, y, align);
        applyFont(g, bannerFont, textColor);
        drawText(g, text, x, y, align);
    }

    private static int measureTextHeight(String text, int wrapEdge) {
        // wrapEdge is not used. Lines hold 200 / charWidth characters and a partial line counts as
        // a whole one. Example: 45 characters at 20 per line make 3 lines.
        int margin = 200 / charWidth;
        int h = text.length() / margin + (text.length() % margin == 0 ? 0 : 1);
        return h * lineHeight;
    }
}
