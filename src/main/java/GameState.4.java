import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that draws the menu screens and advances play each frame. Handlers read exitFlag (1 up, 2
 * down, 3 left, 4 right, 5 or 7 OK, 6 back or options) and only set nextState or nextScreen,
 * leaving the switch to the caller. labels must be loaded before any handler runs.
 */
public final class GameState extends GameCanvas implements Runnable, PlayerListener {
    public int nextState; // Target state
    public int nextScreen; // Target screen

    public boolean paused = false;
    public boolean hintShown = false;
    public boolean finished = false;
    public int phase2 = 0;
    public int selectedIndex = -1;
    public int inputFlags = 0;
    public int animFrame;

    Random random = new Random();

    OptionMenu defaultFrameCtrl;
    HoleRenderer holeCupAnimator;
    Field bgImageProcessor;
    Scenery scenery;
    ShotController animation;
    Ball cursor2;
    Background background;

    public boolean hasSave = false;
    public boolean dirty = false;
    public boolean autoPlay = false;
    public int difficulty = 1;
    public int lastChoice;
    public String playerName = "";
    public int gameMode = 0;
    public int variant = 0;
    public int frameCount = 0;
    public static final byte[] STEP_SIZES = {4, 5, 4, 3, 5, 4, 3, 4, 4, 4, 4, 4, 4, 3, 5, 4, 3, 4};
    public int dieRoll = 0;
    public int highlight = 0;
    public byte[][] slopeTable = {{5, 2, 2, 4}, {2, 5, 3, 5}, {3, 4, 5, 2}, {4, 3, 4, 3}, {4, 4, 4, 5}};
    public int cardCount = 0;
    public int deckPos = 0;
    public int[] scores2 = new int[30];
    public int tally;
    String[] names = new String[10];
    int[] scoreValues = new int[10];
    int[] scoreLevels = new int[10];

    public String defaultName = "A     ";

    public byte[] selectedSlopes = {4, 2, 5, 3};
    public int baseSpeed = 0;
    public int speed = 10;
    public int chosenRow = 1;
    /**
     * Field initialisers run top to bottom, so defaultName must stay declared above this line or
     * nameText starts as null.
     */
    public String nameText = defaultName;
    public byte[] playerSlopes = selectedSlopes;
    public int players = 1;
    public byte current[] = new byte[2];
    public int choice = 0;
    public int difficulty2 = 1, difficulty3 = 1;
    public boolean isFirstRun = true;
    public boolean clearPending = false;
    public boolean hasContinue = false;
    public boolean isDirty = false;
    public boolean hintShown2 = false;
    public boolean isThirdWin = false;
    public boolean bonusUnlocked = false;
    public boolean gameStarted = false;
    public int exitFlag = 0;
    public int cursorKey = 0;
    public boolean forceFullDraw = false;
    public int fadeCounter = 0;
    int gameOverTimer = 0;

    public int bonusTimer;
    /**
     * Static, so every instance shares the same value.
     */
    public static int frameRate = 1;
    private boolean needsRedraw = true;
    public String[] labels = null;

    private void drawHighScores(Graphics g) {
        drawTitlePanel(labels[4], g);

        drawMenuBackground(g, -1, -8);
        defaultFrameCtrl.drawTicker(defaultFrameCtrl.getLabel(10), g);

        defaultFrameCtrl.drawTextAt(labels[68], 75, 53, 3, g, 2);

        defaultFrameCtrl.drawTextAt(labels[132], 135, 53, 3, g, 2);

        defaultFrameCtrl.drawTextAt(labels[284], 192, 53, 3, g, 2);

        // Ranks are dense and the list is expected in ascending order: rank grows only when the
        // next score is strictly higher, so 70, 70, 72 show as 1, 1, 2.
        int rank = 1;
        for (int i = 0; i < 10; i++) {
            // All ten names entries must be non-null because trim is called on each. Rows run from
            // y 74 down to 254 in steps of 20.
            defaultFrameCtrl.drawTextAt(names[i].trim(), 75, 82 + i * 20 - 8, 2, g, 2);
            defaultFrameCtrl.drawTextAt("" + rank, 27, 82 + i * 20 - 8, 2, g, 2);

            // equal scores share a rank
            if (i != 9 && scoreValues[i] < scoreValues[i + 1])
                rank++;
            defaultFrameCtrl.drawTextAt("" + scoreLevels[i], 135, 82 + i * 20 - 8, 2, g, 2);
            defaultFrameCtrl.drawTextAt("" + scoreValues[i], 192, 82 + i * 20 - 8, 2, g, 2);
        }
        defaultFrameCtrl.drawFooter("", "OK", g);

        switch (exitFlag) {
            case 5: /* OK */
            case 7:
                playSound(8);
                defaultFrameCtrl.paused = false;
                defaultFrameCtrl.select(0, defaultFrameCtrl.indexMain);
                nextState = 102;
                break;
        }

    }

