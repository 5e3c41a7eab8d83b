import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas whose paintScreen both draws the current screen once and applies the pending action
 * in exitFlag. That action moves between holes, rounds, the ranking list and the menu.
 */
public final class GameState extends GameCanvas implements Runnable, PlayerListener {

    public int nextState;
    public boolean hintShown = false;
    public boolean finished = false;
    public int phase2 = 0;
    public int selectedIndex = -1;
    Random random = new Random();
    OptionMenu menu;
    HoleRenderer cursor;
    public boolean hasSave = false;
    public boolean hasSave2;
    public boolean dirty = false;
    public boolean autoPlay = false;
    public int difficulty = 1;
    public int dealIndex = 0;
    public int variant = 0;
    public boolean changed = false;
    public int frameCount = 0;
    /**
     * One entry per hole, indexed by hole number minus 1. It is compared with the hole's score to
     * end a run early.
     */
    public static final byte[] STEP_SIZES = {
         4,
         5,
         4,
         3,
         5,
         4,
         3,
         4,
         4,
         4,
         4,
         4,
         4,
         3,
         5,
         4,
         3,
         4
    };
    public int dieRoll = 0;
    /**
     * Four rows of 18 holes, indexed as row * 18 + hole index.
     */
    public byte[] scores = new byte[72];
    public int highlight = 0;
    public int cardCount = 0;
    public int[] activeColumns = new int[18];
    public int deckPos = 0;
    public int[] pieceIds = new int[30];
    public int[] handTotals = new int[30];
    public int[] ids = new int[30];
    public int[] scores2 = new int[30];
    public int currentIndex;
    String[] names = new String[10];
    int[] scoreValues = new int[10];
    int[] scoreLevels = new int[10];
    int insertAt = -1;
    public int mode = 0;
    public int speed = 10;
    public int chosenRow = 1;
    public String nameText = defaultName;
    public byte bestRound = 1;
    public int playerCount = 1;
    public int[] counts = new int[2];
    public byte[] order = new byte[2];
    public boolean[] active = new boolean[2];
    public boolean[] done = new boolean[2];
    public int choice = 0;
    public int difficulty2 = 1;
    public int difficulty3 = 1;
    public boolean isDirty = false;
    public boolean hintShown2 = false;
    public boolean isThirdWin = false;
    public boolean bonusUnlocked = false;
    public boolean gameStarted = false;
    public int exitFlag = 0;
    public int cursorTarget = -1;
    public int frameCounter = 0;
    public boolean clearPending = false;
    /**
     * This is static, so it is shared by every instance. paintScreen draws only while it is true
     * and clears it after drawing. Any nonzero exitFlag sets it again.
     */
    public static boolean firstPaint = true;
    public String labels[] = null;

