import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** EXIT on the title ends the MIDlet, so it runs in a test JVM of its own. */
public class ExitTest {
    @Test
    public void exitOnTheTitleSavesAndDestroysTheMidlet() throws InterruptedException {
        GameHost.launch();
        GameView.goToTitle();
        GameView.unlockedStages = 9;
        // UP from the entry goToTitle selects lands on EXIT, index 4.
        GameHost.tap(GameHost.UP);
        assertEquals(4, GameView.menuIndex);
        GameHost.tap(GameHost.JUMP);
        assertFalse(GameView.running);
        assertNull(MIDletBridge.getMIDletContext(CoinCommando.instance));
        // Resetting first means the reload can only give 9 if exit wrote it.
        GameView.unlockedStages = 1;
        GameView.loadProgress();
        assertEquals(9, GameView.unlockedStages);
    }
}
