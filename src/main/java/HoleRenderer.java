/*
 * Draws the in-hole display of a golf game: a minimap raster, the aim line and target brackets,
 * the wind, club and score panels, and the message box with result and hint text. It reads a
 * shared GameState (course, ball, shot meter, scenery, menu and labels) on every frame and keeps a
 * few cached values and animation counters of its own. setTerrainData and loadImage supply the
 * tile pattern and images, and open(true) then has buildPixels turn the current hole's decoded map
 * into an ARGB buffer and sets how far the minimap panel slides. Each frame, paint refreshes the
 * cached wind, stroke and club values, steps the slide animation and, in phase 202, draws the aim
 * line. paintOverlay then draws the screen-dependent panels, messages and minimap. hasHint fills
 * the static hintText that paintOverlay shows at promptState 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HoleRenderer
{
    /**
     * Shared game state, set once by the constructor and read by almost every draw method.
     */
    private GameState game;
    /**
     * Two banks of eight ARGB colours. buildPixels adds 8 to reach the second bank when
     * useAltPalette is set. Entry 7 of each bank is 0, which drawRGB with processAlpha true draws
     * fully transparent, so off-course cells let whatever is behind show through.
     */
    private static final int[] palette = { -14600303, -16739841, -16743877, -13575564, -12537344, -9376000, -464728, 0, -16777216, -14995588, -16431083, -14194375, -13544182, -11439080, -7370889, 0 };
    /**
     * Map size in map units, read from the decoded map header by buildPixels and divided by 8 to
     * get the cell grid.
     */
    public int mapHeight;
    public int mapWidth;
    /**
     * Cell grid size. The minimap image is cellCols*2 pixels wide and cellRows*2 pixels high, and
     * several layout sums use those doubled values.
     */
    private int cellRows;
    private int cellCols;
    public int resultPage;
    /**
     * Switches drawMiniMap to a fixed, centred layout that shows the three tee markers instead of
     * the sliding panel with ball and aim.
     */
    public boolean inHoleSetup;
    /**
     * Minimap raster made by buildPixels, one int per pixel, row stride cellCols*2. drawMiniMap
     * passes it straight to drawRGB.
     */
    private int[] pixels;
    /**
     * windDirection through clubIndex are copied from GameState by paint on each frame, so the
     * overlay draws values no older than the last paint call.
     */
    public int windDirection;
    public int windSpeed;
    public int strokes;
    public int par;
    public int clubIndex;
    public int clubDistance;
    /**
     * Three flags set by startIconDrop. drawDroppingIcon draws only for a set flag, and a set flag
     * 2 makes drawClubPanel show the moving icon in place of the still one.
     */
    public boolean[] iconDropFlags;
    /**
     * Guards the single extra stroke added for ball state 8 or 12 in paintOverlay. The constructor
     * and open() set it to true.
     */
    public boolean penaltyPending;
    /**
     * Whether the minimap panel should slide in (true) or out (false). paint moves slideOffset
     * toward slideTarget or toward 0 to match.
     */
    public boolean panelOpen;
    /**
     * Visible width of the minimap panel in pixels, from 0 (hidden) up to slideTarget (fully
     * shown).
     */
    private int slideOffset;
    private int slideTarget;
    /**
     * Terrain under the aim point, stored by drawAimLine; -1 until the first aim line is drawn.
     */
    int surfaceType;
    /**
     * Counts 0..7 in drawAimLine to animate the target bracket size.
     */
    private int flickerFrame;
    /**
     * 600 bytes read as a grid 12 wide and 50 rows high. Each value is a palette index within one
     * bank.
     */
    byte[] tilePattern;
    /**
     * Images decoded by loadImage: iconSheet from chunk 11, markerSheet from chunk 14 and
     * overlayImage from chunk 15. They stay null until loaded.
     */
    public Image iconSheet;
    public Image markerSheet;
    public Image overlayImage;
    public boolean useAltPalette;
    public int leaderboardTop;
    /**
     * Step of the message sequence: 0 is the first message, 1 the second (hint or stroke and
     * distance), 2 the putt prompt.
     */
    int promptState;
    public static short[][] labelIndexTable;
    /**
     * Counts 0..8 in drawAimLine. frameTick / 3 (0, 1 or 2) lifts the marker above the target by
     * that many pixels.
     */
    int frameTick;
    /**
     * Static, so every HoleRenderer shares one drop position. Each drawDroppingIcon call with a
     * set flag lowers it by 7.
     */
    static int iconDrop;
    /**
     * Per-hole scale used by drawMiniMap: a course coordinate c becomes c*100/length minimap
     * pixels. On hole 1 (800), a ballX of 400 lands 50 pixels right of originX.
     */
    static final short[] holeLengths;
    /**
     * Counts 0..12 while the aim is out of range, to blink the minimap target icon.
     */
    int blinkCounter;
    /**
     * Top-left of the minimap on screen, set by drawMiniMap and also read by paint to decide
     * whether the aim point lies over the panel.
     */
    int originX;
    int originY;
    /**
     * Steps 0, 4, ..., 28 and back to 0 in drawWindGauge, moving the wind arrow by that many
     * pixels.
     */
    byte swayTimer;
    /**
     * Hint text and its kind, set by hasHint and shown by paintOverlay at promptState 1. Both are
     * static, so they are shared across instances.
     */
    static String hintText;
    static byte hintType;

    public final void setTerrainData(final byte[] source) {
        try {
            // Copies a fixed 600 bytes, the size of tilePattern. A shorter source array throws
            // part-way and the exception is swallowed, so the first bytes are copied and the rest
            // keep their old values.
            for (int i = 0; i < 600; ++i) {
                this.tilePattern[i] = source[i];
            }
        } catch (Exception ex) {}
    }

    /**
     * chunkId picks which field the decoded image goes to. For any id other than 11, 14 or 15 no
     * field changes. A decode failure is swallowed, so the target field keeps its earlier value,
     * which is null before the first successful load.
     */
    public final void loadImage(final byte[] chunk, final int chunkId) {
        try {
            if (chunkId == 11) {
                this.iconSheet = Image.createImage(chunk, 0, chunk.length);
            }
            else if (chunkId == 8) {
                Image.createImage(chunk, 0, chunk.length);
            }
            else if (chunkId == 9) {
                Image.createImage(chunk, 0, chunk.length);
            }
            else if (chunkId == 14) {
                this.markerSheet = Image.createImage(chunk, 0, chunk.length);
            }
            else if (chunkId == 15) {
                this.overlayImage = Image.createImage(chunk, 0, chunk.length);
            }
        } catch (Exception ex) {}
    }
    
    /**
     * Holds the shared GameState. The other fields start in their idle state: no wind or strokes,
     * club slot 1, panel open and a penalty allowed.
     */
    HoleRenderer(final GameState game) {
        this.resultPage = 0;
        this.inHoleSetup = false;
        this.windDirection = 0;
        this.windSpeed = 0;
        this.strokes = 0;
        this.par = 0;
        // Club slots are 1-based (clubName and the clubDistances index both subtract or switch
        // from 1), so the starting slot is 1, not 0.
        this.clubIndex = 1;
        this.iconDropFlags = new boolean[3];
        // True at start so the first penalty ball state on the first shot adds its stroke.
        this.penaltyPending = true;
        this.panelOpen = true;
        this.slideOffset = 0;
        this.slideTarget = 0;
        // -1 is not one of the terrain ids that drawAimLine tests for its red colour.
        this.surfaceType = -1;
        this.flickerFrame = 0;
        this.tilePattern = new byte[600];
        this.iconSheet = null;
        this.markerSheet = null;
        this.overlayImage = null;
        this.useAltPalette = false;
        // -99 means the leaderboard (screen 210, page 0) has not been scrolled yet, so GameState
        // opens its window near the player's own rank.
        this.leaderboardTop = -99;
        this.promptState = 0;
        this.frameTick = 0;
        this.blinkCounter = 0;
        this.swayTimer = 0;
        this.game = game;
    }
    
    static {
        // Start value for the icon drop animation. drawDroppingIcon lowers it by 7 per frame down
        // to 0, and startIconDrop resets it to 50.
        HoleRenderer.iconDrop = 33;
        // Eighteen lengths indexed by currentHole - 1, so currentHole must be 1..18 wherever these
        // are read.
        holeLengths = new short[] { 800, 1000, 850, 520, 1278, 800, 600, 1030, 800, 1120, 970, 980, 730, 530, 1250, 800, 510, 1030 };
        // Each row lists text indices shown one per line by drawTipPage. The row is chosen by
        // game.tipIndex, so that index must stay below the number of rows (6).
        labelIndexTable = new short[][] { { 155, 156, 157, 158, 159, 160, 161, 162, 163, 164 }, { 165, 166, 167, 168, 169, 170, 171, 172, 173 }, { 165, 174, 175, 176, 177, 178, 179, 171, 172, 173 }, { 165, 174, 175, 176, 177, 178, 179, 171, 172, 173, 180 }, { 155, 156, 157, 158, 159, 160, 161 }, { 155, 181, 182, 183, 184, 185, 186, 187 } };
    }
    
    /**
     * Builds the minimap raster for game.currentHole from the decoded map and tilePattern, so
     * setTerrainData must have run first. Any exception ends the build silently: fields assigned
     * before the failure keep their new values and pixels may be only partly filled.
     */
    public final void buildPixels() {
        // Offset into palette: 0 for the first bank, 8 for the second.
        int bank = this.useAltPalette ? 8 : 0;
        try {
            // The map entry is (currentHole - 1) * 2 + 1, so hole 1 reads entry 1 and hole 2 reads
            // entry 3.
            final byte[] data = this.game.decodeMap((this.game.currentHole - 1) * 2 + 1);
            // header: mapHeight and mapWidth as big-endian 16-bit values, then one byte per cell
            int pos = 0;
            this.mapHeight = (data[pos++] & 0xFF) * 256 + (data[pos++] & 0xFF);
            this.mapWidth = (data[pos++] & 0xFF) * 256 + (data[pos++] & 0xFF);
            // Each byte after the header covers an 8x8 area, so a mapHeight of 480 gives 60 cell
            // rows. Any remainder below 8 is dropped.
            this.cellRows = this.mapHeight / 8;
            this.cellCols = this.mapWidth / 8;
            // Each cell becomes a 2x2 block of pixels, so the buffer holds cellRows*2 rows of
            // cellCols*2 ints. Cell (i, j) fills pixel rows i*2..i*2+1 and columns j*2..j*2+1.
            this.pixels = new int[this.cellCols * this.cellRows * 4];
            for (int i = 0; i < this.cellRows; ++i) {
                for (int j = 0; j < this.cellCols; ++j) {
                    // The cell byte selects a 2x2 tile from tilePattern, read as a grid 12 wide
                    // with 6 tiles per row. For example, byte 8 gives column 8 % 6 * 2 = 4 and row
                    // 8 / 6 * 2 = 2, so the block starts at tilePattern[2*12+4].
                    final int cell = data[pos++] & 0xFF;
                    final int tileCol = cell % 6 * 2;
                    final int tileRow = cell / 6 * 2;
                    // 255 marks a cell outside the course and is filled with palette entry 7 (or
                    // 15 in the alternate bank). Any other byte must be below 150 so the tile rows
                    // stay inside the 600-byte tilePattern.
                    if (cell == 255) {
                        // With cellCols 30 the pixel row stride is 60, so cell (1, 2) writes
                        // indices 124 and 125 on pixel row 2 and 184 and 185 on pixel row 3.
                        this.pixels[i * 2 * this.cellCols * 2 + j * 2] = HoleRenderer.palette[bank + 7];
                        this.pixels[i * 2 * this.cellCols * 2 + j * 2 + 1] = HoleRenderer.palette[bank + 7];
                        this.pixels[(i * 2 + 1) * this.cellCols * 2 + j * 2] = HoleRenderer.palette[bank + 7];
                        this.pixels[(i * 2 + 1) * this.cellCols * 2 + j * 2 + 1] = HoleRenderer.palette[bank + 7];
                    }
                    else {
                        // The tilePattern values are palette indices and must stay in 0..7, or the
                        // lookup goes past the chosen bank.
                        this.pixels[i * 2 * this.cellCols * 2 + j * 2] = HoleRenderer.palette[bank + this.tilePattern[tileRow * 12 + tileCol]];
                        this.pixels[i * 2 * this.cellCols * 2 + j * 2 + 1] = HoleRenderer.palette[bank + this.tilePattern[tileRow * 12 + (tileCol + 1)]];
                        this.pixels[(i * 2 + 1) * this.cellCols * 2 + j * 2] = HoleRenderer.palette[bank + this.tilePattern[(tileRow + 1) * 12 + tileCol]];
                        this.pixels[(i * 2 + 1) * this.cellCols * 2 + j * 2 + 1] = HoleRenderer.palette[bank + this.tilePattern[(tileRow + 1) * 12 + (tileCol + 1)]];
                    }
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Runs once per frame before paintOverlay. It updates the panel slide state and the cached HUD
     * values, and in phase 202 draws the aim line.
     */
    public final void paint(final Graphics graphics) {
        // Phases 206 and 209 hide the panel at once rather than sliding it out.
        if (this.game.nextScreen == 206 || this.game.nextScreen == 209) {
            this.panelOpen = false;
            this.slideOffset = 0;
        }
        // In phase 208 with the ball in state 9, the hole message box is drawn here, before the
        // overlay.
        if (this.game.nextScreen == 208 && this.game.ball.state == 9) {
            this.drawHoleMessage(graphics);
        }
        if (this.game.nextScreen == 202) {
            final int aimScreenX = this.game.course.toScreenX(this.game.course.aimX);
            final int aimScreenY = this.game.course.toScreenY(this.game.course.aimY);
            // The panel stays open only when the aim point is left of the minimap or above or
            // below its pixel height. An aim point at or right of originX within that height
            // slides the panel away. originX and originY come from the last drawMiniMap call.
            this.panelOpen = (aimScreenX < this.originX || aimScreenY < this.originY || aimScreenY > this.originY + this.cellRows * 2);
        }
        this.windDirection = this.game.scenery.windDirection;
        this.windSpeed = this.game.scenery.windSpeed;
        this.strokes = this.game.shotMeter.strokes;
        this.par = this.game.course.par;
        this.clubIndex = this.game.shotMeter.club;
        // clubDistances is read as rows of 15 club slots, one row for each club group value 0..5,
        // with groups in reverse order. Slots are 1-based, so a group of 5 and slot 1 reads entry
        // 0.
        this.clubDistance = ShotMeter.clubDistances[(5 - this.game.activeAttributes[0]) * 15 + this.clubIndex - 1];
        // The panel moves 6 pixels per frame and is clamped at the end. With a target of 65 it
        // shows 6, 12, ..., 60 and then 65.
        if (this.panelOpen && this.slideOffset < this.slideTarget) {
            this.slideOffset += 6;
            if (this.slideOffset > this.slideTarget) {
                this.slideOffset = this.slideTarget;
            }
        }
        else if (!this.panelOpen && this.slideOffset > 0) {
            this.slideOffset -= 6;
            if (this.slideOffset < 0) {
                this.slideOffset = 0;
            }
        }
        if (this.game.nextScreen == 202) {
            this.drawAimLine(graphics);
        }
    }
    
    /**
     * Resets per-shot state: the panel is reopened, the penalty guard is set again and the message
     * sequence restarts at 0. With rebuildMap the hole raster is rebuilt and the panel is shown at
     * full width at once.
     */
    public final void open(final boolean rebuildMap) {
        this.panelOpen = true;
        this.penaltyPending = true;
        this.promptState = 0;
        if (rebuildMap) {
            this.buildPixels();
            // The panel is as wide as the map image (cellCols*2) plus a 5-pixel margin. It starts
            // fully shown, so slideOffset is set equal to the target.
            this.slideTarget = this.cellCols * 2 + 5;
            this.slideOffset = this.slideTarget;
        }
    }
    
    /**
     * Draws a square frame of side size at (x, y). The edges are double lines inset by 8 pixels,
     * and the corners are 8x8 tiles taken from game.shotMeter.barImage at (108, 2), mirrored or
     * rotated by the transform argument (2, 1, 3) for the other three corners.
     */
    private void drawPanelFrame(final Graphics graphics, final int x, final int y, final int size) {
        graphics.setColor(4218065);
        graphics.fillRect(x + 3, y + 3, size - 6, size - 6);
        // The full 240x320 clip is restored before the edge lines. Each corner below sets its own
        // 8x8 clip, and the last reset leaves full-screen clipping for later drawing.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.drawLine(x + 8, y, x + 8 + size - 16, y);
        graphics.drawLine(x + 8, y + 3, x + 8 + size - 16, y + 3);
        graphics.drawLine(x + 8, y + size - 4, x + 8 + size - 16, y + size - 4);
        graphics.drawLine(x + 8, y + size - 1, x + 8 + size - 16, y + size - 1);
        graphics.drawLine(x, y + 8, x, y + 8 + size - 16);
        graphics.drawLine(x + 3, y + 8, x + 3, y + 8 + size - 16);
        graphics.drawLine(x + size - 4, y + 8, x + size - 4, y + 8 + size - 16);
        graphics.drawLine(x + size - 1, y + 8, x + size - 1, y + 8 + size - 16);
        graphics.setColor(2176913);
        graphics.fillRect(x + 8, y + 1, size - 16, 2);
        graphics.fillRect(x + 8, y + 1 + size - 4, size - 16, 2);
        graphics.fillRect(x + 1, y + 8, 2, size - 16);
        graphics.fillRect(x + 1 + size - 4, y + 8, 2, size - 16);
        graphics.setClip(x, y, 8, 8);
        // Moving the image by (-108, -2) places the barImage region at (108, 2) on (x, y), and the
        // 8x8 clip keeps only that tile. The other corners use drawRegion with Sprite transforms 2
        // (mirror), 1 (mirror and rotate 180) and 3 (rotate 180).
        graphics.drawImage(this.game.shotMeter.barImage, x - 108, y - 2, 0);
        graphics.setClip(x + size - 8, y, 8, 8);
        graphics.drawRegion(this.game.shotMeter.barImage, 108, 2, 8, 8, 2, x + size - 8, y, 20);
        graphics.setClip(x, y + size - 8, 8, 8);
        graphics.drawRegion(this.game.shotMeter.barImage, 108, 2, 8, 8, 1, x, y + size - 8, 20);
        graphics.setClip(x + size - 8, y + size - 8, 8, 8);
        graphics.drawRegion(this.game.shotMeter.barImage, 108, 2, 8, 8, 3, x + size - 8, y + size - 8, 20);
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * page is a row of labelIndexTable. The box is drawn first, then each label one per line, 15
     * pixels apart from y 105, shifted by the tipTimer scroll.
     */
    private void drawTipPage(final Graphics graphics, final int page) {
        final int length = HoleRenderer.labelIndexTable[page].length;
        this.drawBackdrop(graphics);
        for (int i = 0; i < length; ++i) {
            int lineY;
            // Once game.tipTimer passes 20, the list scrolls up by half of it so later entries come
            // into view. With tipTimer = 40 every line moves up 10 pixels.
            if (this.game.tipTimer > 20) {
                lineY = 105 + i * 15 - this.game.tipTimer / 2 + 10;
            }
            else {
                lineY = 105 + i * 15;
            }
            // Only lines between y 94 and 172 are drawn. clipTop and clipHeight clip a line that
            // is cut by the top or bottom edge to its visible height, and -1 means the line is
            // fully visible.
            if (lineY > 94) {
                if (lineY < 172) {
                    // A line is treated as 6 pixels tall. lineY 96 gives clipTop 100 and
                    // clipHeight 2, and lineY 170 gives clipTop 170 and clipHeight 2. Lines whose
                    // top is at or above 94, or at or below 172, are skipped.
                    int clipHeight = 0;
                    int clipTop;
                    if (lineY < 100) {
                        clipTop = 100;
                        clipHeight = lineY + 6 - 100;
                    }
                    else if (lineY + 6 > 172) {
                        clipTop = lineY;
                        clipHeight = 172 - lineY;
                    }
                    else {
                        clipTop = lineY;
                        clipHeight = -1;
                    }
                    this.game.menu.drawText(this.game.labels[HoleRenderer.labelIndexTable[page][i]], 21, lineY, clipTop, clipHeight, 2, graphics, 0);
                }
            }
        }
    }
    
    /**
     * Draws the score column at x 5 on y 100 to 160. Both mode summaries count only holes before
     * currentHole and read scores as rows of 18 entries per player.
     */
    private void drawScoreInfo(final Graphics graphics) {
        if (this.game.playMode == 6) {
            // Mode 6 counts entries of 1 as +1 and -1 as -1 for the first player in order. Two net
            // holes up gives "MATCH + 2" and two down gives "MATCH -2". The negative sign comes
            // from the number itself.
            int holesUp = 0;
            for (int i = 0; i < this.game.currentHole - 1; ++i) {
                final byte holeResult = this.game.scores[this.game.order[0] * 18 + i];
                if (holeResult == 1) {
                    ++holesUp;
                }
                else if (holeResult == -1) {
                    --holesUp;
                }
            }
            if (holesUp != 0) {
                this.game.menu.drawTextAt("MATCH" + ((holesUp > 0) ? " + " : " ") + holesUp, 5, 100, 0, graphics, 0);
            }
            else {
                this.game.menu.drawTextAt("MATCH -", 5, 100, 0, graphics, 0);
            }
        }
        else if (this.game.playMode == 5) {
            // Mode 5 sums the per-hole differences between the scores of order[0] and order[1]. A
            // total of 3 shows label 77 followed by " + 3".
            int strokeDiff = 0;
            for (int j = 0; j < this.game.currentHole - 1; ++j) {
                strokeDiff += this.game.scores[this.game.order[0] * 18 + j] - this.game.scores[this.game.order[1] * 18 + j];
            }
            if (strokeDiff != 0) {
                this.game.menu.drawTextAt(this.game.labels[77] + ((strokeDiff > 0) ? " + " : " ") + strokeDiff, 5, 100, 0, graphics, 0);
            }
            else {
                this.game.menu.drawTextAt(this.game.labels[77] + " -", 5, 100, 0, graphics, 0);
            }
        }
        this.game.menu.drawTextAt(this.game.nameText, 5, 115, 0, graphics, 0);
        this.game.menu.drawTextAt(this.game.labels[141] + " " + this.game.currentHole, 5, 130, 0, graphics, 0);
        this.game.menu.drawTextAt(this.game.labels[142] + " " + this.par, 5, 145, 0, graphics, 0);
        // strokes + 1 is the stroke about to be played, so 0 strokes shows 1.
        this.game.menu.drawTextAt(this.game.labels[143] + " " + (this.strokes + 1), 5, 160, 0, graphics, 0);
    }
    
    /**
     * Draws everything after paint for the current phase (game.nextScreen): footers, tip pages,
     * message boxes, the HUD panels, the minimap and the out-of-range box. Early returns decide
     * which layers appear, so the order of the checks matters.
     */
    public final void paintOverlay(final Graphics graphics) {
        // Nothing is drawn on the 112 screen or while a screen wipe runs (game.wipeOpening),
        // except in phase 209.
        if ((this.game.nextState == 112 || this.game.wipeOpening) && this.game.nextScreen != 209) {
            return;
        }
        // Nothing is drawn while the ball is in state 9 or 7.
        if (this.game.ball.state == 9) {
            return;
        }
        if (this.game.ball.state == 7) {
            return;
        }
        // For the player's own turn in phases 201 and 208, the footer labels depend on the shot
        // meter state: 0 and 2 each have a footer, and 208 uses label 131 as its right label.
        if ((this.game.nextScreen == 201 || this.game.nextScreen == 208) && !ShotController.computerTurn) {
            if (this.game.nextScreen != 208) {
                if (this.game.shotMeter.state == 2) {
                    this.game.menu.drawFooter(this.game.labels[128], "", graphics);
                }
                else if (this.game.shotMeter.state == 0) {
                    this.game.menu.drawFooter(this.game.labels[125], this.game.labels[127], graphics);
                }
            }
            else if (this.game.shotMeter.state == 2) {
                this.game.menu.drawFooter(this.game.labels[128], this.game.labels[131], graphics);
            }
            else if (this.game.shotMeter.state == 0) {
                this.game.menu.drawFooter(this.game.labels[125], this.game.labels[131], graphics);
            }
        }
        // While the meter is in states 2 to 6 only the footer above is drawn, so the tip check
        // below can reach phases 201 and 208 only with a meter state above 6.
        if (this.game.shotMeter.state >= 2 && this.game.shotMeter.state <= 6) {
            return;
        }
        if ((((this.game.nextScreen == 201 || this.game.nextScreen == 208) && this.game.shotMeter.state >= 2) || (this.game.nextScreen == 202 && Field.overPower)) && this.game.tipIndex > -1) {
            this.drawTipPage(graphics, this.game.tipIndex);
            return;
        }
        // The aim point in screen pixels is computed once here and used by the panel hiding tests
        // in phase 202.
        final int aimScreenX = this.game.course.toScreenX(this.game.course.aimX);
        final int aimScreenY = this.game.course.toScreenY(this.game.course.aimY);
        // Phase 209 draws the scenery frame, course navigation and the stroke result box, then
        // goes on to the shared message logic.
        if (this.game.nextScreen == 209) {
            this.game.scenery.renderFrame(graphics);
            this.game.course.handleNavigation(0, graphics);
            this.drawStrokeStatus(graphics);
        }
        // promptState steps from 0 to 1 to 2 through the result messages. It goes back to 0
        // whenever the turn-intro message is off (game.turnIntro false), except in phase 206.
        // Phase 204 always resets it.
        if (!this.game.turnIntro && this.game.nextScreen != 204 && this.game.nextScreen != 206) {
            this.promptState = 0;
        }
        if (this.game.nextScreen == 204) {
            this.promptState = 0;
        }
        graphics.setClip(0, 0, 240, 320);
        // The message box shows in phase 204 for the first 20 ticks of game.waitTimer, in phase
        // 206 at promptState 0, or at promptState 1 once waitTimer reaches 10.
        if ((this.game.nextScreen == 204 && this.game.waitTimer <= 20) || (this.game.nextScreen == 206 && this.promptState == 0) || (this.promptState == 1 && this.game.waitTimer >= 10)) {
            this.drawBackdrop(graphics);
            if (this.promptState == 0) {
                if (this.game.ball.state == 8) {
                    this.game.menu.drawTextAt(this.game.labels[197], 21, 136, 0, graphics, 0);
                    // penaltyPending makes sure the extra stroke for ball state 8 or 12 is added
                    // once, even though this runs every frame. open() sets it again for the next
                    // shot.
                    if (this.penaltyPending) {
                        ++this.game.shotMeter.strokes;
                        this.penaltyPending = false;
                    }
                }
                else if (this.game.ball.state == 12) {
                    this.game.menu.drawTextAt(this.game.labels[196], 21, 136, 0, graphics, 0);
                    if (this.penaltyPending) {
                        ++this.game.shotMeter.strokes;
                        this.penaltyPending = false;
                    }
                }
                else {
                    this.penaltyPending = false;
                    String lieName;
                    // Terrain 5 uses label 198 here rather than terrainName's own text for 5.
                    if (this.game.course.terrainAt(this.game.ball.posX, this.game.ball.posY) == 5) {
                        lieName = this.game.labels[198];
                    }
                    else {
                        lieName = this.terrainName(this.game.course.terrainAt(this.game.ball.posX, this.game.ball.posY));
                    }
                    this.game.menu.drawTextAt(lieName, 21, 145, 0, graphics, 0);
                    // The shot length is the distance from the ball's last position to its current
                    // one, halved, the same halving used for the aim distance.
                    this.game.menu.drawTextAt(Geometry.distance(this.game.ball.posX, this.game.ball.posY, this.game.ball.lastPos[0], this.game.ball.lastPos[1]) / 2 + " " + this.game.labels[199], 21, 125, 0, graphics, 0);
                }
            }
            else if (this.promptState == 1) {
                this.game.menu.drawTextAt(HoleRenderer.hintText, 21, 136, 0, graphics, 0);
            }
        }
        // The HUD panels and turn messages below belong only to phases 201, 208 and 202.
        if (this.game.nextScreen != 201 && this.game.nextScreen != 208 && this.game.nextScreen != 202) {
            graphics.setClip(0, 0, 240, 320);
            return;
        }
        // The lie name and lie percentage on the bottom row appear only in phase 201.
        if (this.game.nextScreen != 208 && this.game.nextScreen != 202) {
            this.game.menu.drawTextAt(this.terrainName(this.game.course.terrainType), 70, 309, 0, graphics, 0);
            this.game.menu.drawTextAt("" + this.game.course.liePercent + "%", 140, 309, 0, graphics, 0);
        }
        if (this.game.nextScreen == 202) {
            // panels are hidden while the aim cursor is over them
            if (aimScreenX < 0 || aimScreenX > 63 || aimScreenY < 85 || aimScreenY > 173) {
                this.drawScoreInfo(graphics);
            }
            if (aimScreenX < 160 || aimScreenX > 240 || aimScreenY < 0 || aimScreenY > 80) {
                this.drawWindGauge(graphics);
            }
            if (aimScreenX < 0 || aimScreenX > 50 || aimScreenY < 0 || aimScreenY > 80) {
                this.drawClubPanel(graphics);
            }
            if (aimScreenX < 48 || aimScreenX > 160 || aimScreenY < 0 || aimScreenY > 20) {
                this.game.menu.drawTextAt(this.game.labels[139] + this.game.course.cupDistance + this.game.labels[140], 120, 5, 0, graphics, 2);
            }
        }
        // On the computer's turn, the rest is drawn only while shotController.state is 1.
        if (ShotController.computerTurn && this.game.shotController.state != 1) {
            return;
        }
        // Outside phase 202 the four panels are drawn with no check against the aim position.
        if (this.game.nextScreen != 202) {
            this.drawScoreInfo(graphics);
            this.drawWindGauge(graphics);
            this.drawClubPanel(graphics);
            this.game.menu.drawTextAt(this.game.labels[139] + this.game.course.cupDistance + this.game.labels[140], 120, 5, 0, graphics, 2);
        }
        // Turn intro sequence. With one player the name message at promptState 0 is skipped.
        // Otherwise it shows until turnIntroTimer passes 30, then moves to step 1 and restarts the
        // timer.
        if ((this.game.nextScreen == 201 || this.game.nextScreen == 208) && this.game.turnIntro) {
            this.drawBackdrop(graphics);
            if (this.game.playerCount == 1 && this.promptState == 0) {
                this.promptState = 1;
            }
            // scoreToPar is the score against par after this stroke. Ball state 9 (holed) has
            // already counted the stroke, so 1 is not added again.
            int scoreToPar = this.strokes - this.par + 1;
            if (this.game.ball.state == 9) {
                scoreToPar = this.strokes - this.par;
            }
            if (this.promptState == 0) {
                if (this.game.turnIntroTimer > 30) {
                    this.promptState = 1;
                    this.game.turnIntroTimer = 0;
                }
                this.game.menu.drawTextAt(this.game.labels[139] + this.game.nameText.trim() + this.game.labels[191], 21, 136, 0, graphics, 0);
            }
            else if (this.promptState == 1) {
                // The putt prompt (drawPuttPrompt) appears only at or below par, in phase 208, and
                // after the ball has stopped.
                if (this.game.nextScreen == 208 && scoreToPar <= 0 && this.game.turnIntroTimer > 30 && !ShotController.computerTurn) {
                    this.promptState = 2;
                    this.game.turnIntroTimer = 0;
                    return;
                }
                // Before the ball is holed the count shown is the next stroke (strokes + 1), with
                // label 190 alone on the first stroke. After holing it is strokes itself.
                if (this.game.ball.state != 9) {
                    if (this.strokes == 0) {
                        this.game.menu.drawTextAt(this.game.labels[190], 21, 122, 0, graphics, 0);
                    }
                    else {
                        this.game.menu.drawTextAt(this.game.labels[189] + " " + (this.strokes + 1), 21, 122, 0, graphics, 0);
                    }
                }
                else {
                    this.game.menu.drawTextAt(this.game.labels[189] + " " + this.strokes, 21, 122, 0, graphics, 0);
                }
                if (this.game.turnIntroTimer > 3) {
                    // Distance from ball to goal, halved and raised to at least 1 so the message
                    // never shows 0.
                    int distance = Geometry.distance(this.game.course.ballX, this.game.course.ballY, this.game.course.goalX, this.game.course.goalY) / 2;
                    if (distance <= 0) {
                        distance = 1;
                    }
                    if (this.game.nextScreen == 208) {
                        // Phase 208 shows three times the halved distance with label 214. Other
                        // phases use labels 139 and 188 around the plain value.
                        this.game.menu.drawTextAt(distance * 3 + " " + this.game.labels[214], 21, 136, 0, graphics, 0);
                    }
                    else {
                        this.game.menu.drawTextAt(this.game.labels[139] + distance + this.game.labels[188], 21, 136, 0, graphics, 0);
                    }
                    String lieName;
                    if (this.game.course.terrainAt(this.game.ball.posX, this.game.ball.posY) == 5) {
                        lieName = this.game.labels[198];
                    }
                    else {
                        lieName = this.terrainName(this.game.course.terrainType);
                    }
                    // The lie line waits until turnIntroTimer passes 10, after the distance line,
                    // which appears once the timer passes 3.
                    if (this.game.turnIntroTimer > 10) {
                        this.game.menu.drawTextAt(lieName, 21, 151, 0, graphics, 0);
                    }
                }
            }
            else {
                this.drawPuttPrompt(scoreToPar, graphics);
            }
        }
        // The tip page is drawn over the turn messages. The minimap is drawn only when there is
        // neither a turn intro nor a tip, and the out-of-range box is drawn last so it sits on
        // top.
        if (this.game.tipIndex > -1) {
            this.drawTipPage(graphics, this.game.tipIndex);
        }
        if (!this.game.turnIntro && this.game.tipIndex <= -1) {
            this.drawMiniMap(graphics);
        }
        if (Field.overPower) {
            this.drawOutOfRangeBox(graphics);
        }
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Draws the phase 202 aim view: a line and curved guide from ball to aim, the distance and
     * club percentage, and either an out-of-range marker or a bobbing marker with corner brackets
     * coloured by the terrain under the aim.
     */
    private void drawAimLine(final Graphics graphics) {
        ++this.frameTick;
        if (this.frameTick > 8) {
            this.frameTick = 0;
        }
        final int aimScreenX = this.game.course.toScreenX(this.game.course.aimX);
        final int aimScreenY = this.game.course.toScreenY(this.game.course.aimY);
        final int ballScreenX = this.game.course.toScreenX(this.game.course.ballX);
        final int ballScreenY = this.game.course.toScreenY(this.game.course.ballY);
        graphics.setClip(0, 0, 240, 320);
        if (Field.overPower) {
            graphics.setColor(255, 0, 0);
        }
        else {
            graphics.setColor(255, 255, 255);
        }
        graphics.drawLine(ballScreenX, ballScreenY, aimScreenX, aimScreenY);
        // When the two points share a row or column the arcs below have zero height or width, so
        // the straight line is drawn again in the guide colour instead.
        if (aimScreenY == ballScreenY || aimScreenX == ballScreenX) {
            graphics.setColor(250, 150, 150);
            graphics.drawLine(ballScreenX, ballScreenY, aimScreenX, aimScreenY);
        }
        graphics.setColor(250, 150, 150);
        // Each case draws a quarter ellipse whose bounding box places one end on the ball and the
        // other on the aim. Ball (100, 200) and aim (140, 150) give box (100, 150, 80, 100),
        // centre (140, 200), so the 90 to 180 degree arc runs from the aim at the top to the ball
        // at the left.
        if (aimScreenY < ballScreenY) {
            if (aimScreenX > ballScreenX) {
                graphics.drawArc(ballScreenX, aimScreenY, Math.abs(aimScreenX - ballScreenX) * 2, Math.abs(aimScreenY - ballScreenY) * 2, 90, 90);
            }
            if (aimScreenX < ballScreenX) {
                graphics.drawArc(aimScreenX - (ballScreenX - aimScreenX), aimScreenY, Math.abs(aimScreenX - ballScreenX) * 2, Math.abs(aimScreenY - ballScreenY) * 2, 0, 90);
            }
        }
        if (aimScreenY > ballScreenY) {
            if (aimScreenX > ballScreenX) {
                graphics.drawArc(ballScreenX - (aimScreenX - ballScreenX), ballScreenY, Math.abs(aimScreenX - ballScreenX) * 2, Math.abs(aimScreenY - ballScreenY) * 2, 0, 90);
            }
            if (aimScreenX < ballScreenX) {
                graphics.drawArc(aimScreenX, ballScreenY, Math.abs(aimScreenX - ballScreenX) * 2, Math.abs(aimScreenY - ballScreenY) * 2, 90, 90);
            }
        }
        // course.distance is halved for display, with "Y" appended.
        String s = "" + this.game.course.distance / 2;
        this.game.menu.drawTextAt(s + "Y", aimScreenX + 7, aimScreenY - 6, 0, graphics, 0);
        if (this.game.course.distance / 2 <= ShotMeter.clubDistances[(5 - this.game.activeAttributes[0]) * 15 + this.game.shotMeter.club - 1]) {
            // distance is in half units, so distance*50/max is the percentage of the club's
            // maximum: 100 out of a maximum of 100 gives 50%.
            s = "" + this.game.course.distance * 50 / ShotMeter.clubDistances[(5 - this.game.activeAttributes[0]) * 15 + this.game.shotMeter.club - 1] + "%";
            this.game.menu.drawTextAt(s, aimScreenX + 7, aimScreenY - 6 + 10, 0, graphics, 0);
        }
        if (Field.overPower) {
            // Out of range: a 15x15 marker cut from markerSheet 15 pixels in from its left edge,
            // centred on the aim point.
            final int iconHalf = 7;
            graphics.setClip(aimScreenX - iconHalf, aimScreenY - iconHalf, iconHalf * 2 + 1, iconHalf * 2 + 1);
            graphics.drawImage(this.markerSheet, aimScreenX - iconHalf - 15, aimScreenY - iconHalf, 0);
        }
        else {
            final int dotHalfWidth = 2;
            final int dotHalfHeight = 1;
            final int dotWidth = 5;
            final int dotHeight = 3;
            // A 5x3 dot from markerSheet row 12 is drawn on the aim point. A 15x12 marker from the
            // top of the sheet sits above it, raised by frameTick / 3 pixels.
            graphics.setClip(aimScreenX - dotHalfWidth, aimScreenY - dotHalfHeight, dotWidth, dotHeight);
            graphics.drawImage(this.markerSheet, aimScreenX - dotHalfWidth, aimScreenY - dotHalfHeight - 12, 0);
            graphics.setClip(aimScreenX - 7, aimScreenY - 6 - 8 - this.frameTick / 3, 15, 12);
            graphics.drawImage(this.markerSheet, aimScreenX - 7, aimScreenY - 6 - 8 - this.frameTick / 3, 0);
            // Field.overPower is already false in this branch. The reset is kept as it was.
            Field.overPower = false;
            graphics.setClip(0, 0, 240, 320);
            ++this.flickerFrame;
            if (this.flickerFrame > 7) {
                this.flickerFrame = 0;
            }
            int bracketBase = 0;
            if (this.game.shotMeter.clubKind == 3) {
                bracketBase = 30;
            }
            else if (this.game.shotMeter.clubKind == 1) {
                bracketBase = 20;
            }
            else if (this.game.shotMeter.clubKind == 2) {
                bracketBase = 14;
            }
            // flickerFrame cycles 0..7, giving four steps of two frames each. Steps 0..2 pulse the
            // bracket size by 0, 2 and 4 pixels, and step 3 draws the size bracketBase+2.
            // shotMeter.clubKind sets the base: 3 gives 30, 1 gives 20 and 2 gives 14.
            final int cornerOffset;
            if (this.flickerFrame / 2 == 3) {
                cornerOffset = bracketBase + 2;
            }
            else {
                cornerOffset = this.flickerFrame / 2 * 2 + bracketBase;
            }
            final int armEnd = cornerOffset / 2;
            this.surfaceType = this.game.course.terrainAt(this.game.course.aimX, this.game.course.aimY);
            // Terrain ids 0, 4, 7 and 9 colour the brackets red. Every other id gives yellow.
            if (this.surfaceType == 0 || this.surfaceType == 4 || this.surfaceType == 7 || this.surfaceType == 9) {
                graphics.setColor(255, 0, 0);
            }
            else {
                graphics.setColor(255, 255, 0);
            }
            // corner brackets around the target
            graphics.drawLine(aimScreenX - cornerOffset, aimScreenY - cornerOffset, aimScreenX - armEnd, aimScreenY - cornerOffset);
            graphics.drawLine(aimScreenX + armEnd, aimScreenY - cornerOffset, aimScreenX + cornerOffset, aimScreenY - cornerOffset);
            graphics.drawLine(aimScreenX - cornerOffset, aimScreenY - cornerOffset, aimScreenX - cornerOffset, aimScreenY - armEnd);
            graphics.drawLine(aimScreenX - cornerOffset, aimScreenY + armEnd, aimScreenX - cornerOffset, aimScreenY + cornerOffset);
            graphics.drawLine(aimScreenX + cornerOffset, aimScreenY + cornerOffset, aimScreenX + cornerOffset, aimScreenY + armEnd);
            graphics.drawLine(aimScreenX + cornerOffset, aimScreenY - armEnd, aimScreenX + cornerOffset, aimScreenY - cornerOffset);
            graphics.drawLine(aimScreenX + cornerOffset, aimScreenY + cornerOffset, aimScreenX + armEnd, aimScreenY + cornerOffset);
            graphics.drawLine(aimScreenX - armEnd, aimScreenY + cornerOffset, aimScreenX - cornerOffset, aimScreenY + cornerOffset);
        }
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * The footer labels appear only in phase 201.
     */
    private void drawOutOfRangeBox(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        this.drawBackdrop(graphics);
        this.game.menu.drawTextAt(this.game.labels[192], 21, 136, 0, graphics, 0);
        if (this.game.nextScreen == 201) {
            this.game.menu.drawFooter(this.game.labels[125], this.game.labels[127], graphics);
        }
    }
    
    private void drawHoleMessage(final Graphics graphics) {
        this.drawBackdrop(graphics);
        this.game.menu.drawTextAt(this.game.labels[230], 21, 136, 0, graphics, 0);
    }
    
    /**
     * Reads strokes from the shot meter again rather than using paint's cached copy, so the result
     * matches the final count. One stroke is checked before score to par, so it takes priority
     * over any under-par text.
     */
    private void drawStrokeStatus(final Graphics graphics) {
        this.drawBackdrop(graphics);
        final short[] lineLabels = { -1, -1, -1 };
        this.strokes = this.game.shotMeter.strokes;
        // Par 4 with 3 strokes gives -1 and labels 215 and 216. Par 4 with 8 strokes gives 4,
        // shown as the number with label 229 above label 201.
        final int scoreToPar = this.strokes - this.par;
        if (this.strokes == 1) {
            lineLabels[0] = 221;
            lineLabels[1] = 222;
        }
        else if (scoreToPar == -1) {
            lineLabels[0] = 215;
            lineLabels[1] = 216;
        }
        else if (scoreToPar == -2) {
            lineLabels[0] = 217;
            lineLabels[1] = 218;
        }
        else if (scoreToPar == -3) {
            lineLabels[0] = 219;
            lineLabels[1] = 220;
        }
        else if (scoreToPar == 0) {
            lineLabels[0] = 223;
        }
        else if (scoreToPar == 1) {
            lineLabels[0] = 224;
            lineLabels[1] = 225;
            lineLabels[2] = 226;
        }
        else if (scoreToPar == 2) {
            lineLabels[0] = 227;
        }
        else if (scoreToPar == 3) {
            lineLabels[0] = 228;
        }
        else if (scoreToPar > 3) {
            this.game.menu.drawTextAt(scoreToPar + " " + this.game.labels[229], 21, 125, 0, graphics, 0);
            this.game.menu.drawTextAt(this.game.labels[201], 21, 145, 0, graphics, 0);
            return;
        }
        // The number of filled label slots picks the layout: one line at y 136, two at 125 and
        // 145, or three at 122, 136 and 151.
        if (lineLabels[1] == -1) {
            this.game.menu.drawTextAt(this.game.labels[lineLabels[0]], 21, 136, 0, graphics, 0);
        }
        else if (lineLabels[2] == -1) {
            this.game.menu.drawTextAt(this.game.labels[lineLabels[0]], 21, 125, 0, graphics, 0);
            this.game.menu.drawTextAt(this.game.labels[lineLabels[1]], 21, 145, 0, graphics, 0);
        }
        else {
            this.game.menu.drawTextAt(this.game.labels[lineLabels[0]], 21, 122, 0, graphics, 0);
            this.game.menu.drawTextAt(this.game.labels[lineLabels[1]], 21, 136, 0, graphics, 0);
            this.game.menu.drawTextAt(this.game.labels[lineLabels[2]], 21, 151, 0, graphics, 0);
        }
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Draws the club icon for flag index flagIndex offset downward by iconDrop, so it rises into
     * place as iconDrop falls. From 50 it goes 43, 36, ..., 8, 1, 0, reaching rest after eight
     * frames.
     */
    private void drawDroppingIcon(final int flagIndex, final Graphics graphics) {
        if (!this.iconDropFlags[flagIndex]) {
            return;
        }
        if (HoleRenderer.iconDrop > 0) {
            HoleRenderer.iconDrop -= 7;
        }
        if (HoleRenderer.iconDrop < 0) {
            HoleRenderer.iconDrop = 0;
        }
        // Club kinds 1 and 2 use a 27-pixel-wide window and kind 3 a 24-pixel window. Kinds 0 and
        // 4 draw nothing here.
        switch (this.game.shotMeter.clubKind) {
            case 1:
            case 2: {
                graphics.setClip(15, 25, 27, 30);
                graphics.drawImage(this.iconSheet, -9, 25 + HoleRenderer.iconDrop, 0);
            }
            case 4: {
                return;
            }
            case 3: {
                graphics.setClip(18, 24, 24, 30);
                graphics.drawImage(this.iconSheet, 18, 24 + HoleRenderer.iconDrop, 0);
            }
            case 0: {}
            default: {}
        }
    }
    
    public final void startIconDrop(final int n) {
        // Restarts the drop animation from 50 on every call. An argument other than 0 or 1 leaves
        // the flags unchanged.
        HoleRenderer.iconDrop = 50;
        switch (n) {
            case 0: {
                this.iconDropFlags[0] = true;
                this.iconDropFlags[1] = false;
                this.iconDropFlags[2] = true;
                break;
            }
            case 1: {
                this.iconDropFlags[0] = false;
                this.iconDropFlags[1] = true;
                this.iconDropFlags[2] = true;
                break;
            }
            default: {}
        }
    }
    
    /**
     * Draws the shared message box at (3, 96), 234x89 with a one-pixel border, then the animated
     * picture at (184, 119) on its right. The clip is left on the picture area.
     */
    private void drawBackdrop(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(14939135);
        graphics.fillRect(3, 96, 234, 89);
        graphics.setColor(9541795);
        graphics.drawLine(3, 96, 237, 96);
        graphics.drawLine(3, 96, 3, 185);
        graphics.drawLine(3, 185, 237, 185);
        graphics.drawLine(237, 96, 237, 185);
        graphics.setClip(184, 119, 35, 42);
        // The overlay picture alternates between two 35-pixel frames. The left frame shows only
        // while game.gcCounter is in 10..19.
        graphics.drawImage(this.overlayImage, 184 - ((this.game.gcCounter / 10 == 1) ? 0 : 35), 119, 0);
    }
    
    /**
     * Draws the minimap while the panel is open or still sliding, in state 103 outside phases 208
     * and 209, or in states 102 and 104. The ball, aim and tee markers appear only once the panel
     * is fully open.
     */
    public final void drawMiniMap(final Graphics graphics) {
        if (this.inHoleSetup) {
            // On the hole setup screen the panel is always fully shown, with no slide.
            this.slideOffset = this.slideTarget;
        }
        if ((this.panelOpen || this.slideOffset > 0) && ((this.game.nextState == 103 && this.game.nextScreen != 209 && this.game.nextScreen != 208) || this.game.nextState == 104 || this.game.nextState == 102)) {
            // originX uses the final slide position even while sliding, so markers always line up
            // with the map at full width.
            this.originX = 235 - this.slideTarget;
            // Centres the map vertically in a 236-pixel band starting at y 60. A mapHeight of 480
            // gives 60 + (236 - 120) / 2 = 118.
            this.originY = 60 + (236 - this.mapHeight / 4) / 2;
            graphics.setClip(0, 0, 240, 320);
            if (this.inHoleSetup) {
                // The stride equals the map row length (cellCols*2). The hole setup screen centres
                // the map around (200, 141).
                graphics.drawRGB(this.pixels, 0, this.cellCols * 2, 200 - this.cellCols, 135 - this.cellRows + 6, this.cellCols * 2, this.cellRows * 2, true);
            }
            else {
                // While the panel slides, only the part left of the screen edge is drawn.
                graphics.drawRGB(this.pixels, 0, this.cellCols * 2, 235 - this.slideOffset, this.originY, Math.min(this.cellCols * 2, this.slideOffset + 5), this.cellRows * 2, true);
            }
            // In hole setup every marker is drawn and the method returns. Otherwise the aim line,
            // target, ball and start markers are drawn, clipped to the map rectangle.
            if (this.panelOpen && this.slideOffset == this.slideTarget) {
                if (this.inHoleSetup) {
                    this.originX = 200 - this.cellCols;
                    this.originY = 135 - this.cellRows + 6;
                    // Each hole has a group of 4 points in Field.teeAndCupPoints. The first three are
                    // drawn as black, blue and white squares, scaled the same way as the ball.
                    final int blackTeeX = this.originX + Field.teeAndCupPoints[(this.game.currentHole - 1) * 4][0] * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    // Hole 1 has length 800, so a tee point of (400, 240) maps to originX + 50 and
                    // originY + 30.
                    final int blackTeeY = this.originY + Field.teeAndCupPoints[(this.game.currentHole - 1) * 4][1] * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(blackTeeX - 1, blackTeeY - 1, 3, 3);
                    final int blueTeeX = this.originX + Field.teeAndCupPoints[(this.game.currentHole - 1) * 4 + 1][0] * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    final int blueTeeY = this.originY + Field.teeAndCupPoints[(this.game.currentHole - 1) * 4 + 1][1] * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    graphics.setColor(255);
                    graphics.fillRect(blueTeeX - 1, blueTeeY - 1, 3, 3);
                    final int whiteTeeX = this.originX + Field.teeAndCupPoints[(this.game.currentHole - 1) * 4 + 2][0] * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    final int whiteTeeY = this.originY + Field.teeAndCupPoints[(this.game.currentHole - 1) * 4 + 2][1] * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    graphics.setColor(16777215);
                    graphics.fillRect(whiteTeeX - 1, whiteTeeY - 1, 3, 3);
                    return;
                }
                else {
                    final int ballX = this.originX + this.game.course.ballX * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    final int ballY = this.originY + this.game.course.ballY * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    // The clip keeps the aim line and icons inside the map image.
                    graphics.setClip(this.originX, this.originY, this.cellCols * 2, this.cellRows * 2);
                    if (Field.overPower) {
                        graphics.setColor(255, 0, 0);
                    }
                    else {
                        graphics.setColor(255, 255, 0);
                    }
                    int targetX = this.originX + this.game.course.aimX * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    int targetY = this.originY + this.game.course.aimY * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    // The aim point is clamped to the map rectangle, so a target off the map draws
                    // at its edge.
                    if (targetX < this.originX) {
                        targetX = this.originX;
                    }
                    if (targetX > this.originX + this.cellCols * 2) {
                        targetX = this.originX + this.cellCols * 2;
                    }
                    if (targetY < this.originY) {
                        targetY = this.originY;
                    }
                    if (targetY > this.originY + this.cellRows * 2) {
                        targetY = this.originY + this.cellRows * 2;
                    }
                    graphics.drawLine(ballX, ballY, targetX, targetY);
                    final int lineAngle = Geometry.angleBetween(ballX, ballY, targetX, targetY);
                    // For angles below 45, between 135 and 225, or above 315, the two black lines
                    // sit one pixel left and right of the coloured line. Other angles get them one
                    // pixel above and below. They are drawn after the coloured line and flank it.
                    if ((lineAngle < 45 && lineAngle >= 0) || (lineAngle > 135 && lineAngle < 225) || lineAngle > 315) {
                        graphics.setColor(0, 0, 0);
                        graphics.drawLine(ballX - 1, ballY, targetX - 1, targetY);
                        graphics.drawLine(ballX + 1, ballY, targetX + 1, targetY);
                    }
                    else {
                        graphics.setColor(0, 0, 0);
                        graphics.drawLine(ballX, ballY - 1, targetX, targetY - 1);
                        graphics.drawLine(ballX, ballY + 1, targetX, targetY + 1);
                    }
                    if (Field.overPower) {
                        // While the aim is out of range (Field.overPower), the target icon is
                        // hidden for counts 0..4 and shown for 5..12, so it blinks every 13 frames.
                        if (this.blinkCounter > 4) {
                            graphics.setClip(targetX - 2, targetY - 2, 5, 5);
                            graphics.drawImage(this.markerSheet, targetX - 2 - 13, targetY - 2 - 34, 0);
                        }
                        ++this.blinkCounter;
                        if (this.blinkCounter > 12) {
                            this.blinkCounter = 0;
                        }
                    }
                    else {
                        graphics.setClip(targetX - 2, targetY - 2, 5, 5);
                        graphics.drawImage(this.markerSheet, targetX - 2 - 20, targetY - 2 - 35, 0);
                    }
                    graphics.setClip(ballX - 3, ballY - 3, 7, 7);
                    // A 7x7 ball icon is cut from ball.icon at (47, 36) and centred on the ball.
                    graphics.drawImage(this.game.ball.icon, ballX - 3 - 47, ballY - 3 - 36, 20);
                    // The start marker uses course.startX/startY with the same scaling. Its 5x7
                    // image sits above the point, one pixel to the left edge.
                    final int teeX = this.originX + this.game.course.startX * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    final int teeY = this.originY + this.game.course.startY * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    graphics.setClip(teeX, teeY - 7, 5, 7);
                    graphics.drawImage(this.markerSheet, teeX - 1, teeY - 7 - 26, 20);
                }
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Draws the wind panel at (193, 20). The arrow's position and Sprite transform come from
     * windDirection, and it slides by swayTimer in the direction the case adds or subtracts.
     * Direction 0 shows "0 MPH" alone, and direction 4 and unknown values use the default case.
     */
    private void drawWindGauge(final Graphics graphics) {
        this.swayTimer += 4;
        if (this.swayTimer > 28) {
            this.swayTimer = 0;
        }
        this.drawPanelFrame(graphics, 193, 20, 42);
        int arrowX;
        int arrowY;
        int arrowWidth;
        int arrowHeight;
        int regionY;
        int transform;
        // Transforms are Sprite constants: 0 none, 3 rotate 180, 5 rotate 90, 6 rotate 270. Source
        // row 0 (14 wide) and row 15 (12 wide) of iconSheet column 74 give the two arrow shapes.
        switch (this.windDirection) {
            case 0: {
                this.game.menu.drawTextAt("0 MPH", 235, 66, 0, graphics, 1);
                return;
            }
            case 1: {
                arrowX = 196 + this.swayTimer;
                arrowY = 35;
                arrowWidth = 14;
                arrowHeight = 14;
                regionY = 0;
                transform = 6;
                break;
            }
            case 2: {
                arrowX = 190 + this.swayTimer;
                arrowY = 56 - this.swayTimer;
                arrowWidth = 12;
                arrowHeight = 14;
                regionY = 15;
                transform = 3;
                break;
            }
            case 3: {
                arrowX = 207;
                arrowY = 56 - this.swayTimer;
                arrowWidth = 14;
                arrowHeight = 15;
                regionY = 0;
                transform = 3;
                break;
            }
            case 5: {
                arrowX = 230 - this.swayTimer;
                arrowY = 35;
                arrowWidth = 14;
                arrowHeight = 14;
                regionY = 0;
                transform = 5;
                break;
            }
            case 6: {
                arrowX = 228 - this.swayTimer;
                arrowY = 21 + this.swayTimer;
                arrowWidth = 12;
                arrowHeight = 14;
                regionY = 15;
                transform = 0;
                break;
            }
            case 7: {
                arrowX = 207;
                arrowY = 23 + this.swayTimer;
                arrowWidth = 14;
                arrowHeight = 15;
                regionY = 0;
                transform = 0;
                break;
            }
            case 8: {
                arrowX = 196 + this.swayTimer;
                arrowY = 23 + this.swayTimer;
                arrowWidth = 12;
                arrowHeight = 14;
                regionY = 15;
                transform = 6;
                break;
            }
            default: {
                arrowX = 230 - this.swayTimer;
                arrowY = 56 - this.swayTimer;
                arrowWidth = 12;
                arrowHeight = 14;
                regionY = 15;
                transform = 5;
                break;
            }
        }
        graphics.setClip(arrowX, arrowY, arrowWidth, arrowHeight);
        // clipRect intersects the arrow clip with the gauge interior (199, 26, 30x30), so a
        // sliding arrow is cut off at the frame.
        graphics.clipRect(199, 26, 30, 30);
        graphics.drawRegion(this.iconSheet, 74, regionY, arrowWidth, arrowHeight, transform, arrowX, arrowY, 20);
        this.game.menu.drawTextAt(this.windSpeed + " MPH", 235, 66, 0, graphics, 1);
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Terrain ids without a case, such as 0 and 6, give an empty string, which draws no text.
     */
    private String terrainName(final int terrain) {
        switch (terrain) {
            case 1: {
                return "TEE";
            }
            case 2: {
                return "HOLE";
            }
            case 3: {
                return this.game.labels[194];
            }
            case 4: {
                return this.game.labels[195];
            }
            case 5: {
                return "GREEN";
            }
            case 7: {
                return "WATER";
            }
            case 8: {
                return this.game.labels[193];
            }
            case 9: {
                return "TREE";
            }
            default: {
                return "";
            }
        }
    }
    
    private void drawPuttPrompt(final int scoreToPar, final Graphics graphics) {
        String line1 = "";
        String line2 = "";
        if (scoreToPar <= 0) {
            if (scoreToPar == 0) {
                line1 = this.game.labels[209];
                line2 = this.game.labels[210];
            }
            if (scoreToPar == -1) {
                line1 = this.game.labels[209];
                line2 = this.game.labels[211];
            }
            if (scoreToPar == -2) {
                line1 = this.game.labels[209];
                line2 = this.game.labels[212];
            }
            if (scoreToPar < -2) {
                line1 = this.game.labels[209];
                line2 = this.game.labels[213];
            }
        }
        // Match modes replace the result text. The stroke test compares against
        // game.strokeCounts[1] - 1 when game.holedOut[1] is set, and against game.strokeCounts[1]
        // otherwise.
        if ((this.game.playMode == 6 || this.game.playMode == 5) && (((!this.game.holedOut[1] || this.strokes < this.game.strokeCounts[1] - 1) && !this.game.holedOut[1]) ? (this.strokes < this.game.strokeCounts[1]) : (this.strokes < this.game.strokeCounts[1] - 1))) {
            line1 = this.game.labels[206];
            line2 = this.game.labels[208];
            if (this.game.playMode == 6) {
                boolean matchDecided = false;
                int firstHole = 1;
                int lastHole = 18;
                int minHoles = 10;
                // game.holeSet picks the hole range and the hole count needed: 0 means holes 1..9, 1
                // means holes 10..18, and anything else all 18 holes. The check needs 5 holes
                // played in 9-hole play and 10 in 18-hole play.
                if (this.game.holeSet == 0) {
                    minHoles = 5;
                    firstHole = 1;
                    lastHole = 9;
                }
                else if (this.game.holeSet == 1) {
                    minHoles = 5;
                    firstHole = 10;
                    lastHole = 18;
                }
                // The last hole of the range decides the match. Before minHoles have been played,
                // nothing is decided.
                if (this.game.currentHole == lastHole) {
                    matchDecided = true;
                }
                else if (this.game.currentHole - firstHole + 1 < minHoles) {
                    matchDecided = false;
                }
                else {
                    int holesWon = 0;
                    int holesLost = 0;
                    // holesLeft counts the holes after the current one: on hole 12 of 18 it is 6.
                    // The current hole is added to holesWon before the check, so 7 won and 1 lost
                    // before it gives 8 > 1 + 6, and the match is decided.
                    final int holesLeft = lastHole - firstHole + 1 - (this.game.currentHole - firstHole + 1);
                    for (int j = firstHole; j < this.game.currentHole; ++j) {
                        // A hole counts as won when the first score row is higher than the second
                        // row's entry 18 later, and as lost when it is lower.
                        if (this.game.scores[j - 1] > this.game.scores[18 + j - 1]) {
                            ++holesWon;
                        }
                        else if (this.game.scores[j - 1] < this.game.scores[18 + j - 1]) {
                            ++holesLost;
                        }
                    }
                    ++holesWon;
                    if (holesWon > holesLost + holesLeft) {
                        matchDecided = true;
                    }
                }
                if (matchDecided) {
                    line1 = this.game.labels[206];
                    line2 = this.game.labels[207];
                }
            }
        }
        this.game.menu.drawTextAt(line1, 21, 125, 0, graphics, 0);
        this.game.menu.drawTextAt(line2, 21, 145, 0, graphics, 0);
    }
    
    /**
     * Draws the club panel at (5, 20) with the icon for shotMeter.clubKind. While flag 2 is set
     * the moving icon replaces the still one. The distance is shown at y 8 and the club name at y
     * 66.
     */
    private void drawClubPanel(final Graphics graphics) {
        this.drawPanelFrame(graphics, 5, 20, 42);
        switch (this.game.shotMeter.clubKind) {
            case 1:
            case 2: {
                if (this.iconDropFlags[2]) {
                    this.drawDroppingIcon(2, graphics);
                    break;
                }
                // Each kind shows a different part of iconSheet by moving the image behind a fixed
                // clip. Kind 1 or 2 shifts it 12 left into a 27-pixel window.
                graphics.setClip(12, 27, 27, 30);
                graphics.drawImage(this.iconSheet, -12, 27, 0);
                break;
            }
            case 3: {
                if (this.iconDropFlags[2]) {
                    this.drawDroppingIcon(2, graphics);
                    break;
                }
                graphics.setClip(15, 27, 24, 30);
                graphics.drawImage(this.iconSheet, 15, 27, 0);
                break;
            }
            case 4: {
                graphics.setClip(15, 27, 23, 30);
                graphics.drawImage(this.iconSheet, -36, 27, 0);
                break;
            }
        }
        this.game.menu.drawTextAt(this.clubDistance + "Y", 5, 8, 0, graphics, 0);
        this.game.menu.drawTextAt(this.clubName(this.clubIndex), 5, 66, 0, graphics, 0);
    }
    
    /**
     * Slots 1 to 3 add the digits 1, 3 and 5 to label 144, and slots 4 to 11 add 2 to 9 to label
     * 145. Slots 12 and 13 have their own labels, and 14 and 15 share label 148. Any other slot
     * gives "".
     */
    private String clubName(final int slot) {
        String name = "";
        switch (slot) {
            case 1: {
                name = this.game.labels[144] + "1";
                break;
            }
            case 2: {
                name = this.game.labels[144] + "3";
                break;
            }
            case 3: {
                name = this.game.labels[144] + "5";
                break;
            }
            case 4: {
                name = this.game.labels[145] + "2";
                break;
            }
            case 5: {
                name = this.game.labels[145] + "3";
                break;
            }
            case 6: {
                name = this.game.labels[145] + "4";
                break;
            }
            case 7: {
                name = this.game.labels[145] + "5";
                break;
            }
            case 8: {
                name = this.game.labels[145] + "6";
                break;
            }
            case 9: {
                name = this.game.labels[145] + "7";
                break;
            }
            case 10: {
                name = this.game.labels[145] + "8";
                break;
            }
            case 11: {
                name = this.game.labels[145] + "9";
                break;
            }
            case 12: {
                name = this.game.labels[146];
                break;
            }
            case 13: {
                name = this.game.labels[147];
                break;
            }
            case 14:
            case 15: {
                name = this.game.labels[148];
                break;
            }
            default: {
                break;
            }
        }
        return name;
    }
    
    /**
     * Works out the hint for the ball's current lie and stores it in the static hintText and
     * hintType. Both are cleared first so an old hint does not carry over. The result is used
     * while promptState is 1.
     */
    public final boolean hasHint() {
        HoleRenderer.hintText = "";
        HoleRenderer.hintType = 0;
        boolean penaltyOrBunker = false;
        final byte ballTerrain = this.game.course.terrainAt(this.game.ball.posX, this.game.ball.posY);
        // Ball states 8 or 12, or terrain 4, give the same hint. Terrain 5 and strike type 1 on
        // terrain 8 replace that text with their own.
        if (this.game.ball.state == 8 || this.game.ball.state == 12 || ballTerrain == 4) {
            HoleRenderer.hintText = this.game.labels[201];
            penaltyOrBunker = true;
        }
        // Terrain 5 is checked after the penalty text, so a ball on 5 near the pin gets the
        // distance hint in its place and type 1.
        if (ballTerrain == 5) {
            // The hint depends on how far the ball is from the pin (fewer than 3, 6 or 20
            // units). From 20 onward the text stays as set above, or empty.
            final int distance = Geometry.distance(this.game.ball.posX, this.game.ball.posY, this.game.course.goalX, this.game.course.goalY);
            if (distance < 3) {
                HoleRenderer.hintText = this.game.labels[204];
            }
            else if (distance < 6) {
                HoleRenderer.hintText = this.game.labels[202];
            }
            else if (distance < 20) {
                HoleRenderer.hintText = this.game.labels[203];
            }
            HoleRenderer.hintType = 1;
        }
        else if (!penaltyOrBunker && this.game.shotMeter.strikeType == 1 && ballTerrain == 8) {
            // shotPower above 36 picks label 205, otherwise label 200.
            if (this.game.shotMeter.shotPower > 36) {
                HoleRenderer.hintText = this.game.labels[205];
            }
            else {
                HoleRenderer.hintText = this.game.labels[200];
            }
            HoleRenderer.hintType = 2;
        }
        // Once the stroke count reaches the hole's par (GameState.HOLE_PARS), no hint is shown.
        if (this.game.shotMeter.strokes >= GameState.HOLE_PARS[this.game.currentHole - 1]) {
            HoleRenderer.hintType = 0;
            HoleRenderer.hintText = "";
        }
        return HoleRenderer.hintText != "";
    }
}
