import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas that steps through the play, entry, finish and score phases on each frame.
 * bonusTimer sets the waits between turns, and nextScreen and nextState choose where play goes
 * next.
 */
public final class GameState extends GameCanvas implements Runnable, PlayerListener {

    Random random = new Random();
    OptionMenu menu;
    HoleRenderer cursor;
    Archer cursor2;
    ShotMeter background;
    Field board;
    ShotController animation;
    ScrollingBackground background2;
    public boolean keyHeld;
    public boolean paused = false;
    public boolean dirty = false;
    public int nextState;
    public int nextScreen;
    public int difficulty = 1;
    public int dealIndex = 0;
    public int variant = 0;
    public boolean changed = false;
    public int frameCount = 0;
    public int mode = 0;
    public int speed = 10;
    public boolean autoPlay = false;
    public boolean clearedLevel = false;
    public boolean hintShown = false;
    public int inputFlags = 0;
    public boolean hasContinue = false;
    public int exitFlag = 0;
    public boolean finished = false;
    public int animFrame;
    public int cursorKey = 0;
    public int cursorTarget = -1;
    public int frameCounter = 0;
    public boolean clearPending = false;
    public int fadeCounter = 0;
    public int bonusTimer;
    public static int frameRate = 1;

    /**
     * 18 entries, indexed by difficulty - 1.
     */
    public static final byte[] STEP_SIZES = {4, 5, 4, 3, 5, 4, 3, 4, 4, 4, 4, 4, 4, 3, 5, 4, 3, 4};
    /**
     * 72 bytes, made of 4 rows of 18, read as player * 18 + difficulty - 1.
     */
    public byte[] scores = new byte[72];
    /**
     * pieceIds, handTotals, ids and scores2 are 30 parallel entries that updateScore keeps aligned
     * when it sorts them.
     */
    public int[] pieceIds = new int[30];
    public int[] handTotals = new int[30];
    public int[] ids = new int[30];
    public int[] scores2 = new int[30];

    public int playerCount = 1;
    public int currentIndex;
    public int currentPlayer = 0;
    public int selectedIndex = -1;
    public int chosenRow = 1;
    int insertAt = -1;
    public int phase2 = 0;
    public int[][] positions = new int[2][2];    // per-player x, y
    public int[] counts = new int[2];
    public byte[] order = new byte[2];    // turn order
    public boolean[] active = new boolean[2];
    public boolean[] done = new boolean[2];
    public int choice = 0;

    private void updateMove(Graphics graphics) {
        // The turn's bookkeeping runs only once bonusTimer has counted down to zero. While it is
        // above zero, exitFlag 5 skips the rest of the wait.
        if (this.bonusTimer == 0) {
            this.positions[this.currentPlayer][0] = this.cursor2.posX;
            this.positions[this.currentPlayer][1] = this.cursor2.posY;
            this.counts[this.currentPlayer] = this.background.pendingOffset;
            if (this.board.terrainAt(this.cursor2.posX, this.cursor2.posY) == 2) {
                this.active[this.currentPlayer] = true;
                this.done[this.currentPlayer] = true;
                boolean allDone = true;
                this.awardLockedRanks();
                // Only the first playerCount entries of order are checked, so every listed player
                // must be done before the round is over.
                for (int i = 0; i < this.playerCount; i++) {
                    if (!this.done[this.order[i]]) {
                        allDone = false;
                        break;
                    }
                }
                this.insertIntoOrder();
                this.applySelection();
                if (allDone) {
                    if (this.phase2 == 6) {
                        this.swapBestPair();
                    }
                    this.dealIndex = 0;
                    this.computeTotals(this.difficulty);
                    this.nextScreen = 210;
                    this.cursor.mode = 1;
                    this.menu.scrollOffset = 240;
                }
                else {
                    this.positions[this.currentPlayer][0] = this.cursor2.posX;
                    this.positions[this.currentPlayer][1] = this.cursor2.posY;
                    // Chooses 208 when the stored position is on terrain 5, otherwise 201.
                    this.nextScreen = this.board.terrainAt(this.cursor2.posX, this.cursor2.posY) == 5 ? 208 : 201;
                    this.board.resetForLevel();
                    this.background2.rebuild(false);
                    this.cursor2.resetState();
                    this.cursor.open(false);
                    this.background.reset();
                    this.animation.reset();
                    this.board.resetShot();
                }
            }
            else {
                if (this.board.terrainAt(this.cursor2.posX, this.cursor2.posY) == 5) {
                    this.active[this.currentPlayer] = true;
                }
                this.insertIntoOrder();
                this.applySelection();
                // The position is looked up for currentPlayer after insertIntoOrder and
                // applySelection have run. The choice between 208 and 201 follows whoever is
                // current at that point.
                this.nextScreen = this.board.terrainAt(
                    this.positions[this.currentPlayer][0],
                    this.positions[this.currentPlayer][1]) == 5
                    ? 208
                    : 201;
                this.board.resetForLevel();
                this.background2.rebuild(false);
                this.cursor2.resetState();
                this.cursor.open(false);
                this.background.reset();
                this.animation.reset();
                this.board.resetShot();
                this.cursor.mode = 0;
            }

            this.cursorTarget = 103;
            this.cursorKey = 0;
            this.clearPending = false;
            this.nextState = 112;
        }
        else if (this.exitFlag == 5) {
            this.bonusTimer = 0;
            if (this.clearPending) {
                this.cursorKey = 100;
            }
        }
        else {
            this.board.handleKey(0, graphics);
            this.cursor2.update(graphics);
            this.cursor.paint(graphics);
        }

        if (this.bonusTimer > 0) {
            --this.bonusTimer;
        }
    }

