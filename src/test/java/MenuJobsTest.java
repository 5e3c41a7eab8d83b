/*
 * Drives the game's start-up and menu screens by pressing keys on the running MIDlet, then checks
 * its state fields, its record stores and pixels of the rendered screen. Most tests begin with
 * load, which waits for state 114, and then use toMenu to reach state 102, the main menu. They
 * then press keys and wait on nextState values. Writing the "S" and "P" stores before a restart
 * seeds the settings and progress that loading reads, and reading them afterwards shows what the
 * game saved. Reflection reaches private fields such as progress, currentSound and the promo page.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Start-up and menu jobs (JOBS.md J1-J4, J25-J29): loading, sound question, title, main menu, high
 * scores, help, more games, credits and exit, played through the running MIDlet's keys.
 */
@RunWith(GameHarness.Runner.class)
public class MenuJobsTest extends GameHarness {
    /**
     * OK and BACK are the left and right soft keys, which act as yes and no in the dialogs; STAR
     * is the '*' key code, which none of these screens react to.
     */
    static final int OK = SOFT_LEFT, BACK = SOFT_RIGHT, STAR = '*';
    GameState g;

    /** Starts (or restarts, keeping the RMS) and waits for the sound question at the end of loading. */
    void load(boolean fresh) {
        g = fresh ? GameHarness.start() : GameHarness.restart();
        // Dialog type 2 in state 114 is the sound question; a restart keeps the record stores, so
        // any seeded settings and progress are read while loading.
        assertTrue(GameHarness.waitFor(() -> g.nextState == 114, 1000));
        assertEquals(2, g.dialogType);
    }

    /** From the sound question: NO, then any key on the title: main menu. */
    void toMenu() {
        // Passing false answers NO, so the tests run silent and nothing is stored in "S".
        toMenu(g, false);
    }

    /**
     * getDeclaredField only looks at the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException and fails the test.
     */
    static Object get(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * On a new store the added record gets ID 1, which is the record that record() and the game
     * read.
     */
    static void writeStore(String name, byte[] record) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
    }

