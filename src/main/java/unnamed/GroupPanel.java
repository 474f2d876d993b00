/*
 * Arranges child nodes along one axis at caller-given center coordinates and centers them across
 * the other axis. addChild stores each node and its position at the same index in two parallel
 * Vectors. layout first lays out nested panels, then can size this panel from its children, then
 * places every child in panel-relative coordinates. paint moves each child to absolute coordinates
 * only while that child draws.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GroupPanel extends Panel {
    /**
     * Parallel to positions: element i of each Vector belongs to the same child.
     */
    private Vector children;
    private Vector positions;
    private int layoutFlags;
    /**
     * When false, layout recomputes the cross-axis size from the children on every pass.
     */
    private boolean fixedSize = true;

    public GroupPanel(int flags, boolean sized) {
        this.layoutFlags = flags;
        this.fixedSize = sized;
        this.children = new Vector();
        this.positions = new Vector();
        // A non-fixed panel starts at zero size; layout later sets only the cross-axis dimension,
        // so the other one stays 0.
        if (!this.fixedSize) {
            this.bounds.width = 0;
            this.bounds.height = 0;
        }
    }

    @Override
    public void onEnter() {
        // onUpdate runs on every child before layout so that their sizes are current when
        // measured.
        for (int i = 0; i < this.children.size(); i++) {
            ((Node)this.children.elementAt(i)).onUpdate();
        }
        this.layout();
    }

    @Override
    public void onLeave() {
    }

    public void addChild(Node node, int pos) {
        this.children.addElement(node);
        this.positions.addElement(new Integer(pos));
    }

    @Override
    public void layout() {
        int i, posVal;
        Node node;

        // Nested panels are laid out first so that their bounds are final before this panel
        // measures and places them.
        for (i = 0; i < this.children.size(); i++) {
            node = (Node)this.children.elementAt(i);
            if (node instanceof Panel) {
                ((Panel)node).layout();
            }
        }

        int count = this.children.size();

        // Bit 1 selects horizontal placement, where each stored position is the child's center x.
        // Example: position 50, child width 20, panel height 30 and child height 10 give x 40 and
        // y 10.
        if ((this.layoutFlags & 1) != 0) {
            // Horizontal layout: centered vertically
            if (!this.fixedSize) {
                this.bounds.height = 0;
                for (i = 0; i < count; i++) {
                    node = (Node)this.children.elementAt(i);
                    if (node.bounds.height > this.bounds.height) {
                        this.bounds.height = node.bounds.height;
                    }
                }
            }
            for (i = 0; i < count; i++) {
                node = (Node)this.children.elementAt(i);
                posVal = ((Integer)this.positions.elementAt(i)).intValue();
                node.bounds.x = (short)(posVal - node.bounds.width / 2);
                node.bounds.y = (short)((this.bounds.height - node.bounds.height) / 2);
            }
        } else {
            // Vertical layout: centered horizontally
            if (!this.fixedSize) {
                this.bounds.width = 0;
                for (i = 0; i < count; i++) {
                    node = (Node)this.children.elementAt(i);
                    if (node.bounds.width > this.bounds.width) {
                        this.bounds.width = node.bounds.width;
                    }
                }
            }
            for (i = 0; i < count; i++) {
                node = (Node)this.children.elementAt(i);
                posVal = ((Integer)this.positions.elementAt(i)).intValue();
                // In vertical mode the stored position is the child's center y, and x centers the
                // child within the panel width.
                node.bounds.y = (short)(posVal - node.bounds.height / 2);
                node.bounds.x = (short)((this.bounds.width - node.bounds.width) / 2);
            }
        }
    }

    @Override
    public void paint(Graphics g) {
        int count = this.children.size();
        for (int i = 0; i < count; i++) {
            Node node = (Node)this.children.elementAt(i);
            // Child bounds stay relative to this panel; the panel origin is added only while the
            // child paints and is removed right after, so repeated paints do not accumulate
            // offsets.
            node.bounds.x += this.bounds.x;
            node.bounds.y += this.bounds.y;
            node.paint(g);
            node.bounds.x -= this.bounds.x;
            node.bounds.y -= this.bounds.y;
        }
    }

    @Override
    public boolean handleKeys(int keys, int digit) {
        // Never consumes a key.
        return false;
    }
}
