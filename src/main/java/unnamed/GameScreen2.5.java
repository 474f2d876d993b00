package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the camera setup for the table view: the loaded cameras, the derived per-frame camera
 * frames, and the current view and projection state. The fixed-point products below all take the
 * form a*b>>16 in 16.16. The two arms of each, chosen by bit 27 of a^b, differ only in rounding
 * direction (floor or ceiling), by at most one unit.
 */
public class GameScreen2 extends GameScreen implements GameListener {

    public static GameBoard board;
    public static int mode = 0;

    private static SpriteSheet spriteSheet;
    public static final String[] modeNames = new String[]{"", "practice", "time", "trick", "talent", "venue"};
    public static int[][] playerValues = new int[2][3];
    public static boolean enabled = true;

    public static String[] cameraPaths;
    public static String[] cushionPaths;
    public static String[] backgroundPaths;
    public static String[] cushionBackgroundPaths;

    private static int[] viewDir;
    private static int[] sideDir;
    private static int[][] viewMatrix = new int[4][4];
    private static int[][] currentCamera = (int[][]) null;
    private static int[][] projectionMatrix = new int[4][4];

    /**
     * Indexed by source camera (cameraSources value), not by frame. Mirrored frames share the
     * near/far values of their source.
     */
    public static final int[] projectionNear = new int[]{MathUtil.parse("240"), MathUtil.parse("120.28"),
            MathUtil.parse("30.47"), MathUtil.parse("24.29"), MathUtil.parse("24.02"), MathUtil.parse("100.28")};

    public static final int[] projectionFar = new int[]{MathUtil.parse("400"), MathUtil.parse("260.35"),
            MathUtil.parse("127.83"), MathUtil.parse("196.06"), MathUtil.parse("117.83"), MathUtil.parse("200.35")};

    /**
     * The 16.16 product of 102.741 and TableGeometry.scale. It is subtracted from every loaded
     * camera's z position.
     */
    public static final int cameraZOffset = ((MathUtil.parse("102.741") ^ TableGeometry.scale) & 0x8000000) != 0
            ? -(int) ((long) -MathUtil.parse("102.741") * TableGeometry.scale >> 16)
            : (int) ((long) MathUtil.parse("102.741") * TableGeometry.scale >> 16);
    public static final int aspectRatio = MathUtil.parse("0.75");
    public static int viewportY = 0;
    public static int[][][] cameraFrames = new int[16][4][3];
    // Index into the loaded cameras for each camera frame
    public static final int[] cameraSources = new int[]{0, 1, 3, 2, 4, 4, 2, 3, 1, 3, 2, 4, 4, 2, 3, 5};

    // Axis sign factors (16.16 fixed point) used to mirror a camera frame
    public static final int[] mirrorX = new int[]{-65536, 65536, 65536};
    public static final int[] mirrorY = new int[]{65536, -65536, 65536};
    public static final int[] mirrorXY = new int[]{-65536, -65536, 65536};

    public static int[][][] cameras = (int[][][]) null;
    public static int[] cameraFov = null;
    /**
     * Starts at -1 so the first selectCamera call never takes the early return.
     */
    private static int currentCameraIndex = -1;
    private static int[] delta;
    private static int fixedOne = 65536;

