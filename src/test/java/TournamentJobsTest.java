/*
 * Plays tournament mode from the play-type menus through name entry, golfer and level choice, the
 * intro, holes, leaderboard, scorecard, final result and top ten. Tests do not play shots: they
 * write the ball, stroke and hole fields and press FIRE, so that the putting screen finishes the
 * hole. freezeRivals and lastHole set the field of 30 entries and the round counters, so that one
 * hole stands for the end of a round. Assertions read the leaderboard arrays (entryScores,
 * entryHoles, entryRanks, entryIds) and bytes of the "P" record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Tournament jobs (JOBS.md J7-J9, J11, J12, J25): play type, name entry, golfer select, level,
 * intro, rounds, leaderboard, result and top ten, played through the running MIDlet's keys.
 * Holes are ended as the putting screen ends them when the ball drops (holeOut), not shot by shot.
 */
@RunWith(GameHarness.Runner.class)
public class TournamentJobsTest extends GameHarness {
    static final int OK = SOFT_LEFT, BACK = SOFT_RIGHT;
    GameState g;

    /** Starts the MIDlet, says no to sound, passes the title: main menu. */
    void toMenu() {
        g = toMenu(start(), false);
    }

    /** From the main menu: PLAY, TOURNAMENT, a name, a golfer row, a level; then the intro (118). */
    void toIntro(int golferDowns, int level) {
        // DOWN moves from 1 to PLAY, the first FIRE opens the play types, and the second takes
        // TOURNAMENT, which leads to name entry (107).
        press(DOWN, FIRE, FIRE);
        waitState(107);
        press(OK);
        waitState(108);
        for (int i = 0; i < golferDowns; i++) {
            press(DOWN);
        }
        press(OK);
        waitState(110);
        // The level list opens on PRO (2).
        for (int i = 2; i < level; i++) {
            press(DOWN);
        }
        for (int i = 2; i > level; i--) {
            press(UP);
        }
        press(OK);
        waitState(118);
    }

    /** From the intro: OK, then wait for the shot view of hole 1. */
    void startRound() {
        press(OK);
        // 201 is the shot view of the hole.
        assertTrue(GameHarness.waitFor(() -> g.nextState == 103 && g.nextScreen == 201, 300));
    }

    /** Ends the hole as updatePutting does when the ball drops: the ball in the cup, then screen 209; 5 skips the wait. */
    void holeOut(int strokes) {
        assertTrue(GameHarness.waitFor(() -> g.nextState == 103 && g.nextScreen == 201, 300));
        g.shotMeter.strokes = strokes;
        // Both the ball and the course position are set to the cup, so whichever one the putting
        // code reads, the ball is in.
        g.ball.posX = g.course.ballX = g.course.goalX;
        g.ball.posY = g.course.ballY = g.course.goalY;
        g.waitTimer = 60;
        g.nextScreen = 209;
        press(FIRE);
        // The wait also needs the wipe to be open, so that the next keys reach the leaderboard.
        assertTrue(GameHarness.waitFor(() -> g.nextState == 103 && g.nextScreen == 210 && g.holeRenderer.resultPage == 0 && !g.wipeOpening, 300));
    }

    /** Freezes the 29 rivals (they reached 18 holes) at the given scores, in field order. */
    void freezeRivals(int... scores) {
        for (int i = 0, r = 0; i < 30; i++) {
            if (i != g.playerEntry) {
                g.entryHoles[i] = 18;
                // The last given score repeats for the rest, so freezeRivals(2) puts every rival
                // at 2, and (-5, -3, 2) gives the first two rivals -5 and -3 and the others 2.
                g.entryScores[i] = scores[Math.min(r++, scores.length - 1)];
            }
        }
    }

