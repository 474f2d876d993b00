package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract region that can take taps and ticks. owner receives the selection calls made by
 * Container.activate.
 */
public abstract class Panel extends Node {
    public abstract boolean handleTap(int x, int y);
    public abstract void paint(Graphics g);

    public abstract void onLeave();
    public abstract void layout();

    public abstract void onTick();

    public FocusListener owner;
}
