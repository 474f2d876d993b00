package unnamed;

import com.slg.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Match screen state is held in statics; the instance only tracks which background and overlay
 * images are decoded, so screen switches can reuse or rebuild them.
 */
public class GameScreen2 extends GameScreen implements FocusListener {

    public static GameBoard gameState;

    public static boolean aiming = false;
    public static boolean isInfoHidden = false;

    public static int[] replayShots = null;

    public static int[] breakCounts = new int[2];

    public static int serveSide = 1;
    public static int rallyLimit = 64;

    public static int offsetX = 0;
    public static int offsetY = 0;

    public static int maxDelta = 32768;

    public static ImageSet sceneAnim;
    public static ImageSet ballAnim;
    public static ImageSet overlayLayer;
    public static Image courtImage;
    public static Image bitmapImage;

    public static boolean assetsLoaded = false;

    private static SpriteSheet mainImage;

    public static TextFont menuHeaderStyle;

    public static TextFont bannerLabel = null;

    public static final String[] gameModeNames = {"", "practice", "time", "trick", "talent", "venue"};

    public static int[][] matrix = new int[2][3];

    public static String message = new String();

    public static int levelIndex = 1;

    public static boolean freePlay = false;

    public static boolean isFirstTurn = true;

    private static int[] tempVector = new int[4];

    public static FocusGroup matchController = null;

    public static FocusGroup hudLayout = new FocusGroup();

    public static Container ballPhysics = new Container(true);

    public static Container fixedVectorA = new Container(true);

    public static boolean paused = false;

    public static boolean pointOver = false;

    public static boolean debugMode = false;

    public static ScrollPanel helpPanel;

    public static Container netPhysics = new Container(false);

    public static Container courtPhysics = new Container(true);

    public static int foulCount = 0;

    public static int aiTarget = 0;

    public static boolean enabled = true;

    public static int lastCueAngle = 1;

    public static int aiMode = 0;

    private static boolean targetVisible = false;

    private int lastBackground = -1;

    public static String[] labels;

    public static String[] cushionPaths;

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

    private static int pointTimer = 0;

    private static int serveTimer = 0;

    private static int[] scratchVector2 = new int[3];

    public static byte[] savedGameData;

    public static int highestShotIndex = 0;

    public static Vector eventQueue = new Vector();

    public static int dirtyFlag = 0;

    public static final int versionKey = MathUtil.parseFixed("40.74");

    public static int aimRange = 0;
    public static int aimRangeWidth = 0;
    public static int centerXOffset = 0;

    public static int[][][] ballPositions = new int[16][4][3];

    // 各画面序号对应的背景图片序号
    public static final int[] backgroundIndex = {0, 1, 3, 2, 4, 4, 2, 3, 1, 3, 2, 4, 4, 2, 3, 5};

    // 当前索引
    private static int currentIndex = -1;

    private static String lastLabel = "";

    private static String scoreInfo = "";

    private static int rotationAngle = 0;

    private static int resetCounter = 0;

    public static String[] playerLabels = new String[2];

    // 输入锁定
    public static boolean inputLocked = false;

    private static int[] edgeDepths = new int[2];

    private static int[] curveBuffer = new int[4];

    // 是否是脏的
    public static boolean dirty = true;

    private static int unitScale = 65536;

    public static int frameSkip;

