/*
 * Tests shot physics and the scoring rules inside a started MIDlet. newFrame resets the match
 * before each test. place puts balls at positions given in table units, stores them in 16.16 and
 * refreshes the navigator. shoot normalizes the aim, launches, and ticks phase 5 until the result
 * is queued. Each assertion therefore reads scores, turn, foulReason, firstHit and activeBalls
 * after the balls have stopped. Tests that need a second frame call newFrame again within the same
 * test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.slg.j2me.game.GameApp;

/**
 * The match engine, driven the way GameScreen2 drives GameBoard: a frame started as MainMenu starts
 * one, FIRE on phase 0 (setPhase(1)), a shot launched as phase 4 launches it, then the phase-5
 * ticks until playTurn has queued the result, and setPhase(1) for the next turn. The match is not
 * put on screen, so the game thread leaves the board to the test.
 */
public class EngineTest {
    /**
     * 0x1f80 has bits 7 to 12 set, so clearing it from activeBalls takes balls 7 to 12 off the
     * table.
     */
    static final int REDS = 0x1f80;
    /**
     * The table's half sizes are 16.16 values. Dividing by 65536 gives the plain units that place
     * and lineUpForCorner take.
     */
    static final double CORNER_X = TableGeometry.halfOuterWidth / 65536.0;
    static final double CORNER_Y = TableGeometry.halfOuterLength / 65536.0;
    /**
     * The one board GameScreen2 plays, set once in startProgram and shared by every test.
     */
    static GameBoard board;

    @BeforeClass
    public static void startProgram() {
        Emulator.start();
        board = GameScreen2.gameState;
    }

    @Before
    public void newFrame() {
        newFrame(0, 0);
    }

    /**
     * Puts player mode and game mode first, then resetMatch, then startRound. The reds argument
     * chooses the rack; for example, 2 gives the 22-ball rack checked in the last test.
     */
    static void newFrame(int playerMode, int reds) {
        GameBoard.playerMode = playerMode;
        GameBoard.gameMode = 0;
        GameApp.game.resetMatch();
        GameScreen2.startRound(reds);
        board.setPhase(1);
    }

    /**
     * Units become 16.16 by multiplying by 65536, and the int cast truncates; for example, -20
     * becomes -1310720. Setting the ball's bit puts it on the table, and the navigator gets the
     * new positions and mask.
     */
    static void place(int ball, double x, double y) {
        GameBoard.positions[ball][0] = (int) (x * 65536);
        GameBoard.positions[ball][1] = (int) (y * 65536);
        GameBoard.activeBalls |= 1 << ball;
        board.navigator.update(GameBoard.positions, GameBoard.activeBalls, GameBoard.activeBalls);
    }

    /** Places ball 8 units from the top-right corner pocket and the cue 10 behind it. */
    static void lineUpForCorner(int ball) {
        // Both offsets lie on the corner's diagonal, so the corner, the ball and the cue are on
        // one line and a straight shot sends the ball toward the pocket.
        place(ball, CORNER_X - 8, CORNER_Y - 8);
        place(0, CORNER_X - 18, CORNER_Y - 18);
    }

    static void shootAt(int ball, int power) {
        // The aim is the raw 16.16 difference from the cue ball to the ball. shoot normalizes it,
        // so its length does not matter.
        shoot(new int[] {GameBoard.positions[ball][0] - GameBoard.positions[0][0],
                GameBoard.positions[ball][1] - GameBoard.positions[0][1]}, power, 0, 0);
    }

    static void shoot(int[] dir, int power, int side, int top) {
        Rotator.normalize(dir, dir);
        board.launch(dir, power, side, top);
        GameScreen2.queuePhase(5);
        board.setPhase(5);
        // The 100000-tick cap turns a shot that never ends into a failed assertion instead of a
        // hang.
        for (int i = 0; i < 100000 && GameScreen2.queuedPhase == 5; i++) {
            board.tickPhase();
        }
        assertTrue("the shot never ended", GameScreen2.queuedPhase != 5);
    }

    static boolean on(int ball) {
        // << binds tighter than &, so this tests activeBalls & (1 << ball).
        return (GameBoard.activeBalls & 1 << ball) != 0;
    }

    static double x(int ball) {
        return GameBoard.positions[ball][0] / 65536.0;
    }

    static double y(int ball) {
        return GameBoard.positions[ball][1] / 65536.0;
    }

    @Test
    public void aStruckCueBallTravelsAndStops() {
        // The cue is struck toward -y from y -30 at power 19660, about 0.3 of 65536. It must pass
        // y -45 and then be fully stopped, with no moving bits and zero velocity.
        place(0, -20, -30);
        shoot(new int[] {0, -65536}, 19660, 0, 0);
        assertTrue(y(0) < -45);
        assertEquals(0, GameBoard.movingMask);
        assertEquals(0, GameBoard.velocities[0][0]);
        assertEquals(0, GameBoard.velocities[0][1]);
        assertTrue(on(0));
    }

    @Test
    public void aBallBallHitMovesTheObjectBall() {
        // Ball 7 is 15 units straight ahead in +y. It must be the first ball hit, must end beyond
        // y 0, and no foul may be recorded.
        place(0, -20, -30);
        place(7, -20, -15);
        shootAt(7, 32768);
        assertEquals(7, GameBoard.firstHit);
        assertTrue(y(7) > 0);
        assertEquals(0, GameBoard.foulReason);
    }

