package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing routines for the table scene, the ball sprites and the soft-key labels,
// plus the small fixed-point helpers they use.
public class GameScreen2 extends GameScreen implements FocusListener {
    /**
     * Read by the drawing code as the single source of ball positions, the active and moved masks,
     * and the current phase.
     */
    public static GameBoard gameState;
    public static boolean isInfoHidden = false;
    public static ImageSet ballAnim;
    public static Image courtImage;
    public static Image bitmapImage;
    public static boolean mirrored = false;
    /**
     * Indexed by gameState.ballIndex(), so its results must stay below 8.
     */
    private static SpriteSheet[] ballSprites = new SpriteSheet[8];
    private static SpriteSheet[] pocketSprites = new SpriteSheet[8];
    private static SpriteSheet buffer2;
    private static SpriteSheet mainImage;
    private static SpriteSheet pocketCard;
    private static SpriteSheet altImage;
    public static final String[] gameModeNames = {"", "practice", "time", "trick", "talent", "venue"};
    public static int[][] matrix = new int[2][3];
    public static Node matchController = null;
    public static Container fixedVectorA = new Container(true);
    public static Container backList = new Container(true);
    public static boolean paused = false;
    public static boolean debugMode = false;
    public static ScrollPanel helpPanel;
    public static Container prevOneBallItem = new Container(true);
    private static boolean blinkOn = false;
    public static int aiTarget = 0;
    public static boolean enabled = true;
    private int lastBackground = -1;
    public static String[] bgcImagePaths;
    private static int imageHeight;
    public static int aimAngle = 0;
    /**
     * Replaces every ball's projected depth when aiTarget is 0, so the flat view does not scale by
     * depth.
     */
    public static final int flatDepth = MathUtil.parseFixed("0.825");
    public static int aimOffset = 0;
    public static int aimRange = 0;
    public static int centerXOffset = 0;
    /**
     * Row [aiTarget][3] is the reference point for culling balls whose height is below zero by
     * distance.
     */
    public static int[][][] ballPositions = new int[16][4][3];
    /**
     * A 1 here makes the camera with that index draw the court and overlay images with transform
     * 2, the horizontal mirror.
     */
    public static final int[] sideFlags = {0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1, 0};
    private static int[] circlePoint = new int[3];
    private static int[] tapPosition = new int[3];
    private static int[][] edgeEnds = new int[2][4];
    private static int[][] projected = new int[22][4];
    private static int[] drawOrder = new int[22];
    private static int visibleMask;
    public static boolean dirty = true;
    private static int[] clipRect = new int[4];
    public static String leftLabel;
    public static String rightLabel;
    public static int leftCode;
    public static int rightCode;
    public static boolean leftChanged = true;
    public static boolean rightChanged = true;
    /**
     * 16.16 fraction for the soft-key label animation; 65536 is 1.0, fully shown.
     */
    private static int unitScale = 65536;

    /**
     * Folds column and row into 0..15 for inputs 0..7. For example i=5, i2=6 gives column 2, row
     * 2, so 10.
     */
    public int scaleBrightness(int i, int i2) {
        if (mirrored) {
            return i2;
        }
        if (i2 >= 4) {
            i2 -= 4;
        }
        if (i >= 4) {
            i = 8 - i - 1;
        }
        return (i2 * 4) + i;
    }

    /**
     * Returns 0, 3, 5 or 6 depending on which half each index falls in.
     */
    public int scaleDepth(int i, int i2) {
        if (mirrored) {
            return 0;
        }
        if (i2 >= 4 && i >= 4) {
            return 6;
        }
        if (i2 >= 4) {
            return 5;
        }
        if (i < 4) {
            return 0;
        }
        return 3;
    }

