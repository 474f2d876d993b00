package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameScreen2 extends GameScreen implements FocusListener {
    public static GameBoard gameState;
    public static boolean flatMode = false;
    private static Config config;
    public static int[][] pointPair = new int[2][3];
    public static Marker marker = new Marker();
    public static Chain firstChain = new Chain(true);
    public static Chain secondChain = new Chain(true);
    public static boolean needsRedraw = false;
    public static boolean visible = true;
    private static byte[][] byteTables;
    private static int[][] cameraMatrix = null;
    private static int currentIndex = -1;
    /**
     * This is evaluated once when the class initialises, so later changes to screenWidth do not
     * reach it.
     */
    private static int halfScreenWidth = 2 * screenWidth / 5;
    private static int[] pointScratch = new int[3];
    private static int[][] segmentPoints = new int[2][3];
    /**
     * One segment across the table at y = −headMarkY, inset by ballRadius at each end.
     */
    private static final int[][] gridLines = {
            {-TableGeometry.tableWidth + TableGeometry.ballRadius, -TableGeometry.headMarkY, 0},
            {TableGeometry.tableWidth - TableGeometry.ballRadius, -TableGeometry.headMarkY, 0}};
    private static int[][] arcPoints = new int[9][3];
    /**
     * edgeEnds and edgeDepths are shared scratch, and drawSpot also writes edgeEnds[0], so none of
     * these draws may run inside another.
     */
    private static int[][] edgeEnds = new int[2][4];
    private static int[] edgeDepths = new int[2];
    public static int[] faceBrightness = new int[GameBoard.ballCount];
    public static int[] faceShade = new int[GameBoard.ballCount];
    public static int[][] faceOffsets = new int[GameBoard.ballCount][3];
    private static int[] curveBuffer = new int[4];
    private static int[] crossResult = new int[3];
    private static int[] ballIndices = new int[3];
    public static final int[] unitZ = {0, 0, 65536};
    public int[] localPos = new int[3];
    public int[] basisX = new int[3];
    public int[] basisY = new int[3];
    public static final int[] unitXY = {0, 65536};
    /**
     * (√½, −√½) in 16.16: 46341 / 65536 ≈ 0.7071.
     */
    public static final int[] diagonal = {46341, -46341};
    private static int[] workVec = new int[3];
    private static int unitScale = 65536;

    // Projects a table point and marks it on screen.
    public void drawSpot(Graphics graphics, int x, int y) {
        pointScratch[0] = x;
        pointScratch[1] = y;
        pointScratch[2] = 0;
        Projector.project(edgeEnds[0], pointScratch);
        // Shifting the magnitude and then restoring the sign truncates toward zero, so −98304
        // (−1.5) becomes −1 rather than the −2 an arithmetic shift gives.
        int screenX = edgeEnds[0][0] < 0 ? -(-edgeEnds[0][0] >> 16) : edgeEnds[0][0] >> 16;
        int screenY = edgeEnds[0][1] < 0 ? -(-edgeEnds[0][1] >> 16) : edgeEnds[0][1] >> 16;
        // The cross is drawn first in the edge colour so that the single centre pixel in the line
        // colour stays visible.
        DrawUtil.setFillColor(graphics, 10344080);
        DrawUtil.drawCross(graphics, screenX, screenY);
        DrawUtil.setFillColor(graphics, 14939352);
        graphics.drawLine(screenX, screenY, screenX, screenY);
    }

    // Draws the projected segments between consecutive points, with offset edge lines beside each one.
    public static void drawPolyline(Graphics graphics, int[][] points, int from, int to, int lineColor, int edgeColor) {
        int current = 0;
        // end is capped at points.length and start at end − 1. At least two points in range are
        // needed before any segment appears.
        int end = to < from ? from : to > points.length ? points.length : to;
        int start = from < 0 ? 0 : from > end - 1 ? end - 1 : from;
        for (int index = start; index < end; index++) {
            Projector.project(edgeEnds[current], points[index]);
            edgeDepths[current] = Projector.camera.depth(points[index]);
            // A segment is drawn only when both ends lie beyond Projector.minDepth. A segment with
            // one end at or before it is skipped whole, not clipped.
            if (index > start && edgeDepths[current] > Projector.minDepth && edgeDepths[1 - current] > Projector.minDepth) {
                int dx = edgeEnds[current][0] - edgeEnds[1 - current][0] < 0 ? -(edgeEnds[current][0] - edgeEnds[1 - current][0]) : edgeEnds[current][0] - edgeEnds[1 - current][0];
                int dy = edgeEnds[current][1] - edgeEnds[1 - current][1] < 0 ? -(edgeEnds[current][1] - edgeEnds[1 - current][1]) : edgeEnds[current][1] - edgeEnds[1 - current][1];
                DrawUtil.setFillColor(graphics, edgeColor);
                // The edge lines sit 1 or 2 pixels either side of the main line. The shift is half
                // the ratio of the long extent to the short one, clamped, so dx = 10, dy = 1 gives
                // 2 and dx = 6, dy = 2 gives 1. When the short extent is zero, no edge lines are
                // drawn and the division is never reached.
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
                // The main line is drawn after the edge lines so it stays on top where they
                // overlap.
                DrawUtil.setFillColor(graphics, lineColor);
                Projector.drawLine(graphics, edgeEnds[current][0] < 0 ? -(-edgeEnds[current][0] >> 16) : edgeEnds[current][0] >> 16,
                        edgeEnds[current][1] < 0 ? -(-edgeEnds[current][1] >> 16) : edgeEnds[current][1] >> 16,
                        edgeEnds[1 - current][0] < 0 ? -(-edgeEnds[1 - current][0] >> 16) : edgeEnds[1 - current][0] >> 16,
                        edgeEnds[1 - current][1] < 0 ? -(-edgeEnds[1 - current][1] >> 16) : edgeEnds[1 - current][1] >> 16);
            }
            // After the copy and the flip, the slot at 1 − current holds this point, and the next
            // pass reads it as the segment start.
            edgeEnds[1 - current][0] = edgeEnds[current][0];
            edgeEnds[1 - current][1] = edgeEnds[current][1];
            edgeDepths[1 - current] = edgeDepths[current];
            current = 1 - current;
        }
    }

    public static void drawSegment(Graphics graphics, int[] from, int[] to, int lineColor, int edgeColor) {
        segmentPoints[0][0] = from[0];
        segmentPoints[0][1] = from[1];
        segmentPoints[1][0] = to[0];
        segmentPoints[1][1] = to[1];
        // z is forced to 0, so only x and y of from and to are used. Because segmentPoints is
        // shared, calls must not overlap.
        segmentPoints[0][2] = segmentPoints[1][2] = 0;
        drawPolyline(graphics, segmentPoints, 0, 2, lineColor, edgeColor);
    }

    // Fills arcPoints with a half circle of radius arcRadius around (0, -headMarkY).
    public void buildArc() {
        int steps = 8;
        int fromStep = 0;
        int toStep = 0;
        int radius = TableGeometry.arcRadius;
        // 549755813888 is 2^39, so dividing by 8 << 16 gives 1048576, which is 16.0 in 16.16, and
        // n walks the sine argument from 0 to 128.0. 4194304 is 64.0; x adds it once and y twice,
        // so the two factors stay 64.0 apart.
        int step = (int) (549755813888L / (steps < 0 ? -(-steps << 16) : steps << 16));
        int centerX = 0;
        int centerY = -TableGeometry.headMarkY;
        // The loop is inclusive and writes steps + 1 = 9 points into arcPoints' 9 rows, so steps
        // above 8 would overrun the array.
        for (int n = 0; n <= steps; n++) {
            int fixedN = n < 0 ? -(-n << 16) : n << 16;
            int xFactor = FixedMath.sin((((fixedN ^ step) & 0x8000000) != 0 ? -(int) ((long) -fixedN * step >> 16) : (int) ((long) fixedN * step >> 16))
                    + 4194304);
            int yFactor = FixedMath.sin((((fixedN ^ step) & 0x8000000) != 0 ? -(int) ((long) -fixedN * step >> 16) : (int) ((long) fixedN * step >> 16))
                    + 4194304 + 4194304);
            arcPoints[n][0] = (((xFactor ^ radius) & 0x8000000) != 0 ? -(int) ((long) -xFactor * radius >> 16) : (int) ((long) xFactor * radius >> 16))
                    + centerX;
            arcPoints[n][1] = (((yFactor ^ radius) & 0x8000000) != 0 ? -(int) ((long) -yFactor * radius >> 16) : (int) ((long) yFactor * radius >> 16))
                    + centerY;
            arcPoints[n][2] = 0;
        }
    }

    /**
     * Draws the head line, the arc when GameBoard.showArc() allows it, and the spot, all in the
     * same two colours.
     */
    public void drawTableMarks(Graphics graphics) {
        drawPolyline(graphics, gridLines, 0, gridLines.length, 14939352, 10344080);
        // arcPoints holds the arc only after buildArc has filled it.
        if (GameBoard.showArc()) {
            drawPolyline(graphics, arcPoints, 0, arcPoints.length, 14939352, 10344080);
        }
        drawSpot(graphics, 0, TableGeometry.spotY);
    }

    // Sorts the indices so that the points with the greater z come first.
    public static void sortByDepth(int[] order, int[][] points) {
        int low = 0;
        // Only the first ballCount entries of order are sorted, whatever its length, so order must
        // hold at least that many valid indices into points.
        int high = GameBoard.ballCount - 1;
        while (low < high) {
            int passEnd = high;
            int passStart = low;
            // low is reset to order.length each pass. A pass without a swap leaves it there and
            // ends the loop; otherwise the next pass restarts one before the first swap. Equal
            // depths are never swapped, so they keep their order.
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
        for (int ball = 0; ball < GameBoard.ballCount; ball++) {
            if ((GameBoard.movingMask & 1 << ball) != 0) {
                int[] motion = GameBoard.ballMotion[ball];
                // Speeds from −15 to 15 leave the orientation untouched. Spin is scaled by 4 here
                // and rolling by 16 below.
                if (motion[0] <= -16 || motion[0] >= 16) {
                    int scaled = motion[0] * 4;
                    int angle;
                    // The negated 16.16 product of speed and elapsed is folded into 0..16777216 by
                    // the two empty loops, in steps of 16777217, so a large product costs many
                    // iterations.
                    for (angle = -(((scaled ^ elapsed) & 0x8000000) != 0 ? -(int) ((long) -scaled * elapsed >> 16)
                            : (int) ((long) scaled * elapsed >> 16)); angle < 0; angle += 16777217) {}
                    for (; angle > 16777216; angle -= 16777217) {}
                    Projector.rotate(faceOffsets[ball], angle);
                }
                if (motion[1] <= -16 || motion[1] >= 16) {
                    int scaled = motion[1] * 16;
                    int angle;
                    for (angle = -(((scaled ^ elapsed) & 0x8000000) != 0 ? -(int) ((long) -scaled * elapsed >> 16)
                            : (int) ((long) scaled * elapsed >> 16)); angle < 0; angle += 16777217) {}
                    for (; angle > 16777216; angle -= 16777217) {}
                    // ballIndices holds the normalised travel direction for the cross product
                    // below.
                    VectorMath.normalize(ballIndices, GameBoard.directions[ball]);
                    // With unitZ = (0, 0, 1) this cross product reduces to (d1, −d0, 0), a level
                    // axis at right angles to the travel direction d. For example, d = (1, 0, 0)
                    // gives (0, −1, 0).
                    crossResult[0] = (((ballIndices[1] ^ unitZ[2]) & 0x8000000) != 0 ? -(int) ((long) -ballIndices[1] * unitZ[2] >> 16)
                            : (int) ((long) ballIndices[1] * unitZ[2] >> 16)) - (((ballIndices[2] ^ unitZ[1]) & 0x8000000) != 0
                            ? -(int) ((long) -ballIndices[2] * unitZ[1] >> 16) : (int) ((long) ballIndices[2] * unitZ[1] >> 16));
                    crossResult[1] = (((ballIndices[2] ^ unitZ[0]) & 0x8000000) != 0 ? -(int) ((long) -ballIndices[2] * unitZ[0] >> 16)
                            : (int) ((long) ballIndices[2] * unitZ[0] >> 16)) - (((ballIndices[0] ^ unitZ[2]) & 0x8000000) != 0
                            ? -(int) ((long) -ballIndices[0] * unitZ[2] >> 16) : (int) ((long) ballIndices[0] * unitZ[2] >> 16));
                    crossResult[2] = (((ballIndices[0] ^ unitZ[1]) & 0x8000000) != 0 ? -(int) ((long) -ballIndices[0] * unitZ[1] >> 16)
                            : (int) ((long) ballIndices[0] * unitZ[1] >> 16)) - (((ballIndices[1] ^ unitZ[0]) & 0x8000000) != 0
                            ? -(int) ((long) -ballIndices[1] * unitZ[0] >> 16) : (int) ((long) ballIndices[1] * unitZ[0] >> 16));
                    Projector.rotateAxis(faceOffsets[ball], crossResult, angle);
                }
            }
        }
    }

    /**
     * Recomputes a ball's brightness and shade from its orientation as seen from the camera.
     */
    public void updateShade(int ball) {
        // curveBuffer must be filled before either index reads it. In flatMode the side index
        // stays 0.
        transformToView(curveBuffer, GameBoard.positions[ball], faceOffsets[ball]);
        int vertical = shadeIndex(curveBuffer);
        int side = 0;
        if (!flatMode) {
            side = sideShadeIndex(curveBuffer);
        }
        faceBrightness[ball] = brightnessFor(side, vertical);
        faceShade[ball] = shadeFor(side, vertical);
    }

    /**
     * Gives each ball a direction from whole-number components, then normalises it.
     */
    public void randomizeOrientations() {
        for (int ball = 0; ball < GameBoard.ballCount; ball++) {
            faceOffsets[ball][0] = 65536 * GameBoard.randomInRange(0, 10);
            faceOffsets[ball][1] = 65536 * GameBoard.randomInRange(0, 10);
            faceOffsets[ball][2] = 65536 * GameBoard.randomInRange(0, 10);
            VectorMath.normalize(faceOffsets[ball], faceOffsets[ball]);
        }
    }

    // Builds a basis from the camera toward the point and combines the vector's components with it.
    public void transformToView(int[] out, int[] point, int[] vector) {
        // cameraMatrix must be set before this runs: row 3 is read as the camera position and row
        // 1 as a reference axis. basisY points from the camera to the point, basisX = row 1 ×
        // basisY, and localPos = basisY × basisX.
        basisY[0] = point[0] - cameraMatrix[3][0];
        basisY[1] = point[1] - cameraMatrix[3][1];
        basisY[2] = point[2] - cameraMatrix[3][2];
        VectorMath.normalize(basisY, basisY);
        basisX[0] = (((cameraMatrix[1][1] ^ basisY[2]) & 0x8000000) != 0 ? -(int) ((long) -cameraMatrix[1][1] * basisY[2] >> 16)
                : (int) ((long) cameraMatrix[1][1] * basisY[2] >> 16)) - (((cameraMatrix[1][2] ^ basisY[1]) & 0x8000000) != 0
                ? -(int) ((long) -cameraMatrix[1][2] * basisY[1] >> 16) : (int) ((long) cameraMatrix[1][2] * basisY[1] >> 16));
        basisX[1] = (((cameraMatrix[1][2] ^ basisY[0]) & 0x8000000) != 0 ? -(int) ((long) -cameraMatrix[1][2] * basisY[0] >> 16)
                : (int) ((long) cameraMatrix[1][2] * basisY[0] >> 16)) - (((cameraMatrix[1][0] ^ basisY[2]) & 0x8000000) != 0
                ? -(int) ((long) -cameraMatrix[1][0] * basisY[2] >> 16) : (int) ((long) cameraMatrix[1][0] * basisY[2] >> 16));
        basisX[2] = (((cameraMatrix[1][0] ^ basisY[1]) & 0x8000000) != 0 ? -(int) ((long) -cameraMatrix[1][0] * basisY[1] >> 16)
                : (int) ((long) cameraMatrix[1][0] * basisY[1] >> 16)) - (((cameraMatrix[1][1] ^ basisY[0]) & 0x8000000) != 0
                ? -(int) ((long) -cameraMatrix[1][1] * basisY[0] >> 16) : (int) ((long) cameraMatrix[1][1] * basisY[0] >> 16));
        localPos[0] = (((basisY[1] ^ basisX[2]) & 0x8000000) != 0 ? -(int) ((long) -basisY[1] * basisX[2] >> 16)
                : (int) ((long) basisY[1] * basisX[2] >> 16)) - (((basisY[2] ^ basisX[1]) & 0x8000000) != 0
                ? -(int) ((long) -basisY[2] * basisX[1] >> 16) : (int) ((long) basisY[2] * basisX[1] >> 16));
        localPos[1] = (((basisY[2] ^ basisX[0]) & 0x8000000) != 0 ? -(int) ((long) -basisY[2] * basisX[0] >> 16)
                : (int) ((long) basisY[2] * basisX[0] >> 16)) - (((basisY[0] ^ basisX[2]) & 0x8000000) != 0
                ? -(int) ((long) -basisY[0] * basisX[2] >> 16) : (int) ((long) basisY[0] * basisX[2] >> 16));
        localPos[2] = (((basisY[0] ^ basisX[1]) & 0x8000000) != 0 ? -(int) ((long) -basisY[0] * basisX[1] >> 16)
                : (int) ((long) basisY[0] * basisX[1] >> 16)) - (((basisY[1] ^ basisX[0]) & 0x8000000) != 0
                ? -(int) ((long) -basisY[1] * basisX[0] >> 16) : (int) ((long) basisY[1] * basisX[0] >> 16));
        // out is vector[0]·basisX + vector[1]·localPos + vector[2]·basisY, so the vector's
        // components are taken in that basis.
        out[0] = (((vector[0] ^ basisX[0]) & 0x8000000) != 0 ? -(int) ((long) -vector[0] * basisX[0] >> 16)
                : (int) ((long) vector[0] * basisX[0] >> 16)) + (((vector[1] ^ localPos[0]) & 0x8000000) != 0
                ? -(int) ((long) -vector[1] * localPos[0] >> 16) : (int) ((long) vector[1] * localPos[0] >> 16)) + (((vector[2] ^ basisY[0])
                & 0x8000000) != 0 ? -(int) ((long) -vector[2] * basisY[0] >> 16) : (int) ((long) vector[2] * basisY[0] >> 16));
        out[1] = (((vector[0] ^ basisX[1]) & 0x8000000) != 0 ? -(int) ((long) -vector[0] * basisX[1] >> 16)
                : (int) ((long) vector[0] * basisX[1] >> 16)) + (((vector[1] ^ localPos[1]) & 0x8000000) != 0
                ? -(int) ((long) -vector[1] * localPos[1] >> 16) : (int) ((long) vector[1] * localPos[1] >> 16)) + (((vector[2] ^ basisY[1])
                & 0x8000000) != 0 ? -(int) ((long) -vector[2] * basisY[1] >> 16) : (int) ((long) vector[2] * basisY[1] >> 16));
        out[2] = (((vector[0] ^ basisX[2]) & 0x8000000) != 0 ? -(int) ((long) -vector[0] * basisX[2] >> 16)
                : (int) ((long) vector[0] * basisX[2] >> 16)) + (((vector[1] ^ localPos[2]) & 0x8000000) != 0
                ? -(int) ((long) -vector[1] * localPos[2] >> 16) : (int) ((long) vector[1] * localPos[2] >> 16)) + (((vector[2] ^ basisY[2])
                & 0x8000000) != 0 ? -(int) ((long) -vector[2] * basisY[2] >> 16) : (int) ((long) vector[2] * basisY[2] >> 16));
    }

    // Picks a shade step (0..7) from the direction of the vector's x/y part.
    public int shadeIndex(int[] vector) {
        VectorMath.normalize2d(workVec, vector);
        int dot = (((workVec[0] ^ unitXY[0]) & 0x8000000) != 0 ? -(int) ((long) -workVec[0] * unitXY[0] >> 16)
                : (int) ((long) workVec[0] * unitXY[0] >> 16)) + (((workVec[1] ^ unitXY[1]) & 0x8000000) != 0
                ? -(int) ((long) -workVec[1] * unitXY[1] >> 16) : (int) ((long) workVec[1] * unitXY[1] >> 16));
        int absDot = dot < 0 ? -dot : dot;
        int diagonalDot = (((workVec[0] ^ diagonal[0]) & 0x8000000) != 0 ? -(int) ((long) -workVec[0] * diagonal[0] >> 16)
                : (int) ((long) workVec[0] * diagonal[0] >> 16)) + (((workVec[1] ^ diagonal[1]) & 0x8000000) != 0
                ? -(int) ((long) -workVec[1] * diagonal[1] >> 16) : (int) ((long) workVec[1] * diagonal[1] >> 16));
        // diagonal is (√½, −√½) in 16.16, so this branch takes directions within 45° of the x = −y
        // axis and maps them to steps 0..3; all others get 4..7. For (0, 65536), diagonalDot is
        // −46341, which is not above the limit, so the level is 4 + 4 = 8, clamped to 7.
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
        workVec[0] = vector[2];
        workVec[1] = vector[0];
        VectorMath.normalize2d(workVec, workVec);
        int dot = (((workVec[0] ^ unitXY[0]) & 0x8000000) != 0 ? -(int) ((long) -workVec[0] * unitXY[0] >> 16)
                : (int) ((long) workVec[0] * unitXY[0] >> 16)) + (((workVec[1] ^ unitXY[1]) & 0x8000000) != 0
                ? -(int) ((long) -workVec[1] * unitXY[1] >> 16) : (int) ((long) workVec[1] * unitXY[1] >> 16));
        int absDot = dot < 0 ? -dot : dot;
        int diagonalDot = (((workVec[0] ^ diagonal[0]) & 0x8000000) != 0 ? -(int) ((long) -workVec[0] * diagonal[0] >> 16)
                : (int) ((long) workVec[0] * diagonal[0] >> 16)) + (((workVec[1] ^ diagonal[1]) & 0x8000000) != 0
                ? -(int) ((long) -workVec[1] * diagonal[1] >> 16) : (int) ((long) workVec[1] * diagonal[1] >> 16));
        // This is the same sector test as shadeIndex with the ranges swapped: near the x = −y axis
        // gives 4..6, elsewhere 0..3. A vector along z gives workVec (65536, 0), dot 0 and
        // diagonalDot 46341, so it takes the lower range at 4, clamped to 3.
        if ((diagonalDot < 0 ? -diagonalDot : diagonalDot) > 46341) {
            int scaled = absDot * 3;
            int level = 4 + (scaled < 0 ? -(-scaled >> 16) : scaled >> 16);
            return level < 4 ? 4 : level > 6 ? 6 : level;
        }
        int scaled = (65536 - absDot) * 4;
        int level = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
        return level < 0 ? 0 : level > 3 ? 3 : level;
    }
}