    @Test
    public void aPottedRedScoresOneAndTheTurnGoesOn() {
        // The shooter's score goes from 0 to 1 and the turn is kept. The next shot mask 0x7e has
        // bits 1 to 6 set.
        int player = GameBoard.turn;
        lineUpForCorner(7);
        shootAt(7, 32768);
        assertFalse(on(7));
        assertEquals(1, GameBoard.scores[player]);
        board.setPhase(1);
        assertEquals(player, GameBoard.turn);
        assertEquals(0x7e, board.currentShotMask());
    }

    @Test
    public void aFoulGivesTheOpponentThePenaltyAndTheTurn() {
        // The cue ball potted: 4 points, and the opponent has the cue ball in hand.
        int player = GameBoard.turn;
        // The cue alone is sent diagonally into the corner. The opponent gets 4 and the turn, with
        // ball in hand and the cue back on the table.
        place(0, CORNER_X - 8, CORNER_Y - 8);
        shoot(new int[] {65536, 65536}, 32768, 0, 0);
        assertEquals(4, GameBoard.scores[1 - player]);
        board.setPhase(1);
        assertEquals(1 - player, GameBoard.turn);
        assertTrue(GameBoard.ballInHand && on(0));

        // The blue struck first while on a red: the blue's value, 5.
        newFrame();
        player = GameBoard.turn;
        place(0, 0, -20);
        shootAt(4, 32768);
        assertEquals(5, GameBoard.scores[1 - player]);
        board.setPhase(1);
        assertEquals(1 - player, GameBoard.turn);
    }

    @Test
    public void theComputersPlanHitsALegalBall() {
        // Player mode 1 with turn 1 is the case where updateAimMode must set autoPlay.
        newFrame(1, 0);
        GameBoard.turn = 1;
        board.updateAimMode();
        assertTrue(GameBoard.autoPlay);
        // As shootCue plans and aims, without the random error it adds to the computer's aim.
        GameBoard.launcher.plan(GameBoard.activeBalls);
        Unit plan = GameBoard.launcher.pickBestCandidate();
        // A plan with status 2 first puts the cue ball at plan.target, and the aim is then taken
        // from there. Power is capped at 65536.
        if (plan.hasStatus(2)) {
            place(0, plan.target[0] / 65536.0, plan.target[1] / 65536.0);
        }
        shoot(new int[] {plan.pos[0] - GameBoard.positions[0][0], plan.pos[1] - GameBoard.positions[0][1]},
                Math.min(plan.power, 65536), plan.sideSpin, plan.topSpin);
        // The first ball hit must be in allowedMask and must not be the cue ball.
        assertTrue((GameBoard.allowedMask & 1 << GameBoard.firstHit) != 0 && GameBoard.firstHit != 0);
        assertEquals(0, GameBoard.foulReason);
    }

    @Test
    public void coloursAreRespottedOnlyWhileRedsRemain() {
        // A red scores 1, and the colour then takes the score to 7, so ball 5 is worth 6. It comes
        // back at x 0 and centerY.
        int player = GameBoard.turn;
        lineUpForCorner(7);
        shootAt(7, 32768);
        board.setPhase(1);
        lineUpForCorner(5);
        shootAt(5, 32768);
        assertEquals(7, GameBoard.scores[player]);
        assertTrue(on(5) && x(5) == 0 && GameBoard.positions[5][1] == TableGeometry.centerY);

        board.setPhase(1);
        // With the reds cleared, ball 1 takes the score from 7 to 9 and stays off. The turn is
        // kept and the next shot may only target ball 2.
        GameBoard.activeBalls &= ~REDS;
        lineUpForCorner(1);
        shootAt(1, 32768);
        assertEquals(9, GameBoard.scores[player]);
        assertFalse(on(1));
        board.setPhase(1);
        assertEquals(player, GameBoard.turn);
        assertEquals(1 << 2, board.currentShotMask());
    }

    @Test
    public void aFoulThatLeavesNoRedInSightGivesAFreeBall() {
        // A miss that leaves the cue ball behind the pink.
        place(0, 0, 31);
        shoot(new int[] {0, -65536}, 2000, 0, 0);
        board.setPhase(1);
        assertTrue(GameBoard.freeBall);
        // The foul has passed the turn, so turn now holds the opponent. Their free-ball shot at
        // ball 5 must be no foul and must leave the fouler's score unchanged.
        int opponent = GameBoard.turn;
        int before = GameBoard.scores[1 - opponent];
        shootAt(5, 10000);
        assertEquals(5, GameBoard.firstHit);
        assertEquals(0, GameBoard.foulReason);
        assertEquals(before, GameBoard.scores[1 - opponent]);
    }

    @Test
    public void theFifteenRedRackLeavesEveryBallClear() {
        // Every one of the 231 pairs of the 22 balls must be at least a ball diameter apart, with
        // 0.001 units allowed for 16.16 rounding.
        newFrame(0, 2);
        assertEquals(22, GameBoard.ballCount);
        for (int i = 0; i < GameBoard.ballCount; i++) {
            for (int j = i + 1; j < GameBoard.ballCount; j++) {
                double gap = Math.sqrt((x(i) - x(j)) * (x(i) - x(j)) + (y(i) - y(j)) * (y(i) - y(j)));
                assertTrue(i + " and " + j + " overlap", gap > TableGeometry.ballDiameter / 65536.0 - 0.001);
            }
        }
    }
}
