package unnamed;

import com.slg.j2me.game.GameApp;

import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameScreen2 extends GameScreen implements FocusListener {

	public static GameBoard gameState;
	public static boolean canOpenMenu = false;
	public static int roundNumber = 0;
	public static boolean isInfoHidden = false;
	/** shots of the current challenge, kept only while the challenge is active */
	public static int[] replayShots = null;
	public static int[] breakCounts = new int[2];
	public static int totalRounds = 1;
	public static int offsetX = 0;
	public static int offsetY = 0;
	public static int maxDelta = 32768;
	public static int frameTicks = 0;
	public static ImageSet ballAnim;
	public static ImageSet overlayLayer;
	public static Image courtImage;
	private static SpriteSheet[] ballSprites = new SpriteSheet[8];
	public static TextStyle menuHeaderStyle;
	public static TextStyle bannerLabel = null;

	public static final String[] ballColorNames = { "white", "yellow", "green", "brown", "blue", "pink", "black", "red" };
	public static final String[] gameModeNames = { "", "practice", "time", "trick", "talent", "venue" };
	public static int[][] ballPositions2 = new int[3][6];

	public static int[][] matrix = new int[2][3];

	public static int levelIndex = 1;
	public static Container levelContainer = new Container(true);

	public static boolean aiming = false;
	public static ScrollPanel helpPanel;
	public static ScrollPanel messagePanel = new ScrollPanel();
	public static Container courtPhysics = new Container(true);
	private static boolean blinkOn = false;

	public static int aiTarget = 0;
	public static int playerIndex = 0;

	public static String playerName;

	public static byte[] savedGameData;

	public static int highestShotIndex = 0;
	public static byte[] lastSnapshot;
	public static byte[] restoreSnapshot;
	public static Vector eventQueue = new Vector();
	public static Vector shotsB = new Vector();

	public static int startingAngle = 0;

	private static int countdownTicks = 0;
	private static boolean countdownActive = false;

	/** candidate pockets for each table side */
	private static final int[][] pocketOrder = { { 7, 6 }, { 9, 10 }, { 4, 5 }, { 12, 11 }, { 2, 3 }, { 14, 13 } };

	public static final int maxPowerRatio = MathUtil.parseFixed("0.75");

	public static int aimOffset = 0;
	public static int aimRange = 0;
	public static int aimRangeWidth = 0;
	private static int prev = -1;
	private static int[] targetPoint = new int[2];
	private static int[] tempPoint = new int[3];
	private static int aimedBall = -1;
	public static boolean inputLocked = false;
	public static int[] aimVector = new int[3];
	private static int[] circlePoint = new int[3];
	private static int[] spareVector = new int[3];
	private static int[][] edgeEnds = new int[2][4];
	private static int[] spareOffset = new int[2];
	public static boolean dirty = true;
	private static int fixedOne = 65536;

	// picks the pocket of the given side that the ball and the cue ball both reach best
	private int pickBestPocket(int ball, int side) {
		// Each pocket scores 0 to 2, one for the ball and one for the cue ball. Because the test
		// is strict, a tie keeps the earlier pocket in pocketOrder.
		int best = 0;
		int bestPocket = -1;
		for (int i = 0, length = pocketOrder[side].length; i < length; i++) {
			int pocket = pocketOrder[side][i];
			int count = 0;
			count += (isBallInZone(pocket, ball) ? 1 : 0);
			count += (isBallInZone(pocket, 0) ? 1 : 0);
			if (count > best) {
				best = count;
				bestPocket = pocket;
			}
		}

		// If neither ball reaches any pocket of the side, pocket 0 is returned rather than -1.
		return bestPocket == -1 ? 0 : bestPocket;
	}

	private int selectPocket(int ball) {
		// 327680 is 5.0 in the 16.16 fixed point used here (fixedOne is 65536). A result of -1
		// means no cushion was found, so the direction is used instead.
		int cushion = GameBoard.findCushionIndex(ball, 327680);
		if (cushion != -1) {
			return pickBestPocket(ball, cushion);
		} else {
			return getDirection(ball);
		}
	}

	public static void copyVector(Vector from, Vector to) {
		if (from == null || to == null) {
			return;
		}
		to.removeAllElements();
		for (int i = 0; i < from.size(); i++) {
			to.addElement(from.elementAt(i));
		}
	}

	/**
	 * The queue is copied into shotsB only when a new maximum is reached, so shotsB keeps the
	 * longest sequence seen. The copy shares the same snapshot arrays.
	 */
	public static void updateHighestShot(int newValue) {
		if (newValue > highestShotIndex) {
			highestShotIndex = newValue;
			copyVector(eventQueue, shotsB);
		}
	}

	// log the current shot into the replay queue
	public static void saveSnapshot() {
		if (gameState.frameCount == 0) {
			eventQueue.removeAllElements();
		}
		lastSnapshot = gameState.serialize();
		eventQueue.addElement(lastSnapshot);
	}

	// layout: count byte, then per snapshot a length byte followed by its data
	public static byte[] serializeSnapshots() {
		int size = 0;
		for (int i = 0; i < eventQueue.size(); i++) {
			size += ((byte[]) eventQueue.elementAt(i)).length + 1;
		}
		size++;
		byte[] returnVal = new byte[size];
		returnVal[0] = (byte) eventQueue.size();
		int index = 1;
		for (int i = 0; i < eventQueue.size(); i++) {
			byte[] ss = (byte[]) eventQueue.elementAt(i);
			returnVal[index++] = (byte) ss.length;
			System.arraycopy(ss, 0, returnVal, index, ss.length);
			index += ss.length;
		}
		return returnVal;
	}

	public static void loadSnapshots(DataInputStream dis) {
		eventQueue.removeAllElements();
		int bytesRead = 0;
		try {
			// The mask reads counts and lengths from 128 to 255 back as positive values, matching
			// the byte casts in serializeSnapshots.
			int count = dis.readByte() & 0xff;
			bytesRead++;
			for (int i = 0; i < count; i++) {
				int length = dis.readByte() & 0xff;
				bytesRead++;
				byte[] buf1 = new byte[length];
				dis.readFully(buf1, 0, length);
				bytesRead += length;
				eventQueue.addElement(buf1);
			}
		} catch (Exception ex) {
		}

	}

	public static void startReplayPlayback() {
		prepareReplay();

		if (isInfoHidden) {
			restoreSnapshot = null;
		} else {
			// Mode 3 restores the saved game data instead of the live board. When info is hidden,
			// nothing is restored after playback.
			if (gameState.gameMode == 3)
				restoreSnapshot = savedGameData;
			else
				restoreSnapshot = gameState.serialize();
		}
		gameState.frameCount = 0;
		stepReplay();
	}

	public static void seekToLastShot() {
		prepareReplay();
		if (gameState.gameMode == 3)
			restoreSnapshot = savedGameData;
		else
			restoreSnapshot = gameState.serialize();
		// Starts at the last queued snapshot, so only the final shot is replayed.
		gameState.frameCount = eventQueue.size() - 1;
		stepReplay();
	}

	// go to next shot in replay
	public static boolean stepReplay() {
		if (gameState.frameCount < eventQueue.size()) {
			gameState.deserialize((byte[]) eventQueue.elementAt(gameState.frameCount));
			gameState.setPhase(7);
			// maxDelta is fixed point, and 32768 is 0.5. Anything above that replays at power
			// level 5.
			gameState.powerLevel = maxDelta > 32768 ? 5 : 4;
			// On the first replayed shot in menu mode 3, the turn score is reset and the current
			// score is kept as the starting value.
			if (gameState.frameCount == 0) {
				if (MainMenu.menuMode == 3) {
					gameState.turnScore = 0;
					startingAngle = gameState.scores[gameState.turn];
				}
			}
			gameState.applyForce(aimVector, maxDelta, offsetX, offsetY);
			gameState.frameCount++;
			return true;
		}
		return false;
	}

	public static void applyRestoreSnapshot() {
		if (!isInfoHidden) {
			if (restoreSnapshot != null) {
				// The phase is set before deserializing, so the restored state overwrites whatever
				// setPhase changed.
				if (GameBoard.waiting)
					queueTarget(12);
				else
					gameState.setPhase(6);
				gameState.deserialize(restoreSnapshot);
			}
			if (MainMenu.menuMode == 3)
				onReplayRestored();
		}
	}

	public static void resetShotIndex() {
		gameState.turnScore = 0;
		seekToShot(0);
	}

	public static void seekToShot(int seekIndex) {
		aiming = false;
		prev = -1;
		gameState.frameCount = seekIndex;
		stepReplay();
	}

	public static void startRound(int gameType) {
		playerName = "";
		roundNumber = gameType;
		if (gameState.gameMode == 0) {
			gameState.startGame(roundNumber, 2);
			gameState.resetBoard();
		}
		messagePanel.clearChildren();
		messagePanel.addText(Screen.menuFont, "祝你好运");
		messagePanel.onHide();

	}


	public void restartRound() {
		if (MainMenu.menuMode == 1) {
			CareerMode.launchScenario();
		} else {
			resetMatch();
			startRound(roundNumber);
		}
	}

	/**
	 * Input layout is [serve side, breaks 0, score 0, breaks 1, score 1, turn score].
	 */
	public static void applyMatchSettings(int[] input) {
		setServeSide(input[0]);
		breakCounts[0] = input[1];
		breakCounts[1] = input[3];
		gameState.scores[0] = input[2];
		gameState.scores[1] = input[4];
		gameState.turnScore = input[5];
	}

	public static void startMatch(String gameFile, int challenge_type, int[] input, int challenge_note, boolean challengeMode, boolean rePlace) {
		gameState.gameMode = 0;
		if (gameFile != null) {
			GameApp
					.loadReplay("/" + gameFile);
			gameState.deserialize((byte[]) eventQueue.elementAt(0));
			if (gameFile.indexOf("time") != -1) {
				gameState.gameMode = 2;
				gameState.copyPositions();
			}
			roundNumber = 2;
			gameState.firstShot = false;
		} else {
			gameState.startGame(2, 2);
			gameState.resetBoard();
			// The starting player alternates with the parity of scenario plus stage.
			gameState.turn = (CareerMode.scenarioIndex + CareerMode.stageIndex) % 2 == 0 ? 0 : 1;
		}

		gameState.rePlace = rePlace;

		// challenge_type is in seconds and is stored in milliseconds. A value of 0 stores -1. For
		// example, 90 becomes 90000 ms and is shown as "1:30".
		if (challenge_type == 0) {
			gameState.timeoutTimer = -1;
		} else {
			gameState.timeoutTimer = challenge_type * 1000;
		}
		gameState.minScore = challenge_note;
		showTitle(CareerMode.getScenarioTitle(CareerMode.scenarioIndex, CareerMode.stageIndex));

		String subTitle = "";

		messagePanel.clearChildren();
		
		messagePanel.addText(menuHeaderStyle, "目标|");
		
		messagePanel.addText(CareerMode.bodyFont, 
				(challenge_note > 0 ? subTitle + "一杆球: " + challenge_note + "|" : (challenge_type > 0 ?
						 subTitle + "时间限制: " + (gameState.timeoutTimer / 60000) + ":" + GameMidlet.padNumber(gameState.timeoutTimer / 1000 % 60, 2, '0') +
						 "|" : subTitle + "胜利")));
		
		messagePanel.onHide();
		applyMatchSettings(input);
		isInfoHidden = challengeMode;
		if (challengeMode) {
			// Keeps a reference to the caller's input array, not a copy.
			replayShots = input;
		} else {
			replayShots = null;
		}
		updateScoreText();
	}

	// phases that have a controls help text
	public static boolean isHelpPhase() {
		return gameState.phase == 2 || gameState.phase == 3 || gameState.phase == 4 || gameState.phase == 8
				|| gameState.phase == 10;
	}

	public static void updateHelpPanel() {
		if (isHelpPhase()) {
			helpPanel.clearChildren();
			switch (gameState.phase) {
				case 2:
					helpPanel.addText(Screen.helpFont,
							"方向键上，下或数字键２，８改变瞄准线移动速度||方向键左，右或数字键４，６调整方向");
					break;
				case 3:
					helpPanel.addText(Screen.helpFont,
							"方向键或数字键２，４，６，８改变击球点");
					break;
				case 4:
					helpPanel.addText(Screen.helpFont,
							"方向键上，下或数字键２，８调整力量");
					break;
				case 8:
					if (aiTarget == 0) {
						helpPanel.addText(Screen.helpFont,
								"方向键左，右或数字键４，６移动桌面||按方向键下或数字键８可转换至平视观察");
					} else {
						helpPanel.addText(Screen.helpFont,
								"方向键左，右或数字键４，６可调整平视观察位置||方向键上或数字键２可转换至俯视观察模式||方向键下或数字键８可观察你正瞄准的袋口");
					}
					break;
				case 10:
					helpPanel.addText(Screen.helpFont,
							"方向键或数字键２，４，６，８移动母球||数字键５或中间键击球");
					break;
				default:
					break;
			}
			helpPanel.onHide();
		}
	}

	public static void onStart() {
	}

	public static void startCountdown() {
		countdownTicks = 2000;
		countdownActive = true;
	}

	// scrolls the view so that the given table point comes into the aiming range
	public void updateAimFromTouch(int[] sp) {
		circlePoint[0] = sp[0];
		circlePoint[1] = sp[1];
		circlePoint[2] = TableGeometry.halfLineWidth;
		Geometry.setViewport(0, 0, GameScreen.width, GameScreen.height);
		Geometry.project(edgeEnds[0], circlePoint);
		// The shift is done on the magnitude so that negative values truncate toward zero, as
		// division would.
		int imgY = edgeEnds[0][1] < 0 ? -(-edgeEnds[0][1] >> 16) : edgeEnds[0][1] >> 16;
		imgY -= aimRangeWidth / 2;

		// Maps the point's offset from the centre of the aim band onto -aimRange..aimRange before
		// clamping.
		imgY = ((aimRange << 2) * -imgY / aimRangeWidth);
		if (imgY < -aimRange) {
			imgY = -aimRange;
		} else if (imgY > aimRange) {
			imgY = aimRange;
		}
		imgY -= (GameScreen.height - aimRangeWidth) / 2;

		if (imgY != aimOffset) {
			int delta = aimOffset - imgY;
			delta = (delta < 0 ? -delta : delta);
			// The scroll speed is three times the remaining distance, with a minimum of 75. A
			// distance of 10 gives 30, which is raised to 75, so 75 one-pixel steps are taken at a
			// frame factor of 1.0.
			delta *= 3;
			delta = 75 > delta ? 75 : delta;
			// fixed-point scale of the step by the frame factor
			int fixedDelta = delta < 0 ? -(-delta << 16) : delta << 16;
			delta = ((fixedDelta ^ GameMidlet.frameDelta) & 0x8000000) != 0
					? -(int) ((long) -fixedDelta * GameMidlet.frameDelta >> 16)
					: (int) ((long) fixedDelta * GameMidlet.frameDelta >> 16);
			int steps = delta < 0 ? -(-delta >> 16) : delta >> 16;
			// Moving one pixel per step stops exactly at the target and never overshoots.
			for (int i = 0; i < steps; i++) {
				if (imgY < aimOffset) {
					aimOffset--;
				} else if (imgY > aimOffset) {
					aimOffset++;
				}
			}
		}
		Geometry.setViewport(0, aimOffset, GameScreen.width, GameScreen.height);
		dirty = true;
	}

	public void updateAiming() {
		if (aiTarget == 0) {
			try {
				if (gameState.gameMode == 1) {
					updateAimFromTouch(gameState.positions[playerIndex]);
				} 
				else if (gameState.phase == 13) {
					updateAimFromTouch(gameState.positions[gameState.targetBall]);
				} 
				else if (gameState.phase == 14) {
					updateAimFromTouch(TableGeometry.cushionMidpoints[gameState.targetPocket]);
				}
				else if (gameState.phase < 5) {
					if (inputLocked) {
						computeAimVector(targetPoint, tempPoint);
						if (aimedBall > 0) {
							// keep the target near the aimed ball
							targetPoint[1] = targetPoint[1] < gameState.positions[aimedBall][1] - TableGeometry.halfOuterWidth ?
									gameState.positions[aimedBall][1] - TableGeometry.halfOuterWidth :
									(targetPoint[1] > gameState.positions[aimedBall][1] + TableGeometry.halfOuterWidth ?
											gameState.positions[aimedBall][1] + TableGeometry.halfOuterWidth : targetPoint[1]);
						}
						updateAimFromTouch(targetPoint);
					}
				} 
				else if (gameState.phase != 8) {
					int target = gameState.bestCandidate();
					updateAimFromTouch(gameState.positions[target]);
				}
			} catch (Exception ex) {
				// Any failure while following a target resets the view to the top and forces a
				// redraw.
				aimOffset = 0;
				dirty = true;
				ex.printStackTrace();
			}
		}  
	}

	/**
	 * Outside a career scenario, the match ends when one side reaches a majority of totalRounds (5
	 * rounds need 3) or when all rounds are played. In a career, it ends only when the last stage
	 * gives a lastResult of 0.
	 */
	private static boolean isMatchOver() {
		if (CareerMode.scenarioIndex == -1) {
			int needed = (totalRounds / 2) + 1;
			if (breakCounts[0] < needed && breakCounts[1] < needed) {
				return breakCounts[0] + breakCounts[1] == totalRounds;
			}
			return true;
		}
		final int scenarios = CareerMode.getScenarioCount();
		return gameState.lastResult == 0 &&
				CareerMode.stageIndex >= scenarios - 1;
	}

}
