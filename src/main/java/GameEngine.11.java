import app.platform.host.PlatformHost;
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so every instance shares it, and positions assume a 240 x 320 screen.
 */
final class GameEngine extends Canvas implements LevelStats, ActionTables, Runnable {

    // Draws up to two rows of text starting at drawOffset. A '^colour^' marker starts a
    // highlighted span that ends at the next '^...^' marker; both markers are stripped.
    // Returns the offset of the first undrawn character, or -1 when all text was drawn.
    private static int drawHighlightedText(Graphics graphics, int bgColor, String text, int x, int y, int anchor, int lineLimit, int yOffset) {
        graphics.setColor(16777215);
        graphics.setFont(Font.getFont(0, 0, 8));

        int totalLen = text.length();
        int skip = drawOffset;

        int maxChars;
        // This starts as the number of full-width characters that fit in 200 px, so charWidth must
        // not be 0. It is replaced by the measured count whenever a row overflows.
        int maxChars2 = maxChars = 200 / charWidth;

        int highlightColor = 16711680;
        int parsePos = -1;

        // Text with a '^' must carry two complete markers, and the colour text in the second
        // marker is dropped.
        int firstHex = text.indexOf('^');
        if (firstHex != -1) {
            int secondHex = text.indexOf('^', firstHex + 1);
            String hex = text.substring(firstHex + 1, secondHex);
            highlightColor = parseHexColor(hex);
            text = new StringBuffer().append(text.substring(0, firstHex)).append(text.substring(secondHex + 1, text.length())).toString();
            // Past the first marker, parsePos is where the highlight ends in the stripped text.
            // firstHex is still its start, as the text before it is unchanged.
            parsePos = text.indexOf('^');
            int secondParsePos = text.indexOf('^', parsePos + 1);
            text = new StringBuffer().append(text.substring(0, parsePos)).append(text.substring(secondParsePos + 1, text.length())).toString();
            totalLen = text.length();
        }

        for (int row = 0; row < 2; row++) {
            int rowWidth = 0;
            // Characters outside 0..126 count as full width, the rest as half. With charWidth 12,
            // a row of ASCII breaks after 33 characters, since the 34th would bring the width to
            // 204.
            for (int col = skip; col < totalLen; col++) {
                if (text.charAt(col) < 0 || text.charAt(col) > 126) {
                    rowWidth += charWidth;
                } else {
                    rowWidth += charWidth >> 1;
                }
                if (rowWidth > 200) {
                    maxChars = col - skip;
                    maxChars2 = col - skip;
                    break;
                }
            }

            // Drawing stops once the text is used up, so a short text draws one row.
            if (skip >= totalLen) {
                break;
            }

            // The last row is cut to the characters that remain.
            if (skip + maxChars >= totalLen) {
                maxChars2 = totalLen - skip;
            }

            // The highlight starts within this row.
            if (skip < firstHex && firstHex < skip + maxChars2) {
                switch (row) {
                    case 0:
                        graphics.drawSubstring(text, skip, firstHex, x, y + row * lineHeight, anchor);
                        GameEngine.graphics.setColor(highlightColor);
                        if (parsePos < maxChars2) {
                            graphics.drawSubstring(text, firstHex, parsePos - firstHex, x + measureText(text.substring(skip, firstHex)), y + row * lineHeight, anchor);
                            GameEngine.graphics.setColor(16777215);
                            graphics.drawSubstring(text, parsePos, maxChars2 - parsePos, x + measureText(text.substring(skip, parsePos)), y + row * lineHeight, anchor);
                        } else {
                            graphics.drawSubstring(text, firstHex, maxChars2 - firstHex, x + measureText(text.substring(skip, firstHex)), y + row * lineHeight, anchor);
                        }
                        break;

                    case 1:
                        graphics.drawSubstring(text, skip, firstHex - skip, x, y + row * lineHeight, anchor);
                        GameEngine.graphics.setColor(highlightColor);
                        graphics.drawSubstring(text, firstHex, parsePos - firstHex, x + measureText(text.substring(skip, firstHex)), y + row * lineHeight, anchor);
                        GameEngine.graphics.setColor(16777215);
                        graphics.drawSubstring(text, parsePos, maxChars2 - (parsePos - skip), x + measureText(text.substring(skip, parsePos)), y + row * lineHeight, anchor);
                        break;
                }
            } else if (skip < parsePos && parsePos < skip + maxChars2) {
                GameEngine.graphics.setColor(highlightColor);
                graphics.drawSubstring(text, skip, parsePos - skip, x, y + row * lineHeight, anchor);
                GameEngine.graphics.setColor(16777215);
                graphics.drawSubstring(text, parsePos, maxChars2 - (parsePos - skip), x + measureText(text.substring(skip, parsePos)), y + row * lineHeight, anchor);
            } else {
                graphics.drawSubstring(text, skip, maxChars2, x, y + row * lineHeight, anchor);
            }

            skip += maxChars2;
        }

        if (skip >= totalLen) {
            return -1;
        }
        return skip;
    }

