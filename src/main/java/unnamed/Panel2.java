package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Lines its children up along one axis (1 horizontal, 2 vertical). Each child is given its extent
 * on that axis when added; the layout pass stretches it over the panel on the other axis. Child
 * bounds are relative to the panel.
 */
public class Panel2 extends Panel {
    /**
     * The order of children is their order along the layout axis.
     */
    private Vector children = new Vector();
    private int orientation;

    public Panel2(int orientation) {
        this.orientation = orientation;
    }

    public void addChild(Node node, int size) {
        this.children.addElement(node);
        // The size is cast to short, so a value outside the short range wraps.
        this.setColumnWidth(this.children.size() - 1, (short)size);
    }

    /**
     * Sets the extent of child index on the layout axis and moves the children after it along.
     */
    public void setColumnWidth(int index, short size) {
        Rect r = ((Node)this.children.elementAt(index)).bounds;
        if (this.orientation == 1) {
            r.width = size;
        } else {
            r.height = size;
        }
        // Positions are recomputed from 0, so changing one extent shifts every later child:
        // extents 20, 30, 10 place the children at 0, 20 and 50.
        int pos = 0;
        for (int i = 0; i < this.children.size(); i++) {
            r = ((Node)this.children.elementAt(i)).bounds;
            if (this.orientation == 1) {
                r.x = (short)pos;
                pos += r.width;
            } else {
                r.y = (short)pos;
                pos += r.height;
            }
        }
    }

    public void layout() {
        for (int i = 0; i < this.children.size(); i++) {
            Node node = (Node)this.children.elementAt(i);
            if (this.orientation == 1) {
                // The cross axis is overwritten on every pass. Only the layout axis keeps the size
                // given to addChild.
                node.bounds.y = 0;
                node.bounds.height = this.bounds.height;
            } else {
                node.bounds.x = 0;
                node.bounds.width = this.bounds.width;
            }
            // Nested panels lay out once their size is set.
            if (node instanceof Panel) {
                ((Panel)node).layout();
            }
        }
    }

    public void onEnter() {
        for (int i = 0; i < this.children.size(); i++) {
            ((Node)this.children.elementAt(i)).onUpdate();
        }
        this.layout();
    }

    public void onLeave() {
    }

    public boolean handleKeys(int keys, int digit) {
        boolean handled = false;
        for (int i = 0; i < this.children.size(); i++) {
            Node node = (Node)this.children.elementAt(i);
            // Every Panel child gets the keys, even after another has handled them. Other nodes
            // get none.
            if (node instanceof Panel && ((Panel)node).handleKeys(keys, digit)) {
                handled = true;
            }
        }
        return handled;
    }

    public void paint(Graphics g) {
        for (int i = 0; i < this.children.size(); i++) {
            Node node = (Node)this.children.elementAt(i);
            // Moved to absolute coordinates only for the paint call, as in GroupPanel.
            node.bounds.x += this.bounds.x;
            node.bounds.y += this.bounds.y;
            node.paint(g);
            node.bounds.x -= this.bounds.x;
            node.bounds.y -= this.bounds.y;
        }
    }
}
