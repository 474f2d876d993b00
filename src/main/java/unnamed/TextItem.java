/*
 * A node that shows one line of text and takes its bounds size from its font whenever setText
 * runs, so text changes made through setText keep the size in step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextItem extends Node {
    private TextFont font;
    public String text;
    public int charWidth = 0;
    /* Visibility flag */
    public boolean visible = true;

    public TextItem(TextFont font, String text) {
        this.font = font;
        this.setText(text);
    }

    public TextItem(TextFont font, String text, int charWidth) {
        this.font = font;
        this.charWidth = charWidth;
        this.setText(text);
    }

    public void setText(String text) {
        this.text = text;
        this.bounds.width = this.font.measureWidth(this.text, this.charWidth);
        this.bounds.height = this.font.lineHeight();
    }

    public void paint(Graphics g) {
        if (this.visible) {
            if (SpriteSheet.clipDirty) {
                g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
                SpriteSheet.clipDirty = false;
            }
            // drawTextAligned clips to GameScreen.viewport, replacing the clip reset just above.
            this.font.drawTextAligned(g, this.text, this.bounds.x, this.bounds.y, GameScreen.viewport, this.charWidth);
        }
    }
}
