import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameEngine extends Canvas implements GameData, Constants, Runnable {

public static Sprite[] sprites;

private static Graphics graphics;

// selects how the SMS counts are filled into the item text
private static int itemKind = -1;

// animation tick counter
public static int frameCounter;

public static int cameraX;

private static Sprite uiSprites;

public static int  score;
public static int[]   slotY = new int[2];

public static boolean paused;

public static int currentBar = -1;

// menu sub option
private static int screenState2 = 0;

//Cursor
private static int cursorIndex;

private static int cursorIndex2 = 0;

// one bit per purchased store item
private static byte bossState = 0;

private static int difficulty;

// T/F, true while a message popup is shown
private static boolean dialogOpen;

// the string to be printed to message
private static String dialogText;

private static int[] itemIndexes;

// where to return when the item text is cancelled
private static int menuChoice;

public static int[] frameFlags;

// highlighted region bounds in the panel
private static int centerX;
private static int centerY;
private static int boundsWidth;
private static int boundsHeight;

public static int drawX;

// fade value of the highlight frame
private static int flashPhase;

public static int stageIndex;

private static int menuCount;

// currently selected option
private static int menuIndex;

public static Actor player;
public static Actor[] actors;
public static int actorCount;

// actors sorted by Y for drawing
private static Actor[] cachedEntities;
private static int drawQueueCount;

// for all other strings used in the game
private static String[][] stringTable;

private static boolean captureNext;

// Variables controlling fonts
private static Font bannerFont;

private static Font bodyFont;

private static int lineHeight;

// page currently displaying in drawItemText()
private static int pageIndex2;

// how many pages the item text has
private static int pageCount;

// end of the current page in the item text
private static int offsetX;

// start of the current page in the item text
private static int offsetY;

private static int delay;

// index of the item text shown by drawItemText()
private static int exitCode;

private static void updateStoreMenu() {

    switch (screenState2) {
	    case 0:
	        graphics.setClip(0, 0, 240, 320);

	        // Test for changing screen state
	        if (isJustPressed(4112)) {
	            setScreen(33);
	        } else if (isJustPressed(8256)) {
	            setScreen(38);
	            menuIndex = 0;
	        } else if (isJustPressed(131072)) {
	            setScreen(8);
	        }

	        // Draw buttons
	        uiSprites.drawFrame(graphics, cursorIndex2 + 125, 0, 0, 0, 0, 0);
	        uiSprites.drawActionFrame(graphics, 3, frameCounter / 2 % 2, 113, 16, 0, 0, 0);
	        drawSoftKeyLabels(32, 33);

	        {

	            int curX      = 170;

	            // mark the items already purchased
	            if ((bossState & 0x02) != 0) {
	                uiSprites.drawFrame(graphics, 135, 66, 82, 0, 0, 0);
	            }
	            if ((bossState & 0x04) != 0) {
	                uiSprites.drawFrame(graphics, 135, 66, 119, 0, 0, 0);
	            }
	            if ((bossState & 0x08) != 0) {
	                uiSprites.drawFrame(graphics, 135, 66, 154, 0, 0, 0);
	            }
	            if ((bossState & 0x10) != 0) {
	                uiSprites.drawFrame(graphics, 135, 66, 191, 0, 0, 0);
	            }
	            if ((bossState & 0x20) != 0) {
	                uiSprites.drawFrame(graphics, 135, 66, 227, 0, 0, 0);
	            }

	            for (int i = 0; i < 5; i++) {
	                drawNumber(graphics, goldPrices[i], curX, 85 + (i * 37), 20, 2);
	            }
	        }

	        // Handle indicator movement
	        if (isJustPressed(16388)) {
	            // Wraps by menuCount, while the price column always draws five rows.
	            cursorIndex2--;
	            if (cursorIndex2 < 0) {
	                cursorIndex2 = menuCount - 1;
	            }
	        } else if (isJustPressed(33024)) {
	            cursorIndex2++;
	            if (cursorIndex2 == menuCount) {
	                cursorIndex2 = 0;
	            }
	        }
	        // test for cancel
	        else if (isJustPressed(131072)) {
	            screenState2--;
	        }
	        // test for ok
	        else if (isJustPressed(327712)) {

	            // Clears any popup left from an earlier visit so the purchase screen opens in
	            // normal mode.
	            dialogOpen = false;

	            // not purchased yet: go to the purchase screen
	            if ((bossState & (1 << (cursorIndex2 + 1))) == 0) {
	                screenState2++;
	            }
	        }
	        break;

	    case 1:
	        uiSprites.drawFrame(graphics, cursorIndex2 + 130, 0, 0, 0, 0, 0);
	        {
	            drawNumber(graphics, score, 112, 210, 20, 2);
	            drawNumber(graphics, goldPrices[cursorIndex2], 112, 115, 20, 2);
	            String tip = "生命值增加" + scoreLimits[cursorIndex2] + "点。";
	            drawOutlinedText(graphics, tip, 120, 175, 0xffffff, 0, 3);
	        }

	        // Draw the message box
	        if (dialogOpen) {
	            drawDivider();

	            drawWrappedText(graphics, dialogText, 120, 160, 17, 0x00ffffff, 0, 200, 100);
	            drawSoftKeyLabels(32, -1);

	            if (isJustPressed(327712)) {
	                // Here the popup came from one of two causes. If a better item is owned, OK
	                // only closes it. Otherwise money was short, and OK opens item text 3, whose
	                // cancel returns to screen 32.
	                if (difficulty > cursorIndex2 + 1) {
	                    dialogOpen = false;
	                    return;
	                } else {
	                    exitCode = 3;
	                    setScreen(39);
	                    menuChoice = 8;
	                    resetTextState();

	                }
	            }
	            // Returns so the same key press is not handled again by the normal-mode branch
	            // below.
	            return;
	        } else										// normal mode
	        {
	            drawSoftKeyLabels(32, 33);

	            // test for cancel
	            if (isJustPressed(131072)) {
	                screenState2--;
	            }

	            // OK soft key
	            else if (isJustPressed(327712)) {
	                // already has better goods
	                if (difficulty > cursorIndex2 + 1) {
	                    dialogOpen = true;
	                    dialogText = "您已经购买了更高级的装备，无需购买此装备！";
	                } // can afford it
	                else if (score >= goldPrices[cursorIndex2]) {

	                	score -= goldPrices[cursorIndex2];
	                    difficulty = cursorIndex2 + 1;
	                    // Sets the same bit that case 0 tests, so a bought item is marked and the
	                    // purchase screen is not opened for it again.
	                    bossState |= 1 << difficulty;

	                    loadLevelTables(true);

	                    screenState2--;
	                }
	                // not enough money
	                else {
	                    dialogOpen = true;
	                    dialogText = "金钱不足！";

	                }
	            }
	        }
	        break;
		default:
			break;
    }

}

private static void drawItemText() {
    drawBackground();
    
    int curTextID = itemIndexes[exitCode];
    
    String msg = stringTable[0][curTextID];
    
    
    if (itemKind == 0) {
        // The markers are filled by successive calls. For itemKind 0, a value of 6 fills 6, 3, 2
        // and a value of 5 fills 5, 5, 1.
        msg = replaceMarker(msg, "X", String.valueOf(smsRoutes[exitCode]));
        
        if (smsRoutes[exitCode] % 2 == 0) {
            msg = replaceMarker(msg, "X", String.valueOf(smsRoutes[exitCode] / 2));
            msg = replaceMarker(msg, "X", String.valueOf(2));
        } else {
            msg = replaceMarker(msg, "X", String.valueOf(smsRoutes[exitCode]));
            msg = replaceMarker(msg, "X", String.valueOf(1));
        }
    } else if (itemKind == 1) {
        msg = replaceMarker(msg, "X", String.valueOf(smsFallbackRoutes[exitCode]));
        msg = replaceMarker(msg, "X", String.valueOf(1));
        msg = replaceMarker(msg, "X", String.valueOf(smsFallbackRoutes[exitCode]));
    }
    
    applyFont(graphics, bannerFont, 0);    
    graphics.setClip(0, 0,240,320);

    graphics.setClip(25, 45, 190, 160);
    int linesPerPage = 160 / lineHeight;
    // Keeps the page size at least 1 so the division below cannot divide by zero when lineHeight
    // exceeds 160.
    if (linesPerPage <= 0) {
        linesPerPage = 1;
    }

    // count the lines of the text
    String rest = msg;
    int lineCount = 0;
    // Runs once. The inner loop counts each break, and the line after the last break is counted
    // below. An empty message gives 0 lines and 0 pages.
    while (rest.length() > 0) {
        int breakAt = findLineBreak(rest, bodyFont, 190);
        while (breakAt > 0) {
            rest.substring(0, breakAt);
            rest = rest.substring(breakAt, rest.length());
            breakAt = findLineBreak(rest, bodyFont, 190);
            lineCount++;
        }
        rest = "";
        lineCount++;
    }
    int pages = lineCount / linesPerPage;
    // Rounds up: 17 lines at 8 per page gives 2 full pages plus 1, so 3 pages.
    pageCount = lineCount % linesPerPage == 0 ? pages : pages + 1;

    if (lineCount > linesPerPage) {
        String page;
        // The page end is estimated from a pixel budget: the box width less one character, times
        // lines per page, times the page index.
        offsetX = findLineBreak(msg, bodyFont, (190 - bodyFont.charWidth(stringTable[0][0].charAt(0))) * linesPerPage * pageIndex2);
        if (offsetX > 0) {
            page = msg.substring(offsetY, offsetX);
        } else {
            page = msg.substring(offsetY, msg.length());
        }
        drawTextLines(graphics, page, 25, 45, 20, 190);
    } else {
        drawTextLines(graphics, msg, 25, 45, 20, 190);
    }
    graphics.setClip(0, 0, 240, 320);

    String costMsg = "当前已发送" + getCounterValue(exitCode) + stringTable[0][256];
    drawWrappedLines(graphics, 0, costMsg, 120, 232, 17, 210, 3);

    drawSoftKeyLabels(32, 33);

    // next page
    if (isJustPressed(262144)) {

        pageIndex2++;
        // The next page starts where the current one ended.
        offsetY = offsetX;
        
        boolean finished;

        // if its the last page you're on
        if (pageIndex2 > pageCount) {
            resetTextState();
            finished = true;
        } else {
            finished = false;
        }

        // past the last page of the message
        if (finished) {
            delay = 30;
            Billing.sendSms(exitCode);

            setScreen(61);
        }
    } // back to where the text was opened from
    else if (isJustPressed(131072)) {
        // menuChoice records which screen opened the text. Choices 4 and 7 also release resources
        // before going to screen 2.
        if (menuChoice == 0) {
            setScreen(33);
        } else if (menuChoice == 1) {
            setScreen(38);
        } else if (menuChoice == 4) {
            releaseResources();
            setScreen(2);
        } else if (menuChoice == 6) {
            setScreen(8);
            captureNext = false;
        } else if (menuChoice == 7) {
            releaseResources();
            setScreen(2);
        } else if (menuChoice == 8) {
            setScreen(32);
        }
    }
}

private static void updateMainMenu() {
    uiSprites.drawFrame(graphics, 25, 0, 0, 0, 0, 0);
    
    uiSprites.drawAction(graphics, 3, 165, 16, 0, 0, 0, true);
    
    uiSprites.drawFrame(graphics, 154 + menuIndex, 0, 0, 0, 0, 0);
    
    // Draw soft key text
    drawSoftKeyLabels(32, 33);

    // test for key presses
    if (isJustPressed(4112)) {
        setScreen(32);
    } else if (isJustPressed(8256)) {
        setScreen(31);
    } else if (isJustPressed(16388)) {
        // Adds 3 before the modulo so moving up from 0 gives 2, not -1.
        menuIndex = (menuIndex - 1 + 3) % 3;
    } else if (isJustPressed(33024)) {
        menuIndex = (menuIndex + 1) % 3;
    } // test for ok
    else if (isJustPressed(327712)) {
        if (menuIndex == 0) {
            setScreen(33);
            cursorIndex = 5;
        } else if (menuIndex == 1) {
            exitCode = 3;
            setScreen(39);
            menuChoice = 1;
            resetTextState();
        } else if (menuIndex == 2) {
            exitCode = 1;
            setScreen(39);
            menuChoice = 1;
            resetTextState();
        }
    } 
    else if (isJustPressed(131072)) {
        setScreen(8);
    } 
    
}

private static void drawPanel() {

    try {
        // The panel sprite is loaded only on first use and then kept in sprites[12].
        if (sprites[12] == null) {
			loadResource("/"+"2");	
	        sprites[12] = loadSprite(12);
			sprites[12].setBounds(0,0,0xffffffff,0xffffffff);
			closeStream();			
        }
    } catch (Exception ee) {
        ee.printStackTrace();
    }
    
    //dim background
    fillQuad(0x90000000, 0, 0, 240, 320);

    graphics.setColor(0xcccccc);
    // flashPhase steps by 5 and drops to 50 after passing 200. The alpha rises up to 125, then
    // falls as 200 - flashPhase. For example, 150 gives alpha 50.
    flashPhase += 5;
    if (flashPhase > 200) {
        flashPhase = 50;
    }
    
    // The phase goes into the top byte as alpha, over the grey 0xcccccc.
    if (flashPhase < 125) {
        //draw rectangles
        fillQuad(flashPhase << 24 | 0x00cccccc, centerX - 4, centerY - 4, boundsWidth + 8, 4);//-------top
        fillQuad(flashPhase << 24 | 0x00cccccc, centerX - 4, centerY, 4, boundsHeight);//-------left
        fillQuad(flashPhase << 24 | 0x00cccccc, centerX + boundsWidth, centerY, 4, boundsHeight);//---------right
        fillQuad(flashPhase << 24 | 0x00cccccc, centerX - 4, centerY + boundsHeight, boundsWidth + 8, 4);//-------bottom
    } else {        //draw rectangles
        fillQuad((200 - flashPhase) << 24 | 0x00cccccc, centerX - 4, centerY - 4, boundsWidth + 8, 4);//----------top
        fillQuad((200 - flashPhase) << 24 | 0x00cccccc, centerX - 4, centerY, 4, boundsHeight);//-------------left
        fillQuad((200 - flashPhase) << 24 | 0x00cccccc, centerX + boundsWidth, centerY, 4, boundsHeight);//------right
        fillQuad((200 - flashPhase) << 24 | 0x00cccccc, centerX - 4, centerY + boundsHeight, boundsWidth + 8, 4);//------bottom
    }

    int width;
    // Starts at 1 because frame 0 is drawn after the loop, on top of every part.
    for (int  i= 1; i < frameFlags.length; i++) {
        if (frameFlags[i] == 1) {
            sprites[12].drawActionFrame( graphics, stageIndex, i, centerX, centerY, 0, 0, 0);

            if (i == drawX) {
                // blink the selected part
                short[] dv = new short[4];
                sprites[12].getFrameBounds(dv, stageIndex, i, 0, 0, 0, 0);
                // Switches between the two reds every two ticks.
                if ((frameCounter % 4) > 1) {
                    graphics.setColor(0x00AD030C);
                } else {
                    graphics.setColor(0x00EB030C);
                }
                // Bounds are read as unsigned bytes, so values above 127 do not turn negative.
                graphics.fillRect(centerX + (dv[0] & 0xFF), centerY + (dv[1] & 0xFF), (dv[2] & 0xFF) - (dv[0] & 0xFF), (dv[3] & 0xFF) - (dv[1] & 0xFF));

            }
        }
    }

    sprites[12].drawActionFrame(graphics,stageIndex, 0, centerX, centerY, 0, 0, 0);

    width = 200;

    // A tall region gets its marker at the right edge and its text 40 below. A wide one gets the
    // marker below the centre and the text 70 below.
    if (boundsHeight > boundsWidth) {
    	sprites[12].drawActionFrame(graphics,13, 0, centerX + boundsWidth, centerY + (boundsHeight >> 1), 0, 0, 0);
        drawWrappedLines(GameEngine.graphics, 0xffffff, stringTable[0][199 + stageIndex], 120, centerY + boundsHeight + 40, 17, width, 100);
    } else {
    	sprites[12].drawActionFrame(graphics,12, 0, 120, centerY + boundsHeight, 0, 0, 0);
        drawWrappedLines(GameEngine.graphics, 0xffffff, stringTable[0][199 + stageIndex], 120, centerY + boundsHeight + 70, 17, width, 100);
    }

    drawSoftKeyLabels(-1, 33);

    // back to the game
    if (isJustPressed(131072)) {
        setScreen(8);
    }
}


//Add an entity to be sorted by its Y position
private static void addActor(Actor one) {
    // test where to sort
    int index = 0;

    // The strict < places an actor after any with an equal worldY, so equal actors keep their
    // insertion order.
    while ((index < drawQueueCount) && (cachedEntities[index].worldY < one.worldY)) {
        index++;
    }

    // Shifts from the end so no entry is overwritten before it moves.
    for (int i = drawQueueCount; i > index; i--) {
        cachedEntities[i] = cachedEntities[i - 1];
    }

    // place it
    cachedEntities[index] = one;
    drawQueueCount++;

}

//Update all entities (includes player entity).
 
private static void updateActors() {
	
    // update the player
    player.stepPhysics();

    // A rider is stepped right after its carrier.
    if (player.rider != null) {
        player.rider.stepPhysics();
    }

    // Cleared before the actor steps, so it reflects only this frame's updates.
    Actor.exitReached = false;

    // update all enitities
    for (int i = 0; i < actorCount; i++) {
        if (actors[i] != null) {
            // no update for flagged actors
            if (((actors[i].flags & 0x100) != 0)) {
                // Actors with flag 0x100 are skipped entirely.
                ;
            } // only near actors, or those flagged to always update
            else if (((actors[i].distance < 2) && ((actors[i].flags & 0x20) == 0))
                    || ((actors[i].flags & 0x10) != 0)) {
                actors[i].stepPhysics();

                // The slot is tested again after stepping, before its rider is read.
                if (actors[i] != null) {
                    // update the rider too
                    if (actors[i].rider != null) {
                        actors[i].rider.stepPhysics();
                    }
                }
            }
        }
    }
}

}
