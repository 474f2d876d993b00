package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract region that takes keys and is entered, left and laid out. owner receives the selection
 * calls made by Container.activate.
 */
public abstract class Panel extends Node {
    public abstract boolean handleKeys(int keys, int digit);
    public abstract void paint(Graphics g);

    public abstract void onLeave();
    public abstract void layout();

    public abstract void onEnter();

    public FocusListener owner;
}
