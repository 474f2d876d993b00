/*
 * Holds a rectangle as four shorts; the constructor casts its int arguments, so values outside
 * -32768 to 32767 wrap.
 */
package unnamed;

public class Rect {
    public short x;
    public short y;
    public short width;
    public short height;

    public Rect(int x, int y, int width, int height) {
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) width;
        this.height = (short) height;
    }
}