    private void updateEntry(Graphics graphics) {
        this.background2.renderFrame(graphics);
        this.board.refresh(graphics);
        this.cursor2.update(graphics);
        // States 0, 8 and 12 send play back to screen 206 after a 20-frame wait. State 13 starts
        // the charge from baseX 88, and any other state does nothing this frame.
        if (this.cursor2.state != 0 && this.cursor2.state != 8 && this.cursor2.state != 12) {
            if (this.cursor2.state == 13) {
                this.nextScreen = 208;
                this.board.resetForLevel();
                this.board.drawTerrainAt(this.exitFlag, graphics);
                this.cursor2.baseX = 88;
                this.cursor2.gap = 0;
                this.cursor2.startCharge();
                this.keyHeld = true;
            }
        }
        else {
            this.bonusTimer = 20;
            this.board.resetPosition();
            frameRate = 1;
            this.nextScreen = 206;
        }
    }

    private void updatePlay(Graphics graphics) {
        // Past 12, the turn is forced to end at the goal with the count held at 12, the same as
        // updateFinish does at 12 or more.
        if (this.background.pendingOffset > 12) {
            this.bonusTimer = 60;
            this.nextScreen = 209;
            this.cursor2.posX = this.board.goalX;
            this.board.cursorX = this.board.goalX;
            this.cursor2.posY = this.board.goalY;
            this.board.cursorY = this.board.goalY;
            this.done[this.currentPlayer] = true;
            this.active[this.currentPlayer] = true;
            this.positions[this.currentPlayer][0] = this.board.goalX;
            this.positions[this.currentPlayer][1] = this.board.goalY;
            this.counts[this.currentPlayer] = 12;
            this.background.pendingOffset = 12;
        }

        if (this.clearedLevel) {
            // Runs for about 31 frames. A nonzero exitFlag jumps the counter to 30, and since
            // exitFlag is cleared below, the fade ends two frames later.
            if (this.fadeCounter <= 30) {
                ++this.fadeCounter;
                if (this.exitFlag != 0) {
                    this.exitFlag = 0;
                    this.fadeCounter = 30;
                }
            }
            else {
                this.clearedLevel = false;
                if (this.hasContinue && this.selectedIndex == -1 && this.cursor2.state != 9 && (this.inputFlags & 32) == 0) {
                    this.selectedIndex = 5;
                    this.animFrame = 0;
                }
            }

            this.exitFlag = 0;
        }

        // State 7 with a nonzero subState draws only the scene and cursor2. The busy case below
        // also runs the animation, the background and the cursor. Otherwise only
        // background.handleKey runs.
        if (this.cursor2.state == 7 && this.cursor2.subState != 0) {
            this.background2.renderFrame(graphics);
            this.board.drawTerrainAt(this.frameCounter, graphics);
            this.cursor2.update(graphics);
        }
        else if (this.cursor2.state == 7 || this.animation.state != 4 || this.clearPending || this.cursor2.state == 9 || this.background.state != 4 && this.background.state != 5 && this.background.state != 6) {
            this.background2.renderFrame(graphics);
            this.board.drawTerrainAt(this.frameCounter, graphics);
            this.cursor2.update(graphics);
            this.animation.updateState(this.exitFlag, graphics);
            this.background.handleKey(this.exitFlag);
            this.cursor.paint(graphics);
        }
        else {
            this.background.handleKey(this.exitFlag);
        }

        if (this.cursor2.state == 2) {
            byte terrain;
            if ((terrain = this.board.terrainAt(this.cursor2.posX, this.cursor2.posY)) != 5 && terrain != 2) {
                if (terrain == 7) {
                    // pathLength is read from the static Geometry.pointCount straight after the
                    // line is traced, before any other Geometry call can change it.
                    Geometry.bresenhamLine(this.cursor2.lastPos[0], this.cursor2.lastPos[1], this.cursor2.posX, this.cursor2.posY, this.cursor2.path);
                    this.cursor2.pathLength = (short) Geometry.pointCount;
                    this.cursor2.findLandingPoint();
                }

                if (this.phase2 == 6) {
                    this.counts[this.currentPlayer] = this.background.pendingOffset;
                    boolean roundOver = this.awardLockedRanks();
                    if (roundOver) {
                        this.finishHole();
                        this.applySelection();
                        this.board.resetForLevel();
                        this.swapBestPair();
                        this.dealIndex = 0;
                        this.computeTotals(this.difficulty);
                        this.nextScreen = 210;
                        this.cursor.mode = 1;
                        this.menu.scrollOffset = 240;
                        return;
                    }
                }

                if (this.board.terrainAt(this.cursor2.posX, this.cursor2.posY) == 5) {
                    this.nextScreen = 208;
                    if (this.playerCount > 1) {
                        this.active[this.currentPlayer] = true;
                        this.positions[this.currentPlayer][0] = this.cursor2.posX;
                        this.positions[this.currentPlayer][1] = this.cursor2.posY;
                        this.counts[this.currentPlayer] = this.background.pendingOffset;
                        this.insertIntoOrder();
                        this.applySelection();
                    }
                }
                else {
                    this.nextScreen = 201;
                    if (this.playerCount > 1) {
                        this.active[this.currentPlayer] = false;
                        this.positions[this.currentPlayer][0] = this.cursor2.posX;
                        this.positions[this.currentPlayer][1] = this.cursor2.posY;
                        this.counts[this.currentPlayer] = this.background.pendingOffset;
                        this.applySelection();
                    }
                }
            }
            else if (terrain == 5) {
                if (this.phase2 == 6) {
                    this.counts[this.currentPlayer] = this.background.pendingOffset;
                    boolean roundOver = this.awardLockedRanks();
                    if (roundOver) {
                        this.finishHole();
                        this.applySelection();
                        this.board.resetForLevel();
                        this.swapBestPair();
                        this.dealIndex = 0;
                        this.computeTotals(this.difficulty);
                        this.nextScreen = 210;
                        this.cursor.mode = 1;
                        this.menu.scrollOffset = 240;
                        return;
                    }
                }

                this.nextScreen = 208;
                if (this.playerCount > 1) {
                    this.active[this.currentPlayer] = true;
                    this.positions[this.currentPlayer][0] = this.cursor2.posX;
                    this.positions[this.currentPlayer][1] = this.cursor2.posY;
                    this.counts[this.currentPlayer] = this.background.pendingOffset;
                    this.insertIntoOrder();
                    this.applySelection();
                }
            }
            else if (terrain == 2) {
                if (this.playerCount > 1) {
                    this.active[this.currentPlayer] = true;
                    this.done[this.currentPlayer] = true;
                    this.positions[this.currentPlayer][0] = this.cursor2.posX;
                    this.positions[this.currentPlayer][1] = this.cursor2.posY;
                    this.counts[this.currentPlayer] = this.background.pendingOffset;
                }

                this.bonusTimer = 60;
                this.nextScreen = 209;
            }

            // On screen 209 the reset is put off, because the 60-frame wait set just above still
            // has to run.
            if (this.nextScreen != 209) {
                this.board.resetForLevel();
                this.background2.rebuild(false);
                this.cursor2.resetState();
                this.cursor.open(false);
                this.background.reset();
                this.animation.reset();
                this.board.resetShot();
                this.cursorTarget = 103;
                this.cursorKey = 0;
                this.clearPending = false;
                this.nextState = 112;
            }
        }
        else if (this.cursor2.state == 8 || this.cursor2.state == 12) {
            this.bonusTimer = 20;
            this.board.resetPosition();
            // The chained assignment puts both the board cursor and cursor2 back at the last
            // position before the shot.
            this.board.cursorX = this.cursor2.posX = this.cursor2.lastPos[0];
            this.board.cursorY = this.cursor2.posY = this.cursor2.lastPos[1];
            frameRate = 1;
            this.nextScreen = 206;
        }

        if (this.exitFlag == 7 && this.cursor2.state == -1) {
            this.playSound(8);
            this.board.toggleAimMode();
        }
        if (this.exitFlag == 6 && this.animation.state == 1) {
            this.playSound(7);
            this.menu.paused = true;
            this.menu.closing = false;
            this.menu.select(4, -1);
            this.menu.savedAction = 208;
            this.nextState = 102;
        }

    }

