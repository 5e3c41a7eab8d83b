import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameState extends GameCanvas implements Runnable, PlayerListener {
    public int nextState;
    public int nextScreen;
    public boolean paused = false;
    public boolean hintShown = false;
    public boolean finished = false;
    public int phase2 = 0;
    public int selectedIndex = -1;
    public int inputFlags = 0;
    public int animFrame;
    Random random = new Random();
    OptionMenu menu;
    HoleRenderer cursor;
    Field board;
    ShotMeter meter;
    ScrollingBackground background2;
    Archer cursor2;
    ShotController animation;
    public boolean hasSave = false;
    public boolean hasSave2;
    public boolean keyHeld;
    public boolean dirty = false;
    public boolean autoPlay = false;
    public int difficulty = 1;
    public String initials = "A     ";
    public int lastChoice;
    public String playerName = "";
    /**
     * Encodes the default initials "A     ". Code 0 is 'A' in the name alphabet and
     * NAME_CHARS_LAST (43) is its final character, the space.
     */
    public byte codeBuffer[] = { 0, NAME_CHARS_LAST, NAME_CHARS_LAST, NAME_CHARS_LAST, NAME_CHARS_LAST, NAME_CHARS_LAST };
    public int cursorPos = 0;
    public int dealIndex = 0;
    public int variant = 0;
    public boolean changed = false;
    public int frameCount = 0;
    public static final byte STEP_SIZES[] = new byte[] { 4, 5, 4, 3, 5, 4, 3, 4, 4, 4, 4, 4, 4, 3, 5, 4, 3, 4 };
    public int dieRoll = 0;
    /**
     * Four rows of 18 scores each, stored row-major as index row * 18 + column.
     */
    public byte scores[] = new byte[72];
    public int highlight = 0;
    public boolean isDialog = false;
    public byte clubTable[][] = { { 5, 2, 2, 4 }, { 2, 5, 3, 5 }, { 3, 4, 5, 2 }, { 4, 3, 4, 3 }, { 4, 4, 4, 5 } };

    public String playerNames[] = {
            "VIJAY",
            "MAXISAM",
            "BERNARD",
            "WEBER", "MARTIN", "JAMES", "MURPHY", "GARCIA", "WILLIAMS", "LERO", "KELLY", "WALSH", "JACKSON", "LYNCH", "ANDERSEN", "IVANOV", "MULLER", "SMITH", "DAVIS", "YOUNG", "BECKER", "JONES", "SCHULZ",
            "MILLER", "WILSON", "MOORE", "TAYLOR", "HARRIS", "THOMPSON", "DUPONT" };
    public int cardCount = 0;
    public int activeColumns[] = new int[18];
    public int deckPos = 0;
    public int pieceIds[] = new int[30], handTotals[] = new int[30], ids[] = new int[30], scores2[] = new int[30];
    public int currentIndex;
    String names[] = new String[10];
    int scoreValues[] = new int[10];
    int scoreLevels[] = new int[10];
    int closeInfoIndex = -1;
    public String defaultName = "A     ";
    public byte colorSeq[] = { 4, 2, 5, 3 };
    public int mode = 0;
    public int speed = 10;
    public int chosenRow = 1;
    public int currentPlayer = 0;
    public String nameText = defaultName;
    /**
     * This shares the colorSeq array rather than copying it. A write through either name changes
     * both.
     */
    public byte colorCopy[] = colorSeq;
    public byte bestRound = 1;
    public byte chosenHole = 1;
    public int playerCount = 1;
    public byte typeSlots[] = new byte[2];
    public int positions[][] = new int[2][2];
    public int counts[] = new int[2];
    public byte order[] = new byte[2];
    public boolean active[] = new boolean[2];
    public boolean done[] = new boolean[2];
    public int choice = 0;
    public int difficulty2 = 1;
    public int difficulty3 = 1;
    public boolean isFirstRun = true;
    public boolean clearedLevel = false;
    public static boolean soundEnabled = false;
    public boolean hasContinue = false;
    static byte resourceBlocks[][] = new byte[14][];
    public boolean gameStarted = false;
    public boolean hintShown2 = false;
    public boolean isThirdWin = false;
    public boolean bonusUnlocked = false;
    public boolean bonusShown = false;
    private int phase;
    private int scrollY;
    private int progress;
    private Image logoImage = null;
    private Image background = null;
    private Image iconImage = null;
    private Image font = null;
    private byte mapBlocks[][] = new byte[36][];
    /**
     * Holds the progress record layout. The highest index written is 366.
     */
    static byte saveBuffer[] = new byte[380];
    static long frameStartMs = System.currentTimeMillis();
    static long gcCounter = 0L;
    static short failCount = 0;
    Image offscreenImage = Image.createImage(240, 320);
    Graphics offscreenGraphics = this.offscreenImage.getGraphics();
    boolean isGcPending = false;
    boolean keepMessage = false;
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
     * The name alphabet has 26 letters, 10 digits and 8 symbols, 44 characters in all, so this is
     * 43. Stored name codes must stay in 0..43.
     */
    static final byte NAME_CHARS_LAST = (byte) ("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+!?/._ ".length() - 1);
    int creditPage = 0;
    int creditIndex = 0;
    int hintCount = 0;
    public boolean isActiveFlag = true;
    public int fadeCounter = 0;
    public int focusIndex = -1;
    public int hoverIndex = -1;
    int gameOverTimer = 0;
    public int bonusTimer;
    public static int levelNumber = 1;
    int scrollOffset = 0;
    int scrollTarget = 0;
    int slotValues[] = { 0, 0, 0, 0 };
    int slotTargets[] = { 0, 0, 0, 0 };
    public static boolean firstPaint = true;
    private boolean initialized = true;
    private static final int PALETTE[] = { 0, -2164998, -7024932, -9718069, -10639163, -12021318, -13334356, -13926493,
            -14520170, -14520172, -14520174, -13994095, -14124911, -14124910, -14124908, -13073252, -13073251,
            -13073250, -10640968, -9719363, -14133156, 0 };
    public String labels[] = null;
    private boolean needsRedraw = true;
    private int currentTrack = -1;
    private Player musicPlayer = null;
    ByteArrayInputStream audioStream = null;
    private byte cacheBytes[];
    private int cacheSize;
    private int chunkTable[][];
    static byte decodedBytes[];
    static int decodeOffset;
    static long codeSpace;
    static long codeWord;
    static byte typeTable[];
    static int typeCount;
    private static short probs[];
    static byte tableBytes[];
    static int tableOffset = 0;
    CacheStore cacheStore = null;

    /**
     * The offset picks which image slot is filled, and any other offset is ignored. A decode
     * failure is swallowed and leaves the slot unchanged.
     */
    private void loadImage(byte[] bytes, int offset) {
        try {

            if (offset == 4)
                this.background = Image.createImage(bytes, 0, bytes.length);

            if (offset == 8)
                this.iconImage = Image.createImage(bytes, 0, bytes.length);

            if (offset == 9)
                this.font = Image.createImage(bytes, 0, bytes.length);

            if (offset == 16)
                SpriteSet.images[0] = Image.createImage(bytes, 0, bytes.length);
            if (offset == 17)
                SpriteSet.images[1] = Image.createImage(bytes, 0, bytes.length);
            if (offset == 18)
                SpriteSet.images[2] = Image.createImage(bytes, 0, bytes.length);
        }
        catch (Exception e) {}
    }

    // Big-endian 32-bit write
    private static void writeInt(int val, byte[] bytes, int off) {
        // For example, 258 is written as 00 00 01 02.
        bytes[off] = (byte) ((val >> 24) & 0xFF);
        bytes[(off + 1)] = (byte) ((val >> 16) & 0xFF);
        bytes[(off + 2)] = (byte) ((val >> 8) & 0xFF);
        bytes[(off + 3)] = (byte) (val & 0xFF);
    }

    // Big-endian 32-bit read
    private static int readInt(byte[] bytes, int off) {
        // Each byte is masked so a negative byte does not sign-extend into the higher bits.
        return (bytes[off] & 0xFF) << 24 | (bytes[off + 1] & 0xFF) << 16 | (bytes[off + 2] & 0xFF) << 8 | bytes[off + 3] & 0xFF;
    }

    public GameState() {
        super(false);

        nextState = 101;
        progress = 0;
        scrollY = 0;
        phase = 0;
        int delta = 0;
        for (int i = 0; i < 10; i++) {
            names[i] = "A     ";
            scoreLevels[i] = 1;
            // The default table gets scores rising by 1 or 2 per entry. Entry 0 is 0, and entry 9
            // lands somewhere in 9..18.
            scoreValues[i] = delta;
            delta += Math.abs(random.nextInt()) % 2 + 1;
        }
        try {
            logoImage = Image.createImage("/Logo.png");
        }
        catch (Exception e) {}
        setFullScreenMode(true);
        // The loop thread starts last, after every field it reads is set.
        new Thread(this).start();
    }

    final void saveSettings() {
        byte tmp[] = new byte[2];
        try {
            // The settings record is two bytes: the continue flag, then the sound flag.
            RecordStore settings = RecordStore.openRecordStore("S", true);
            tmp[0] = (byte) (hasContinue ? 1 : 0);
            tmp[1] = (byte) (soundEnabled ? 1 : 0);
            if (settings.getNumRecords() == 0)
                settings.addRecord(tmp, 0, tmp.length);
            else {
                settings.setRecord(1, tmp, 0, tmp.length);
            }
            settings.closeRecordStore();
        }
        catch (Exception e) {}
    }

    // Record layout: [0] save flag, [5..8] unlocks and best round, [9..98] ten score entries of 9 bytes,
    // the rest holds the game in progress when the save flag is set.
    private void saveProgress(boolean saved) {
        try {
            RecordStore progress = RecordStore.openRecordStore("P", true);
            saveBuffer[0] = (byte) (saved ? 1 : 0);
            saveBuffer[5] = (byte) (hintShown2 ? 1 : 0);
            saveBuffer[6] = (byte) (isThirdWin ? 1 : 0);
            saveBuffer[7] = (byte) (bonusUnlocked ? 1 : 0);
            saveBuffer[8] = bestRound;
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 6; j++) {
                    byte c = 0;
                    // Linear lookup of the character's alphabet index. A character outside the
                    // alphabet, or a name shorter than six characters, throws. The outer catch
                    // then drops the whole save without writing the record.
                    while (names[i].charAt(j) != "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+!?/._ ".charAt(c))
                        c = (byte) (c + 1);
                    // Each score entry takes 9 bytes: six name codes, the level, then the score
                    // high and low bytes. Entry 9 ends at byte 98.
                    saveBuffer[9 + j + i * 9] = c;
                }
                saveBuffer[15 + i * 9] = (byte) scoreLevels[i];
                saveBuffer[16 + i * 9] = (byte) (scoreValues[i] >> 8);
                saveBuffer[17 + i * 9] = (byte) (scoreValues[i] & 0xFF);
            }
            if (saveBuffer[0] == 1) {
                saveBuffer[99] = (byte) chosenRow;
                saveBuffer[106] = (byte) phase2;
                saveBuffer[107] = (byte) choice;
                saveBuffer[108] = (byte) difficulty;
                saveBuffer[182] = (byte) meter.trackType;
                saveBuffer[183] = (byte) meter.trackOffset;
                // Phases 5 and 6 save two 18-byte score rows (109..144). Phase 3 saves all four
                // rows (109..180). In both cases byte 181 carries a different field.
                if ((saveBuffer[106] == 6) || (saveBuffer[106] == 5)) {
                    for (int i = 0; i < 2; i++)
                        for (int j = 0; j < 18; j++)
                            saveBuffer[(109 + j + i * 18)] = scores[(i * 18 + j)];
                    saveBuffer[181] = (byte) variant;
                    if (chosenRow == 5)
                        saveBuffer[100] = (byte) lastChoice;
                    else
                        try {
                            for (int i = 0; i < 6; i++) {
                                byte c = 0;
                                while (defaultName.charAt(i) != "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+!?/._ ".charAt(c))
                                    c = (byte) (c + 1);
                                saveBuffer[100 + i] = c;
                            }
                        }
                        catch (Exception e) {}
                } else if (saveBuffer[106] == 3) {
                    // Phase 3 saves always record player 0. The live board cursor is copied into
                    // that player's position first, so the blocks written below match the screen.
                    currentPlayer = 0;
                    positions[order[currentPlayer]][0] = board.cursorX;
                    positions[order[currentPlayer]][1] = board.cursorY;
                    counts[currentPlayer] = animation.pendingOffset;
                    for (int i = 0; i < 4; i++)
                        for (int j = 0; j < 18; j++)
                            saveBuffer[(109 + j + i * 18)] = scores[(i * 18 + j)];
                    saveBuffer[181] = (byte) frameCount;
                    // Five parallel 30-byte columns start at 184, 214, 244, 274 and 304. Each
                    // scores2 entry is split into a high byte (274..) and a low byte (304..).
                    for (int j = 0; j < 30; j++) {
                        saveBuffer[184 + j] = (byte) pieceIds[j];
                        saveBuffer[214 + j] = (byte) handTotals[j];
                        saveBuffer[244 + j] = (byte) ids[j];
                        saveBuffer[274 + j] = (byte) (scores2[j] >> 8);
                        saveBuffer[304 + j] = (byte) (scores2[j] & 0xFF);
                    }
                    saveBuffer[334] = (byte) currentIndex;
                    try {
                        for (int i = 0; i < 6; i++) {
                            byte c = 0;
                            while (defaultName.charAt(i) != "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+!?/._ ".charAt(c))
                                c = (byte) (c + 1);
                            saveBuffer[100 + i] = c;
                        }
                    }
                    catch (Exception e) {}
                }
                saveBuffer[335] = (byte) dieRoll;
                // Each player gets a 15-byte block after dieRoll at 335. For player 0, 336 is
                // active, 337 is done, 338..341 and 342..345 are the position, 346..349 is the
                // count and 350 is the order. Player 1 uses 351..365, and 366 holds currentPlayer.
                for (int i = 0; i < 2; i++) {
                    saveBuffer[335 + i * 15 + 1] = (byte) (active[i] ? 1 : 0);
                    saveBuffer[335 + i * 15 + 2] = (byte) (done[i] ? 1 : 0);
                    writeInt(positions[i][0], saveBuffer, 335 + i * 15 + 3);
                    writeInt(positions[i][1], saveBuffer, 335 + i * 15 + 7);
                    writeInt(counts[i], saveBuffer, 335 + i * 15 + 11);
                    saveBuffer[335 + i * 15 + 15] = order[i];
                }
                saveBuffer[366] = (byte) currentPlayer;
            }
            // Each store holds a single record with id 1. The first save adds it, and later saves
            // overwrite it.
            if (progress.getNumRecords() == 0)
                progress.addRecord(saveBuffer, 0, saveBuffer.length);
            else {
                progress.setRecord(1, saveBuffer, 0, saveBuffer.length);
            }
            progress.closeRecordStore();
        }
        catch (Exception e) {}
    }

    private void loadProgress() {
        try {
            RecordStore progress = RecordStore.openRecordStore("P", true);
            RecordStore settings = RecordStore.openRecordStore("S", true);
            // Settings are applied before the progress store is checked, so they load even when no
            // progress record exists.
            if (settings.getNumRecords() != 0) {
                byte tmp[] = settings.getRecord(1);
                hasContinue = (tmp[0] == 1);
                soundEnabled = (tmp[1] == 1);
            }
            settings.closeRecordStore();
            if (progress.getNumRecords() == 0) {
                progress.closeRecordStore();
                return;
            }
            // The buffer is replaced by the stored record, so its length afterwards is whatever
            // was saved last.
            saveBuffer = progress.getRecord(1);
            progress.closeRecordStore();
            hasSave = (saveBuffer[0] == 1);
            hintShown2 = (saveBuffer[5] == 1);
            isThirdWin = (saveBuffer[6] == 1);
            bonusUnlocked = (saveBuffer[7] == 1);
            bestRound = saveBuffer[8];
            for (int i = 0; i < 10; i++) {
                names[i] = "";
                for (int j = 0; j < 6; j++) {
                    codeBuffer[j] = saveBuffer[9 + j + i * 9];
                    // A stored code outside 0..43 throws. The catch then leaves the remaining
                    // entries and any later fields unloaded.
                    names[i] = names[i] + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+!?/._ ".charAt(codeBuffer[j]);
                }
                scoreLevels[i] = saveBuffer[15 + i * 9];
                // Only the high byte is signed here, so scores 0..32767 round-trip. For example,
                // 300 is stored as 0x01, 0x2C and read back as (1 << 8) + 44.
                scoreValues[i] = ((saveBuffer[16 + i * 9] << 8) + (saveBuffer[17 + i * 9] & 0xFF));
            }
        }
        catch (Exception e) {}
    }


    public final void run() {
        while (true) {
            try {
                // While a collection is pending, the loop only collects and yields. No input is
                // read and nothing is drawn.
                if (this.isGcPending) {
                    System.gc();
                    Thread.yield();
                }
                else {
                    // Past 1000 failures the counter resets. During play (state 103, outside
                    // screen 210) the menu is opened with a pending confirmation, and the
                    // interrupted screen is remembered in savedAction.
                    if (failCount > 1000) {
                        failCount = 0;
                        if ((nextState == 103) && (nextScreen != 210)) {
                            menu.confirmPending = true;
                            menu.paused = false;
                            menu.select(4, -1);
                            nextState = 102;
                            menu.savedAction = nextScreen;
                        }
                    }
                    this.exitFlag = readKeyCode(true);
                    this.cursorKey = readKeyCode(false);
                    drawFrame(offscreenGraphics);
                    repaint();
                    serviceRepaints();
                    gcCounter += 1L;
                    // Forces a collection every 20 frames.
                    if (gcCounter >= 20L) {
                        System.gc();
                        gcCounter = 0L;
                    }
                    Runtime.getRuntime().freeMemory();
                    // holds the frame's elapsed time until the next frame starts
                    frameStartMs = System.currentTimeMillis() - frameStartMs;
                    // Setting finished skips the wait for exactly one frame, because it is cleared
                    // right after.
                    if ((frameStartMs < 40L) && (!this.finished))
                        Thread.sleep(40L - frameStartMs);
                    this.finished = false;
                    frameStartMs = System.currentTimeMillis();
                    // The pending track is retried every frame until playSound reports success,
                    // but never while a collection is pending.
                    if (this.pendingRedraw)
                        if (!this.isGcPending)
                            if (playSound(this.currentTrack))
                                this.pendingRedraw = false;
                }
            }
            catch (Exception e) {}
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // The frame is already drawn off screen. Only the screen-210 ticker is drawn directly over
        // it here.
        g.drawImage(this.offscreenImage, 0, 0, 0);
        if ((103 == nextState) && (210 == nextScreen)) {
            if (cursor.mode == 0)
                menu.drawTicker(labels[44], g);
            if (cursor.mode == 1)
                menu.drawTicker(labels[45], g);
        }

    }

    private void drawFrame(Graphics g) {
        if (selectedIndex > -1) {
            if (exitFlag != 0) {
                exitFlag = 0;
                // Any key jumps the label animation to its end.
                animFrame = 20 * HoleRenderer.labelIndexTable[selectedIndex].length;
            }
            animFrame += 2;
            // The label stays up for 20 units per table entry, advancing 2 per frame. Three
            // entries give a limit of 60, which is 30 frames. When it finishes, the label's bit is
            // set in inputFlags.
            if (animFrame > 20 * HoleRenderer.labelIndexTable[selectedIndex].length) {
                inputFlags |= 1 << selectedIndex;
                selectedIndex = -1;
                animFrame = 0;
            }
        }
        paintCurrentScreen(g);
        if ((nextState == 103) && (nextScreen != 205) && (nextScreen != 210)) {
            cursor.paintOverlay(g);
            cursor.paint(g);
        }
        if ((nextState == 103) && ((nextScreen == 201) || (nextScreen == 208)) && (background2.state != 5) && (background2.state != 6)
                && (background2.state != 7))
            animation.paint(g);

        if (nextScreen == 202)
            menu.drawFooter(labels[128], "", g);

        // transition: black bars open from the middle of the screen
        if (this.clearPending) {
            firstPaint = true;
            // The counter steps 0, 15, ..., 120 while drawing bars, and the transition ends on the
            // next frame at 135. That is before the bar heights could go negative.
            if (this.frameCounter > 120) {
                this.clearPending = false;
                board.dirtyFlag = true;
                // Entering a play screen (201 or 208) raises clearedLevel unless keepMessage asks
                // to keep the current message.
                if (((nextScreen == 201) || (nextScreen == 208)) && (!this.keepMessage)) {
                    clearedLevel = true;
                    fadeCounter = 0;
                }
                this.keepMessage = false;
            } else {
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                // The two bars cover y from frameCounter to 320 - frameCounter. At 60 that is
                // 60..260. The band narrows by 15 pixels per side each frame.
                g.fillRect(0, this.frameCounter, 240, 160 - this.frameCounter);
                g.fillRect(0, 160, 240, 160 - this.frameCounter);
            }
            this.frameCounter += 15;
        }
        if ((paused) && (!menu.confirmPending) && (nextState != 112) && (nextState != 102) && ((nextScreen == 201) || (nextScreen == 203)
                || (nextScreen == 205) || (nextScreen == 208))) {
            menu.drawFooter("", labels[124], g);
            if ((exitFlag == 7) || (exitFlag == 5)) {
                cursor2.lastPos[0] = cursor2.posX;
                cursor2.lastPos[1] = cursor2.posY;
                moveWalker();
                // The hole ends when the player's stored position is within distance 1 of the
                // goal, or when the walker reaches state 9.
                if ((Geometry.distance(positions[currentPlayer][0], positions[currentPlayer][1], board.goalX, board.goalY) <= 1)
                        || (cursor2.state == 9)) {
                    bonusTimer = 60;
                    nextScreen = 209;
                    board.cursorX = (cursor2.posX = board.goalX);
                    board.cursorY = (cursor2.posY = board.goalY);
                    done[currentPlayer] = true;
                    active[currentPlayer] = true;
                    positions[currentPlayer][0] = board.goalX;
                    positions[currentPlayer][1] = board.goalY;
                    counts[currentPlayer] = animation.pendingOffset;
                    if (cursor2.state == 9)
                        board.handleNavigation(0, g);
                    cursor2.state = 0;
                    this.nextState = 103;
                } else {
                    clearedLevel = false;
                    board.dirtyFlag = true;
                    board.resetForLevel();
                    cursor2.posX = board.cursorX;
                    cursor2.posY = board.cursorY;
                    // Centres the view on the walker, then clamps it to the map. For example, with
                    // a viewport width of 100 and the walker at x 30, viewX becomes -20 and is
                    // clamped to 0.
                    board.viewX = (cursor2.posX - Field.viewportWidth / 2);
                    board.viewY = (cursor2.posY - Field.viewportHeight / 2);
                    if (board.viewX < 0)
                        board.viewX = 0;
                    if (board.viewY < 0)
                        board.viewY = 0;
                    if (board.viewX > board.mapWidth - Field.viewportWidth)
                        board.viewX = (board.mapWidth - Field.viewportWidth);
                    if (board.viewY > board.mapHeight - Field.viewportHeight)
                        board.viewY = (board.mapHeight - Field.viewportHeight);
                    nextScreen = 204;
                    bonusTimer = 32;
                    this.cursorTarget = 103;
                    this.frameCounter = 0;
                    this.clearPending = false;
                    this.nextState = 112;
                }
            }
        }
    }
}
