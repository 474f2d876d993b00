/*
 * Runs a snooker-like frame on a 16.16 fixed-point table: colours 1..6 score 2..7, balls from 7 up
 * score 1, and ball 0 is the cue ball. Nearly all state is static and shared with GameScreen2, so
 * in effect one board exists at a time. Per-ball arrays hold position, velocity, spin and heading,
 * and int bitmasks indexed by ball number mark which balls are active, moving, potted or legal. A
 * shot runs from launch/applyForce, then tickPhase drives advancePhysics, which calls stepBalls in
 * fixed steps. When every ball stops, playTurn judges the foul and score, respots colours and
 * picks the next phase through setPhase. shootCue plans computer shots through Launcher, and
 * serialize/readState save and restore the board, the turn state and the shot parameters in one
 * fixed order.
 */
package unnamed;

import com.slg.j2me.game.GameApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// Positions, velocities and spins are 16.16 fixed point; the repeated
// ((a ^ b) & 0x8000000) ternaries are inlined fixed-point multiplies.
public class GameBoard {
	/**
	 * Seeded from the clock in the constructor. randomInRange draws from it, and through
	 * randomInRange so do the computer's aim errors and separateBall's random push.
	 */
	public static SeededRandom rng;
	/**
	 * Receives ball positions after a rack, after each shot in mode 0 and after a restore;
	 * shootCue also patches its own positions copy directly.
	 */
	public Navigator navigator;
	/**
	 * Bound to the navigator and this board in the constructor; shootCue asks it to plan and rank
	 * computer shots.
	 */
	public static Launcher launcher;
	/**
	 * Current phase number, -1 until the first setPhase; setPhase copies the old value into
	 * lastPhase before replacing it.
	 */
	public int phase = -1;
	public int lastPhase = -1;
	/**
	 * Zeroed by setPhase and grown by GameMidlet.scaledDelta every tick; phases 5 and 7 hold the
	 * physics until it passes effectiveStartDelay.
	 */
	public int phaseTimer;
	/**
	 * Zeroed whenever setPhase enters phase 1, 2, 3, 5 or 6.
	 */
	public int impulse;
	/**
	 * Bits of balls 7 and up that rebuildRedMask found active. Bits are only added.
	 */
	public static int redMask = 0;
	/**
	 * Cue ball (bit 0), balls 1..6 (0x7e), and every ball in redMask.
	 */
	public static int liveMask = 0;
	/**
	 * Per ball x, y and height. The height equals TableGeometry.ballRadius only while the ball is
	 * on the cloth, and stepBalls pockets a ball once its height falls below -1.0.
	 */
	public static int[][] positions = new int[22][3];
	/**
	 * Per ball x, y and vertical velocity; only sinkBall gives the vertical part a non-zero value,
	 * to make a ball drop.
	 */
	public static int[][] velocities = new int[22][3];
	/**
	 * Per ball side spin in [0] and rolling spin in [1]; applyForce fills both for the cue ball
	 * from the side and top offsets.
	 */
	public static int[][] spins = new int[22][2];
	/**
	 * Unit direction each ball was driven along. previewStep compares it with the velocity
	 * direction to tell rolling from sliding, and stepBalls clears it when a ball comes to rest.
	 */
	public static int[][] headings = new int[22][2];
	/**
	 * Per ball bitmask of balls it has just struck. findNextContact skips those pairs so one
	 * overlap is not counted twice, and clearContacts drops a bit once the pair parts or both
	 * stop.
	 */
	public static int[] contacts = new int[22];
	/**
	 * Per ball bitmask of balls already touching it when the shot starts, filled by
	 * clearAllContacts and consumed by resolveContact.
	 */
	public static int[] contactMask = new int[22];
	/**
	 * Number of ball slots in use. resetBoard snaps it to 8, 13, 17 or 22, and with at most 22
	 * balls every mask fits in an int.
	 */
	public static int ballCount = 22;
	/**
	 * Bit i is set while ball i is on the table; pocketBall clears it, and respotColours or
	 * placeBall set it again.
	 */
	public static int activeBalls = 0;
	public static int lastCollided = 0;
	/**
	 * Balls that Physics.step last reported as rolling. applyCollision clears both balls of a
	 * pair, and a cushion hit sets the ball again.
	 */
	public static int rollingMask = 0;
	/**
	 * Balls that were not at rest during the latest stepBalls; when this reaches zero,
	 * advancePhysics ends the shot.
	 */
	public static int movingMask = 0;
	/**
	 * Every ball that moved since applyForce. playTurn passes it to navigator.update and then
	 * clears it.
	 */
	public static int movedMask = 0;
	/**
	 * Balls that reached a cushion after the first contact, or dropped into a pocket (the cue ball
	 * excepted); computeFoul treats zero as foul 6.
	 */
	public static int pocketHistory = 0;
	private static final int[] sectorOrder = { 0, 2, 1 };
	/**
	 * -1 means no countdown. updateDelay sets 25000 while rePlace is set, tickPhase counts it down
	 * in the aiming phases, and reaching zero plays the turn as foul 9.
	 */
	public static int timeoutTicks = -1;
	public static int playerMode = 1;
	public static int gameMode = 0;
	public static int playerCharacter = 0;
	public static int level = 1;
	public static int turn = 0;
	public static int targetBall = -1;
	public static int targetPocket = -1;
	public static int targetHole = -1;
	/**
	 * Delay before the physics starts, in 16.16. applyForce sets 1.5 minus the shot speed, so a
	 * full-power shot (65536) waits 0.5 and a zero-power shot waits 1.5.
	 */
	public static int startDelay = 65536;
	public static int speedClass = 2;
	public static int difficulty = 2;
	public static boolean autoPlay = false;
	public static boolean waiting = true;
	/**
	 * Set by playTurn to the frame winner on result -5, and to 4 or 5 by endWithResult.
	 */
	public static int lastResult = -1;
	public static boolean resultPending = false;
	/**
	 * Indexed by turn; scoreShot adds a legal pot to scores[turn] and a foul penalty to scores[1 -
	 * turn].
	 */
	public static int[] scores = new int[8];
	public static int frameCount = 0;
	public static int turnScore = 0;
	/**
	 * Balls pocketed during the current shot; applyForce clears it and pocketBall adds to it.
	 */
	public static int pottedMask = 0;
	/**
	 * Balls that may legally be struck first, captured from currentShotMask at launch.
	 */
	public static int allowedMask = 0;
	/**
	 * Balls that may legally be potted, captured from currentHitMask at launch.
	 */
	public static int ballMask = 0;
	/**
	 * Copy of currentHitMask taken by snapshotMask; playTurn checks it to decide whether a pot
	 * continues the break.
	 */
	public static int legalMask = 0;
	public static int targetBitIndex = 0;
	public static int shotResult = 0;
	public static int foulReason = 0;
	public static int foulScore = 0;
	public static int firstHit = 0;
	public static int firstPocket = -1;
	public static int lastHit = 0;
	public static boolean pendingShot = false;
	public static boolean ballsMoving = false;
	public static boolean settled = false;
	public static boolean freeBall = false;
	public static boolean needsPlacement = false;
	public static boolean ballInHand = false;
	public static boolean forcedStop = false;
	public static boolean colourOn = false;
	public static boolean aimValid = true;
	public static boolean pendingRestart = false;
	public static boolean shotDone = false;
	public static boolean rePlace = false;
	/**
	 * Turn-end countdown: endTurn settles the turn when told to advance or when this drops to
	 * zero, and then resets it to 1.
	 */
	public static int shotTimer = 0;
	public static boolean matchPocket = true;
	public static int sumMoves = 0;
	public static int phaseSubstate = 0;
	public static int savedMask = 0;
	public static int savedFirstHit = 0;
	public static int savedFirstPocket = -1;
	public static int shotsLeft = 0;
	public static int[] savedPos = new int[2];
	public static int tolerance = 0;
	/**
	 * Shot clock, -1 when off. tickPhase counts it down, a foul in gameMode 2 takes 5000 off, and
	 * zero gives foul 10.
	 */
	public static int timeoutTimer = -1;
	public static int minScore = 0;
	public static boolean stateChanged = false;
	public static int matchSeed = 0;
	/**
	 * 1.0 in 16.16; stepBalls pockets a ball whose height falls below its negative.
	 */
	private static int unitFixed = 65536;

	/**
	 * Spot for each of balls 0..6, indexed by ball number: two at ±dRadius on the baulk line, one
	 * at its centre, one at the origin, then centreY and blackSpotY. Entry 0 sits half a D radius
	 * across and one diameter behind the baulk line.
	 */
	public static final int[][] spotPositions = {
		{ TableGeometry.dRadius / 2, -TableGeometry.baulkLineY - TableGeometry.ballDiameter },
		{ TableGeometry.dRadius, -TableGeometry.baulkLineY }, { -TableGeometry.dRadius, -TableGeometry.baulkLineY },
		{ 0, -TableGeometry.baulkLineY },
		{ 0, 0 },
		{ 0, TableGeometry.centerY }, { 0, TableGeometry.blackSpotY }
	};

	/**
	 * Filled from the live positions of balls 0..6 by copyPositions; getSpotPosition returns these
	 * entries instead of spotPositions in gameMode 2.
	 */
	public static final int[][] spotCopy = new int[7][2];

	public static final int[][] rackPositions = {
		{ TableGeometry.dRadius / 2, -TableGeometry.baulkLineY },
		{ TableGeometry.ballDiameter * 2 - TableGeometry.dRadius, -TableGeometry.baulkLineY }
	};

	/**
	 * Cue ball position when the shot was launched, stored by applyForce.
	 */
	public static int[] cueStart = new int[3];
	/**
	 * Sound strength for the strike: 5 above half power and 4 otherwise. tickPhase plays it once
	 * when the physics starts and then resets it to -1.
	 */
	public static int powerLevel = -1;
	public static int power = 0;
	public int startTurn = 1;
	public static boolean firstShot = true;
	public static boolean sameBalls = false;
	public static boolean samePocket = false;
	/**
	 * Half a ball radius; the scale randomOffset uses for the computer's aim errors.
	 */
	public static final int aimErrorScale = TableGeometry.ballRadius >> 1;
	/**
	 * Scratch vectors kept as fields so the aiming, preview and physics code does not allocate on
	 * each call.
	 */
	private static int[] deltaVec = new int[2];
	private static int[] cueTarget = new int[2];
	private static int[] aimDir = new int[2];
	private static int[] leftAim = new int[2];
	private static int[] rightAim = new int[2];
	private static int[] aimHit = new int[2];
	private static int[] hitPoint = new int[2];
	private static int[] toBall = new int[2];
	private static int[] closestPoint = new int[2];
	private static int[] normalDir = new int[2];
	public int travelTime = 0;
	private static int lastBall = -1;
	private static int[] lastPosition = new int[2];
	private static int stuckCount = 0;
	private static int[] nextPos = new int[2];
	private static int[] escapePos = new int[2];
	private static int[] velDir = new int[2];
	private static int[] newVel = new int[2];
	/**
	 * Damping applied by previewStep to a rolling ball's velocity on each segment.
	 */
	public static final int dampen = MathUtil.parseFixed("0.95");
	/**
	 * Dot product between heading and velocity direction at or above which previewStep treats a
	 * ball as rolling rather than sliding.
	 */
	public static final int rollAlignment = MathUtil.parseFixed("0.99");
	private static int[] scratch = new int[3];
	/**
	 * Diameter plus 1/8; findOverlappingBall counts a centre nearer than this as overlapping.
	 */
	public static final int collisionDist = TableGeometry.ballDiameter + 8192;
	/**
	 * Diameter plus 1/8; overlapsBall and clearAllContacts use this as the touching distance.
	 */
	public static final int contactDist = TableGeometry.ballDiameter + 8192;
	private static int[] tmpVec = new int[2];
	/**
	 * Diameter minus 1/32. Pairs closer than this are pushed apart by separateTouching.
	 */
	public static final int pairDist = TableGeometry.ballDiameter - 2048;
	/**
	 * Diameter plus 0.5; clearContacts drops a contact bit once the two centres are farther apart
	 * than this.
	 */
	public static final int bounceDist = TableGeometry.ballDiameter + 32768;
	/**
	 * Last pocket hole a ball came within radius of, written by applyPockets.
	 */
	public static int lastPocketIndex = -1;
	private static int[] prevPos = new int[2];
	public static int[] reflectOut = new int[2];
	private static int[] pocketVec = new int[2];
	private static int tickCount = 0;
	private static int[] rayDir = new int[2];
	private static int[] contactPoint = new int[2];
	private static int[] toOther = new int[2];
	private static int[] scaledVel = new int[3];
	private static int[] splitVel = new int[3];
	private static int[] velDelta = new int[2];
	private static int[] moveDir = new int[2];
	/**
	 * 128.0 in 16.16.
	 */
	public int maxImpulse = 8388608;
	/**
	 * Simulation time not yet stepped; advancePhysics adds each frame's delta and removes it in
	 * 0.05 chunks.
	 */
	private static int accumulator = 0;

	/**
	 * Four lines, each a point with an axis-aligned unit normal; findPocketAhead intersects a
	 * ball's path with them and keeps the nearest crossing.
	 */
	public static final int[][][] cushionMap = {
		{ TableGeometry.cushionMidpoints[0], { 65536, 0, 0 } },
		{ TableGeometry.cushionMidpoints[4], { 65536, 0, 0 } },
		{ TableGeometry.cushionMidpoints[4], { 0, 65536, 0 } },
		{ TableGeometry.cushionMidpoints[5], { 0, 65536, 0 } }
	};
	private static int[] ballVel = new int[3];
	private static int[] projected = new int[3];
	private static int[] cushionContact = new int[3];
	private static int[] crossing = new int[3];

	/**
	 * Returns the shared array itself, so callers copy the values out rather than keeping the
	 * reference.
	 */
	public static int[] getSpotPosition(int ball) {
		if (gameMode == 2) {
			return spotCopy[ball];
		}
		return spotPositions[ball];
	}