    private void updateFinish(Graphics graphics) {
        if (this.cursor.promptState == 0 && this.bonusTimer == 0 && this.cursor.hasHint()) {
            frameRate = 2;
            this.cursor.promptState = 1;
            this.bonusTimer = 20;
            if (HoleRenderer.hintType == 1) {
                this.playSound(9);
            }
            else if (HoleRenderer.hintType == 2) {
                this.playSound(0);
            }

        }
        else {
            this.background2.renderFrame(graphics);
            this.board.renderViewAt(this.exitFlag, graphics);
            this.animation.updateState(this.exitFlag, graphics);
            this.cursor.paint(graphics);
            if (this.cursor2.arcType == 0) {
                this.cursor2.render(graphics);
            }

            // A pendingOffset of 12 or more ends the turn at the goal, and counts and
            // pendingOffset are capped at 12.
            if (this.background.pendingOffset >= 12) {
                this.bonusTimer = 60;
                this.nextScreen = 209;
                this.cursor2.posX = this.board.goalX;
                this.board.cursorX = this.board.goalX;
                this.cursor2.posY = this.board.goalY;
                this.board.cursorY = this.board.goalY;
                this.done[this.currentPlayer] = true;
                this.active[this.currentPlayer] = true;
                this.positions[this.currentPlayer][0] = this.board.goalX;
                this.positions[this.currentPlayer][1] = this.board.goalY;
                this.counts[this.currentPlayer] = 12;
                this.background.pendingOffset = 12;
            }

            // Waits here until the timer runs out and promptState has caught up to frameRate - 1.
            // exitFlag 5 cuts the timer to zero.
            if (this.bonusTimer > 0 || this.cursor.promptState < frameRate - 1) {
                if (this.exitFlag == 5) {
                    if (this.clearPending) {
                        this.cursorKey = 100;
                    }

                    this.bonusTimer = 0;
                }
                else {
                    this.animation.updateState(this.exitFlag, graphics);
                }

                if (this.bonusTimer > 0) {
                    --this.bonusTimer;
                }

            }
            else {
                if (this.phase2 == 6) {
                    this.counts[this.currentPlayer] = this.background.pendingOffset;
                    boolean roundOver = this.awardLockedRanks();
                    if (roundOver) {
                        this.finishHole();
                        this.applySelection();
                        this.board.resetForLevel();
                        boolean tied = false;
                        int i;
                        // Only the first player in order is compared with the others. Any equal
                        // score means every player gets 0. Otherwise the first gets 1 and the rest
                        // get -1, overwriting the stored stroke values for this difficulty.
                        byte firstScore = this.scores[this.order[0] * 18 + this.difficulty - 1];
                        for (i = 1; i < this.playerCount; i++) {
                            if (this.scores[this.order[i] * 18 + this.difficulty - 1] == firstScore) {
                                tied = true;
                                break;
                            }
                        }

                        for (i = 0; i < this.playerCount; i++) {
                            if (!tied && i == 0) {
                                this.scores[this.order[0] * 18 + this.difficulty - 1] = 1;
                            }
                            else if (tied) {
                                this.scores[this.order[i] * 18 + this.difficulty - 1] = 0;
                            }
                            else {
                                this.scores[this.order[i] * 18 + this.difficulty - 1] = -1;
                            }
                        }

                        this.dealIndex = 0;
                        this.computeTotals(this.difficulty);
                        this.nextScreen = 210;
                        this.cursor.mode = 1;
                        this.menu.scrollOffset = 240;
                        return;
                    }
                }

                if (this.board.terrainAt(this.cursor2.posX, this.cursor2.posY) == 5) {
                    this.nextScreen = 208;
                    this.cursorTarget = 103;
                    this.cursorKey = 0;
                    this.clearPending = false;
                    this.nextState = 112;
                    // In this one case the hole is reset at once and the method returns, skipping
                    // the multi-player bookkeeping below.
                    if (this.phase2 == 3 && this.difficulty == 18 && (this.choice == 0 && this.frameCount == 1 || this.choice == 1 && this.frameCount == 2 || this.choice == 2 && this.frameCount == 4)) {
                        this.board.resetForLevel();
                        this.background2.rebuild(false);
                        this.cursor2.resetState();
                        this.cursor.open(false);
                        this.background.reset();
                        this.animation.reset();
                        this.board.resetShot();
                        this.computeTotals(this.difficulty);
                        return;
                    }

                    if (this.playerCount > 1) {
                        boolean notAllActive = false;
                        this.active[this.currentPlayer] = true;
                        this.positions[this.currentPlayer][0] = this.cursor2.posX;
                        this.positions[this.currentPlayer][1] = this.cursor2.posY;
                        this.counts[this.currentPlayer] = this.background.pendingOffset;
                        // When the ball rests more than 3 from the goal and not every listed
                        // player is active yet, the next screen is 201. Otherwise it is 208.
                        if (Geometry.distance(this.cursor2.posX, this.cursor2.posY, this.board.goalX, this.board.goalY) > 3) {
                            boolean allActive = true;

                            for (int i = 0; i < this.playerCount; i++) {
                                if (!this.active[this.order[i]]) {
                                    allActive = false;
                                    break;
                                }
                            }

                            if (!allActive) {
                                notAllActive = true;
                            }
                        }

                        this.nextScreen = notAllActive ? 201 : 208;
                        this.insertIntoOrder();
                        this.applySelection();
                        this.board.resetForLevel();
                        this.background2.rebuild(false);
                        this.cursor.open(false);
                        this.background.reset();
                        this.animation.reset();
                        this.board.resetShot();
                    }
                }
                else {
                    this.nextScreen = 201;
                    if (this.playerCount > 1) {
                        this.positions[this.currentPlayer][0] = this.cursor2.posX;
                        this.positions[this.currentPlayer][1] = this.cursor2.posY;
                        this.counts[this.currentPlayer] = this.background.pendingOffset;
                        this.insertIntoOrder();
                        this.applySelection();
                    }

                    this.cursorTarget = 103;
                    this.cursorKey = 0;
                    this.clearPending = false;
                    this.nextState = 112;

                }

                this.board.resetForLevel();
                this.background2.rebuild(false);
                this.cursor2.resetState();
                this.cursor.open(false);
                this.background.reset();
                this.animation.reset();
                this.board.resetShot();
            }
        }
    }