    public void drawBalls(Graphics graphics) {
        int i;
        int i2;
        int i3;
        int i4;
        int i5;
        int i7;
        int i8;
        int i9;
        int i10;
        // While dirty stays set, every active ball is reprojected and drawOrder is reset to
        // identity each frame.
        if (dirty) {
            visibleMask = 0;
        }
        int i11 = 0;
        for (int i12 = 0; i12 < GameBoard.ballCount; i12++) {
            if (dirty) {
                drawOrder[i12] = i12;
            }
            if ((gameState.activeBalls & (1 << i12)) != 0) {
                if (dirty || (gameState.collisionMask & (1 << i12)) != 0) {
                    // Default depth before projection; inactive balls keep this value so the depth
                    // sort still sees a fixed value for them.
                    projected[i12][2] = 16777216;
                    visibleMask &= ~(1 << i12);
                    Geometry.projectPoint(projected[i12], gameState.positions[i12]);
                    visibleMask |= 1 << i12;
                    i11++;
                    if (aiTarget == 0) {
                        projected[i12][2] = flatDepth;
                    } else if (gameState.positions[i12][2] < 0) {
                        // Chebyshev distance from the reference point: the larger of |dx| and
                        // |dy|. Beyond 2359296, which is 36.0 in 16.16, the ball is hidden.
                        if (gameState.positions[i12][0] - ballPositions[aiTarget][3][0] < 0) {
                            i3 = -(gameState.positions[i12][0] - ballPositions[aiTarget][3][0]);
                        } else {
                            i3 = gameState.positions[i12][0] - ballPositions[aiTarget][3][0];
                        }
                        if (gameState.positions[i12][1] - ballPositions[aiTarget][3][1] < 0) {
                            i4 = -(gameState.positions[i12][1] - ballPositions[aiTarget][3][1]);
                        } else {
                            i4 = gameState.positions[i12][1] - ballPositions[aiTarget][3][1];
                        }
                        if (i3 <= i4) {
                            i3 = i4;
                        }
                        if (i3 > 2359296) {
                            visibleMask &= ~(1 << i12);
                            i11--;
                        }
                    }
                }
            } else {
                projected[i12][2] = 16777216;
                visibleMask &= ~(1 << i12);
            }
        }
        // The flat view always draws in index order and never clears dirty, so it reprojects all
        // balls every frame.
        if (aiTarget == 0) {
            circlePoint[0] = TableGeometry.cornerPoints[0][0];
            circlePoint[1] = TableGeometry.cornerPoints[0][1];
            circlePoint[2] = TableGeometry.halfLineWidth;
            Geometry.projectPoint(edgeEnds[0], circlePoint);
            circlePoint[0] = TableGeometry.cornerPoints[1][0];
            circlePoint[1] = TableGeometry.cornerPoints[1][1];
            circlePoint[2] = TableGeometry.halfLineWidth;
            Geometry.projectPoint(edgeEnds[1], circlePoint);
            // Clip rectangle spanning the two projected corner points
            clipRect[0] = (edgeEnds[0][0] < 0 ? -(-edgeEnds[0][0] >> 16) : edgeEnds[0][0] >> 16) - 2;
            clipRect[1] = (edgeEnds[1][1] < 0 ? -(-edgeEnds[1][1] >> 16) : edgeEnds[1][1] >> 16) - 2;
            clipRect[2] = (edgeEnds[1][0] - edgeEnds[0][0] < 0 ? -(-(edgeEnds[1][0] - edgeEnds[0][0]) >> 16) : edgeEnds[1][0] - edgeEnds[0][0] >> 16) + 4;
            clipRect[3] = (edgeEnds[0][1] - edgeEnds[1][1] < 0 ? -(-(edgeEnds[0][1] - edgeEnds[1][1]) >> 16) : edgeEnds[0][1] - edgeEnds[1][1] >> 16) + 4;
        } else if (dirty || i11 > 0) {
            sortByDepth(drawOrder, projected);
            dirty = false;
        }
        if (buffer2 != null) {
            for (int i13 = 0; i13 < GameBoard.ballCount; i13++) {
                int i14 = aiTarget == 0 ? i13 : drawOrder[i13];
                if ((visibleMask & (1 << i14)) != 0) {
                    if (projected[i14][0] < 0) {
                        i7 = -(-projected[i14][0] >> 16);
                    } else {
                        i7 = projected[i14][0] >> 16;
                    }
                    if (projected[i14][1] < 0) {
                        i8 = -(-projected[i14][1] >> 16);
                    } else {
                        i8 = projected[i14][1] >> 16;
                    }
                    if (aiTarget != 0 && gameState.positions[i14][2] == TableGeometry.halfLineWidth) {
                        try {
                            // Depth times frame count gives the frame index, clamped to
                            // 0..frameCount-1 and then reversed. With 8 frames and depth 0.5, 4
                            // becomes frame 3.
                            int i15 = projected[i14][2] * buffer2.frameCount;
                            int i16 = i15 < 0 ? -(-i15 >> 16) : i15 >> 16;
                            if (i16 < 0) {
                                i9 = 0;
                            } else if (i16 > buffer2.frameCount - 1) {
                                i9 = buffer2.frameCount - 1;
                            } else {
                                i9 = i16;
                            }
                            int frameCount = (buffer2.frameCount - 1) - i9;
                            int width2 = i7 - (buffer2.getWidth2(frameCount) >> 1);
                            // Centres this frame vertically on the ball sprite's height so it
                            // lines up with the ball drawn in the second pass.
                            buffer2.drawFrame(graphics, frameCount, width2, i8 + ((ballSprites[0].getHeight2(frameCount) - buffer2.getHeight2(frameCount)) >> 1));
                        } catch (Exception e) {
                        }
                    } else if (aiTarget != 0) {
                    } else {
                        if (gameState.positions[i14][0] < 0) {
                            i5 = -(-gameState.positions[i14][0] >> 16);
                        } else {
                            i5 = gameState.positions[i14][0] >> 16;
                        }
                        // Offsets this frame by the ball's whole table units, x/12 to the right
                        // and y/18 upward, clipped to the table rectangle.
                        mainImage.drawFrameClipped(graphics, 0, i7 + ((i5 / 12) - (mainImage.getWidth2(0) >> 1)), i8 + ((-(gameState.positions[i14][1] < 0 ? -(-gameState.positions[i14][1] >> 16) : gameState.positions[i14][1] >> 16) / 18) - (mainImage.getHeight2(0) >> 1)), clipRect);
                    }
                }
            }
        }
        // Balls are drawn in a second loop so they always cover the frames drawn in the first.
        for (int i17 = 0; i17 < GameBoard.ballCount; i17++) {
            int i18 = aiTarget == 0 ? i17 : drawOrder[i17];
            if ((visibleMask & (1 << i18)) != 0) {
                int ballIndex = gameState.ballIndex(i18);
                if (projected[i18][0] < 0) {
                    i = -(-projected[i18][0] >> 16);
                } else {
                    i = projected[i18][0] >> 16;
                }
                if (projected[i18][1] < 0) {
                    i2 = -(-projected[i18][1] >> 16);
                } else {
                    i2 = projected[i18][1] >> 16;
                }
                int i19 = projected[i18][2] * ballSprites[ballIndex].frameCount;
                int i20 = i19 < 0 ? -(-i19 >> 16) : i19 >> 16;
                if (i20 < 0) {
                    i10 = 0;
                } else if (i20 > ballSprites[ballIndex].frameCount - 1) {
                    i10 = ballSprites[ballIndex].frameCount - 1;
                } else {
                    i10 = i20;
                }
                int frameCount2 = (ballSprites[ballIndex].frameCount - 1) - i10;
                SpriteSheet[] spriteSheetArr = ballSprites;
                if (aiTarget == 0) {
                    // The flat view uses frame 0 of pocketSprites, so the depth-based frame index
                    // is discarded.
                    spriteSheetArr = pocketSprites;
                    frameCount2 = 0;
                }
                try {
                    short width22 = spriteSheetArr[ballIndex].getWidth2(frameCount2);
                    spriteSheetArr[ballIndex].drawFrame(graphics, frameCount2, i - (width22 >> 1), i2 - (spriteSheetArr[ballIndex].getHeight2(frameCount2) >> 1));
                } catch (Exception e2) {
                }
            }
        }
    }

