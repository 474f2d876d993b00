package unnamed;

/**
 * Game screen that advances the current game phase from the pressed keys on
 * every tick.
 */
public class GameScreen2 extends GameScreen implements ScreenListener {
	/**
	 * The game state.
	 */
	public static GameBoard gameState;
	/**
	 * Current round.
	 */
	public static int roundNumber = 0;
	/**
	 * Per-player counts that are checked against roundsToWin.
	 */
	public static int[] breakCounts = new int[2];
	/**
	 * Determines number of rounds.
	 */
	public static int roundsToWin = 1;
	/**
	 * Aim angle in fixed point, wrapped to the range 0 to 65536.
	 */
	public static int barHeight = 64;
	/**
	 * Horizontal offset in fixed point, clamped to -65536..65536.
	 */
	public static int offsetX = 0;
	/**
	 * Vertical offset in fixed point, clamped to -65536..65536.
	 */
	public static int offsetY = 0;
	/**
	 * Strength passed to the launch, clamped to 0..65536.
	 */
	public static int maxDelta = 32768;
	/**
	 * Sprite presentations on the screen.
	 */
	private static SpriteSheet mainImage, altImage;
	/**
	 * Handles usage of text rendering on the screen.
	 */
	public static TextFont bannerLabel = null;
	/**
	 * The names associated to the various colors of the balls.
	 */
	public static final String[] ballColorNames = { "white", "yellow", "green", "brown", "blue", "pink", "black",
			"red" };
	public static int[][] ballPositions2 = new int[3][6];
	public static int[][] matrix = new int[2][3];
	public static int levelIndex = 1;
	/**
	 * Indicates whether the screen is paused.
	 */
	public static boolean paused = false;
	public static NetState netPhysics = new NetState(false);
	/**
	 * Generic counter for animation.
	 */
	private int blinkTimer = 0;
	/**
	 * Time after which blinkOn toggles.
	 */
	private int blinkPeriod = 500;
	/**
	 * Whether the animation is at the on-state.
	 */
	private static boolean blinkOn = false;
	/**
	 * Index into SPEED_LEVELS.
	 */
	public static int foulCount = 0;
	/**
	 * Result of pickAiTarget; 0 when none.
	 */
	public static int aiTarget = 0;
	/**
	 * Index of the ball being placed.
	 */
	public static int playerIndex = 0;
	/**
	 * Ball index checked after a shot; -1 for none.
	 */
	public static int lastCueIndex = -1;
	/**
	 * Only 0 runs the phase switch and tickPhase; 0 and 1 both allow update().
	 */
	public static int autoPlay = 1;
	public static boolean fireHeld = false;
	/**
	 * The serialized representation of the game.
	 */
	public static byte[] savedGameData;
	/**
	 * Fixed-point step sizes for changing the aim angle.
	 */
	public static final int[] SPEED_LEVELS = {
			(int)(1.0 * 65536) >> 10,
			(int)(4.0 * 65536) >> 10,
			(int)(32.0 * 65536) >> 10,
			(int)(256.0 * 65536) >> 10 };
	/**
	 * Time left on the clock.
	 */
	private static int countdownTicks = 0;
	/**
	 * Last value returned by getCurrentIndex().
	 */
	private int lastIndex = 0;
	/**
	 * Forces the next countdown check to run.
	 */
	private static boolean countdownActive = false;
	/**
	 * Number of ticks for which the frame deltas are zeroed.
	 */
	public static int dirtyFlag = 0;
	/**
	 * Direction scaled by lateralPart when moving a ball.
	 */
	private static int[] lateralDrive = new int[2];
	/**
	 * Direction scaled by forwardPart when moving a ball.
	 */
	private static int[] forwardDrive = new int[2];
	/**
	 * Offset of the placed ball from TableGeometry.headPoint.
	 */
	private static int[] offsetVector = new int[2];
	/**
	 * Scroll position passed to Geometry.setWindow.
	 */
	public static int aimOffset = 0;
	/**
	 * Half-range allowed for aimOffset.
	 */
	public static int aimRange = 0;
	/**
	 * Shift applied to the allowed range of aimOffset.
	 */
	public static int centerXOffset = 0;
	public static int[] anchor = new int[2];
	/**
	 * When false, update() runs during phases 2 to 4.
	 */
	public static boolean inputLocked = false;
	/**
	 * Aim direction
	 */
	public static int[] aimVector = new int[3];
	private static int[] ballIndices = new int[3];
	/**
	 * Whether the game should be redrawn.
	 */
	public static boolean dirty = true;
	/**
	 * Fixed-point one.
	 */
	private static int FP_1 = 1 << 16;