    private void paintScreen(Graphics g)
    {
        try
        {
            boolean flag = false;
            boolean flag2 = false;
            boolean flag3 = false;
            int i;
            // i is the last hole number the current run may reach. In variant 3 it is the last
            // entry of the shuffled list, so it depends on cardCount being at least 1.
            if(variant == 3)
                i = activeColumns[cardCount - 1];
            else
            if(variant == 0)
                i = 9;
            else
                i = 18;
            if(firstPaint)
            {
                firstPaint = false;
                switch(cursor.mode)
                {
                case 0:
                    drawTitlePanel(labels[69], g);
                    drawMenuBackground(g, (currentIndex + 1) - cursor.previousState, 0xfffffff8);
                    menu.drawTextAt("PO", 27, 53, 3, g, 2);
                    menu.drawTextAt(labels[68], 75, 53, 3, g, 2);
                    menu.drawTextAt("PAR", 135, 53, 3, g, 2);
                    menu.drawTextAt("TH", 192, 53, 3, g, 2);
                    // -99 means the list has not been scrolled yet: start near the player's own row
                    if(cursor.previousState == 0xffffff9d)
                    {
                        // Ranks above 20 open the window at 21, showing rows 21 to 30, the last 10
                        // of the 30-entry arrays. Otherwise the window opens three rows above the
                        // player's own rank, but never above row 1. Example: currentIndex 6 is
                        // rank 7, so the window starts at 4 and shows rows 4 to 13.
                        if(currentIndex + 1 > 20)
                            cursor.previousState = 21;
                        else
                        {
                            cursor.previousState = (currentIndex + 1) - 3;
                            if(cursor.previousState < 1)
                                cursor.previousState = 1;
                        }
                    }
                    for(int k1 = 0; k1 < 10; k1++)
                    {
                        // Row k1 of the window reads array index previousState - 1 + k1.
                        // previousState must therefore stay in 1..21 to keep the index within
                        // 0..29.
                        menu.drawTextAt((new StringBuffer()).append("").append(pieceIds[(cursor.previousState - 1) + k1]).toString(), 27, 74 + k1 * 20, 2, g, 2);
                        // The player's own row shows the entered name rather than the stored one.
                        if(cursor.previousState + k1 == currentIndex + 1)
                            menu.drawTextAt(nameText.trim(), 75, 74 + k1 * 20, 2, g, 2);
                        else
                        if(gameStarted && playerNames[ids[(cursor.previousState + k1) - 1]] == "VIJAY")
                            menu.drawTextAt("JUAN", 75, 74 + k1 * 20, 2, g, 2);
                        else
                            menu.drawTextAt(playerNames[ids[(cursor.previousState + k1) - 1]], 75, 74 + k1 * 20, 2, g, 2);
                        menu.drawTextAt((new StringBuffer()).append("").append(scores2[(cursor.previousState - 1) + k1]).toString(), 135, 74 + k1 * 20, 2, g, 2);
                        menu.drawTextAt((new StringBuffer()).append(handTotals[(cursor.previousState - 1) + k1]).append("H").toString(), 192, 74 + k1 * 20, 2, g, 2);
                    }

                    // The up marker is hidden on the first window and the down marker on the last,
                    // which match the scroll limits applied under exitFlag 1 and 2.
                    if(cursor.previousState != 1)
                        drawCursor(1, 226, 68, g);
                    if(cursor.previousState != 21)
                        drawCursor(2, 7, 260, g);
                    menu.drawFooter("", labels[129], g);
                    break;

                case 1:
                    if(phase2 == 3)
                        drawTitlePanel(labels[63], g);
                    else
                    if(phase2 == 6)
                        drawTitlePanel(labels[78], g);
                    else
                    if(phase2 == 1)
                        drawTitlePanel(labels[2], g);
                    else
                        drawTitlePanel(labels[76], g);
                    drawGrid(g);
                    drawCells(g);
                    if(menu.confirmPending)
                    {
                        menu.drawFooter("", "OK", g);
                        break;
                    }
                    switch(phase2)
                    {
                    case 1:
                        menu.drawFooter("", "OK", g);
                        break;

                    case 5:
                    case 6:
                        if(!autoPlay && (menu.confirmPending || difficulty < i))
                            menu.drawFooter("", labels[129], g);
                        else
                            menu.drawFooter("", "OK", g);
                        break;

                    case 3:
                        // These pairs end the run: choice 0 after 1 round, choice 1 after 2,
                        // choice 2 after 4. Only the final round gets OK. The same test decides
                        // the switch to the result screen further down.
                        if(choice == 0 && frameCount == 1 || choice == 1 && frameCount == 2 || choice == 2 && frameCount == 4)
                        {
                            menu.drawFooter("", "OK", g);
                            break;
                        }
                        // fall through

                    default:
                        menu.drawFooter("", labels[129], g);
                        break;
                    }
                    break;

                case 3:
                    // evaluateOrder runs on every redraw of the result screen. hasSave2 makes the
                    // text and sound below happen only once per entry to that screen.
                    boolean flag1 = evaluateOrder();
                    if(!hasSave2)
                        break;
                    hasSave2 = false;
                    drawTitlePanel(labels[0], g);
                    if(flag1)
                    {
                        if(!dirty)
                            playSound(5);
                    } else
                    {
                        playSound(3);
                    }
                    g.setColor(0x5baf3f);
                    if(flag1)
                    {
                        if(dirty)
                        {
                            menu.drawTextAt("You have a draw game.", 120, 148, 1, g, 2);
                            menu.drawTextAt("Do you want an extra game?", 120, 168, 1, g, 2);
                        } else
                        if(phase2 == 3)
                        {
                            // With fewer lines the block starts lower. Six lines span 108 to 208,
                            // and three lines span 138 to 178.
                            int j = !hintShown2 ? 108 : 138;
                            menu.drawTextAt(labels[60], 120, j, 1, g, 2);
                            menu.drawTextAt(labels[70], 120, j + 20, 1, g, 2);
                            menu.drawTextAt(labels[71], 120, j + 40, 1, g, 2);
                            if(!hintShown2)
                            {
                                menu.drawTextAt(labels[72], 120, j + 60, 1, g, 2);
                                menu.drawTextAt(labels[73], 120, j + 80, 1, g, 2);
                                menu.drawTextAt(labels[74], 120, j + 100, 1, g, 2);
                            }
                        } else
                        if(phase2 == 6)
                        {
                            int k = !isThirdWin ? 118 : 138;
                            menu.drawTextAt(labels[60], 120, k, 1, g, 2);
                            menu.drawTextAt(labels[70], 120, k + 20, 1, g, 2);
                            menu.drawTextAt(labels[80], 120, k + 40, 1, g, 2);
                            if(!isThirdWin)
                            {
                                menu.drawTextAt(labels[81], 120, k + 60, 1, g, 2);
                                menu.drawTextAt(labels[82], 120, k + 80, 1, g, 2);
                            }
                        } else
                        {
                            int l = !bonusUnlocked ? 118 : 138;
                            menu.drawTextAt(labels[60], 120, l, 1, g, 2);
                            menu.drawTextAt(labels[70], 120, l + 20, 1, g, 2);
                            menu.drawTextAt(labels[79], 120, l + 40, 1, g, 2);
                            if(!bonusUnlocked)
                            {
                                menu.drawTextAt(labels[81], 120, l + 60, 1, g, 2);
                                menu.drawTextAt(labels[82], 120, l + 80, 1, g, 2);
                            }
                        }
                    } else
                    if(phase2 == 3)
                    {
                        String s = Integer.toString(pieceIds[currentIndex]);
                        int lastDigit = pieceIds[currentIndex] % 10;
                        // 11th to 13th take "TH"
                        if(pieceIds[currentIndex] % 100 >= 11 && pieceIds[currentIndex] % 100 <= 13)
                            lastDigit = 0;
                        if(lastDigit == 1)
                            s = (new StringBuffer()).append(s).append("ST").toString();
                        else
                        if(lastDigit == 2)
                            s = (new StringBuffer()).append(s).append("ND").toString();
                        else
                        if(lastDigit == 3)
                            s = (new StringBuffer()).append(s).append("RD").toString();
                        else
                            s = (new StringBuffer()).append(s).append("TH").toString();
                        menu.drawTextAt(labels[75], 120, 148, 1, g, 2);
                        menu.drawTextAt((new StringBuffer()).append(s).append(".").toString(), 120, 168, 1, g, 2);
                    } else
                    if(phase2 == 1)
                    {
                        menu.drawTextAt(labels[58], 120, 148, 1, g, 2);
                        menu.drawTextAt(labels[59], 120, 168, 1, g, 2);
                    } else
                    {
                        menu.drawTextAt(labels[83], 120, 158, 1, g, 2);
                    }
                    if(dirty)
                    {
                        menu.drawFooter(labels[122], labels[123], g);
                        break;
                    }
                    if(!flag1 && phase2 == 1)
                        menu.drawFooter(labels[123], labels[122], g);
                    else
                        menu.drawFooter("", "OK", g);
                    break;
                }
            }
            // Any pending action forces a full redraw on the next paint.
            if(exitFlag != 0)
                firstPaint = true;
            switch(exitFlag)
            {
            case 2:
                switch(phase2)
                {
                case 3:
                    // Scrolling the ranking list is bounded to windows 1..21 and only happens
                    // while the list is on screen.
                    if(cursor.mode == 0 && cursor.previousState < 21)
                        cursor.previousState++;
                    break;

                default:
                    break;
                }
                break;

            case 1:
                switch(phase2)
                {
                case 3:
                    if(cursor.mode == 0 && cursor.previousState > 1)
                        cursor.previousState--;
                    break;

                default:
                    break;
                }
                break;

            case 6:
            {
                // Action 6 has effect only on the result screen. Elsewhere it returns before the
                // menu reset below.
                if(cursor.mode != 3)
                    return;
                if(phase2 == 1)
                    flag = true;
                else
                    playSound(7);
                break;
            }

            case 5:
            case 7:
                // A confirmation pending while playing takes priority over every phase-specific
                // handling.
                if(menu.confirmPending && cursor.mode == 1)
                {
                    this.playSound(8);
                    nextState = 102;
                    return;
                }
                switch(phase2)
                {
                case 1:
                    switch(cursor.mode)
                    {
                    case 1:
                        // A score above the hole's entry in STEP_SIZES ends the run and goes
                        // straight to the result screen.
                        if(scores[difficulty - 1] > STEP_SIZES[difficulty - 1])
                        {
                            cursor.mode = 3;
                            hasSave2 = true;
                            clearPending = false;
                        } else
                        {
                            difficulty++;
                            // The bound of 18 keeps bestRound within the number of holes. This
                            // path saves and returns early, so it never reaches the later check
                            // against i.
                            if(difficulty > bestRound && difficulty <= 18)
                            {
                                bestRound = (byte)difficulty;
                                highlight = 3;
                                nextState = 114;
                                saveProgress(false);
                                this.playSound(8);
                                return;
                            }
                            if(difficulty > i)
                                flag = true;
                            else
                                nextState = 113;
                            this.playSound(8);
                        }
                        break;

                    case 3:
                        // The same hole is replayed with its score cleared. Past the last hole,
                        // play returns to the menu instead.
                        if(difficulty <= i)
                        {
                            nextState = 113;
                            scores[difficulty - 1] = 0;
                        } else
                        {
                            flag = true;
                        }
                        this.playSound(8);
                        break;
                    }
                    break;

                case 3:
                    switch(cursor.mode)
                    {
                    case 0:
                        // Resets the list so it reopens near the player's row next time.
                        cursor.previousState = 0xffffff9d;
                        cursor.mode = 1;
                        this.playSound(8);
                        break;

                    case 1:
                        cursor.previousState = 0xffffff9d;
                        difficulty++;
                        // Past the last hole, either the run ends on the result screen or a new
                        // round starts at hole 1. A new round clears the per-rank hole totals.
                        if(difficulty > i)
                        {
                            if(choice == 0 && frameCount == 1 || choice == 1 && frameCount == 2 || choice == 2 && frameCount == 4)
                            {
                                cursor.mode = 3;
                                hasSave2 = true;
                                return;
                            }
                            frameCount++;
                            difficulty = 1;
                            for(int i1 = 0; i1 < 30; i1++)
                                handTotals[i1] = 0;
                        }
                        if(difficulty <= i)
                        {
                            changed = true;
                            menu.confirmPending = false;
                            // Per-player state is cleared only for the players in order, so with
                            // one player the arrays are left as they are.
                            if(playerCount > 1)
                            {
                                for(int j1 = 0; j1 < playerCount; j1++)
                                {
                                    active[order[j1]] = false;
                                    done[order[j1]] = false;
                                    counts[order[j1]] = 0;
                                }

                            }
                            startGame();
                        }
                        this.playSound(8);
                        break;

                    case 3:
                        hasSave = false;
                        boolean flag5 = evaluateOrder();
                        // isDirty is set only when all three of hintShown2, bonusUnlocked and
                        // isThirdWin are set. Once isDirty is true, none of the three flags
                        // changes here any more.
                        if(flag5 && !isDirty && !hintShown2)
                        {
                            hintShown2 = true;
                            if(isThirdWin && bonusUnlocked)
                                isDirty = true;
                        }
                        saveProgress(hasSave);
                        // Only choice 2 with a score of zero or less can enter the 10-entry table.
                        int k2 = scores2[currentIndex];
                        if(choice == 2 && k2 <= 0)
                        {
                            insertAt = -1;
                            // The table is kept in ascending order, lower values ranking higher.
                            // The new score goes before the first entry greater than or equal to
                            // it, so on a tie it ranks above the older entry. Example: values -5,
                            // -2, 0 with k2 = -3 give insertAt = 1. If every entry is lower,
                            // insertAt stays -1 and nothing is stored.
                            for(int i2 = 0; i2 < 10; i2++)
                            {
                                if(scoreValues[i2] < k2)
                                    continue;
                                insertAt = i2;
                                break;
                            }

                            if(insertAt >= 0)
                            {
                                // Shifting from index 8 down to insertAt copies each entry before
                                // it is overwritten. The old entry at index 9 falls off the end.
                                for(int j2 = 8; j2 >= insertAt; j2--)
                                {
                                    scoreValues[j2 + 1] = scoreValues[j2];
                                    names[j2 + 1] = names[j2];
                                    scoreLevels[j2 + 1] = scoreLevels[j2];
                                }

                                scoreValues[insertAt] = k2;
                                names[insertAt] = nameText;
                                scoreLevels[insertAt] = chosenRow;
                                nextState = 116;
                            } else
                            {
                                flag = true;
                            }
                        } else
                        {
                            flag = true;
                        }
                        this.playSound(8);
                        break;
                    }
                    break;

                case 5:
                    switch(cursor.mode)
                    {
                    case 1:
                        if(autoPlay)
                        {
                            evaluateOrder();
                            if(!dirty)
                            {
                                cursor.mode = 3;
                                hasSave2 = true;
                            } else
                            {
                                dirty = false;
                                // After the 18th hole of a run a fresh shuffled run starts.
                                // Otherwise play moves to the next hole in the current order.
                                if(deckPos + 1 >= 18)
                                {
                                    // start a new run of all 18 holes in shuffled order
                                    autoPlay = true;
                                    variant = 3;
                                    cardCount = 18;
                                    for(int k2 = 0; k2 < 18; k2++)
                                    {
                                        activeColumns[k2] = k2 + 1;
                                        for(int j3 = 0; j3 < 4; j3++)
                                            scores[j3 * 18 + k2] = 0;

                                    }

                                    for(int l2 = 0; l2 < 30; l2++)
                                    {
                                        // The index lies in 0..16, so k3 + 1 never goes past the
                                        // 18th entry. Only neighbouring entries swap, so
                                        // activeColumns always stays a permutation of 1..18.
                                        int k3 = Math.abs(random.nextInt()) % 17;
                                        int j4 = activeColumns[k3];
                                        activeColumns[k3] = activeColumns[k3 + 1];
                                        activeColumns[k3 + 1] = j4;
                                    }

                                    deckPos = 0;
                                } else
                                {
                                    deckPos++;
                                }
                                // A run plays holes in the order held in activeColumns, and
                                // deckPos is the position within it.
                                difficulty = activeColumns[deckPos];
                                changed = true;
                                menu.confirmPending = false;
                                if(playerCount > 1)
                                {
                                    for(int l2 = 0; l2 < playerCount; l2++)
                                    {
                                        active[order[l2]] = false;
                                        done[order[l2]] = false;
                                        counts[order[l2]] = 0;
                                    }

                                }
                                this.playSound(8);
                                startGame();
                            }
                        } else
                        {
                            difficulty++;
                            if(difficulty > i)
                            {
                                boolean flag6 = evaluateOrder();
                                // A draw with dirty set starts another shuffled 18-hole run
                                // instead of going to the result screen.
                                if(flag6 && dirty)
                                {
                                    dirty = false;
                                    if(autoPlay && deckPos + 1 < 18)
                                    {
                                        deckPos++;
                                    } else
                                    {
                                        autoPlay = true;
                                        hasSave = false;
                                        variant = 3;
                                        cardCount = 18;
                                        for(int i3 = 0; i3 < 18; i3++)
                                        {
                                            activeColumns[i3] = i3 + 1;
                                            for(int l3 = 0; l3 < 4; l3++)
                                                scores[l3 * 18 + i3] = 0;

                                        }

                                        for(int j3 = 0; j3 < 30; j3++)
                                        {
                                            int l4 = Math.abs(random.nextInt()) % 17;
                                            int k5 = activeColumns[l4];
                                            activeColumns[l4] = activeColumns[l4 + 1];
                                            activeColumns[l4 + 1] = k5;
                                        }

                                        deckPos = 0;
                                    }
                                    difficulty = activeColumns[deckPos];
                                    changed = true;
                                    menu.confirmPending = false;
                                    if(playerCount > 1)
                                    {
                                        for(int j3 = 0; j3 < playerCount; j3++)
                                        {
                                            active[order[j3]] = false;
                                            done[order[j3]] = false;
                                            counts[order[j3]] = 0;
                                        }

                                    }
                                    this.playSound(8);
                                    startGame();
                                    break;
                                }
                                cursor.mode = 3;
                                hasSave2 = true;
                            } else
                            {
                                changed = true;
                                autoPlay = false;
                                menu.confirmPending = false;
                                // difficulty has already been advanced, so difficulty - 2 is the
                                // index of the hole just played. On a tie there, the player who
                                // led on that hole (dieRoll) leads again. order holds player
                                // indices 0 and 1, so 1 - order[0] is always the other player.
                                if(scores[order[0] * 18 + difficulty - 2] == scores[order[1] * 18 + difficulty - 2] && order[0] != dieRoll)
                                {
                                    order[0] = order[1];
                                    order[1] = (byte)(1 - order[0]);
                                }
                                dieRoll = order[0];
                                if(playerCount > 1)
                                {
                                    for(int j3 = 0; j3 < playerCount; j3++)
                                    {
                                        active[order[j3]] = false;
                                        done[order[j3]] = false;
                                        counts[order[j3]] = 0;
                                    }

                                }
                                this.playSound(8);
                                startGame();
                            }
                        }
                        break;

                    case 3:
                        hasSave = false;
                        boolean flag7 = evaluateOrder();
                        if(flag7 && !isDirty && !bonusUnlocked)
                        {
                            bonusUnlocked = true;
                            if(hintShown2 && isThirdWin)
                                isDirty = true;
                        }
                        saveProgress(hasSave);
                        this.playSound(8);
                        flag = true;
                        break;
                    }
                    break;

                case 6:
                    switch(cursor.mode)
                    {
                    case 1:
                        if(autoPlay)
                        {
                            evaluateOrder();
                            if(!dirty)
                            {
                                cursor.mode = 3;
                                hasSave2 = true;
                            } else
                            {
                                dirty = false;
                                if(deckPos + 1 >= 18)
                                {
                                    autoPlay = true;
                                    variant = 3;
                                    cardCount = 18;
                                    for(int i4 = 0; i4 < 18; i4++)
                                    {
                                        activeColumns[i4] = i4 + 1;
                                        for(int k4 = 0; k4 < 4; k4++)
                                            scores[k4 * 18 + i4] = 0;

                                    }

                                    for(int j3 = 0; j3 < 30; j3++)
                                    {
                                        int k5 = Math.abs(random.nextInt()) % 17;
                                        int l5 = activeColumns[k5];
                                        activeColumns[k5] = activeColumns[k5 + 1];
                                        activeColumns[k5 + 1] = l5;
                                    }

                                    deckPos = 0;
                                } else
                                {
                                    deckPos++;
                                }
                                difficulty = activeColumns[deckPos];
                                changed = true;
                                menu.confirmPending = false;
                                if(playerCount > 1)
                                {
                                    for(int j3 = 0; j3 < playerCount; j3++)
                                    {
                                        active[order[j3]] = false;
                                        done[order[j3]] = false;
                                        counts[order[j3]] = 0;
                                    }

                                }
                                this.playSound(8);
                                startGame();
                            }
                        } else
                        {
                            // Once isRoundDecided holds, difficulty jumps straight past the last
                            // hole and the round ends.
                            difficulty = !isRoundDecided() ? difficulty + 1 : i + 1;
                            if(difficulty > i)
                            {
                                boolean flag8 = evaluateOrder();
                                if(flag8 && dirty)
                                {
                                    dirty = false;
                                    if(autoPlay && deckPos + 1 < 18)
                                    {
                                        deckPos++;
                                    } else
                                    {
                                        autoPlay = true;
                                        hasSave = false;
                                        variant = 3;
                                        cardCount = 18;
                                        for(int i5 = 0; i5 < 18; i5++)
                                        {
                                            activeColumns[i5] = i5 + 1;
                                            for(int l5 = 0; l5 < 4; l5++)
                                                scores[l5 * 18 + i5] = 0;

                                        }

                                        for(int j3 = 0; j3 < 30; j3++)
                                        {
                                            int l6 = Math.abs(random.nextInt()) % 17;
                                            int j6 = activeColumns[l6];
                                            activeColumns[l6] = activeColumns[l6 + 1];
                                            activeColumns[l6 + 1] = j6;
                                        }

                                        deckPos = 0;
                                    }
                                    difficulty = activeColumns[deckPos];
                                    changed = true;
                                    menu.confirmPending = false;
                                    if(playerCount > 1)
                                    {
                                        for(int j3 = 0; j3 < playerCount; j3++)
                                        {
                                            active[order[j3]] = false;
                                            done[order[j3]] = false;
                                            counts[order[j3]] = 0;
                                        }

                                    }
                                    this.playSound(8);
                                    startGame();
                                    break;
                                }
                                cursor.mode = 3;
                                hasSave2 = true;
                            } else
                            {
                                changed = true;
                                menu.confirmPending = false;
                                if(scores[order[0] * 18 + difficulty - 2] == scores[order[1] * 18 + difficulty - 2] && order[0] != dieRoll)
                                {
                                    order[0] = order[1];
                                    order[1] = (byte)(1 - order[0]);
                                }
                                dieRoll = order[0];
                                if(playerCount > 1)
                                {
                                    for(int j3 = 0; j3 < playerCount; j3++)
                                    {
                                        active[order[j3]] = false;
                                        done[order[j3]] = false;
                                        counts[order[j3]] = 0;
                                    }

                                }
                                this.playSound(8);
                                startGame();
                            }
                        }
                        break;

                    case 3:
                        hasSave = false;
                        boolean flag9 = evaluateOrder();
                        if(flag9 && !isDirty && !isThirdWin)
                        {
                            isThirdWin = true;
                            if(hintShown2 && bonusUnlocked)
                                isDirty = true;
                        }
                        saveProgress(hasSave);
                        this.playSound(8);
                        flag = true;
                        break;
                    }
                    break;
                }
                break;
            }
            // Every path that sets flag returns here to the menu, with the hole reset to 1 and
            // speed taken from mode.
            if(!flag)
                return;
            difficulty = 1;
            speed = mode;
            SpriteSet.setVersion(speed);
            menu.reset();
            cursor.mode = 1;
            cursorTarget = 102;
            frameCounter = 0;
            clearPending = false;
            nextState = 112;
            gameStarted = false;
        }
        catch(Exception exception)
        {
            return;
        }
    }

}