    public void paintWithCard(Graphics graphics) {
        paintScene(graphics);
        if (blinkOn) {
            pocketCard.drawFrame(graphics, 0, GameScreen.mulScaleX(4), GameScreen.mulScaleX(4));
        }
    }

    public void paintScene(Graphics graphics) {
        // The camera is selected before aiming and drawing, because both read it.
        selectCamera(aiTarget);
        if (!paused) {
            updateAiming();
        }
        if (SpriteSheet.clipDirty) {
            // A clip twice the screen size clears any clip a sprite left behind.
            graphics.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            SpriteSheet.clipDirty = false;
        }
        int width = courtImage != null ? 1 : 0;
        if (aiTarget != 0) {
            int transform = sideFlags[aiTarget] == 1 ? 2 : 0;
            if (courtImage != null) {
                try {
                    // Anchor 20 is TOP|LEFT.
                    graphics.drawRegion(courtImage, 0, 0, GameScreen.screenWidth, imageHeight, transform, 0, 0, 20);
                } catch (Exception e) {
                }
            }
        } else {
            // Vertical scroll of the flat view. When the image ends above the screen bottom, the
            // gap is filled with colour 0.
            int i = (-aimRange) + aimOffset + centerXOffset;
            if (courtImage != null) {
                graphics.drawImage(courtImage, 0, i, 20);
            }
            if (i + imageHeight < GameScreen.screenHeight) {
                DrawUtil.setFillColor(graphics, 0);
                graphics.fillRect(0, i + imageHeight, GameScreen.screenWidth, GameScreen.screenHeight);
            }
        }
        drawGrid(graphics);
        if (gameState.gameMode == 4 && gameState.tolerance > 0 && (gameState.phase == 6 || gameState.phase == 12)) {
            // Squares are taken in long so the 16.16 product cannot overflow before the shift.
            // Inside the tolerance radius the circle is green, 0x00FF00; outside it is red,
            // 0xFF0000.
            long dx = gameState.savedPos[0] - gameState.positions[0][0];
            int length = (int) (dx * (gameState.savedPos[0] - gameState.positions[0][0]) >> 16);
            long dy = gameState.savedPos[1] - gameState.positions[0][1];
            int length2 = MathUtil.sqrt(length + (int) (dy * (gameState.savedPos[1] - gameState.positions[0][1]) >> 16));
            int i2 = length2 < gameState.tolerance ? 65280 : 16711680;
            drawCircle(graphics, gameState.savedPos[0], gameState.savedPos[1], TableGeometry.halfLineWidth, gameState.tolerance, i2);
            drawCircle(graphics, gameState.savedPos[0], gameState.savedPos[1], TableGeometry.halfLineWidth, gameState.tolerance, i2);
        }
        // Painter's order: court, grid, target circle, balls, foreground image, then overlays.
        drawBalls(graphics);
        if (aiTarget != 0) {
            int transform = sideFlags[aiTarget] == 1 ? 2 : 0;
            if (bitmapImage != null) {
                try {
                    graphics.drawRegion(bitmapImage, 0, 0, bitmapImage.getWidth(), bitmapImage.getHeight(), transform, 0, GameScreen.screenHeight - bitmapImage.getHeight(), 20);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        renderScene(graphics);
        paintFrame(graphics);
    }

    public static void drawCenteredText(Graphics graphics, TextFont textFont, String str, int i) {
        textFont.drawText(graphics, str, (GameScreen.screenWidth - textFont.stringWidth(str)) >> 1, i, GameScreen.viewport);
    }

    // Picks the left and right soft-key labels for the given screen state
    public static void setActionLabels(int i) {
        String text = null;
        String str = null;
        switch (i) {
            case -1:
                str = "\u5173\u95ed";
                rightCode = 1;
                break;
            case 2:
            case 3:
            case 4:
                text = "\u67e5\u770b";
                leftCode = 5;
                if (gameState.phase <= 2 && !gameState.ballInHand) {
                    str = "\u83dc\u5355";
                    rightCode = 4;
                    break;
                }
                str = "\u8fd4\u56de";
                rightCode = 2;
                break;
            case 5:
                str = "\u83dc\u5355";
                rightCode = 4;
                break;
            case 6:
                text = "\u786e\u5b9a";
                leftCode = 0;
                if (MainMenu.menuMode != 3) {
                    str = "\u5f55\u50cf";
                    rightCode = 3;
                }
                break;
            case 7:
                if (isInfoHidden) {
                    break;
                }
                text = "\u7565\u8fc7";
                leftCode = 6;
                str = "\u83dc\u5355";
                rightCode = 4;
                break;
            case 8:
                text = "\u51fb\u7403";
                leftCode = 0;
                str = "\u83dc\u5355";
                rightCode = 4;
                break;
            case 9:
            case 10:
                text = "\u67e5\u770b";
                leftCode = 5;
                str = "\u83dc\u5355";
                rightCode = 4;
                break;
            case 12:
                text = "\u786e\u5b9a";
                leftCode = 0;
                str = "\u5f55\u50cf";
                rightCode = 3;
                break;
            case 13:
            case 14:
                text = "\u9009\u62e9";
                leftCode = 0;
                str = "\u8fd4\u56de";
                rightCode = 2;
                break;
            case 15:
                text = "\u7565\u8fc7";
                leftCode = 6;
                break;
            default:
                break;
        }
        // A key is flagged as changed only when it gets a different non-null label. Clearing a
        // label to null never sets the flag.
        if (text != null && !text.equals(leftLabel)) {
            leftChanged = true;
        }
        if (str != null && !str.equals(rightLabel)) {
            rightChanged = true;
        }
        // Codes are left as they were when a label becomes null. Case 7 with info hidden, and the
        // default case, clear both labels.
        leftLabel = text;
        rightLabel = str;
    }

    public void paintMenuBar(Graphics graphics) {
        int i = GameScreen.screenHeight - MainMenu.menuBarImage.getHeight2(0);
        int textBaseline = MainMenu.titleY;
        if (!isInfoHidden) {
            MainMenu.menuBarImage.drawFrame(graphics, 0, 0, MainMenu.titleY);
            textBaseline = MainMenu.titleY - MainMenu.menuBarImage.getHeight2(0);
        }
        if (paused) {
            // When paused, only the right key is drawn, and it is drawn with scale 0.
            unitScale = 0;
            MainMenu.instance2.drawSoftKey(graphics, 1, rightLabel, textBaseline, 0, rightCode);
            return;
        }
        unitScale = 65536 - aimAngle;
        // Once phaseTimer passes 3.0, the scale follows (phaseTimer - 3.0) clamped to 0..1.0. On
        // reaching 1.0, both changed flags drop, so the animation plays only once per label
        // change.
        if (gameState.phaseTimer > 196608) {
            unitScale = gameState.phaseTimer - 196608 < 0 ? 0 : gameState.phaseTimer - 196608 > 65536 ? 65536 : gameState.phaseTimer - 196608;
            if (unitScale == 65536) {
                leftChanged = false;
                rightChanged = false;
            }
        }
        if (leftLabel != null) {
            // Labels that did not change are drawn at the full scale of 1.0.
            MainMenu.instance2.drawSoftKey(graphics, 0, leftLabel, textBaseline, leftChanged ? unitScale : 65536, leftCode);
        }
        if (rightLabel != null) {
            MainMenu.instance2.drawSoftKey(graphics, 1, rightLabel, textBaseline, rightChanged ? unitScale : 65536, rightCode);
        }
    }

    public void paintGame(Graphics graphics) {
        if (gameState.phase == 7 && !gameState.waiting) {
            paintWithCard(graphics);
        } else {
            paintScene(graphics);
        }
        if (paused) {
            DrawUtil.setFillColor(graphics, 1200661);
            if (SpriteSheet.clipDirty) {
                graphics.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
                SpriteSheet.clipDirty = false;
            }
            // The backing rectangle extends half a title-font height below the dialog's bounds.
            graphics.fillRect(matchController.bounds.x, matchController.bounds.y, matchController.bounds.width, matchController.bounds.height + (Screen.titleFont.getHeight() / 2));
            MainMenu.instance2.drawDialog(graphics, matchController);
            matchController.paint(graphics);
        }
    }

    // Rounds the 16.16 product to a whole unit, then divides by the second factor
    public int divideFixed(int i, int i2) {
        // The int product wraps for large inputs. When i2 is 0, the product is 0, which rounds to
        // 0, and the division throws ArithmeticException.
        int i3 = i * i2;
        // The split is at 32768, not 0, so products 0..32767 round to 0. Example: i=3, i2=40000
        // gives 120000, which becomes 131072 and then 3.
        if (i3 < 32768) {
            i3 -= 32768;
        } else {
            i3 += 32768;
        }
        return (i3 < 0 ? -((i3 < 0 ? -i3 : i3) & -65536) : i3 & -65536) / i2;
    }
}
