/*
 * Plays whole matches from the main menu with emulated keys. Each step waits on board.phase and
 * GameScreen2.transitionState rather than on fixed delays. startGame leaves any match and goes
 * through the start pages. fireUntil is the shared driver: it presses FIRE whenever the board
 * rests, with no transition, in one of the given phases, and otherwise lets two frames pass. toAim
 * and missWithTheKeys build on it, reaching a player's aim and playing a weak shot. Tests then
 * check the rack, the players, turns, unlocks, the pause menu and cue-ball placement through
 * GameBoard, GameScreen2 and MainMenu statics.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.slg.j2me.game.GameApp;

/** A match as GameApp plays it: started from the menus, played with the keys. */
public class MatchTest {
    /**
     * The board GameScreen2 plays, set once in start.
     */
    static GameBoard board;

    @BeforeClass
    public static void start() {
        Emulator.toMainMenu();
        board = GameScreen2.gameState;
    }

    /** Start -> mode -> rack size, from the main menu and with no saved match, up to the next page. */
    static void startGame(Container mode, Container rack) {
        // Any running match or other page is dismissed first. Slots 1 and 2 are then cleared so
        // the start pages are reached without a saved match.
        if (Screen.currentLayer != MainMenu.mainMenuList || GameApp.state == 2) {
            GameApp.dismiss();
        }
        GameApp.clearSave(1);
        GameApp.clearSave(2);
        Emulator.choose(MainMenu.startItem);
        Emulator.choose(mode);
        Emulator.choose(rack);
        Emulator.settle();
    }

