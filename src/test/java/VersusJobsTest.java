import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Stroke play and match play against the computer, with the sudden-death play-off (JOBS.md J10,
 * J13, J14), through the running MIDlet's keys.
 * To keep it fast, shots are played with the PLAY key (5) that an auto-play turn offers (but for
 * the hand-over after a ball rolls onto the green, which PLAY does not reach): the
 * computer's turns offer it, and for the player's ball the test raises cpuTurnPending and
 * ShotController.computerTurn as applyCurrentPlayer does for the computer. Where a result must be
 * fixed, the strokes are set in strokeCounts[] on screen 209 once both players have holed out
 * (before updateScore stores them), or, on a scorecard, the hole number (currentHole) and the
 * earlier holes' scores[] are set before OK. recordMatchHole, settleMatchHole, evaluateResult,
 * isRoundDecided and the play-off code then decide as in play. Texts (HUD, scorecard, map label,
 * result) are checked by drawing the expected text with the game's font code over a copy of the
 * screen: no pixel may change.
 */
@RunWith(GameHarness.Runner.class)
public class VersusJobsTest extends GameHarness {
    static final int OK = SOFT_LEFT, BACK = SOFT_RIGHT;
    GameState g;

    static void waitFor(String what, BooleanSupplier condition, int frames) {
        assertTrue(what, GameHarness.waitFor(condition, frames));
    }

    /** Starts the MIDlet without sound; PLAY, VERSUS, STROKE PLAY or MATCH PLAY, a name: golfer select (108). */
    void start(boolean match) {
        g = toMenu(GameHarness.start(), false);
        press(DOWN, FIRE, DOWN, FIRE);
        if (match) {
            press(DOWN);
        }
        press(FIRE);
        waitState(107);
        press(OK);
        waitState(108);
    }

    void startOut(boolean match) {
        start(match);
        outAmateur();
    }

    /** From golfer select: golfer 1, OUT, AMATEUR; then the first shot view of hole 1. */
    void outAmateur() {
        press(OK);
        waitState(119);
        // Both lists open on their second row (IN, PRO).
        press(UP, OK);
        waitState(110);
        press(UP, OK);
        waitTurn();
    }

    boolean ready() {
        return g.nextState == 103 && !g.wipeOpening && (g.nextScreen == 201 || g.nextScreen == 208) && g.shotController.state == 1;
    }

    void waitTurn() {
        waitFor("a shot view", this::ready, 300);
    }

    /** Lets the computer's turns play (PLAY) until the player's turn shows its HUD. */
    void waitPlayerTurn() {
        waitFor("the player's turn", () -> {
            // FIRE only moves the computer's turns and screen 204 along, never the player's own
            // shot.
            if (g.nextState == 103 && (ready() && g.cpuTurn || g.nextScreen == 204)) {
                press(FIRE);
            }
            return ready() && g.currentPlayer == 0 && !g.cpuTurn && !g.turnIntro && g.shotMeter.state == 0;
        }, 3000);
        // Two frames let the HUD draw before any text on it is checked.
        GameHarness.frames(2);
    }

    /**
     * Plays the hole to its scorecard with PLAY. With h > 0, once both have holed out their strokes
     * become h (player) and c (computer); while only one has, its count is raised to 11 so that the
     * other can still win the hole and plays on.
     */
    void playHole(int h, int c) {
        autoPlay("the scorecard", () -> g.nextState == 103 && g.nextScreen == 210 && !g.wipeOpening, h, c);
        GameHarness.frames(3);
    }

    /** Plays both balls with PLAY until the condition holds; h and c as for playHole. */
    void autoPlay(String what, BooleanSupplier until, int h, int c) {
        // A one-element array, so the lambda can record that strokes were set; with h == 0 nothing
        // is to be set and the final assertion passes.
        boolean[] set = {h == 0};
        waitFor(what, () -> {
            if (until.getAsBoolean()) {
                return true;
            }
            // Strokes are written only while screen 209 waits, before updateScore stores them;
            // FIRE then moves on.
            if (g.nextState == 103 && g.nextScreen == 209 && g.waitTimer > 0 && g.waitTimer < 60) {
                if (h > 0 && g.holedOut[0] && g.holedOut[1]) {
                    g.strokeCounts[0] = h;
                    g.strokeCounts[1] = c;
                    set[0] = true;
                } else if (h > 0) {
                    // Until both have holed out, the count is raised again on each pass while
                    // screen 209 waits.
                    g.strokeCounts[g.currentPlayer] = 11;
                }
                press(FIRE);
            } else if (g.nextState == 103 && (g.nextScreen == 204 || (g.nextScreen == 201 || g.nextScreen == 208) && g.shotController.state == 1)) {
                // Only the player's own shot view needs the computer flags raised; the computer's
                // turns already offer PLAY, and screen 204 only needs FIRE.
                if (g.currentPlayer == 0 && g.nextScreen != 204) {
                    ShotController.computerTurn = true;
                    g.cpuTurnPending = true;
                }
                press(FIRE);
            }
            return false;
        }, 4000);
        // Fails if the scorecard came without both players holing out on screen 209 while strokes
        // were to be set.
        assertTrue("strokes set on 209", set[0]);
    }