    private void handleMenuInput(Graphics g) {
        final String title = labels[67];
        drawTitlePanel(title, g);
        defaultFrameCtrl.drawItem(874, 110, difficulty2 - 1 != 0, g);
        defaultFrameCtrl.drawItem(875, 125, difficulty2 - 1 != 1, g);
        defaultFrameCtrl.drawItem(876, 140, difficulty2 - 1 != 2, g);
        final String helpText = labels[46];
        defaultFrameCtrl.drawTicker(helpText, g);
        defaultFrameCtrl.drawFooter(labels[128], labels[129], g);


        switch (exitFlag) {
            case 1: /* UP */
                if (isFirstRun)
                {
                    if (--difficulty2 < 1) {
                        difficulty2 = 3;
                    }
                }
                else
                {
                    if (--difficulty3 < 1) {
                        difficulty3 = 3;
                    }
                }
                break;

            case 2: /* DOWN */
                if (isFirstRun)
                {
                    if (++difficulty2 > 3) {
                        difficulty2 = 1;
                    }
                }
                else
                {
                    if (++difficulty3 > 3) {
                        difficulty3 = 1;
                    }
                }
                break;

            case 3: /* LEFT */
            case 4: /* RIGHT */
                break;

            case 5: /* OK */
            case 7:
                // variant must be read before difficulty2 is reset on the next line.
                variant = difficulty2 - 1;
                difficulty2 = 1;
                difficulty3 = 1;
                if (variant == 1) {
                    difficulty = 10;
                } else {
                    difficulty = 1;
                }
                players = 2;
                current[0] = 0;
                current[1] = 1;
                // The following screen opens with its second row highlighted.
                difficulty2 = 2;
                nextState = 110;
                break;

            case 6:
                nextState = 108;
                break;
        }
    }