    static void waitFor(final int phase) {
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // A phase counts only once its transition is over (transitionState 0), so key
                // presses are not lost during a fade.
                return board.phase == phase && GameScreen2.transitionState == 0;
            }
        }, 30000);
    }

    /** Presses FIRE in the given phases (once their fade is over) until the condition holds. */
    static void fireUntil(Emulator.Condition condition, int[] phases) {
        // Gives up after 60 s, and the message carries the phase, turn and app state reached.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("phase " + board.phase + ", turn " + GameBoard.turn + ", state " + GameApp.state);
            }
            boolean waiting = false;
            // waiting is true when the board is in any listed phase with no transition running.
            for (int i = 0; i < phases.length; i++) {
                waiting |= GameScreen2.transitionState == 0 && board.phase == phases[i];
            }
            if (waiting) {
                Emulator.press(Emulator.fire());
            } else {
                // Lets the game advance two frames before checking again, for example during the
                // computer's turn.
                Emulator.frames(2);
            }
        }
    }

    static Emulator.Condition phase(final int phase) {
        return new Emulator.Condition() {
            public boolean holds() {
                return board.phase == phase && GameScreen2.transitionState == 0;
            }
        };
    }

    /** Through the messages, the computer's turns and the cue-ball placement to a player's aim. */
    static void toAim() {
        // FIRE is pressed in each listed phase until the board settles in phase 2.
        fireUntil(phase(2), new int[] {0, 1, 6, 8, 10, 15, 17, 18});
    }

    /** Aim, spin, power turned down with DOWN to a tap, FIRE: the cue ball rolls a little and hits nothing. */
    static void missWithTheKeys() {
        toAim();
        // FIRE in the aim goes to phase 3, and FIRE there goes to phase 4.
        Emulator.press(Emulator.fire());
        waitFor(3);
        Emulator.press(Emulator.fire());
        waitFor(4);
        // DOWN lowers the power until it is at most 65536 / 14, which is 4681.
        while (GameScreen2.shotPower > 65536 / 14) {
            Emulator.press(Emulator.down());
        }
        Emulator.press(Emulator.fire());
        // The shot is over once the board reaches phase 6 or 17.
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return board.phase == 6 || board.phase == 17;
            }
        }, 30000);
    }

    static int[][] positions() {
        // Takes copies of the x, y pairs so later moves of the board's arrays do not change them.
        int[][] copy = new int[GameBoard.ballCount][];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = new int[] {GameBoard.positions[i][0], GameBoard.positions[i][1]};
        }
        return copy;
    }

    static boolean moved(int[][] before, int ball) {
        return before[ball][0] != GameBoard.positions[ball][0] || before[ball][1] != GameBoard.positions[ball][1];
    }

    @Test
    public void aQuickGameReachesTheAimWithItsRackAndTheChosenPlayers() {
        startGame(MainMenu.quickGameItem, MainMenu.mediumItem);
        CharacterSelectScreen select = MainMenu.characterSelect;
        assertTrue(Screen.currentLayer == select);
        // RIGHT moves the first player's choice to characterCodes[1], and its display name must
        // show in player1Label.
        Emulator.press(Emulator.right());
        int player = CharacterSelectScreen.characterCodes[1];
        assertEquals(CharacterSelectScreen.displayNames[player], select.player1Label.text);
        Emulator.press(Emulator.fire());
        Emulator.press(Emulator.left());
        // After LEFT, the second label must show the name of whatever getOpponentCode returns.
        int opponent = CharacterSelectScreen.getOpponentCode();
        assertEquals(CharacterSelectScreen.displayNames[opponent], select.player2Label.text);
        Emulator.press(Emulator.fire());
        toAim();
        // The medium rack has 17 balls, all of them on the table. The board's level is the
        // opponent's code, and both players' names appear in the labels.
        assertEquals(17, GameBoard.ballCount);
        assertEquals(17, MathUtil.bitCount(GameBoard.activeBalls));
        assertEquals(opponent, GameBoard.level);
        assertEquals(CharacterSelectScreen.characterNames[player], GameScreen2.playerLabels[0]);
        assertEquals(CharacterSelectScreen.characterNames[opponent], GameScreen2.playerLabels[1]);
    }

    @Test
    public void aShotWithTheKeysMovesTheCueBallAndTheComputerPlaysItsOwn() {
        startGame(MainMenu.quickGameItem, MainMenu.easyItem);
        // Two FIRE presses pass the page shown after the rack choice.
        Emulator.press(Emulator.fire());
        Emulator.press(Emulator.fire());
        toAim();
        int[][] before = positions();
        missWithTheKeys();
        assertTrue(moved(before, 0));

        // FIRE passes phases 6 and 17 until turn 1 begins in phase 1. The positions are then
        // copied, and the computer's shot must move the cue ball.
        fireUntil(new Emulator.Condition() {
            public boolean holds() {
                return board.phase == 1 && GameBoard.turn == 1;
            }
        }, new int[] {6, 17});
        before = positions();
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return board.phase == 6 || board.phase == 17;
            }
        }, 30000);
        assertTrue(moved(before, 0));
    }

    @Test
    public void aWinAgainstTheComputerUnlocksTheNextOpponent() {
        startGame(MainMenu.quickGameItem, MainMenu.easyItem);
        int unlocked = MainMenu.unlockLevels[0];
        Emulator.press(Emulator.fire());
        Emulator.press(Emulator.fire());
        toAim();
        // More than the computer can still score: it concedes the frame on its turn.
        GameBoard.scores[0] = 200;
        missWithTheKeys();
        // FIRE is pressed through the shot's end to phase 12, then through phase 12 until GameApp
        // is back in state 1. The first unlock level must rise by one.
        fireUntil(phase(12), new int[] {6, 17});
        fireUntil(new Emulator.Condition() {
            public boolean holds() {
                return GameApp.state == 1;
            }
        }, new int[] {12});
        Emulator.settle();
        assertTrue(Screen.currentLayer == MainMenu.characterSelect);
        assertEquals(unlocked + 1, MainMenu.unlockLevels[0]);
    }

    @Test
    public void thePauseMenusMainMenuItemLeavesForTheMenusAndKeepsTheMatch() {
        startGame(MainMenu.quickGameItem, MainMenu.easyItem);
        Emulator.press(Emulator.fire());
        Emulator.press(Emulator.fire());
        toAim();
        // With ball in hand, the first SOFT_RIGHT leads to phase 10 before the second one pauses.
        if (GameBoard.ballInHand) {
            Emulator.press(Emulator.SOFT_RIGHT);
            waitFor(10);
        }
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(GameScreen2.paused);
        // Centred on the screen for the rows it shows now.
        FocusGroup menu = GameScreen2.pauseMenu;
        // The delta of 1 allows for integer halving of the height and the bounds.
        assertEquals(GameScreen.screenHeight / 2, menu.bounds.y + menu.bounds.height / 2, 1);
        // At most six DOWN presses reach mainMenuItem. Selecting it must return to the main menu
        // in state 1, with slot 1 holding the saved match.
        for (int i = 0; i < 6 && GameScreen2.activeMenu.getFocused() != GameScreen2.mainMenuItem; i++) {
            Emulator.press(Emulator.down());
        }
        Emulator.press(Emulator.fire());
        Emulator.settle();
        assertEquals(1, GameApp.state);
        assertTrue(Screen.currentLayer == MainMenu.mainMenuList);
        assertTrue(GameApp.hasSavedGame(1));
    }

    @Test
    public void twoPlayersTakeTurnsAfterAMiss() {
        startGame(MainMenu.multiplayerItem, MainMenu.easyItem);
        // After the miss the shot ends with turn still 0. toAim then reaches player 2's aim with
        // autoPlay off.
        missWithTheKeys();
        assertEquals(0, GameBoard.turn);
        toAim();
        assertEquals(1, GameBoard.turn);
        assertFalse(GameBoard.autoPlay);
    }

    @Test
    public void theCueBallInHandStaysInTheDOnceTheRedsAreGone() {
        startGame(MainMenu.multiplayerItem, MainMenu.easyItem);
        fireUntil(phase(10), new int[] {0, 1});
        // The reds are cleared once phase 10 is reached. LEFT and DOWN are then held 20 frames
        // each to push the cue ball as far as it can go.
        GameBoard.activeBalls &= ~GameBoard.redMask;
        Emulator.hold(Emulator.left(), 20);
        Emulator.hold(Emulator.down(), 20);
        // The differences are widened to long so that squaring them cannot overflow an int. The
        // cue ball must end within dRadius of headPoint, with 2 units of 16.16 slack.
        long dx = GameBoard.positions[0][0] - TableGeometry.headPoint[0];
        long dy = GameBoard.positions[0][1] - TableGeometry.headPoint[1];
        assertTrue(Math.sqrt(dx * dx + dy * dy) <= TableGeometry.dRadius + 2);
    }
}
