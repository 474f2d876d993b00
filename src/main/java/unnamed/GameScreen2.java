package unnamed;

import com.slg.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Receives the picks of pauseMenu and replayMenu through onItemSelected, because both groups name
 * this screen as their owner.
 */
public class GameScreen2 extends GameScreen implements FocusListener {
    /**
     * The game state.
     */
    public static GameBoard gameState;
    /**
     * Rack: 0, 1 or 2 for 6, 10 or 15 reds.
     */
    public static int rackType = 0;
    /**
     * Index into cueGuideLengths and struckGuideLengths, so it must stay 0 or 1. Tier 1 lets the
     * cue ball's first guide leg run up to 255.0 instead of 24.0.
     */
    public static int tier = 0;
    /**
     * Set from startMatch's challengeMode. When true, paintFrame skips the names and scores,
     * paintMenuBar skips the bar image, fire on the intro starts replay playback,
     * startReplayPlayback keeps no board to return to, and the skip and menu keys of phase 7 do
     * nothing.
     */
    public static boolean isInfoHidden = false;
    /** settings of the current challenge, kept only while the challenge is active */
    public static int[] challengeSettings = null;
    /**
     * Per-player counts that are checked against bestOf.
     */
    public static int[] framesWon = new int[2];
    /**
     * Aim angle in fixed point, wrapped to the range 0 to 65536.
     */
    public static int aimAngle = 64;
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
    public static int shotPower = 32768;
    /**
     * Lower bound for messageBox's height, computed once in the constructor from the title font
     * and twice the padding, plus the menu bar height when showPortrait is set. showMessage only
     * grows the box beyond it.
     */
    public static int messageMinHeight = 0;
    /**
     * Vertical padding in pixels, mulScaleY(8), counted above and below the title line in
     * messageMinHeight.
     */
    private static int padding = 0;
    /**
     * Scene sprite set read from /game.is.anim. The constructor takes the replay mark, spin
     * selector, slider caps, top shadow, turn marker and the top-down ball sprites from it by
     * name.
     */
    public static ImageSet sceneAnim;
    public static ImageSet ballAnim;
    public static ImageSet shadowAnim;
    /**
     * Decoded image of the current camera slot. setBackground replaces it only when cameraSources
     * maps the new screen to a different slot from loadedBackground.
     */
    public static Image backgroundImage;
    /**
     * Optional overlay of the same slot, drawn over the balls in side views. It stays null when no
     * cushion PNG was read for the slot.
     */
    public static Image cushionImage;
    public static boolean assetsLoaded = false;
    /**
     * Indexed by GameBoard.clampIndex(), so its results must stay below 8.
     */
    private static SpriteSheet[] ballSprites = new SpriteSheet[8];
    /**
     * Top-view ball sprites, one per colour. drawBalls draws frame 0 of these whenever
     * activeCamera is 0, and ballSprites falls back to these entries when a colour has no 3D
     * sprite.
     */
    private static SpriteSheet[] topDownSprites = new SpriteSheet[8];
    /**
     * Shadow with one frame per depth step, drawn under resting balls in side views. drawBalls
     * skips every shadow when it is null.
     */
    private static SpriteSheet ballShadow;
    /**
     * Single-frame shadow drawn offset from each ball in the top view and clipped to clipRect.
     */
    private static SpriteSheet topShadow;
    /**
     * Mark drawn in the top left corner, blinking with blinkOn, while a replay plays.
     */
    private static SpriteSheet replayMark;
    /**
     * Background of the spin selector. Its width divided by 7 gives the cell size of the diamond
     * grid.
     */
    private static SpriteSheet spinSprite;
    /**
     * Slot 0 is the cap drawn above a slider, slot 1 the cap below it. Frame 1 of each shows its
     * key as held.
     */
    private static SpriteSheet[] barSprites = new SpriteSheet[2];
    /**
     * Font of headings and large labels. The constructor takes Screen.menuFont.
     */
    public static TextFont menuHeaderStyle;
    /**
     * Handles usage of text rendering on the screen.
     */
    public static TextFont bannerFont = null;
    /**
     * The names associated to the various colors of the balls.
     */
    public static final String[] ballColorNames = {"white", "yellow", "green", "brown", "blue", "pink", "black", "red"};
    public static final String[] gameModeNames = {"", "practice", "time", "trick", "talent", "venue"};
    public static final String[][] labelTable = {{"6red", "10red", "15red"}};
    /**
     * Match statistics. Rows 0 and 1 are used, each with six columns: endFrame adds row 0 into row
     * 1, summing columns 0 to 4 and keeping the larger value in column 5. saveState and loadState
     * store only rows 0 and 1.
     */
    public static int[][] statTable = new int[3][6];
    /**
     * Two 3D points on the cue. [0] lies cueDistance from GameBoard.cueStart and [1] a further
     * 60.0 (3932160) out along cueDirection.
     */
    public static int[][] cueEnds = new int[2][3];
    public static int[][] matrix = new int[2][3];
    /**
     * Text shown in phase 15. clearMessage empties it and hasMessage tests its length.
     */
    public static String message = new String();
    /**
     * Portrait frame of the phase 15 message while freePlay is off. freePlay forces frame 1.
     */
    public static int levelIndex = 1;
    /**
     * While set, phase 15 uses frame 1 and gameState.level for its message. clearMessage turns it
     * off.
     */
    public static boolean freePlay = false;
    public static boolean isFirstTurn = true;
    public static int currentPocket = 0;
    /**
     * Output of Projector.project in isOnScreen. [0] and [1] hold 16.16 screen coordinates.
     */
    private static int[] tempVector = new int[4];
    /**
     * Menu that is painted and given the keys while paused. openPanel sets it to pauseMenu or
     * replayMenu, and openPauseMenu leaves it unchanged in game mode 1.
     */
    public static FocusGroup activeMenu = null;
    /**
     * Pause menu: a title row and four selectable rows, each one bar height plus 10 pixels tall
     * while not hidden.
     */
    public static FocusGroup pauseMenu = new FocusGroup();
    public static Container pauseMenuItem = new Container(false);
    public static Container helpToggleItem = new Container(true);
    public static Container restartItem = new Container(true);
    public static Container backItem = new Container(true);
    public static Container mainMenuItem = new Container(true);
    public static Container showDemoItem = new Container(true);
    /**
     * Indicates whether the screen is paused.
     */
    public static boolean paused = false;
    /**
     * While set, a key press during pause neither resumes nor reaches activeMenu, and the phase
     * handling runs on as if not paused.
     */
    public static boolean pointOver = false;
    public static boolean debugMode = false;
    /**
     * Shows the controls help in phases 2, 3, 4, 8 and 10 and the result text in phase 12. The
     * constructor sizes it to most of the screen, centred with a sixteenth of the width at each
     * side.
     */
    public static ScrollPanel helpPanel;
    /**
     * Goal text of the intro (phase 0). startRound and startMatch refill it, and paintGameState
     * moves it under messageBox before painting.
     */
    public static ScrollPanel messagePanel = new ScrollPanel();
    /**
     * Replay menu opened by showReplayMenu. Its title row and three selectable rows are handled in
     * onItemSelected.
     */
    public static FocusGroup replayMenu = new FocusGroup();
    public static Container replayTitleItem = new Container(false);
    public static Container prevShotItem = new Container(true);
    public static Container prevOneBallItem = new Container(true);
    public static Container saveReplayItem = new Container(true);
    /**
     * Generic counter for animation.
     */
    private int blinkTimer = 0;
    /**
     * Whether the animation is at the on-state.
     */
    private static boolean blinkOn = false;
    /**
     * Index into SPEED_LEVELS.
     */
    public static int speedLevel = 0;
    /**
     * Camera frame the table is drawn from; 0 is the top view.
     */
    public static int activeCamera = 0;
    /**
     * Recorded at phase 5 for a human shot: true when that shot was taken in the top view. Phases
     * 1 and 2 then open in the top view again unless the computer plays.
     */
    public static boolean preferTopView = true;
    /**
     * Side camera to return to when phase 8 switches from the top view back to a side view. It is
     * set when the player leaves a side view for the top view.
     */
    public static int lastSideCamera = 1;
    /**
     * Phase 8 view mode: 0 is the top view and 1 the side cameras. The arrow drawing also handles
     * 2, which this class never sets.
     */
    public static int viewMode = 0;
    /**
     * Index of the ball being placed.
     */
    public static int selectedBall = 0;
    /**
     * Ball index checked after a shot; -1 for none.
     */
    public static int lastAimedBall = -1;
    /**
     * Phase queued once the phase 15 message is dismissed with fire or has been shown for more
     * than 5.0.
     */
    public static int pendingPhase = -1;
    /**
     * Emptied by startRound.
     */
    public static String playerName;
    public static int pendingScore = 0;
    public static boolean matchOver = false;
    /**
     * Set by exitMatch when a win unlocks the next character code.
     */
    private static boolean unlockedNext = false;
    /**
     * Screen index last accepted by setBackground. -1 lets the next call through.
     */
    private int lastBackground = -1;
    /**
     * Height of backgroundImage in pixels, 0 when none. It feeds scrollRange and the black fill
     * below the image in the top view.
     */
    private static int imageHeight;
    /**
     * Camera slot whose images are currently decoded; -1 when none.
     */
    public int loadedBackground = -1;
    public int loadedOverlay = -1;
    /**
     * Raw PNG bytes per camera slot, read by loadImageData and decoded on demand by
     * createBackgroundImage.
     */
    private static byte[][] backgroundData;
    private static byte[][] bannerData;
    /**
     * Raw overlay PNG bytes per camera slot. Entries stay null when the file is missing.
     */
    private static byte[][] overlayData;
    /**
     * Phase that advanceTransition hands to gameState.setPhase when the fade-out ends.
     */
    public static int queuedPhase = -1;
    /**
     * Only 0 runs the phase switch and tickPhase; 0 and 1 both allow updateGuide().
     */
    public static int transitionState = 1;
    /**
     * Fade progress in 16.16, moved by scaledDelta and kept within 0..16384 (0.25).
     * advanceTransition sets it back to 0 at the end of each fade.
     */
    public static int transitionTime = 0;
    /**
     * Fade amount 0..65536 derived from transitionTime. Sliding HUD parts pass it to interpolate.
     */
    public static int transitionFactor = 0;
    /**
     * While set, the next-ball indicator is not drawn, fire in phase 1 does nothing, and fire or
     * -6 in phase 8 opens the replay menu instead of leaving the view.
     */
    public static boolean fireHeld = false;
    /**
     * Counts presses with key bit 4 in phase 2 for the hint key sequence. Key bits 1 or 8 and
     * enterPhase(1) reset it.
     */
    private static int rightPresses = 0;
    /**
     * Normalized offset from a camera to a ball, scratch for isInCameraView.
     */
    private static int[] scratchVector2 = new int[3];
    /**
     * The serialized representation of the game.
     */
    public static byte[] savedGameData;
    /**
     * Largest turnScore of player 0 that endFrame has seen in this match. resetMatch sets it back
     * to 0.
     */
    public static int bestBreak = 0;
    /**
     * Snapshot most recently appended by saveSnapshot.
     */
    public static byte[] lastSnapshot;
    /**
     * Board to go back to when a replay ends; null means the replayed board stays.
     */
    public static byte[] restoreSnapshot;
    /**
     * Replay queue: one serialized board per shot, in shot order. saveSnapshot appends, and
     * stepReplay reads the entry at gameState.frameCount.
     */
    public static Vector eventQueue = new Vector();
    /**
     * Copy of eventQueue taken when bestBreak last rose. It holds the same snapshot arrays as
     * eventQueue did then.
     */
    public static Vector bestBreakShots = new Vector();
    /**
     * Score of the player on turn when a menu mode 3 replay starts at shot 0.
     */
    public static int replayStartScore = 0;
    /**
     * Time left on the clock.
     */
    private static int countdownTicks = 0;
    /**
     * Last value returned by gameState.bestCandidate().
     */
    private int lastCandidate = 0;
    /**
     * Forces the next countdown check to run.
     */
    private static boolean countdownActive = false;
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
     * Unit z in 16.16.
     */
    private static final int[] unitZVector = {0, 0, 65536};
    /** candidate cameras for each pocket */
    private static final int[][] pocketCameras = {{7, 6}, {9, 10}, {4, 5}, {12, 11}, {2, 3}, {14, 13}};
    /**
     * Scroll position passed to Projector.setViewport.
     */
    public static int scrollY = 0;
    /**
     * Half-range allowed for scrollY.
     */
    public static int scrollRange = 0;
    /**
     * Height of the aiming band in pixels, MainMenu.barTop, set together with screen 0's
     * background.
     */
    public static int bandHeight = 0;
    /**
     * Shift applied to the allowed range of scrollY.
     */
    public static int bandOffsetY = 0;
    /**
     * Cameras read from /cameras.bin: four rows of three 16.16 values each. cameraFrames copies
     * them through cameraSources.
     */
    public static int[][][] cameras = null;
    // 当前索引
    private static int selectedCamera = -1;
    /**
     * Point the top view follows, filled by computeFollowPoint.
     */
    private static int[] targetPoint = new int[2];
    private static int[] vectorScratch = new int[2];
    private static int[] cameraDirection = new int[2];
    private static int[] edgeScratch = new int[2];
    private static int[] scratchDiff = new int[3];
    private static int[] scratchVec = new int[3];
    /**
     * Phase title drawn at the top. null hides it.
     */
    private static String actionLabel = "VIEW";
    private static int viewCount = 1;
    /**
     * Coordinate passed to drawCenteredText for the phase title, sliding from -lineHeight to
     * +lineHeight.
     */
    private static int actionTextX = 0;
    /**
     * Text built by buildFoulLabel for phase 17.
     */
    private static String foulLabel = "";
    /**
     * Animation clock of the pulsing rings in phases 13 and 14.
     */
    private static int pulseTime = 0;
    /**
     * Next ball index seen in the previous paint. A change restarts nextBallTimer.
     */
    private static int lastNextBall = -1;
    /**
     * Display names of the two players, filled by loadPlayerLabels or setPlayerLabels.
     */
    public static String[] playerLabels = new String[2];
    /**
     * Frames won and bestOf as drawn between the two scores.
     */
    public static String scoreText = "";
    /**
     * Widths of playerLabels in Screen.font, refreshed together with the labels.
     */
    public static int[] labelWidths = new int[2];
    /**
     * Score strings drawn beside the names, rebuilt by updateScoreText.
     */
    private static String[] scoreLabels = new String[2];
    /**
     * One rectangle reused for every label that paintLabels draws.
     */
    private static Rect labelRect = new Rect(0, 0, 0, 0);
    /**
     * Where ball 0 is after the first preview step of updateGuide. The cue ball's guide runs to it
     * and a circle marks it.
     */
    public static int[] contactPoint = new int[2];
    /**
     * End of the struck ball's second guide leg, equal to struckGuideEnd when there is no second
     * leg.
     */
    public static int[] struckGuideEnd2 = new int[2];
    /**
     * End of the struck ball's first guide leg.
     */
    public static int[] struckGuideEnd = new int[2];
    /**
     * End of the cue ball's second guide leg, equal to cueGuideEnd when there is no second leg.
     */
    public static int[] cueGuideEnd2 = new int[2];
    /**
     * Ball 0's position before updateGuide's preview, put back when it finishes.
     */
    private static int[] savedCuePos = new int[2];
    /**
     * Ball 0's velocity before updateGuide's preview, put back when it finishes.
     */
    private static int[] savedCueVelocity = new int[2];
    /**
     * First ball reached in the last preview. -1 means none, and only values above 0 draw the
     * struck ball's guide.
     */
    private static int aimedBall = -1;
    // 输入锁定
    /**
     * When false, updateGuide() runs during phases 2 to 4.
     */
    public static boolean guideSettled = false;
    public static int[][] scoreTable = new int[10][2];
    public static int[][] scoreTable2 = new int[10][2];
    public static int lastCollidedIndex = -1;
    /**
     * Normalized direction of the struck ball's first guide leg, used to start its line two
     * half-widths out.
     */
    private static int[] struckDirection = new int[3];
    /**
     * Aim direction
     */
    public static int[] aimVector = new int[3];
    /**
     * Four 3D stations along the cue, at 0, 42.0, 59.0 and 60.0 from its tip end.
     */
    private static int[][] cueAxis = new int[4][3];
    /**
     * Shaft points: two either side of the tip, two at the 42.0 station, and the axis point at
     * 59.0.
     */
    private static int[][] cueShaft = new int[5][3];
    /**
     * Butt points: two at 60.0, two at 59.0, then copies of shaft points 4, 2 and 3.
     */
    private static int[][] cueButt = new int[7][3];
    /**
     * Triangle indices into cueButt.
     */
    private static final short[] faceIndicesD = {0, 1, 5, 0, 6, 1};
    private static final int tipHalfWidth = MathUtil.parseFixed("0.3");
    /**
     * With tipHalfWidth 0.3 and buttHalfWidth 0.9 the range is 0.6, so the two middle entries of
     * cueHalfWidths come to about 0.3 + 0.42 = 0.72 and 0.3 + 0.59 = 0.89.
     */
    private static final int buttHalfWidth = MathUtil.parseFixed("0.9");
    // four steps from tipHalfWidth to buttHalfWidth, the middle two at fixed-point fractions of the range
    private static final int[] cueHalfWidths = {tipHalfWidth,
            tipHalfWidth + (((buttHalfWidth - tipHalfWidth ^ 0xb333) & 0x8000000) != 0
            ? -(int) (-(buttHalfWidth - tipHalfWidth) * 45875L >> 16)
            : (int) ((buttHalfWidth - tipHalfWidth) * 45875L >> 16)),
            tipHalfWidth + (((buttHalfWidth - tipHalfWidth ^ 0xfbbb) & 0x8000000) != 0
            ? -(int) (-(buttHalfWidth - tipHalfWidth) * 64443L >> 16)
            : (int) ((buttHalfWidth - tipHalfWidth) * 64443L >> 16)), buttHalfWidth};
    private static int[] lastScores = new int[3];
    private static int[] markerTrail = new int[3];
    /**
     * Rolling axis in rotateBalls: the travel direction crossed with unitZ.
     */
    private static int[] crossResult = new int[3];
    /**
     * Unit z in 16.16, crossed with the travel direction in rotateBalls.
     */
    public static final int[] unitZ = {0, 0, 65536};
    /**
     * Second axis of the basis built by transformToView.
     */
    public int[] basisX = new int[3];
    /**
     * Third axis of the basis built by transformToView.
     */
    public int[] basisZ = new int[3];
    public static final int[] forwardUnit = {0, 0, 65536};
    /**
     * Reference axis of the shade tests: unit y in 16.16.
     */
    public static final int[] unitXY = {0, 65536};
    /**
     * Unit diagonal (cos 45°, -cos 45°). The shade functions compare its dot product with 46341 to
     * choose between two bands of directions.
     */
    public static final int[] diagonal = {46341, -46341};
    public static final int[] sideUnit = {65536, 0};
    private static int[] matrix3 = new int[9];
    // 是否是脏的
    /**
     * Whether the game should be redrawn.
     */
    public static boolean dirty = true;
    /**
     * Fixed-point one.
     */
    private static int softKeyScale = 65536;
    /**
     * Speech panel of phases 6, 15, 17 and 18, slid in by paintHud. showMessage fills it and sets
     * its size.
     */
    public static ScrollPanel messageBox;
    public static ScrollPanel altMessageBox;
    /**
     * Non-zero centres messageBox vertically in paintHud; 0 puts it at scaled y 30.
     */
    public static int messagePlacement;
    public static int messageY;
    /**
     * Portrait frame drawn beside messageBox.
     */
    public static int messagePortrait;
    public static int messageW;
    /**
     * Set by showMessage once the text is laid out, cleared by setMessageArea.
     */
    public static boolean messageReady = false;
    public static boolean messagePending = false;

    /**
     * Set for career matches. exitMatch then returns to the career screen and endFrame reports a
     * finished match to CareerMode. seekToShot clears it.
     */
    public static boolean careerMatch = false;

    /**
     * Overlay resource stem per camera: the camera path plus -cushion. loadImageData adds .png.
     */
    public static String[] cushionPaths;

    /**
     * Counts presses with key bit 2 in phase 2 for the hint key sequence.
     */
    private static int leftPresses = 0;

    /**
     * Number of ticks for which the frame deltas are zeroed.
     */
    public static int freezeTicks = 0;

    public static final int versionKey = MathUtil.parseFixed("40.74");

    // 各画面序号对应的背景图片序号
    /**
     * cameraSources and mirrorFlags have 16 entries, one per slot of cameraFrames.
     */
    // Index into the loaded cameras for each camera frame
    public static final int[] cameraSources = {0, 1, 3, 2, 4, 4, 2, 3, 1, 3, 2, 4, 4, 2, 3, 5};

    /**
     * Text built by buildScoreInfo for phase 6.
     */
    private static String scoreInfo = "";

    /**
     * Lowest y of the message panel, set in the constructor. Prompts are drawn just above or below
     * it.
     */
    private static int messageBottom = 0;

    /**
     * Depths of the two ends of the segment drawPolyline is working on.
     */
    private static int[] edgeDepths = new int[2];

    /**
     * Ball orientation in the view basis, filled by updateShade.
     */
    private static int[] viewOrientation = new int[4];
	private static int[] tempPoint = new int[3];
	/**
	 * Reused 3D point for circles, table corners and scroll targets.
	 */
	private static int[] circlePoint = new int[3];
	/**
	 * Pair of projected points that drawCircle and drawPolyline use alternately as previous and
	 * current.
	 */
	private static int[][] edgeEnds = new int[2][4];
	/**
	 * Frames in the match; bestOf / 2 + 1 wins it.
	 */
	public static int bestOf = 1;
	/**
	 * Time after which blinkOn toggles.
	 */
	private int blinkPeriod = 500;
	/**
	 * Fixed-point step sizes for changing the aim angle.
	 */
	public static final int[] SPEED_LEVELS = {
			(int)(1.0 * 65536) >> 10,
			(int)(4.0 * 65536) >> 10,
			(int)(32.0 * 65536) >> 10,
			(int)(256.0 * 65536) >> 10 };
	/**
	 * Normalized velocity of a rolling ball in rotateBalls.
	 */
	private static int[] travelDirection = new int[3];

    /**
     * Resource stem /cam_N per loaded camera.
     */
    public static String[] cameraPaths;
    /**
     * Background path built for each loaded camera; bannerData is sized by its length.
     */
    public static String[] backgroundPaths;
    public static String[] cushionBackgroundPaths;
    /**
     * View matrix rebuilt by selectCamera through Projector.setView.
     */
    private static int[][] viewMatrix = new int[4][4];
    /**
     * Projection matrix rebuilt by selectCamera through Projector.setProjection.
     */
    private static int[][] projectionMatrix = new int[4][4];

    /**
     * Near plane per camera slot, indexed by the cameraSources value 0..5.
     */
    public static final int[] projectionNear = new int[]{MathUtil.parseFixed("240"), MathUtil.parseFixed("120.28"),
            MathUtil.parseFixed("30.47"), MathUtil.parseFixed("24.29"), MathUtil.parseFixed("24.02"), MathUtil.parseFixed("100.28")};

    /**
     * Far plane per camera slot, paired with projectionNear.
     */
    public static final int[] projectionFar = new int[]{MathUtil.parseFixed("400"), MathUtil.parseFixed("260.35"),
            MathUtil.parseFixed("127.83"), MathUtil.parseFixed("196.06"), MathUtil.parseFixed("117.83"), MathUtil.parseFixed("200.35")};

    /**
     * The 16.16 product of 102.741 and TableGeometry.scale. It is subtracted from every loaded
     * camera's z position.
     */
    // 16.16 fixed-point product of 102.741 and the table scale
    public static final int cameraZOffset = ((MathUtil.parseFixed("102.741") ^ TableGeometry.scale) & 0x8000000) != 0
            ? -(int) ((long) -MathUtil.parseFixed("102.741") * TableGeometry.scale >> 16)
            : (int) ((long) MathUtil.parseFixed("102.741") * TableGeometry.scale >> 16);
    /**
     * Aspect value passed to Projector.setProjection for every camera.
     */
    public static final int aspectRatio = MathUtil.parseFixed("0.75");
    /**
     * Row 2 of each frame is used as a direction and row 3 as a position.
     */
    /**
     * Row [activeCamera][3] is the reference point for culling balls whose height is below zero by
     * distance.
     */
    public static int[][][] cameraFrames = new int[16][4][3];

    // Axis sign factors (16.16 fixed point) used to mirror a camera frame
    public static final int[] mirrorX = new int[]{-65536, 65536, 65536};
    /**
     * Sign factors that negate the y component.
     */
    public static final int[] mirrorY = new int[]{65536, -65536, 65536};
    /**
     * Sign factors that negate x and y, a half turn about z.
     */
    public static final int[] mirrorXY = new int[]{-65536, -65536, 65536};
    /**
     * Field of view per loaded camera. loadCameras scales slots 0 to 5 after reading.
     */
    public static int[] cameraFov = null;
	/**
	 * Sprite presentations on the screen.
	 */
	private static SpriteSheet turnMarker;
	/**
	 * Scratch for camera directions and look points in findBestCamera and findClosestCamera.
	 */
	private static int [] scratchVector=new int[3];

	/**
	 * Pixel height of each of the 28 power rows.
	 */
	private final int rowHeight = mulScaleY(4);
	/**
	 * Power slider bounds, 28 rows plus one pixel tall. drawPowerSlider overwrites x and width on
	 * each paint.
	 */
	private final Rect powerRect=new Rect(mulScaleX(6),mulScaleY(90),mulScaleX(12),(rowHeight*28)+1);
	/**
	 * Pixel height of each of the four speed rows.
	 */
	private final int speedRowHeight = mulScaleY(6);
	/**
	 * Height is 4 rows of speedRowHeight plus one pixel.
	 */
	private final Rect speedRect=new Rect(mulScaleX(4),mulScaleY(138),mulScaleX(12),(speedRowHeight*4)+1);
	/**
	 * Struck ball's position when the preview reached it, the start of its guide line.
	 */
	public static int[] struckBallStart = new int[2];
	/**
	 * Size in pixels of the phase 8 view arrows.
	 */
	private int arrowSize = GameScreen.mulScaleX(10);
	/**
	 * Distance the next-ball indicator slides out by. paintNextBall recomputes it from the title,
	 * sprite and name widths.
	 */
	private static int nextBallSlideWidth = 2 * GameScreen.screenWidth / 5;
	/**
	 * Time since the next ball last changed. Past 2.0 the indicator slides away.
	 */
	private static int nextBallTimer = 0;
	// 16.16 fixed-point slide offset of the next-ball indicator
	// nextBallSlide as 16.16 fixed point
	private static int nextBallSlide = nextBallSlideWidth < 0 ? -(-nextBallSlideWidth << 16) : nextBallSlideWidth << 16;

 /**
  * End of the cue ball's first guide leg after contactPoint.
  */
 public static int[] cueGuideEnd = new int[2];

 /**
  * Longest first guide leg of the cue ball per tier: 24.0 or 255.0.
  */
 public static final int[] cueGuideLengths = { 24 << 16, 255 << 16 };

 /**
  * Base length per tier of the struck ball's guide. updateGuide subtracts the cue-to-ball distance
  * and clamps the result to 9.0..30.0.
  */
 public static final int[] struckGuideLengths = { 66 << 16, 255 << 16 };

    /**
     * Start of a guide line, two half-widths away from its ball.
     */
    private static int[] guideStart  = new int[3];
    /**
     * Cue direction: the opposite of aimVector in x and y, with z 0.
     */
    private static int[] cueDirection      = new int[3];
    /**
     * Sideways axis across the cue: cueDirection crossed with row 2 of the active camera frame.
     */
    private static int[] cueSide   = new int[3];
    /**
     * Three triangles over cueShaft points 0 to 4.
     */
    private static final short[] faceIndicesA = {0, 1, 2, 0, 2, 3, 2, 4, 3};
    /**
     * Quad outline over cueShaft points 3, 0, 1 and 2.
     */
    private static final short[] faceIndicesB = {3, 0, 1, 2};
    /**
     * Triangle over cueShaft points 2, 4 and 3.
     */
    private static final short[] faceIndicesC  = {2, 4, 3};
    /**
     * Quad over cueButt points 6, 0, 1 and 5.
     */
    private static final short[] faceIndicesE = {6, 0, 1, 5};
    /**
     * Rows of the selected camera frame: rows 0 to 2 are axes and row 3 the position. selectCamera
     * sets it, and transformToView reads it.
     */
    private static int[][] cameraMatrix = null;
    /**
     * Scratch point for drawSpot.
     */
    private static int[] pointScratch = new int[3];
    /**
     * Two-point polyline built by drawSegment.
     */
    private static int[][] segmentPoints = new int[2][3];
    /**
     * One segment across the table at y = −baulkLineY, inset by ballRadius at each end.
     */
    private static final int[][] baulkLinePoints = {
            {-TableGeometry.halfOuterWidth + TableGeometry.ballRadius, -TableGeometry.baulkLineY, 0},
            {TableGeometry.halfOuterWidth - TableGeometry.ballRadius, -TableGeometry.baulkLineY, 0}};
    /**
     * Nine points of the half circle built by buildArc, drawn while a ball is in hand.
     */
    private static int[][] arcPoints = new int[9][3];
    /**
     * Brightness index per ball from updateShade.
     */
    public static int[] faceBrightness = new int[GameBoard.ballCount];
    /**
     * Shade frame per ball from updateShade.
     */
    public static int[] faceShade = new int[GameBoard.ballCount];
    /**
     * Orientation vector per ball, randomized by resetMatch and turned by rotateBalls.
     */
    public static int[][] ballOrientations = new int[GameBoard.ballCount][3];
    /**
     * First axis of transformToView's basis: the unit vector from the camera to the point.
     */
    public int[] basisY = new int[3];
    /**
     * Scratch for the shade functions.
     */
    private static int[] workVec = new int[3];
    /**
     * While set, shading uses only the vertical index, and the side index stays 0.
     */
    public static boolean mirrored = false;
    /**
     * Replaces every ball's projected depth when activeCamera is 0, so the flat view does not scale by
     * depth.
     */
    public static final int flatDepth = MathUtil.parseFixed("0.825");
    /**
     * A 1 here makes the camera with that index draw the background and cushion images with
     * Sprite.TRANS_MIRROR, the horizontal mirror.
     */
    public static final int[] mirrorFlags = {0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1, 0};
    /**
     * Per ball: projected x and y in 16.16 and depth in [2]. The 22 rows cover up to 22 balls.
     */
    private static int[][] projected = new int[22][4];
    /**
     * Ball indices in draw order for side views, sorted by depth.
     */
    private static int[] drawOrder = new int[22];
    /**
     * One bit per ball that passed projection and culling in drawBalls.
     */
    private static int visibleMask;
    /**
     * Top-view clip rectangle (x, y, width, height) spanning two projected table corners.
     */
    private static int[] clipRect = new int[4];
    /**
     * Current left soft-key text from setActionLabels.
     */
    public static String leftLabel;
    /**
     * Current right soft-key text from setActionLabels.
     */
    public static String rightLabel;
    /**
     * Action code of the left soft key.
     */
    public static int leftCode;
    /**
     * Action code of the right soft key.
     */
    public static int rightCode;
    /**
     * Set when the left text changes, so paintMenuBar grows the new label in.
     */
    public static boolean leftChanged = true;
    /**
     * Set when the right text changes, so paintMenuBar grows the new label in.
     */
    public static boolean rightChanged = true;
   /**
    * Only saveState and loadState read or write it.
    */
   public static boolean matchFlag = false;
   /**
    * Only saveState and loadState read or write it.
    */
   public static int frameSetting = 0x2;
   /**
    * Horizontal margin, scaled, on each side of messageBox; the portrait sits at this margin.
    */
   private static int panelMargin = 16;
   /**
    * Whether a portrait is drawn beside messageBox. It also changes messageMinHeight and the width
    * showMessage gives the box.
    */
   private static boolean showPortrait = true;

    /**
     * Display name of colour index 0..7, in the order of ballColorNames. Any other index gives an
     * empty string. paintNextBall passes clampIndex results.
     */
    public static final String ballColorName(int colorId) {
        switch (colorId) {
            case 0:
                return "\u767d\u7403";
            case 1:
                return "\u9ec4\u7403";
            case 2:
                return "\u7eff\u7403";
            case 3:
                return "\u68d5\u7403";
            case 4:
                return "\u84dd\u7403";
            case 5:
                return "\u7c89\u7403";
            case 6:
                return "\u9ed1\u7403";
            case 7:
                return "\u7ea2\u7403";
            default:
                return "";
        }
    }

    /**
     * Generic label of player 0 or 1. Any other index gives an empty string.
     */
    public static final String playerLabel(int i) {
        switch (i) {
            case 0:
                return "\u73a9\u5bb61";
            case 1:
                return "\u73a9\u5bb62";
            default:
                return "";
        }
    }

    /**
     * Placeholder key of stat column 0..5, shown as a heading in phase 16; any other column gives
     * an empty string.
     */
    public static String statKey(int category) {
        switch (category) {
            case 0:
                return "$game.stat0$";
            case 1:
                return "$game.stat1$";
            case 2:
                return "$game.stat2$";
            case 3:
                return "$game.stat3$";
            case 4:
                return "$game.stat4$";
            case 5:
                return "$game.stat5$";
            default:
                return "";
        }
    }

