import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HoleRenderer
{
    private GameState game;
    /**
     * Two 8-colour banks: entries 0..7 are the normal set and 8..15 the alternate set. buildPixels
     * adds 8 to every index when useAltPalette is set, so each bank must keep exactly eight
     * entries.
     */
    private static final int[] palette = { -14600303, -16739841, -16743877, -13575564, -12537344, -9376000, -464728, 0, -16777216, -14995588, -16431083, -14194375, -13544182, -11439080, -7370889, 0 };
    public int width;
    public int height;
    private int cellsX;
    private int cellsY;
    public int mode;
    public boolean inReplay;
    private int[] pixels;
    public int windDirection;
    public int windSpeed;
    public int strokes;
    public int par;
    public int clubIndex;
    public int clubDistance;
    public boolean[] alertFlags;
    public boolean scorePending;
    public boolean panelOpen;
    private int slideOffset;
    private int slideTarget;
    int surfaceType;
    private int flickerFrame;
    byte[] terrainMap;
    public Image iconSheet;
    public Image ballImage;
    public Image overlayImage;
    public boolean useAltPalette;
    public int previousState;
    int promptState;
    public static short[][] labelIndexTable;
    int frameTick;
    static int arrowDrop;
    static final short[] holeLengths;
    int trailCounter;
    int originX;
    int originY;
    byte swayTimer;
    static String hintText;
    static byte hintType;

    public final void setTerrainData(final byte[] array) {
        try {
            // Copies a fixed 600 bytes, the size of terrainMap. A shorter source array throws
            // part-way and the exception is swallowed, so the first bytes are copied and the rest
            // keep their old values.
            for (int i = 0; i < 600; ++i) {
                this.terrainMap[i] = array[i];
            }
        } catch (Exception ex) {}
    }

    public final void loadImage(final byte[] array, final int n) {
        try {
            // Only ids 11, 14 and 15 store the decoded image. Ids 8 and 9 are decoded and the
            // result is dropped. Any other id does nothing, and a decode failure leaves the field
            // unchanged.
            if (n == 11) {
                this.iconSheet = Image.createImage(array, 0, array.length);
            }
            else if (n == 8) {
                Image.createImage(array, 0, array.length);
            }
            else if (n == 9) {
                Image.createImage(array, 0, array.length);
            }
            else if (n == 14) {
                this.ballImage = Image.createImage(array, 0, array.length);
            }
            else if (n == 15) {
                this.overlayImage = Image.createImage(array, 0, array.length);
            }
        } catch (Exception ex) {}
    }
    
    HoleRenderer(final GameState game) {
        this.mode = 0;
        this.inReplay = false;
        this.windDirection = 0;
        this.windSpeed = 0;
        this.strokes = 0;
        this.par = 0;
        this.clubIndex = 1;
        this.alertFlags = new boolean[3];
        this.scorePending = true;
        // Holds the hole's minimap, drawn at two pixels per map cell. It is built by buildPixels
        // from the hole's data and the 600-byte terrain pattern, and slides in and out beside the
        // play area.
        this.panelOpen = true;
        this.slideOffset = 0;
        this.slideTarget = 0;
        this.surfaceType = -1;
        this.flickerFrame = 0;
        this.terrainMap = new byte[600];
        this.iconSheet = null;
        this.ballImage = null;
        this.overlayImage = null;
        this.useAltPalette = false;
        // -99 is a value no real state takes, so the first comparison against previousState always
        // counts as a change.
        this.previousState = -99;
        this.promptState = 0;
        this.frameTick = 0;
        this.trailCounter = 0;
        this.swayTimer = 0;
        this.game = game;
    }
    
    static {
        // Start value for the icon drop animation. drawArrowIcon lowers it by 7 per frame down to
        // 0, and setArrowState resets it to 50.
        HoleRenderer.arrowDrop = 33;
        // One entry per hole, indexed by holeNumber - 1. World coordinates are scaled by 100 /
        // length onto the minimap, so a length of 800 maps a position of 400 to 50 pixels.
        holeLengths = new short[] { 800, 1000, 850, 520, 1278, 800, 600, 1030, 800, 1120, 970, 980, 730, 530, 1250, 800, 510, 1030 };
        // Each row lists text indices shown one per line by drawMenuItems. The row is chosen by
        // game.arrowIndex, so that index must stay below the number of rows (6).
        labelIndexTable = new short[][] { { 155, 156, 157, 158, 159, 160, 161, 162, 163, 164 }, { 165, 166, 167, 168, 169, 170, 171, 172, 173 }, { 165, 174, 175, 176, 177, 178, 179, 171, 172, 173 }, { 165, 174, 175, 176, 177, 178, 179, 171, 172, 173, 180 }, { 155, 156, 157, 158, 159, 160, 161 }, { 155, 181, 182, 183, 184, 185, 186, 187 } };
    }
    
    public final void buildPixels() {
        // Selects the palette bank: 0 for the normal colours, 8 for the alternate ones.
        int n = this.useAltPalette ? 8 : 0;
        try {
            // Each hole owns two data records, and the odd-numbered one holds the map: hole 1
            // reads record 1, hole 3 reads record 5.
            final byte[] data = this.game.decodeMap((this.game.currentHole - 1) * 2 + 1);
            // header: width and height as big-endian 16-bit values, then one byte per cell
            int n2 = 0;
            this.width = (data[n2++] & 0xFF) * 256 + (data[n2++] & 0xFF);
            this.height = (data[n2++] & 0xFF) * 256 + (data[n2++] & 0xFF);
            // Each byte after the header covers an 8x8 area, so width 480 gives 60 cells. Any
            // remainder below 8 is dropped.
            this.cellsX = this.width / 8;
            this.cellsY = this.height / 8;
            // Each cell becomes a 2x2 block of pixels, so the buffer holds (cellsY*2) x (cellsX*2)
            // ints. The map is stored transposed: the column index i becomes the pixel row.
            this.pixels = new int[this.cellsY * this.cellsX * 4];
            for (int i = 0; i < this.cellsX; ++i) {
                for (int j = 0; j < this.cellsY; ++j) {
                    // The cell byte selects a 2x2 tile from terrainMap, read as a grid 12 wide
                    // with 6 tiles per row. For example, byte 8 gives column 8 % 6 * 2 = 4 and row
                    // 8 / 6 * 2 = 2, so the block starts at terrainMap[2*12+4].
                    final int n3 = data[n2++] & 0xFF;
                    final int n4 = n3 % 6 * 2;
                    final int n5 = n3 / 6 * 2;
                    // 255 marks a cell outside the course and is filled with palette entry 7 (or
                    // 15 in the alternate bank). Any other byte must be below 150 so the tile rows
                    // stay inside the 600-byte map.
                    if (n3 == 255) {
                        this.pixels[i * 2 * this.cellsY * 2 + j * 2] = HoleRenderer.palette[n + 7];
                        this.pixels[i * 2 * this.cellsY * 2 + j * 2 + 1] = HoleRenderer.palette[n + 7];
                        this.pixels[(i * 2 + 1) * this.cellsY * 2 + j * 2] = HoleRenderer.palette[n + 7];
                        this.pixels[(i * 2 + 1) * this.cellsY * 2 + j * 2 + 1] = HoleRenderer.palette[n + 7];
                    }
                    else {
                        // The terrainMap values are palette indices and must stay in 0..7, or the
                        // lookup goes past the chosen bank.
                        this.pixels[i * 2 * this.cellsY * 2 + j * 2] = HoleRenderer.palette[n + this.terrainMap[n5 * 12 + n4]];
                        this.pixels[i * 2 * this.cellsY * 2 + j * 2 + 1] = HoleRenderer.palette[n + this.terrainMap[n5 * 12 + (n4 + 1)]];
                        this.pixels[(i * 2 + 1) * this.cellsY * 2 + j * 2] = HoleRenderer.palette[n + this.terrainMap[(n5 + 1) * 12 + n4]];
                        this.pixels[(i * 2 + 1) * this.cellsY * 2 + j * 2 + 1] = HoleRenderer.palette[n + this.terrainMap[(n5 + 1) * 12 + (n4 + 1)]];
                    }
                }
            }
        }
        catch (Exception ex) {}
    }
    
    public final void paint(final Graphics graphics) {
        // In these phases the minimap is closed at once, with no slide.
        if (this.game.nextScreen == 206 || this.game.nextScreen == 209) {
            this.panelOpen = false;
            this.slideOffset = 0;
        }
        if (this.game.nextScreen == 208 && this.game.ball.state == 9) {
            this.drawHoleMessage(graphics);
        }
        if (this.game.nextScreen == 202) {
            final int heightFactor = this.game.course.toScreenX(this.game.course.aimX);
            final int distanceFactor = this.game.course.toScreenY(this.game.course.aimY);
            // During aiming the panel opens only when the aim point on screen is outside the
            // minimap area. This stops the map from covering the target.
            this.panelOpen = (heightFactor < this.originX || distanceFactor < this.originY || distanceFactor > this.originY + this.cellsX * 2);
        }
        this.windDirection = this.game.scenery.trackType;
        this.windSpeed = this.game.scenery.trackOffset;
        this.strokes = this.game.shotMeter.pendingOffset;
        this.par = this.game.course.par;
        this.clubIndex = this.game.shotMeter.slot;
        // powerTable is read as rows of 15 club slots, one row for each club group value 0..5,
        // with groups in reverse order. Slots are 1-based, so a group of 5 and slot 1 reads entry
        // 0.
        this.clubDistance = ShotMeter.powerTable[(5 - this.game.activeAttributes[0]) * 15 + this.clubIndex - 1];
        // Moves the panel 6 pixels per frame toward its target and clamps so it never overshoots
        // in either direction.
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
    
    public final void open(final boolean b) {
        this.panelOpen = true;
        this.scorePending = true;
        this.promptState = 0;
        if (b) {
            this.buildPixels();
            // The panel is as wide as the map image (cellsY*2) plus a 5-pixel margin. It starts
            // fully shown, so slideOffset is set equal to the target.
            this.slideTarget = this.cellsY * 2 + 5;
            this.slideOffset = this.slideTarget;
        }
    }
    
    /**
     * Draws a square frame of side n3 at (n, n2). The edges are double lines inset by 8 pixels,
     * and the corners are 8x8 tiles taken from frameImage at (108, 2), mirrored or rotated by the
     * transform argument (2, 1, 3) for the other three corners.
     */
    private void drawPanelFrame(final Graphics graphics, final int n, final int n2, final int n3) {
        graphics.setColor(4218065);
        graphics.fillRect(n + 3, n2 + 3, n3 - 6, n3 - 6);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.drawLine(n + 8, n2, n + 8 + n3 - 16, n2);
        graphics.drawLine(n + 8, n2 + 3, n + 8 + n3 - 16, n2 + 3);
        graphics.drawLine(n + 8, n2 + n3 - 4, n + 8 + n3 - 16, n2 + n3 - 4);
        graphics.drawLine(n + 8, n2 + n3 - 1, n + 8 + n3 - 16, n2 + n3 - 1);
        graphics.drawLine(n, n2 + 8, n, n2 + 8 + n3 - 16);
        graphics.drawLine(n + 3, n2 + 8, n + 3, n2 + 8 + n3 - 16);
        graphics.drawLine(n + n3 - 4, n2 + 8, n + n3 - 4, n2 + 8 + n3 - 16);
        graphics.drawLine(n + n3 - 1, n2 + 8, n + n3 - 1, n2 + 8 + n3 - 16);
        graphics.setColor(2176913);
        graphics.fillRect(n + 8, n2 + 1, n3 - 16, 2);
        graphics.fillRect(n + 8, n2 + 1 + n3 - 4, n3 - 16, 2);
        graphics.fillRect(n + 1, n2 + 8, 2, n3 - 16);
        graphics.fillRect(n + 1 + n3 - 4, n2 + 8, 2, n3 - 16);
        graphics.setClip(n, n2, 8, 8);
        graphics.drawImage(this.game.shotMeter.barImage, n - 108, n2 - 2, 0);
        graphics.setClip(n + n3 - 8, n2, 8, 8);
        graphics.drawRegion(this.game.shotMeter.barImage, 108, 2, 8, 8, 2, n + n3 - 8, n2, 20);
        graphics.setClip(n, n2 + n3 - 8, 8, 8);
        graphics.drawRegion(this.game.shotMeter.barImage, 108, 2, 8, 8, 1, n, n2 + n3 - 8, 20);
        graphics.setClip(n + n3 - 8, n2 + n3 - 8, 8, 8);
        graphics.drawRegion(this.game.shotMeter.barImage, 108, 2, 8, 8, 3, n + n3 - 8, n2 + n3 - 8, 20);
        graphics.setClip(0, 0, 240, 320);
    }
    
    private void drawMenuItems(final Graphics graphics, final int n) {
        final int length = HoleRenderer.labelIndexTable[n].length;
        this.drawBackdrop(graphics);
        for (int i = 0; i < length; ++i) {
            int n2;
            // Once strokes pass 20, the list scrolls up by half the stroke count so later entries
            // come into view. With strokes = 40 every line moves up 10 pixels.
            if (this.game.tipTimer > 20) {
                n2 = 105 + i * 15 - this.game.tipTimer / 2 + 10;
            }
            else {
                n2 = 105 + i * 15;
            }
            // Only lines between y 94 and 172 are drawn. The last two arguments clip a line that
            // is cut by the top or bottom edge to its visible height, and -1 means the line is
            // fully visible.
            if (n2 > 94) {
                if (n2 < 172) {
                    int n3 = 0;
                    int n4;
                    if (n2 < 100) {
                        n4 = 100;
                        n3 = n2 + 6 - 100;
                    }
                    else if (n2 + 6 > 172) {
                        n4 = n2;
                        n3 = 172 - n2;
                    }
                    else {
                        n4 = n2;
                        n3 = -1;
                    }
                    this.game.menu.drawText(this.game.labels[HoleRenderer.labelIndexTable[n][i]], 21, n2, n4, n3, 2, graphics, 0);
                }
            }
        }
    }
    
    private void drawScoreInfo(final Graphics graphics) {
        if (this.game.playMode == 6) {
            int n = 0;
            // Match mode counts only the holes already finished. A score byte of 1 is a hole won
            // and -1 a hole lost.
            for (int i = 0; i < this.game.currentHole - 1; ++i) {
                final byte b = this.game.scores[this.game.order[0] * 18 + i];
                if (b == 1) {
                    ++n;
                }
                else if (b == -1) {
                    --n;
                }
            }
            if (n != 0) {
                this.game.menu.drawTextAt("MATCH" + ((n > 0) ? " + " : " ") + n, 5, 100, 0, graphics, 0);
            }
            else {
                this.game.menu.drawTextAt("MATCH -", 5, 100, 0, graphics, 0);
            }
        }
        else if (this.game.playMode == 5) {
            int n2 = 0;
            for (int j = 0; j < this.game.currentHole - 1; ++j) {
                // This mode shows the running stroke difference between the first two players over
                // the finished holes.
                n2 += this.game.scores[this.game.order[0] * 18 + j] - this.game.scores[this.game.order[1] * 18 + j];
            }
            if (n2 != 0) {
                this.game.menu.drawTextAt(this.game.labels[77] + ((n2 > 0) ? " + " : " ") + n2, 5, 100, 0, graphics, 0);
            }
            else {
                this.game.menu.drawTextAt(this.game.labels[77] + " -", 5, 100, 0, graphics, 0);
            }
        }
        this.game.menu.drawTextAt(this.game.nameText, 5, 115, 0, graphics, 0);
        this.game.menu.drawTextAt(this.game.labels[141] + " " + this.game.currentHole, 5, 130, 0, graphics, 0);
        this.game.menu.drawTextAt(this.game.labels[142] + " " + this.par, 5, 145, 0, graphics, 0);
        // Strokes are counted from 0, so the stroke being played is shown as strokes + 1.
        this.game.menu.drawTextAt(this.game.labels[143] + " " + (this.strokes + 1), 5, 160, 0, graphics, 0);
    }
    
    public final void paintOverlay(final Graphics graphics) {
        // Nothing is drawn on the 112 screen or while busy, except in phase 209.
        if ((this.game.nextState == 112 || this.game.wipeOpening) && this.game.nextScreen != 209) {
            return;
        }
        if (this.game.ball.state == 9) {
            return;
        }
        if (this.game.ball.state == 7) {
            return;
        }
        if ((this.game.nextScreen == 201 || this.game.nextScreen == 208) && !ShotController.inPlay) {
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
        // While the meter is in states 2..6 only the footer above is drawn.
        if (this.game.shotMeter.state >= 2 && this.game.shotMeter.state <= 6) {
            return;
        }
        if ((((this.game.nextScreen == 201 || this.game.nextScreen == 208) && this.game.shotMeter.state >= 2) || (this.game.nextScreen == 202 && Field.overPower)) && this.game.tipIndex > -1) {
            this.drawMenuItems(graphics, this.game.tipIndex);
            return;
        }
        final int heightFactor = this.game.course.toScreenX(this.game.course.aimX);
        final int distanceFactor = this.game.course.toScreenY(this.game.course.aimY);
        if (this.game.nextScreen == 209) {
            this.game.scenery.renderFrame(graphics);
            this.game.course.handleNavigation(0, graphics);
            this.drawStrokeStatus(graphics);
        }
        // promptState steps from 0 to 1 to 2 through the result messages. It goes back to 0
        // whenever no ball is in flight, except in phases 204 and 206.
        if (!this.game.turnIntro && this.game.nextScreen != 204 && this.game.nextScreen != 206) {
            this.promptState = 0;
        }
        if (this.game.nextScreen == 204) {
            this.promptState = 0;
        }
        graphics.setClip(0, 0, 240, 320);
        if ((this.game.nextScreen == 204 && this.game.waitTimer <= 20) || (this.game.nextScreen == 206 && this.promptState == 0) || (this.promptState == 1 && this.game.waitTimer >= 10)) {
            this.drawBackdrop(graphics);
            if (this.promptState == 0) {
                if (this.game.ball.state == 8) {
                    this.game.menu.drawTextAt(this.game.labels[197], 21, 136, 0, graphics, 0);
                    // scorePending makes sure the extra stroke for a spot of kind 8 or 12 is added
                    // once, even though this runs every frame. open() sets it again for the next
                    // shot.
                    if (this.scorePending) {
                        final ShotMeter meter = this.game.shotMeter;
                        ++meter.pendingOffset;
                        this.scorePending = false;
                    }
                }
                else if (this.game.ball.state == 12) {
                    this.game.menu.drawTextAt(this.game.labels[196], 21, 136, 0, graphics, 0);
                    if (this.scorePending) {
                        final ShotMeter meter2 = this.game.shotMeter;
                        ++meter2.pendingOffset;
                        this.scorePending = false;
                    }
                }
                else {
                    this.scorePending = false;
                    String s;
                    if (this.game.course.terrainAt(this.game.ball.posX, this.game.ball.posY) == 5) {
                        s = this.game.labels[198];
                    }
                    else {
                        s = this.terrainName(this.game.course.terrainAt(this.game.ball.posX, this.game.ball.posY));
                    }
                    this.game.menu.drawTextAt(s, 21, 145, 0, graphics, 0);
                    // Distances are stored in half units and halved for display.
                    this.game.menu.drawTextAt(Geometry.distance(this.game.ball.posX, this.game.ball.posY, this.game.ball.lastPos[0], this.game.ball.lastPos[1]) / 2 + " " + this.game.labels[199], 21, 125, 0, graphics, 0);
                }
            }
            else if (this.promptState == 1) {
                this.game.menu.drawTextAt(HoleRenderer.hintText, 21, 136, 0, graphics, 0);
            }
        }
        if (this.game.nextScreen != 201 && this.game.nextScreen != 208 && this.game.nextScreen != 202) {
            graphics.setClip(0, 0, 240, 320);
            return;
        }
        if (this.game.nextScreen != 208 && this.game.nextScreen != 202) {
            this.game.menu.drawTextAt(this.terrainName(this.game.course.terrainType), 70, 309, 0, graphics, 0);
            this.game.menu.drawTextAt("" + this.game.course.liePercent + "%", 140, 309, 0, graphics, 0);
        }
        if (this.game.nextScreen == 202) {
            // panels are hidden while the aim cursor is over them
            if (heightFactor < 0 || heightFactor > 63 || distanceFactor < 85 || distanceFactor > 173) {
                this.drawScoreInfo(graphics);
            }
            if (heightFactor < 160 || heightFactor > 240 || distanceFactor < 0 || distanceFactor > 80) {
                this.drawSpeedometer(graphics);
            }
            if (heightFactor < 0 || heightFactor > 50 || distanceFactor < 0 || distanceFactor > 80) {
                this.drawWindPanel(graphics);
            }
            if (heightFactor < 48 || heightFactor > 160 || distanceFactor < 0 || distanceFactor > 20) {
                this.game.menu.drawTextAt(this.game.labels[139] + this.game.course.cupDistance + this.game.labels[140], 120, 5, 0, graphics, 2);
            }
        }
        if (ShotController.inPlay && this.game.shotController.state != 1) {
            return;
        }
        if (this.game.nextScreen != 202) {
            this.drawScoreInfo(graphics);
            this.drawSpeedometer(graphics);
            this.drawWindPanel(graphics);
            this.game.menu.drawTextAt(this.game.labels[139] + this.game.course.cupDistance + this.game.labels[140], 120, 5, 0, graphics, 2);
        }
        if ((this.game.nextScreen == 201 || this.game.nextScreen == 208) && this.game.turnIntro) {
            this.drawBackdrop(graphics);
            if (this.game.playerCount == 1 && this.promptState == 0) {
                this.promptState = 1;
            }
            // n is the score against par after this stroke. A spot of kind 9 has already counted
            // the stroke, so 1 is not added again.
            int n = this.strokes - this.par + 1;
            if (this.game.ball.state == 9) {
                n = this.strokes - this.par;
            }
            if (this.promptState == 0) {
                // Moves to the next message after 30 ticks and restarts the timer for the next
                // step.
                if (this.game.turnIntroTimer > 30) {
                    this.promptState = 1;
                    this.game.turnIntroTimer = 0;
                }
                this.game.menu.drawTextAt(this.game.labels[139] + this.game.nameText.trim() + this.game.labels[191], 21, 136, 0, graphics, 0);
            }
            else if (this.promptState == 1) {
                // The closing hint appears only at or below par, in phase 208, and after the ball
                // has stopped.
                if (this.game.nextScreen == 208 && n <= 0 && this.game.turnIntroTimer > 30 && !ShotController.inPlay) {
                    this.promptState = 2;
                    this.game.turnIntroTimer = 0;
                    return;
                }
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
                    int distance = Geometry.distance(this.game.course.ballX, this.game.course.ballY, this.game.course.goalX, this.game.course.goalY) / 2;
                    // Never shows a distance of zero: the minimum is 1.
                    if (distance <= 0) {
                        distance = 1;
                    }
                    if (this.game.nextScreen == 208) {
                        this.game.menu.drawTextAt(distance * 3 + " " + this.game.labels[214], 21, 136, 0, graphics, 0);
                    }
                    else {
                        this.game.menu.drawTextAt(this.game.labels[139] + distance + this.game.labels[188], 21, 136, 0, graphics, 0);
                    }
                    String s2;
                    if (this.game.course.terrainAt(this.game.ball.posX, this.game.ball.posY) == 5) {
                        s2 = this.game.labels[198];
                    }
                    else {
                        s2 = this.terrainName(this.game.course.terrainType);
                    }
                    if (this.game.turnIntroTimer > 10) {
                        this.game.menu.drawTextAt(s2, 21, 151, 0, graphics, 0);
                    }
                }
            }
            else {
                this.drawStrokeHint(n, graphics);
            }
        }
        if (this.game.tipIndex > -1) {
            this.drawMenuItems(graphics, this.game.tipIndex);
        }
        if (!this.game.turnIntro && this.game.tipIndex <= -1) {
            this.drawMiniMap(graphics);
        }
        if (Field.overPower) {
            this.drawHintBox(graphics);
        }
        graphics.setClip(0, 0, 240, 320);
    }
    
    private void drawAimLine(final Graphics graphics) {
        // frameTick cycles 0..8. Dividing by 3 gives a 0..2-pixel bob for the marker drawn above
        // the target.
        ++this.frameTick;
        if (this.frameTick > 8) {
            this.frameTick = 0;
        }
        final int heightFactor = this.game.course.toScreenX(this.game.course.aimX);
        final int distanceFactor = this.game.course.toScreenY(this.game.course.aimY);
        final int heightFactor2 = this.game.course.toScreenX(this.game.course.ballX);
        final int distanceFactor2 = this.game.course.toScreenY(this.game.course.ballY);
        graphics.setClip(0, 0, 240, 320);
        if (Field.overPower) {
            graphics.setColor(255, 0, 0);
        }
        else {
            graphics.setColor(255, 255, 255);
        }
        graphics.drawLine(heightFactor2, distanceFactor2, heightFactor, distanceFactor);
        // An exactly horizontal or vertical line is redrawn in the arc colour, because no arc is
        // drawn for it.
        if (distanceFactor == distanceFactor2 || heightFactor == heightFactor2) {
            graphics.setColor(250, 150, 150);
            graphics.drawLine(heightFactor2, distanceFactor2, heightFactor, distanceFactor);
        }
        graphics.setColor(250, 150, 150);
        // The quarter-arc spans the rectangle between the ball and the target. Its start angle is
        // set by the quadrant of the target relative to the ball, so the curve always bends the
        // same way on screen.
        if (distanceFactor < distanceFactor2) {
            if (heightFactor > heightFactor2) {
                graphics.drawArc(heightFactor2, distanceFactor, Math.abs(heightFactor - heightFactor2) * 2, Math.abs(distanceFactor - distanceFactor2) * 2, 90, 90);
            }
            if (heightFactor < heightFactor2) {
                graphics.drawArc(heightFactor - (heightFactor2 - heightFactor), distanceFactor, Math.abs(heightFactor - heightFactor2) * 2, Math.abs(distanceFactor - distanceFactor2) * 2, 0, 90);
            }
        }
        if (distanceFactor > distanceFactor2) {
            if (heightFactor > heightFactor2) {
                graphics.drawArc(heightFactor2 - (heightFactor - heightFactor2), distanceFactor2, Math.abs(heightFactor - heightFactor2) * 2, Math.abs(distanceFactor - distanceFactor2) * 2, 0, 90);
            }
            if (heightFactor < heightFactor2) {
                graphics.drawArc(heightFactor, distanceFactor2, Math.abs(heightFactor - heightFactor2) * 2, Math.abs(distanceFactor - distanceFactor2) * 2, 90, 90);
            }
        }
        String s = "" + this.game.course.distance / 2;
        final String string = s + "Y";
        this.game.menu.drawTextAt(string, heightFactor + 7, distanceFactor - 6, 0, graphics, 0);
        if (this.game.course.distance / 2 <= ShotMeter.powerTable[(5 - this.game.activeAttributes[0]) * 15 + this.game.shotMeter.slot - 1]) {
            // distance is in half units, so distance*50/max is the percentage of the club's
            // maximum: 100 out of a maximum of 100 gives 50%.
            s = "" + this.game.course.distance * 50 / ShotMeter.powerTable[(5 - this.game.activeAttributes[0]) * 15 + this.game.shotMeter.slot - 1] + "%";
            this.game.menu.drawTextAt(s, heightFactor + 7, distanceFactor - 6 + 10, 0, graphics, 0);
        }
        if (Field.overPower) {
            final int n = 7;
            graphics.setClip(heightFactor - n, distanceFactor - n, n * 2 + 1, n * 2 + 1);
            graphics.drawImage(this.ballImage, heightFactor - n - 15, distanceFactor - n, 0);
        }
        else {
            final int n2 = 2;
            final int n3 = 1;
            final int n4 = 5;
            final int n5 = 3;
            graphics.setClip(heightFactor - n2, distanceFactor - n3, n4, n5);
            graphics.drawImage(this.ballImage, heightFactor - n2, distanceFactor - n3 - 12, 0);
            graphics.setClip(heightFactor - 7, distanceFactor - 6 - 8 - this.frameTick / 3, 15, 12);
            graphics.drawImage(this.ballImage, heightFactor - 7, distanceFactor - 6 - 8 - this.frameTick / 3, 0);
            // Clears the flash state here, so the red cursor shows only on the frame in which it
            // was set.
            Field.overPower = false;
            graphics.setClip(0, 0, 240, 320);
            ++this.flickerFrame;
            if (this.flickerFrame > 7) {
                this.flickerFrame = 0;
            }
            int n10 = 0;
            if (this.game.shotMeter.slotStep == 3) {
                final int n11 = 30;
                n10 = n11;
            }
            else if (this.game.shotMeter.slotStep == 1) {
                final int n12 = 20;
                n10 = n12;
            }
            else if (this.game.shotMeter.slotStep == 2) {
                final int n13 = 14;
                n10 = n13;
            }
            int n14;
            int n15;
            // flickerFrame cycles 0..7, giving four steps of two frames each. Steps 0..2 pulse the
            // bracket size by 0, 2 and 4 pixels, and step 3 draws the tight size n10+2. slotStep
            // sets the base: 3 gives 30, 1 gives 20 and 2 gives 14.
            if (this.flickerFrame / 2 == 3) {
                n14 = n10;
                n15 = 2;
            }
            else {
                n14 = this.flickerFrame / 2 * 2;
                n15 = n10;
            }
            final int n23 = n14 + n15;
            final int n24 = n23 / 2;
            this.surfaceType = this.game.course.terrainAt(this.game.course.aimX, this.game.course.aimY);
            // These surface codes turn the brackets red. All other codes show yellow.
            if (this.surfaceType == 0 || this.surfaceType == 4 || this.surfaceType == 7 || this.surfaceType == 9) {
                graphics.setColor(255, 0, 0);
            }
            else {
                graphics.setColor(255, 255, 0);
            }
            // corner brackets around the target
            graphics.drawLine(heightFactor - n23, distanceFactor - n23, heightFactor - n24, distanceFactor - n23);
            graphics.drawLine(heightFactor + n24, distanceFactor - n23, heightFactor + n23, distanceFactor - n23);
            graphics.drawLine(heightFactor - n23, distanceFactor - n23, heightFactor - n23, distanceFactor - n24);
            graphics.drawLine(heightFactor - n23, distanceFactor + n24, heightFactor - n23, distanceFactor + n23);
            graphics.drawLine(heightFactor + n23, distanceFactor + n23, heightFactor + n23, distanceFactor + n24);
            graphics.drawLine(heightFactor + n23, distanceFactor - n24, heightFactor + n23, distanceFactor - n23);
            graphics.drawLine(heightFactor + n23, distanceFactor + n23, heightFactor + n24, distanceFactor + n23);
            graphics.drawLine(heightFactor - n24, distanceFactor + n23, heightFactor - n23, distanceFactor + n23);
        }
        graphics.setClip(0, 0, 240, 320);
    }
    
    private void drawHintBox(final Graphics graphics) {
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
    
    private void drawStrokeStatus(final Graphics graphics) {
        this.drawBackdrop(graphics);
        // -1 marks an unused line, so the number of filled slots decides whether one, two or three
        // lines are drawn.
        final short[] array = { -1, -1, -1 };
        this.strokes = this.game.shotMeter.pendingOffset;
        final int n = this.strokes - this.par;
        // A one-stroke hole is checked before the score against par, so it takes priority over
        // every other message.
        if (this.strokes == 1) {
            array[0] = 221;
            array[1] = 222;
        }
        else if (n == -1) {
            array[0] = 215;
            array[1] = 216;
        }
        else if (n == -2) {
            array[0] = 217;
            array[1] = 218;
        }
        else if (n == -3) {
            array[0] = 219;
            array[1] = 220;
        }
        else if (n == 0) {
            array[0] = 223;
        }
        else if (n == 1) {
            array[0] = 224;
            array[1] = 225;
            array[2] = 226;
        }
        else if (n == 2) {
            array[0] = 227;
        }
        else if (n == 3) {
            array[0] = 228;
        }
        else if (n > 3) {
            this.game.menu.drawTextAt(n + " " + this.game.labels[229], 21, 125, 0, graphics, 0);
            this.game.menu.drawTextAt(this.game.labels[201], 21, 145, 0, graphics, 0);
            return;
        }
        if (array[1] == -1) {
            this.game.menu.drawTextAt(this.game.labels[array[0]], 21, 136, 0, graphics, 0);
        }
        else if (array[2] == -1) {
            this.game.menu.drawTextAt(this.game.labels[array[0]], 21, 125, 0, graphics, 0);
            this.game.menu.drawTextAt(this.game.labels[array[1]], 21, 145, 0, graphics, 0);
        }
        else {
            this.game.menu.drawTextAt(this.game.labels[array[0]], 21, 122, 0, graphics, 0);
            this.game.menu.drawTextAt(this.game.labels[array[1]], 21, 136, 0, graphics, 0);
            this.game.menu.drawTextAt(this.game.labels[array[2]], 21, 151, 0, graphics, 0);
        }
        graphics.setClip(0, 0, 240, 320);
    }
    
    private void drawArrowIcon(final int n, final Graphics graphics) {
        if (!this.alertFlags[n]) {
            return;
        }
        // Lowers the icon by 7 pixels per call and clamps at 0. From 50 that is 8 frames.
        if (HoleRenderer.arrowDrop > 0) {
            HoleRenderer.arrowDrop -= 7;
        }
        if (HoleRenderer.arrowDrop < 0) {
            HoleRenderer.arrowDrop = 0;
        }
        // Cases 1 and 2 fall through to return. Case 3 falls through to the empty cases and ends
        // there.
        switch (this.game.shotMeter.slotStep) {
            case 1:
            case 2: {
                graphics.setClip(15, 25, 27, 30);
                graphics.drawImage(this.iconSheet, -9, 25 + HoleRenderer.arrowDrop, 0);
            }
            case 4: {
                return;
            }
            case 3: {
                graphics.setClip(18, 24, 24, 30);
                graphics.drawImage(this.iconSheet, 18, 24 + HoleRenderer.arrowDrop, 0);
            }
            case 0: {}
            default: {}
        }
    }
    
    public final void setArrowState(final int n) {
        // Restarts the drop animation from 50 each time the state is set. An argument other than 0
        // or 1 leaves the flags unchanged.
        HoleRenderer.arrowDrop = 50;
        switch (n) {
            case 0: {
                this.alertFlags[0] = true;
                this.alertFlags[1] = false;
                this.alertFlags[2] = true;
                break;
            }
            case 1: {
                this.alertFlags[0] = false;
                this.alertFlags[1] = true;
                this.alertFlags[2] = true;
                break;
            }
            default: {}
        }
    }
    
    private void drawBackdrop(final Graphics clip) {
        clip.setClip(0, 0, 240, 320);
        clip.setColor(14939135);
        clip.fillRect(3, 96, 234, 89);
        clip.setColor(9541795);
        clip.drawLine(3, 96, 237, 96);
        clip.drawLine(3, 96, 3, 185);
        clip.drawLine(3, 185, 237, 185);
        clip.drawLine(237, 96, 237, 185);
        clip.setClip(184, 119, 35, 42);
        // The overlay picture alternates between two 35-pixel frames. The left frame shows only
        // while slideTimer is in 10..19.
        clip.drawImage(this.overlayImage, 184 - ((this.game.gcCounter / 10 == 1) ? 0 : 35), 119, 0);
    }
    
    public final void drawMiniMap(final Graphics graphics) {
        if (this.inReplay) {
            // In replay the panel is always fully shown, with no slide.
            this.slideOffset = this.slideTarget;
        }
        if ((this.panelOpen || this.slideOffset > 0) && ((this.game.nextState == 103 && this.game.nextScreen != 209 && this.game.nextScreen != 208) || this.game.nextState == 104 || this.game.nextState == 102)) {
            this.originX = 235 - this.slideTarget;
            // Centres the map vertically in a 236-pixel band starting at y 60. A width of 480
            // gives 60 + (236 - 120) / 2 = 118.
            this.originY = 60 + (236 - this.width / 4) / 2;
            graphics.setClip(0, 0, 240, 320);
            if (this.inReplay) {
                // The stride equals the map row length (cellsY*2). Replay centres the map around
                // (200, 141).
                graphics.drawRGB(this.pixels, 0, this.cellsY * 2, 200 - this.cellsY, 135 - this.cellsX + 6, this.cellsY * 2, this.cellsX * 2, true);
            }
            else {
                // While the panel slides, only the part left of the screen edge is drawn.
                graphics.drawRGB(this.pixels, 0, this.cellsY * 2, 235 - this.slideOffset, this.originY, Math.min(this.cellsY * 2, this.slideOffset + 5), this.cellsX * 2, true);
            }
            // Markers are drawn only once the panel has fully slid in.
            if (this.panelOpen && this.slideOffset == this.slideTarget) {
                if (this.inReplay) {
                    this.originX = 200 - this.cellsY;
                    this.originY = 135 - this.cellsX + 6;
                    // Each hole has a group of 4 points in Field.levelTable. The first three are
                    // drawn as black, blue and white squares, scaled the same way as the ball.
                    final int originX = this.originX + Field.teeAndCupPoints[(this.game.currentHole - 1) * 4][0] * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    final int originY = this.originY + Field.teeAndCupPoints[(this.game.currentHole - 1) * 4][1] * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(originX - 1, originY - 1, 3, 3);
                    final int originX2 = this.originX + Field.teeAndCupPoints[(this.game.currentHole - 1) * 4 + 1][0] * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    final int originY2 = this.originY + Field.teeAndCupPoints[(this.game.currentHole - 1) * 4 + 1][1] * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    graphics.setColor(255);
                    graphics.fillRect(originX2 - 1, originY2 - 1, 3, 3);
                    final int originX3 = this.originX + Field.teeAndCupPoints[(this.game.currentHole - 1) * 4 + 2][0] * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    final int originY3 = this.originY + Field.teeAndCupPoints[(this.game.currentHole - 1) * 4 + 2][1] * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    graphics.setColor(16777215);
                    graphics.fillRect(originX3 - 1, originY3 - 1, 3, 3);
                    return;
                }
                else {
                    final int originX4 = this.originX + this.game.course.ballX * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    final int originY4 = this.originY + this.game.course.ballY * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    graphics.setClip(this.originX, this.originY, this.cellsY * 2, this.cellsX * 2);
                    if (Field.overPower) {
                        graphics.setColor(255, 0, 0);
                    }
                    else {
                        graphics.setColor(255, 255, 0);
                    }
                    int n = this.originX + this.game.course.aimX * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    int n2 = this.originY + this.game.course.aimY * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    // The target marker is clamped to the map edges so it is never drawn outside
                    // the panel.
                    if (n < this.originX) {
                        n = this.originX;
                    }
                    if (n > this.originX + this.cellsY * 2) {
                        n = this.originX + this.cellsY * 2;
                    }
                    if (n2 < this.originY) {
                        n2 = this.originY;
                    }
                    if (n2 > this.originY + this.cellsX * 2) {
                        n2 = this.originY + this.cellsX * 2;
                    }
                    graphics.drawLine(originX4, originY4, n, n2);
                    final int angleBetween = Geometry.angleBetween(originX4, originY4, n, n2);
                    // The line is thickened with neighbours at right angles to it: side by side
                    // horizontally when it runs mostly vertical, and above and below when it runs
                    // mostly horizontal.
                    if ((angleBetween < 45 && angleBetween >= 0) || (angleBetween > 135 && angleBetween < 225) || angleBetween > 315) {
                        graphics.setColor(0, 0, 0);
                        graphics.drawLine(originX4 - 1, originY4, n - 1, n2);
                        graphics.drawLine(originX4 + 1, originY4, n + 1, n2);
                    }
                    else {
                        graphics.setColor(0, 0, 0);
                        graphics.drawLine(originX4, originY4 - 1, n, n2 - 1);
                        graphics.drawLine(originX4, originY4 + 1, n, n2 + 1);
                    }
                    if (Field.overPower) {
                        // While flashing, the target icon is hidden for counts 0..4 and shown for
                        // 5..12, so it blinks every 13 frames.
                        if (this.trailCounter > 4) {
                            graphics.setClip(n - 2, n2 - 2, 5, 5);
                            graphics.drawImage(this.ballImage, n - 2 - 13, n2 - 2 - 34, 0);
                        }
                        ++this.trailCounter;
                        if (this.trailCounter > 12) {
                            this.trailCounter = 0;
                        }
                    }
                    else {
                        graphics.setClip(n - 2, n2 - 2, 5, 5);
                        graphics.drawImage(this.ballImage, n - 2 - 20, n2 - 2 - 35, 0);
                    }
                    graphics.setClip(originX4 - 3, originY4 - 3, 7, 7);
                    graphics.drawImage(this.game.ball.icon, originX4 - 3 - 47, originY4 - 3 - 36, 20);
                    final int originX5 = this.originX + this.game.course.startX * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    final int originY5 = this.originY + this.game.course.startY * 100 / HoleRenderer.holeLengths[this.game.currentHole - 1];
                    graphics.setClip(originX5, originY5 - 7, 5, 7);
                    graphics.drawImage(this.ballImage, originX5 - 1, originY5 - 7 - 26, 20);
                }
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }
    
    private void drawSpeedometer(final Graphics graphics) {
        // swayTimer runs 0, 4, ... 28 and then wraps, moving the wind arrow along its direction.
        this.swayTimer += 4;
        if (this.swayTimer > 28) {
            this.swayTimer = 0;
        }
        this.drawPanelFrame(graphics, 193, 20, 42);
        int n2;
        int n3;
        int n4;
        int n5;
        int regionY;
        int n6;
        // Each direction sets the arrow's start, size, sprite row and transform. Direction 0 means
        // no wind and shows only the text. Direction 4 and any unknown value use the default
        // entry.
        switch (this.windDirection) {
            case 0: {
                this.game.menu.drawTextAt("0 MPH", 235, 66, 0, graphics, 1);
                return;
            }
            case 1: {
                n2 = 196 + this.swayTimer;
                n3 = 35;
                n4 = 14;
                n5 = 14;
                regionY = 0;
                n6 = 6;
                break;
            }
            case 2: {
                n2 = 190 + this.swayTimer;
                n3 = 56 - this.swayTimer;
                n4 = 12;
                n5 = 14;
                regionY = 15;
                n6 = 3;
                break;
            }
            case 3: {
                n2 = 207;
                n3 = 56 - this.swayTimer;
                n4 = 14;
                n5 = 15;
                regionY = 0;
                n6 = 3;
                break;
            }
            case 5: {
                n2 = 230 - this.swayTimer;
                n3 = 35;
                n4 = 14;
                n5 = 14;
                regionY = 0;
                n6 = 5;
                break;
            }
            case 6: {
                n2 = 228 - this.swayTimer;
                n3 = 21 + this.swayTimer;
                n4 = 12;
                n5 = 14;
                regionY = 15;
                n6 = 0;
                break;
            }
            case 7: {
                n2 = 207;
                n3 = 23 + this.swayTimer;
                n4 = 14;
                n5 = 15;
                regionY = 0;
                n6 = 0;
                break;
            }
            case 8: {
                n2 = 196 + this.swayTimer;
                n3 = 23 + this.swayTimer;
                n4 = 12;
                n5 = 14;
                regionY = 15;
                n6 = 6;
                break;
            }
            default: {
                n2 = 230 - this.swayTimer;
                n3 = 56 - this.swayTimer;
                n4 = 12;
                n5 = 14;
                regionY = 15;
                n6 = 5;
                break;
            }
        }
        graphics.setClip(n2, n3, n4, n5);
        // Narrows the clip to the inside of the frame, so the moving arrow never draws over the
        // border.
        graphics.clipRect(199, 26, 30, 30);
        graphics.drawRegion(this.iconSheet, 74, regionY, n4, n5, n6, n2, n3, 20);
        this.game.menu.drawTextAt(this.windSpeed + " MPH", 235, 66, 0, graphics, 1);
        graphics.setClip(0, 0, 240, 320);
    }
    
    private String terrainName(final int n) {
        switch (n) {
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
    
    private void drawStrokeHint(final int n, final Graphics graphics) {
        String s = "";
        String s2 = "";
        if (n <= 0) {
            if (n == 0) {
                s = this.game.labels[209];
                s2 = this.game.labels[210];
            }
            if (n == -1) {
                s = this.game.labels[209];
                s2 = this.game.labels[211];
            }
            if (n == -2) {
                s = this.game.labels[209];
                s2 = this.game.labels[212];
            }
            if (n < -2) {
                s = this.game.labels[209];
                s2 = this.game.labels[213];
            }
        }
        // Match modes replace the result text. The stroke test compares against limits[1] - 1 when
        // skipFlags[1] is set, and against limits[1] otherwise.
        if ((this.game.playMode == 6 || this.game.playMode == 5) && (((!this.game.holedOut[1] || this.strokes < this.game.strokeCounts[1] - 1) && !this.game.holedOut[1]) ? (this.strokes < this.game.strokeCounts[1]) : (this.strokes < this.game.strokeCounts[1] - 1))) {
            s = this.game.labels[206];
            s2 = this.game.labels[208];
            if (this.game.playMode == 6) {
                boolean b = false;
                final int n4 = 0;
                int n5 = 1;
                int n6 = 18;
                int n7 = 10;
                // modeIndex picks the hole range and the hole count needed: 0 means holes 1..9, 1
                // means holes 10..18, and anything else all 18 holes. The check needs 5 holes
                // played in 9-hole play and 10 in 18-hole play.
                if (this.game.holeSet == 0) {
                    n7 = 5;
                    n5 = 1;
                    n6 = 9;
                }
                else if (this.game.holeSet == 1) {
                    n7 = 5;
                    n5 = 10;
                    n6 = 18;
                }
                if (this.game.currentHole == n6) {
                    b = true;
                }
                else if (this.game.currentHole - n5 + 1 < n7) {
                    b = false;
                }
                else {
                    int n8 = 0;
                    int n9 = 0;
                    // The holes left after this one. The match is decided when the holes won
                    // (counting this one) outnumber the holes lost plus the holes remaining.
                    final int n11 = n6 - n5 + 1 - (this.game.currentHole - n5 + 1);
                    for (int j = n5; j < this.game.currentHole; ++j) {
                        if (this.game.scores[n4 + j - 1] > this.game.scores[18 + j - 1]) {
                            ++n8;
                        }
                        else if (this.game.scores[n4 + j - 1] < this.game.scores[18 + j - 1]) {
                            ++n9;
                        }
                    }
                    ++n8;
                    if (n8 > n9 + n11) {
                        b = true;
                    }
                }
                if (b) {
                    s = this.game.labels[206];
                    s2 = this.game.labels[207];
                }
            }
        }
        this.game.menu.drawTextAt(s, 21, 125, 0, graphics, 0);
        this.game.menu.drawTextAt(s2, 21, 145, 0, graphics, 0);
    }
    
    private void drawWindPanel(final Graphics graphics) {
        this.drawPanelFrame(graphics, 5, 20, 42);
        switch (this.game.shotMeter.slotStep) {
            case 1:
            case 2: {
                if (this.alertFlags[2]) {
                    this.drawArrowIcon(2, graphics);
                    break;
                }
                graphics.setClip(12, 27, 27, 30);
                graphics.drawImage(this.iconSheet, -12, 27, 0);
                break;
            }
            case 3: {
                if (this.alertFlags[2]) {
                    this.drawArrowIcon(2, graphics);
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
    
    private String clubName(final int n) {
        String s = "";
        switch (n) {
            // Slots 1..15 map to club labels. Slots 14 and 15 share one label, and any other slot
            // gives an empty name.
            case 1: {
                s = this.game.labels[144] + "1";
                break;
            }
            case 2: {
                s = this.game.labels[144] + "3";
                break;
            }
            case 3: {
                s = this.game.labels[144] + "5";
                break;
            }
            case 4: {
                s = this.game.labels[145] + "2";
                break;
            }
            case 5: {
                s = this.game.labels[145] + "3";
                break;
            }
            case 6: {
                s = this.game.labels[145] + "4";
                break;
            }
            case 7: {
                s = this.game.labels[145] + "5";
                break;
            }
            case 8: {
                s = this.game.labels[145] + "6";
                break;
            }
            case 9: {
                s = this.game.labels[145] + "7";
                break;
            }
            case 10: {
                s = this.game.labels[145] + "8";
                break;
            }
            case 11: {
                s = this.game.labels[145] + "9";
                break;
            }
            case 12: {
                s = this.game.labels[146];
                break;
            }
            case 13: {
                s = this.game.labels[147];
                break;
            }
            case 14:
            case 15: {
                s = this.game.labels[148];
                break;
            }
            default: {
                break;
            }
        }
        return s;
    }
    
    public final boolean hasHint() {
        HoleRenderer.hintText = "";
        HoleRenderer.hintType = 0;
        boolean b = false;
        final byte aim = this.game.course.terrainAt(this.game.ball.posX, this.game.ball.posY);
        // Spots of kind 8 or 12, or terrain 4, give the same hint. Terrain 5 and the kind-1 strike
        // on terrain 8 replace that text with their own.
        if (this.game.ball.state == 8 || this.game.ball.state == 12 || aim == 4) {
            HoleRenderer.hintText = this.game.labels[201];
            b = true;
        }
        if (aim == 5) {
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
        else if (!b && this.game.shotMeter.strikeType == 1 && aim == 8) {
            if (this.game.shotMeter.displayPower > 36) {
                HoleRenderer.hintText = this.game.labels[205];
            }
            else {
                HoleRenderer.hintText = this.game.labels[200];
            }
            HoleRenderer.hintType = 2;
        }
        // Once the stroke count reaches the hole's limit, no hint is shown.
        if (this.game.shotMeter.pendingOffset >= GameState.HOLE_PARS[this.game.currentHole - 1]) {
            HoleRenderer.hintType = 0;
            HoleRenderer.hintText = "";
        }
        // This compares references, not contents. It works because hintText is set either to the
        // "" literal or to a text entry, so a text entry that is empty but a separate string
        // object still counts as a hint.
        return HoleRenderer.hintText != "";
    }
}