	/**
	 * Seeding from the truncated clock gives each run a different random sequence; bind must
	 * follow the navigator's creation because the launcher needs both objects.
	 */
	public GameBoard() {
		rng = new SeededRandom();
		navigator = new Navigator();
		launcher = new Launcher();
		int seed = (int) System.currentTimeMillis();
		rng.seed(seed);
		launcher.bind(navigator, this);
	}

	/**
	 * True only in gameMode 0 while waiting: on the first stroke of the frame, or in replay phase
	 * 7 when one stroke has been counted.
	 */
	public boolean isReadyForShot() {
		if (gameMode == 0 && waiting && frameCount == 0) {
			return true;
		}
		if (gameMode == 0 && waiting && phase == 7 && frameCount == 1) {
			return true;
		}
		return false;
	}

	/**
	 * A range of 45, for example, takes the middle branch, so Launcher.configure receives the
	 * level's cost, step 15, power step 4 and 45 / 10 = 4.
	 */
	public static void setLevel(int newLevel) {
		level = newLevel;
		int maxCost = CharacterSelectScreen.statValue(level, 2);
		int stepCost = 15;
		int range = CharacterSelectScreen.statFor(level, 1, difficulty);
		int powerStep = 2;
		// A lower skill range gives a higher power step: below 30 gives 6, below 70 gives 4, and
		// anything else gives 2.
		if (range < 30) {
			powerStep = 6;
		} else if (range < 70) {
			powerStep = 4;
		}
		Launcher.configure(maxCost, stepCost, powerStep, range / 10);
	}

	/**
	 * Since redMask keeps the bits of potted balls, this relies on activeBalls, which pocketBall
	 * clears.
	 */
	public static boolean isTableClear() {
		return (activeBalls & redMask) == 0;
	}

