import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Proves the harness: the real MIDlet starts at 240x320, takes keys, and keeps its RMS over a restart. */
@RunWith(GameHarness.Runner.class)
public class StartupTest {
    @Test
    public void startsLoadsAndRestartsWithItsRms() throws Exception {
        GameState game = GameHarness.start();
        assertEquals(240, game.getWidth());
        assertEquals(320, game.getHeight());
        assertEquals("1.0.0", GloftVSPG.instance.getAppProperty("MIDlet-Version"));
        // Loading ends at the sound question; YES (left soft key) stores sound on in record store "S".
        assertTrue(GameHarness.waitFor(() -> game.nextState == 114, 1000));
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.waitFor(() -> game.nextState == 115, 100));
        RecordStore settings = RecordStore.openRecordStore("S", false);
        assertEquals(1, settings.getRecord(1)[1]);
        settings.closeRecordStore();
        // soundEnabled is static and outlives restart(); cleared, it can only come back from "S".
        GameState.soundEnabled = false;
        GameState again = GameHarness.restart();
        assertNotSame(game, again);
        assertTrue(GameHarness.waitFor(() -> again.nextState == 114, 1000));
        assertTrue(GameState.soundEnabled);
    }
}
