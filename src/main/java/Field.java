/*
 * Holds one hole's course data and draws every view of it through MIDP Graphics. The asset loaders
 * fill the tile sheet, HUD image, palette, run-length coded tile bitmap and green height map.
 * reset and loadLevel then read the hole's tile map, tee, cup and fixed green grid layout from
 * gameState. The key handlers move the aim point and heading, then call a renderer: renderView for
 * the scrolling top-down map, drawTerrain for the 80 pixel perspective strip, drawTerrainFull for
 * the 160 pixel green view with its height grid, and drawFlag, drawBallFlight and drawHud on top.
 * Each perspective row samples tile bitmap texels along a Geometry.scanLine, maps them through the
 * palette and adds random noise. bufferImage is both the wrapping tile cache and the target of the
 * terrain panels; dirtyFlag chooses between rebuilding a panel and reusing the image, and
 * redrawAll forces a full tile repaint.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Renders the top-down course view from a 16x16 tile map, the perspective
// terrain panel with its height grid, the ball flight arc, the flag marker
// and the aiming HUD.
public final class Field {
    /**
     * Chunk 5 becomes the tile sheet drawn by drawTileRegion and chunk 12 the HUD image drawn by
     * drawHud; any other id is ignored. A decode failure is swallowed and leaves the earlier image
     * in place, which is null before the first successful load.
     */
    public void loadImage(byte[] data, int chunkId) {
        try {
            if (chunkId == 5)
                this.tileImage = Image.createImage(data, 0, data.length);
            if (chunkId == 12)
                this.hudImage = Image.createImage(data, 0, data.length);
        } catch (Exception ignore) {
        }
    }
    /**
     * Shared game state: current hole, players and their positions, ball, shot meter, screen id
     * and the other renderers are all read through it.
     */
    GameState gameState;

    /**
     * Set by markStale; on screen 205 drawFlag recomputes the cached landing flag once and then
     * clears it.
     */
    public boolean landingFlagStale;

    /**
     * Map width in 16 pixel tiles, from mapWidth / 16.
     */
    private int tilesAcross;

    /**
     * Map height in tiles; it is also the column stride of tileData, whose index is tileX *
     * tilesDown + tileY.
     */
    private int tilesDown;

    /**
     * Map size in pixels, read from the first four bytes of the decoded level map (height first,
     * then width).
     */
    public int mapWidth;

    public int mapHeight;

    /**
     * One entry per tile, column by column. Values from 536870912 (0x20000000) up carry a
     * transform 1 to 3 in the top bits, a multiple of 0x20000000 added to the tile index; every
     * reader strips it the same way before using the index.
     */
    private int[] tileData;

    /**
     * Terrain code under the ball as returned by terrainAt; updateLie turns it into liePercent.
     */
    public int terrainType;

    /**
     * Tee and cup in map pixels, chosen from teeAndCupPoints by loadStartPositions.
     */
    public int startX;

    public int startY;

    public int goalX;

    public int goalY;

    /**
     * True when the requested distance exceeds the shot meter range checked in handleKey,
     * handleAim and resetAim; drawBallFlight then draws the unsafe colour pair whatever the
     * landing terrain.
     */
    public static boolean overPower = false;

    /**
     * Rows are indexed (hole - 1) * 4 + k; loadStartPositions takes k = 2 at skill level 0, k = 1
     * at skill level 1, k = 0 otherwise, and always k = 3 for the cup.
     */
    public static final short teeAndCupPoints[][] = { // tee and cup positions, four entries per hole
            // black, blue and white tee, then the cup; the black tee is HoleRenderer.holeLengths[hole - 1] below the cup
            { 128, 864 }, { 128, 832 }, { 128, 800 }, { 128, 64 }, // hole 1
            { 128, 1064 }, { 128, 1032 }, { 128, 1000 }, { 128, 64 }, // hole 2
            { 128, 914 }, { 128, 882 }, { 128, 850 }, { 128, 64 }, // hole 3
            { 128, 584 }, { 128, 552 }, { 128, 520 }, { 128, 64 }, // hole 4
            { 128, 1342 }, { 128, 1310 }, { 128, 1278 }, { 128, 64 }, // hole 5
            { 128, 864 }, { 128, 832 }, { 128, 800 }, { 128, 64 }, // hole 6
            { 128, 664 }, { 128, 632 }, { 128, 600 }, { 128, 64 }, // hole 7
            { 128, 1094 }, { 128, 1062 }, { 128, 1030 }, { 128, 64 }, // hole 8
            { 128, 864 }, { 128, 832 }, { 128, 800 }, { 128, 64 }, // hole 9
            { 128, 1184 }, { 128, 1152 }, { 128, 1120 }, { 128, 64 }, // hole 10
            { 128, 1034 }, { 128, 1002 }, { 128, 970 }, { 128, 64 }, // hole 11
            { 128, 1044 }, { 128, 1012 }, { 128, 980 }, { 128, 64 }, // hole 12
            { 128, 794 }, { 128, 762 }, { 128, 730 }, { 128, 64 }, // hole 13
            { 128, 594 }, { 128, 562 }, { 128, 530 }, { 128, 64 }, // hole 14
            { 128, 1314 }, { 128, 1282 }, { 128, 1250 }, { 128, 64 }, // hole 15
            { 128, 864 }, { 128, 832 }, { 128, 800 }, { 128, 64 }, // hole 16
            { 128, 574 }, { 128, 542 }, { 128, 510 }, { 128, 64 }, // hole 17
            { 128, 1094 }, { 128, 1062 }, { 128, 1030 }, { 128, 64 }, // hole 18
    };

    /**
     * Every hole uses the same 96 x 96 square at (80, 16); loadLevel copies the row into boundX,
     * boundY, boundWidth and boundHeight, and drawTerrainFull samples heightMap only for points
     * strictly inside it.
     */
    private static final short greenBounds[][] = { // bounds of the green's height map, per hole
            // x, y, width, height of the green
            { 80, 16, 96, 96 },
            { 80, 16, 96, 96 },
            { 80, 16, 96, 96 },
            { 80, 16, 96, 96 },
            { 80, 16, 96, 96 },
            { 80, 16, 96, 96 },
            { 80, 16, 96, 96 },
            { 80, 16, 96, 96 },
            { 80, 16, 96, 96 },
            { 80, 16, 96, 96 },
            { 80, 16, 96, 96 },
            { 80, 16, 96, 96 },
            { 80, 16, 96, 96 },
            { 80, 16, 96, 96 },
            { 80, 16, 96, 96 },
            { 80, 16, 96, 96 },
            { 80, 16, 96, 96 },
            { 80, 16, 96, 96 },
    };

    /**
     * Screen position of the cup, written by drawFlag and drawHud; handleNavigation also keeps the
     * target marker within limits measured from cupScreenY.
     */
    public int cupScreenX;

    public int cupScreenY;

    /**
     * Ball position in map pixels; the perspective panels use it as the camera origin and the
     * top-down view measures aim distance from it.
     */
    public int ballX, ballY;

    /**
     * Top-left corner of the top-down viewport in map pixels; renderView clamps it again before
     * drawing.
     */
    public int viewY, viewX;

    /**
     * Aim heading in degrees, kept in 0..360 by handleAim; it steers every scanLine of the
     * perspective panels and the default aim direction.
     */
    public int angle;

    public static int viewportWidth = 240;

    public static int viewportHeight = 320;

    /**
     * Height in pixels of the perspective panel at the bottom of the 320 pixel screen: 80 for the
     * strip, 160 for the green view; drawTerrainFull sets it to 80 while it renders each half and
     * back to 160 afterwards.
     */
    public int panelHeight;

    /**
     * When false, drawTerrain and drawTerrainFull skip all sampling and redraw the panel already
     * held in bufferImage.
     */
    public boolean dirtyFlag;

    private boolean showTarget; // the green view draws the aim line and target marker

    /**
     * Makes drawTerrainFull overlay the green's height grid; cleared once the ball reaches state 7
     * in handleNavigation.
     */
    boolean showGrid;

    public short gridHeights[][]; // cached terrain height per grid cell

    public short gridScreenX[][], gridScreenY[][]; // screen positions of the terrain grid

    /**
     * Green rectangle of the current hole in map pixels; heightMap is addressed by (x - boundX) *
     * boundHeight + (y - boundY).
     */
    private int boundX;

    private int boundY;

    private int boundWidth;

    private int boundHeight;

    /**
     * 96 x 96 heights of 0..15 stored column by column, filled by decodeHeightMap.
     */
    private byte[] heightMap;

    /**
     * Source of the per-pixel brightness noise added by fillRow.
     */
    Random random;

    public int par;

    /**
     * Distance subtracted from rowDistance before each scanLine; drawTerrainFull sets it to 5
     * while rendering the green and restores 11 afterwards.
     */
    private static int cameraSetback = 11;

    /**
     * Tiles per row of the tile sheet; 13 tiles of 16 pixels give the 208 pixel stride used to
     * index tileBitmap.
     */
    private int tilesPerRow;

    /**
     * The horizon flag steps by one pixel on every third drawFlag call: bobTimer counts 0, 1, 2
     * and the step happens once it exceeds bobDelay.
     */
    private static int bobDelay = 1;

    private static int bobMax = 0;

    /**
     * bobOffset swings between bobMin and bobMax: starting at 0 it steps to 1, is clamped back to
     * 0 and turns down, falls to -3, overshoots to -4, is clamped to -3 and turns up again.
     */
    private static int bobMin = -3;

    private int bobTimer;

    private int bobOffset;

    private boolean bobDown;

    /**
     * Extra downward shift of the panel and flag while fading; handleAim raises it by 2 per frame
     * up to 24.
     */
    public int fadeOffset;

    public boolean fading;

    /**
     * Palette indices of the whole tile sheet, 208 pixels wide; 69888 bytes are 336 rows, that is
     * 21 rows of tiles. Entries are 0..7 because decodeRle stores larger values as 0.
     */
    private byte tileBitmap[];

    /**
     * Colour choice for the flight arc, set in drawBallFlight from the landing terrain and
     * overPower.
     */
    private boolean safeLanding;

    /**
     * Pixels the aim point moves per key event; it grows with holdCount so a held key accelerates.
     */
    private int moveStep;

    /**
     * Set once the player moves the aim or the club; while it is false handleKey recentres the
     * view on the aim point each call.
     */
    public boolean dragging;

    /**
     * Filled in the constructor for rows 1..80; index 0 stays 0 and is only read by the row
     * comparisons of drawTerrainFull.
     */
    char[] rowDistance;

    char[] rowSpan;

    /**
     * Offset of the green target marker from the cup on screen, kept within plus or minus 50
     * horizontally and 20 vertically by handleNavigation.
     */
    int targetOffsetX, targetOffsetY;

    /**
     * Aim distance in map pixels; shot meter distances are doubled and map distances halved when
     * the two are exchanged.
     */
    public int distance;

    /**
     * Half the ball-to-cup distance in map pixels; drawFlag switches from the horizon flag to the
     * near flag below 11.
     */
    public int cupDistance;

    private Image tileImage;

    private Image hudImage;

    /**
     * 272 x 352 pixel image that wraps in both directions so renderView can scroll by repainting
     * only newly exposed tiles; the terrain panels are also written into its top-left corner.
     */
    public Image bufferImage;

    public Graphics bufferGraphics;

    /**
     * 272 pixels is 17 tiles, exactly the inclusive column range tileStartX..tileStartX + 16 of
     * renderView; 352 is the 22 rows tileStartY..tileStartY + 21.
     */
    int bufferWidth;

    int bufferHeight;

    /**
     * Makes the next renderView repaint the whole visible tile range before scrolling updates
     * resume.
     */
    boolean redrawAll;

    /**
     * Tile range currently painted into bufferImage; renderView compares it with the new range to
     * find the columns and rows to repaint.
     */
    int cachedLeft;

    int cachedTop;

    int cachedRight;

    int cachedBottom;

    /**
     * Aim point in map pixels, -1 until resetShot or resetAim places it.
     */
    public int aimX;

    public int aimY;

    /**
     * Number of consecutive direction key events; any other key or release resets it.
     */
    private int holdCount;

    /**
     * Key of the previous handleKey call, so held club keys change the club only on the first
     * event.
     */
    int lastKey;

    /**
     * Curve of the flight arc, 12 * angleDelta / 60: an angle difference of 20 degrees gives 4,
     * one of -7 gives -1.
     */
    public int spin;

    int targetAngle;

    int turnDir;

    public int angleDelta;

    int pendingDelta;

    int lastDir;

    /**
     * Percentage of normal distance allowed by the current lie, set by updateLie.
     */
    public int liePercent;

    /**
     * 240 x 80 ARGB pixels, one panel pass; row index is panelHeight - row, so panel row 1 is the
     * bottom line.
     */
    private int[] frameBuffer;

    short pointBuffer[][] = new short[300][2]; // line and scan point coordinates

    /**
     * Palette index and height per scan point; both are grown to Geometry.pointCount when a scan
     * returns more points.
     */
    int[] colorBuffer;

    int[] sampleBuffer;

    short heights[]; // height profile along the aim line

    /**
     * Number of tile bitmap bytes decodeRle produces.
     */
    int tileBufferSize;

    int palette[]; // tile palette

    /**
     * Three scroll offsets in 0..239 that move by 2, 3 and 5 pixels per 5 degree turn step.
     */
    int waveOffsets[];

    /**
     * Animation phase 0..3 that moves the arc dots a third of a step per frame.
     */
    int arcFrame;

    /**
     * Screen x where the arc starts; copied to the ball and golfer once the aim settles in
     * handleAim.
     */
    int launchScreenX;

    /**
     * Bounce counter 0..8 of the green target marker; divided by 3 it lifts the marker 0 to 2
     * pixels.
     */
    private int animFrame;

    /**
     * Landing flag geometry cached by drawFlag on screen 205 while landingFlagStale is false.
     */
    int landingFlagX, landingFlagY;

    int landingPoleHeight;

    int flagHeight;

    int landingCupAngle;

    /**
     * Lateral offset from Geometry.lateralOffset; drawBallFlight shifts the arc by apex * aimSlope
     * / 100 pixels.
     */
    public static int aimSlope;

    public Field(GameState gameState) {
        cupScreenY = 0;
        ballX = 0;
        ballY = 0;
        viewY = 0;
        viewX = 0;
        angle = 0;
        // Room for 2666 tiles of 16 x 16 pixels; loadLevel writes tilesAcross * tilesDown entries
        // into it.
        tileData = new int[2666];
        panelHeight = 80;
        dirtyFlag = true;
        showGrid = true;
        gridHeights = new short[13][12];
        gridScreenX = new short[13][12];
        gridScreenY = new short[13][12];
        // 9216 bytes are the 96 x 96 green height map.
        heightMap = new byte[9216];
        random = new Random();
        par = 5;
        tilesPerRow = 13;
        bobTimer = 0;
        bobOffset = bobMax;
        bobDown = false;
        fadeOffset = 0;
        fading = false;
        tileBitmap = new byte[69888];
        moveStep = 0;
        dragging = false;
        // ground view per panel row 1..80 (from the bottom; the 160 high green view draws each row twice):
        // rowDistance = distance ahead of the view point, which sits cameraSetback (5 on the green) behind the ball,
        // taken from hudDepthFor so the hole marker and aim line sit on their ground; rowSpan = spanForDepth
        rowDistance = new char[81];
        rowSpan = new char[81];
        int dist = 0;
        for (int row = 1; row <= 80; row++) {
            // hudDepthFor grows with dist, so the loop finds the first distance whose depth
            // reaches 2 * row - 1. hudDepthFor(0) is 37, so rows 1 to 19 keep dist 0 and
            // rowDistance 5; row 20 needs 39 and moves to dist 4 (depth 67), giving 9; row 80
            // needs 159, first reached at dist 90, giving 95.
            while (hudDepthFor(dist) < 2 * row - 1)
                dist++;
            rowDistance[row] = (char) (dist + 5);
            // spanForDepth is given the row itself as a depth: rows 1 to 24 span 6, row 80 spans
            // 212.
            rowSpan[row] = (char) spanForDepth(row);
        }
        distance = 0;
        cupDistance = 0;
        aimX = -1;
        aimY = -1;
        holdCount = 0;
        lastKey = 0;
        spin = 0;
        turnDir = 0;
        angleDelta = 0;
        pendingDelta = 0;
        lastDir = 0;
        // 19200 ints are 240 x 80 pixels, one panel pass.
        frameBuffer = new int[19200];
        colorBuffer = new int[300];
        sampleBuffer = new int[300];
        heights = new short[150];
        tileBufferSize = 69888;
        palette = new int[0];
        waveOffsets = new int[] { 0, 0, 0 };
        arcFrame = 0;
        launchScreenX = 120;
        animFrame = 0;
        landingFlagX = 0;
        landingFlagY = 0;
        flagHeight = 7;
        // Sized to hold 17 x 22 tiles, one more column and row than the 15 x 20 tiles of the 240 x
        // 320 viewport, so partly visible tiles fit.
        this.bufferWidth = 272;
        this.bufferHeight = 352;
        this.bufferImage = Image.createImage(this.bufferWidth, this.bufferHeight);
        this.bufferGraphics = this.bufferImage.getGraphics();
        redrawAll = true;
        this.gameState = gameState;
    }


    /**
     * Each packed row is 48 bytes for 96 heights, 4608 bytes in all; input that ends early throws,
     * the exception is swallowed and the rest of the map keeps its old values.
     */
    public void decodeHeightMap(byte[] packedHeights) {
        try {
            // Fixed at 96 x 96 here; loadLevel later overwrites both from greenBounds, which uses
            // the same size.
            this.boundWidth = 96;
            this.boundHeight = 96;
            int k = 0; // byte index into packedHeights
            for (int y = 0; y < this.boundHeight; y++)
                for (int x = 0; x < this.boundWidth - 1; x += 2) {
                    byte b = packedHeights[k++]; // each byte holds two 4-bit heights
                    // Storage is column by column: byte 0x3A at x = 0, y = 0 puts 3 at
                    // heightMap[0] and 10 at heightMap[96].
                    this.heightMap[(x + 1) * this.boundHeight + y] = (byte) (b & 0xf);
                    this.heightMap[x * this.boundHeight + y] = (byte) ((b & 0xf0) >> 4); // high nibble = left pixel, low = right
                }
        } catch (Exception exception) {
        }
    }

    /**
     * loadLevel must run first because terrainAt reads the new tile map, tee and cup; par stays
     * unchanged for hole numbers above 18.
     */
    public void reset() {
        panelHeight = 80;
        loadLevel();
        dirtyFlag = true;
        terrainType = terrainAt(ballX, ballY);
        liePercent = 100;
        if (gameState.currentHole <= 18)
            par = GameState.HOLE_PARS[gameState.currentHole - 1]; // par of this hole
    }

    private void loadLevel() {
        try {
            // The hole's map block index is (hole - 1) * 2.
            byte map[] = gameState.decodeMap((gameState.currentHole - 1) * 2); // decode compressed level map
            int pos = 0;
            // Two big-endian 16-bit sizes, height first: bytes 0x04 0x80 give 1152 pixels, which
            // is 72 tile rows.
            mapHeight = (map[pos++] & 0xff) * 256 + (map[pos++] & 0xff);
            mapWidth = (map[pos++] & 0xff) * 256 + (map[pos++] & 0xff);
            tilesDown = mapHeight / 16;
            tilesAcross = mapWidth / 16;
            // map.o lists the tiles row by row; tileData keeps them column by column (tileX * tilesDown + tileY)
            for (int tileY = 0; tileY < tilesDown; tileY++)
                for (int tileX = 0; tileX < tilesAcross; tileX++) {
                    tileData[tileX * tilesDown + tileY] = map[pos++] & 0xff; // copy tile data
                    // A byte of 252 or more is an escape: 255 - byte gives the transform and the
                    // next byte the tile index. Bytes 254 then 7 store 7 + 1 * 0x20000000; byte
                    // 255 gives transform 0 and only the next byte counts.
                    if (tileData[tileX * tilesDown + tileY] >= 252) {
                        // flip mode goes into the top bits, the tile index follows
                        tileData[tileX * tilesDown + tileY] = 255 - tileData[tileX * tilesDown + tileY];
                        tileData[tileX * tilesDown + tileY] = (map[pos++] & 0xff) + tileData[tileX * tilesDown + tileY]
                                * 0x20000000;
                    }
                }

        } catch (Exception exception) {
        }
        // Runs after the decoded map array goes out of scope so its memory can be reclaimed before
        // the grid is set up.
        System.gc();
        // A hole number outside 1..18 throws here, outside the try blocks.
        boundX = greenBounds[gameState.currentHole - 1][0];
        boundY = greenBounds[gameState.currentHole - 1][1];
        boundWidth = greenBounds[gameState.currentHole - 1][2];
        boundHeight = greenBounds[gameState.currentHole - 1][3];
        try {
            loadStartPositions();
            for (int gridRow = 0; gridRow < 13; gridRow++)
                for (int gridCol = 0; gridCol < 12; gridCol++)
                    gridHeights[gridRow][gridCol] = 0;

            // Screen rows of the green grid are the same for every column; rows 11 and 12 share
            // 283, and drawTerrainFull never samples row 12.
            for (int gridCol = 0; gridCol < 12; gridCol++) {
                gridScreenY[0][gridCol] = 151;
                gridScreenY[1][gridCol] = 158;
                gridScreenY[2][gridCol] = 161;
                gridScreenY[3][gridCol] = 167;
                gridScreenY[4][gridCol] = 175;
                gridScreenY[5][gridCol] = 185;
                gridScreenY[6][gridCol] = 196;
                gridScreenY[7][gridCol] = 207;
                gridScreenY[8][gridCol] = 221;
                gridScreenY[9][gridCol] = 237;
                gridScreenY[10][gridCol] = 258;
                gridScreenY[11][gridCol] = 283;
                gridScreenY[12][gridCol] = 283;
                // Columns default to -1, so nodes not listed below stay off screen to the left;
                // drawTerrainFull clamps such x values to 0..239 when it samples heights.
                for (int gridRow = 0; gridRow < 13; gridRow++)
                    gridScreenX[gridRow][gridCol] = -1;
            }

            // Only the left half, columns 0 to 5, is listed; the loop below mirrors it around x =
            // 120.
            gridScreenX[1][5] = 120;
            gridScreenX[1][4] = 117;
            gridScreenX[1][3] = 115;
            gridScreenX[1][2] = 110;
            gridScreenX[1][1] = 102;
            gridScreenX[1][0] = 95;
            gridScreenX[2][5] = 119;
            gridScreenX[2][4] = 116;
            gridScreenX[2][3] = 112;
            gridScreenX[2][2] = 105;
            gridScreenX[2][1] = 96;
            gridScreenX[2][0] = 85;
            gridScreenX[3][5] = 118;
            gridScreenX[3][4] = 113;
            gridScreenX[3][3] = 107;
            gridScreenX[3][2] = 95;
            gridScreenX[3][1] = 82;
            gridScreenX[3][0] = 53;
            gridScreenX[4][5] = 117;
            gridScreenX[4][4] = 109;
            gridScreenX[4][3] = 99;
            gridScreenX[4][2] = 82;
            gridScreenX[4][1] = 61;
            gridScreenX[4][0] = 29;
            gridScreenX[5][5] = 115;
            gridScreenX[5][4] = 103;
            gridScreenX[5][3] = 89;
            gridScreenX[5][2] = 66;
            gridScreenX[5][1] = 35;
            gridScreenX[6][5] = 114;
            gridScreenX[6][4] = 97;
            gridScreenX[6][3] = 79;
            gridScreenX[6][2] = 47;
            gridScreenX[6][1] = 29;
            gridScreenX[7][5] = 112;
            gridScreenX[7][4] = 92;
            gridScreenX[7][3] = 68;
            gridScreenX[7][2] = 30;
            gridScreenX[8][5] = 110;
            gridScreenX[8][4] = 84;
            gridScreenX[8][3] = 54;
            gridScreenX[9][5] = 107;
            gridScreenX[9][4] = 76;
            gridScreenX[9][3] = 39;
            gridScreenX[10][5] = 103;
            gridScreenX[10][4] = 65;
            gridScreenX[10][3] = 12;
            gridScreenX[11][5] = 99;
            gridScreenX[11][4] = 52;
            gridScreenX[12][5] = 99;
            gridScreenX[12][4] = 52;

            for (int gridRow = 0; gridRow < 13; gridRow++) {
                // Column 6 mirrors column 5 and column 11 mirrors column 0: row 1 column 11
                // becomes 240 - 95 = 145, and an unlisted -1 becomes 241.
                for (int gridCol = 6; gridCol < 12; gridCol++)
                    gridScreenX[gridRow][gridCol] = (short) (240 - gridScreenX[gridRow][11 - gridCol]); // mirror left half onto right half

            }

        } catch (Exception exception) {
        }
        // Every player starts the hole on the tee; in a multiplayer game their stored positions
        // are reset too.
        ballX = startX;
        ballY = startY;
        if (gameState.playerCount > 1) {
            for (int i = 0; i < gameState.playerCount; i++) {
                gameState.positions[gameState.order[i]][0] = startX;
                gameState.positions[gameState.order[i]][1] = startY;
            }
        }
        try {
            // The initial heading points from the tee at the cup.
            angle = Geometry.angleBetween(ballX, ballY, goalX, goalY);
        } catch (Exception exception1) {
            exception1.printStackTrace();
        }
    }

    /**
     * Draws the top-down map from the wrapping tile cache, repainting only tiles that scrolled
     * into view, and on screens 202 and 204 adds the cup marker and the other players' markers
     * with their names.
     */
    private void renderView(Graphics g) {
        int clampedX = viewX;
        int clampedY = viewY;
        if (viewX < 0)
            clampedX = 0;
        // The far clamps leave the view one pixel short of the last full viewport position, while
        // centerOn clamps to the exact edge.
        if (viewX > mapWidth - viewportWidth)
            clampedX = (mapWidth - viewportWidth) - 1;
        if (viewY < 0)
            clampedY = 0;
        if (viewY > mapHeight - viewportHeight)
            clampedY = (mapHeight - viewportHeight) - 1;

        int tileStartX = clampedX / 16;
        int tileStartY = clampedY / 16;
        // Inclusive tile ranges: 17 columns and 22 rows, matching the buffer size.
        int tileEndX = tileStartX + 15 + 1;
        int tileEndY = tileStartY + 20 + 1;

        // The first call after redrawAll paints the whole range and records it as cached.
        if (redrawAll) {
            redrawAll = false;
            drawTileRegion(tileStartX, tileStartY, tileEndX, tileEndY);
            cachedLeft = tileStartX;
            cachedTop = tileStartY;
            cachedRight = tileEndX;
            cachedBottom = tileEndY;
        }

        // Horizontal scroll: only the columns between the cached and the new range are painted.
        // Moving from left 3 to 4 paints column 20 alone; 20 * 16 % 272 = 48 is the slot that
        // column 3 held, so the buffer reuses it.
        if (cachedLeft != tileStartX) {
            int newStart;
            int newEnd;
            if (cachedLeft < tileStartX) {
                newStart = cachedRight + 1;
                newEnd = tileEndX;
            } else {
                newStart = tileStartX;
                newEnd = cachedLeft - 1;
            }
            // New columns are painted over the new row range, so a diagonal move also covers the
            // corner before the row update runs.
            drawTileRegion(newStart, tileStartY, newEnd, tileEndY);
            cachedLeft = tileStartX;
            cachedRight = tileEndX;
        }
        // Vertical scroll works the same way, painting new rows over the full new column range.
        if (cachedTop != tileStartY) {
            int newStart;
            int newEnd;
            if (cachedTop < tileStartY) {
                newStart = cachedBottom + 1;
                newEnd = tileEndY;
            } else {
                newStart = tileStartY;
                newEnd = cachedTop - 1;
            }
            drawTileRegion(tileStartX, newStart, tileEndX, newEnd);
            cachedTop = tileStartY;
            cachedBottom = tileEndY;
        }

        // Source offsets in the wrapping buffer; the end offsets tell whether the viewport wraps
        // past the right or bottom edge.
        int srcX = clampedX % bufferWidth;
        int srcY = clampedY % bufferHeight;
        int srcRight = (clampedX + viewportWidth) % bufferWidth;
        int srcBottom = (clampedY + viewportHeight) % bufferHeight;
        // the wrapping buffer is drawn in up to four pieces
        g.setClip(0, 0, 240, 320);
        // With no wrap the buffer is drawn once; each wrap adds a copy shifted by the buffer size,
        // so with srcBottom = 40 the second copy places the buffer's top rows at screen y 280.
        if (srcRight > srcX) {
            if (srcBottom > srcY) {
                drawBuffer(g, srcX, srcY, 0, 0);
            } else {
                drawBuffer(g, srcX, srcY, 0, 0);
                drawBuffer(g, srcX, 0, 0, 320 - srcBottom);
            }
        } else if (srcBottom > srcY) {
            drawBuffer(g, srcX, srcY, 0, 0);
            drawBuffer(g, 0, srcY, 240 - srcRight, 0);
        } else {
            drawBuffer(g, srcX, srcY, 0, 0);
            drawBuffer(g, srcX, 0, 0, 320 - srcBottom);
            drawBuffer(g, 0, srcY, 240 - srcRight, 0);
            drawBuffer(g, 0, 0, 240 - srcRight, 320 - srcBottom);
        }
        // Only the map aim screens show the cup marker and other players' positions.
        if (gameState.nextScreen == 202 || gameState.nextScreen == 204) {
            int markerX = gameState.course.toScreenX(gameState.course.goalX);
            int markerY = gameState.course.toScreenY(gameState.course.goalY);
            g.setClip(markerX - 1, markerY - 15, 7, 17);
            g.drawImage(gameState.holeRenderer.markerSheet, (markerX - 1) - 7, (markerY - 15) - 17, 0);
            g.setClip(0, 0, 240, 320);
            if (gameState.playerCount > 1) {
                for (int i = 0; i < gameState.playerCount; i++) {
                    // Markers are skipped for the current player, for players who have holed out
                    // and for players still standing on the tee.
                    if (gameState.order[i] != gameState.currentPlayer && !gameState.holedOut[gameState.order[i]]
                            && (gameState.positions[gameState.order[i]][0] != gameState.course.startX
                            || gameState.positions[gameState.order[i]][1] != gameState.course.startY)) {
                        markerX = gameState.course.toScreenX(gameState.positions[gameState.order[i]][0]);
                        markerY = gameState.course.toScreenY(gameState.positions[gameState.order[i]][1]);
                        int markerFrameX = 0;
                        if (gameState.order[i] == 0) {
                            if (!gameState.playingVijay)
                                markerFrameX = 1;
                            else
                                markerFrameX = 2;
                        } else if (gameState.playingVijay)
                            markerFrameX = 1;
                        else
                            markerFrameX = 2;
                        // The two branches reduce to a source x offset of 6 when exactly one of
                        // order[i] == 0 and the boolean tested is true, and 0 otherwise.
                        if (markerFrameX == 1)
                            markerFrameX = 6;
                        else
                            markerFrameX = 0;
                        // The clip selects one 6 x 6 frame from the marker sheet.
                        g.setClip(markerX - 3, markerY - 3, 6, 6);
                        g.drawImage(gameState.holeRenderer.markerSheet, (markerX - 3) - markerFrameX, (markerY - 3) - 34, 0);
                        g.setClip(0, 0, 240, 320);
                        // The label is picked by the same pair of tests as the marker frame and
                        // drawn above it.
                        String name = null;
                        if (gameState.order[i] == 0) {
                            if (!gameState.playingVijay)
                                name = gameState.userName;
                            else
                                name = "VIJAY";
                        } else if (gameState.playingVijay)
                            name = gameState.opponentName;
                        else
                            name = "VIJAY";
                        gameState.menu.drawTextAt(name, markerX - 1, markerY - 15, 1, g, 2);
                    }
                }

            }
            g.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Paints the inclusive tile range into bufferImage, wrapping destination coordinates at the
     * buffer size. Tiles outside the map are skipped and keep old pixels.
     */
    private void drawTileRegion(int fromTileX, int fromTileY, int toTileX, int toTileY) {
        // Destinations wrap with the buffer: tile column 20 lands at x 48.
        int dstX = (fromTileX * 16) % bufferWidth;
        int dstY = (fromTileY * 16) % bufferHeight;

        for (int tx = fromTileX; tx <= toTileX; tx++) {
            int py = dstY;
            for (int ty = fromTileY; ty <= toTileY; ty++) {
                int tileIdx = -1;
                if (tx >= 0 && tx < tilesAcross && ty >= 0 && ty < tilesDown) {
                    tileIdx = tx * tilesDown + ty;
                }
                if (tileIdx >= 0) {
                    int tId = tileData[tileIdx];
                    if (tId != -1) {
                        int transMode = 0;
                        // the top bits of the tile value select the transform
                        if (tId >= 1610612736) {
                            // The transform values are the Sprite constants: 1 mirrors vertically,
                            // 2 mirrors horizontally, 3 rotates by 180 degrees, which matches the
                            // texel lookups in terrainAt and the terrain panels.
                            transMode = 3;
                            tId -= 1610612736;
                        } else if (tId >= 1073741824) {
                            transMode = 2;
                            tId -= 1073741824;
                        } else if (tId >= 536870912) {
                            transMode = 1;
                            tId -= 536870912;
                        }
                        // Tile 27 sits at sheet column 1, row 2, so its source is (16, 32).
                        int sx = (tId % tilesPerRow) * 16;
                        int sy = (tId / tilesPerRow) * 16;
                        bufferGraphics.drawRegion(tileImage, sx, sy, 16, 16, transMode, dstX, py, 0);
                    }
                }
                // The row position wraps separately from the column, so a range that crosses the
                // bottom edge continues at the top of the buffer.
                py += 16;
                if (py >= bufferHeight) {
                    py -= bufferHeight;
                }
            }
            dstX += 16;
            if (dstX >= bufferWidth) {
                dstX -= bufferWidth;
            }
        }
    }

    /**
     * Draws the whole buffer shifted so that buffer pixel (srcX, srcY) lands at screen (dstX,
     * dstY); the caller's clip and the screen edge cut off the rest.
     */
    private void drawBuffer(Graphics g, int srcX, int srcY, int dstX, int dstY) {
        g.drawImage(bufferImage, dstX - srcX, dstY - srcY, 0);
    }

    /**
     * Starts a shot: the ball position comes from the ball, the tile cache is repainted, and the
     * aim goes to the current club's full distance along the heading, or to the cup when the cup
     * is nearer.
     */
    public void resetShot() {
        ballX = gameState.ball.posX;
        ballY = gameState.ball.posY;
        dragging = false;
        redrawAll = true;
        // The distance table holds 15 entries per attribute level, so the entry is (5 - attribute)
        // * 15 + club - 1; at attribute 5 club 1 is entry 0.
        distance = ShotMeter.clubDistances[(5 - gameState.activeAttributes[0]) * 15
                + gameState.shotMeter.club - 1] * 2;
        if (gameState.shotMeter.yardsToHole * 2 < distance) {
            aimX = goalX;
            aimY = goalY;
            distance = gameState.shotMeter.yardsToHole * 2;
        } else {
            // Geometry.sin and cos are used as values scaled by 10000; y decreases towards the top
            // of the map, so a heading of 0 moves the aim straight up.
            aimX = ballX + (distance * Geometry.sin(angle)) / 10000;
            aimY = ballY - (distance * Geometry.cos(angle)) / 10000;
        }
        spin = 0;
        // cupDistance uses the same halving as the rest of the class.
        cupDistance = Geometry.distance(ballX, ballY, goalX, goalY) / 2;
        if (cupDistance <= 0)
            cupDistance = 0;
    }

    public void toggleGrid() {
        showGrid = !showGrid;
        dirtyFlag = true;
    }

    /**
     * With instant set the point is centred; otherwise the view moves just enough to keep it in
     * the middle third. For a width of 240, a point 50 pixels from the left edge moves the view 30
     * pixels left so it sits at 80.
     */
    public void centerOn(int cx, int cy, boolean instant, Graphics g) {
        if (instant) {
            viewX = cx - viewportWidth / 2;
            viewY = cy - viewportHeight / 2;
        } else {
            if (cx - viewX < viewportWidth / 3)
                viewX += (cx - viewX) - viewportWidth / 3;
            if (cx - viewX > (viewportWidth * 2) / 3)
                viewX += (cx - viewX) - (viewportWidth * 2) / 3;
            if (cy - viewY < viewportHeight / 3)
                viewY += (cy - viewY) - viewportHeight / 3;
            if (cy - viewY > (viewportHeight * 2) / 3)
                viewY += (cy - viewY) - (viewportHeight * 2) / 3;
        }
        // The final clamp keeps the viewport inside the map; renderView then draws it.
        if (viewX < 0)
            viewX = 0;
        if (viewY < 0)
            viewY = 0;
        if (viewX > mapWidth - viewportWidth)
            viewX = mapWidth - viewportWidth;
        if (viewY > mapHeight - viewportHeight)
            viewY = mapHeight - viewportHeight;
        renderView(g);
    }

    /**
     * Moves the aim point or changes club on the top-down screen 202; every call ends by drawing
     * the map and remembering the key.
     */
    public void handleKey(int key, Graphics g) {
        if (gameState.nextScreen == 202) {
            int oldX = aimX;
            int oldY = aimY;
            // Step size rises with held events: 1 on the first, then 2 for counts 1 to 3, 4 for 4
            // to 7, 6 for 8 to 11.
            if (holdCount == 0)
                moveStep = 1;
            else
                moveStep = 2 * (1 + holdCount / 4); // linear
            int moved = 0; // 1 = aim moved, 2 = club changed
            switch (key) {
                case 1: // KEY_UP
                    aimY -= moveStep;
                    holdCount++;
                    dragging = true;
                    moved = 1;
                    break;
                case 2: // KEY_DOWN
                    aimY += moveStep;
                    holdCount++;
                    dragging = true;
                    moved = 1;
                    break;
                case 3: // KEY_LEFT
                    aimX -= moveStep;
                    holdCount++;
                    dragging = true;
                    moved = 1;
                    break;
                case 4: // KEY_RIGHT
                    aimX += moveStep;
                    holdCount++;
                    dragging = true;
                    moved = 1;
                    break;
                case 8:
                    // Club keys act only on the first event of a press; clubs wrap between 1 and
                    // 13 and the club kind follows the new number.
                    if (key != lastKey) { // first press
                        gameState.playSound(1);
                        gameState.shotMeter.club++;
                        if (gameState.shotMeter.club > 13)
                            gameState.shotMeter.club = 1;
                        gameState.shotMeter.clubKind = ShotMeter.clubKinds[gameState.shotMeter.club];
                        moved = 2;
                        redrawAll = true;
                    }
                    break;
                case 9:
                case 12:
                    if (key != lastKey) { // first press
                        gameState.playSound(0);
                        gameState.shotMeter.club--;
                        if (gameState.shotMeter.club < 1)
                            gameState.shotMeter.club = 13;
                        gameState.shotMeter.clubKind = ShotMeter.clubKinds[gameState.shotMeter.club];
                        moved = 2;
                        redrawAll = true;
                    }
                    break;
                default:
                    holdCount = 0; // released: start fresh count
                    break;
            }
            // The distance is measured before the aim is clamped to the map.
            distance = Geometry.distance(aimX, aimY, ballX, ballY);
            // Except at skill level 2 the club follows the aim distance, converted back with the
            // halving.
            if (gameState.skillLevel != 2 && moved == 1)
                gameState.shotMeter.selectClub(distance / 2);
            // After a club change the aim jumps to that club's full distance along the heading,
            // and clampView below centres the view on it.
            if (moved == 2)
                resetAim();
            if (aimX < 0)
                aimX = 0;
            if (aimX > mapWidth)
                aimX = mapWidth;
            if (aimY < 0)
                aimY = 0;
            if (aimY > mapHeight)
                aimY = mapHeight;
            if (moved == 2)
                clampView();
            // The club 1 entry is the limit below skill level 2, the selected club's entry at
            // skill level 2; the threshold is twice the table value plus 1.
            overPower = gameState.skillLevel != 2
                    && gameState.course.distance > ShotMeter.clubDistances[(5 - gameState.activeAttributes[0]) * 15
                    + 1 - 1] * 2 + 1
                    || gameState.skillLevel == 2
                    && gameState.course.distance > ShotMeter.clubDistances[(5 - gameState.activeAttributes[0]) * 15
                    + gameState.shotMeter.club - 1] * 2 + 1;
            // A move that would bring the aim nearer than a 25th of the club's table distance is
            // undone: with a table value of 250 the minimum is 10 pixels.
            if (distance < ShotMeter.clubDistances[(5 - gameState.activeAttributes[0]) * 15
                    + gameState.shotMeter.club - 1] / 25) {
                aimX = oldX;
                aimY = oldY;
                distance = Geometry.distance(aimX, aimY, ballX, ballY);
            }
            if (!dragging) {
                viewX = aimX - viewportWidth / 2;
                viewY = aimY - viewportHeight / 2;
            }
            // When the aim comes within 30 pixels of a viewport edge the view pans by the same
            // step in that direction, then is clamped to the map.
            if (!(((aimX - 30 > viewX) & (aimX + 30 < viewX + viewportWidth)) & (aimY - 30 > viewY)
                    & (aimY + 30 < viewY + viewportHeight))) {
                if (aimX - 30 <= viewX)
                    viewX -= moveStep;
                if (aimX + 30 >= viewX + viewportWidth)
                    viewX += moveStep;
                if (aimY - 30 <= viewY)
                    viewY -= moveStep;
                if (aimY + 30 >= viewY + viewportHeight)
                    viewY += moveStep;
                if (viewX < 0)
                    viewX = 0;
                if (viewY < 0)
                    viewY = 0;
                if (viewX > mapWidth - viewportWidth)
                    viewX = mapWidth - viewportWidth;
                if (viewY > mapHeight - viewportHeight)
                    viewY = mapHeight - viewportHeight;
            }
            // The heading always follows the aim point on this screen.
            angle = Geometry.angleBetween(ballX, ballY, aimX, aimY);
            dirtyFlag = true;
        }
        // The map is drawn on every call, also when the screen is not 202.
        renderView(g);
        lastKey = key;
    }

    /**
     * Aiming in the perspective view: a direction key moves the aim point, and the heading turns 5
     * degrees per call towards it when the gap is at least 30 degrees; after release the remaining
     * gap is worked off 5 degrees per call. Drawing follows in a fixed order: terrain, flag, then
     * the arc.
     */
    public void handleAim(int key, Graphics g) {
        if (gameState.shotController.state == 4 && gameState.shotMeter.state != 11 && gameState.shotMeter.state != 0)
            gameState.showFlightArc = false;
        targetAngle = angle;
        angleDelta = 0;
        // The step grows by one per two held events and is capped below at 5 and 3 when the aim is
        // near the ball vertically.
        if (holdCount == 0)
            moveStep = 1;
        else
            moveStep = 1 + holdCount / 2;
        // move slower when the aim point is close to the ball
        if (ballY - aimY < 80)
            moveStep = moveStep > 5 ? 5 : moveStep;
        if (ballY - aimY < 33)
            moveStep = moveStep > 3 ? 3 : moveStep;
        if (!ShotController.computerTurn) {
            switch (key) {
                case 1:
                case 2:
                case 3:
                case 4:
                    pendingDelta = 0;
                    holdCount++;
                    gameState.skipFrameWait = true;
                    // Only in shot states 1, 9 and 2 does the aim move; otherwise angleDelta stays
                    // 0, so pendingDelta is cleared below.
                    if (gameState.shotController.state == 1 || gameState.shotController.state == 9 || gameState.shotController.state == 2) {
                        int oldX = aimX;
                        int oldY = aimY;
                        if (key == 3)
                            aimX -= moveStep;
                        if (key == 4)
                            aimX += moveStep;
                        if (key == 1)
                            aimY -= moveStep;
                        if (key == 2)
                            aimY += moveStep;
                        if (aimX < 0)
                            aimX = 0;
                        if (aimX > mapWidth)
                            aimX = mapWidth;
                        if (aimY < 0)
                            aimY = 0;
                        if (aimY > mapHeight)
                            aimY = mapHeight;
                        distance = Geometry.distance(aimX, aimY, ballX, ballY);
                        overPower = gameState.skillLevel != 2
                                && gameState.course.distance > ShotMeter.clubDistances[(5 - gameState.activeAttributes[0]) * 15
                                + 1 - 1] * 2 + 1
                                || gameState.skillLevel == 2
                                && gameState.course.distance > ShotMeter.clubDistances[(5 - gameState.activeAttributes[0]) * 15
                                + gameState.shotMeter.club - 1] * 2 + 1;
                        // The minimum here is a fifth of the club's table distance, stricter than
                        // the 25th used on the map screen.
                        if (distance < ShotMeter.clubDistances[(5 - gameState.activeAttributes[0]) * 15
                                + gameState.shotMeter.club - 1] / 5) {
                            aimX = oldX;
                            aimY = oldY;
                            distance = Geometry.distance(aimX, aimY, ballX, ballY);
                        }
                        targetAngle = Geometry.angleBetween(ballX, ballY, aimX, aimY);
                        aimSlope = Geometry.lateralOffset(ballX, ballY, aimX, aimY);
                        angleDelta = targetAngle - angle;
                        turnDir = 0;
                        // take the short way round across 0/360
                        if (Math.abs(angleDelta) > 300) {
                            // From 350 towards 10 the raw difference is -340, which becomes +20
                            // with turnDir 1.
                            if (angleDelta <= 0) {
                                if (angleDelta < 0) {
                                    angleDelta += 360;
                                    turnDir = 1;
                                }
                            } else {
                                angleDelta -= 360;
                                turnDir = -1;
                            }
                        } else if (angleDelta > 0) {
                            turnDir = 1;
                        } else if (angleDelta < 0) {
                            turnDir = -1;
                        }
                        // Smaller gaps are not turned here; they stay in angleDelta and become
                        // pendingDelta for the release branch.
                        if (Math.abs(angleDelta) >= 30) {
                            dirtyFlag = true;
                            gameState.scenery.scrollDir = turnDir;
                            angle += turnDir * 5;
                            if (angle > 360)
                                angle -= 360;
                            if (angle < 0)
                                angle += 360;
                            // Adding 240 before the remainder keeps the offsets non-negative when
                            // turnDir is -1.
                            waveOffsets[0] = (waveOffsets[0] + 240 + 2 * turnDir) % 240;
                            waveOffsets[1] = (waveOffsets[1] + 240 + 3 * turnDir) % 240;
                            waveOffsets[2] = (waveOffsets[2] + 240 + 5 * turnDir) % 240;
                            // The gap is measured again after the 5 degree step, with the same
                            // wrap at 300 degrees.
                            angleDelta = targetAngle - angle;
                            if (Math.abs(angleDelta) > 300) {
                                if (angleDelta > 0)
                                    angleDelta -= 360;
                                else if (angleDelta < 0)
                                    angleDelta += 360;
                            }
                        }
                        spin = 12 * angleDelta / 60;
                        if (gameState.skillLevel != 2)
                            gameState.shotMeter.selectClub(distance / 2);
                    }
                    // The gap left after this event is what the release branch keeps turning
                    // through.
                    pendingDelta = angleDelta;
                    break;
                default:
                    // Released key with a gap left: turn 5 degrees, redraw the scenery immediately
                    // in that direction and shrink spin with the remaining gap.
                    if (pendingDelta != 0) {
                        // keep turning towards the last aim in steps of 5 degrees
                        if (pendingDelta > 0) {
                            angle += 5;
                            pendingDelta -= 5;
                        } else {
                            angle -= 5;
                            pendingDelta += 5;
                        }
                        // lastDir is the opposite sign of the remaining gap, and the scenery
                        // scrolls by its negation.
                        lastDir = pendingDelta > 0 ? -1 : 1;
                        dirtyFlag = true;
                        gameState.scenery.scrollDir = -lastDir;
                        gameState.scenery.renderFrame(g);
                        spin = 12 * pendingDelta / 60;
                        targetAngle = angle;
                        waveOffsets[0] = (waveOffsets[0] + 240 + 2 * turnDir) % 240;
                        waveOffsets[1] = (waveOffsets[1] + 240 + 3 * turnDir) % 240;
                        waveOffsets[2] = (waveOffsets[2] + 240 + 5 * turnDir) % 240;
                    } else {
                        // Aim settled: spin and turn are cleared and the start of the arc is
                        // handed to the ball and the golfer.
                        lastDir = 0;
                        spin = 0;
                        angleDelta = 0;
                        targetAngle = angle;
                        turnDir = 0;
                        gameState.ball.launchX = launchScreenX;
                        gameState.shotController.golferX = launchScreenX;
                    }
                    holdCount = 0;
                    break;
            }
        }
        // While fading, the panel slides down 2 pixels per call until it has moved 24.
        if (fading) {
            if (fadeOffset < 24)
                fadeOffset += 2;
            else
                fadeOffset = 24;
        }
        drawTerrain(g);
        drawFlag(g);
        // The arc is drawn only when the flight arc is enabled and the screen is neither 209 nor
        // 208.
        if (gameState.showFlightArc && gameState.nextScreen != 209 && gameState.nextScreen != 208)
            drawBallFlight(g);
    }

    /**
     * Green view input: direction keys move the target marker while the shot meter is idle and it
     * is not the computer's turn, then the 160 pixel panel and, except on screen 209, the HUD are
     * drawn.
     */
    public void handleNavigation(int key, Graphics g) {
        if (gameState.shotMeter.state == 0 && !ShotController.computerTurn) {
            switch (key) {
                case 1: // KEY_UP
                    // Up stops at -20 and also keeps the marker more than 10 pixels below the top
                    // of the panel at 320 - panelHeight.
                    if (targetOffsetY > -20 && targetOffsetY + cupScreenY - 10 > 320 - panelHeight)
                        targetOffsetY--;
                    showTarget = true;
                    break;
                case 2: // KEY_DOWN
                    // Down stops at +20 and keeps the marker 10 pixels above y 289, the start of
                    // the aim line.
                    if (targetOffsetY < 20 && targetOffsetY + cupScreenY + 10 < 289)
                        targetOffsetY++;
                    showTarget = true;
                    break;
                case 3: // KEY_LEFT
                    if (targetOffsetX > -50)
                        targetOffsetX--;
                    showTarget = true;
                    break;
                case 4: // KEY_RIGHT
                    if (targetOffsetX < 50)
                        targetOffsetX++;
                    showTarget = true;
                    break;
                default:
                    break;
            }
        }
        // Once the ball is in state 7, substate 0, the panel is rebuilt only if the target was
        // showing, and both target and grid are hidden from then on.
        if (gameState.ball.state == 7 && gameState.ball.subState == 0) {
            dirtyFlag = showTarget;
            showTarget = false;
            showGrid = false;
        }
        drawTerrainFull(g);
        if (gameState.nextScreen != 209)
            drawHud(g);
    }

    /**
     * Lie table: on terrain 3, clubs up to 5 get 60, 6 to 11 get 90, 14 and above get 20, and
     * clubs 12 and 13 keep 100. On terrain 4, clubs up to 11 get 20 and 14 and above 0. On terrain
     * 1 or 8, clubs 14 and above get 60.
     */
    public void updateLie() {
        liePercent = 100;
        terrainType = terrainAt(ballX, ballY);
        if (terrainType == 3) {
            if (gameState.shotMeter.club <= 5)
                liePercent = 60;
            else if (gameState.shotMeter.club <= 11)
                liePercent = 90;
            if (gameState.shotMeter.club >= 14)
                liePercent = 20;
        }
        if (terrainType == 4) {
            if (gameState.shotMeter.club <= 11)
                liePercent = 20;
            if (gameState.shotMeter.club >= 14)
                liePercent = 0;
        }
        if ((terrainType == 1 || terrainType == 8) && gameState.shotMeter.club >= 14)
            liePercent = 60;
    }

    /**
     * Prepares a player's turn: all panels and the tile cache are marked for redraw and the
     * position is chosen in order of priority.
     */
    public void resetForTurn() {
        dirtyFlag = true;
        showTarget = true;
        showGrid = true;
        overPower = false;
        redrawAll = true;
        // Only player 0 sees the flight arc.
        gameState.showFlightArc = gameState.currentPlayer == 0;
        ballX = gameState.ball.posX;
        ballY = gameState.ball.posY;
        // In a multiplayer game the player's stored position overrides the ball, and on screen 209
        // the tee overrides both.
        if (gameState.playerCount > 1) {
            ballX = gameState.positions[gameState.currentPlayer][0];
            ballY = gameState.positions[gameState.currentPlayer][1];
        }
        if (gameState.nextScreen == 209) {
            ballX = startX;
            ballY = startY;
        }
        try {
            angle = Geometry.angleBetween(ballX, ballY, goalX, goalY);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        terrainType = terrainAt(ballX, ballY);
        updateLie();
        fading = false;
        fadeOffset = 0;
        // Screen 208 uses the 160 pixel green panel with the target marker back on the cup.
        if (gameState.nextScreen == 208) {
            panelHeight = 160;
            targetOffsetX = targetOffsetY = 0;
        } else {
            panelHeight = 80;
        }
    }

    /**
     * Puts the ball back at its previous position, facing the cup.
     */
    public void resetPosition() {
        dirtyFlag = true;
        ballX = gameState.ball.lastPos[0];
        ballY = gameState.ball.lastPos[1];
        try {
            angle = Geometry.angleBetween(ballX, ballY, goalX, goalY);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        terrainType = terrainAt(ballX, ballY);
        fading = false;
        fadeOffset = 0;
    }

    /**
     * Takes the ball's new position and makes drawFlag recompute the landing flag on its next call
     * on screen 205.
     */
    public void markStale() {
        dirtyFlag = true;
        landingFlagStale = true;
        ballX = gameState.ball.posX;
        ballY = gameState.ball.posY;
        terrainType = terrainAt(ballX, ballY);
        fading = false;
        fadeOffset = 0;
    }

    /**
     * Builds the perspective strip row by row from the bottom: each row scans the map at the row's
     * distance and span, samples tile texels, stretches them to 240 pixels, adds noise and softens
     * colour edges. Exceptions are swallowed, leaving the previous panel.
     */
    private void drawTerrain(Graphics g) {
        try {
            // Fast path: reuse the panel already in bufferImage, moved down by fadeOffset.
            if (!dirtyFlag) {
                g.setClip(0, 0, 240, 320);
                g.drawImage(bufferImage, 0, 320 - (panelHeight - fadeOffset), 0);
                return;
            }
            int[] rowColors = new int[1];
            for (int row = 1; row <= panelHeight; row++) { // scanline loop

                // Consecutive rows with the same distance and span reuse the previous row's
                // colours but still get fresh noise; row 1 always samples, because rowColors
                // starts as a one-element placeholder.
                if (row > 1 && rowDistance[row] == rowDistance[row - 1] && rowSpan[row] == rowSpan[row - 1])
                    fillRow(rowColors.length, true, row, rowColors);
                else {
                    // scanLine fills pointBuffer with Geometry.pointCount map points across the
                    // ground at that distance ahead of the ball.
                    pointBuffer = Geometry.scanLine(ballX, ballY, angle, rowDistance[row] - cameraSetback, rowSpan[row], pointBuffer);

                    // The colour buffer grows to fit the scan, otherwise it is cleared so points
                    // from a longer earlier scan do not leak in.
                    if (colorBuffer.length < Geometry.pointCount)
                        colorBuffer = new int[Geometry.pointCount];
                    else
                        for (int idx = 0; idx < colorBuffer.length; idx++)
                            colorBuffer[idx] = 0;

                    for (int point = 0; point < Geometry.pointCount; point++) {
                        int curX = pointBuffer[point][0];
                        int curY = pointBuffer[point][1];
                        if (curX < 0)
                            curX = 0;
                        if (curX >= mapWidth)
                            curX = mapWidth - 1;
                        if (curY < 0)
                            curY = 0;
                        if (curY >= mapHeight)
                            curY = mapHeight - 1;
                        // Points are clamped to the map, so scans past the edge repeat the border
                        // texels.
                        int tileId = tileData[curX / 16 * tilesDown + curY / 16];
                        int flipType = 0;
                        if (tileId >= 1610612736) {
                            tileId -= 1610612736;
                            flipType = 3;
                        } else if (tileId >= 1073741824) {
                            tileId -= 1073741824;
                            flipType = 2;
                        } else if (tileId >= 536870912) {
                            tileId -= 536870912;
                            flipType = 1;
                        }
                        // Texel index in the 208 pixel sheet: tile 14 at map point (35, 18),
                        // untransformed, reads row 1 * 16 + 2 = 18 and column 1 * 16 + 3 = 19,
                        // index 3763; transforms replace the in-tile offset with 15 minus it.
                        if (flipType == 0)
                            colorBuffer[point] = tileBitmap[(tileId / tilesPerRow * 16 + curY % 16) * 208
                                    + (tileId % tilesPerRow * 16 + curX % 16)];
                        else if (flipType == 1)
                            colorBuffer[point] = tileBitmap[(tileId / tilesPerRow * 16 + 15 - curY % 16) * 208
                                    + (tileId % tilesPerRow * 16 + curX % 16)];
                        else if (flipType == 2)
                            colorBuffer[point] = tileBitmap[(tileId / tilesPerRow * 16 + curY % 16) * 208
                                    + (tileId % tilesPerRow * 16 + 15 - curX % 16)];
                        else if (flipType == 3)
                            colorBuffer[point] = tileBitmap[(tileId / tilesPerRow * 16 + 15 - curY % 16) * 208
                                    + (tileId % tilesPerRow * 16 + 15 - curX % 16)];
                    }

                    // The row's palette indices are stretched to exactly 240 screen pixels.
                    rowColors = Geometry.resampleArray(colorBuffer, 240);
                    fillRow(rowColors.length, true, row, rowColors);
                    // Starting at 2 and stopping 2 short of the end keeps the writes to px - 1 and
                    // px + 2 inside the row.
                    for (int px = 2; px < rowColors.length - 2; px++) {
                        if (rowColors[px] != rowColors[px + 1]) {
                            // smooth colour edges across neighbouring pixels
                            int redA = palette[rowColors[px]] & 0xff0000;
                            int redB = palette[rowColors[px + 1]] & 0xff0000;
                            int greenA = palette[rowColors[px]] & 0xff00;
                            int greenB = palette[rowColors[px + 1]] & 0xff00;
                            int blueA = palette[rowColors[px]] & 0xff;
                            int blueB = palette[rowColors[px + 1]] & 0xff;
                            boolean redIncreases = redA > redB;
                            boolean greenIncreases = greenA > greenB;
                            boolean blueIncreases = blueA > blueB;
                            // Per channel a fifth of the difference, masked so bits shifted below
                            // the channel by the division do not spill into the next one.
                            redA = (redIncreases ? redA - redB : redB - redA) / 5;
                            greenA = (greenIncreases ? greenA - greenB : greenB - greenA) / 5;
                            blueA = (blueIncreases ? blueA - blueB : blueB - blueA) / 5;
                            redA &= 0xff0000;
                            greenA &= 0xff00;
                            blueA &= 0xff;
                            // The two pixels on each side move towards each other by twice and
                            // once that fifth. With red 0x80 beside 0x30 the fifth is 0x10, so the
                            // left pixel drops to 0x60 and the right one rises to 0x50.
                            for (int tap = 0; tap < 2; tap++) {
                                if (redIncreases) {
                                    frameBuffer[(panelHeight - row) * 240 + px - tap] -= redA * (2 - tap);
                                    frameBuffer[(panelHeight - row) * 240 + px + 1 + tap] += redA * (2 - tap);
                                } else {
                                    frameBuffer[(panelHeight - row) * 240 + px - tap] += redA * (2 - tap);
                                    frameBuffer[(panelHeight - row) * 240 + px + 1 + tap] -= redA * (2 - tap);
                                }
                                if (greenIncreases) {
                                    frameBuffer[(panelHeight - row) * 240 + px - tap] -= greenA * (2 - tap);
                                    frameBuffer[(panelHeight - row) * 240 + px + 1 + tap] += greenA * (2 - tap);
                                } else {
                                    frameBuffer[(panelHeight - row) * 240 + px - tap] += greenA * (2 - tap);
                                    frameBuffer[(panelHeight - row) * 240 + px + 1 + tap] -= greenA * (2 - tap);
                                }
                                if (blueIncreases) {
                                    frameBuffer[(panelHeight - row) * 240 + px - tap] -= blueA * (2 - tap);
                                    frameBuffer[(panelHeight - row) * 240 + px + 1 + tap] += blueA * (2 - tap);
                                } else {
                                    frameBuffer[(panelHeight - row) * 240 + px - tap] += blueA * (2 - tap);
                                    frameBuffer[(panelHeight - row) * 240 + px + 1 + tap] -= blueA * (2 - tap);
                                }
                            }
                            // Skipping ahead keeps a second edge from blending pixels this edge
                            // already changed.
                            px += 4;
                        }
                    }
                }
            }

            // The strip is copied into the top-left of bufferImage and shown at the bottom of the
            // screen; clearing dirtyFlag lets later frames take the fast path.
            bufferGraphics.drawRGB(frameBuffer, 0, 240, 0, 0, 240, panelHeight, true);
            g.setClip(0, 0, 240, 320);
            g.drawImage(bufferImage, 0, 320 - panelHeight, 0);
            dirtyFlag = false;
        } catch (Exception exception) {
        }
    }

    /**
     * Writes noise into frameBuffer. With reinitialize the pixels of one panel row are first set
     * from palette indices; without it pixelCount pixels from the start of the buffer are treated
     * as one run, which is how drawTerrainFull noises a whole pass.
     */
    private void fillRow(int pixelCount, boolean reinitialize, int rowOffset, int[] colorRow) {
        for (int i = 0; i < pixelCount; i++) {
            int pixelIndex = i;
            if (reinitialize) {
                frameBuffer[(panelHeight - rowOffset) * 240 + i] = palette[colorRow[i]]; // palette colour of the row's index
                pixelIndex = (panelHeight - rowOffset) * 240 + i;
            }
            // Java's remainder keeps the sign, so about half the values give 0, a quarter 1 and a
            // quarter -1.
            int noise = random.nextInt() % 2;
            if (noise < 0) { // random darkening
                // Each channel moves by 0x11 only when above 0x20 or below 0xE0, so a channel ends
                // between 0x10 and 0xF0 and never carries into its neighbour.
                if ((frameBuffer[pixelIndex] & 0xff0000) > 0x200000)
                    frameBuffer[pixelIndex] -= 0x110000;
                if ((frameBuffer[pixelIndex] & 0xff00) > 8192)
                    frameBuffer[pixelIndex] -= 4352;
                if ((frameBuffer[pixelIndex] & 0xff) > 32)
                    frameBuffer[pixelIndex] -= 17;
            } else if (noise > 0) { // random brightening
                if ((frameBuffer[pixelIndex] & 0xff0000) < 0xe00000)
                    frameBuffer[pixelIndex] += 0x110000;
                if ((frameBuffer[pixelIndex] & 0xff00) < 57344)
                    frameBuffer[pixelIndex] += 4352;
                if ((frameBuffer[pixelIndex] & 0xff) < 224)
                    frameBuffer[pixelIndex] += 17;
            }
        }

    }

    /**
     * Builds the 160 pixel green view in two 80 row passes, sampling heights at the grid's screen
     * rows along the way, then draws the height grid over it.
     */
    private void drawTerrainFull(Graphics g) {
        try {
            if (!dirtyFlag) {
                g.setClip(0, 0, 240, 320);
                g.drawImage(bufferImage, 0, 320 - panelHeight + fadeOffset, 0);
                return;
            }
            int[] rowColors = new int[1];
            int[] rowHeights = new int[1];
            // Each pass renders 80 rows into frameBuffer, which holds only 80; panelHeight and
            // cameraSetback are restored at the end.
            panelHeight = 80;
            cameraSetback = 5;
            int nextGridRow = 1; // next grid row whose heights are sampled

            for (int pass = 0; pass < 2; pass++) {
                for (int row = 1; row <= panelHeight; row++) {
                    // Each distance row is used for two screen rows: pass 0 rows 1 and 2 use row 1
                    // and row 80 uses row 40; pass 1 covers rows 41 to 80.
                    int scaledRow = (row + panelHeight * pass + 1) / 2; // convert zoom row to map row

                    if (row > 1 && rowDistance[scaledRow] == rowDistance[scaledRow - 1] && rowSpan[scaledRow] == rowSpan[scaledRow - 1]) {
                        for (int px = 0; px < rowColors.length; px++)
                            frameBuffer[(panelHeight - row) * 240 + px] = palette[rowColors[px]];

                        // When this screen row matches the next grid row's y, the heights of that
                        // row's 12 nodes are taken from the current row's samples; grid row 1 at y
                        // 158 matches pass 0, row 8.
                        if (gridScreenY[nextGridRow][0] == (160 + row + panelHeight * pass) - 10) {
                            for (int gridCol = 0; gridCol < 12; gridCol++) {
                                int nodeX = gridScreenX[nextGridRow][gridCol];
                                if (nodeX < 0)
                                    nodeX = 0;
                                if (nodeX > 239)
                                    nodeX = 239;
                                gridHeights[nextGridRow][gridCol] = (short) rowHeights[nodeX];
                            }

                            if (nextGridRow < 13)
                                nextGridRow++;
                        }
                    } else {
                        // The same row may be sampled again here, with cameraSetback at 5.
                        pointBuffer = Geometry.scanLine(ballX, ballY, angle, rowDistance[scaledRow] - cameraSetback, rowSpan[scaledRow], pointBuffer);
                        if (Geometry.pointCount > sampleBuffer.length) {
                            colorBuffer = new int[Geometry.pointCount];
                            sampleBuffer = new int[Geometry.pointCount];
                        } else {
                            for (int idx = 0; idx < sampleBuffer.length; idx++) {
                                sampleBuffer[idx] = 0;
                                colorBuffer[idx] = 0;
                            }

                        }
                        for (int point = 0; point < Geometry.pointCount; point++) {
                            int ptX = pointBuffer[point][0];
                            int ptY = pointBuffer[point][1];
                            if (ptX < 0)
                                ptX = 0;
                            if (ptX >= mapWidth)
                                ptX = mapWidth - 1;
                            if (ptY < 0)
                                ptY = 0;
                            if (ptY >= mapHeight)
                                ptY = mapHeight - 1;
                            // Only points strictly inside the green get a height; all others keep
                            // the 0 set by the clear above.
                            if (ptX > boundX && ptX < boundX + boundWidth && ptY > boundY && ptY < boundY + boundHeight)
                                sampleBuffer[point] = heightMap[(ptX - boundX) * boundHeight + (ptY - boundY)];
                            int tileId = tileData[ptX / 16 * tilesDown + ptY / 16];
                            int flipType = 0;
                            if (tileId >= 1610612736) {
                                tileId -= 1610612736;
                                flipType = 3;
                            } else if (tileId >= 1073741824) {
                                tileId -= 1073741824;
                                flipType = 2;
                            } else if (tileId >= 536870912) {
                                tileId -= 536870912;
                                flipType = 1;
                            }
                            if (flipType == 0)
                                colorBuffer[point] = tileBitmap[(tileId / tilesPerRow * 16 + ptY % 16) * 208
                                        + (tileId % tilesPerRow * 16 + ptX % 16)];
                            else if (flipType == 1)
                                colorBuffer[point] = tileBitmap[(tileId / tilesPerRow * 16 + 15 - ptY % 16) * 208
                                        + (tileId % tilesPerRow * 16 + ptX % 16)];
                            else if (flipType == 2)
                                colorBuffer[point] = tileBitmap[(tileId / tilesPerRow * 16 + ptY % 16) * 208
                                        + (tileId % tilesPerRow * 16 + 15 - ptX % 16)];
                            else if (flipType == 3)
                                colorBuffer[point] = tileBitmap[(tileId / tilesPerRow * 16 + 15 - ptY % 16) * 208
                                        + (tileId % tilesPerRow * 16 + 15 - ptX % 16)];
                        }

                        // Heights are stretched to 240 pixels like the colours, so they can be
                        // read at a node's screen x.
                        rowHeights = Geometry.resampleArray(sampleBuffer, 240);

                        if (gridScreenY[nextGridRow][0] == (160 + row + panelHeight * pass) - 10) {
                            for (int gridCol = 0; gridCol < 12; gridCol++) {
                                int nodeX = gridScreenX[nextGridRow][gridCol];
                                if (nodeX < 0)
                                    nodeX = 0;
                                if (nodeX > 239)
                                    nodeX = 239;
                                gridHeights[nextGridRow][gridCol] = (short) rowHeights[nodeX];
                            }

                            if (nextGridRow < 13)
                                nextGridRow++;
                        }
                        rowColors = Geometry.resampleArray(colorBuffer, 240);

                        for (int px = 0; px < rowColors.length; px++)
                            frameBuffer[(panelHeight - row) * 240 + px] = palette[rowColors[px]];

                    }
                }

                // Noise over the whole pass, then the pass is copied into the buffer: pass 0 to y
                // 80, the lower half, pass 1 to y 0.
                fillRow(240 * panelHeight, false, 5, null);
                bufferGraphics.drawRGB(frameBuffer, 0, 240, 0, panelHeight * (1 - pass), 240, panelHeight, true);
            }

            // From here the panel is 160 pixels high again; drawPath below uses this for its
            // coordinate offset.
            panelHeight = 160;
            cameraSetback = 11;
            if (showGrid) {
                try {
                    // Nodes are raised by half their height above the node at row 11, column 6; a
                    // node 12 above that base moves up 6 pixels.
                    short baseHeight = gridHeights[11][6];
                    for (int gridRow = 1; gridRow < 12; gridRow++) {
                        for (int gridCol = 0; gridCol < 12; gridCol++) {
                            if (gridRow < 11) {
                                // Rows 1 to 10 connect each node to the node below, and columns 0
                                // to 10 each node to its right neighbour; rows 0 and 12 are never
                                // drawn.
                                pointBuffer = Geometry.bresenhamLine(gridScreenX[gridRow][gridCol], gridScreenY[gridRow][gridCol] - (gridHeights[gridRow][gridCol] - baseHeight) / 2,
                                        gridScreenX[gridRow + 1][gridCol], gridScreenY[gridRow + 1][gridCol] - (gridHeights[gridRow + 1][gridCol] - baseHeight) / 2, pointBuffer);
                                if (Geometry.pointCount != 0)
                                    drawPath(bufferGraphics, pointBuffer);
                            }
                            if (gridCol < 11) {
                                pointBuffer = Geometry.bresenhamLine(gridScreenX[gridRow][gridCol], gridScreenY[gridRow][gridCol] - (gridHeights[gridRow][gridCol] - baseHeight) / 2,
                                        gridScreenX[gridRow][gridCol + 1], gridScreenY[gridRow][gridCol + 1] - (gridHeights[gridRow][gridCol + 1] - baseHeight) / 2, pointBuffer);
                                if (Geometry.pointCount != 0)
                                    drawPath(bufferGraphics, pointBuffer);
                            }
                        }

                    }

                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            g.setClip(0, 0, 240, 320);
            g.drawImage(bufferImage, 0, 320 - panelHeight, 0);
            dirtyFlag = false;
        } catch (Exception exception1) {
        }
    }

    /**
     * Takes the ball's current position and redraws the strip and the flag.
     */
    public void refresh(Graphics g) {
        ballX = gameState.ball.posX;
        ballY = gameState.ball.posY;
        drawTerrain(g);
        drawFlag(g);
    }

    /**
     * Returns 0 off the map, 1 exactly on the tee, 2 exactly on the cup; otherwise the code comes
     * from the palette colour of the texel under the point.
     */
    public byte terrainAt(int x, int y) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight)
            return 0;
        if (x == startX && y == startY)
            return 1;
        if (x == goalX && y == goalY)
            return 2;
        int tX = x / 16; // tile column
        int tY = y / 16; // tile row
        int tId = tileData[tX * tilesDown + tY];
        int bitmapX, bitmapY;

        // The same transform handling as the renderers: 3 flips both axes, 2 only x, 1 only y.
        if (tId >= 1610612736) {
            tId -= 1610612736;
            bitmapX = tId % tilesPerRow * 16 + 15 - x % 16;
            bitmapY = tId / tilesPerRow * 16 + 15 - y % 16;
        } else if (tId >= 1073741824) {
            tId -= 1073741824;
            bitmapX = tId % tilesPerRow * 16 + 15 - x % 16;
            bitmapY = tId / tilesPerRow * 16 + y % 16;
        } else if (tId >= 536870912) {
            tId -= 536870912;
            bitmapX = tId % tilesPerRow * 16 + x % 16;
            bitmapY = tId / tilesPerRow * 16 + 15 - y % 16;
        } else {
            bitmapX = tId % tilesPerRow * 16 + x % 16;
            bitmapY = tId / tilesPerRow * 16 + y % 16;
        }

        // the terrain type is given by the palette colour of the pixel
        int pixelColor = palette[tileBitmap[bitmapY * 208 + bitmapX]];
        // Colours not listed, like points off the map, give 0.
        switch (pixelColor) {
            case -16219867:
            case -10971374:
                return 3;

            case -16154331:
                return 9;

            case -13544483:
                return 7;

            case -12141722:
                return 5;

            case -7221461:
                return 8;

            case -3628:
                return 4;

            default:
                break;
        }
        return 0;
    }

    /**
     * Plain map to screen conversion with no clamping; off-screen results are possible.
     */
    public int toScreenX(int x) {
        return x - viewX;
    }

    public int toScreenY(int y) {
        return y - viewY;
    }

    private void loadStartPositions() {
        if (gameState.skillLevel == 0) {
            // At skill level 0 on hole 1 the tee is (128, 800), 736 pixels below the cup at (128,
            // 64).
            startX = teeAndCupPoints[(gameState.currentHole - 1) * 4 + 2][0];
            startY = teeAndCupPoints[(gameState.currentHole - 1) * 4 + 2][1];
        } else if (gameState.skillLevel == 1) {
            startX = teeAndCupPoints[(gameState.currentHole - 1) * 4 + 1][0];
            startY = teeAndCupPoints[(gameState.currentHole - 1) * 4 + 1][1];
        } else {
            startX = teeAndCupPoints[(gameState.currentHole - 1) * 4][0];
            startY = teeAndCupPoints[(gameState.currentHole - 1) * 4][1];
        }
        goalX = teeAndCupPoints[(gameState.currentHole - 1) * 4 + 3][0];
        goalY = teeAndCupPoints[(gameState.currentHole - 1) * 4 + 3][1];
    }

    // tile.o block 0: the terrain palette, one big-endian ARGB int per entry
    public void decodePalette(byte[] data) {
        // Bytes past the last multiple of 4 are ignored; bytes FF 10 20 30 give 0xFF102030.
        palette = new int[data.length / 4];
        for (int i = 0; i < palette.length; i++)
            palette[i] = (data[4 * i] & 0xff) << 24 | (data[4 * i + 1] & 0xff) << 16 | (data[4 * i + 2] & 0xff) << 8
                    | data[4 * i + 3] & 0xff;
    }

    /**
     * Fills tileBitmap: a byte below 16 is a literal index, a byte b of 18 or more repeats the
     * previous index for b - 17 pixels. Decoding stops after tileBufferSize pixels or when the
     * input ends, and the exception is swallowed.
     */
    public void decodeRle(byte[] compressed) {
        int pos = 0;
        byte runValue = 0;
        int runLen = 0; // remaining repeats of runValue

        try {
            for (int i = 0; i < tileBufferSize; i++) {
                if (runLen == 0) {
                    byte b = compressed[pos++];
                    if (b < 16) { // literal pixel value
                        tileBitmap[i] = runValue = b;
                        runLen = 0;
                    } else { // repeat count for the previous value
                        // runLen counts the repeats after this one: a literal 3 followed by byte
                        // 20 gives 3 and then 3 more copies, four pixels of 3.
                        runLen = b - 16 - 2;
                        tileBitmap[i] = runValue;
                    }
                } else {
                    runLen--;
                    tileBitmap[i] = runValue;
                }
                // Indices above 7 are stored as 0.
                if (tileBitmap[i] > 7)
                    tileBitmap[i] = 0;
            }

        } catch (Exception exception) {
        }
    }

    /**
     * Draws the predicted flight for the human player: the club sets the apex step, the height
     * scale and how spin bends the path; a landing marker goes where the descent passes the
     * horizon. Both loops run 18 steps and use the same sideways drift.
     */
    private void drawBallFlight(Graphics g) {
        if (gameState.currentPlayer != 0)
            return;
        int offset = 0;
        int apex = 0;
        int startSpread = 0;
        int endSpread = 0;
        int heightNum = 1;
        int heightDen = 1;
        int absSpin = Math.abs(spin);
        int spinSign = spin >= 0 ? 1 : -1;
        byte landing = terrainAt(aimX, aimY);
        // The arc turns to the unsafe colour pair when the aim lands on terrain 0, 7, 4 or 9, or
        // on overPower.
        safeLanding = landing != 0 && landing != 7 && landing != 4 && landing != 9;
        if (overPower)
            safeLanding = false;
        // arc shape per club
        switch (gameState.shotMeter.club) {
            case 1:
                apex = 9;
                startSpread = absSpin;
                endSpread = absSpin * 8 / 9;
                heightNum = 1;
                heightDen = 1;
                break;
            case 2:
                apex = 9;
                startSpread = 8 * absSpin / 9;
                endSpread = absSpin * 5 / 6;
                heightNum = 5;
                heightDen = 4;
                break;
            case 3:
                apex = 9;
                startSpread = absSpin * 5 / 6;
                endSpread = absSpin * 3 / 4;
                heightNum = 4;
                heightDen = 3;
                break;
            case 4:
                apex = 10;
                startSpread = 7 * absSpin / 8;
                endSpread = absSpin / 2;
                heightNum = 9;
                heightDen = 10;
                break;
            case 5:
                apex = 10;
                startSpread = absSpin * 6 / 7;
                endSpread = absSpin / 2;
                heightNum = 1;
                heightDen = 1;
                break;
            case 6:
                apex = 10;
                startSpread = absSpin * 5 / 6;
                endSpread = absSpin * 5 / 12;
                heightNum = 8;
                heightDen = 7;
                break;
            case 7:
                apex = 10;
                startSpread = absSpin * 4 / 5;
                endSpread = absSpin * 2 / 5;
                heightNum = 6;
                heightDen = 5;
                break;
            case 8:
                apex = 10;
                startSpread = absSpin * 3 / 4;
                endSpread = absSpin * 3 / 8;
                heightNum = 5;
                heightDen = 4;
                break;
            case 9:
                apex = 10;
                startSpread = absSpin * 2 / 3;
                endSpread = absSpin / 3;
                heightNum = 4;
                heightDen = 3;
                break;
            case 10:
                apex = 11;
                startSpread = absSpin / 2;
                endSpread = absSpin / 4;
                heightNum = 10;
                heightDen = 9;
                break;
            case 11:
                apex = 11;
                startSpread = absSpin / 3;
                endSpread = absSpin / 6;
                heightNum = 8;
                heightDen = 7;
                break;
            case 12:
                apex = 12;
                startSpread = absSpin;
                endSpread = absSpin / 2;
                heightNum = 1;
                heightDen = 1;
                break;
            case 13:
                apex = 11;
                startSpread = absSpin;
                endSpread = absSpin / 2;
                heightNum = 1;
                heightDen = 1;
                break;
            default:
                break;
        }
        int startDrift = startSpread * spinSign;
        int endDrift = endSpread * spinSign;
        arcFrame++;
        if (arcFrame > 3)
            arcFrame = 0;
        int markerX = 0;
        // First pass only locates the landing marker: on the falling side it keeps the last x
        // whose y, from base 194, is above 128. For club 1 that is step 11, with y values 113, 115
        // and 121 at steps 9 to 11.
        for (int step = 0; step < 18; step++) {
            if (step >= apex) {
                int px = 120 + offset + apex * aimSlope / 100;
                int py = 194 - apex * apex * heightNum / heightDen + (step - apex) * (step - apex) * 2;
                if (step + 1 < 18) {
                    // Adding arcFrame / 3 of the change to the next step moves the dots along the
                    // curve a third of a step per frame.
                    py += 2 * (2 * (step - apex) + 1) * arcFrame / 3;
                    px += (startDrift - endDrift) * arcFrame / (apex * 3);
                }
                if (py < 128)
                    markerX = px;
            }
            // The drift per step shrinks from startDrift towards endDrift, so the path bends more
            // early in the flight.
            offset += startDrift - step * (startDrift - endDrift) / apex;
        }
        // The marker is drawn at a fixed height, 185 to 188 with the animation frame, at the x
        // found above; it stays at x 0 when no step qualifies.
        g.setClip(markerX - 3, 185 + arcFrame, 7, 9);
        g.drawImage(gameState.holeRenderer.markerSheet, markerX - 3, 185 + arcFrame - 17, 0);
        offset = 0;
        // The launch point matches the arc's start and is handed on by handleAim.
        launchScreenX = 120 + apex * aimSlope / 100;
        for (int step = 0; step < 18; step++) {
            int px;
            int py;
            if (step < apex) {
                px = 120 + offset + apex * aimSlope / 100;
                // Rising part: y = 280 + step * (step - 2 * apex) * heightNum / heightDen, so club
                // 1 peaks at 280 - 81 = 199 at step 9.
                py = 280 + step * (step - 2 * apex) * heightNum / heightDen;
                if (step + 1 < apex) {
                    py += (2 * (step - apex) + 1) * arcFrame / 3;
                    px += (startDrift - endDrift) * arcFrame / (apex * 3);
                }
                // Dots get smaller with height: six pixels wide for steps 0 to 2, five for 3 to 5,
                // then four.
                if (step < 3) {
                    g.setClip(px - 3, py - 1, 6, 3);
                    g.setColor(safeLanding ? 255 : 254, safeLanding ? 255 : 130, 0);
                    g.fillRect(px - 3 + 2, py - 1, 2, 1);
                    g.fillRect(px - 3 + 1, py, 1, 1);
                    g.fillRect(px - 3 + 4, py, 1, 1);
                    g.fillRect(px - 3, py + 1, 1, 1);
                    g.fillRect(px - 3 + 5, py + 1, 1, 1);
                    g.setColor(safeLanding ? 214 : 249, safeLanding ? 172 : 78, safeLanding ? 3 : 0);
                    g.fillRect(px - 3 + 2, py, 2, 1);
                    g.fillRect(px - 3 + 1, py + 1, 1, 1);
                    g.fillRect(px - 3 + 4, py + 1, 1, 1);
                } else if (step < 6) {
                    g.setClip(px - 2, py - 1, 5, 3);
                    g.setColor(safeLanding ? 255 : 254, safeLanding ? 255 : 130, 0);
                    g.fillRect(px - 2 + 2, py - 1, 1, 1);
                    g.fillRect(px - 2 + 1, py, 1, 1);
                    g.fillRect(px - 2 + 3, py, 1, 1);
                    g.fillRect(px - 2, py + 1, 1, 1);
                    g.fillRect(px - 2 + 4, py + 1, 5, 1);
                    g.setColor(safeLanding ? 214 : 249, safeLanding ? 172 : 78, safeLanding ? 3 : 0);
                    g.fillRect(px - 3 + 2, py, 1, 1);
                    g.fillRect(px - 2 + 1, py + 1, 1, 1);
                    g.fillRect(px - 2 + 3, py + 1, 1, 1);
                } else {
                    g.setClip(px - 2, py - 1, 4, 2);
                    g.setColor(safeLanding ? 255 : 254, safeLanding ? 255 : 130, 0);
                    g.fillRect(px - 2 + 1, py - 1, 2, 1);
                    g.fillRect(px - 2, py, 1, 1);
                    g.fillRect(px - 2 + 3, py, 1, 1);
                    g.setColor(safeLanding ? 214 : 249, safeLanding ? 172 : 78, safeLanding ? 3 : 0);
                    g.fillRect(px - 2 + 1, py, 2, 1);
                }
            } else {
                // Falling part: y grows by 2 * (step - apex) squared from the peak, starting five
                // pixels to the right.
                px = 125 + offset + apex * aimSlope / 100;
                py = 280 - apex * apex * heightNum / heightDen + (step - apex) * (step - apex) * 2;
                if (step + 1 < 18) {
                    py += 2 * (2 * (step - apex) + 1) * arcFrame / 3;
                    px += (startDrift - endDrift) * arcFrame / (apex * 3);
                }
                // Falling dots are drawn only while above y 85.
                if (py < 85) {
                    g.setClip(px - 2, py - 1, 4, 2);
                    g.setColor(safeLanding ? 255 : 254, safeLanding ? 255 : 130, 0);
                    g.fillRect(px - 2 + 1, py - 1, 2, 1);
                    g.fillRect(px - 2, py, 1, 1);
                    g.fillRect(px - 2 + 3, py, 1, 1);
                    g.setColor(safeLanding ? 214 : 249, safeLanding ? 172 : 78, safeLanding ? 3 : 0);
                    g.fillRect(px - 2 + 1, py, 2, 1);
                }
            }
            offset += startDrift - step * (startDrift - endDrift) / apex;
        }
    }

    /**
     * Draws the cup flag in the perspective strip: on screens 201 and 206 when the cup lies within
     * 50 degrees of the heading, and on screen 205 as a cached landing flag.
     */
    private void drawFlag(Graphics g) {
        // Bearing to the cup relative to the course heading, in 0..359.
        int rel = Geometry.angleBetween(ballX, ballY, goalX, goalY) % 360 - gameState.course.angle % 360;
        if (rel < 0)
            rel += 360;
        int drop = 0;
        if (gameState.nextScreen == 201 || gameState.nextScreen == 206) {
            if (fading)
                drop = fadeOffset;
            // A cup at or beyond 11 is drawn on the horizon, nearer cups in perspective.
            if (rel >= 0 && rel <= 50 || rel >= 310 && rel <= 360) {
                if (gameState.nextScreen == 206)
                    cupDistance = Geometry.distance(ballX, ballY, goalX, goalY) / 2;
                if (cupDistance >= 11) {
                    // far flag bobs on the horizon
                    if (bobTimer <= bobDelay) {
                        bobTimer++;
                    } else {
                        bobTimer = 0;
                        if (!bobDown)
                            bobOffset++;
                        else
                            bobOffset--;
                        if (bobOffset > bobMax) {
                            bobOffset = bobMax;
                            bobDown = true;
                        }
                        if (bobOffset < bobMin) {
                            bobOffset = bobMin;
                            bobDown = false;
                        }
                    }
                    int flagX;
                    // At rel 50 the two table entries are equal, so the flag sits 120 pixels from
                    // centre, at a screen edge; at rel 0 it is centred.
                    if (rel >= 310) {
                        rel = 360 - rel;
                        flagX = 120 - 240 * Geometry.sinTable[rel / 5] / (2 * Geometry.sinTable[10]);
                    } else {
                        flagX = 120 + 240 * Geometry.sinTable[rel / 5] / (2 * Geometry.sinTable[10]);
                    }
                    int flagY = 182 + bobOffset + drop - 8;
                    g.setClip(flagX, flagY - 3, 6, 9);
                    g.drawImage(gameState.holeRenderer.markerSheet, flagX - 14, flagY - 24 - 3, 0);
                    g.setClip(flagX, flagY + 6, 2, 3);
                    g.drawImage(gameState.holeRenderer.markerSheet, flagX - 14, flagY + 6 - 31, 0);
                    g.setClip(flagX - 2, flagY + 9, 6, 5);
                    g.drawImage(gameState.holeRenderer.markerSheet, flagX - 2 - 7, flagY + 9 - 12, 0);
                } else {
                    // Offset to the cup across and along the view; a cup straight ahead has its
                    // depth distance lowered by one.
                    int dx = cupDistance * 2 * Geometry.sin(rel) / 10000;
                    int dy = cupDistance * 2 * Geometry.cos(rel) / 10000;
                    if (rel == 0)
                        dy--;
                    int depth = depthFor(dy);
                    // Across distance is scaled by the visible width at that depth: at depth 60
                    // the span is 20, so each unit moves the flag 12 pixels.
                    cupScreenX = 120 + 120 * dx / (spanForDepth(depth) / 2);
                    cupScreenY = 320 - depth;
                    // Poles get taller nearer the viewer: cupScreenY 260 gives (132 / 12) * 3 = 33
                    // pixels.
                    int poleHeight = (cupScreenY - 128) / 12 * 3;
                    int flagX = cupScreenX - 2;
                    int flagY = -(8 + poleHeight) + cupScreenY + drop - 7;
                    g.setClip(flagX, flagY, 6, 7);
                    g.drawImage(gameState.holeRenderer.markerSheet, flagX - 14, flagY - 24, 0);
                    g.setClip(0, 0, 240, 320);
                    g.setColor(255, 255, 255);
                    g.fillRect(flagX, flagY, 1, poleHeight + 7);
                    g.setColor(199, 199, 200);
                    g.fillRect(flagX + 1, flagY + 7, 1, poleHeight);
                    g.setClip(flagX - 2, flagY + 7 + poleHeight, 5, 3);
                    g.drawImage(gameState.holeRenderer.markerSheet, flagX - 2 - 25, flagY + 7 + poleHeight - 35, 0);
                }
            }
        }
        if (gameState.nextScreen == 205) {
            // The landing flag's bearing and distance are taken once when stale; later calls reuse
            // them so the flag holds still.
            if (landingFlagStale) {
                landingCupAngle = rel;
                cupDistance = Geometry.distance(ballX, ballY, goalX, goalY) / 2;
            }
            if (cupDistance < 11 && (landingCupAngle >= 0 && landingCupAngle < 50 || landingCupAngle > 310 && landingCupAngle < 360)) {
                // Same projection as the near flag, with the cup kept at y 130 or below.
                if (landingFlagStale) {
                    int dx = cupDistance * 2 * Geometry.sin(rel) / 10000;
                    int depth = depthFor(cupDistance * 2 * Geometry.cos(rel) / 10000);
                    cupScreenX = 120 + 120 * dx / (spanForDepth(depth) / 2);
                    cupScreenY = 320 - depth;
                    if (cupScreenY < 130)
                        cupScreenY = 130;
                    landingPoleHeight = (cupScreenY - 128) / 12 * 3;
                    landingFlagX = cupScreenX - 2;
                    landingFlagY = -(1 + flagHeight + landingPoleHeight) + cupScreenY + drop - 7;
                    landingFlagStale = false;
                }
                // A cached coordinate of 0 means nothing is drawn.
                if (landingFlagX == 0 || landingFlagY == 0)
                    return;
                g.setClip(landingFlagX, landingFlagY, 6, flagHeight);
                g.drawImage(gameState.holeRenderer.markerSheet, landingFlagX - 14, landingFlagY - 24, 0);
                g.setClip(0, 0, 240, 320);
                g.setColor(255, 255, 255);
                g.fillRect(landingFlagX, landingFlagY, 1, landingPoleHeight + flagHeight);
                g.setColor(199, 199, 200);
                g.fillRect(landingFlagX + 1, landingFlagY + flagHeight, 1, landingPoleHeight);
                g.setClip(landingFlagX - 2, landingFlagY + flagHeight + landingPoleHeight, 5, 3);
                g.drawImage(gameState.holeRenderer.markerSheet, landingFlagX - 2 - 25, landingFlagY + flagHeight + landingPoleHeight - 35, 0);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the green HUD: the cup marker, and while the target is shown and the ball has state
     * -1, the aim line, its height profile, the end markers and the bobbing target marker; the HUD
     * image follows at both sides.
     */
    private void drawHud(Graphics g) {
        int dist;
        if (showTarget) {
            // The cup's screen row comes from the same depth table used to build rowDistance, so
            // the marker sits on the ground drawn for that distance.
            dist = Geometry.distance(gameState.course.ballX, gameState.course.ballY, gameState.course.goalX, gameState.course.goalY);
            dist = hudDepthFor(dist);
            cupScreenX = 120;
            cupScreenY = 320 - dist;
        }
        if (showTarget && gameState.ball.state == -1) {
            g.setClip(0, 0, 240, 320);
            pointBuffer = Geometry.bresenhamLine((120), (320 - 31), targetOffsetX - 4 + cupScreenX + 3, targetOffsetY + cupScreenY, pointBuffer);
            g.setColor(255, 255, 0); // yellow
            for (int i = 0; i < Geometry.pointCount; i++) {
                // findCell packs row * 16 + col, which is split again here to read the grid height
                // under each line point.
                int cell = gameState.course.findCell(pointBuffer[i][0], pointBuffer[i][1]);
                int col = cell % 16;
                int row = cell / 16;
                heights[i] = (short) (gridHeights[row][col] / 2);
            }

            // height profile along the aim line
            for (int i = 0; i < Geometry.pointCount - 1; i++)
                g.drawLine(80 + (i * 80) / Geometry.pointCount, 310 - heights[i], 80 + ((i + 1) * 80) / Geometry.pointCount, 310 - heights[i + 1]);

            // start point
            g.setClip(72, 305 - heights[0], 6, 10);
            g.drawImage(gameState.holeRenderer.markerSheet, 47, 281 - heights[0], 20);

            // end point
            g.setClip(160, 305 - heights[Geometry.pointCount - 1], 5, 10);
            g.drawImage(gameState.holeRenderer.markerSheet, 140, 281 - heights[Geometry.pointCount - 1], 20);

            // animFrame cycles 0..8, lifting the marker by 0, 1 or 2 pixels.
            animFrame++;
            if (animFrame > 8)
                animFrame = 0;

            g.setClip(cupScreenX - 4, cupScreenY - 1, 8, 3);
            g.drawImage(gameState.holeRenderer.markerSheet, cupScreenX - (4) - 25, cupScreenY - (1) - 35, 0);

            // target marker
            g.setClip(targetOffsetX + cupScreenX - 2, targetOffsetY + cupScreenY - 1, 5, 3);
            g.drawImage(gameState.holeRenderer.markerSheet, (targetOffsetX + cupScreenX - 2), (targetOffsetY + cupScreenY - 1 - 12), 0);
            g.setClip(targetOffsetX + cupScreenX - 7, (targetOffsetY + cupScreenY - 14 - animFrame / 3), 15, 12);
            g.drawImage(gameState.holeRenderer.markerSheet, (targetOffsetX + cupScreenX - 7), (targetOffsetY + cupScreenY - 14 - animFrame / 3), 0);
            g.setClip(0, 0, 240, 320);
            g.setColor(255, 255, 0);
            g.drawLine((120), (320 - 31), targetOffsetX - 4 + cupScreenX + (3 + 1), targetOffsetY + cupScreenY);
        } else {
            g.setClip(cupScreenX - 4, cupScreenY - 1, 8, 3);
            g.drawImage(gameState.holeRenderer.markerSheet, cupScreenX - (4) - 25, cupScreenY - (1) - 35, 0);
        }
        g.setClip(0, 0, 240, 320);
        // Anchor 20 is TOP | LEFT; the image is drawn at x 0 and again at x 179, 61 pixels from
        // the right edge.
        g.drawImage(hudImage, 0, 160 - 5, 20);
        g.drawImage(hudImage, 240 - 61, 160 - 5, 20);
        g.setClip(0, 0, 240, 320);
    }

    // screen depth of the flag for a distance
    private static int depthFor(int dist) {
        // Steps shrink with distance: any distance up to 4, negatives included, gives 24, 10 gives
        // 63, 57 to 84 give 80, and more than 84 gives -1.
        if (dist > 84)
            return -1;
        if (dist <= 4)
            return 24;
        if (dist == 5)
            return 39;
        if (dist == 6)
            return 47;
        if (dist == 7)
            return 53;
        if (dist == 8)
            return 57;
        if (dist == 9)
            return 60;
        if (dist == 10)
            return 63;
        if (dist == 11)
            return 65;
        if (dist == 12)
            return 67;
        if (dist == 13)
            return 68;
        if (dist == 14)
            return 69;
        if (dist == 15)
            return 70;
        if (dist == 16)
            return 71;
        if (dist > 16 && dist <= 18)
            return 72;
        if (dist > 18 && dist <= 20)
            return 73;
        if (dist > 20 && dist <= 23)
            return 74;
        if (dist > 23 && dist <= 26)
            return 75;
        if (dist > 26 && dist <= 30)
            return 76;
        if (dist > 30 && dist <= 35)
            return 77;
        if (dist > 35 && dist <= 44)
            return 78;
        if (dist > 44 && dist <= 57)
            return 79;
        if (dist > 57 && dist <= 84)
            return 80;
        return -1;
    }

    // screen depth of the cup marker (green view) for a distance
    static final int hudDepthFor(int dist) {
        // Halves the distance first: 20 gives half 10 and depth 133. Past half 16 the bands match
        // depthFor with depths 80 higher, 152 to 160.
        if (dist <= 3)
            return 37;
        int half = dist / 2;
        if (half > 84)
            return -1;
        if (half <= 1)
            return 51;
        if (half == 2)
            return 67;
        if (half == 3)
            return 79;
        if (half == 4)
            return 90;
        if (half == 5)
            return 100;
        if (half == 6)
            return 109;
        if (half == 7)
            return 116;
        if (half == 8)
            return 123;
        if (half == 9)
            return 128;
        if (half == 10)
            return 133;
        if (half == 11)
            return 137;
        if (half == 12)
            return 141;
        if (half == 13)
            return 144;
        if (half == 14)
            return 147;
        if (half == 15)
            return 150;
        if (half == 16)
            return 151;
        if (half > 16 && half <= 18)
            return 152;
        if (half > 18 && half <= 20)
            return 153;
        if (half > 20 && half <= 23)
            return 154;
        if (half > 23 && half <= 26)
            return 155;
        if (half > 26 && half <= 30)
            return 156;
        if (half > 30 && half <= 35)
            return 157;
        if (half > 35 && half <= 44)
            return 158;
        if (half > 44 && half <= 57)
            return 159;
        if (half > 57 && half <= 84)
            return 160;
        return -1;
    }

    // visible world width at a screen depth
    private static int spanForDepth(int depth) {
        // Depths 1..80 map to widths 6..212, growing faster near the horizon; 63 gives 22 and
        // anything outside 1..80 gives -1.
        if (depth > 0 && depth <= 24)
            return 6;
        if (depth > 24 && depth <= 39)
            return 8;
        if (depth > 39 && depth <= 47)
            return 10;
        if (depth > 47 && depth <= 51)
            return 12;
        if (depth > 51 && depth <= 55)
            return 14;
        if (depth > 55 && depth <= 57)
            return 16;
        if (depth > 57 && depth <= 59)
            return 18;
        if (depth > 59 && depth <= 61)
            return 20;
        if (depth > 61 && depth <= 63)
            return 22;
        if (depth > 63 && depth <= 65)
            return 24;
        if (depth == 66)
            return 26;
        if (depth == 67)
            return 28;
        if (depth == 68)
            return 30;
        if (depth == 69)
            return 32;
        if (depth == 70)
            return 36;
        if (depth == 71)
            return 40;
        if (depth == 72)
            return 42;
        if (depth == 73)
            return 48;
        if (depth == 74)
            return 56;
        if (depth == 75)
            return 62;
        if (depth == 76)
            return 72;
        if (depth == 77)
            return 86;
        if (depth == 78)
            return 108;
        if (depth == 79)
            return 172;
        if (depth == 80)
            return 212;
        return -1;
    }

    /**
     * Puts the aim at the selected club's full distance along the heading, without resetShot's
     * snap to the cup, and sets dragging so handleKey stops recentring on it.
     */
    public void resetAim() {
        distance = ShotMeter.clubDistances[(5 - gameState.activeAttributes[0]) * 15 + gameState.shotMeter.club - 1] * 2;
        aimX = ballX + distance * Geometry.sin(angle) / 10000;
        aimY = ballY - distance * Geometry.cos(angle) / 10000;
        dragging = true;
        overPower = gameState.skillLevel != 2
                && gameState.course.distance > ShotMeter.clubDistances[(5 - gameState.activeAttributes[0]) * 15
                + 1 - 1] * 2 + 1
                || gameState.skillLevel == 2
                && gameState.course.distance > ShotMeter.clubDistances[(5 - gameState.activeAttributes[0]) * 15
                + gameState.shotMeter.club - 1] * 2 + 1;
    }

    /**
     * Connects consecutive line points with green lines, shifting y from screen to bufferImage
     * coordinates by 320 - panelHeight, which is 160 while the grid is drawn.
     */
    private void drawPath(Graphics g, short[][] points) {
        int count = Geometry.pointCount;
        int i = 0;
        try {
            g.setColor(0, 255, 0);
            for (; i < count - 1; i++) {
                g.drawLine(points[i][0], points[i][1] - (320 - panelHeight), points[i + 1][0], points[i + 1][1] - (320 - panelHeight));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Centres the viewport on the aim point and clamps it to the map.
     */
    public void clampView() {
        viewX = aimX - viewportWidth / 2;
        viewY = aimY - viewportHeight / 2;
        if (viewX < 0)
            viewX = 0;
        if (viewY < 0)
            viewY = 0;
        if (viewX > mapWidth - viewportWidth)
            viewX = mapWidth - viewportWidth;
        if (viewY > mapHeight - viewportHeight)
            viewY = mapHeight - viewportHeight;
    }

    /**
     * Finds the grid cell under a screen point: the last row whose next row starts above y, then
     * in that row the last column whose next node is left of x. Exceptions are swallowed and
     * return the partial cell.
     */
    public int findCell(int x, int y) {
        int col = 0;
        int row = 0;
        try {
            // Only column 0's y values are compared; all columns share them. For y 170 rows 1, 2
            // and 3 start above it and row 4 at 175 does not, so row is 3.
            for (row = 0; row + 1 < 13 && gridScreenY[row + 1][0] < y; row++) // last grid row above y
                ;
            for (col = 0; col + 1 < 12 && gridScreenX[row][col + 1] < x; col++) // last grid column left of x
                ;
        } catch (Exception exception) {
        }
        // At x 100 in row 3 the nodes at 82 and 95 are left of it and 107 is not, so col is 2 and
        // the cell is 3 * 16 + 2 = 50.
        return row * 16 + col;
    }

}
