/*
 * Draws a bordered track with a bar whose offset and length are value and pageSize scaled from
 * range onto the track. Orientation 1 lays it out horizontally, any other value vertically.
 * setValue clamps and sets dirty, and paint clears it. paint narrows the clip to its bounds and
 * sets SpriteSheet.clipDirty so later nodes restore the clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScrollBar extends Node {

    private int orientation;
    public int range = GameScreen.screenHeight;
    public int value = 0;
    public int pageSize = GameScreen.screenHeight;
    public int borderColor = 0xFFAFAFAF;
    public int fillColor = 0xFFAFAFAF;
    public int barColor = 0xFFFFFFFF;
    public int borderWidth = 1;
    public boolean dirty = true;

    public ScrollBar(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Clamps to 0..range-pageSize: with range 300 and pageSize 100, 250 becomes 200 and -5 becomes
     * 0. If pageSize exceeds range, any non-negative value becomes that negative limit.
     */
    public void setValue(int value) {
        this.value = value < 0 ? 0 : (value > range - pageSize ? range - pageSize : value);
        this.dirty = true;
    }

    @Override
    public void paint(Graphics g) {
        // Nothing is drawn, and dirty stays as it was, when pageSize exceeds range.
        if (range >= pageSize) {
            g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
            SpriteSheet.clipDirty = true;
            g.setColor(borderColor);

            // Each border ring is drawn one pixel further in.
            for (int i = 0; i < borderWidth; ++i) {
                g.drawRect(bounds.x + i, bounds.y + i, bounds.width - 1 - i * 2, bounds.height - 1 - i * 2);
            }

            g.setColor(fillColor);
            g.fillRect(bounds.x + borderWidth, bounds.y + borderWidth, bounds.width - borderWidth * 2, bounds.height - borderWidth * 2);
            g.setColor(barColor);
            if (orientation == 1) {
                // Inner track 98, range 300, value 150 and pageSize 100 give offset 49 and length
                // 32.
                g.fillRect(bounds.x + borderWidth + value * (bounds.width - borderWidth * 2) / range, bounds.y + borderWidth, pageSize * (bounds.width - borderWidth * 2) / range, bounds.height - borderWidth * 2);
            } else {
                g.fillRect(bounds.x + borderWidth, bounds.y + borderWidth + value * (bounds.height - borderWidth * 2) / range, bounds.width - borderWidth * 2, pageSize * (bounds.height - borderWidth * 2) / range);
            }

            dirty = false;
        }
    }
}
