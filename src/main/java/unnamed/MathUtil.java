package unnamed;

/**
 * Static helpers for 16.16 fixed point (65536 is 1.0) and for angles, where 16777216 (2^24) is a
 * full turn and 4194304 a quarter turn. Also bit helpers for the ball masks.
 */
public class MathUtil {
    /**
     * 8388608 (2^23) is half a turn, so this turns angle units into radians.
     */
    private static final double ANGLE_TO_RADIANS = Math.PI / 8388608.0;

    /**
     * Reads a decimal string such as "0.95", "102.741" or "-3" as 16.16, rounded to nearest.
     */
    public static int parseFixed(String text) {
        boolean negative = text.startsWith("-");
        int start = negative || text.startsWith("+") ? 1 : 0;
        int dot = text.indexOf('.');
        int end = dot < 0 ? text.length() : dot;
        long whole = 0;
        for (int i = start; i < end; i++) {
            // Each character is taken as a digit. Only a sign, digits and one dot are expected.
            whole = whole * 10 + (text.charAt(i) - '0');
        }
        long fraction = 0;
        long scale = 1;
        if (dot >= 0) {
            // Digits past the ninth cannot change a 16.16 value.
            for (int i = dot + 1; i < text.length() && scale < 1000000000L; i++) {
                fraction = fraction * 10 + (text.charAt(i) - '0');
                scale *= 10;
            }
        }
        // Rounds the fraction to the nearest 1/65536: "0.95" gives (95 * 65536 + 50) / 100 =
        // 62259.
        long value = (whole << 16) + ((fraction << 16) + scale / 2) / scale;
        // The sign covers the whole value: "-3.5" gives -229376.
        return (int) (negative ? -value : value);
    }

    /**
     * Square root of a 16.16 value, in 16.16 (the floor of the exact root). Negative input gives 0.
     */
    public static int sqrt(int value) {
        // A 16.16 value shifted left 16 is 32.32, whose integer root is 16.16: 4.0 (262144) gives
        // 2.0 (131072).
        return root((long) value << 16);
    }

    /**
     * Square root of a 32.32 value (such as a sum of 16.16 products), giving 16.16.
     */
    public static int root(long value) {
        if (value <= 0) {
            return 0;
        }
        // The double root can be off by one for large values, and the two loops correct it to the
        // exact floor.
        long root = (long) Math.sqrt((double) value);
        while (root * root > value) {
            root--;
        }
        while ((root + 1) * (root + 1) <= value) {
            root++;
        }
        return (int) root;
    }

    /**
     * Sine of an angle (2^24 to a turn, any int; it wraps), in 16.16. The cosine is
     * sin(angle + 4194304).
     */
    public static int sin(int angle) {
        // Masking to 24 bits wraps any int, negative ones included, into one turn.
        double s = Math.sin((angle & 0xffffff) * ANGLE_TO_RADIANS);
        return (int) Math.floor(s * 65536.0 + 0.5);
    }

    /**
     * Arc cosine of a 16.16 value, as an angle from 0 to 8388608 (half a turn). Inputs outside
     * -1.0..1.0 are taken as -1.0 or 1.0.
     */
    public static int acos(int value) {
        if (value >= 65536) {
            return 0;
        }
        if (value <= -65536) {
            return 8388608;
        }
        // CLDC has no Math.acos: cos falls over 0..8388608, so the angle is found by bisection.
        double target = value / 65536.0;
        int low = 0;
        int high = 8388608;
        // 8388608 is 2^23, so 23 halvings bring the range to one step.
        while (high - low > 1) {
            int mid = (low + high) >>> 1;
            if (Math.cos(mid * ANGLE_TO_RADIANS) > target) {
                low = mid;
            } else {
                high = mid;
            }
        }
        // Picks whichever end has its cosine nearer the target.
        return Math.cos(low * ANGLE_TO_RADIANS) - target < target - Math.cos(high * ANGLE_TO_RADIANS) ? low : high;
    }

    /**
     * Number of set bits.
     */
    public static int bitCount(int mask) {
        int count = 0;
        while (mask != 0) {
            // Clears the lowest set bit, so the loop runs once per set bit.
            mask &= mask - 1;
            count++;
        }
        return count;
    }

    /**
     * Lowest set bit of mask above bit from, or -1 when there is none. Loops start with from = -1.
     */
    public static int nextBit(int mask, int from) {
        // A from below -1 also starts at bit 0.
        for (int bit = from < -1 ? 0 : from + 1; bit < 32; bit++) {
            if ((mask & 1 << bit) != 0) {
                return bit;
            }
        }
        return -1;
    }

    /**
     * Highest set bit of mask above bit from, or -1 when there is none. With from = -1 this is the
     * highest set bit.
     */
    public static int prevBit(int mask, int from) {
        // A from of 31 or more gives -1.
        for (int bit = 31; bit > from && bit >= 0; bit--) {
            if ((mask & 1 << bit) != 0) {
                return bit;
            }
        }
        return -1;
    }
}
