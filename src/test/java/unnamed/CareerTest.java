/*
 * Drives career mode through the emulated phone. boot opens the main menu once for the class.
 * playStage then sets the career progress on the game thread, walks the career map to a stage and
 * opens its match. endShot ends the shot as the board would, on the game thread, and presses FIRE
 * on the result page. Each test checks GameBoard, CareerMode and MainMenu statics against what a
 * stage, a retry, a win, a save or the last stage must leave. playStage clears save slot 0 and
 * dismisses any running match (GameApp.state 2), so a test can follow one that ended mid-match.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.slg.j2me.game.GameApp;

public class CareerTest {
    @BeforeClass
    public static void boot() {
        // Starts the MIDlet once for the whole class. After that, playStage rebuilds the menu
        // state each test needs instead of restarting the program.
        Emulator.toMainMenu();
    }

    @Test
    public void aStageStartsFromItsFilesPositionWithItsGoal() throws Exception {
        playStage(1, 1);
        // The header is read in the order it is laid out: two unsigned bytes skipped, then the
        // ball count, the active-ball mask, and an x, y int pair for each ball. Each value must
        // equal what the stage loaded onto the board.
        DataInputStream file = new DataInputStream(getClass().getResourceAsStream("/time_0.replay"));
        file.readUnsignedByte();
        file.readUnsignedByte();
        assertEquals(file.readInt(), GameBoard.ballCount);
        assertEquals(file.readInt(), GameBoard.activeBalls);
        for (int i = 0; i < GameBoard.ballCount; i++) {
            assertEquals(file.readInt(), GameBoard.positions[i][0]);
            assertEquals(file.readInt(), GameBoard.positions[i][1]);
        }
        assertEquals(0, GameBoard.minScore);
        // The timer is checked as a range rather than an exact value, above 140000 and at most
        // 150000.
        int left = GameBoard.timeoutTimer;
        assertTrue(left > 140000 && left <= 150000);
        // After FIRE and 1.5 s of wall-clock time, the timer must be below its first reading.
        Emulator.press(Emulator.fire());
        Emulator.sleep(1500);
        assertTrue(GameBoard.timeoutTimer < left);
    }

    @Test
    public void theTimelineLeavesAStageALostOneIsRetriedAndAWonOneUnlocksTheNext() {
        playStage(1, 1);
        Emulator.press(Emulator.fire());
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return GameScreen2.gameState.phase == 8;
            }
        }, 5000);
        Emulator.press(Emulator.SOFT_RIGHT);
        // Down is pressed at most five times, stopping once backItem has the focus. FIRE then
        // selects whatever is focused.
        for (int i = 0; i < 5 && GameScreen2.pauseMenu.getFocused() != GameScreen2.backItem; i++) {
            Emulator.press(Emulator.down());
        }
        Emulator.press(Emulator.fire());
        Emulator.press(Emulator.SOFT_LEFT);
        // Back on career page 1, the two FIRE presses go to the stage page and into its match
        // again, as in playStage.
        Emulator.waitUntil(onCareerPage(1), 5000);
        Emulator.press(Emulator.fire());
        Emulator.press(Emulator.fire());
        Emulator.waitUntil(inMatch(), 5000);
        // A failed shot keeps GameApp in state 2 and sets the timer back above 140000, so the lost
        // stage is played again.
        endShot(1);
        assertEquals(2, GameApp.state);
        assertTrue(GameBoard.timeoutTimer > 140000);
        // A won shot leads to career page 3. FIRE there gives phase 1, and unlockLevels[2] goes
        // from the 1 that playStage set to 2.
        endShot(0);
        Emulator.waitUntil(onCareerPage(3), 5000);
        Emulator.press(Emulator.fire());
        assertEquals(1, CareerMode.phase);
        assertEquals(2, MainMenu.unlockLevels[2]);
        assertTrue(MainMenu.isModeUnlocked(2, 2));
    }

    @Test
    public void progressSurvivesASaveAndALoad() throws Exception {
        // Progress 3 is saved, then zeroed in memory, so the value that MainMenu.load restores
        // from record 1 of the settings store can only come from that record.
        MainMenu.unlockLevels[2] = 3;
        GameApp.saveProgress();
        MainMenu.unlockLevels[2] = 0;
        RecordStore store = RecordStore.openRecordStore("settings", false);
        MainMenu.instance2.load(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
        store.closeRecordStore();
        // Stage 3 is unlocked and stage 4 is not, which shows the loaded value is 3.
        assertTrue(MainMenu.isModeUnlocked(2, 3));
        assertFalse(MainMenu.isModeUnlocked(2, 4));
        GameApp.loadGame(0);
        assertTrue(CareerMode.hasProgress);
    }

    @Test
    public void finishingTheLastStageOpensTheCompletedPage() {
        // At progress and stage 14, the first won shot moves scenarioIndex to 1 and the second
        // reaches page 3. From there, FIRE gives phase 5, and another FIRE shows finalScreen with
        // content in it.
        playStage(14, 14);
        endShot(0);
        assertEquals(1, CareerMode.scenarioIndex);
        endShot(0);
        Emulator.waitUntil(onCareerPage(3), 5000);
        Emulator.press(Emulator.fire());
        assertEquals(5, CareerMode.phase);
        Emulator.press(Emulator.fire());
        Emulator.settle();
        assertTrue(Screen.currentLayer == MainMenu.finalScreen);
        assertTrue(MainMenu.finalScreen.children.size() > 0);
    }

    /** From the main menu with the career at the given progress: the map, the stage, its intro, its match. */
    private static void playStage(final int progress, int stage) {
        // callSerially runs this on the display's event thread. A match still up is dismissed
        // first, slot 0 is cleared, and the progress is set before the main menu is rebuilt.
        onGameThread(new Runnable() {
            public void run() {
                if (GameApp.state == 2) {
                    GameApp.dismiss();
                }
                GameApp.clearSave(0);
                MainMenu.unlockLevels[2] = progress;
                MainMenu.instance2.showMainMenu();
            }
        });
        Emulator.choose(MainMenu.startItem);
        Emulator.choose(MainMenu.careerItem);
        Emulator.waitUntil(onCareerPage(1), 5000);
        // Steps the map cursor toward the stage, holding the key six frames while more than one
        // stage away and one frame when adjacent. The 300-step cap ends the loop if the stage is
        // never reached. For example, from 1 to 14 it holds RIGHT six frames at a time until the
        // index is within one, then taps.
        for (int i = 0; i < 300 && CareerMode.stageIndex != stage; i++) {
            Emulator.hold(CareerMode.stageIndex < stage ? Emulator.right() : Emulator.left(), Math.abs(CareerMode.stageIndex - stage) > 1 ? 6 : 1);
        }
        // FIRE on the map must open the stage page (phase 2). The second FIRE starts the match,
        // and five painted frames pass before the caller reads it.
        Emulator.press(Emulator.fire());
        assertEquals(2, CareerMode.phase);
        Emulator.press(Emulator.fire());
        Emulator.waitUntil(inMatch(), 5000);
        Emulator.frames(5);
    }

    private static Emulator.Condition inMatch() {
        return new Emulator.Condition() {
            public boolean holds() {
                return GameApp.state == 2;
            }
        };
    }

    /** The shot ends as GameBoard ends it (0 stage won, 1 failed); FIRE on the result page. */
    private static void endShot(final int result) {
        onGameThread(new Runnable() {
            public void run() {
                // Argument 0 means the stage was won and 1 that it failed, as the board ends a
                // shot.
                GameScreen2.endFrame(result);
            }
        });
        // FIRE is pressed only once phase 12 is on and its phaseTimer has passed 65536.
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return GameScreen2.gameState.phase == 12 && GameScreen2.gameState.phaseTimer > 65536;
            }
        }, 5000);
        Emulator.press(Emulator.fire());
    }

    private static void onGameThread(Runnable r) {
        // callSerially only queues r. Waiting for two painted frames gives it time to run before
        // the caller reads what it changed.
        GameMidlet.display.callSerially(r);
        Emulator.frames(2);
    }

    private static Emulator.Condition onCareerPage(final int phase) {
        return new Emulator.Condition() {
            public boolean holds() {
                // A page counts as reached only when the career screen is current, CareerMode is
                // in that phase and Screen.state is 1, the same state Emulator.settle waits for.
                return Screen.currentLayer == MainMenu.careerScreen && CareerMode.phase == phase && Screen.state == 1;
            }
        };
    }
}