	/**
	 * Skipped entirely while exiting; phase handling only happens when autoPlay is 0.
	 */
	public void tick() {
		if (GameMidlet.exiting)
			return;

		// Zeroing both deltas here, before advanceAngle and the timers, freezes all movement and
		// the countdown for dirtyFlag ticks.
		if (dirtyFlag > 0) {
			GameMidlet.frameDelta = 0;
			GameMidlet.scaledDelta = 0;
			dirtyFlag--;
		}

		// Called before the pause check, so the angle still advances while paused.
		advanceAngle();
		if (paused)
			return;

		// Blinking animation
		blinkTimer += GameMidlet.frameDelta;
		if (blinkTimer > blinkPeriod) {
			blinkOn = !blinkOn;
			// Subtracting rather than resetting keeps the leftover time, so the blink rate does
			// not drift with frame length.
			blinkTimer -= blinkPeriod;
		}

		// Clock countdown
		countdownTicks -= GameMidlet.frameDelta;

		// Occasionally play track 6 during phases 2 to 4
		if ((gameState.phase == 2 || gameState.phase == 3 || gameState.phase == 4)
				&& GameBoard.randomInRange(0, 5000) < 5 && SoundManager.currentTrack != 6) {
			@SuppressWarnings("unused")
			int delay = 30 + GameBoard.randomInRange(0, 70);

			SoundManager.playTrack(1, 6, false, 3);
		}

		int deltaFP = GameMidlet.scaledDelta;

		// Depending on what phase we're at, execute different procedures
		if (autoPlay == 0)
			switch (gameState.phase) {
				case 1:
					gameState.updateAimMode();

					if (GameBoard.autoPlay && !GameBoard.waiting) {
						// Automatic play waits until phaseTimer passes 65536, then shoots if the
						// aim is valid and otherwise ends the turn with a result.
						if (gameState.phaseTimer > 65536) {
							if (GameBoard.aimValid) {
								gameState.shootCue();
								break;
							}
							gameState.endWithResult(GameBoard.turn);
						}
						break;
					}

					// fireHeld stops a fire press that is still held from starting the next phase.
					if ((keyState & 0x10) != 0 && !fireHeld) {
						if (GameBoard.ballInHand) {
							queueTarget(10);
							break;
						}
						queueTarget(2);
					}
					break;
				case 2:
					// Turn the aim angle
					if ((keyState & 2) != 0) {
						// Fixed-point multiply: the step is deltaFP * SPEED_LEVELS[foulCount] >>
						// 16, so at level 0 (value 64) a delta of 65536 turns the angle by 64, and
						// at level 3 (16384) by 16384.
						barHeight += ((deltaFP ^ SPEED_LEVELS[foulCount]) & 0x8000000) != 0
								? -(int) ((long) -deltaFP * SPEED_LEVELS[foulCount] >> 16)
								: (int) ((long) deltaFP * SPEED_LEVELS[foulCount] >> 16);
						inputLocked = false;
					}
					if ((keyState & 4) != 0) {
						barHeight -= ((deltaFP ^ SPEED_LEVELS[foulCount]) & 0x8000000) != 0
								? -(int) ((long) -deltaFP * SPEED_LEVELS[foulCount] >> 16)
								: (int) ((long) deltaFP * SPEED_LEVELS[foulCount] >> 16);
						inputLocked = false;
					}
					// Wrapping by 65537 keeps 65536 as a valid angle, so -10 becomes 65527 and
					// 65540 becomes 3.
					while (barHeight < 0)
						barHeight += 65537;
					while (barHeight > 65536)
						barHeight -= 65537;
					if ((keyState & 0x10) != 0)
						queueTarget(3);
					break;
				case 3: {
					if ((keyState & 2) != 0)
						offsetX -= ((deltaFP ^ 0x10000) & 0x8000000) != 0
								? -(int) (-deltaFP * 65536L >> 16)
								: (int) (deltaFP * 65536L >> 16);
					if ((keyState & 4) != 0)
						offsetX += ((deltaFP ^ 0x10000) & 0x8000000) != 0
								? -(int) (-deltaFP * 65536L >> 16)
								: (int) (deltaFP * 65536L >> 16);
					if ((keyState & 1) != 0)
						offsetY += ((deltaFP ^ 0x10000) & 0x8000000) != 0
								? -(int) (-deltaFP * 65536L >> 16)
								: (int) (deltaFP * 65536L >> 16);
					if ((keyState & 8) != 0)
						offsetY -= ((deltaFP ^ 0x10000) & 0x8000000) != 0
								? -(int) (-deltaFP * 65536L >> 16)
								: (int) (deltaFP * 65536L >> 16);
					// Clamp the range
					offsetX = offsetX < -65536 ? -65536 : (offsetX > 65536 ? 65536 : offsetX);
					offsetY = offsetY < -65536 ? -65536 : (offsetY > 65536 ? 65536 : offsetY);
					// Keep |offsetX| + |offsetY| within one
					int offsetX1 = offsetX < 0 ? -offsetX : offsetX;
					int offsetY1 = offsetY < 0 ? -offsetY : offsetY;
					// Caps |offsetX| + |offsetY| at 65536 by shrinking the smaller axis: x =
					// 50000, y = -30000 gives 80000, so y becomes -15536.
					if (offsetX1 + offsetY1 > 65536) {
						if (offsetX1 > offsetY1)
							offsetY = (offsetY > 0 ? 1 : (offsetY < 0 ? -1 : 0)) * (65536 - offsetX1);
						else
							offsetX = (offsetX > 0 ? 1 : (offsetX < 0 ? -1 : 0)) * (65536 - offsetY1);
					}
					if ((keyState & 0x10) != 0)
						queueTarget(4);
					break;
				}
				case 4:
					// Shoot the ball
					if ((keyState & 0x10) != 0) {
						aimWithPower();

						// Shifting by 8 maps the 0..65536 angle onto 0..16777216; 4194304 is a
						// quarter of that span, so the second component is the same sine a quarter
						// of the span ahead.
						aimVector[0] = -MathUtil.sin(barHeight << 8);
						aimVector[1] = MathUtil.sin((barHeight << 8) + 4194304);
						// Strength and spin offsets are passed through decay before launch, not
						// the raw values.
						maxDelta = decay(maxDelta, 28);
						offsetX = decay(offsetX, 3);
						offsetY = decay(offsetY, 3);
						if (!gameState.hasSpecialBall(lastCueIndex)) {
							GameBoard.ballInHand = false;
							// The snapshot is taken before launch, so the restores in phase 6
							// (game modes 1, 3 and 4) return to the state before this shot.
							savedGameData = gameState.serialize();
						}
						gameState.launch(aimVector, maxDelta, offsetX, offsetY);

						if (gameState.hasSpecialBall(lastCueIndex)) {
							GameBoard.targetBall = lastCueIndex != -1 ? lastCueIndex : 0;
							GameBoard.targetPocket = TableGeometry.getSector(
									GameBoard.positions[GameBoard.targetBall]);
							aiTarget = 0;
							queueTarget(13);
							break;
						}
						GameBoard.targetPocket = -1;
						GameBoard.targetBall = -1;
						queueTarget(5);
						break;
					}

					// Control the strength
					if ((keyState & 1) != 0)
						maxDelta += ((deltaFP ^ 0x8000) & 0x8000000) != 0
								? -(int) (-deltaFP * 32768L >> 16)
								: (int) (deltaFP * 32768L >> 16);
					if ((keyState & 8) != 0)
						maxDelta -= ((deltaFP ^ 0x8000) & 0x8000000) != 0
								? -(int) (-deltaFP * 32768L >> 16)
								: (int) (deltaFP * 32768L >> 16);
					maxDelta = maxDelta < 0 ? 0 : maxDelta > 65536 ? 65536 : maxDelta;
					break;
				case 5:
				case 7: {
					// Runs only once the clock has run out or a check is forced; otherwise it
					// waits for the countdown.
					if (countdownTicks >= 0 && !countdownActive)
						break;
					if (MathUtil.countBits(GameBoard.flags) >= 5) {
						aiTarget = 0;
						// With five or more flag bits set, the target stays cleared and the next
						// check waits 4000.
						countdownTicks = 4000;
						break;
					}
					int currentIndex = gameState.getCurrentIndex();
					if (currentIndex != lastIndex)
						lastIndex = currentIndex;
					boolean ready = isIndexReady(currentIndex);
					// A ready index leaves the clock below zero, so the check repeats on the next
					// tick until something changes.
					if (!countdownActive && ready)
						break;
					countdownActive = false;
					aiTarget = pickAiTarget(currentIndex);
					countdownTicks = 1000;
					break;
				}
				case 6:
					if ((keyState & 0x10) != 0)
						if (MainMenu.menuMode == 3)
							tick2();
						else if (GameBoard.waiting)
							queueTarget(12);
						else
							switch (GameBoard.gameMode) {
								case 0:
								case 2:
									clearMessage();
									if (GameBoard.shotDone) {
										queueTarget(18);
										break;
									}
									queueTarget(1);
									break;
								case 1:
									gameState.deserialize(savedGameData);
									queueTarget(9);
									break;
								case 3:
								case 4: {
									// Keep the round number across the restore
									int tmp = roundNumber;
									gameState.deserialize(savedGameData);
									roundNumber = tmp;
									queueTarget(1);
									break;
								}
								default:
									queueTarget(1);
									break;
							}
					// Auto-shot only after phaseTimer passes 163840, 2.5 times the 65536 wait used
					// elsewhere.
					if (GameBoard.gameMode == 0 && autoPlay == 0 && gameState.phaseTimer > 163840) {
						if (GameBoard.autoPlay && !GameBoard.settled && !GameBoard.waiting
								&& MainMenu.menuMode != 3)
							gameState.shootCue();
					}
					break;
				case 8:
					// Scrolling only works while no AI target is set.
					if (aiTarget == 0) {
						if ((keyState & 2) != 0) {
							aimOffset += 8;
							dirty = true;
						}
						if ((keyState & 4) != 0) {
							aimOffset -= 8;
							dirty = true;
						}
						// Scroll range is the window -aimRange..aimRange moved left by
						// centerXOffset; each key press moves it 8.
						aimOffset = aimOffset < -aimRange - centerXOffset ? -aimRange - centerXOffset
								: aimOffset > aimRange - centerXOffset ? aimRange - centerXOffset : aimOffset;
						Geometry.setWindow(0, aimOffset, screenWidth, screenHeight);
					}
					break;
				case 9:
					if ((keyState & 0x10) != 0)
						queueTarget(10);
					break;
				case 10: {
					// Make sure to set the ball to placement mode
					GameBoard.activeBalls |= (1 << playerIndex);
					GameBoard.positions[playerIndex][2] = TableGeometry.halfLineWidth;
					int forwardPart = 0;
					int lateralPart = 0;
					if ((keyState & 2) != 0) {
						// Step is deltaFP * 655360 >> 16, ten times the frame delta, applied along
						// forwardDrive or lateralDrive below.
						forwardPart += ((deltaFP ^ 0xa0000) & 0x8000000) != 0
								? -(int) (-deltaFP * 655360L >> 16)
								: (int) (deltaFP * 655360L >> 16);
						dirty = true;
					}
					if ((keyState & 4) != 0) {
						forwardPart -= ((deltaFP ^ 0xa0000) & 0x8000000) != 0
								? -(int) (-deltaFP * 655360L >> 16)
								: (int) (deltaFP * 655360L >> 16);
						dirty = true;
					}
					if ((keyState & 1) != 0) {
						lateralPart += ((deltaFP ^ 0xa0000) & 0x8000000) != 0
								? -(int) (-deltaFP * 655360L >> 16)
								: (int) (deltaFP * 655360L >> 16);
						dirty = true;
					}
					if ((keyState & 8) != 0) {
						lateralPart -= ((deltaFP ^ 0xa0000) & 0x8000000) != 0
								? -(int) (-deltaFP * 655360L >> 16)
								: (int) (deltaFP * 655360L >> 16);
						dirty = true;
					}
					GameBoard.positions[playerIndex][0] += ((lateralDrive[0] ^ lateralPart) & 0x8000000) != 0
							? -(int) ((long) -lateralDrive[0] * lateralPart >> 16)
							: (int) ((long) lateralDrive[0] * lateralPart >> 16);
					GameBoard.positions[playerIndex][1] += ((lateralDrive[1] ^ lateralPart) & 0x8000000) != 0
							? -(int) ((long) -lateralDrive[1] * lateralPart >> 16)
							: (int) ((long) lateralDrive[1] * lateralPart >> 16);
					GameBoard.positions[playerIndex][0] += ((forwardDrive[0] ^ forwardPart) & 0x8000000) != 0
							? -(int) ((long) -forwardDrive[0] * forwardPart >> 16)
							: (int) ((long) forwardDrive[0] * forwardPart >> 16);
					GameBoard.positions[playerIndex][1] += ((forwardDrive[1] ^ forwardPart) & 0x8000000) != 0
							? -(int) ((long) -forwardDrive[1] * forwardPart >> 16)
							: (int) ((long) forwardDrive[1] * forwardPart >> 16);

					// Keep the ball inside the allowed area
					if (GameBoard.gameMode != 1 && GameBoard.isTableClear()) {
						GameBoard.positions[playerIndex][0] = GameBoard.positions[playerIndex][0] < -TableGeometry.MARKER_OFFSET
								? -TableGeometry.MARKER_OFFSET
								: GameBoard.positions[playerIndex][0] > TableGeometry.MARKER_OFFSET
										? TableGeometry.MARKER_OFFSET
										: GameBoard.positions[playerIndex][0];
						// y is held between -headMarkY - MARKER_OFFSET and -headMarkY, and x
						// within ±MARKER_OFFSET.
						GameBoard.positions[playerIndex][1] = GameBoard.positions[playerIndex][1] < -TableGeometry.headMarkY
								- TableGeometry.MARKER_OFFSET ? -TableGeometry.headMarkY
										- TableGeometry.MARKER_OFFSET
										: GameBoard.positions[playerIndex][1] > -TableGeometry.headMarkY
												? -TableGeometry.headMarkY
												: GameBoard.positions[playerIndex][1];

						offsetVector[0] = GameBoard.positions[playerIndex][0] - TableGeometry.headPoint[0];
						offsetVector[1] = GameBoard.positions[playerIndex][1] - TableGeometry.headPoint[1];

						// When the offset from headPoint is too long, the offset is rescaled by
						// MARKER_OFFSET in fixed point and added back to headPoint.
						if (Rotator.dot(offsetVector, offsetVector) > TableGeometry.MARKER_OFFSET) {
							GameBoard.positions[playerIndex][0] = TableGeometry.headPoint[0]
									+ (((offsetVector[0] ^ TableGeometry.MARKER_OFFSET) & 0x8000000) != 0
											? -(int) ((long) -offsetVector[0] * TableGeometry.MARKER_OFFSET >> 16)
											: (int) ((long) offsetVector[0] * TableGeometry.MARKER_OFFSET >> 16));
							GameBoard.positions[playerIndex][1] = TableGeometry.headPoint[1]
									+ (((offsetVector[1] ^ TableGeometry.MARKER_OFFSET) & 0x8000000) != 0
											? -(int) ((long) -offsetVector[1] * TableGeometry.MARKER_OFFSET >> 16)
											: (int) ((long) offsetVector[1] * TableGeometry.MARKER_OFFSET >> 16));
						}
					} else if (GameBoard.gameMode != 1
							&& (gameState.isReadyForShot() || !GameBoard.isNetworkGame())) {
						// The ball may go anywhere across the width, but only from
						// -halfLengthLimit up to -headMarkY.
						GameBoard.positions[playerIndex][1] = GameBoard.positions[playerIndex][1] < -TableGeometry.halfLengthLimit
								? -TableGeometry.halfLengthLimit
								: GameBoard.positions[playerIndex][1] > -TableGeometry.headMarkY ? -TableGeometry.headMarkY
										: GameBoard.positions[playerIndex][1];
						GameBoard.positions[playerIndex][0] = GameBoard.positions[playerIndex][0] < -TableGeometry.halfWidthLimit
								? -TableGeometry.halfWidthLimit
								: GameBoard.positions[playerIndex][0] > TableGeometry.halfWidthLimit ? TableGeometry.halfWidthLimit
										: GameBoard.positions[playerIndex][0];
					} else {
						// Mode 1, or a network game not yet ready, allows the whole table within
						// the half limits.
						GameBoard.positions[playerIndex][0] = GameBoard.positions[playerIndex][0] < -TableGeometry.halfWidthLimit
								? -TableGeometry.halfWidthLimit
								: GameBoard.positions[playerIndex][0] > TableGeometry.halfWidthLimit ? TableGeometry.halfWidthLimit
										: GameBoard.positions[playerIndex][0];
						GameBoard.positions[playerIndex][1] = GameBoard.positions[playerIndex][1] < -TableGeometry.halfLengthLimit
								? -TableGeometry.halfLengthLimit
								: GameBoard.positions[playerIndex][1] > TableGeometry.halfLengthLimit ? TableGeometry.halfLengthLimit
										: GameBoard.positions[playerIndex][1];
					}
					gameState.separateBall(GameBoard.positions[playerIndex], playerIndex);

					if ((keyState & 0x10) != 0) {
						if (GameBoard.gameMode == 1) {
							queueTarget(9);
							break;
						}
						queueTarget(2);
					}
					break;
				}
				case 11:
					if ((keyState & 0x10) != 0) {
						onStart();
					}
					break;
				case 12:
					if ((keyState & 0x10) != 0 && gameState.phaseTimer > 65536) {
						if (MainMenu.menuMode == 1) {
							if (!isMatchOver()) {
								// lastResult is read before resetMatch runs, so the stage advances
								// on the result of the finished round.
								int winner = GameBoard.lastResult;
								resetMatch();
								CareerMode.advanceStage(winner == 0);
								break;
							}
							tick2();
							break;
						}
						if (MainMenu.menuMode == 0) {
							// Match goes on until a player reaches roundsToWin / 2 + 1 breaks;
							// with 3 rounds that is 2.
							if (breakCounts[0] < (roundsToWin / 2) + 1
									&& breakCounts[1] < (roundsToWin / 2) + 1) {
								resetMatch();
								break;
							}
							tick2();
							break;
						}
						tick2();
					}
					break;
				case 16:
					if ((keyState & 0x10) != 0 && gameState.phaseTimer > 65536)
						tick2();
					break;
				case 18:
					if ((keyState & 0x10) != 0) {
						clearMessage();
						GameBoard.shotDone = false;
						queueTarget(1);
					}
					break;
				default:
					break;
			}

		if (autoPlay == 0)
			gameState.tickPhase();

		// update() runs for autoPlay 0 or 1, only in phases 2 to 4, only with input unlocked and
		// the board not auto-playing.
		if ((autoPlay == 0 || autoPlay == 1) && !inputLocked) {
			if (!GameBoard.autoPlay && gameState.phase >= 2 && gameState.phase <= 4)
				update();
		}
	}

}
