/*
 * Plays matches through the menus with Emulator, then checks what GameApp saves and loads: the
 * paused match in save slot 2, the replay slots and the best-break table in highScores. Before
 * each test, backToMainMenu returns to the main menu. The helpers press fire and poll
 * GameScreen2.gameState.phase to step a shot forward: phase 5 while the ball rolls, 6 once the
 * result is in, and 7 while a replay plays. Name order runs aBestBreak first and the z test last.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.slg.j2me.game.GameApp;

/** Saved games, saved replays and best breaks (the record store starts empty in each JVM). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    @BeforeClass
    public static void start() {
        // Reaches the main menu once for the class; each test then starts from it.
        Emulator.toMainMenu();
    }

    @Before
    public void backToMainMenu() {
        // State 1 is the menus; a match, or any layer other than the main list, is closed first.
        if (Screen.currentLayer != MainMenu.mainMenuList || GameApp.state != 1) {
            GameApp.dismiss();
        }
        Emulator.settle();
    }

    @Test
    public void leavingAMatchSavesItAndContinueResumesItWhileRestartClearsIt() {
        // Clears slot 2 so hasSavedGame can only turn true through this test's actions.
        GameApp.clearSave(2);
        newTwoPlayerMatch();
        shoot();
        fireUntilPhase(2);
        // A byte snapshot of the board, compared after the match is continued.
        byte[] board = GameScreen2.gameState.serialize();
        Emulator.press(Emulator.SOFT_RIGHT);
        // Going to the main menu from the match menu is what writes the save.
        pick(GameScreen2.mainMenuItem);
        Emulator.settle();
        assertTrue(GameApp.hasSavedGame(2));
        // Another rack, as after starting the game anew.
        GameScreen2.startRound(2);
        // Proves the rack really changed, so a matching board after continue can only come from
        // the save.
        assertFalse(java.util.Arrays.equals(board, GameScreen2.gameState.serialize()));

        Emulator.choose(MainMenu.startItem);
        Emulator.choose(MainMenu.multiplayerItem);
        Emulator.choose(MainMenu.continueItem);
        assertEquals(2, GameApp.state);
        assertArrayEquals(board, GameScreen2.gameState.serialize());

        Emulator.press(Emulator.SOFT_RIGHT);
        pick(GameScreen2.mainMenuItem);
        Emulator.settle();
        Emulator.choose(MainMenu.startItem);
        Emulator.choose(MainMenu.multiplayerItem);
        // Restart asks first, and the save survives until the dialog is answered yes.
        Emulator.choose(MainMenu.restartItem);
        Emulator.settle();
        assertEquals(Screen.dialog, Screen.currentLayer);
        assertTrue(GameApp.hasSavedGame(2));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.settle();
        assertFalse(GameApp.hasSavedGame(2));
        assertEquals(MainMenu.gameSelectList, Screen.currentLayer);
    }

    @Test
    public void theReplayMenuReplaysAShotAndSavesAReplayThatIsListedAndPlays() {
        GameApp.clearSave(2);
        newTwoPlayerMatch();
        shoot();
        byte[] board = GameScreen2.gameState.serialize();
        Emulator.press(Emulator.SOFT_RIGHT);
        // Replaying the previous shot passes through phase 7, returns to 6 and leaves the board as
        // it was.
        pick(GameScreen2.prevShotItem);
        waitForPhase(7);
        waitForPhase(6);
        assertArrayEquals(board, GameScreen2.gameState.serialize());

        Emulator.press(Emulator.SOFT_RIGHT);
        pick(GameScreen2.saveReplayItem);
        // Slot 1 is chosen, and the left soft key confirms the save.
        Emulator.choose(MainMenu.replaySlotItems[1]);
        Emulator.press(Emulator.SOFT_LEFT);
        waitForPhase(6);
        // listReplays names each slot; "EMPTY" marks one with nothing saved.
        String name = GameApp.listReplays()[1];
        assertNotEquals("EMPTY", name);

        // An occupied slot asks before it is overwritten.
        Emulator.press(Emulator.SOFT_RIGHT);
        pick(GameScreen2.saveReplayItem);
        Emulator.choose(MainMenu.replaySlotItems[1]);
        Emulator.settle();
        assertEquals(Screen.dialog, Screen.currentLayer);
        // 21 is the left action of the overwrite question; one press answers it and the other
        // completes the save, as the single press did above.
        assertEquals(21, Screen.leftAction);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.SOFT_LEFT);
        waitForPhase(6);

        GameApp.dismiss();
        Emulator.choose(MainMenu.recordsItem);
        Emulator.choose(MainMenu.replayItem);
        Emulator.settle();
        assertEquals(name, ((TextItem) MainMenu.replaySlotItems[1].child).text);
        // Slot 0 was never saved, so it shows the list's empty label.
        assertEquals("\u65e0", ((TextItem) MainMenu.replaySlotItems[0].child).text);
        Emulator.choose(MainMenu.replaySlotItems[1]);
        // Choosing a filled slot starts playback at once, inside a match (state 2).
        waitForPhase(7);
        assertEquals(2, GameApp.state);
        replayEndsOnTheList(MainMenu.replayList);
    }

    @Test
    public void aBestBreakReplacesTheLowestRowAndPlaysFromTheTable() {
        for (int row = 0; row < 5; row++) {
            // Rows hold 20, 21, 22, 4 and 24, so row 3 is the only one below a break of 9 and the
            // only one it may replace.
            GameApp.highScores.setScore(1, row, row == 3 ? 4 : 20 + row);
        }
        Emulator.choose(MainMenu.startItem);
        Emulator.choose(MainMenu.quickGameItem);
        Emulator.choose(MainMenu.easyItem);
        Emulator.settle();
        // Two fires pass the screens before the match, which may take up to 10 seconds to start.
        Emulator.press(Emulator.fire());
        Emulator.press(Emulator.fire());
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return GameApp.state == 2;
            }
        }, 10000);
        shoot();
        // The player's break of 9 ends the frame.
        GameBoard.turn = 0;
        GameBoard.turnScore = 9;
        // Taken before the frame ends, to compare with the replay stored for the new best break.
        byte[] breakShots = GameScreen2.serializeSnapshots();
        GameScreen2.gameState.endWithResult(0);
        assertEquals(9, GameApp.highScores.score(1, 3));
        assertEquals(GameScreen2.playerLabels[1], GameApp.highScores.name(1, 3));
        // Slot 8 holds the best-break replay, and loading it restores the same shots.
        assertTrue(GameApp.loadReplay(8));
        assertArrayEquals(breakShots, GameScreen2.serializeSnapshots());

        GameApp.dismiss();
        Emulator.choose(MainMenu.recordsItem);
        Emulator.choose(MainMenu.trickShotItem);
        Emulator.settle();
        // The table row shows the score at the end of its label.
        assertTrue(((TextItem) MainMenu.trickShotItems[3].child).text.endsWith(" 9"));
        Emulator.choose(MainMenu.trickShotItems[3]);
        waitForPhase(7);
        replayEndsOnTheList(MainMenu.trickShotList);
    }

    /** The phone closes the game in the middle of a match; destroyApp ends the game loop, so this runs last. */
    @Test
    public void zClosingTheGameMidMatchKeepsTheMatch() {
        GameApp.clearSave(2);
        newTwoPlayerMatch();
        shoot();
        fireUntilPhase(2);
        byte[] board = GameScreen2.gameState.serialize();
        // Called the way the phone would call it; the match must be saved on the way out.
        GameApp.instance.destroyApp(true);
        assertTrue(GameApp.hasSavedGame(2));
        // Another rack first, so the matching board must come from loadGame.
        GameScreen2.startRound(2);
        GameApp.loadGame(2);
        assertArrayEquals(board, GameScreen2.gameState.serialize());
    }

    private static void newTwoPlayerMatch() {
        Emulator.choose(MainMenu.startItem);
        Emulator.choose(MainMenu.multiplayerItem);
        Emulator.choose(MainMenu.easyItem);
        assertEquals(2, GameApp.state);
    }

    /** Keys through the phases until the ball rolls, then waits for the shot's result. */
    private static void shoot() {
        fireUntilPhase(5);
        waitForPhase(6);
    }

    private static void fireUntilPhase(int phase) {
        // At most 40 presses of 10 frames each, then the assert fails if the phase was never
        // reached.
        for (int i = 0; i < 40 && GameScreen2.gameState.phase != phase; i++) {
            Emulator.press(Emulator.fire());
            Emulator.frames(10);
        }
        assertEquals(phase, GameScreen2.gameState.phase);
    }

    private static void waitForPhase(final int phase) {
        // Polls for up to 60 seconds, then gives 10 more frames so the screen catches up with the
        // phase.
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return GameScreen2.gameState.phase == phase;
            }
        }, 60000);
        Emulator.frames(10);
    }

    /** The replay runs to its end, a key closes it, and the list it came from is back. */
    private static void replayEndsOnTheList(Panel list) {
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return GameScreen2.gameState.phase != 7;
            }
        }, 60000);
        // Up to 20 fire presses until the game is back in the menus (state 1).
        for (int i = 0; i < 20 && GameApp.state == 2; i++) {
            Emulator.press(Emulator.fire());
            Emulator.frames(10);
        }
        Emulator.frames(10);
        assertEquals(1, GameApp.state);
        assertEquals(list, Screen.currentLayer);
        // The list's focused item must be active again, ready for another choice.
        assertTrue(((FocusGroup) list).getFocused().active);
    }

    /** Moves the focus of the match's open menu to item and selects it. */
    private static void pick(Container item) {
        // Gives the match menu five frames to open before activeMenu is read.
        Emulator.frames(5);
        FocusGroup menu = GameScreen2.activeMenu;
        // The down presses are capped at the item count, so a missing item ends in a failed assert
        // instead of an endless loop.
        for (int i = 0; i < menu.items.size() && menu.getFocused() != item; i++) {
            Emulator.press(Emulator.down());
        }
        assertEquals(item, menu.getFocused());
        Emulator.press(Emulator.fire());
    }
}