    /**
     * Builds the screen once: board, sprite sets, cameras, arc, menus and panels. ready is set
     * last, so setBackground calls made while building do nothing until loadImages runs.
     */
    public GameScreen2() {
        super(false);
        GameMidlet.reportMemory();
        gameState = new GameBoard();
        GameMidlet.reportMemory();
        sceneAnim = new ImageSet("/game.is.anim", false, false, false);
        replayMark = sceneAnim.getEntry("replay");
        spinSprite = sceneAnim.getEntry("ballspin");
        barSprites[0] = sceneAnim.getEntry("topbar");
        barSprites[1] = sceneAnim.getEntry("bottombar");
        topShadow = sceneAnim.getEntry("topshadow");
        turnMarker = sceneAnim.getEntry("playerturn");
        menuHeaderStyle = Screen.menuFont;
        bannerFont = Screen.titleFont;
        // When the title and menu fonts are the same object, the banner uses Screen.font instead.
        if (bannerFont == menuHeaderStyle) {
            bannerFont = Screen.font;
        }
        ballAnim = new ImageSet("/balls.is.anim", false, false, false);
        // ballSprites and topDownSprites each hold 8 slots, one per entry of ballColorNames. Adding
        // a colour means growing both arrays.
        for (int i = 0; i < ballColorNames.length; i++) {
            ballSprites[i] = ballAnim.getEntry(new StringBuffer().append("ball-").append(ballColorNames[i]).toString());
            topDownSprites[i] = sceneAnim.getEntry(new StringBuffer().append("topdown-").append(ballColorNames[i]).toString());
            // A colour without a 3D sprite uses its top-down sprite in side views as well.
            if (ballSprites[i] == null) {
                ballSprites[i] = topDownSprites[i];
            }
        }
        shadowAnim = new ImageSet("/shadow.is.anim", false, false, false);
        ballShadow = shadowAnim.getEntry("ball-shadow");
        // This is the lowest y the message panel may reach: screen height less
        // the menu bar, icon row, title font and 7 more pixels. The message panel height below is
        // taken from it.
        messageBottom = GameScreen.screenHeight - MainMenu.menuBarImage.getHeight(0) - Screen.icons.getHeight(1)
                - Screen.titleFont.lineHeight() - 2 - 5;
        // loadCameras must run first, because selectCamera reads the cameraFrames and cameraFov it
        // fills. Here selectCamera only builds the matrices, since ready is still false.
        loadCameras();
        selectCamera(0);
        buildArc();
        // startGame deals with the stored rackType for two players, and resetBoard must follow it.
        gameState.startGame(rackType, 2);
        gameState.resetBoard();
        TableGeometry.initSamplePoints();
        initPauseMenu();
        initEmpty();
        initReplayMenu();
        helpPanel = new ScrollPanel();
        helpPanel.alignment = 3;
        helpPanel.bounds.x = (short) (GameScreen.screenWidth / 16);
        helpPanel.bounds.width = (short) (GameScreen.screenWidth * 7 / 8);
        helpPanel.fixedSpacing = Screen.font.lineHeight();
        helpPanel.bounds.height = (short) (GameScreen.screenHeight - MainMenu.menuBarImage.getHeight(0));
        messagePanel.bounds.x = helpPanel.bounds.x;
        messagePanel.bounds.width = helpPanel.bounds.width;
        // The message panel starts just below mid-screen and reaches down to messageBottom.
        messagePanel.bounds.y = (short) (GameScreen.screenHeight / 2 + GameScreen.mulScaleY(10));
        messagePanel.bounds.height = (short) (messageBottom - messagePanel.bounds.y);
        messagePanel.alignment = 3;
        padding = GameScreen.mulScaleY(8);
        // With a portrait the minimum also covers a menu bar height, beside which the portrait is
        // centred.
        if (showPortrait) {
            messageMinHeight = MainMenu.menuBarImage.getHeight(0) + Screen.titleFont.lineHeight() + padding * 2;
        } else {
            messageMinHeight = Screen.titleFont.lineHeight() + padding * 2;
        }
        // messageBox starts 160 scaled pixels wide; showMessage resets the width on every use.
        messageBox = new ScrollPanel();
        messageBox.alignment = 3;
        messageBox.fixedSpacing = Screen.titleFont.lineHeight() - 2;
        messageBox.bounds.width = (short) GameScreen.mulScaleX(160);
        messageBox.bounds.height = (short) messageMinHeight;
        // Copies spacing and size from messageBox, so messageBox must be configured first.
        altMessageBox = new ScrollPanel();
        altMessageBox.alignment = 1;
        altMessageBox.fixedSpacing = messageBox.fixedSpacing;
        altMessageBox.bounds.width = messageBox.bounds.width;
        altMessageBox.bounds.height = messageBox.bounds.height;
        // setBackground does nothing until this is set.
        ready = true;
    }

    /**
     * Replaces the text of each pause row, then lays the group out again.
     */
    public void buildPauseMenuLabels() {
        pauseMenuItem.child = new TextItem(menuHeaderStyle, "\u6682\u505c\u83dc\u5355");
        helpToggleItem.child = new TextItem(Screen.titleFont, "\u663e\u793a\u64cd\u4f5c\u63d0\u793a");
        restartItem.child = new TextItem(Screen.titleFont, "\u91cd\u65b0\u5f00\u59cb");
        backItem.child = new TextItem(Screen.titleFont, "\u65f6\u95f4\u8f74");
        showDemoItem.child = new TextItem(Screen.titleFont, "$menu.showdemo$");
        mainMenuItem.child = new TextItem(Screen.titleFont, "\u4e3b\u83dc\u5355");
        pauseMenu.layout();
    }

    /**
     * Replaces the text of each replay row, then lays the group out again.
     */
    public void buildReplayMenuLabels() {
        replayTitleItem.child = new TextItem(menuHeaderStyle, "\u5f55\u50cf\u83dc\u5355");
        prevShotItem.child = new TextItem(Screen.titleFont, "\u4e0a\u4e00\u4e2a\u4e00\u51fb\u7403");
        prevOneBallItem.child = new TextItem(Screen.titleFont, "\u4e0a\u4e00\u4e2a\u4e00\u6746\u7403");
        saveReplayItem.child = new TextItem(Screen.titleFont, "\u4fdd\u5b58\u5f55\u50cf");
        replayMenu.layout();
    }

    /**
     * Rows are added before layoutPauseMenu counts them, and owner routes the picks to
     * onItemSelected.
     */
    private void initPauseMenu() {
        buildPauseMenuLabels();
        pauseMenu.bounds.width = (short) GameScreen.screenWidth;
        pauseMenu.bounds.x = 0;
        pauseMenu.addItem(pauseMenuItem);
        pauseMenu.addItem(helpToggleItem);
        pauseMenu.addItem(restartItem);
        pauseMenu.addItem(backItem);
        pauseMenu.addItem(mainMenuItem);
        pauseMenu.owner = this;
        layoutPauseMenu();
        pauseMenu.onEnter();
    }

    // Height of the pause menu, one row per item that is not hidden, and its centred y
    public void layoutPauseMenu() {
        pauseMenu.bounds.height = 0;
        for (int i = 0; i < pauseMenu.items.size(); i++) {
            if (!((Container) pauseMenu.items.elementAt(i)).hidden) {
                // Each visible row adds the menu bar height plus 10 pixels.
                pauseMenu.bounds.height += MainMenu.menuBarImage.getHeight(0) + 10;
            }
        }
        // Centres the pause menu vertically, for example (320 - 200) / 2 = 60 for a 320-pixel screen
        // and a 200-pixel layout.
        pauseMenu.bounds.y = (short) ((GameScreen.screenHeight - pauseMenu.bounds.height) / 2);
    }

    /**
     * Does nothing.
     */
    private void initEmpty() {}

    /**
     * Unlike the pause menu, the height is fixed at four bar heights plus 50, and no row is ever
     * hidden.
     */
    private void initReplayMenu() {
        buildReplayMenuLabels();
        replayMenu.bounds.width = (short) GameScreen.screenWidth;
        replayMenu.bounds.x = 0;
        replayMenu.bounds.height = (short) (4 * MainMenu.menuBarImage.getHeight(0) + 50);
        replayMenu.bounds.y = (short) ((GameScreen.screenHeight - replayMenu.bounds.height) / 2);
        replayMenu.addItem(replayTitleItem);
        replayMenu.addItem(prevShotItem);
        replayMenu.addItem(prevOneBallItem);
        replayMenu.addItem(saveReplayItem);
        replayMenu.owner = this;
        replayMenu.onEnter();
    }

    /**
     * The panel must be a FocusGroup. activeMenu then takes the keys and is painted while paused.
     */
    public void openPanel(Panel panel) {
        activeMenu = (FocusGroup) panel;
    }

    /**
     * Prepares and shows the pause menu. The soft keys switch to the pause set (-1) first. In game
     * mode 1 only paused is set, and the rows and activeMenu stay as they were.
     */
    public void openPauseMenu() {
        setActionLabels(-1);
        if (GameBoard.gameMode != 1) {
            if (isHelpPhase()) {
                // The toggle's label follows the current hintsEnabled setting. The item only
                // appears when there is help text to show.
                TextItem ti = (TextItem) helpToggleItem.child;
                if (MainMenu.hintsEnabled) {
                    ti.setText("\u9690\u85cf\u64cd\u4f5c\u63d0\u793a");
                } else {
                    ti.setText("\u663e\u793a\u64cd\u4f5c\u63d0\u793a");
                }
                helpToggleItem.hidden = false;
            } else {
                helpToggleItem.hidden = true;
            }
            // The back row shows only in menu mode 1, and restart is hidden in menu mode 3.
            backItem.hidden = MainMenu.menuMode != 1;
            restartItem.hidden = MainMenu.menuMode == 3;
            boolean hideDemo;
            if (GameBoard.gameMode == 3) {
                if (GameBoard.matchPocket && gameState.phase != 5) {
                    hideDemo = false;
                } else {
                    hideDemo = true;
                }
            } else {
                hideDemo = true;
            }
            showDemoItem.hidden = hideDemo;
            layoutPauseMenu();
            pauseMenu.onEnter();
            openPanel(pauseMenu);
        }
        // paused is set in every game mode, so tick stops after its fade step.
        paused = true;
    }

    /**
     * Opens the replay menu. paused stops tick, and the soft keys switch to the pause set.
     */
    public void showReplayMenu() {
        paused = true;
        setActionLabels(-1);
        replayMenu.onEnter();
        openPanel(replayMenu);
    }

    /**
     * Records the end of a frame. Nothing at all happens in menu mode 3. In phase 7 the stats and
     * frame counters are skipped, but the match report and queuePhase(12) still run.
     */
    public static void endFrame(int result) {
        if (MainMenu.menuMode != 3) {
            GameBoard.stateChanged = true;
            GameBoard.lastResult = result;
            if (gameState.phase != 7) {
                // Only player 0's break counts toward stat column 5 and bestBreak.
                if (GameBoard.turn == 0) {
                    raiseScore(0, 5, GameBoard.turnScore);
                    updateBestBreak(GameBoard.turnScore);
                    // A best break of 100 or more also counts toward stat row 0, column 2.
                    if (bestBreak >= 100) {
                        addScore(0, 2, 1);
                    }
                }
                // Row 0 is folded into row 1. Cell 1,3 counts frames played and cell 1,4 frames
                // ended with result 0.
                addScoreRow(1, 0);
                addScore(1, 3, 1);
                // Result 0 increments framesWon[0]. Any other result resets both counts when
                // trick shots are on, or otherwise increments framesWon[1].
                if (result == 0) {
                    framesWon[0]++;
                    addScore(1, 4, 1);
                } else if (MainMenu.withTrickShot) {
                    framesWon[0] = 0;
                    framesWon[1] = 0;
                } else {
                    framesWon[1]++;
                }
            }
            // The result goes to CareerMode only when a career match is over.
            if (careerMatch && isMatchOver()) {
                CareerMode.reportResult(result);
            }
            // High-score entry applies only outside challenges and replays (phase 7), for a single player in game mode 0.
            // The value must beat the lowest table entry and be at least 2.
            if (challengeSettings == null && gameState.phase != 7) {
                if (GameBoard.playerMode == 1) {
                    if (GameBoard.gameMode == 0) {
                        int insertPos = GameApp.highScores.getInsertPosition(1);
                        int lowestScore = GameApp.highScores.getLowestScore(1);
                        if (bestBreak > lowestScore && bestBreak >= 2) {
                            // eventQueue is saved into v, replaced by bestBreakShots while the prompt
                            // runs, then restored from v. The queue is therefore unchanged
                            // afterwards.
                            Vector v = new Vector();
                            copyVector(eventQueue, v);
                            copyVector(bestBreakShots, eventQueue);
                            // A return value of 1 from saveReplay leaves the high-score table
                            // unchanged.
                            if (GameApp.saveReplay("BREAK", 5 + insertPos) != 1) {
                                GameApp.highScores.setScore(1, insertPos, bestBreak);
                                GameApp.highScores.setName(1, insertPos, playerLabels[1]);
                            }
                            copyVector(v, eventQueue);
                        }
                    }
                }
            }
            queuePhase(12);
        }
    }

    /**
     * Handles a selected menu item. Only items that clear paused resume play. The exit, restart
     * and back items leave paused set, so setActionLabels is not called for them.
     */
    public void onItemSelected(Panel panel, Container item) {
        if (panel == pauseMenu) {
            if (item == mainMenuItem) {
                // With a save slot in use, the match is aborted and the board marked changed
                // before leaving.
                if (MainMenu.saveSlot != -1) {
                    GameApp.abortMatch();
                    GameBoard.stateChanged = true;
                }
                GameApp.dismiss();
            }
            if (item == restartItem) {
                GameApp.dismiss();
                MainMenu.instance2.showDialog("\u786e\u5b9a\u91cd\u65b0\u5f00\u59cb\uff1f", 23, 24, true);
            }
            if (item == backItem) {
                GameApp.dismiss();
                MainMenu.instance2.showDialog("\u653e\u5f03\u5f53\u524d\u6e38\u620f\u56de\u5230\u65f6\u95f4\u8f74\uff1f", 25, 26, true);
            }
            // Turning hints on also rebuilds the help text and restarts phaseTimer, which must
            // stay under 5.0 for the help panel to be painted.
            if (item == helpToggleItem) {
                MainMenu.hintsEnabled = !MainMenu.hintsEnabled;
                if (MainMenu.hintsEnabled) {
                    updateHelpPanel();
                    gameState.phaseTimer = 0;
                }
                paused = false;
            }
        }
        if (panel == replayMenu) {
            if (item == prevShotItem) {
                seekToLastShot();
                paused = false;
            }
            if (item == prevOneBallItem) {
                startReplayPlayback();
                paused = false;
            }
            if (item == saveReplayItem) {
                // Marks the replay page as opened from the game before switching to it.
                Screen.fromGame = true;
                GameApp.showScreen(MainMenu.replayList);
                paused = false;
            }
        }
        if (!paused) {
            setActionLabels(gameState.phase);
        }
    }

    /**
     * Leaves the match screen, and does nothing unless GameApp.state is 2.
     */
    public static void exitMatch() {
        if (GameApp.state != 2) {
            return;
        }
        // Menu mode 3 marks the board waiting and returns to the menu layer without clearing a
        // save.
        if (MainMenu.menuMode == 3) {
            gameState.waiting = true;
            GameApp.setState(1);
            MainMenu.instance2.enterLayer(Screen.currentLayer);
            Screen.currentLayer.onEnter();
            return;
        }
        unlockedNext = false;
        // A win in menu mode 0 tries to unlock the next character code. Nothing is unlocked after
        // the last code, and unlockedNext is set only when MainMenu.raiseMode reports a change.
        if (MainMenu.menuMode == 0 && gameState.lastResult == 0) {
            // For example, a current code at index 2 of 5 tries to unlock index 3; the last index
            // unlocks nothing.
            int current = CharacterSelectScreen.indexOfCode(gameState.level);
            int next = -1;
            if (current < CharacterSelectScreen.characterCodes.length - 1) {
                next = current + 1;
            }
            if (next != -1 && MainMenu.raiseMode(0, next)) {
                unlockedNext = true;
            }
        }
        // A career match returns to the career screen. Menu mode 0 clears the save slot, then goes
        // to the main menu list in two-player game mode 0, to character select in one-player game
        // mode 0, and back otherwise. Other menu modes go back.
        if (careerMatch) {
            GameApp.showScreen(MainMenu.careerScreen);
        } else if (MainMenu.menuMode == 0) {
            GameApp.clearSave(MainMenu.saveSlot);
            switch (GameBoard.gameMode) {
                case 0:
                    if (gameState.playerMode == 0) {
                        GameApp.showScreen(MainMenu.mainMenuList);
                        break;
                    } else {
                        CharacterSelectScreen.characterLocked = false;
                        GameApp.showScreen(MainMenu.characterSelect);
                        break;
                    }
                default:
                    GameApp.back();
                    break;
            }
        } else {
            GameApp.back();
        }
    }

