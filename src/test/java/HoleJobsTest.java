/*
 * Plays the hole challenge by keys through GameHarness and checks the game's fields and screen
 * pixels as it goes. The static g holds the GameState of the running MIDlet; holeSelect sets it,
 * so it must run before startHole, settle, swing and holeOut, each of which waits for the state
 * the previous step reaches. Some tests edit static tables such as Field.teeAndCupPoints, or
 * fields of g, before or between those steps so that a hole plays the same way each time. The
 * Runner loads fresh class copies for each test method, so these edits do not carry over to the
 * next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.device.j2se.J2SEMutableImage;

/** Plays holes of the hole challenge (issue 8, JOBS.md J6, J15-J22) by keys, as the MIDlet runs. */
@RunWith(GameHarness.Runner.class)
public class HoleJobsTest {
    /**
     * OK and BACK are the left and right soft keys; UP..FIRE are the negative key codes
     * GameHarness defines.
     */
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
            FIRE = GameHarness.FIRE, OK = GameHarness.SOFT_LEFT, BACK = GameHarness.SOFT_RIGHT;
    /**
     * Checked with shows at (120,100), in the middle of the 240x320 screen.
     */
    static final int BOX = 0xE3F2FF; // the message box
    static GameState g;

    /**
     * Failing with state() makes a timeout report where the game stood rather than only that it
     * waited too long.
     */
    static void until(BooleanSupplier condition, int frames) {
        if (!GameHarness.waitFor(condition, frames)) {
            fail(state());
        }
    }

    /**
     * Reads fields of g, so it is only valid once holeSelect has set g.
     */
    static String state() {
        return "state " + g.nextState + "/" + g.nextScreen + " meter " + g.shotMeter.state + " golfer " + g.shotController.state
                + " ball " + g.ball.state + " at " + g.ball.posX + "," + g.ball.posY + " strokes " + g.shotMeter.strokes
                + " mode " + g.holeRenderer.resultPage + " title " + g.dialogType;
    }