	/**
	 * Returns the lowest active colour only once the table is clear; otherwise, or with no colour
	 * left, returns 0. With bits 0, 4, 5 and 6 active and no reds, the result is 4.
	 */
	public int firstActiveBall() {
		if (isTableClear()) {
			for (int i = 1; i < 7; i++) {
				if ((activeBalls & 1 << i) != 0) {
					return i;
				}
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Ball 1 scores 2, ball 6 scores 7, every ball from 7 up scores 1, and the cue ball scores 0.
	 */
	public static int scoreForBall(int ball) {
		if (ball == 0) {
			return 0;
		}
		if (ball <= 6) {
			return ball + 1;
		}
		return 1;
	}

	/**
	 * Inclusive at both ends: randomInRange(10, 30) takes the absolute value modulo 21 and adds
	 * 10.
	 */
	public static int randomInRange(int low, int max) {
		return Math.abs(rng.nextInt()) % (max - low + 1) + low;
	}

	/**
	 * Computes the mask as if the other player were on the shot, then restores turn so nothing
	 * else sees the change.
	 */
	public int peekNextShot() {
		turn = 1 - turn;
		int mask = currentShotMask();
		turn = 1 - turn;
		return mask;
	}

	public int currentShotMask() {
		return filterMask(activeBalls);
	}

	/**
	 * Modes other than 0, 1 and 2 return the mask unchanged. Otherwise, while reds remain and no
	 * colour is on, only the active bits of redMask pass.
	 */
	public int filterMask(int mask) {
		if (gameMode != 0 && gameMode != 1 && gameMode != 2) {
			return mask;
		}
		// With a free ball, any ball in redMask or any of balls 1..6 (0x7e) is allowed.
		if (freeBall) {
			return redMask | 0x7e;
		}
		// With the table clear, only the lowest remaining colour is allowed, unless a colour is
		// on, which allows all of 1..6.
		if (isTableClear()) {
			if (colourOn) {
				return 126;
			}
			return 1 << firstActiveBall();
		}
		if (colourOn) {
			return 126;
		}
		return redMask & mask;
	}

	/**
	 * Returns the balls the next rule state would allow, then restores activeBalls. With no reds
	 * and no colour on, it removes the lowest colour and returns the next one: with colours 2..6
	 * left it answers ball 3. If nothing remains after the removal, firstActiveBall gives 0, so
	 * the answer is the cue-ball bit.
	 */
	public int computeHitMask() {
		if (gameMode != 0 && gameMode != 1) {
			return activeBalls;
		}
		int savedActive = activeBalls;
		int count = MathUtil.bitCount(activeBalls & redMask);
		int result = 0;
		if (!colourOn) {
			if (count == 0) {
				int first = firstActiveBall();
				activeBalls &= ~(1 << first);
				result = 1 << firstActiveBall();
			} else {
				result = 0x7e & activeBalls;
			}
		} else if (count == 0) {
			result = 1 << firstActiveBall();
		} else {
			result = redMask & activeBalls;
		}
		activeBalls = savedActive;
		return result;
	}

	/**
	 * Shares filterMask with currentShotMask, so the launch-time allowedMask and ballMask start
	 * out equal.
	 */
	public int currentHitMask() {
		return filterMask(activeBalls);
	}

	public void snapshotMask() {
		legalMask = currentHitMask();
	}

	/**
	 * True only for gameMode 0 and 4; setPhase uses it to give ball in hand after the cue ball was
	 * returned to the table.
	 */
	public static boolean isPlayablePhaseStatic() {
		if (gameMode != 0 && gameMode != 4) {
			return false;
		}
		return true;
	}

	public static boolean isNetworkGame() {
		return false;
	}

	/**
	 * Squares are taken as 16.16 products before the square root, so the comparison is in table
	 * units.
	 */
	public static boolean ballsTouching(int a, int b) {
		if ((redMask & 1 << a) != 0 && (redMask & 1 << b) != 0) {
			// Counts as touching only when both balls are in redMask and their centres are
			// within 12.0.
			return MathUtil.sqrt((int) ((long) (positions[a][0] - positions[b][0]) * (positions[a][0] - positions[b][0]) >> 16)
					+ (int) ((long) (positions[a][1] - positions[b][1]) * (positions[a][1] - positions[b][1]) >> 16)) <= 786432;
		}
		return false;
	}

	/**
	 * Gives false only for ball 6; computeFoul asks about 6, so its foul-6 test always runs.
	 */
	public static boolean isValidBall(int ball) {
		switch (ball) {
		case 6:
			return false;
		default:
			return true;
		}
	}

	public boolean hasSpecialBall(int ball) {
		return false;
	}

	public static boolean isPocketBall(int ball) {
		return false;
	}

	public static boolean canUndo() {
		return true;
	}

	public static boolean canContinue() {
		return true;
	}

	public static boolean isFreeAim() {
		return false;
	}

	public static boolean isLastBallPocketed() {
		return false;
	}

	/**
	 * Clamps to 0..7, the range of the scores array.
	 */
	public static int clampIndex(int index) {
		return index < 0 ? 0 : index > 7 ? 7 : index;
	}

	/**
	 * Colours 0..6 go to their spots first; the rows of the triangle then start at index 7.
	 */
	public void resetBoard() {
		for (int i = 0; i < 7; i++) {
			initBall(i);
		}
		int ballIndex = 7;
		// Distance between rack rows: 0.886 of a ball diameter, worked out as a fixed-point
		// multiply.
		int spacing = ((TableGeometry.ballDiameter ^ MathUtil.parseFixed("0.886")) & 0x8000000) != 0
				? -(int) ((long) -TableGeometry.ballDiameter * MathUtil.parseFixed("0.886") >> 16)
				: (int) ((long) TableGeometry.ballDiameter * MathUtil.parseFixed("0.886") >> 16);
		int rackRows = 5;
		// Snaps ballCount to a full triangle. With 22 slots, rows 1..5 hold 1+2+3+4+5 = 15 balls,
		// and 7 + 15 = 22. With 17 slots, rows 1..4 hold 10; with 13 slots, rows 1..3 hold 6; with
		// 8 slots, one row holds 1.
		if (ballCount >= 22) {
			rackRows = 6;
			ballCount = 22;
		} else if (ballCount <= 8) {
			rackRows = 2;
			ballCount = 8;
		} else if (ballCount <= 13) {
			rackRows = 4;
			ballCount = 13;
		} else {
			rackRows = 5;
			ballCount = 17;
		}
		for (int r = 1; r < rackRows; r++) {
			// Row r has r balls and sits r row-spacings beyond centreY plus one radius.
			rackBalls(ballIndex, r, TableGeometry.centerY + TableGeometry.ballRadius + spacing * r);
			ballIndex += r;
		}
		// Every slot below ballCount becomes active, and its motion is cleared.
		activeBalls = 0;
		for (int i = 0; i < ballCount; i++) {
			velocities[i][2] = 0;
			velocities[i][1] = 0;
			velocities[i][0] = 0;
			spins[i][1] = 0;
			spins[i][0] = 0;
			activeBalls |= 1 << i;
		}
		rebuildRedMask();
		// The back row of the 15-red rack reaches over the black's spot, so the black is moved clear.
		separateBall(positions[6], 6);
		frameCount = 0;
		if (gameMode == 0) {
			// Only gameMode 0 keeps the navigator in step with a fresh rack.
			navigator.update(positions, liveMask, activeBalls);
		}
	}

	public void rebuildRedMask() {
		for (int i = 7; i < ballCount; i++) {
			// Bits are only ORed in, so a ball stays in redMask after it leaves activeBalls.
			if ((activeBalls & 1 << i) != 0) {
				redMask |= 1 << i;
			}
		}
		liveMask = 1 | redMask | 0x7e;
	}

	/**
	 * Balls 7 and up keep their x and y; only their height, velocity and spin are reset, because
	 * rackBalls places them.
	 */
	public void initBall(int ball) {
		if (ball < 7) {
			positions[ball][0] = getSpotPosition(ball)[0];
			positions[ball][1] = getSpotPosition(ball)[1];
		}
		positions[ball][2] = TableGeometry.ballRadius;
		velocities[ball][2] = 0;
		velocities[ball][1] = 0;
		velocities[ball][0] = 0;
		spins[ball][1] = 0;
		spins[ball][0] = 0;
	}

	/**
	 * An exclude mask of 0 means the ball itself counts if it already sits on its spot.
	 */
	public boolean isSpotTaken(int ball) {
		return findOverlappingBall(positions, getSpotPosition(ball), activeBalls, 0) != -1;
	}

	public void copyPositions() {
		for (int i = 0; i < 7; i++) {
			spotCopy[i][0] = positions[i][0];
			spotCopy[i][1] = positions[i][1];
		}
	}

	/**
	 * In gameMode 2 this holds only while reds remain and no colour is on; in other modes it holds
	 * while a colour is on or a free ball is in force.
	 */
	public static boolean isBallInHandAllowed() {
		if (gameMode == 2) {
			if (colourOn) {
				return false;
			}
			return !isTableClear();
		}
		return colourOn || freeBall;
	}

	/**
	 * Tries the ball's own spot, then, for a colour, the highest free spot from 6 down to 1.
	 * Failing that, it pushes a copy of the ball's spot clear of other balls. The cue ball skips
	 * the other spots.
	 */
	public int[] findFreePosition(int ball) {
		if (!isSpotTaken(ball)) {
			return getSpotPosition(ball);
		}
		if (ball > 0) {
			for (int i = 6; i > 0; i--) {
				if (!isSpotTaken(i)) {
					return getSpotPosition(i);
				}
			}
		}
		int[] pos = new int[2];
		pos[0] = getSpotPosition(ball)[0];
		pos[1] = getSpotPosition(ball)[1];
		separateBall(pos, ball);
		return pos;
	}

	/**
	 * Only colours (0x7e) come back; reds stay down. Colours potted outside the legal set always
	 * return, and legal ones return as well when ball in hand is allowed.
	 */
	public void respotColours() {
		int hit = pottedMask & ballMask;
		int rest = pottedMask & ~hit & 0x7e;
		if (isBallInHandAllowed()) {
			rest |= hit & 0x7e;
		}
		if (rest > 0) {
			GameScreen2.dirty = true;
		}
		// Walking from the highest ball down lets higher colours claim their own spots before
		// lower colours look for a fallback.
		for (int i = ballCount - 1; i >= 0; i--) {
			if ((rest & 1 << i) != 0) {
				int[] pos = findFreePosition(i);
				positions[i][0] = pos[0];
				positions[i][1] = pos[1];
			}
		}
		activeBalls |= rest;
	}

	/**
	 * Marks the screen for redraw, copies the free position and puts the ball back into
	 * activeBalls.
	 */
	public void placeBall(int ball) {
		GameScreen2.dirty = true;
		int[] pos = findFreePosition(ball);
		positions[ball][0] = pos[0];
		positions[ball][1] = pos[1];
		activeBalls |= 1 << ball;
	}

	public static boolean isPlacementLegal(int ball) {
		return true;
	}

	/**
	 * Checks run in a fixed order and the first match wins: 9 when the aim timer expired, 10 for
	 * the shot clock, 5 for illegal placement, 2 when the cue ball was potted. Then 3 for more
	 * than one pot, or a pot other than the first ball hit, while a colour is on; 1 when nothing
	 * was hit in mode 0; 3, 8 or 6 after a legal first contact; and 4 when the first contact was
	 * not allowed.
	 */
	public void computeFoul() {
		foulReason = 0;
		int hit = pottedMask & ballMask;
		// Live balls potted outside the legal set; any of them makes foul 3 after a legal first
		// contact.
		int allowedRest = pottedMask & ~ballMask & liveMask;
		if (timeoutTicks == 0) {
			foulReason = 9;
		} else if (timeoutTimer == 0) {
			foulReason = 10;
		} else if (gameMode == 0 && isReadyForShot() && !isPlacementLegal(hit)) {
			foulReason = 5;
		} else if ((pottedMask & 1) != 0) {
			foulReason = 2;
		} else if (colourOn && MathUtil.bitCount(pottedMask) > 1) {
			foulReason = 3;
		} else if (colourOn && pottedMask > 0 && (pottedMask & 1 << firstHit) == 0) {
			foulReason = 3;
		} else if (gameMode == 0 && firstHit == 0 && (!freeBall || !isLastBallPocketed())) {
			foulReason = 1;
		} else if ((allowedMask & 1 << firstHit) != 0) {
			if (allowedRest > 0) {
				foulReason = 3;
			} else if (hit > 0 && targetBall != -1 && targetPocket != targetHole) {
				foulReason = 8;
			} else if (isValidBall(6) && pocketHistory == 0) {
				foulReason = 6;
			}
		} else {
			foulReason = 4;
		}
	}

	/**
	 * gameMode 2 maps every foul to 3 except the clock, which gives -7. Other modes give -2 for no
	 * contact or aim timeout, -1 for the ordinary fouls, -6 for placement, -7 for the clock and -3
	 * otherwise, including foul 8.
	 */
	public int foulToResult() {
		if (gameMode == 2) {
			if (foulReason == 10) {
				return -7;
			}
			return 3;
		}
		switch (foulReason) {
		case 1:
		case 9:
			return -2;
		case 2:
		case 3:
		case 4:
		case 6:
			return -1;
		case 5:
			return -6;
		case 8:
			return -3;
		case 10:
			return -7;
		default:
			return -3;
		}
	}

	/**
	 * With no foul, points come from the lowest pocketed legal ball. With a foul, the opponent
	 * gets at least 4, raised to the value of the colour struck first and of the colour prevBit
	 * picks from the potted colours. An aim timeout is fixed at 5. A first hit on ball 6, for
	 * example, gives the opponent 7.
	 */
	public void scoreShot() {
		int hit = pottedMask & ballMask;
		if (foulReason == 0) {
			int ball = MathUtil.nextBit(hit, 0);
			// With a legal pot, the lowest pocketed legal ball scores. A redMask ball is
			// multiplied by the number pocketed, so two such balls score 1 × 2 = 2.
			int points = (redMask & 1 << ball) != 0 ? scoreForBall(ball) * MathUtil.bitCount(hit) : scoreForBall(ball);
			scores[turn] += points;
			turnScore += points;
		} else {
			foulScore = 4;
			int fouled = 0x7e & pottedMask;
			if ((0x7e & 1 << firstHit) != 0) {
				foulScore = foulScore > scoreForBall(firstHit) ? foulScore : scoreForBall(firstHit);
			}
			if (fouled != 0) {
				int lastBallIdx = MathUtil.prevBit(fouled, -1);
				foulScore = foulScore > scoreForBall(lastBallIdx) ? foulScore : scoreForBall(lastBallIdx);
			}
			if (foulReason == 9) {
				foulScore = 5;
			}
			scores[1 - turn] += foulScore;
		}
	}

	/**
	 * Puts the cue ball back on its spot at cloth height and marks it active.
	 */
	public void ensureFirstBall() {
		activeBalls |= 1;
		positions[0][0] = getSpotPosition(0)[0];
		positions[0][1] = getSpotPosition(0)[1];
		positions[0][2] = TableGeometry.ballRadius;
	}

	/**
	 * Mode 0 uses 13 slots (6 reds), mode 1 uses 17 (10 reds) and mode 2 uses 22 (15 reds); any
	 * other mode keeps the current count. All eight scores are cleared.
	 */
	public void startGame(int mode, int newSpeedClass) {
		speedClass = newSpeedClass;
		for (int i = 0; i < 8; i++) {
			scores[i] = 0;
		}
		switch (mode) {
		case 0:
			ballCount = 13;
			break;
		case 1:
			ballCount = 17;
			break;
		case 2:
			ballCount = 22;
			break;
		default:
			break;
		}
		GameScreen2.updateScoreText();
	}

	/**
	 * Centres the row on x = 0 one diameter apart: with 3 balls, x is -D, 0 and +D.
	 */
	private void rackBalls(int startIndex, int count, int y) {
		for (int i = 0; i < count; i++) {
			positions[startIndex + i][0] = -TableGeometry.ballDiameter * (count - 1) / 2 + TableGeometry.ballDiameter * i;
			positions[startIndex + i][1] = y;
			positions[startIndex + i][2] = TableGeometry.ballRadius;
		}
	}

	/**
	 * Records the pocket sector of the target ball in targetHole for the foul-8 check, then takes
	 * the ball off the table.
	 */
	public void pocketBall(int ball) {
		pottedMask |= 1 << ball;
		int pocketSide = TableGeometry.getSector(positions[ball]);
		if (ball == targetBall) {
			targetHole = pocketSide;
		}
		// firstPocket keeps only the pocket of the first ball to drop in this shot.
		if (firstPocket == -1) {
			firstPocket = pocketSide;
		}
		activeBalls &= ~(1 << ball);
	}

	/**
	 * Builds a unit aim vector from two sine lookups of the angle, the second shifted by 4194304,
	 * and launches along it.
	 */
	public void shoot(int angle, int speed, int sideSpin, int topSpin) {
		headings[0][0] = -MathUtil.sin(angle);
		headings[0][1] = MathUtil.sin(angle + 4194304);
		launch(headings[0], speed, sideSpin, topSpin);
	}

	/**
	 * The shot is stored in GameScreen2 and snapshotted before any force is applied, so a replay
	 * starts from the pre-shot state. updateDelay runs first so the aim timer matches rePlace.
	 */
	public void launch(int[] dir, int speed, int sideSpin, int topSpin) {
		powerLevel = speed > 32768 ? 5 : 4;
		power = speed;
		GameScreen2.aimVector[0] = dir[0];
		GameScreen2.aimVector[1] = dir[1];
		GameScreen2.shotPower = speed;
		GameScreen2.offsetX = sideSpin;
		GameScreen2.offsetY = topSpin;
		GameScreen2.saveSnapshot();
		updateDelay();
		ballInHand = false;
		shotDone = false;
		applyForce(dir, speed, sideSpin, topSpin);
	}

	/**
	 * The side that did not start the last frame starts this one, except that a one-player game
	 * always uses turn 0. resetBoard runs before the phase is chosen, so phase setup sees the new
	 * rack.
	 */
	public void resetTurn() {
		scores[0] = 0;
		scores[1] = 0;
		turnScore = 0;
		frameCount = 0;
		turn = 1 - startTurn;
		if (playerMode == 0) {
			turn = 0;
		}
		updateAimMode();
		pendingShot = false;
		ballsMoving = false;
		colourOn = false;
		shotDone = false;
		targetBall = -1;
		targetPocket = -1;
		shotResult = 0;
		foulReason = 0;
		firstShot = true;
		waiting = false;
		resultPending = false;
		freeBall = false;
		lastResult = -1;
		aimValid = true;
		minScore = 0;
		timeoutTimer = -1;
		rePlace = false;
		if (gameMode == 0) {
			ballInHand = true;
		} else {
			ballInHand = false;
		}
		resetBoard();
		// Mode 1 goes to phase 9. Outside career play, a frame already won elsewhere goes to phase
		// 1; otherwise phase 0.
		if (gameMode == 1) {
			setPhase(9);
		} else if (CareerMode.stageIndex == -1 && (GameScreen2.framesWon[0] > 0 || GameScreen2.framesWon[1] > 0)) {
			setPhase(1);
		} else {
			setPhase(0);
		}
		GameScreen2.clearScoreRow(0);
	}

	/**
	 * With a points target, the frame ends at once: result 0 if this break reached minScore, else
	 * 1. Otherwise the turn settles when forced or when shotTimer runs out, and the first settled
	 * turn records who started.
	 */
	public void endTurn(boolean advance) {
		if (minScore > 0) {
			GameScreen2.endFrame(turnScore >= minScore ? 0 : 1);
			return;
		}
		if (timeoutTimer > 0) {
			GameScreen2.endFrame(1);
		}
		if (advance || --shotTimer <= 0) {
			settled = true;
			if (firstShot) {
				startTurn = turn;
				firstShot = false;
			}
			shotTimer = 1;
		}
	}

	/**
	 * While waiting, only the queue to phase 12 happens, unless phase 12 or 16 is already current.
	 * Otherwise the shot is judged and scored before the phase-specific rules run.
	 */
	public void playTurn() {
		if (waiting) {
			if (phase != 12 && phase != 16) {
				GameScreen2.queuePhase(12);
			}
			return;
		}
		computeFoul();
		if (foulReason == 0) {
			GameScreen2.queuePhase(6);
		} else {
			GameScreen2.queuePhase(17);
		}
		scoreShot();
		shotResult = 0;
		if (foulReason == 0) {
			int hit = pottedMask & ballMask;
			if (phase != 7 && turn == 0 && hit > 0) {
				GameScreen2.addScore(0, 1, 1);
			}
			// The frame goes on unless only the cue ball is left, or unless nothing was potted,
			// only balls 0 and 6 (mask 65) remain and the gap exceeds 7. With 65 left, a lead of 8
			// and no pot, the leader wins with result -5; a tie gives no result here.
			if (activeBalls != 1 && (hit != 0 || activeBalls != 65 || Math.abs(scores[0] - scores[1]) <= 7)) {
				if ((pottedMask & legalMask) != 0) {
					// A legal pot gives result 2 when none of the pots are redMask balls, and
					// 1 otherwise; result 1 then puts a colour on.
					if ((pottedMask & redMask) == 0) {
						shotResult = 2;
					} else {
						shotResult = 1;
					}
				}
			} else {
				int winner = scores[0] > scores[1] ? 0 : (scores[0] < scores[1] ? 1 : 2);
				if (winner != 2) {
					shotResult = -5;
				}
			}
		} else {
			shotResult = foulToResult();
			if (gameMode == 2) {
				timeoutTimer = (timeoutTimer - 5000 > 0) ? (timeoutTimer - 5000) : 0;
			}
		}
		// A cleared table with level scores overrides everything with -8, which ends the turn and
		// sets shotDone.
		if (activeBalls == 1 && scores[0] == scores[1]) {
			shotResult = -8;
		}
		GameScreen2.updateScoreText();
		++frameCount;
		if (phase != 7 && turn == 0) {
			GameScreen2.addScore(0, 0, 1);
		}
		// Respotting must come after scoring, because scoreShot and computeFoul read pottedMask
		// against the pre-respot activeBalls.
		respotColours();
		if (gameMode == 0) {
			navigator.update(positions, movedMask, activeBalls);
		}
		movedMask = 0;
		// After a pot that included no red, the colour goes off; if this break can no longer reach
		// minScore even with all that remains, the result becomes -7.
		if (shotResult == 2) {
			colourOn = false;
			if (turnScore + remainingScore(colourOn) < minScore) {
				shotResult = -7;
			}
		}
		if (gameMode == 0) {
			// In mode 0: -7 and -5 end the frame; fouls and 3 end the turn at once; 0 counts down
			// shotTimer; 1 puts a colour on and 2 takes it off.
			switch (shotResult) {
			case -8:
				endTurn(false);
				shotDone = true;
				break;
			case -7:
				GameScreen2.endFrame(1);
				break;
			case -5:
				if (minScore > 0) {
					GameScreen2.endFrame(turnScore >= minScore ? 0 : 1);
					break;
				}
				lastResult = scores[0] > scores[1] ? 0 : 1;
				GameScreen2.endFrame(lastResult);
				break;
			case -4:
			case 3:
			case -3:
			case -2:
			case -1:
				endTurn(true);
				break;
			case 0:
				endTurn(false);
				break;
			case 1:
				colourOn = true;
				break;
			case 2:
				colourOn = false;
				break;
			default:
				break;
			}
			if (!settled && !waiting) {
				if (!GameScreen2.hasMessage()) {
					int mask = currentShotMask();
					if ((targetBitIndex > 0 && (mask & (1 << targetBitIndex)) != 0) || turnScore <= 1 || randomInRange(0, 2) == 0) {
					}
				}
				// An unsettled turn goes back to phase 1, or first through the message phase 15
				// while GameScreen2 has a message to show, except in menuMode 3.
				if (MainMenu.menuMode != 3) {
					if (GameScreen2.hasMessage()) {
						GameScreen2.pendingPhase = 1;
						GameScreen2.queuePhase(15);
					} else {
						GameScreen2.queuePhase(1);
					}
				}
			}
			if (settled && !waiting && turn == 0 && phase != 7) {
				GameScreen2.raiseScore(0, 5, turnScore);
				GameScreen2.updateBestBreak(turnScore);
			}
		} else if (gameMode == 2) {
			if (foulReason == 0) {
				GameScreen2.queuePhase(1);
			}
			switch (shotResult) {
			case -7:
				GameScreen2.endFrame(1);
				break;
			case -5:
				GameScreen2.endFrame(0);
				break;
			case 1:
				if ((0x7e & activeBalls) != 0) {
					colourOn = true;
				}
				break;
			case 2:
				colourOn = false;
				break;
			default:
				break;
			}
		} else if (gameMode == 3 || gameMode == 4) {
			if (phaseSubstate == 0) {
				if (savedMask == 0) {
					savedMask = activeBalls;
					savedFirstHit = firstHit;
					savedFirstPocket = firstPocket;
					if (gameMode == 4) {
						savedPos[0] = positions[0][0];
						savedPos[1] = positions[0][1];
					}
					frameCount = 0;
				}
			} else if (phase != 7) {
				phaseSubstate = 3;
				shotsLeft--;
				if (matchesSavedShot()) {
					phaseSubstate = 2;
					GameScreen2.endFrame(0);
				} else if (shotsLeft == 0) {
					GameScreen2.endFrame(1);
				}
				endTurn(true);
			}
		}
		if (!settled && shotTimer == 2) {
			shotTimer = 1;
		}
		// A free ball lasts only for the shot just judged.
		freeBall = false;
		GameScreen2.updateScoreText();
	}

	/**
	 * Same balls left and, when matchPocket is set, the same first ball hit and first pocket,
	 * without potting the cue ball. Mode 4 with a tolerance also requires the cue ball to stop
	 * within that distance of its recorded spot.
	 */
	public boolean matchesSavedShot() {
		sameBalls = savedMask == activeBalls;
		samePocket = matchPocket ? savedFirstHit == firstHit && savedFirstPocket == firstPocket : true;
		if (sameBalls && samePocket && foulReason != 2) {
			if (gameMode == 4 && tolerance > 0) {
				return MathUtil.sqrt((int) ((long) (savedPos[0] - positions[0][0]) * (savedPos[0] - positions[0][0]) >> 16)
						+ (int) ((long) (savedPos[1] - positions[0][1]) * (savedPos[1] - positions[0][1]) >> 16)) < tolerance;
			}
			return true;
		}
		return false;
	}

	/**
	 * True when the player on the shot cannot catch up even by taking everything remaining.
	 */
	public boolean isLosing() {
		return remainingScore(colourOn) + scores[turn] - scores[1 - turn] < 0;
	}

	/**
	 * Each active colour counts its own value, each active ball from 7 up counts 8, and extra adds
	 * 7. Two reds with all six colours give 2 × 8 + 27 = 43.
	 */
	public int remainingScore(boolean extra) {
		int total = 0;
		for (int i = 1; i <= 6; i++) {
			if ((activeBalls & (1 << i)) != 0) {
				total += i + 1;
			}
		}
		for (int i = 7; i < ballCount; i++) {
			if ((activeBalls & (1 << i)) != 0) {
				total += 8;
			}
		}
		if (extra) {
			total += 7;
		}
		return total;
	}

	/**
	 * A side is out of reach only when trailing by more than remaining points plus 8.
	 */
	public boolean canStillWin(int side) {
		if (scores[1 - side] - scores[side] > remainingScore(colourOn) + 8) {
			return false;
		}
		return true;
	}

	/**
	 * A result of 0 records lastResult 4 and ends the frame with 1; any other result records 5 and
	 * ends it with 0. A player break is raised into the records first.
	 */
	public void endWithResult(int result) {
		resultPending = true;
		if (result == 0) {
			lastResult = 4;
		} else {
			lastResult = 5;
		}
		if (turn == 0) {
			GameScreen2.raiseScore(0, 5, turnScore);
			GameScreen2.updateBestBreak(turnScore);
		}
		GameScreen2.addScoreRow(1, 0);
		GameScreen2.endFrame(result == 0 ? 1 : 0);
	}

	/**
	 * Only mode 0 alternates players; the other modes always return to turn 0. The break state is
	 * cleared either way.
	 */
	public void switchTurn() {
		if (gameMode == 0) {
			turn = 1 - turn;
			updateAimMode();
		} else {
			turn = 0;
		}
		settled = false;
		colourOn = false;
		frameCount = 0;
		turnScore = 0;
	}

	/**
	 * The computer plays every turn when playerMode is 2, and turn 1 when playerMode is 1; outside
	 * mode 0 nobody is automatic.
	 */
	public void updateAimMode() {
		if (gameMode == 0) {
			autoPlay = playerMode == 2 || playerMode == 1 && turn == 1;
		} else {
			autoPlay = false;
		}
	}

	/**
	 * True when no target can be reached directly, which updateBallInHand turns into
	 * needsPlacement.
	 */
	public boolean hasLegalPlacement() {
		return !hasClearShot(currentShotMask());
	}

	public void updateBallInHand() {
		if (gameMode == 0 && !ballInHand) {
			needsPlacement = hasLegalPlacement();
		} else {
			needsPlacement = false;
		}
	}

	public boolean isWaitingForCue() {
		return rePlace;
	}

	/**
	 * The aim timer runs only while a cue ball re-placement is pending.
	 */
	private void updateDelay() {
		if (isWaitingForCue()) {
			timeoutTicks = 25000;
		} else {
			timeoutTicks = -1;
		}
	}

	/**
	 * Clears input bit 0x10 before switching. For phase 1 it prepares a new stroke and may chain
	 * into phase 2 or 8 through a second call after GameScreen2.enterPhase.
	 */
	public void setPhase(int newPhase) {
		GameScreen.keyState &= ~0x10;
		lastPhase = phase;
		phase = newPhase;
		phaseTimer = 0;
		int nextPhase = -1;
		switch (phase) {
		case 1: {
			boolean placed = false;
			if ((activeBalls & 1) == 0) {
				ensureFirstBall();
				placed = true;
			}
			// Result -6, foul 5 in mode 0, re-racks and restarts the frame with ball in hand.
			if (gameMode == 0 && shotResult == -6) {
				resetBoard();
				firstShot = true;
				frameCount = 0;
				ballInHand = true;
			}
			// Clears the per-shot contact history so the next stroke starts from scratch.
			impulse = 0;
			lastCollided = 0;
			firstHit = 0;
			firstPocket = -1;
			lastHit = 0;
			updateDelay();
			// A settled turn passes to the other side before placement is checked; otherwise the
			// same player continues, and a human with nothing to place goes straight to aiming.
			if (settled) {
				switchTurn();
				updateBallInHand();
			} else {
				updateBallInHand();
				updateAimMode();
				if (!autoPlay && !needsPlacement && !ballInHand) {
					if (GameScreen2.quickAim) {
						nextPhase = 2;
					} else {
						// phase is overwritten to 2 before the recursive call to 8. GameScreen2.enterPhase
						// still receives 1, but lastPhase ends up as 2.
						phase = 2;
						nextPhase = 8;
					}
				}
			}
			// aimValid becomes false when the side on the shot can no longer win.
			aimValid = canStillWin(turn);
			if (placed && isPlayablePhaseStatic()) {
				ballInHand = true;
			}
			// A foul that leaves the incoming player unable to see a legal ball gives a free ball.
			if (foulReason != 0 && !ballInHand && needsPlacement) {
				freeBall = true;
			}
			foulReason = 0;
			shotResult = 0;
			if (gameMode != 3 && gameMode != 4) {
				break;
			}
			phaseSubstate = 1;
			break;
		}
		case 2:
			impulse = 0;
			break;
		case 3:
			impulse = 0;
			break;
		case 5:
			impulse = 0;
			break;
		case 6:
			impulse = 0;
			break;
		default:
			break;
		}
		// The screen hears of this phase before any chained phase, so nested transitions reach it
		// in order.
		GameScreen2.enterPhase(newPhase);
		if (nextPhase != -1) {
			setPhase(nextPhase);
		}
	}

	/**
	 * Fast forward shortens the pre-physics wait to a third.
	 */
	public int effectiveStartDelay() {
		int result = startDelay;
		if (GameScreen2.fastForward) {
			result /= 3;
		}
		return result;
	}

	/**
	 * Counts down the aim timer in aiming phases 2, 3, 4 and 8, and the shot clock outside the
	 * listed phases while balls other than the cue remain. Phases 5 and 7 then run the physics
	 * once the start delay has passed.
	 */
	public void tickPhase() {
		int delta = GameMidlet.scaledDelta;
		if ((phase == 8 || phase == 2 || phase == 3 || phase == 4) && timeoutTicks > 0) {
			timeoutTicks = (timeoutTicks - GameMidlet.frameDelta > 0) ? (timeoutTicks - GameMidlet.frameDelta) : 0;
			if (timeoutTicks == 0) {
				playTurn();
			}
		}
		phaseTimer += delta;
		if (timeoutTimer > 0 && phase != 0 && phase != 6 && phase != 7 && phase != 17 && phase != 11 && phase != 12 && activeBalls != 1) {
			timeoutTimer = (timeoutTimer - GameMidlet.frameDelta > 0) ? (timeoutTimer - GameMidlet.frameDelta) : 0;
			// The clock can hit zero in phase 5 without ending the turn here, because
			// advancePhysics plays it when the balls stop.
			if (timeoutTimer == 0 && phase != 5) {
				playTurn();
			}
		}
		switch (phase) {
		case 5:
		case 7:
			if (phaseTimer > effectiveStartDelay()) {
				if (powerLevel >= 0) {
					SoundManager.playTrack(1, powerLevel, false, 2);
					powerLevel = -1;
				}
				if (movingMask != 0) {
					advancePhysics();
				}
			}
			break;
		default:
			break;
		}
	}

	// Random signed offset of 10..30 units scaled by the given factor, for imprecise computer shots.
	private static int randomOffset(int scale, int skill) {
		// Returns offset × scale / 100: the product is shifted up 16 bits and divided by 100.0 in
		// 16.16. An offset of 30.0 with scale 21845 (about 1/3) gives about 10.0, so the result is
		// about 0.1. A coin flip picks the sign.
		int offset = randomInRange(10, 30) << 16;
		if (randomInRange(0, 1) == 0) {
			offset = -offset;
		}
		return (int) (((long) (((offset ^ scale) & 0x8000000) != 0 ? -(int) ((long) -offset * scale >> 16)
				: (int) ((long) offset * scale >> 16)) << 16) / 6553600L);
	}

	/**
	 * Saves the pre-shot state first, then plans; a missing plan falls back to a half-power shot
	 * at angle 0.
	 */
	public void shootCue() {
		foulReason = 0;
		shotResult = 0;
		GameScreen2.savedGameData = serialize();
		launcher.plan(activeBalls);
		if (launcher.hasCandidates()) {
			Unit unit = launcher.pickBestCandidate();
			if (hasSpecialBall(unit.targetIndex) && !unit.isSafety()) {
				targetBall = unit.targetIndex;
				targetPocket = unit.pocket;
			} else {
				targetBall = -1;
				targetPocket = -1;
			}
			cueTarget[0] = unit.pos[0];
			cueTarget[1] = unit.pos[1];
			// When the chosen move repositions the cue ball, both the live positions and the
			// navigator copy are updated so they agree.
			if (unit.hasStatus(2)) {
				positions[0][0] = unit.target[0];
				positions[0][1] = unit.target[1];
				navigator.positions[0][0] = unit.target[0];
				navigator.positions[0][1] = unit.target[1];
			}
			int scale = CharacterSelectScreen.statFor(level, 0, difficulty);
			int powerError = 0;
			int spinError = 0;
			unit.computeDifficulty(navigator);
			// Hit chance is scale minus the shot's integer difficulty plus half of scale, clamped
			// to 10..99. With scale 60 and difficulty 30 that is 60, so draws of 61..100 (40 of
			// 101) add errors, and the break always does.
			int exactPct = scale - (unit.difficulty < 0 ? -(-unit.difficulty >> 16) : unit.difficulty >> 16) + scale / 2;
			int clampedPct = (exactPct < 10) ? 10 : ((exactPct > 99) ? 99 : exactPct);
			if (randomInRange(0, 100) > clampedPct || isReadyForShot()) {
				int aimErrorX = randomOffset(aimErrorScale, scale);
				int aimErrorY = randomOffset(aimErrorScale, scale);
				cueTarget[0] += aimErrorX;
				cueTarget[1] += aimErrorY;
				int levelA = CharacterSelectScreen.statFor(level, 0, difficulty);
				int levelB = CharacterSelectScreen.statFor(level, 1, difficulty);
				// Power and spin errors are made non-negative, so they can only add power and
				// spin, never take them away.
				powerError = Math.abs(randomOffset(21845, levelA << 16));
				spinError = Math.abs(randomOffset(21845, levelB << 16));
			}
			deltaVec[0] = cueTarget[0] - positions[0][0];
			deltaVec[1] = cueTarget[1] - positions[0][1];
			Rotator.normalize(deltaVec, deltaVec);
			// Speed is clamped to 0..1.0 after the error is added; spin is not clamped here.
			int speed = (unit.power + powerError < 0) ? 0 : ((unit.power + powerError > 65536) ? 65536 : (unit.power + powerError));
			launch(deltaVec, speed, unit.sideSpin + spinError, unit.topSpin + spinError);
		} else {
			shoot(0, 32768, 0, 0);
		}
		GameScreen.resetInput();
		GameScreen2.queuePhase(5);
	}

	// True if the cue ball can reach one of the masked balls directly, aiming at its centre or either edge.
	public boolean hasClearShot(int mask) {
		// For each target, tries the line to its centre and then lines to points nearly a diameter
		// to either side; a target counts as clear when castToBall's nearest hit along any of them
		// is that ball.
		int[] cue = positions[0];
		for (int i = 0; i < ballCount; i++) {
			if ((mask & 1 << i) != 0) {
				int[] ball = positions[i];
				aimDir[0] = ball[0] - cue[0];
				aimDir[1] = ball[1] - cue[1];
				Rotator.normalize(aimDir, aimDir);
				if (castToBall(positions, cue, aimDir, aimHit, activeBalls) == i) {
					return true;
				}
				// Scales the unit direction to a diameter minus 0.25, then rotates it by 90
				// degrees in each direction to get the two edge offsets.
				aimDir[0] = ((aimDir[0] ^ (TableGeometry.ballDiameter - 16384)) & 0x8000000) != 0
						? -(int) ((long) -aimDir[0] * (TableGeometry.ballDiameter - 16384) >> 16)
						: (int) ((long) aimDir[0] * (TableGeometry.ballDiameter - 16384) >> 16);
				aimDir[1] = ((aimDir[1] ^ (TableGeometry.ballDiameter - 16384)) & 0x8000000) != 0
						? -(int) ((long) -aimDir[1] * (TableGeometry.ballDiameter - 16384) >> 16)
						: (int) ((long) aimDir[1] * (TableGeometry.ballDiameter - 16384) >> 16);
				leftAim[0] = -aimDir[1];
				leftAim[1] = aimDir[0];
				leftAim[0] = leftAim[0] + ball[0];
				leftAim[1] = leftAim[1] + ball[1];
				leftAim[0] = leftAim[0] - cue[0];
				leftAim[1] = leftAim[1] - cue[1];
				Rotator.normalize(leftAim, leftAim);
				if (castToBall(positions, cue, leftAim, aimHit, activeBalls) == i) {
					return true;
				}
				rightAim[0] = aimDir[1];
				rightAim[1] = -aimDir[0];
				rightAim[0] = rightAim[0] + ball[0];
				rightAim[1] = rightAim[1] + ball[1];
				rightAim[0] = rightAim[0] - cue[0];
				rightAim[1] = rightAim[1] - cue[1];
				Rotator.normalize(rightAim, rightAim);
				if (castToBall(positions, cue, rightAim, aimHit, activeBalls) == i) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * travel is the speed as a fraction of Physics.maxSpeed, and both spins are scaled by speed,
	 * so a zero-power shot carries no spin. Side spin is negated before storage. The rest resets
	 * every per-shot counter and mask, so only the cue ball starts in movingMask.
	 */
	public void applyForce(int[] dir, int speed, int sideSpin, int topSpin) {
		int travel = ((speed ^ Physics.maxSpeed) & 0x8000000) != 0 ? -(int) ((long) -speed * Physics.maxSpeed >> 16)
				: (int) ((long) speed * Physics.maxSpeed >> 16);
		int side = ((sideSpin ^ speed) & 0x8000000) != 0 ? -(int) ((long) -sideSpin * speed >> 16)
				: (int) ((long) sideSpin * speed >> 16);
		int top = ((topSpin ^ speed) & 0x8000000) != 0 ? -(int) ((long) -topSpin * speed >> 16)
				: (int) ((long) topSpin * speed >> 16);
		headings[0][0] = velocities[0][0] = dir[0];
		headings[0][1] = velocities[0][1] = dir[1];
		velocities[0][2] = 0;
		velocities[0][0] = ((velocities[0][0] ^ travel) & 0x8000000) != 0 ? -(int) ((long) -velocities[0][0] * travel >> 16)
				: (int) ((long) velocities[0][0] * travel >> 16);
		velocities[0][1] = ((velocities[0][1] ^ travel) & 0x8000000) != 0 ? -(int) ((long) -velocities[0][1] * travel >> 16)
				: (int) ((long) velocities[0][1] * travel >> 16);
		spins[0][0] = ((-side ^ Physics.spinScale) & 0x8000000) != 0 ? -(int) ((long) -(-side) * Physics.spinScale >> 16)
				: (int) ((long) -side * Physics.spinScale >> 16);
		spins[0][1] = ((top ^ Physics.spinScale) & 0x8000000) != 0 ? -(int) ((long) -top * Physics.spinScale >> 16)
				: (int) ((long) top * Physics.spinScale >> 16);
		cueStart[0] = positions[0][0];
		cueStart[1] = positions[0][1];
		firstHit = 0;
		firstPocket = -1;
		lastHit = 0;
		accumulator = 0;
		shotResult = 0;
		foulReason = 0;
		sumMoves = 0;
		movingMask = 1;
		rollingMask = 0;
		movedMask = 1;
		pocketHistory = 0;
		startDelay = 65536 - speed + 32768;
		pottedMask = 0;
		// Legal masks are captured before any ball moves, so later pots cannot change what counted
		// as legal.
		allowedMask = currentShotMask();
		ballMask = currentHitMask();
		targetHole = -1;
		snapshotMask();
		// Records balls already touching, so resolveContact can pass a strike on through them.
		clearAllContacts();
	}

	// Nearest masked ball (cue excluded) struck by a ray from the given point; the contact point goes to hitOut.
	public static int castToBall(int[][] balls, int[] from, int[] dir, int[] hitOut, int mask) {
		// Starts from 256.0, so a ball farther than that from the start is never chosen. The
		// comparison uses centre distance, not distance to the contact point.
		int bestDist = 16777216;
		int best = -1;
		for (int i = 1; i < ballCount; i++) {
			if ((mask & 1 << i) != 0) {
				int[] ball = balls[i];
				toBall[0] = ball[0] - from[0];
				toBall[1] = ball[1] - from[1];
				Rotator.normalize(toBall, toBall);
				// A positive dot product with the ray keeps only balls ahead of the start point.
				if ((((toBall[0] ^ dir[0]) & 0x8000000) != 0 ? -(int) ((long) -toBall[0] * dir[0] >> 16)
						: (int) ((long) toBall[0] * dir[0] >> 16)) + (((toBall[1] ^ dir[1]) & 0x8000000) != 0
						? -(int) ((long) -toBall[1] * dir[1] >> 16) : (int) ((long) toBall[1] * dir[1] >> 16)) > 0
						&& collideBalls(hitPoint, from, dir, ball)) {
					int dist = MathUtil.sqrt((int) ((long) (from[0] - ball[0]) * (from[0] - ball[0]) >> 16)
							+ (int) ((long) (from[1] - ball[1]) * (from[1] - ball[1]) >> 16));
					if (dist < bestDist) {
						bestDist = dist;
						best = i;
						hitOut[0] = hitPoint[0];
						hitOut[1] = hitPoint[1];
					}
				}
			}
		}
		return best;
	}

	/**
	 * Projects the ball centre onto the ray's line. A hit needs that closest point within one
	 * diameter of the centre; out then gets the contact position from TableGeometry.contactPoint.
	 */
	public static boolean collideBalls(int[] out, int[] from, int[] dir, int[] ball) {
		normalDir[0] = -dir[1];
		normalDir[1] = dir[0];
		TableGeometry.offsetAlongNormal(closestPoint, from, dir, ball, normalDir);
		if (MathUtil.sqrt((int) ((long) (ball[0] - closestPoint[0]) * (ball[0] - closestPoint[0]) >> 16)
				+ (int) ((long) (ball[1] - closestPoint[1]) * (ball[1] - closestPoint[1]) >> 16)) < TableGeometry.ballDiameter) {
			TableGeometry.contactPoint(out, from, closestPoint, ball, TableGeometry.ballRadius, TableGeometry.ballRadius);
			return true;
		}
		return false;
	}

	/**
	 * Stops every ball slot, all 22 regardless of ballCount, and puts each back at cloth height;
	 * it also resets the preview's stuck tracking.
	 */
	public void resetFrame() {
		travelTime = 0;
		lastBall = -1;
		lastPosition[0] = 0;
		lastPosition[1] = 0;
		stuckCount = 0;
		for (int i = 0; i < 22; i++) {
			contacts[i] = 0;
			spins[i][0] = 0;
			spins[i][1] = 0;
			velocities[i][0] = 0;
			velocities[i][1] = 0;
			velocities[i][2] = 0;
			headings[i][0] = 0;
			headings[i][1] = 0;
			positions[i][2] = TableGeometry.ballRadius;
		}
	}

	// Advances one ball by a single predicted segment; returns the ball hit, -1 for a cushion, -2 when stopped, -3 while sliding.
	public int previewStep(int ball, boolean dryRun) {
		if (isOutOfBounds(ball)) {
			return -2;
		}
		// Calls for the same ball that leave it within 1.0 of its previous place more than 20
		// times in a row report it as stopped, which ends preview loops that make no progress.
		if (ball != lastBall) {
			lastBall = ball;
			stuckCount = 0;
		} else if ((int) ((long) (lastPosition[0] - positions[ball][0]) * (lastPosition[0] - positions[ball][0]) >> 16)
				+ (int) ((long) (lastPosition[1] - positions[ball][1]) * (lastPosition[1] - positions[ball][1]) >> 16) <= 65536) {
			stuckCount++;
			if (stuckCount > 20) {
				return -2;
			}
		} else {
			stuckCount = 0;
		}
		lastPosition[0] = positions[ball][0];
		lastPosition[1] = positions[ball][1];
		int[] pos = positions[ball];
		int[] spin = spins[ball];
		int[] vel = velocities[ball];
		int speed = Rotator.normalize(velDir, vel);
		int alignment = (((headings[ball][0] ^ velDir[0]) & 0x8000000) != 0 ? -(int) ((long) -headings[ball][0] * velDir[0] >> 16)
				: (int) ((long) headings[ball][0] * velDir[0] >> 16)) + (((headings[ball][1] ^ velDir[1]) & 0x8000000) != 0
				? -(int) ((long) -headings[ball][1] * velDir[1] >> 16) : (int) ((long) headings[ball][1] * velDir[1] >> 16));
		// A ball moving along its heading is rolling; each segment takes 5% off its speed.
		if ((alignment < 0 ? -alignment : alignment) >= rollAlignment) {
			vel[0] = ((vel[0] ^ dampen) & 0x8000000) != 0 ? -(int) ((long) -vel[0] * dampen >> 16)
					: (int) ((long) vel[0] * dampen >> 16);
			vel[1] = ((vel[1] ^ dampen) & 0x8000000) != 0 ? -(int) ((long) -vel[1] * dampen >> 16)
					: (int) ((long) vel[1] * dampen >> 16);
		}
		if (speed == 0) {
			return -2;
		}
		int distance = Physics.travelDistance(speed, spin[1]);
		int time = Physics.travelTime(speed, spin[1]);
		int result = -2;
		// Sliding segments last at most 0.125. Velocity bends along the heading by slideFactor ×
		// time, signed by whether spin is above or below natural roll; distance is capped at time
		// × average speed.
		if ((alignment < 0 ? -alignment : alignment) < rollAlignment) {
			int slide = Physics.slideTime(speed, spin[1]);
			time = 8192 < slide ? 8192 : slide;
			result = -3;
			int curve = ((Physics.slideFactor ^ time) & 0x8000000) != 0 ? -(int) ((long) -Physics.slideFactor * time >> 16)
					: (int) ((long) Physics.slideFactor * time >> 16);
			int spinGap = spin[1] - Physics.naturalSpin(speed);
			int sign = spinGap > 0 ? 1 : spinGap < 0 ? -1 : 0;
			int bend = curve * sign;
			vel[0] += ((headings[ball][0] ^ bend) & 0x8000000) != 0 ? -(int) ((long) -headings[ball][0] * bend >> 16)
					: (int) ((long) headings[ball][0] * bend >> 16);
			vel[1] += ((headings[ball][1] ^ bend) & 0x8000000) != 0 ? -(int) ((long) -headings[ball][1] * bend >> 16)
					: (int) ((long) headings[ball][1] * bend >> 16);
			int newSpeed = Rotator.normalize(newVel, vel);
			distance = distance < (int) ((long) time * ((speed + newSpeed) / 2) >> 16) ? distance
					: (int) ((long) time * ((speed + newSpeed) / 2) >> 16);
			spin[1] = Physics.updateSpin(spin[1], speed, time, Physics.slideFactor);
			spin[0] = Physics.decaySpin(spin[0], time, Physics.spinDecay);
			// A bend that reverses the motion flips the spin. If the spin has crossed natural
			// roll, the heading follows the new velocity and the spin is set to natural, so the
			// next segment rolls.
			if ((((velDir[0] ^ newVel[0]) & 0x8000000) != 0 ? -(int) ((long) -velDir[0] * newVel[0] >> 16)
					: (int) ((long) velDir[0] * newVel[0] >> 16)) + (((velDir[1] ^ newVel[1]) & 0x8000000) != 0
					? -(int) ((long) -velDir[1] * newVel[1] >> 16) : (int) ((long) velDir[1] * newVel[1] >> 16)) < 0) {
				spin[1] = -spin[1];
			} else {
				int natural = Physics.naturalSpin(newSpeed);
				if (sign != (spin[1] - natural > 0 ? 1 : spin[1] - natural < 0 ? -1 : 0)) {
					Rotator.normalize(headings[ball], vel);
					spin[1] = natural;
				}
			}
			velDir[0] = newVel[0];
			velDir[1] = newVel[1];
		}
		nextPos[0] = pos[0] + (((velDir[0] ^ distance) & 0x8000000) != 0 ? -(int) ((long) -velDir[0] * distance >> 16)
				: (int) ((long) velDir[0] * distance >> 16));
		nextPos[1] = pos[1] + (((velDir[1] ^ distance) & 0x8000000) != 0 ? -(int) ((long) -velDir[1] * distance >> 16)
				: (int) ((long) velDir[1] * distance >> 16));
		// The contact check excludes ball 0 and trims nextPos back to the contact point.
		int hitBall = findNextContact(pos, nextPos, 0);
		if (hitBall != -1) {
			int dx = pos[0] - nextPos[0];
			int dy = pos[1] - nextPos[1];
			if ((dx < 0 ? -dx : dx) < distance && (dy < 0 ? -dy : dy) < distance) {
				int dist = MathUtil.sqrt((int) ((long) (pos[0] - nextPos[0]) * (pos[0] - nextPos[0]) >> 16)
						+ (int) ((long) (pos[1] - nextPos[1]) * (pos[1] - nextPos[1]) >> 16));
				// Near the cushions, a corner reached before the ball contact wins, and the ball
				// contact is ignored.
				if ((nextPos[0] < -TableGeometry.innerHalfWidth + 64 || nextPos[0] > TableGeometry.innerHalfWidth - 64 || nextPos[1] < -TableGeometry.innerHalfLength + 64
						|| nextPos[1] > TableGeometry.innerHalfLength - 64)
						&& TableGeometry.nearestCornerIndex(escapePos, pos, velDir) != -1
						&& MathUtil.sqrt((int) ((long) (pos[0] - escapePos[0]) * (pos[0] - escapePos[0]) >> 16)
								+ (int) ((long) (pos[1] - escapePos[1]) * (pos[1] - escapePos[1]) >> 16)) < dist) {
					hitBall = -1;
				}
				if (dist < distance && hitBall != -1) {
					pos[0] = nextPos[0];
					pos[1] = nextPos[1];
					// A dry run still moves the ball to the contact point but applies no travel
					// time or collision.
					if (!dryRun) {
						travelTime += Physics.travel(vel, spin, headings[ball], dist);
						applyCollision(ball, hitBall);
						Rotator.normalize(headings[hitBall], velocities[hitBall]);
					}
					return hitBall;
				}
			}
		}
		if (hitBall == -1 && TableGeometry.nearestCornerIndex(nextPos, pos, velDir) != -1) {
			int dx = pos[0] - nextPos[0];
			int dy = pos[1] - nextPos[1];
			if ((dx < 0 ? -dx : dx) < distance && (dy < 0 ? -dy : dy) < distance) {
				int dist = MathUtil.sqrt((int) ((long) (pos[0] - nextPos[0]) * (pos[0] - nextPos[0]) >> 16)
						+ (int) ((long) (pos[1] - nextPos[1]) * (pos[1] - nextPos[1]) >> 16));
				if (dist < distance) {
					// escapePos lies just beyond the cushion contact, two half line widths past
					// it; it is used if the ball ends outside the table.
					escapePos[0] = pos[0] + (((velDir[0] ^ (dist + TableGeometry.halfLineWidth * 2)) & 0x8000000) != 0
							? -(int) ((long) -velDir[0] * (dist + TableGeometry.halfLineWidth * 2) >> 16)
							: (int) ((long) velDir[0] * (dist + TableGeometry.halfLineWidth * 2) >> 16));
					escapePos[1] = pos[1] + (((velDir[1] ^ (dist + TableGeometry.halfLineWidth * 2)) & 0x8000000) != 0
							? -(int) ((long) -velDir[1] * (dist + TableGeometry.halfLineWidth * 2) >> 16)
							: (int) ((long) velDir[1] * (dist + TableGeometry.halfLineWidth * 2) >> 16));
					nextPos[0] = pos[0] + (((velDir[0] ^ (dist + 16384 > distance ? dist + 16384 : distance)) & 0x8000000) != 0
							? -(int) ((long) -velDir[0] * (dist + 16384 > distance ? dist + 16384 : distance) >> 16)
							: (int) ((long) velDir[0] * (dist + 16384 > distance ? dist + 16384 : distance) >> 16));
					nextPos[1] = pos[1] + (((velDir[1] ^ (dist + 16384 > distance ? dist + 16384 : distance)) & 0x8000000) != 0
							? -(int) ((long) -velDir[1] * (dist + 16384 > distance ? dist + 16384 : distance) >> 16)
							: (int) ((long) velDir[1] * (dist + 16384 > distance ? dist + 16384 : distance) >> 16));
					// The ball stops 0.25 (16384) short of the cushion, and the probe reaches at
					// least 0.25 past it, so TableGeometry.collideWithCushions sees a segment that crosses the cushion
					// line.
					pos[0] += ((velDir[0] ^ (dist - 16384)) & 0x8000000) != 0 ? -(int) ((long) -velDir[0] * (dist - 16384) >> 16)
							: (int) ((long) velDir[0] * (dist - 16384) >> 16);
					pos[1] += ((velDir[1] ^ (dist - 16384)) & 0x8000000) != 0 ? -(int) ((long) -velDir[1] * (dist - 16384) >> 16)
							: (int) ((long) velDir[1] * (dist - 16384) >> 16);
					if (TableGeometry.collideWithCushions(pos, reflectOut, pos, nextPos)) {
						if (!dryRun) {
							travelTime += Physics.travel(vel, spin, headings[ball], dist);
							spin[0] = Physics.cushionSpin(spin[0], vel, reflectOut);
							Rotator.normalize(headings[ball], vel);
						}
					} else {
						// No cushion response: the ball stops at the probe point, and if that is
						// off the table it goes to escapePos and reports stopped.
						pos[0] = nextPos[0];
						pos[1] = nextPos[1];
						vel[0] = 0;
						vel[1] = 0;
						if (isOutOfBounds(ball)) {
							pos[0] = escapePos[0];
							pos[1] = escapePos[1];
							return -2;
						}
					}
					return -1;
				}
			}
		}
		pos[0] += ((velDir[0] ^ distance) & 0x8000000) != 0 ? -(int) ((long) -velDir[0] * distance >> 16)
				: (int) ((long) velDir[0] * distance >> 16);
		pos[1] += ((velDir[1] ^ distance) & 0x8000000) != 0 ? -(int) ((long) -velDir[1] * distance >> 16)
				: (int) ((long) velDir[1] * distance >> 16);
		// A rolling ball covers its whole remaining travel in one segment, so it stops at the end.
		if (result == -2) {
			vel[0] = 0;
			vel[1] = 0;
		}
		travelTime += time;
		return result;
	}

	private static void sinkBall(int ball) {
		// Sound depends on whether the ball was moving faster than half the maximum speed.
		if (Rotator.length(velocities[ball]) > Physics.maxSpeed / 2) {
			SoundManager.playTrack(1, 3, false, 5);
		} else {
			SoundManager.playTrack(1, 2, false, 5);
		}
		velocities[ball][0] = 0;
		velocities[ball][1] = 0;
		// Drops the ball at -48.0 and lowers it 1/16 so its height no longer equals the radius.
		// That keeps it out of collisions and repeat sinking until stepBalls pockets it below
		// -1.0.
		velocities[ball][2] = -3145728;
		positions[ball][2] = TableGeometry.ballRadius - 4096;
		if (ball > 0) {
			pocketHistory |= 1 << ball;
		}
	}

	// First ball in the mask (and not excluded) that lies within collision distance of the point.
	public static int findOverlappingBall(int[][] balls, int[] pos, int mask, int exclude) {
		for (int i = 0; i < ballCount; i++) {
			// exclude is a bitmask; the axis box test skips the square root for far balls.
			if ((mask & 1 << i) != 0 && (exclude & 1 << i) == 0) {
				int[] other = positions[i];
				int dx = pos[0] - other[0];
				int ax = dx < 0 ? -dx : dx;
				int dy = pos[1] - other[1];
				int ay = dy < 0 ? -dy : dy;
				if (ax < collisionDist && ay < collisionDist
						&& MathUtil.sqrt((int) ((long) (pos[0] - other[0]) * (pos[0] - other[0]) >> 16)
								+ (int) ((long) (pos[1] - other[1]) * (pos[1] - other[1]) >> 16)) < collisionDist) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Same box-then-distance test as findOverlappingBall, with contactDist.
	 */
	public boolean overlapsBall(int[] pos, int[] other) {
		int dx = pos[0] - other[0];
		int ax = dx < 0 ? -dx : dx;
		int dy = pos[1] - other[1];
		int ay = dy < 0 ? -dy : dy;
		if (ax < contactDist && ay < contactDist
				&& MathUtil.sqrt((int) ((long) (pos[0] - other[0]) * (pos[0] - other[0]) >> 16)
						+ (int) ((long) (pos[1] - other[1]) * (pos[1] - other[1]) >> 16)) < contactDist) {
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds every ball's contactMask from scratch; inactive balls end up with an empty mask.
	 */
	public void clearAllContacts() {
		for (int i = 0; i < ballCount; i++) {
			contactMask[i] = 0;
			if ((activeBalls & (1 << i)) != 0) {
				int[] pos = positions[i];
				for (int j = 0; j < ballCount; j++) {
					if ((activeBalls & (1 << j)) != 0 && i != j && overlapsBall(pos, positions[j])) {
						contactMask[i] |= 1 << j;
					}
				}
			}
		}
	}

	// Pushes a point away from overlapping balls, at most 100 passes.
	public void separateBall(int[] pos, int ball) {
		// Each pass moves the point out from every active ball it overlaps; passes repeat until
		// nothing moves or 100 passes are used.
		int maxPass = 100;
		int moved;
		do {
			moved = 0;
			for (int k = 0; k < ballCount; k++) {
				if ((activeBalls & (1 << k)) != 0 && ball != k) {
					tmpVec[0] = pos[0] - positions[k][0];
					tmpVec[1] = pos[1] - positions[k][1];
					// Nearly coincident centres get a random offset, so the normalized direction
					// is never zero.
					if (tmpVec[0] > -16 && tmpVec[0] < 16 && tmpVec[1] > -16 && tmpVec[1] < 16) {
						tmpVec[0] = randomInRange(-65536, 65536);
						tmpVec[1] = randomInRange(-65536, 65536);
					}
					if ((tmpVec[0] < 0 ? -tmpVec[0] : tmpVec[0]) < TableGeometry.ballDiameter && (tmpVec[1] < 0 ? -tmpVec[1] : tmpVec[1]) < TableGeometry.ballDiameter) {
						int len = Rotator.normalize(tmpVec, tmpVec);
						if (len < TableGeometry.ballDiameter) {
							// Sets the gap to diameter plus 0.5: a centre 0.3 away moves by the
							// diameter plus 0.2.
							int push = len - (TableGeometry.ballDiameter + 32768);
							pos[0] += ((tmpVec[0] ^ -push) & 0x8000000) != 0 ? -(int) ((long) -tmpVec[0] * -push >> 16) : (int) ((long) tmpVec[0] * -push >> 16);
							pos[1] += ((tmpVec[1] ^ -push) & 0x8000000) != 0 ? -(int) ((long) -tmpVec[1] * -push >> 16) : (int) ((long) tmpVec[1] * -push >> 16);
							moved = 1;
						}
					}
				}
			}
		} while (moved != 0 && --maxPass > 0);
	}

	// Moves apart pairs of touching balls that overlap, keeping both inside the cushions.
	public void separateTouching() {
		for (int i = 0; i < ballCount; i++) {
			if ((activeBalls & (1 << i)) != 0) {
				int[] pos = positions[i];
				for (int j = 0; j < ballCount; j++) {
					// Only pairs that each record the other in contacts are moved.
					if ((activeBalls & (1 << j)) != 0 && i != j && (contacts[i] & (1 << j)) != 0 && (contacts[j] & (1 << i)) != 0) {
						int[] other = positions[j];
						int dx = pos[0] - other[0];
						int ax = dx < 0 ? -dx : dx;
						int dy = pos[1] - other[1];
						int ay = dy < 0 ? -dy : dy;
						if (ax < pairDist && ay < pairDist) {
							tmpVec[0] = pos[0] - other[0];
							tmpVec[1] = pos[1] - other[1];
							int len = Rotator.normalize(tmpVec, tmpVec);
							if (len < TableGeometry.ballDiameter - 2048) {
								// Each ball moves half the overlap: at diameter minus 0.5 apart,
								// each moves 0.25 away from the other, and each move is then
								// clipped by the cushions.
								int half = (len - TableGeometry.ballDiameter) / 2;
								prevPos[0] = pos[0];
								prevPos[1] = pos[1];
								pos[0] += ((tmpVec[0] ^ -half) & 0x8000000) != 0 ? -(int) ((long) -tmpVec[0] * -half >> 16) : (int) ((long) tmpVec[0] * -half >> 16);
								pos[1] += ((tmpVec[1] ^ -half) & 0x8000000) != 0 ? -(int) ((long) -tmpVec[1] * -half >> 16) : (int) ((long) tmpVec[1] * -half >> 16);
								TableGeometry.collideWithCushions(pos, reflectOut, prevPos, pos);
								prevPos[0] = pos[0];
								prevPos[1] = pos[1];
								other[0] += ((tmpVec[0] ^ half) & 0x8000000) != 0 ? -(int) ((long) -tmpVec[0] * half >> 16) : (int) ((long) tmpVec[0] * half >> 16);
								other[1] += ((tmpVec[1] ^ half) & 0x8000000) != 0 ? -(int) ((long) -tmpVec[1] * half >> 16) : (int) ((long) tmpVec[1] * half >> 16);
								TableGeometry.collideWithCushions(other, reflectOut, prevPos, other);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A bit is dropped when the other ball has left the table, when both balls are still within
	 * bounceDist on each axis and nearly stopped, or when the true distance exceeds bounceDist.
	 */
	public void clearContacts(int ball) {
		int close = velocities[ball][0] > -16 && velocities[ball][0] < 16 && velocities[ball][1] > -16 && velocities[ball][1] < 16 ? 1 : 0;
		int[] pos = positions[ball];
		for (int j = 0; j < ballCount; j++) {
			if ((contacts[ball] & (1 << j)) != 0) {
				if ((activeBalls & (1 << j)) != 0 && ball != j) {
					int[] other = positions[j];
					int dx = pos[0] - other[0];
					int ax = dx < 0 ? -dx : dx;
					int dy = pos[1] - other[1];
					int ay = dy < 0 ? -dy : dy;
					if (ax <= bounceDist && ay <= bounceDist) {
						if (close != 0 && velocities[j][0] > -16 && velocities[j][0] < 16 && velocities[j][1] > -16 && velocities[j][1] < 16) {
							contacts[ball] &= ~(1 << j);
						}
					} else {
						tmpVec[0] = pos[0] - other[0];
						tmpVec[1] = pos[1] - other[1];
						if (Rotator.normalize(tmpVec, tmpVec) > bounceDist) {
							contacts[ball] &= ~(1 << j);
						}
					}
				} else {
					contacts[ball] &= ~(1 << j);
				}
			}
		}
	}

	/**
	 * Only a ball within a radius plus half a line width of the outer edge is tested: it is out
	 * when past the outer half sizes or inside any pocket hole.
	 */
	public boolean isOutOfBounds(int ball) {
		int[] pos = positions[ball];
		if ((pos[0] < 0 ? -pos[0] : pos[0]) > TableGeometry.halfOuterWidth - TableGeometry.ballRadius - TableGeometry.halfLineWidth
				|| (pos[1] < 0 ? -pos[1] : pos[1]) > TableGeometry.halfOuterLength - TableGeometry.ballRadius - TableGeometry.halfLineWidth) {
			if ((pos[0] < 0 ? -pos[0] : pos[0]) > TableGeometry.halfOuterWidth || (pos[1] < 0 ? -pos[1] : pos[1]) > TableGeometry.halfOuterLength) {
				return true;
			}
			for (int i = 0; i < 6; i++) {
				pocketVec[0] = TableGeometry.pocketHoles[i][0] - pos[0];
				pocketVec[1] = TableGeometry.pocketHoles[i][1] - pos[1];
				int radius = TableGeometry.pocketHoles[i][2];
				if (Rotator.normalize(pocketVec, pocketVec) < radius) {
					return true;
				}
			}
		}
		return false;
	}

	// Pulls a ball back inside the table: towards the nearest pocket, or clamped to the edges.
	public void pullIntoPocket(int ball) {
		int[] pos = positions[ball];
		int bestDist = 16777216;
		int bestPocket = -1;
		// The axis test skips the normalize for holes already farther than the best so far; the
		// best starts at 256.0.
		for (int i = 0; i < 6; i++) {
			pocketVec[0] = TableGeometry.pocketHoles[i][0] - pos[0];
			pocketVec[1] = TableGeometry.pocketHoles[i][1] - pos[1];
			int absX = pocketVec[0] < 0 ? -pocketVec[0] : pocketVec[0];
			int absY = pocketVec[1] < 0 ? -pocketVec[1] : pocketVec[1];
			if (absX < bestDist && absY < bestDist) {
				int len = Rotator.normalize(pocketVec, pocketVec);
				if (len < bestDist) {
					bestDist = len;
					bestPocket = i;
				}
			}
		}
		// No hole in range clamps the ball to the outer rectangle instead.
		if (bestPocket == -1) {
			pos[0] = (pos[0] < -TableGeometry.halfOuterWidth) ? -TableGeometry.halfOuterWidth : ((pos[0] > TableGeometry.halfOuterWidth) ? TableGeometry.halfOuterWidth : pos[0]);
			pos[1] = (pos[1] < -TableGeometry.halfOuterLength) ? -TableGeometry.halfOuterLength : ((pos[1] > TableGeometry.halfOuterLength) ? TableGeometry.halfOuterLength : pos[1]);
		} else {
			int radius = TableGeometry.pocketHoles[bestPocket][2];
			pocketVec[0] = TableGeometry.pocketHoles[bestPocket][0] - pos[0];
			pocketVec[1] = TableGeometry.pocketHoles[bestPocket][1] - pos[1];
			int len = Rotator.normalize(pocketVec, pocketVec);
			// Moves the ball towards the hole until it sits within radius minus ball radius of its
			// centre: with len 5, radius 3 and ball radius 1, it moves 3 and ends 2 away.
			if (len > radius - TableGeometry.ballRadius) {
				int push = len - radius + TableGeometry.ballRadius;
				pos[0] += ((pocketVec[0] ^ push) & 0x8000000) != 0 ? -(int) ((long) -pocketVec[0] * push >> 16) : (int) ((long) pocketVec[0] * push >> 16);
				pos[1] += ((pocketVec[1] ^ push) & 0x8000000) != 0 ? -(int) ((long) -pocketVec[1] * push >> 16) : (int) ((long) pocketVec[1] * push >> 16);
			}
		}
	}

	/**
	 * A ball past the outer edges sinks and is pulled into the nearest hole, or, if already
	 * dropping, just stops moving sideways. Inside a hole's radius, a centre deeper than radius
	 * minus ball radius sinks; otherwise the ball is drawn towards the hole by pocketPull × step.
	 */
	public void applyPockets(int ball, int step) {
		int[] pos = positions[ball];
		int[] vel = velocities[ball];
		if ((pos[0] < 0 ? -pos[0] : pos[0]) > TableGeometry.halfOuterWidth || (pos[1] < 0 ? -pos[1] : pos[1]) > TableGeometry.halfOuterLength) {
			if (pos[2] == TableGeometry.ballRadius) {
				sinkBall(ball);
				pullIntoPocket(ball);
			} else {
				velocities[ball][0] = 0;
				velocities[ball][1] = 0;
			}
			return;
		}
		for (int i = 0; i < 6; i++) {
			pocketVec[0] = TableGeometry.pocketHoles[i][0] - pos[0];
			pocketVec[1] = TableGeometry.pocketHoles[i][1] - pos[1];
			int radius = TableGeometry.pocketHoles[i][2];
			int absX = pocketVec[0] < 0 ? -pocketVec[0] : pocketVec[0];
			int absY = pocketVec[1] < 0 ? -pocketVec[1] : pocketVec[1];
			if (absX < radius && absY < radius) {
				int len = Rotator.normalize(pocketVec, pocketVec);
				if (len < radius) {
					lastPocketIndex = i;
					if (positions[ball][2] == TableGeometry.ballRadius) {
						if (len < radius - TableGeometry.ballRadius) {
							sinkBall(ball);
						} else {
							int push = ((Physics.pocketPull ^ step) & 0x8000000) != 0 ? -(int) ((long) -Physics.pocketPull * step >> 16) : (int) ((long) Physics.pocketPull * step >> 16);
							vel[0] += ((pocketVec[0] ^ push) & 0x8000000) != 0 ? -(int) ((long) -pocketVec[0] * push >> 16) : (int) ((long) pocketVec[0] * push >> 16);
							vel[1] += ((pocketVec[1] ^ push) & 0x8000000) != 0 ? -(int) ((long) -pocketVec[1] * push >> 16) : (int) ((long) pocketVec[1] * push >> 16);
						}
					} else {
						vel[0] = 0;
						vel[1] = 0;
					}
				}
			}
		}
	}

	/**
	 * Advances every active ball by one step: friction and spin, movement, then ball contacts,
	 * cushions and pockets, all in ball-index order. The return value tells advancePhysics whether
	 * a ball or cushion was struck, so it can mark the screen for redraw.
	 */
	public boolean stepBalls(int step) {
		movingMask = 0;
		int ballHit = 0;
		int cushionHit = 0;
		tickCount++;
		for (int i = 0; i < ballCount; i++) {
			if ((activeBalls & (1 << i)) != 0) {
				int[] pos = positions[i];
				int[] vel = velocities[i];
				int[] spin = spins[i];
				// A ball whose velocity and rolling spin all lie within ±16 raw units is at rest.
				// Its side spin and heading are cleared, and it stays out of movingMask.
				if (vel[0] > -16 && vel[0] < 16 && vel[1] > -16 && vel[1] < 16 && vel[2] > -16 && vel[2] < 16 && spin[1] > -16 && spin[1] < 16) {
					spin[0] = 0;
					headings[i][0] = 0;
					headings[i][1] = 0;
				} else {
					movingMask |= 1 << i;
					// Friction and spin only act on balls on the cloth; dropping balls keep their
					// fall velocity.
					if (pos[2] == TableGeometry.ballRadius) {
						if (Physics.step(step, vel, spin, headings[i], (rollingMask & (1 << i)) != 0)) {
							rollingMask |= 1 << i;
						} else {
							rollingMask &= ~(1 << i);
						}
					}
					prevPos[0] = pos[0];
					prevPos[1] = pos[1];
					pos[0] += ((vel[0] ^ step) & 0x8000000) != 0 ? -(int) ((long) -vel[0] * step >> 16) : (int) ((long) vel[0] * step >> 16);
					pos[1] += ((vel[1] ^ step) & 0x8000000) != 0 ? -(int) ((long) -vel[1] * step >> 16) : (int) ((long) vel[1] * step >> 16);
					pos[2] += ((vel[2] ^ step) & 0x8000000) != 0 ? -(int) ((long) -vel[2] * step >> 16) : (int) ((long) vel[2] * step >> 16);
					// A ball that has fallen below -1.0 is pocketed and leaves movingMask.
					if (pos[2] < -unitFixed) {
						pocketBall(i);
						vel[2] = 0;
						vel[1] = 0;
						vel[0] = 0;
						movingMask &= ~(1 << i);
					} else {
						if (positions[i][2] == TableGeometry.ballRadius) {
							int hitIdx = findNextContact(prevPos, pos, i);
							if (hitIdx != -1) {
								ballHit = 1;
								applyCollision(i, hitIdx);
								lastCollided = hitIdx;
								// The cue ball's first contact sets firstHit and adds the struck
								// ball to movingMask. After that, lastHit follows whichever ball
								// the last-struck ball strikes, and each contact in that chain
								// restarts the screen countdown.
								if (i == 0 && firstHit == 0) {
									firstHit = hitIdx;
									lastHit = hitIdx;
									movingMask |= 1 << firstHit;
									GameScreen2.startCountdown();
								} else if (i == lastHit) {
									lastHit = hitIdx;
									GameScreen2.startCountdown();
								}
							}
						}
						if (((pos[0] < 0 ? -pos[0] : pos[0]) >= TableGeometry.innerHalfWidth || (pos[1] < 0 ? -pos[1] : pos[1]) >= TableGeometry.innerHalfLength)
								&& TableGeometry.collideWithCushions(pos, reflectOut, prevPos, pos)) {
							// A cushion contact counts for foul 6 only after the cue ball has
							// struck something.
							if (firstHit > 0) {
								pocketHistory |= 1 << i;
							}
							spin[0] = Physics.cushionSpin(spin[0], vel, reflectOut);
							rollingMask |= 1 << i;
							cushionHit = 1;
						}
						// Pocket tests only run at or beyond the inner cushion lines.
						if ((pos[0] < 0 ? -pos[0] : pos[0]) >= TableGeometry.innerHalfWidth || (pos[1] < 0 ? -pos[1] : pos[1]) >= TableGeometry.innerHalfLength) {
							applyPockets(i, step);
						}
					}
				}
				if (contacts[i] != 0) {
					clearContacts(i);
				}
			}
		}
		// movedMask accumulates across steps until playTurn clears it.
		movedMask |= movingMask;
		separateTouching();
		if (ballHit != 0) {
			SoundManager.playTrack(1, 0, false, 3);
		}
		return ballHit != 0 || cushionHit != 0;
	}

	// Ball struck first when moving from one point to another; the contact point is written back to "to".
	public int findNextContact(int[] from, int[] to, int ball) {
		int found = -1;
		int first = 1;
		// The search box is the path's bounds grown by a diameter. The squared path length is the
		// starting best, so only contacts within this step count; boxes of 128.0 or more skip the
		// square and start from the int maximum.
		int minX = (from[0] < to[0] ? from[0] : to[0]) - TableGeometry.ballDiameter;
		int minY = (from[1] < to[1] ? from[1] : to[1]) - TableGeometry.ballDiameter;
		int maxX = (from[0] > to[0] ? from[0] : to[0]) + TableGeometry.ballDiameter;
		int maxY = (from[1] > to[1] ? from[1] : to[1]) + TableGeometry.ballDiameter;
		int bestDist;
		if (maxX - minX < 8388608 && maxY - minY < 8388608) {
			bestDist = (int) ((long) (from[0] - to[0]) * (from[0] - to[0]) >> 16) + (int) ((long) (from[1] - to[1]) * (from[1] - to[1]) >> 16);
		} else {
			bestDist = Integer.MAX_VALUE;
		}
		for (int k = 0; k < ballCount; k++) {
			int[] other = positions[k];
			// A ball that has just struck the mover is skipped, as are balls dropping into a
			// pocket.
			if (k != ball && (activeBalls & (1 << k)) != 0 && other[2] == TableGeometry.ballRadius && (contacts[k] & (1 << ball)) == 0
					&& other[0] > minX && other[0] < maxX && other[1] > minY && other[1] < maxY) {
				if (first != 0) {
					// The ray direction is normalized once, and only if some ball falls inside the
					// box.
					rayDir[0] = to[0] - from[0];
					rayDir[1] = to[1] - from[1];
					Rotator.normalize(rayDir, rayDir);
					first = 0;
				}
				if (collideBalls(contactPoint, from, rayDir, other)) {
					int dist = (int) ((long) (from[0] - contactPoint[0]) * (from[0] - contactPoint[0]) >> 16)
							+ (int) ((long) (from[1] - contactPoint[1]) * (from[1] - contactPoint[1]) >> 16);
					if (dist < bestDist) {
						bestDist = dist;
						found = k;
						to[0] = contactPoint[0];
						to[1] = contactPoint[1];
					}
				}
			}
		}
		return found;
	}

	// Shares the struck ball's motion among other balls it is already touching.
	public void resolveContact(int a, int b) {
		// Ends the a–b contact, then collects b's other contacts that it still overlaps and is
		// moving towards; contacts it no longer overlaps are dropped both ways.
		contactMask[b] &= ~(1 << a);
		contactMask[a] &= ~(1 << b);
		int count = 0;
		int sumDot = 0;
		int hits = 0;
		Rotator.normalize(moveDir, velocities[b]);
		for (int k = 0; k < ballCount; k++) {
			if ((contactMask[b] & (1 << k)) != 0 && b != a) {
				if (overlapsBall(positions[k], positions[b])) {
					toOther[0] = positions[k][0] - positions[b][0];
					toOther[1] = positions[k][1] - positions[b][1];
					Rotator.normalize(toOther, toOther);
					int dot = (((moveDir[0] ^ toOther[0]) & 0x8000000) != 0 ? -(int) ((long) -moveDir[0] * toOther[0] >> 16) : (int) ((long) moveDir[0] * toOther[0] >> 16))
							+ (((moveDir[1] ^ toOther[1]) & 0x8000000) != 0 ? -(int) ((long) -moveDir[1] * toOther[1] >> 16) : (int) ((long) moveDir[1] * toOther[1] >> 16));
					if (dot > 0) {
						sumDot += dot;
						++count;
						hits |= 1 << k;
					}
				} else {
					contactMask[b] &= ~(1 << k);
					contactMask[k] &= ~(1 << b);
				}
			}
		}
		if (count > 0) {
			// One such neighbour takes a full collision with b.
			if (count == 1) {
				for (int k = 0; k < ballCount; k++) {
					if ((hits & (1 << k)) != 0) {
						Physics.collide(velocities[b], velocities[k], positions[b], positions[k], spins[b][1]);
						contactMask[b] &= ~(1 << k);
						contactMask[k] &= ~(1 << b);
					}
				}
			} else {
				// Several neighbours share b's motion: scale is 1 / sumDot in 16.16. Dots of 0.8
				// and 0.8 give 1.6, so each neighbour collides with 0.625 of b's velocity, and b
				// keeps what those collisions leave.
				int scale = (int) (4294967296L / sumDot);
				scaledVel[0] = ((velocities[b][0] ^ scale) & 0x8000000) != 0 ? -(int) ((long) -velocities[b][0] * scale >> 16) : (int) ((long) velocities[b][0] * scale >> 16);
				scaledVel[1] = ((velocities[b][1] ^ scale) & 0x8000000) != 0 ? -(int) ((long) -velocities[b][1] * scale >> 16) : (int) ((long) velocities[b][1] * scale >> 16);
				for (int k = 0; k < ballCount; k++) {
					if ((hits & (1 << k)) != 0) {
						splitVel[0] = scaledVel[0];
						splitVel[1] = scaledVel[1];
						splitVel[2] = scaledVel[2];
						Physics.collide(splitVel, velocities[k], positions[b], positions[k], spins[b][1]);
						velDelta[0] = splitVel[0] - scaledVel[0];
						velDelta[1] = splitVel[1] - scaledVel[1];
						velocities[b][0] = velocities[b][0] + velDelta[0];
						velocities[b][1] = velocities[b][1] + velDelta[1];
						contactMask[b] &= ~(1 << k);
						contactMask[k] &= ~(1 << b);
					}
				}
			}
		}
	}

	public void applyCollision(int a, int b) {
		// Only the striking ball loses energy by restitution, in all three components, after the
		// exchange.
		Physics.collide(velocities[a], velocities[b], positions[a], positions[b], spins[a][1]);
		velocities[a][0] = ((velocities[a][0] ^ Physics.restitution) & 0x8000000) != 0 ? -(int) ((long) -velocities[a][0] * Physics.restitution >> 16) : (int) ((long) velocities[a][0] * Physics.restitution >> 16);
		velocities[a][1] = ((velocities[a][1] ^ Physics.restitution) & 0x8000000) != 0 ? -(int) ((long) -velocities[a][1] * Physics.restitution >> 16) : (int) ((long) velocities[a][1] * Physics.restitution >> 16);
		velocities[a][2] = ((velocities[a][2] ^ Physics.restitution) & 0x8000000) != 0 ? -(int) ((long) -velocities[a][2] * Physics.restitution >> 16) : (int) ((long) velocities[a][2] * Physics.restitution >> 16);
		if (contactMask[b] != 0) {
			// An exception from contact sharing is printed, so the step still records the contact
			// below.
			try {
				resolveContact(a, b);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Physics.transferSpin(spins[a], spins[b]);
		// Marking both sides stops findNextContact re-hitting the pair while they still overlap.
		contacts[a] |= 1 << b;
		contacts[b] |= 1 << a;
		rollingMask &= ~((1 << b) | (1 << a));
	}

	/**
	 * Steps the simulation in fixed 0.05 chunks while GameApp advances in step. Once nothing
	 * moves, it resets motion and either plays the turn, continues the replay or restarts aiming.
	 */
	public void advancePhysics() {
		int delta = GameMidlet.scaledDelta;
		if (GameScreen2.fastForward) {
			delta *= 3;
		}
		// Each frame adds at most 0.1. With a delta of 0.08 the accumulator reaches 5242, one step
		// runs, and 1966 carries over because the loop needs more than 3276.
		accumulator += delta < 6553 ? delta : 6553;
		// Fixed simulation steps of 0.05 time units.
		while (accumulator > 3276) {
			sumMoves += 3276;
			boolean moved = stepBalls(3276);
			GameApp.instance.advance(3276);
			accumulator -= 3276;
			if (moved) {
				GameScreen2.dirty = true;
			}
		}
		if (movingMask == 0) {
			resetFrame();
			if (phase == 7) {
				// In replay phase 7 the turn is judged only once GameScreen2 has no replay step
				// left, or always in gameMode 5; fast forward is turned off with the saved speed.
				if (gameMode == 5 || !GameScreen2.stepReplay()) {
					playTurn();
					if (GameScreen2.fastForward) {
						GameScreen2.setSpeed(GameScreen2.savedSpeed);
						GameScreen2.fastForward = false;
					}
				}
			} else if (pendingRestart) {
				pendingRestart = false;
				setPhase(2);
			} else {
				playTurn();
			}
		}
	}

	private int scoreCandidate(int ball) {
		// Score is 3 × speed as a fraction of Physics.maxSpeed, plus 5.0 for the ball last struck,
		// plus 6.0 if it heads into a pocket within 5.0 time units. A half-speed last-hit ball
		// thus scores 6.5.
		int speedRatio = (int) (((long) Rotator.length(velocities[ball]) << 16) / Physics.maxSpeed);
		int total = (((speedRatio ^ 0x30000) & 0x8000000) != 0 ? -(int) (-speedRatio * 196608L >> 16) : (int) (speedRatio * 196608L >> 16));
		if (ball == lastHit) {
			total += 327680;
		}
		if (findPocketAhead(ball, 327680) != -1) {
			total += 393216;
		}
		return total;
	}

	/**
	 * Picks the moving ball with the best scoreCandidate, or ball 0 when nothing moves; starting
	 * from -1.0 lets any moving ball win.
	 */
	public int bestCandidate() {
		if (movingMask == 0) {
			return 0;
		}
		int mask = movingMask;
		int bestScore = -65536;
		int bestBall = 0;
		int idx = -1;
		while ((idx = MathUtil.nextBit(mask, idx)) != -1) {
			int candidate = scoreCandidate(idx);
			if (candidate > bestScore) {
				bestScore = candidate;
				bestBall = idx;
			}
		}
		return bestBall;
	}

	// Pocket the ball is heading into within the given time, or -1.
	public static int findPocketAhead(int ball, int time) {
		// Projects the ball along its velocity for the given time, then takes the nearest
		// crossing of the pocket-mouth lines in cushionMap within that reach.
		ballVel[0] = velocities[ball][0];
		ballVel[1] = velocities[ball][1];
		ballVel[2] = 0;
		int[] pos = positions[ball];
		projected[0] = pos[0] + (((ballVel[0] ^ time) & 0x8000000) != 0 ? -(int) ((long) -ballVel[0] * time >> 16) : (int) ((long) ballVel[0] * time >> 16));
		projected[1] = pos[1] + (((ballVel[1] ^ time) & 0x8000000) != 0 ? -(int) ((long) -ballVel[1] * time >> 16) : (int) ((long) ballVel[1] * time >> 16));
		projected[2] = pos[2] + (((ballVel[2] ^ time) & 0x8000000) != 0 ? -(int) ((long) -ballVel[2] * time >> 16) : (int) ((long) ballVel[2] * time >> 16));
		// ballVel becomes the unit direction, and scaled is how far the ball travels in the given
		// time.
		int len = Rotator.normalize(ballVel, ballVel);
		int scaled = ((len ^ time) & 0x8000000) != 0 ? -(int) ((long) -len * time >> 16) : (int) ((long) len * time >> 16);
		int found = 0;
		int minDist = scaled;
		for (int i = 0; i < 4; i++) {
			if (TableGeometry.offsetAlongNormal(crossing, pos, ballVel, cushionMap[i][0], cushionMap[i][1])) {
				// Distance to a crossing is measured as the larger of the x and y gaps.
				int dist = (pos[0] - crossing[0] < 0 ? -(pos[0] - crossing[0]) : pos[0] - crossing[0])
						> (pos[1] - crossing[1] < 0 ? -(pos[1] - crossing[1]) : pos[1] - crossing[1])
						? pos[0] - crossing[0] < 0 ? -(pos[0] - crossing[0]) : pos[0] - crossing[0]
						: pos[1] - crossing[1] < 0 ? -(pos[1] - crossing[1]) : pos[1] - crossing[1];
				if (dist < minDist) {
					minDist = dist;
					cushionContact[0] = crossing[0];
					cushionContact[1] = crossing[1];
					found = 1;
				}
			}
		}
		if (found != 0) {
			// A crossing counts only within 12.0 of the cushion midpoint for its sector.
			int limitDist = 786432;
			int pocket = TableGeometry.getSector(cushionContact);
			if (MathUtil.sqrt((int) ((long) (TableGeometry.cushionMidpoints[pocket][0] - cushionContact[0]) * (TableGeometry.cushionMidpoints[pocket][0] - cushionContact[0]) >> 16)
					+ (int) ((long) (TableGeometry.cushionMidpoints[pocket][1] - cushionContact[1]) * (TableGeometry.cushionMidpoints[pocket][1] - cushionContact[1]) >> 16)) < limitDist) {
				return pocket;
			}
		}
		return -1;
	}

	/**
	 * Counts four bytes per int; serialize uses it as the stream's starting size, and
	 * ByteArrayOutputStream grows as needed.
	 */
	public int snapshotSize() {
		return (2 + 2 * ballCount + 5 + 5) * 4;
	}

	/**
	 * Order is board, turn, shot parameters; readState reads them in the same order.
	 */
	public byte[] serialize() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(snapshotSize());
		DataOutputStream out = new DataOutputStream(bytes);
		writeBoard(out);
		writeTurn(out);
		writeShotParams(out);
		return bytes.toByteArray();
	}

	/**
	 * Restores the board from bytes made by serialize and marks the screen for redraw.
	 */
	public void deserialize(byte[] data) {
		ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		readState(new DataInputStream(bytes));
		GameScreen2.dirty = true;
	}

	public void readState(DataInputStream in) {
		readBoard(in);
		readTurn(in);
		readShotParams(in);
	}

	/**
	 * Motion is cleared first, so restored balls start at rest. A read error is printed and leaves
	 * whatever was read so far.
	 */
	public void readBoard(DataInputStream in) {
		try {
			resetFrame();
			// ballCount is read first because it bounds the position loop. rebuildRedMask ORs
			// into the existing mask rather than replacing it.
			ballCount = in.readInt();
			activeBalls = in.readInt();
			rebuildRedMask();
			for (int i = 0; i < ballCount; i++) {
				positions[i][0] = in.readInt();
				positions[i][1] = in.readInt();
			}
			// The navigator sees every active ball as both live and moved.
			navigator.update(positions, activeBalls, activeBalls);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void readTurn(DataInputStream in) {
		try {
			turn = in.readInt();
			scores[0] = in.readInt();
			scores[1] = in.readInt();
			// In menuMode 1, some stage and scenario pairs replace saved player scores of 0, 1, 8
			// and 9 with fixed values, and some set the opponent's score. In stage 0, scenario 1,
			// a saved 0 becomes 48 and the opponent gets 29.
			if (MainMenu.menuMode == 1) {
				switch (CareerMode.stageIndex) {
				case 0:
					if (CareerMode.scenarioIndex == 1) {
						if (scores[0] == 0) {
							scores[0] = 48;
						} else if (scores[0] == 1) {
							scores[0] = 49;
						} else if (scores[0] == 8) {
							scores[0] = 56;
						}
						scores[1] = 29;
					}
					break;
				case 2:
					scores[1] = 30;
					break;
				case 3:
					if (CareerMode.scenarioIndex == 1) {
						if (scores[0] == 0) {
							scores[0] = 51;
						} else if (scores[0] == 1) {
							scores[0] = 52;
						} else if (scores[0] == 8) {
							scores[0] = 59;
						} else if (scores[0] == 9) {
							scores[0] = 60;
						}
					}
					break;
				case 5:
					if (CareerMode.scenarioIndex == 0) {
						if (scores[0] == 0) {
							scores[0] = 96;
						} else if (scores[0] == 1) {
							scores[0] = 97;
						} else if (scores[0] == 8) {
							scores[0] = 104;
						} else if (scores[0] == 9) {
							scores[0] = 105;
						}
					}
					break;
				case 11:
					if (CareerMode.scenarioIndex == 0) {
						if (scores[0] == 0) {
							scores[0] = 69;
						} else if (scores[0] == 1) {
							scores[0] = 70;
						} else if (scores[0] == 8) {
							scores[0] = 77;
						} else if (scores[0] == 9) {
							scores[0] = 78;
						}
					}
					break;
				default:
					break;
				}
			}
			targetBall = in.readInt();
			GameScreen2.matchState = in.readInt();
			int flags = in.readInt();
			// These flag bits must match writeTurn: 1 colour on, 16 free ball, 32 ball in hand, 64
			// first shot.
			colourOn = (flags & 1) != 0;
			freeBall = (flags & 16) != 0;
			ballInHand = (flags & 32) != 0;
			firstShot = (flags & 64) != 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		GameScreen2.updateScoreText();
	}

	/**
	 * Writes six ints: turn, both scores, target ball, match state and the flag word.
	 */
	public void writeTurn(DataOutputStream out) {
		try {
			out.writeInt(turn);
			out.writeInt(scores[0]);
			out.writeInt(scores[1]);
			out.writeInt(targetBall);
			out.writeInt(GameScreen2.matchState);
			int flags = 0;
			if (colourOn) {
				flags |= 1;
			}
			if (freeBall) {
				flags |= 16;
			}
			if (ballInHand) {
				flags |= 32;
			}
			if (firstShot) {
				flags |= 64;
			}
			out.writeInt(flags);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes ballCount first, because readBoard needs it to bound the position loop.
	 */
	public void writeBoard(DataOutputStream out) {
		try {
			out.writeInt(ballCount);
			out.writeInt(activeBalls);
			for (int i = 0; i < ballCount; i++) {
				out.writeInt(positions[i][0]);
				out.writeInt(positions[i][1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the five shot values in the order writeShotParams writes them.
	 */
	public void readShotParams(DataInputStream in) {
		try {
			GameScreen2.aimVector[0] = in.readInt();
			GameScreen2.aimVector[1] = in.readInt();
			GameScreen2.offsetX = in.readInt();
			GameScreen2.offsetY = in.readInt();
			GameScreen2.shotPower = in.readInt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Five ints: aim x and y, side offset, top offset and power.
	 */
	public void writeShotParams(DataOutputStream out) {
		try {
			out.writeInt(GameScreen2.aimVector[0]);
			out.writeInt(GameScreen2.aimVector[1]);
			out.writeInt(GameScreen2.offsetX);
			out.writeInt(GameScreen2.offsetY);
			out.writeInt(GameScreen2.shotPower);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
