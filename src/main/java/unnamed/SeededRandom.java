package unnamed;

/**
 * Linear congruential generator with a 48-bit state (the multiplier and increment of
 * java.util.Random). nextInt returns the top 32 bits, because the low bits of an LCG repeat with
 * short periods and callers take the value modulo small ranges.
 */
public class SeededRandom {
	private long state;

	public SeededRandom() {
		seed(0);
	}

	public void seed(int value) {
		// The seed is mixed with the multiplier and cut to the 48-bit state.
		state = (value ^ 0x5DEECE66DL) & ((1L << 48) - 1);
	}

	public int nextInt() {
		state = (state * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
		// Bits 16 to 47, the high ones, are returned.
		return (int) (state >>> 16);
	}
}
