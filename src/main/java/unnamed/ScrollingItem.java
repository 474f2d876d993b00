/*
 * Draws one atlas frame at its bounds, optionally over a background tile that scrolls sideways and
 * repeats. The frame's size sets the node's size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScrollingItem extends Node {
	public int frame;
	public int tileIndex;
	public SpriteSheet atlas;
	private int scrollOffset;
	public static int[] clipBounds = new int[4];

	public ScrollingItem(SpriteSheet atlas, int frame) {
		this.frame = 0;
		this.tileIndex = -1;
		this.scrollOffset = 0;
		this.atlas = atlas;
		this.frame = frame;
		this.bounds.width = this.atlas.getWidth(this.frame);
		this.bounds.height = this.atlas.getHeight(this.frame);
	}

	public void paint(Graphics g) {
		clipBounds[0] = GameScreen.viewport.x;
		clipBounds[1] = GameScreen.viewport.y;
		clipBounds[2] = GameScreen.viewport.width;
		clipBounds[3] = GameScreen.viewport.height;
		if (this.tileIndex != -1) {
			short tileWidth = this.atlas.getWidth(this.tileIndex);
			// The offset is 16.16 fixed point and advances by GameMidlet.scaledDelta*80 on each
			// paint. Each wrap step moves it by one tile width plus one unit, so with tileWidth 32
			// an offset of 40.0 becomes 8.0 minus one unit and is drawn at pixel 7.
			this.scrollOffset += GameMidlet.scaledDelta * 80;
			// Wrap the 16.16 offset into [0, tileWidth]
			while (this.scrollOffset < 0) {
				this.scrollOffset += (tileWidth << 16) + 1;
			}
			while (this.scrollOffset > tileWidth << 16) {
				this.scrollOffset -= (tileWidth << 16) + 1;
			}

			this.atlas.drawFrameClipped(g, this.tileIndex,
					this.bounds.x + (this.scrollOffset >> 16), this.bounds.y,
					clipBounds);
			// This second copy, one tile width to the left, fills the gap the first copy leaves as
			// it moves right.
			this.atlas.drawFrameClipped(g, this.tileIndex,
					this.bounds.x + (this.scrollOffset >> 16) - tileWidth,
					this.bounds.y, clipBounds);
		}

		this.atlas.drawFrameClipped(g, this.frame, this.bounds.x, this.bounds.y,
				clipBounds);
	}
}