    private void handleOptionsInput(Graphics g) {
        final String title = labels[66];
        drawTitlePanel(title, g);
        defaultFrameCtrl.drawItem(877, 110, difficulty2 - 1 != 0, g);
        defaultFrameCtrl.drawItem(878, 125, difficulty2 - 1 != 1, g);
        defaultFrameCtrl.drawItem(879, 140, difficulty2 - 1 != 2, g);
        defaultFrameCtrl.drawTicker(
                phase2 == 3 ? labels[43] : labels[47], g);
        defaultFrameCtrl.drawFooter(labels[128], labels[129], g);

        switch (exitFlag) {
            case 1: /* UP */
                if (isFirstRun)
                {
                    difficulty2--;
                    if (difficulty2 < 1) {
                        difficulty2 = 3;
                    }
                }
                else
                {
                    difficulty3--;
                    if (difficulty3 < 1) {
                        difficulty3 = 3;
                    }
                }
                break;

            case 2: /* DOWN */
                if (isFirstRun)
                {
                    difficulty2++;
                    if (difficulty2 > 3) {
                        difficulty2 = 1;
                    }
                }
                else
                {
                    difficulty3++;
                    if (difficulty3 > 3) {
                        difficulty3 = 1;
                    }
                }
                break;

            case 5: /* OK */
            case 7:
                playSound(8);
                // choice must be read before the reset further down; the selectedAction 3 branch
                // leaves with difficulty2 untouched.
                choice = difficulty2 - 1;
                if (defaultFrameCtrl.selectedAction == 3) {
                    if (hasSave) {
                        highlight = 4;
                        nextState = 114;
                    } else
                        nextState = 118;
                    break;
                }

                difficulty2 = 1;
                difficulty3 = 1;
                if (variant == 1) {
                    difficulty = 10;
                } else {
                    difficulty = 1;
                }
                players = 2;

                // gameStarted is set only when the fifth row of the difficulty menu was confirmed,
                // so only that path draws a random opponent.
                if (gameStarted) {
                    // pick an opponent from the block of ten for the chosen level
                    lastChoice = Math.abs(random.nextInt()) % 10 + (2 - choice) * 10;
                    playerName = playerNames[lastChoice];
                    if (playerName == "VIJAY") {
                        playerName = "JUAN";
                    }
                }

                current[0] = 0;
                current[1] = 1;
                if (hasSave) {
                    highlight = 4;
                    nextState = 114;
                } else
                    nextState = 113;
                break;

            case 3: /* LEFT */
            case 4: /* RIGHT */
                break;

            case 6:
                playSound(7);
                if (phase2 == 3) {
                    nextState = 108;
                    return;
                }
                nextState = 119;
                // Restores the highlight from variant, so the previous menu reopens on the row
                // picked earlier.
                difficulty2 = variant + 1;
                break;
        }
    }

