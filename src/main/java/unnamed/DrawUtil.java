package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers; triangles are filled through Nokia DirectGraphics.
 */
public class DrawUtil {
	/**
	 * Opaque ARGB colour used by fillTriangle, independent of the Graphics colour.
	 */
	private static int currentColor = 0xFFFFFFFF;

	public static boolean directEnabled = true;

	private static final int[] cursorSize = new int[]{3, 3};

	/**
	 * Draw a small cross (+) shape centered at (x, y).
	 */
	public static final void drawCross(Graphics g, int x, int y) {
		g.drawLine(x - 1, y, x + 1, y);
		g.drawLine(x, y - 1, x, y + 1);
	}

	/**
	 * Set the current fill color (alpha set to opaque).
	 */
	public static void setFillColor(Graphics g, int color) {
		// DirectGraphics reads colours as ARGB, so alpha is forced to 0xFF. A plain 0xRRGGBB value
		// would otherwise draw fully transparent.
		currentColor = 0xFF000000 | color;
		g.setColor(currentColor);
	}

	/**
	 * Fill a triangle using DirectGraphics in the current fill color.
	 */
	public static void fillTriangle(Graphics g,
									 int x1, int y1,
									 int x2, int y2,
									 int x3, int y3) {
		// Uses the colour from the last setFillColor, not g's current colour.
		DirectUtils.getDirectGraphics(g).fillTriangle(
				x1, y1, x2, y2, x3, y3,
				currentColor);
	}

	/**
	 * Linear interpolation between two colors at the given ratio.
	 * ratio in 16.16 fixed point: 0 = colorA, 65536 = colorB.
	 */
	public static final int blendColor(int ratio, int colorA, int colorB) {
		// Each channel is a + (b-a)*ratio in fixed point. Example: ratio 32768, black to 0xFF0000
		// gives 0x7F0000. A ratio outside 0..65536 extrapolates, and & 255 wraps the channel.
		int aR = colorA >> 16 & 255;
		int aG = colorA >> 8 & 255;
		int aB = colorA & 255;
		int dR = (colorB >> 16 & 255) - aR;
		int dG = (colorB >> 8 & 255) - aG;
		int dB = (colorB & 255) - aB;
		dR <<= 16;
		int resultR = ((dR ^ ratio) & 0x8000000) != 0 ? -(int) ((long) -dR * ratio >> 16) : (int) ((long) dR * ratio >> 16);
		resultR = (resultR < 0 ? -(-resultR >> 16) : resultR >> 16) + aR;
		dG <<= 16;
		int resultG = ((dG ^ ratio) & 0x8000000) != 0 ? -(int) ((long) -dG * ratio >> 16) : (int) ((long) dG * ratio >> 16);
		resultG = (resultG < 0 ? -(-resultG >> 16) : resultG >> 16) + aG;
		dB <<= 16;
		int resultB = ((dB ^ ratio) & 0x8000000) != 0 ? -(int) ((long) -dB * ratio >> 16) : (int) ((long) dB * ratio >> 16);
		resultB = (resultB < 0 ? -(-resultB >> 16) : resultB >> 16) + aB;
		return (resultR & 255) << 16 | (resultG & 255) << 8 | resultB & 255;
	}
}