    /** On hole 1 of a round: pretends it is hole 18 of round `round` at level `level`, ends it, leaves the scorecard. */
    void lastHole(int level, int round, int strokes) {
        assertTrue(GameHarness.waitFor(() -> g.nextState == 103 && g.nextScreen == 201, 300));
        g.skillLevel = level;
        g.roundCount = round;
        g.currentHole = 18;
        holeOut(strokes);
        // The first FIRE turns from the leaderboard to the scorecard, and the second leaves the
        // scorecard.
        press(FIRE);
        assertTrue(GameHarness.waitFor(() -> g.holeRenderer.resultPage == 1, 50));
        press(FIRE);
    }

    static byte[] record(String store) throws Exception {
        // create=false makes a missing store throw, and the helper expects record 1 to exist.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    @Test
    public void j7PlayTypeMenusAndFieldSetUp() {
        toMenu();
        press(DOWN, FIRE);
        assertTrue(GameHarness.waitFor(() -> g.menu.group == 1, 50));
        // In group 1, DOWN then FIRE opens group 2 with action 5 selected.
        press(DOWN, FIRE);
        assertTrue(GameHarness.waitFor(() -> g.menu.group == 2, 50));
        assertEquals(5, g.menu.selectedAction);
        press(DOWN);
        assertTrue(GameHarness.waitFor(() -> g.menu.selectedAction == 6, 50));
        // BACK returns to the parent group with the opening item selected.
        press(BACK);
        assertTrue(GameHarness.waitFor(() -> g.menu.group == 1, 50));
        assertEquals(4, g.menu.selectedAction);
        press(BACK);
        assertTrue(GameHarness.waitFor(() -> g.menu.group == 0, 50));
        // Stroke play: scorecards cleared, then the name entry.
        g.scores[40] = 7;
        // From PLAY, these keys open group 1, move to 4, open group 2 and take 5, stroke play.
        press(FIRE, DOWN, FIRE, FIRE);
        waitState(107);
        assertEquals(5, g.playMode);
        assertEquals(0, g.scores[40]);
        press(BACK);
        waitState(102);
        assertEquals(2, g.menu.group);
        g.scores[3] = 9;
        g.entryScores[0] = 5;
        // BACK, then UP to action 3 and FIRE, starts a tournament instead.
        press(BACK, UP, FIRE);
        waitState(107);
        assertEquals(3, g.playMode);
        assertEquals(1, g.playerCount);
        assertEquals(1, g.currentHole);
        assertEquals(0, g.scores[3]);
        // The player is placed in slot 10 to 19 of the 30-entry field.
        assertTrue(g.playerEntry >= 10 && g.playerEntry <= 19);
        for (int i = 0; i < 30; i++) {
            // Rival entry IDs match their slots, and the player's ID is 99.
            assertEquals(i == g.playerEntry ? 99 : i, g.entryIds[i]);
            assertEquals(0, g.entryScores[i]);
        }
    }

    @Test
    public void j8NameEntry() {
        toMenu();
        press(DOWN, FIRE, FIRE);
        waitState(107);
        press(DOWN, DOWN, UP);
        press(RIGHT);
        press(UP, UP);
        press(RIGHT, LEFT);
        assertTrue(GameHarness.waitFor(() -> g.cursorPos == 1, 50));
        // The codes read as userName "B_A   ": 0 is A, 1 is B, 42 is '_' and 43 is a blank.
        assertArrayEquals(new byte[] { 1, 42, 0, 43, 43, 43 }, g.nameCodes);
        press(OK);
        waitState(108);
        assertEquals("B_A   ", g.userName);
        press(BACK);
        waitState(107);
        press(BACK);
        waitState(102);
        assertEquals(1, g.menu.group);
        // BACK from the golfer select returns to name entry, and BACK again returns to the menu
        // with TOURNAMENT (3) selected.
        assertEquals(3, g.menu.selectedAction);
    }

    @Test
    public void allBlankNameIsRefused() {
        toMenu();
        press(DOWN, FIRE, FIRE);
        waitState(107);
        // UP on the first letter A gives a blank, so the name is all blank and OK is refused.
        press(UP, OK);
        GameHarness.frames(10);
        assertEquals(107, g.nextState);
        assertEquals("A     ", g.userName);
        // DOWN brings the letter back, and the name is accepted.
        press(DOWN, OK);
        waitState(108);
    }

    @Test
    public void j9GolferSelect() {
        toMenu();
        press(DOWN, FIRE, FIRE);
        waitState(107);
        press(OK);
        waitState(108);
        // The preview golfer moves on through its animations (the placeholder art looks the same in each).
        Set<Integer> preview = new HashSet<Integer>();
        // Waits until an animation repeats after at least two have been seen, which shows that the
        // preview moves on.
        assertTrue(GameHarness.waitFor(() -> !preview.add(g.shotController.golferAnim) && preview.size() > 1, 300));
        // With four golfers, four downs from row 0 wrap back to row 0.
        press(DOWN, DOWN, DOWN, DOWN);
        assertTrue(GameHarness.waitFor(() -> g.golferMenuRow == 0, 50));
        press(UP);
        press(OK);
        waitState(110);
        // chosenRow counts from 1, so menu row 3 gives chosenRow 4 and attribute row 3.
        assertEquals(4, g.chosenRow);
        assertTrue(g.playerAttributes == g.attributeTable[3] && g.activeAttributes == g.playerAttributes);
        assertFalse(g.playingVijay);
        press(BACK);
        waitState(108);
        press(BACK);
        waitState(107);
    }

    @Test
    public void j11LevelAndOverwriteQuestion() {
        toMenu();
        press(DOWN, FIRE, FIRE);
        waitState(107);
        press(OK);
        waitState(108);
        press(OK);
        waitState(110);
        // The level list opens on row 2.
        assertEquals(2, g.menuRow);
        press(DOWN, DOWN, UP);
        assertTrue(GameHarness.waitFor(() -> g.menuRow == 3, 50));
        // A saved round makes confirming a level ask before overwriting it, which is dialog type
        // 4.
        g.hasSave = true;
        press(OK);
        waitState(114);
        assertEquals(4, g.dialogType);
        // skillLevel keeps its old value until the question is answered.
        assertEquals(2, g.skillLevel);
        press(BACK);
        waitState(110);
        // Answering no keeps the chosen row.
        assertEquals(3, g.menuRow);
        press(OK);
        waitState(114);
        press(OK);
        waitState(118);
        startRound();
        // MASTER plays from the back tee (point 0 of the hole), AMATEUR from point 2.
        assertEquals(Field.teeAndCupPoints[0][0], g.course.startX);
        assertEquals(Field.teeAndCupPoints[0][1], g.course.startY);
    }

    @Test
    public void j12IntroScrollsAndStartsRoundOne() {
        toMenu();
        toIntro(0, 1);
        assertEquals(0, g.skillLevel);
        assertTrue("the intro lines scroll", GameHarness.waitFor(() -> g.introLine >= 2, 200));
        startRound();
        assertEquals(1, g.roundCount);
        assertEquals(1, g.currentHole);
        // AMATEUR starts from tee point 2.
        assertEquals(Field.teeAndCupPoints[2][0], g.course.startX);
        // The intro line counter is reset when the round starts.
        assertEquals(0, g.introLine);
    }

    @Test
    public void j12RoundsLeaderboardScorecardAndSave() throws Exception {
        toMenu();
        // One golfer row down and level row 2, which is skill level 1.
        toIntro(1, 2);
        startRound();
        holeOut(5);
        assertEquals(5, g.scores[0]);
        assertEquals(99, g.entryIds[g.playerEntry]);
        // Five strokes on the par-4 first hole make the player's total +1.
        assertEquals(1, g.entryScores[g.playerEntry]);
        assertEquals(1, g.entryHoles[g.playerEntry]);
        for (int i = 0; i < 30; i++) {
            // Rivals may have played one hole or two, and the field stays sorted by score.
            assertTrue(g.entryHoles[i] == 1 || g.entryHoles[i] == 2);
            assertTrue(i == 0 || g.entryScores[i - 1] <= g.entryScores[i]);
        }
        // The leaderboard opens three rows above the player; up/down scroll within windows 1..21.
        int top = g.playerEntry >= 20 ? 21 : Math.max(1, g.playerEntry - 2);
        assertTrue(GameHarness.waitFor(() -> g.holeRenderer.leaderboardTop == top, 50));
        press(UP, UP, UP, DOWN);
        assertTrue(GameHarness.waitFor(() -> g.holeRenderer.leaderboardTop == Math.max(1, top - 3) + 1, 50));
        press(FIRE);
        assertTrue(GameHarness.waitFor(() -> g.holeRenderer.resultPage == 1, 50));
        press(FIRE);
        assertTrue(GameHarness.waitFor(() -> g.nextState == 103 && g.nextScreen == 201, 300));
        assertEquals(2, g.currentHole);
        byte[] saved = record("P");
        // Byte 0 is the saved flag, 106 the mode, 108 the next hole, 109 the hole-1 score and 334
        // the player's slot.
        assertEquals(1, saved[0]);
        assertEquals(3, saved[106]);
        assertEquals(1, saved[107]);
        assertEquals(2, saved[108]);
        assertEquals(5, saved[109]);
        assertEquals(g.playerEntry, saved[334]);
        assertEquals(2, saved[99]);
    }

    @Test
    public void j12ResultPlaceAndJ25TopTen() throws Exception {
        toMenu();
        // AMATEUR, third place: the place is shown, no unlock, no top ten, back to the menu.
        toIntro(0, 1);
        startRound();
        // Rivals at -5 and -3 and the rest at 2 leave the player third.
        freezeRivals(-5, -3, 2);
        lastHole(0, 1, 4);
        assertTrue(GameHarness.waitFor(() -> g.holeRenderer.resultPage == 3, 50));
        assertEquals(3, g.entryRanks[g.playerEntry]);
        press(FIRE);
        waitState(102);
        assertFalse(g.tournamentWon);
        // Leaving the final result clears the saved-round flag.
        assertEquals(0, record("P")[0]);
        // MASTER, first at -1: congratulations, VIJAY unlocked and saved, the score tops the ten.
        toIntro(2, 3);
        startRound();
        freezeRivals(2);
        lastHole(2, 4, 3);
        assertTrue(GameHarness.waitFor(() -> g.holeRenderer.resultPage == 3, 50));
        // With every rival at +2 and the player at -1, the sort puts the player in slot 0.
        assertEquals(0, g.playerEntry);
        press(FIRE);
        waitState(116);
        assertTrue(g.tournamentWon);
        assertEquals("A     ", g.names[0]);
        // Two rows down is golfer row 2, which is stored as golfer 3.
        assertEquals(3, g.scoreGolfers[0]);
        assertEquals(-1, g.scoreValues[0]);
        byte[] saved = record("P");
        assertEquals(1, saved[5]);
        // The two bytes are read as a signed big-endian value: for -1 both bytes are -1, and -256
        // + 255 = -1.
        assertEquals(-1, (saved[16] << 8) + (saved[17] & 0xff));
        press(OK);
        waitState(102);
        assertEquals(0, g.menu.group);
        // The high scores are also one item of the main menu.
        press(DOWN, DOWN, DOWN, FIRE);
        waitState(116);
    }

    @Test
    public void ranksAreSharedOnEqualScores() {
        toMenu();
        toIntro(0, 1);
        startRound();
        freezeRivals(-3, -3, -1, -1, -1, 0, 4);
        holeOut(3);
        // -3 -3 -1(you) -1 -1 -1 0 4...: ranks 1 1 3 3 3 3 7 8 8...
        assertEquals(2, g.playerEntry);
        // Ranks follow 1 1 3: each entry's rank is one more than the number of entries with a
        // lower score.
        int[] ranks = { 1, 1, 3, 3, 3, 3, 7, 8, 8 };
        for (int i = 0; i < ranks.length; i++) {
            assertEquals("rank " + i, ranks[i], g.entryRanks[i]);
        }
        assertEquals(8, g.entryRanks[29]);
        // With playerEntry 2 the window starts at max(1, 0) = 1.
        assertTrue(GameHarness.waitFor(() -> g.holeRenderer.leaderboardTop == 1, 50));
    }

    @Test
    public void tiesWithThePlayerAreBrokenOnlyOnTheLastHole() {
        toMenu();
        toIntro(0, 1);
        startRound();
        // Every roll 0: each rival plays hole 1 of AMATEUR (par 4) in 2, as the player does.
        g.random = new java.util.Random() {
            public int nextInt() {
                return 0;
            }
        };
        // The player's 2 ties every rival, and since this is not the last hole all thirty share
        // rank 1.
        holeOut(2);
        for (int i = 0; i < 30; i++) {
            assertEquals("rival " + i, -2, g.entryScores[i]);
            assertEquals(1, g.entryRanks[i]);
        }
    }

    @Test
    public void roundsByLevelAreOneTwoAndFour() {
        toMenu();
        // Each pair is a level and a round; a new level starts a new tournament from the intro.
        int[][] runs = { { 2, 3 }, { 2, 4 }, { 1, 1 }, { 1, 2 }, { 0, 1 } };
        int level = -1;
        for (int[] run : runs) {
            if (run[0] != level) {
                level = run[0];
                // After the last round of the previous level, the result page is left with FIRE.
                if (g.nextState != 102) {
                    press(FIRE);
                    waitState(102);
                }
                toIntro(0, level + 1);
                startRound();
            }
            lastHole(run[0], run[1], 5);
            // Rounds per level are 1, 2 and 4, so a run is the last one when its round reaches
            // that count.
            boolean last = run[1] == new int[] { 1, 2, 4 }[run[0]];
            assertTrue(GameHarness.waitFor(() -> last ? g.holeRenderer.resultPage == 3 : g.nextState == 103 && g.nextScreen == 201, 300));
            if (!last) {
                assertEquals(run[1] + 1, g.roundCount);
                assertEquals(1, g.currentHole);
                // A new round resets the rivals' hole counts; slot 5 is checked as an example.
                assertEquals(0, g.entryHoles[5]);
            }
        }
    }

    @Test
    public void winUnlocksVijayAsFifthGolferAfterRestart() {
        toMenu();
        toIntro(0, 1);
        startRound();
        // Every rival at +1 lets the player win this one-round event.
        freezeRivals(1);
        lastHole(0, 1, 4);
        assertTrue(GameHarness.waitFor(() -> g.holeRenderer.resultPage == 3, 50));
        press(FIRE);
        waitState(102);
        assertTrue(g.tournamentWon);
        // The restart shows that the win was saved and is read back.
        g = GameHarness.restart();
        waitState(114);
        press(BACK);
        waitState(115);
        press(FIRE);
        waitState(102);
        assertTrue(g.tournamentWon);
        press(DOWN, FIRE, FIRE);
        waitState(107);
        press(OK);
        waitState(108);
        // Up from row 0 wraps to row 4, the fifth golfer, which only the win made available.
        press(UP);
        assertTrue(GameHarness.waitFor(() -> g.golferMenuRow == 4, 50));
        press(OK);
        waitState(110);
        assertEquals(5, g.chosenRow);
        assertTrue(g.playingVijay);
        assertEquals(14, g.spriteVersion);
        // The fifth golfer keeps the entered name, and only the sprites and attributes change.
        assertEquals("A     ", g.nameText);
        assertTrue(g.activeAttributes == g.attributeTable[4]);
    }
}