    /** Whether the screen as last drawn has about this colour at (x,y). */
    static boolean shows(int x, int y, int rgb) {
        // getRGB gives ARGB; the loop below compares only the three low bytes, so alpha is
        // ignored.
        int p = ((BufferedImage) ((J2SEMutableImage) GameHarness.screen.getDisplayImage()).getImage()).getRGB(x, y);
        // Each of blue, green and red may differ by at most 8; e.g. 0xE0F0FF against BOX differs
        // by 3, 2 and 0, so it matches.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((p >> shift & 0xFF) - (rgb >> shift & 0xFF)) > 8) {
                return false;
            }
        }
        return true;
    }

    static void press(int key) {
        GameHarness.press(key);
    }

    /** Starts the MIDlet (sound off) and opens the hole select of the challenge. */
    static void holeSelect() {
        // start() empties the RMS, so only hole 1 is unlocked.
        holeSelect(GameHarness.start());
    }

    /**
     * Taking a GameState lets a test go on after GameHarness.restart(), which keeps the RMS.
     */
    static void holeSelect(GameState game) {
        g = game;
        // false answers the sound question with the right soft key, so the game runs without
        // sound.
        GameHarness.toMenu(g, false);
        press(FIRE);
        until(() -> g.nextState == 104, 100);
    }

    /** Chooses the hole shown on the hole select and waits for the shot view after the wipe. */
    static void startHole() {
        press(FIRE);
        // turnIntro still being true shows that the intro messages are up, which settle relies on.
        until(() -> g.nextState == 103 && g.nextScreen == 201 && g.turnIntro, 200);
    }

    /** Waits until the next stroke can be played (201 or 208, after the wipe and its messages) or the hole is over (209). */
    static void settle() {
        // 900 frames leaves room for a whole flight, landing and its messages; 208 is the putting
        // view, 209 the end of the hole.
        until(() -> g.nextState == 103 && (g.nextScreen == 209 || g.turnIntro && (g.nextScreen == 201 || g.nextScreen == 208)), 900);
        if (g.nextScreen != 209) {
            press(FIRE); // any key ends the messages
            // Ball state -1 and meter state 0 mean nothing is moving and a new address can start.
            until(() -> !g.turnIntro && g.ball.state == -1 && g.shotMeter.state == 0, 100);
        }
    }

    /** The power that makes the current club send the ball len half-yards (strike 1 or 2, full lie). */
    static int power(int len) {
        ShotMeter m = g.shotMeter;
        // The row is picked by 5 - activeAttributes[0], 15 entries per row, then the club; e.g.
        // attribute 4 and club 13 read entry 1*15+12 = 27.
        int range = ShotMeter.clubDistances[(5 - g.activeAttributes[0]) * 15 + m.club - 1];
        // Treats the full bar of 80 as 2*range half-yards at 100% lie; e.g. with range 120, len 72
        // and lie 100: 72*8000/24000 = 24.
        int p = len * 80 * 100 / (2 * range * g.course.liePercent);
        // Clamped to 9..80 so the bar can still reach the value.
        return p < 9 ? 9 : p > 80 ? 80 : p;
    }

    /** Swings with keys: 5 addresses, 5 starts the bar, 5 at the power, 5 as the sweep comes back to 0. */
    static void swing(int power) {
        ShotMeter m = g.shotMeter;
        press(FIRE);
        until(() -> m.state == 2, 100);
        press(FIRE);
        until(() -> m.state == 4, 100);
        // Stopping 4 early allows for the bar still rising while the tap is held; leaving on a
        // state change keeps the wait from hanging if the bar ends by itself.
        until(() -> m.currentPower >= power - 4 || m.state != 4, 100);
        press(FIRE);
        until(() -> m.state == 6, 100);
        // Waiting for the falling sweep to come within 4 of 0 makes the strike straight, which
        // other tests rely on.
        until(() -> m.state != 6 || m.timer <= 0 && !m.rising && m.currentPower <= 4, 200);
        press(FIRE);
        // Meter state 8 means the shot has been taken.
        until(() -> m.state == 8, 100);
    }

    /**
     * Row 1 is read as the middle tee at the start of a hole, so this must run before startHole.
     */
    static void moveTee(int x, int y) {
        Field.teeAndCupPoints[1][0] = (short) x;
        Field.teeAndCupPoints[1][1] = (short) y;
    }

    /** From a tee moved to the fairway short of the green: a chip onto the green, in the putting view. */
    static void chipOntoGreen() {
        moveTee(128, 150);
        holeSelect();
        startHole();
        // Set after the hole start, which picks the wind, so the chip flies straight.
        g.scenery.windDirection = g.scenery.windSpeed = 0;
        settle();
        // The formula in power depends on the club, so the chip is only sized right with club 13.
        assertEquals(13, g.shotMeter.club);
        swing(power(72));
        settle();
        // The chip must have stopped on the green to open the putting view.
        assertEquals(208, g.nextScreen);
    }

    /** Putts with keys until the ball drops; returns the putts taken. */
    static int holeOut() {
        int putts = 0;
        // At most 4 putts, so a missed putt cannot loop forever.
        while (g.nextScreen == 208 && putts < 4) {
            int d = Geometry.distance(g.ball.posX, g.ball.posY, g.course.goalX, g.course.goalY);
            // Short putts get extra length, e.g. d=9 asks power(40); longer ones power(d+4), e.g.
            // d=30 asks power(34).
            swing(d < 20 ? power(d * 10 / 3 + 10) : power(d + 4));
            putts++;
            settle();
        }
        // Fails if four putts did not sink the ball.
        assertEquals(209, g.nextScreen);
        return putts;
    }

    static int savedBestRound() throws Exception {
        // false makes the open fail if the store was never written.
        RecordStore p = RecordStore.openRecordStore("P", false);
        // Byte 8 of record 1, which the unlock test expects to equal the last unlocked hole.
        byte b = p.getRecord(1)[8];
        p.closeRecordStore();
        return b;
    }

    @Test
    public void holeSelectShowsEachHoleAndStartsAnUnlockedOneAsVijay() throws Exception {
        holeSelect();
        assertEquals(1, g.currentHole);
        press(LEFT);
        // LEFT from hole 1 wraps to hole 18.
        until(() -> g.currentHole == 18, 50);
        assertTrue(g.holeRenderer.useAltPalette); // locked: grey minimap
        press(RIGHT);
        until(() -> g.currentHole == 1, 50);
        assertFalse(g.holeRenderer.useAltPalette);
        press(RIGHT);
        until(() -> g.currentHole == 2, 50);
        press(BACK);
        // BACK leaves for the menu and sets the hole back to 1, as the next assertion checks.
        until(() -> g.nextState == 102, 50);
        assertEquals(1, g.currentHole);
        press(FIRE);
        until(() -> g.nextState == 104, 100);
        press(OK);
        until(() -> g.nextState != 104, 50);
        assertEquals("VIJAY", g.nameText);
        assertEquals(1, g.playerCount);
        assertEquals(1, g.skillLevel);
        // Compares references: the game uses the table row itself, not a copy.
        assertTrue(g.activeAttributes == g.attributeTable[4]);
        until(() -> g.nextState == 103 && g.nextScreen == 201, 100);
    }

    @Test
    public void aLockedHoleCannotBeChosen() {
        holeSelect();
        press(RIGHT);
        until(() -> g.currentHole == 2, 50);
        press(FIRE);
        // Neither FIRE nor OK may leave the hole select while hole 2 is locked.
        press(OK);
        GameHarness.frames(10);
        assertEquals(104, g.nextState);
        assertEquals(2, g.currentHole);
    }

    @Test
    public void startOfAHoleSetsCourseWindAndTeeAndShowsTheIntro() {
        holeSelect();
        startHole();
        Field f = g.course;
        // level 1 plays from the middle tee of hole 1
        assertEquals(Field.teeAndCupPoints[1][0], f.startX);
        assertEquals(Field.teeAndCupPoints[1][1], f.startY);
        assertEquals(Field.teeAndCupPoints[3][0], f.goalX);
        assertEquals(f.startX, g.ball.posX);
        assertEquals(f.startY, g.ball.posY);
        // Terrain 1 is expected under the tee.
        assertEquals(1, f.terrainAt(f.startX, f.startY));
        assertEquals(GameState.HOLE_PARS[0], f.par);
        assertEquals(0, g.shotMeter.strokes);
        assertTrue(g.holeRenderer.mapHeight > 0 && !g.holeRenderer.useAltPalette);
        int type = g.scenery.windDirection, mph = g.scenery.windSpeed;
        // Wind type 0..8 and speed 0..40, with calm (type 0) exactly when the speed is 0.
        assertTrue(type >= 0 && type <= 8 && mph >= 0 && mph <= 40 && (type == 0) == (mph == 0));
        // the intro messages run, and the first key only ends them
        until(() -> g.holeRenderer.promptState == 1 && shows(120, 100, BOX), 20);
        press(FIRE);
        until(() -> !g.turnIntro, 20);
        // A few frames more show that the key which ended the intro did not also start an address.
        GameHarness.frames(3);
        assertEquals(0, g.shotMeter.state);
    }

    @Test
    public void aimTurnsInFiveDegreeStepsAndTheHudFollows() {
        holeSelect();
        startHole();
        settle();
        Field f = g.course;
        int angle = f.angle;
        GameHarness.hold(LEFT, 25);
        // pendingDelta 0 means the turn has settled.
        until(() -> f.pendingDelta == 0, 100);
        assertTrue(f.angle % 5 == 0);
        // E.g. 0 to 340 gives (340-0+360)%360 = 340 > 180, a turn to the left.
        assertTrue((f.angle - angle + 360) % 360 > 180); // turned left
        assertTrue(f.aimX < f.startX);
        GameHarness.frames(2);
        // the HUD reads the wind, the club, the strokes, the par and the distance to the pin
        assertEquals(g.scenery.windSpeed, g.holeRenderer.windSpeed);
        assertEquals(g.shotMeter.club, g.holeRenderer.clubIndex);
        // Row 15 follows from activeAttributes[0] = 4, the default player's attributes checked in
        // the first test.
        assertEquals(ShotMeter.clubDistances[15 + g.shotMeter.club - 1], g.holeRenderer.clubDistance);
        assertEquals(0, g.holeRenderer.strokes);
        assertEquals(4, g.holeRenderer.par);
        // The HUD distance is half the half-yard distance, in yards.
        assertEquals(Geometry.distance(f.ballX, f.ballY, f.goalX, f.goalY) / 2, f.cupDistance);
        assertEquals(100, f.liePercent);
    }

    @Test
    public void overheadMapMovesTheTargetChangesClubsAndMarksOutOfBounds() {
        holeSelect();
        startHole();
        settle();
        Field f = g.course;
        press(OK);
        // OK opens the overhead map, screen 202.
        until(() -> g.nextScreen == 202, 50);
        int y = f.aimY;
        GameHarness.hold(UP, 10);
        assertTrue(f.aimY < y);
        int slot = g.shotMeter.club;
        press('1');
        // Traced from club 1: '1' gives 2, '3' gives 1 again, '0' gives 13.
        until(() -> g.shotMeter.club == slot % 13 + 1, 20);
        press('3');
        until(() -> g.shotMeter.club == slot, 20);
        press('0');
        until(() -> g.shotMeter.club == (slot + 11) % 13 + 1, 20);
        GameHarness.hold(RIGHT, 40);
        // 40 frames of RIGHT pin the target at the right edge of the map.
        assertEquals(f.mapWidth, f.aimX);
        GameHarness.frames(2);
        assertEquals(0, g.holeRenderer.surfaceType); // red brackets
        // Scans the right-hand strip for the red brackets over several frames, as they may not be
        // drawn on every frame.
        until(() -> {
            for (int py = 20; py < 300; py++) {
                for (int px = 160; px < 240; px++) {
                    if (shows(px, py, 0xFF0000)) {
                        return true;
                    }
                }
            }
            return false;
        }, 20);
        press(BACK);
        until(() -> g.nextScreen == 201, 20);
    }

    @Test
    public void clubKeysAndTheThreePressSwingFireTheShot() {
        holeSelect();
        startHole();
        settle();
        ShotMeter m = g.shotMeter;
        assertEquals(1, m.club);
        press('3');
        // '3' from club 1 wraps to 13 and '1' from 13 wraps back to 1.
        until(() -> m.club == 13, 20);
        press('1');
        until(() -> m.club == 1, 20);
        press(FIRE);
        // One FIRE addresses: meter state 2 and golfer state 4.
        until(() -> m.state == 2 && g.shotController.state == 4, 20);
        int gauge = m.neededPercent;
        press('7');
        until(() -> m.neededPercent != gauge, 20); // the 30% shot needs a larger share
        // A second '7' turns the shot back, restoring the gauge.
        press('7');
        until(() -> m.neededPercent == gauge, 20);
        press(BACK);
        // BACK cancels the address and both state machines go back to idle.
        until(() -> m.state == 0 && g.shotController.state == 1, 20);
        swing(80);
        assertTrue(m.strikeType <= 2); // the sweep stopped near 0: a straight shot
        until(() -> g.ball.state >= 1, 50); // the golfer swings and the ball leaves
        assertEquals(1, m.strokes);
        until(() -> g.nextScreen == 203, 100);
    }

    @Test
    public void theBallFliesWithTheWindAndItsLieIsJudged() {
        holeSelect();
        startHole();
        settle();
        // Set after settle, so the swing below is the first shot to use this wind.
        g.scenery.windDirection = 1; // from the west: blows east
        g.scenery.windSpeed = 30;
        Field f = g.course;
        int x = f.startX, y = f.startY;
        swing(80);
        until(() -> g.nextScreen == 203, 100);
        until(() -> g.nextScreen == 205, 200);
        until(() -> g.nextScreen == 206, 200);
        until(() -> shows(120, 100, BOX), 30); // "n yards", the lie
        settle();
        assertEquals(201, g.nextScreen);
        assertEquals(1, g.shotMeter.strokes);
        assertTrue(g.ball.posX > x + 15); // blown east
        // North means a smaller y; more than 400 half-yards is a full drive.
        assertTrue(y - g.ball.posY > 400);
        assertEquals(g.ball.posX, f.ballX);
        int lie = f.terrainAt(f.ballX, f.ballY);
        assertTrue(lie == 8 || lie == 3);
        assertEquals(lie, f.terrainType);
        // Lie 8 keeps full power, lie 3 cuts it to 60%.
        assertEquals(lie == 8 ? 100 : 60, f.liePercent);
        assertTrue(g.scenery.windDirection != 1 || g.scenery.windSpeed != 30); // the wind shifted
    }

    @Test
    public void puttingMovesTheTargetTogglesTheViewAndDropsTheBall() {
        chipOntoGreen();
        // The green view gives the putter, club 14.
        assertEquals(14, g.shotMeter.club); // the putter
        Field f = g.course;
        GameHarness.hold(LEFT, 3);
        int x = f.targetOffsetX;
        assertTrue(x < 0);
        GameHarness.hold(RIGHT, 3);
        until(() -> f.targetOffsetX > x, 10);
        boolean view = f.showGrid;
        press(OK);
        until(() -> f.showGrid != view, 10);
        press(OK);
        until(() -> f.showGrid == view, 10);
        holeOut();
        // A holed ball sits exactly on the cup.
        assertEquals(f.goalX, g.ball.posX);
        assertEquals(f.goalY, g.ball.posY);
    }

    @Test
    public void holeEndScorecardAndAParThatUnlocksTheNextHoleForGood() throws Exception {
        chipOntoGreen();
        // One chip plus the putts.
        int strokes = 1 + holeOut();
        // Par is 4 here, so the chip and putts must not go over it.
        assertTrue(strokes <= 4);
        until(() -> g.holeRenderer.strokes == strokes && g.holeRenderer.par == 4 && shows(120, 100, BOX), 20); // "birdie!"
        until(() -> g.nextState == 103 && g.nextScreen == 210 && !g.wipeOpening, 200);
        assertEquals(1, g.holeRenderer.resultPage);
        assertEquals(strokes, g.scores[0]);
        assertEquals(strokes, g.frontTotals[0]); // OUT
        GameHarness.frames(3);
        // The cell colour depends on the score: one green for under par, another for par.
        assertTrue(shows(54, 71, strokes < 4 ? 0x7EFF00 : 0x51CD6A)); // green under par
        press(FIRE);
        until(() -> g.nextState == 114 && g.dialogType == 3, 50); // "you unlocked hole 2"
        // Finishing at or under par on hole 1 unlocks hole 2.
        assertEquals(2, g.lastUnlockedHole);
        assertEquals(2, savedBestRound());
        press(FIRE);
        until(() -> g.nextState == 103 && g.currentHole == 2, 100);
        // after a restart hole 2 is still open
        holeSelect(GameHarness.restart());
        assertEquals(2, g.lastUnlockedHole);
        press(RIGHT);
        until(() -> g.currentHole == 2, 50);
        assertFalse(g.holeRenderer.useAltPalette);
        press(FIRE);
        // States 113 or 112 show that hole 2 was accepted rather than refused.
        until(() -> g.nextState == 113 || g.nextState == 112, 50);
    }

    @Test
    public void twelveStrokesEndTheHoleAndOverParOffersAReplay() {
        holeSelect();
        startHole();
        settle();
        // With 11 already counted, the next stroke is the twelfth.
        g.shotMeter.strokes = 11;
        swing(20);
        until(() -> g.nextScreen == 209, 400);
        assertEquals(12, g.shotMeter.strokes);
        // The twelfth stroke ends the hole with the ball put in the cup.
        assertEquals(g.course.goalX, g.ball.posX);
        until(() -> g.nextState == 103 && g.nextScreen == 210 && !g.wipeOpening, 200);
        assertEquals(12, g.scores[0]);
        press(FIRE);
        until(() -> g.holeRenderer.resultPage == 3, 20); // "you did not make par. try again?"
        press(OK);
        until(() -> g.nextState == 103 && g.nextScreen == 201, 100);
        // OK replays the hole with its score and strokes back at 0.
        assertEquals(0, g.scores[0]);
        assertEquals(0, g.shotMeter.strokes);
        assertEquals(1, g.currentHole);
        settle();
        g.shotMeter.strokes = 11;
        swing(20);
        until(() -> g.nextState == 103 && g.nextScreen == 210 && !g.wipeOpening, 600);
        press(FIRE);
        until(() -> g.holeRenderer.resultPage == 3, 20);
        press(BACK);
        // BACK on the replay question leaves for the menu.
        until(() -> g.nextState == 102, 100);
    }

    @Test
    public void waterAndOutOfBoundsCostAStrokeAndPlaceTheBall() throws Exception {
        holeSelect();
        // Unlocks hole 3 in memory only, so the RMS is unchanged.
        g.lastUnlockedHole = 3;
        press(RIGHT);
        press(RIGHT);
        until(() -> g.currentHole == 3, 50);
        // hole 3 has water at its side: its middle tee goes 40 half-yards south of it
        byte[] map = g.decodeMap(4);
        int x = 224, bottom = 0;
        // After 4 leading bytes each row holds 16 tiles of 16 half-yards; bottom ends as the lower
        // edge of the last row whose tile in column x/16 is 5, e.g. row 10 gives 176.
        for (int row = 0; row < map.length / 16 - 1; row++) {
            bottom = map[4 + row * 16 + x / 16] == 5 ? (row + 1) * 16 : bottom;
        }
        moveTee(x, bottom + 40);
        // Row 9 now shares row 1's array, so the moved tee is read from row 9 too.
        Field.teeAndCupPoints[9] = Field.teeAndCupPoints[1];
        startHole();
        g.scenery.windDirection = g.scenery.windSpeed = 0;
        settle();
        Field f = g.course;
        // Checks that the shot northwards meets terrain 7 above the water's lower edge.
        assertEquals(7, f.terrainAt(x - 10, bottom - 30));
        swing(power(90));
        until(() -> g.ball.state == 12, 300); // splash, dropped
        until(() -> g.holeRenderer.promptState == 1, 100);
        assertEquals(g.labels[201], HoleRenderer.hintText); // "bad luck!"
        settle();
        // The shot plus one penalty stroke.
        assertEquals(2, g.shotMeter.strokes);
        int dropX = g.ball.posX, dropY = g.ball.posY;
        // The ball is dropped between the water's edge and the tee.
        assertTrue(dropY >= bottom && dropY < bottom + 40);
        assertEquals(dropX, f.ballX);
        // aimed at the edge of the course on the map, the ball goes out of bounds and back
        press(OK);
        until(() -> g.nextScreen == 202, 50);
        GameHarness.hold(RIGHT, 30);
        // Steps the target down until it is level with the drop, so the shot heads due east.
        while (f.aimY < dropY) {
            GameHarness.hold(DOWN, 1);
        }
        assertTrue(f.angle > 45 && f.angle < 135); // aimed east
        press(BACK);
        until(() -> g.nextScreen == 201, 50);
        swing(power(120));
        until(() -> g.ball.state == 8, 300);
        settle();
        // Two strokes before, this shot and its penalty.
        assertEquals(4, g.shotMeter.strokes);
        assertEquals(dropX, g.ball.posX);
        // Out of bounds replays from where the ball was struck.
        assertEquals(dropY, g.ball.posY);
    }
}
