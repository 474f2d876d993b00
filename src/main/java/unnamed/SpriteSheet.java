/*
 * Holds one or more atlas images and a packed table of frame rectangles, and draws single frames
 * from them. names, images and the values in frameIndex line up by index; releaseImages and
 * loadImages drop images and reload them by name. Both draw methods trim the frame rectangle to
 * the image and reset the Graphics clip when it has been flagged through the static clipDirty,
 * which text drawing also sets.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteSheet {
    /* When set, frames are drawn without viewport culling */
    public static boolean debugFlag = false;
    public static boolean forceDraw = false;
    /* Number of frames */
    public int frameCount;
    public int rowCount;
    /* Frame regions: [x, y, w, h] per frame */
    public short[] regions;
    /* Atlas image names */
    public Vector names = new Vector();
    /* Atlas images */
    public Image[] images;
    /* Per-frame image index (null = every frame uses the first image) */
    public byte[] frameIndex;

    /* Frame region accessors */
    public short getX(int frame) { return this.regions[frame << 2]; }
    public short getY(int frame) { return this.regions[(frame << 2) + 1]; }
    public short getWidth(int frame) { return this.regions[(frame << 2) + 2]; }
    public short getHeight(int frame) { return this.regions[(frame << 2) + 3]; }

    /**
     * Each frame takes four consecutive shorts, so frame 3 uses entries 12 to 15 as x, y, width
     * and height; regions must hold at least frameCount*4 entries.
     */
    public void setRegion(int frame, int x, int y, int w, int h) {
        int off = frame << 2;
        this.regions[off] = (short)x;
        this.regions[off + 1] = (short)y;
        this.regions[off + 2] = (short)w;
        this.regions[off + 3] = (short)h;
    }

    /* Add an atlas name, return its index */
    public int addName(String name) {
        // A duplicate name returns the existing index instead of adding a second entry.
        int idx = indexOf(name);
        if (idx == -1) {
            idx = this.names.size();
            this.names.addElement(name);
        }
        return idx;
    }

    /* Find index of atlas name, -1 if not found */
    public int indexOf(String name) {
        for (int i = 0; i < this.names.size(); i++) {
            if (((String)this.names.elementAt(i)).equals(name)) return i;
        }
        return -1;
    }

    /* Get the atlas image for a frame */
    public Image getImage(int frame) {
        // Every value in frameIndex must be a valid index into images.
        if (this.frameIndex == null) return this.images[0];
        return this.images[this.frameIndex[frame]];
    }

    /* Load a sprite from a single image file */
    public static SpriteSheet load(String filename) {
        SpriteSheet sheet = new SpriteSheet();
        // The stored name drops a leading slash and loading always adds one, so "/a.png" and
        // "a.png" give the same name and the same path.
        if (filename.startsWith("/")) {
            filename = filename.substring(1, filename.length());
        }
        sheet.addName(filename);
        sheet.images = new Image[1];
        sheet.regions = new short[4];
        sheet.images[0] = ImageSet.loadImage("/" + filename);
        // If loading returns null, the single frame gets a zero-sized region.
        if (sheet.images[0] != null) {
            sheet.setRegion(0, 0, 0, sheet.images[0].getWidth(), sheet.images[0].getHeight());
        } else {
            sheet.setRegion(0, 0, 0, 0, 0);
        }
        sheet.frameCount = 1;
        return sheet;
    }

    /* Release all images */
    public void releaseImages() {
        for (int i = 0; i < this.images.length; i++) {
            this.images[i] = null;
        }
    }

    /* Reload released images */
    public void loadImages() {
        for (int i = 0; i < this.images.length; i++) {
            // Only null slots are reloaded, each from the name at the same index, so names needs
            // at least as many entries as images.
            String path = (String)this.names.elementAt(i);
            if (this.images[i] == null) {
                this.images[i] = ImageSet.loadImage("/" + path);
            }
        }
    }

    /* Draw a frame at position */
    public void drawFrame(Graphics g, int frame, int x, int y) {
        try {
            // A frame whose image is missing is skipped, and outside debugFlag so is a frame lying
            // wholly outside the screen-sized area that starts at the viewport origin.
            if (getImage(frame) == null) return;
            /* Cull if outside viewport */
            if (debugFlag ||
                x + getWidth(frame) > GameScreen.viewport.x &&
                x - GameScreen.viewport.x < GameScreen.screenWidth &&
                y + getHeight(frame) > GameScreen.viewport.y &&
                y - GameScreen.viewport.y < GameScreen.screenHeight) {
                /* Reset clip if dirty */
                if (clipDirty) {
                    // The reset clip spans twice the screen size from the origin, replacing a
                    // narrower clip left by text drawing.
                    g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
                    clipDirty = false;
                }
                // drawW is the frame width unless the frame runs past the image's right edge,
                // where it is trimmed to fit. Example: image width 64, frame x 50 and width 20
                // give 14. drawH does the same vertically.
                int drawW = getX(frame) + getWidth(frame) < getImage(frame).getWidth()
                    ? getX(frame) + getWidth(frame) - getX(frame)
                    : getImage(frame).getWidth() - getX(frame);
                int drawH = getY(frame) + getHeight(frame) < getImage(frame).getHeight()
                    ? getY(frame) + getHeight(frame) - getY(frame)
                    : getImage(frame).getHeight() - getY(frame);
                g.drawRegion(getImage(frame), getX(frame), getY(frame), drawW, drawH, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
            // An exception while drawing is printed and the frame is skipped.
            e.printStackTrace();
        }
    }

    /**
     * Scratch [x, y, width, height] of the visible destination rectangle, reused by every call.
     */
    private static int[] clipScratch = new int[4];
    public static boolean clipDirty = false;

    /* Draw a frame clipped to a rectangle */
    public void drawFrameClipped(Graphics g, int frame, int x, int y, int[] clip) {
        try {
            if (getImage(frame) == null) return;
            // The destination is intersected with clip, given as [x, y, width, height]; pixels
            // trimmed on the left or top shift the source offset by the same amount. Example: x 10
            // and clip x 15 start drawing at 15 and read the source 5 pixels further right.
            clipScratch[0] = x > clip[0] ? x : clip[0];
            clipScratch[1] = y > clip[1] ? y : clip[1];
            int drawW = getX(frame) + getWidth(frame) < getImage(frame).getWidth()
                ? getX(frame) + getWidth(frame) - getX(frame)
                : getImage(frame).getWidth() - getX(frame);
            int drawH = getY(frame) + getHeight(frame) < getImage(frame).getHeight()
                ? getY(frame) + getHeight(frame) - getY(frame)
                : getImage(frame).getHeight() - getY(frame);
            clipScratch[2] = (x + drawW < clip[0] + clip[2] ? x + drawW : clip[0] + clip[2]) - clipScratch[0];
            clipScratch[3] = (y + drawH < clip[1] + clip[3] ? y + drawH : clip[1] + clip[3]) - clipScratch[1];
            // Nothing is drawn when the intersection is empty, and exceptions in this method are
            // discarded without output.
            if (clipScratch[2] > 0 && clipScratch[3] > 0) {
                if (clipDirty) {
                    g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
                    clipDirty = false;
                }
                g.drawRegion(getImage(frame),
                    getX(frame) + (clipScratch[0] - x), getY(frame) + (clipScratch[1] - y),
                    clipScratch[2], clipScratch[3], Sprite.TRANS_NONE, clipScratch[0], clipScratch[1], Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {}
    }
}
