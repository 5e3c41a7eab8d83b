/*
 * Drives a full-screen golf game on a 240x320 canvas. The constructor starts a thread whose run
 * loop maps keys to actions, draws each frame into an offscreen image through drawFrame, then
 * paints that image, holding each frame to at least 40 ms. drawFrame hands control to
 * paintCurrentScreen, which picks a screen method from nextState and, during a round (state 103),
 * from nextScreen; those methods read pressedAction and move play on by changing the same two
 * fields, often through the wipe state 112 and wipeTarget. Loading runs as numbered phases of
 * drawLoading that build the helper objects and read packed images, sounds, texts and
 * LZMA-compressed map and tile blocks. Settings and progress go to two record stores through
 * saveBuffer, and sounds play through one MMAPI Player at a time, with a failed start retried from
 * the loop.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import java.io.DataInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * Runnable because the constructor runs this object on its own game-loop thread, and
 * PlayerListener so that playerUpdate hears end-of-media and device events from the one active
 * Player.
 */
public final class GameState extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Top-level screen code that paintCurrentScreen switches on, for example 101 loading, 102
     * menu, 103 a round in progress and 112 the closing wipe. Every screen method moves the game
     * on by assigning it.
     */
    public int nextState; // Target state
    /**
     * Sub-screen inside state 103, 201 to 210, also switched on in paintCurrentScreen. drawFrame
     * and paint also test it to decide which overlays go on top.
     */
    public int nextScreen; // Target screen
    /**
     * While set on the play screens, drawFrame draws the computer footer, and key 5 or 7 plays the
     * whole shot at once through simulateShot.
     */
    public boolean cpuTurn = false;
    /**
     * Set by applyCurrentPlayer when player 1 is to play. paintCurrentScreen turns it into cpuTurn
     * at the start of the next frame, so the switch waits one frame.
     */
    public boolean cpuTurnPending = false;
    /**
     * Read and cleared once per loop pass in run. It is not set anywhere in the shown code.
     */
    public boolean skipFrameWait = false;
    /**
     * Game mode. The branches seen here are 1 (hole challenge), 3 (tournament), 5 (stroke play)
     * and 6 (match play). paintMenu copies it from menu.selectedAction.
     */
    public int playMode = 0;
    /**
     * Index into HoleRenderer.labelIndexTable of the tip on screen, or -1 for none. drawFrame
     * times the tip and sets it back to -1.
     */
    public int tipIndex = -1;
    /**
     * Bitmask of finished tips: bit n is set once tip n has run its course, so each tip appears at
     * most once until paintMenu clears the mask for a new action.
     */
    public int tipsSeen = 0;
    /**
     * Counts up by 2 per frame while a tip shows, against a limit of 20 per label entry.
     */
    public int tipTimer;
    /**
     * One generator serves the default high-score values, opponent picks, tournament hole results
     * and the playoff shuffles.
     */
    Random random = new Random();
    /**
     * The seven helper objects below are created together in loading phase 0, each handed this
     * instance. Screen methods call them and read their public fields directly, so none may be
     * used before that phase.
     */
    OptionMenu menu;
    HoleRenderer holeRenderer;
    Field course;
    ShotMeter shotMeter;
    ScrollingBackground scenery;
    Archer ball;
    ShotController shotController;
    /**
     * True when the stored progress record carries a game in progress (byte 0 is 1). When set, the
     * level menu routes through dialog 4 before starting.
     */
    public boolean hasSave = false;
    /**
     * Set as the result page (resultPage 3) is entered, and cleared after its text and sound are
     * produced once.
     */
    public boolean resultPending;
    /**
     * Cleared at each new turn and set by updateRoll when a roll hands over to a charged shot.
     */
    public boolean keyHeld;
    /**
     * Written by evaluateResult. In stroke and match play it turns a level finish into a playoff
     * offer or another playoff hole.
     */
    public boolean isDraw = false;
    /**
     * True while holes come from the shuffled playoffHoles list. It suppresses saving in
     * startNextHole and in the quit dialogs.
     */
    public boolean inPlayoff = false;
    /**
     * 1-based hole number. Arrays indexed by hole use currentHole - 1, so it must stay in 1..18
     * whenever they are read.
     */
    public int currentHole = 1;
    /**
     * Name text built from nameCodes when name entry is confirmed, or reset to userName when it is
     * left.
     */
    public String initials = "A     ";
    /**
     * Index into playerNames of the computer opponent. It is saved at byte 100 instead of the name
     * codes when chosenRow is 5.
     */
    public int opponentIndex;
    public String opponentName = "";
    /**
     * Name-alphabet codes of the six letters being entered. NAME_CHARS_LAST (43, the space) marks
     * an empty slot, so the start value spells "A     ", the same text as userName.
     */
    public byte nameCodes[] = { 0, NAME_CHARS_LAST, NAME_CHARS_LAST, NAME_CHARS_LAST, NAME_CHARS_LAST, NAME_CHARS_LAST };
    /**
     * Column being edited on the name-entry screen, clamped to 0..5.
     */
    public int cursorPos = 0;
    /**
     * Highlighted row on the golfer-select screen, 0..3, or 0..4 when the fifth row is offered.
     * Other screens reset it to 0 before the scorecard.
     */
    public int golferMenuRow = 0;
    /**
     * Which holes count: 0 holes 1-9, 1 holes 10-18, 2 all eighteen, 3 a playoff run in
     * playoffHoles order. It sets the start column, the last hole and the range evaluateResult
     * sums.
     */
    public int holeSet = 0;
    /**
     * When false, updateScore stores the hole in score row 0 directly. When true, it stores by
     * order and player.
     */
    public boolean scoresByPlayer = false;
    /**
     * Current tournament round, 1..4. The run ends after 1, 2 or 4 rounds for skillLevel 0, 1 or
     * 2.
     */
    public int roundCount = 0;
    /**
     * Par of each of the 18 holes (as many as a player's score slots), indexed by hole - 1. In the
     * hole challenge a score above it ends the run early.
     */
    public static final byte HOLE_PARS[] = new byte[] { 4, 5, 4, 3, 5, 4, 3, 4, 4, 4, 4, 4, 4, 3, 5, 4, 3, 4 };
    /**
     * Player index that led off the last hole. On a tied hole the same player leads again, and it
     * is saved at byte 335.
     */
    public int leadPlayer = 0;
    /**
     * Strokes per hole: 72 bytes as four rows of 18, row r (a player, or a round in the
     * tournament) at scores[r * 18 + hole - 1].
     */
    public byte scores[] = new byte[72];
    /**
     * Selects the drawDialog layout, 0 through 4.
     */
    public int dialogType = 0;
    /**
     * When true, the hole-setup screen is a read-only view: left, right and back are ignored, and
     * OK returns to the menu.
     */
    public boolean isDialog = false;
    // attribute rows, one per character
    /**
     * Rows are picked by chosenRow - 1. The last column becomes activeAttributes[3], which
     * simulateShot reads, and every row keeps it in 2..5.
     */
    public byte attributeTable[][] = { { 5, 2, 2, 4 }, { 2, 5, 3, 5 }, { 3, 4, 5, 2 }, { 4, 3, 4, 3 }, { 4, 4, 4, 5 } };

    /**
     * Thirty names, indexed by tournament entryIds (0..29) and by opponentIndex. The level menu
     * draws an opponent from the block of ten that matches skillLevel.
     */
    public String playerNames[] = {
            "VIJAY",
            "MAXISAM",
            "BERNARD",
            "WEBER", "MARTIN", "JAMES", "MURPHY", "GARCIA", "WILLIAMS", "LERO", "KELLY", "WALSH", "JACKSON", "LYNCH", "ANDERSEN", "IVANOV", "MULLER", "SMITH", "DAVIS", "YOUNG", "BECKER", "JONES", "SCHULZ",
            "MILLER", "WILSON", "MOORE", "TAYLOR", "HARRIS", "THOMPSON", "DUPONT" };
    /**
     * Number of valid entries in playoffHoles. Every playoff start sets it to 18.
     */
    public int playoffHoleCount = 0;
    /**
     * Hole numbers 1..18 in playoff order, shuffled by neighbour swaps whenever a new run starts.
     */
    public int playoffHoles[] = new int[18];
    /**
     * Position within playoffHoles of the hole being played.
     */
    public int playoffIndex = 0;
    /**
     * entryRanks, entryHoles, entryIds and entryScores are 30 parallel entries that updateScore
     * keeps aligned when it sorts them.
     */
    public int entryRanks[] = new int[30], entryHoles[] = new int[30], entryIds[] = new int[30], entryScores[] = new int[30];
    /**
     * Index of the player's own entry in the four entry arrays. It moves with every sort, so
     * updateScore finds it again through the id 99.
     */
    public int playerEntry;
    /**
     * Ten-entry high-score table: six-character names, score values in ascending order and the
     * golfer row used. It is saved as bytes 9..98.
     */
    String names[] = new String[10];
    int scoreValues[] = new int[10];
    int scoreGolfers[] = new int[10];
    /**
     * Slot where the last tournament score was inserted, or -1 when none was.
     */
    int insertAt = -1;
    /**
     * The player's confirmed six-character name. Several screens copy it into nameText.
     */
    public String userName = "A     ";
    // default attribute row
    public byte playerAttributes[] = { 4, 2, 5, 3 };
    /**
     * Sprite version used for the four ordinary golfers. 14 is used for the fifth.
     */
    public int baseSpriteVersion = 0;
    /**
     * Current sprite version. Each change only takes effect when SpriteSet.setVersion is called
     * with it.
     */
    public int spriteVersion = 10;
    /**
     * Golfer row chosen on the select screen, 1..5. attributeTable is indexed with chosenRow - 1.
     */
    public int chosenRow = 1;
    /**
     * Player index, 0 or 1, whose ball is on the course. positions, strokeCounts, onGreen and
     * holedOut are indexed by it.
     */
    public int currentPlayer = 0;
    /**
     * Field initialisers run top to bottom, so userName must stay declared above this line or
     * nameText starts as null.
     */
    public String nameText = userName;
    /**
     * Starts as the playerAttributes array itself, not a copy: a write through either name changes
     * both.
     */
    public byte activeAttributes[] = playerAttributes;
    /**
     * Highest hole the hole challenge may start from. It grows one hole per cleared hole and is
     * saved at byte 8.
     */
    public byte lastUnlockedHole = 1;
    /**
     * First hole of the current hole-challenge run, so computeTotals and drawCells start their
     * columns there.
     */
    public byte startHole = 1;
    /**
     * Number of active players, 1 or 2. Only the first playerCount entries of order are consulted.
     */
    public int playerCount = 1;
    /**
     * These per-player arrays are indexed by player number (0 or 1), not by turn position. order
     * maps turn positions to player numbers.
     */
    public int positions[][] = new int[2][2]; // per-player x, y
    public int strokeCounts[] = new int[2];
    /**
     * order[0] is the player who plays next. insertIntoOrder and sortOrder rearrange it after each
     * shot or hole.
     */
    public byte order[] = new byte[2]; // turn order
    /**
     * Set when a player's ball rests on terrain 5 or 2. Turn order uses it to keep players off the
     * green ahead of those on it.
     */
    public boolean onGreen[] = new boolean[2];
    /**
     * Set when a player has finished the hole, by ball, by stroke limit or by settleMatchHole.
     */
    public boolean holedOut[] = new boolean[2];
    /**
     * Level 0..2. It sets the number of tournament rounds, the odds row for opponents and the
     * opponent block.
     */
    public int skillLevel = 0;
    /**
     * Highlighted row, 1..3, on the course-length and level menus. The confirm handlers read it
     * before resetting it.
     */
    public int menuRow = 1;
    /**
     * Alternative row counter that those menus move instead of menuRow when isFirstRun is false.
     */
    public int difficulty3 = 1;
    /**
     * Chooses which counter the course-length and level menus move. The golfer-select confirm sets
     * it to true.
     */
    public boolean isFirstRun = true;
    /**
     * While true, a play screen counts turnIntroTimer and holds back input. The opening wipe sets
     * it when a play screen is entered.
     */
    public boolean turnIntro = false;
    /**
     * Static, so playSound can test it. It is saved as byte 1 of the settings record.
     */
    public static boolean soundEnabled = false;
    /**
     * Saved as byte 0 of the settings record. It gates every tip start.
     */
    public boolean tipsEnabled = false;
    // music (0-8) and sound effect (9-13) data
    static byte soundData[][] = new byte[14][];
    /**
     * True when the fifth golfer row was chosen. It swaps which side applyCurrentPlayer and
     * drawCells give the fixed golfer name and attributes.
     */
    public boolean playingVijay = false;
    /**
     * Unlock flags, one per mode, saved at bytes 5..7. allModesWon is set once all three are won
     * and then stops further changes to them.
     */
    public boolean tournamentWon = false;
    public boolean matchPlayWon = false;
    public boolean strokePlayWon = false;
    public boolean allModesWon = false;
    // ==================== Loading Screen ====================
    private int loadPhase;
    /**
     * Chunk counter within a phase. Phases 4, 5 and 6 step it once per frame.
     */
    private int loadStep;
    // loading bar position, out of 34 steps
    private int progress;
    /**
     * Shown until the font exists (before phase 4), then released in phase 8.
     */
    private Image splashImage = null;
    private Image titleImage = null;
    private Image iconImage = null;
    private Image ballImage = null;
    // ==================== Map / Tile Loaders ====================
    private byte mapBlocks[][] = new byte[36][];
    /**
     * Holds the progress record layout. The highest index written is 366.
     * Save layout: 99 row, 100-105 name codes, 106 play mode, 107 skill level, 108 hole, 109-180
     * scores (18 per player), 181 round or hole set, 182-183 wind. Then 184-213 entryRanks,
     * 214-243 entryHoles, 244-273 entryIds, 274-303 and 304-333 the high and low bytes of
     * entryScores, 334 player entry, 335 lead player, two 15-byte player blocks, and 366 current
     * player.
     */
    static byte saveBuffer[] = new byte[380];
    /**
     * Start time of the current frame. run reuses it to hold the elapsed time before sleeping.
     */
    static long frameStartMs = System.currentTimeMillis();
    /**
     * Counts frames between explicit garbage collections, which run every 20th frame.
     */
    static long gcCounter = 0L;
    /**
     * Frames in a row without a key press, counted in mapKey. Past 1000, run opens the in-game
     * menu.
     */
    static short idleFrames = 0;
    /**
     * Every fixed 240x320 clip and fill in this class matches this buffer, which paint copies to
     * the screen.
     */
    Image offscreenImage = Image.createImage(240, 320);
    Graphics offscreenGraphics = this.offscreenImage.getGraphics();
    /**
     * Set by hideNotify and cleared by showNotify. While set, run draws nothing and no sound retry
     * is attempted.
     */
    boolean hidden = false;
    /**
     * Cleared by GloftVSPG.pauseApp and set again by startApp; the loop idles while it is false.
     */
    boolean running = true;
    /**
     * When set, the next opening wipe into a play screen skips the turn intro, then clears the
     * flag.
     */
    boolean keepMessage = false;
    /**
     * Set when a sound could not start or was cut off. run calls playSound(currentSound) every
     * visible frame until it succeeds.
     */
    boolean soundRetryPending = false;
    /**
     * Raw key code from keyPressed, kept until mapKey(true) consumes it once per frame.
     */
    public int pressedKey = 0;
    public int heldKey = 0;
    /**
     * Action code for this frame, derived from pressedKey. Screen methods zero it to swallow a
     * press.
     */
    public int pressedAction = 0;
    /**
     * Action code of the key still held, used for continuous aiming and scrolling.
     */
    public int heldAction = 0;
    /**
     * State that paintWipe switches to when its closing bars meet.
     */
    public int wipeTarget = -1;
    /**
     * Shared step counter: the closing wipe adds 10 per frame, the opening wipe 15, and name entry
     * uses it for its blink. Any writer resets it for the others.
     */
    public int frameCounter = 0;
    /**
     * True while drawFrame draws the opening half of a transition.
     */
    public boolean wipeOpening = false;
    /**
     * Frame counter for the blinking title prompt, cycling 0..15.
     */
    int flashTick = 0;
    /**
     * Last index of the 44-character name alphabet (26 letters, 10 digits, 8 symbols): 43, the
     * space, which also marks an empty slot in nameCodes. Stored name codes must stay in 0..43, or
     * charAt fails when a name is rebuilt.
     */
    static final byte NAME_CHARS_LAST = (byte) ("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+!?/._ ".length() - 1);
    /**
     * Credits page, 0..5, wrapping back to 0.
     */
    int creditPage = 0;
    /**
     * First of the eight help lines on the tournament-intro page, 0..22. introTicks times how long
     * each page scrolls.
     */
    int introLine = 0;
    int introTicks = 0;
    public boolean showFlightArc = true;
    /**
     * Counts the turn intro. Play screen 201 waits to 50 and putting screen 208 to 30.
     */
    public int turnIntroTimer = 0;
    /**
     * Frames the ball has stayed in state 11 on the flight screen.
     */
    int stoppedTimer = 0;
    /**
     * Countdown, one per frame, used for pauses on screens 204, 206 and 209. Key 5 sets it to
     * zero.
     */
    public int waitTimer;
    /** Result prompts that screen 206 waits through: 1, or 2 while a shot hint is shown. */
    public static int promptSteps = 1;
    // par and score totals for the front and back nine
    int frontPar = 0;
    int backPar = 0;
    /**
     * Running score totals per row, front nine here and back nine in backTotals, indexed by score
     * row rather than display row.
     */
    int frontTotals[] = { 0, 0, 0, 0 };
    int backTotals[] = { 0, 0, 0, 0 };
    /**
     * paintScorecard draws only while it is true and clears it after drawing. Any nonzero
     * pressedAction sets it again.
     */
    public static boolean scorecardDirty = true;
    // ==================== Sound ====================
    private boolean soundIdle = true;
    // gradient colors for the title and label bars
    private static final int BAR_COLORS[] = { 0, -2164998, -7024932, -9718069, -10639163, -12021318, -13334356, -13926493,
            -14520170, -14520172, -14520174, -13994095, -14124911, -14124910, -14124908, -13073252, -13073251,
            -13073250, -10640968, -9719363, -14133156, 0 };
    /**
     * String table filled by loadTexts in loading phase 0. Screen methods index it directly.
     */
    public String labels[] = null;
    /**
     * Tells updateFlight to redraw the whole view on its first frame.
     */
    private boolean needsRedraw = true;
    /**
     * Index of the last requested sound, which run retries while soundRetryPending is set.
     */
    private int currentSound = -1;
    /**
     * The only active Player. playSound closes the previous one through stopSound before creating
     * a new one.
     */
    private Player musicPlayer = null;
    ByteArrayInputStream soundStream = null;
    // ==================== Packed Resource Readers ====================
    private byte packedData[];
    private int chunkCount;
    /**
     * One row per chunk: start offset within packedData, then length.
     */
    private int chunkTable[][];
    // ==================== LZMA Decompression ====================
    static byte inputBytes[];
    static int inputEnd;
    /**
     * Range width and code value, kept in longs so the unsigned 32-bit arithmetic never turns
     * negative.
     */
    static long rangeValue;
    static long rangeCode;
    static byte outputBuffer[];
    static int inputPos;
    /**
     * Adaptive bit probabilities on a 0..2048 scale. decompress allocates them and frees them
     * after each block.
     */
    private static short probabilities[];
    /**
     * Cumulative end offsets, four bytes each, of the entries in an offset-indexed resource.
     * openOffsetStream fills it.
     */
    static byte offsetTable[];
    static int entryCount = 0;


  /**
   * Width in pixels of each end cap in drawSoftKeyPanel.
   */
  public static final byte BAR_CAP_WIDTH = 5;

    /**
     * Created on first use by drawPromoScreen and kept for later visits.
     */
    OptionsScreen promoScreen = null;

    /**
     * Keeps only the chunks this class owns: index 4 title, 8 icon, 9 ball, 16-18 the three golfer
     * sheets. Other indexes fall through. Any failure to decode leaves that image null, because
     * the exception is swallowed.
     */
    private void loadImage(byte[] bytes, int offset) {
        try {

            if (offset == 4)
                this.titleImage = Image.createImage(bytes, 0, bytes.length);

            if (offset == 8)
                this.iconImage = Image.createImage(bytes, 0, bytes.length);

            if (offset == 9)
                this.ballImage = Image.createImage(bytes, 0, bytes.length);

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
        // Writes the most significant byte first, so readInt gets the same value back. For
        // example, 300 is stored as 0, 0, 1, 44.
        bytes[off] = (byte) ((val >> 24) & 0xFF);
        bytes[(off + 1)] = (byte) ((val >> 16) & 0xFF);
        bytes[(off + 2)] = (byte) ((val >> 8) & 0xFF);
        bytes[(off + 3)] = (byte) (val & 0xFF);
    }

    // Big-endian 32-bit read
    private static int readInt(byte[] bytes, int off) {
        // Each byte is masked with 0xFF before shifting so a negative byte does not spread its
        // sign. Bytes FF FF FF FD read back as -3.
        return (bytes[off] & 0xFF) << 24 | (bytes[off + 1] & 0xFF) << 16 | (bytes[off + 2] & 0xFF) << 8 | bytes[off + 3] & 0xFF;
    }

    public GameState() {
        // Passing false to the GameCanvas constructor keeps the keyPressed and keyReleased
        // callbacks, which are this class's only key input.
        super(false);

        // 101 is the loading state, so the first frames run drawLoading.
        nextState = 101;
        progress = 0;
        loadStep = 0;
        loadPhase = 0;
        // Seeds the default high-score table with strictly rising values: each entry adds 1 or 2
        // to the last, so the list might read 0, 2, 3, 5 and so on.
        int score = 0;
        for (int i = 0; i < 10; i++) {
            names[i] = "A     ";
            scoreGolfers[i] = 1;
            scoreValues[i] = score;
            score += Math.abs(random.nextInt()) % 2 + 1;
        }
        try {
            // A missing logo leaves splashImage null and loading continues.
            splashImage = Image.createImage("/Logo.png");
        }
        catch (Exception e) {}
        // The thread starts last, after every field above has its start value.
        setFullScreenMode(true);
        new Thread(this).start();
    }

    final void saveSettings() {
        // Record id 1 is used for updates because the first record added to an empty RMS store
        // receives id 1.
        byte record[] = new byte[2];
        try {
            // The settings record is two bytes: the tips flag, then the sound flag.
            RecordStore settings = RecordStore.openRecordStore("S", true);
            record[0] = (byte) (tipsEnabled ? 1 : 0);
            record[1] = (byte) (soundEnabled ? 1 : 0);
            if (settings.getNumRecords() == 0)
                settings.addRecord(record, 0, record.length);
            else {
                settings.setRecord(1, record, 0, record.length);
            }
            settings.closeRecordStore();
        }
        catch (Exception e) {}
    }

    // Record layout: [0] save flag, [5..8] unlocks and last unlocked hole, [9..98] ten score entries
    // of 9 bytes, the rest holds the game in progress when the save flag is set.
    private void saveProgress(boolean saved) {
        try {
            RecordStore progressStore = RecordStore.openRecordStore("P", true);
            // Byte 0 decides whether the game-in-progress block below is written. When it is 0,
            // bytes from 99 onward keep whatever the buffer already held.
            saveBuffer[0] = (byte) (saved ? 1 : 0);
            // Unlock flags and the last unlocked hole are written on every save, whatever the
            // saved flag.
            saveBuffer[5] = (byte) (tournamentWon ? 1 : 0);
            saveBuffer[6] = (byte) (matchPlayWon ? 1 : 0);
            saveBuffer[7] = (byte) (strokePlayWon ? 1 : 0);
            saveBuffer[8] = lastUnlockedHole;
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 6; j++) {
                    byte code = 0;
                    // Finds each character's index by a linear search of the alphabet. Every name
                    // character must be in it, because the search has no bound and the resulting
                    // exception would end the whole save in the outer catch.
                    while (names[i].charAt(j) != "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+!?/._ ".charAt(code))
                        code++;
                    // Each score entry takes 9 bytes: six name codes, the golfer row, then the
                    // score high and low bytes. Entry 9 ends at byte 98.
                    saveBuffer[9 + j + i * 9] = code;
                }
                // Scores are split into a high and a low byte, so values outside -32768..32767
                // would not survive.
                saveBuffer[15 + i * 9] = (byte) scoreGolfers[i];
                saveBuffer[16 + i * 9] = (byte) (scoreValues[i] >> 8);
                saveBuffer[17 + i * 9] = (byte) (scoreValues[i] & 0xFF);
            }
            if (saveBuffer[0] == 1) {
                // From here on, the game-in-progress block is written. scenery, course and
                // shotMeter must already exist.
                saveBuffer[99] = (byte) chosenRow;
                saveBuffer[106] = (byte) playMode;
                saveBuffer[107] = (byte) skillLevel;
                saveBuffer[108] = (byte) currentHole;
                saveBuffer[182] = (byte) scenery.windDirection;
                saveBuffer[183] = (byte) scenery.windSpeed;
                // Modes 5 and 6 save two 18-byte score rows (109..144). Mode 3 saves all four
                // rows (109..180). In both cases byte 181 carries a different field.
                if ((saveBuffer[106] == 6) || (saveBuffer[106] == 5)) {
                    for (int i = 0; i < 2; i++)
                        for (int j = 0; j < 18; j++)
                            saveBuffer[(109 + j + i * 18)] = scores[(i * 18 + j)];
                    saveBuffer[181] = (byte) holeSet;
                    // With the fifth golfer chosen, byte 100 holds the opponent index, and the
                    // player's name codes are not stored.
                    if (chosenRow == 5)
                        saveBuffer[100] = (byte) opponentIndex;
                    else
                        try {
                            for (int i = 0; i < 6; i++) {
                                byte code = 0;
                                while (userName.charAt(i) != "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+!?/._ ".charAt(code))
                                    code++;
                                saveBuffer[100 + i] = code;
                            }
                        }
                        catch (Exception e) {}
                } else if (saveBuffer[106] == 3) {
                    // Mode 3 saves always record player 0. The course's ball position is copied
                    // into that player's position first, so the blocks written below match the
                    // screen.
                    currentPlayer = 0;
                    positions[order[currentPlayer]][0] = course.ballX;
                    positions[order[currentPlayer]][1] = course.ballY;
                    strokeCounts[currentPlayer] = shotMeter.strokes;
                    for (int i = 0; i < 4; i++)
                        for (int j = 0; j < 18; j++)
                            saveBuffer[(109 + j + i * 18)] = scores[(i * 18 + j)];
                    // In the tournament, byte 181 holds the round number. Modes 5 and 6 use it for
                    // holeSet.
                    saveBuffer[181] = (byte) roundCount;
                    // Five parallel 30-byte columns start at 184, 214, 244, 274 and 304. Each
                    // entryScores entry is split into a high byte (274..) and a low byte (304..).
                    for (int j = 0; j < 30; j++) {
                        saveBuffer[184 + j] = (byte) entryRanks[j];
                        saveBuffer[214 + j] = (byte) entryHoles[j];
                        saveBuffer[244 + j] = (byte) entryIds[j];
                        saveBuffer[274 + j] = (byte) (entryScores[j] >> 8);
                        saveBuffer[304 + j] = (byte) (entryScores[j] & 0xFF);
                    }
                    saveBuffer[334] = (byte) playerEntry;
                    try {
                        for (int i = 0; i < 6; i++) {
                            byte code = 0;
                            while (userName.charAt(i) != "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+!?/._ ".charAt(code))
                                code++;
                            saveBuffer[100 + i] = code;
                        }
                    }
                    catch (Exception e) {}
                }
                // These player blocks are written for every mode, so a resumed stroke or match
                // game gets both positions and counts back.
                saveBuffer[335] = (byte) leadPlayer;
                // Each player gets a 15-byte block after leadPlayer at 335. For player 0, 336 is
                // onGreen, 337 is holedOut, 338..341 and 342..345 are the position, 346..349 is
                // the stroke count and 350 is the order. Player 1 uses 351..365, and 366 holds
                // currentPlayer.
                for (int i = 0; i < 2; i++) {
                    // Offsets are 335 + i * 15 + k, so player 0 uses 336..350 and player 1 uses
                    // 351..365.
                    saveBuffer[335 + i * 15 + 1] = (byte) (onGreen[i] ? 1 : 0);
                    saveBuffer[335 + i * 15 + 2] = (byte) (holedOut[i] ? 1 : 0);
                    writeInt(positions[i][0], saveBuffer, 335 + i * 15 + 3);
                    writeInt(positions[i][1], saveBuffer, 335 + i * 15 + 7);
                    writeInt(strokeCounts[i], saveBuffer, 335 + i * 15 + 11);
                    saveBuffer[335 + i * 15 + 15] = order[i];
                }
                saveBuffer[366] = (byte) currentPlayer;
            }
            // As with settings, the first save adds record 1 and later saves overwrite it.
            if (progressStore.getNumRecords() == 0)
                progressStore.addRecord(saveBuffer, 0, saveBuffer.length);
            else {
                progressStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
            }
            progressStore.closeRecordStore();
        }
        catch (Exception e) {}
    }

    private void loadProgress() {
        try {
            // Both stores are opened with create set, so a first run makes empty stores instead of
            // failing.
            RecordStore progressStore = RecordStore.openRecordStore("P", true);
            RecordStore settings = RecordStore.openRecordStore("S", true);
            // An empty settings store leaves tipsEnabled and soundEnabled at their field defaults.
            if (settings.getNumRecords() != 0) {
                byte record[] = settings.getRecord(1);
                tipsEnabled = (record[0] == 1);
                soundEnabled = (record[1] == 1);
            }
            settings.closeRecordStore();
            if (progressStore.getNumRecords() == 0) {
                progressStore.closeRecordStore();
                return;
            }
            // saveBuffer is replaced by the stored record, so its length becomes the stored
            // length.
            saveBuffer = progressStore.getRecord(1);
            progressStore.closeRecordStore();
            // Only the saved flag, unlock flags, last hole and score table are applied here. The
            // game block is read later, when the resume action runs in paintMenu.
            hasSave = (saveBuffer[0] == 1);
            tournamentWon = (saveBuffer[5] == 1);
            matchPlayWon = (saveBuffer[6] == 1);
            strokePlayWon = (saveBuffer[7] == 1);
            lastUnlockedHole = saveBuffer[8];
            for (int i = 0; i < 10; i++) {
                names[i] = "";
                for (int j = 0; j < 6; j++) {
                    nameCodes[j] = saveBuffer[9 + j + i * 9];
                    // Each stored code must be 0..43, or charAt throws and the remaining entries
                    // keep their previous values.
                    names[i] = names[i] + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+!?/._ ".charAt(nameCodes[j]);
                }
                scoreGolfers[i] = saveBuffer[15 + i * 9];
                // The high byte keeps its sign and the low byte is masked, so negative scores
                // round-trip. Bytes 0xFF, 0xFD give (-1 << 8) + 253 = -3.
                scoreValues[i] = ((saveBuffer[16 + i * 9] << 8) + (saveBuffer[17 + i * 9] & 0xFF));
            }
        }
        catch (Exception e) {}
    }


    public final void run() {
        // The loop never exits. Exceptions from a frame are swallowed, so one failing frame does
        // not stop the game.
        while (true) {
            try {
                // While the canvas is hidden (or the MIDlet paused), the loop only collects and
                // yields. No input is read and nothing is drawn.
                if (this.hidden || !this.running) {
                    System.gc();
                    Thread.yield();
                }
                else {
                    // After more than 1000 idle frames the counter resets. During play (state
                    // 103, outside screen 210) the in-game menu is opened with roundInterrupted
                    // set, and the interrupted screen is remembered in savedScreen.
                    if (idleFrames > 1000) {
                        idleFrames = 0;
                        // Screen 210 is excluded, so an idle scorecard is never replaced by the
                        // menu.
                        if ((nextState == 103) && (nextScreen != 210)) {
                            menu.roundInterrupted = true;
                            menu.actionChosen = false;
                            menu.select(4, -1);
                            nextState = 102;
                            menu.savedScreen = nextScreen;
                        }
                    }
                    // The pressed key is consumed before the held key is read, so each press
                    // yields exactly one nonzero pressedAction.
                    this.pressedAction = mapKey(true);
                    this.heldAction = mapKey(false);
                    // The frame is drawn offscreen first. repaint and serviceRepaints then copy it
                    // before the timing below.
                    drawFrame(offscreenGraphics);
                    repaint();
                    serviceRepaints();
                    gcCounter += 1L;
                    // Garbage collection runs every 20th frame.
                    if (gcCounter >= 20L) {
                        System.gc();
                        gcCounter = 0L;
                    }
                    Runtime.getRuntime().freeMemory();
                    // holds the frame's elapsed time until the next frame starts
                    frameStartMs = System.currentTimeMillis() - frameStartMs;
                    // Setting skipFrameWait skips the wait for exactly one frame, because it is
                    // cleared right after.
                    if ((frameStartMs < 40L) && (!this.skipFrameWait))
                        Thread.sleep(40L - frameStartMs);
                    this.skipFrameWait = false;
                    frameStartMs = System.currentTimeMillis();
                    // The pending track is retried every frame until playSound reports success,
                    // but never while hidden.
                    if (this.soundRetryPending)
                        if (!this.hidden)
                            if (playSound(this.currentSound))
                                this.soundRetryPending = false;
                }
            }
            catch (Exception e) {}
        }
    }

    public final void paint(Graphics g) {
        // The offscreen frame is always copied whole. Only the scorecard ticker is drawn onto the
        // screen graphics directly.
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.offscreenImage, 0, 0, 0);
        // On the scorecard the ticker is drawn on every paint, over the offscreen copy, while the
        // scorecard itself is redrawn only when scorecardDirty is set. resultPage 0 and 1 each
        // have their own label.
        if ((103 == nextState) && (210 == nextScreen)) {
            if (holeRenderer.resultPage == 0)
                menu.drawTicker(labels[44], g);
            if (holeRenderer.resultPage == 1)
                menu.drawTicker(labels[45], g);
        }

    }

    private void drawFrame(Graphics g) {
        if (tipIndex > -1) {
            // A press during a tip sets the timer to the limit, and the +2 below then passes it,
            // so the tip closes in this same frame. With three entries the timer goes to 60, then
            // 62.
            if (pressedAction != 0) {
                pressedAction = 0;
                tipTimer = 20 * HoleRenderer.labelIndexTable[tipIndex].length;
            }
            tipTimer += 2;
            // The label stays up for 20 units per table entry, advancing 2 per frame. Three
            // entries give a limit of 60, which is 30 frames. When it finishes, the label's bit is
            // set in tipsSeen.
            if (tipTimer > 20 * HoleRenderer.labelIndexTable[tipIndex].length) {
                tipsSeen |= 1 << tipIndex;
                tipIndex = -1;
                tipTimer = 0;
            }
        }
        paintCurrentScreen(g);
        // The hole overlay is drawn over every round screen except the roll (205) and the
        // scorecard (210).
        if ((nextState == 103) && (nextScreen != 205) && (nextScreen != 210)) {
            holeRenderer.paintOverlay(g);
            holeRenderer.paint(g);
        }
        // The shot meter is hidden while shotController is in states 5 to 7.
        if ((nextState == 103) && ((nextScreen == 201) || (nextScreen == 208)) && (shotController.state != 5) && (shotController.state != 6)
                && (shotController.state != 7))
            shotMeter.paint(g);

        if (nextScreen == 202)
            menu.drawFooter(labels[128], "", g);

        // transition: black bars open from the middle of the screen
        if (this.wipeOpening) {
            scorecardDirty = true;
            // The counter grows by 15 per frame, 0, 15 and so on to 120, and at 135 the transition
            // ends. At frameCounter 60 the two rectangles cover y 60 to 259, and the covered band
            // shrinks by 15 px at each edge per frame.
            if (this.frameCounter > 120) {
                this.wipeOpening = false;
                // The course is marked dirty so it repaints fully once the bars are gone.
                course.dirtyFlag = true;
                // Entering a play screen (201 or 208) starts the turn intro (turnIntro) unless
                // keepMessage asks to keep the current message.
                if (((nextScreen == 201) || (nextScreen == 208)) && (!this.keepMessage)) {
                    turnIntro = true;
                    turnIntroTimer = 0;
                }
                this.keepMessage = false;
            } else {
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, this.frameCounter, 240, 160 - this.frameCounter);
                g.fillRect(0, 160, 240, 160 - this.frameCounter);
            }
            this.frameCounter += 15;
        }
        // The computer footer and shortcut are active only on the play, flight, roll and putting
        // screens, and not while the in-game menu, the wipe or an interrupted round is in
        // progress.
        if ((cpuTurn) && (!menu.roundInterrupted) && (nextState != 112) && (nextState != 102) && ((nextScreen == 201) || (nextScreen == 203)
                || (nextScreen == 205) || (nextScreen == 208))) {
            menu.drawFooter("", labels[124], g);
            if ((pressedAction == 7) || (pressedAction == 5)) {
                // lastPos keeps the position before the simulated shot, which the flight and roll
                // screens use when a shot has to be replayed.
                ball.lastPos[0] = ball.posX;
                ball.lastPos[1] = ball.posY;
                simulateShot();
                // The hole ends when the player's stored position is within distance 1 of the
                // goal, or when the ball reaches state 9.
                if ((Geometry.distance(positions[currentPlayer][0], positions[currentPlayer][1], course.goalX, course.goalY) <= 1)
                        || (ball.state == 9)) {
                    // A holed ball goes to the score screen 209 with a 60-frame wait, its position
                    // pinned to the goal.
                    waitTimer = 60;
                    nextScreen = 209;
                    course.ballX = (ball.posX = course.goalX);
                    course.ballY = (ball.posY = course.goalY);
                    holedOut[currentPlayer] = true;
                    onGreen[currentPlayer] = true;
                    positions[currentPlayer][0] = course.goalX;
                    positions[currentPlayer][1] = course.goalY;
                    strokeCounts[currentPlayer] = shotMeter.strokes;
                    if (ball.state == 9)
                        course.handleNavigation(0, g);
                    ball.state = 0;
                    this.nextState = 103;
                } else {
                    // Otherwise the next turn starts: the turn intro is dropped, the course resets
                    // for the turn, and the closing wipe leads into the auto-turn screen 204 with
                    // a 32-frame wait.
                    turnIntro = false;
                    course.dirtyFlag = true;
                    course.resetForTurn();
                    ball.posX = course.ballX;
                    ball.posY = course.ballY;
                    // Centres the view on the ball, then clamps it to the map. For example, with
                    // a viewport width of 100 and the ball at x 30, viewX becomes -20 and is
                    // clamped to 0.
                    course.viewX = (ball.posX - Field.viewportWidth / 2);
                    course.viewY = (ball.posY - Field.viewportHeight / 2);
                    if (course.viewX < 0)
                        course.viewX = 0;
                    if (course.viewY < 0)
                        course.viewY = 0;
                    if (course.viewX > course.mapWidth - Field.viewportWidth)
                        course.viewX = (course.mapWidth - Field.viewportWidth);
                    if (course.viewY > course.mapHeight - Field.viewportHeight)
                        course.viewY = (course.mapHeight - Field.viewportHeight);
                    nextScreen = 204;
                    waitTimer = 32;
                    this.wipeTarget = 103;
                    this.frameCounter = 0;
                    this.wipeOpening = false;
                    this.nextState = 112;
                }
            }
        }
    }

    private void simulateShot() {
        // The start position is kept, because the hole-out roll below depends on the terrain the
        // shot left from, not where it landed.
        int startX = positions[currentPlayer][0];
        int startY = positions[currentPlayer][1];
        if (!shotController.shotChosen) {
            // Lets the controller pick the shot first if none has been chosen yet this turn.
            shotController.chooseShot();
        }
        if (!shotController.fired) {
            // Counts the stroke unless the golfer has already fired it.
            shotMeter.strokes++;
        }
        // wanderLeft above zero means a wander is already in progress. The ball jumps to its final
        // leg instead of building a new path.
        if (ball.wanderLeft > 0) {
            // Still mid-wander: move to the last wander point.
            ball.posX = ball.wanderPoints[ball.wanderLegs - 1][0];
            ball.posY = ball.wanderPoints[ball.wanderLegs - 1][1];
            byte terrain;
            // Terrain 0, 7 and 9 reject the landing. The player keeps the old position while the
            // ball still moves.
            if ((terrain = course.terrainAt(ball.posX, ball.posY)) != 0 && terrain != 7 && terrain != 9) {
                positions[currentPlayer][0] = ball.wanderEnd[0];
                positions[currentPlayer][1] = ball.wanderEnd[1];
            }
            return;
        }
        // Builds a new wander from the player's position. Its end point is taken only on
        // acceptable terrain.
        ball.buildWander(positions[currentPlayer][0], positions[currentPlayer][1]);
        byte terrain;
        if ((terrain = course.terrainAt(ball.wanderEnd[0], ball.wanderEnd[1])) != 0 && terrain != 7 && terrain != 9) {
            positions[currentPlayer][0] = ball.wanderEnd[0];
            positions[currentPlayer][1] = ball.wanderEnd[1];
        }
        // From terrain type 5 a roll decides whether the ball goes straight into the hole;
        // the odds depend on activeAttributes[3] and on the distance to the hole.
        if (course.terrainAt(startX, startY) == 5) {
            int roll = Math.abs(random.nextInt()) % 100 + 1;
            int nearMissChance = 0;
            int farMissChance = 0;
            if (activeAttributes[3] == 2) {
                nearMissChance = 50;
                farMissChance = 80;
            } else if (activeAttributes[3] == 3) {
                nearMissChance = 30;
                farMissChance = 60;
            } else if (activeAttributes[3] == 4) {
                nearMissChance = 20;
                farMissChance = 50;
            } else if (activeAttributes[3] == 5) {
                nearMissChance = 20;
                farMissChance = 40;
            }
            int distance = Geometry.distance(startX, startY, course.goalX, course.goalY);
            // Holed when the roll beats the chance, so the chance is the miss rate. With
            // activeAttributes[3] == 2, a ball under 10 away drops on rolls 51..100 (50%) and a
            // farther one on 81..100 (20%). A value outside 2..5 leaves both chances at 0, so every
            // roll holes.
            if (distance < 10 ? roll > nearMissChance : roll > farMissChance) {
                positions[currentPlayer][0] = course.goalX;
                positions[currentPlayer][1] = course.goalY;
            }
        }
    }

    protected final void hideNotify() {
        // Set first, so run stops drawing before the sound and input below are cleared.
        hidden = true;
        // A sound that was still playing is stopped and queued, so it restarts after the canvas
        // comes back.
        if (!soundIdle) {
            stopSound();
            soundRetryPending = true;
        }
        // Both actions are zeroed so a key down when focus was lost does not act later.
        pressedAction = 0;
        heldAction = 0;
        // Losing focus mid-round (screens 201-209) or mid-wipe drops to the in-game menu (group 4).
        // The screen is parked in savedScreen so the later confirm skips the reset in paintMenu.
        if ((nextState == 103 && nextScreen >= 201 && nextScreen <= 209 || nextState == 112) && nextState != 109) {
            menu.roundInterrupted = true;
            menu.actionChosen = false;
            menu.select(4, -1);
            nextState = 102;
            menu.savedScreen = nextScreen;
        }
    }

    protected final void showNotify() {
        // Dialog 2 asks whether sound should be on. The queued track is dropped there, so nothing
        // plays before the answer.
        if (nextState == 114 && dialogType == 2) {
            soundRetryPending = false;
        }
        // course can still be null if the canvas is shown before the course exists.
        if (course != null) {
            course.redrawAll = true;
        }
        hidden = false;
    }

    protected final void keyPressed(int keyCode) {
        pressedKey = keyCode;
        // Both fields take the code. heldKey stays until release, pressedKey until the next frame
        // reads it.
        heldKey = keyCode;
    }

    /**
     * Only the held key is cleared. pressedKey keeps the press until mapKey(true) consumes it, so a
     * tap shorter than one frame still registers.
     */
    protected final void keyReleased(int keyCode) {
        heldKey = 0;
    }

    /**
     * Maps the last pressed key (consume == true, which also clears it) or the held key
     * to an action: 1-4 directions, 5 fire, 6/7 soft keys, 8-14 number-pad shortcuts.
     */
    private int mapKey(boolean consume) {
        int keyCode = pressedKey;
        if (!consume) {
            keyCode = heldKey;
        }
        // Codes -1 to -5 give actions 1 to 5, and -7 and -6 give 6 and 7 in that order. The
        // characters '2', '8', '4', '6' and '5' repeat the directions and fire, '1', '3', '7', '9'
        // and '0' give 8 to 12, and '*' and '#' give 13 and 14. Anything else is 0.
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
            pressedKey = 0;
            // counts consecutive polls without a key
            idleFrames = action == 0 ? (short) (idleFrames + 1) : 0;
        }
        return action;
    }

    private void paintCurrentScreen(Graphics g) {
        // cpuTurnPending becomes cpuTurn on the next paint and is consumed there.
        if (cpuTurnPending) {
            cpuTurn = true;
            cpuTurnPending = false;
        }
        // Each case calls one screen method. States without a case draw nothing new, and the
        // previous offscreen content stays.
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
                        updateAimMap(g);
                        return;
                    case 203:
                        updateFlight(g);
                        return;
                    case 204:
                        updateAutoTurn(g);
                        return;
                    case 205:
                        updateRoll(g);
                        return;
                    case 206:
                        updateShotResult(g);
                        return;
                    case 208:
                        updatePutting(g);
                        return;
                    case 209:
                        updateScore(g);
                        return;
                    case 210:
                        paintScorecard(g);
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
                drawGolferSelect(g);
                return;
            case 109:
                drawPromoScreen(g);
                return;
            case 110:
                drawLevelMenu(g);
                return;
            case 112:
                // The scorecard is marked dirty so it redraws once the wipe has covered it.
                scorecardDirty = true;
                paintWipe(g);
                return;
            case 113:
                // State 113 resets the round and immediately sets state 112, so it lasts one
                // frame.
                resetGameState();
                return;
            case 114:
                drawDialog(g);
                return;
            case 115:
                paintTitle(g);
                return;
            case 116:
                drawHighScores(g);
                return;
            case 118:
                drawTournamentIntro(g);
                return;
            case 119:
                drawCourseLengthMenu(g);
                return;
            default:
                break;
        }
    }

    /** Animated wipe: two black bars grow out from the middle, then the state switches to wipeTarget. */
    private void paintWipe(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        // The bars grow 10 px per frame from y 160. The switch happens when the counter reaches
        // 130, on the 13th frame.
        frameCounter += 10;
        g.fillRect(0, 160 - frameCounter, 240, frameCounter);
        g.fillRect(0, 160, 240, frameCounter);
        if (frameCounter > 120) {
            nextState = wipeTarget;
            // The opening half runs next in drawFrame.
            wipeOpening = true;
            if (nextScreen == 210) {
                // Entering the scorecard resets the menu ticker offset to 240.
                menu.scrollOffset = 240;
            }
            frameCounter = 0;
        }
    }

    /** Title screen ("press any key"): titleImage with a blinking prompt; any key goes on to the menu. */
    private void paintTitle(Graphics g) {
        // flashTick cycles 0..15. The prompt shows for 13 of those 16 frames.
        if (flashTick > 15) {
            flashTick = 0;
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(titleImage, 0, 0, 0);
        if (flashTick < 13) { // blink: on for 13 frames, off for 3
            g.setColor(0xffffff);
            menu.drawTextAt(labels[273], 120, 292, 1, g, 2);
        }
        if (pressedAction != 0) {
            nextState = 102;
            // The title image is dropped for memory before the menu opens. This screen is not
            // expected to draw again after that.
            titleImage = null;
            System.gc();
            try {
                Thread.sleep(30L);
                Thread.yield();
            } catch (Exception e) { }
            // Opens menu group 0 with its default selection.
            menu.select(0, -1);
        }
        flashTick++;
    }

    /** Menu screen: the menu handles its own input; a confirmed choice starts the selected action. */
    private void paintMenu(Graphics g) {
        // The menu draws itself and consumes the action. This method only acts once
        // menu.actionChosen reports a confirmed choice.
        menu.handleInput(pressedAction, g);
        // While a round is interrupted, the in-game menu decides the next state itself.
        if (menu.roundInterrupted)
            return;
        if (!menu.actionChosen)
            return;

        // A nonzero savedScreen marks a return from an interruption. It is cleared and nothing is
        // restarted, so the round's state survives.
        if (menu.savedScreen > 0) {
            menu.savedScreen = 0;
            return;
        }
        menu.savedScreen = 0;

        // Reset the per-game state before starting the selected action.
        currentPlayer = 0;
        ShotController.computerTurn = false;
        cpuTurnPending = false;
        cpuTurn = false;
        nameText = userName;
        activeAttributes = playerAttributes;
        spriteVersion = baseSpriteVersion;
        tipsSeen = 0;

        switch (menu.selectedAction) {
            case 0: // resume the saved game
                isDraw = false;
                scoresByPlayer = true;
                inPlayoff = false;
                order[0] = 0;
                order[1] = 1;
                // Resume path: every field comes from the saveBuffer layout documented on that
                // field, in the same order saveProgress writes it.
                chosenRow = saveBuffer[99];
                if (chosenRow == 5) {
                    playingVijay = true;
                    spriteVersion = 14;
                    SpriteSet.setVersion(spriteVersion);
                    activeAttributes = attributeTable[4];
                } else {
                    playingVijay = false;
                    // chosenRow must be 1..5 here. Row 5 gets attributeTable[4] through the branch
                    // above.
                    activeAttributes = attributeTable[chosenRow - 1];
                }
                // playerAttributes is pointed at the same row, so later applyCurrentPlayer calls
                // keep this golfer.
                playerAttributes = activeAttributes;
                userName = "";
                for (int i = 0; i < 6; i++) {
                    nameCodes[i] = saveBuffer[100 + i];
                    // Codes 100..105 are read back as characters. In modes 5 and 6 with chosenRow
                    // 5, byte 100 holds the opponent index instead.
                    userName = new StringBuffer().append(userName)
                            .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+!?/._ ".charAt(nameCodes[i])).toString();
                }
                nameText = userName;
                playMode = saveBuffer[106];
                skillLevel = saveBuffer[107];
                currentHole = saveBuffer[108];
                // Only the tournament restores its four score rows and standings. The hole
                // challenge (mode 1) restores nothing here.
                if (saveBuffer[106] != 6 && saveBuffer[106] != 5) {
                    if (saveBuffer[106] == 3) {
                        playerCount = 1;
                        holeSet = 2;
                        for (int d = 0; d < 4; d++)
                            for (int i = 0; i < 18; i++)
                                scores[d * 18 + i] = saveBuffer[109 + i + d * 18];
                        roundCount = saveBuffer[181];
                        for (int i = 0; i < 30; i++) {
                            entryRanks[i] = saveBuffer[184 + i];
                            entryHoles[i] = saveBuffer[214 + i];
                            entryIds[i] = saveBuffer[244 + i];
                            entryScores[i] = (saveBuffer[274 + i] << 8)
                                    + (saveBuffer[304 + i] & 0xff);
                        }
                        playerEntry = saveBuffer[334];
                    }
                } else {
                    // Stroke and match play resume with two players and two score rows.
                    playerCount = 2;
                    for (int d = 0; d < 2; d++)
                        for (int i = 0; i < 18; i++)
                            scores[d * 18 + i] = saveBuffer[109 + i + d * 18];
                    holeSet = saveBuffer[181];
                    if (chosenRow == 5) {
                        opponentIndex = saveBuffer[100];
                        opponentName = playerNames[opponentIndex];
                        if (opponentName == "VIJAY")
                            opponentName = "JUAN";
                    }
                }
                leadPlayer = saveBuffer[335];
                // When player 1 led the saved hole, order is swapped and the sprite and attributes
                // switch to the other side.
                if (leadPlayer == 1) {
                    order[0] = order[1];
                    order[1] = (byte) (1 - order[0]);
                    if (chosenRow != 5) {
                        spriteVersion = 14;
                        SpriteSet.setVersion(spriteVersion);
                        activeAttributes = attributeTable[4];
                    } else {
                        spriteVersion = 0;
                        SpriteSet.setVersion(spriteVersion);
                        activeAttributes = attributeTable[chosenRow - 1];
                    }
                }
                // The course is reset before the positions are restored, so the restored ball
                // position is not overwritten.
                course.reset();
                for (int i = 0; i < 2; i++) {
                    // Each player block starts at 335 + i * 15: +1 onGreen, +2 holedOut, +3 and +7
                    // x and y, +11 count (four bytes apart), +15 order. Player 1 thus spans
                    // 351..365, ending just before 366.
                    onGreen[i] = saveBuffer[335 + i * 15 + 1] == 1;
                    holedOut[i] = saveBuffer[335 + i * 15 + 2] == 1;
                    positions[i][0] = readInt(saveBuffer, 335 + i * 15 + 3);
                    positions[i][1] = readInt(saveBuffer, 335 + i * 15 + 7);
                    strokeCounts[i] = readInt(saveBuffer, 335 + i * 15 + 11);
                    order[i] = saveBuffer[335 + i * 15 + 15];
                }
                currentPlayer = saveBuffer[366];
                // The ball resumes where the current player's saved position is, aimed at the
                // goal.
                ball.posX = course.ballX = positions[currentPlayer][0];
                ball.posY = course.ballY = positions[currentPlayer][1];
                shotMeter.strokes = strokeCounts[currentPlayer];
                course.angle = Geometry.angleBetween(course.ballX, course.ballY,
                        course.goalX, course.goalY);
                // A ball on terrain 5 resumes on the putting screen 208. Any other terrain resumes
                // on play screen 201.
                nextScreen = course.terrainAt(ball.posX,
                        ball.posY) == 5 ? 208 : 201;
                wipeTarget = 103;
                frameCounter = 0;
                wipeOpening = false;
                // A closing wipe into state 103 shows the resumed round.
                nextState = 112;
                ball.reset();
                ball.resetState();
                // rebuild(true) resets the scenery and draws a new wind.
                scenery.rebuild(true);
                // rebuild(true) rolls a new wind, so the saved one is put back after it.
                scenery.windDirection = saveBuffer[182];
                scenery.windSpeed = saveBuffer[183];
                shotMeter.reset();
                shotController.reset();
                holeRenderer.open(true);
                course.resetShot();
                keyHeld = false;
                // Runs last so the current side's name, attributes and sprite replace those set
                // above.
                applyCurrentPlayer();
                return;

            case 1: // new game: go to the hole setup
                // Hole challenge: scores and totals are cleared and play goes to the hole-setup
                // screen (104), which starts the round itself.
                playMode = menu.selectedAction;
                for (int d = 0; d < 4; d++)
                    for (int i = 0; i < 18; i++)
                        scores[d * 18 + i] = 0;
                frontPar = 0;
                backPar = 0;
                for (int i = 0; i < 4; i++) {
                    frontTotals[i] = 0;
                    backTotals[i] = 0;
                }
                isDraw = false;
                scoresByPlayer = false;
                inPlayoff = false;
                holeSet = 2;
                // panelOpen and the pixel rebuild prepare the hole preview on the setup screen.
                holeRenderer.panelOpen = true;
                currentHole = 1;
                holeRenderer.useAltPalette = false;
                holeRenderer.buildPixels();
                // Every screen change below resets the ticker offset to 240 so the new ticker
                // starts from the same place.
                menu.scrollOffset = 240;
                isDialog = false;
                order[0] = 0;
                nextState = 104;
                return;

            case 3:
            case 5:
            case 6: // these modes continue with the name entry
                // Tournament, stroke and match play clear all four score rows and both sets of
                // nine-hole totals before name entry.
                playMode = menu.selectedAction;
                for (int d = 0; d < 4; d++)
                    for (int i = 0; i < 18; i++)
                        scores[d * 18 + i] = 0;
                frontPar = 0;
                backPar = 0;
                for (int i = 0; i < 4; i++) {
                    frontTotals[i] = 0;
                    backTotals[i] = 0;
                }
                if (menu.selectedAction == 3) {
                    isDraw = false;
                    currentHole = 1;
                    scoresByPlayer = true;
                    inPlayoff = false;
                    playerCount = 1;
                    order[0] = 0;
                    for (int i = 0; i < 30; i++) {
                        entryIds[i] = i;
                        entryRanks[i] = 1;
                        entryHoles[i] = 0;
                        entryScores[i] = 0;
                    }
                    // The marked slot is 10..19, never among the first ten.
                    // entryIds[playerEntry] = 99 overrides its identity.
                    playerEntry = 10 + Math.abs(random.nextInt()) % 10;
                    entryIds[playerEntry] = 99;
                    holeSet = 2;
                }
                if (menu.selectedAction == 6 || menu.selectedAction == 5) {
                    isDraw = false;
                    scoresByPlayer = true;
                    inPlayoff = false;
                    leadPlayer = 0;
                    // Only the first playerCount players are reset. playerCount still holds the
                    // value from the previous game here.
                    for (int i = 0; i < playerCount; i++) {
                        onGreen[order[i]] = false;
                        holedOut[order[i]] = false;
                        strokeCounts[order[i]] = 0;
                    }
                }
                // previousGroup tells golfer select which menu group the back key returns to.
                if (menu.selectedAction == 3)
                    menu.previousGroup = 1;
                else if (menu.selectedAction == 6 || menu.selectedAction == 5)
                    menu.previousGroup = 2;
                nextState = 107;
                if (menu.selectedAction == 3) {
                    // A tournament always starts name entry from "A" and five empty slots.
                    nameCodes[0] = 0;
                    for (int i = 1; i < 6; i++)
                        nameCodes[i] = NAME_CHARS_LAST;
                }
                menu.scrollOffset = 240;
                golferMenuRow = 0;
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

    // Menu screens. Each draw method paints its screen, then acts on pressedAction (1 up, 2 down,
    // 3 left, 4 right, 5 or 7 OK, 6 back) and may set nextState or nextScreen. labels must be
    // loaded before any of them runs.

	private void drawHoleSetup(Graphics graphics) {
		// Reset -1 to 1 before any array is indexed with currentHole - 1.
		if (currentHole == -1) {
			// A currentHole of -1 is mapped to hole 1 before any table is indexed.
			currentHole = 1;
		}
		// The title label depends on whether this is the read-only view or the hole choice.
		drawTitlePanel(labels[isDialog ? 56 : 67], graphics);
		graphics.setColor(6008639);
		graphics.fillRect(71, 96, 80, 98);
		graphics.setColor(8322816);
		graphics.drawLine(70, 95, 150, 95);
		graphics.drawLine(70, 95, 70, 193);
		graphics.setColor(0);
		graphics.drawLine(150, 95, 150, 193);
		graphics.drawLine(70, 193, 150, 193);
		// A hole above lastUnlockedHole counts as locked. It shows only a message, and confirming
		// it is refused further down.
		if (currentHole > lastUnlockedHole && !isDialog) {
			menu.drawTextAt(labels[283], 110, 138, 1, graphics,
					2);
		} else {
			menu.drawTextAt(labels[141], 77, 105, 1, graphics,
					0);
			// One-digit hole numbers are drawn 5 px further right than two-digit ones, so their
			// right edges line up.
			if (currentHole < 10) {
				menu.drawTextAt("" + currentHole, 137, 105, 1, graphics,
						0);
			} else {
				menu.drawTextAt("" + currentHole, 132, 105, 1, graphics,
						0);
			}
			menu.drawTextAt(labels[142], 77, 123, 1, graphics,
					0);
			// HOLE_PARS has 18 entries indexed by currentHole - 1, so currentHole must stay in
			// 1..18. Both the reset above and the wraps below keep it there.
			menu.drawTextAt("" + HOLE_PARS[currentHole - 1], 137, 123, 1, graphics,
					0);
            // Field.teeAndCupPoints holds four entries per hole, starting at (currentHole - 1) * 4,
            // and the fourth (the cup) is the common end point. For hole 3 that is rows 8..11, each
            // distance is measured from rows 8, 9 and 10 to row 11, and it is shown halved.
            int dist1 = Geometry.distance(
                    Field.teeAndCupPoints[(currentHole - 1) << 2][0],
                    Field.teeAndCupPoints[(currentHole - 1) << 2][1],
					Field.teeAndCupPoints[((currentHole - 1) << 2) + 3][0],
					Field.teeAndCupPoints[((currentHole - 1) << 2) + 3][1]);
			menu.drawTextAt(labels[279] + " ", 77, 142, 1, graphics,
					0);
			menu.drawTextAt("" + (dist1 / 2), 123, 142, 1, graphics,
					0);
            int dist2 = Geometry.distance(
					Field.teeAndCupPoints[((currentHole - 1) << 2) + 1][0],
					Field.teeAndCupPoints[((currentHole - 1) << 2) + 1][1],
					Field.teeAndCupPoints[((currentHole - 1) << 2) + 3][0],
					Field.teeAndCupPoints[((currentHole - 1) << 2) + 3][1]);
			menu.drawTextAt(labels[281] + " ", 77, 160, 1, graphics,
					0);
			menu.drawTextAt("" + (dist2 / 2), 123, 160, 1, graphics,
					0);

            int dist3 = Geometry.distance(
					Field.teeAndCupPoints[((currentHole - 1) << 2) + 2][0],
					Field.teeAndCupPoints[((currentHole - 1) << 2) + 2][1],
					Field.teeAndCupPoints[((currentHole - 1) << 2) + 3][0],
					Field.teeAndCupPoints[((currentHole - 1) << 2) + 3][1]);
			menu.drawTextAt(labels[280] + " ", 77, 177, 1, graphics,
					0);
			menu.drawTextAt("" + (dist3 / 2), 123, 177, 1, graphics,
					0);
		}
		holeRenderer.panelOpen = true;
		holeRenderer.inHoleSetup = true;
		// The mini map is drawn with panelOpen and inHoleSetup set.
		holeRenderer.drawMiniMap(graphics);
		if (!isDialog) {
			// Locked holes get their own ticker. The read-only view shows a per-hole ticker from
			// label 253 onward.
			menu.drawTicker(labels[currentHole > lastUnlockedHole ? 62
					: 11], graphics);
			drawArrow(3, 60, 138, graphics);
			drawArrow(4, 155, 138, graphics);
		} else {
			menu.drawTicker(labels[253 + (currentHole - 1)],
					graphics);
		}
		menu.drawFooter(isDialog ? ""
				: labels[128], isDialog ? "OK"
				: labels[129], graphics);
		graphics.drawImage(iconImage, 27, 46, 20);
		graphics.setColor(8322816);
		graphics.drawLine(46, 86, 46, 205);
		graphics.drawLine(65, 66, 215, 66);
		graphics.setColor(13957862);
		menu.drawTextAt("HARBOUR TOWN", 120, 51, 3, graphics,
				2);
		menu.drawTextAt("GOLF LINKS", 120, 77, 3, graphics,
				2);
		// Left and right step currentHole with wraparound: left from hole 1 gives 18, right from
		// 18 gives 1. Each step reopens the preview.
		switch (pressedAction) {
			case 3: {
				if (isDialog) {
					break;
				}
				currentHole--;
				if (currentHole <= 0) {
					currentHole = 18;
				}
				menu.scrollOffset = 240;
				// Holes past lastUnlockedHole are previewed with the alternate palette.
				holeRenderer.useAltPalette = currentHole > lastUnlockedHole;
				holeRenderer.open(true);
				break;
			}
			case 4: {
				if (isDialog) {
					break;
				}
				currentHole++;
				if (currentHole > 18) {
					currentHole = 1;
				}
				menu.scrollOffset = 240;
				holeRenderer.useAltPalette = currentHole > lastUnlockedHole;
				holeRenderer.open(true);
				break;
			}
			case 5:
			case 7: {
				if (currentHole > lastUnlockedHole && !isDialog) {
					break;
				}
				playSound(8);
				holeRenderer.inHoleSetup = false;
				if (!isDialog) {
					if (playMode == 1) {
						// startHole is recorded only in the hole challenge (playMode 1).
						startHole = (byte) currentHole;
					}
					// The hole challenge always plays one player at skill 1 with the fifth
					// golfer's attributes and sprite 14.
					skillLevel = 1;
					playerCount = 1;
					playingVijay = true;
					nameText = "VIJAY";
					activeAttributes = attributeTable[4];
					spriteVersion = 14;
					// Called after spriteVersion is set so that it receives the new value.
					SpriteSet.setVersion(spriteVersion);
					// State 113 runs resetGameState for one frame, which starts the round on play
					// screen 201.
					nextState = 113;
				} else {
					holeRenderer.useAltPalette = false;
					nextState = 102;
				}
				break;
			}
			case 6: {
				// The read-only view ignores back, so only OK leaves it.
				if (isDialog) {
					break;
				}
				playSound(7);
				// Returns to menu group 0 at its main index, with hole 1 selected again for the
				// next visit.
				menu.select(0, menu.indexMain);
				menu.actionChosen = false;
				holeRenderer.inHoleSetup = false;
				holeRenderer.useAltPalette = false;
				menu.scrollOffset = 240;
				nextState = 102;
				currentHole = 1;
				break;
			}
		}
	}

	private void drawNameEntry(Graphics graphics) {
		drawTitlePanel(labels[68], graphics);
		graphics.setColor(6008639);
		graphics.fillRect(71, 144, 100, 20);
		graphics.setColor(8322816);
		graphics.drawLine(70, 143, 170, 143);
		graphics.drawLine(70, 143, 70, 163);
		graphics.setColor(0);
		graphics.drawLine(70, 163, 170, 163);
		graphics.drawLine(170, 143, 170, 163);
		// The slot under the cursor gets arrows above and below and blinks. The other slots are
		// drawn plainly.
		for (int i = 0; i < 6; i++) {
			if (i != cursorPos) {
				menu.drawTextAt("" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+!?/._ ".charAt(nameCodes[i]), 85 + i
						* 12, 148, 1, graphics, 0);
				continue;
			}
			drawArrow(2, 85 + i * 12, 167, graphics);
			drawArrow(1, 85 + i * 12, 136, graphics);
			// frameCounter runs 0..8, so the cursor letter shows for counts 0-3 and 8 and hides
			// for 4-7.
			if (frameCounter % 8 < 4) {
				menu.drawTextAt("" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+!?/._ ".charAt(nameCodes[i]), 85 + i
						* 12, 148, 1, graphics, 0);
			}
		}
		frameCounter++;
		if (frameCounter > 8) {
			frameCounter = 0;
		}
		menu.drawTicker(labels[42], graphics);
		menu.drawFooter(labels[128], labels[129], graphics);
		switch (pressedAction) {
			case 1: {
				// Up steps the code back with wraparound: from 0 ('A') it goes to 43, the space.
				nameCodes[cursorPos]--;
				if (nameCodes[cursorPos] < 0) {
					nameCodes[cursorPos] = NAME_CHARS_LAST;
				}
				break;
			}
			case 2: {
				// Down steps forward and wraps from 43 back to 0.
				nameCodes[cursorPos]++;
				if (nameCodes[cursorPos] > NAME_CHARS_LAST) {
					nameCodes[cursorPos] = 0;
				}
				break;
			}
			case 3: {
				cursorPos--;
				if (cursorPos < 0) {
					cursorPos = 0;
				}
				break;
			}
			case 4:
			case 5: {
				// Right and fire both advance the cursor. An empty slot (the space) becomes 'A',
				// so moving on always shows a letter.
				cursorPos++;
				if (cursorPos > 5) {
					cursorPos = 5;
				}
				if (nameCodes[cursorPos] == NAME_CHARS_LAST) {
					nameCodes[cursorPos] = 0;
				}
				break;
			}
			case 6: {
				playSound(7);
				// Back restores initials from the confirmed userName and returns to the menu group
				// of the current mode.
				initials = userName;
				menu.actionChosen = false;
				if (playMode == 3) {
					menu.select(1, menu.indexSub);
				}
				if (playMode == 6 || playMode == 5) {
					menu.select(2, playMode - 5);
				}
				nextState = 102;
				cursorPos = 0;
				spriteVersion = 10;
				chosenRow = 1;
				shotController.reset();
				break;
			}
			case 7: {
				// Confirm rebuilds the six letters into initials. A name of only spaces is
				// refused.
				initials = "";
				for (int i = 0; i < 6; i++) {
					initials += "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+!?/._ ".charAt(nameCodes[i]);
				}
				if (initials.trim().length() == 0) {
					break;
				}
				playSound(8);
				// The new name goes to golfer select (108).
				userName = initials;
				menu.scrollOffset = 240;
				cursorPos = 0;
				nextState = 108;
				break;
			}
		}
	}

	private void drawCredits(Graphics graphics) {
		// Input is handled before drawing, so a page change appears in the same frame.
		switch (pressedAction) {
			case 7:
			case 5: {
				creditPage++;
				playSound(8);
				if (creditPage > 5) {
					creditPage = 0;
				}
				break;
			}
			case 6: {
				playSound(7);
				menu.actionChosen = false;
				menu.select(0, menu.indexMain);
				nextState = 102;
				break;
			}
		}
		drawTitlePanel(labels[96], graphics);
		menu.drawFooter(labels[125], labels[129], graphics);
		if (creditPage == 0) {
			menu.drawTextAt(labels[89], 120, 75, 3, graphics,
					2);
			menu.drawTextAt(labels[90], 120, 115, 3, graphics,
					2);
			menu.drawTextAt(labels[91], 120, 145, 3, graphics,
					2);
			menu.drawTextAt(labels[92], 120, 175, 3, graphics,
					2);
			menu.drawTextAt(labels[93], 120, 205, 3, graphics,
					2);
			menu.drawTextAt(labels[94], 120, 235, 3, graphics,
					2);
			return;
		}
		if (creditPage == 1) {
			menu.drawTextAt(labels[97], 120, 35, 3, graphics,
					2);
			menu.drawTextAt("Ren Holloway", 120, 60, 1, graphics,
					2);
			menu.drawTextAt(labels[98], 120, 85, 3, graphics,
					2);
			menu.drawTextAt("Dara Quill", 120, 110, 1, graphics,
					2);
			menu.drawTextAt(labels[99], 120, 135, 3, graphics,
					2);
			menu.drawTextAt("Pierre Vantal", 120, 160, 1, graphics,
					2);
			menu.drawTextAt(labels[100], 120, 185, 3, graphics,
					2);
			menu.drawTextAt("Tomas Brevik", 120, 210, 1, graphics,
					2);
			menu.drawTextAt(labels[103], 120, 235, 3, graphics,
					2);
			menu.drawTextAt("Luc Ferrand", 120, 260, 1, graphics,
					2);
			return;
		}
		if (creditPage == 2) {
			menu.drawTextAt(labels[102], 120, 35, 3, graphics,
					2);
			menu.drawTextAt("Lin Sorel", 120, 60, 1, graphics,
					2);
			menu.drawTextAt("Kai Derwent", 120, 85, 1, graphics,
					2);
			menu.drawTextAt("Nora Pell", 120, 110, 1, graphics,
					2);
			menu.drawTextAt("Ivo Marsh", 120, 135, 1, graphics,
					2);
			menu.drawTextAt(labels[104], 120, 160, 3, graphics,
					2);
			menu.drawTextAt("Emil Tarrow", 120, 185, 1, graphics,
					2);
			menu.drawTextAt("Sana Ortel", 120, 210, 1, graphics,
					2);
			menu.drawTextAt("Mira Castell", 120, 235, 1, graphics,
					2);
			menu.drawTextAt("Oren Valk", 120, 260, 1, graphics,
					2);
			return;
		}
		if (creditPage == 3) {
			menu.drawTextAt(labels[105], 120, 35, 3, graphics,
					2);
			menu.drawTextAt("Paul-Henri Dessaux", 120, 60, 1, graphics,
					2);
			menu.drawTextAt(labels[106], 120, 85, 3, graphics,
					2);
			menu.drawTextAt("Victor Amblard", 120, 110, 1, graphics,
					2);
			menu.drawTextAt(labels[107], 120, 135, 3, graphics,
					2);
			menu.drawTextAt("Remi Toussaint", 120, 160, 1, graphics,
					2);
			menu.drawTextAt("Gilles Marchand", 120, 185, 1, graphics,
					2);
			menu.drawTextAt("Denis Corbel", 120, 210, 1, graphics,
					2);
			menu.drawTextAt("Hugo Renard", 120, 235, 1, graphics,
					2);
			menu.drawTextAt("Claire Beaulieu-Fontaine", 120, 260, 1, graphics,
					2);
			return;
		}
		if (creditPage == 4) {
			menu.drawTextAt(labels[95], 120, 150, 3, graphics,
					2);
			menu.drawTextAt("Example Studio", 120, 180, 3, graphics,
					2);
			return;
		}
		if (creditPage == 5) {
			menu.drawTextAt(labels[108], 120, 35, 3, graphics,
					2);
			menu.drawTextAt("Sorin Albescu", 120, 60, 1, graphics,
					2);
			menu.drawTextAt(labels[104], 120, 85, 3, graphics,
					2);
			menu.drawTextAt("Mihai Dorobant", 120, 110, 1, graphics,
					2);
			menu.drawTextAt(labels[106], 120, 135, 3, graphics,
					2);
			menu.drawTextAt("Costin Varga", 120, 160, 1, graphics,
					2);
			menu.drawTextAt(labels[107], 120, 185, 3, graphics,
					2);
			menu.drawTextAt("Tudor Ilie", 120, 210, 1, graphics,
					2);
			menu.drawTextAt("Vlad Sorin Stanca", 120, 235, 1, graphics,
					2);
			menu.drawTextAt("Radu Mocanu", 120, 260, 1, graphics,
					2);
			menu.drawTextAt("Petru-Ion Cazacu", 120, 285, 1, graphics,
					2);
		}
	}

	private void drawTournamentIntro(Graphics graphics) {
		// drawCheckerBackground fills the whole screen, and the heading and art are drawn over it.
		drawCheckerBackground(graphics, 0, 0, 240, 320, 16, 16, 0);
		graphics.setClip(0, 0, 240, 320);
		// Seventy lines form a widening band. At i 0 the colour is (28, 55, 38) and the line runs
		// x 93..158. At i 69 it is (50, 117, 77) and x 61..191.
		for (int i = 0; i < 70; i++) {
			graphics.setColor(50 + -22 * (70 - i) / 70, 117 + -62 * (70 - i) / 70,
					77 + -39 * (70 - i) / 70);
			graphics.drawLine(63 - 33 * i / 70 + 15 + 15, 50 + i + 20,
					128 + 34 * i / 70 + 15 + 15, 50 + i + 20);
		}
		menu.drawTextAt("HARBOUR TOWN", 90, 32, 3, graphics,
				0);
		menu.drawTextAt("GOLF LINKS", 90, 50, 3, graphics,
				0);
		graphics.setColor(8322816);
		graphics.drawLine(53, 63, 53, 144);
		graphics.drawLine(55, 63, 55, 122);
		graphics.drawLine(73, 44, 196, 44);
		graphics.drawLine(73, 46, 157, 46);
		graphics.setColor(8322816);
		graphics.drawLine(0, 178, 240, 178);
		graphics.drawLine(0, 179, 240, 179);
		graphics.drawLine(0, 271, 240, 271);
		graphics.drawLine(0, 272, 240, 272);
		graphics.drawImage(iconImage, 35, 25, 20);
		graphics.drawImage(ballImage, 78, 72, 20);
		graphics.setColor(13957862);
		// hint lines scroll upwards and are clipped to the band between y 139 and 223
		int textY = 0;
		// Draws eight of the 22 lines starting at label 231 + introLine, 12 px apart, moved up as
		// introTicks grows.
		for (int i = 0; i < 8; i++) {
			if (introLine == 0) {
				// The first page holds still for 12 ticks, then moves half a pixel per tick. By
				// tick 36 it has moved 12 px, one line.
				textY = 141 + i * 12
						- (introTicks <= 12 ? 0 : (introTicks - 12) / 2);
			} else if (introLine + i < 22) {
				// Later pages move up 12 px over their 24 ticks, so advancing introLine by one
				// lines up with the next page's start.
				textY = 141 + i * 12 - introTicks / 2;
			}
			int clipY;
			int clipH;
			if (textY < 139) {
				clipY = 139;
				clipH = 8 - (139 - textY);
			} else if (textY + 8 > 223) {
				clipY = textY;
				clipH = 223 - textY;
			} else {
				clipY = textY;
				clipH = 8;
			}
			// When introLine + i reaches 22, textY may still hold the previous line's value, so
			// the line must be skipped here.
			if (introLine + i >= 22 || clipH <= 0) {
				continue;
			}
			// The text and clip are shifted down 45 px from the computed band.
			menu.drawText(labels[231 + (introLine + i)], 40,
					textY + 20 + 25, clipY + 20 + 25, clipH, 1, graphics, 0);
		}
		introTicks++;
		// The first page stays up for 36 frames and later pages for 24. At introLine 22 every
		// line is skipped, which leaves a blank gap before the wrap back to 0.
		if (introLine == 0 && introTicks > 36 || introLine != 0
				&& introTicks > 24) {
			introLine = introLine >= 22 ? 0 :  (introLine + 1);
			introTicks = 0;
		}
		menu.drawFooter("", labels[124], graphics);
		switch (pressedAction) {
			case 5:
			case 7: {
				playSound(8);
				// Confirm starts tournament round 1 at hole 1 through the reset state 113.
				roundCount = 1;
				currentHole = 1;
				nextState = 113;
				introLine = 0;
				introTicks = 0;
				break;
			}
		}
	}

	private static void drawTableRows(Graphics graphics, int highlight,
			int yShift) {
		// The header row sits at 54 + yShift and the ten rows on a 20 px pitch below it. A
		// highlight outside 0..9 (such as -1) marks no row.
		graphics.setColor(1124635);
		graphics.fillRect(16, 54 + yShift, 23, 19);
		graphics.fillRect(40, 54 + yShift, 71, 19);
		graphics.fillRect(112, 54 + yShift, 47, 19);
		graphics.fillRect(160, 54 + yShift, 64, 19);
		for (int i = 0; i < 10; i++) {
			// The highlighted row uses the same colour for all four cells. Other rows use one
			// colour on the left cells and another on the right.
			graphics.setColor(i == highlight ? 8322816
					: 6008639);
			graphics.fillRect(16, 75 + yShift + i * 20, 23, 19);
			graphics.fillRect(40, 75 + yShift + i * 20, 71, 19);
			if (i != highlight) {
				graphics.setColor(5361002);
			}
			graphics.fillRect(112, 75 + yShift + i * 20, 47, 19);
			graphics.fillRect(160, 75 + yShift + i * 20, 64, 19);
		}
	}

    private void drawHighScores(Graphics g) {
        drawTitlePanel(labels[4], g);

        drawTableRows(g, -1, -8);
        menu.drawTicker(menu.getTickerLabel(10), g);

        menu.drawTextAt(labels[68], 75, 53, 3, g, 2);

        menu.drawTextAt(labels[132], 135, 53, 3, g, 2);

        menu.drawTextAt(labels[284], 192, 53, 3, g, 2);

        // Ranks are dense: values 3, 3, 5 are shown as ranks 1, 1, 2.
        int rank = 1;
        for (int i = 0; i < 10; i++) {
            // Names are trimmed so trailing spaces do not move the centred text.
            menu.drawTextAt(names[i].trim(), 75, 82 + i * 20 - 8, 2, g, 2);
            menu.drawTextAt("" + rank, 27, 82 + i * 20 - 8, 2, g, 2);

            // equal scores share a rank
            if (i != 9 && scoreValues[i] < scoreValues[i + 1])
                rank++;
            menu.drawTextAt("" + scoreGolfers[i], 135, 82 + i * 20 - 8, 2, g, 2);
            menu.drawTextAt("" + scoreValues[i], 192, 82 + i * 20 - 8, 2, g, 2);
        }
        menu.drawFooter("", "OK", g);

        switch (pressedAction) {
            case 5: /* OK */
            case 7:
                playSound(8);
                menu.actionChosen = false;
                menu.select(0, menu.indexMain);
                nextState = 102;
                break;
        }

    }

    private void drawCourseLengthMenu(Graphics g) {
        drawTitlePanel(labels[67], g);
        menu.drawItem(874, 110, menuRow - 1 != 0, g);
        menu.drawItem(875, 125, menuRow - 1 != 1, g);
        menu.drawItem(876, 140, menuRow - 1 != 2, g);
        menu.drawTicker(labels[46], g);
        menu.drawFooter(labels[128], labels[129], g);


        // Up and down wrap the row within 1..3. Left and right do nothing.
        switch (pressedAction) {
            case 1: /* UP */
                if (isFirstRun)
                {
                    if (--menuRow < 1) {
                        menuRow = 3;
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
                    if (++menuRow > 3) {
                        menuRow = 1;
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
                // holeSet is taken from menuRow before menuRow is reset on the next line.
                holeSet = menuRow - 1;
                menuRow = 1;
                difficulty3 = 1;
                // The back nine (holeSet 1) starts at hole 10. The other lengths start at hole 1.
                if (holeSet == 1) {
                    currentHole = 10;
                } else {
                    currentHole = 1;
                }
                // Course-length choice is only reached in the two-player modes, so playerCount
                // becomes 2 and order starts with player 0.
                playerCount = 2;
                order[0] = 0;
                order[1] = 1;
                // The level menu opens on its middle row.
                menuRow = 2;
                nextState = 110;
                break;

            case 6:
                // Back returns to golfer select without a sound.
                nextState = 108;
                break;
        }
    }

    private void drawLevelMenu(Graphics g) {
        drawTitlePanel(labels[66], g);
        menu.drawItem(877, 110, menuRow - 1 != 0, g);
        menu.drawItem(878, 125, menuRow - 1 != 1, g);
        menu.drawItem(879, 140, menuRow - 1 != 2, g);
        menu.drawTicker(
                playMode == 3 ? labels[43] : labels[47], g);
        menu.drawFooter(labels[128], labels[129], g);

        switch (pressedAction) {
            case 1: /* UP */
                if (isFirstRun)
                {
                    menuRow--;
                    if (menuRow < 1) {
                        menuRow = 3;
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
                    menuRow++;
                    if (menuRow > 3) {
                        menuRow = 1;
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
                // skillLevel is taken from menuRow before the reset further down; the
                // selectedAction 3 branch leaves with menuRow untouched.
                skillLevel = menuRow - 1;
                if (menu.selectedAction == 3) {
                    // With a saved game present, dialog 4 comes first. Its OK goes on to the
                    // tournament intro (118) or the reset (113).
                    if (hasSave) {
                        dialogType = 4;
                        nextState = 114;
                    } else
                        nextState = 118;
                    break;
                }

                menuRow = 1;
                difficulty3 = 1;
                if (holeSet == 1) {
                    currentHole = 10;
                } else {
                    currentHole = 1;
                }
                playerCount = 2;

                // playingVijay is set only when the fifth row of the golfer menu was confirmed,
                // so only that path draws a random opponent.
                if (playingVijay) {
                    // pick an opponent from the block of ten for the chosen level
                    opponentIndex = Math.abs(random.nextInt()) % 10 + (2 - skillLevel) * 10;
                    opponentName = playerNames[opponentIndex];
                    // The drawn name is compared by reference with the literal, and a match is
                    // replaced by another fixed name.
                    if (opponentName == "VIJAY") {
                        opponentName = "JUAN";
                    }
                }

                order[0] = 0;
                order[1] = 1;
                if (hasSave) {
                    dialogType = 4;
                    nextState = 114;
                } else
                    nextState = 113;
                break;

            case 3: /* LEFT */
            case 4: /* RIGHT */
                break;

            case 6:
                playSound(7);
                // The tournament came from golfer select, so back returns there. The other modes
                // return to the course-length menu.
                if (playMode == 3) {
                    nextState = 108;
                    return;
                }
                nextState = 119;
                // Restores the highlight from holeSet, so the previous menu reopens on the row
                // picked earlier.
                menuRow = holeSet + 1;
                break;
        }
    }

    private void drawGolferSelect(Graphics g) {
        // When true, a fifth row is added and golferMenuRow may reach 4.
        final boolean vijaySelectable = //
                allModesWon
                        || (menu.selectedAction == 3 && tournamentWon)
                        || (menu.selectedAction == 6 && matchPlayWon)
                        || (menu.selectedAction == 5 && strokePlayWon);

        drawTitlePanel(labels[65], g);

        final int rowCount;
        int menuTop;
        // With five rows the list starts 15 px higher, so it still fits between the arrows.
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
        // Arrows are drawn 10 px above the first row and just below the last.
        drawArrow(1, 40, menuTop - 20 + 10, g);
        drawArrow(2, 40, (menuTop + rowCount * 20), g);

        g.setColor(37, 127, 67);
        // golferMenuRow must be below rowCount, or the highlight lands outside the list.
        g.fillRect(17, menuTop + (golferMenuRow) * 20 + 1, 54, 12);
        g.setColor(10612322);
        g.drawLine(17, menuTop + (golferMenuRow) * 20 + 1, 17, menuTop + (golferMenuRow) * 20 + (12 + 1));
        g.drawLine(17, menuTop + (golferMenuRow) * 20 + 1, 17 + (54), menuTop + (golferMenuRow) * 20 + 1);
        g.setColor(0);
        g.drawLine(17 + (54), menuTop + (golferMenuRow) * 20 + 1, 17 + (54),
                menuTop + (golferMenuRow) * 20 + (12 + 1));
        g.drawLine(17, menuTop + (golferMenuRow) * 20 + (12 + 1), 17 + (54),
                menuTop + (golferMenuRow) * 20 + (12 + 1));

        g.setColor(0xffffff);
        // Only four rows get the numbered golfer label. The fifth, when offered, gets its own
        // fixed text at menuTop + 82.
        for (int i = 0; i < 4; i++) {
            menu.drawTextAt(labels[132] + " " + (i + 1), 43,
                    menuTop + i * 20 + 2, 1, g, 2);
        }
        if (vijaySelectable) {
            menu.drawTextAt("VIJAY", 43,
                    menuTop + (-2 + 84), 1, g, 2);
        }

        /* preview panel */
        int segments;
        g.setColor(6008639);
        g.fillRect(116, 75, 100, 160);
        g.setColor(10612322);
        g.drawLine(116, 75, 116 + 100, 75);
        g.drawLine(116, 75, 116, 75 + 160);
        g.setColor(0);
        g.drawLine(116, 75 + 160, 116 + 100, 75 + 160);
        g.drawLine(116 + 100, 75, 116 + 100, 75 + 160);

        g.setColor(36, 112, 46);
        // Twenty lines that widen by one pixel on each side form the preview plate under the shot
        // preview.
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

        shotController.drawPreview(g, 200, 170);

        /* attribute bars of the highlighted golfer */
        g.setColor(0xffffff);
        menu.drawTextAt(labels[274], 130, 186, 1, g, 0);
        menu.drawTextAt(labels[275], 130, 197, 1, g, 0);
        menu.drawTextAt(labels[276], 130, 208, 1, g, 0);
        menu.drawTextAt(labels[277], 130, 219, 1, g, 0);
        /* one bar per row, up to four segments */
        for (int i = 0; i < 4; i++) {
            // Every attributeTable value is 2..5, so segments is 1..4. The outline drawn after the
            // fills has segments * 12 px width.
            segments = attributeTable[golferMenuRow][i] - 1;
            if (segments >= 1) {
                g.setColor(15965850);
                g.fillRect(153, 190 + i * 11, 12, 4);
            }
            if (segments >= 2) {
                g.setColor(16236935);
                g.fillRect(153 + 12, 190 + i * 11, 12, 4);
            }
            if (segments >= 3) {
                g.setColor(16505977);
                g.fillRect(153 + 24, 190 + i * 11, 12, 4);
            }
            if (segments >= 4) {
                g.setColor(16777062);
                g.fillRect(153 + 36, 190 + i * 11, 12, 4);
            }
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.drawRect(153, 190 + i * 11, segments * 12, 4);
        }
        /* End attribute bars */

        menu.drawTicker(labels[41], g);
        menu.drawFooter(labels[128], labels[129], g);

        switch (pressedAction) {
            case 1: /* UP */
            case 2: /* DOWN */
                if (pressedAction == 1) {
                    golferMenuRow--;
                }
                if (pressedAction == 2) {
                    golferMenuRow++;
                }
                // Rows wrap: down from the last row goes to 0, up from 0 goes to the last row (3
                // or 4).
                if (vijaySelectable ? golferMenuRow > 4 : golferMenuRow > 3) {
                    golferMenuRow = 0;
                }
                if (golferMenuRow < 0) {
                    golferMenuRow = (vijaySelectable) ? 4 : 3;
                }
                // The fifth row uses a fixed spriteVersion of 14; the others use baseSpriteVersion.
                if (golferMenuRow < 4) {
                    spriteVersion = baseSpriteVersion;
                } else
                    spriteVersion = 14;
                break;

            case 5: /* OK */
            case 7:
                playSound(8);
                // chosenRow is 1-based and saved at byte 99.
                chosenRow = golferMenuRow + 1;
                menu.scrollOffset = 240;
                isFirstRun = true;
                // Array assignment shares the row rather than copying it, so writing through
                // playerAttributes changes attributeTable as well.
                playerAttributes = attributeTable[golferMenuRow];

                // Stroke and match play go on to the course-length menu (119). The other modes go
                // to the level menu (110).
                if (menu.selectedAction == 6 || menu.selectedAction == 5) {
                    menuRow = 2;
                    nextState = 119;
                } else {
                    menuRow = 2;
                    nextState = 110;
                }
                if (golferMenuRow == 4) {
                    playingVijay = true;
                    // In the tournament the fifth row keeps the player's own name. Elsewhere the
                    // fixed name is used.
                    nameText = (playMode == 3) ? userName : "VIJAY";
                    // Same sharing: activeAttributes and attributeTable[4] are now one array.
                    activeAttributes = attributeTable[4];
                    spriteVersion = 14;
                } else {
                    playingVijay = false;
                    nameText = userName;
                    activeAttributes = playerAttributes;
                    spriteVersion = baseSpriteVersion;
                }
                // Returning here and in default skips SpriteSet.setVersion(spriteVersion), so it
                // runs only after up, down or back.
                return;

            case 6:
                playSound(7);
                // Modes 3, 5 and 6 came from name entry and return there. Others go back to the
                // remembered menu group.
                if (playMode == 3 || playMode == 5 || playMode == 6) {
                    nextState = 107;
                } else {
                    menu.group = menu.previousGroup;
                    menu.select(menu.group, menu.indexGroup2);
                    menu.actionChosen = false;
                    nextState = 102;
                }
                playingVijay = false;
                spriteVersion = baseSpriteVersion;
                break;

            default:
                return;
        }
        // Reached after up, down and back, so the preview sprite follows the highlighted row.
        SpriteSet.setVersion(spriteVersion);
    }

    /**
     * Cuts one small arrow out of shotMeter.barImage by clipping a 7x5 (directions 1, 2: up, down)
     * or 5x7 window at (x, y) and shifting the image under it. Direction 1 at (40, 95) draws the
     * image at (-68, 85), showing the region from (108, 10).
     */
    private void drawArrow(int direction, int x, int y, Graphics g) {
        if (direction == 1) {
            g.setClip(x, y, 7, 5);
            g.drawImage(shotMeter.barImage, x - 108, y - 10, Graphics.TOP | Graphics.LEFT);
        } else if (direction == 2) {
            g.setClip(x, y, 7, 5);
            g.drawImage(shotMeter.barImage, x - 108, y - 15, Graphics.TOP | Graphics.LEFT);
        } else if (direction == 3) {
            g.setClip(x, y, 5, 7);
            g.drawImage(shotMeter.barImage, x - 116, y - 7, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(x, y, 5, 7);
            g.drawImage(shotMeter.barImage, x - 118, y - 13, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 240, 320);
    }

    private void drawHelpScreen(Graphics g) {
        drawTitlePanel(labels[109], g);

        int line = -1;
        // Twelve lines, labels 110 to 121, on a 20 px pitch, alternating between two text styles.
        for (int i = 110; i < 110 + 12; i++) {
            line++;
            menu.drawTextAt(labels[i], 120, 37 + 14 + line * 20,
                    (line % 2 == 0) ? 3 : 1, g, 2);
        }

        menu.drawFooter("", "OK", g);

        switch (pressedAction) {
            case 5: /* OK */
            case 7:
                playSound(8);
                menu.actionChosen = false;
                menu.select(0, menu.indexMain);
                nextState = 102;
                break;
        }
    }

    private void updateGameFrame(Graphics g) {
        // Waits up to 50 frames while the turn intro shows. A key press ends the wait early, and
        // pressedAction is zeroed so that key is not also handled this frame.
        if (turnIntro) {
            if (turnIntroTimer < 50) {
                turnIntroTimer++;
                if (pressedAction != 0) {
                    pressedAction = 0;
                    turnIntroTimer = 50;
                }
            } else {
                turnIntro = false;
                // Tip 0 is shown only when no tip is showing (tipIndex -1) and bit 0 of
                // tipsSeen is clear.
                if (tipsEnabled && tipIndex == -1 && (tipsSeen & 1) == 0) {
                    tipIndex = 0;
                    tipTimer = 0;
                }
            }
            pressedAction = 0;
        }
        // While tip 0 is on screen, all key input is swallowed.
        if (tipIndex == 0) {
            pressedAction = 0;
        }


        // Main update
        if (shotController.state == 4 && !wipeOpening) {
            switch (shotMeter.state) {
                case 4:
                case 5:
                case 6:
                    shotMeter.handleKey(pressedAction);
                    break;

                default:
                    scenery.renderFrame(g);
                    course.handleAim(heldAction, g);
                    shotMeter.handleKey(pressedAction);
                    shotController.updateState(pressedAction, g);
                    holeRenderer.paint(g);
                    break;
            }
        } else {
            scenery.renderFrame(g);
            course.handleAim(heldAction, g);
            ball.update(g);
            shotMeter.handleKey(pressedAction);
            shotController.updateState(pressedAction, g);
            holeRenderer.paint(g);
        }

        // Update sub-objects states
        if (ball.state == 2) {
            needsRedraw = true;
            if (!ball.skipFlight) {
                course.redrawAll = true;
                nextScreen = 203;
            } else {
                ball.posX = ball.target[0];
                ball.posY = ball.target[1];
                ball.state = 4;
                ball.landed = true;
                course.markStale();

                // A carry under 30 skips the roll and goes straight to the result screen 206 with
                // one prompt step.
                if(ball.carryYards < 30){
                    promptSteps = 1;
                    nextScreen = 206;
                } else{
                    nextScreen = 205;
                }
            }
        }

        // Key 7 opens the aiming map (202) only in shotController state 1 when it is not the
        // computer's turn (cpuTurn), or in state 9 either way.
        if (pressedAction == 7 && ((!cpuTurn && shotController.state == 1) || shotController.state == 9)) {
            playSound(8);
            course.dirtyFlag = true;
            course.redrawAll = true;
            nextScreen = 202;
            // The view is clamped to the map before the aiming map is shown.
            course.clampView();

            // Tip 4 uses bit 0x10 of tipsSeen in the same way tip 0 uses bit 0.
            if (tipsEnabled && tipIndex == -1 && (tipsSeen & 0x10) == 0) {
                tipIndex = 4;
                tipTimer = 0;
            }
        }

        // open game options
        if (pressedAction == 6 && ((!cpuTurn && shotController.state == 1) || shotController.state == 9)) {
            // Back opens the in-game menu (group 4) and records play screen 201 so the round
            // resumes there.
            playSound(8);
            menu.roundInterrupted = true;
            menu.actionChosen = false;
            menu.select(4, menu.indexSub);
            menu.savedScreen = 201;
            nextState = 102;
        }
    }



    private void updateAimMap(Graphics g) {
        // While tip 4 is shown, keys are swallowed.
        if (tipIndex == 4) {
            pressedAction = 0;
        }
        // Marks the course for dragging while the aiming map is up. Held keys move it through
        // handleKey.
        course.dragging = true;
        course.handleKey(heldAction, g);
        holeRenderer.paint(g);
        ball.update(g);
        if (pressedAction == 6) {
            playSound(8);
            // Back returns to the putting screen when the ball rests on terrain 5, otherwise to
            // the play screen.
            nextScreen = (course.terrainAt(ball.posX, ball.posY) == 5) ? 208 : 201;
            holeRenderer.panelOpen = true;
        }
    }

    private void updateFlight(Graphics g) {
        // needsRedraw is passed once and then cleared, so only the first flight frame redraws the
        // whole view.
        course.centerOn(ball.posX, ball.posY, needsRedraw, g);
        needsRedraw = false;
        ball.update(g);

        // A landed ball (state 4) goes on to the roll screen 205.
        if (ball.state == 4) {
            course.markStale();
            nextScreen = 205;
        }
        // The ball stopped dead (state 11, bunker or tree) is held for 13 frames: the timer counts
        // 0 to 12, and on the next frame the state becomes 0, which triggers the reset below in
        // that same frame.
        if (ball.state == 13)
        {
            course.markStale();
            nextScreen = 205;
        } else if (ball.state == 11) {
            if (stoppedTimer < 12) {
                stoppedTimer++;
            } else
                ball.state = 0;
        }

        // Resets the timers, moves the view back to the ball's last position, restores promptSteps
        // and moves on to screen 206.
        if (ball.state == 0
                || ball.state == 8) {
            stoppedTimer = 0;
            waitTimer = 20;
            // The view is put back on the ball's position from before the shot.
            course.ballX = ball.lastPos[0];
            course.ballY = ball.lastPos[1];
            course.resetPosition();
            promptSteps = 1;
            nextScreen = 206;
        }
    }

    // Screens 204-209 of a round. waitTimer sets the waits between turns; nextScreen and
    // nextState choose where play goes next.

    private void updateAutoTurn(Graphics graphics) {
        // The turn's bookkeeping runs only once waitTimer has counted down to zero. While it is
        // above zero, pressedAction 5 skips the rest of the wait.
        if (this.waitTimer == 0) {
            this.positions[this.currentPlayer][0] = this.ball.posX;
            this.positions[this.currentPlayer][1] = this.ball.posY;
            this.strokeCounts[this.currentPlayer] = this.shotMeter.strokes;
            // Terrain 2 counts the ball as holed: both flags are set and the hole may end.
            if (this.course.terrainAt(this.ball.posX, this.ball.posY) == 2) {
                this.onGreen[this.currentPlayer] = true;
                this.holedOut[this.currentPlayer] = true;
                boolean allDone = true;
                // In match play this can finish the hole for the others. Its result is not used
                // here, because the loop below rereads holedOut.
                this.settleMatchHole();
                // Only the first playerCount entries of order are checked, so every listed player
                // must have holed out (holedOut) before the round is over.
                for (int i = 0; i < this.playerCount; i++) {
                    if (!this.holedOut[this.order[i]]) {
                        allDone = false;
                        break;
                    }
                }
                // Turn order and the current player's sprite and attributes are updated before the
                // scorecard or the next turn reads them.
                this.insertIntoOrder();
                this.applyCurrentPlayer();
                if (allDone) {
                    if (this.playMode == 6) {
                        this.recordMatchHole();
                    }
                    this.golferMenuRow = 0;
                    // The hole is over for everyone: totals up to this hole are computed and the
                    // scorecard (210) opens on its score page.
                    this.computeTotals(this.currentHole);
                    this.nextScreen = 210;
                    this.holeRenderer.resultPage = 1;
                    this.menu.scrollOffset = 240;
                }
                else {
                    // Some player still has to finish, so the next turn is set up on screen 208 or
                    // 201 by the current ball's terrain.
                    this.positions[this.currentPlayer][0] = this.ball.posX;
                    this.positions[this.currentPlayer][1] = this.ball.posY;
                    this.nextScreen = this.course.terrainAt(this.ball.posX, this.ball.posY) == 5 ? 208 : 201;
                    this.course.resetForTurn();
                    this.scenery.rebuild(false);
                    this.ball.resetState();
                    this.holeRenderer.open(false);
                    this.shotMeter.reset();
                    this.shotController.reset();
                    this.course.resetShot();
                }
            }
            else {
                if (this.course.terrainAt(this.ball.posX, this.ball.posY) == 5) {
                    this.onGreen[this.currentPlayer] = true;
                }
                this.insertIntoOrder();
                this.applyCurrentPlayer();
                // The position is looked up for currentPlayer after insertIntoOrder and
                // applyCurrentPlayer have run. The choice between 208 and 201 follows whoever is
                // current at that point.
                this.nextScreen = this.course.terrainAt(
                    this.positions[this.currentPlayer][0],
                    this.positions[this.currentPlayer][1]) == 5
                    ? 208
                    : 201;
                this.course.resetForTurn();
                this.scenery.rebuild(false);
                this.ball.resetState();
                this.holeRenderer.open(false);
                this.shotMeter.reset();
                this.shotController.reset();
                this.course.resetShot();
                this.holeRenderer.resultPage = 0;
            }

            // Every bookkeeping path ends in the closing wipe into state 103.
            this.wipeTarget = 103;
            this.frameCounter = 0;
            this.wipeOpening = false;
            this.nextState = 112;
        }
        else if (this.pressedAction == 5) {
            this.waitTimer = 0;
            if (this.wipeOpening) {
                // Skipping during an opening wipe jumps its counter to 100, near the 120 limit, so
                // the bars finish within two frames.
                this.frameCounter = 100;
            }
        }
        else {
            this.course.handleKey(0, graphics);
            this.ball.update(graphics);
            this.holeRenderer.paint(graphics);
        }

        // The countdown runs after the check, so a wait of 32 runs the bookkeeping on the 33rd
        // frame.
        if (this.waitTimer > 0) {
            --this.waitTimer;
        }
    }

    private void updateRoll(Graphics graphics) {
        // Each frame draws the scene, refreshes the course and moves the rolling ball before its
        // state is checked.
        this.scenery.renderFrame(graphics);
        this.course.refresh(graphics);
        this.ball.update(graphics);
        // States 0, 8 and 12 send play back to screen 206 after a 20-frame wait. State 13 starts
        // the charge from rollPercent 88, and any other state does nothing this frame.
        if (this.ball.state != 0 && this.ball.state != 8 && this.ball.state != 12) {
            if (this.ball.state == 13) {
                this.nextScreen = 208;
                this.course.resetForTurn();
                this.course.handleNavigation(this.pressedAction, graphics);
                this.ball.rollPercent = 88;
                this.ball.stateFrames = 0;
                // The charge starts from rollPercent 88 with keyHeld set, so the putting screen
                // continues it.
                this.ball.startCharge();
                this.keyHeld = true;
            }
        }
        else {
            this.waitTimer = 20;
            // The view returns to the ball's position before the shot.
            this.course.resetPosition();
            promptSteps = 1;
            this.nextScreen = 206;
        }
    }

    private void updatePutting(Graphics graphics) {
        // Past 12, the turn is forced to end at the goal with the count held at 12, the same as
        // updateShotResult does at 12 or more.
        if (this.shotMeter.strokes > 12) {
            // Also closes the turn with a 60-frame wait on the score screen 209.
            this.waitTimer = 60;
            this.nextScreen = 209;
            this.ball.posX = this.course.goalX;
            this.course.ballX = this.course.goalX;
            this.ball.posY = this.course.goalY;
            this.course.ballY = this.course.goalY;
            this.holedOut[this.currentPlayer] = true;
            this.onGreen[this.currentPlayer] = true;
            this.positions[this.currentPlayer][0] = this.course.goalX;
            this.positions[this.currentPlayer][1] = this.course.goalY;
            this.strokeCounts[this.currentPlayer] = 12;
            this.shotMeter.strokes = 12;
        }

        if (this.turnIntro) {
            // Runs for about 31 frames. A nonzero pressedAction jumps the counter to 30, and since
            // pressedAction is cleared below, the intro ends two frames later.
            if (this.turnIntroTimer <= 30) {
                ++this.turnIntroTimer;
                if (this.pressedAction != 0) {
                    this.pressedAction = 0;
                    this.turnIntroTimer = 30;
                }
            }
            else {
                this.turnIntro = false;
                // Tip 5 uses bit 32 of tipsSeen. It is not offered when the ball is in state 9.
                if (this.tipsEnabled && this.tipIndex == -1 && this.ball.state != 9 && (this.tipsSeen & 32) == 0) {
                    this.tipIndex = 5;
                    this.tipTimer = 0;
                }
            }

            this.pressedAction = 0;
        }

        // State 7 with a nonzero subState draws only the scene and the ball. The busy case below
        // also runs shotController, shotMeter and holeRenderer. Otherwise only
        // shotMeter.handleKey runs.
        if (this.ball.state == 7 && this.ball.subState != 0) {
            this.scenery.renderFrame(graphics);
            this.course.handleNavigation(this.heldAction, graphics);
            this.ball.update(graphics);
        }
        else if (this.ball.state == 7 || this.shotController.state != 4 || this.wipeOpening || this.ball.state == 9 || this.shotMeter.state != 4 && this.shotMeter.state != 5 && this.shotMeter.state != 6) {
            this.scenery.renderFrame(graphics);
            this.course.handleNavigation(this.heldAction, graphics);
            this.ball.update(graphics);
            this.shotController.updateState(this.pressedAction, graphics);
            this.shotMeter.handleKey(this.pressedAction);
            this.holeRenderer.paint(graphics);
        }
        else {
            this.shotMeter.handleKey(this.pressedAction);
        }

        // Ball state 2 marks a finished putt. What follows depends on the terrain under the ball.
        if (this.ball.state == 2) {
            byte terrain;
            if ((terrain = this.course.terrainAt(this.ball.posX, this.ball.posY)) != 5 && terrain != 2) {
                if (terrain == 7) {
                    // On terrain 7 the ball's path from its last position is traced with a
                    // Bresenham line, and findLandingPoint picks where it stops along it.
                    Geometry.bresenhamLine(this.ball.lastPos[0], this.ball.lastPos[1], this.ball.posX, this.ball.posY, this.ball.path);
                    this.ball.pathLength = (short) Geometry.pointCount;
                    this.ball.findLandingPoint();
                }

                // In match play the putt may settle the hole for everyone. Then the order is
                // sorted by score, the hole is recorded and the scorecard opens.
                if (this.playMode == 6) {
                    this.strokeCounts[this.currentPlayer] = this.shotMeter.strokes;
                    boolean holeSettled = this.settleMatchHole();
                    if (holeSettled) {
                        this.sortOrder();
                        this.applyCurrentPlayer();
                        this.course.resetForTurn();
                        this.recordMatchHole();
                        this.golferMenuRow = 0;
                        this.computeTotals(this.currentHole);
                        this.nextScreen = 210;
                        this.holeRenderer.resultPage = 1;
                        this.menu.scrollOffset = 240;
                        return;
                    }
                }

                if (this.course.terrainAt(this.ball.posX, this.ball.posY) == 5) {
                    this.nextScreen = 208;
                    // Only with two players is the position saved and the turn order updated. A
                    // single player simply continues.
                    if (this.playerCount > 1) {
                        this.onGreen[this.currentPlayer] = true;
                        this.positions[this.currentPlayer][0] = this.ball.posX;
                        this.positions[this.currentPlayer][1] = this.ball.posY;
                        this.strokeCounts[this.currentPlayer] = this.shotMeter.strokes;
                        this.insertIntoOrder();
                        this.applyCurrentPlayer();
                    }
                }
                else {
                    // Off the green, play returns to screen 201. The current player is applied
                    // again without being moved in the order.
                    this.nextScreen = 201;
                    if (this.playerCount > 1) {
                        this.onGreen[this.currentPlayer] = false;
                        this.positions[this.currentPlayer][0] = this.ball.posX;
                        this.positions[this.currentPlayer][1] = this.ball.posY;
                        this.strokeCounts[this.currentPlayer] = this.shotMeter.strokes;
                        this.applyCurrentPlayer();
                    }
                }
            }
            else if (terrain == 5) {
                if (this.playMode == 6) {
                    this.strokeCounts[this.currentPlayer] = this.shotMeter.strokes;
                    boolean holeSettled = this.settleMatchHole();
                    if (holeSettled) {
                        this.sortOrder();
                        this.applyCurrentPlayer();
                        this.course.resetForTurn();
                        this.recordMatchHole();
                        this.golferMenuRow = 0;
                        this.computeTotals(this.currentHole);
                        this.nextScreen = 210;
                        this.holeRenderer.resultPage = 1;
                        this.menu.scrollOffset = 240;
                        return;
                    }
                }

                this.nextScreen = 208;
                if (this.playerCount > 1) {
                    this.onGreen[this.currentPlayer] = true;
                    this.positions[this.currentPlayer][0] = this.ball.posX;
                    this.positions[this.currentPlayer][1] = this.ball.posY;
                    this.strokeCounts[this.currentPlayer] = this.shotMeter.strokes;
                    this.insertIntoOrder();
                    this.applyCurrentPlayer();
                }
            }
            else if (terrain == 2) {
                if (this.playerCount > 1) {
                    this.onGreen[this.currentPlayer] = true;
                    this.holedOut[this.currentPlayer] = true;
                    this.positions[this.currentPlayer][0] = this.ball.posX;
                    this.positions[this.currentPlayer][1] = this.ball.posY;
                    this.strokeCounts[this.currentPlayer] = this.shotMeter.strokes;
                }

                // A holed putt waits 60 frames on the score screen 209.
                this.waitTimer = 60;
                this.nextScreen = 209;
            }

            // For any result other than holed, the turn is reset and a closing wipe shows the next
            // turn.
            if (this.nextScreen != 209) {
                // As in updateAutoTurn, the view follows the ball of whoever plays next.
                if (this.playerCount > 1) {
                    this.nextScreen = this.course.terrainAt(
                        this.positions[this.currentPlayer][0],
                        this.positions[this.currentPlayer][1]) == 5
                        ? 208
                        : 201;
                }
                this.course.resetForTurn();
                this.scenery.rebuild(false);
                this.ball.resetState();
                this.holeRenderer.open(false);
                this.shotMeter.reset();
                this.shotController.reset();
                this.course.resetShot();
                this.wipeTarget = 103;
                this.frameCounter = 0;
                this.wipeOpening = false;
                this.nextState = 112;
            }
        }
        else if (this.ball.state == 8 || this.ball.state == 12) {
            // States 8 and 12 replay the putt from its start after a 20-frame wait on the result
            // screen.
            this.waitTimer = 20;
            this.course.resetPosition();
            // The chained assignment puts both the course's ball position (ballX/ballY) and the
            // ball back at the last position before the shot.
            this.course.ballX = this.ball.posX = this.ball.lastPos[0];
            this.course.ballY = this.ball.posY = this.ball.lastPos[1];
            promptSteps = 1;
            this.nextScreen = 206;
        }

        // Key 7 toggles the green's grid only while the ball is in state -1.
        if (this.pressedAction == 7 && this.ball.state == -1) {
            this.playSound(8);
            this.course.toggleGrid();
        }
        // Back opens the in-game menu only in controller state 1, recording the putting screen 208
        // to return to.
        if (this.pressedAction == 6 && this.shotController.state == 1) {
            this.playSound(7);
            this.menu.actionChosen = false;
            this.menu.roundInterrupted = true;
            this.menu.select(4, -1);
            this.menu.savedScreen = 208;
            this.nextState = 102;
        }

    }

    private void updateShotResult(Graphics graphics) {
        // On the first settled frame with a hint to show, one extra prompt step and a 20-frame
        // wait are added. Hint types 1 and 2 choose sound 9 or 0.
        if (this.holeRenderer.promptState == 0 && this.waitTimer == 0 && this.holeRenderer.hasHint()) {
            promptSteps = 2;
            this.holeRenderer.promptState = 1;
            this.waitTimer = 20;
            if (HoleRenderer.hintType == 1) {
                this.playSound(9);
            }
            else if (HoleRenderer.hintType == 2) {
                this.playSound(0);
            }

        }
        else {
            this.scenery.renderFrame(graphics);
            this.course.handleAim(this.pressedAction, graphics);
            this.shotController.updateState(this.pressedAction, graphics);
            this.holeRenderer.paint(graphics);
            // A ball that carried no distance is drawn here, since nothing else draws it this
            // frame.
            if (this.ball.carryYards == 0) {
                this.ball.render(graphics);
            }

            // A strokes count of 12 or more ends the turn at the goal, and strokeCounts and
            // strokes are capped at 12.
            if (this.shotMeter.strokes >= 12) {
                this.waitTimer = 60;
                this.nextScreen = 209;
                this.ball.posX = this.course.goalX;
                this.course.ballX = this.course.goalX;
                this.ball.posY = this.course.goalY;
                this.course.ballY = this.course.goalY;
                this.holedOut[this.currentPlayer] = true;
                this.onGreen[this.currentPlayer] = true;
                this.positions[this.currentPlayer][0] = this.course.goalX;
                this.positions[this.currentPlayer][1] = this.course.goalY;
                this.strokeCounts[this.currentPlayer] = 12;
                this.shotMeter.strokes = 12;
            }

            // Waits here until the timer runs out and promptState has caught up to promptSteps - 1.
            // pressedAction 5 cuts the timer to zero.
            if (this.waitTimer > 0 || this.holeRenderer.promptState < promptSteps - 1) {
                if (this.pressedAction == 5) {
                    if (this.wipeOpening) {
                        this.frameCounter = 100;
                    }

                    this.waitTimer = 0;
                }
                else {
                    this.shotController.updateState(this.pressedAction, graphics);
                }

                if (this.waitTimer > 0) {
                    --this.waitTimer;
                }

            }
            else {
                // In match play a finished shot may decide the hole. The stroke count is stored
                // first so settleMatchHole sees it.
                if (this.playMode == 6) {
                    this.strokeCounts[this.currentPlayer] = this.shotMeter.strokes;
                    boolean holeSettled = this.settleMatchHole();
                    if (holeSettled) {
                        this.sortOrder();
                        this.applyCurrentPlayer();
                        this.course.resetForTurn();
                        boolean tied = false;
                        int i;
                        // Only the first player in order is compared with the others. Any equal
                        // score means every player gets 0. Otherwise the first gets 1 and the rest
                        // get -1, overwriting the stored stroke values for this hole.
                        byte firstScore = this.scores[this.order[0] * 18 + this.currentHole - 1];
                        for (i = 1; i < this.playerCount; i++) {
                            if (this.scores[this.order[i] * 18 + this.currentHole - 1] == firstScore) {
                                tied = true;
                                break;
                            }
                        }

                        for (i = 0; i < this.playerCount; i++) {
                            if (!tied && i == 0) {
                                this.scores[this.order[0] * 18 + this.currentHole - 1] = 1;
                            }
                            else if (tied) {
                                this.scores[this.order[i] * 18 + this.currentHole - 1] = 0;
                            }
                            else {
                                this.scores[this.order[i] * 18 + this.currentHole - 1] = -1;
                            }
                        }

                        this.golferMenuRow = 0;
                        this.computeTotals(this.currentHole);
                        this.nextScreen = 210;
                        this.holeRenderer.resultPage = 1;
                        this.menu.scrollOffset = 240;
                        return;
                    }
                }

                // A ball resting on terrain 5 continues with a closing wipe to the putting screen
                // 208.
                if (this.course.terrainAt(this.ball.posX, this.ball.posY) == 5) {
                    this.nextScreen = 208;
                    this.wipeTarget = 103;
                    this.frameCounter = 0;
                    this.wipeOpening = false;
                    this.nextState = 112;
                    // On the last hole of the tournament's final round, the turn is reset and
                    // totals computed, and the two-player handling below is skipped.
                    if (this.playMode == 3 && this.currentHole == 18 && (this.skillLevel == 0 && this.roundCount == 1 || this.skillLevel == 1 && this.roundCount == 2 || this.skillLevel == 2 && this.roundCount == 4)) {
                        this.course.resetForTurn();
                        this.scenery.rebuild(false);
                        this.ball.resetState();
                        this.holeRenderer.open(false);
                        this.shotMeter.reset();
                        this.shotController.reset();
                        this.course.resetShot();
                        this.computeTotals(this.currentHole);
                        return;
                    }

                    if (this.playerCount > 1) {
                        boolean someOffGreen = false;
                        this.onGreen[this.currentPlayer] = true;
                        this.positions[this.currentPlayer][0] = this.ball.posX;
                        this.positions[this.currentPlayer][1] = this.ball.posY;
                        this.strokeCounts[this.currentPlayer] = this.shotMeter.strokes;
                        // When the ball rests more than 3 from the goal and not every listed
                        // player is on the green (onGreen) yet, the next screen is 201. Otherwise
                        // it is 208.
                        if (Geometry.distance(this.ball.posX, this.ball.posY, this.course.goalX, this.course.goalY) > 3) {
                            boolean allOnGreen = true;

                            for (int i = 0; i < this.playerCount; i++) {
                                if (!this.onGreen[this.order[i]]) {
                                    allOnGreen = false;
                                    break;
                                }
                            }

                            if (!allOnGreen) {
                                someOffGreen = true;
                            }
                        }

                        this.nextScreen = someOffGreen ? 201 : 208;
                        this.insertIntoOrder();
                        this.applyCurrentPlayer();
                        this.course.resetForTurn();
                        this.scenery.rebuild(false);
                        this.holeRenderer.open(false);
                        this.shotMeter.reset();
                        this.shotController.reset();
                        this.course.resetShot();
                    }
                }
                else {
                    // Off the green, play returns to screen 201 with a closing wipe. Two players
                    // are reordered first.
                    this.nextScreen = 201;
                    if (this.playerCount > 1) {
                        this.positions[this.currentPlayer][0] = this.ball.posX;
                        this.positions[this.currentPlayer][1] = this.ball.posY;
                        this.strokeCounts[this.currentPlayer] = this.shotMeter.strokes;
                        this.insertIntoOrder();
                        this.applyCurrentPlayer();
                    }

                    this.wipeTarget = 103;
                    this.frameCounter = 0;
                    this.wipeOpening = false;
                    this.nextState = 112;

                }

                // Both branches reach this turn reset, so the ball, meter, controller and shot all
                // start fresh.
                this.course.resetForTurn();
                this.scenery.rebuild(false);
                this.ball.resetState();
                this.holeRenderer.open(false);
                this.shotMeter.reset();
                this.shotController.reset();
                this.course.resetShot();
            }
        }
    }

    private void updateScore(Graphics graphics) {
        // waitTimer is 60 only on the first frame of the wait, so this drawing and sound happen
        // once per wait.
        if (this.nextState != 112 && !this.wipeOpening && this.waitTimer == 60) {
            // A ball on terrain 2 runs one navigation step with no key on the first frame.
            if (this.course.terrainAt(this.ball.posX, this.ball.posY) == 2) {
                this.course.handleNavigation(0, graphics);
            }

            // Sound 2 plays when strokes is below course.par, i.e. the hole was finished under par.
            if (this.shotMeter.strokes - this.course.par <= -1) {
                this.playSound(2);
            }
        }

        if (this.waitTimer == 0) {
            // In the tournament, scores are stored by round, the whole field plays the hole, and
            // the standings are re-sorted before the scorecard opens on the standings page.
            if (this.playMode == 3) {
                // Odds in percent of a -2..+2 hole result, one row of five per opponent tier
                // (entryIds / 10) and skillLevel; each row sums to 100 and is rolled to pick each
                // opponent's hole result.
                byte[] odds = new byte[]{5, 8, 72, 10, 5, 4, 7, 72, 11, 6, 3, 6, 72, 12, 7, 4, 7, 72, 11, 6, 3, 6, 72, 12, 7, 2, 5, 72, 13, 8, 3, 6, 72, 12, 7, 2, 5, 72, 13, 8, 1, 4, 72, 14, 9};
                // scores holds 18 bytes per player, indexed by player * 18 + currentHole - 1, so
                // currentHole must be 1 to 18. In a tournament the rows are rounds: row
                // roundCount - 1.
                this.scores[(this.roundCount - 1) * 18 + this.currentHole - 1] = (byte)this.shotMeter.strokes;
                boolean tieAdjusted = false;
                boolean breakTies = false;
                // Ties are broken only on hole 18 of the last round (1, 2 or 4 rounds by
                // skillLevel).
                if ((this.skillLevel == 0 && this.roundCount == 1 || this.skillLevel == 1 && this.roundCount == 2 || this.skillLevel == 2 && this.roundCount == 4) && this.currentHole == 18) {
                    breakTies = true;
                }

                // This player has now played through the current hole.
                this.entryHoles[this.playerEntry] = this.currentHole;
                // entryScores keeps a running total relative to HOLE_PARS for that hole. For
                // example, strokes 6 on hole 1, where HOLE_PARS[0] is 4, adds +2.
                this.entryScores[this.playerEntry] = this.entryScores[this.playerEntry] + (this.shotMeter.strokes - HOLE_PARS[this.currentHole - 1]);

                for (int i = 0; i < 30; i++) {
                    if (i != this.playerEntry) {
                        // Each other entry advances one or two holes: a roll of 6 to 9 out of 10
                        // gives two (40%), 0 to 5 gives one. Reaching past 18 pins it at 18 with
                        // no score change this time.
                        this.entryHoles[i] += Math.abs(this.random.nextInt()) % 10 > 5 ? 2 : 1;
                        if (this.entryHoles[i] > 18) {
                            this.entryHoles[i] = 18;
                        }
                        else {
                            int roll = Math.abs(this.random.nextInt()) % 100;
                            // Higher skill levels use earlier rows of the odds table.
                            int oddsRow = this.skillLevel <= 0 ? 2 : (this.skillLevel <= 1 ? 1 : 0);
                            // The row start is (entryIds[i] / 10) * 15 + oddsRow * 5. For example,
                            // entryIds[i] = 12 and oddsRow 1 give 1 * 15 + 5 = 20.
                            int index = this.entryIds[i] / 10 * 3 * 5 + oddsRow * 5;
                            int total = odds[index];
                            // The first row of the table is walked with a total that starts 3
                            // higher than its first entry.
                            if (this.entryIds[i] == 0) {
                                total += 3;
                            }

                            // Adds entries until the running total reaches the roll. For a row
                            // starting at index 20 and roll 50, if that happens at index 22, delta
                            // is 22 % 5 - 2 = 0.
                            while (total < roll) {
                                total += odds[++index];
                            }

                            int delta = index % 5 - 2;
                            this.entryScores[i] += delta;
                            // On a tie with this player: if this player's last entry in scores is
                            // at least HOLE_PARS[17], only the first tying opponent is moved down
                            // by one. Otherwise every tying opponent is moved up by one.
                            if (breakTies && this.entryScores[i] == this.entryScores[this.playerEntry]) {
                                if (this.scores[(this.roundCount - 1) * 18 + 17] >= HOLE_PARS[17]) {
                                    if (!tieAdjusted) {
                                        this.entryScores[i]--;
                                        tieAdjusted = true;
                                    }
                                }
                                else {
                                    this.entryScores[i] += 1;
                                }
                            }
                        }
                    }
                }

                // Exchange sort, ascending by entryScores, with ties put in order by the smaller
                // entryHoles. All three arrays are swapped together so that each index still
                // describes one opponent.
                for (int i = 1; i < 30; i++) {
                    for (int j = 0; j < i; j++) {
                        if (this.entryScores[i] < this.entryScores[j] || this.entryScores[i] == this.entryScores[j] && this.entryHoles[i] < this.entryHoles[j]) {
                            int tmp = this.entryScores[i];
                            this.entryScores[i] = this.entryScores[j];
                            this.entryScores[j] = tmp;
                            tmp = this.entryHoles[i];
                            this.entryHoles[i] = this.entryHoles[j];
                            this.entryHoles[j] = tmp;
                            tmp = this.entryIds[i];
                            this.entryIds[i] = this.entryIds[j];
                            this.entryIds[j] = tmp;
                        }
                    }
                }

                // Ranks are shared by equal scores and skip after a tie: totals -3, -3, -1 get
                // ranks 1, 1, 3. Index 0 keeps the rank already stored there, which setup sets to
                // 1.
                int rank = 1;
                int run = 1;

                for (int i = 0; i < 30; i++) {
                    if (i > 0) {
                        if (this.entryScores[i] > this.entryScores[i - 1]) {
                            rank += run;
                            run = 1;
                        }
                        else {
                            ++run;
                        }

                        this.entryRanks[i] = rank;
                    }

                    // entryIds 99 marks this player's entry. The sort moved it together with its
                    // totals, so playerEntry is found again here.
                    if (this.entryIds[i] == 99) {
                        this.playerEntry = i;
                    }
                }

                this.golferMenuRow = 0;
                this.computeTotals(this.currentHole);
                this.nextScreen = 210;
                this.holeRenderer.resultPage = 0;
                this.wipeTarget = 103;
                this.frameCounter = 0;
                this.wipeOpening = false;
                this.nextState = 112;
            }
            else if (!this.scoresByPlayer) {
                // Modes that do not score per player use row 0 directly.
                this.scores[this.currentHole - 1] = (byte)this.shotMeter.strokes;
                this.golferMenuRow = 0;
                this.computeTotals(this.currentHole);
                this.nextScreen = 210;
                this.holeRenderer.resultPage = 1;
                this.wipeTarget = 103;
                this.frameCounter = 0;
                this.wipeOpening = false;
                this.nextState = 112;
            }
            else {
                // With one player, only the order[0] row is stored. With more, every listed
                // player's strokeCounts are copied into its row.
                this.scores[this.order[0] * 18 + this.currentHole - 1] = (byte)this.shotMeter.strokes;
                if (this.playerCount > 1) {
                    for (int i = 0; i < this.playerCount; i++) {
                        this.scores[this.order[i] * 18 + this.currentHole - 1] = (byte)this.strokeCounts[this.order[i]];
                    }

                    boolean allDone = true;
                    // Match play may finish the hole for players still out, and the loop below
                    // rereads holedOut afterwards.
                    this.settleMatchHole();

                    for (int i = 0; i < this.playerCount; i++) {
                        if (!this.holedOut[this.order[i]]) {
                            allDone = false;
                            break;
                        }
                    }

                    if (allDone) {
                        // Once everyone has finished, the order is sorted by this hole's score, so
                        // the best score leads off the next hole.
                        this.sortOrder();
                        this.applyCurrentPlayer();
                        this.course.resetForTurn();
                        if (this.playMode == 6) {
                            this.recordMatchHole();
                        }

                        this.golferMenuRow = 0;
                        this.computeTotals(this.currentHole);
                        this.nextScreen = 210;
                        this.holeRenderer.resultPage = 1;
                        this.menu.scrollOffset = 240;
                    }
                    else {
                        // Otherwise the current player is reinserted into the order and the next
                        // turn is prepared.
                        this.insertIntoOrder();
                        this.applyCurrentPlayer();
                        // The next screen depends on whether the player now first in order is
                        // on the green (onGreen).
                        this.nextScreen = this.onGreen[this.order[0]] ? 208 : 201;
                        this.keyHeld = false;
                        this.course.resetForTurn();
                        this.scenery.rebuild(false);
                        this.ball.resetState();
                        this.holeRenderer.open(false);
                        this.shotMeter.reset();
                        this.shotController.reset();
                        this.course.resetShot();
                    }

                    this.wipeTarget = 103;
                    this.frameCounter = 0;
                    this.wipeOpening = false;
                    this.nextState = 112;
                }
                else {
                    this.golferMenuRow = 0;
                    this.computeTotals(this.currentHole);
                    this.nextScreen = 210;
                    this.holeRenderer.resultPage = 1;
                    this.wipeTarget = 103;
                    this.frameCounter = 0;
                    this.wipeOpening = false;
                    this.nextState = 112;
                }
            }
        }

        // The countdown runs only while no state change is pending. pressedAction 5 ends it early.
        if (this.nextState != 112 && !this.wipeOpening) {
            if (this.pressedAction == 5) {
                this.waitTimer = 0;
            }

            if (this.waitTimer > 0) {
                --this.waitTimer;
            }
        }
    }

    /**
     * Screen 210: draws the standings, scorecard or result (holeRenderer.resultPage 0/1/3) when
     * scorecardDirty is set, then applies the key action in pressedAction, which moves between
     * holes, rounds, the ranking list and the menu.
     */
    private void paintScorecard(Graphics g)
    {
        try
        {
            // Set by any branch that ends the game. The reset to the menu happens at the end of
            // the method.
            boolean toMenu = false;
            int lastHole;
            // lastHole is the last hole number the current run may reach. In holeSet 3 it is the
            // last entry of the shuffled playoffHoles, so it depends on playoffHoleCount being at
            // least 1.
            if(holeSet == 3)
                lastHole = playoffHoles[playoffHoleCount - 1];
            else
            if(holeSet == 0)
                lastHole = 9;
            else
                lastHole = 18;
            if(scorecardDirty)
            {
                scorecardDirty = false;
                switch(holeRenderer.resultPage)
                {
                case 0:
                    drawTitlePanel(labels[69], g);
                    // The highlighted row is the player's rank row minus the window's top row.
                    drawTableRows(g, (playerEntry + 1) - holeRenderer.leaderboardTop, -8);
                    // Column heads for position, name, score and holes played.
                    menu.drawTextAt("PO", 27, 53, 3, g, 2);
                    menu.drawTextAt(labels[68], 75, 53, 3, g, 2);
                    menu.drawTextAt("PAR", 135, 53, 3, g, 2);
                    menu.drawTextAt("TH", 192, 53, 3, g, 2);
                    // -99 means the list has not been scrolled yet: start near the player's own row
                    if(holeRenderer.leaderboardTop == -99)
                    {
                        // Ranks above 20 open the window at 21, showing rows 21 to 30, the last 10
                        // of the 30-entry arrays. Otherwise the window opens three rows above the
                        // player's own rank, but never above row 1. Example: playerEntry 6 is
                        // rank 7, so the window starts at 4 and shows rows 4 to 13.
                        if(playerEntry + 1 > 20)
                            holeRenderer.leaderboardTop = 21;
                        else
                        {
                            holeRenderer.leaderboardTop = (playerEntry + 1) - 3;
                            if(holeRenderer.leaderboardTop < 1)
                                holeRenderer.leaderboardTop = 1;
                        }
                    }
                    for(int row = 0; row < 10; row++)
                    {
                        // Each window row reads array index leaderboardTop - 1 + row.
                        // leaderboardTop must therefore stay in 1..21 to keep the index within
                        // 0..29.
                        menu.drawTextAt((new StringBuffer()).append("").append(entryRanks[(holeRenderer.leaderboardTop - 1) + row]).toString(), 27, 74 + row * 20, 2, g, 2);
                        if(holeRenderer.leaderboardTop + row == playerEntry + 1)
                            menu.drawTextAt(nameText.trim(), 75, 74 + row * 20, 2, g, 2);
                        else
                        if(playingVijay && playerNames[entryIds[(holeRenderer.leaderboardTop + row) - 1]] == "VIJAY")
                            menu.drawTextAt("JUAN", 75, 74 + row * 20, 2, g, 2);
                        else
                            menu.drawTextAt(playerNames[entryIds[(holeRenderer.leaderboardTop + row) - 1]], 75, 74 + row * 20, 2, g, 2);
                        menu.drawTextAt((new StringBuffer()).append("").append(entryScores[(holeRenderer.leaderboardTop - 1) + row]).toString(), 135, 74 + row * 20, 2, g, 2);
                        menu.drawTextAt((new StringBuffer()).append(entryHoles[(holeRenderer.leaderboardTop - 1) + row]).append("H").toString(), 192, 74 + row * 20, 2, g, 2);
                    }

                    // The up marker is hidden on the first window and the down marker on the last,
                    // which match the scroll limits applied under pressedAction 1 and 2.
                    if(holeRenderer.leaderboardTop != 1)
                        drawArrow(1, 226, 68, g);
                    if(holeRenderer.leaderboardTop != 21)
                        drawArrow(2, 7, 260, g);
                    menu.drawFooter("", labels[129], g);
                    break;

                // Score page: the title depends on the mode, then the grid and its cells are
                // drawn.
                case 1:
                    if(playMode == 3)
                        drawTitlePanel(labels[63], g);
                    else
                    if(playMode == 6)
                        drawTitlePanel(labels[78], g);
                    else
                    if(playMode == 1)
                        drawTitlePanel(labels[2], g);
                    else
                        drawTitlePanel(labels[76], g);
                    drawGrid(g);
                    drawCells(g);
                    // An interrupted round shows only OK, which returns to the in-game menu.
                    if(menu.roundInterrupted)
                    {
                        menu.drawFooter("", "OK", g);
                        break;
                    }
                    switch(playMode)
                    {
                    case 1:
                        menu.drawFooter("", "OK", g);
                        break;

                    case 5:
                    case 6:
                        // Before the last hole of a normal run, the footer offers to continue.
                        // Otherwise it offers OK.
                        if(!inPlayoff && (menu.roundInterrupted || currentHole < lastHole))
                            menu.drawFooter("", labels[129], g);
                        else
                            menu.drawFooter("", "OK", g);
                        break;

                    case 3:
                        // These pairs end the run: skillLevel 0 after 1 round, skillLevel 1 after
                        // 2, skillLevel 2 after 4. Only the final round gets OK. The same test
                        // decides the switch to the result screen further down.
                        if(skillLevel == 0 && roundCount == 1 || skillLevel == 1 && roundCount == 2 || skillLevel == 2 && roundCount == 4)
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

                // Result page: won or lost, draw or not, decides the text, footer and sound.
                case 3:
                    // evaluateResult runs on every redraw of the result screen. resultPending
                    // makes the text and sound below happen only once per entry to that screen.
                    boolean won = evaluateResult();
                    if(!resultPending)
                        break;
                    resultPending = false;
                    drawTitlePanel(labels[0], g);
                    if(won)
                    {
                        if(!isDraw)
                            playSound(5);
                    } else
                    {
                        playSound(3);
                    }
                    g.setColor(0x5baf3f);
                    if(won)
                    {
                        if(isDraw)
                        {
                            menu.drawTextAt("You have a draw game.", 120, 148, 1, g, 2);
                            menu.drawTextAt("Do you want an extra game?", 120, 168, 1, g, 2);
                        } else
                        if(playMode == 3)
                        {
                            // The text starts lower when the mode is already unlocked, because the
                            // three extra unlock lines are left out.
                            int textY = !tournamentWon ? 108 : 138;
                            menu.drawTextAt(labels[60], 120, textY, 1, g, 2);
                            menu.drawTextAt(labels[70], 120, textY + 20, 1, g, 2);
                            menu.drawTextAt(labels[71], 120, textY + 40, 1, g, 2);
                            if(!tournamentWon)
                            {
                                menu.drawTextAt(labels[72], 120, textY + 60, 1, g, 2);
                                menu.drawTextAt(labels[73], 120, textY + 80, 1, g, 2);
                                menu.drawTextAt(labels[74], 120, textY + 100, 1, g, 2);
                            }
                        } else
                        if(playMode == 6)
                        {
                            int textY = !matchPlayWon ? 118 : 138;
                            menu.drawTextAt(labels[60], 120, textY, 1, g, 2);
                            menu.drawTextAt(labels[70], 120, textY + 20, 1, g, 2);
                            menu.drawTextAt(labels[80], 120, textY + 40, 1, g, 2);
                            if(!matchPlayWon)
                            {
                                menu.drawTextAt(labels[81], 120, textY + 60, 1, g, 2);
                                menu.drawTextAt(labels[82], 120, textY + 80, 1, g, 2);
                            }
                        } else
                        {
                            int textY = !strokePlayWon ? 118 : 138;
                            menu.drawTextAt(labels[60], 120, textY, 1, g, 2);
                            menu.drawTextAt(labels[70], 120, textY + 20, 1, g, 2);
                            menu.drawTextAt(labels[79], 120, textY + 40, 1, g, 2);
                            if(!strokePlayWon)
                            {
                                menu.drawTextAt(labels[81], 120, textY + 60, 1, g, 2);
                                menu.drawTextAt(labels[82], 120, textY + 80, 1, g, 2);
                            }
                        }
                    } else
                    if(playMode == 3)
                    {
                        // The ordinal suffix follows the last digit, except for 11 to 13: 22 gives
                        // "22ND" and 12 gives "12TH".
                        String placeText = Integer.toString(entryRanks[playerEntry]);
                        int lastDigit = entryRanks[playerEntry] % 10;
                        // 11th to 13th take "TH"
                        if(entryRanks[playerEntry] % 100 >= 11 && entryRanks[playerEntry] % 100 <= 13)
                            lastDigit = 0;
                        if(lastDigit == 1)
                            placeText = (new StringBuffer()).append(placeText).append("ST").toString();
                        else
                        if(lastDigit == 2)
                            placeText = (new StringBuffer()).append(placeText).append("ND").toString();
                        else
                        if(lastDigit == 3)
                            placeText = (new StringBuffer()).append(placeText).append("RD").toString();
                        else
                            placeText = (new StringBuffer()).append(placeText).append("TH").toString();
                        menu.drawTextAt(labels[75], 120, 148, 1, g, 2);
                        menu.drawTextAt((new StringBuffer()).append(placeText).append(".").toString(), 120, 168, 1, g, 2);
                    } else
                    if(playMode == 1)
                    {
                        // Hole challenge lost: two lines of text. Its footer below offers two
                        // choices.
                        menu.drawTextAt(labels[58], 120, 148, 1, g, 2);
                        menu.drawTextAt(labels[59], 120, 168, 1, g, 2);
                    } else
                    {
                        menu.drawTextAt(labels[83], 120, 158, 1, g, 2);
                    }
                    // A draw offers two choices on the footer instead of OK.
                    if(isDraw)
                    {
                        menu.drawFooter(labels[122], labels[123], g);
                        break;
                    }
                    if(!won && playMode == 1)
                        menu.drawFooter(labels[123], labels[122], g);
                    else
                        menu.drawFooter("", "OK", g);
                    break;
                }
            }
            if(pressedAction != 0)
                scorecardDirty = true;
            switch(pressedAction)
            {
            // Down and up scroll the tournament standings window one row at a time, within 1 and
            // 21, and only while the standings page is shown.
            case 2:
                switch(playMode)
                {
                case 3:
                    if(holeRenderer.resultPage == 0 && holeRenderer.leaderboardTop < 21)
                        holeRenderer.leaderboardTop++;
                    break;

                default:
                    break;
                }
                break;

            case 1:
                switch(playMode)
                {
                case 3:
                    if(holeRenderer.resultPage == 0 && holeRenderer.leaderboardTop > 1)
                        holeRenderer.leaderboardTop--;
                    break;

                default:
                    break;
                }
                break;

            case 6:
            {
                // Back only matters on the result page. On the other pages it returns at once.
                if(holeRenderer.resultPage != 3)
                    return;
                // In the hole challenge, back leaves to the menu. Other modes only play a sound.
                if(playMode == 1)
                    toMenu = true;
                else
                    playSound(7);
                break;
            }

            case 5:
            case 7:
                // A round interrupted from the in-game menu (roundInterrupted) takes priority
                // over every phase-specific handling.
                if(menu.roundInterrupted && holeRenderer.resultPage == 1)
                {
                    this.playSound(8);
                    nextState = 102;
                    return;
                }
                switch(playMode)
                {
                // Hole challenge: on the score page, a hole over par ends the run, and a hole at
                // or under par moves on or unlocks the next hole.
                case 1:
                    switch(holeRenderer.resultPage)
                    {
                    case 1:
                        // A score above the hole's par (HOLE_PARS) ends the run and goes straight
                        // to the result screen.
                        if(scores[currentHole - 1] > HOLE_PARS[currentHole - 1])
                        {
                            holeRenderer.resultPage = 3;
                            resultPending = true;
                            wipeOpening = false;
                        } else
                        {
                            currentHole++;
                            // The bound of 18 keeps lastUnlockedHole within the number of holes.
                            // This path saves and returns early, so it never reaches the later
                            // check against lastHole.
                            if(currentHole > lastUnlockedHole && currentHole <= 18)
                            {
                                // The newly unlocked hole is saved at once (without a game in
                                // progress), and dialog 3 announces it.
                                lastUnlockedHole = (byte)currentHole;
                                dialogType = 3;
                                nextState = 114;
                                saveProgress(false);
                                this.playSound(8);
                                return;
                            }
                            // Past the last hole of the run the game returns to the menu.
                            // Otherwise state 113 resets for the next hole.
                            if(currentHole > lastHole)
                                toMenu = true;
                            else
                                nextState = 113;
                            this.playSound(8);
                        }
                        break;

                    case 3:
                        // On the result page, OK replays the same hole: its stored score is
                        // cleared and state 113 restarts it.
                        if(currentHole <= lastHole)
                        {
                            nextState = 113;
                            scores[currentHole - 1] = 0;
                        } else
                        {
                            toMenu = true;
                        }
                        this.playSound(8);
                        break;
                    }
                    break;

                case 3:
                    switch(holeRenderer.resultPage)
                    {
                    // Standings first, then the scorecard. -99 makes the standings window start
                    // near the player's own row again next time.
                    case 0:
                        holeRenderer.leaderboardTop = -99;
                        holeRenderer.resultPage = 1;
                        this.playSound(8);
                        break;

                    case 1:
                        holeRenderer.leaderboardTop = -99;
                        currentHole++;
                        if(currentHole > lastHole)
                        {
                            if(skillLevel == 0 && roundCount == 1 || skillLevel == 1 && roundCount == 2 || skillLevel == 2 && roundCount == 4)
                            {
                                holeRenderer.resultPage = 3;
                                resultPending = true;
                                return;
                            }
                            // A finished round that is not the last starts the next round at hole
                            // 1, with every entry's holes played cleared.
                            roundCount++;
                            currentHole = 1;
                            for(int i1 = 0; i1 < 30; i1++)
                                entryHoles[i1] = 0;
                        }
                        if(currentHole <= lastHole)
                        {
                            scoresByPlayer = true;
                            menu.roundInterrupted = false;
                            if(playerCount > 1)
                            {
                                // Only the first playerCount players are reset for the next hole.
                                for(int j1 = 0; j1 < playerCount; j1++)
                                {
                                    onGreen[order[j1]] = false;
                                    holedOut[order[j1]] = false;
                                    strokeCounts[order[j1]] = 0;
                                }

                            }
                            startNextHole();
                        }
                        this.playSound(8);
                        break;

                    case 3:
                        // The finished tournament clears the saved game flag before the save
                        // below.
                        hasSave = false;
                        boolean won = evaluateResult();
                        // allModesWon is set only when all three of tournamentWon, strokePlayWon
                        // and matchPlayWon are set. Once allModesWon is true, none of the three
                        // flags changes here any more.
                        if(won && !allModesWon && !tournamentWon)
                        {
                            tournamentWon = true;
                            if(matchPlayWon && strokePlayWon)
                                allModesWon = true;
                        }
                        // Only skillLevel 2 with a score of 0 or less can enter the 10-entry table.
                        int playerTotal = entryScores[playerEntry];
                        // Only the hardest level with a total of 0 or less reaches the score
                        // table.
                        if(skillLevel == 2 && playerTotal <= 0)
                        {
                            insertAt = -1;
                            // The table is kept in ascending order, lower values ranking higher.
                            // The new score goes before the first entry greater than or equal to
                            // it, so on a tie it ranks above the older entry. Example: values -5,
                            // -2, 0 with playerTotal = -3 give insertAt = 1. If every entry is lower,
                            // insertAt stays -1 and nothing is stored.
                            for(int i2 = 0; i2 < 10; i2++)
                            {
                                if(scoreValues[i2] < playerTotal)
                                    continue;
                                insertAt = i2;
                                break;
                            }

                            if(insertAt >= 0)
                            {
                                // Entries from insertAt to 8 shift down one place. The old entry 9
                                // is dropped.
                                for(int j2 = 8; j2 >= insertAt; j2--)
                                {
                                    scoreValues[j2 + 1] = scoreValues[j2];
                                    names[j2 + 1] = names[j2];
                                    scoreGolfers[j2 + 1] = scoreGolfers[j2];
                                }

                                scoreValues[insertAt] = playerTotal;
                                // The name shown during play and the golfer row go into the table,
                                // and the high-score screen (116) opens.
                                names[insertAt] = nameText;
                                scoreGolfers[insertAt] = chosenRow;
                                nextState = 116;
                            } else
                            {
                                toMenu = true;
                            }
                        } else
                        {
                            toMenu = true;
                        }
                        // Saved after the table is updated, so a new entry is kept.
                        saveProgress(hasSave);
                        this.playSound(8);
                        break;
                    }
                    break;

                case 5:
                    switch(holeRenderer.resultPage)
                    {
                    case 1:
                        // During a playoff each hole decides on its own: a clear result ends the
                        // game, a tie moves to the next playoff hole.
                        if(inPlayoff)
                        {
                            evaluateResult();
                            if(!isDraw)
                            {
                                holeRenderer.resultPage = 3;
                                resultPending = true;
                            } else
                            {
                                isDraw = false;
                                // When the shuffled run is used up, a fresh run of all 18 holes
                                // starts with cleared scores.
                                if(playoffIndex + 1 >= 18)
                                {
                                    // start a new run of all 18 holes in shuffled order
                                    inPlayoff = true;
                                    holeSet = 3;
                                    playoffHoleCount = 18;
                                    for(int k2 = 0; k2 < 18; k2++)
                                    {
                                        playoffHoles[k2] = k2 + 1;
                                        for(int j3 = 0; j3 < 4; j3++)
                                            scores[j3 * 18 + k2] = 0;

                                    }

                                    for(int l2 = 0; l2 < 30; l2++)
                                    {
                                        // The index lies in 0..16, so swapAt + 1 never goes past the
                                        // 18th entry. Only neighbouring entries swap, so
                                        // playoffHoles always stays a permutation of 1..18.
                                        int swapAt = Math.abs(random.nextInt()) % 17;
                                        int held = playoffHoles[swapAt];
                                        playoffHoles[swapAt] = playoffHoles[swapAt + 1];
                                        playoffHoles[swapAt + 1] = held;
                                    }

                                    playoffIndex = 0;
                                } else
                                {
                                    playoffIndex++;
                                }
                                // A run plays holes in the order held in playoffHoles, and
                                // playoffIndex is the position within it.
                                currentHole = playoffHoles[playoffIndex];
                                scoresByPlayer = true;
                                menu.roundInterrupted = false;
                                if(playerCount > 1)
                                {
                                    for(int l2 = 0; l2 < playerCount; l2++)
                                    {
                                        onGreen[order[l2]] = false;
                                        holedOut[order[l2]] = false;
                                        strokeCounts[order[l2]] = 0;
                                    }

                                }
                                this.playSound(8);
                                startNextHole();
                            }
                        } else
                        {
                            // Outside a playoff, the next hole follows. Past the last hole
                            // evaluateResult decides between the result page and a playoff.
                            currentHole++;
                            if(currentHole > lastHole)
                            {
                                boolean won = evaluateResult();
                                // A draw with isDraw set starts another shuffled 18-hole run
                                // instead of going to the result screen.
                                if(won && isDraw)
                                {
                                    isDraw = false;
                                    if(inPlayoff && playoffIndex + 1 < 18)
                                    {
                                        playoffIndex++;
                                    } else
                                    {
                                        inPlayoff = true;
                                        // Starting a playoff also drops the saved-game flag, and
                                        // startNextHole skips saving while inPlayoff is set.
                                        hasSave = false;
                                        holeSet = 3;
                                        playoffHoleCount = 18;
                                        for(int i3 = 0; i3 < 18; i3++)
                                        {
                                            playoffHoles[i3] = i3 + 1;
                                            for(int l3 = 0; l3 < 4; l3++)
                                                scores[l3 * 18 + i3] = 0;

                                        }

                                        for(int j3 = 0; j3 < 30; j3++)
                                        {
                                            int swapAt = Math.abs(random.nextInt()) % 17;
                                            int held = playoffHoles[swapAt];
                                            playoffHoles[swapAt] = playoffHoles[swapAt + 1];
                                            playoffHoles[swapAt + 1] = held;
                                        }

                                        playoffIndex = 0;
                                    }
                                    currentHole = playoffHoles[playoffIndex];
                                    scoresByPlayer = true;
                                    menu.roundInterrupted = false;
                                    if(playerCount > 1)
                                    {
                                        for(int j3 = 0; j3 < playerCount; j3++)
                                        {
                                            onGreen[order[j3]] = false;
                                            holedOut[order[j3]] = false;
                                            strokeCounts[order[j3]] = 0;
                                        }

                                    }
                                    this.playSound(8);
                                    startNextHole();
                                    break;
                                }
                                holeRenderer.resultPage = 3;
                                resultPending = true;
                            } else
                            {
                                scoresByPlayer = true;
                                inPlayoff = false;
                                menu.roundInterrupted = false;
                                // currentHole has already been advanced, so currentHole - 2 is the
                                // index of the hole just played. On a tie there, the player who
                                // led on that hole (leadPlayer) leads again. order holds player
                                // indices 0 and 1, so 1 - order[0] is always the other player.
                                if(scores[order[0] * 18 + currentHole - 2] == scores[order[1] * 18 + currentHole - 2] && order[0] != leadPlayer)
                                {
                                    order[0] = order[1];
                                    order[1] = (byte)(1 - order[0]);
                                }
                                // leadPlayer records who leads off this hole.
                                leadPlayer = order[0];
                                if(playerCount > 1)
                                {
                                    for(int j3 = 0; j3 < playerCount; j3++)
                                    {
                                        onGreen[order[j3]] = false;
                                        holedOut[order[j3]] = false;
                                        strokeCounts[order[j3]] = 0;
                                    }

                                }
                                this.playSound(8);
                                startNextHole();
                            }
                        }
                        break;

                    case 3:
                        // The finished stroke-play game clears the save flag, may unlock its mode,
                        // saves, and returns to the menu.
                        hasSave = false;
                        boolean won = evaluateResult();
                        if(won && !allModesWon && !strokePlayWon)
                        {
                            strokePlayWon = true;
                            if(tournamentWon && matchPlayWon)
                                allModesWon = true;
                        }
                        saveProgress(hasSave);
                        this.playSound(8);
                        toMenu = true;
                        break;
                    }
                    break;

                // Match play follows the same flow as stroke play, except that a decided match
                // ends before the last hole.
                case 6:
                    switch(holeRenderer.resultPage)
                    {
                    case 1:
                        if(inPlayoff)
                        {
                            evaluateResult();
                            if(!isDraw)
                            {
                                holeRenderer.resultPage = 3;
                                resultPending = true;
                            } else
                            {
                                isDraw = false;
                                if(playoffIndex + 1 >= 18)
                                {
                                    inPlayoff = true;
                                    holeSet = 3;
                                    playoffHoleCount = 18;
                                    for(int i4 = 0; i4 < 18; i4++)
                                    {
                                        playoffHoles[i4] = i4 + 1;
                                        for(int k4 = 0; k4 < 4; k4++)
                                            scores[k4 * 18 + i4] = 0;

                                    }

                                    for(int j3 = 0; j3 < 30; j3++)
                                    {
                                        int swapAt = Math.abs(random.nextInt()) % 17;
                                        int held = playoffHoles[swapAt];
                                        playoffHoles[swapAt] = playoffHoles[swapAt + 1];
                                        playoffHoles[swapAt + 1] = held;
                                    }

                                    playoffIndex = 0;
                                } else
                                {
                                    playoffIndex++;
                                }
                                currentHole = playoffHoles[playoffIndex];
                                scoresByPlayer = true;
                                menu.roundInterrupted = false;
                                if(playerCount > 1)
                                {
                                    for(int j3 = 0; j3 < playerCount; j3++)
                                    {
                                        onGreen[order[j3]] = false;
                                        holedOut[order[j3]] = false;
                                        strokeCounts[order[j3]] = 0;
                                    }

                                }
                                this.playSound(8);
                                startNextHole();
                            }
                        } else
                        {
                            // Once isRoundDecided holds, currentHole jumps straight past the last
                            // hole and the round ends.
                            currentHole = !isRoundDecided() ? currentHole + 1 : lastHole + 1;
                            if(currentHole > lastHole)
                            {
                                boolean won = evaluateResult();
                                if(won && isDraw)
                                {
                                    isDraw = false;
                                    if(inPlayoff && playoffIndex + 1 < 18)
                                    {
                                        playoffIndex++;
                                    } else
                                    {
                                        inPlayoff = true;
                                        hasSave = false;
                                        holeSet = 3;
                                        playoffHoleCount = 18;
                                        for(int i5 = 0; i5 < 18; i5++)
                                        {
                                            playoffHoles[i5] = i5 + 1;
                                            for(int l5 = 0; l5 < 4; l5++)
                                                scores[l5 * 18 + i5] = 0;

                                        }

                                        for(int j3 = 0; j3 < 30; j3++)
                                        {
                                            int swapAt = Math.abs(random.nextInt()) % 17;
                                            int held = playoffHoles[swapAt];
                                            playoffHoles[swapAt] = playoffHoles[swapAt + 1];
                                            playoffHoles[swapAt + 1] = held;
                                        }

                                        playoffIndex = 0;
                                    }
                                    currentHole = playoffHoles[playoffIndex];
                                    scoresByPlayer = true;
                                    menu.roundInterrupted = false;
                                    if(playerCount > 1)
                                    {
                                        for(int j3 = 0; j3 < playerCount; j3++)
                                        {
                                            onGreen[order[j3]] = false;
                                            holedOut[order[j3]] = false;
                                            strokeCounts[order[j3]] = 0;
                                        }

                                    }
                                    this.playSound(8);
                                    startNextHole();
                                    break;
                                }
                                holeRenderer.resultPage = 3;
                                resultPending = true;
                            } else
                            {
                                scoresByPlayer = true;
                                menu.roundInterrupted = false;
                                if(scores[order[0] * 18 + currentHole - 2] == scores[order[1] * 18 + currentHole - 2] && order[0] != leadPlayer)
                                {
                                    order[0] = order[1];
                                    order[1] = (byte)(1 - order[0]);
                                }
                                leadPlayer = order[0];
                                if(playerCount > 1)
                                {
                                    for(int j3 = 0; j3 < playerCount; j3++)
                                    {
                                        onGreen[order[j3]] = false;
                                        holedOut[order[j3]] = false;
                                        strokeCounts[order[j3]] = 0;
                                    }

                                }
                                this.playSound(8);
                                startNextHole();
                            }
                        }
                        break;

                    case 3:
                        // The finished match clears the save flag, may unlock its mode, saves, and
                        // returns to the menu.
                        hasSave = false;
                        boolean won = evaluateResult();
                        if(won && !allModesWon && !matchPlayWon)
                        {
                            matchPlayWon = true;
                            if(tournamentWon && strokePlayWon)
                                allModesWon = true;
                        }
                        saveProgress(hasSave);
                        this.playSound(8);
                        toMenu = true;
                        break;
                    }
                    break;
                }
                break;
            }
            // Every path that sets toMenu returns here to the menu, with the hole reset to 1 and
            // spriteVersion taken from baseSpriteVersion.
            if(!toMenu)
                return;
            // The menu is reset and the closing wipe goes to state 102 instead of 103.
            currentHole = 1;
            spriteVersion = baseSpriteVersion;
            SpriteSet.setVersion(spriteVersion);
            menu.reset();
            holeRenderer.resultPage = 1;
            wipeTarget = 102;
            frameCounter = 0;
            wipeOpening = false;
            nextState = 112;
            playingVijay = false;
        }
        catch(Exception exception)
        {
            return;
        }
    }

  /**
   * Clear the view and state to do a restart.
   */
  private void resetGameState() {
    keyHeld = false;
    nextScreen = 201;
    // Course, ball and scenery are reset first, so the ball's position below is already the tee of
    // the hole.
    course.reset();
    ball.reset();
    ball.resetState();
    // rebuild(true) also draws a new wind for the hole.
    scenery.rebuild(true);
    shotMeter.reset();
    // The stroke count is cleared after shotMeter.reset, so it is zero whatever reset leaves.
    shotMeter.strokes = 0;
    shotController.reset();
    holeRenderer.open(true);
    course.resetShot();
    golferMenuRow = 0;
    if (playerCount > 1) {
      int i = 0;
      while (i < playerCount) {
        onGreen[i] = false;
        holedOut[i] = false;
        // Tee coordinates are read after course.reset() and ball.reset() above, so the per-player
        // starts are the tee of the reset hole.
        positions[i][0] = ball.posX;   // start position
        positions[i][1] = ball.posY;
        strokeCounts[i] = 0;
        i++;
      }
    }
    nextScreen = 201;
    // Any tip on screen is dropped for the new hole.
    tipIndex = -1;
    wipeTarget = 103;
    frameCounter = 0;
    wipeOpening = false;
    nextState = 112;
  }

  private void drawDialog(Graphics g) {
      // Dialog types by their effect on OK: 0 quits the program, 1 returns to the main menu, 2
      // turns sound on, 3 continues to the unlocked hole, 4 starts the chosen game.
      drawTitlePanel(labels[0], g);
      g.setColor(0xFFFFFF);
      // Every type except 3 offers two soft keys. Type 3 shows only OK.
      if (dialogType != 3) menu.drawFooter(labels[123], labels[122], g);
      if (dialogType == 0) {
          menu.drawTextAt(labels[153], 120, 148, 0, g, 2);
          menu.drawTextAt(labels[154], 120, 168, 0, g, 2);
      } else if (dialogType == 1)
      {
          menu.drawTextAt(labels[51], 120, 148, 0, g, 2);
          menu.drawTextAt(labels[152], 120, 168, 0, g, 2);
      }
      else if (dialogType == 2) {
          menu.drawTextAt(labels[149], 120, 160, 0, g, 2);
      }
      else if (dialogType == 3) {
          menu.drawTextAt(labels[60], 120, 150, 0, g, 2);
          menu.drawTextAt(labels[61]+currentHole+".", 120, 170, 0, g, 2);
          menu.drawFooter("", "OK", g);
      }
       else if (dialogType == 4) {
          menu.drawTextAt(labels[150], 120, 138, 0, g, 2);
          menu.drawTextAt(labels[151], 120, 158, 0, g, 2);
          menu.drawTextAt(labels[152], 120, 178, 0, g, 2);
      }

         switch (pressedAction) {
                case 5:
                case 7:
                    if (dialogType == 0)
                    {
                        // Progress is saved before quitting only mid-round (playMode 3, 5 or 6) and
                        // only outside a playoff (inPlayoff).
                        if (this.playMode != 1 && !inPlayoff && menu.roundInterrupted && (this.playMode == 3 || this.playMode == 6 || this.playMode == 5)) {
                            hasSave = true;
                            saveProgress(hasSave);
                        }
                       // GloftVSPG.quit runs after any save above.
                       GloftVSPG.quit();
                    }
                    if (dialogType == 1)
                    {
                        // Unlike type 0, this saves without checking menu.roundInterrupted.
                        if (this.playMode != 1 && !inPlayoff && (this.playMode == 3 || this.playMode == 6 || this.playMode == 5)) {
                            hasSave = true;
                            saveProgress(hasSave);
                        }
                        menu.select(0, menu.indexMain);
                        menu.roundInterrupted = false;
                        nextState = 102;
                        playingVijay = false;
                        skillLevel = 0;
                        nameText = "A     ";
                        // Returning to the menu restores the player's own attributes and sprite
                        // version 0 and clears the skill level.
                        activeAttributes = playerAttributes;
                        spriteVersion = 0;
                        SpriteSet.setVersion(spriteVersion);
                        playSound(8);
                    }
                    if (dialogType == 2)
                    {
                        nextState = 115;
                        // Sound is switched on and saved, then the title music is started, or
                        // queued when it cannot start yet.
                        soundEnabled = true;
                        saveSettings();
                        // If sound 4 does not start, it is kept in currentSound and
                        // soundRetryPending is set, so run() retries it every frame.
                        if (!playSound(4)) {
                            currentSound = 4;
                            soundRetryPending = true;
                        }
                    }
                    if (dialogType == 3)
                    {
                        playSound(8);
                        nextState = 113;
                    }
                    if (dialogType == 4)
                    {
                        playSound(8);
                        if (menu.selectedAction == 3)
                          {
                              nextState = 118;
                              return;
                          }
                        nextState = 113;
                        return;
                    }
                  break;
                case 6:
                    if (dialogType == 0)
                    {
                        nextState = 102;
                    }
                    if (dialogType == 1)
                    {
                        // Back on dialog 1 saves the settings before returning to the menu.
                        saveSettings();
                        nextState = 102;
                    }
                    if (dialogType == 2)
                    {
                        // Back on the sound question goes to the title with sound off. The setting
                        // is not saved in this branch.
                        nextState = 115;
                        soundEnabled = false;
                    }
                    if (dialogType == 4)
                    {
                        // Back on dialog 4 returns to the level menu with the chosen level
                        // highlighted.
                        menuRow = skillLevel + 1;
                        nextState = 110;
                    }
                    // Every dialogType plays sound 7 when going back.
                    playSound(7);
                    break;
                default:
                    break;
            }
        }

  private void applyCurrentPlayer() {
          // Applies only to stroke and match play. Other modes keep the sprite and attributes set
          // by their own screens.
          if (playMode == 6 || playMode == 5) {
              // The player at order[0] plays next. The VIJAY side (player 1, or player 0 when
              // playingVijay) gets attributeTable[4] and spriteVersion 14; the other side gets
              // playerAttributes and spriteVersion = baseSpriteVersion.
              currentPlayer = order[0];

              // Player 0 is always played by the user and player 1 by the computer. playingVijay
              // only decides which name, attributes and sprite each side gets.
              if (currentPlayer == 0) {
                ShotController.computerTurn = false;
                cpuTurn = false;
                cpuTurnPending = false;
                if (!playingVijay) {
                    nameText = userName;
                    activeAttributes = playerAttributes;
                    spriteVersion = baseSpriteVersion;
                } else {
                    nameText = "VIJAY";
                    activeAttributes = attributeTable[4];
                    spriteVersion = 14;
                }
              } else {
                ShotController.computerTurn = true;
                cpuTurnPending = true;
                if (playingVijay) {
                    nameText = opponentName;
                    activeAttributes = playerAttributes;
                    spriteVersion = baseSpriteVersion;
                } else {
                    nameText = "VIJAY";
                    activeAttributes = attributeTable[4];
                    spriteVersion = 14;
                }
              }

              // The meter takes the stroke count of whoever plays next.
              shotMeter.strokes = strokeCounts[currentPlayer];
            // spriteVersion must be final before this call, since the golfer's look is taken
            // from it.
            SpriteSet.setVersion(spriteVersion);
          }
  }

  private void insertIntoOrder() {
        // A current player still off the green keeps playing while the next player is already on
        // it, so the order is left alone.
        if (!onGreen[currentPlayer] && onGreen[order[1]]) return;
        int distToCup = Geometry.distance(positions[currentPlayer][0],
        positions[currentPlayer][1], course.goalX, course.goalY);
        // A ball on the green within 3 of the cup, not yet holed, also leaves the order unchanged,
        // so the same player putts again.
        if (!holedOut[currentPlayer] && onGreen[currentPlayer] && distToCup <= 3) return;

          int insertPos;
          // A holed player moves back behind the others, but ahead of any holed player with more
          // strokes.
          if (holedOut[currentPlayer]) {
            insertPos = playerCount-1;
            for (int i = 1; i < playerCount; i++) {
              if (holedOut[order[i]] && strokeCounts[order[i]] > strokeCounts[currentPlayer]) { insertPos = i-1; break; }
            }
          } else if (onGreen[currentPlayer]) {
            insertPos = playerCount-1;
            // Players farther from the cup go first, so the current player is placed just ahead of
            // the first onGreen player who is closer.
            for (int i = 1; i < playerCount; i++) {
              int other = order[i];
              if (onGreen[other] && distToCup>Geometry.distance(positions[other][0], positions[other][1], course.goalX, course.goalY)) {
                insertPos = i-1;
                break;
              }
            }
          } else {
            insertPos = playerCount-1;
            // A player who is not onGreen goes ahead of any onGreen player, or ahead of a closer
            // one.
            for (int i = 1; i < playerCount; i++) {
              int other = order[i];
              if (onGreen[other]) { insertPos = i-1; break; }
              if (distToCup>Geometry.distance(positions[other][0], positions[other][1], course.goalX, course.goalY)) {
                insertPos = i-1;
                break;
              }
            }
          }
          // Assumes the current player is at order[0]: entries 1..insertPos move up one and the
          // current player takes insertPos. With order {0, 1} and insertPos 1, the order becomes
          // {1, 0}.
          for (int i = 1; i <= insertPos; i++) order[i-1] = order[i];
          order[insertPos] = (byte)currentPlayer;
  }

  private void sortOrder() {
        // Orders the players by their score on the current hole
        int idx;
        // Exchange sort of order by this hole's score, ascending, so the lowest score ends first.
        // Equal scores keep their order.
        for (int i = 0; i < playerCount; i++) {
          for (int j = i+1; j < playerCount; j++) {
            // Player p's entry for this hole is p*18 + currentHole - 1.
            idx=order[i]*18 + currentHole - 1;
            int scoreI = scores[idx];
            idx=order[j]*18 + currentHole - 1;
            int scoreJ = scores[idx];
            if (scoreI > scoreJ) {
              int tmp = order[i];
              order[i] = order[j];
              order[j] = (byte)tmp;
            }
          }
        }
  }

  /**
   * For example, 5 against 4 gives secondResult 1, so the first slot becomes -1 and the second +1.
   * A tie gives secondResult 0, a halved hole. Match play later reads these slots as hole results.
   */
  private void recordMatchHole() {
        // Replaces both scores on the current hole by -1/+1, the lower score getting +1, or 0/0.
        int idx1=0 + currentHole - 1;
        // Row 18 onward holds player 1's scores.
        int idx2=18 + currentHole - 1;
        int firstScore = scores[idx1];
        int secondScore = scores[idx2];
        int scoreDiff = firstScore - secondScore;
        int secondResult = scoreDiff > 0 ? 1 : scoreDiff < 0 ? -1 : 0;
        idx1=0 + currentHole - 1;
        scores[idx1] = (byte)(-secondResult);
        idx1=18 + currentHole - 1;
        scores[idx1] = (byte)(secondResult);
  }

  private boolean evaluateResult() {
        // Returns whether player 0 won. isDraw is cleared here and set again only for a level
        // result.
        boolean result = true;
        int[] pairScores = {0, 0};
        isDraw = false;
        int holeStart = 0;
        int holeEnd = 18;
        // holeSet 0 covers holes 0..8, holeSet 1 covers holes 9..17, and any other holeSet covers
        // all 18.
        if (holeSet == 1) holeStart = 9;
        if (holeSet == 0) holeEnd = 9;

          switch (playMode) {
            case 1:
              // The last counted hole must be reached, and its score must be at or under that
              // hole's par (HOLE_PARS).
              result = currentHole > holeEnd && scores[holeEnd - 1] <= HOLE_PARS[holeEnd - 1];
              isDraw = false;
              return result;

            // The tournament is won only when the player's entry sorted to the top of the
            // standings.
            case 3:
              isDraw = false;
              return playerEntry == 0;

            case 5:   // stroke play
              if (!inPlayoff) {
                for (int hole = holeStart; hole < holeEnd; hole++) {
                  for (int player = 0; player < playerCount; player++) {
                    pairScores[player] += scores[player * 18 + hole];
                  }
                }
                // 1000 starts above any summed score, so the first player always sets bestScore.
                int bestScore = 1000;
                int winCount = 0;
                int[] winners = {0, 0};
                result = false;
                for (int player = 0; player < playerCount; player++) {
                  if (pairScores[player] < bestScore) { bestScore = pairScores[player]; }
                }
                for (int player = 0; player < playerCount; player++) {
                  if (pairScores[player] == bestScore) { winners[winCount] = player; winCount++; if (player == 0) result = true; }
                }

                // a tie involving the first player leads to a play-off between the tied players
                if (result && winCount > 1) {
                  isDraw = true;
                  // playerCount shrinks to the tied players, and order lists them for the playoff.
                  playerCount = winCount;
                  for (int player = 0; player < winCount; player++) { order[player] = (byte) winners[player]; }
                  return result;
                }
                isDraw = false;
                return result;
              }
              // During play, only this hole counts. Equal scores set isDraw.
              result = scores[0 + currentHole - 1] <= scores[18 + currentHole - 1];
              if (scores[0 + currentHole - 1] == scores[18 + currentHole - 1]) {
                isDraw = true;
              }
              return result;

            case 6:   // match play
              if (!inPlayoff) {
                for (int hole = holeStart; hole < holeEnd; hole++) {
                  // After recordMatchHole a won hole holds 1 for the winner and -1 for the loser,
                  // so this counts the holes each side won. Halved holes count for neither.
                  if (scores[0 + hole] > scores[18 + hole]) { pairScores[0]++; } else if (scores[0 + hole] < scores[18 + hole]) { pairScores[1]++; }
                }

                if (pairScores[0] > pairScores[1]) { return true; }
                if (pairScores[0] < pairScores[1]) { return false; }
                // A level match also sets isDraw and restores two players.
                result = true;
                isDraw = true;
                playerCount = 2;
                return result;
              }
              // Zero, the untouched value, sets isDraw.
              result = scores[0 + currentHole - 1] >= 0;
              if (scores[0 + currentHole - 1] == 0) {
                isDraw = true;
              }
              return result;

            default:
              return result;
          }
  }

   private boolean isRoundDecided() {
        boolean decided = false;
        int startHole;
        int lastHole;
        int minPlayed;
        // Full 18-hole matches need 10 holes played before an early finish. Nine-hole matches need
        // 5.
        if (holeSet == 0)
         {
           startHole = 1;
           lastHole = 9;
           minPlayed = 5;
         } else if (holeSet == 1)
           {
             startHole = 10;
             lastHole = 18;
             minPlayed = 5;
           }
          else {
             startHole = 1;
             lastHole = 18;
             minPlayed = 10;
          }

        // Reaching the last hole always decides the round.
        if (currentHole == lastHole) { decided = true; }
        else if (currentHole - startHole + 1 < minPlayed) { decided = false; }
        else {
          int firstWins = 0;
          int secondWins = 0;
          // Holes still to play after the current one. After hole 12 of a full round, that is 6.
          int holesLeft = lastHole - startHole + 1 - (currentHole - startHole + 1);
          for (int hole = startHole; hole <= currentHole; hole++) {
            if (scores[0 + hole - 1] > scores[18 + hole - 1]) {
              firstWins++;
            }
            else if (scores[0 + hole - 1] < scores[18 + hole - 1]) {
              secondWins++;
            }
          }
          // still open while the remaining holes can make up either lead
          if (firstWins <= secondWins + holesLeft && secondWins <= holesLeft + firstWins) {
            return decided;
          }
          decided = true;
        }
        return decided;
  }

  private boolean settleMatchHole() {
        boolean allSettled;
        // 874 starts above any stroke count, so the first player sets winnerScore.
        int winnerScore = 874;
        int winnerIdx = -1;
        if(playMode==6)
        {
          // Picks the lowest stroke count. Among equal counts a player who has holed out replaces
          // one who has not.
          for (int pi = 0; pi < playerCount; pi++) {
            if (strokeCounts[pi] < winnerScore) {
              winnerScore = strokeCounts[pi];
            } else if (strokeCounts[pi] != winnerScore || holedOut[winnerIdx] || !holedOut[pi]) {
              continue;
            }
            winnerIdx = pi;
          }
          // Nothing is settled until the best score belongs to a player who has holed out.
          if (winnerIdx == -1) { return false; }
          if (!holedOut[winnerIdx]) { return false; }
          allSettled = true;
          for (int pi = 0; pi < playerCount; pi++) {
              if (!holedOut[pi] && strokeCounts[pi] < winnerScore) {
                allSettled = false;
                break;
              }
            }
          if (allSettled) {
            for (int pi = 0; pi < playerCount; pi++) {
                if (!holedOut[pi]) {
                  holedOut[pi] = true;
                  onGreen[pi] = true;
                  // Players not yet holed out are finished at once with two extra strokes (except
                  // the winner), and their count is written to this hole's score. A player on 5
                  // gets 7.
                  if (pi != winnerIdx) { strokeCounts[pi] = strokeCounts[pi] + 2; }
                  scores[pi*18+currentHole-1] = (byte)strokeCounts[pi];
                }
            }
          }
          return allSettled;
        }
        return false;
  }

  public final void drawSoftKeyPanel(Graphics gfx, int startX, int topY, int width) {
        // The left end cap is the 5x17 area of barImage at (97, 3). It is drawn at startX with
        // anchor 20 (top and left).
        gfx.setClip(startX, topY, BAR_CAP_WIDTH, 17);
        gfx.drawRegion(shotMeter.barImage, 97, 3, BAR_CAP_WIDTH, 17, 0, startX, topY, 20);
        gfx.setClip(0, 0, 240, 320);

        // Rows 0 to 11 use BAR_COLORS 0 to 11. Rows 12 to 16 use entries 17 to 21, so row 12 uses
        // 17.
        for (int y = 0; y < 12; y++) {
          gfx.setColor(BAR_COLORS[y]);
          gfx.drawLine(startX + BAR_CAP_WIDTH, topY + y, startX + (width - BAR_CAP_WIDTH), topY + y);
        }
        for (int y = 12; y < 17; y++) {
          gfx.setColor(BAR_COLORS[y + 5]);
          gfx.drawLine(startX + BAR_CAP_WIDTH, topY + y, startX + (width - BAR_CAP_WIDTH), topY + y);
        }

        gfx.setClip(startX + width - BAR_CAP_WIDTH, topY, BAR_CAP_WIDTH, 17);
        // Transform 2 is the plain mirror, so the right cap is the left cap flipped, drawn at the
        // panel's right end.
        gfx.drawRegion(shotMeter.barImage, 97, 3, BAR_CAP_WIDTH, 17, 2, startX + width - BAR_CAP_WIDTH, topY, 20);
        gfx.setClip(0, 0, 240, 320);
    }

  private static void drawCheckerBackground(Graphics g, int startX, int startY, int width, int height, int cellWidth, int cellHeight, int color) {
        // The bands are fixed 240-pixel-wide fills, whatever the arguments. Only the checker below
        // uses them.
        g.setColor(0x25623D);   // top section
        g.fillRect(0, 0, 240, 21);
        g.setColor(0x235C3A);
        g.fillRect(0, 21, 240, 21);
        g.setColor(0x215736);
        g.fillRect(0, 42, 240, 16);
        g.setColor(0x1F5233);
        g.fillRect(0, 58, 240, 15);
        g.setColor(0x1D4E31);
        g.fillRect(0, 73, 240, 14);
        g.setColor(0x1C4A2E);
        g.fillRect(0, 87, 240, 13);

        g.setColor(0x19432A);   // middle section
        g.fillRect(0, 100, 240, 35);
        g.setColor(0x163A24);
        g.fillRect(0, 135, 240, 20);
        g.setColor(0x143521);
        g.fillRect(0, 155, 240, 27);
        g.setColor(0x112D1C);
        g.fillRect(0, 182, 240, 26);
        g.setColor(0x0F2A19);
        g.fillRect(0, 208, 240, 26);

        g.setColor(0x0D2817);
        g.fillRect(0, 234, 240, 25);
        g.setColor(0x0A2515);
        g.fillRect(0, 259, 240, 27);
        g.setColor(0x092312);
        g.fillRect(0, 286, 240, 26);
        g.setColor(0x07200F);
        g.fillRect(0, 311, 240, 25);

        // checkerboard of cellWidth x cellHeight cells over the gradient
        int cols = (width + cellWidth - 1) / cellWidth;
        int rows = (height + cellHeight - 1) / cellHeight;
        g.setColor(color);
        int x = startX, y = startY;
        for (int row = 0; row < rows; row++) {
          for (int col = 0; col < cols; col++) {
            g.fillRect(x, y, cellWidth, cellHeight);
            x += cellWidth + cellWidth;
          }
          // After an even row, the next row is offset by cellWidth.
          x = startX + ((row & 1) == 0 ? cellWidth : 0);
          y += cellHeight;
        }
    }

    public final void drawTitlePanel(String text, Graphics g) {

    // The background covers the whole screen before the bar is drawn on top.
    drawCheckerBackground(g, 0, 0, 240, 320, 16, 16, 0x000000);
    // Left cap
    g.setClip(3, 7, 6, 20);
    // The left cap is the 6x20 area of barImage at (102, 0), mirrored (transform 2) and drawn at
    // (3, 7).
    g.drawRegion(shotMeter.barImage, 102, 0, 6, 20, 2, 3, 7, 20);
    g.setClip(0, 0, 240, 320);

    // Gradient bar
    for (int y=0; y<BAR_COLORS.length; y++) {
        // One line per BAR_COLORS entry, 22 lines from y 6 to 27, between the caps.
        g.setColor(BAR_COLORS[y]);
        g.drawLine(9, 6 + y, 231, 6 + y);
    }

    // Right cap
    g.setClip(231, 7, 6, 20);
    // With the clip at x 231 and the image placed at x 129, the visible part starts at image x
    // 102: the same 6x20 area as the left cap, unmirrored.
    g.drawImage(shotMeter.barImage,129,7,0);

    g.setColor(0xFFFFFF);
    // The title is centred at x 120 near the top of the bar.
    menu.drawTextAt(text, 120, 12, 0, g, 2);
  }

   /**
    * Draws the empty scorecard: the front nine at y 40-129 above the back nine at y 170-259, each
    * a hole-number row, a par row, then up to four score rows on a 15 px pitch. Cells are 17 px
    * wide on an 18 px pitch, leaving a 1 px gap.
    */
   private void drawGrid(Graphics graphics) {
      graphics.setClip(0,0,240,320);
      graphics.setColor(0x11291B);
      graphics.fillRect(0,40,52,14);
      graphics.fillRect(0,55,52,14);
      graphics.setColor(0x5BAF3F);
      for (int i=0; i<4; i++) {
         graphics.fillRect(0,70 + 15*i,52,14);
      }
      // A 6 px divider at y 147 separates the two halves.
      graphics.fillRect(0,147,240,6);
      for (int i = 0; i < 9; i++) {
         graphics.setColor(0x11291B);
         graphics.fillRect(53+ i *18,40,17,14);
         graphics.fillRect(53+ i *18,55,17,14);
         graphics.setColor(0x51CD6A);
         for (int j = 0; j < 4; j++)
            graphics.fillRect(53+ i *18,70+15* j,17,14);
      }
      graphics.setColor(0x11291B);
      // The front-nine total column sits right of hole 9, at x 215.
      graphics.fillRect(215,40,26,14);
      graphics.fillRect(215,55,26,14);
      graphics.setColor(0x51CD6A);
      for (int i=0; i<4; i++) {
         graphics.fillRect(215,70+ i*15,26,14);
      }
      for (int i=0; i<9; i++) {
         graphics.setColor(0x11291B);
         graphics.fillRect(i *18,170,17,14);
         graphics.fillRect(i *18,185,17,14);
         graphics.setColor(0x51CD6A);
         for (int j=0; j<4; j++) {
            graphics.fillRect(i *18,200+j*15,17,14);
         }
      }
      graphics.setColor(0x11291B);
      // The back nine has two extra columns: x 162 for the total and x 189 for the difference from
      // par.
      graphics.fillRect(162,170,26,14);
      graphics.fillRect(162,185,26,14);
      graphics.setColor(0x51CD6A);
      for (int i=0; i<4; i++) {
         graphics.fillRect(162,200+i*15,26,14);
      }
      graphics.setColor(0x11291B);
      graphics.fillRect(189,170,52,14);
      graphics.fillRect(189,185,52,14);
      graphics.setColor(0x51CD6A);
      for (int i=0; i<4; i++) {
         graphics.fillRect(189,200+i*15,52,14);
      }
      // Row heads, hole numbers, pars and column titles are drawn last, over the cells.
      menu.drawTextAt(labels[141], 26,42,3,graphics,2);
      menu.drawTextAt(labels[142], 26,57,3,graphics,2);
      for (int i=0; i<9; i++) {
         menu.drawTextAt(("" + (i+1)), 53+ i *18+8,42,3,graphics,2);
         menu.drawTextAt(("" + (i+10)), i *18+8,172,3,graphics,2);
         menu.drawTextAt(("" + HOLE_PARS[i]), 53+ i *18+8,57,3,graphics,2);
         menu.drawTextAt(("" + HOLE_PARS[i+9]), i *18+8,187,3,graphics,2);
      }
      menu.drawTextAt(labels[133], 228,42,3,graphics,2);
      menu.drawTextAt(labels[134], 175,172,3,graphics,2);
      menu.drawTextAt(labels[278], 215,172,3,graphics,2);
   }

   // Sums the par and each row's score for the front and back nine, up to the given hole.
   final void computeTotals(int lastHole) {
      // The playMode 1 start overrides the half-course start because it is checked second;
      // drawCells picks its first column the same way, so the drawn cells match the summed ones.
      int start = 0;
      // start is the first 0-based hole index summed: 9 for the back nine, startHole - 1 in the
      // hole challenge.
      if (holeSet == 1) start = 9;
      if (playMode == 1) start = startHole-1;
      frontPar = 0;
      backPar = 0;
      // Here rows are rounds: earlier rounds are summed over the whole card, and only the last
      // round stops at lastHole. Par is taken from the last round only.
      if (playMode == 3) {
         // Only rounds up to roundCount are cleared and summed. Rows for later rounds keep their
         // old totals.
         for (int i=0; i<roundCount; i++) {
            frontTotals[i] = 0;
            backTotals[i] = 0;
         }
         for (int i=0; i<roundCount; i++) {
            int finish = i==roundCount-1 ? lastHole : 18;
            for (int j=start; j < finish; j++) {
               if (j < 9) {
                  if (i==roundCount-1) frontPar += HOLE_PARS[j];
                  frontTotals[i] += scores[i*18+j];
               } else {
                  if (i==roundCount-1) backPar += HOLE_PARS[j];
                  backTotals[i] += scores[i*18+j];
               }
            }
         }
         // While a score is still being entered, the par of that hole (index lastHole-1) is taken
         // back out, so lastHole must be at least 1. For example, lastHole 10 removes the par of
         // hole 10 from backPar.
         if (menu.roundInterrupted) {
            if (lastHole<10) frontPar -= HOLE_PARS[lastHole-1];
            else backPar -= HOLE_PARS[lastHole-1];
         }
      } else {
         for (int i=0; i<playerCount; i++) {
            frontTotals[i] = 0;
            backTotals[i] = 0;
         }
         // Sums holes start to lastHole - 1. For the back nine with lastHole 12, indexes 9, 10 and
         // 11 go into backPar and backTotals.
         for (int j = start; j < lastHole; j++) {
            if (j < 9) {
               frontPar += HOLE_PARS[j];
               for (int i = 0; i < playerCount; i++) {
                  // In playMode 6 only cells equal to 1 are counted, so the totals count holes
                  // rather than strokes.
                  if (playMode==6 && scores[order[i] *18+j]!=1) continue;
                  frontTotals[order[i]] += scores[order[i] * 18 + j];
               }
            } else {
               backPar += HOLE_PARS[j];
               for (int i = 0; i < playerCount; i++) {
                  if (playMode==6 && scores[order[i] *18+j]!=1) continue;
                  backTotals[order[i]] += scores[order[i] * 18 + j];
               }
            }
         }
         if (menu.roundInterrupted) {
            if (lastHole<10) frontPar -= HOLE_PARS[lastHole-1];
            else backPar -= HOLE_PARS[lastHole-1];
         }
      }
   }

   /**
    * Nothing is drawn while nextState is 112, which is the value startNextHole leaves.
    */
   private void drawCells(Graphics graphics) {
      // Skips drawing during the closing wipe, so cells are only drawn once the state has settled.
      if (nextState==112) {
         return;
      }
      int colStart = 0;
      // colStart is the same first column that computeTotals sums from.
      if (holeSet==1) colStart = 9;
      if (playMode==1) colStart = startHole-1;
      String string;
      // The tournament labels its rows by round. The other modes label them by player name in turn
      // order.
      if (playMode==3) {
         for (int i = 0; i < roundCount; i++) {
            string = labels[282]+" "+(i+1);
            menu.drawTextAt(string, 26, 70+15*i+2, 1, graphics, 2);
         }
      } else {
         for (int i=0; i<playerCount; i++) {
            // order maps a display row to a score row; playingVijay changes which of the two names
            // goes on score row 0.
            if (order[i]==0) string = playingVijay ? "VIJAY" : userName;
            else string = playingVijay ? opponentName : "VIJAY";
            menu.drawTextAt(string.trim(),26, 70+15*i+2,1,graphics,2);
         }
      }
      String cellText = null;
      graphics.setColor(0,0x24,0x76);
      // Outside a playoff, cells run from the first column to the current hole.
      if (!inPlayoff) {
         int lastHole = currentHole;
         if (playMode==3) {
            for (int j = 0; j < roundCount; j++) {
               int finish = j==roundCount-1 ? lastHole : 18;
               for (int i = colStart; i < finish; i++) {
                  int color = 0x51CD6A;
                  cellText = ""+scores[j*18+i];
                  // A cell below its hole's par gets one colour, above par another, and at par the
                  // default.
                  if (scores[j*18+i]<HOLE_PARS[i]) {
                     color = 0x7EFF00;
                  }
                  else if (scores[j*18+i]>HOLE_PARS[i]) {
                     color = 0xFFFF66;
                  }
                  // During input, the current cell of the last round shows shotMeter.strokes
                  // highlighted instead of the stored score.
                  if (j==roundCount-1 && i==currentHole-1 && menu.roundInterrupted) {
                     cellText = ""+shotMeter.strokes;
                     color = 0x00FF00;
                  }
                  if (i < 9) {
                     graphics.setColor(color);
                     graphics.fillRect(53 + i *18,70+15*j,17,14);
                     menu.drawTextAt(cellText, 53+ i*18+8,70+j*15+2,2,graphics,2);
                  }
                  else {
                     graphics.setColor(color);
                     graphics.fillRect((i-9)*18,200+15*j,17,14);
                     menu.drawTextAt(cellText, (i-9)*18+8,200+j*15+2,2,graphics,2);
                  }
                  if (roundCount>1) {
                     // With more than one round the par totals are fixed at 36 and 35, the sums of
                     // the front and back pars in HOLE_PARS.
                     menu.drawTextAt("36", 228,57,1,graphics,2);
                     menu.drawTextAt("35", 175,187,1,graphics,2);
                  } else {
                     menu.drawTextAt(""+frontPar, 228,57,1,graphics,2);
                     if (lastHole>=10) {
                        menu.drawTextAt(""+backPar, 175,187,1,graphics,2);
                     }
                  }
                  menu.drawTextAt(""+frontTotals[j], 228,70+j*15+2,2,graphics,2);
                  if (finish>=10) {
                     menu.drawTextAt(""+backTotals[j], 175,200+j*15+2,2,graphics,2);
                  }
                  int diff;
                  // Earlier, complete rounds are compared with 36 + 35. The current round is
                  // compared with the par summed so far.
                  if (j<roundCount-1) diff = frontTotals[j]-36+backTotals[j]-35;
                  else if (finish<10) diff = frontTotals[j] - frontPar;
                  else diff = frontTotals[j] - frontPar + backTotals[j] - backPar;
                  menu.drawTextAt(("" + (diff>0?"+":"") + diff),
                      215, 200 + j *15 + 2,2,graphics,2);
               }
            }
            return;
         }
         // Two-player and hole-challenge cells. Stroke play and the hole challenge show numbers;
         // match play shows symbols.
         for (int j=0; j<playerCount; j++) {
            for (int i=colStart; i<lastHole; i++) {
               int color = 0x51CD6A;
               if (playMode==5 || playMode==1) {
                  cellText = ""+scores[order[j]*18+i];
                  if (scores[order[j]*18+i]<HOLE_PARS[i]) {
                     color = 0x7EFF00;
                  }
                  else if (scores[order[j]*18+i]>HOLE_PARS[i]) {
                     color = 0xFFFF66;
                  }
                  if (i==currentHole-1 && menu.roundInterrupted) {
                     cellText = ""+strokeCounts[order[j]];
                     color = 0x00FF00;
                  }
               } else {
                  // Match cells show "-" for a halved or unset hole, "X" for -1 (lost) and "O"
                  // otherwise (won).
                  if (scores[order[j]*18+i]==0) {
                     cellText = "-";
                  } else if (scores[order[j]*18+i]==-1) {
                     cellText = "X";
                     color = 0xFFFF66;
                  } else {
                     cellText = "O";
                     color = 0x7EFF00;
                  }
                  if (i==currentHole-1 && menu.roundInterrupted) {
                     cellText = "-";
                     color = 0x00FF00;
                  }
               }
               if (i < 9) {
                  graphics.setColor(color);
                  graphics.fillRect(53 + i *18,70+j*15,17,14);
                  menu.drawTextAt(cellText, 53+ i*18+8,70+j*15+2,2,graphics,2);
               }
               else {
                  graphics.setColor(color);
                  graphics.fillRect((i-9)*18,200+j*15,17,14);
                  menu.drawTextAt(cellText, (i-9)*18+8,200+j*15+2,2,graphics,2);
               }
            }
         }
         menu.drawTextAt(""+frontPar, 228,57,1,graphics,2);
         // The back-nine par and totals only appear once the current hole reaches 10.
         if (lastHole>=10) {
            menu.drawTextAt(""+backPar, 175,187,1,graphics,2);
         }
         for (int j = 0; j < playerCount; j++) {
            menu.drawTextAt(""+frontTotals[order[j]], 228,70+j*15+2,2,graphics,2);
            if (lastHole>=10) menu.drawTextAt(""+backTotals[order[j]], 175,200+j*15+2,2,graphics,2);
            int diff;
            if (playMode==6) {
               diff = holeSet==1 ? backTotals[order[j]]
                     : lastHole<10 ? frontTotals[order[j]] : frontTotals[order[j]] + backTotals[order[j]];
               // playMode 6 shows the raw count without a sign because it is not compared with par.
               menu.drawTextAt(("" + diff), 215, 200 + j *15 + 2,2,graphics,2);
            } else {
               if (holeSet==1) {
                  diff = backTotals[order[j]] - backPar;
               }
               else {
                  if (lastHole<10) diff = frontTotals[order[j]] - frontPar;
                  else diff = frontTotals[order[j]] - frontPar + backTotals[order[j]] - backPar;
               }
               // In the tournament, the difference shown is the running total from the standings,
               // not the one computed from the grid.
               if (playMode==3) diff = entryScores[playerEntry];
               menu.drawTextAt(("" + (diff>0?"+":"") + diff),
                   215, 200 + j *15 + 2,2,graphics,2);
            }
         }
      } else {
         // In a playoff only the holes played so far in playoffHoles are drawn, in their own
         // columns.
         for (int j = 0; j < playerCount; j++) {
            // The playoff (inPlayoff) draws only the holes listed in playoffHoles[0..playoffIndex];
            // those entries are 1-based hole numbers, hence the -1.
            for (int i = 0; i <= playoffIndex; i++) {
               // Stroke play shows numbers. Match play shows the same "-", "X" and "O" symbols.
               string = playMode == 5 ? ""+scores[order[j]*18+playoffHoles[i]-1] :
                       (scores[order[j]*18+playoffHoles[i]-1]==0?"-" :
                        (scores[order[j]*18+playoffHoles[i]-1]==-1?"X":"O"));
               if (i==currentHole-1 && menu.roundInterrupted) {
                  string = "-";
               }
               if (playoffHoles[i]-1<9) menu.drawTextAt(string, 53 + (playoffHoles[i] - 1) * 18 + 8, 70 + j * 15 + 2, 2, graphics, 2);
               else menu.drawTextAt(string, (playoffHoles[i] - 1 - 9) * 18 + 8, 200 + j * 15 + 2, 2, graphics, 2);
            }
         }
         menu.drawTextAt(""+frontPar, 228,57,1,graphics,2);
         // The back-nine par and totals appear only once the last playoff hole is 10 or higher.
         if (playoffHoles[playoffIndex]>=10) menu.drawTextAt(""+backPar, 175,187,1,graphics,2);
         for (int j = 0; j < playerCount; j++) {
            menu.drawTextAt(""+frontTotals[order[j]], 228,70+j*15+2,2,graphics,2);
            if (playoffHoles[playoffIndex]>=10) menu.drawTextAt(""+backTotals[order[j]], 175,200+j*15+2,2,graphics,2);
            int diff;
            if (playMode==6) {
               // Match play shows the plain count of holes won.
               diff = currentHole < 10 ? frontTotals[order[j]] : frontTotals[order[j]] + backTotals[order[j]];
               menu.drawTextAt(("" + diff), 215, 200 + j*15 + 2,2,graphics,2);
            } else {
               if (currentHole < 10) diff = frontTotals[order[j]] - frontPar;
               else diff = frontTotals[order[j]] - frontPar + backTotals[order[j]] - backPar;
               // In a playoff, playMode 3 shows the stored result, not the computed difference.
               if (playMode==3) diff = entryScores[playerEntry];
               menu.drawTextAt(("" + (diff>0?"+":"") + diff),
                   215, 200 + j *15 + 2,2,graphics,2);
            }
         }
      }
   }

   /**
    * Applies the current player (applyCurrentPlayer) before resetting the shot, camera, course,
    * score entry and ball.
    */
   private void startNextHole() {
      keyHeld = false;
      // The current player is applied first, so the shot meter and sprite belong to whoever plays
      // next.
      applyCurrentPlayer();
      nextScreen = 201;
      // Same reset sequence as resetGameState, without clearing the per-player arrays, which
      // callers reset themselves.
      course.reset();
      ball.reset();
      ball.resetState();
      scenery.rebuild(true);
      shotMeter.reset();
      // This is the value the current cell shows while a score is entered in playMode 3, so it
      // starts from 0.
      shotMeter.strokes = 0;
      shotController.reset();
      holeRenderer.open(true);
      course.resetShot();
      wipeTarget = 103;
      frameCounter = 0;
      wipeOpening = false;
      nextState=112;
      // The hole challenge (playMode 1) and the playoff (inPlayoff) return here, so they never
      // write saved progress.
      if (playMode==1 || inPlayoff) return;
      // Modes 3, 5 and 6 save at the start of every hole, so a resumed game starts at this hole.
      if (playMode==3 || playMode==6 || playMode==5) {
         hasSave = true;
         saveProgress(hasSave);
      }
   }

    // Draws the loading screen and performs one loading step per call.
    private void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Phases 0 to 3 show the splash and sleep 366 ms each. From phase 4, once menu's font
        // exists, the loading bar is drawn.
        if (loadPhase >= 4 && menu.fontAlt != null) {
            menu.drawTextAt(labels[272], 120, 152, 3, g, 2);
            int[] colors = {9358170, 8707893, 8124176, 10288896, 12648192};
            g.setColor(colors[0]);
            g.drawLine(0, 149, 240, 149);
            g.drawLine(0, 165, 240, 165);
            // The bar position goes 0 to 240 over the 34 steps. At progress 17 it is at x 120.
            int barX = progress * 240 / 34;
            for (int i = 0; i < 5; i++) {
                g.setColor(colors[i]);
                int step = i * 3;
                g.drawLine(barX + step, 149, barX + 2 + step, 149);
                g.drawLine(barX + step, 165, barX + 2 + step, 165);
                // Each step draws a pair of short dashes at both ends of a 28 px marker, in five
                // colours moving inwards.
                g.drawLine(barX + 26 - step, 149, barX + 28 - step, 149);
                g.drawLine(barX + 26 - step, 165, barX + 28 - step, 165);
            }
        } else {
            g.drawImage(splashImage, 120, 160, 3);
            try {
                Thread.sleep(366L);
            } catch (Exception e) {}
        }
        if (loadPhase == 4) {
            System.gc();
            if (loadStep == 0) {
                // The image chunks are read once. Each chunk is then offered to every helper, and
                // each keeps only the indexes it recognises.
                loadPackedData("/png.o");
                SpriteSet.images = new Image[3];
                progress = 0;
            }
            try {
                // One chunk per frame, so the bar advances while loading.
                byte[] chunk = getChunk(loadStep);
                loadImage(chunk, loadStep);
                holeRenderer.loadImage(chunk, loadStep);
                course.loadImage(chunk, loadStep);
                menu.loadImage(chunk, loadStep);
                shotMeter.loadImage(chunk, loadStep);
                scenery.loadImage(chunk, loadStep);
                ball.loadImage(chunk, loadStep);
            } catch (Exception e) {}
            loadStep++;
            progress++;
            if (loadStep == 20) {
                loadStep = 0;
                loadPhase = 5;
                // After the 20 image chunks, the packed data is released and the music phase
                // begins.
                packedData = null;
                return;
            }
        } else if (loadPhase == 5) {
            System.gc();
            if (loadStep == 0) {
                loadPackedData("mid.o");
            }
            try {
                // Chunks 0 to 8 of the music file fill soundData 0 to 8.
                soundData[loadStep] = getChunk(loadStep);
            } catch (Exception e) {}
            loadStep++;
            progress++;
            if (loadStep == 9) {
                loadStep = 0;
                loadPhase = 6;
                packedData = null;
                return;
            }
        } else if (loadPhase == 6) {
            System.gc();
            if (loadStep == 0) {
                loadPackedData("wav.o");
            }
            try {
                // The five effect chunks go to soundData 9 to 13, after the music.
                soundData[loadStep + 9] = getChunk(loadStep);
            } catch (Exception e) {}
            loadStep++;
            progress++;
            if (loadStep == 5) {
                loadStep = 0;
                loadPhase = 8;
                packedData = null;
                return;
            }
        } else {
            if (loadPhase == 0) {
                DataInputStream in = null;
                try {
                    // These must exist before later phases run. Phase 25 feeds course and
                    // holeRenderer, and the bar needs menu's font.
                    holeRenderer = new HoleRenderer(this);
                    course = new Field(this);
                    scenery = new ScrollingBackground(this);
                    shotMeter = new ShotMeter(this);
                    shotController = new ShotController(this);
                    ball = new Archer(this);
                    menu = new OptionMenu(this);
                    in = new DataInputStream(getClass().getResourceAsStream("anim.o"));
                    // The offset table at the head of the animation file is read and kept only in
                    // this local array.
                    byte[] offsets = new byte[in.readUnsignedShort() * 4];
                    in.readFully(offsets, 0, offsets.length);
                    // Read on every pass, so the sheets below start after the string table; a
                    // later pass refills the same array.
                    loadTexts(in);
                    int count = in.readUnsignedShort();
                    SpriteSet.sheets = new SpriteSet[count];
                    for (int i = 0; i < count; i++) {
                        // A two-byte value before each sheet is read and discarded before
                        // readSheet.
                        in.readUnsignedShort();
                        SpriteSet.sheets[i] = new SpriteSet();
                        SpriteSet.sheets[i].readSheet(in);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // If the resource could not be opened, in is null and the close fails
                        // quietly in this catch.
                        in.close();
                    } catch (Exception e) {}
                }
                loadStep = 0;
                loadPhase = 1;
                return;
            }
            if (loadPhase == 1) {
                try {
                    SpriteSet.images = new Image[3];
                    SpriteSet.sheets[0].load("/P1.o");
                    // The golfer sprite is selected right after the sheet loads, using the start
                    // value of spriteVersion.
                    SpriteSet.setVersion(spriteVersion);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadStep = 0;
                loadPhase = 2;
                return;
            }
            if (loadPhase == 2) {
                try {
                    loadMapData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadStep = 0;
                loadPhase = 25;
                return;
            }
            if (loadPhase == 25) {
                try {
                    loadTileData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadStep = 0;
                loadPhase = 3;
                return;
            }
            if (loadPhase == 3) {
                // Settings and saved progress are read after all helpers exist. Playback uses
                // soundEnabled only once the data is loaded.
                loadProgress();
                loadStep = 0;
                loadPhase = 4;
                return;
            }
            if (loadPhase == 8) {
                splashImage = null;
                packedData = null;
                loadStep = 0;
                loadPhase = 0;
                System.gc();
                // Loading ends on dialog 2, which asks about sound and then leads to the title
                // (115).
                dialogType = 2;
                nextState = 114;
            }
        }
    }

    // Reads the string table and appends the MIDlet-Version property to entry 93.
    private int loadTexts(DataInputStream in) {
        try {
            int count = in.readUnsignedShort();
            // The size starts with the 2-byte count and the skipped offsets, then adds each
            // string's length plus its 2-byte prefix.
            int size = 2 + count * 4;
            in.skip(count * 4);
            // The array is created once and reused on any later call, as long as the count fits.
            if (labels == null) {
                labels = new String[count];
            }
            for (int i = 0; i < count; i++) {
                labels[i] = in.readUTF();
                size += 2 + labels[i].length();
            }
            // Entry 93 gets the MIDlet-Version property appended. The table must therefore hold at
            // least 94 entries.
            labels[93] = new StringBuffer().append(labels[93])
                    .append(GloftVSPG.instance.getAppProperty("MIDlet-Version")).toString();
            return size;
        } catch (Exception e) {
            return 0;
        }
    }

    public final boolean playSound(int index) {
        // With sound off, or an index outside -1..13, nothing plays and true is returned, so no
        // retry is queued.
        if (soundEnabled && index >= -1 && index < 14) {
            stopSound();
            // -1 stops the current sound and plays nothing.
            if (index == -1) {
                return true;
            }
            // A sound whose data never loaded counts as played, so no retry is attempted.
            if (soundData[index] == null) {
                return true;
            }
            currentSound = index;
            soundStream = new ByteArrayInputStream(soundData[index]);
            boolean started;
            try {
                // Indexes 0 to 8 are played as MIDI, 9 to 13 as WAV, matching the order they were
                // loaded.
                musicPlayer = Manager.createPlayer(soundStream, index < 9 ? "audio/midi" : "audio/x-wav");
                musicPlayer.addPlayerListener(this);
                // Marked busy before realize, so an end-of-media event from this player is the one
                // that marks it idle again.
                soundIdle = false;
                musicPlayer.realize();
                musicPlayer.prefetch();
                try {
                    ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(100);
                } catch (Exception e) {}
                musicPlayer.start();
                started = true;
            } catch (Exception e) {
                // Any failure to create, prepare or start tears the player down and reports false,
                // so callers can queue a retry.
                stopSound();
                started = false;
            }
            try {
                // The stream is closed and dropped once the player has it. Closing a
                // ByteArrayInputStream has no effect on its data.
                soundStream.close();
            } catch (Exception e) {}
            soundStream = null;
            return started;
        }
        return true;
    }

    public final void stopSound() {
        if (musicPlayer == null) return;
        // The listener is removed before stopping, so the stop and close produce no events here.
        try { musicPlayer.removePlayerListener(this); musicPlayer.stop(); } catch (Exception e) {}
        musicPlayer.close();
        soundIdle = true;
        musicPlayer = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Follows a change of soundEnabled: starts the title music (kept pending if it does not start)
     * or stops what is playing.
     */
    final void updateMusic() {
        if (soundEnabled) {
            if (!playSound(4)) {
                currentSound = 4;
                soundRetryPending = true;
            }
        } else {
            stopSound();
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            // A finished sound marks the player idle, so hideNotify does not queue it again.
            soundIdle = true;
        } else if (event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
            // Only during live playback: waits 666 ms, then marks the current sound for a retry.
            if (!soundIdle) {
                try {
                    // The wait runs on the thread that delivered the event.
                    java.lang.Thread.sleep(666L);
                } catch (java.lang.Exception e) {
                }
                soundRetryPending = true;
            }
        }
    }

    // Loads a packed file: "g0" header, total size, chunk sizes, then the chunk data.
    private void loadPackedData(String path) {
        DataInputStream in = null;
        try {
            packedData = null;
            System.gc();
            in = new DataInputStream(getClass().getResourceAsStream(path));
            // The file must begin with 'g' and '0'. Otherwise the program quits.
            if (in.read() != 'g') {
                GloftVSPG.quit();
            }
            if (in.read() != '0') {
                GloftVSPG.quit();
            }
            // A 32-bit data size, a 16-bit chunk count and a 16-bit size per chunk follow the two
            // marker bytes.
            packedData = new byte[in.readInt()];
            chunkCount = in.readChar();
            chunkTable = new int[chunkCount][2];
            int offset = 0;
            for (int i = 0; i < chunkCount; i++) {
                // Offsets are cumulative: sizes 100 and 50 give chunks at 0 and 100.
                chunkTable[i][0] = offset;
                chunkTable[i][1] = in.readChar();
                offset += chunkTable[i][1];
            }
            for (int i = 0; i < packedData.length; i++) {
                // Reads one byte at a time. Reading past the end yields -1, stored as 0xFF.
                packedData[i] = (byte) in.read();
            }
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception e) {}
            }
        }
        System.gc();
    }

    private byte[] getChunk(int index) {
        // An index outside the table returns null, which each loader receives as its chunk.
        if (0 <= index && index < chunkCount) {
            byte[] chunk = new byte[chunkTable[index][1]];
            System.arraycopy(packedData, chunkTable[index][0], chunk, 0, chunk.length);
            return chunk;
        }
        return null;
    }

    private static int readInt32(byte[] data, int offset) {
        // Same big-endian layout as readInt, with additions instead of ors. The masked bytes do
        // not overlap, so the result is the same.
        return ((data[offset] & 0xFF) << 24) +
               ((data[offset + 1] & 0xFF) << 16) +
               ((data[offset + 2] & 0xFF) << 8) +
               (data[offset + 3] & 0xFF);
    }

    private static int nextByte() {
        // Past the end of the input it returns 255 without moving.
        return inputPos == inputEnd ? 255 : inputBytes[inputPos++] & 255;
    }

    private static void initRangeDecoder(byte[] input, int length) {
        inputBytes = input;
        inputEnd = length;
        inputPos = 0;
        rangeCode = 0L;
        // The range starts at 2^32 - 1, and the code takes the first five input bytes.
        rangeValue = 4294967295L;
        for (int i = 0; i < 5; i++) {
            rangeCode = rangeCode << 8 | nextByte();
        }
    }

    private static int decodeBit(int probIndex) {
        // Probabilities use an 11-bit scale (2048 = certain). The bound splits the range at the
        // chance of a 0 bit.
        long bound = (rangeValue >> 11) * probabilities[probIndex];
        int result;
        if (rangeCode < bound) {
            rangeValue = bound;
            // After a 0 bit the probability moves 1/32 of the way towards 2048: 1024 becomes 1056.
            // After a 1 bit it falls by 1/32: 1024 becomes 992.
            probabilities[probIndex] = (short) (probabilities[probIndex] + (2048 - probabilities[probIndex] >> 5));
            // When the range drops below 2^24, one more input byte is shifted in, so at least 24
            // bits of precision remain.
            if (rangeValue < 16777216L) {
                rangeCode = rangeCode << 8 | nextByte();
                rangeValue <<= 8;
            }
            result = 0;
        } else {
            rangeValue -= bound;
            rangeCode -= bound;
            probabilities[probIndex] = (short) (probabilities[probIndex] - (probabilities[probIndex] >> 5));
            if (rangeValue < 16777216L) {
                rangeCode = rangeCode << 8 | nextByte();
                rangeValue <<= 8;
            }
            result = 1;
        }
        return result;
    }

    private static int decodeMatchedLiteral(int base, byte matchByte) {
        int ctx = 1;
        do {
            // Each bit of the byte at distance rep0 picks one of two probability sets, until a
            // decoded bit differs from it.
            int matchBit = matchByte >> 7 & 1;
            matchByte = (byte) (matchByte << 1);
            int offset = base + ((1 + matchBit) << 8) + ctx;
            int bit = decodeBit(offset);
            ctx = ctx << 1 | bit;
            if (matchBit != bit) {
                // After the first mismatch the rest of the byte is decoded with the plain literal
                // tree.
                while (ctx < 256) {
                    ctx = ctx << 1 | decodeBit(base + ctx);
                }
                break;
            }
        } while (ctx < 256);
        return ctx;
    }

    private static int decodeSymbol(int base) {
        int ctx = 1;
        // Eight bits down a binary tree. The result is 256..511, and the caller masks off the
        // leading 1.
        while (ctx < 256) {
            int bit = decodeBit(base + ctx);
            ctx = ctx << 1 | bit;
        }
        return ctx;
    }

    private static int decodeBits(int base, int numBits) {
        int ctx = 1;
        for (int i = numBits; i > 0; i--) {
            int bit = decodeBit(base + ctx);
            ctx = (ctx << 1) + bit;
        }
        // Removes the leading marker bit. With 3 bits, ctx runs 8..15 and the result 0..7.
        return ctx - (1 << numBits);
    }

    private static int decodeLength(int offset, int posState) {
        // Lengths 0-7 and 8-15 use per-posState 3-bit trees. Larger lengths use one 8-bit tree,
        // giving 16 to 271.
        if (decodeBit(offset + 0) == 0) {
            return decodeBits(offset + 2 + (posState << 3), 3);
        } else if (decodeBit(offset + 1) == 0) {
            return 8 + decodeBits(offset + 2 + 128 + (posState << 3), 3);
        } else {
            return 16 + decodeBits(offset + 2 + 256, 8);
        }
    }

    private static int decodeReverseBits(int base, int numBits) {
        int ctx = 1;
        int result = 0;
        for (int i = 0; i < numBits; i++) {
            int bit = decodeBit(base + ctx);
            ctx = (ctx << 1) + bit;
            // Bits come least significant first. The bits 1, 0, 1 give 1 + 4 = 5.
            result |= bit << i;
        }
        return result;
    }

    private static int decodeDirect(int numBits) {
        long range = rangeValue;
        long code = rangeCode;
        int result = 0;
        for (int i = numBits; i > 0; i--) {
            // These bits use a fixed one-half probability: the range is halved and the code
            // compared with it.
            range >>= 1;
            result <<= 1;
            if (code >= range) {
                code -= range;
                result |= 1;
            }
            if (range < 16777216L) {
                range <<= 8;
                code = code << 8 | nextByte();
            }
        }
        rangeValue = range;
        rangeCode = code;
        return result;
    }

    /**
     * Standard LZMA decoding with lc literalContextBits, lp literalPosBits and pb posBits;
     * tableBytes must cover the probability table (2 bytes each).
     */
    private static void decompressLzma(int tableBytes, int literalContextBits, int literalPosBits, int posBits, byte[] input, int outputLength) {
        // Probability count: 1846 fixed entries plus 768 per literal coder. lc 3, lp 0 gives 1846
        // + 768 * 8 = 7990.
        int numProbs = 1846 + (768 << literalContextBits + literalPosBits);
        int state = 0;
        int lastByte = 0;
        int afterMatch = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outputPos = 0;
        int posMask = (1 << posBits) - 1;
        int literalPosMask = (1 << literalPosBits) - 1;
        // A table too small for the properties leaves the output unwritten.
        if (tableBytes < numProbs * 2) {
            return;
        }
        for (int i = 0; i < numProbs; i++) {
            // Every probability starts at 1024, an even chance.
            probabilities[i] = 1024;
        }
        initRangeDecoder(input, input.length);
        while (outputPos < outputLength) {
            int posState = outputPos & posMask;
            // The first decision is literal or match, chosen by the state (times 16) and the low
            // position bits.
            int bit = decodeBit(0 + (state << 4) + posState);
            if (bit == 0) {
                // The coder is chosen by the low output-position bits and the top bits of the
                // previous byte. With lc 3 and lp 0, the previous byte's top 3 bits select
                // one of 8 coders.
                int literalContext = 0 + 1846 + ((((outputPos & literalPosMask) << literalContextBits) + ((lastByte & 255) >> 8 - literalContextBits)) * 768);
                // Standard state update after a literal: states 0-3 go to 0, 4-9 drop by 3, 10-11
                // drop by 6.
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }
                // The literal right after a match is decoded against the byte at distance rep0.
                if (afterMatch != 0) {
                    lastByte = decodeMatchedLiteral(literalContext, outputBuffer[outputPos - rep0]) & 255;
                    afterMatch = 0;
                } else {
                    lastByte = decodeSymbol(literalContext) & 255;
                }
                outputBuffer[outputPos++] = (byte) lastByte;
            } else {
                int length;
                int limit;
                afterMatch = 1;
                // Offsets 192, 204, 216, 228 and 240 hold the standard repeat-match flags. A set
                // flag reuses one of the four stored distances.
                if (decodeBit(0 + 192 + state) == 1) {
                    int repDistance;
                    if (decodeBit(0 + 204 + state) == 0) {
                        // A cleared flag at 240 is a one-byte copy from distance rep0.
                        if (decodeBit(0 + 240 + (state << 4) + posState) == 0) {
                            state = state < 7 ? 9 : 11;
                            lastByte = outputBuffer[outputPos - rep0] & 255;
                            outputBuffer[outputPos++] = (byte) lastByte;
                            continue;
                        }
                        repDistance = rep0;
                    } else {
                        if (decodeBit(0 + 216 + state) == 0) {
                            repDistance = rep1;
                        } else {
                            if (decodeBit(0 + 228 + state) == 0) {
                                repDistance = rep2;
                            } else {
                                repDistance = rep3;
                                // Using an older distance moves it to the front and shifts the
                                // newer ones back.
                                rep3 = rep2;
                            }
                            rep2 = rep1;
                        }
                        rep1 = rep0;
                    }
                    rep0 = repDistance;
                    // Repeat matches read their length from the table at 1332. New matches use
                    // 818.
                    length = decodeLength(1332, posState);
                    state = state < 7 ? 8 : 11;
                } else {
                    rep3 = rep2;
                    rep2 = rep1;
                    rep1 = rep0;
                    state = state < 7 ? 7 : 10;
                    length = decodeLength(818, posState);
                    // The distance slot tree is picked by the length, capped at 3, with 64 entries
                    // each from 432.
                    if (length < 4) {
                        limit = length;
                    } else {
                        limit = 3;
                    }
                    int dist = decodeBits(432 + (limit << 6), 6);
                    if (dist >= 4) {
                        // Slots 4 and up carry extra bits. Slot 5 gives numBits 1 and base (2 | 1)
                        // << 1 = 6, so distances 6 and 7.
                        int numBits = (dist >> 1) - 1;
                        int base = (2 | dist & 1) << numBits;
                        // Slots below 14 read their extra bits from the trees at 688. Larger slots
                        // read direct bits, then 4 align bits at 802.
                        if (dist < 14) {
                            base += decodeReverseBits(688 + base - dist - 1, numBits);
                        } else {
                            base += decodeDirect(numBits - 4) << 4;
                            base += decodeReverseBits(802, 4);
                        }
                        dist = base;
                    }
                    rep0 = dist;
                    // Distances are stored minus one, so the copy below reads outputPos - rep0
                    // with rep0 at least 1.
                    rep0++;
                }
                // Match lengths start at 2. Copying byte by byte lets a short distance repeat a
                // run, and it stops at the output size.
                limit = length + 2;
                do {
                    lastByte = outputBuffer[outputPos - rep0] & 255;
                    outputBuffer[outputPos++] = (byte) lastByte;
                } while (--limit > 0 && outputPos < outputLength);
            }
        }
    }

    // Unpacks a block with a 13-byte LZMA header into outputBuffer. The decoder keeps its state in
    // static fields, so only one decompression may run at a time.
    private static void decompress(byte[] compressed) throws Exception {
        byte[] header = new byte[13];
        // The first 13 bytes are the header: one properties byte, four more bytes, then an
        // eight-byte size. Only the low four bytes of the size are read.
        byte[] data = new byte[compressed.length - 13];
        System.arraycopy(compressed, 0, header, 0, 13);
        System.arraycopy(compressed, 13, data, 0, data.length);
        int outputLength = 0;
        // The size is little-endian from byte 5: bytes 0x10, 0x27, 0, 0 give 10000.
        for (int i = 0; i < 4; i++) {
            outputLength += (header[i + 5] & 255) << (i << 3);
        }
        // The properties byte is pb*45 + lp*9 + lc. For example, 93 gives pb 2, lp 0, lc 3.
        int props = header[0] & 255;
        int posBits = 0;
        // Repeated subtraction splits the properties byte into pb, lp and lc.
        while (props >= 45) {
            props -= 45;
            posBits++;
        }
        int literalPosBits = 0;
        while (props >= 9) {
            props -= 9;
            literalPosBits++;
        }
        int literalContextBits = props;
        int numProbs = 1846 + (768 << literalContextBits + literalPosBits);
        outputBuffer = new byte[outputLength];
        probabilities = new short[numProbs];
        decompressLzma(numProbs * 2, literalContextBits, literalPosBits, posBits, data, outputLength);
        // The probabilities and input are released after each block, so only outputBuffer holds
        // memory afterwards.
        probabilities = null;
        inputBytes = null;
        System.gc();
    }

    private static byte[] decodeBlock(byte[] compressed) throws Exception {
        // The result is taken out of the static outputBuffer, and the field is cleared so the next
        // block does not see it.
        decompress(compressed);
        byte[] result = outputBuffer;
        outputBuffer = null;
        return result;
    }

    private static DataInputStream openOffsetStream(String path, int startIndex) throws Exception {
        // The path begins with '/', so the resource is looked up from the archive root whatever
        // class is used to look it up.
        DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
        entryCount = in.readUnsignedShort();
        offsetTable = new byte[entryCount * 4];
        in.readFully(offsetTable, 0, entryCount * 4);
        int skip = 0;
        if (startIndex > 0) {
            // Entries hold cumulative end offsets, so entry startIndex begins where entry
            // startIndex - 1 ends.
            skip = readInt32(offsetTable, (startIndex - 1) * 4);
        }
        in.skip(skip);
        return in;
    }

    private static int getEntrySize(int index) {
        int start = 0;
        if (index > 0) {
            start = readInt32(offsetTable, (index - 1) * 4);
        }
        // Size is this entry's end minus the previous end. Ends 120 and 300 give entry 1 a size of
        // 180.
        return readInt32(offsetTable, index * 4) - start;
    }

    private void loadMapData() throws Exception {
        DataInputStream in = openOffsetStream("/map.o", 0);
        // All 36 blocks are read in order and kept compressed. decodeMap unpacks one when it is
        // needed.
        for (int i = 0; i < 36; i++) {
            int size = getEntrySize(i);
            mapBlocks[i] = new byte[size];
            in.readFully(mapBlocks[i]);
        }
        in.close();
        offsetTable = null;
        System.gc();
    }

    final byte[] decodeMap(int index) throws Exception {
        // Uses the shared decoder fields, so it must not run alongside another decompress.
        decompress(mapBlocks[index]);
        byte[] mapData = outputBuffer;
        outputBuffer = null;
        return mapData;
    }

    /**
     * Entries are read in file order because the stream only moves forward. This needs course and
     * holeRenderer from phase 0.
     */
    private void loadTileData() throws Exception {
        DataInputStream in = openOffsetStream("/tile.o", 0);

        // Block 0 becomes the course palette, block 1 the run-length data, block 2 the terrain
        // data for holeRenderer.
        byte[] block0 = new byte[getEntrySize(0)];
        in.readFully(block0);
        course.decodePalette(decodeBlock(block0));

        byte[] block1 = new byte[getEntrySize(1)];
        in.readFully(block1);
        course.decodeRle(decodeBlock(block1));

        byte[] block2 = new byte[getEntrySize(2)];
        in.readFully(block2);
        holeRenderer.setTerrainData(decodeBlock(block2));

        in.close();
        offsetTable = null;
        System.gc();
    }
    private void drawPromoScreen(Graphics g) {
        if (promoScreen == null) promoScreen = new OptionsScreen(this, menu);
        // Any other action leaves the previous pendingAction unchanged.
        if (pressedAction == 5 || pressedAction == 7) {
            promoScreen.pendingAction = 1;
        } else if (pressedAction == 6) {
            promoScreen.pendingAction = 2;
        } else if (pressedAction == 3 || pressedAction == 52) {
            promoScreen.pendingAction = 3;
        } else if (pressedAction == 4 || pressedAction == 54) {
            promoScreen.pendingAction = 4;
        }
        // When the options screen reports it is finished, play returns to the menu state.
        if (!promoScreen.updateScreen(g)) nextState = 102;
    }
}