	/**
	 * Reads /cameras.bin: an int count, then per camera 12 ints (four rows of x,y,z: three axes
	 * then the position) followed by one FOV int. It then builds the 16 camera frames from those
	 * records.
	 */
	public void loadCameras()
	{
        InputStream resourceAsStream = ((Object)GameMidlet.instance).getClass().getResourceAsStream("/cameras.bin");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            // Every per-camera array is sized from this count. The cameraSources entries (up to 5)
            // and the projection tables (six entries) assume at least six cameras.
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
                        // Only the position's z (row 3, column 2) is shifted down by
                        // cameraZOffset. Axis rows are left as read.
                        if (row == 3 && col == 2) {
                            cameras[cam][row][col] -= cameraZOffset;
                        }
                    }
                }
                cameraFov[cam] = stream.readInt();
                // For camera 3 this gives "/cam_3", "/cam_3-cushion", "/bgc_3a.png" and
                // "/bg_3a.png".
                GameScreen2.cameraPaths[cam] = "/cam_" + cam;
                GameScreen2.cushionPaths[cam] = GameScreen2.cameraPaths[cam] + "-cushion";
                GameScreen2.cushionBackgroundPaths[cam] = "/bgc_" + cam + "a.png";
                GameScreen2.backgroundPaths[cam] = "/bg_" + cam + "a.png";
            }
        }
        catch (IOException ex) {}
        // Each of the six loaded FOVs is scaled by its own factor, so the file must hold at least
        // six cameras. For example, a 16.16 FOV of 65536 (1.0) times 1.32 becomes about 86507.
        cameraFov[0] = ((cameraFov[0] ^ MathUtil.parse("1.32")) & 0x8000000) != 0 ? -(int) ((long) -cameraFov[0] * MathUtil.parse("1.32") >> 16) : (int) ((long) cameraFov[0] * MathUtil.parse("1.32") >> 16);
        cameraFov[1] = ((cameraFov[1] ^ MathUtil.parse("1.30")) & 0x8000000) != 0 ? -(int) ((long) -cameraFov[1] * MathUtil.parse("1.30") >> 16) : (int) ((long) cameraFov[1] * MathUtil.parse("1.30") >> 16);
        cameraFov[2] = ((cameraFov[2] ^ MathUtil.parse("1.25")) & 0x8000000) != 0 ? -(int) ((long) -cameraFov[2] * MathUtil.parse("1.25") >> 16) : (int) ((long) cameraFov[2] * MathUtil.parse("1.25") >> 16);
        cameraFov[3] = ((cameraFov[3] ^ MathUtil.parse("1.25")) & 0x8000000) != 0 ? -(int) ((long) -cameraFov[3] * MathUtil.parse("1.25") >> 16) : (int) ((long) cameraFov[3] * MathUtil.parse("1.25") >> 16);
        cameraFov[4] = ((cameraFov[4] ^ MathUtil.parse("1.25")) & 0x8000000) != 0 ? -(int) ((long) -cameraFov[4] * MathUtil.parse("1.25") >> 16) : (int) ((long) cameraFov[4] * MathUtil.parse("1.25") >> 16);
        cameraFov[5] = ((cameraFov[5] ^ MathUtil.parse("1.25")) & 0x8000000) != 0 ? -(int) ((long) -cameraFov[5] * MathUtil.parse("1.25") >> 16) : (int) ((long) cameraFov[5] * MathUtil.parse("1.25") >> 16);
        // Each frame starts as a copy of its source camera. The mirroring below edits only the
        // copy, so cameras stays as loaded.
        for (int i = 0; i < GameScreen2.cameraSources.length; ++i) {
            GeometryX.copy(GameScreen2.cameraFrames[i], cameras[GameScreen2.cameraSources[i]]);
            // Frames not listed here keep the loaded camera unchanged. The mirrored frames reuse a
            // loaded camera reflected across the table axes, so the file needs no extra records
            // for them.
            switch (i) {
                // Negating x and y on every row is a half turn about z. That keeps the frame's
                // handedness, so all four rows are flipped and none is rebuilt.
                case 8:
                case 9:
                case 10:
                case 12:
                case 17:
                case 18: {
                    final int[] array = GameScreen2.cameraFrames[i][0];
                    final int n = 0;
                    array[n] = ((array[n] ^ GameScreen2.mirrorXY[0]) & 0x8000000) != 0 ? -(int)((long)(-array[n]) * GameScreen2.mirrorXY[0] >> 16) : (int)((long)array[n] * GameScreen2.mirrorXY[0] >> 16);
                    final int[] array2 = GameScreen2.cameraFrames[i][0];
                    final int n2 = 1;
                    array2[n2] = ((array2[n2] ^ GameScreen2.mirrorXY[1]) & 0x8000000) != 0 ? -(int)((long)(-array2[n2]) * GameScreen2.mirrorXY[1] >> 16) : (int)((long)array2[n2] * GameScreen2.mirrorXY[1] >> 16);
                    final int[] array3 = GameScreen2.cameraFrames[i][0];
                    final int n3 = 2;
                    array3[n3] = ((array3[n3] ^ GameScreen2.mirrorXY[2]) & 0x8000000) != 0 ? -(int)((long)(-array3[n3]) * GameScreen2.mirrorXY[2] >> 16) : (int)((long)array3[n3] * GameScreen2.mirrorXY[2] >> 16);
                    final int[] array4 = GameScreen2.cameraFrames[i][1];
                    final int n4 = 0;
                    array4[n4] = ((array4[n4] ^ GameScreen2.mirrorXY[0]) & 0x8000000) != 0 ? -(int)((long)(-array4[n4]) * GameScreen2.mirrorXY[0] >> 16) : (int)((long)array4[n4] * GameScreen2.mirrorXY[0] >> 16);
                    final int[] array5 = GameScreen2.cameraFrames[i][1];
                    final int n5 = 1;
                    array5[n5] = ((array5[n5] ^ GameScreen2.mirrorXY[1]) & 0x8000000) != 0 ? -(int)((long)(-array5[n5]) * GameScreen2.mirrorXY[1] >> 16) : (int)((long)array5[n5] * GameScreen2.mirrorXY[1] >> 16);
                    final int[] array6 = GameScreen2.cameraFrames[i][1];
                    final int n6 = 2;
                    array6[n6] = ((array6[n6] ^ GameScreen2.mirrorXY[2]) & 0x8000000) != 0 ? -(int)((long)(-array6[n6]) * GameScreen2.mirrorXY[2] >> 16) : (int)((long)array6[n6] * GameScreen2.mirrorXY[2] >> 16);
                    final int[] array7 = GameScreen2.cameraFrames[i][2];
                    final int n7 = 0;
                    array7[n7] = ((array7[n7] ^ GameScreen2.mirrorXY[0]) & 0x8000000) != 0 ? -(int)((long)(-array7[n7]) * GameScreen2.mirrorXY[0] >> 16) : (int)((long)array7[n7] * GameScreen2.mirrorXY[0] >> 16);
                    final int[] array8 = GameScreen2.cameraFrames[i][2];
                    final int n8 = 1;
                    array8[n8] = ((array8[n8] ^ GameScreen2.mirrorXY[1]) & 0x8000000) != 0 ? -(int)((long)(-array8[n8]) * GameScreen2.mirrorXY[1] >> 16) : (int)((long)array8[n8] * GameScreen2.mirrorXY[1] >> 16);
                    final int[] array9 = GameScreen2.cameraFrames[i][2];
                    final int n9 = 2;
                    array9[n9] = ((array9[n9] ^ GameScreen2.mirrorXY[2]) & 0x8000000) != 0 ? -(int)((long)(-array9[n9]) * GameScreen2.mirrorXY[2] >> 16) : (int)((long)array9[n9] * GameScreen2.mirrorXY[2] >> 16);
                    final int[] array10 = GameScreen2.cameraFrames[i][3];
                    final int n10 = 0;
                    array10[n10] = ((array10[n10] ^ GameScreen2.mirrorXY[0]) & 0x8000000) != 0 ? -(int)((long)(-array10[n10]) * GameScreen2.mirrorXY[0] >> 16) : (int)((long)array10[n10] * GameScreen2.mirrorXY[0] >> 16);
                    final int[] array11 = GameScreen2.cameraFrames[i][3];
                    final int n11 = 1;
                    array11[n11] = ((array11[n11] ^ GameScreen2.mirrorXY[1]) & 0x8000000) != 0 ? -(int)((long)(-array11[n11]) * GameScreen2.mirrorXY[1] >> 16) : (int)((long)array11[n11] * GameScreen2.mirrorXY[1] >> 16);
                    final int[] array12 = GameScreen2.cameraFrames[i][3];
                    final int n12 = 2;
                    array12[n12] = ((array12[n12] ^ GameScreen2.mirrorXY[2]) & 0x8000000) != 0 ? -(int)((long)(-array12[n12]) * GameScreen2.mirrorXY[2] >> 16) : (int)((long)array12[n12] * GameScreen2.mirrorXY[2] >> 16);
                    break;
                }
                // A single-axis mirror reverses handedness. Rows 1 and 2 are reflected, and row 0
                // is then recomputed as their cross product rather than reflected, so the frame
                // keeps the same handedness as the source.
                case 11:
                case 13:
                case 14:
                case 16: {
                    final int[] array13 = GameScreen2.cameraFrames[i][1];
                    final int n13 = 0;
                    array13[n13] = ((array13[n13] ^ GameScreen2.mirrorX[0]) & 0x8000000) != 0 ? -(int)((long)(-array13[n13]) * GameScreen2.mirrorX[0] >> 16) : (int)((long)array13[n13] * GameScreen2.mirrorX[0] >> 16);
                    final int[] array14 = GameScreen2.cameraFrames[i][1];
                    final int n14 = 1;
                    array14[n14] = ((array14[n14] ^ GameScreen2.mirrorX[1]) & 0x8000000) != 0 ? -(int)((long)(-array14[n14]) * GameScreen2.mirrorX[1] >> 16) : (int)((long)array14[n14] * GameScreen2.mirrorX[1] >> 16);
                    final int[] array15 = GameScreen2.cameraFrames[i][1];
                    final int n15 = 2;
                    array15[n15] = ((array15[n15] ^ GameScreen2.mirrorX[2]) & 0x8000000) != 0 ? -(int)((long)(-array15[n15]) * GameScreen2.mirrorX[2] >> 16) : (int)((long)array15[n15] * GameScreen2.mirrorX[2] >> 16);
                    final int[] array16 = GameScreen2.cameraFrames[i][2];
                    final int n16 = 0;
                    array16[n16] = ((array16[n16] ^ GameScreen2.mirrorX[0]) & 0x8000000) != 0 ? -(int)((long)(-array16[n16]) * GameScreen2.mirrorX[0] >> 16) : (int)((long)array16[n16] * GameScreen2.mirrorX[0] >> 16);
                    final int[] array17 = GameScreen2.cameraFrames[i][2];
                    final int n17 = 1;
                    array17[n17] = ((array17[n17] ^ GameScreen2.mirrorX[1]) & 0x8000000) != 0 ? -(int)((long)(-array17[n17]) * GameScreen2.mirrorX[1] >> 16) : (int)((long)array17[n17] * GameScreen2.mirrorX[1] >> 16);
                    final int[] array18 = GameScreen2.cameraFrames[i][2];
                    final int n18 = 2;
                    array18[n18] = ((array18[n18] ^ GameScreen2.mirrorX[2]) & 0x8000000) != 0 ? -(int)((long)(-array18[n18]) * GameScreen2.mirrorX[2] >> 16) : (int)((long)array18[n18] * GameScreen2.mirrorX[2] >> 16);
                    // Rebuild the first axis as the cross product of the other two
                    GameScreen2.cameraFrames[i][0][0] = (((GameScreen2.cameraFrames[i][1][1] ^ GameScreen2.cameraFrames[i][2][2]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][1]) * GameScreen2.cameraFrames[i][2][2] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][1] * GameScreen2.cameraFrames[i][2][2] >> 16)) - (((GameScreen2.cameraFrames[i][1][2] ^ GameScreen2.cameraFrames[i][2][1]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][2]) * GameScreen2.cameraFrames[i][2][1] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][2] * GameScreen2.cameraFrames[i][2][1] >> 16));
                    GameScreen2.cameraFrames[i][0][1] = (((GameScreen2.cameraFrames[i][1][2] ^ GameScreen2.cameraFrames[i][2][0]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][2]) * GameScreen2.cameraFrames[i][2][0] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][2] * GameScreen2.cameraFrames[i][2][0] >> 16)) - (((GameScreen2.cameraFrames[i][1][0] ^ GameScreen2.cameraFrames[i][2][2]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][0]) * GameScreen2.cameraFrames[i][2][2] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][0] * GameScreen2.cameraFrames[i][2][2] >> 16));
                    GameScreen2.cameraFrames[i][0][2] = (((GameScreen2.cameraFrames[i][1][0] ^ GameScreen2.cameraFrames[i][2][1]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][0]) * GameScreen2.cameraFrames[i][2][1] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][0] * GameScreen2.cameraFrames[i][2][1] >> 16)) - (((GameScreen2.cameraFrames[i][1][1] ^ GameScreen2.cameraFrames[i][2][0]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][1]) * GameScreen2.cameraFrames[i][2][0] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][1] * GameScreen2.cameraFrames[i][2][0] >> 16));
                    final int[] array19 = GameScreen2.cameraFrames[i][3];
                    final int n19 = 0;
                    array19[n19] = ((array19[n19] ^ GameScreen2.mirrorX[0]) & 0x8000000) != 0 ? -(int)((long)(-array19[n19]) * GameScreen2.mirrorX[0] >> 16) : (int)((long)array19[n19] * GameScreen2.mirrorX[0] >> 16);
                    final int[] array20 = GameScreen2.cameraFrames[i][3];
                    final int n20 = 1;
                    array20[n20] = ((array20[n20] ^ GameScreen2.mirrorX[1]) & 0x8000000) != 0 ? -(int)((long)(-array20[n20]) * GameScreen2.mirrorX[1] >> 16) : (int)((long)array20[n20] * GameScreen2.mirrorX[1] >> 16);
                    final int[] array21 = GameScreen2.cameraFrames[i][3];
                    final int n21 = 2;
                    array21[n21] = ((array21[n21] ^ GameScreen2.mirrorX[2]) & 0x8000000) != 0 ? -(int)((long)(-array21[n21]) * GameScreen2.mirrorX[2] >> 16) : (int)((long)array21[n21] * GameScreen2.mirrorX[2] >> 16);
                    break;
                }
                // Same as the x-mirror case, but on y. Row 0 must be rebuilt only after rows 1 and
                // 2 are reflected, because the cross product reads them.
                case 4:
                case 6:
                case 7:
                case 19: {
                    final int[] array22 = GameScreen2.cameraFrames[i][1];
                    final int n22 = 0;
                    array22[n22] = ((array22[n22] ^ GameScreen2.mirrorY[0]) & 0x8000000) != 0 ? -(int)((long)(-array22[n22]) * GameScreen2.mirrorY[0] >> 16) : (int)((long)array22[n22] * GameScreen2.mirrorY[0] >> 16);
                    final int[] array23 = GameScreen2.cameraFrames[i][1];
                    final int n23 = 1;
                    array23[n23] = ((array23[n23] ^ GameScreen2.mirrorY[1]) & 0x8000000) != 0 ? -(int)((long)(-array23[n23]) * GameScreen2.mirrorY[1] >> 16) : (int)((long)array23[n23] * GameScreen2.mirrorY[1] >> 16);
                    final int[] array24 = GameScreen2.cameraFrames[i][1];
                    final int n24 = 2;
                    array24[n24] = ((array24[n24] ^ GameScreen2.mirrorY[2]) & 0x8000000) != 0 ? -(int)((long)(-array24[n24]) * GameScreen2.mirrorY[2] >> 16) : (int)((long)array24[n24] * GameScreen2.mirrorY[2] >> 16);
                    final int[] array25 = GameScreen2.cameraFrames[i][2];
                    final int n25 = 0;
                    array25[n25] = ((array25[n25] ^ GameScreen2.mirrorY[0]) & 0x8000000) != 0 ? -(int)((long)(-array25[n25]) * GameScreen2.mirrorY[0] >> 16) : (int)((long)array25[n25] * GameScreen2.mirrorY[0] >> 16);
                    final int[] array26 = GameScreen2.cameraFrames[i][2];
                    final int n26 = 1;
                    array26[n26] = ((array26[n26] ^ GameScreen2.mirrorY[1]) & 0x8000000) != 0 ? -(int)((long)(-array26[n26]) * GameScreen2.mirrorY[1] >> 16) : (int)((long)array26[n26] * GameScreen2.mirrorY[1] >> 16);
                    final int[] array27 = GameScreen2.cameraFrames[i][2];
                    final int n27 = 2;
                    array27[n27] = ((array27[n27] ^ GameScreen2.mirrorY[2]) & 0x8000000) != 0 ? -(int)((long)(-array27[n27]) * GameScreen2.mirrorY[2] >> 16) : (int)((long)array27[n27] * GameScreen2.mirrorY[2] >> 16);
                    // Rebuild the first axis as the cross product of the other two
                    GameScreen2.cameraFrames[i][0][0] = (((GameScreen2.cameraFrames[i][1][1] ^ GameScreen2.cameraFrames[i][2][2]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][1]) * GameScreen2.cameraFrames[i][2][2] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][1] * GameScreen2.cameraFrames[i][2][2] >> 16)) - (((GameScreen2.cameraFrames[i][1][2] ^ GameScreen2.cameraFrames[i][2][1]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][2]) * GameScreen2.cameraFrames[i][2][1] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][2] * GameScreen2.cameraFrames[i][2][1] >> 16));
                    GameScreen2.cameraFrames[i][0][1] = (((GameScreen2.cameraFrames[i][1][2] ^ GameScreen2.cameraFrames[i][2][0]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][2]) * GameScreen2.cameraFrames[i][2][0] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][2] * GameScreen2.cameraFrames[i][2][0] >> 16)) - (((GameScreen2.cameraFrames[i][1][0] ^ GameScreen2.cameraFrames[i][2][2]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][0]) * GameScreen2.cameraFrames[i][2][2] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][0] * GameScreen2.cameraFrames[i][2][2] >> 16));
                    GameScreen2.cameraFrames[i][0][2] = (((GameScreen2.cameraFrames[i][1][0] ^ GameScreen2.cameraFrames[i][2][1]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][0]) * GameScreen2.cameraFrames[i][2][1] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][0] * GameScreen2.cameraFrames[i][2][1] >> 16)) - (((GameScreen2.cameraFrames[i][1][1] ^ GameScreen2.cameraFrames[i][2][0]) & 0x8000000) != 0 ? -(int)((long)(-GameScreen2.cameraFrames[i][1][1]) * GameScreen2.cameraFrames[i][2][0] >> 16) : (int)((long)GameScreen2.cameraFrames[i][1][1] * GameScreen2.cameraFrames[i][2][0] >> 16));
                    final int[] array28 = GameScreen2.cameraFrames[i][3];
                    final int n28 = 0;
                    array28[n28] = ((array28[n28] ^ GameScreen2.mirrorY[0]) & 0x8000000) != 0 ? -(int)((long)(-array28[n28]) * GameScreen2.mirrorY[0] >> 16) : (int)((long)array28[n28] * GameScreen2.mirrorY[0] >> 16);
                    final int[] array29 = GameScreen2.cameraFrames[i][3];
                    final int n29 = 1;
                    array29[n29] = ((array29[n29] ^ GameScreen2.mirrorY[1]) & 0x8000000) != 0 ? -(int)((long)(-array29[n29]) * GameScreen2.mirrorY[1] >> 16) : (int)((long)array29[n29] * GameScreen2.mirrorY[1] >> 16);
                    final int[] array30 = GameScreen2.cameraFrames[i][3];
                    final int n30 = 2;
                    array30[n30] = ((array30[n30] ^ GameScreen2.mirrorY[2]) & 0x8000000) != 0 ? -(int)((long)(-array30[n30]) * GameScreen2.mirrorY[2] >> 16) : (int)((long)array30[n30] * GameScreen2.mirrorY[2] >> 16);
                    break;
                }
            }
        }
    }

    /**
     * Makes a camera frame current: background, view and projection matrices, viewport,
     * ground-plane directions, and screen positions of pocket balls. Expects loadCameras to have
     * run and board to be set.
     */
    public void selectCamera(final int camera) {
        // Reselecting the current frame does nothing. Changes to cameraFrames for the current
        // index therefore do not take effect until another frame is selected first.
        if (GameScreen2.currentCameraIndex == camera) {
            return;
        }
        GameScreen2.currentCameraIndex = camera;
        this.setBackground(camera);
        GameScreen2.currentCamera = GameScreen2.cameraFrames[camera];
        // Projection data is looked up by the source camera, since frames 0..15 map onto six
        // loaded cameras.
        final int n = GameScreen2.cameraSources[camera];
        GeometryX.setView(GameScreen2.viewMatrix, GameScreen2.currentCamera[3], GameScreen2.currentCamera[0], GameScreen2.currentCamera[1], GameScreen2.currentCamera[2]);
        GeometryX.setProjection(GameScreen2.projectionMatrix, GameScreen2.projectionNear[n], GameScreen2.projectionFar[n], GameScreen2.cameraFov[n], GameScreen2.aspectRatio);
        // Combined only after both the view and the projection have been filled for this camera.
        GeometryX.combine(GameScreen2.viewMatrix, GameScreen2.projectionMatrix, GameScreen2.currentCamera[3]);
        // Frame 0 takes its ground direction from row 1 and is offset by viewportY. Every other
        // frame uses row 2 and a viewport at the top.
        if (camera == 0) {
            Rotator.normalizeXY(GameScreen2.viewDir, GameScreen2.currentCamera[1]);
            GeometryX.setViewport(0, GameScreen2.viewportY, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        else {
            Rotator.normalizeXY(GameScreen2.viewDir, GameScreen2.currentCamera[2]);
            GeometryX.setViewport(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        // sideDir always comes from row 0, which the single-axis mirror cases rebuild.
        Rotator.normalizeXY(GameScreen2.sideDir, GameScreen2.cameraFrames[camera][0]);
        // Only balls whose bit is set in activeBalls and that pass isPocketBall are reprojected
        // for the new camera.
        for (int i = 0; i < GameScreen2.board.ballCount; ++i) {
            if ((GameScreen2.board.activeBalls & 1 << i) != 0x0 && GameScreen2.board.isPocketBall(i)) {
                this.projectBall(i);
            }
        }
    }

    /**
     * Returns the ball whose normalizeXY result from the given ball is smallest, among active
     * balls lying within 45 degrees of direction. reverse searches the opposite way. direction is
     * read as a 16.16 XY vector. If nothing qualifies, the given ball itself is returned.
     */
    public static int findNearestBall(final int ball, final int[] direction, final boolean reverse) {
        int bestDistance = Integer.MAX_VALUE;
        // This default is the "no match" result. Callers can compare it with the input ball.
        int best = ball;
        for (int i = 0; i < GameScreen2.board.ballCount; ++i) {
            if ((GameScreen2.board.activeBalls & 1 << i) != 0x0) {
                if (i != ball) {
                    // delta is a shared static scratch array. Only x and y are filled, and the
                    // call is not reentrant.
                    GameScreen2.delta[0] = GameScreen2.board.positions[i][0] - GameScreen2.board.positions[ball][0];
                    GameScreen2.delta[1] = GameScreen2.board.positions[i][1] - GameScreen2.board.positions[ball][1];
                    final int length = Rotator.normalizeXY(GameScreen2.delta, GameScreen2.delta);
                    int n4 = ((GameScreen2.delta[0] ^ direction[0]) & 0x8000000) != 0x0 ? (-(int)((long)(-GameScreen2.delta[0]) * direction[0] >> 16)) : ((int)((long)GameScreen2.delta[0] * direction[0] >> 16));
                    n4 += (((GameScreen2.delta[1] ^ direction[1]) & 0x8000000) != 0x0 ? (-(int)((long)(-GameScreen2.delta[1]) * direction[1] >> 16)) : ((int)((long)GameScreen2.delta[1] * direction[1] >> 16)));
                    // Negating the dot product tests against -direction without building a second
                    // vector.
                    if (reverse) {
                        n4 = -n4;
                    }
                    // 46341 is cos(45 degrees) in 16.16 fixed point
                    if (n4 >= 46341 && length < bestDistance) {
                        // The strict comparison keeps the lower index when two candidates tie.
                        bestDistance = length;
                        best = i;
                    }
                }
            }
        }
        return best;
    }

    static {
        // Scratch buffers are allocated once and reused by selectCamera and findNearestBall.
        GameScreen2.viewDir = new int[2];
        GameScreen2.sideDir = new int[2];
        GameScreen2.delta = new int[3];
    }

}