    /**
     * The cached indexes must be reset before loadAssets. Otherwise setBackground(0) would see
     * lastBackground already 0 and skip decoding the background image.
     */
    public void loadImages() {
        selectedCamera = -1;
        lastBackground = -1;
        loadedBackground = -1;
        loadedOverlay = -1;
        try {
            loadAssets();
            CharacterSelectScreen.portraitAnim.loadImages();
            sceneAnim.loadImages();
            ballAnim.loadImages();
            shadowAnim.loadImages();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the decoded images and raw bytes, then the sprite sets' images. loadImages restores
     * them.
     */
    public void releaseImages() {
        try {
            releaseResources();
            CharacterSelectScreen.portraitAnim.releaseImages();
            sceneAnim.releaseImages();
            ballAnim.releaseImages();
            shadowAnim.releaseImages();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every PNG's bytes, decodes screen 0's images and lays the pause menu out again.
     * Exceptions are printed and swallowed.
     */
    public void loadAssets() {
        try {
            loadImageData();
            setBackground(0);
            layoutPauseMenu();
            pauseMenu.onEnter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the byte arrays slot by slot and drops them. Arrays that are already null are
     * skipped.
     */
    public void freeImageData() {
        if (backgroundData != null) {
            for (int i = 0; i < backgroundData.length; ++i) {
                backgroundData[i] = null;
            }
            backgroundData = null;
        }
        if (bannerData != null) {
            for (int i = 0; i < bannerData.length; ++i) {
                bannerData[i] = null;
            }
            bannerData = null;
        }
        if (overlayData != null) {
            for (int i = 0; i < overlayData.length; ++i) {
                overlayData[i] = null;
            }
            overlayData = null;
        }
    }

    /**
     * Reads a whole resource into an array sized by available(). Returns null when the resource is
     * missing, reports no bytes, or fails to read. Past the null check the stream is closed on
     * every path.
     */
    public byte[] readResource(String path) {
        InputStream inputStream = null;
        try {
            inputStream = GameMidlet.instance.getClass().getResourceAsStream(path);
        } catch (Exception e) {
            return null;
        }
        if (inputStream == null) {
            return null;
        }
        try {
            int size = inputStream.available();
            if (size <= 0) {
                return null;
            }
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            byte[] data = new byte[size];
            dataInputStream.readFully(data);
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each cameraPaths entry must resolve to a readable file, because its length is read without a null
     * check. Overlays from cushionPaths may be missing and stay null.
     */
    public void loadImageData() {
        freeImageData();
        int totalSize = 0;
        backgroundData = new byte[cameraPaths.length][];
        bannerData = new byte[backgroundPaths.length][];
        // The overlay array is sized by cameraPaths, so cushionPaths must have at least as many entries
        // as cameraPaths.
        overlayData = new byte[cameraPaths.length][];
        for (int i = 0; i < backgroundData.length; i++) {
            backgroundData[i] = readResource(cameraPaths[i] + ".png");
            totalSize += backgroundData[i].length;
        }
        for (int i = 0; i < overlayData.length; i++) {
            overlayData[i] = readResource(cushionPaths[i] + ".png");
            if (overlayData[i] != null) {
                totalSize += overlayData[i].length;
            }
        }
    }

    /**
     * Decodes a slot's overlay, or returns null when its bytes are missing.
     */
    public Image createOverlayImage(int index) {
        Image image = null;
        if (overlayData[index] != null) {
            image = Image.createImage(overlayData[index], 0, overlayData[index].length);
        }
        return image;
    }

    /**
     * Decodes a slot's background; its bytes must be present.
     */
    public Image createBackgroundImage(int index) {
        Image image;
        image = Image.createImage(backgroundData[index], 0, backgroundData[index].length);
        return image;
    }

    /**
     * Does nothing until ready is set, or when the screen index is unchanged. cameraSources maps
     * the screen to an image slot, and screens sharing a slot reuse the decoded image.
     */
    public void setBackground(int index) {
        if (lastBackground != index && ready) {
            dirty = true;
            // Decoding happens only when the slot changes. For example, screens 4, 5, 11 and 12
            // all map to slot 4, so moving between them keeps the decoded images.
            if (loadedBackground != cameraSources[index]) {
                backgroundImage = null;
                cushionImage = null;
                backgroundImage = createBackgroundImage(cameraSources[index]);
                cushionImage = createOverlayImage(cameraSources[index]);
                loadedBackground = cameraSources[index];
            }
            if (backgroundImage != null) {
                imageHeight = backgroundImage.getHeight();
            } else {
                imageHeight = 0;
            }
            // Only screen 0 sets the aim band. For example, an image height of 320 and barTop of
            // 200 give scrollRange = (320 - 200) / 2 = 60.
            if (index == 0) {
                bandHeight = MainMenu.barTop;
                scrollRange = (imageHeight - bandHeight) / 2;
                bandOffsetY = (GameScreen.screenHeight - bandHeight) / 2;
            }
            lastBackground = index;
            // The next tick runs with zero frame deltas.
            freezeTicks = 1;
        }
    }

    /**
     * Forgets every cached index so the next setBackground decodes again, then frees all bytes and
     * asks for garbage collection.
     */
    public void releaseResources() {
        lastBackground = -1;
        loadedBackground = -1;
        loadedOverlay = -1;
        backgroundImage = null;
        cushionImage = null;
        freeImageData();
        GameMidlet.collectGarbage();
    }

    /** Fast play of the balls' run; nothing turns it on yet. */
    public static boolean fastForward = false;
    public static int savedSpeed = 0;
    /** When set, each turn opens on aiming instead of the view. */
    public static boolean quickAim;
    /** Kept with each turn in the snapshots. */
    public static int matchState = 0;
    /** The career stage being played. */
    public static int stage = 0;

    /**
     * speedLevel indexes SPEED_LEVELS, so callers pass 0..3.
     */
    public static void setSpeed(int speed) {
        speedLevel = speed;
    }

    /**
     * Changing bestOf always zeroes both framesWon entries first.
     */
    public static void setBestOf(int frames) {
        clearFramesWon();
        bestOf = frames;
    }

    /**
     * Zeroes both frame counts without touching bestOf.
     */
    public static void clearFramesWon() {
        framesWon[0] = 0;
        framesWon[1] = 0;
    }

    public static void resetAim() {
        // A new aim angle is drawn between 60 and 68 on each reset.
        aimAngle = GameBoard.randomInRange(60, 68);
        // Spin offsets are zeroed and power set to 0.5 (32768).
        offsetX = 0;
        offsetY = 0;
        shotPower = 32768;
    }

    /**
     * Starts a fresh frame. It clears pause, the replay queue, bestBreak and the challenge
     * settings, resets the aim, puts the camera on 15 with its matrices rebuilt, resets the
     * board's turn, randomizes ball orientations and reloads the player labels. framesWon and
     * statTable are left as they are.
     */
    public void resetMatch() {
        GameScreen.needsRedraw = true;
        paused = false;
        pointOver = false;
        debugMode = false;
        dirty = true;
        eventQueue.removeAllElements();
        bestBreak = 0;
        resetAim();
        selectedCamera = -1;
        activeCamera = 15;
        lastSideCamera = 1;
        viewMode = 0;
        challengeSettings = null;
        isInfoHidden = false;
        gameState.resetTurn();
        randomizeOrientations();
        loadPlayerLabels();
        GameMidlet.collectGarbage();
    }

    private static void placeholder() {
        // 空方法
    }

    /**
     * Stops playback channel 0 in either menu state.
     */
    public void stopMusic() {
        if (MainMenu.menuState == 0) {
            SoundManager.stopPlayback(0);
        } else {
            SoundManager.stopPlayback(0);
        }
    }

    /**
     * True while the board is not in its waiting state.
     */
    public static boolean isMatchRunning() {
        return !gameState.waiting;
    }

    /**
     * While a change is queued (transitionState 2), asking again for the same phase is ignored.
     * Otherwise asking for the phase already active is ignored. A queued request makes
     * advanceTransition fade out and then call setPhase.
     */
    public static void queuePhase(int phase) {
        if (transitionState == 2 && queuedPhase == phase) {
            return;
        }
        if (transitionState != 2 && gameState.phase == phase) {
            return;
        }
        queuedPhase = phase;
        transitionState = 2;
    }

    // 按帧推进过渡进度（16.16 定点数），结束后切换到排队的阶段
    public void advanceTransition() {
        if (transitionState != 0) {
            // transitionTime moves by scaledDelta and stays within 0..16384. The factor is
            // transitionTime × 4: at 4096 it is 16384 (0.25) while fading in and 65536 − 16384 =
            // 49152 while fading out.
            transitionTime = transitionTime + GameMidlet.scaledDelta < 0 ? 0
                    : (transitionTime + GameMidlet.scaledDelta > 16384 ? 16384 : transitionTime + GameMidlet.scaledDelta);
            if (transitionState == 1) {
                transitionFactor = ((transitionTime ^ 262144) & 0x8000000) != 0 ? -(int) (-transitionTime * 262144L >> 16) : (int) (transitionTime * 262144L >> 16);
            } else {
                transitionFactor = 65536 - (((transitionTime ^ 262144) & 0x8000000) != 0 ? -(int) (-transitionTime * 262144L >> 16)
                        : (int) (transitionTime * 262144L >> 16));
            }
            // At the end the counter restarts. A queued phase is applied and transitionState is left at 2
            // here; a plain fade-in ends with transitionState 0.
            if (transitionTime >= 16384) {
                transitionTime = 0;
                if (transitionState == 2) {
                    gameState.setPhase(queuedPhase);
                } else {
                    transitionState = 0;
                }
            }
        } else {
            // With no fade running, the factor stays at full, 65536.
            transitionFactor = 65536;
        }
    }

    /**
     * Sets up a phase on entry. It restarts the fade-in, applies the phase's camera, aim, message
     * and sound changes, then refreshes the help text and the soft-key and action labels. Phases
     * without a case only get the fade and label updates.
     */
    public static void enterPhase(int phase) {
        if (GameApp.state == 2) {
            // Only while GameApp.state is 2, the fire bit (16) is removed from keyState, so later
            // checks of this keyState in the new phase do not see that press.
            GameScreen.keyState &= ~16;
        }
        // Every phase change restarts the fade-in from 0.
        transitionTime = 0;
        transitionState = 1;
        transitionFactor = 0;
        switch (phase) {
            case 1:
                // A new turn: the next-ball indicator restarts, spin is zeroed, power is 0.5, the
                // aim step is the fastest (3), the preview is unlocked and the hint key counts are
                // reset.
                resetNextBall();
                offsetX = 0;
                offsetY = 0;
                shotPower = 32768;
                speedLevel = 3;
                guideSettled = false;
                leftPresses = 0;
                rightPresses = 0;
                updateScoreText();
                if (preferTopView && !gameState.autoPlay) {
                    activeCamera = 0;
                    viewMode = 0;
                    break;
                } else {
                    // When the computer plays, or preferTopView is off, the camera is chosen by
                    // findClosestCamera over cameras 1 to 14 from ball 0's position.
                    activeCamera = findClosestCamera(gameState.positions[0], 1, 14);
                    viewMode = 1;
                    break;
                }
            case 2:
                // Only a move from phase 1 picks the camera again. Returning from spin or from the
                // look-around view keeps it.
                if (gameState.lastPhase == 1) {
                    if (preferTopView) {
                        if (!gameState.autoPlay) {
                            activeCamera = 0;
                        } else {
                            activeCamera = findClosestCamera(gameState.positions[0], 1, 14);
                        }
                    } else {
                        activeCamera = findClosestCamera(gameState.positions[0], 1, 14);
                    }
                }
                guideSettled = false;
                break;
            case 5:
                if (!gameState.autoPlay) {
                    // For a human player, preferTopView is set only when the top view is in use.
                    preferTopView = activeCamera == 0;
                }
                // Hints switch off when a shot starts.
                MainMenu.hintsEnabled = false;
                break;
            case 6:
                // The score summary becomes the referee's message, and a turn worth more than 10
                // also plays track 7.
                scoreInfo = buildScoreInfo();
                showRefMessage(scoreInfo);
                if (gameState.lastPhase != 7) {
                }
                if (MainMenu.menuMode == 3) {
                }
                if (gameState.turnScore > 10) {
                    SoundManager.playTrack(1, 7, false, 5);
                    break;
                }
                break;
            case 10:
                // The board is saved on entering placement. In game mode 1, phase 6 restores it.
                savedGameData = null;
                savedGameData = gameState.serialize();
                break;
            case 12: {
                // Track 7 plays for result 0 or 5, or for any result in two-player mode.
                if (gameState.lastResult == 0 || gameState.lastResult == 5) {
                    SoundManager.playTrack(1, 7, false, 5);
                } else if (gameState.playerMode == 0) {
                    SoundManager.playTrack(1, 7, false, 5);
                }
                // The result screen uses camera 15 and reuses helpPanel for its text.
                activeCamera = 15;
                helpPanel.clearChildren();
                if (MainMenu.menuMode == 0) {
                    boolean twoPlayers = gameState.playerMode == 0;
                    String resultText;
                    switch (gameState.lastResult) {
                        case 0:
                            resultText = twoPlayers ? "玩家1赢" : "你赢了";
                            break;
                        case 1:
                            resultText = twoPlayers ? "玩家2赢" : "你输了";
                            break;
                        case 4:
                            resultText = playerLabels[0];
                            break;
                        case 5:
                            resultText = playerLabels[1];
                            break;
                        default:
                            resultText = "ERROR!";
                            break;
                    }
                    helpPanel.addText(menuHeaderStyle, resultText + "|");
                    if (gameState.lastResult == 4 || gameState.lastResult == 5) {
                        helpPanel.addText(menuHeaderStyle, "放弃|");
                    }
                } else if (MainMenu.menuMode == 1) {
                    // Game mode 2 uses the practice heading. Career scenarios also show their
                    // number out of the scenario count.
                    boolean practice = gameState.gameMode == 2;
                    String separator = "||";
                    if (gameState.lastResult == 0) {
                        if (practice) {
                            helpPanel.addText(menuHeaderStyle, "练习" + separator);
                        } else {
                            helpPanel.addText(menuHeaderStyle, "赛事回顾" + separator);
                            helpPanel.addText(menuHeaderStyle, "第 " + (CareerMode.scenarioIndex + 1) + " / " + CareerMode.getScenarioCount() + " 段" + separator);
                        }
                        helpPanel.addText(menuHeaderStyle, "完成||");
                        if (gameState.resultPending) {
                            helpPanel.addText(Screen.titleFont, playerLabels[1] + " 放弃|");
                        }
                    } else {
                        if (practice) {
                            helpPanel.addText(menuHeaderStyle, "练习|");
                        } else {
                            helpPanel.addText(menuHeaderStyle, "赛事回顾|");
                            helpPanel.addText(menuHeaderStyle, "第 " + (CareerMode.scenarioIndex + 1) + " / " + CareerMode.getScenarioCount() + " 段" + "|");
                        }
                        helpPanel.addText(menuHeaderStyle, "失败|");
                        // Failure reasons are tested in order: the clock at exactly 0, too few
                        // points left on the table plus the break to reach minScore, a foul or
                        // missed shot while time remains, a minScore that was not met, and
                        // otherwise a frame that had to be won.
                        if (gameState.timeoutTimer == 0) {
                            helpPanel.addText(Screen.titleFont, "超时");
                        } else if (gameState.turnScore + gameState.remainingScore(gameState.colourOn) < gameState.minScore) {
                            helpPanel.addText(Screen.titleFont, "台面上的分数: " + gameState.remainingScore(gameState.colourOn) + "|");
                            helpPanel.addText(Screen.titleFont, "过关分数: " + gameState.minScore + "|");
                        } else if (gameState.timeoutTimer > 0 && (gameState.foulReason != 0 || gameState.shotResult == 0)) {
                            helpPanel.addText(Screen.titleFont, "你不能犯规或丢球|");
                        } else if (gameState.minScore > 0) {
                            helpPanel.addText(Screen.titleFont, "你没有达到所需分数|");
                        } else {
                            helpPanel.addText(Screen.titleFont, "你必须赢得这局|");
                        }
                        helpPanel.addText(Screen.titleFont, "|重试|");
                    }
                }
                helpPanel.layout();
                break;
            }
            case 15: {
                int character;
                // Unless freePlay is set or levelIndex is 1, the placement comes from the
                // character looked up by name. level picks the portrait frame.
                if (!freePlay && levelIndex != 1) {
                    character = CharacterSelectScreen.indexOfName("FREDDIE");
                } else {
                    character = gameState.level;
                }
                int level = freePlay ? 1 : levelIndex;
                setMessageArea(null, level, character, 0, 0);
                showMessage(message, level, character);
                break;
            }
            case 17:
                foulLabel = buildFoulLabel();
                showRefMessage(foulLabel);
                break;
            case 18: {
                // randomInRange(0, 100) above 50 gives turn 0. Menu mode 1 always starts with turn
                // 0.
                gameState.turn = GameBoard.randomInRange(0, 100) > 50 ? 0 : 1;
                if (MainMenu.menuMode == 1) {
                    gameState.turn = 0;
                }
                // The starting player gets the ball in hand, placeBall(6) runs, and the navigator
                // is refreshed with the active balls.
                gameState.ensureFirstBall();
                gameState.ballInHand = true;
                gameState.settled = false;
                gameState.placeBall(6);
                gameState.navigator.update(gameState.positions, gameState.activeBalls, gameState.activeBalls);
                String starterName = gameState.turn == 0 ? playerLabels[0] : playerLabels[1];
                showRefMessage(starterName + "先开球");
                break;
            }
            default:
                break;
        }
        // With hints on, the help text follows the new phase.
        if (MainMenu.hintsEnabled) {
            updateHelpPanel();
        }
        setActionLabels(phase);
        updateActionLabel();
    }

    /**
     * Projects a ball and tests its whole-pixel position against the screen, keeping 32 pixels
     * clear at the left and right edges.
     */
    private boolean isOnScreen(int ball) {
        Projector.project(tempVector, gameState.positions[ball]);
        int screenX = tempVector[0] < 0 ? -(-tempVector[0] >> 16) : tempVector[0] >> 16;
        int screenY = tempVector[1] < 0 ? -(-tempVector[1] >> 16) : tempVector[1] >> 16;
        return screenX > 32 && screenX < screenWidth - 32 && screenY > 0 && screenY < screenHeight;
    }

    // 将球相对区域位置的向量旋转后，与区域朝向比较夹角
    private boolean isInCameraView(int camera, int ball) {
        // cameraFrames[camera][3] is used as the camera position and [camera][2] as its direction. The
        // ball offset is rotated before the angle is compared.
        scratchVector2[0] = gameState.positions[ball][0] - cameraFrames[camera][3][0];
        scratchVector2[1] = gameState.positions[ball][1] - cameraFrames[camera][3][1];
        scratchVector2[2] = gameState.positions[ball][2] - cameraFrames[camera][3][2];
        Rotator.normalize(scratchVector2, scratchVector2);
        // True when acos of the dot product of the unit offset and the camera direction exceeds
        // 4194304 − 1572864 = 2621440.
        return 4194304 - MathUtil.acos(
                (((scratchVector2[0] ^ cameraFrames[camera][2][0]) & 0x8000000) != 0 ? -(int) ((long) -scratchVector2[0] * cameraFrames[camera][2][0] >> 16)
                        : (int) ((long) scratchVector2[0] * cameraFrames[camera][2][0] >> 16))
                        + (((scratchVector2[1] ^ cameraFrames[camera][2][1]) & 0x8000000) != 0 ? -(int) ((long) -scratchVector2[1] * cameraFrames[camera][2][1] >> 16)
                        : (int) ((long) scratchVector2[1] * cameraFrames[camera][2][1] >> 16))
                        + (((scratchVector2[2] ^ cameraFrames[camera][2][2]) & 0x8000000) != 0 ? -(int) ((long) -scratchVector2[2] * cameraFrames[camera][2][2] >> 16)
                        : (int) ((long) scratchVector2[2] * cameraFrames[camera][2][2] >> 16))) < 1572864;
    }

    private int cameraByMotion(int ball) {
        // For example, a ball moving mainly along x with x < 0 and y between 0 and halfOuterLength
        // gets camera 12, and one moving mainly along y with y ≥ 0 gets camera 8.
        int[] position = gameState.positions[ball];
        int[] velocity = gameState.velocities[ball];
        // When horizontal speed dominates, the camera is picked by x side and by y band, with bands
        // split at -halfOuterLength, 0 and +halfOuterLength. Otherwise only the sign of y matters.
        if ((velocity[0] < 0 ? -velocity[0] : velocity[0]) > (velocity[1] < 0 ? -velocity[1] : velocity[1])) {
            if (position[0] < 0) {
                if (position[1] < -TableGeometry.halfOuterLength) {
                    return 14;
                }
                if (position[1] < 0) {
                    return 11;
                }
                if (position[1] < TableGeometry.halfOuterLength) {
                    return 12;
                }
                return 10;
            }
            if (position[1] < -TableGeometry.halfOuterLength) {
                return 3;
            }
            if (position[1] < 0) {
                return 5;
            }
            if (position[1] < TableGeometry.halfOuterLength) {
                return 4;
            }
            return 7;
        }
        if (position[1] < 0) {
            return 1;
        }
        return 8;
    }

	// picks the camera of the given pocket that sees the ball and the cue ball best
	private int pickPocketCamera(int ball, int pocket) {
		// Each camera scores 0 to 2, one for the ball and one for the cue ball. Because the test
		// is strict, a tie keeps the earlier camera in pocketCameras.
		int best = 0;
		int bestCamera = -1;
		for (int i = 0, length = pocketCameras[pocket].length; i < length; i++) {
			int camera = pocketCameras[pocket][i];
			int count = 0;
			count += (isInCameraView(camera, ball) ? 1 : 0);
			count += (isInCameraView(camera, 0) ? 1 : 0);
			if (count > best) {
				best = count;
				bestCamera = camera;
			}
		}

		// If no camera of the pocket sees either ball, camera 0 is returned rather than -1.
		return bestCamera == -1 ? 0 : bestCamera;
	}

	/**
	 * Chooses the camera that follows a moving ball. A pocket ahead of it picks among that
	 * pocket's cameras; otherwise the ball's position and direction of travel decide.
	 */
	private int selectFollowCamera(int ball) {
		// 327680 is 5.0 in the 16.16 fixed point used here (1.0 is 65536). A result of -1
		// means no pocket was found, so the direction is used instead.
		int pocket = GameBoard.findPocketAhead(ball, 327680);
		if (pocket != -1) {
			return pickPocketCamera(ball, pocket);
		} else {
			return cameraByMotion(ball);
		}
	}

	/**
	 * Empties to, then appends each element of from in order. The elements are shared, not copied.
	 * Nothing happens when either is null, and passing the same Vector for both leaves it empty.
	 */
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
	 * The queue is copied into bestBreakShots only when a new maximum is reached, so bestBreakShots keeps the
	 * longest sequence seen. The copy shares the same snapshot arrays.
	 */
	public static void updateBestBreak(int newValue) {
		if (newValue > bestBreak) {
			bestBreak = newValue;
			copyVector(eventQueue, bestBreakShots);
		}
	}

	// log the current shot into the replay queue
	public static void saveSnapshot() {
		// Shot 0 starts a new replay, so the queue is emptied before the first snapshot goes in.
		if (gameState.frameCount == 0) {
			eventQueue.removeAllElements();
		}
		lastSnapshot = gameState.serialize();
		eventQueue.addElement(lastSnapshot);
	}

	// layout: count byte, then per snapshot a length byte followed by its data
	public static byte[] serializeSnapshots() {
		// Each snapshot takes its length plus one byte, and the count one more. For example,
		// snapshots of 40 and 30 bytes give 1 + 41 + 31 = 73. Count and lengths are narrowed to
		// bytes, and loadSnapshots reads them back as 0..255.
		int size = 0;
		for (int i = 0; i < eventQueue.size(); i++) {
			size += ((byte[]) eventQueue.elementAt(i)).length + 1;
		}
		size++;
		byte[] data = new byte[size];
		data[0] = (byte) eventQueue.size();
		int index = 1;
		for (int i = 0; i < eventQueue.size(); i++) {
			byte[] snapshot = (byte[]) eventQueue.elementAt(i);
			data[index++] = (byte) snapshot.length;
			System.arraycopy(snapshot, 0, data, index, snapshot.length);
			index += snapshot.length;
		}
		return data;
	}

	/**
	 * Rebuilds eventQueue from the serializeSnapshots layout. A read error stops without a message
	 * and keeps the snapshots read so far.
	 */
	public static void loadSnapshots(DataInputStream dis) {
		eventQueue.removeAllElements();
		try {
			int count = dis.readByte() & 0xff;
			for (int i = 0; i < count; i++) {
				int length = dis.readByte() & 0xff;
				byte[] snapshot = new byte[length];
				dis.readFully(snapshot, 0, length);
				eventQueue.addElement(snapshot);
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * Replays from the first shot. The board to return to is none when info is hidden, the board
	 * saved before the last shot in game mode 3, and the current board otherwise.
	 */
	public static void startReplayPlayback() {
		prepareReplay();

		if (isInfoHidden) {
			restoreSnapshot = null;
		} else {
			if (gameState.gameMode == 3)
				restoreSnapshot = savedGameData;
			else
				restoreSnapshot = gameState.serialize();
		}
		gameState.frameCount = 0;
		stepReplay();
	}

	/**
	 * Replays only the last stored shot. The board to return to follows startReplayPlayback's
	 * rule, except that hidden info does not clear it.
	 */
	public static void seekToLastShot() {
		prepareReplay();
		if (gameState.gameMode == 3)
			restoreSnapshot = savedGameData;
		else
			restoreSnapshot = gameState.serialize();
		gameState.frameCount = eventQueue.size() - 1;
		stepReplay();
	}

	// The camera index is forgotten, so the replayed board selects its camera afresh.
	private static void prepareReplay() {
		selectedCamera = -1;
	}

	// go to next shot in replay
	public static boolean stepReplay() {
		// Loads snapshot frameCount, enters the replay phase and applies the shot force with
		// aimVector, shotPower and the offsets as they stand after deserialize, then moves to the
		// next index. Returns false once frameCount reaches the queue size.
		if (gameState.frameCount < eventQueue.size()) {
			gameState.deserialize((byte[]) eventQueue.elementAt(gameState.frameCount));
			gameState.setPhase(7);
			// shotPower is fixed point, and 32768 is 0.5. Anything above that replays at power
			// level 5.
			gameState.powerLevel = shotPower > 32768 ? 5 : 4;
			if (gameState.frameCount == 0) {
				if (MainMenu.menuMode == 3) {
					gameState.turnScore = 0;
					replayStartScore = gameState.scores[gameState.turn];
				}
			}
			gameState.applyForce(aimVector, shotPower, offsetX, offsetY);
			gameState.frameCount++;
			return true;
		}
		return false;
	}

	/**
	 * Ends a replay and goes back to restoreSnapshot. The result screen is queued when the board
	 * is waiting; otherwise phase 6 is set at once, before the board is restored. Menu mode 3 then
	 * leaves the match. Does nothing while info is hidden.
	 */
	public static void applyRestoreSnapshot() {
		if (!isInfoHidden) {
			if (restoreSnapshot != null) {
				if (GameBoard.waiting)
					queuePhase(12);
				else
					gameState.setPhase(6);
				gameState.deserialize(restoreSnapshot);
			}
			if (MainMenu.menuMode == 3)
				onReplayRestored();
		}
	}

	// The replay viewer has no match to go back to, so a skipped replay returns to the menu.
	private static void onReplayRestored() {
		exitMatch();
	}

	/**
	 * Replays from shot 0 with the break score cleared.
	 */
	public static void resetShotIndex() {
		gameState.turnScore = 0;
		seekToShot(0);
	}

	/**
	 * Starts a replay at the given shot. It also ends career mode for this screen and makes the
	 * next paint select its camera again.
	 */
	public static void seekToShot(int seekIndex) {
		careerMatch = false;
		selectedCamera = -1;
		gameState.frameCount = seekIndex;
		stepReplay();
	}

	/**
	 * Sets the rack (0, 1 or 2) and, in game mode 0, deals a two-player table with it. The goal
	 * panel gets the start message.
	 */
	public static void startRound(int rack) {
		playerName = "";
		rackType = rack;
		if (gameState.gameMode == 0) {
			gameState.startGame(rackType, 2);
			gameState.resetBoard();
		}
		messagePanel.clearChildren();
		messagePanel.addText(Screen.menuFont, "祝你好运");
		messagePanel.layout();

	}


	/**
	 * Career mode relaunches the scenario; otherwise the match is reset and the same rack dealt
	 * again.
	 */
	public void restartRound() {
		if (MainMenu.menuMode == 1) {
			CareerMode.launchScenario();
		} else {
			resetMatch();
			startRound(rackType);
		}
	}

	/**
	 * Input layout is [bestOf, framesWon[0], score 0, framesWon[1], score 1, turn score].
	 */
	public static void applyMatchSettings(int[] input) {
		setBestOf(input[0]);
		framesWon[0] = input[1];
		framesWon[1] = input[3];
		gameState.scores[0] = input[2];
		gameState.scores[1] = input[4];
		gameState.turnScore = input[5];
	}

	/**
	 * Starts a career scenario. With a gameFile, the board comes from the first snapshot of that
	 * replay resource, and a name containing time selects game mode 2. Without one, a full table
	 * is dealt and the first turn alternates with stage plus scenario. Then the clock, target,
	 * goal text and match settings are applied.
	 */
	public static void startMatch(String gameFile, int timeLimit, int[] input, int targetScore, boolean challengeMode, boolean rePlace) {
		gameState.gameMode = 0;
		if (gameFile != null) {
			GameApp
					.loadReplay("/" + gameFile);
			gameState.deserialize((byte[]) eventQueue.elementAt(0));
			if (gameFile.indexOf("time") != -1) {
				gameState.gameMode = 2;
				gameState.copyPositions();
			}
			// rackType 2 is the 15-red rack.
			rackType = 2;
			gameState.firstShot = false;
		} else {
			gameState.startGame(2, 2);
			gameState.resetBoard();
			// An even stage plus scenario gives turn 0.
			gameState.turn = (CareerMode.stageIndex + CareerMode.scenarioIndex) % 2 == 0 ? 0 : 1;
		}

		gameState.rePlace = rePlace;

		// timeLimit is in seconds and is stored in milliseconds. A value of 0 stores -1. For
		// example, 90 becomes 90000 ms and is shown as "1:30".
		if (timeLimit == 0) {
			gameState.timeoutTimer = -1;
		} else {
			gameState.timeoutTimer = timeLimit * 1000;
		}
		gameState.minScore = targetScore;
		showPlainMessage(CareerMode.getMatchMessage(CareerMode.stageIndex, CareerMode.scenarioIndex));

		String subTitle = "";

		messagePanel.clearChildren();
		
		messagePanel.addText(menuHeaderStyle, "目标|");
		
		// The goal line names the target score when it is positive, else the time limit when that
		// is positive, else a plain win. For example, 125 seconds reads 2:05.
		messagePanel.addText(Screen.font, 
				(targetScore > 0 ? subTitle + "一杆球: " + targetScore + "|" : (timeLimit > 0 ?
						 subTitle + "时间限制: " + (gameState.timeoutTimer / 60000) + ":" + GameMidlet.padNumber(gameState.timeoutTimer / 1000 % 60, 2, '0') +
						 "|" : subTitle + "胜利")));
		
		messagePanel.layout();
		applyMatchSettings(input);
		// A challenge keeps its input array in challengeSettings and hides the labels.
		isInfoHidden = challengeMode;
		if (challengeMode) {
			challengeSettings = input;
		} else {
			challengeSettings = null;
		}
		updateScoreText();
	}

	// phases that have a controls help text
	public static boolean isHelpPhase() {
		// Phases 2, 3, 4, 8 and 10 have help text. openPauseMenu and paintGameState use the same
		// test.
		return gameState.phase == 2 || gameState.phase == 3 || gameState.phase == 4 || gameState.phase == 8
				|| gameState.phase == 10;
	}

	/**
	 * Refills helpPanel with the text of the current phase; outside the help phases it is left
	 * unchanged. The phase 8 text depends on whether the top view is active.
	 */
	public static void updateHelpPanel() {
		if (isHelpPhase()) {
			helpPanel.clearChildren();
			switch (gameState.phase) {
				case 2:
					helpPanel.addText(Screen.font,
							"方向键上，下或数字键２，８改变瞄准线移动速度||方向键左，右或数字键４，６调整方向");
					break;
				case 3:
					helpPanel.addText(Screen.font,
							"方向键或数字键２，４，６，８改变击球点");
					break;
				case 4:
					helpPanel.addText(Screen.font,
							"方向键上，下或数字键２，８调整力量");
					break;
				case 8:
					if (activeCamera == 0) {
						helpPanel.addText(Screen.font,
								"方向键左，右或数字键４，６移动桌面||按方向键下或数字键８可转换至平视观察");
					} else {
						helpPanel.addText(Screen.font,
								"方向键左，右或数字键４，６可调整平视观察位置||方向键上或数字键２可转换至俯视观察模式||方向键下或数字键８可观察你正瞄准的袋口");
					}
					break;
				case 10:
					helpPanel.addText(Screen.font,
							"方向键或数字键２，４，６，８移动母球||数字键５或中间键击球");
					break;
				default:
					break;
			}
			helpPanel.layout();
		}
	}

	public static void onStart() {
	}

	/**
	 * Starts a countdown of 2000 and makes the next camera check of phases 5 and 7 run at once.
	 */
	public static void startCountdown() {
		countdownTicks = 2000;
		countdownActive = true;
	}

	// scrolls the view so that the given table point comes into the aiming range
	public void scrollToPoint(int[] point) {
		circlePoint[0] = point[0];
		circlePoint[1] = point[1];
		// The point is raised to ball-centre height and projected with an unscrolled viewport.
		circlePoint[2] = TableGeometry.halfLineWidth;
		Projector.setViewport(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		Projector.project(edgeEnds[0], circlePoint);
		int imgY = edgeEnds[0][1] < 0 ? -(-edgeEnds[0][1] >> 16) : edgeEnds[0][1] >> 16;
		imgY -= bandHeight / 2;

		// Maps the point's offset from the centre of the aim band onto -scrollRange..scrollRange before
		// clamping.
		imgY = ((scrollRange << 1) * -imgY / bandHeight);
		if (imgY < -scrollRange) {
			imgY = -scrollRange;
		} else if (imgY > scrollRange) {
			imgY = scrollRange;
		}
		// For example, with bandHeight 200, scrollRange 60 and a 320-pixel screen, a point
		// projected at y 150 is 50 below the band centre, giving 120 × -50 / 200 = -30, and -30 -
		// 60 = -90 as the target scrollY.
		imgY -= (GameScreen.screenHeight - bandHeight) / 2;

		// scrollY moves one pixel per step toward the target and never past it. The step count is
		// the larger of 75 and three times the distance, scaled by frameDelta.
		if (imgY != scrollY) {
			int delta = scrollY - imgY;
			delta = (delta < 0 ? -delta : delta);
			delta *= 3;
			delta = 75 > delta ? 75 : delta;
			// fixed-point scale of the step by the frame factor
			int fixedDelta = delta < 0 ? -(-delta << 16) : delta << 16;
			delta = ((fixedDelta ^ GameMidlet.frameDelta) & 0x8000000) != 0
					? -(int) ((long) -fixedDelta * GameMidlet.frameDelta >> 16)
					: (int) ((long) fixedDelta * GameMidlet.frameDelta >> 16);
			int steps = delta < 0 ? -(-delta >> 16) : delta >> 16;
			for (int i = 0; i < steps; i++) {
				if (imgY < scrollY) {
					scrollY--;
				} else if (imgY > scrollY) {
					scrollY++;
				}
			}
		}
		// The viewport is set again with the new scroll for drawing.
		Projector.setViewport(0, scrollY, GameScreen.screenWidth, GameScreen.screenHeight);
		dirty = true;
	}

	/**
	 * Only the top view scrolls. It follows the selected ball in game mode 1, the nominated ball
	 * in phase 13, the nominated pocket's cushion midpoint in phase 14, the guide's follow point
	 * once settled in phases below 5, and the best candidate ball in other phases except 8. Any
	 * exception sets scrollY back to 0.
	 */
	public void followTarget() {
		if (activeCamera == 0) {
			try {
				if (gameState.gameMode == 1) {
					scrollToPoint(gameState.positions[selectedBall]);
				} 
				else if (gameState.phase == 13) {
					scrollToPoint(gameState.positions[gameState.targetBall]);
				} 
				else if (gameState.phase == 14) {
					scrollToPoint(TableGeometry.cushionMidpoints[gameState.targetPocket]);
				}
				else if (gameState.phase < 5) {
					if (guideSettled) {
						computeFollowPoint(targetPoint, tempPoint);
						if (aimedBall > 0) {
							// keep the target near the aimed ball
							targetPoint[1] = targetPoint[1] < gameState.positions[aimedBall][1] - TableGeometry.halfOuterWidth ?
									gameState.positions[aimedBall][1] - TableGeometry.halfOuterWidth :
									(targetPoint[1] > gameState.positions[aimedBall][1] + TableGeometry.halfOuterWidth ?
											gameState.positions[aimedBall][1] + TableGeometry.halfOuterWidth : targetPoint[1]);
						}
						scrollToPoint(targetPoint);
					}
				} 
				else if (gameState.phase != 8) {
					int target = gameState.bestCandidate();
					scrollToPoint(gameState.positions[target]);
				}
			} catch (Exception ex) {
				scrollY = 0;
				dirty = true;
				ex.printStackTrace();
			}
		}  
	}

	/**
	 * Outside a career scenario, the match ends when one side reaches a majority of bestOf (5
	 * rounds need 3) or when all rounds are played. In a career, it ends only when the last stage
	 * gives a lastResult of 0.
	 */
	private static boolean isMatchOver() {
		if (CareerMode.stageIndex == -1) {
			int needed = (bestOf / 2) + 1;
			if (framesWon[0] < needed && framesWon[1] < needed) {
				return framesWon[0] + framesWon[1] == bestOf;
			}
			return true;
		}
		final int scenarios = CareerMode.getScenarioCount();
		return gameState.lastResult == 0 &&
				CareerMode.scenarioIndex >= scenarios - 1;
	}

    /*
     * Game screen that advances the current game phase from the pressed keys on
     * every tick.
     */

	/**
	 * Skipped entirely while loading; phase handling only happens when transitionState is 0.
	 */
	public void tick() {
		if (GameMidlet.loading)
			return;

		// Zeroing both deltas here, before advanceTransition and the timers, freezes all movement and
		// the countdown for freezeTicks ticks.
		if (freezeTicks > 0) {
			GameMidlet.frameDelta = 0;
			GameMidlet.scaledDelta = 0;
			freezeTicks--;
		}

		// Called before the pause check, so the transition still advances while paused.
		advanceTransition();
		if (paused)
			return;

		// Blinking animation
		blinkTimer += GameMidlet.frameDelta;
		if (blinkTimer > blinkPeriod) {
			blinkOn = !blinkOn;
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

		// scaledDelta, in 16.16, drives every held-key change below.
		int deltaFP = GameMidlet.scaledDelta;

		// Depending on what phase we're at, execute different procedures
		if (transitionState == 0)
			switch (gameState.phase) {
				case 1:
					gameState.updateAimMode();

					// The computer shoots once phaseTimer passes 1.0 if its aim is valid;
					// otherwise the frame ends with the current turn as the result.
					if (GameBoard.autoPlay && !GameBoard.waiting) {
						if (gameState.phaseTimer > 65536) {
							if (GameBoard.aimValid) {
								gameState.shootCue();
								break;
							}
							gameState.endWithResult(GameBoard.turn);
						}
						break;
					}

					// Fire starts placement when the ball is in hand, otherwise aiming.
					if ((keyState & 0x10) != 0 && !fireHeld) {
						if (GameBoard.ballInHand) {
							queuePhase(10);
							break;
						}
						queuePhase(2);
					}
					break;
				case 2:
					// Turn the aim angle
					if ((keyState & 2) != 0) {
						// Fixed-point multiply: the step is deltaFP * SPEED_LEVELS[speedLevel] >>
						// 16, so at level 0 (value 64) a delta of 65536 turns the angle by 64, and
						// at level 3 (16384) by 16384.
						aimAngle += ((deltaFP ^ SPEED_LEVELS[speedLevel]) & 0x8000000) != 0
								? -(int) ((long) -deltaFP * SPEED_LEVELS[speedLevel] >> 16)
								: (int) ((long) deltaFP * SPEED_LEVELS[speedLevel] >> 16);
						guideSettled = false;
					}
					if ((keyState & 4) != 0) {
						aimAngle -= ((deltaFP ^ SPEED_LEVELS[speedLevel]) & 0x8000000) != 0
								? -(int) ((long) -deltaFP * SPEED_LEVELS[speedLevel] >> 16)
								: (int) ((long) deltaFP * SPEED_LEVELS[speedLevel] >> 16);
						guideSettled = false;
					}
					// The angle wraps with a period of 65537, so -10 becomes 65527. aimAngle << 8
					// spreads 0..65536 over 0..16777216, the range in which this class adds
					// 4194304 to sin to get cos.
					while (aimAngle < 0)
						aimAngle += 65537;
					while (aimAngle > 65536)
						aimAngle -= 65537;
					// Fire moves on to the spin setting.
					if ((keyState & 0x10) != 0)
						queuePhase(3);
					break;
				case 3: {
					// Each offset moves by deltaFP while its key is held.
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
					// For example, offsetX 49152 and offsetY 32768 sum past 65536. x is the
					// larger, so offsetY becomes 65536 - 49152 = 16384.
					if (offsetX1 + offsetY1 > 65536) {
						if (offsetX1 > offsetY1)
							offsetY = (offsetY > 0 ? 1 : (offsetY < 0 ? -1 : 0)) * (65536 - offsetX1);
						else
							offsetX = (offsetX > 0 ? 1 : (offsetX < 0 ? -1 : 0)) * (65536 - offsetY1);
					}
					if ((keyState & 0x10) != 0)
						queuePhase(4);
					break;
				}
				case 4:
					// Shoot the ball
					if ((keyState & 0x10) != 0) {
						// settleGuide runs first, so updateGuide no longer runs for the launched
						// shot.
						settleGuide();

						// x is -sin and y is cos of the aim angle.
						aimVector[0] = -MathUtil.sin(aimAngle << 8);
						aimVector[1] = MathUtil.sin((aimAngle << 8) + 4194304);
						// Strength and spin offsets are snapped to steps before launch, not
						// the raw values.
						shotPower = snapToSteps(shotPower, 28);
						offsetX = snapToSteps(offsetX, 3);
						offsetY = snapToSteps(offsetY, 3);
						// Unless the aimed ball counts as special, the ball in hand is cleared and
						// the board saved before launch; phase 6 restores that save in game modes
						// 1, 3 and 4.
						if (!gameState.hasSpecialBall(lastAimedBall)) {
							GameBoard.ballInHand = false;
							savedGameData = gameState.serialize();
						}
						gameState.launch(aimVector, shotPower, offsetX, offsetY);

						// A special ball sends play to nomination in the top view. Ball
						// lastAimedBall (or 0 when it is -1) and the sector it lies in become the
						// targets.
						if (gameState.hasSpecialBall(lastAimedBall)) {
							GameBoard.targetBall = lastAimedBall != -1 ? lastAimedBall : 0;
							GameBoard.targetPocket = TableGeometry.getSector(
									GameBoard.positions[GameBoard.targetBall]);
							activeCamera = 0;
							queuePhase(13);
							break;
						}
						// Otherwise no target is kept and the shot plays out in phase 5.
						GameBoard.targetPocket = -1;
						GameBoard.targetBall = -1;
						queuePhase(5);
						break;
					}

					// Control the strength
					if ((keyState & 1) != 0)
						shotPower += ((deltaFP ^ 0x8000) & 0x8000000) != 0
								? -(int) (-deltaFP * 32768L >> 16)
								: (int) (deltaFP * 32768L >> 16);
					if ((keyState & 8) != 0)
						shotPower -= ((deltaFP ^ 0x8000) & 0x8000000) != 0
								? -(int) (-deltaFP * 32768L >> 16)
								: (int) (deltaFP * 32768L >> 16);
					// Power moves by half of deltaFP per tick while key bit 1 or 8 is held, then
					// is clamped to 0..65536.
					shotPower = shotPower < 0 ? 0 : shotPower > 65536 ? 65536 : shotPower;
					break;
				case 5:
				case 7: {
					// While balls run, the camera check waits for the countdown unless
					// startCountdown forced it.
					if (countdownTicks >= 0 && !countdownActive)
						break;
					if (MathUtil.bitCount(GameBoard.movingMask) >= 5) {
						activeCamera = 0;
						// With five or more balls moving, the top view (activeCamera 0) is used and the next
						// check waits 4000.
						countdownTicks = 4000;
						break;
					}
					// The best candidate ball is followed, and while it is on screen the current
					// camera stays.
					int ball = gameState.bestCandidate();
					if (ball != lastCandidate)
						lastCandidate = ball;
					boolean onScreen = isOnScreen(ball);
					// An index on screen leaves the clock below zero, so the check repeats on the next
					// tick until something changes.
					if (!countdownActive && onScreen)
						break;
					countdownActive = false;
					// Otherwise the follow camera is chosen, and the next check waits 1000.
					activeCamera = selectFollowCamera(ball);
					countdownTicks = 1000;
					break;
				}
				case 6:
					// Fire ends the message. Menu mode 3 leaves the match and a waiting board
					// shows the result. Game modes 0 and 2 go to the next turn, or to the phase 18
					// start after GameBoard.shotDone. Mode 1 restores the saved board for ball
					// selection, and modes 3 and 4 restore it for another try.
					if ((keyState & 0x10) != 0)
						if (MainMenu.menuMode == 3)
							exitMatch();
						else if (GameBoard.waiting)
							queuePhase(12);
						else
							switch (GameBoard.gameMode) {
								case 0:
								case 2:
									clearMessage();
									if (GameBoard.shotDone) {
										queuePhase(18);
										break;
									}
									queuePhase(1);
									break;
								case 1:
									gameState.deserialize(savedGameData);
									queuePhase(9);
									break;
								case 3:
								case 4: {
									// Keep the rack type across the restore
									int tmp = rackType;
									gameState.deserialize(savedGameData);
									rackType = tmp;
									queuePhase(1);
									break;
								}
								default:
									queuePhase(1);
									break;
							}
					// In game mode 0, the computer takes its shot on its own after phaseTimer
					// passes 2.5.
					if (GameBoard.gameMode == 0 && transitionState == 0 && gameState.phaseTimer > 163840) {
						if (GameBoard.autoPlay && !GameBoard.settled && !GameBoard.waiting
								&& MainMenu.menuMode != 3)
							gameState.shootCue();
					}
					break;
				case 8:
					// Scrolling only works in the top view.
					if (activeCamera == 0) {
						if ((keyState & 2) != 0) {
							scrollY += 8;
							dirty = true;
						}
						if ((keyState & 4) != 0) {
							scrollY -= 8;
							dirty = true;
						}
						// Scroll range is the window -scrollRange..scrollRange moved left by
						// bandOffsetY; each key press moves it 8.
						scrollY = scrollY < -scrollRange - bandOffsetY ? -scrollRange - bandOffsetY
								: scrollY > scrollRange - bandOffsetY ? scrollRange - bandOffsetY : scrollY;
						Projector.setViewport(0, scrollY, screenWidth, screenHeight);
					}
					break;
				case 9:
					if ((keyState & 0x10) != 0)
						queuePhase(10);
					break;
				// Places the selected ball. It is marked active at ball-centre height and moved by
				// the held keys along lateralDrive and forwardDrive, 10.0 per unit of deltaFP.
				case 10: {
					// Make sure to set the ball to placement mode
					GameBoard.activeBalls |= (1 << selectedBall);
					GameBoard.positions[selectedBall][2] = TableGeometry.halfLineWidth;
					int forwardPart = 0;
					int lateralPart = 0;
					if ((keyState & 2) != 0) {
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
					GameBoard.positions[selectedBall][0] += ((lateralDrive[0] ^ lateralPart) & 0x8000000) != 0
							? -(int) ((long) -lateralDrive[0] * lateralPart >> 16)
							: (int) ((long) lateralDrive[0] * lateralPart >> 16);
					GameBoard.positions[selectedBall][1] += ((lateralDrive[1] ^ lateralPart) & 0x8000000) != 0
							? -(int) ((long) -lateralDrive[1] * lateralPart >> 16)
							: (int) ((long) lateralDrive[1] * lateralPart >> 16);
					GameBoard.positions[selectedBall][0] += ((forwardDrive[0] ^ forwardPart) & 0x8000000) != 0
							? -(int) ((long) -forwardDrive[0] * forwardPart >> 16)
							: (int) ((long) forwardDrive[0] * forwardPart >> 16);
					GameBoard.positions[selectedBall][1] += ((forwardDrive[1] ^ forwardPart) & 0x8000000) != 0
							? -(int) ((long) -forwardDrive[1] * forwardPart >> 16)
							: (int) ((long) forwardDrive[1] * forwardPart >> 16);

					// Keep the ball inside the allowed area
					if (GameBoard.gameMode != 1 && GameBoard.isTableClear()) {
						// With the table clear, outside game mode 1, the ball is held in the D:
						// first a box, then a circle of dRadius around headPoint.
						GameBoard.positions[selectedBall][0] = GameBoard.positions[selectedBall][0] < -TableGeometry.dRadius
								? -TableGeometry.dRadius
								: GameBoard.positions[selectedBall][0] > TableGeometry.dRadius
										? TableGeometry.dRadius
										: GameBoard.positions[selectedBall][0];
						// y is held between -baulkLineY - dRadius and -baulkLineY, and x
						// within ±dRadius.
						GameBoard.positions[selectedBall][1] = GameBoard.positions[selectedBall][1] < -TableGeometry.baulkLineY
								- TableGeometry.dRadius ? -TableGeometry.baulkLineY
										- TableGeometry.dRadius
										: GameBoard.positions[selectedBall][1] > -TableGeometry.baulkLineY
												? -TableGeometry.baulkLineY
												: GameBoard.positions[selectedBall][1];

						offsetVector[0] = GameBoard.positions[selectedBall][0] - TableGeometry.headPoint[0];
						offsetVector[1] = GameBoard.positions[selectedBall][1] - TableGeometry.headPoint[1];

						// When the offset from headPoint is too long, the offset is rescaled by
						// dRadius in fixed point and added back to headPoint.
						if (Rotator.normalize(offsetVector, offsetVector) > TableGeometry.dRadius) {
							GameBoard.positions[selectedBall][0] = TableGeometry.headPoint[0]
									+ (((offsetVector[0] ^ TableGeometry.dRadius) & 0x8000000) != 0
											? -(int) ((long) -offsetVector[0] * TableGeometry.dRadius >> 16)
											: (int) ((long) offsetVector[0] * TableGeometry.dRadius >> 16));
							GameBoard.positions[selectedBall][1] = TableGeometry.headPoint[1]
									+ (((offsetVector[1] ^ TableGeometry.dRadius) & 0x8000000) != 0
											? -(int) ((long) -offsetVector[1] * TableGeometry.dRadius >> 16)
											: (int) ((long) offsetVector[1] * TableGeometry.dRadius >> 16));
						}
					} else if (GameBoard.gameMode != 1
							&& (gameState.isReadyForShot() || !GameBoard.isNetworkGame())) {
						// The ball may go anywhere across the width, but only from
						// -halfLengthLimit up to -baulkLineY.
						GameBoard.positions[selectedBall][1] = GameBoard.positions[selectedBall][1] < -TableGeometry.halfLengthLimit
								? -TableGeometry.halfLengthLimit
								: GameBoard.positions[selectedBall][1] > -TableGeometry.baulkLineY ? -TableGeometry.baulkLineY
										: GameBoard.positions[selectedBall][1];
						GameBoard.positions[selectedBall][0] = GameBoard.positions[selectedBall][0] < -TableGeometry.halfWidthLimit
								? -TableGeometry.halfWidthLimit
								: GameBoard.positions[selectedBall][0] > TableGeometry.halfWidthLimit ? TableGeometry.halfWidthLimit
										: GameBoard.positions[selectedBall][0];
					} else {
						// The remaining cases only keep the ball within the playing-area limits.
						GameBoard.positions[selectedBall][0] = GameBoard.positions[selectedBall][0] < -TableGeometry.halfWidthLimit
								? -TableGeometry.halfWidthLimit
								: GameBoard.positions[selectedBall][0] > TableGeometry.halfWidthLimit ? TableGeometry.halfWidthLimit
										: GameBoard.positions[selectedBall][0];
						GameBoard.positions[selectedBall][1] = GameBoard.positions[selectedBall][1] < -TableGeometry.halfLengthLimit
								? -TableGeometry.halfLengthLimit
								: GameBoard.positions[selectedBall][1] > TableGeometry.halfLengthLimit ? TableGeometry.halfLengthLimit
										: GameBoard.positions[selectedBall][1];
					}
					// The new position goes through separateBall before fire is checked.
					gameState.separateBall(GameBoard.positions[selectedBall], selectedBall);

					// Fire in game mode 1 goes to ball selection, otherwise to aiming.
					if ((keyState & 0x10) != 0) {
						if (GameBoard.gameMode == 1) {
							queuePhase(9);
							break;
						}
						queuePhase(2);
					}
					break;
				}
				case 11:
					if ((keyState & 0x10) != 0) {
						onStart();
					}
					break;
				case 12:
					// Fire after 1.0 of phaseTimer: career mode resets and advances the scenario
					// unless the match is over, menu mode 0 plays another frame until one side has
					// a majority, and any other case leaves the match.
					if ((keyState & 0x10) != 0 && gameState.phaseTimer > 65536) {
						if (MainMenu.menuMode == 1) {
							if (!isMatchOver()) {
								int winner = GameBoard.lastResult;
								resetMatch();
								CareerMode.advanceScenario(winner == 0);
								break;
							}
							exitMatch();
							break;
						}
						if (MainMenu.menuMode == 0) {
							// Match goes on until a player reaches bestOf / 2 + 1 frames;
							// with 3 rounds that is 2.
							if (framesWon[0] < (bestOf / 2) + 1
									&& framesWon[1] < (bestOf / 2) + 1) {
								resetMatch();
								break;
							}
							exitMatch();
							break;
						}
						exitMatch();
					}
					break;
				case 16:
					// Fire after 1.0 leaves the stats screen.
					if ((keyState & 0x10) != 0 && gameState.phaseTimer > 65536)
						exitMatch();
					break;
				case 18:
					// Fire clears the start message and begins the first turn.
					if ((keyState & 0x10) != 0) {
						clearMessage();
						GameBoard.shotDone = false;
						queuePhase(1);
					}
					break;
				default:
					break;
			}

		// The board's own update for the phase runs only when no fade is in progress.
		if (transitionState == 0)
			gameState.tickPhase();

		// updateGuide() runs for transitionState 0 or 1, only in phases 2 to 4, only while the guide is not settled and
		// the board not auto-playing.
		if ((transitionState == 0 || transitionState == 1) && !guideSettled) {
			if (!GameBoard.autoPlay && gameState.phase >= 2 && gameState.phase <= 4)
				updateGuide();
		}
	}

	// Fire in the power phase makes the aim final, so updateGuide() no longer redraws the aim line;
	// enterPhase(1) unlocks it for the next turn.
	private void settleGuide() {
		guideSettled = true;
	}


	public void loadCameras()
	{
        // Reads /cameras.bin: an int count, then for each camera four rows of three ints and a
        // field-of-view int. Each camera's z position is lowered by cameraZOffset, and its
        // resource paths are built from its index. The fields of view of slots 0 to 5 are then
        // scaled, so the file must hold at least six cameras. Last, the 16 cameraFrames are copied
        // from their source cameras and mirrored where needed.
        InputStream resourceAsStream = GameMidlet.instance.getClass().getResourceAsStream("/cameras.bin");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            int size = stream.readInt();
            cameras = new int[size][4][3];
            cameraFov = new int[size];
            cameraPaths = new String[size];
            cushionPaths = new String[size];
            cushionBackgroundPaths = new String[size];
            backgroundPaths = new String[size];
            for (int cam = 0; cam < size; ++cam) {
                for (int row = 0; row < 4; ++row) {
                    for (int col = 0; col < 3; ++col) {
                        cameras[cam][row][col] = stream.readInt();
                        if (row == 3 && col == 2) {
                            cameras[cam][row][col] -= cameraZOffset;
                        }
                    }
                }
                cameraFov[cam] = stream.readInt();
                GameScreen2.cameraPaths[cam] = "/cam_" + cam;
                GameScreen2.cushionPaths[cam] = GameScreen2.cameraPaths[cam] + "-cushion";
                GameScreen2.cushionBackgroundPaths[cam] = "/bgc_" + cam + "a.png";
                GameScreen2.backgroundPaths[cam] = "/bg_" + cam + "a.png";
            }
        }
        catch (IOException ex) {}
        // A read error stops loading without a message, and entries not yet read stay zero.
        try {
            stream.close();
        } catch (IOException ex) {}
        // Per-slot widening factors; for example, slot 0's field of view is multiplied by 1.32.
        cameraFov[0] = ((cameraFov[0] ^ MathUtil.parseFixed("1.32")) & 0x8000000) != 0 ? -(int) ((long) -cameraFov[0] * MathUtil.parseFixed("1.32") >> 16) : (int) ((long) cameraFov[0] * MathUtil.parseFixed("1.32") >> 16);
        cameraFov[1] = ((cameraFov[1] ^ MathUtil.parseFixed("1.30")) & 0x8000000) != 0 ? -(int) ((long) -cameraFov[1] * MathUtil.parseFixed("1.30") >> 16) : (int) ((long) cameraFov[1] * MathUtil.parseFixed("1.30") >> 16);
        cameraFov[2] = ((cameraFov[2] ^ MathUtil.parseFixed("1.25")) & 0x8000000) != 0 ? -(int) ((long) -cameraFov[2] * MathUtil.parseFixed("1.25") >> 16) : (int) ((long) cameraFov[2] * MathUtil.parseFixed("1.25") >> 16);
        cameraFov[3] = ((cameraFov[3] ^ MathUtil.parseFixed("1.25")) & 0x8000000) != 0 ? -(int) ((long) -cameraFov[3] * MathUtil.parseFixed("1.25") >> 16) : (int) ((long) cameraFov[3] * MathUtil.parseFixed("1.25") >> 16);
        cameraFov[4] = ((cameraFov[4] ^ MathUtil.parseFixed("1.25")) & 0x8000000) != 0 ? -(int) ((long) -cameraFov[4] * MathUtil.parseFixed("1.25") >> 16) : (int) ((long) cameraFov[4] * MathUtil.parseFixed("1.25") >> 16);
        cameraFov[5] = ((cameraFov[5] ^ MathUtil.parseFixed("1.25")) & 0x8000000) != 0 ? -(int) ((long) -cameraFov[5] * MathUtil.parseFixed("1.25") >> 16) : (int) ((long) cameraFov[5] * MathUtil.parseFixed("1.25") >> 16);
        // Frames 8, 9, 10 and 12 negate x and y of every row, a half turn about z. Frames 11, 13
        // and 14 negate x of rows 1 to 3 and frames 4, 6 and 7 negate y; both groups then rebuild
        // row 0 as row 1 × row 2 from the mirrored rows.
        for (int i = 0; i < GameScreen2.cameraSources.length; ++i) {
            Projector.copy(GameScreen2.cameraFrames[i], cameras[GameScreen2.cameraSources[i]]);
            switch (i) {
                case 8:
                case 9:
                case 10:
                case 12:
                case 17:
                case 18: {
                    final int[] array = GameScreen2.cameraFrames[i][0];
                    array[0] = ((array[0] ^ GameScreen2.mirrorXY[0]) & 0x8000000) != 0 ? -(int)((long)(-array[0]) * GameScreen2.mirrorXY[0] >> 16) : (int)((long)array[0] * GameScreen2.mirrorXY[0] >> 16);
                    final int[] array2 = GameScreen2.cameraFrames[i][0];
                    array2[1] = ((array2[1] ^ GameScreen2.mirrorXY[1]) & 0x8000000) != 0 ? -(int)((long)(-array2[1]) * GameScreen2.mirrorXY[1] >> 16) : (int)((long)array2[1] * GameScreen2.mirrorXY[1] >> 16);
                    final int[] array3 = GameScreen2.cameraFrames[i][0];
                    array3[2] = ((array3[2] ^ GameScreen2.mirrorXY[2]) & 0x8000000) != 0 ? -(int)((long)(-array3[2]) * GameScreen2.mirrorXY[2] >> 16) : (int)((long)array3[2] * GameScreen2.mirrorXY[2] >> 16);
                    final int[] array4 = GameScreen2.cameraFrames[i][1];
                    array4[0] = ((array4[0] ^ GameScreen2.mirrorXY[0]) & 0x8000000) != 0 ? -(int)((long)(-array4[0]) * GameScreen2.mirrorXY[0] >> 16) : (int)((long)array4[0] * GameScreen2.mirrorXY[0] >> 16);
                    final int[] array5 = GameScreen2.cameraFrames[i][1];
                    array5[1] = ((array5[1] ^ GameScreen2.mirrorXY[1]) & 0x8000000) != 0 ? -(int)((long)(-array5[1]) * GameScreen2.mirrorXY[1] >> 16) : (int)((long)array5[1] * GameScreen2.mirrorXY[1] >> 16);
                    final int[] array6 = GameScreen2.cameraFrames[i][1];
                    array6[2] = ((array6[2] ^ GameScreen2.mirrorXY[2]) & 0x8000000) != 0 ? -(int)((long)(-array6[2]) * GameScreen2.mirrorXY[2] >> 16) : (int)((long)array6[2] * GameScreen2.mirrorXY[2] >> 16);
                    final int[] array7 = GameScreen2.cameraFrames[i][2];
                    array7[0] = ((array7[0] ^ GameScreen2.mirrorXY[0]) & 0x8000000) != 0 ? -(int)((long)(-array7[0]) * GameScreen2.mirrorXY[0] >> 16) : (int)((long)array7[0] * GameScreen2.mirrorXY[0] >> 16);
                    final int[] array8 = GameScreen2.cameraFrames[i][2];
                    array8[1] = ((array8[1] ^ GameScreen2.mirrorXY[1]) & 0x8000000) != 0 ? -(int)((long)(-array8[1]) * GameScreen2.mirrorXY[1] >> 16) : (int)((long)array8[1] * GameScreen2.mirrorXY[1] >> 16);
                    final int[] array9 = GameScreen2.cameraFrames[i][2];
                    array9[2] = ((array9[2] ^ GameScreen2.mirrorXY[2]) & 0x8000000) != 0 ? -(int)((long)(-array9[2]) * GameScreen2.mirrorXY[2] >> 16) : (int)((long)array9[2] * GameScreen2.mirrorXY[2] >> 16);
                    final int[] array10 = GameScreen2.cameraFrames[i][3];
                    array10[0] = ((array10[0] ^ GameScreen2.mirrorXY[0]) & 0x8000000) != 0 ? -(int)((long)(-array10[0]) * GameScreen2.mirrorXY[0] >> 16) : (int)((long)array10[0] * GameScreen2.mirrorXY[0] >> 16);
                    final int[] array11 = GameScreen2.cameraFrames[i][3];
                    array11[1] = ((array11[1] ^ GameScreen2.mirrorXY[1]) & 0x8000000) != 0 ? -(int)((long)(-array11[1]) * GameScreen2.mirrorXY[1] >> 16) : (int)((long)array11[1] * GameScreen2.mirrorXY[1] >> 16);
                    final int[] array12 = GameScreen2.cameraFrames[i][3];
                    array12[2] = ((array12[2] ^ GameScreen2.mirrorXY[2]) & 0x8000000) != 0 ? -(int)((long)(-array12[2]) * GameScreen2.mirrorXY[2] >> 16) : (int)((long)array12[2] * GameScreen2.mirrorXY[2] >> 16);
                    break;
                }
                case 11:
                case 13:
                case 14:
                case 16: {
                    final int[] array13 = GameScreen2.cameraFrames[i][1];
                    array13[0] = ((array13[0] ^ GameScreen2.mirrorX[0]) & 0x8000000) != 0 ? -(int)((long)(-array13[0]) * GameScreen2.mirrorX[0] >> 16) : (int)((long)array13[0] * GameScreen2.mirrorX[0] >> 16);
                    final int[] array14 = GameScreen2.cameraFrames[i][1];
                    array14[1] = ((array14[1] ^ GameScreen2.mirrorX[1]) & 0x8000000) != 0 ? -(int)((long)(-array14[1]) * GameScreen2.mirrorX[1] >> 16) : (int)((long)array14[1] * GameScreen2.mirrorX[1] >> 16);
                    final int[] array15 = GameScreen2.cameraFrames[i][1];
                    array15[2] = ((array15[2] ^ GameScreen2.mirrorX[2]) & 0x8000000) != 0 ? -(int)((long)(-array15[2]) * GameScreen2.mirrorX[2] >> 16) : (int)((long)array15[2] * GameScreen2.mirrorX[2] >> 16);
                    final int[] array16 = GameScreen2.cameraFrames[i][2];
                    array16[0] = ((array16[0] ^ GameScreen2.mirrorX[0]) & 0x8000000) != 0 ? -(int)((long)(-array16[0]) * GameScreen2.mirrorX[0] >> 16) : (int)((long)array16[0] * GameScreen2.mirrorX[0] >> 16);
                    final int[] array17 = GameScreen2.cameraFrames[i][2];
                    array17[1] = ((array17[1] ^ GameScreen2.mirrorX[1]) & 0x8000000) != 0 ? -(int)((long)(-array17[1]) * GameScreen2.mirrorX[1] >> 16) : (int)((long)array17[1] * GameScreen2.mirrorX[1] >> 16);
                    final int[] array18 = GameScreen2.cameraFrames[i][2];
                    array18[2] = ((array18[2] ^ GameScreen2.mirrorX[2]) & 0x8000000) != 0 ? -(int)((long)(-array18[2]) * GameScreen2.mirrorX[2] >> 16) : (int)((long)array18[2] * GameScreen2.mirrorX[2] >> 16);
                    // Rebuild the first axis as the cross product of the other two
                    GameScreen2.cameraFrames[i][0][0] = (((GameScreen2.cameraFrames[i][1][1] ^ GameScreen2.cameraFrames[i][2][2]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][1]) * GameScreen2.cameraFrames[i][2][2] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][1] * GameScreen2.cameraFrames[i][2][2] >> 16)) - (((GameScreen2.cameraFrames[i][1][2] ^ GameScreen2.cameraFrames[i][2][1]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][2]) * GameScreen2.cameraFrames[i][2][1] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][2] * GameScreen2.cameraFrames[i][2][1] >> 16));
                    GameScreen2.cameraFrames[i][0][1] = (((GameScreen2.cameraFrames[i][1][2] ^ GameScreen2.cameraFrames[i][2][0]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][2]) * GameScreen2.cameraFrames[i][2][0] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][2] * GameScreen2.cameraFrames[i][2][0] >> 16)) - (((GameScreen2.cameraFrames[i][1][0] ^ GameScreen2.cameraFrames[i][2][2]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][0]) * GameScreen2.cameraFrames[i][2][2] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][0] * GameScreen2.cameraFrames[i][2][2] >> 16));
                    GameScreen2.cameraFrames[i][0][2] = (((GameScreen2.cameraFrames[i][1][0] ^ GameScreen2.cameraFrames[i][2][1]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][0]) * GameScreen2.cameraFrames[i][2][1] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][0] * GameScreen2.cameraFrames[i][2][1] >> 16)) - (((GameScreen2.cameraFrames[i][1][1] ^ GameScreen2.cameraFrames[i][2][0]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][1]) * GameScreen2.cameraFrames[i][2][0] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][1] * GameScreen2.cameraFrames[i][2][0] >> 16));
                    final int[] array19 = GameScreen2.cameraFrames[i][3];
                    array19[0] = ((array19[0] ^ GameScreen2.mirrorX[0]) & 0x8000000) != 0 ? -(int)((long)(-array19[0]) * GameScreen2.mirrorX[0] >> 16) : (int)((long)array19[0] * GameScreen2.mirrorX[0] >> 16);
                    final int[] array20 = GameScreen2.cameraFrames[i][3];
                    array20[1] = ((array20[1] ^ GameScreen2.mirrorX[1]) & 0x8000000) != 0 ? -(int)((long)(-array20[1]) * GameScreen2.mirrorX[1] >> 16) : (int)((long)array20[1] * GameScreen2.mirrorX[1] >> 16);
                    final int[] array21 = GameScreen2.cameraFrames[i][3];
                    array21[2] = ((array21[2] ^ GameScreen2.mirrorX[2]) & 0x8000000) != 0 ? -(int)((long)(-array21[2]) * GameScreen2.mirrorX[2] >> 16) : (int)((long)array21[2] * GameScreen2.mirrorX[2] >> 16);
                    break;
                }
                case 4:
                case 6:
                case 7:
                case 19: {
                    final int[] array22 = GameScreen2.cameraFrames[i][1];
                    array22[0] = ((array22[0] ^ GameScreen2.mirrorY[0]) & 0x8000000) != 0 ? -(int)((long)(-array22[0]) * GameScreen2.mirrorY[0] >> 16) : (int)((long)array22[0] * GameScreen2.mirrorY[0] >> 16);
                    final int[] array23 = GameScreen2.cameraFrames[i][1];
                    array23[1] = ((array23[1] ^ GameScreen2.mirrorY[1]) & 0x8000000) != 0 ? -(int)((long)(-array23[1]) * GameScreen2.mirrorY[1] >> 16) : (int)((long)array23[1] * GameScreen2.mirrorY[1] >> 16);
                    final int[] array24 = GameScreen2.cameraFrames[i][1];
                    array24[2] = ((array24[2] ^ GameScreen2.mirrorY[2]) & 0x8000000) != 0 ? -(int)((long)(-array24[2]) * GameScreen2.mirrorY[2] >> 16) : (int)((long)array24[2] * GameScreen2.mirrorY[2] >> 16);
                    final int[] array25 = GameScreen2.cameraFrames[i][2];
                    array25[0] = ((array25[0] ^ GameScreen2.mirrorY[0]) & 0x8000000) != 0 ? -(int)((long)(-array25[0]) * GameScreen2.mirrorY[0] >> 16) : (int)((long)array25[0] * GameScreen2.mirrorY[0] >> 16);
                    final int[] array26 = GameScreen2.cameraFrames[i][2];
                    array26[1] = ((array26[1] ^ GameScreen2.mirrorY[1]) & 0x8000000) != 0 ? -(int)((long)(-array26[1]) * GameScreen2.mirrorY[1] >> 16) : (int)((long)array26[1] * GameScreen2.mirrorY[1] >> 16);
                    final int[] array27 = GameScreen2.cameraFrames[i][2];
                    array27[2] = ((array27[2] ^ GameScreen2.mirrorY[2]) & 0x8000000) != 0 ? -(int)((long)(-array27[2]) * GameScreen2.mirrorY[2] >> 16) : (int)((long)array27[2] * GameScreen2.mirrorY[2] >> 16);
                    // Rebuild the first axis as the cross product of the other two
                    GameScreen2.cameraFrames[i][0][0] = (((GameScreen2.cameraFrames[i][1][1] ^ GameScreen2.cameraFrames[i][2][2]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][1]) * GameScreen2.cameraFrames[i][2][2] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][1] * GameScreen2.cameraFrames[i][2][2] >> 16)) - (((GameScreen2.cameraFrames[i][1][2] ^ GameScreen2.cameraFrames[i][2][1]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][2]) * GameScreen2.cameraFrames[i][2][1] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][2] * GameScreen2.cameraFrames[i][2][1] >> 16));
                    GameScreen2.cameraFrames[i][0][1] = (((GameScreen2.cameraFrames[i][1][2] ^ GameScreen2.cameraFrames[i][2][0]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][2]) * GameScreen2.cameraFrames[i][2][0] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][2] * GameScreen2.cameraFrames[i][2][0] >> 16)) - (((GameScreen2.cameraFrames[i][1][0] ^ GameScreen2.cameraFrames[i][2][2]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][0]) * GameScreen2.cameraFrames[i][2][2] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][0] * GameScreen2.cameraFrames[i][2][2] >> 16));
                    GameScreen2.cameraFrames[i][0][2] = (((GameScreen2.cameraFrames[i][1][0] ^ GameScreen2.cameraFrames[i][2][1]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][0]) * GameScreen2.cameraFrames[i][2][1] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][0] * GameScreen2.cameraFrames[i][2][1] >> 16)) - (((GameScreen2.cameraFrames[i][1][1] ^ GameScreen2.cameraFrames[i][2][0]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][1]) * GameScreen2.cameraFrames[i][2][0] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][1] * GameScreen2.cameraFrames[i][2][0] >> 16));
                    final int[] array28 = GameScreen2.cameraFrames[i][3];
                    array28[0] = ((array28[0] ^ GameScreen2.mirrorY[0]) & 0x8000000) != 0 ? -(int)((long)(-array28[0]) * GameScreen2.mirrorY[0] >> 16) : (int)((long)array28[0] * GameScreen2.mirrorY[0] >> 16);
                    final int[] array29 = GameScreen2.cameraFrames[i][3];
                    array29[1] = ((array29[1] ^ GameScreen2.mirrorY[1]) & 0x8000000) != 0 ? -(int)((long)(-array29[1]) * GameScreen2.mirrorY[1] >> 16) : (int)((long)array29[1] * GameScreen2.mirrorY[1] >> 16);
                    final int[] array30 = GameScreen2.cameraFrames[i][3];
                    array30[2] = ((array30[2] ^ GameScreen2.mirrorY[2]) & 0x8000000) != 0 ? -(int)((long)(-array30[2]) * GameScreen2.mirrorY[2] >> 16) : (int)((long)array30[2] * GameScreen2.mirrorY[2] >> 16);
                    break;
                }
            }
        }
    }

    /**
     * Makes a camera current, and does nothing when it already is. Otherwise it sets the
     * background, builds the view and projection matrices from the frame and its source slot, sets
     * the ground directions used to move and select balls, and updates the shading of active balls
     * that isPocketBall accepts.
     */
    public void selectCamera(final int camera) {
        if (GameScreen2.selectedCamera == camera) {
            return;
        }
        GameScreen2.selectedCamera = camera;
        this.setBackground(camera);
        GameScreen2.cameraMatrix = GameScreen2.cameraFrames[camera];
        final int source = GameScreen2.cameraSources[camera];
        Projector.setView(GameScreen2.viewMatrix, GameScreen2.cameraMatrix[3], GameScreen2.cameraMatrix[0], GameScreen2.cameraMatrix[1], GameScreen2.cameraMatrix[2]);
        Projector.setProjection(GameScreen2.projectionMatrix, GameScreen2.projectionNear[source], GameScreen2.projectionFar[source], GameScreen2.cameraFov[source], GameScreen2.aspectRatio);
        Projector.combine(GameScreen2.viewMatrix, GameScreen2.projectionMatrix, GameScreen2.cameraMatrix[3]);
        // Frame 0 takes its ground direction from row 1 and is offset by scrollY. Every other
        // frame uses row 2 and a viewport at the top.
        if (camera == 0) {
            Rotator.normalizeXY(GameScreen2.lateralDrive, GameScreen2.cameraMatrix[1]);
            Projector.setViewport(0, GameScreen2.scrollY, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        else {
            Rotator.normalizeXY(GameScreen2.lateralDrive, GameScreen2.cameraMatrix[2]);
            Projector.setViewport(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        // forwardDrive always comes from row 0, which the single-axis mirror cases rebuild.
        Rotator.normalizeXY(GameScreen2.forwardDrive, GameScreen2.cameraFrames[camera][0]);
        for (int i = 0; i < GameScreen2.gameState.ballCount; ++i) {
            if ((GameScreen2.gameState.activeBalls & 1 << i) != 0x0 && GameScreen2.gameState.isPocketBall(i)) {
                this.updateShade(i);
            }
        }
    }

    /**
     * Finds the nearest other active ball within 45° of direction from ball, or of the opposite
     * direction when reverse is set, using x/y distances. Returns ball itself when none qualifies,
     * so the selection stays put.
     */
    public static int findNearestBall(final int ball, final int[] direction, final boolean reverse) {
        int bestDistance = Integer.MAX_VALUE;
        int best = ball;
        for (int i = 0; i < GameScreen2.gameState.ballCount; ++i) {
            if ((GameScreen2.gameState.activeBalls & 1 << i) != 0x0) {
                if (i != ball) {
                    // scratchDiff is a shared static scratch array. Only x and y are filled, and the
                    // call is not reentrant.
                    GameScreen2.scratchDiff[0] = GameScreen2.gameState.positions[i][0] - GameScreen2.gameState.positions[ball][0];
                    GameScreen2.scratchDiff[1] = GameScreen2.gameState.positions[i][1] - GameScreen2.gameState.positions[ball][1];
                    final int length = Rotator.normalizeXY(GameScreen2.scratchDiff, GameScreen2.scratchDiff);
                    int dot = ((GameScreen2.scratchDiff[0] ^ direction[0]) & 0x8000000) != 0x0 ? (-(int)((long)(-GameScreen2.scratchDiff[0]) * direction[0] >> 16)) : ((int)((long)GameScreen2.scratchDiff[0] * direction[0] >> 16));
                    dot += (((GameScreen2.scratchDiff[1] ^ direction[1]) & 0x8000000) != 0x0 ? (-(int)((long)(-GameScreen2.scratchDiff[1]) * direction[1] >> 16)) : ((int)((long)GameScreen2.scratchDiff[1] * direction[1] >> 16)));
                    if (reverse) {
                        dot = -dot;
                    }
                    // 46341 is cos(45 degrees) in 16.16 fixed point
                    if (dot >= 46341 && length < bestDistance) {
                        bestDistance = length;
                        best = i;
                    }
                }
            }
        }
        return best;
    }

    static {
        // Runs after the field initializers above, so these three arrays are replaced by fresh
        // ones of the same sizes.
        GameScreen2.lateralDrive = new int[2];
        GameScreen2.forwardDrive = new int[2];
        GameScreen2.scratchDiff = new int[3];
    }


	/**
	 * Fills outPoint with the point the top view should look at and leaves a direction in out.
	 * When a ball is aimed at and its path is within about 75.5° of the aim (dot above 0.25), the
	 * point is the first cushion hit along that path; otherwise it is the contact point.
	 */
	public static void computeFollowPoint(int[] outPoint, int[] out) {
		// Normalized direction of the struck ball
		out[0] = struckGuideEnd[0] - struckBallStart[0];
		out[1] = struckGuideEnd[1] - struckBallStart[1];

		Rotator.normalize(out, out);

		// Fixed-point dot product of the struck ball direction with the aim vector
		int dot = ((out[0] ^ aimVector[0]) & 0x08000000) != 0 ? -(int)((-out[0]*(long)aimVector[0]) >> 16) : (int)((out[0]*(long)aimVector[0]) >> 16);
		dot=dot+(((out[1] ^ aimVector[1]) & 0x08000000) != 0 ? -(int)((-out[1]*(long)aimVector[1]) >> 16) : (int)((out[1]*(long)aimVector[1]) >> 16));

		if (aimedBall != -1 && dot > 16384)
		{
			TableGeometry.findNearestCushionHit(outPoint, struckBallStart, out);
		} else {
			// Direction from ball 0 to the contact point
			out[0] = contactPoint[0]-gameState.positions[0][0];
			out[1] = contactPoint[1]-gameState.positions[0][1];
			Rotator.normalize(out,out);
			outPoint[0]=contactPoint[0];
			outPoint[1]=contactPoint[1];
		}
	}


	/**
	 * Picks the camera in [startIndex, endIndex) whose look point lies near the follow point and
	 * whose direction gives the smallest dot product with the line from the struck ball to that
	 * look point. Only x and y are used.
	 */
	public static int findBestCamera(int startIndex, int endIndex)
	{
		int bestCamera = 0;
		// Starts at 1.0, so a camera wins only when its dot is strictly below 1.0. When no camera
		// qualifies, 0 is returned.
		int best = 65536;
		int dot;

		// targetPoint is refreshed first, and tempPoint is then reused as scratch.
		computeFollowPoint(targetPoint, tempPoint);

		for (int i = startIndex; i < endIndex; i++) {
			Rotator.normalize(cameraDirection, cameraFrames[i][2]);

			if (i != 1 && i != 8)
			{
				// The candidate point lies half of halfOuterWidth along the camera's normalized
				// direction.
				scratchVector[0] = cameraFrames[i][3][0] + (((cameraDirection[0] ^ (TableGeometry.halfOuterWidth / 2)) & 0x08000000) != 0 
					? -(int)((-cameraDirection[0] * (long)(TableGeometry.halfOuterWidth / 2)) >> 16)
					: (int)((cameraDirection[0] * (long)(TableGeometry.halfOuterWidth / 2)) >> 16));
				scratchVector[1] = cameraFrames[i][3][1] + (((cameraDirection[1] ^ (TableGeometry.halfOuterWidth / 2)) & 0x08000000) != 0 
					? -(int)((-cameraDirection[1] * (long)(TableGeometry.halfOuterWidth / 2)) >> 16)
					: (int)((cameraDirection[1] * (long)(TableGeometry.halfOuterWidth / 2)) >> 16));
			
			} else { // cameras 1 and 8 are skipped when too far across from the target point
				scratchVector[0] = cameraFrames[i][3][0] + (((cameraDirection[0] ^ (TableGeometry.halfOuterWidth / 2)) & 0x08000000) != 0 
					? -(int)((-cameraDirection[0] * (long)(TableGeometry.halfOuterWidth / 2)) >> 16)
					: (int)((cameraDirection[0] * (long)(TableGeometry.halfOuterWidth / 2)) >> 16));
				scratchVector[1] = cameraFrames[i][3][1] + (((cameraDirection[1] ^ (TableGeometry.halfOuterWidth / 2)) & 0x08000000) != 0 
					? -(int)((-cameraDirection[1] * (long)(TableGeometry.halfOuterWidth / 2)) >> 16)
					: (int)((cameraDirection[1] * (long)(TableGeometry.halfOuterWidth / 2)) >> 16));
				// 786432 is 12.0 in 16.16.
				if ((targetPoint[0] - scratchVector[0] < 0 ? -(targetPoint[0] - scratchVector[0]) : targetPoint[0] - scratchVector[0]) > 786432)
					continue;
			}
			tempPoint[0] = scratchVector[0] - struckBallStart[0];
			tempPoint[1] = scratchVector[1] - struckBallStart[1];
			Rotator.normalize(tempPoint, tempPoint);
			dot = ((tempPoint[0] ^ cameraDirection[0]) & 0x08000000) != 0 
				? -(int)((-tempPoint[0] * (long)cameraDirection[0]) >> 16)
				: (int)((tempPoint[0] * (long)cameraDirection[0]) >> 16);
			dot += ((tempPoint[1] ^ cameraDirection[1]) & 0x08000000) != 0 
				? -(int)((-tempPoint[1] * (long)cameraDirection[1]) >> 16)
				: (int)((tempPoint[1] * (long)cameraDirection[1]) >> 16);
			// Only cameras near the target point count
			int dx = targetPoint[0] - scratchVector[0];
			dx = dx < 0 ? -dx : dx;
			int dy = targetPoint[1] - scratchVector[1];
			dy = dy < 0 ? -dy : dy;
			if (dx < TableGeometry.halfOuterWidth / 2 && dy < TableGeometry.halfOuterLength / 2 && dot < best) 
			{
				best = dot;
				bestCamera = i;
			}
		}
		return bestCamera;
	}

	public static int findClosestCamera(int[] targetPoint, int i0, int iLim) {
		int best = 0;

		// Starts at the largest int so the first camera always replaces it. An empty range returns
		// 0, and ties keep the lower index.
		int dist=Integer.MAX_VALUE;

		// Shares the static scratch arrays with findBestCamera, so calls must not overlap.
		for (int i = i0; i < iLim; i++) {
			Rotator.normalize(scratchVector, cameraFrames[i][2]);
			if(i==1||i==8)
			{
				// Cameras 1 and 8 are offset by three quarters of outerWidth, the others by
				// halfOuterWidth.
				scratchVec[0] = cameraFrames[i][3][0] + (((scratchVector[0] ^ (TableGeometry.outerWidth*3/4)) & 0x08000000) != 0
				? -(int)((-scratchVector[0] * (long)(TableGeometry.outerWidth * 3/4)) >> 16)
				: (int)((scratchVector[0] * (long)(TableGeometry.outerWidth * 3/4)) >> 16));
				scratchVec[1] = cameraFrames[i][3][1] + (((scratchVector[1] ^ (TableGeometry.outerWidth * 3/4)) & 0x08000000) != 0
				? -(int)((-scratchVector[1] * (long)(TableGeometry.outerWidth * 3/4)) >> 16)
				: (int)((scratchVector[1] * (long)(TableGeometry.outerWidth * 3/4)) >> 16));
			} else{
				scratchVec[0] = cameraFrames[i][3][0] + (((scratchVector[0] ^ TableGeometry.halfOuterWidth) & 0x08000000) != 0 ? -(int)((-scratchVector[0] * (long)TableGeometry.halfOuterWidth) >> 16) : (int)((scratchVector[0] * (long)TableGeometry.halfOuterWidth) >> 16));
				scratchVec[1] = cameraFrames[i][3][1] + (((scratchVector[1] ^ TableGeometry.halfOuterWidth) & 0x08000000) != 0 ? -(int)((-scratchVector[1] * (long)TableGeometry.halfOuterWidth) >> 16) : (int)((scratchVector[1] * (long)TableGeometry.halfOuterWidth) >> 16));
			}

			// Keep the closest
			scratchVec[0] = targetPoint[0] - scratchVec[0];
			scratchVec[1] = targetPoint[1] - scratchVec[1];
			int distSq = Rotator.dot(scratchVec, scratchVec);
			if (distSq < dist) {
				dist = distSq;
				best = i;
			}
		}
		return best;
	}

	/**
	 * Draws a slider's black side walls, its grey inner lines and the two key caps. Each cap shows
	 * frame 1 while its key bit is held (1 for the top cap, 8 for the bottom one).
	 */
	private void drawSliderFrame(Graphics g,Rect r)
	{		
		if (SpriteSheet.clipDirty) { g.setClip(0, 0, 2 * screenWidth, 2 * screenHeight); SpriteSheet.clipDirty = false; }

		//draw backwall
		DrawUtil.setFillColor(g, 0);

		g.fillRect(r.x-3,r.y, 3, r.height);        //left
		g.fillRect(r.x+r.width, r.y, 3, r.height); //right

		//draw sideframes
		DrawUtil.setFillColor(g,0x838383);

		g.drawLine(r.x-2,r.y,r.x-2,(r.y+r.height));
		g.drawLine((r.x+r.width)+1,r.y,(r.x+r.width)+1,(r.y+r.height));

		
		//draw the up and down keys, pressed frame while the key is held
		barSprites[0].drawFrame(g,((keyState&1)!=0)?1:0,r.x-3,r.y-barSprites[0].getHeight(0));
		barSprites[1].drawFrame(g,((keyState&8)!=0)?1:0,r.x-3,r.y+r.height);
	}

	/**
	 * Draws the power slider, sliding in with transitionFactor. Rows light from the bottom up to
	 * the snapped power in 28 steps, and lit rows take blended colours.
	 */
	private void drawPowerSlider(Graphics g)
	{
		powerRect.x = (short)interpolate(transitionFactor,-powerRect.width,mulScaleX(4));
		powerRect.width = (short)(barSprites[0].getWidth(0)-6);
		drawSliderFrame(g,powerRect);

		if (SpriteSheet.clipDirty) { g.setClip(0, 0, 2 * screenWidth, 2 * screenHeight); SpriteSheet.clipDirty = false; }

		// For example, shotPower 32768 snaps to 32768, and (32768 × 28 + 64) >> 16 gives 14 lit
		// rows.
		int fillRows = (snapToSteps(shotPower,28)*28)+64;
		fillRows = fillRows < 0 ? -(-fillRows >> 16) : fillRows >> 16;
		if (fillRows < 0)
		{
			fillRows = 0;
		}else if(fillRows > 28){
			fillRows = 28;
		}



		for (int i = 0; i < 28; i++) 
		{
				// i / 27 in 16.16 fixed point
				int f = (int) (((long) (i << 16) << 16) / 1769472L);

				int outline, fill;
				if (i < fillRows) 
				{
					// Lit rows blend from bottom to top, and the fill switches colour pairs at the
					// halfway row.
					outline = DrawUtil.blendColor(f, 0x0002C3, 0x00C33C);

					if (f < 32768)
					{
						fill = DrawUtil.blendColor(2 * f, 0x422DFF, 0x2DFFFD);
					}else{
						fill = DrawUtil.blendColor(2 * f - 65536, 0x2DFF68, 0x2DFFFD);
					}
				} else {
					outline = 0x1F1F1F;
					fill = 0x3F3F3F;
				}

				DrawUtil.setFillColor(g,outline);
				g.drawRect(powerRect.x,powerRect.y+((28-i-1)*rowHeight),powerRect.width-1,rowHeight); //outline
				DrawUtil.setFillColor(g,fill);
				g.fillRect(powerRect.x+1,powerRect.y+((28 - i - 1) * rowHeight) + 1,powerRect.width-2, rowHeight - 1);

		}
	}
	/**
	 * Draws the spin selector: a diamond of 1, 3, 5, 7, 5, 3, 1 cells with the cell under the
	 * snapped spin offset in green. It slides in from the left during the listed fade states.
	 */
	private void drawSpinSelector(Graphics g)
	{
		int spriteSize = (spinSprite.getWidth(0) / 7);
		int spriteOffsetX = (spinSprite.getWidth(0) - spriteSize) >> 1;
		int spriteOffsetY = (spinSprite.getHeight(0) - spriteSize) >> 1;
		// Slide the selector in from the left in these states
		int xOffset = 0;
		if ((gameState.lastPhase == 8 && transitionState == 1) || 
		(queuedPhase != 3 && queuedPhase != 4 && transitionState == 2) ||
		(gameState.lastPhase == 2 && gameState.phase == 3 && transitionState == 1) || 
		(gameState.phase == 4 && queuedPhase != 3 && transitionState == 2) ) {
		xOffset = interpolate(transitionFactor,-spinSprite.getWidth(0),0);
		}
		spinSprite.drawFrame(g, 0, xOffset,0);
		if (SpriteSheet.clipDirty) { g.setClip(0, 0, 2 * screenWidth, 2 * screenHeight); SpriteSheet.clipDirty = false; }

		int cellColor = 0;
	
		// Snapped offsets map to cells by × 4 >> 16. For example, offsetX 21845 snaps to 21845 and
		// gives column 1, while 65536 gives 4, clamped to 3. y is negated, so a positive offsetY
		// lights a row above the centre.
		int x = snapToSteps(GameScreen2.offsetX, 3) * 4 < 0 ? -(-(snapToSteps(GameScreen2.offsetX, 3) * 4) >> 16) : (snapToSteps(GameScreen2.offsetX, 3) * 4) >> 16;
		int y = -snapToSteps(GameScreen2.offsetY, 3) * 4 < 0 ? -(-(-snapToSteps(GameScreen2.offsetY, 3) * 4) >> 16) : (-snapToSteps(GameScreen2.offsetY, 3) * 4) >> 16;
		x = x < -3 ? -3 : x > 3 ? 3 : x;
		y = y < -3 ? -3 : y > 3 ? 3 : y;
	
		for (int i = -3; i < 4; i++) 
		{
			for (int j = 0; j < 7 - ((i < 0 ? -i : i) * 2); j++) 
			{
				int drawX = (spriteOffsetX + j * spriteSize) - spriteSize * (3 - (i < 0 ? -i : i));
				drawX+=xOffset;
				int drawY = spriteOffsetY + i * spriteSize;
				// Cell j of row i sits at column j - (3 - |i|).
				cellColor = (x == j - (3 - (i < 0 ? -i : i)) && y == i) ? 0xFF00 : 0x5F5F5F;
				//draw the dot
				DrawUtil.setFillColor(g,cellColor);
				g.fillRect(drawX, drawY, spriteSize, spriteSize);
				//draw outline
				DrawUtil.setFillColor(g,0x000000);
				g.drawRect(drawX, drawY, spriteSize, spriteSize);
			}
		}
	}

	private static int interpolate(int fraction, int from, int to) 
	{
		fraction=(fraction < 0 ? 0 : fraction > 65536 ? 65536 : fraction);
		int range=(to - from);
		// Returns from + (to - from) * fraction with fraction clamped to 0..65536. For example, fraction = 32768, from = -20 and
		// to = 8 give range = 28 * 0.5 = 14, so the result is -6.
		range=((range ^ fraction) & 0x08000000) != 0? -(int)((-range * (long)fraction) >> 16) : (int)((range * (long)fraction) >> 16);
		return range + from;
	}

	/**
	 * Draws the aim-speed meter. In the top view its slide-in follows how far scrollY sits from
	 * the band centre, capped by transitionFactor. A hint box blinks around it during the first
	 * 5.0 of the phase while hints are on.
	 */
	private void drawSpeedMeter(Graphics g) 
	{
		//compute the value
		int power = transitionFactor;
		if (activeCamera == 0) 
		{
			power = (scrollY + bandOffsetY < 0 ? -(scrollY + bandOffsetY) : scrollY + bandOffsetY);
			// The magnitude becomes a 16.16 fraction of the meter height and is then capped by
			// transitionFactor.
			power = (power < 0 ? -(-power << 16) : power << 16) / speedRect.height;
			power = power < transitionFactor ? power : transitionFactor;
		}

		//update x for the bounce in
		speedRect.x =(short)interpolate(power,-speedRect.width,mulScaleX(4));
		speedRect.width = (short)(barSprites[0].getWidth(0)-6);
		drawSliderFrame(g,speedRect);


		if(blinkOn&&MainMenu.hintsEnabled&&transitionState==0&&gameState.phaseTimer<327680)
		{
			DrawUtil.setFillColor(g,0x00FFFF00);
			g.drawRect(speedRect.x-mulScaleX(3), speedRect.y-mulScaleY(8),speedRect.width+mulScaleX(6), speedRect.height + mulScaleY(16));
		}

		// One segment more than the speed level is lit, and a speedLevel of 3 or more lights all
		// four.
		int limit = speedLevel + 1;
		if (SpriteSheet.clipDirty) { g.setClip(0, 0, 2 * screenWidth, 2 * screenHeight); SpriteSheet.clipDirty = false; }

		for (int i = 0; i < 4; i++) 
		{
			int outline=0, fill=0;
			if (i < limit) {
				switch (i) 
				{
					//the filled segments
					case 0:
						fill = 0x000DC2;
						break;
					case 1:
						fill = 0x246DFF;
						break;
					case 2:
						fill = 0x24B8FF;
						break;
					case 3:
						fill = 0x24ECFF;
						break;
				}
			} else{
				fill = 0x3F3F3F;
			}

			// outline stays 0, so every row is outlined in black.
			DrawUtil.setFillColor(g,outline);
			g.drawRect(speedRect.x,speedRect.y+((4-i-1)*speedRowHeight),speedRect.width-1,speedRowHeight); //outline
			DrawUtil.setFillColor(g,fill);
			g.fillRect(speedRect.x+1,speedRect.y+((4 - i - 1) * speedRowHeight) + 1,speedRect.width-2, speedRowHeight - 1);
		}

		return;
	}

	/**
	 * Draws a time in milliseconds as minutes and two-digit seconds beside the spin sprite; 125000
	 * shows 2:05. Nothing is drawn while the computer plays.
	 */
	private static void drawTimer(Graphics g,int time)
	{
		if(!GameBoard.autoPlay)
		{
			int seconds = (time / 1000) % 60;
			int mins = (time / 60000);

			String content = "" + mins + ":" + GameMidlet.padNumber(seconds, 2, '0');
			menuHeaderStyle.drawText(g, content, spinSprite.getWidth(0), 0, GameScreen.viewport);
		}

		
	}

	/**
	 * Fills a triangle in color and outlines it in black.
	 */
	public static void drawTriangle(Graphics g,int x0,int y0,int x1,int y1,int x2,int y2,int color)
	{

		 if (SpriteSheet.clipDirty) { g.setClip(0, 0, 2 * screenWidth, 2 * screenHeight); SpriteSheet.clipDirty = false; }

         DrawUtil.setFillColor(g,color);
         DrawUtil.fillTriangle(g,x0,y0,x1,y1,x2,y2);
         DrawUtil.setFillColor(g,0x000000);
         g.drawLine(x0,y0,x1,y1);
         g.drawLine(x1,y1,x2,y2);
         g.drawLine(x2,y2,x0,y0);      
         

	}
	/**
	 * Sets the phase title for phases 2, 3, 4, 8, 9, 10, 13 and 14; other phases get null and no
	 * title. Phases 13 and 14 use placeholder keys.
	 */
	private static void updateActionLabel()
	{
		switch(gameState.phase)
		{
			case 2:
				actionLabel="\u7784\u51C6";
				break;
			case 3:
				actionLabel="\u51FB\u7403\u70B9";
				break;
			case 4:
				actionLabel="\u529B\u91CF";
				break;
			case 8:
				actionLabel="\u67E5\u770B";
				break;
			case 9:
				actionLabel="\u9009\u62E9\u7403";
				break;
			case 10:
				actionLabel="\u79FB\u52A8\u7403";
				break;
			case 13:
				actionLabel="$game.nominateball$";
				break;
			case 14:
				actionLabel="$game.nominatepocket$";
				break;
			default:
				actionLabel = null;
				break;
		}
	}
	/**
	 * Draws the phase title, sliding with the fade. In phases 2 to 4 it also slides back out
	 * between phaseTimer 3.0 and 4.0: at 3.5 the amount is 0.5 unless the fade is lower.
	 */
	private void drawActionLabel(Graphics g)
	{
		if(actionLabel!=null)
		{
			short rowHeight=menuHeaderStyle.lineHeight();
			int anim=transitionFactor;
			// in phases 2 to 4 the label slides out once the phase timer passes 3.0
			if(gameState.phase>=2&&gameState.phase<=4)
			{
				int timer=(gameState.phaseTimer>0x00030000?0x00010000-(gameState.phaseTimer-0x00030000): 0x00010000);
				timer=timer<0?0: timer>0x00010000? 0x00010000: timer;
				if(timer<transitionFactor) anim=timer;
			}
			actionTextX = interpolate(anim,-rowHeight,rowHeight);
			drawCenteredText(g,menuHeaderStyle,actionLabel,actionTextX);
		}
	}

	/**
	 * Builds the two-line foul message. Reasons 1 and 9 replace the header, reasons 2, 3, 4 and 8
	 * follow it, and any other reason keeps the header alone. The second line is the time penalty
	 * in game mode 2, else the opponent (1 - turn) with the foul score.
	 */
	private static String buildFoulLabel()
	{
		
		foulLabel="\u72AF\u89C4!|";
		//compose the label with the foul reason
		switch(GameBoard.foulReason)
		{
			case 1:
				foulLabel = "空杆犯规";
				break;
			case 2:
				foulLabel += "母球落袋";
				break;
			case 3:
				foulLabel += "击错球并落袋";
				break;
			case 4:
				foulLabel += "击错球";
				break;
			case 8:
				foulLabel+="未命名";
				break;
			case 9:
				foulLabel = "超时犯规";
				break;
		}
		

		//action line
		foulLabel+="|";
		if(GameBoard.gameMode==2) //time penalty
		{
			foulLabel += "超时减５秒";
		}
		else
		{
			//the opponent gets the foul points
			foulLabel += playerLabels[1-GameBoard.turn] + " +" + GameBoard.foulScore;
		}
		
		return foulLabel;
	}

	/**
	 * Builds the phase 6 summary from shotResult: -8 and -5 have fixed texts, -3 to 0 name the
	 * player on turn with the break or a no-score text, and any other value gives an empty string.
	 */
	private static String buildScoreInfo()
	{
		scoreInfo="";
		
		
		switch (GameBoard.shotResult)
		{
			case -8:
				scoreInfo +="分数平，投掷硬币决定谁先打重置的黑球。";
				break;
			case -5:
				scoreInfo += "游戏结束";
				break;
			case -3:
			case -2:
			case -1:
			case 0:
					if(GameBoard.turnScore>0)
					{
						scoreInfo +=playerLabels[GameBoard.turn]+"： ";
						scoreInfo +=GameBoard.turnScore;
					}
					else
					{
						scoreInfo+=playerLabels[GameBoard.turn] + "： " +"不得分";
					}
				break;
		}
		
		return scoreInfo;
	}

	/**
	 * Paints the phase HUD over the scene: clocks, per-phase panels, arrows, rings and prompts,
	 * then the phase title, the next-ball indicator in game modes 0 and 2, and the help panel.
	 */
	private void paintGameState(Graphics graphics) {
	      int infoY = Screen.titleFont.lineHeight() * 5;
	      short lineHeight = menuHeaderStyle.lineHeight();
	      // The shot clock shows in phases 2 to 4 while the board waits for the cue, and the match
	      // clock in phases 1 to 6 while timeoutTimer is not negative. Both are drawn at the same
	      // spot.
	      if(gameState.isWaitingForCue()) {
	         switch(gameState.phase) {
	         case 2:
	         case 3:
	         case 4:
	            drawTimer(graphics, gameState.timeoutTicks);
	            break;
	         default:
	            break;
	         }
	      }

	      if(gameState.timeoutTimer >= 0) {
	         switch(gameState.phase) {
	         case 1:
	         case 2:
	         case 3:
	         case 4:
	         case 5:
	         case 6:
	            drawTimer(graphics, gameState.timeoutTimer);
	            break;
	         default:
	            break;
	         }
	      }

	      switch(gameState.phase) {
	      case 0:
	         // Phase 0 is the intro: the career panel in menu mode 1, then the goal panel under
	         // messageBox with a blinking prompt.
	         if(MainMenu.menuMode == 1) {
	            paintHud(graphics);
	         }

	         // The message panel fills the space from the bottom of messageBox down to messageBottom.
	         // Both values are narrowed to short.
	         messagePanel.bounds.y = (short)(messageBox.bounds.y + messageBox.bounds.height);
	         messagePanel.bounds.height = (short)(messageBottom - messagePanel.bounds.y);
	         messagePanel.paint(graphics);
	         if(blinkOn) {
	            short promptWidth = Screen.titleFont.stringWidth("按数字键５或中间键");
	            Screen.titleFont.drawText(graphics, "按数字键５或中间键", (GameScreen.screenWidth - promptWidth) / 2, messageBottom + lineHeight - 5, GameScreen.viewport);
	         }
	         break;
	      case 1: {
	         // Phase 1 announces the turn: a penalty note in game mode 2 after a foul, a note for
	         // the computer's turn, and the portrait and name for player 0 or in two-player mode.
	         if(!gameState.autoPlay) {
	            if(gameState.gameMode == 2 && gameState.foulReason != 0) {
	               this.drawCenteredText(graphics, menuHeaderStyle, "犯规减５秒", GameScreen.screenHeight - lineHeight * 5);
	            }
	         } else {
	            this.drawCenteredText(graphics, menuHeaderStyle, "轮到", infoY + lineHeight);
	            this.drawCenteredText(graphics, menuHeaderStyle, "对手", infoY + lineHeight * 2);
	         }

	         if(gameState.turn == 0 || gameState.playerMode == 0) {
	            int portraitFrame = 0;
	            int portraitX = GameScreen.screenWidth - CharacterSelectScreen.portraitAnim.getWidth(0) >> 1;
	            int portraitY = (GameScreen.screenHeight - CharacterSelectScreen.portraitAnim.getHeight(0) >> 1) - lineHeight;
	            BorderedLabel.paintBordered(graphics, CharacterSelectScreen.portraitAnim, portraitFrame, portraitX, portraitY, null);
	            this.drawCenteredText(graphics, Screen.titleFont, playerLabels[gameState.turn], portraitY + CharacterSelectScreen.portraitAnim.getHeight(0) + 4);
	         }

	         int stateY = messageBottom - lineHeight * 2;
	         // Only the first true flag gets a line, with needsPlacement taking priority over
	         // freeBall and ballInHand.
	         if(gameState.needsPlacement) {
	            this.drawCenteredText(graphics, Screen.titleFont, "放母球", stateY);
	         } else if(gameState.freeBall) {
	            this.drawCenteredText(graphics, Screen.titleFont, "自由球", stateY);
	         } else if(gameState.ballInHand) {
	            this.drawCenteredText(graphics, Screen.titleFont, "斯诺克", stateY);
	         }

	         // With transitionState 1, or any value other than 0 and 2, nothing more is drawn until
	         // transitionTime passes 8192.
	         if(transitionTime <= 8192 && transitionState != 0 && transitionState != 2) {
	            break;
	         }

	         if(gameState.autoPlay) {
	            this.drawCenteredText(graphics, Screen.titleFont, "考虑中...", messageBottom);
	            break;
	         }

	         if(transitionState == 0) {
	            this.drawCenteredText(graphics, Screen.titleFont, "按数字键５或中间键", messageBottom - 5);
	         }
	         break;
	      }
	      case 2:
	         drawSpeedMeter(graphics);
	         break;
	      case 3:
	         drawSpinSelector(graphics);
	         break;
	      case 4:
	         drawSpinSelector(graphics);
	         drawPowerSlider(graphics);
	         break;
	      case 6:
	         if(MainMenu.menuMode == 3) {
	            if(transitionState == 0) {
	               this.drawCenteredText(graphics, Screen.titleFont, "按数字键５或中间键", messageBottom - 5);
	            }
	            break;
	         }

	         paintHud(graphics);
	         // Only in game mode 0, after 1.25 of the phase, the prompt or the computer's note
	         // appears.
	         if(gameState.gameMode == 0 && transitionState == 0 && gameState.phaseTimer > 81920) {
	            if(gameState.gameMode == 0 && gameState.autoPlay && !gameState.waiting && !gameState.settled && MainMenu.menuMode != 3) {
	               this.drawCenteredText(graphics, Screen.titleFont, "考虑中...", messageBottom);
	               break;
	            }

	            this.drawCenteredText(graphics, Screen.titleFont, "按数字键５或中间键", messageBottom - 5);
	         }
	         break;
	      case 8: {
	         int color = blinkOn?0xFFFF00:0xBFBF00;
	         // viewMode 0 or 1 draws the bottom arrow. viewMode 1 or 2 adds the top arrow and the side
	         // arrows. All of them slide in as transitionFactor advances.
	         if(viewMode == 0 || viewMode == 1) {
	            int arrowY = interpolate(transitionFactor, GameScreen.screenHeight, MainMenu.barTop - arrowSize);
	            drawTriangle(graphics, GameScreen.screenWidth / 2 - arrowSize / 2, arrowY, GameScreen.screenWidth / 2 + arrowSize / 2, arrowY, GameScreen.screenWidth / 2, arrowY + arrowSize, color);
	         }

	         if(viewMode == 1 || viewMode == 2) {
	            int arrowY = interpolate(transitionFactor, -arrowSize, 0);
	            drawTriangle(graphics, GameScreen.screenWidth / 2 - arrowSize / 2, arrowY + arrowSize, GameScreen.screenWidth / 2 + arrowSize / 2, arrowY + arrowSize, GameScreen.screenWidth / 2, arrowY, color);
	         }

	         if(viewMode != 1 && viewMode != 2) {
	            break;
	         }

	         int leftX = interpolate(transitionFactor, -arrowSize, 0);
	         int rightX = interpolate(transitionFactor, GameScreen.screenWidth + arrowSize, GameScreen.screenWidth);
	         drawTriangle(graphics, leftX + arrowSize, GameScreen.screenHeight / 2 - arrowSize / 2, leftX + arrowSize, GameScreen.screenHeight / 2 + arrowSize / 2, leftX, GameScreen.screenHeight / 2, color);
	         drawTriangle(graphics, rightX - arrowSize, GameScreen.screenHeight / 2 - arrowSize / 2, rightX - arrowSize, GameScreen.screenHeight / 2 + arrowSize / 2, rightX, GameScreen.screenHeight / 2, color);
	         break;
	      }
	      case 9:
	         // Phase 9 rings the selected ball at twice the half-width, phase 10 at 1.5 times.
	         drawCircle(graphics, gameState.positions[selectedBall][0], gameState.positions[selectedBall][1], TableGeometry.halfLineWidth, TableGeometry.halfLineWidth * 2, 0);
	         break;
	      case 10:
	         drawCircle(graphics, gameState.positions[selectedBall][0], gameState.positions[selectedBall][1], TableGeometry.halfLineWidth, TableGeometry.halfLineWidth * 3 / 2, 0);
	         break;
	      case 12:
	         if(gameState.phaseTimer > 32768) {
	            helpPanel.paint(graphics);
	            if(gameState.phaseTimer > 65536) {
	               this.drawCenteredText(graphics, Screen.titleFont, "按数字键５或中间键", messageBottom - 5);
	            }
	         }
	         break;
	      case 13: {
	         // pulseTime is shared by phases 13 and 14 and wraps to 0 past 65536, which keeps
	         // progress within one pulse cycle.
	         pulseTime += GameMidlet.scaledDelta;
	         if(pulseTime > 65536) {
	            pulseTime = 0;
	         }

	         // pulse progress and radius in 16.16 fixed point
	         int progress = (int)(((long)pulseTime << 16) / 65536L);
	         // Progress equals pulseTime, running 0 to 65536 (0.0 to 1.0 in 16.16), so the
	         // radius grows from halfLineWidth to about twice that. For example, halfLineWidth 4
	         // at progress 32768 gives 4 + 2 = 6.
	         int radius = TableGeometry.halfLineWidth + (((TableGeometry.halfLineWidth ^ progress) & 0x8000000) != 0?-(int)((long)-TableGeometry.halfLineWidth * progress >> 16):(int)((long)TableGeometry.halfLineWidth * progress >> 16));
	         if(gameState.targetBall != -1) {
	            drawCircle(graphics, gameState.positions[gameState.targetBall][0], gameState.positions[gameState.targetBall][1], TableGeometry.halfLineWidth, radius, 0);
	         }
	         break;
	      }
	      case 14: {
	         pulseTime += GameMidlet.scaledDelta;
	         if(pulseTime > 65536) {
	            pulseTime = 0;
	         }

	         int progress = (int)(((long)pulseTime << 16) / 65536L);
	         int outerRadius = TableGeometry.halfLineWidth + (((TableGeometry.halfLineWidth ^ progress) & 0x8000000) != 0?-(int)((long)-TableGeometry.halfLineWidth * progress >> 16):(int)((long)TableGeometry.halfLineWidth * progress >> 16));
	         // Two rings around the pocket's cushion midpoint: one grows from the half-width and
	         // one from 0.
	         int innerRadius = ((TableGeometry.halfLineWidth ^ progress) & 0x8000000) != 0?-(int)((long)-TableGeometry.halfLineWidth * progress >> 16):(int)((long)TableGeometry.halfLineWidth * progress >> 16);
	         if(gameState.targetPocket != -1) {
	            drawCircle(graphics, TableGeometry.cushionMidpoints[gameState.targetPocket][0], TableGeometry.cushionMidpoints[gameState.targetPocket][1], TableGeometry.halfLineWidth, outerRadius, 0);
	            drawCircle(graphics, TableGeometry.cushionMidpoints[gameState.targetPocket][0], TableGeometry.cushionMidpoints[gameState.targetPocket][1], TableGeometry.halfLineWidth, innerRadius, 0);
	         }
	         break;
	      }
	      case 15:
	         paintHud(graphics);
	         // Past 5.0 the message is cleared and pendingPhase queued. This runs on every paint
	         // while the phase stays 15.
	         if(gameState.phaseTimer > 327680) {
	            clearMessage();
	            queuePhase(pendingPhase);
	         }
	         break;
	      // Phase 16 reveals stats 0, 1, 2 and 5 of row 1, each once phaseTimer passes its index
	      // times 10922 (about 1/6). Stat 1 is shown as a percentage of stat 0, so 5 of 20 reads
	      // 25%.
	      case 16: {
	         int row = 1;
	         int revealStep = 10922;

	         for(int stat = 0; stat < 6; ++stat) {
	            if(stat != 3 && stat != 4) {
	               int value = getScore(1, stat);
	               boolean isPercent = false;
	               if(stat == 1) {
	                  value = value > 0?value * 100 / getScore(1, 0):0;
	                  isPercent = true;
	               }

	               if(gameState.phaseTimer > stat * revealStep) {
	                  this.drawCenteredText(graphics, menuHeaderStyle, statKey(stat), infoY + lineHeight * row++);
	                  this.drawCenteredText(graphics, menuHeaderStyle, new StringBuffer().append("").append(value).append(isPercent?"%":"").toString(), infoY + lineHeight * row++);
	               }
	            }
	         }

	         if(gameState.phaseTimer > 65536) {
	            this.drawCenteredText(graphics, Screen.titleFont, "按数字键５或中间键", messageBottom - 5);
	         }
	         break;
	      }
	      case 17:
	         paintHud(graphics);
	         break;
	      case 18:
	         paintHud(graphics);
	         break;
	      default:
	         break;
	      }

	      drawActionLabel(graphics);
	      if(gameState.gameMode == 0 || gameState.gameMode == 2) {
	         this.paintNextBall(graphics);
	      }

	      // Help shows only during the first 5.0 of a help phase, with no fade running and not
	      // while paused.
	      if(MainMenu.hintsEnabled && isHelpPhase() && transitionState == 0 && gameState.phaseTimer < 327680 && helpPanel != null && !paused) {
	         helpPanel.paint(graphics);
	      }

	   }

	/**
	 * Parks the indicator fully slid out, so it slides back in over the next paints, and forgets
	 * the last ball.
	 */
	public static void resetNextBall() {
	      nextBallTimer = 0;
	      nextBallSlide = nextBallSlideWidth < 0?-(-nextBallSlideWidth << 16):nextBallSlideWidth << 16;
	      lastNextBall = -1;
	   }

	/**
	 * Draws the next-ball indicator at the top right and updates lastAimedBall. The lowest legal
	 * ball in the shot mask is shown. During a colour shot the sprite cycles through the colours,
	 * and a blinking ? or ! marks no legal ball or an illegal aim.
	 */
	public void paintNextBall(Graphics graphics) {
	      if(!fireHeld && gameState.phase != 0 && (gameState.phase < 6 || gameState.phase == 10) && queuedPhase != 6) {
	         int shotMask = gameState.currentShotMask();
	         boolean wrongBall = gameState.phase >= 2 && gameState.phase <= 4 && aimedBall != -1 && (shotMask & 1 << aimedBall) == 0;
	         int nextBall = MathUtil.nextBit(shotMask, -1);
	         // lastAimedBall follows the aimed ball only while that ball is legal, so an illegal
	         // aim keeps the previous value.
	         if(!wrongBall) {
	            lastAimedBall = aimedBall;
	         }

	         if(gameState.gameMode != 0 && gameState.gameMode != 2) {
	            return;
	         }

	         // The sprite frame used is four sevenths of the way through the sheet.
	         int frame = ballSprites[0].frameCount * 4 / 7;
	         short titleWidth = Screen.font.stringWidth("下一球：");
	         nextBallSlideWidth = titleWidth + ballSprites[0].getWidth(frame);
	         String ballName = "";
	         // The name is chosen in order: free ball, colour on, red, then the named colour.
	         if(gameState.freeBall) {
	            ballName = "自由球";
	         } else if(gameState.colourOn) {
	            ballName = "彩球";
	         } else if((gameState.redMask & nextBall) != 0) {
	            ballName = "红球";
	         } else if(nextBall != -1) {
	            ballName = ballColorName(gameState.clampIndex(nextBall));
	         }

	         short nameWidth = Screen.font.stringWidth(ballName);
	         if(nameWidth > nextBallSlideWidth) {
	            nextBallSlideWidth = nameWidth;
	         }

	         if(transitionState == 0) {
	            // A new next ball or an illegal aimed ball restarts the timer, pulling the
	            // indicator back into view. When transitionState is non-zero the offset stays frozen.
	            if(nextBall != lastNextBall || wrongBall) {
	               nextBallTimer = 0;
	               lastNextBall = nextBall;
	            }

	            nextBallTimer += GameMidlet.scaledDelta;
	            // After 131072 (2.0) without a change, the indicator slides right, off screen. The
	            // step 2 * nextBallSlideWidth * scaledDelta covers the full nextBallSlideWidth << 16 in
	            // 0.5 of accumulated delta. With width 60 and delta 6553 that takes five frames.
	            if(nextBallTimer > 131072 && nextBallSlide < nextBallSlideWidth << 16) {
	               nextBallSlide += nextBallSlideWidth * GameMidlet.scaledDelta * 2;
	            }

	            if(nextBallTimer < 131072 && nextBallSlide > 0) {
	               nextBallSlide -= nextBallSlideWidth * GameMidlet.scaledDelta * 2;
	            }

	            // Clamp to [0, nextBallSlideWidth << 16]. nextBallSlideWidth is recomputed every paint,
	            // so a narrower label can leave the offset past the new limit.
	            nextBallSlide = nextBallSlide < 0?0:(nextBallSlide > nextBallSlideWidth << 16?nextBallSlideWidth << 16:nextBallSlide);
	         }

	         int slide = nextBallSlide < 0?-(-nextBallSlide >> 16):nextBallSlide >> 16;
	         int secondBall = -1;
	         short rowHeight = menuHeaderStyle.lineHeight();
	         int ballX = GameScreen.screenWidth - ballSprites[0].getWidth(frame);
	         if(secondBall != -1) {
	            ballX = GameScreen.screenWidth - ballSprites[0].getWidth(frame) * 22 / 10;
	         }

	         int secondX = GameScreen.screenWidth - ballSprites[0].getWidth(frame);
	         if(nextBall != -1) {
	            int sprite = gameState.clampIndex(nextBall);
	            if(gameState.colourOn) {
	               // cycle through the coloured balls over time
	               int cycle = (int)(((long)gameState.phaseTimer << 16) / 32768);
	               // The colour advances every 0.5 of phaseTimer, through clampIndex of 1 to 6.
	               int colour = (cycle < 0?-(-cycle >> 16):cycle >> 16) % 6;
	               sprite = gameState.clampIndex(1 + colour);
	            }

	            ballSprites[sprite].drawFrame(graphics, frame, slide + ballX, (rowHeight - ballSprites[sprite].getHeight(frame)) / 2);
	            if(secondBall != -1) {
	               int secondSprite = gameState.clampIndex(secondBall);
	               ballSprites[secondSprite].drawFrame(graphics, frame, slide + secondX, (rowHeight - ballSprites[secondSprite].getHeight(frame)) / 2);
	            }
	         }

	         Screen.font.drawText(graphics, "下一球：", slide + ballX - titleWidth, 0, GameScreen.viewport);
	         short ballNameWidth = Screen.font.stringWidth(ballName);
	         Screen.font.drawText(graphics, ballName, slide + GameScreen.screenWidth - ballNameWidth, rowHeight, GameScreen.viewport);
	         if(blinkOn) {
	            if(nextBall == -1) {
	               short markWidth = Screen.font.stringWidth("?");
	               Screen.font.drawText(graphics, "?", slide + ballX + (ballSprites[0].getWidth(frame) >> 1) - (markWidth >> 1), 0, GameScreen.viewport);
	            } else if(wrongBall) {
	               short markWidth = menuHeaderStyle.stringWidth("!");
	               menuHeaderStyle.drawText(graphics, "!", slide + ballX + (ballSprites[0].getWidth(frame) >> 1) - (markWidth >> 1), 0, GameScreen.viewport);
	            }
	         }

	      }
	   }

	/**
	 * Fills playerLabels. Player 0 gets a generic label in two-player mode or the chosen
	 * character's name. Player 1 depends on the player and menu modes, and in two-player mode
	 * outside menu state 0 it is left as it was.
	 */
	public static void loadPlayerLabels() {
	      if(gameState.playerMode == 0) {
	         playerLabels[0] = playerLabel(0);
	      } else {
	         playerLabels[0] = CharacterSelectScreen.characterNames[gameState.playerCharacter];
	      }

	      if(gameState.playerMode == 1) {
	         if(MainMenu.menuMode == 3) {
	            playerLabels[1] = "尤尼";
	         } else if(MainMenu.menuMode == 1) {
	            playerLabels[1] = "对手";
	         } else {
	            playerLabels[1] = CharacterSelectScreen.characterNames[gameState.level];
	         }
	      } else if(gameState.playerMode == 0 && MainMenu.menuState == 0) {
	         if(gameState.gameMode == 1) {
	            playerLabels[1] = "PRACTICE";
	         } else {
	            playerLabels[1] = playerLabel(1);
	         }
	      }

	      labelWidths[0] = Screen.font.stringWidth(playerLabels[0]);
	      labelWidths[1] = Screen.font.stringWidth(playerLabels[1]);
	   }

	/**
	 * Sets the labels for a named opponent. The first label depends on whether that name contains
	 * a fixed marker text.
	 */
	public static void setPlayerLabels(String opponentName) {
	      if(opponentName.indexOf("玩家２") != -1) {
	         playerLabels[0] = "玩家１";
	      } else {
	         playerLabels[0] = "尤尼";
	      }

	      labelWidths[0] = Screen.font.stringWidth(playerLabels[0]);
	      playerLabels[1] = opponentName;
	      labelWidths[1] = Screen.font.stringWidth(playerLabels[1]);
	   }

	public static void updateScoreText() {
	      scoreLabels[0] = new StringBuffer().append("").append(gameState.scores[0]).toString();
	      scoreLabels[1] = new StringBuffer().append("").append(gameState.scores[1]).toString();
	      // For example, framesWon {2, 1} with bestOf 3 gives "2(3)1".
	      scoreText = new StringBuffer().append("").append(framesWon[0]).append("(").append(bestOf).append(")").append(framesWon[1]).toString();
	   }

	/**
	 * Draws names, scores, the frame count and the turn marker in the menu bar. Game mode 2 draws
	 * only player 0's name and score. Positions are scaled, with the names outside the scores.
	 */
	public void paintLabels(Graphics graphics) {
	      short lineHeight = Screen.font.lineHeight();
	      int textY = MainMenu.barTop + (MainMenu.menuBarImage.getHeight(0) - lineHeight) / 2 + 2;
	      int iconY = MainMenu.barTop + (MainMenu.menuBarImage.getHeight(0) - turnMarker.getHeight(0)) / 2;
	      boolean firstPlayerTurn = gameState.turn == 0;
	      short firstNameWidth = Screen.font.stringWidth(playerLabels[0]);
	      labelRect.x = (short)(GameScreen.mulScaleX(80) - firstNameWidth - 12 - 5);
	      labelRect.y = (short)textY;
	      labelRect.width = firstNameWidth;
	      labelRect.height = lineHeight;
	      Screen.font.drawText(graphics, playerLabels[0], labelRect.x, labelRect.y, labelRect);
	      if(gameState.gameMode != 2) {
	         short secondNameWidth = Screen.font.stringWidth(playerLabels[1]);
	         labelRect.x = (short)(GameScreen.screenWidth - GameScreen.mulScaleX(80) + 13 + 5);
	         labelRect.y = (short)textY;
	         labelRect.width = secondNameWidth;
	         labelRect.height = lineHeight;
	         Screen.font.drawText(graphics, playerLabels[1], labelRect.x, labelRect.y, labelRect);
	      }

	      short firstScoreWidth = Screen.titleLabel.measureText(scoreLabels[0]);
	      labelRect.x = (short)(GameScreen.mulScaleX(98) - firstScoreWidth - 4 - 6);
	      labelRect.y = (short)textY;
	      labelRect.width = firstScoreWidth;
	      labelRect.height = lineHeight;
	      Screen.titleLabel.drawText(graphics, scoreLabels[0], labelRect.x, labelRect.y + 4, labelRect);
	      if(gameState.gameMode != 2) {
	         short secondScoreWidth = Screen.titleLabel.measureText(scoreLabels[1]);
	         labelRect.x = (short)(GameScreen.screenWidth - GameScreen.mulScaleX(98) + 6 + 6);
	         labelRect.y = (short)textY;
	         labelRect.width = secondScoreWidth;
	         labelRect.height = lineHeight;
	         Screen.titleLabel.drawText(graphics, scoreLabels[1], labelRect.x, labelRect.y + 4, labelRect);
	      }

	      if(gameState.gameMode != 2) {
	         short scoreTextWidth = Screen.titleLabel.measureText(scoreText);
	         labelRect.x = (short)(GameScreen.screenWidth / 2 - scoreTextWidth / 2);
	         labelRect.y = (short)textY;
	         labelRect.width = scoreTextWidth;
	         labelRect.height = lineHeight;
	         Screen.titleLabel.drawText(graphics, scoreText, labelRect.x, labelRect.y + 4, labelRect);
	      }

	      if(firstPlayerTurn) {
	         labelRect.x = (short)(0 + GameScreen.mulScaleX(4) - 2);
	         labelRect.y = (short)iconY;
	         labelRect.width = turnMarker.getWidth(0);
	         labelRect.height = turnMarker.getHeight(0);
	         turnMarker.drawFrame(graphics, 0, labelRect.x, labelRect.y);
	      } else {
	         labelRect.x = (short)(GameScreen.screenWidth - GameScreen.mulScaleX(4) - turnMarker.getWidth(1) + 2);
	         labelRect.y = (short)iconY;
	         labelRect.width = turnMarker.getWidth(0);
	         labelRect.height = turnMarker.getHeight(0);
	         turnMarker.drawFrame(graphics, 1, labelRect.x, labelRect.y);
	      }

	   }

	/**
	 * Menu bar first, then the labels unless info is hidden, then the phase HUD.
	 */
	public final void paintFrame(Graphics graphics) {
	      this.paintMenuBar(graphics);
	      if(!isInfoHidden) {
	         this.paintLabels(graphics);
	      }

	      this.paintGameState(graphics);
	   }

 /**
  * Previews the shot on the live board to build the guide lines. Ball 0 is pushed with the current
  * aim, power and spin and stepped by previewStep, and the first ball it reaches becomes
  * aimedBall. While a direction key is held only one step is taken and the lines collapse to
  * contactPoint. On release the whole path is traced and guideSettled is set, so tick stops
  * calling this. Ball 0's position and velocity and the struck ball's x and y are put back
  * afterwards.
  */
 public static void updateGuide() {
  aimVector[0] = -MathUtil.sin(aimAngle << 8);
  aimVector[1] = MathUtil.sin((aimAngle << 8) + 4194304);

  savedCuePos[0] = GameScreen2.gameState.positions[0][0];
  savedCuePos[1] = GameScreen2.gameState.positions[0][1];

  savedCueVelocity[0] = GameScreen2.gameState.velocities[0][0];
  savedCueVelocity[1] = GameScreen2.gameState.velocities[0][1];

  GameScreen2.gameState.resetFrame();
  // Any of key bits 1, 2, 4 and 8 counts as held.
  boolean keyHeld = (keyState & 0xf) != 0;
  if (!keyHeld) {
   guideSettled = true;
  }
  GameScreen2.gameState.applyForce(aimVector, shotPower, offsetX, offsetY);

  // hit is -1 when no ball was reached in the first step, and -3 means the move goes on.
  int hit = GameScreen2.gameState.previewStep(0, keyHeld);

  // position of ball 0 after the first step
  contactPoint[0] = GameScreen2.gameState.positions[0][0];
  contactPoint[1] = GameScreen2.gameState.positions[0][1];
  if (!keyHeld) {

   // compute the base ball aim vector
   int limit = cueGuideLengths[tier];
   int nhit;
   // previewStep returning -3 means the move is not finished, so it is stepped again until another
   // value comes back.
   do {
    nhit = GameScreen2.gameState.previewStep(0, false);
   } while (nhit == -3);
   cueGuideEnd[0] = GameScreen2.gameState.positions[0][0] - contactPoint[0];
   cueGuideEnd[1] = GameScreen2.gameState.positions[0][1] - contactPoint[1];

   // The aim segment is capped at limit. For example, a unit vector of 65536 scaled by 24<<16
   // lands exactly 24 units from contactPoint.
   if (Rotator.length(cueGuideEnd) > limit) {
    Rotator.normalize(cueGuideEnd, cueGuideEnd);
    // This is a 16.16 multiply done in long so it cannot overflow, then added to contactPoint. Negating
    // before and after changes only the rounding direction.
    cueGuideEnd[0] = contactPoint[0] + (((cueGuideEnd[0] ^ limit) & 0x08000000) != 0 ? -(int) (((long) -cueGuideEnd[0] * (long) limit) >> 16) : (int) (((long) cueGuideEnd[0] * (long) limit) >> 16));
    cueGuideEnd[1] = contactPoint[1] + (((cueGuideEnd[1] ^ limit) & 0x08000000) != 0 ? -(int) (((long) -cueGuideEnd[1] * (long) limit) >> 16) : (int) (((long) cueGuideEnd[1] * (long) limit) >> 16));
    cueGuideEnd2[0] = cueGuideEnd[0];
    cueGuideEnd2[1] = cueGuideEnd[1];
   } else {
    // A ball reached only in the later steps becomes hit.
    if (nhit != -1 && hit == -1) {
     hit = nhit;
    }
    cueGuideEnd[0] = GameScreen2.gameState.positions[0][0];
    cueGuideEnd[1] = GameScreen2.gameState.positions[0][1];
    while (GameScreen2.gameState.previewStep(0, true) == -3) {};
    cueGuideEnd2[0] = GameScreen2.gameState.positions[0][0] - cueGuideEnd[0];
    cueGuideEnd2[1] = GameScreen2.gameState.positions[0][1] - cueGuideEnd[1];
    // A second segment shorter than limit/2 keeps its real endpoint. A longer one is cut to
    // limit/2 from cueGuideEnd.
    if (Rotator.length(cueGuideEnd2) < limit / 2) {
     cueGuideEnd2[0] = GameScreen2.gameState.positions[0][0];
     cueGuideEnd2[1] = GameScreen2.gameState.positions[0][1];
    } else {
     Rotator.normalize(cueGuideEnd2, cueGuideEnd2);
     cueGuideEnd2[0] = cueGuideEnd[0] + (((cueGuideEnd2[0] ^ (limit / 2)) & 0x08000000) != 0 ? -(int) (((long) -cueGuideEnd2[0] * (long) (limit / 2)) >> 16) : (int) (((long) cueGuideEnd2[0] * (long) (limit / 2)) >> 16));
     cueGuideEnd2[1] = cueGuideEnd[1] + (((cueGuideEnd2[1] ^ (limit / 2)) & 0x08000000) != 0 ? -(int) (((long) -cueGuideEnd2[1] * (long) (limit / 2)) >> 16) : (int) (((long) cueGuideEnd2[1] * (long) (limit / 2)) >> 16));
    }
   }

   // only when another ball was hit
   if (hit > 0) {
    // compute the alternate ball aim vector
    struckBallStart[0] = GameScreen2.gameState.positions[hit][0];
    struckBallStart[1] = GameScreen2.gameState.positions[hit][1];
    // dsq is the distance from ball 0's start to the struck ball, the square root of the 16.16
    // squared sums. For example, 50.0 away in tier 0 leaves 66 - 50 = 16.0, within the 9.0..30.0
    // clamp.
    int dsq = MathUtil.sqrt((int) ((long) (savedCuePos[0] - struckBallStart[0]) * (long) (savedCuePos[0] - struckBallStart[0]) >> 16) + (int) ((long) (savedCuePos[1] - struckBallStart[1]) * (long) (savedCuePos[1] - struckBallStart[1]) >> 16));
    limit = struckGuideLengths[tier] - dsq;
    if (limit < (9 << 16)) {
     limit = (9 << 16);
    } else if (limit > (30 << 16)) {
     limit = (30 << 16);
    }
    while (GameScreen2.gameState.previewStep(hit, false) == -3) {};
    struckGuideEnd[0] = GameScreen2.gameState.positions[hit][0] - struckBallStart[0];
    struckGuideEnd[1] = GameScreen2.gameState.positions[hit][1] - struckBallStart[1];
    if (Rotator.length(struckGuideEnd) > limit) {
     Rotator.normalize(struckGuideEnd, struckGuideEnd);
     struckGuideEnd[0] = struckBallStart[0] + (((struckGuideEnd[0] ^ limit) & 0x08000000) != 0 ? -(int) (((long) -struckGuideEnd[0] * (long) limit) >> 16) : (int) (((long) struckGuideEnd[0] * (long) limit) >> 16));
     struckGuideEnd[1] = struckBallStart[1] + (((struckGuideEnd[1] ^ limit) & 0x08000000) != 0 ? -(int) (((long) -struckGuideEnd[1] * (long) limit) >> 16) : (int) (((long) struckGuideEnd[1] * (long) limit) >> 16));

     struckGuideEnd2[0] = struckGuideEnd[0];
     struckGuideEnd2[1] = struckGuideEnd[1];
    } else {
     struckGuideEnd[0] = GameScreen2.gameState.positions[hit][0];
     struckGuideEnd[1] = GameScreen2.gameState.positions[hit][1];
     while (GameScreen2.gameState.previewStep(hit, true) == -3) {};
     struckGuideEnd2[0] = GameScreen2.gameState.positions[hit][0] - struckGuideEnd[0];
     struckGuideEnd2[1] = GameScreen2.gameState.positions[hit][1] - struckGuideEnd[1];
     if (Rotator.length(struckGuideEnd2) < limit / 2) {
      struckGuideEnd2[0] = GameScreen2.gameState.positions[hit][0];
      struckGuideEnd2[1] = GameScreen2.gameState.positions[hit][1];
     } else {
      Rotator.normalize(struckGuideEnd2, struckGuideEnd2);
      struckGuideEnd2[0] = struckGuideEnd[0] + (((struckGuideEnd2[0] ^ (limit / 2)) & 0x08000000) != 0 ? -(int) (((long) -struckGuideEnd2[0] * (long) (limit / 2)) >> 16) : (int) (((long) struckGuideEnd2[0] * (long) (limit / 2)) >> 16));
      struckGuideEnd2[1] = struckGuideEnd[1] + (((struckGuideEnd2[1] ^ (limit / 2)) & 0x08000000) != 0 ? -(int) (((long) -struckGuideEnd2[1] * (long) (limit / 2)) >> 16) : (int) (((long) struckGuideEnd2[1] * (long) (limit / 2)) >> 16));
     }

    }
    GameScreen2.gameState.positions[hit][0] = struckBallStart[0];
    GameScreen2.gameState.positions[hit][1] = struckBallStart[1];
   }
  } else {
   // While keys are held, the struck ball's lines collapse to its position.
   if (hit > 0) {
    struckBallStart[0] = GameScreen2.gameState.positions[hit][0];
    struckBallStart[1] = GameScreen2.gameState.positions[hit][1];
    struckGuideEnd[0] = GameScreen2.gameState.positions[hit][0];
    struckGuideEnd[1] = GameScreen2.gameState.positions[hit][1];
    struckGuideEnd2[0] = GameScreen2.gameState.positions[hit][0];
    struckGuideEnd2[1] = GameScreen2.gameState.positions[hit][1];
   }
   cueGuideEnd[0] = contactPoint[0];
   cueGuideEnd[1] = contactPoint[1];
   cueGuideEnd2[0] = contactPoint[0];
   cueGuideEnd2[1] = contactPoint[1];
  }
  // The restores leave ball 0 where it was before the preview, and aimedBall is set last.
  GameScreen2.gameState.resetFrame();
  GameScreen2.gameState.positions[0][0] = savedCuePos[0];
  GameScreen2.gameState.positions[0][1] = savedCuePos[1];
  GameScreen2.gameState.velocities[0][0] = savedCueVelocity[0];
  GameScreen2.gameState.velocities[0][1] = savedCueVelocity[1];
  aimedBall = hit;
 }

 /**
  * Guide colour per ball index 0..6; every other index gets the same red.
  */
 public int lightPalette(int index) {
  switch (index) {
   case 0:
    return 0xE3F4D8;
   case 1:
    return 0xFFEE3D;
   case 2:
    return 0x5E00;
   case 3:
    return 0x7E3900;
   case 4:
    return 0x44DE;
   case 5:
    return 0xFF9AA4;
   case 6:
    return 0x0C0C0C;
  }
  return 0xE20000;
 }

 /**
  * Edge colour for the same indices as lightPalette.
  */
 public int darkPalette(int index) {
  switch (index) {
   case 0:
    return 0x9DD690;
   case 1:
    return 0x8BE923;
   case 2:
    return 0x8300;
   case 3:
    return 0x607700;
   case 4:
    return 0x156F9B;
   case 5:
    return 0xA8BC62;
   case 6:
    return 0x298F0F;
  }
  return 0x7F8A0A;
 }

    // 16.16 fixed-point multiply
    private static int mul16(int a, int b) {
        return ((a ^ b) & 0x8000000) != 0 ? -(int) ((long) -a * b >> 16) : (int) ((long) a * b >> 16);
    }

    // Draws the cue and, in the aiming phases, the guide lines and their markers.
    public void drawCue(Graphics g) {
        // Nothing is drawn in phase 6 or in phases above 7.
        if (gameState.phase > 7 || gameState.phase == 6) return;

        cueDirection[0] = -aimVector[0];
        cueDirection[1] = -aimVector[1];
        cueDirection[2] = 0;
        // The cross product of the flattened cue direction and cameraFrames[activeCamera][2] gives
        // the sideways axis along which the cue's half-widths are laid out.
        cueSide[0] = mul16(cueDirection[1], cameraFrames[activeCamera][2][2])
                        - mul16(cueDirection[2], cameraFrames[activeCamera][2][1]);
        cueSide[1] = mul16(cueDirection[2], cameraFrames[activeCamera][2][0])
                        - mul16(cueDirection[0], cameraFrames[activeCamera][2][2]);
        cueSide[2] = mul16(cueDirection[0], cameraFrames[activeCamera][2][1])
                        - mul16(cueDirection[1], cameraFrames[activeCamera][2][0]);
        // With the default shotPower this is 6.0 + 12.0 = 18.0, plus halfLineWidth, as the cue's
        // distance from cueStart.
        int cueDistance = 12 * shotPower + 786432 + TableGeometry.halfLineWidth;
        boolean showCue = true;

        // During a shot (phase 5 or replay 7) the cue moves over three periods of
        // effectiveStartDelay and then hides.
        if (gameState.phase == 5 || gameState.phase == 7) {
            int t = 0;
            int startDelay = gameState.effectiveStartDelay();
            if (gameState.phaseTimer < startDelay) {
                // first period: scale the offset by an eased factor
                int clamped = gameState.phaseTimer < 0 ? 0 : gameState.phaseTimer > startDelay ? startDelay : gameState.phaseTimer;
                // The timer is clamped into [0, startDelay] and divided by startDelay, so startDelay
                // must be positive here. Halfway through, frac = 32768 (0.5).
                int frac = (int)(((long) clamped << 16) / startDelay);
                // The angle runs to 8388608, twice the 4194304 quarter added for cos, so sin rises
                // and falls once. At frac 0, t is 1 and nothing is added; at frac 0.5, t is 0 and
                // cueDistance doubles.
                int angle = mul16(frac, 8388608);
                t = 65536 - MathUtil.sin(angle);
                if (angle > 4194304) t *= 2;
                cueDistance += mul16(65536 - t, cueDistance);
            } else if (gameState.phaseTimer < startDelay * 2) {
                // In the second period the cue sits right at cueStart.
                cueDistance -= cueDistance;
            } else if (gameState.phaseTimer < startDelay * 3) {
                // third period: the offset follows an eased curve
                int clamped2 = gameState.phaseTimer - startDelay * 2 < 0 ? 0
                        : gameState.phaseTimer - startDelay * 2 > startDelay ? startDelay : gameState.phaseTimer - startDelay * 2;
                int frac2 = (int)(((long) clamped2 << 16) / startDelay);
                // frac3 rises from 0 to 1 over the third period.
                int frac3 = MathUtil.sin(mul16(frac2, 4194304));
                // This replaces cueDistance outright with sin(...) × 96.0 (6291456).
                cueDistance += mul16(frac3, 6291456) - cueDistance;
            } else {
                // After three periods the cue is hidden.
                showCue = false;
            }
        }

        if (showCue) {
            cueEnds[0][0] = GameBoard.cueStart[0] + mul16(cueDirection[0], cueDistance);
            cueEnds[0][1] = GameBoard.cueStart[1] + mul16(cueDirection[1], cueDistance);
            cueEnds[0][2] = GameBoard.cueStart[2] + mul16(cueDirection[2], cueDistance);
            cueEnds[1][0] = GameBoard.cueStart[0] + mul16(cueDirection[0], 3932160 + cueDistance);
            cueEnds[1][1] = GameBoard.cueStart[1] + mul16(cueDirection[1], 3932160 + cueDistance);
            cueEnds[1][2] = GameBoard.cueStart[2] + mul16(cueDirection[2], 3932160 + cueDistance);
            cueAxis[0][0] = cueEnds[0][0];
            cueAxis[0][1] = cueEnds[0][1];
            cueAxis[0][2] = cueEnds[0][2];
            cueAxis[3][0] = cueEnds[1][0];
            cueAxis[3][1] = cueEnds[1][1];
            cueAxis[3][2] = cueEnds[1][2];
            // The intermediate stations lie 42.0 (2752512) and 59.0 (3866624) along the cue,
            // between its ends at 0 and 60.
            cueAxis[1][0] = GameBoard.cueStart[0] + mul16(cueDirection[0], 2752512 + cueDistance);
            cueAxis[1][1] = GameBoard.cueStart[1] + mul16(cueDirection[1], 2752512 + cueDistance);
            cueAxis[1][2] = GameBoard.cueStart[2] + mul16(cueDirection[2], 2752512 + cueDistance);
            cueAxis[2][0] = GameBoard.cueStart[0] + mul16(cueDirection[0], 3866624 + cueDistance);
            cueAxis[2][1] = GameBoard.cueStart[1] + mul16(cueDirection[1], 3866624 + cueDistance);
            cueAxis[2][2] = GameBoard.cueStart[2] + mul16(cueDirection[2], 3866624 + cueDistance);
            cueShaft[0][0] = cueAxis[0][0] + mul16(cueSide[0], cueHalfWidths[0]);
            cueShaft[0][1] = cueAxis[0][1] + mul16(cueSide[1], cueHalfWidths[0]);
            cueShaft[0][2] = cueAxis[0][2] + mul16(cueSide[2], cueHalfWidths[0]);
            cueShaft[1][0] = cueAxis[0][0] + mul16(cueSide[0], -cueHalfWidths[0]);
            cueShaft[1][1] = cueAxis[0][1] + mul16(cueSide[1], -cueHalfWidths[0]);
            cueShaft[1][2] = cueAxis[0][2] + mul16(cueSide[2], -cueHalfWidths[0]);
            cueShaft[2][0] = cueAxis[1][0] + mul16(cueSide[0], -cueHalfWidths[1]);
            cueShaft[2][1] = cueAxis[1][1] + mul16(cueSide[1], -cueHalfWidths[1]);
            cueShaft[2][2] = cueAxis[1][2] + mul16(cueSide[2], -cueHalfWidths[1]);
            cueShaft[3][0] = cueAxis[1][0] + mul16(cueSide[0], cueHalfWidths[1]);
            cueShaft[3][1] = cueAxis[1][1] + mul16(cueSide[1], cueHalfWidths[1]);
            cueShaft[3][2] = cueAxis[1][2] + mul16(cueSide[2], cueHalfWidths[1]);
            cueShaft[4][0] = cueAxis[2][0];
            cueShaft[4][1] = cueAxis[2][1];
            cueShaft[4][2] = cueAxis[2][2];
            // Points 4 to 6 copy points from cueShaft, so the shapes built from cueButt share edges
            // with the cue shaft.
            cueButt[0][0] = cueAxis[3][0] + mul16(cueSide[0], cueHalfWidths[3]);
            cueButt[0][1] = cueAxis[3][1] + mul16(cueSide[1], cueHalfWidths[3]);
            cueButt[0][2] = cueAxis[3][2] + mul16(cueSide[2], cueHalfWidths[3]);
            cueButt[1][0] = cueAxis[3][0] + mul16(cueSide[0], -cueHalfWidths[3]);
            cueButt[1][1] = cueAxis[3][1] + mul16(cueSide[1], -cueHalfWidths[3]);
            cueButt[1][2] = cueAxis[3][2] + mul16(cueSide[2], -cueHalfWidths[3]);
            cueButt[2][0] = cueAxis[2][0] + mul16(cueSide[0], -cueHalfWidths[2]);
            cueButt[2][1] = cueAxis[2][1] + mul16(cueSide[1], -cueHalfWidths[2]);
            cueButt[2][2] = cueAxis[2][2] + mul16(cueSide[2], -cueHalfWidths[2]);
            cueButt[3][0] = cueAxis[2][0] + mul16(cueSide[0], cueHalfWidths[2]);
            cueButt[3][1] = cueAxis[2][1] + mul16(cueSide[1], cueHalfWidths[2]);
            cueButt[3][2] = cueAxis[2][2] + mul16(cueSide[2], cueHalfWidths[2]);
            cueButt[4][0] = cueShaft[4][0];
            cueButt[4][1] = cueShaft[4][1];
            cueButt[4][2] = cueShaft[4][2];
            cueButt[5][0] = cueShaft[2][0];
            cueButt[5][1] = cueShaft[2][1];
            cueButt[5][2] = cueShaft[2][2];
            cueButt[6][0] = cueShaft[3][0];
            cueButt[6][1] = cueShaft[3][1];
            cueButt[6][2] = cueShaft[3][2];
            if (SpriteSheet.clipDirty) {
                g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
                SpriteSheet.clipDirty = false;
            }
            // Guide lines are drawn only in phases 2 to 4.
            if (gameState.phase >= 2 && gameState.phase < 5) {
                int light = lightPalette(0);
                int dark = darkPalette(0);
                // The cue ball's line starts two half-widths ahead of ball 0 along the aim.
                guideStart[0] = GameBoard.positions[0][0] + mul16(cueDirection[0], -TableGeometry.halfLineWidth * 2);
                guideStart[1] = GameBoard.positions[0][1] + mul16(cueDirection[1], -TableGeometry.halfLineWidth * 2);
                drawSegment(g, guideStart, contactPoint, light, dark);
                drawCircle(g, contactPoint[0], contactPoint[1], TableGeometry.halfLineWidth, TableGeometry.halfLineWidth, 0x0000FF);
                // When cueGuideEnd2 equals cueGuideEnd there is no second leg, so only one segment and no
                // joint circle are drawn.
                if (cueGuideEnd2[0] == cueGuideEnd[0] && cueGuideEnd2[1] == cueGuideEnd[1]) {
                    drawSegment(g, contactPoint, cueGuideEnd, light, dark);
                } else {
                    drawSegment(g, contactPoint, cueGuideEnd, light, dark);
                    drawCircle(g, cueGuideEnd[0], cueGuideEnd[1], TableGeometry.halfLineWidth, TableGeometry.halfLineWidth, 0x0000FF);
                    drawSegment(g, cueGuideEnd, cueGuideEnd2, light, dark);
                }
                if (aimedBall > 0) {
                    int ballLight = lightPalette(aimedBall);
                    int ballDark = darkPalette(aimedBall);
                    struckDirection[0] = struckGuideEnd[0] - struckBallStart[0];
                    struckDirection[1] = struckGuideEnd[1] - struckBallStart[1];
                    Rotator.normalize(struckDirection, struckDirection);
                    // The struck ball direction is normalized so that this line also starts exactly two
                    // half-widths out from struckBallStart.
                    guideStart[0] = struckBallStart[0] + mul16(struckDirection[0], TableGeometry.halfLineWidth * 2);
                    guideStart[1] = struckBallStart[1] + mul16(struckDirection[1], TableGeometry.halfLineWidth * 2);
                    drawSegment(g, guideStart, struckGuideEnd, ballLight, ballDark);
                    // The last leg and its joint circle are drawn only when struckGuideEnd2 differs from
                    // struckGuideEnd.
                    if (struckGuideEnd2[0] != struckGuideEnd[0] || struckGuideEnd2[1] != struckGuideEnd[1]) {
                        drawCircle(g, struckGuideEnd[0], struckGuideEnd[1], TableGeometry.halfLineWidth, TableGeometry.halfLineWidth, 0xFFFFFF);
                        drawSegment(g, struckGuideEnd, struckGuideEnd2, ballLight, ballDark);
                    }
                }
            }
            // Drawn in a fixed order: shaft outline, butt quad, shaft triangles, shaft triangle
            // 2-4-3, butt triangles.
            DrawUtil.setFillColor(g, 0x9DD690);
            Projector.drawPolygon(g, cueShaft, faceIndicesB);
            DrawUtil.setFillColor(g, 0x003F00);
            Projector.drawPolygon(g, cueButt, faceIndicesE);
            DrawUtil.setFillColor(g, 0xE3F4D8);
            Projector.fillTriangles(g, cueShaft, faceIndicesA);
            DrawUtil.setFillColor(g, 0x2F2F2F);
            Projector.drawPolygon(g, cueShaft, faceIndicesC);
            DrawUtil.setFillColor(g, 0);
            Projector.fillTriangles(g, cueButt, faceIndicesD);
        }
    }

    // Draws a 16-segment circle of the given radius around (cx, cy) at depth z, projected to the screen.
    public void drawCircle(Graphics g, int cx, int cy, int z, int radius, int color) {
        // Each step adds 1048576 to the angle, one sixteenth of 16777216, and 17 points close the
        // loop. The two entries of edgeEnds alternate as previous and current point.
        DrawUtil.setFillColor(g, color);
        int prev = 0;
        for (int i = 0; i < 17; i++) {
            int a = MathUtil.sin((i << 16) * 16);
            int b = MathUtil.sin((i << 16) * 16 + 4194304);
            circlePoint[0] = cx + mul16(a, radius);
            circlePoint[1] = cy + mul16(b, radius);
            circlePoint[2] = z;
            Projector.project(edgeEnds[prev], circlePoint);
            if (i > 0) {
                g.drawLine(edgeEnds[prev][0] < 0 ? -(-edgeEnds[prev][0] >> 16) : edgeEnds[prev][0] >> 16,
                           edgeEnds[prev][1] < 0 ? -(-edgeEnds[prev][1] >> 16) : edgeEnds[prev][1] >> 16,
                           edgeEnds[1 - prev][0] < 0 ? -(-edgeEnds[1 - prev][0] >> 16) : edgeEnds[1 - prev][0] >> 16,
                           edgeEnds[1 - prev][1] < 0 ? -(-edgeEnds[1 - prev][1] >> 16) : edgeEnds[1 - prev][1] >> 16);
            }
            prev = 1 - prev;
        }
    }

    // Projects a table point and marks it on screen.
    public void drawSpot(Graphics graphics, int x, int y) {
        // Draws a cross at the projected point on the table surface (z 0), with a light centre
        // pixel.
        pointScratch[0] = x;
        pointScratch[1] = y;
        pointScratch[2] = 0;
        Projector.project(edgeEnds[0], pointScratch);
        int screenX = edgeEnds[0][0] < 0 ? -(-edgeEnds[0][0] >> 16) : edgeEnds[0][0] >> 16;
        int screenY = edgeEnds[0][1] < 0 ? -(-edgeEnds[0][1] >> 16) : edgeEnds[0][1] >> 16;
        DrawUtil.setFillColor(graphics, 0x9DD690);
        DrawUtil.drawCross(graphics, screenX, screenY);
        DrawUtil.setFillColor(graphics, 0xE3F4D8);
        graphics.drawLine(screenX, screenY, screenX, screenY);
    }

    // Draws the projected segments between consecutive points, with offset edge lines beside each one.
    public static void drawPolyline(Graphics graphics, int[][] points, int from, int to, int lineColor, int edgeColor) {
        int current = 0;
        // to is limited to points.length and raised to from; from is then kept within 0..end-1.
        int end = to < from ? from : to > points.length ? points.length : to;
        int start = from < 0 ? 0 : from > end - 1 ? end - 1 : from;
        for (int index = start; index < end; index++) {
            Projector.project(edgeEnds[current], points[index]);
            edgeDepths[current] = Projector.camera.depth(points[index]);
            // A segment is drawn only when both ends lie beyond Projector.minDepth.
            if (index > start && edgeDepths[current] > Projector.minDepth && edgeDepths[1 - current] > Projector.minDepth) {
                int dx = edgeEnds[current][0] - edgeEnds[1 - current][0] < 0 ? -(edgeEnds[current][0] - edgeEnds[1 - current][0]) : edgeEnds[current][0] - edgeEnds[1 - current][0];
                int dy = edgeEnds[current][1] - edgeEnds[1 - current][1] < 0 ? -(edgeEnds[current][1] - edgeEnds[1 - current][1]) : edgeEnds[current][1] - edgeEnds[1 - current][1];
                DrawUtil.setFillColor(graphics, edgeColor);
                // Two edge lines flank the segment, offset by 1 or 2 pixels from the steepness
                // ratio, for example 10 by 2 gives 5 >> 1 = 2. Mostly horizontal segments shift
                // them in x, the rest in y, and exactly horizontal or vertical segments get none.
                if (dx > dy) {
                    if (dy > 0) {
                        int ratio = dx / dy >> 1;
                        int offset = ratio < 1 ? 1 : ratio > 2 ? 2 : ratio;
                        Projector.drawLine(graphics, (edgeEnds[current][0] < 0 ? -(-edgeEnds[current][0] >> 16) : edgeEnds[current][0] >> 16) - offset,
                                edgeEnds[current][1] < 0 ? -(-edgeEnds[current][1] >> 16) : edgeEnds[current][1] >> 16,
                                (edgeEnds[1 - current][0] < 0 ? -(-edgeEnds[1 - current][0] >> 16) : edgeEnds[1 - current][0] >> 16) - offset,
                                edgeEnds[1 - current][1] < 0 ? -(-edgeEnds[1 - current][1] >> 16) : edgeEnds[1 - current][1] >> 16);
                        Projector.drawLine(graphics, (edgeEnds[current][0] < 0 ? -(-edgeEnds[current][0] >> 16) : edgeEnds[current][0] >> 16) + offset,
                                edgeEnds[current][1] < 0 ? -(-edgeEnds[current][1] >> 16) : edgeEnds[current][1] >> 16,
                                (edgeEnds[1 - current][0] < 0 ? -(-edgeEnds[1 - current][0] >> 16) : edgeEnds[1 - current][0] >> 16) + offset,
                                edgeEnds[1 - current][1] < 0 ? -(-edgeEnds[1 - current][1] >> 16) : edgeEnds[1 - current][1] >> 16);
                    }
                } else if (dx > 0) {
                    int ratio = dy / dx >> 1;
                    int offset = ratio < 1 ? 1 : ratio > 2 ? 2 : ratio;
                    Projector.drawLine(graphics, edgeEnds[current][0] < 0 ? -(-edgeEnds[current][0] >> 16) : edgeEnds[current][0] >> 16,
                            (edgeEnds[current][1] < 0 ? -(-edgeEnds[current][1] >> 16) : edgeEnds[current][1] >> 16) - offset,
                            edgeEnds[1 - current][0] < 0 ? -(-edgeEnds[1 - current][0] >> 16) : edgeEnds[1 - current][0] >> 16,
                            (edgeEnds[1 - current][1] < 0 ? -(-edgeEnds[1 - current][1] >> 16) : edgeEnds[1 - current][1] >> 16) - offset);
                    Projector.drawLine(graphics, edgeEnds[current][0] < 0 ? -(-edgeEnds[current][0] >> 16) : edgeEnds[current][0] >> 16,
                            (edgeEnds[current][1] < 0 ? -(-edgeEnds[current][1] >> 16) : edgeEnds[current][1] >> 16) + offset,
                            edgeEnds[1 - current][0] < 0 ? -(-edgeEnds[1 - current][0] >> 16) : edgeEnds[1 - current][0] >> 16,
                            (edgeEnds[1 - current][1] < 0 ? -(-edgeEnds[1 - current][1] >> 16) : edgeEnds[1 - current][1] >> 16) + offset);
                }
                DrawUtil.setFillColor(graphics, lineColor);
                Projector.drawLine(graphics, edgeEnds[current][0] < 0 ? -(-edgeEnds[current][0] >> 16) : edgeEnds[current][0] >> 16,
                        edgeEnds[current][1] < 0 ? -(-edgeEnds[current][1] >> 16) : edgeEnds[current][1] >> 16,
                        edgeEnds[1 - current][0] < 0 ? -(-edgeEnds[1 - current][0] >> 16) : edgeEnds[1 - current][0] >> 16,
                        edgeEnds[1 - current][1] < 0 ? -(-edgeEnds[1 - current][1] >> 16) : edgeEnds[1 - current][1] >> 16);
            }
            // The current point becomes the previous one for the next segment.
            edgeEnds[1 - current][0] = edgeEnds[current][0];
            edgeEnds[1 - current][1] = edgeEnds[current][1];
            edgeDepths[1 - current] = edgeDepths[current];
            current = 1 - current;
        }
    }

    /**
     * Draws one segment at table level with drawPolyline; z is forced to 0.
     */
    public static void drawSegment(Graphics graphics, int[] from, int[] to, int lineColor, int edgeColor) {
        segmentPoints[0][0] = from[0];
        segmentPoints[0][1] = from[1];
        segmentPoints[1][0] = to[0];
        segmentPoints[1][1] = to[1];
        segmentPoints[0][2] = segmentPoints[1][2] = 0;
        drawPolyline(graphics, segmentPoints, 0, 2, lineColor, edgeColor);
    }

    // Fills arcPoints with a half circle of radius TableGeometry.dRadius around (0, -baulkLineY).
    public void buildArc() {
        int steps = 8;
        int radius = TableGeometry.dRadius;
        // step is 2^39 / (8 << 16) = 1048576, so point 8 reaches 8388608. x uses sin(a + 4194304)
        // and y sin(a + 8388608), so the arc starts at (dRadius, -baulkLineY), passes (0,
        // -baulkLineY - dRadius) and ends at (-dRadius, -baulkLineY).
        int step = (int) (549755813888L / (steps < 0 ? -(-steps << 16) : steps << 16));
        int centerX = 0;
        int centerY = -TableGeometry.baulkLineY;
        for (int n = 0; n <= steps; n++) {
            int fixedN = n < 0 ? -(-n << 16) : n << 16;
            int xFactor = MathUtil.sin((((fixedN ^ step) & 0x8000000) != 0 ? -(int) ((long) -fixedN * step >> 16) : (int) ((long) fixedN * step >> 16))
                    + 4194304);
            int yFactor = MathUtil.sin((((fixedN ^ step) & 0x8000000) != 0 ? -(int) ((long) -fixedN * step >> 16) : (int) ((long) fixedN * step >> 16))
                    + 4194304 + 4194304);
            arcPoints[n][0] = (((xFactor ^ radius) & 0x8000000) != 0 ? -(int) ((long) -xFactor * radius >> 16) : (int) ((long) xFactor * radius >> 16))
                    + centerX;
            arcPoints[n][1] = (((yFactor ^ radius) & 0x8000000) != 0 ? -(int) ((long) -yFactor * radius >> 16) : (int) ((long) yFactor * radius >> 16))
                    + centerY;
            arcPoints[n][2] = 0;
        }
    }

    /**
     * Draws the head line, the arc when GameBoard.ballInHand allows it, and the spot, all in the
     * same two colours.
     */
    public void drawTableMarks(Graphics graphics) {
        drawPolyline(graphics, baulkLinePoints, 0, baulkLinePoints.length, 0xE3F4D8, 0x9DD690);
        if (GameBoard.ballInHand) {
            drawPolyline(graphics, arcPoints, 0, arcPoints.length, 0xE3F4D8, 0x9DD690);
        }
        drawSpot(graphics, 0, -TableGeometry.baulkLineY);
    }

    // Sorts the indices so that the points with the greater z come first.
    public static void sortByDepth(int[] order, int[][] points) {
        // Only the first GameBoard.ballCount entries are sorted. A pass with no swaps leaves low
        // at order.length, which ends the loop.
        int low = 0;
        int high = GameBoard.ballCount - 1;
        while (low < high) {
            int passEnd = high;
            int passStart = low;
            low = order.length;
            for (int n = passStart; n < passEnd; n++) {
                if (points[order[n]][2] < points[order[n + 1]][2]) {
                    int swap = order[n];
                    order[n] = order[n + 1];
                    order[n + 1] = swap;
                    if (n < low) {
                        low = n - 1;
                        if (low < 0) {
                            low = 0;
                        }
                    } else if (n > high) {
                        high = n + 1;
                    }
                }
            }
        }
    }

    // Turns the orientation of every moving ball by its spin and by its rolling speed.
    public void rotateBalls(int elapsed) {
        // Turns each moving ball's orientation by elapsed time. Spin component 0, when at least 16
        // in size, turns it by -(4 × spin × elapsed) through Projector.rotate. Component 1 rolls
        // it about the travel direction crossed with unitZ by -(16 × spin × elapsed). Both angles
        // are wrapped into 0..16777216.
        for (int ball = 0; ball < GameBoard.ballCount; ball++) {
            if ((GameBoard.movingMask & 1 << ball) != 0) {
                int[] motion = GameBoard.spins[ball];
                if (motion[0] <= -16 || motion[0] >= 16) {
                    int scaled = motion[0] * 4;
                    int angle;
                    for (angle = -(((scaled ^ elapsed) & 0x8000000) != 0 ? -(int) ((long) -scaled * elapsed >> 16)
                            : (int) ((long) scaled * elapsed >> 16)); angle < 0; angle += 16777217) {}
                    for (; angle > 16777216; angle -= 16777217) {}
                    Projector.rotate(ballOrientations[ball], angle);
                }
                if (motion[1] <= -16 || motion[1] >= 16) {
                    int scaled = motion[1] * 16;
                    int angle;
                    for (angle = -(((scaled ^ elapsed) & 0x8000000) != 0 ? -(int) ((long) -scaled * elapsed >> 16)
                            : (int) ((long) scaled * elapsed >> 16)); angle < 0; angle += 16777217) {}
                    for (; angle > 16777216; angle -= 16777217) {}
                    // travelDirection holds the normalised travel direction for the cross product
                    // below.
                    Rotator.normalize(travelDirection, GameBoard.velocities[ball]);
                    crossResult[0] = (((travelDirection[1] ^ unitZ[2]) & 0x8000000) != 0 ? -(int) ((long) -travelDirection[1] * unitZ[2] >> 16)
                            : (int) ((long) travelDirection[1] * unitZ[2] >> 16)) - (((travelDirection[2] ^ unitZ[1]) & 0x8000000) != 0
                            ? -(int) ((long) -travelDirection[2] * unitZ[1] >> 16) : (int) ((long) travelDirection[2] * unitZ[1] >> 16));
                    crossResult[1] = (((travelDirection[2] ^ unitZ[0]) & 0x8000000) != 0 ? -(int) ((long) -travelDirection[2] * unitZ[0] >> 16)
                            : (int) ((long) travelDirection[2] * unitZ[0] >> 16)) - (((travelDirection[0] ^ unitZ[2]) & 0x8000000) != 0
                            ? -(int) ((long) -travelDirection[0] * unitZ[2] >> 16) : (int) ((long) travelDirection[0] * unitZ[2] >> 16));
                    crossResult[2] = (((travelDirection[0] ^ unitZ[1]) & 0x8000000) != 0 ? -(int) ((long) -travelDirection[0] * unitZ[1] >> 16)
                            : (int) ((long) travelDirection[0] * unitZ[1] >> 16)) - (((travelDirection[1] ^ unitZ[0]) & 0x8000000) != 0
                            ? -(int) ((long) -travelDirection[1] * unitZ[0] >> 16) : (int) ((long) travelDirection[1] * unitZ[0] >> 16));
                    Projector.rotateAxis(ballOrientations[ball], crossResult, angle);
                }
            }
        }
    }

    public void updateShade(int ball) {
        // viewOrientation must be filled before either index reads it. With mirrored set the side index
        // stays 0.
        transformToView(viewOrientation, GameBoard.positions[ball], ballOrientations[ball]);
        int vertical = shadeIndex(viewOrientation);
        int side = 0;
        if (!mirrored) {
            side = sideShadeIndex(viewOrientation);
        }
        faceBrightness[ball] = scaleBrightness(side, vertical);
        faceShade[ball] = scaleDepth(side, vertical);
    }

    /**
     * Points each ball's orientation in a random direction with whole-number components 0..10,
     * then normalizes it.
     */
    public void randomizeOrientations() {
        for (int ball = 0; ball < GameBoard.ballCount; ball++) {
            ballOrientations[ball][0] = 65536 * GameBoard.randomInRange(0, 10);
            ballOrientations[ball][1] = 65536 * GameBoard.randomInRange(0, 10);
            ballOrientations[ball][2] = 65536 * GameBoard.randomInRange(0, 10);
            Rotator.normalize(ballOrientations[ball], ballOrientations[ball]);
        }
    }

    // Builds a basis from the camera toward the point and combines the vector's components with it.
    public void transformToView(int[] out, int[] point, int[] vector) {
        // cameraMatrix must be set before this runs: row 3 is read as the camera position and row
        // 1 as a reference axis. basisY points from the camera to the point, basisX = row 1 ×
        // basisY, and basisZ = basisY × basisX.
        basisY[0] = point[0] - cameraMatrix[3][0];
        basisY[1] = point[1] - cameraMatrix[3][1];
        basisY[2] = point[2] - cameraMatrix[3][2];
        Rotator.normalize(basisY, basisY);
        basisX[0] = (((cameraMatrix[1][1] ^ basisY[2]) & 0x8000000) != 0 ? -(int) ((long) -cameraMatrix[1][1] * basisY[2] >> 16)
                : (int) ((long) cameraMatrix[1][1] * basisY[2] >> 16)) - (((cameraMatrix[1][2] ^ basisY[1]) & 0x8000000) != 0
                ? -(int) ((long) -cameraMatrix[1][2] * basisY[1] >> 16) : (int) ((long) cameraMatrix[1][2] * basisY[1] >> 16));
        basisX[1] = (((cameraMatrix[1][2] ^ basisY[0]) & 0x8000000) != 0 ? -(int) ((long) -cameraMatrix[1][2] * basisY[0] >> 16)
                : (int) ((long) cameraMatrix[1][2] * basisY[0] >> 16)) - (((cameraMatrix[1][0] ^ basisY[2]) & 0x8000000) != 0
                ? -(int) ((long) -cameraMatrix[1][0] * basisY[2] >> 16) : (int) ((long) cameraMatrix[1][0] * basisY[2] >> 16));
        basisX[2] = (((cameraMatrix[1][0] ^ basisY[1]) & 0x8000000) != 0 ? -(int) ((long) -cameraMatrix[1][0] * basisY[1] >> 16)
                : (int) ((long) cameraMatrix[1][0] * basisY[1] >> 16)) - (((cameraMatrix[1][1] ^ basisY[0]) & 0x8000000) != 0
                ? -(int) ((long) -cameraMatrix[1][1] * basisY[0] >> 16) : (int) ((long) cameraMatrix[1][1] * basisY[0] >> 16));
        basisZ[0] = (((basisY[1] ^ basisX[2]) & 0x8000000) != 0 ? -(int) ((long) -basisY[1] * basisX[2] >> 16)
                : (int) ((long) basisY[1] * basisX[2] >> 16)) - (((basisY[2] ^ basisX[1]) & 0x8000000) != 0
                ? -(int) ((long) -basisY[2] * basisX[1] >> 16) : (int) ((long) basisY[2] * basisX[1] >> 16));
        basisZ[1] = (((basisY[2] ^ basisX[0]) & 0x8000000) != 0 ? -(int) ((long) -basisY[2] * basisX[0] >> 16)
                : (int) ((long) basisY[2] * basisX[0] >> 16)) - (((basisY[0] ^ basisX[2]) & 0x8000000) != 0
                ? -(int) ((long) -basisY[0] * basisX[2] >> 16) : (int) ((long) basisY[0] * basisX[2] >> 16));
        basisZ[2] = (((basisY[0] ^ basisX[1]) & 0x8000000) != 0 ? -(int) ((long) -basisY[0] * basisX[1] >> 16)
                : (int) ((long) basisY[0] * basisX[1] >> 16)) - (((basisY[1] ^ basisX[0]) & 0x8000000) != 0
                ? -(int) ((long) -basisY[1] * basisX[0] >> 16) : (int) ((long) basisY[1] * basisX[0] >> 16));
        // out is vector[0]·basisX + vector[1]·basisZ + vector[2]·basisY, so the vector's
        // components are taken in that basis.
        out[0] = (((vector[0] ^ basisX[0]) & 0x8000000) != 0 ? -(int) ((long) -vector[0] * basisX[0] >> 16)
                : (int) ((long) vector[0] * basisX[0] >> 16)) + (((vector[1] ^ basisZ[0]) & 0x8000000) != 0
                ? -(int) ((long) -vector[1] * basisZ[0] >> 16) : (int) ((long) vector[1] * basisZ[0] >> 16)) + (((vector[2] ^ basisY[0])
                & 0x8000000) != 0 ? -(int) ((long) -vector[2] * basisY[0] >> 16) : (int) ((long) vector[2] * basisY[0] >> 16));
        out[1] = (((vector[0] ^ basisX[1]) & 0x8000000) != 0 ? -(int) ((long) -vector[0] * basisX[1] >> 16)
                : (int) ((long) vector[0] * basisX[1] >> 16)) + (((vector[1] ^ basisZ[1]) & 0x8000000) != 0
                ? -(int) ((long) -vector[1] * basisZ[1] >> 16) : (int) ((long) vector[1] * basisZ[1] >> 16)) + (((vector[2] ^ basisY[1])
                & 0x8000000) != 0 ? -(int) ((long) -vector[2] * basisY[1] >> 16) : (int) ((long) vector[2] * basisY[1] >> 16));
        out[2] = (((vector[0] ^ basisX[2]) & 0x8000000) != 0 ? -(int) ((long) -vector[0] * basisX[2] >> 16)
                : (int) ((long) vector[0] * basisX[2] >> 16)) + (((vector[1] ^ basisZ[2]) & 0x8000000) != 0
                ? -(int) ((long) -vector[1] * basisZ[2] >> 16) : (int) ((long) vector[1] * basisZ[2] >> 16)) + (((vector[2] ^ basisY[2])
                & 0x8000000) != 0 ? -(int) ((long) -vector[2] * basisY[2] >> 16) : (int) ((long) vector[2] * basisY[2] >> 16));
    }

    // Picks a shade step (0..7) from the direction of the vector's x/y part.
    public int shadeIndex(int[] vector) {
        // Reads the x/y direction of vector. Near the ±(1, -1) diagonal it returns 0..3; elsewhere
        // it returns 4..7, rising as the direction nears the y axis. For example, straight along y
        // gives dot 65536, so 4 + 4, clamped to 7.
        Rotator.normalizeXY(workVec, vector);
        int dot = (((workVec[0] ^ unitXY[0]) & 0x8000000) != 0 ? -(int) ((long) -workVec[0] * unitXY[0] >> 16)
                : (int) ((long) workVec[0] * unitXY[0] >> 16)) + (((workVec[1] ^ unitXY[1]) & 0x8000000) != 0
                ? -(int) ((long) -workVec[1] * unitXY[1] >> 16) : (int) ((long) workVec[1] * unitXY[1] >> 16));
        int absDot = dot < 0 ? -dot : dot;
        int diagonalDot = (((workVec[0] ^ diagonal[0]) & 0x8000000) != 0 ? -(int) ((long) -workVec[0] * diagonal[0] >> 16)
                : (int) ((long) workVec[0] * diagonal[0] >> 16)) + (((workVec[1] ^ diagonal[1]) & 0x8000000) != 0
                ? -(int) ((long) -workVec[1] * diagonal[1] >> 16) : (int) ((long) workVec[1] * diagonal[1] >> 16));
        if ((diagonalDot < 0 ? -diagonalDot : diagonalDot) > 46341) {
            int scaled = (65536 - absDot) * 4;
            int level = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
            return level < 0 ? 0 : level > 3 ? 3 : level;
        }
        int scaled = absDot * 4;
        int level = 4 + (scaled < 0 ? -(-scaled >> 16) : scaled >> 16);
        return level < 4 ? 4 : level > 7 ? 7 : level;
    }

    // Picks a shade step (0..6) from the direction of the vector's z/x part.
    public int sideShadeIndex(int[] vector) {
        // The same test on the (z, x) pair: near the diagonal it returns 4..6, elsewhere 0..3.
        workVec[0] = vector[2];
        workVec[1] = vector[0];
        Rotator.normalizeXY(workVec, workVec);
        int dot = (((workVec[0] ^ unitXY[0]) & 0x8000000) != 0 ? -(int) ((long) -workVec[0] * unitXY[0] >> 16)
                : (int) ((long) workVec[0] * unitXY[0] >> 16)) + (((workVec[1] ^ unitXY[1]) & 0x8000000) != 0
                ? -(int) ((long) -workVec[1] * unitXY[1] >> 16) : (int) ((long) workVec[1] * unitXY[1] >> 16));
        int absDot = dot < 0 ? -dot : dot;
        int diagonalDot = (((workVec[0] ^ diagonal[0]) & 0x8000000) != 0 ? -(int) ((long) -workVec[0] * diagonal[0] >> 16)
                : (int) ((long) workVec[0] * diagonal[0] >> 16)) + (((workVec[1] ^ diagonal[1]) & 0x8000000) != 0
                ? -(int) ((long) -workVec[1] * diagonal[1] >> 16) : (int) ((long) workVec[1] * diagonal[1] >> 16));
        if ((diagonalDot < 0 ? -diagonalDot : diagonalDot) > 46341) {
            int scaled = absDot * 3;
            int level = 4 + (scaled < 0 ? -(-scaled >> 16) : scaled >> 16);
            return level < 4 ? 4 : level > 6 ? 6 : level;
        }
        int scaled = (65536 - absDot) * 4;
        int level = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
        return level < 0 ? 0 : level > 3 ? 3 : level;
    }

    /**
     * Folds column and row into 0..15 for inputs 0..7. For example side=5, vertical=6 gives column 2, row
     * 2, so 10.
     */
    public int scaleBrightness(int side, int vertical) {
        if (mirrored) {
            return vertical;
        }
        if (vertical >= 4) {
            vertical -= 4;
        }
        if (side >= 4) {
            side = 8 - side - 1;
        }
        return (vertical * 4) + side;
    }

    /**
     * Picks shade frame 0, 3, 5 or 6 from which half each index falls in; with mirrored set it is
     * always 0.
     */
    public int scaleDepth(int side, int vertical) {
        if (mirrored) {
            return 0;
        }
        if (vertical >= 4 && side >= 4) {
            return 6;
        }
        if (vertical >= 4) {
            return 5;
        }
        if (side < 4) {
            return 0;
        }
        return 3;
    }

    /**
     * Projects, culls and draws every active ball with its shadow. Side views sort balls by depth
     * and pick sprite frames by depth. The top view draws in index order with flat sprites and
     * table-clipped shadows. With dirty set every ball is reprojected, otherwise only the moving
     * ones.
     */
    public void drawBalls(Graphics graphics) {
        int ballX;
        int ballY;
        int dx;
        int dy;
        int tableX;
        int shadowX;
        int shadowY;
        int shadowDepth;
        int ballDepth;
        if (dirty) {
            visibleMask = 0;
        }
        int reprojected = 0;
        for (int ball = 0; ball < GameBoard.ballCount; ball++) {
            if (dirty) {
                drawOrder[ball] = ball;
            }
            if ((gameState.activeBalls & (1 << ball)) != 0) {
                if (dirty || (gameState.movingMask & (1 << ball)) != 0) {
                    // 16777216 stays as the depth until projection replaces it.
                    projected[ball][2] = 16777216;
                    visibleMask &= ~(1 << ball);
                    Projector.project(projected[ball], gameState.positions[ball]);
                    visibleMask |= 1 << ball;
                    reprojected++;
                    // The top view gives every ball the same depth, flatDepth.
                    if (activeCamera == 0) {
                        projected[ball][2] = flatDepth;
                    } else if (gameState.positions[ball][2] < 0) {
                        if (gameState.positions[ball][0] - cameraFrames[activeCamera][3][0] < 0) {
                            dx = -(gameState.positions[ball][0] - cameraFrames[activeCamera][3][0]);
                        } else {
                            dx = gameState.positions[ball][0] - cameraFrames[activeCamera][3][0];
                        }
                        if (gameState.positions[ball][1] - cameraFrames[activeCamera][3][1] < 0) {
                            dy = -(gameState.positions[ball][1] - cameraFrames[activeCamera][3][1]);
                        } else {
                            dy = gameState.positions[ball][1] - cameraFrames[activeCamera][3][1];
                        }
                        if (dx <= dy) {
                            dx = dy;
                        }
                        if (dx > 2359296) {
                            visibleMask &= ~(1 << ball);
                            reprojected--;
                        }
                    }
                }
            } else {
                projected[ball][2] = 16777216;
                visibleMask &= ~(1 << ball);
            }
        }
        // Top view: clipRect spans projected corners 0 and 1, with 2 pixels of margin on each
        // side.
        if (activeCamera == 0) {
            circlePoint[0] = TableGeometry.cornerPoints[0][0];
            circlePoint[1] = TableGeometry.cornerPoints[0][1];
            circlePoint[2] = TableGeometry.halfLineWidth;
            Projector.project(edgeEnds[0], circlePoint);
            circlePoint[0] = TableGeometry.cornerPoints[1][0];
            circlePoint[1] = TableGeometry.cornerPoints[1][1];
            circlePoint[2] = TableGeometry.halfLineWidth;
            Projector.project(edgeEnds[1], circlePoint);
            // Clip rectangle spanning the two projected corner points
            clipRect[0] = (edgeEnds[0][0] < 0 ? -(-edgeEnds[0][0] >> 16) : edgeEnds[0][0] >> 16) - 2;
            clipRect[1] = (edgeEnds[1][1] < 0 ? -(-edgeEnds[1][1] >> 16) : edgeEnds[1][1] >> 16) - 2;
            clipRect[2] = (edgeEnds[1][0] - edgeEnds[0][0] < 0 ? -(-(edgeEnds[1][0] - edgeEnds[0][0]) >> 16) : edgeEnds[1][0] - edgeEnds[0][0] >> 16) + 4;
            clipRect[3] = (edgeEnds[0][1] - edgeEnds[1][1] < 0 ? -(-(edgeEnds[0][1] - edgeEnds[1][1]) >> 16) : edgeEnds[0][1] - edgeEnds[1][1] >> 16) + 4;
        } else if (dirty || reprojected > 0) {
            sortByDepth(drawOrder, projected);
            dirty = false;
        }
        if (ballShadow != null) {
            for (int slot = 0; slot < GameBoard.ballCount; slot++) {
                int ball = activeCamera == 0 ? slot : drawOrder[slot];
                if ((visibleMask & (1 << ball)) != 0) {
                    if (projected[ball][0] < 0) {
                        shadowX = -(-projected[ball][0] >> 16);
                    } else {
                        shadowX = projected[ball][0] >> 16;
                    }
                    if (projected[ball][1] < 0) {
                        shadowY = -(-projected[ball][1] >> 16);
                    } else {
                        shadowY = projected[ball][1] >> 16;
                    }
                    // Side-view shadows are drawn only for balls resting at ball-centre height,
                    // with the frame index counted back from the depth.
                    if (activeCamera != 0 && gameState.positions[ball][2] == TableGeometry.halfLineWidth) {
                        try {
                            int scaledDepth = projected[ball][2] * ballShadow.frameCount;
                            int depthIndex = scaledDepth < 0 ? -(-scaledDepth >> 16) : scaledDepth >> 16;
                            if (depthIndex < 0) {
                                shadowDepth = 0;
                            } else if (depthIndex > ballShadow.frameCount - 1) {
                                shadowDepth = ballShadow.frameCount - 1;
                            } else {
                                shadowDepth = depthIndex;
                            }
                            int shadowFrame = (ballShadow.frameCount - 1) - shadowDepth;
                            int shadowLeft = shadowX - (ballShadow.getWidth(shadowFrame) >> 1);
                            ballShadow.drawFrame(graphics, shadowFrame, shadowLeft, shadowY + ((ballSprites[0].getHeight(shadowFrame) - ballShadow.getHeight(shadowFrame)) >> 1));
                        } catch (Exception e) {
                        }
                    } else if (activeCamera != 0) {
                    } else {
                        if (gameState.positions[ball][0] < 0) {
                            tableX = -(-gameState.positions[ball][0] >> 16);
                        } else {
                            tableX = gameState.positions[ball][0] >> 16;
                        }
                        // Top-view shadow: moved from the ball by the ball's table x / 12 and -y /
                        // 18, in whole units.
                        topShadow.drawFrameClipped(graphics, 0, shadowX + ((tableX / 12) - (topShadow.getWidth(0) >> 1)), shadowY + ((-(gameState.positions[ball][1] < 0 ? -(-gameState.positions[ball][1] >> 16) : gameState.positions[ball][1] >> 16) / 18) - (topShadow.getHeight(0) >> 1)), clipRect);
                    }
                }
            }
        }
        for (int slot = 0; slot < GameBoard.ballCount; slot++) {
            int ball = activeCamera == 0 ? slot : drawOrder[slot];
            if ((visibleMask & (1 << ball)) != 0) {
                int ballIndex = GameBoard.clampIndex(ball);
                if (projected[ball][0] < 0) {
                    ballX = -(-projected[ball][0] >> 16);
                } else {
                    ballX = projected[ball][0] >> 16;
                }
                if (projected[ball][1] < 0) {
                    ballY = -(-projected[ball][1] >> 16);
                } else {
                    ballY = projected[ball][1] >> 16;
                }
                // For example, with 8 frames and depth 0.825, 6.6 truncates to 6 and the drawn
                // frame is 7 - 6 = 1.
                int scaledDepth = projected[ball][2] * ballSprites[ballIndex].frameCount;
                int depthIndex = scaledDepth < 0 ? -(-scaledDepth >> 16) : scaledDepth >> 16;
                if (depthIndex < 0) {
                    ballDepth = 0;
                } else if (depthIndex > ballSprites[ballIndex].frameCount - 1) {
                    ballDepth = ballSprites[ballIndex].frameCount - 1;
                } else {
                    ballDepth = depthIndex;
                }
                int ballFrame = (ballSprites[ballIndex].frameCount - 1) - ballDepth;
                SpriteSheet[] sprites = ballSprites;
                if (activeCamera == 0) {
                    // The flat view uses frame 0 of topDownSprites, so the depth-based frame index
                    // is discarded.
                    sprites = topDownSprites;
                    ballFrame = 0;
                }
                try {
                    short ballWidth = sprites[ballIndex].getWidth(ballFrame);
                    sprites[ballIndex].drawFrame(graphics, ballFrame, ballX - (ballWidth >> 1), ballY - (sprites[ballIndex].getHeight(ballFrame) >> 1));
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Draws the scene, then the blinking replay mark.
     */
    public void paintWithReplayMark(Graphics graphics) {
        paintScene(graphics);
        if (blinkOn) {
            replayMark.drawFrame(graphics, 0, GameScreen.mulScaleX(4), GameScreen.mulScaleX(4));
        }
    }

    /**
     * Draws one frame of the table: the cached camera selection, the top-view follow unless
     * paused, background, table marks, the tolerance ring in game mode 4, balls, the cushion
     * overlay in side views, cue and HUD.
     */
    public void paintScene(Graphics graphics) {
        selectCamera(activeCamera);
        if (!paused) {
            followTarget();
        }
        if (SpriteSheet.clipDirty) {
            graphics.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            SpriteSheet.clipDirty = false;
        }
        if (activeCamera != 0) {
            int transform = mirrorFlags[activeCamera] == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
            if (backgroundImage != null) {
                try {
                    graphics.drawRegion(backgroundImage, 0, 0, GameScreen.screenWidth, imageHeight, transform, 0, 0, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                }
            }
        } else {
            // The top-view image sits at -scrollRange + scrollY + bandOffsetY, and any screen left
            // below it is filled black.
            int imageY = (-scrollRange) + scrollY + bandOffsetY;
            if (backgroundImage != null) {
                graphics.drawImage(backgroundImage, 0, imageY, Graphics.TOP | Graphics.LEFT);
            }
            if (imageY + imageHeight < GameScreen.screenHeight) {
                DrawUtil.setFillColor(graphics, 0);
                graphics.fillRect(0, imageY + imageHeight, GameScreen.screenWidth, GameScreen.screenHeight);
            }
        }
        drawTableMarks(graphics);
        // Game mode 4 rings savedPos with radius tolerance: green when ball 0 ended within it, red
        // otherwise.
        if (gameState.gameMode == 4 && gameState.tolerance > 0 && (gameState.phase == 6 || gameState.phase == 12)) {
            long dx = gameState.savedPos[0] - gameState.positions[0][0];
            int length = (int) (dx * (gameState.savedPos[0] - gameState.positions[0][0]) >> 16);
            long dy = gameState.savedPos[1] - gameState.positions[0][1];
            int length2 = MathUtil.sqrt(length + (int) (dy * (gameState.savedPos[1] - gameState.positions[0][1]) >> 16));
            int color = length2 < gameState.tolerance ? 0x00FF00 : 0xFF0000;
            drawCircle(graphics, gameState.savedPos[0], gameState.savedPos[1], TableGeometry.halfLineWidth, gameState.tolerance, color);
            drawCircle(graphics, gameState.savedPos[0], gameState.savedPos[1], TableGeometry.halfLineWidth, gameState.tolerance, color);
        }
        // Painter's order: background, grid, target circle, balls, cushion image, then overlays.
        drawBalls(graphics);
        if (activeCamera != 0) {
            int transform = mirrorFlags[activeCamera] == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
            if (cushionImage != null) {
                try {
                    graphics.drawRegion(cushionImage, 0, 0, cushionImage.getWidth(), cushionImage.getHeight(), transform, 0, GameScreen.screenHeight - cushionImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        drawCue(graphics);
        paintFrame(graphics);
    }

    /**
     * Centres text horizontally at y.
     */
    public static void drawCenteredText(Graphics graphics, TextFont textFont, String text, int y) {
        textFont.drawText(graphics, text, (GameScreen.screenWidth - textFont.stringWidth(text)) >> 1, y, GameScreen.viewport);
    }

    // Picks the left and right soft-key labels for the given screen state
    public static void setActionLabels(int phase) {
        // A phase without a case clears both labels.
        String leftText = null;
        String rightText = null;
        switch (phase) {
            case -1:
                rightText = "\u5173\u95ed";
                rightCode = 1;
                break;
            case 2:
            case 3:
            case 4:
                leftText = "\u67e5\u770b";
                leftCode = 5;
                if (gameState.phase <= 2 && !gameState.ballInHand) {
                    rightText = "\u83dc\u5355";
                    rightCode = 4;
                    break;
                }
                rightText = "\u8fd4\u56de";
                rightCode = 2;
                break;
            case 5:
                rightText = "\u83dc\u5355";
                rightCode = 4;
                break;
            case 6:
                leftText = "\u786e\u5b9a";
                leftCode = 0;
                if (MainMenu.menuMode != 3) {
                    rightText = "\u5f55\u50cf";
                    rightCode = 3;
                }
                break;
            case 7:
                if (isInfoHidden) {
                    break;
                }
                leftText = "\u7565\u8fc7";
                leftCode = 6;
                rightText = "\u83dc\u5355";
                rightCode = 4;
                break;
            case 8:
                leftText = "\u51fb\u7403";
                leftCode = 0;
                rightText = "\u83dc\u5355";
                rightCode = 4;
                break;
            case 9:
            case 10:
                leftText = "\u67e5\u770b";
                leftCode = 5;
                rightText = "\u83dc\u5355";
                rightCode = 4;
                break;
            case 12:
                leftText = "\u786e\u5b9a";
                leftCode = 0;
                rightText = "\u5f55\u50cf";
                rightCode = 3;
                break;
            case 13:
            case 14:
                leftText = "\u9009\u62e9";
                leftCode = 0;
                rightText = "\u8fd4\u56de";
                rightCode = 2;
                break;
            case 15:
                leftText = "\u7565\u8fc7";
                leftCode = 6;
                break;
            default:
                break;
        }
        // A changed flag is raised only for a new non-null text. A null label hides that side, and
        // its code keeps the last value.
        if (leftText != null && !leftText.equals(leftLabel)) {
            leftChanged = true;
        }
        if (rightText != null && !rightText.equals(rightLabel)) {
            rightChanged = true;
        }
        leftLabel = leftText;
        rightLabel = rightText;
    }

    /**
     * Draws the bar image and the soft-key labels. While paused only the right label shows, at
     * scale 0. Otherwise changed labels grow with the fade, and after phaseTimer 3.0 with
     * phaseTimer - 3.0 up to 1.0, when the changed flags are cleared.
     */
    public void paintMenuBar(Graphics graphics) {
        int textBaseline = MainMenu.barTop;
        if (!isInfoHidden) {
            MainMenu.menuBarImage.drawFrame(graphics, 0, 0, MainMenu.barTop);
            textBaseline = MainMenu.barTop - MainMenu.menuBarImage.getHeight(0);
        }
        if (paused) {
            softKeyScale = 0;
            MainMenu.instance2.drawLabel(graphics, 1, rightLabel, textBaseline, 0, rightCode);
            return;
        }
        softKeyScale = 65536 - transitionFactor;
        if (gameState.phaseTimer > 196608) {
            softKeyScale = gameState.phaseTimer - 196608 < 0 ? 0 : gameState.phaseTimer - 196608 > 65536 ? 65536 : gameState.phaseTimer - 196608;
            if (softKeyScale == 65536) {
                leftChanged = false;
                rightChanged = false;
            }
        }
        if (leftLabel != null) {
            MainMenu.instance2.drawLabel(graphics, 0, leftLabel, textBaseline, leftChanged ? softKeyScale : 65536, leftCode);
        }
        if (rightLabel != null) {
            MainMenu.instance2.drawLabel(graphics, 1, rightLabel, textBaseline, rightChanged ? softKeyScale : 65536, rightCode);
        }
    }

    /**
     * A replay that is not waiting gets the replay mark. While paused, the active menu is drawn
     * over a filled box half a line taller than the menu.
     */
    public void paintGame(Graphics graphics) {
        if (gameState.phase == 7 && !gameState.waiting) {
            paintWithReplayMark(graphics);
        } else {
            paintScene(graphics);
        }
        if (paused) {
            DrawUtil.setFillColor(graphics, 0x125215);
            if (SpriteSheet.clipDirty) {
                graphics.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
                SpriteSheet.clipDirty = false;
            }
            graphics.fillRect(activeMenu.bounds.x, activeMenu.bounds.y, activeMenu.bounds.width, activeMenu.bounds.height + (Screen.titleFont.lineHeight() / 2));
            MainMenu.instance2.drawMenuDecorations(graphics, activeMenu);
            activeMenu.paint(graphics);
        }
    }

    /**
     * Painting entry of the screen.
     */
    public void paintContent(Graphics g) {
        paintGame(g);
    }

    // Rounds the 16.16 product to a whole unit, then divides by the second factor
    public int snapToSteps(int value, int steps) {
        // The int product wraps for large inputs. When steps is 0, the product is 0, which rounds to
        // 0, and the division throws ArithmeticException.
        int product = value * steps;
        // The split is at 32768, not 0, so products 0..32767 round to 0. Example: value=3, steps=40000
        // gives 120000, which becomes 131072 and then 3.
        if (product < 32768) {
            product -= 32768;
        } else {
            product += 32768;
        }
        // For example, shotPower 40000 with 28 steps gives 1120000 + 32768 = 1152768, masked to
        // 1114112 (17.0), then / 28 = 39789, seventeen 28ths of 65536. Negative values mirror
        // this: -21845 with 3 steps gives -21845.
        return (product < 0 ? -((product < 0 ? -product : product) & -65536) : product & -65536) / steps;
    }

   /**
    * Handles one key press. While paused, -7 resumes and any other key goes to the active menu.
    * Otherwise phase keys queue phases, open menus or move selections, then the phase 8 view keys
    * run, and last the step changes of aim speed, spin and power. Exceptions are printed and
    * swallowed.
    */
   public void onKeyPressed(int keyCode) {
      try {
         if (GameMidlet.loading) {
            return;
         }

         super.onKeyPressed(keyCode);
         if (paused && !pointOver) {
            if (keyCode == -7) {
               paused = false;
               setActionLabels(gameState.phase);
            } else {
               activeMenu.handleKeys(keyState, -1);
               keyState = 0;
            }

            return;
         }

         switch (gameState.phase) {
            case 0:
               // Fire leaves the intro: a normal match starts the first turn, and a hidden-info
               // challenge starts replay playback.
               if ((keyState & 0x10) != 0) {
                  activeCamera = 0;
                  if (!isInfoHidden) {
                     queuePhase(1);
                  } else {
                     startReplayPlayback();
                  }
               }
               break;
            case 2:
               // Hidden key sequence: enough presses of both keys turns hints on (MainMenu.hintsEnabled)
               if ((keyState & 2) != 0) {
                  ++leftPresses;
               }

               if ((keyState & 4) != 0) {
                  ++rightPresses;
               }

               // Key bits 1 or 8 reset the sequence. More than three presses each of key bits 2
               // and 4 turn hints on.
               if ((keyState & 9) != 0) {
                  leftPresses = 0;
                  rightPresses = 0;
               }

               if (leftPresses > 3 && rightPresses > 3) {
                  updateHelpPanel();
                  MainMenu.hintsEnabled = true;
                  gameState.phaseTimer = 0;
                  rightPresses = 0;
                  leftPresses = 0;
               }
            // Phase 2 falls through to here and shares the -6 and -7 handling of phases 3 and 4.
            case 3:
            case 4:
               // -6 opens the look-around view.
               if (keyCode == -6) {
                  queuePhase(8);
                  return;
               }
               if (keyCode == -7) {
                  if (gameState.phase == 2) {
                     if (GameBoard.ballInHand) {
                        queuePhase(10);
                        return;
                     }
                     openPauseMenu();
                     return;
                  }
                  // In phases 3 and 4, -7 steps back one phase.
                  if (gameState.phase > 2 && gameState.phase < 5) {
                     queuePhase(gameState.phase - 1);
                  }
                  return;
               }
               break;
            case 5:
               if (keyCode == -7) {
                  openPauseMenu();
                  return;
               }
               break;
            case 6:
               // -6 acts as fire, and -7 opens the replay menu outside menu mode 3.
               if (keyCode == -6) {
                  keyState |= 0x10;
               }

               if (MainMenu.menuMode != 3 && keyCode == -7) {
                  showReplayMenu();
               }
               break;
            case 7:
               // -6 skips the replay and restores the board.
               if (keyCode == -6 && !isInfoHidden) {
                  applyRestoreSnapshot();
               }

               if (keyCode == -7 && !isInfoHidden) {
                  openPauseMenu();
               }
               break;
            case 8:
               // Fire or -6 normally returns to the phase that opened the view. With fireHeld set
               // they open the replay menu instead, and the -7 check still runs.
               if (fireHeld) {
                  if (keyCode == -6 || (keyState & 0x10) != 0) {
                     showReplayMenu();
                  }
               } else if (keyCode == -6 || (keyState & 0x10) != 0) {
                  queuePhase(gameState.lastPhase);
                  return;
               }

               if (keyCode == -7) {
                  openPauseMenu();
                  return;
               }
               break;
            case 9:
               // Key bits 2 and 4 pick the nearest ball along forwardDrive and its reverse, bits 1
               // and 8 along lateralDrive and its reverse.
               if ((keyState & 2) != 0) {
                  selectedBall = findNearestBall(selectedBall, forwardDrive, false);
               } else if ((keyState & 4) != 0) {
                  selectedBall = findNearestBall(selectedBall, forwardDrive, true);
               } else if ((keyState & 1) != 0) {
                  selectedBall = findNearestBall(selectedBall, lateralDrive, false);
               } else if ((keyState & 8) != 0) {
                  selectedBall = findNearestBall(selectedBall, lateralDrive, true);
               }
               break;
            case 10:
               if (keyCode == -6) {
                  queuePhase(8);
                  return;
               }
               if (keyCode == -7) {
                  openPauseMenu();
                  return;
               }
               break;
            case 12:
               // -6 acts as fire here too.
               if (keyCode == -6) {
                  keyState |= 0x10;
                  return;
               }
               if (keyCode == -7) {
                  showReplayMenu();
               }
               break;
            case 13:
               // Nomination: direction keys move the target ball, fire moves on to the pocket
               // choice, and -7 returns to power.
               if ((keyState & 2) != 0) {
                  GameBoard.targetBall = findNearestBall(GameBoard.targetBall, forwardDrive, false);
               } else if ((keyState & 4) != 0) {
                  GameBoard.targetBall = findNearestBall(GameBoard.targetBall, forwardDrive, true);
               } else if ((keyState & 1) != 0) {
                  GameBoard.targetBall = findNearestBall(GameBoard.targetBall, lateralDrive, false);
               } else if ((keyState & 8) != 0) {
                  GameBoard.targetBall = findNearestBall(GameBoard.targetBall, lateralDrive, true);
               } else if ((keyState & 0x10) != 0) {
                  queuePhase(14);
               } else if (keyCode == -7) {
                  queuePhase(4);
               }
               break;
            case 14:
               // Pockets form two columns and three rows, with column pocket % 2 and row pocket /
               // 2. For example, from pocket 3, key bit 2 goes to 2, bit 1 to 1 and bit 8 to 5.
               if ((keyState & 2) != 0 && gameState.targetPocket % 2 != 0) {
                  gameState.targetPocket = gameState.targetPocket - 1 < 0 ? 0 : (gameState.targetPocket - 1 > 4 ? 4 : gameState.targetPocket - 1);
               }

               if ((keyState & 4) != 0 && gameState.targetPocket % 2 == 0) {
                  gameState.targetPocket = gameState.targetPocket + 1 < 1 ? 1 : (gameState.targetPocket + 1 > 5 ? 5 : gameState.targetPocket + 1);
               }

               if ((keyState & 1) != 0 && gameState.targetPocket > 1) {
                  gameState.targetPocket = gameState.targetPocket - 2 < 0 ? 0 : (gameState.targetPocket - 2 > 3 ? 3 : gameState.targetPocket - 2);
               }

               if ((keyState & 8) != 0 && gameState.targetPocket < 4) {
                  gameState.targetPocket = gameState.targetPocket + 2 < 2 ? 2 : (gameState.targetPocket + 2 > 5 ? 5 : gameState.targetPocket + 2);
               }

               // Fire confirms: the ball in hand is cleared, the board saved, and the shot played
               // out.
               if ((keyState & 0x10) != 0) {
                  GameBoard.ballInHand = false;
                  savedGameData = gameState.serialize();
                  queuePhase(5);
               } else if (keyCode == -7) {
                  queuePhase(13);
               }
               break;
            case 15:
               if ((keyState & 0x10) != 0) {
                  clearMessage();
                  queuePhase(pendingPhase);
               }
               break;
            case 17:
               // Fire after a foul: game mode 2 goes straight to the next turn, other modes to the
               // summary.
               if ((keyState & 0x10) != 0) {
                  clearMessage();
                  if (gameState.gameMode == 2) {
                     queuePhase(1);
                  } else {
                     queuePhase(6);
                  }
               }
               break;
            default:
               break;
         }

         // The manual camera and view mode changes apply only when transitionState is 0.
         if (gameState.phase == 8 && transitionState == 0) {
            if ((keyState & 2) != 0 && viewMode == 1) {
               ++activeCamera;

               // activeCamera wraps within 1..14. For example, 14 + 1 gives 15, which wraps to 1, and
               // 1 - 1 gives 0, which wraps to 14.
               while(activeCamera < 1) {
                  activeCamera += 14;
               }

               while(activeCamera > 14) {
                  activeCamera -= 14;
               }
            }

            if ((keyState & 4) != 0 && viewMode == 1) {
               --activeCamera;

               while(activeCamera < 1) {
                  activeCamera += 14;
               }

               while(activeCamera > 14) {
                  activeCamera -= 14;
               }
            }

            if ((keyState & 1) != 0 && viewMode == 1) {
               viewMode = 0;
               lastSideCamera = activeCamera;
               activeCamera = 0;
               if (MainMenu.hintsEnabled) {
                  gameState.phaseTimer = 0;
                  updateHelpPanel();
               }
            }

            if ((keyState & 8) != 0) {
               if (viewMode == 0) {
                  ++viewMode;
                  activeCamera = lastSideCamera;
                  if (MainMenu.hintsEnabled) {
                     gameState.phaseTimer = 0;
                     updateHelpPanel();
                  }
               } else if (viewMode == 1) {
                  // A result of 0 means no camera was found, so the current activeCamera is kept.
                  int bestCamera = findBestCamera(1, 14);
                  if (bestCamera != 0) {
                     activeCamera = bestCamera;
                  }
               }
            }
         }

         // Per-press steps, applied only with no fade running: aim speed 0..3 in phase 2, spin by
         // 11946 in phase 3, and power by 512 in phase 4.
         if (transitionState == 0) {
            if (gameState.phase == 2) {
               // speedLevel is kept in 0..3.
               if ((keyState & 8) != 0 && speedLevel > 0) {
                  --speedLevel;
               }

               if ((keyState & 1) != 0 && speedLevel < 3) {
                  ++speedLevel;
               }
            }

            if (gameState.phase == 3) {
               if ((keyState & 8) != 0) {
                  // Each press moves the offset by 11946. Releasing the key snaps
                  // it to a step.
                  offsetY -= 11946;
               }

               if ((keyState & 1) != 0) {
                  offsetY += 11946;
               }

               if ((keyState & 2) != 0) {
                  offsetX -= 11946;
               }

               if ((keyState & 4) != 0) {
                  offsetX += 11946;
               }
            }

            if (gameState.phase == 4) {
               if ((keyState & 8) != 0) {
                  // shotPower moves by 512 per press from its start of 32768, with no bound on this
                  // path.
                  shotPower -= 512;
               }

               if ((keyState & 1) != 0) {
                  shotPower += 512;
               }
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Snaps spin or power when its key is released with no fade running, and unlocks the guide so
    * updateGuide traces it again.
    */
   public void onKeyReleased(int keyCode) {
      try {
         super.onKeyReleased(keyCode);
         if (transitionState == 0) {
            // Only keys that were held before and are released now
            if (gameState.phase == 3) {
               // (keyState ^ prevKeyState) & prevKeyState keeps only the bits that were set and
               // are now clear.
               if (((keyState ^ prevKeyState) & prevKeyState & 8) != 0) {
                  offsetY = snapToSteps(offsetY, 3);
                  guideSettled = false;
               }

               if (((keyState ^ prevKeyState) & prevKeyState & 1) != 0) {
                  offsetY = snapToSteps(offsetY, 3);
                  guideSettled = false;
               }

               if (((keyState ^ prevKeyState) & prevKeyState & 2) != 0) {
                  offsetX = snapToSteps(offsetX, 3);
                  guideSettled = false;
               }

               if (((keyState ^ prevKeyState) & prevKeyState & 4) != 0) {
                  offsetX = snapToSteps(offsetX, 3);
                  guideSettled = false;
               }
            }

            // Mask 9 covers keys 1 and 8, so releasing either one snaps shotPower to a step.
            if (gameState.phase == 4 && ((keyState ^ prevKeyState) & prevKeyState & 9) != 0) {
               shotPower = snapToSteps(shotPower, 28);
               guideSettled = false;
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Resets the message flags and stores placement, y, width and portrait frame; source is not
    * used.
    */
   public static void setMessageArea(Object source, int frame, int placement, int width, int yPos) {
      messageReady = false;
      messagePending = false;
      messagePlacement = placement;
      messageY = yPos;
      messageW = width;
      messagePortrait = frame;
   }

   /**
    * Fills messageBox with text in the banner font. The first layout measures the text and the
    * second applies the final height. The width leaves panelMargin on both sides, less the
    * portrait when one is shown.
    */
   public static void showMessage(String text, int frame, int placement) {
      if (showPortrait) {
         messageBox.bounds.width = (short)(screenWidth - mulScaleX(panelMargin) * 2 - CharacterSelectScreen.portraitAnim.getWidth(0) - 3);
      } else {
         messageBox.bounds.width = (short)(screenWidth - mulScaleX(panelMargin) * 2);
      }

      messageBox.clearChildren();
      messageBox.addText(bannerFont, text);
      messageBox.layout();
      // The height is the larger of messageMinHeight and the text height plus half a line.
      messageBox.bounds.height = (short)(messageMinHeight > messageBox.contentBounds.height + bannerFont.lineHeight() / 2 ? messageMinHeight : messageBox.contentBounds.height + bannerFont.lineHeight() / 2);
      messageBox.layout();
      messageReady = true;
      messagePlacement = placement;
      messagePortrait = frame;
   }

   /**
    * Draws messageBox sliding in and the portrait beside it, unless paused.
    */
   public static void paintHud(Graphics g) {
      if (!paused) {
         int portraitX = mulScaleX(panelMargin);
         int panelTargetX = screenWidth - messageBox.bounds.width - mulScaleX(6);
         int panelY;
         // messagePlacement is the placement. A placement of 0 puts the panel at a fixed scaled y of 30,
         // and any other value centres it vertically.
         if (messagePlacement == 0) {
            panelY = mulScaleY(30);
         } else {
            panelY = screenHeight / 2 - messageBox.bounds.height / 2;
         }

         // Slides in from the right edge as the phase timer runs
         messageBox.bounds.x = (short)interpolate(gameState.phaseTimer * 2 - 131072, screenWidth, panelTargetX);
         messageBox.bounds.y = (short)panelY;
         paintSlidingPanel(g, messageBox, 0x030A00, false);
         short panelHeight = messageBox.bounds.height;
         short portraitHeight = CharacterSelectScreen.portraitAnim.getHeight(0);
         if (showPortrait) {
            BorderedLabel.paintBordered(g, CharacterSelectScreen.portraitAnim, messagePortrait, portraitX, panelY + (panelHeight - portraitHeight) / 2, null);
         }

         // In phase 17 the prompt appears once the panel is left of x 140.
         if (gameState.phase == 17 && messageBox.bounds.x < 140) {
            drawCenteredText(g, Screen.titleFont, "\u6309\u6570\u5b57\u952e\uff15\u6216\u4e2d\u95f4\u952e", messageBottom - 5);
         }

      }
   }

   /**
    * Draws a full-width bar behind a panel, opening from its centre over the first 0.25 of
    * phaseTimer with light lines on both edges, then paints the panel.
    */
   private static void paintSlidingPanel(Graphics g, ScrollPanel panel, int color, boolean highlight) {
      if (SpriteSheet.clipDirty) {
         g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
         SpriteSheet.clipDirty = false;
      }

      short top = panel.bounds.y;
      short height = panel.bounds.height;
      int progress = gameState.phaseTimer * 4 < 0 ? 0 : gameState.phaseTimer * 4 > 65536 ? 65536 : gameState.phaseTimer * 4;
      int centerY = top + height / 2;
      // 16.16 fixed-point scale of the panel height by the slide progress
      int barHeight = height * progress < 0 ? -(-(height * progress) >> 16) : height * progress >> 16;
      int barY = centerY - barHeight / 2;
      DrawUtil.setFillColor(g, color);
      g.fillRect(0, barY, screenWidth, barHeight);
      DrawUtil.setFillColor(g, 0xFFFFBC);
      g.drawLine(0, barY, screenWidth, barY);
      g.drawLine(0, barY + barHeight, screenWidth, barY + barHeight);
      panel.paint(g);
   }

   /**
    * Shows text with the portrait looked up by name and frame 1.
    */
   public static void showRefMessage(String text) {
      int refIndex = CharacterSelectScreen.indexOfName("REF");
      setMessageArea(null, 1, refIndex, 0, 0);
      showMessage(text, 1, refIndex);
   }

   /**
    * Shows text with frame 0 and placement 0.
    */
   public static void showPlainMessage(String text) {
      setMessageArea(null, 0, 0, 0, 0);
      showMessage(text, 0, 0);
   }

   /**
    * Empties message and turns freePlay off.
    */
   public static void clearMessage() {
      message = "";
      freePlay = false;
   }

   /**
    * True when message has any characters.
    */
   public static boolean hasMessage() {
      return message.length() > 0;
   }

   /**
    * Writes the match to stream when one is running in menu state 0 outside menu mode 3; otherwise
    * writes a single false. The pause menu opens first. A replay puts back the pre-replay board,
    * and a shot in motion puts back the pre-shot board with frameCount one lower, so the save
    * resumes before that shot. The field order must match loadState.
    */
   public void saveState(DataOutputStream stream) {
      openPauseMenu();

      try {
         if (isMatchRunning() && MainMenu.menuState == 0 && MainMenu.menuMode != 3) {
            stream.writeBoolean(true);
            if (gameState.phase == 7) {
               gameState.deserialize(restoreSnapshot);
            }

            if (gameState.phase == 5) {
               gameState.deserialize(savedGameData);
               --gameState.frameCount;
            }

            stream.writeBoolean(matchFlag);
            stream.writeBoolean(careerMatch);
            stream.writeInt(gameState.gameMode);
            stream.writeInt(rackType);
            stream.writeInt(bestOf);
            stream.writeInt(framesWon[0]);
            stream.writeInt(framesWon[1]);
            stream.writeInt(gameState.playerMode);
            stream.writeInt(gameState.level);
            stream.writeInt(gameState.playerCharacter);
            stream.writeBoolean(gameState.settled);
            stream.writeInt(gameState.frameCount);
            stream.writeInt(gameState.turnScore);
            stream.writeInt(gameState.shotTimer);
            stream.writeInt(gameState.speedClass);

            int index;
            // Scores from index 2 up to speedClass are written as stored.
            for(index = 2; index < gameState.speedClass; ++index) {
               stream.writeInt(gameState.scores[index]);
            }

            gameState.writeBoard(stream);
            gameState.writeTurn(stream);
            gameState.writeShotParams(stream);

            for(index = 0; index < 6; ++index) {
               stream.writeInt(statTable[0][index]);
               stream.writeInt(statTable[1][index]);
            }

            stream.writeInt(bestBreak);
            stream.writeInt(frameSetting);
            stream.writeInt(levelIndex);
            stream.writeInt(gameState.difficulty);
            stream.writeInt(gameState.timeoutTimer);
            stream.writeInt(gameState.timeoutTicks);
            stream.writeInt(gameState.minScore);
            // eventQueue is saved as record 11. Then bestBreakShots's contents go into eventQueue for
            // record 10, and eventQueue gets its original contents back from the copy. Changing
            // this order saves the wrong vector under a record or loses the current queue.
            GameApp.saveReplay("CurrentReplay", 11);
            Vector backup = new Vector();
            copyVector(eventQueue, backup);
            copyVector(bestBreakShots, eventQueue);
            GameApp.saveReplay("BestBreak", 10);
            copyVector(backup, eventQueue);
         } else {
            stream.writeBoolean(false);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Reads what saveState wrote, in the same order. resetMatch and startRound run after the first
    * fields, so the board and stats read later replace their defaults. The phase is then set to 1,
    * so play resumes at the start of a turn.
    */
   public void loadState(DataInputStream stream) throws IOException {
      try {
         boolean hasGame = stream.readBoolean();
         if (hasGame) {
            matchFlag = stream.readBoolean();
            careerMatch = stream.readBoolean();
            gameState.gameMode = stream.readInt();
            // The rack type is held in a local until resetMatch and startRound have run. The fields
            // read after those calls are assigned last, so those calls cannot overwrite them.
            int rack = stream.readInt();
            bestOf = stream.readInt();
            framesWon[0] = stream.readInt();
            framesWon[1] = stream.readInt();
            gameState.playerMode = stream.readInt();
            gameState.setLevel(stream.readInt());
            gameState.playerCharacter = stream.readInt();
            resetMatch();
            startRound(rack);
            gameState.settled = stream.readBoolean();
            gameState.frameCount = stream.readInt();
            // A negative stored frameCount is read as 0.
            if (gameState.frameCount < 0) {
               gameState.frameCount = 0;
            }

            gameState.turnScore = stream.readInt();
            gameState.shotTimer = stream.readInt();
            gameState.speedClass = stream.readInt();

            int index;
            for(index = 2; index < gameState.speedClass; ++index) {
               gameState.scores[index] = stream.readInt();
            }

            gameState.readBoard(stream);
            gameState.readTurn(stream);
            gameState.readShotParams(stream);
            gameState.setPhase(1);

            for(index = 0; index < 6; ++index) {
               statTable[0][index] = stream.readInt();
               statTable[1][index] = stream.readInt();
            }

            bestBreak = stream.readInt();
            frameSetting = stream.readInt();
            levelIndex = stream.readInt();
            gameState.difficulty = stream.readInt();
            gameState.timeoutTimer = stream.readInt();
            gameState.timeoutTicks = stream.readInt();
            gameState.minScore = stream.readInt();
            // This mirrors saveState. Record 10 is loaded and copied into bestBreakShots first, and then
            // record 11 is loaded last so eventQueue ends with the current replay.
            GameApp.loadReplay(10);
            copyVector(eventQueue, bestBreakShots);
            GameApp.loadReplay(11);
            // At shot 0 with firstShot set, the ball starts in hand.
            if (gameState.frameCount == 0 && gameState.firstShot) {
               gameState.ballInHand = true;
            }

         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Reads one statTable cell.
    */
   public static int getScore(int row, int column) {
      return statTable[row][column];
   }

   /**
    * Every statTable write in this class goes through here.
    */
   public static void setScore(int row, int column, int value) {
      statTable[row][column] = value;
   }

   /**
    * Adds amount to one cell.
    */
   public static void addScore(int row, int column, int amount) {
      setScore(row, column, statTable[row][column] + amount);
   }

   /**
    * Keeps the larger of the cell and value.
    */
   public static void raiseScore(int row, int column, int value) {
      if (value > statTable[row][column]) {
         setScore(row, column, value);
      }

   }

   /**
    * Adds the source row into target for columns 0 to 4; column 5 keeps the larger value.
    */
   public static void addScoreRow(int target, int source) {
      int column;
      for(column = 0; column < 5; ++column) {
         setScore(target, column, statTable[target][column] + statTable[source][column]);
      }

      // The last column keeps the maximum instead of the sum
      for(column = 5; column < 6; ++column) {
         if (statTable[source][column] > statTable[target][column]) {
            setScore(target, column, statTable[source][column]);
         }
      }

   }

   /**
    * Zeroes all six columns of one row.
    */
   public static void clearScoreRow(int row) {
      for(int column = 0; column < 6; ++column) {
         statTable[row][column] = 0;
      }

   }
}
