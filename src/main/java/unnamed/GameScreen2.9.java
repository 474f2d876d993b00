package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameScreen2 extends GameScreen implements FocusListener {

    public static GameBoard gameState;                       // main game board container

    public static int maxDelta = 32768;                       // = 0.5 in fixed-16

    public static int[][] edgePoints = new int[2][3];       // near and far points of the guide arrow
    public static int[][] matrix = new int[2][3];

    public static Container fixedVectorA = new Container(true);
    public static Container backList    = new Container(true);

    public static int aiTarget = 0;
    public static String[] labels;

    public static int[][][] ballPositions = new int[16][4][3];
    public static int[] anchor     = new int[2];
    public static int[] cursor     = new int[2];
    public static int[] delta      = new int[2];
    public static int[] dragOrigin = new int[2];
    public static int[] dragCurrent = new int[2];
    public static int[] buffer      = new int[2];
    private static int aimedBall = -1;

    private static int[] screenTemp  = new int[3];
    private static int[] deltaTemp = new int[3];
    public static int[] aimVector = new int[3];
    private static int[] viewVector      = new int[3];
    private static int[] crossProduct   = new int[3];
    private static int[][] projectedA = new int[4][3];  // reusable scratch polygon (4 verts)
    private static int[][] projectedB = new int[5][3];
    private static final short[] faceIndicesA = {0, 1, 2, 0, 2, 3, 2, 4, 3};
    private static final short[] faceIndicesB = {3, 0, 1, 2};
    private static final short[] faceIndicesC  = {2, 4, 3};
    private static int[][] projectedC = new int[7][3];
    private static final short[] faceIndicesD = {0, 1, 5, 0, 6, 1};
    private static final short[] faceIndicesE = {6, 0, 1, 5};
    private static int[] circlePoint = new int[3];
    /**
     * These are two projected circle points used alternately by drawCircle.
     */
    private static int[][] edgeEnds  = new int[2][4];
    private static int unitScale = 65536;        // = 1.0 in fixed-16

    // 16.16 fixed-point multiply
    private static int mul16(int a, int b) {
        // The product is widened to long before the >> 16, so two 16.16 values can be multiplied
        // without overflowing 32 bits.
        return ((a ^ b) & 0x8000000) != 0 ? -(int) ((long) -a * b >> 16) : (int) ((long) a * b >> 16);
    }

    // Draws the guide arrow and, in the aiming phases, the guide lines and their markers.
    public void renderScene(Graphics g) {
        // Phase 6 and phases above 7 draw nothing.
        if (gameState.phase > 7 || gameState.phase == 6) return;

        viewVector[0] = -aimVector[0];
        viewVector[1] = -aimVector[1];
        viewVector[2] = 0;
        // The cross product of the flattened view direction and ballPositions[aiTarget][2] gives
        // the sideways axis along which the arrow's half-widths are laid out.
        crossProduct[0] = mul16(viewVector[1], ballPositions[aiTarget][2][2])
                        - mul16(viewVector[2], ballPositions[aiTarget][2][1]);
        crossProduct[1] = mul16(viewVector[2], ballPositions[aiTarget][2][0])
                        - mul16(viewVector[0], ballPositions[aiTarget][2][2]);
        crossProduct[2] = mul16(viewVector[0], ballPositions[aiTarget][2][1])
                        - mul16(viewVector[1], ballPositions[aiTarget][2][0]);
        // With the default maxDelta this is 6.0 + 12.0 = 18.0, plus halfLineWidth, as the arrow's
        // distance from lastPos.
        int guideScale = 12 * maxDelta + 786432 + TableGeometry.halfLineWidth;
        boolean drawGuide = true;

        if (gameState.phase == 5 || gameState.phase == 7) {
            int t = 0;
            int fric = gameState.effectiveFriction();
            if (gameState.phaseTimer < fric) {
                // first period: scale the offset by an eased factor
                int clamped = gameState.phaseTimer < 0 ? 0 : gameState.phaseTimer > fric ? fric : gameState.phaseTimer;
                // The timer is clamped into [0, fric] and divided by fric, so fric must be
                // positive here. Halfway through, frac = 32768 (0.5).
                int frac = (int)(((long) clamped << 16) / fric);
                // 8388608 is 128.0, so frac 0.5 gives angle 4194304, the point past which t is
                // doubled.
                int angle = mul16(frac, 8388608);
                t = 65536 - FixedTrig.sin(angle);
                if (angle > 4194304) t *= 2;
                guideScale += mul16(65536 - t, guideScale);
            } else if (gameState.phaseTimer < fric * 2) {
                // In the second period the arrow sits right at lastPos.
                guideScale -= guideScale;
            } else if (gameState.phaseTimer < fric * 3) {
                // third period: the offset follows an eased curve
                int clamped2 = gameState.phaseTimer - fric * 2 < 0 ? 0
                        : gameState.phaseTimer - fric * 2 > fric ? fric : gameState.phaseTimer - fric * 2;
                int frac2 = (int)(((long) clamped2 << 16) / fric);
                int frac3 = FixedTrig.sin(mul16(frac2, 4194304));
                // This replaces guideScale outright with sin(...) × 96.0 (6291456).
                guideScale += mul16(frac3, 6291456) - guideScale;
            } else {
                // After three periods the arrow is hidden.
                drawGuide = false;
            }
        }

        if (drawGuide) {
            edgePoints[0][0] = GameBoard.lastPos[0] + mul16(viewVector[0], guideScale);
            edgePoints[0][1] = GameBoard.lastPos[1] + mul16(viewVector[1], guideScale);
            edgePoints[0][2] = GameBoard.lastPos[2] + mul16(viewVector[2], guideScale);
            // The far end is 60.0 (3932160) beyond the near end.
            edgePoints[1][0] = GameBoard.lastPos[0] + mul16(viewVector[0], 3932160 + guideScale);
            edgePoints[1][1] = GameBoard.lastPos[1] + mul16(viewVector[1], 3932160 + guideScale);
            edgePoints[1][2] = GameBoard.lastPos[2] + mul16(viewVector[2], 3932160 + guideScale);
            projectedA[0][0] = edgePoints[0][0];
            projectedA[0][1] = edgePoints[0][1];
            projectedA[0][2] = edgePoints[0][2];
            projectedA[3][0] = edgePoints[1][0];
            projectedA[3][1] = edgePoints[1][1];
            projectedA[3][2] = edgePoints[1][2];
            // The intermediate stations lie 42.0 (2752512) and 59.0 (3866624) along the arrow,
            // between its ends at 0 and 60.
            projectedA[1][0] = GameBoard.lastPos[0] + mul16(viewVector[0], 2752512 + guideScale);
            projectedA[1][1] = GameBoard.lastPos[1] + mul16(viewVector[1], 2752512 + guideScale);
            projectedA[1][2] = GameBoard.lastPos[2] + mul16(viewVector[2], 2752512 + guideScale);
            projectedA[2][0] = GameBoard.lastPos[0] + mul16(viewVector[0], 3866624 + guideScale);
            projectedA[2][1] = GameBoard.lastPos[1] + mul16(viewVector[1], 3866624 + guideScale);
            projectedA[2][2] = GameBoard.lastPos[2] + mul16(viewVector[2], 3866624 + guideScale);
            // Points 0 to 3 are pairs set off to each side of stations 0 and 1. Point 4 is station
            // 2, the tip of the triangle drawn by faceIndicesA.
            projectedB[0][0] = projectedA[0][0] + mul16(crossProduct[0], arrowHalfWidths[0]);
            projectedB[0][1] = projectedA[0][1] + mul16(crossProduct[1], arrowHalfWidths[0]);
            projectedB[0][2] = projectedA[0][2] + mul16(crossProduct[2], arrowHalfWidths[0]);
            projectedB[1][0] = projectedA[0][0] + mul16(crossProduct[0], -arrowHalfWidths[0]);
            projectedB[1][1] = projectedA[0][1] + mul16(crossProduct[1], -arrowHalfWidths[0]);
            projectedB[1][2] = projectedA[0][2] + mul16(crossProduct[2], -arrowHalfWidths[0]);
            projectedB[2][0] = projectedA[1][0] + mul16(crossProduct[0], -arrowHalfWidths[1]);
            projectedB[2][1] = projectedA[1][1] + mul16(crossProduct[1], -arrowHalfWidths[1]);
            projectedB[2][2] = projectedA[1][2] + mul16(crossProduct[2], -arrowHalfWidths[1]);
            projectedB[3][0] = projectedA[1][0] + mul16(crossProduct[0], arrowHalfWidths[1]);
            projectedB[3][1] = projectedA[1][1] + mul16(crossProduct[1], arrowHalfWidths[1]);
            projectedB[3][2] = projectedA[1][2] + mul16(crossProduct[2], arrowHalfWidths[1]);
            projectedB[4][0] = projectedA[2][0];
            projectedB[4][1] = projectedA[2][1];
            projectedB[4][2] = projectedA[2][2];
            // Points 4 to 6 copy points from projectedB, so the shapes built from C share edges
            // with the arrow body.
            projectedC[0][0] = projectedA[3][0] + mul16(crossProduct[0], arrowHalfWidths[3]);
            projectedC[0][1] = projectedA[3][1] + mul16(crossProduct[1], arrowHalfWidths[3]);
            projectedC[0][2] = projectedA[3][2] + mul16(crossProduct[2], arrowHalfWidths[3]);
            projectedC[1][0] = projectedA[3][0] + mul16(crossProduct[0], -arrowHalfWidths[3]);
            projectedC[1][1] = projectedA[3][1] + mul16(crossProduct[1], -arrowHalfWidths[3]);
            projectedC[1][2] = projectedA[3][2] + mul16(crossProduct[2], -arrowHalfWidths[3]);
            projectedC[2][0] = projectedA[2][0] + mul16(crossProduct[0], -arrowHalfWidths[2]);
            projectedC[2][1] = projectedA[2][1] + mul16(crossProduct[1], -arrowHalfWidths[2]);
            projectedC[2][2] = projectedA[2][2] + mul16(crossProduct[2], -arrowHalfWidths[2]);
            projectedC[3][0] = projectedA[2][0] + mul16(crossProduct[0], arrowHalfWidths[2]);
            projectedC[3][1] = projectedA[2][1] + mul16(crossProduct[1], arrowHalfWidths[2]);
            projectedC[3][2] = projectedA[2][2] + mul16(crossProduct[2], arrowHalfWidths[2]);
            projectedC[4][0] = projectedB[4][0];
            projectedC[4][1] = projectedB[4][1];
            projectedC[4][2] = projectedB[4][2];
            projectedC[5][0] = projectedB[2][0];
            projectedC[5][1] = projectedB[2][1];
            projectedC[5][2] = projectedB[2][2];
            projectedC[6][0] = projectedB[3][0];
            projectedC[6][1] = projectedB[3][1];
            projectedC[6][2] = projectedB[3][2];
            // The clip is reset only while SpriteSheet.clipDirty is set, and the flag is then
            // cleared so later frames skip the reset.
            if (SpriteSheet.clipDirty) {
                g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
                SpriteSheet.clipDirty = false;
            }
            if (gameState.phase >= 2 && gameState.phase < 5) {
                int light = lightPalette(0);
                int dark = darkPalette(0);
                // The first line starts two half-widths behind the ball along the view direction,
                // so it begins off the ball's edge.
                screenTemp[0] = GameBoard.positions[0][0] + mul16(viewVector[0], -TableGeometry.halfLineWidth * 2);
                screenTemp[1] = GameBoard.positions[0][1] + mul16(viewVector[1], -TableGeometry.halfLineWidth * 2);
                drawSegment(g, screenTemp, anchor, light, dark);
                drawCircle(g, anchor[0], anchor[1], TableGeometry.halfLineWidth, TableGeometry.halfLineWidth, 255);
                // When delta equals cursor there is no second leg, so only one segment and no
                // joint circle are drawn.
                if (delta[0] == cursor[0] && delta[1] == cursor[1]) {
                    drawSegment(g, anchor, cursor, light, dark);
                } else {
                    drawSegment(g, anchor, cursor, light, dark);
                    drawCircle(g, cursor[0], cursor[1], TableGeometry.halfLineWidth, TableGeometry.halfLineWidth, 255);
                    drawSegment(g, cursor, delta, light, dark);
                }
                // Ball 0 never gets this second guide line.
                if (aimedBall > 0) {
                    int ballLight = lightPalette(aimedBall);
                    int ballDark = darkPalette(aimedBall);
                    deltaTemp[0] = dragCurrent[0] - dragOrigin[0];
                    deltaTemp[1] = dragCurrent[1] - dragOrigin[1];
                    Rotator.normalize(deltaTemp, deltaTemp);
                    // The drag direction is normalized so that this line also starts exactly two
                    // half-widths out from dragOrigin.
                    screenTemp[0] = dragOrigin[0] + mul16(deltaTemp[0], TableGeometry.halfLineWidth * 2);
                    screenTemp[1] = dragOrigin[1] + mul16(deltaTemp[1], TableGeometry.halfLineWidth * 2);
                    drawSegment(g, screenTemp, dragCurrent, ballLight, ballDark);
                    // The last leg and its joint circle are drawn only when buffer differs from
                    // dragCurrent.
                    if (buffer[0] != dragCurrent[0] || buffer[1] != dragCurrent[1]) {
                        drawCircle(g, dragCurrent[0], dragCurrent[1], TableGeometry.halfLineWidth, TableGeometry.halfLineWidth, 16777215);
                        drawSegment(g, dragCurrent, buffer, ballLight, ballDark);
                    }
                }
            }
            // The order matters because each fill paints over the shapes drawn before it.
            DrawUtil.setFillColor(g, 10344080);
            Geometry.drawPolygon(g, projectedB, faceIndicesB);
            DrawUtil.setFillColor(g, 16128);
            Geometry.drawPolygon(g, projectedC, faceIndicesE);
            DrawUtil.setFillColor(g, 14939352);
            Geometry.fillTriangles(g, projectedB, faceIndicesA);
            DrawUtil.setFillColor(g, 3092271);
            Geometry.drawPolygon(g, projectedB, faceIndicesC);
            DrawUtil.setFillColor(g, 0);
            Geometry.fillTriangles(g, projectedC, faceIndicesD);
        }
    }

    // Draws a 16-segment circle of the given radius around (cx, cy) at depth z, projected to the screen.
    public void drawCircle(Graphics g, int cx, int cy, int z, int radius, int color) {
        DrawUtil.setFillColor(g, color);
        int prev = 0;
        // 17 points give 16 edges. The step is 16 << 16 = 1048576, so the last angle is 16777216
        // and lands back on the first point, closing the ring.
        for (int i = 0; i < 17; i++) {
            int a = FixedTrig.sin((i << 16) * 16);
            // Adding 4194304 turns this sine into the cosine, so a and b trace the circle
            // together.
            int b = FixedTrig.sin((i << 16) * 16 + 4194304);
            circlePoint[0] = cx + mul16(a, radius);
            circlePoint[1] = cy + mul16(b, radius);
            circlePoint[2] = z;
            // Each point is projected into the slot not holding the previous point, so the two
            // slots of edgeEnds always hold this point and the last one.
            Geometry.project(edgeEnds[prev], circlePoint);
            // The first point has no predecessor, so no line is drawn until the second pass.
            if (i > 0) {
                // Negative coordinates are shifted as their absolute value so the result truncates
                // toward zero. For -1.5 (-98304) this gives -1, where a plain >> 16 would give -2.
                g.drawLine(edgeEnds[prev][0] < 0 ? -(-edgeEnds[prev][0] >> 16) : edgeEnds[prev][0] >> 16,
                           edgeEnds[prev][1] < 0 ? -(-edgeEnds[prev][1] >> 16) : edgeEnds[prev][1] >> 16,
                           edgeEnds[1 - prev][0] < 0 ? -(-edgeEnds[1 - prev][0] >> 16) : edgeEnds[1 - prev][0] >> 16,
                           edgeEnds[1 - prev][1] < 0 ? -(-edgeEnds[1 - prev][1] >> 16) : edgeEnds[1 - prev][1] >> 16);
            }
            prev = 1 - prev;
        }
    }

}