    private void drawDifficultyMenu(Graphics g) {
        // When true, a fifth row is added and gameMode may reach 4.
        final boolean vijaySelectable = //
                isDirty
                        || (defaultFrameCtrl.selectedAction == 3 && hintShown2)
                        || (defaultFrameCtrl.selectedAction == 6 && isThirdWin)
                        || (defaultFrameCtrl.selectedAction == 5 && bonusUnlocked);

        drawTitlePanel(labels[65], g);

        final int rowCount;
        int menuTop;
        // With five rows the list starts 15 pixels higher so it stays centred; five rows end at
        // 205 and four at 200.
        if (vijaySelectable) {
            rowCount = 5;
            menuTop = 105;
        } else {
            rowCount = 4;
            menuTop = 120;
        }

        g.setColor(6008639);
        for (int i = 0; i < rowCount; i++) {
            g.fillRect(17, menuTop + i * 20 + 1, 54, 12);
        }
        // Arrows sit one row above the first row and just below the last row.
        drawCursor(1, 40, menuTop - 20 + 10, g);
        drawCursor(2, 40, (menuTop + rowCount * 20), g);

        g.setColor(37, 127, 67);
        // gameMode must be below rowCount, or the highlight lands outside the list.
        g.fillRect(17, menuTop + (gameMode) * 20 + 1, 54, 12);
        g.setColor(10612322);
        g.drawLine(17, menuTop + (gameMode) * 20 + 1, 17, menuTop + (gameMode) * 20 + (12 + 1));
        g.drawLine(17, menuTop + (gameMode) * 20 + 1, 17 + (54), menuTop + (gameMode) * 20 + 1);
        g.setColor(0);
        g.drawLine(17 + (54), menuTop + (gameMode) * 20 + 1, 17 + (54),
                menuTop + (gameMode) * 20 + (12 + 1));
        g.drawLine(17, menuTop + (gameMode) * 20 + (12 + 1), 17 + (54),
                menuTop + (gameMode) * 20 + (12 + 1));

        g.setColor(0xffffff);
        for (int i = 0; i < 4; i++) {
            defaultFrameCtrl.drawTextAt(labels[132] + " " + (i + 1), 43,
                    menuTop + i * 20 + 2, 1, g, 2);
        }
        if (vijaySelectable) {
            defaultFrameCtrl.drawTextAt("VIJAY", 43,
                    menuTop + (-2 + 84), 1, g, 2);
        }

        /* preview panel */
        int k;
        g.setColor(6008639);
        g.fillRect(116, 75, 100, 160);
        g.setColor(10612322);
        g.drawLine(116, 75, 116 + 100, 75);
        g.drawLine(116, 75, 116, 75 + 160);
        g.setColor(0);
        g.drawLine(116, 75 + 160, 116 + 100, 75 + 160);
        g.drawLine(116 + 100, 75, 116 + 100, 75 + 160);

        g.setColor(36, 112, 46);
        for (int i = 0; i < 20; i++) {
            g.drawLine(151 - i, 158 + i, (151 + 22) + i,
                    158 + i);
        }
        g.setColor(0x1b3d25);
        g.drawLine(151, 158, 173, 158);
        g.drawLine(151, 158, 131, 178);
        g.drawLine(131, 178, 193, 178);
        g.drawLine(193, 178, 173, 158);
        /* End preview panel */

        animation.updateAim(g, 200, 170);

        /* draw selected situation */
        g.setColor(0xffffff);
        defaultFrameCtrl.drawTextAt(labels[274], 130, 186, 1, g, 0);
        defaultFrameCtrl.drawTextAt(labels[275], 130, 197, 1, g, 0);
        defaultFrameCtrl.drawTextAt(labels[276], 130, 208, 1, g, 0);
        defaultFrameCtrl.drawTextAt(labels[277], 130, 219, 1, g, 0);
        /* one bar per row, up to four segments */
        for (int i = 0; i < 4; i++) {
            // Table values 2..5 give 1..4 segments of 12 pixels; a value of 5 fills all four, an
            // outline 48 wide.
            k = slopeTable[gameMode][i] - 1;
            if (k >= 1) {
                g.setColor(15965850);
                g.fillRect(153, 190 + i * 11, 12, 4);
            }
            if (k >= 2) {
                g.setColor(16236935);
                g.fillRect(153 + 12, 190 + i * 11, 12, 4);
            }
            if (k >= 3) {
                g.setColor(16505977);
                g.fillRect(153 + 24, 190 + i * 11, 12, 4);
            }
            if (k >= 4) {
                g.setColor(16777062);
                g.fillRect(153 + 36, 190 + i * 11, 12, 4);
            }
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.drawRect(153, 190 + i * 11, k * 12, 4);
        }
        /* End draw selected situation */

        defaultFrameCtrl.drawTicker(labels[41], g);
        defaultFrameCtrl.drawFooter(labels[128], labels[129], g);

        switch (exitFlag) {
            case 1: /* UP */
            case 2: /* DOWN */
                if (exitFlag == 1) {
                    gameMode--;
                }
                if (exitFlag == 2) {
                    gameMode++;
                }
                // Wraps within the rows that are visible, 0..3 or 0..4.
                if (vijaySelectable ? gameMode > 4 : gameMode > 3) {
                    gameMode = 0;
                }
                if (gameMode < 0) {
                    gameMode = (vijaySelectable) ? 4 : 3;
                }
                // The fifth row uses a fixed speed of 14; the others fall back to baseSpeed.
                if (gameMode < 4) {
                    speed = baseSpeed;
                } else
                    speed = 14;
                break;

            case 5: /* OK */
            case 7:
                playSound(8);
                // chosenRow is 1-based.
                chosenRow = gameMode + 1;
                defaultFrameCtrl.scrollOffset = 240;
                isFirstRun = true;
                // Array assignment shares the row rather than copying it, so writing through
                // selectedSlopes changes slopeTable as well.
                selectedSlopes = slopeTable[gameMode];

                // Both branches preselect row two; only the target state differs.
                if (defaultFrameCtrl.selectedAction == 6 || defaultFrameCtrl.selectedAction == 5) {
                    difficulty2 = 2;
                    nextState = 119;
                } else {
                    difficulty2 = 2;
                    nextState = 110;
                }
                if (gameMode == 4) {
                    gameStarted = true;
                    nameText = (phase2 == 3) ? defaultName : "VIJAY";
                    // Same sharing: playerSlopes and slopeTable[4] are one array after this.
                    playerSlopes = slopeTable[4];
                    speed = 14;
                } else {
                    gameStarted = false;
                    nameText = defaultName;
                    playerSlopes = selectedSlopes;
                    speed = 0;
                }
                // Returning here and in default skips Panel.drawPanelFrame, so it runs only after
                // up, down or back.
                return;

            case 6:
                playSound(7);
                if (phase2 == 3 || phase2 == 5 || phase2 == 6) {
                    nextState = 107;
                } else {
                    defaultFrameCtrl.group = defaultFrameCtrl.previousGroup;
                    defaultFrameCtrl.select(defaultFrameCtrl.group, defaultFrameCtrl.indexGroup2);
                    defaultFrameCtrl.paused = false;
                    nextState = 102;
                }
                gameStarted = false;
                speed = 0;
                break;

            default:
                return;
        }
        Panel.drawPanelFrame(speed);
    }

