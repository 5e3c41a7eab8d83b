/*
 * Draws and runs a multi-level text menu on a 240-pixel-wide screen. handleInput is called each
 * frame with a key code. It moves the cursor within the current row of optionTable, carries out a
 * confirmed action or leaves it in actionChosen for GameState, handles going back, and then
 * redraws through drawMenu. select switches groups and keeps a remembered cursor for each family
 * of groups in indexMain, indexSub and indexGroup2. Text is drawn from font images that stack
 * glyphs vertically, using charIndex and glyphWidths, and drawTicker scrolls the label of the
 * current item along the bottom of the screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionMenu
{
    /**
     * Shared game state that supplies labels, state and screen changes, settings and sound.
     */
    private GameState game;

    /**
     * X position of the ticker text. 240 starts it at the right edge, and every cursor move or
     * confirm resets it so the new label scrolls in from the right.
     */
    public int scrollOffset = 240;

    /**
     * Index into game.labels of the title drawn by drawTitlePanel for each group. It must have one
     * entry per row of optionTable.
     */
    private static final short[] titleIndices =
    { 125, 3, 64, 5, 271, 4 };

    /**
     * While true, handleInput skips all key handling and only draws. reset clears it.
     */
    public boolean actionChosen = false;

    /**
     * Action id under the cursor, kept equal to optionTable[group][selectedIndex] by select and by
     * the up and down keys.
     */
    public int selectedAction;

    /**
     * Cursor row within optionTable[group]. Up and down keep it between firstIndex and lastIndex.
     */
    private int selectedIndex;

    /**
     * Remembered cursor for group 0 and any group not covered by indexSub or indexGroup2.
     */
    public int indexMain;

    /**
     * Remembered cursor shared by groups 1, 3, 4 and 5, so a visit to one of them overwrites the
     * position saved for another.
     */
    public int indexSub;

    /**
     * Remembered cursor for group 2 only.
     */
    public int indexGroup2;

    /**
     * When true, back is blocked outside group 3 and drawMenu blanks the right soft key. Cleared
     * by reset and by action 16.
     */
    public boolean roundInterrupted = false;

    /**
     * Screen that action 16 restores into game.nextScreen.
     */
    public int savedScreen;

    public int group = 0;

    /**
     * Group that was active before the last call to select. Back from group 3 returns to it.
     */
    public int previousGroup = 0;

    public int firstIndex = 0;

    public int lastIndex = 0;

    /**
     * Action ids of each menu group, one row per group number (the group used by select() and
     * titleIndices). Each id must have a case in getTickerLabel and drawItem. Action 7 is in rows 0
     * and 4, so it can be reached from two groups.
     */
    public static final short[][] optionTable =
    { new short[]
    { 0, 1, 2, 200, 7, 11, 13, 14, 15 },
            new short[]
            { 3, 4 },
            new short[]
            { 5, 6 },
            new short[]
            { 8, 9 },
            new short[]
            { 16, 17, 18, 19, 7, 15 },
            new short[]
            { 11 } };

    /**
     * Number of keys of the secret sequence matched so far, from 0 to 4.
     */
    private int secretCodeStep = 0;

    /**
     * Maps an action id to the longer text shown in the ticker. Ids 10 and 11 share one label. An
     * id without a case gives "", which measures 0 wide and returns early from drawText.
     */
    public final String getTickerLabel(int id)
    {
        String label = "";

        switch (id)
        {
            case 200:
                label = game.labels[15];
                break;
            case 0:
                label = game.labels[10];
                break;
            case 1:
                label = game.labels[11];
                break;
            case 2:
                label = game.labels[12];
                break;
            case 3:
                label = game.labels[37];
                break;
            case 4:
                label = game.labels[38];
                break;
            case 5:
                label = game.labels[39];
                break;
            case 6:
                label = game.labels[40];
                break;
            case 8:
                label = game.labels[48];
                break;
            case 9:
                label = game.labels[49];
                break;
            case 10:
            case 11:
                label = game.labels[13];
                break;
            case 13:
                label = game.labels[16];
                break;
            case 14:
                label = game.labels[17];
                break;
            case 15:
                label = game.labels[18];
                break;
            case 16:
                label = game.labels[50];
                break;
            case 17:
                label = game.labels[51];
                break;
            case 18:
                label = game.labels[52];
                break;
            case 19:
                label = game.labels[53];
                break;
            case 7:
                label = game.labels[14];
                break;
            default:
                break;
        }
        return label;
    }

    /**
     * The font slots are filled by loadImage types 0, 3, 2 and 1, while drawText picks them by
     * font 1, 0, 2 and 3, so the two numberings differ.
     */
    public Image fontSmall = null;
    public Image fontDefault = null;
    public Image fontBold = null;

    public Image fontAlt = null;

    /**
     * Decodes the bytes into the font slot chosen by type. Any other type does nothing. Any
     * exception, including one from null data, is swallowed and leaves the slot as it was, which
     * is null if it was never loaded.
     */
    public final void loadImage(byte[] imageData, int type)
    {
        try
        {
            if (type == 0)
                this.fontSmall = Image.createImage(imageData, 0, imageData.length);
            else if (type == 1)
                this.fontAlt = Image.createImage(imageData, 0, imageData.length);
            else if (type == 2)
                this.fontBold = Image.createImage(imageData, 0, imageData.length);
            else if (type == 3)
                this.fontDefault = Image.createImage(imageData, 0, imageData.length);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Only stores game. Fonts stay null until loadImage runs, and reset sets the starting cursor.
     */
    OptionMenu(GameState game)
    {
        this.game = game;
    }

    /**
     * Returns to group 0 at its default row, which is 1 when there is no save. previousGroup
     * becomes the group that was active before.
     */
    public final void reset()
    {
        select(0, -1);

        this.actionChosen = false;
        this.roundInterrupted = false;
    }

    /**
     * Keys as handled here: 1 is up, 2 is down, 5 or 7 confirms, 6 is back. The menu is drawn on
     * every call, including while actionChosen is set.
     */
    public final void handleInput(int key, Graphics g)
    {
        if (!actionChosen)
        {
            // A key of 0 leaves the sequence count alone. A wrong key drops the count to 0 rather
            // than 1, so 8, 8, 9, 10, 11 does not complete: the second 8 resets the count and 9
            // then fails against 0.
            if (key != 0)
            {
                // Secret code: the keys 8, 9, 10, 11 ('1', '3', '7', '9') in order.
                if (secretCodeStep == key - 8)
                    secretCodeStep++;
                else secretCodeStep = 0;

                // Completing it resets the count, unlocks VIJAY in every mode (the four *Won flags)
                // and toggles scenery.strongWind (winds of 41..80 MPH).
                if (secretCodeStep == 4)
                {
                    secretCodeStep = 0;
                    game.allModesWon = true;
                    game.tournamentWon = true;
                    game.matchPlayWon = true;
                    game.strokePlayWon = true;
                    // Flips on each completion, so entering the code twice restores the previous
                    // wind setting.
                    game.scenery.strongWind = !game.scenery.strongWind;
                }
            }

            switch (key)
            {
                case 1:
                    // Moving up from firstIndex wraps to the last item. In group 0 without a saved
                    // game (hasSave), firstIndex is 1, so item 0 can never be reached.
                    selectedIndex--;

                    // Example in group 1, which has 2 items: from row 0, up gives -1, which is
                    // below firstIndex 0, so the cursor wraps to row 1.
                    if (selectedIndex < firstIndex)
                        selectedIndex = lastIndex;

                    // Saves the new row in the slot for this group, by the same rule that select
                    // uses.
                    if ((group == 5) || (group == 3) || (group == 1) || (group == 4))
                        indexSub = selectedIndex;
                    else if (group == 2)
                        indexGroup2 = selectedIndex;
                    else
                        indexMain = selectedIndex;

                    selectedAction = optionTable[group][selectedIndex];
                    scrollOffset = 240;

                    break;
                case 2:
                    selectedIndex++;

                    // Example in group 0 without a save: from row 8, down gives 9, which is above
                    // lastIndex 8, so the cursor wraps to firstIndex 1 and skips row 0.
                    if (selectedIndex > lastIndex)
                        selectedIndex = firstIndex;

                    if ((group == 5) || (group == 3) || (group == 1) || (group == 4))
                        indexSub = selectedIndex;
                    else if (group == 2)
                        indexGroup2 = selectedIndex;
                    else
                        indexMain = selectedIndex;

                    selectedAction = optionTable[group][selectedIndex];
                    scrollOffset = 240;

                    break;
                case 5:
                case 7:
                    scrollOffset = 240;

                    // Some actions change game state or the menu group directly. The rest fall to
                    // default and set actionChosen.
                    switch (selectedAction)
                    {
                        case 19:
                            // The totals are computed for currentHole and the scorecard is marked
                            // dirty before state 103 is requested with target screen 210.
                            game.computeTotals(game.currentHole);
                            game.nextScreen = 210;
                            GameState.scorecardDirty = true;

                            game.holeRenderer.resultPage = game.playMode == 3 ? 0 : 1;
                            scrollOffset = 240;
                            game.nextState = 103;
                            break;
                        case 0:
                            // Action 0 (continue) is handed to GameState only when a saved game
                            // exists (hasSave); otherwise nothing happens.
                            actionChosen = game.hasSave;
                            break;
                        // Passing -1 as the index opens the group at its default first row.
                        case 2:
                            select(1, -1);
                            break;
                        case 16:
                            roundInterrupted = false;

                            // Starts a wipe back to savedScreen through state 112. While nextState
                            // is 112, drawMenu leaves out the footer.
                            game.nextScreen = savedScreen;
                            game.keepMessage = true;
                            game.wipeTarget = 103;
                            game.frameCounter = 0;
                            game.wipeOpening = false;
                            game.nextState = 112;

                            break;
                        case 4:
                            select(2, -1);
                            break;
                        case 10:
                            select(5, -1);
                            break;
                        // Action 7 sits in groups 0 and 4. select records whichever group it came
                        // from in previousGroup, so back from group 3 returns there.
                        case 7:
                            select(3, -1);
                            break;
                        case 200:
                            game.nextState = 109;
                            break;
                        case 8:
                            // The sound flag is flipped and applied to the music before the
                            // settings are saved. drawItem shows label 85 or 86 from the new value
                            // on the next frame.
                            GameState.soundEnabled = (!GameState.soundEnabled);
                            game.updateMusic();
                            game.saveSettings();
                            break;
                        case 9:
                            // drawItem reads tipsEnabled on the next frame to show label 87 or 88.
                            game.tipsEnabled = (!game.tipsEnabled);
                            game.saveSettings();
                            break;
                        case 18:
                            game.isDialog = true;
                            game.nextState = 104;
                            break;
                        case 15:
                            // Actions 15 and 17 both request state 114 and differ only in
                            // dialogType, 0 or 1.
                            game.dialogType = 0;
                            game.nextState = 114;
                            break;
                        case 17:
                            game.dialogType = 1;
                            game.nextState = 114;
                            break;
                        // Any action without a case here, such as 1, 3 or 11, sets actionChosen for
                        // GameState.paintMenu to carry out. Until it is cleared, input is ignored
                        // but the menu is still drawn.
                        default:
                            actionChosen = true;
                    }

                    // The confirm sound plays for every action, even action 0 when there is no
                    // save and nothing else happens.
                    game.playSound(8);

                    break;
                case 6:
                    // Back is ignored at the top level, and while roundInterrupted is set, except
                    // in group 3.
                    if (((roundInterrupted) && (group != 3)) || (group == 0))
                        break;

                    game.playSound(7);
                    scrollOffset = 240;

                    // Back goes from 1 to 0, from 2 to 1, from 3 to previousGroup and from 5 to 0.
                    // Group 4 has no case, so it stays 4 and is reselected at indexSub, which also
                    // sets previousGroup to 4.
                    switch (group)
                    {
                        case 1:
                            group = 0;
                            break;
                        case 2:
                            group = 1;
                            break;
                        case 3:
                            group = previousGroup;
                            break;
                        case 5:
                            group = 0;
                    }

                    // Restores the remembered row of the target group. Example: from group 1 row 1
                    // (action 4), select(2, -1) leaves indexSub at 1, so back returns to group 1
                    // row 1. From group 4 row 4 (action 7), opening group 3 sets indexSub to 0, so
                    // back lands on group 4 row 0.
                    if ((group == 5) || (group == 3) || (group == 1) || (group == 4))
                        select(group, indexSub);
                    else if (group == 2)
                        select(group, indexGroup2);
                    else
                        select(group, indexMain);

                default:
                    break;
            }

        }
        // Drawing happens even while actionChosen is set, so the ticker keeps scrolling.
        drawMenu(g);

        // The badge is drawn after the menu so that it sits on top, and only in group 0.
        if (group == 0)
            OptionsScreen.drawNewBadge(g, 183, 122);
    }

    private void drawMenu(Graphics g)
    {
        // Rows are centred using 14 pixels per item but placed 15 apart. With the 9 items of group
        // 0: 24 + (220 - 126) / 2 = 71, so row 0 is at y 76 and row 8 at y 196. With 2 items: 24 +
        // 96 = 120, giving rows at 125 and 140.
        int optionsLength = optionTable[group].length;
        int yOffset = 24 + (220 - 14 * optionsLength) / 2;

        // Title and ticker are drawn first and the rows over them. Rows before firstIndex are
        // never drawn, so row 0 of group 0 is hidden when there is no save.
        game.drawTitlePanel(game.labels[titleIndices[group]], g);
        drawTicker(getTickerLabel(optionTable[group][selectedIndex]), g);

        // The cursor item is drawn with unselected = false, which gives the bevelled box; the
        // items above and below it with true.
        for (int i = firstIndex; i < selectedIndex; i++)
            drawItem(optionTable[group][i], yOffset + i * 15 + 5, true, g);

        drawItem(optionTable[group][selectedIndex], yOffset + selectedIndex * 15 + 5, false, g);

        for (int i = selectedIndex + 1; i < optionsLength; i++)
            drawItem(optionTable[group][i], yOffset + i * 15 + 5, true, g);

        // No footer is drawn while the wipe in state 112 is pending. The right label is blanked
        // under the same condition that makes handleInput ignore back.
        if (game.nextState != 112)
            if (((roundInterrupted) && (group != 3)) || (group == 0))
                drawFooter("", game.labels[129], g);
            else
                drawFooter(game.labels[128], game.labels[129], g);
    }

    /**
     * Gives the row of a character in the font strip. Letters ignore case and take rows 0 to 25,
     * digits take 26 to 35 (for example '7' gives 55 - 48 + 26 = 33), and the listed punctuation
     * takes 36 to 47, several marks sharing one row. Space gives -1. Any other character falls
     * through to 0 and is drawn as the glyph for A.
     */
    private static int charIndex(char ch)
    {
        int index = 0;

        if (ch >= 'A' && ch <= 'Z')
            index = ch - 65;
        else if (ch >= 'a' && ch <= 'z')
            index = ch - 97;
        else if (ch >= '0' && ch <= '9')
            index = ch - 48 + 26;
        else
            switch (ch)
            {
                case ',':
                case '.':
                    index = 39;
                    break;
                case '[':
                case '!':
                    index = 38;
                    break;
                case '\'':
                case '-':
                case '_':
                    index = 36;
                    break;
                case '~':
                    index = 44;
                    break;
                case '@':
                    index = 41;
                    break;
                case '?':
                    index = 37;
                    break;
                case ']':
                    index = 42;
                    break;
                case '*':
                    index = 43;
                    break;
                case ':':
                case '+':
                    index = 45;
                    break;
                case '%':
                    index = 40;
                    break;
                case ';':
                    index = 47;
                    break;
                case '/':
                    index = 46;
                    break;
                case ' ':
                    index = -1;
            }
        return index;
    }

    // High nibble: glyph width in the large font, low nibble: width in the small fonts
    public static final byte[] glyphWidths =
    {
            -122, -122, -122, -122, -122, -122, -122,
            -122, 83, 100, -105, -122, -105, -122,
            -122, -122, -122, -122, -122, -122, -122,
            -105, -88, -122, -122, -122, 100,
            -122, -122, -122, -122, -122, -122, -122,
            -122, 100, -122, 66, 66, -105, -89,
            -122, -122, -88, 117, -105, 66 };

    /**
     * When font is 0 the large-font width in the high nibble is used. Any other value uses the low
     * nibble plus 1 pixel of spacing, which matches the advance in drawText.
     */
    private int measureText(String text, int font)
    {
        // Masking with 0xF0 before the shift keeps the result between 0 and 15 even though the
        // bytes are signed. A space adds 4 in either font, so "  " measures 8.
        int width = 0;
        int strlen = text.length();

        for (int i = 0; i < strlen; i++)
        {
            int pos;
            if ((pos = charIndex(text.charAt(i))) == -1)
                width += 4;
            else if (font == 0)
                width += (glyphWidths[pos] & 0xF0) >> 4;
            else
                width += (glyphWidths[pos] & 0xF) + 1;
        }
        return width;
    }

    /**
     * Each call moves the text 3 pixels left. The text restarts at 240 only once its right end has
     * left the screen. Example: a width of 100 restarts after 114 calls, at 240 - 342 = -102,
     * which is below -100.
     */
    public final void drawTicker(String text, Graphics g)
    {
        final int tickerY = 280;
        final int step = 3;
        // Font 3 is measured with the low nibble plus 1, which is the same advance drawText uses
        // when it draws in font 3.
        final int width = measureText(text, 3);

        scrollOffset -= step;

        if (scrollOffset < -width)
            scrollOffset = 240;

        g.setColor(0);
        g.fillRect(0, 274, 240, 20);

        g.setColor(8322816);
        g.drawLine(0, 274, 240, 274);
        g.drawLine(0, 294, 240, 294);

        drawTextAt(text, scrollOffset, tickerY, 3, g, 0);
    }

    public final void drawItem(int action, int yPos, boolean unselected, Graphics g)
    {
        // Ids without a case keep label 0. Actions 8 and 9 pick their label from the current
        // setting.
        int labelStringIndex = 0;

        switch (action)
        {
            case 5:
                labelStringIndex = 76;
                break;
            case 200:
                labelStringIndex = 6;
                break;
            case 7:
                labelStringIndex = 5;
                break;
            case 18:
                labelStringIndex = 56;
                break;
            case 17:
                labelStringIndex = 55;
                break;
            case 19:
                labelStringIndex = 57;
                break;
            case 0:
                labelStringIndex = 1;
                break;
            case 1:
                labelStringIndex = 2;
                break;
            case 2:
                labelStringIndex = 3;
                break;
            case 4:
                labelStringIndex = 0x40;
                break;
            case 3:
                labelStringIndex = 0x3F;
                break;
            case 14:
                labelStringIndex = 8;
                break;
            case 15:
                labelStringIndex = 9;
                break;
            case 13:
                labelStringIndex = 7;
                break;
            case 10:
                labelStringIndex = 4;
                break;
            case 11:
                labelStringIndex = 4;
                break;
            case 874:
                labelStringIndex = 133;
                break;
            case 878:
                labelStringIndex = 137;
                break;
            case 879:
                labelStringIndex = 138;
                break;
            case 877:
                labelStringIndex = 136;
                break;
            case 875:
                labelStringIndex = 134;
                break;
            case 876:
                labelStringIndex = 135;
                break;
            case 9:
                labelStringIndex = game.tipsEnabled ? 87 : 88;
                break;
            case 8:
                labelStringIndex = GameState.soundEnabled ? 85 : 86;
                break;
            case 16:
                labelStringIndex = 54;
                break;
            case 6:
                labelStringIndex = 78;
                break;
            default:
                break;
        }

        // The cursor row gets a filled box with a light top and left edge and a black right and
        // bottom edge. Other rows get only a flat fill, drawn below in the colour chosen by the
        // else branch.
        if (!unselected)
        {
            g.setColor(37, 127, 67);
            g.fillRect(60, yPos, 120, 14);

            g.setColor(10612322);
            g.drawLine(60, yPos, 60 + 119, yPos);
            g.drawLine(60, yPos, 60, yPos + 14 - 1);

            g.setColor(0);

            g.drawLine(60 + 119, yPos, 60 + 119, yPos + 14 - 1);
            g.drawLine(60, yPos + 14 - 1, 60 + 119, yPos + 14 - 1);
        }
        else
            if (labelStringIndex == 6)
                g.setColor(16711680);
            else
                g.setColor(5942844);

        if (unselected)
            g.fillRect(60, yPos, 120, 14);

        // Centred on x 120, the middle of the 120-pixel box that starts at x 60.
        drawTextAt(game.labels[labelStringIndex], 120, yPos + 2, 0, g, 2);
    }

    /**
     * Alignment divides the measured width. 0 leaves xPos as it is, 1 right-aligns at xPos and 2
     * centres. When centring an even width, one pixel is added: width 40 at 120 gives 100 + 1 =
     * 101, while width 41 gives 100.
     */
    public final int drawText(String text, int xPos, int yPos, int clipY,
            int clipH, int font, Graphics g, int alignment)
    {
        int strlen;
        if ((strlen = text.length()) <= 0)
            return 0;

        int xStart;

        if (alignment != 0)
        {
            xPos -= measureText(text, font) / alignment;
            if (alignment == 2)
                if (measureText(text, font) % alignment == 0)
                    xPos++;
        }
        xStart = xPos;

        int cellHeight = 10;
        int glyphWidth = 0;

        // Font 1 uses fontSmall, 3 uses fontAlt, 2 uses fontBold, and 0 or any other value uses
        // fontDefault.
        Image source = fontDefault;

        if (font == 1)
            source = fontSmall;
        else if (font == 3)
            source = fontAlt;
        else if (font == 2)
            source = fontBold;

        // Fonts other than 0 use 8-pixel cells instead of 10 and are drawn one pixel lower.
        if (font != 0)
        {
            yPos++;
            clipY++;
            cellHeight -= 2;
        }

        for (int i = 0; i < strlen; i++)
        {
            char ch;
            int pos;
            // Characters with a negative index, which means only space, draw nothing and advance 4
            // pixels.
            if ((pos = charIndex(ch = text.charAt(i))) >= 0)
            {
                if (font == 0)
                    glyphWidth = (glyphWidths[pos] & 0xF0) >> 4;
                else
                    glyphWidth = glyphWidths[pos] & 0xF;

                // Glyphs are stacked vertically in the font image
                int yOffset = yPos - pos * cellHeight;

                // A clipH of -1 becomes one cell height at the first drawn glyph and keeps that
                // value for the rest of the string. Example in font 0 for 'C' at row 2: the strip
                // is drawn at yPos - 20, so row 2 lands in the clip window at yPos.
                if (clipH == -1)
                    clipH = cellHeight;

                int clippedDrop = 0;
                int xOffset = 0;
                int drop = 0;

                // '_' trims the top 2 rows of its shared cell, and ';' is drawn 3 or 2 pixels
                // lower. The remaining cases shift the image left by xOffset and narrow the clip,
                // so only the columns from xOffset to xOffset + glyphWidth of the shared cell
                // appear, such as the part of row 38 used for '['.
                if (ch == '_')
                    clippedDrop = 2;
                else if (ch == ';')
                {
                    drop = font == 0 ? 3 : 2;

                }
                else if ((ch == '\'') || (ch == ':'))
                {
                    xOffset = 7;
                    glyphWidth = font == 0 ? 3 : 1;
                }
                else if ((ch == '[') || (ch == ','))
                {
                    xOffset = 6;
                    glyphWidth = font == 0 ? 4 : 2;
                }

                if (g != null)
                {
                    g.setClip(xPos, clipY + clippedDrop + drop, glyphWidth, clipH - clippedDrop);
                    g.drawImage(source, xPos - xOffset, yOffset + clippedDrop + drop, 0);
                }

                // Small fonts add a 1-pixel gap after each glyph, matching measureText.
                xPos += glyphWidth + (font != 0 ? 1 : 0);
            }
            else
                xPos += 4;
        }

        // Restores a clip covering the full 240 by 320 screen so that later drawing is not limited
        // to the last glyph.
        g.setClip(0, 0, 240, 320);
        // Returns the advance from the aligned start, not counting the alignment shift.
        return xPos - xStart;
    }

    public final int drawTextAt(String text, int xPos, int yPos, int font, Graphics g,
            int alignment)
    {
        // The clip window starts at the text's own y, and -1 sets its height to one glyph cell.
        return drawText(text, xPos, yPos, yPos, -1, font, g, alignment);
    }

    public final void drawFooter(String rightLabel, String leftLabel, Graphics g)
    {
        // Each label gets a 60-wide panel, the left one at x 2 and the right one at x 178, with
        // text centred at 32 and 208. drawMenu passes "" for the right label to leave that side
        // out.
        if (leftLabel != "")
        {
            game.drawSoftKeyPanel(g, 2, 302, 60);
            drawTextAt(leftLabel, 32, 305, 1, g, 2);
        }

        if (rightLabel != "")
        {
            game.drawSoftKeyPanel(g, 178, 302, 60);
            drawTextAt(rightLabel, 208, 305, 1, g, 2);
        }
    }

    public final void select(int newGroup, int index)
    {
        // In group 0 without a saved game (hasSave), item 0 is skipped: the default index is 1
        // and wrapping starts at 1. An explicit index other than -1 is used as given and is not
        // checked.
        if ((newGroup == 0) && (!game.hasSave))
        {
            // Example with no save and index -1: row 1, action 1 in group 0, and wrapping starts
            // at row 1.
            selectedIndex = (index == -1 ? 1 : index);
            selectedAction = optionTable[newGroup][selectedIndex];
            firstIndex = 1;
        }
        else
        {
            selectedIndex = (index == -1 ? 0 : index);
            selectedAction = optionTable[newGroup][selectedIndex];
            firstIndex = 0;
        }

        lastIndex = (optionTable[newGroup].length - 1);
        // previousGroup is taken before group changes. Calling select for the group already active
        // therefore makes previousGroup equal to it. Example: select(3, -1) from group 4 sets
        // previousGroup 4, group 3, lastIndex 1 and indexSub 0.
        previousGroup = group;
        group = newGroup;

        if ((group == 5) || (group == 3) || (group == 1) || (group == 4))
            indexSub = selectedIndex;
        else if (group == 2)
            indexGroup2 = selectedIndex;
        else
            indexMain = selectedIndex;
    }
}