    /** Asserts that drawing text as menu.drawTextAt(text, x, y, font, g, align) would change no pixel of the screen. */
    void assertShows(String text, int x, int y, int font, int align) {
        // The text may appear only after a redraw, so it is looked for over ten frames.
        waitFor("\"" + text + "\" on the screen", () -> shows(text, x, y, font, align), 10);
    }

    boolean shows(String text, int x, int y, int font, int align) {
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) GameHarness.screen.getDisplayImage()).getImage();
        int[] was = screen.getRGB(0, 0, 240, 320, null, 0, 240);
        Image copy = Image.createImage(240, 320);
        // The text is drawn on a copy, so the real display is never touched by the check.
        copy.getGraphics().drawRGB(was, 0, 240, 0, 0, 240, 320, false);
        int width = g.menu.drawTextAt(text, x, y, font, copy.getGraphics(), align);
        int[] now = new int[240 * 320];
        copy.getRGB(now, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < now.length; i++) {
            // Only the colour bits are compared, so an alpha byte that differs between the screen
            // and its copy does not count as a change.
            if (((now[i] ^ was[i]) & 0xffffff) != 0) {
                return false;
            }
        }
        // Text that draws nothing would leave every pixel as it was, so a zero width counts as not
        // shown.
        return width > 0;
    }

    /** Where the scorecard draws the score of player p on a hole: front nine at the top, back nine below. */
    void assertCard(String text, int p, int hole) {
        // The row follows the play order, not the player index.
        int row = g.order[0] == p ? 0 : 1;
        if (hole > 9) {
            // The back nine starts at x 8: hole 12 on the second row gives x = 2 * 18 + 8 = 44 and
            // y = 200 + 15 + 2 = 217.
            assertShows(text, (hole - 10) * 18 + 8, 200 + row * 15 + 2, 2, 2);
        } else {
            // Hole 1 on the first row gives x = 53 + 0 + 8 = 61 and y = 72.
            assertShows(text, 53 + (hole - 1) * 18 + 8, 70 + row * 15 + 2, 2, 2);
        }
    }

    /** OK on the scorecard: the final result (resultPage 3) shows text t. */
    void assertResult(int t) {
        press(OK);
        waitFor("the result", () -> g.holeRenderer.resultPage == 3 && !g.wipeOpening, 200);
        GameHarness.frames(3);
        assertShows(g.labels[t], 120, 158, 1, 2);
    }

    static byte[] progress() throws Exception {
        // Opened without creating it, so the store must already have been written by the game.
        RecordStore store = RecordStore.openRecordStore("P", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    int distance(int p) {
        return Geometry.distance(g.positions[p][0], g.positions[p][1], g.course.goalX, g.course.goalY);
    }

    @Test
    public void j10CourseLengthSetsHolesAndTwoPlayers() {
        start(false);
        press(OK);
        waitState(119);
        assertEquals(2, g.menuRow);
        // Down from IN: 18 HOLES, then round to OUT.
        press(DOWN, DOWN, OK);
        waitState(110);
        assertEquals(0, g.holeSet);
        assertEquals(1, g.currentHole);
        assertEquals(2, g.playerCount);
        press(BACK);
        waitState(119);
        assertEquals(1, g.menuRow);
        press(DOWN, OK);
        waitState(110);
        assertEquals(1, g.holeSet);
        assertEquals(10, g.currentHole);
        press(BACK);
        waitState(119);
        press(DOWN, OK);
        waitState(110);
        assertEquals(2, g.holeSet);
        assertEquals(1, g.currentHole);
        press(BACK);
        waitState(119);
        press(BACK);
        waitState(108);
    }

    @Test
    public void j11PlayingAsVijayDrawsAProOfTheLevel() {
        start(false);
        // As after a stroke play win: VIJAY is the fifth golfer.
        g.strokePlayWon = true;
        press(UP);
        assertEquals(4, g.golferMenuRow);
        press(OK);
        waitState(119);
        assertTrue(g.playingVijay);
        press(OK);
        waitState(110);
        press(DOWN, OK);
        waitTurn();
        assertEquals(2, g.skillLevel);
        // MASTER draws from the first ten names; VIJAY among them is renamed JUAN.
        assertTrue("" + g.opponentIndex, g.opponentIndex >= 0 && g.opponentIndex < 10);
        String pro = g.opponentIndex == 0 ? "JUAN" : g.playerNames[g.opponentIndex];
        assertEquals(pro, g.opponentName);
        assertEquals("VIJAY", g.nameText);
        assertSame(g.attributeTable[4], g.activeAttributes);
        autoPlay("the rival's turn", () -> g.currentPlayer == 1 && g.nextState == 103 && g.nextScreen == 201, 0, 0);
        assertEquals(pro, g.nameText);
        assertTrue(ShotController.computerTurn);
    }

    @Test
    public void aNewRoundStartsWithNeitherPlayerDone() {
        start(false);
        // As an earlier round leaves them when a one-player game came between: the new game then
        // cleared only one player's flags.
        g.holedOut[0] = g.holedOut[1] = true;
        outAmateur();
        assertFalse(g.holedOut[0] || g.holedOut[1]);
    }

    @Test
    public void j13TurnsFarthestFirstAndTheComputerPlaysAlone() {
        startOut(false);
        assertEquals(0, g.currentPlayer);
        assertEquals(g.userName, g.nameText);
        assertFalse(ShotController.computerTurn);
        waitPlayerTurn();
        assertShows(g.labels[77] + " -", 5, 100, 0, 0);
        // A real AMATEUR swing: address, start the bar, hit.
        press(FIRE);
        GameHarness.frames(3);
        press(FIRE);
        GameHarness.frames(10);
        press(FIRE);
        // VIJAY, still on the tee, is farther from the hole and plays next.
        waitFor("VIJAY's turn", () -> g.currentPlayer == 1 && ready(), 1000);
        assertTrue(g.strokeCounts[0] > 0);
        assertEquals("VIJAY", g.nameText);
        assertSame(g.attributeTable[4], g.activeAttributes);
        assertEquals(14, g.spriteVersion);
        assertTrue(ShotController.computerTurn);
        assertTrue(g.cpuTurn);
        // No key: the computer chooses and plays its shot.
        waitFor("VIJAY's shot", () -> g.strokeCounts[1] > 0 && ready(), 1000);
        // After both tee shots the ball first in order is the farther one, unless it already lies
        // within 3 of the hole.
        assertTrue(distance(g.order[0]) >= distance(g.order[1]) || distance(g.order[0]) <= 3);
        waitFor("the player's turn", () -> g.currentPlayer == 0 && ready() && g.shotMeter.state == 0 && !g.turnIntro, 2000);
        // On the map VIJAY's ball carries his name.
        press(OK);
        waitFor("the map", () -> g.nextScreen == 202, 100);
        GameHarness.frames(3);
        assertShows("VIJAY", g.course.toScreenX(g.positions[1][0]) - 1, g.course.toScreenY(g.positions[1][1]) - 15, 1, 2);
    }

    @Test
    public void afterABallRollsOntoTheGreenTheNextPlayerGetsTheViewAndClubOfHisOwnLie() {
        // Match play from a tee moved back on the fairway, VIJAY's ball nearer the pin.
        Field.teeAndCupPoints[2][1] = 382;
        startOut(true);
        // No wind keeps the swing's landing point the same on every run.
        g.scenery.windDirection = g.scenery.windSpeed = 0;
        waitFor("the player's turn", () -> ready() && g.shotMeter.state == 0 && !g.turnIntro, 500);
        // VIJAY's ball is moved nearer the pin before the player's swing.
        g.positions[1][1] = 260;
        // A real AMATEUR swing leaves the player's ball on the fairway, farther than VIJAY's.
        ShotMeter m = g.shotMeter;
        press(FIRE);
        waitFor("the bar", () -> m.state == 2, 100);
        press(FIRE);
        // Hitting at 30 or more power is what leaves the ball on terrain 8, which the test then
        // asserts.
        waitFor("the power", () -> m.currentPower >= 30, 100);
        press(FIRE);
        waitFor("VIJAY's turn", () -> g.currentPlayer == 1 && ready(), 1000);
        assertEquals(8, g.course.terrainAt(g.positions[0][0], g.positions[0][1]));
        // No key: VIJAY's approach comes down on the green and rolls there (208).
        waitFor("VIJAY on the green", () -> g.nextScreen == 208 && g.currentPlayer == 1, 1000);
        waitFor("the player's turn", () -> g.currentPlayer == 0 && ready(), 1000);
        assertEquals(5, g.course.terrainAt(g.positions[1][0], g.positions[1][1]));
        assertEquals(201, g.nextScreen);
        assertTrue("club " + m.club, m.club < 14);
    }

    @Test
    public void j13StrokePlayTotalsDecideAndAWinUnlocksVijay() throws Exception {
        startOut(false);
        playHole(4, 5);
        assertEquals(1, g.holeRenderer.resultPage);
        assertEquals(4, g.scores[0]);
        assertEquals(5, g.scores[18]);
        assertCard("4", 0, 1);
        assertCard("5", 1, 1);
        // Holes 2-8 level at 4: the last hole starts one stroke up, and the HUD says so.
        g.currentHole = 8;
        for (int h = 1; h < 8; h++) {
            // Hole n is at index n - 1, the player's score at [n - 1] and the computer's at [18 +
            // n - 1]; with hole 1 at 4 and 5 this makes 32 against 33 before hole 9.
            g.scores[h] = g.scores[18 + h] = 4;
        }
        press(OK);
        waitTurn();
        assertEquals(9, g.currentHole);
        waitPlayerTurn();
        assertShows(g.labels[77] + " -1", 5, 100, 0, 0);
        // 36 against 37 after hole 9 halved in 4.
        playHole(4, 4);
        assertResult(79);
        press(OK);
        waitState(102);
        assertTrue(g.strokePlayWon);
        assertEquals(1, progress()[7]);
        assertEquals(0, progress()[6]);
    }

    @Test
    public void j14MatchHolesAreWonOrLostAndADecidedWinEndsEarly() throws Exception {
        startOut(true);
        playHole(0, 0);
        // d is 1 when the player took fewer strokes, -1 when more, 0 when level; the computer's
        // entry gets the opposite sign.
        int d = Integer.signum(g.strokeCounts[1] - g.strokeCounts[0]);
        assertEquals(d, g.scores[0]);
        assertEquals(-d, g.scores[18]);
        assertCard(d > 0 ? "O" : d < 0 ? "X" : "-", 0, 1);
        // Holes 1-5 won: five up with four to play ends the match.
        g.currentHole = 5;
        for (int h = 0; h < 5; h++) {
            // A won hole is 1 for the player and -1 for the computer.
            g.scores[h] = 1;
            g.scores[18 + h] = -1;
        }
        assertResult(80);
        assertEquals(10, g.currentHole);
        press(OK);
        waitState(102);
        assertTrue(g.matchPlayWon);
        assertEquals(1, progress()[6]);
        assertEquals(0, progress()[7]);
    }

    @Test
    public void j14bATieGoesToSuddenDeathOnShuffledHoles() {
        startOut(false);
        playHole(4, 4);
        // Hole 9 is the last of the nine, so OK ends the round at 36 each.
        g.currentHole = 9;
        for (int h = 1; h < 9; h++) {
            g.scores[h] = g.scores[18 + h] = 4;
        }
        press(OK);
        waitTurn();
        assertTrue(g.inPlayoff);
        assertEquals(3, g.holeSet);
        assertEquals(2, g.playerCount);
        assertEquals(0, g.playoffIndex);
        // A clone, so sorting to check that all 18 holes are present leaves the play-off order in
        // the game untouched.
        int[] deck = g.playoffHoles.clone();
        Arrays.sort(deck);
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18}, deck);
        assertEquals(g.playoffHoles[0], g.currentHole);
        // The play-off starts with all 72 score bytes cleared.
        assertArrayEquals(new byte[72], g.scores);
        // Level again: the next hole of the deck.
        playHole(5, 5);
        press(OK);
        waitTurn();
        assertTrue(g.inPlayoff);
        assertEquals(1, g.playoffIndex);
        assertEquals(g.playoffHoles[1], g.currentHole);
    }

    @Test
    public void matchHalvedOpenLostLevelAfterNineThenPlayoffLost() throws Exception {
        startOut(true);
        // A tied hole is halved: "-" for both.
        playHole(4, 4);
        assertEquals(0, g.scores[0]);
        assertEquals(0, g.scores[18]);
        assertCard("-", 0, 1);
        assertCard("-", 1, 1);
        // Holes 2-5 won: four up with four to play is still open.
        g.currentHole = 5;
        for (int h = 1; h < 5; h++) {
            g.scores[h] = 1;
            g.scores[18 + h] = -1;
        }
        press(OK);
        waitTurn();
        assertEquals(6, g.currentHole);
        waitPlayerTurn();
        assertShows("MATCH + 4", 5, 100, 0, 0);
        // Hole 6 lost: X.
        playHole(5, 3);
        assertEquals(-1, g.scores[5]);
        assertEquals(1, g.scores[23]);
        assertCard("X", 0, 6);
        // Holes 7-9 to the computer: four holes each after nine, a play-off.
        g.currentHole = 9;
        for (int h = 6; h < 9; h++) {
            g.scores[h] = -1;
            g.scores[18 + h] = 1;
        }
        press(OK);
        waitTurn();
        assertTrue(g.inPlayoff);
        assertEquals(3, g.holeSet);
        // The play-off hole lost ends it.
        playHole(5, 4);
        assertCard("X", 0, g.currentHole);
        assertResult(83);
        press(OK);
        waitState(102);
        assertFalse(g.matchPlayWon);
        assertEquals(0, progress()[6]);
    }
}
