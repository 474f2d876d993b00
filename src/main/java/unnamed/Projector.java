package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The 3D camera of the table view, in 16.16 fixed point. A camera frame is four rows of x, y, z:
 * row 0 points to the left of the screen, row 1 up the screen, row 2 forward (into the screen),
 * and row 3 is the position; row 0 = row 1 x row 2. setView and setProjection fill 4x4 matrices,
 * combine makes them current, and project then maps table points to screen pixels (16.16) inside
 * the rectangle given to setViewport. Every method shares static scratch, so calls must not
 * overlap.
 */
public class Projector {
    /**
     * The current camera; depth(point) is the distance of a point in front of it.
     */
    public static Projector camera = new Projector();
    /**
     * Points at this depth or nearer are behind the camera for drawing purposes (1.0).
     */
    public static int minDepth = 65536;

    /**
     * Projection times view, set by combine and read by project.
     */
    private static int[][] transform = new int[4][4];
    private static int viewX = 0;
    private static int viewY = 0;
    /**
     * Until setViewport runs the viewport is 1 by 1 pixels at 0, 0.
     */
    private static int viewWidth = 1;
    private static int viewHeight = 1;
    private static int[] screenA = new int[4];
    private static int[] screenB = new int[4];
    private static int[] screenC = new int[4];

    private int[] position = new int[3];
    /**
     * forward starts along +z, so depth works before combine is first called.
     */
    private int[] forward = {0, 0, 65536};