    /**
     * Only acts in app state 2. Menu mode 3 parks the board as waiting and returns to the menu;
     * otherwise it routes back according to menu mode and game mode.
     */
    public static void tick2() {
        if (GameApp.state != 2) {
            return;
        }
        if (MainMenu.menuMode == 3) {
            gameState.waiting = true;
            GameApp.changeState(1);
            MainMenu.instance2.show(currentLayer);
            return;
        }
        targetVisible = false;
        // A win in menu mode 0 tries to unlock the next character code. Nothing is unlocked after
        // the last code, and targetVisible is set only when updateRecord reports a change.
        if (MainMenu.menuMode == 0 && gameState.lastResult == 0) {
            int current = CharacterSelectScreen.indexOfCode(gameState.level);
            int next = -1;
            if (current < CharacterSelectScreen.characterCodes.length - 1) {
                next = current + 1;
            }
            if (next != -1 && MainMenu.updateRecord(0, next)) {
                targetVisible = true;
            }
        }
        if (aiming) {
            GameApp.showScreen(MainMenu.replayScreen);
        } else if (MainMenu.menuMode == 0) {
            GameApp.setPrevious(MainMenu.clearPending);
            switch (GameBoard.gameMode) {
                case 0:
                    if (gameState.playerMode == 0) {
                        GameApp.showScreen(MainMenu.mainMenuList);
                        break;
                    } else {
                        CharacterSelectScreen.characterLocked = false;
                        GameApp.showScreen(MainMenu.gameScreen);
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
     * lastBackground already 0 and skip decoding the court image.
     */
    public void hideLayers() {
        currentIndex = -1;
        lastBackground = -1;
        loadedBackground = -1;
        loadedOverlay = -1;
        try {
            loadAssets();
            CharacterSelectScreen.portraitAnim.load();
            sceneAnim.load();
            ballAnim.load();
            overlayLayer.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the decoded images and byte data, then unloads the shared animations. A failure is
     * printed and the remaining steps in the try block are skipped.
     */
    public void showLayers() {
        try {
            releaseResources();
            CharacterSelectScreen.portraitAnim.unload();
            sceneAnim.unload();
            ballAnim.unload();
            overlayLayer.unload();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadAssets() {
        try {
            // The PNG bytes must be in memory before setBackground, because the images are decoded
            // from these arrays.
            loadImageData();
            setBackground(0);
            layoutPauseMenu();
            // Centres the HUD vertically, for example (320 - 200) / 2 = 60 for a 320-pixel screen
            // and a 200-pixel layout.
            hudLayout.bounds.y = (short) ((GameScreen.screenHeight - hudLayout.bounds.height) / 2);
            hudLayout.onTick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears each entry before dropping the outer arrays, so no inner buffer stays reachable
     * through an old array reference.
     */
    public void freeImageData() {
        if (backgroundData != null) {
            for (int i = 0; i < backgroundData.length; ++i) {
                backgroundData[i] = null;
            }
            backgroundData = (byte[][]) null;
        }
        if (bannerData != null) {
            for (int i = 0; i < bannerData.length; ++i) {
                bannerData[i] = null;
            }
            bannerData = (byte[][]) null;
        }
        if (overlayData != null) {
            for (int i = 0; i < overlayData.length; ++i) {
                overlayData[i] = null;
            }
            overlayData = (byte[][]) null;
        }
    }

    /**
     * The file size is taken from available(). Returns null for a missing resource, an empty one,
     * or any failure during lookup or reading.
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
        }
    }

    /**
     * Each labels entry must resolve to a readable file, because its length is read without a null
     * check. Overlays from cushionPaths may be missing and stay null.
     */
    public void loadImageData() {
        freeImageData();
        int totalSize = 0;
        String[] names = (String[]) backgroundNames;
        backgroundData = new byte[labels.length][];
        bannerData = new byte[names.length][];
        // The overlay array is sized by labels, so cushionPaths must have at least as many entries
        // as labels.
        overlayData = new byte[labels.length][];
        for (int i = 0; i < backgroundData.length; i++) {
            backgroundData[i] = readResource(labels[i] + ".png");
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
     * Returns null when that slot's overlay file was missing, so callers must allow a null image.
     */
    public Image createOverlayImage(int index) {
        Image image = null;
        if (overlayData[index] != null) {
            image = Image.createImage(overlayData[index], 0, overlayData[index].length);
        }
        return image;
    }

    public Image createBackgroundImage(int index) {
        Image image;
        image = Image.createImage(backgroundData[index], 0, backgroundData[index].length);
        return image;
    }

    /**
     * Does nothing until ready is set, or when the screen index is unchanged. backgroundIndex maps
     * the screen to an image slot, and screens sharing a slot reuse the decoded image.
     */
    public void setBackground(int index) {
        if (lastBackground != index && ready) {
            dirty = true;
            if (loadedBackground != backgroundIndex[index]) {
                // The old references are dropped before decoding, so the previous images can be
                // reclaimed before the new ones take memory.
                courtImage = null;
                bitmapImage = null;
                courtImage = createBackgroundImage(backgroundIndex[index]);
                bitmapImage = createOverlayImage(backgroundIndex[index]);
                loadedBackground = backgroundIndex[index];
            }
            if (courtImage != null) {
                imageHeight = courtImage.getHeight();
            } else {
                imageHeight = 0;
            }
            // Only screen 0 sets the aim band. For example, an image height of 320 and titleY of
            // 200 give aimRange = (320 - 200) / 2 = 60.
            if (index == 0) {
                aimRangeWidth = MainMenu.titleY;
                aimRange = (imageHeight - aimRangeWidth) / 2;
                centerXOffset = (GameScreen.screenHeight - aimRangeWidth) / 2;
            }
            lastBackground = index;
            dirtyFlag = 1;
        }
    }

    /**
     * All indexes go back to -1, so the next setBackground decodes again instead of trusting
     * released images.
     */
    public void releaseResources() {
        lastBackground = -1;
        loadedBackground = -1;
        loadedOverlay = -1;
        courtImage = null;
        bitmapImage = null;
        freeImageData();
        GameMidlet.collectGarbage();
    }

    /**
     * Changing the serving side always zeroes both breakCounts entries first.
     */
    public static void setServeSide(int side) {
        clearPointCounts();
        serveSide = side;
    }

    public static void clearPointCounts() {
        breakCounts[0] = 0;
        breakCounts[1] = 0;
    }

    public static void resetRally() {
        // A new rally limit is drawn between 60 and 68 on each reset.
        rallyLimit = GameBoard.randomInRange(60, 68);
        offsetX = 0;
        offsetY = 0;
        maxDelta = 32768;
    }

    public void resetMatch() {
        GameScreen.needsRedraw = true;
        paused = false;
        pointOver = false;
        debugMode = false;
        dirty = true;
        eventQueue.removeAllElements();
        highestShotIndex = 0;
        resetRally();
        currentIndex = -1;
        aiTarget = 15;
        lastCueAngle = 1;
        aiMode = 0;
        replayShots = null;
        isInfoHidden = false;
        gameState.resetTurn();
        randomizeFaces();
        loadPlayerLabels();
        GameMidlet.collectGarbage();
    }

    private static void placeholder() {
        // 空方法
    }

    public void playCrowdSound() {
        if (MainMenu.layoutMenu == 0) {
            SoundManager.stopPlayback(0);
        } else {
            SoundManager.stopPlayback(0);
        }
    }

    public static boolean isMatchRunning() {
        return !gameState.waiting;
    }

    /**
     * While a change is queued (autoPlay 2), asking again for the same target is ignored.
     * Otherwise asking for the phase already active is ignored. A queued request makes
     * advanceAngle fade out and then call setPhase.
     */
    public static void queueTarget(int target) {
        if (autoPlay == 2 && lastShotType == target) {
            return;
        }
        if (autoPlay != 2 && gameState.phase == target) {
            return;
        }
        lastShotType = target;
        autoPlay = 2;
    }

    // 按帧推进过渡进度（16.16 定点数），结束后切换到排队的阶段
    public void advanceAngle() {
        if (autoPlay != 0) {
            // Progress is clamped to 0..16384, which is 0..0.25 in 16.16 fixed point.
            angleCounter = angleCounter + GameMidlet.scaledDelta < 0 ? 0
                    : (angleCounter + GameMidlet.scaledDelta > 16384 ? 16384 : angleCounter + GameMidlet.scaledDelta);
            if (autoPlay == 1) {
                // Multiplying by 262144 (4.0) and shifting by 16 maps 0..0.25 onto 0..1.0. For
                // example, 8192 gives 32768 (0.5). Mode 1 ramps up from 0 to 1.0, and mode 2 ramps
                // down as 65536 minus that value.
                aimAngle = ((angleCounter ^ 262144) & 0x8000000) != 0 ? -(int) (-angleCounter * 262144L >> 16) : (int) (angleCounter * 262144L >> 16);
            } else {
                aimAngle = 65536 - (((angleCounter ^ 262144) & 0x8000000) != 0 ? -(int) (-angleCounter * 262144L >> 16)
                        : (int) (angleCounter * 262144L >> 16));
            }
            // At the end the counter restarts. A queued phase is applied and autoPlay is left at 2
            // here; a plain fade-in ends with autoPlay 0.
            if (angleCounter >= 16384) {
                angleCounter = 0;
                if (autoPlay == 2) {
                    gameState.setPhase(lastShotType);
                } else {
                    autoPlay = 0;
                }
            }
        } else {
            // When no transition is running, the factor stays at 1.0.
            aimAngle = 65536;
        }
    }

    public static void onMenuAction(int action) {
        if (GameApp.state == 2) {
            // Clears only bit 16 of the key state, and only during app state 2.
            GameScreen.keyState &= ~16;
        }
        // Every menu action restarts the fade-in from 0.
        angleCounter = 0;
        autoPlay = 1;
        aimAngle = 0;
        switch (action) {
            case 1:
                resetSpin();
                offsetX = 0;
                offsetY = 0;
                maxDelta = 32768;
                foulCount = 3;
                inputLocked = false;
                pointTimer = 0;
                serveTimer = 0;
                updateScoreText();
                if (enabled && !gameState.autoPlay) {
                    aiTarget = 0;
                    aiMode = 0;
                    break;
                } else {
                    // When the computer plays, or enabled is off, the target is chosen by
                    // findClosestBall over balls 1 to 14 from ball 0's position.
                    aiTarget = findClosestBall(gameState.positions[0], 1, 14);
                    aiMode = 1;
                    break;
                }
            case 2:
                if (gameState.lastPhase == 1) {
                    if (enabled) {
                        if (!gameState.autoPlay) {
                            aiTarget = 0;
                        } else {
                            aiTarget = findClosestBall(gameState.positions[0], 1, 14);
                        }
                    } else {
                        aiTarget = findClosestBall(gameState.positions[0], 1, 14);
                    }
                }
                inputLocked = false;
                break;
            case 5:
                if (!gameState.autoPlay) {
                    // For a human player, enabled is set only when no target ball is selected.
                    enabled = aiTarget == 0;
                }
                MainMenu.recordsEnabled = false;
                break;
            case 6:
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
                savedGameData = null;
                // Snapshots the board so it can be restored later. The previous snapshot is
                // dropped first.
                savedGameData = gameState.serialize();
                break;
            case 12: {
                // The track plays on result 0 or 5, or on any result when playerMode is 0.
                if (gameState.lastResult == 0 || gameState.lastResult == 5) {
                    SoundManager.playTrack(1, 7, false, 5);
                } else if (gameState.playerMode == 0) {
                    SoundManager.playTrack(1, 7, false, 5);
                }
                aiTarget = 15;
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
                    // In menu mode 1, game mode 2 shows the practice header; other modes show the
                    // stage as "stage index + 1 / scenario count".
                    boolean practice = gameState.gameMode == 2;
                    String separator = "||";
                    if (gameState.lastResult == 0) {
                        if (practice) {
                            helpPanel.addText(menuHeaderStyle, "练习" + separator);
                        } else {
                            helpPanel.addText(menuHeaderStyle, "赛事回顾" + separator);
                            helpPanel.addText(menuHeaderStyle, "第 " + (CareerMode.stageIndex + 1) + " / " + CareerMode.getScenarioCount() + " 段" + separator);
                        }
                        helpPanel.addText(menuHeaderStyle, "完成||");
                        if (gameState.resultPending) {
                            helpPanel.addText(titleFont, playerLabels[1] + " 放弃|");
                        }
                    } else {
                        if (practice) {
                            helpPanel.addText(menuHeaderStyle, "练习|");
                        } else {
                            helpPanel.addText(menuHeaderStyle, "赛事回顾|");
                            helpPanel.addText(menuHeaderStyle, "第 " + (CareerMode.stageIndex + 1) + " / " + CareerMode.getScenarioCount() + " 段" + "|");
                        }
                        helpPanel.addText(menuHeaderStyle, "失败|");
                        // Only the first matching failure reason is shown: timeout first, then too
                        // few points left on the table, then a foul or lost ball, then the minimum
                        // score, and otherwise a required win.
                        if (gameState.timeoutTimer == 0) {
                            helpPanel.addText(titleFont, "超时");
                        } else if (gameState.turnScore + gameState.remainingScore(gameState.shotLocked) < gameState.minScore) {
                            helpPanel.addText(titleFont, "台面上的分数: " + gameState.remainingScore(gameState.shotLocked) + "|");
                            helpPanel.addText(titleFont, "过关分数: " + gameState.minScore + "|");
                        } else if (gameState.timeoutTimer > 0 && (gameState.foulFlag != 0 || gameState.shotResult == 0)) {
                            helpPanel.addText(titleFont, "你不能犯规或丢球|");
                        } else if (gameState.minScore > 0) {
                            helpPanel.addText(titleFont, "你没有达到所需分数|");
                        } else {
                            helpPanel.addText(titleFont, "你必须赢得这局|");
                        }
                        helpPanel.addText(titleFont, "|重试|");
                    }
                }
                helpPanel.onHide();
                break;
            }
            case 15: {
                int index;
                if (!freePlay && levelIndex != 1) {
                    index = CharacterSelectScreen.indexOfName("FREDDIE");
                } else {
                    index = gameState.level;
                }
                int character = index;
                int level = freePlay ? 1 : levelIndex;
                setMessageArea(null, level, character, 0, 0);
                showMessage(message, level, character);
                break;
            }
            case 17:
                lastLabel = buildPointLabel();
                showRefMessage(lastLabel);
                break;
            case 18: {
                // A random draw above 50 gives the first turn to side 0. Menu mode 1 always forces
                // side 0.
                gameState.turn = GameBoard.randomInRange(0, 100) > 50 ? 0 : 1;
                if (MainMenu.menuMode == 1) {
                    gameState.turn = 0;
                }
                gameState.placeCueBall();
                gameState.ballInHand = true;
                gameState.settled = false;
                gameState.placeBall(6);
                gameState.replay.update(gameState.positions, gameState.activeBalls, gameState.activeBalls);
                String otherName = gameState.turn == 1 ? playerLabels[0] : playerLabels[1];
                String starterName = gameState.turn == 0 ? playerLabels[0] : playerLabels[1];
                showRefMessage(starterName + "先开球");
                break;
            }
            default:
                break;
        }
        if (MainMenu.recordsEnabled) {
            showHelpText();
        }
        afterMenuAction(action);
        updateActionLabel();
    }

    private boolean isOnCourt(int ball) {
        Geometry.project(tempVector, gameState.positions[ball]);
        // Dividing by 65536 through the absolute value truncates toward zero, while a plain >> 16
        // rounds negatives down. For example, -1.5 (-98304) gives -1 here, not -2.
        int screenX = tempVector[0] < 0 ? -(-tempVector[0] >> 16) : tempVector[0] >> 16;
        int screenY = tempVector[1] < 0 ? -(-tempVector[1] >> 16) : tempVector[1] >> 16;
        // Needs a 32-pixel horizontal margin inside the screen, but allows the full screen height.
        return screenX > 32 && screenX < screenWidth - 32 && screenY > 0 && screenY < screenHeight;
    }

    // 将球相对区域位置的向量旋转后，与区域朝向比较夹角
    private boolean isBallInZone(int zone, int ball) {
        // ballPositions[zone][3] is used as the zone origin and [zone][2] as its direction. The
        // ball offset is rotated before the angle is compared.
        scratchVector2[0] = gameState.positions[ball][0] - ballPositions[zone][3][0];
        scratchVector2[1] = gameState.positions[ball][1] - ballPositions[zone][3][1];
        scratchVector2[2] = gameState.positions[ball][2] - ballPositions[zone][3][2];
        Rotator.rotate(scratchVector2, scratchVector2);
        // Each term is a 16.16 product, so the sum is a fixed-point dot product. The test holds
        // only when acos returns more than 2621440 (40.0), because 4194304 - 2621440 = 1572864.
        return 4194304 - MathUtil.acos(
                (((scratchVector2[0] ^ ballPositions[zone][2][0]) & 0x8000000) != 0 ? -(int) ((long) -scratchVector2[0] * ballPositions[zone][2][0] >> 16)
                        : (int) ((long) scratchVector2[0] * ballPositions[zone][2][0] >> 16))
                        + (((scratchVector2[1] ^ ballPositions[zone][2][1]) & 0x8000000) != 0 ? -(int) ((long) -scratchVector2[1] * ballPositions[zone][2][1] >> 16)
                        : (int) ((long) scratchVector2[1] * ballPositions[zone][2][1] >> 16))
                        + (((scratchVector2[2] ^ ballPositions[zone][2][2]) & 0x8000000) != 0 ? -(int) ((long) -scratchVector2[2] * ballPositions[zone][2][2] >> 16)
                        : (int) ((long) scratchVector2[2] * ballPositions[zone][2][2] >> 16))) < 1572864;
    }

    private int getDirection(int ball) {
        int[] position = gameState.positions[ball];
        int[] velocity = gameState.velocities[ball];
        // When horizontal speed dominates, the code is picked by x side and by y band, with bands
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

}