    private void updateScore(Graphics graphics) {
        // bonusTimer is 60 only on the first frame of the wait, so this drawing and sound happen
        // once per wait.
        if (this.nextState != 112 && !this.clearPending && this.bonusTimer == 60) {
            if (this.board.terrainAt(this.cursor2.posX, this.cursor2.posY) == 2) {
                this.board.drawTerrainAt(0, graphics);
            }

            // Sound 2 plays when pendingOffset is below board.speed.
            if (this.background.pendingOffset - this.board.speed <= -1) {
                this.playSound(2);
            }
        }

        if (this.bonusTimer == 0) {
            if (this.phase2 == 3) {
                // cumulative odds per opponent tier and skill level, rolled to pick each opponent's hole result
                byte[] odds = new byte[]{5, 8, 72, 10, 5, 4, 7, 72, 11, 6, 3, 6, 72, 12, 7, 4, 7, 72, 11, 6, 3, 6, 72, 12, 7, 2, 5, 72, 13, 8, 3, 6, 72, 12, 7, 2, 5, 72, 13, 8, 1, 4, 72, 14, 9};
                // scores holds 18 bytes per player, indexed by player * 18 + difficulty - 1, so
                // difficulty must be 1 to 18. Here frameCount - 1 is used as the player row.
                this.scores[(this.frameCount - 1) * 18 + this.difficulty - 1] = (byte)this.background.pendingOffset;
                boolean tieAdjusted = false;
                boolean breakTies = false;
                // && binds tighter than ||, so the difficulty == 18 test applies only to the
                // choice == 2 case here.
                if (this.choice == 0 && this.frameCount == 1 || this.choice == 1 && this.frameCount == 2 || this.choice == 2 && this.frameCount == 4 && this.difficulty == 18) {
                    breakTies = true;
                }

                // After the sort below, every opponent's totals move with its ids entry, so this
                // player's slot is found again afterwards by its id of 99.
                this.handTotals[this.currentIndex] = this.difficulty;
                // scores2 keeps a running total relative to STEP_SIZES for that difficulty. For
                // example, pendingOffset 6 on difficulty 1, where STEP_SIZES[0] is 4, adds +2.
                this.scores2[this.currentIndex] = this.scores2[this.currentIndex] + (this.background.pendingOffset - STEP_SIZES[this.difficulty - 1]);

                for (int i = 0; i < 30; i++) {
                    if (i != this.currentIndex) {
                        // Math.abs(...) % 10 values of 6 to 9 advance the opponent by 2 and the
                        // rest by 1, so it advances by 2 about 4 times in 10.
                        this.handTotals[i] += Math.abs(this.random.nextInt()) % 10 > 5 ? 2 : 1;
                        // An opponent that has reached 18 is clamped there and gets no further
                        // score changes.
                        if (this.handTotals[i] > 18) {
                            this.handTotals[i] = 18;
                        }
                        else {
                            int target = Math.abs(this.random.nextInt()) % 100;
                            int skill = this.choice <= 0 ? 2 : (this.choice <= 1 ? 1 : 0);
                            // The row start is (ids[i] / 10) * 15 + skill * 5. For example, ids[i]
                            // = 12 and skill 1 give 1 * 15 + 5 = 20.
                            int index = this.ids[i] / 10 * 3 * 5 + skill * 5;
                            int total = odds[index];
                            if (this.ids[i] == 0) {
                                total += 3;
                            }

                            // Walks along the row, adding entries until the running total reaches
                            // the roll of 0 to 99. The final index is the chosen column.
                            while (total < target) {
                                total += odds[++index];
                            }

                            // Column 0 gives -2, column 2 gives 0 and column 4 gives +2.
                            int delta = index % 5 - 2;
                            this.scores2[i] += delta;
                            // On a tie with this player: if this player's last entry in scores is
                            // at least STEP_SIZES[17], only the first tying opponent is moved down
                            // by one. Otherwise every tying opponent is moved up by one.
                            if (breakTies && this.scores2[i] == this.scores2[this.currentIndex]) {
                                if (this.scores[(this.frameCount - 1) * 18 + 17] >= STEP_SIZES[17]) {
                                    if (!tieAdjusted) {
                                        this.scores2[i]--;
                                        tieAdjusted = true;
                                    }
                                }
                                else {
                                    this.scores2[i] += 1;
                                }
                            }
                        }
                    }
                }

                // Exchange sort, ascending by scores2, with ties put in order by the smaller
                // handTotals. All three arrays are swapped together so that each index still
                // describes one opponent.
                for (int i = 1; i < 30; i++) {
                    for (int j = 0; j < i; j++) {
                        if (this.scores2[i] < this.scores2[j] || this.scores2[i] == this.scores2[j] && this.handTotals[i] < this.handTotals[j]) {
                            int tmp = this.scores2[i];
                            this.scores2[i] = this.scores2[j];
                            this.scores2[j] = tmp;
                            tmp = this.handTotals[i];
                            this.handTotals[i] = this.handTotals[j];
                            this.handTotals[j] = tmp;
                            tmp = this.ids[i];
                            this.ids[i] = this.ids[j];
                            this.ids[j] = tmp;
                        }
                    }
                }

                // Ranks are shared on equal scores and then skip ahead. For example, scores -3,
                // -3, -1 give ranks 1, 1, 3, because run counts how many entries share the current
                // rank.
                int rank = 1;
                int run = 1;

                for (int i = 0; i < 30; i++) {
                    if (i > 0) {
                        if (this.scores2[i] > this.scores2[i - 1]) {
                            rank += run;
                            run = 1;
                        }
                        else {
                            ++run;
                        }

                        this.pieceIds[i] = rank;
                    }

                    // ids value 99 marks this player's entry, and it is found again after the
                    // sort.
                    if (this.ids[i] == 99) {
                        this.currentIndex = i;
                    }
                }

                this.dealIndex = 0;
                this.computeTotals(this.difficulty);
                this.nextScreen = 210;
                this.cursor.mode = 0;
                this.cursorTarget = 103;
                this.cursorKey = 0;
                this.clearPending = false;
                this.nextState = 112;
            }
            else if (!this.changed) {
                this.scores[this.difficulty - 1] = (byte)this.background.pendingOffset;
                this.dealIndex = 0;
                this.computeTotals(this.difficulty);
                this.nextScreen = 210;
                this.cursor.mode = 1;
                this.cursorTarget = 103;
                this.cursorKey = 0;
                this.clearPending = false;
                this.nextState = 112;
            }
            else {
                // With one player, only the order[0] row is stored. With more, every listed
                // player's counts are copied into its row.
                this.scores[this.order[0] * 18 + this.difficulty - 1] = (byte)this.background.pendingOffset;
                if (this.playerCount > 1) {
                    for (int i = 0; i < this.playerCount; i++) {
                        this.scores[this.order[i] * 18 + this.difficulty - 1] = (byte)this.counts[this.order[i]];
                    }

                    boolean allDone = true;
                    this.awardLockedRanks();

                    for (int i = 0; i < this.playerCount; i++) {
                        if (!this.done[this.order[i]]) {
                            allDone = false;
                            break;
                        }
                    }

                    if (allDone) {
                        this.finishHole();
                        this.applySelection();
                        this.board.resetForLevel();
                        if (this.phase2 == 6) {
                            this.swapBestPair();
                        }

                        this.dealIndex = 0;
                        this.computeTotals(this.difficulty);
                        this.nextScreen = 210;
                        this.cursor.mode = 1;
                        this.menu.scrollOffset = 240;
                    }
                    else {
                        this.insertIntoOrder();
                        this.applySelection();
                        // The next screen depends on whether the player now first in order is
                        // active.
                        this.nextScreen = this.active[this.order[0]] ? 208 : 201;
                        this.keyHeld = false;
                        this.board.resetForLevel();
                        this.background2.rebuild(false);
                        this.cursor2.resetState();
                        this.cursor.open(false);
                        this.background.reset();
                        this.animation.reset();
                        this.board.resetShot();
                    }

                    this.cursorTarget = 103;
                    this.cursorKey = 0;
                    this.clearPending = false;
                    this.nextState = 112;
                }
                else {
                    this.dealIndex = 0;
                    this.computeTotals(this.difficulty);
                    this.nextScreen = 210;
                    this.cursor.mode = 1;
                    this.cursorTarget = 103;
                    this.cursorKey = 0;
                    this.clearPending = false;
                    this.nextState = 112;
                }
            }
        }

        // The countdown runs only while no state change is pending. exitFlag 5 ends it early.
        if (this.nextState != 112 && !this.clearPending) {
            if (this.exitFlag == 5) {
                this.bonusTimer = 0;
            }

            if (this.bonusTimer > 0) {
                --this.bonusTimer;
            }
        }
    }
}
