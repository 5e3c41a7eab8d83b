/*
 * Plays rounds through key presses to check the in-game menu, saving and continuing a round, the
 * options and the music and sound effects around hiding, pausing and resuming. The class does not
 * extend GameHarness, so it reaches the harness's statics by qualified name and repeats the option
 * table's action numbers as constants. toMenu reaches the main menu, choose moves the cursor down
 * and activates an item, play walks through the set-up screens, and waitPlay and waitInGameMenu
 * block until a given state is reached. Many tests write round fields of GameState directly before
 * opening the in-game menu, so that the save and the later continue can be checked against known
 * values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/**
 * In-game menu, save and continue, options, music and sound effects (JOBS.md J5, J23, J24, J30,
 * J31), played through the running MIDlet's keys.
 */
@RunWith(GameHarness.Runner.class)
public class PauseSaveJobsTest {
    /**
     * These values mirror GameHarness's key codes so that the tests can use them without extending
     * the harness.
     */
    static final int DOWN = GameHarness.DOWN, FIRE = GameHarness.FIRE, OK = GameHarness.SOFT_LEFT, BACK = GameHarness.SOFT_RIGHT;
    // Menu actions (OptionMenu.optionTable).
    static final int CONTINUE = 0, CHALLENGE = 1, PLAY = 2, TOURNAMENT = 3, VERSUS = 4, MATCH = 6, OPTIONS = 7, MUSIC = 8, TIPS = 9,
            EXIT = 15, RESUME = 16, MAIN_MENU = 17, HOLE_INFO = 18, SCORECARD = 19;
    GameState g;

    void waitFor(String what, java.util.function.BooleanSupplier condition) {
        // The message names what was awaited, so a timeout shows which step hung.
        assertTrue(what, GameHarness.waitFor(condition, 400));
    }

    /** (Re)starts, answers the sound question and waits for the main menu. */
    void toMenu(boolean fresh, boolean sound) {
        g = GameHarness.toMenu(fresh ? GameHarness.start() : GameHarness.restart(), sound);
    }

    /** Moves the menu cursor down to an action and activates it. */
    void choose(int action) {
        // choose only moves down, at most nine times, so the target must lie within nine downward
        // steps, counting the wrap; if it does not, the assert fails.
        for (int i = 0; i < 9 && g.menu.selectedAction != action; i++) {
            GameHarness.press(DOWN);
        }
        assertEquals(action, g.menu.selectedAction);
        GameHarness.press(FIRE);
    }

    /** From the main menu through name, golfer, length and level to a shot view ready for keys. */
    void play(int... actions) {
        for (int a : actions) {
            choose(a);
        }
        // Presses OK every three frames, at most eight times, to take the defaults on the name,
        // golfer, length and level screens until state 112 or 103 is reached.
        for (int i = 0; i < 8 && g.nextState != 112 && g.nextState != 103; i++) {
            GameHarness.frames(3);
            GameHarness.press(OK);
        }
        waitPlay(201);
    }

    void waitPlay(int screen) {
        // The shot view is ready once state 103 shows the wanted screen, the turn intro is over
        // and the shot controller is in state 1.
        waitFor("play " + screen, () -> g.nextState == 103 && g.nextScreen == screen && !g.turnIntro && g.shotController.state == 1);
    }

    void waitInGameMenu(int from) {
        waitFor("in-game menu", () -> g.nextState == 102 && g.menu.group == 4);
        // savedScreen holds the play screen that RESUME returns to: 201 is the shot view and 208
        // the green.
        assertEquals(from, g.menu.savedScreen);
        assertTrue(g.menu.roundInterrupted);
    }

    /** Quits to the main menu through the in-game menu and its question. */
    void quitToMainMenu() {
        choose(MAIN_MENU);
        // Dialog type 1 is the quit-to-main-menu question, and OK answers yes.
        waitFor("question", () -> g.nextState == 114 && g.dialogType == 1);
        GameHarness.press(OK);
        waitFor("main menu", () -> g.nextState == 102 && g.menu.group == 0);
    }

    /** A phone call: another displayable hides the canvas, then the game is shown again. */
    void call() {
        Display display = Display.getDisplay(GloftVSPG.instance);
        // Making a Form current hides the canvas, which sets g.hidden and, in play, opens the
        // in-game menu.
        display.setCurrent(new Form("call"));
        waitFor("hidden", () -> g.hidden);
        display.setCurrent(g);
        waitFor("shown", () -> !g.hidden);
    }

