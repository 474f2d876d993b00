package unnamed;

import com.slg.j2me.game.GameApp;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameScreen2 extends GameScreen implements FocusListener {
    public static GameBoard gameState;
    public static boolean showDebug = false;
    public static boolean recordingEnabled = false;
    public static int roundNumber = 0;
    public static int tier = 0;
    public static boolean isInfoHidden = false;
    public static int[] replayShots = null;
    public static int[] breakCounts = new int[2];
    public static int shotsPerTurn = 1;
    public static int barHeight = 64;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int maxDelta = 32768;
    public static int frameTicks = 0;
    private static int padding = 0;
    public static ImageSet sceneAnim;
    public static ImageSet ballAnim;
    public static ImageSet overlayLayer;
    public static Image courtImage;
    public static Image bitmapImage;
    public static boolean assetsLoaded = false;
    public static boolean cueHeld = false;
    private static SpriteSheet[] ballSprites = new SpriteSheet[8];
    private static SpriteSheet[] pocketSprites = new SpriteSheet[8];
    private static SpriteSheet buffer2;
    private static SpriteSheet topShadow;
    private static SpriteSheet pocketCard;
    private static SpriteSheet ballSelector;
    private static SpriteSheet playerTurnSprite;
    private static SpriteSheet[] badgeSprites = new SpriteSheet[2];
    public static TextFont menuHeaderStyle;
    public static TextFont bannerLabel = null;
    public static final String[] ballColorNames = {"white", "yellow", "green", "brown", "blue", "pink", "black", "red"};
    public static final String[] gameModeNames = {"", "practice", "time", "trick", "talent", "venue"};
    public static final String[][] labelTable = {{"6red", "10red", "15red"}};
    public static int[][] ballPositions2 = new int[3][6];
    public static int[][] edgePoints = new int[2][3];
    public static int[][] matrix = new int[2][3];
    public static String message = new String();
    public static int levelIndex = 1;
    public static int maxRounds = 2;
    public static boolean freePlay = false;
    public static boolean isFirstTurn = true;
    public static int currentPocket = 0;
    private static int[] tempVector = new int[4];
    public static FocusGroup matchController = null;
    public static FocusGroup hudLayout = new FocusGroup();
    public static Container pauseMenuItem = new Container(false);
    public static Container ballPhysics = new Container(true);
    public static Container mainMenuItem = new Container(true);
    public static Container backList = new Container(true);
    public static Container fixedVectorA = new Container(true);
    public static Container showDemoItem = new Container(true);
    public static boolean paused = false;
    public static boolean pointOver = false;
    public static boolean debugMode = false;
    public static ScrollPanel helpPanel;
    public static ScrollPanel messagePanel = new ScrollPanel();
    public static FocusGroup replayMenu = new FocusGroup();
    public static Container netPhysics = new Container(false);
    public static Container courtPhysics = new Container(true);
    public static Container prevOneBallItem = new Container(true);
    public static Container saveReplayItem = new Container(true);
    private int blinkTimer = 0;
    private int frameDelay = 500;
    private static boolean blinkOn = false;
    public static int foulCount = 0;
    public static int aiTarget = 0;
    public static boolean enabled = true;
    public static int lastCueAngle = 1;
    public static int aiMode = 0;
    public static int playerIndex = 0;
    public static int lastCueIndex = -1;
    public static int pendingBall = -1;
    public static String playerName;
    public static int pendingScore = 0;
    public static boolean matchOver = false;
    private static boolean targetVisible = false;
    private int lastBackground = -1;
    public static String[] labels;
    public static String[] stageNames;
    public static String[] backgroundNames;
    public static String[] bgcImagePaths;
    private static int imageHeight;
    public int loadedBackground = -1;
    public int loadedOverlay = -1;
    private static byte[][] backgroundData;
    private static byte[][] bannerData;
    private static byte[][] overlayData;
    public static int lastShotType = -1;
    public static int autoPlay = 1;
    public static int angleCounter = 0;
    public static int aimAngle = 0;
    public static boolean fireHeld = false;
    private static int rallyCount = 0;
    private static int serveTimer = 0;
    private static int[] scratchVector2 = new int[3];
    public static byte[] savedGameData;
    public static int highestShotIndex = 0;
    public static byte[] lastSnapshot;
    public static byte[] restoreSnapshot;
    public static Vector eventQueue = new Vector();
    public static Vector shotsB = new Vector();
    public static int startingAngle = 0;
    public static final int[] speedTable = {64, 256, 2048, 16384};
    private static int countdownTicks = 0;
    private int lastIndex = 0;
    private static boolean countdownActive = false;
    public static int tapCount = 0;
    private static int[] lateralDrive = new int[2];
    private static int[] forwardDrive = new int[2];
    private static int[] offsetVector = new int[2];
    private static final int[] unitZVector = {0, 0, 65536};
    private static int[][] transformA = new int[4][4];
    private static int[][] transformB = null;
    private static int[][] transformC = new int[4][4];
    private static final int[][] pocketOrder = {{7, 6}, {9, 10}, {4, 5}, {12, 11}, {2, 3}, {14, 13}};
    public static final int maxSpeed = FixedMath.parse("40.74");
    public static final int[] speedLimits = {FixedMath.parse("240"), FixedMath.parse("120.28"), FixedMath.parse("30.47"),
            FixedMath.parse("24.29"), FixedMath.parse("24.02"), FixedMath.parse("100.28")};
    public static final int[] balanceTable = {FixedMath.parse("400"), FixedMath.parse("260.35"), FixedMath.parse("127.83"),
            FixedMath.parse("196.06"), FixedMath.parse("117.83"), FixedMath.parse("200.35")};
    // 16.16 fixed-point product of 102.741 and the table scale
    public static final int halfStep = ((FixedMath.parse("102.741") ^ TableGeometry.tableScale) & 0x8000000) != 0
            ? -(int) ((long) -FixedMath.parse("102.741") * TableGeometry.tableScale >> 16)
            : (int) ((long) FixedMath.parse("102.741") * TableGeometry.tableScale >> 16);
    public static final int cushionFactor = FixedMath.parse("0.75");
    public static final int railFactor = FixedMath.parse("0.825");
    public static int aimOffset = 0;
    public static int aimRange = 0;
    public static int aimRangeWidth = 0;
    public static int centerXOffset = 0;
    public static int[][][] ballPositions = new int[16][4][3];
    /**
     * pocketIndex and flagTable have 16 entries, one per slot of ballPositions.
     */
    public static final int[] pocketIndex = {0, 1, 3, 2, 4, 4, 2, 3, 1, 3, 2, 4, 4, 2, 3, 5};
    public static final int[] flagTable = {0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1, 0};
    /**
     * 65536 is 1.0 in 16.16 fixed point, so these are unit sign vectors.
     */
    public static final int[] signA = {-65536, 65536, 65536};
    public static final int[] signB = {65536, -65536, 65536};
    public static final int[] signC = {-65536, -65536, 65536};
    public static int[][][] cameras = null;
    public static int[] cameraDistances = null;
    private static int currentIndex = -1;
    private static int[] targetPoint = new int[2];
    private static int[] aimPoint = new int[3];
    private static int[] vectorScratch = new int[2];
    private static int[] aimDirection = new int[2];
    private static int[] edgeScratch = new int[2];
    private static int[] scratchDiff = new int[3];
    private static int[] scratchVec = new int[3];
    private final int rowHeight = GameScreen.scaleY(4);
    /**
     * Height is 28 rows of rowHeight plus one pixel.
     */
    private final Rect powerRect = new Rect(GameScreen.scaleX(6), GameScreen.scaleY(90), GameScreen.scaleX(12), rowHeight * 28 + 1);
    private final int spinRowHeight = GameScreen.scaleY(6);
    /**
     * Height is 4 rows of spinRowHeight plus one pixel.
     */
    private final Rect spinRect = new Rect(GameScreen.scaleX(4), GameScreen.scaleY(138), GameScreen.scaleX(12), spinRowHeight * 4 + 1);
    private int ballSize = GameScreen.scaleX(10);
    private static String actionLabel = "VIEW";
    private static int viewCount = 1;
    private static int actionTextX = 0;
    private static String lastLabel = "";
    private static String scoreCaption = "";
    private static int rotationAngle = 0;
    private static int halfScreenWidth = 0;
    private static int sliderX = 2 * GameScreen.screenWidth / 5;
    private static int spinOffset = 0;
    // sliderX as 16.16 fixed point
    private static int sliderXFixed = sliderX < 0 ? -(-sliderX << 16) : sliderX << 16;
    private static int lastBallIndex = -1;
    public static String[] playerLabels = new String[2];
    public static String scoreText = "";
    public static int[] labelWidths = new int[2];
    private static String[] scoreLabels = new String[2];
    private static Rect labelRect = new Rect(0, 0, 0, 0);
    public static int[] anchor = new int[2];
    public static int[] powerHistory = new int[2];
    public static int[] tiltSamples = new int[2];
    public static int[] buffer = new int[2];
    public static int[] dragCurrent = new int[2];
    public static int[] delta = new int[2];
    private static int[] origin = new int[2];
    private static int[] vertex = new int[2];
    private static int aimedBall = -1;
    public static boolean inputLocked = false;
    public static final int[] dimPalette = {1572864, 16711680};
    public static final int[] brightPalette = {4325376, 16711680};
    public static int[][] scoreTable = new int[10][2];
    public static int[][] scoreTable2 = new int[10][2];
    public static int lastCollidedIndex = -1;
    private static int[] scratchPoint = new int[3];
    private static int[] deltaTemp = new int[3];
    public static int[] aimVector = new int[3];
    private static int[] lastPocketIndex = new int[3];
    private static int[] cueOffset = new int[3];
    private static int[][] projectedA = new int[4][3];
    private static int[][] projectedB = new int[5][3];
    private static final short[] faceTriangles = {0, 1, 2, 0, 2, 3, 2, 4, 3};
    private static final short[] quadFaces = {3, 0, 1, 2};
    private static final short[] triFaces = {2, 4, 3};
    private static int[][] projectedC = new int[7][3];
    private static final short[] faceIndicesD = {0, 1, 5, 0, 6, 1};
    private static final short[] quadFaces2 = {6, 0, 1, 5};
    private static final int lowLimit = FixedMath.parse("0.3");
    private static final int highLimit = FixedMath.parse("0.9");
    // four steps from lowLimit to highLimit, the middle two at fixed-point fractions of the range
    private static final int[] shadeSteps = {lowLimit,
            lowLimit + (((highLimit - lowLimit ^ 0xb333) & 0x8000000) != 0
            ? -(int) (-(highLimit - lowLimit) * 45875L >> 16)
            : (int) ((highLimit - lowLimit) * 45875L >> 16)),
            lowLimit + (((highLimit - lowLimit ^ 0xfbbb) & 0x8000000) != 0
            ? -(int) (-(highLimit - lowLimit) * 64443L >> 16)
            : (int) ((highLimit - lowLimit) * 64443L >> 16)), highLimit};
    private static int[] scratchE2 = new int[3];
    private static int[] lastScores = new int[3];
    private static int[] markerTrail = new int[3];
    private static int[] pointScratch2 = new int[3];
    private static int[][] cornerOffset = new int[2][3];
    private static final int[][] segmentSides = {
            {-TableGeometry.halfWidth + TableGeometry.cushionInset, -TableGeometry.halfLength, 0},
            {TableGeometry.halfWidth - TableGeometry.cushionInset, -TableGeometry.halfLength, 0}};
    private static int[][] basisRows = new int[9][3];
    private static int[][] edgeRow = new int[2][4];
    private static int[] dotBuffer = new int[2];
    private static int[][] polyBuffer = new int[22][4];
    private static int[] polyCounts = new int[22];
    private static int sortedIndex;
    public static int[] faceBrightness = new int[GameBoard.objectCount];
    public static int[] faceShade = new int[GameBoard.objectCount];
    public static int[][] faceOffsets = new int[GameBoard.objectCount][3];
    private static int[] transformTemp = new int[4];
    private static int[] crossResult = new int[3];
    private static int[] basisTemp = new int[3];
    public static final int[] unitZ = {0, 0, 65536};
    public int[] projectPoint = new int[3];
    public int[] basisX = new int[3];
    public int[] localPos = new int[3];
    public static final int[] forwardUnit = {0, 0, 65536};
    public static final int[] unitXY = {0, 65536};
    /**
     * About 0.7071 in 16.16 fixed point: a unit vector at 45 degrees.
     */
    public static final int[] diagonal = {46341, -46341};
    public static final int[] sideUnit = {65536, 0};
    private static int[] workBuffer = new int[3];
    private static int[] matrix3 = new int[9];
    public static boolean dirty = true;
    private static int[] colorTemp = new int[4];
    public static String resourceDir;
    public static String levelName;
    public static int lastScore;
    public static int levelStarCount;
    public static boolean autoReplay = true;
    public static boolean keepFacing = true;
    private static int unitScale = 65536;
    public static ScrollPanel cueBall;
    public static ScrollPanel prevBallItem;
    public static int messageX;
    public static int messageY;
    public static int frameSkip;
    public static int messageW;
    public static boolean messageReady = false;
    public static boolean messagePending = false;
    private static int cueLength = 16;
    private static boolean showGoal = true;

    /**
     * Maps colour ids 0 to 7, in the same order as ballColorNames, to display names. Any other id
     * gives an empty string, so callers get no exception for a bad id.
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
     * Only 0 and 1 have labels. Any other index gives an empty string.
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
     * Categories 0 to 5 map to localisation keys. Any other category gives an empty string.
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
     * Builds every asset and layout the screen uses. Later steps read sizes and fields that
     * earlier steps set, so the order matters.
     */
    public GameScreen2() {
        super(false);
        GameMidlet.reportMemory();
        gameState = new GameBoard();
        GameMidlet.reportMemory();
        sceneAnim = new ImageSet("/game.is.anim", false, false, false);
        pocketCard = sceneAnim.getSprite("replay");
        ballSelector = sceneAnim.getSprite("ballspin");
        badgeSprites[0] = sceneAnim.getSprite("topbar");
        badgeSprites[1] = sceneAnim.getSprite("bottombar");
        topShadow = sceneAnim.getSprite("topshadow");
        playerTurnSprite = sceneAnim.getSprite("playerturn");
        menuHeaderStyle = Screen.menuFont;
        bannerLabel = Screen.titleFont;
        // If the title font and the menu font are the same object, the banner uses the plain font
        // so it still looks different from menu headers.
        if (bannerLabel == menuHeaderStyle) {
            bannerLabel = Screen.font;
        }
        ballAnim = new ImageSet("/balls.is.anim", false, false, false);
        // ballSprites and pocketSprites each hold 8 slots, one per entry of ballColorNames. Adding
        // a colour means growing both arrays.
        for (int i = 0; i < ballColorNames.length; i++) {
            ballSprites[i] = ballAnim.getSprite(new StringBuffer().append("ball-").append(ballColorNames[i]).toString());
            pocketSprites[i] = sceneAnim.getSprite(new StringBuffer().append("topdown-").append(ballColorNames[i]).toString());
            // A colour with no "ball-" sprite reuses its top-down sprite, so ballSprites never
            // holds null for a colour whose top-down sprite exists.
            if (ballSprites[i] == null) {
                ballSprites[i] = pocketSprites[i];
            }
        }
        overlayLayer = new ImageSet("/shadow.is.anim", false, false, false);
        buffer2 = overlayLayer.getSprite("ball-shadow");
        // Despite its name, this is the lowest y the message panel may reach: screen height less
        // the menu bar, icon row, title font and 7 more pixels. The message panel height below is
        // taken from it.
        halfScreenWidth = GameScreen.screenHeight - MainMenu.menuBarImage.getHeight(0) - Screen.icons.getHeight(1)
                - Screen.titleFont.getHeight() - 2 - 5;
        int minControls = 0;
        Object o = null;
        loadCameras();
        selectCamera(0);
        buildGridPoints();
        gameState.startGame(roundNumber, 2);
        gameState.resetBoard();
        TableGeometry.initSamplePoints();
        initMainMenu();
        initEmpty();
        initReplayLayout();
        helpPanel = new ScrollPanel();
        helpPanel.alignment = 3;
        helpPanel.bounds.x = (short) (GameScreen.screenWidth / 16);
        helpPanel.bounds.width = (short) (GameScreen.screenWidth * 7 / 8);
        helpPanel.fixedSpacing = Screen.font.getHeight();
        helpPanel.bounds.height = (short) (GameScreen.screenHeight - MainMenu.menuBarImage.getHeight(0));
        // Copies the help panel's x and width, so helpPanel bounds must be set first.
        messagePanel.bounds.x = helpPanel.bounds.x;
        messagePanel.bounds.width = helpPanel.bounds.width;
        messagePanel.bounds.y = (short) (GameScreen.screenHeight / 2 + GameScreen.scaleY(10));
        // Becomes negative, or zero, if the screen is too short for the space reserved above.
        messagePanel.bounds.height = (short) (halfScreenWidth - messagePanel.bounds.y);
        messagePanel.alignment = 3;
        padding = GameScreen.scaleY(8);
        // With the goal shown, each panel also reserves the soft-key bar height. Example: bar 20,
        // title font 16 and padding 8 give 20 + 16 + 16 = 52.
        if (showGoal) {
            frameTicks = ArtLoader.softKeyBar.getHeight(0) + Screen.titleFont.getHeight() + padding * 2;
        } else {
            frameTicks = Screen.titleFont.getHeight() + padding * 2;
        }
        cueBall = new ScrollPanel();
        cueBall.alignment = 3;
        cueBall.fixedSpacing = Screen.titleFont.getHeight() - 2;
        cueBall.bounds.width = (short) GameScreen.scaleX(160);
        cueBall.bounds.height = (short) frameTicks;
        // Copies spacing and size from cueBall, so cueBall must be configured first.
        prevBallItem = new ScrollPanel();
        prevBallItem.alignment = 1;
        prevBallItem.fixedSpacing = cueBall.fixedSpacing;
        prevBallItem.bounds.width = cueBall.bounds.width;
        prevBallItem.bounds.height = cueBall.bounds.height;
        // Set last, so the flag is only true once every panel above has been sized.
        initialized = true;
    }

    public void buildPauseMenuLabels() {
        pauseMenuItem.child = new TextItem(menuHeaderStyle, "\u6682\u505c\u83dc\u5355");
        ballPhysics.child = new TextItem(Screen.titleFont, "\u663e\u793a\u64cd\u4f5c\u63d0\u793a");
        mainMenuItem.child = new TextItem(Screen.titleFont, "\u91cd\u65b0\u5f00\u59cb");
        backList.child = new TextItem(Screen.titleFont, "\u65f6\u95f4\u8f74");
        showDemoItem.child = new TextItem(Screen.titleFont, "$menu.showdemo$");
        fixedVectorA.child = new TextItem(Screen.titleFont, "\u4e3b\u83dc\u5355");
        hudLayout.invalidate();
    }

    public void buildReplayMenuLabels() {
        netPhysics.child = new TextItem(menuHeaderStyle, "\u5f55\u50cf\u83dc\u5355");
        courtPhysics.child = new TextItem(Screen.titleFont, "\u4e0a\u4e00\u4e2a\u4e00\u51fb\u7403");
        prevOneBallItem.child = new TextItem(Screen.titleFont, "\u4e0a\u4e00\u4e2a\u4e00\u6746\u7403");
        saveReplayItem.child = new TextItem(Screen.titleFont, "\u4fdd\u5b58\u5f55\u50cf");
        replayMenu.invalidate();
    }

    private void initMainMenu() {
        buildPauseMenuLabels();
        hudLayout.bounds.width = (short) GameScreen.screenWidth;
        hudLayout.bounds.x = 0;
        // bounds.height is still the value it had before layoutPauseMenu, because the y position
        // is worked out before the height is recomputed.
        hudLayout.bounds.y = (short) ((GameScreen.screenHeight - hudLayout.bounds.height) / 2 + 50);
        hudLayout.addItem(pauseMenuItem);
        hudLayout.addItem(ballPhysics);
        hudLayout.addItem(mainMenuItem);
        hudLayout.addItem(backList);
        hudLayout.addItem(fixedVectorA);
        hudLayout.owner = this;
        layoutPauseMenu();
        hudLayout.reset();
    }

    // Height of the pause menu: one row per item that is not hidden
    public void layoutPauseMenu() {
        // Must run after the hidden flags are set and before reset, or the menu keeps its old
        // height. Each visible row adds the menu bar height plus 10.
        hudLayout.bounds.height = 0;
        for (int i = 0; i < hudLayout.items.size(); i++) {
            if (!((Container) hudLayout.items.elementAt(i)).hidden) {
                hudLayout.bounds.height += MainMenu.menuBarImage.getHeight(0) + 10;
            }
        }
    }

    private void initEmpty() {}

    private void initReplayLayout() {
        buildReplayMenuLabels();
        replayMenu.bounds.width = (short) GameScreen.screenWidth;
        replayMenu.bounds.x = 0;
        // Fixed height for the four replay rows, centred vertically on the screen.
        replayMenu.bounds.height = (short) (4 * MainMenu.menuBarImage.getHeight(0) + 50);
        replayMenu.bounds.y = (short) ((GameScreen.screenHeight - replayMenu.bounds.height) / 2);
        replayMenu.addItem(netPhysics);
        replayMenu.addItem(courtPhysics);
        replayMenu.addItem(prevOneBallItem);
        replayMenu.addItem(saveReplayItem);
        replayMenu.owner = this;
        replayMenu.reset();
    }

    /**
     * The panel must be a FocusGroup, or the cast throws. The panel passed here becomes the active
     * menu.
     */
    public void onFocusCleared(Panel panel) {
        matchController = (FocusGroup) panel;
    }

    /**
     * Opens the pause menu. In game mode 1 the items are not refreshed and the menu is not made
     * active, but the game still pauses.
     */
    public void updateGame() {
        setMenuState(-1);
        if (GameBoard.gameMode != 1) {
            if (hasHelpText()) {
                // The toggle's label follows the current recordsEnabled setting. The item only
                // appears when there is help text to show.
                TextItem ti = (TextItem) ballPhysics.child;
                if (MainMenu.recordsEnabled) {
                    ti.setText("\u9690\u85cf\u64cd\u4f5c\u63d0\u793a");
                } else {
                    ti.setText("\u663e\u793a\u64cd\u4f5c\u63d0\u793a");
                }
                ballPhysics.hidden = false;
            } else {
                ballPhysics.hidden = true;
            }
            // The back item appears only in menu mode 1. Restart is hidden in menu mode 3.
            backList.hidden = MainMenu.menuMode != 1;
            mainMenuItem.hidden = MainMenu.menuMode == 3;
            Container mdItem = showDemoItem;
            boolean hideDemo;
            // The demo item appears only in game mode 3, with matchPocket set and phase not 5.
            if (GameBoard.gameMode == 3) {
                if (GameBoard.matchPocket && gameState.phase != 5) {
                    hideDemo = false;
                } else {
                    hideDemo = true;
                }
            } else {
                hideDemo = true;
            }
            mdItem.hidden = hideDemo;
            // Relayout comes before reset, so the height matches the items just shown or hidden.
            layoutPauseMenu();
            hudLayout.reset();
            onFocusCleared(hudLayout);
        }
        paused = true;
    }

    /**
     * Opens the replay menu in place of the pause menu.
     */
    public void tick() {
        paused = true;
        setMenuState(-1);
        replayMenu.reset();
        onFocusCleared(replayMenu);
    }

    /**
     * Records the end of a shot. Nothing at all happens in menu mode 3. In phase 7 the stats and
     * break counters are skipped, but the match report and queueTarget(12) still run.
     */
    public static void recordShot(int pocket) {
        if (MainMenu.menuMode != 3) {
            GameBoard.stateChanged = true;
            GameBoard.lastPocket = pocket;
            if (gameState.phase != 7) {
                if (GameBoard.turn == 0) {
                    raiseScore(0, 5, GameBoard.turnScore);
                    updateHighestShot(GameBoard.turnScore);
                    // A shot index of 100 or more also counts toward stat row 0, column 2.
                    if (highestShotIndex >= 100) {
                        addScore(0, 2, 1);
                    }
                }
                addScoreRow(1, 0);
                addScore(1, 3, 1);
                // Pocket 0 increments breakCounts[0]. Any other pocket resets both counts when
                // trick shots are on, or otherwise increments breakCounts[1].
                if (pocket == 0) {
                    breakCounts[0]++;
                    addScore(1, 4, 1);
                } else if (MainMenu.withTrickShot) {
                    breakCounts[0] = 0;
                    breakCounts[1] = 0;
                } else {
                    breakCounts[1]++;
                }
            }
            if (recordingEnabled && isMatchOver()) {
                CareerMode.reportResult(pocket);
            }
            // High-score entry applies only outside replays, for a single player in game mode 0.
            // The value must beat the lowest table entry and be at least 2.
            if (replayShots == null && gameState.phase != 7) {
                if (GameBoard.playerCount == 1) {
                    if (GameBoard.gameMode == 0) {
                        int ihp = GameApp.highScores.getInsertPosition(1);
                        int last_ihp = GameApp.highScores.getLowestScore(1);
                        if (highestShotIndex > last_ihp && highestShotIndex >= 2) {
                            // eventQueue is saved into v, replaced by shotsB while the prompt
                            // runs, then restored from v. The queue is therefore unchanged
                            // afterwards.
                            Vector v = new Vector();
                            copyVector(eventQueue, v);
                            copyVector(shotsB, eventQueue);
                            // A prompt result of 1 leaves the table untouched. Any other result
                            // stores the value and the name from playerLabels[1].
                            if (GameApp.promptHighScore("BREAK", 5 + ihp) != 1) {
                                GameApp.highScores.setScore(1, ihp, highestShotIndex);
                                GameApp.highScores.setName(1, ihp, playerLabels[1]);
                            }
                            copyVector(v, eventQueue);
                        }
                    }
                }
            }
            queueTarget(12);
        }
    }

    /**
     * Handles a selected menu item. Only items that clear paused resume play. The exit, restart
     * and back items leave paused set, so setMenuState is not called for them.
     */
    public void onFocusChanged(Panel panel, Container item) {
        if (panel == hudLayout) {
            if (item == fixedVectorA) {
                // A pending clear aborts the match before leaving, and the state is marked as
                // changed.
                if (MainMenu.clearPending != -1) {
                    GameApp.abortMatch();
                    GameBoard.stateChanged = true;
                }
                GameApp.dismiss();
            }
            if (item == mainMenuItem) {
                GameApp.dismiss();
                // Restart and back each dismiss the menu and ask for confirmation. Each passes its
                // own pair of result codes, 23/24 and 25/26.
                MainMenu.instance2.showConfirm("\u786e\u5b9a\u91cd\u65b0\u5f00\u59cb\uff1f", 23, 24, true);
            }
            if (item == backList) {
                GameApp.dismiss();
                MainMenu.instance2.showConfirm("\u653e\u5f03\u5f53\u524d\u6e38\u620f\u56de\u5230\u65f6\u95f4\u8f74\uff1f", 25, 26, true);
            }
            if (item == ballPhysics) {
                // Turning the help toggle on also clears help state and restarts the phase timer.
                MainMenu.recordsEnabled = !MainMenu.recordsEnabled;
                if (MainMenu.recordsEnabled) {
                    clearHelpState();
                    gameState.phaseTimer = 0;
                }
                paused = false;
            }
        }
        if (panel == replayMenu) {
            if (item == courtPhysics) {
                previousShot();
                paused = false;
            }
            if (item == prevOneBallItem) {
                startReplayPlayback();
                paused = false;
            }
            if (item == saveReplayItem) {
                // Flags a screen transition before switching to the replay screen.
                Screen.transitioning = true;
                GameApp.setScreen(MainMenu.replayScreen);
                paused = false;
            }
        }
        // When play resumes, the menu state returns to the one for the current game phase.
        if (!paused) {
            setMenuState(gameState.phase);
        }
    }
}
