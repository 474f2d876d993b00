/*
 * Checks the first moments of a run: the game loop keeps counting frames on the title screen, and
 * a tap there moves to stage 1 and opens the sound dialog; the second test relies on the game
 * started in the first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.slg.j2me.game.GameApp;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void a_theGameLoopRunsOnTheTitleScreen() {
        Emulator.start();
        int before = GameScreen.frameCount;
        Emulator.frames(10);
        assertTrue(GameScreen.frameCount >= before + 10);
        assertTrue(GameScreen.current == MainMenu.instance2);
        assertEquals(0, GameApp.stage);
        assertNotNull(MainMenu.instance2.background);
    }

    @Test
    public void b_aTapOnTheTitleAsksForSound() {
        Emulator.tap(120, 160);
        assertEquals(1, GameApp.stage);
        assertTrue(Screen.currentLayer == Screen.dialog);
    }
}