    /**
     * This uses the same width rule as the row measuring in drawHighlightedText, so both must
     * change together.
     */
    private static int measureText(String text) {
        int totalWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < 0 || text.charAt(i) > 126) {
                totalWidth += charWidth;
            } else {
                totalWidth += charWidth >> 1;
            }
        }
        return totalWidth;
    }

    private static void fillRectColor(Graphics graphics, int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private static void fillQuad(int color, int x, int y, int width, int height) {
        // Drawing goes through DirectGraphics so the alpha byte of color is blended, unlike
        // fillRectColor.
        directGraphics.fillPolygon(new int[]{x, x + width, x + width, x}, 0, new int[]{y, y, y + height, y + height}, 0, 4, color);
    }

    /**
     * Starting a transition always begins from step 0 in the covering direction, replacing any
     * transition already running.
     */
    public static void startTransition(int type) {
        focusChanged = true;
        transitionType = type;
        transitionStep = 0;
        transitionReverse = false;
    }

    // Draws the running transition: 0 horizontal wipe, 1 vertical wipe, 2 fade through white.
    private static void updateTransition() {
        if (!focusChanged) {
            return;
        }

        directGraphics.setARGBColor(-16777216);
        graphics.setColor(0);

        if (transitionType == 0) {
            if (!transitionReverse) {
                // Even rows grow from the left and odd rows from the right, 30 px per frame. The
                // screen is covered at step 8 and stays covered through step 10 before the lines
                // shrink back.
                for (int y = 0; y < 320; y++) {
                    if (y % 2 == 0) {
                        graphics.drawLine(0, y, transitionStep * 30, y);
                    } else {
                        graphics.drawLine(240 - transitionStep * 30, y, 240, y);
                    }
                }
                transitionStep++;
                if (transitionStep > 10) {
                    transitionReverse = true;
                }
            } else {
                for (int y = 0; y < 320; y++) {
                    if (y % 2 == 0) {
                        graphics.drawLine(0, y, transitionStep * 30, y);
                    } else {
                        graphics.drawLine(240 - transitionStep * 30, y, 240, y);
                    }
                }
                transitionStep--;
                // The transition ends once step 0 has been drawn and the step goes below 0.
                if (transitionStep < 0) {
                    transitionReverse = false;
                    focusChanged = false;
                }
            }
            return;
        }

        if (transitionType == 1) {
            if (!transitionReverse) {
                for (int x = 0; x < 240; x++) {
                    if (x % 2 == 0) {
                        // This works like the horizontal wipe but with columns, 40 px per frame,
                        // covering 320 px at step 8.
                        graphics.drawLine(x, 0, x, transitionStep * 40);
                    } else {
                        graphics.drawLine(x, 320 - transitionStep * 40, x, 320);
                    }
                }
                transitionStep++;
                if (transitionStep > 10) {
                    transitionReverse = true;
                }
            } else {
                for (int x = 0; x < 240; x++) {
                    if (x % 2 == 0) {
                        graphics.drawLine(x, 0, x, transitionStep * 40);
                    } else {
                        graphics.drawLine(x, 320 - transitionStep * 40, x, 320);
                    }
                }
                transitionStep--;
                if (transitionStep < 0) {
                    transitionReverse = false;
                    focusChanged = false;
                }
            }
            return;
        }

        if (transitionType == 2) {
            if (!transitionReverse) {
                // The white overlay's alpha rises by 30 per frame, then falls back by 30.
                fillQuad(transitionStep << 24 | 0xffffff, 0, 0, 240, 320);
                transitionStep += 30;
                if (transitionStep > 255) {
                    transitionReverse = true;
                }
            } else {
                fillQuad(transitionStep << 24 | 0xffffff, 0, 0, 240, 320);
                transitionStep -= 30;
                if (transitionStep < 0) {
                    transitionReverse = false;
                    focusChanged = false;
                }
            }
        }
    }

    // Blends each pixel towards its grey level by amount / 128.
    private static void tintPixels(int count, int[] pixels, int amount) {
        for (int index = 0; index < count; index++) {
            int pixel = pixels[index];
            int red = pixel & 0xff0000;
            int green = pixel & 0xff00;
            int blue = pixel & 0xff;

            // The sum is divided by 4, not 3, so the grey is darker than the true mean: white
            // gives (765 + 16) >> 2 = 195.
            int avg = ((red >> 16) + (green >> 8) + blue + 16) >> 2;

            // amount is a fraction of 128 and should stay within 0..128. At 128 a pure red pixel
            // becomes (67, 67, 67), and at 64 its red drops to 161. Larger amounts can overflow
            // this product, since 0xFF0000 * 128 is already near the int limit.
            int newRed = red + (((avg << 16) - red) * amount >> 7);
            int newGreen = green + (((avg << 8) - green) * amount >> 7);
            int newBlue = blue + ((avg - blue) * amount >> 7);

            // Alpha is always forced to opaque, so any alpha in the input is dropped.
            pixels[index] = (newRed & 0xff0000) | (newGreen & 0xff00) | newBlue | 0xff000000;
        }
    }

    static void setPosition(int index, int x, int y) {
        if (index >= 0 && index < ((Object[]) null).length) {
            ((int[]) null)[0] = x + ((int[]) null)[11];
            ((int[]) null)[1] = y + ((int[]) null)[12];
        }
    }

    // Draws two circles and two triangles rotated by angle around (x, y).
    private static void drawRingEmblem(Graphics graphics, int centerX, int centerY, int x, int y, int z, int z2, int angle, boolean inline) {

        int upTopX;
        int upTopY;
        int downTopX;
        int downTopY;
        int downRightX;
        int downRightY;

        int upLeftX;
        int upLeftY;
        int upRightX;
        int upRightY;
        int downLeftX;
        int downLeftY;

        // palette needs at least 6 entries, and the colour changes every frame, repeating every 6.
        directGraphics.setARGBColor(palette[frameCounter % 6]);
        // The outer circle has radius 80 around (x, y), and the inner one radius 50 around
        // (centerX, centerY).
        graphics.drawArc(x - 80, y - 80, 160, 160, 0, 360);
        graphics.drawArc(centerX - 50, centerY - 50, 100, 100, 0, 360);

        int[] buf = new int[2];

        // Both triangles have their apex 80 px from (x, y), one pointing up and one down, and both
        // turn by the same angle.
        int topX = x;
        int topY = y - 80;
        int leftX = x - (80 * sinLookup(90 - 60) >> 8);
        int leftY = y + 40;
        int rightX = x + (80 * sinLookup(90 - 60) >> 8);
        int rightY = y + 40;

        rotatePoint(x, y, topX, topY, angle, buf);
        upTopX = buf[0];
        upTopY = buf[1];
        rotatePoint(x, y, leftX, leftY, angle, buf);
        upLeftX = buf[0];
        upLeftY = buf[1];
        rotatePoint(x, y, rightX, rightY, angle, buf);
        upRightX = buf[0];
        upRightY = buf[1];

        topX = x;
        topY = y + 80;
        leftX = x - (80 * sinLookup(90 - 60) >> 8);
        leftY = y - 40;
        rightX = x + (80 * sinLookup(90 - 60) >> 8);
        rightY = y - 40;

        rotatePoint(x, y, topX, topY, angle, buf);
        downTopX = buf[0];
        downTopY = buf[1];
        rotatePoint(x, y, leftX, leftY, angle, buf);
        downLeftX = buf[0];
        downLeftY = buf[1];
        rotatePoint(x, y, rightX, rightY, angle, buf);
        downRightX = buf[0];
        downRightY = buf[1];

        graphics.drawLine(upTopX, upTopY, upLeftX, upLeftY);
        graphics.drawLine(upTopX, upTopY, upRightX, upRightY);
        graphics.drawLine(upLeftX, upLeftY, upRightX, upRightY);
        graphics.drawLine(downTopX, downTopY, downLeftX, downLeftY);
        graphics.drawLine(downTopX, downTopY, downRightX, downRightY);
        graphics.drawLine(downLeftX, downLeftY, downRightX, downRightY);
    }

    private static void rotatePoint(int centerX, int centerY, int x, int y, int angle, int[] out) {
        // Offsets are scaled by 256 and the sine values are taken as fractions of 256, so the >> 8
        // and / 256 below bring the result back to whole pixels.
        int dx = (x - centerX) << 8;
        int dy = (y - centerY) << 8;

        // Angle 0 does not leave the point in place: with sinLookup(0) = 0 and sinLookup(90) =
        // 256, (dx, dy) maps to (-dy, dx).
        out[0] = (dx * sinLookup(angle) - dy * sinLookup(90 - angle) >> 8) / 256;
        out[1] = (dx * sinLookup(90 - angle) + dy * sinLookup(angle) >> 8) / 256;

        out[0] += centerX;
        out[1] += centerY;
    }

    /**
     * An even total needs half its value, an odd total all of it: total 4 is reached at 2, total 3
     * only at 3.
     */
    private static boolean reachedThreshold(int total, int value) {
        if (total % 2 == 0) {
            if (value >= total / 2) {
                return true;
            }
        } else if (value >= total) {
            return true;
        }
        return false;
    }

    private static boolean isCounterReady(int counter) {
        // As a side effect, this overwrites itemKind with the device mode, replacing any value
        // given to setState.
        itemKind = PlatformHost.getStatusCode();
        // In mode 1 any count above 0 is enough; otherwise the threshold comes from smsRoutes.
        // Only counters 0..3 can be ready.
        if (itemKind == 1) {
            switch (counter) {
                case 0:
                    if (countZero > 0) {
                        return true;
                    }
                    break;
                case 1:
                    if (ammo > 0) {
                        return true;
                    }
                    break;
                case 2:
                    if (countTwo > 0) {
                        return true;
                    }
                    break;
                case 3:
                    if (countThree > 0) {
                        return true;
                    }
                    break;
            }
            return false;
        }

        switch (counter) {
            case 0:
                if (reachedThreshold(LevelStats.smsRoutes[counter], countZero)) {
                    return true;
                }
                break;
            case 1:
                if (reachedThreshold(LevelStats.smsRoutes[counter], ammo)) {
                    return true;
                }
                break;
            case 2:
                if (reachedThreshold(LevelStats.smsRoutes[counter], countTwo)) {
                    return true;
                }
                break;
            case 3:
                if (reachedThreshold(LevelStats.smsRoutes[counter], countThree)) {
                    return true;
                }
                break;
        }
        return false;
    }

    private static int getCounterValue(int counter) {
        int value = 0;
        // Counter 5 reads the same count as 0; any other value, including 4, yields 0.
        if (counter == 0 || counter == 5) {
            value = countZero;
        } else if (counter == 1) {
            value = ammo;
        } else if (counter == 2) {
            value = countTwo;
        } else if (counter == 3) {
            value = countThree;
        }
        return value;
    }

    /**
     * Offsets 16 to 20 and 55 of saveData hold the counters. They must be written before
     * syncSaveRecord so the record includes them.
     */
    private static void saveCounters() {
        writeByte(saveData, 16, countZero);
        writeByte(saveData, 17, ammo);
        writeByte(saveData, 18, countTwo);
        writeByte(saveData, 19, countThree);
        writeByte(saveData, 20, combo2);
        writeByte(saveData, 55, ammo2);
        syncSaveRecord(true);
    }

    private static void drawBackground() {
        if (uiSprites != null) {
            // Falls back to plain white when uiSprites is not loaded.
            uiSprites.drawFrame(graphics, 7, 0, 0, 0, 0, 0);
        } else {
            fillRectColor(graphics, 16777215, 0, 0, 240, 320);
        }
    }

    private static void updateMenu() {
        int linesNeeded;
        int i;

        drawBackground();
        switch (phase) {
            case 0:
                drawWrappedLines(graphics, 0, stringTable[0][250], 120, 232, 17, 210, 3);
                return;

            case 1:
                // A countdown from delay 30 shows string 250 for 15 frames and string 251 for 15
                // more before the counter is updated.
                if (delay > 15) {
                    delay--;
                    drawWrappedLines(graphics, 0, stringTable[0][250], 120, 232, 17, 210, 3);
                } else if (delay > 0) {
                    delay--;
                    drawWrappedLines(graphics, 0, stringTable[0][251], 120, 232, 17, 210, 3);
                } else {
                    // Each case increases the counter named by exitCode, and 5 shares countZero
                    // with 0. A counter that becomes ready moves to phase 4 and saves at once.
                    switch (exitCode) {
                        case 0:
                            countZero++;
                            if (isCounterReady(0)) {
                                phase = 4;
                                textY = 200;
                                saveCounters();
                                return;
                            }
                            break;

                        case 1:
                            ammo++;
                            if (isCounterReady(1)) {
                                textY = 200;
                                phase = 4;
                                // Completing counter 1 resets ammo and counts the completion in
                                // ammo2.
                                ammo = 0;
                                ammo2++;
                                paused2 = false;
                                saveCounters();
                                return;
                            }
                            break;

                        case 2:
                            countTwo++;
                            if (isCounterReady(2)) {
                                textY = 200;
                                phase = 4;
                                saveCounters();
                                return;
                            }
                            break;

                        case 3:
                            countThree++;
                            if (isCounterReady(3)) {
                                textY = 200;
                                countThree = 0;
                                score += 30000;
                                phase = 4;
                                // The score is written at offset 51 before saveCounters, so it is
                                // in saveData when the record is synced.
                                writeInt(saveData, 51, score);
                                saveCounters();
                                return;
                            }
                            break;

                        case 4:
                            combo2++;
                            if (isCounterReady(4)) {
                                textY = 200;
                                combo2 = 0;
                                phase = 4;
                                saveCounters();
                                return;
                            }
                            break;

                        case 5:
                            countZero++;
                            if (isCounterReady(0)) {
                                textY = 200;
                                phase = 4;
                                saveCounters();
                                return;
                            }
                            break;
                    }

                    // Every path out of the finished countdown leaves phase 1 on this frame, so a
                    // counter is increased only once per countdown.
                    saveCounters();
                    // isCounterReady never reports counters 4 and 5 ready, so they always land in
                    // phase 3 here.
                    if (!isCounterReady(exitCode)) {
                        phase = 3;
                    }
                    drawSoftKeyLabels(-1, 33);
                    drawColoredText(graphics, 0, stringTable[0][251], 120, 232, 17);
                }
                return;

            case 2:
                // Here delay 30 shows string 250 for 10 frames before waiting for a press.
                if (delay > 20) {
                    delay--;
                    drawWrappedLines(graphics, 0, stringTable[0][250], 120, 232, 17, 210, 3);
                } else {
                    if (hasPressed()) {
                        setScreen(39);
                    }
                    drawWrappedLines(graphics, 0, stringTable[0][252], 120, 232, 17, 210, 3);
                    drawSoftKeyLabels(32, 33);
                }
                return;

            case 3:
                String sb = new StringBuffer().append(stringTable[0][239]).append(getCounterValue(exitCode)).append(stringTable[0][240]).toString();
                int threshold = LevelStats.smsRoutes[exitCode];
                // This uses the same rule as reachedThreshold: an even threshold needs half its
                // value, an odd one all of it. With threshold 6 and a count of 1, the text shows 2
                // remaining.
                if (threshold % 2 == 0) {
                    linesNeeded = threshold / 2;
                } else {
                    linesNeeded = threshold;
                }
                String message = new StringBuffer().append(sb).append(linesNeeded - getCounterValue(exitCode)).append(stringTable[0][241]).toString();
                textHeight2 = measureTextHeight(message, 200);
                // Text scrolls up one pixel per frame inside the band y 50..200. It restarts at
                // 200 once it has fully passed the top. The clip must be reset afterwards so later
                // drawing covers the whole screen.
                graphics.setClip(0, 50, 240, 150);
                drawWrappedLines(graphics, 0, message, 120, textY, 17, 200, 30);
                graphics.setClip(0, 0, 240, 320);

                textY--;
                if (textY < 50 - textHeight2) {
                    textY = 200;
                }

                if (isJustPressed(262144)) {
                    textY = 200;
                    // 30 is the start value that the countdowns in phases 1 and 2 count down from.
                    delay = 30;
                    Billing.sendSms(exitCode);
                } else if (isJustPressed(131072)) {
                    setScreen(39);
                }

                String lore = new StringBuffer().append(stringTable[0][255]).append(getCounterValue(exitCode)).append(stringTable[0][256]).toString();
                drawWrappedLines(graphics, 0, lore, 120, 232, 17, 210, 3);
                drawSoftKeyLabels(32, 33);
                break;

            case 4:
                // smsChannelIds maps exitCode to the string-table entry shown in this phase.
                i = LevelStats.smsChannelIds[exitCode];
                textHeight2 = measureTextHeight(stringTable[0][i], 200);
                graphics.setClip(0, 50, 240, 150);
                drawWrappedLines(graphics, 0, stringTable[0][i], 120, textY, 17, 200, 30);
                graphics.setClip(0, 0, 240, 320);

                textY--;
                if (textY < 50 - textHeight2) {
                    textY = 200;
                }

                drawSoftKeyLabels(-1, 33);
                if (isJustPressed(131072)) {
                    if (menuChoice == 0) {
                        setScreen(33);
                    } else if (menuChoice == 2) {
                        Actor.rewardPlayer();
                        setScreen(8);
                        enterMenu();
                    } else if (menuChoice == 4) {
                        stageIndex = 1;
                        // stageIndex is stored at offset 12 before switching screens.
                        writeByte(saveData, 12, stageIndex);
                        setScreen(9);
                    } else if (menuChoice == 1) {
                        setScreen(38);
                    } else if (menuChoice == 6) {
                        setScreen(8);
                        enterMenu();
                        chooseEvent();
                    } else if (menuChoice == 7) {
                        setScreen(8);
                        enterMenu();
                    } else if (menuChoice == 8) {
                        setScreen(32);
                    }
                }
                break;
        }
    }

    private static void resetText() {
        messageShown = false;
        textSource = null;
    }

    // Splits the text at literal "\n" sequences into lines.
    private static void splitLines(String text) {
        // Resetting lineTimer restarts the reveal in drawLines.
        lineTimer = 0;
        textSource = text;
        lineCount = 0;
        int startIndex = 0;
        // The separator is the two characters backslash and 'n', not a newline, hence the step of
        // 2 below.
        int newlineIndex = textSource.indexOf("\\n", 0);

        while (startIndex != -1 && startIndex < textSource.length() && newlineIndex != -1) {
            lines[lineCount] = textSource.substring(startIndex, newlineIndex);
            lineCount++;
            startIndex = newlineIndex + 2;
            newlineIndex = textSource.indexOf("\\n", startIndex);
        }

        // The rest after the last separator is always stored. Empty text gives one empty line, and
        // a trailing separator gives an empty last line. lines must have room for one more entry
        // than the separator count.
        lines[lineCount] = textSource.substring(startIndex);
        lineCount++;
    }

    // Reveals the lines as vertical columns one after another, fading each one in.
    private static void drawLines() {
        lineTimer++;
        int centerX = (240 - ((lineCount - 1) * 40)) / 2;
        for (int i = 0; i < lineCount; i++) {
            // Line i appears only after i * 10 frames, so later lines stay hidden until their
            // turn.
            if (lineTimer <= i * 10) {
                break;
            }

            drawWrappedLines(graphics, 16777215, lines[i], centerX + 40 * (lineCount - 1 - i), 53, 17, 20, 100);
            if (lineTimer < (i + 1) * 10) {
                // The black overlay fades over the line's ten frames. One frame after the line
                // appears, alpha is 115, because -128 / 10 truncates to -12. Nine frames after, it
                // is 12, and from frame (i + 1) * 10 on no overlay is drawn.
                int fade = (((i * 10) - lineTimer) << 7) / 10 + 127;
                fillQuad(fade << 24, (centerX + 40 * (lineCount - 1 - i)) - 15, 53, 30, 214);
            }
        }
    }

    /**
     * itemKind is also overwritten by isCounterReady, so this value may not survive a menu update.
     */
    static int setState(int state) {
        itemKind = state;
        return state;
    }

    static PlatformHost getHost() {
        return host;
    }

    static int getState() {
        return itemKind;
    }

    static int getMenuIndex() {
        return exitCode;
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Back in play after a purchase: the dialog screen's grey capture is switched off, as the
    // cancel path of the same screen does.
    private static void enterMenu() {
        captureNext = false;
    }
}