    /** The store's record 1, or null when it has none. */
    static byte[] record(String name) throws Exception {
        // Opening with create=true makes a missing store empty rather than throwing, so null means
        // either no store or no record.
        RecordStore store = RecordStore.openRecordStore(name, true);
        byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static int[] pixels(int x, int y, int w, int h) {
        // Relies on the MicroEmulator J2SE device; getRGB fills w*h packed ARGB ints, one row of w
        // after another.
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) GameHarness.screen.getDisplayImage()).getImage();
        return screen.getRGB(x, y, w, h, null, 0, w);
    }

    /** The blinking NEW badge beside MORE GAMES (red placeholder at 183,122). */
    static boolean badgeShown() {
        // The probe point lies inside the badge; 0xFFFF0000 is opaque red.
        return pixels(195, 128, 1, 1)[0] == 0xFFFF0000;
    }

    @Test
    public void startUpLoadsEveryFileThenReadsSettingsAndProgress() throws Exception {
        load(true);
        assertEquals(240, g.getWidth());
        assertEquals(320, g.getHeight());
        // 34 is the value the progress counter holds once loading has finished.
        assertEquals(34, get(g, "progress"));
        assertEquals(285, g.labels.length);
        assertTrue(g.labels[93].endsWith("1.0.0"));
        assertTrue(SpriteSet.sheets[0] != null && g.decodeMap(35).length > 0 && g.course.palette.length > 0 && g.menu.fontAlt != null);
        assertFalse(Arrays.asList(GameState.soundData).contains(null));
        // A second startApp on a running MIDlet must keep the same canvas and must not start a new
        // one.
        GloftVSPG.instance.startApp();
        assertSame(g, GloftVSPG.canvas);
        // Settings (tips and sound on) and a saved round with hole 5 unlocked, read in loading phase 3.
        writeStore("S", new byte[] { 1, 1 });
        // Byte 0 set marks a saved round (hasSave), and byte 8 is read into lastUnlockedHole; the
        // 380-byte length matches GameState.saveBuffer.
        byte[] progress = new byte[380];
        progress[0] = 1;
        progress[8] = 5;
        progress[99] = 1;
        writeStore("P", progress);
        GameState first = g;
        load(false);
        assertNotSame(first, g);
        assertTrue(GameState.soundEnabled && g.tipsEnabled && g.hasSave);
        assertEquals(5, g.lastUnlockedHole);
        toMenu();
        // With a saved round, CONTINUE (action 0) is visible and the cursor starts on it.
        assertEquals(0, g.menu.selectedAction);
    }

    @Test
    public void soundQuestionYesTurnsSoundOnSavesItAndStartsTheTitleMusic() throws Exception {
        load(true);
        press(OK);
        waitState(115);
        assertTrue(GameState.soundEnabled);
        // Byte 1 of the "S" record is the sound flag; slot 4 is the title music.
        assertEquals(1, record("S")[1]);
        assertEquals(4, get(g, "currentSound"));
    }

    @Test
    public void soundQuestionNoStaysSilentAndTheTitleOpensTheMenuOnAnyKey() throws Exception {
        load(true);
        press(BACK);
        waitState(115);
        assertFalse(GameState.soundEnabled);
        assertEquals(null, record("S"));
        // -1 means no sound slot is playing.
        assertEquals(-1, get(g, "currentSound"));
        // The title does not time out: ten frames with no key leave it in state 115.
        GameHarness.frames(10);
        assertEquals(115, g.nextState);
        // A digit key counts as any key on the title.
        press('0');
        waitState(102);
        assertEquals(0, g.menu.group);
        assertEquals(1, g.menu.selectedAction);
    }

    @Test
    public void mainMenuMovesWrapsOpensGroupsGoesBackAndShowsTheBadgeUntilMoreGamesIsSeen() {
        load(true);
        toMenu();
        // No saved round: CONTINUE (0) is hidden, the list starts at HOLE CHALLENGE and wraps past it.
        assertEquals(1, g.menu.firstIndex);
        assertEquals(1, g.menu.selectedAction);
        // The badge blinks, so the test waits up to 60 frames for a frame in which it is drawn.
        assertTrue(GameHarness.waitFor(MenuJobsTest::badgeShown, 60));
        // Up from the first visible item wraps to the last, EXIT (15), and scrolls the list to its
        // bottom.
        press(UP);
        assertEquals(15, g.menu.selectedAction);
        assertTrue(g.menu.scrollOffset > 200);
        // Down from 15 wraps to 1 because 0 is hidden, and the next down reaches 2, PLAY.
        press(DOWN, DOWN);
        assertEquals(2, g.menu.selectedAction);
        press(FIRE);
        assertEquals(1, g.menu.group);
        // OK activates the selected item just as FIRE does.
        press(DOWN, OK);
        assertEquals(2, g.menu.group);
        assertEquals(5, g.menu.selectedAction);
        // Back returns to the parent group with the cursor on the item that opened the group: 4 in
        // group 1, then 2 in group 0.
        press(BACK);
        assertEquals(1, g.menu.group);
        assertEquals(4, g.menu.selectedAction);
        press(BACK);
        assertEquals(0, g.menu.group);
        assertEquals(2, g.menu.selectedAction);
        // Back does nothing at the top.
        press(BACK);
        assertEquals(0, g.menu.group);
        assertEquals(102, g.nextState);
        press(DOWN, FIRE);
        waitState(109);
        press(BACK);
        waitState(102);
        // On return from the promo screen the cursor rests on the MORE GAMES item, whose action
        // value is 200.
        assertEquals(200, g.menu.selectedAction);
        // Once the promo pages have been seen, the badge is not drawn again in 40 frames.
        assertFalse(GameHarness.waitFor(MenuJobsTest::badgeShown, 40));
    }

    @Test
    public void helpShowsItsPageAndOkReturnsToTheMenu() {
        load(true);
        toMenu();
        // Up three times from 1 goes 15, 14, 13; 13 is HELP, which opens state 105.
        press(UP, UP, UP, FIRE);
        waitState(105);
        press(FIRE);
        waitState(102);
        assertEquals(13, g.menu.selectedAction);
        // actionChosen is cleared on return, so HELP does not open a second time.
        assertFalse(g.menu.actionChosen);
    }

    @Test
    public void creditsPagesCycleAndBackReturnsToTheMenu() {
        load(true);
        toMenu();
        // Up twice from 1 reaches 14, CREDITS, which opens state 106.
        press(UP, UP, OK);
        waitState(106);
        assertEquals(0, g.creditPage);
        // Each FIRE turns one page, so five presses go from page 0 to page 5.
        press(FIRE, FIRE, FIRE, FIRE, FIRE);
        assertEquals(5, g.creditPage);
        // The next press from page 5 goes back to page 0.
        press(OK);
        assertEquals(0, g.creditPage);
        press(BACK);
        waitState(102);
        assertEquals(14, g.menu.selectedAction);
    }

    @Test
    public void highScoresShowTheDefaultTableOrTheSavedOneWithSharedRanks() throws Exception {
        load(true);
        // The default table pads names to six characters, and its scores rise from first to last
        // because a lower score is better.
        assertEquals("A     ", g.names[9]);
        for (int i = 0; i < 9; i++) {
            assertTrue(g.scoreValues[i] < g.scoreValues[i + 1]);
        }
        // A top ten in saveProgress's layout: 9 bytes per entry from byte 9 (6 name codes, golfer, score high, low).
        int[] scores = { 3, 3, 5, 5, 5, 8, 9, 9, 12, 300 };
        byte[] progress = new byte[380];
        // Byte 0 stays 0, so no round is saved and the menu again starts on action 1.
        progress[8] = 1;
        for (int i = 0; i < 10; i++) {
            // Name codes 0 to 9 give first letters A to J, and code 43 fills the other five places
            // with blanks, so entry 9 reads "J     ".
            progress[9 + i * 9] = (byte) i;
            Arrays.fill(progress, 10 + i * 9, 15 + i * 9, (byte) 43);
            progress[15 + i * 9] = (byte) (i % 4 + 1);
            // The score is stored big-endian: 300 is stored as 1 then 44, since 1*256 + 44 = 300.
            progress[16 + i * 9] = (byte) (scores[i] >> 8);
            progress[17 + i * 9] = (byte) scores[i];
        }
        writeStore("P", progress);
        load(false);
        toMenu();
        // Four downs from 1 reach HIGH SCORES, which opens state 116; BACK returns with action 11
        // selected.
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        waitState(116);
        assertEquals("J     ", g.names[9]);
        assertArrayEquals(scores, g.scoreValues);
        // Entry 3 stores golfer byte 3 % 4 + 1 = 4.
        assertEquals(4, g.scoreGolfers[3]);
        GameHarness.frames(3);
        // Ranks 1 1 2 2 2 3 4 4 5 6: rows with equal scores show the same rank cell.
        int[][] rank = new int[10][];
        for (int i = 0; i < 10; i++) {
            // Each rank cell is 23 by 19 pixels at x 16, and the rows are 20 pixels apart starting
            // at y 67.
            rank[i] = pixels(16, 67 + i * 20, 23, 19);
        }
        for (int i = 0; i < 9; i++) {
            // Equal pixels must coincide exactly with equal scores, so a repeated rank image and a
            // wrongly distinct one both fail.
            assertEquals("rows " + i + ", " + (i + 1), scores[i] == scores[i + 1], Arrays.equals(rank[i], rank[i + 1]));
        }
        press(FIRE);
        waitState(102);
        assertEquals(11, g.menu.selectedAction);
    }

    @Test
    public void moreGamesCreatesIgpPagesAndOpensTheLinkThenQuits() throws Exception {
        load(true);
        toMenu();
        press(DOWN, DOWN, FIRE);
        waitState(109);
        // Entering MORE GAMES creates the "igp" record store.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("igp"));
        press(BACK);
        waitState(102);
        // With the cursor still on MORE GAMES, OK opens it again.
        press(OK);
        waitState(109);
        // Two lefts from the opening page land on page 3.
        press(LEFT, LEFT);
        assertEquals(3, get(g.promoScreen, "page"));
        press(FIRE);
        assertTrue(GameHarness.waitFor(() -> GameHarness.destroyed > 0, 50));
        // FIRE opens page 3's link, and the harness records the one platform request before the
        // MIDlet is destroyed.
        assertEquals(Arrays.asList("http://localhost:8080/sports"), GameHarness.requests);
    }

    @Test
    public void moreGamesSkipsPageThreeWithoutALinkAndOkWithoutALinkStays() throws Exception {
        load(true);
        // With these two properties empty, the pages that use them have no link to open.
        GameHarness.jadLines.setProperty("URL-SPORTS", "");
        GameHarness.jadLines.setProperty("URL-RF06", "");
        toMenu();
        press(DOWN, DOWN, FIRE);
        waitState(109);
        // FIRE on a page without a link keeps the promo screen open, makes no request and does not
        // end the MIDlet.
        press(FIRE);
        GameHarness.frames(5);
        assertEquals(109, g.nextState);
        assertTrue(GameHarness.requests.isEmpty() && GameHarness.destroyed == 0);
        press(LEFT);
        // Page 3 is skipped in both directions: left from 4 lands on 2, and right from 2 lands on
        // 4.
        assertEquals(4, get(g.promoScreen, "page"));
        press(LEFT);
        assertEquals(2, get(g.promoScreen, "page"));
        press(RIGHT);
        assertEquals(4, get(g.promoScreen, "page"));
    }

    @Test
    public void exitAsksFirstNoReturnsAndYesEndsTheMidletWithoutSaving() throws Exception {
        load(true);
        toMenu();
        press(UP, FIRE);
        waitState(114);
        // Dialog type 0 is the exit question; BACK (no) returns to the menu with EXIT still
        // selected.
        assertEquals(0, g.dialogType);
        press(BACK);
        waitState(102);
        assertEquals(15, g.menu.selectedAction);
        press(FIRE);
        waitState(114);
        press(OK);
        assertTrue(GameHarness.waitFor(() -> GameHarness.destroyed > 0, 50));
        // Exiting from the main menu with no round in play writes no "P" record.
        assertEquals(null, record("P"));
    }

    @Test
    public void exitFromTheInGameMenuOfARoundSavesTheRound() throws Exception {
        load(true);
        toMenu();
        // As in a tournament round paused with the in-game menu (group 4).
        g.playMode = 3;
        g.menu.roundInterrupted = true;
        g.menu.select(4, -1);
        press(UP);
        assertEquals(15, g.menu.selectedAction);
        press(FIRE);
        waitState(114);
        press(OK);
        assertTrue(GameHarness.waitFor(() -> GameHarness.destroyed > 0, 50));
        byte[] saved = record("P");
        // Byte 0 is the saved-round flag, and byte 106 holds the play mode, here 3.
        assertEquals(1, saved[0]);
        assertEquals(3, saved[106]);
    }

    @Test
    public void unusedKeyChangesNothing() throws Exception {
        load(true);
        // '*' on the sound question neither answers it nor writes "S".
        press(STAR);
        GameHarness.frames(3);
        assertEquals(114, g.nextState);
        assertFalse(GameState.soundEnabled);
        assertEquals(null, record("S"));
        toMenu();
        // In the menu, '*' and '#' change neither the group nor the cursor, and they choose
        // nothing.
        press(DOWN, STAR, '#');
        assertEquals(102, g.nextState);
        assertEquals(0, g.menu.group);
        assertEquals(2, g.menu.selectedAction);
        assertFalse(g.menu.actionChosen);
    }

    @Test
    public void menuSecretCodeUnlocksOnlyWhenTypedInOrder() {
        load(true);
        toMenu();
        // The same four digits typed in the wrong order unlock nothing, and that does not stop the
        // right order typed right after from working.
        press('1', '3', '9', '7');
        assertFalse(g.allModesWon || g.tournamentWon || g.matchPlayWon || g.strokePlayWon);
        press('1', '3', '7', '9');
        assertTrue(g.allModesWon && g.tournamentWon && g.matchPlayWon && g.strokePlayWon);
        // The code sets the four won flags without moving the cursor.
        assertEquals(1, g.menu.selectedAction);
    }
}
