/*
 * Wraps a device font chosen by a type name and draws white text over a black drop shadow. The
 * shadow offset is also added to the measured width and line height, so a node sized from these
 * values has room for the shadow.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextFont {
    private Font font;
    public int leading = 1;
    public int padding = 4;
    public int offsetX = 0;
    public int offsetY = 0;
    public int spacingX = 0;
    public int margin = 0;
    public int maxWidth = 0;
    private int shadowOffset = 1;

    /**
     * Unknown types get the system face at medium size with a shadow offset of 1.
     */
    public TextFont(ImageSet images, String type) {
        int fontFace = Font.FACE_SYSTEM;
        int fontStyle = Font.STYLE_PLAIN;
        int fontSize = Font.SIZE_MEDIUM;
        if (type.equals("display-big")) {
            fontFace = Font.FACE_PROPORTIONAL;
            fontStyle = Font.STYLE_BOLD;
            fontSize = Font.SIZE_MEDIUM;
            this.shadowOffset = 2;
        }
        if (type.equals("display-small")) {
            fontFace = Font.FACE_SYSTEM;
            fontStyle = Font.STYLE_PLAIN;
            fontSize = Font.SIZE_SMALL;
            this.shadowOffset = 1;
        }
        if (type.equals("gametext")) {
            fontFace = Font.FACE_PROPORTIONAL;
            fontStyle = Font.STYLE_BOLD;
            fontSize = Font.SIZE_LARGE;
            this.shadowOffset = 2;
        }
        this.font = Font.getFont(fontFace, fontStyle, fontSize);
    }

    /**
     * The copy takes only the font; every other field, including shadowOffset, keeps its initial
     * value.
     */
    public TextFont(TextFont other) {
        this.font = other.font;
    }

    public short lineHeight() {
        return (short)(this.font.getHeight() + this.shadowOffset);
    }

    public short stringWidth(String text) {
        return (short)(this.font.stringWidth(text) + this.shadowOffset);
    }

    public short measureWidth(String text, int charWidth) {
        return this.stringWidth(text);
    }

    /**
     * Measured with the raw font, without the shadow offset added.
     */
    public short maxCharWidth(String text) {
        int max = 0;
        for (int i = 0; i < text.length(); i++) {
            int w = this.font.stringWidth(text.substring(i, i + 1));
            max = max > w ? max : w;
        }
        return (short)max;
    }

    public void drawText(Graphics g, String text, int x, int y, Rect clip) {
        // Setting the clip marks SpriteSheet.clipDirty, so the next sprite or TextItem draw resets
        // the clip first.
        g.setClip(clip.x, clip.y, clip.width, clip.height);
        SpriteSheet.clipDirty = true;
        g.setFont(this.font);
        /* Shadow */
        g.setColor(0);
        // The shadow is drawn first so that the foreground string covers it except along the
        // offset edge.
        g.drawString(text, x + this.shadowOffset, y + this.shadowOffset, Graphics.TOP | Graphics.LEFT);
        /* Foreground */
        g.setColor(16777215);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawTextAligned(Graphics g, String text, int x, int y, Rect clip, int charWidth) {
        this.drawText(g, text, x, y, clip);
    }
}
