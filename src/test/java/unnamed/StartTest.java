package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.slg.j2me.game.GameApp;

public class StartTest {
    @Test
    public void theGameLoopRunsOnTheTitleScreen() {
        Emulator.start();
        int before = GameScreen.frameCount;
        Emulator.frames(10);
        assertTrue(GameScreen.frameCount >= before + 10);
        assertTrue(GameScreen.current == MainMenu.instance2);
        assertEquals(0, GameApp.stage);
        assertNotNull(MainMenu.instance2.background);
    }
}