    /**
     * Distance of a point in front of the camera along its forward row, 16.16.
     */
    public int depth(int[] point) {
        long sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += (long) (point[i] - position[i]) * forward[i];
        }
        return (int) (sum >> 16);
    }

    /**
     * Copies every row of from into to.
     */
    public static void copy(int[][] to, int[][] from) {
        for (int row = 0; row < from.length; row++) {
            // Copies only the rows and lengths of from, and to must be at least that large.
            System.arraycopy(from[row], 0, to[row], 0, from[row].length);
        }
    }

    /**
     * Fills matrix (4x4) with the view transform of a camera at position with the rows left, up
     * and forward: view x grows to the right, y up and z forward.
     */
    public static void setView(int[][] matrix, int[] position, int[] left, int[] up, int[] forward) {
        for (int col = 0; col < 3; col++) {
            // left is negated so that view x grows to the right.
            matrix[0][col] = -left[col];
            matrix[1][col] = up[col];
            matrix[2][col] = forward[col];
            matrix[3][col] = 0;
        }
        for (int row = 0; row < 3; row++) {
            long sum = 0;
            for (int col = 0; col < 3; col++) {
                sum += (long) matrix[row][col] * position[col];
            }
            // Minus the rotated position, so the camera itself maps to the view origin.
            matrix[row][3] = -(int) (sum >> 16);
        }
        matrix[3][3] = 65536;
    }

    /**
     * Fills matrix (4x4) with a perspective projection: fov is the full vertical field of view as
     * an angle (16777216 to a turn), aspect is width / height, and view depths near..far map to
     * 0.0..1.0. The fourth output is the view depth.
     */
    public static void setProjection(int[][] matrix, int near, int far, int fov, int aspect) {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                matrix[row][col] = 0;
            }
        }
        // f = cot(fov / 2)
        int f = (int) (((long) MathUtil.sin(fov / 2 + 4194304) << 16) / MathUtil.sin(fov / 2));
        // Dividing by aspect keeps the scale equal on both axes: an aspect of 4/3 gives 0.75 f.
        matrix[0][0] = (int) (((long) f << 16) / aspect);
        matrix[1][1] = f;
        // z' = far / (far - near) * z - near * far / (far - near). Divided by w = z, this is 0 at
        // near and 1 at far.
        matrix[2][2] = (int) (((long) far << 16) / (far - near));
        matrix[2][3] = -(int) ((long) near * far / (far - near));
        // Copies the view depth into w for the perspective divide.
        matrix[3][2] = 65536;
    }

    /**
     * Makes projection x view the current transform and the camera at position, looking along
     * the view's forward row, the current camera.
     */
    public static void combine(int[][] view, int[][] projection, int[] position) {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                long sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += (long) projection[row][k] * view[k][col];
                }
                transform[row][col] = (int) (sum >> 16);
            }
        }
        for (int i = 0; i < 3; i++) {
            camera.position[i] = position[i];
            // The camera's forward is view row 2, so depth matches view z.
            camera.forward[i] = view[2][i];
        }
    }

    /**
     * Screen rectangle, in pixels, that the projection fills.
     */
    public static void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Projects a table point (x, y, z): out[0] and out[1] get the screen position in 16.16
     * pixels, out[2] the depth from 0.0 at the near plane to 1.0 at the far plane, and out[3], if
     * present, the view depth. Points at or behind the camera give meaningless positions; check
     * camera.depth against minDepth first.
     */
    public static void project(int[] out, int[] point) {
        long x = transformRow(0, point);
        long y = transformRow(1, point);
        long z = transformRow(2, point);
        long depth = transformRow(3, point);
        // w is kept at least one raw unit to avoid dividing by zero.
        long w = depth > 0 ? depth : 1;
        // Centre plus half the width times x / w, where viewWidth << 15 is half the width in
        // 16.16. A width of 176 with x / w = 0.5 gives 132 px.
        out[0] = (int) (((long) viewX << 16) + ((long) viewWidth << 15) + ((long) viewWidth << 15) * x / w);
        // y is subtracted because screen y grows downwards.
        out[1] = (int) (((long) viewY << 16) + ((long) viewHeight << 15) - ((long) viewHeight << 15) * y / w);
        out[2] = (int) ((z << 16) / w);
        if (out.length > 3) {
            out[3] = (int) depth;
        }
    }

    private static long transformRow(int row, int[] point) {
        long sum = 0;
        for (int col = 0; col < 3; col++) {
            sum += (long) transform[row][col] * point[col];
        }
        // The fourth column adds the translation, as for a point with w = 1.
        return (sum >> 16) + transform[row][3];
    }

    /**
     * Draws a line between two pixel positions, clipped to the clip rectangle of g so that far
     * off-screen ends cannot upset the device.
     */
    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        // Liang-Barsky clipping. The bounds sit one pixel outside the clip on the left and top,
        // and one past its last pixel on the right and bottom.
        double left = g.getClipX() - 1;
        double top = g.getClipY() - 1;
        double right = g.getClipX() + g.getClipWidth();
        double bottom = g.getClipY() + g.getClipHeight();
        double dx = x2 - x1;
        double dy = y2 - y1;
        double from = 0.0;
        double to = 1.0;
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {x1 - left, right - x1, y1 - top, bottom - y1};
        for (int i = 0; i < 4; i++) {
            // A line parallel to an edge and outside it is dropped whole.
            if (p[i] == 0.0) {
                if (q[i] < 0.0) {
                    return;
                }
            } else {
                double t = q[i] / p[i];
                // Entering edges raise from and leaving edges lower to. The line misses once from
                // passes to.
                if (p[i] < 0.0) {
                    if (t > to) {
                        return;
                    }
                    if (t > from) {
                        from = t;
                    }
                } else {
                    if (t < from) {
                        return;
                    }
                    if (t < to) {
                        to = t;
                    }
                }
            }
        }
        g.drawLine((int) Math.floor(x1 + from * dx + 0.5), (int) Math.floor(y1 + from * dy + 0.5),
                (int) Math.floor(x1 + to * dx + 0.5), (int) Math.floor(y1 + to * dy + 0.5));
    }

    /**
     * Projects the table points named by indices and draws the closed outline through them in
     * the current colour. Nothing is drawn when a point is not in front of the camera.
     */
    public static void drawPolygon(Graphics g, int[][] points, short[] indices) {
        for (int i = 0; i < indices.length; i++) {
            // One point at or nearer than minDepth drops the whole outline, since its projected
            // position is meaningless.
            if (camera.depth(points[indices[i]]) <= minDepth) {
                return;
            }
        }
        // Starting from the last point makes the first segment close the outline.
        project(screenA, points[indices[indices.length - 1]]);
        for (int i = 0; i < indices.length; i++) {
            project(screenB, points[indices[i]]);
            drawLine(g, screenA[0] >> 16, screenA[1] >> 16, screenB[0] >> 16, screenB[1] >> 16);
            screenA[0] = screenB[0];
            screenA[1] = screenB[1];
        }
    }

    /**
     * Projects the table points and fills one triangle per three indices in the current colour.
     * A triangle with a point not in front of the camera is skipped.
     */
    public static void fillTriangles(Graphics g, int[][] points, short[] indices) {
        // Trailing indices short of a full triple are ignored.
        for (int i = 0; i + 2 < indices.length; i += 3) {
            if (camera.depth(points[indices[i]]) <= minDepth || camera.depth(points[indices[i + 1]]) <= minDepth
                    || camera.depth(points[indices[i + 2]]) <= minDepth) {
                continue;
            }
            project(screenA, points[indices[i]]);
            project(screenB, points[indices[i + 1]]);
            project(screenC, points[indices[i + 2]]);
            g.fillTriangle(screenA[0] >> 16, screenA[1] >> 16, screenB[0] >> 16, screenB[1] >> 16,
                    screenC[0] >> 16, screenC[1] >> 16);
        }
    }

    /**
     * Turns v (x, y; z is kept) about the z axis by angle (16777216 to a turn), in place.
     */
    public static void rotate(int[] v, int angle) {
        double a = (angle & 0xffffff) * (Math.PI / 8388608.0);
        double c = Math.cos(a);
        double s = Math.sin(a);
        double x = v[0];
        double y = v[1];
        // Results round to the nearest unit, so repeated turns can drift the length a little.
        v[0] = (int) Math.floor(x * c - y * s + 0.5);
        v[1] = (int) Math.floor(x * s + y * c + 0.5);
    }

    /**
     * Turns the 3D vector v about axis (any non-zero length) by angle, in place.
     */
    public static void rotateAxis(int[] v, int[] axis, int angle) {
        double kx = axis[0];
        double ky = axis[1];
        double kz = axis[2];
        double length = Math.sqrt(kx * kx + ky * ky + kz * kz);
        // A zero axis leaves v unchanged.
        if (length == 0.0) {
            return;
        }
        kx /= length;
        ky /= length;
        kz /= length;
        double a = (angle & 0xffffff) * (Math.PI / 8388608.0);
        double c = Math.cos(a);
        double s = Math.sin(a);
        double x = v[0];
        double y = v[1];
        double z = v[2];
        // Rodrigues' rotation: v cos + (k x v) sin + k (k . v)(1 - cos).
        double along = (kx * x + ky * y + kz * z) * (1.0 - c);
        v[0] = (int) Math.floor(x * c + (ky * z - kz * y) * s + kx * along + 0.5);
        v[1] = (int) Math.floor(y * c + (kz * x - kx * z) * s + ky * along + 0.5);
        v[2] = (int) Math.floor(z * c + (kx * y - ky * x) * s + kz * along + 0.5);
    }
}
