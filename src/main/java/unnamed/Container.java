/*
 * Wraps one child Node, painting it clipped to the wrapper's own rectangle and, when active,
 * acting as a selectable item of a Panel. onUpdate updates the child and then copies its size.
 * activate reports the selection to panel.owner and opens nextPanel if one is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Container extends Node {
    public Container(boolean active) {
        this.active = active;
    }

    public Container(Panel next) {
        nextPanel = next;
        this.active = true;
    }

    public void onUpdate() {
        child.onUpdate();

        bounds.width = child.bounds.width;
        bounds.height = child.bounds.height;
    }

    public void paint(Graphics g) {
        // The child's position is taken as an offset from this container. The clipped width runs
        // to whichever right edge comes first. For example, bounds x=10 width=50 with child x=20
        // width=60 gives clipRect x=30 and width min(90,60)-30=30.
        savedBounds = child.bounds;
        clipRect.x = (short) (bounds.x + child.bounds.x);
        clipRect.y = (short) (bounds.y + child.bounds.y);
        clipRect.width =
                (short)
                        ((clipRect.x + child.bounds.width < bounds.x + bounds.width
                                        ? clipRect.x + child.bounds.width
                                        : bounds.x + bounds.width)
                                - clipRect.x);
        clipRect.height =
                (short)
                        ((clipRect.y + child.bounds.height < bounds.y + bounds.height
                                        ? clipRect.y + child.bounds.height
                                        : bounds.y + bounds.height)
                                - clipRect.y);
        child.bounds = clipRect;
        child.paint(g);

        // Restoring the bounds makes later onUpdate calls read the child's real size rather than
        // the shared clipRect.
        child.bounds = savedBounds;
    }

    public void activate() {
        if (active) {
            panel.owner.onItemSelected(panel, this);
            if (nextPanel != null) {
                panel.owner.openPanel(nextPanel);
            }
        }
    }

    public Panel panel;

    public Node child;
    public int extraState = 0;

    public boolean hidden = false;
    public boolean active = false;
    public boolean dirty = false;
    public Panel nextPanel = null;
    public Rect savedBounds;
    public Rect clipRect = new Rect(0, 0, 0, 0);
}
