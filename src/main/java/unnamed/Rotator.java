package unnamed;

/**
 * Vector helpers in 16.16 fixed point. Vectors are int[2] (x, y) or int[3] (x, y, z); where two
 * arrays are given, only the components both have are used, so a 3D vector read into an int[2]
 * is taken by its x and y.
 */
public class Rotator {
    /**
     * Writes the unit vector of in to out (in and out may be the same array) and returns the
     * length of in, both 16.16. A zero vector gives zeros and 0.
     */
    public static int normalize(int[] out, int[] in) {
        // Only the components both arrays have are used, so an int[3] read into an int[2] keeps x
        // and y.
        int n = out.length < in.length ? out.length : in.length;
        return scaleToUnit(out, in, n);
    }

    /**
     * Like normalize, but only x and y are read and written, whatever the array lengths.
     */
    public static int normalizeXY(int[] out, int[] in) {
        return scaleToUnit(out, in, 2);
    }

    /**
     * Writes in scaled to length 1 over its first n components and returns its length; out may be
     * in.
     */
    private static int scaleToUnit(int[] out, int[] in, int n) {
        long sum = 0;
        for (int i = 0; i < n; i++) {
            // Each square is 32.32 and is summed in a long, since a 16.16 square overflows int.
            sum += (long) in[i] * in[i];
        }
        int length = MathUtil.root(sum);
        for (int i = 0; i < n; i++) {
            // Shifting before the divide keeps the quotient 16.16: x 3.0 (196608) over length 5.0
            // (327680) gives 39321, about 0.6. A zero length writes zeros instead of dividing by
            // zero.
            out[i] = length == 0 ? 0 : (int) (((long) in[i] << 16) / length);
        }
        return length;
    }

    /**
     * Length of the vector (all its components), 16.16.
     */
    public static int length(int[] v) {
        long sum = 0;
        for (int i = 0; i < v.length; i++) {
            sum += (long) v[i] * v[i];
        }
        return MathUtil.root(sum);
    }

    /**
     * Dot product of the components both vectors have, 16.16.
     */
    public static int dot(int[] a, int[] b) {
        int n = a.length < b.length ? a.length : b.length;
        long sum = 0;
        for (int i = 0; i < n; i++) {
            sum += (long) a[i] * b[i];
        }
        // The sum of 16.16 products is 32.32; the shift gives 16.16, so 1.0 · 1.0 = 2^32 >> 16 =
        // 65536.
        return (int) (sum >> 16);
    }
}