    /**
     * Cuts one small arrow out of background.barImage by clipping a 7x5 (types 1, 2) or 5x7 window
     * at (x, y) and shifting the image under it. Type 1 at (40, 95) draws the image at (-68, 85),
     * showing the region from (108, 10).
     */
    private void drawCursor(int type, int x, int y, Graphics g) {
        if (type == 1) {
            g.setClip(x, y, 7, 5);
            g.drawImage(background.barImage, x - 108, y - 10, Graphics.TOP | Graphics.LEFT);
        } else if (type == 2) {
            g.setClip(x, y, 7, 5);
            g.drawImage(background.barImage, x - 108, y - 15, Graphics.TOP | Graphics.LEFT);
        } else if (type == 3) {
            g.setClip(x, y, 5, 7);
            g.drawImage(background.barImage, x - 116, y - 7, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(x, y, 5, 7);
            g.drawImage(background.barImage, x - 118, y - 13, Graphics.TOP | Graphics.LEFT);
        }
        // Later drawing relies on the full 240x320 clip being restored.
        g.setClip(0, 0, 240, 320);
    }

    private void drawHelpScreen(Graphics g) {
        drawTitlePanel(labels[109], g);

        boolean everyOther = false;
        int cursorY = -1;
        // Twelve lines, labels 110..121, at y 51 to 271. Even rows use style 3 and odd rows style
        // 1.
        for (int i = 110; i < 110 + 12; i++) {
            cursorY++;
            everyOther = cursorY % 2 == 0;
            defaultFrameCtrl.drawTextAt(labels[i], 120, 37 + 14 + cursorY * 20,
                    (everyOther) ? 3 : 1, g, 2);
        }

        defaultFrameCtrl.drawFooter("", "OK", g);

        switch (exitFlag) {
            case 5: /* OK */
            case 7:
                playSound(8);
                defaultFrameCtrl.paused = false;
                defaultFrameCtrl.select(0, defaultFrameCtrl.indexMain);
                nextState = 102;
                break;
        }
    }

    private void updateGameFrame(Graphics g) {
        // Waits up to 50 frames after a clear. A key press ends the wait early, and exitFlag is
        // zeroed so that key is not also handled this frame.
        if (clearPending) {
            if (fadeCounter < 50) {
                fadeCounter++;
                if (exitFlag != 0) {
                    exitFlag = 0; // a key press ends the wait early
                    fadeCounter = 50;
                }
            } else {
                clearPending = false;
                // Hint 0 is shown only when no hint is active (selectedIndex -1) and bit 0 of
                // inputFlags is clear.
                if (hasContinue && selectedIndex == -1 && (inputFlags & 1) == 0) {
                    selectedIndex = 0;
                    animFrame = 0;
                }
            }
            exitFlag = 0;
        }
        // While hint 0 is on screen, all key input is swallowed.
        if (selectedIndex == 0) {
            exitFlag = 0;
        }


        // Main update
        if (animation.state == 4 && !forceFullDraw) {
            switch (background.state) {
                case 4:
                case 5:
                case 6:
                    background.handleKey(exitFlag);
                    break;

                default:
                    scenery.renderFrame(g);
                    bgImageProcessor.updateSwing(cursorKey, g);
                    background.handleKey(exitFlag);
                    animation.updateState(exitFlag, g);
                    holeCupAnimator.paint(g);
                    break;
            }
        } else {
            scenery.renderFrame(g);
            bgImageProcessor.updateSwing(cursorKey, g);
            cursor2.update(g);
            background.handleKey(exitFlag);
            animation.updateState(exitFlag, g);
            holeCupAnimator.paint(g);
        }

        // Update sub-objects states
        if (cursor2.state == 2) {
            needsRedraw = true;
            if (!cursor2.triggered) {
                bgImageProcessor.redrawAll = true;
                nextScreen = 203;
            } else {
                cursor2.posX = cursor2.target[0];
                cursor2.posY = cursor2.target[1];
                cursor2.state = 4;
                cursor2.landed = true;
                bgImageProcessor.markStale();

                if(cursor2.arcType < 30){
                    frameRate = 1;
                    nextScreen = 206;
                } else{
                    nextScreen = 205;
                }
            }
        }

        // OK acts only when not paused in animation state 1, or in state 9 whether paused or not.
        if (exitFlag == 7 && ((!paused && animation.state == 1) || animation.state == 9)) {
            playSound(8);
            bgImageProcessor.dirtyFlag = true;
            bgImageProcessor.redrawAll = true;
            nextScreen = 202;
            bgImageProcessor.clampView();

            // Hint 4 uses bit 0x10 of inputFlags in the same way hint 0 uses bit 0.
            if (hasContinue && selectedIndex == -1 && (inputFlags & 0x10) == 0) {
                selectedIndex = 4;
                animFrame = 0;
            }
        }

        // open game options
        if (exitFlag == 6 && ((!paused && animation.state == 1) || animation.state == 9)) {
            playSound(8);
            defaultFrameCtrl.confirmPending = true;
            defaultFrameCtrl.paused = false;
            defaultFrameCtrl.select(4, defaultFrameCtrl.indexSub);
            // Tells the options menu to come back to screen 201.
            defaultFrameCtrl.savedAction = 201;
            nextState = 102;
        }
    }



    private void drawPausedFrame(Graphics g) {
        // While hint 4 is shown, keys are swallowed.
        if (selectedIndex == 4) {
            exitFlag = 0;
        }
        bgImageProcessor.scrollX = true;
        bgImageProcessor.handleKey(cursorKey, g);
        holeCupAnimator.paint(g);
        cursor2.update(g);
        if (exitFlag == 6) {
            playSound(8);
            // Terrain type 5 under the ball leads to screen 208, any other to 201.
            nextScreen = (bgImageProcessor.terrainAt(cursor2.posX, cursor2.posY) == 5) ? 208 : 201;
            holeCupAnimator.panelOpen = true;
        }
    }

    private void drawPlayFrame(Graphics g) {
        // needsRedraw is passed once and then cleared, so a full redraw happens only on the first
        // frame after it was set.
        bgImageProcessor.centerOn(cursor2.posX, cursor2.posY, needsRedraw, g);
        needsRedraw = false;
        cursor2.update(g);

        if (cursor2.state == 4) {
            bgImageProcessor.markStale();
            nextScreen = 205;
        }
        // Worked numbers: state 11 lasts 13 frames. The timer counts 0 to 12, and on the next
        // frame the state becomes 0, which triggers the reset below in that same frame.
        if (cursor2.state == 13)
        {
            bgImageProcessor.markStale();
            nextScreen = 205;
        } else if (cursor2.state == 11) {
            // hold state 11 for a few frames before resetting
            if (gameOverTimer < 12) {
                gameOverTimer++;
            } else
                cursor2.state = 0;
        }

        // Resets the timers, moves the view back to the ball's last position, restores frameRate
        // and moves on to screen 206.
        if (cursor2.state == 0
                || cursor2.state == 8) {
            gameOverTimer = 0;
            bonusTimer = 20;
            bgImageProcessor.cursorX = cursor2.lastPos[0];
            bgImageProcessor.cursorY = cursor2.lastPos[1];
            bgImageProcessor.resetPosition();
            frameRate = 1;
            nextScreen = 206;
        }
    }
}