    static byte[] record(String name) throws Exception {
        // The store list is checked first, because openRecordStore with create=false throws for a
        // missing store; a missing store is reported as null and no store is created.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals(name)) {
                RecordStore store = RecordStore.openRecordStore(name, false);
                byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
                store.closeRecordStore();
                return data;
            }
        }
        return null;
    }

    /** The sound fields are private: read through reflection. */
    Object field(String name) {
        try {
            // GameState.class is named directly, so the field must be declared on GameState
            // itself.
            java.lang.reflect.Field f = GameState.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(g);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A started player for that slot (MIDI players start even without a sound device). */
    boolean playing(int sound) {
        Player player = (Player) field("musicPlayer");
        // A slot counts as playing only if there is a player, it is STARTED and currentSound
        // matches.
        return player != null && player.getState() == Player.STARTED && (Integer) field("currentSound") == sound;
    }

    @Test
    public void inGameMenuOpensFromPlayShowsInfoAndQuitsWithASave() throws Exception {
        toMenu(true, false);
        play(PLAY, TOURNAMENT);
        GameHarness.press(BACK);
        waitInGameMenu(201);
        // BACK inside the in-game menu does nothing, so the menu stays on group 4.
        GameHarness.press(BACK);
        GameHarness.frames(3);
        assertEquals(4, g.menu.group);
        choose(HOLE_INFO);
        // HOLE_INFO opens state 104 as a dialog, and OK returns to group 4.
        waitFor("hole info", () -> g.nextState == 104 && g.isDialog);
        GameHarness.press(OK);
        waitFor("back", () -> g.nextState == 102 && g.menu.group == 4);
        choose(SCORECARD);
        // SCORECARD opens screen 210 on the leaderboard (page 0); the first OK turns to the
        // scorecard (page 1) and the second returns.
        waitFor("leaderboard", () -> g.nextState == 103 && g.nextScreen == 210 && g.holeRenderer.resultPage == 0);
        GameHarness.press(OK);
        waitFor("scorecard", () -> g.holeRenderer.resultPage == 1);
        GameHarness.press(OK);
        waitFor("back", () -> g.nextState == 102 && g.menu.group == 4);
        choose(OPTIONS);
        waitFor("options", () -> g.menu.group == 3);
        GameHarness.press(BACK);
        waitFor("back", () -> g.menu.group == 4);
        choose(MAIN_MENU);
        waitFor("question", () -> g.nextState == 114 && g.dialogType == 1);
        GameHarness.press(BACK);
        waitFor("no", () -> g.nextState == 102 && g.menu.group == 4);
        // Answering no to the main-menu question saves nothing.
        assertNull(record("P"));
        choose(RESUME);
        waitPlay(201);
        // Losing focus opens it too.
        call();
        waitInGameMenu(201);
        quitToMainMenu();
        assertTrue(g.hasSave);
        // After the save, CONTINUE (0) becomes the first visible item.
        assertEquals(0, g.menu.firstIndex);
        assertEquals(1, record("P")[0]);
        // Byte 106 of the save holds play mode 3, the tournament.
        assertEquals(3, record("P")[106]);
    }

    @Test
    public void roundLeftOnTheGreenContinuesThereAfterRestart() throws Exception {
        toMenu(true, false);
        play(PLAY, TOURNAMENT);
        // Known values are written into the round so that the reload can be checked field by
        // field.
        g.currentHole = 5;
        g.scores[0] = 5;
        g.scores[3] = 3;
        g.entryScores[7] = -4;
        g.entryIds[7] = 23;
        g.playerEntry = 7;
        g.scenery.windDirection = 3;
        g.scenery.windSpeed = 33;
        g.shotMeter.strokes = 2;
        // Putting the ball 20 units from the cup sets it on the green, so the continued round
        // opens on screen 208 rather than 201.
        g.course.ballX = g.course.goalX + 20;
        g.course.ballY = g.course.goalY;
        GameHarness.press(BACK);
        waitInGameMenu(201);
        // Exiting the game from a tournament round saves the round before the MIDlet ends.
        choose(EXIT);
        waitFor("question", () -> g.nextState == 114 && g.dialogType == 0);
        GameHarness.press(OK);
        waitFor("destroyed", () -> GameHarness.destroyed > 0);
        assertEquals(1, record("P")[0]);

        // Clearing the static buffer makes sure the values read back come from the stored record
        // and not from memory left over from the run before.
        GameState.saveBuffer = new byte[380];
        toMenu(false, false);
        assertTrue(g.hasSave);
        assertEquals(CONTINUE, g.menu.selectedAction);
        GameHarness.press(FIRE);
        waitPlay(208);
        assertEquals(3, g.playMode);
        assertEquals(1, g.playerCount);
        assertEquals(5, g.currentHole);
        assertEquals(5, g.scores[0]);
        assertEquals(3, g.scores[3]);
        assertEquals(3, g.scenery.windDirection);
        assertEquals(33, g.scenery.windSpeed);
        assertEquals(-4, g.entryScores[7]);
        assertEquals(23, g.entryIds[7]);
        assertEquals(7, g.playerEntry);
        // The one player's turn is restored as player 0.
        assertEquals(0, g.currentPlayer);
        assertEquals(2, g.shotMeter.strokes);
        assertEquals(g.course.goalX + 20, g.course.ballX);
        // The green's own menu key opens the same in-game menu, and RESUME returns to the green.
        GameHarness.press(BACK);
        // On the green the menu key records 208 as the screen to return to.
        waitInGameMenu(208);
        choose(RESUME);
        waitPlay(208);
        assertEquals(2, g.shotMeter.strokes);
    }

    @Test
    public void optionsToggleMusicAndTipsAndStoreThem() throws Exception {
        toMenu(true, true);
        choose(OPTIONS);
        waitFor("options", () -> g.menu.group == 3);
        // The options group opens with the cursor above MUSIC, so choose moves down to it; turning
        // music off releases the player at once and stores 0 in byte 1 of "S".
        choose(MUSIC);
        GameHarness.frames(2);
        assertFalse(GameState.soundEnabled);
        assertNull(field("musicPlayer"));
        assertEquals(0, record("S")[1]);
        choose(TIPS);
        GameHarness.frames(2);
        assertTrue(g.tipsEnabled);
        // Byte 0 of the "S" record holds the tips flag.
        assertEquals(1, record("S")[0]);
        choose(MUSIC);
        // Turning music back on creates a player again, which may take a few frames.
        waitFor("music", () -> GameState.soundEnabled && field("musicPlayer") != null);
        assertEquals(1, record("S")[1]);
        GameHarness.press(BACK);
        waitFor("main menu", () -> g.menu.group == 0);
        // Tips on: the first tip page opens in the shot view.
        play(PLAY, TOURNAMENT);
        // With tips on, the first tip (index 0) opens over the shot view.
        waitFor("tip", () -> g.tipIndex == 0);
    }

    @Test
    public void musicAndEffectsPlayAndStopWhileHiddenOrPaused() throws Exception {
        g = GameHarness.start();
        assertTrue(GameHarness.waitFor(() -> g.nextState == 114, 1000));
        GameHarness.press(OK);
        // OK here answers yes to sound, and the title music plays in slot 4.
        waitFor("title music", () -> g.nextState == 115 && playing(4));
        Display.getDisplay(GloftVSPG.instance).setCurrent(new Form("call"));
        // Hiding the canvas releases the music player, and showing the canvas again restarts slot
        // 4.
        waitFor("stopped", () -> field("musicPlayer") == null);
        Display.getDisplay(GloftVSPG.instance).setCurrent(g);
        waitFor("title music again", () -> playing(4));
        MIDletBridge.getMIDletAccess(GloftVSPG.instance).pauseApp();
        // pauseApp releases the player before it returns, so this check needs no wait.
        assertNull(field("musicPlayer"));
        MIDletBridge.getMIDletAccess(GloftVSPG.instance).startApp();
        waitFor("resumed", () -> playing(4));
        GameHarness.press(FIRE);
        waitFor("menu", () -> g.nextState == 102);
        choose(CHALLENGE);
        // Hole selection plays slot 8, and going back to the menu plays slot 7.
        waitFor("select", () -> g.nextState == 104 && playing(8));
        GameHarness.press(BACK);
        waitFor("back", () -> g.nextState == 102 && playing(7));
        choose(CHALLENGE);
        waitFor("hole select", () -> g.nextState == 104);
        GameHarness.press(OK);
        waitPlay(201);
        // Key '1' changes the club and plays slot 1.
        GameHarness.press('1');
        waitFor("club change", () -> playing(1));
        // The swing: the strike asks for WAV effect 13 (this host has no audio line to play it on).
        for (int i = 0; i < 20 && (Integer) field("currentSound") != 13; i++) {
            GameHarness.press(FIRE);
            GameHarness.frames(3);
        }
        assertEquals(13, field("currentSound"));
    }

    @Test
    public void resumeWhenNothingWasInterruptedReturnsToTheSameShot() throws Exception {
        toMenu(true, false);
        play(PLAY, TOURNAMENT);
        // Position, wind and club are recorded so that RESUME can be shown to leave the shot
        // unchanged.
        int x = g.course.ballX, y = g.course.ballY, wind = g.scenery.windSpeed, slot = g.shotMeter.club;
        GameHarness.press(BACK);
        waitInGameMenu(201);
        choose(RESUME);
        waitPlay(201);
        assertEquals(1, g.currentHole);
        assertEquals(x, g.course.ballX);
        assertEquals(y, g.course.ballY);
        assertEquals(wind, g.scenery.windSpeed);
        assertEquals(slot, g.shotMeter.club);
        assertEquals(0, g.shotMeter.strokes);
        // The in-game menu still opens after a resume.
        GameHarness.press(BACK);
        waitInGameMenu(201);
    }

    @Test
    public void noSaveInHoleChallengeOrPlayOff() throws Exception {
        toMenu(true, false);
        // A round in hole challenge is not saved when quitting, so CONTINUE stays hidden and the
        // list starts at 1.
        choose(CHALLENGE);
        waitFor("hole select", () -> g.nextState == 104);
        GameHarness.press(OK);
        waitPlay(201);
        GameHarness.press(BACK);
        waitInGameMenu(201);
        quitToMainMenu();
        assertFalse(g.hasSave);
        assertEquals(1, g.menu.firstIndex);
        assertNull(record("P"));
        play(PLAY, TOURNAMENT);
        // A play-off is not saved either, even when the whole game is exited from it.
        g.inPlayoff = true;
        GameHarness.press(BACK);
        waitInGameMenu(201);
        choose(EXIT);
        waitFor("question", () -> g.nextState == 114 && g.dialogType == 0);
        GameHarness.press(OK);
        waitFor("destroyed", () -> GameHarness.destroyed > 0);
        assertNull(record("P"));
    }

    /** Ends a hole of a one-round tournament on the green (quit and continue to get there) and OKs its cards. */
    void finishHole(int hole) {
        g.currentHole = hole;
        // Level 0 with round count 1 makes this a one-round tournament, so hole 18 ends the event.
        g.skillLevel = 0;
        g.roundCount = 1;
        g.course.ballX = g.course.goalX + 20;
        g.course.ballY = g.course.goalY;
        GameHarness.press(BACK);
        waitInGameMenu(201);
        // Quitting saves the round and continuing reloads it with the ball 20 units from the cup,
        // that is on the green (208).
        quitToMainMenu();
        choose(CONTINUE);
        waitPlay(208);
        // One stroke over the limit ends the hole.
        g.shotMeter.strokes = 13;
        waitFor("leaderboard", () -> g.nextState == 103 && g.nextScreen == 210 && g.holeRenderer.resultPage == 0);
        GameHarness.press(OK);
        waitFor("scorecard", () -> g.holeRenderer.resultPage == 1);
        GameHarness.press(OK);
    }

    @Test
    public void savedAtEachNewHoleAndClearedAtTheEndOfTheRound() throws Exception {
        toMenu(true, false);
        play(PLAY, TOURNAMENT);
        finishHole(17);
        waitPlay(201);
        assertEquals(18, g.currentHole);
        assertEquals(1, record("P")[0]);
        // Byte 108 of the save holds the current hole: after hole 17 ends, the save written for
        // hole 18 stores 18.
        assertEquals(18, record("P")[108]);
        finishHole(18);
        waitFor("result", () -> g.holeRenderer.resultPage == 3);
        assertEquals(1, record("P")[0]);
        // The result page (3) leaves the save as it was after hole 18 began.
        assertEquals(18, record("P")[108]);
        GameHarness.press(OK);
        waitFor("main menu", () -> g.nextState == 102);
        assertFalse(g.hasSave);
        // Leaving the result clears hasSave and writes 0 to byte 0, while the record itself stays.
        assertEquals(0, record("P")[0]);
    }

    @Test
    public void matchPlayContinuesWithThePlayerWhoseTurnItWas() throws Exception {
        toMenu(true, false);
        // PLAY, VERSUS, MATCH starts match play, which is mode 6 with two players.
        play(PLAY, VERSUS, MATCH);
        // Player 1 plays next from the tee; player 0 is on the green.
        g.positions[1][0] = g.course.ballX;
        g.positions[1][1] = g.course.ballY;
        g.positions[0][0] = g.course.goalX + 20;
        g.positions[0][1] = g.course.goalY;
        g.strokeCounts[0] = 1;
        g.onGreen[0] = true;
        // order lists player 1 first, so player 1 plays next.
        g.order[0] = 1;
        g.order[1] = 0;
        g.currentPlayer = 1;
        // The call opens the in-game menu, and quitting saves the match.
        call();
        waitInGameMenu(201);
        quitToMainMenu();
        toMenu(false, false);
        choose(CONTINUE);
        waitPlay(201);
        assertEquals(6, g.playMode);
        assertEquals(2, g.playerCount);
        assertEquals(1, g.currentPlayer);
        assertEquals(g.positions[1][0], g.course.ballX);
        assertEquals(g.positions[1][1], g.course.ballY);
        // After the continue, the ball is at player 1's tee position and player 1 has no strokes.
        assertEquals(0, g.shotMeter.strokes);
    }

    @Test
    public void matchPlayAsVijayContinuesWhenTheRivalHasTheHonour() throws Exception {
        toMenu(true, false);
        // Setting matchPlayWon makes the fifth golfer available in the golfer list.
        g.matchPlayWon = true;
        choose(PLAY);
        choose(VERSUS);
        choose(MATCH);
        GameHarness.waitState(107);
        GameHarness.press(OK);
        GameHarness.waitState(108);
        // The fifth golfer, VIJAY.
        GameHarness.press(GameHarness.UP, OK);
        GameHarness.waitState(119);
        GameHarness.press(OK);
        GameHarness.waitState(110);
        GameHarness.press(OK);
        waitPlay(201);
        // The rival won the last hole and tees off first on this one.
        g.leadPlayer = 1;
        GameHarness.press(BACK);
        waitInGameMenu(201);
        quitToMainMenu();
        toMenu(false, false);
        choose(CONTINUE);
        waitPlay(201);
        assertEquals(5, g.chosenRow);
        assertEquals("VIJAY", g.nameText);
        // The continued round restores the fifth golfer: row 5, its name text and attribute row 4.
        assertTrue(g.activeAttributes == g.attributeTable[4]);
    }

    @Test
    public void settingsAreReadBackAtTheNextStart() throws Exception {
        toMenu(true, true);
        choose(OPTIONS);
        choose(MUSIC);
        choose(TIPS);
        // Setting the flag in memory before the restart shows that the false read back comes from
        // the stored settings.
        GameState.soundEnabled = true;
        g = GameHarness.restart();
        assertTrue(GameHarness.waitFor(() -> g.nextState == 114, 1000));
        assertFalse(GameState.soundEnabled);
        assertTrue(g.tipsEnabled);
    }

    @Test
    public void idleOpensTheInGameMenuOnlyDuringPlay() throws Exception {
        toMenu(true, false);
        play(PLAY, TOURNAMENT);
        // 990 idle frames is close enough to the limit that the in-game menu opens within the
        // wait.
        GameState.idleFrames = 990;
        waitInGameMenu(201);
        // Not on the scorecard.
        choose(SCORECARD);
        waitFor("leaderboard", () -> g.nextState == 103 && g.nextScreen == 210);
        GameState.idleFrames = 990;
        // On the leaderboard, running out the idle frames leaves state 103 on screen 210.
        GameHarness.frames(30);
        assertEquals(103, g.nextState);
        assertEquals(210, g.nextScreen);
    }
}
