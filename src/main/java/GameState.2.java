import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameState extends GameCanvas implements Runnable, PlayerListener {

    public int nextState;
    public int nextScreen;
    public boolean paused = false;
    public boolean hintShown = false;
    public boolean finished = false;
    public int phase2 = 0;
    public int selectedIndex = -1;
    public int inputFlags = 0;
    public int timerValue;
    Random random = new Random();
    OptionMenu menu;
    ShotCursor cursor;
    Board board;
    Backdrop background2;
    Animation animation;
    Walker cursor2;
    Background background;
    public boolean featureEnabled = false;
    public boolean roundFlag;
    public boolean keyHeld;
    public boolean dirty = false;
    public boolean autoPlay = false;
    public int difficulty = 1;
    public int lastChoice;
    public String playerName = "";
    /**
     * Code 0 followed by five spaces spells "A     ", the same text as defaultName.
     */
    public byte[] codeBuffer = {0, NAME_CHARS_LAST, NAME_CHARS_LAST, NAME_CHARS_LAST, NAME_CHARS_LAST, NAME_CHARS_LAST};
    public int dealIndex = 0;
    public int variant = 0;
    public boolean changed = false;
    public int levelFlag = 0;
    /**
     * Holds 18 entries, the same count as a player's score slots.
     */
    public static final byte[] STEP_SIZES = {4, 5, 4, 3, 5, 4, 3, 4, 4, 4, 4, 4, 4, 3, 5, 4, 3, 4};
    public int dieRoll = 0;
    /**
     * Four players by 18 entries; player d uses scores[d * 18] to scores[d * 18 + 17].
     */
    public byte[] scores = new byte[72];
    public int highlight = 0;
    public boolean isDialog = false;
    /**
     * Rows are picked by chosenRow - 1. The last column becomes colorCopy[3], which moveWalker
     * reads, and every row keeps it in 2..5.
     */
    public byte[][] clubTable = {{5, 2, 2, 4}, {2, 5, 3, 5}, {3, 4, 5, 2}, {4, 3, 4, 3}, {4, 4, 4, 5}};
    public int optionIndex = 0;
    public int listIndex = 0;
    public int[] pieceIds = new int[30];
    public int[] handTotals = new int[30];
    public int[] ids = new int[30];
    public int[] scores2 = new int[30];
    public int currentIndex;
    int insertAt = -1;
    public String defaultName = "A     ";
    public byte[] colorSeq = {4, 2, 5, 3};
    public int mode = 0;
    public int speed = 10;
    public int chosenRow = 1;
    public int currentPlayer = 0;
    public String nameText = defaultName;
    /**
     * Starts as the same array object as colorSeq, not a copy.
     */
    public byte[] colorCopy = colorSeq;
    public int playerCount = 1;
    public int[][] positions = new int[2][2];
    public int[] counts = new int[2];
    public byte[] order = new byte[2];
    public boolean[] active = new boolean[2];
    public boolean[] done = new boolean[2];
    public int choice = 0;
    public boolean gameStarted = false;
    private Image background3 = null;
    /**
     * Save layout: 99 row, 100-105 name codes, 106 mode, 107 choice, 108 difficulty, 109-180
     * scores (18 per player), 181 level or variant, 182-183 track. Then 184-213 pieceIds, 214-243
     * handTotals, 244-273 ids, 274-303 and 304-333 the high and low bytes of scores2, 334 index,
     * 335 die roll, two 15-byte player blocks, and 366 current player.
     */
    static byte[] saveBuffer = new byte[380];
    static short failCount = 0;
    boolean isGcPending = false;
    boolean pendingRedraw = false;
    public int anchorX = 0;
    public int anchorY = 0;
    public int exitFlag = 0;
    public int cursorKey = 0;
    public int cursorTarget = -1;
    public int frameCounter = 0;
    public boolean clearPending = false;
    int flashTick = 0;
    /**
     * The alphabet has 44 characters, so the last index is 43, the space. Codes outside 0..43 make
     * charAt fail when a name is rebuilt.
     */
    static final byte NAME_CHARS_LAST = (byte) ("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+!?/._ ".length() - 1);
    int creditPage = 0;
    int leftTotal = 0;
    int rightTotal = 0;
    int[] leftSums = {0, 0, 0, 0};
    int[] rightSums = {0, 0, 0, 0};
    public static boolean firstPaint = true;
    public String[] labels = null;
    private boolean initialized = true;

    private void moveWalker() {
        // The start point is read before positions is overwritten because the hole roll below must
        // use the lie the shot was taken from.
        int startX = positions[currentPlayer][0];
        int startY = positions[currentPlayer][1];
        if (!animation.running) {
            animation.start();
        }
        if (!animation.countDisabled) {
            // Counts each move unless the animation has counting disabled.
            background.pendingOffset++;
        }
        if (cursor2.wanderLeft > 0) {
            // Still mid-wander: move to the last wander point.
            cursor2.cursorX = cursor2.wanderPoints[cursor2.wanderLegs - 1][0];
            cursor2.cursorY = cursor2.wanderPoints[cursor2.wanderLegs - 1][1];
            byte terrain;
            // Terrain 0, 7 and 9 reject the landing. The player keeps the old position while the
            // walker cursor still moves.
            if ((terrain = board.terrainAt(cursor2.cursorX, cursor2.cursorY)) != 0 && terrain != 7 && terrain != 9) {
                positions[currentPlayer][0] = cursor2.wanderEnd[0];
                positions[currentPlayer][1] = cursor2.wanderEnd[1];
            }
            return;
        }
        // Once a wander is finished, a new one is planned from the player's current position.
        cursor2.buildWander(positions[currentPlayer][0], positions[currentPlayer][1]);
        byte terrain;
        if ((terrain = board.terrainAt(cursor2.wanderEnd[0], cursor2.wanderEnd[1])) != 0 && terrain != 7 && terrain != 9) {
            positions[currentPlayer][0] = cursor2.wanderEnd[0];
            positions[currentPlayer][1] = cursor2.wanderEnd[1];
        }
        // From terrain type 5 a roll decides whether the ball goes straight into the hole;
        // the odds depend on colorCopy[3] and on the distance to the hole.
        if (board.terrainAt(startX, startY) == 5) {
            int roll = Math.abs(random.nextInt()) % 100 + 1;
            int nearChance = 0;
            int farChance = 0;
            if (colorCopy[3] == 2) {
                nearChance = 50;
                farChance = 80;
            } else if (colorCopy[3] == 3) {
                nearChance = 30;
                farChance = 60;
            } else if (colorCopy[3] == 4) {
                nearChance = 20;
                farChance = 50;
            } else if (colorCopy[3] == 5) {
                nearChance = 20;
                farChance = 40;
            }
            int distance = Geometry.distance(startX, startY, board.holeX, board.holeY);
            boolean holed = false;
            // Holed when the roll beats the chance, so the chance is the miss rate. With
            // colorCopy[3] == 2, a ball under 10 away drops on rolls 51..100 (50%) and a farther
            // one on 81..100 (20%). A value outside 2..5 leaves both chances at 0, so every roll
            // holes.
            if (distance < 10 ? roll > nearChance : roll > farChance) {
                holed = true;
            }
            if (holed) {
                positions[currentPlayer][0] = board.holeX;
                positions[currentPlayer][1] = board.holeY;
            }
        }
    }

    protected final void hideNotify() {
        isGcPending = true;
        if (!initialized) {
            pauseGame();
            pendingRedraw = true;
        }
        exitFlag = 0;
        cursorKey = 0;
        // Losing focus mid-round (screens 201-209) or mid-wipe drops to the menu's confirm page.
        // The screen is parked in savedAction so the later confirm skips the reset in paintMenu.
        if ((nextState == 103 && nextScreen >= 201 && nextScreen <= 209 || nextState == 112) && nextState != 109) {
            menu.confirmPending = true;
            menu.paused = false;
            menu.select(4, -1);
            nextState = 102;
            menu.savedAction = nextScreen;
        }
    }

    protected final void showNotify() {
        if (nextState == 114 && highlight == 2) {
            pendingRedraw = false;
        }
        // board can still be null if the canvas is shown before a board exists.
        if (board != null) {
            board.needsRedraw = true;
        }
        isGcPending = false;
    }

    protected final void keyPressed(int keyCode) {
        anchorX = keyCode;
        anchorY = keyCode;
    }

    /**
     * Only the held key is cleared. anchorX keeps the press until mapKey(true) consumes it, so a
     * tap shorter than one frame still registers.
     */
    protected final void keyReleased(int keyCode) {
        anchorY = 0;
    }

    /**
     * Maps the last pressed key (consume == true, which also clears it) or the held key
     * to an action: 1-4 directions, 5 fire, 6/7 soft keys, 8-14 number-pad shortcuts.
     */
    private int mapKey(boolean consume) {
        int keyCode = anchorX;
        if (!consume) {
            keyCode = anchorY;
        }
        int action = keyCode == -1 ? 1
                : keyCode == -2 ? 2
                : keyCode == -3 ? 3
                : keyCode == -4 ? 4
                : keyCode == -5 ? 5
                : keyCode == -7 ? 6
                : keyCode == -6 ? 7
                : keyCode == 49 ? 8
                : keyCode == 51 ? 9
                : keyCode == 55 ? 10
                : keyCode == 57 ? 11
                : keyCode == 48 ? 12
                : keyCode == 50 ? 1
                : keyCode == 56 ? 2 : keyCode == 52 ? 3 : keyCode == 54 ? 4 : keyCode == 53 ? 5 : keyCode == 42 ? 13 : keyCode == 35 ? 14 : 0;
        if (consume) {
            anchorX = 0;
            // counts consecutive polls without a key
            failCount = action == 0 ? (short) (failCount + 1) : (short) 0;
        }
        return action;
    }

    private void paintCurrentScreen(Graphics g) {
        // The hint flag turns into a pause on the next paint and is consumed there.
        if (hintShown) {
            paused = true;
            hintShown = false;
        }
        switch (nextState) {
            case 101:
                drawLoading(g);
                return;
            case 102:
                paintMenu(g);
                return;
            case 103:
                switch (nextScreen) {
                    case 201:
                        updateGameFrame(g);
                        return;
                    case 202:
                        drawPausedFrame(g);
                        return;
                    case 203:
                        drawPlayFrame(g);
                        return;
                    case 204:
                        updateMove(g);
                        return;
                    case 205:
                        updateEntry(g);
                        return;
                    case 206:
                        updateFinish(g);
                        return;
                    case 208:
                        updatePlay(g);
                        return;
                    case 209:
                        updateScore(g);
                        return;
                    case 210:
                        paintScreen(g);
                        return;
                    default:
                        return;
                }
            case 104:
                drawHoleSetup(g);
                return;
            case 105:
                drawHelpScreen(g);
                return;
            case 106:
                drawCredits(g);
                return;
            case 107:
                drawNameEntry(g);
                return;
            case 108:
                drawDifficultyMenu(g);
                return;
            case 109:
                drawInfo(g);
                return;
            case 110:
                drawOptions(g);
                return;
            case 112:
                // Set on every wipe frame so the next screen paints as if shown for the first
                // time.
                firstPaint = true;
                paintWipe(g);
                return;
            case 113:
                resetRound();
                return;
            case 114:
                drawScreen(g);
                return;
            case 115:
                paintLoading(g);
                return;
            case 116:
                drawHighScores(g);
                return;
            case 118:
                drawTitleScreen(g);
                return;
            case 119:
                handleMenuInput(g);
                return;
            default:
                break;
        }
    }

    /** Animated wipe: two black bars grow out from the middle, then the state switches to cursorTarget. */
    private void paintWipe(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        frameCounter += 10;
        g.fillRect(0, 160 - frameCounter, 240, frameCounter);
        g.fillRect(0, 160, 240, frameCounter);
        // Steps of 10 end on the 13th frame, at 130, when the bars cover rows 30..290.
        // frameCounter is reset so the next wipe starts closed.
        if (frameCounter > 120) {
            nextState = cursorTarget;
            clearPending = true;
            if (nextScreen == 210) {
                menu.scrollOffset = 240;
            }
            frameCounter = 0;
        }
    }

    /** Loading screen: backdrop image with a blinking prompt; any key goes on to the menu. */
    private void paintLoading(Graphics g) {
        // flashTick cycles 0..15, sixteen frames per blink.
        if (flashTick > 15) {
            flashTick = 0;
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(background3, 0, 0, 0);
        if (flashTick < 13) { // blink: on for 13 frames, off for 3
            g.setColor(0xffffff);
            menu.drawTextAt(labels[273], 120, 292, Graphics.HCENTER, g, 2);
        }
        if (exitFlag != 0) {
            nextState = 102;
            // The backdrop image is dropped before the menu loads so its memory can be reclaimed.
            background3 = null;
            System.gc();
            try {
                Thread.sleep(30L);
                Thread.yield();
            } catch (Exception e) { }
            menu.select(0, -1);
        }
        flashTick++;
    }

    /** Menu screen: the menu handles its own input; a confirmed choice starts the selected action. */
    private void paintMenu(Graphics g) {
        menu.handleInput(exitFlag, g);
        if (menu.confirmPending)
            return;
        if (!menu.paused)
            return;

        // A nonzero savedAction marks a return from an interruption. It is cleared and nothing is
        // restarted, so the round's state survives.
        if (menu.savedAction > 0) {
            menu.savedAction = 0;
            return;
        }
        menu.savedAction = 0;

        // Reset the per-game state before starting the selected action.
        currentPlayer = 0;
        Animation.inPlay = false;
        hintShown = false;
        paused = false;
        nameText = defaultName;
        colorCopy = colorSeq;
        speed = mode;
        inputFlags = 0;

        switch (menu.selectedAction) {
            case 0: // resume the saved game
                dirty = false;
                changed = true;
                autoPlay = false;
                order[0] = 0;
                order[1] = 1;
                chosenRow = saveBuffer[99];
                if (chosenRow == 5) {
                    gameStarted = true;
                    speed = 14;
                    TalkerTree.setVersion(speed);
                    colorCopy = clubTable[4];
                } else {
                    gameStarted = false;
                    // chosenRow must be 1..5 here. Row 5 gets clubTable[4] through the branch
                    // above.
                    colorCopy = clubTable[chosenRow - 1];
                }
                colorSeq = colorCopy;
                defaultName = "";
                for (int i = 0; i < 6; i++) {
                    codeBuffer[i] = saveBuffer[100 + i];
                    defaultName = new StringBuffer().append(defaultName)
                            .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+!?/._ ".charAt(codeBuffer[i])).toString();
                }
                nameText = defaultName;
                phase2 = saveBuffer[106];
                choice = saveBuffer[107];
                difficulty = saveBuffer[108];
                background2.trackType = saveBuffer[182];
                background2.trackOffset = saveBuffer[183];
                if (saveBuffer[106] != 6 && saveBuffer[106] != 5) {
                    if (saveBuffer[106] == 3) {
                        playerCount = 1;
                        variant = 2;
                        for (int d = 0; d < 4; d++)
                            for (int i = 0; i < 18; i++)
                                scores[d * 18 + i] = saveBuffer[109 + i + d * 18];
                        levelFlag = saveBuffer[181];
                        for (int i = 0; i < 30; i++) {
                            pieceIds[i] = saveBuffer[184 + i];
                            handTotals[i] = saveBuffer[214 + i];
                            ids[i] = saveBuffer[244 + i];
                            // The high byte keeps its sign and the low byte is masked. For
                            // example, 0x01 and (byte) 0xF4 give 256 + 244 = 500, and values span
                            // -32768..32767.
                            scores2[i] = (saveBuffer[274 + i] << 8)
                                    + (saveBuffer[304 + i] & 0xff);
                        }
                        currentIndex = saveBuffer[334];
                    }
                } else {
                    playerCount = 2;
                    for (int d = 0; d < 2; d++)
                        for (int i = 0; i < 18; i++)
                            scores[d * 18 + i] = saveBuffer[109 + i + d * 18];
                    variant = saveBuffer[181];
                    if (chosenRow == 5) {
                        lastChoice = saveBuffer[100];
                        playerName = playerNames[lastChoice];
                        if (playerName == "VIJAY")
                            playerName = "JUAN";
                    }
                }
                dieRoll = saveBuffer[335];
                if (dieRoll == 1) {
                    order[0] = order[1];
                    order[1] = (byte) (1 - order[0]);
                    if (chosenRow != 5) {
                        speed = 14;
                        TalkerTree.setVersion(speed);
                        colorCopy = clubTable[4];
                    } else {
                        speed = 0;
                        TalkerTree.setVersion(speed);
                        colorCopy = clubTable[chosenRow];
                    }
                }
                board.clear();
                for (int i = 0; i < 2; i++) {
                    // Each player block starts at 335 + i * 15: +1 active, +2 done, +3 and +7 x
                    // and y, +11 count (four bytes apart), +15 order. Player 1 thus spans
                    // 351..365, ending just before 366.
                    active[i] = saveBuffer[335 + i * 15 + 1] == 1;
                    done[i] = saveBuffer[335 + i * 15 + 2] == 1;
                    positions[i][0] = readInt(saveBuffer, 335 + i * 15 + 3);
                    positions[i][1] = readInt(saveBuffer, 335 + i * 15 + 7);
                    counts[i] = readInt(saveBuffer, 335 + i * 15 + 11);
                    order[i] = saveBuffer[335 + i * 15 + 15];
                }
                currentPlayer = saveBuffer[366];
                cursor2.cursorX = board.cursorX = positions[order[currentPlayer]][0];
                cursor2.cursorY = board.cursorY = positions[order[currentPlayer]][1];
                background.pendingOffset = counts[currentPlayer];
                board.angle = Geometry.getAngle(board.cursorX, board.cursorY,
                        board.holeX, board.holeY);
                // A resumed ball on terrain 5 opens screen 208, otherwise 201. Both go through the
                // wipe (state 112) to state 103.
                nextScreen = board.terrainAt(cursor2.cursorX,
                        cursor2.cursorY) == 5 ? 208 : 201;
                cursorTarget = 103;
                frameCounter = 0;
                clearPending = false;
                nextState = 112;
                cursor2.reset();
                cursor2.resetState();
                background2.rebuild(true);
                background.reset();
                animation.reset();
                cursor.open(true);
                board.resetShot();
                keyHeld = false;
                applySelection();
                return;

            case 1: // new game: go to the hole setup
                phase2 = menu.selectedAction;
                for (int d = 0; d < 4; d++)
                    for (int i = 0; i < 18; i++)
                        scores[d * 18 + i] = 0;
                leftTotal = 0;
                rightTotal = 0;
                for (int i = 0; i < 4; i++) {
                    leftSums[i] = 0;
                    rightSums[i] = 0;
                }
                dirty = false;
                changed = false;
                autoPlay = false;
                variant = 2;
                cursor.active = true;
                difficulty = 1;
                cursor.confirmed = false;
                cursor.buildPixels();
                menu.scrollOffset = 240;
                isDialog = false;
                order[0] = 0;
                nextState = 104;
                return;

            case 3:
            case 5:
            case 6: // these modes continue with the name entry
                phase2 = menu.selectedAction;
                for (int d = 0; d < 4; d++)
                    for (int i = 0; i < 18; i++)
                        scores[d * 18 + i] = 0;
                leftTotal = 0;
                rightTotal = 0;
                for (int i = 0; i < 4; i++) {
                    leftSums[i] = 0;
                    rightSums[i] = 0;
                }
                if (menu.selectedAction == 3) {
                    dirty = false;
                    difficulty = 1;
                    changed = true;
                    autoPlay = false;
                    playerCount = 1;
                    order[0] = 0;
                    for (int i = 0; i < 30; i++) {
                        ids[i] = i;
                        pieceIds[i] = 1;
                        handTotals[i] = 0;
                        scores2[i] = 0;
                    }
                    // The marked slot is 10..19, never among the first ten. ids[currentIndex] = 99
                    // overrides its identity.
                    currentIndex = 10 + Math.abs(random.nextInt()) % 10;
                    ids[currentIndex] = 99;
                    variant = 2;
                }
                if (menu.selectedAction == 6 || menu.selectedAction == 5) {
                    dirty = false;
                    changed = true;
                    autoPlay = false;
                    dieRoll = 0;
                    for (int i = 0; i < playerCount; i++) {
                        active[order[i]] = false;
                        done[order[i]] = false;
                        counts[order[i]] = 0;
                    }
                }
                // The name entry uses previousGroup to tell mode 3 apart from modes 5 and 6.
                if (menu.selectedAction == 3)
                    menu.previousGroup = 1;
                else if (menu.selectedAction == 6 || menu.selectedAction == 5)
                    menu.previousGroup = 2;
                nextState = 107;
                if (menu.selectedAction == 3) {
                    // Resets the name code to "A     ".
                    codeBuffer[0] = 0;
                    for (int i = 1; i < 6; i++)
                        codeBuffer[i] = NAME_CHARS_LAST;
                }
                menu.scrollOffset = 240;
                dealIndex = 0;
                return;

            case 11:
                nextState = 116;
                return;

            case 13:
                nextState = 105;
                return;

            case 14:
                creditPage = 0;
                nextState = 106;
                return;

            default:
                return;
        }
    }
}
