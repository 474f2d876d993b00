/*
 * Flows child nodes left to right into rows that fit the panel width, shifts them by the bit flags
 * in alignment, and paints the visible ones with a vertical scroll offset. addText splits a
 * message into fixed-length lines and '|'-ended segments, adding one TextItem per line and
 * recording forced row starts in breaks. paint draws nothing until layout has finished, because
 * clearChildren and addText clear laidOut and only layout sets it again. scrollBy moves a 16.16
 * fixed-point position, clamped to contentBounds, and derives scrollY from it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ScrollPanel extends Panel {
    /**
     * Child indices at which a new row is forced, whatever width remains.
     */
    public Vector breaks = new Vector();
    public Vector children;
    public int alignment = 0;
    /**
     * -1 makes each row as tall as its tallest child; any other value is used as the height of
     * every row.
     */
    public int fixedSpacing = -1;
    /**
     * Set when a line ended at a '|', so the next line added, even by a later addText call, starts
     * a new row.
     */
    public boolean pendingBreak = false;
    public Rect contentBounds = new Rect(0, 0, 0, 0);
    public int scrollX = 0;
    public int scrollY = 0;
    public boolean laidOut = true;
    /**
     * Scroll position in 16.16 fixed point; scrollY is its integer part rounded toward zero.
     */
    public int scrollPosFixed = 0;
    public static boolean useFullWidth = false;
    public Rect currentChildRect;
    /**
     * Shared scratch rectangle that paint swaps into a child's bounds while the child draws.
     */
    public Rect childRect = new Rect(0, 0, 0, 0);

    public ScrollPanel() {
        this.children = new Vector();
    }

    /* Add a child node to the list */
    public void addChild(Node child) {
        this.children.addElement(child);
    }

    /* Add a sprite frame as a child */
    public void addSprite(SpriteSheet sheet, int frame) {
        if (sheet != null) {
            this.addChild(new ScrollingItem(sheet, frame));
        }
    }

    /* Remove all children and breaks */
    public void clearChildren() {
        this.pendingBreak = false;
        this.children.removeAllElements();
        this.breaks.removeAllElements();
        this.laidOut = false;
    }

    /* onEnter re-runs the layout */
    public void onEnter() {
        this.layout();
    }

    /* onLeave clears all children */
    public void onLeave() {
        this.clearChildren();
    }

    /* Add a line break at the given child index */
    public void addBreak(int index) {
        this.breaks.addElement(new Integer(index));
    }

    /* Check if there's a line break at the given index */
    public boolean isBreakAt(int index) {
        for (int i = 0; i < this.breaks.size(); i++) {
            if (((Integer)this.breaks.elementAt(i)).intValue() == index) {
                return true;
            }
        }
        return false;
    }

    /* Layout pass: position children in rows and compute scroll offset */
    public void layout() {
        int i;
        this.laidOut = false;
        this.scrollX = 0;
        this.scrollY = 0;
        this.scrollPosFixed = 0;

        int numChildren = this.children.size();
        for (i = 0; i < numChildren; i++) {
            ((Node)this.children.elementAt(i)).onUpdate();
        }

        int rowWidth = 0;
        int totalHeight = 0;
        int rowCount = 0;
        Vector rowWidths = new Vector();
        Vector rowCounts = new Vector();
        int maxRowWidth = 0;
        // With bit 128 the panel is widened to the screen width for wrapping, then shrunk to the
        // widest row afterwards.
        if ((this.alignment & 128) != 0) {
            this.bounds.width = (short)GameScreen.screenWidth;
        }
        int maxRowHeight = 0;

        for (i = 0; i < numChildren; i++) {
            Rect childRect = ((Node)this.children.elementAt(i)).bounds;
            // rowCount counts items in the current row. The rowCount > 0 test puts a child wider
            // than the panel alone on a row instead of opening empty rows before it.
            if ((rowCount > 0 && rowWidth + childRect.width > this.bounds.width) || this.isBreakAt(i)) {
                // Closing a row adds its height to totalHeight and records its width and item
                // count for the alignment pass.
                totalHeight += (this.fixedSpacing == -1) ? maxRowHeight : this.fixedSpacing;
                maxRowWidth = maxRowWidth > rowWidth ? maxRowWidth : rowWidth;
                rowWidths.addElement(new Integer(rowWidth));
                rowCounts.addElement(new Integer(rowCount));
                rowWidth = 0;
                rowCount = 0;
                maxRowHeight = 0;
            }
            maxRowHeight = maxRowHeight > childRect.height ? maxRowHeight : childRect.height;
            // Children get a row-local x and the row's top y here; alignment offsets are added
            // later.
            childRect.x = (short)rowWidth;
            childRect.y = (short)totalHeight;
            rowWidth += childRect.width;
            rowCount++;
        }

        // The last row is never closed inside the loop, so its height, width and count are added
        // here.
        int contentHeight = totalHeight + ((this.fixedSpacing == -1) ? maxRowHeight : this.fixedSpacing);
        int contentWidth = (maxRowWidth > rowWidth) ? maxRowWidth : rowWidth;
        rowWidths.addElement(new Integer(rowWidth));
        rowCounts.addElement(new Integer(rowCount));

        if ((this.alignment & 128) != 0) {
            this.bounds.width = (short)contentWidth;
        }

        if (this.alignment != 0) {
            // The alignment pass walks the children again, starting a new row when a child's
            // unadjusted y differs from the previous one or a break begins, and looks up that
            // row's width and item count.
            int curRow = 0;
            int rowCounter = rowWidths.size();
            int curRowCount = ((Integer)rowCounts.elementAt(curRow)).intValue();
            int curRowWidth = ((Integer)rowWidths.elementAt(curRow)).intValue();
            int curRowItems = 0;
            int lastChildY = 0;
            int rowHeightSave = 0;

            for (i = 0; i < numChildren; i++) {
                Rect cr = ((Node)this.children.elementAt(i)).bounds;
                if ((lastChildY != cr.y) || this.isBreakAt(i)) {
                    lastChildY = cr.y;
                    curRowItems = 0;
                    curRow++;
                    curRowWidth = ((Integer)rowWidths.elementAt(curRow)).intValue();
                    curRowCount = ((Integer)rowCounts.elementAt(curRow)).intValue();
                    rowHeightSave = 0;
                }
                rowHeightSave = rowHeightSave > cr.height ? rowHeightSave : cr.height;

                if ((this.alignment & 1) != 0) {
                    // Bit 1 centers each row; bit 4 spreads the spare width between items, and
                    // with bit 16 pins the first and last items to the edges; bit 256
                    // right-aligns.
                    cr.x += (this.bounds.width - curRowWidth) / 2;
                } else if ((this.alignment & 4) != 0) {
                    if ((this.alignment & 16) != 0) {
                        if (curRowCount > 1) {
                            // Example: panel width 100, row width 70 and four items give offsets
                            // 30*k/3, so 0, 10, 20 and 30.
                            cr.x += (this.bounds.width - curRowWidth) * curRowItems / (curRowCount - 1);
                        } else {
                            cr.x += (this.bounds.width - curRowWidth) / 2;
                        }
                    } else {
                        // The same row without bit 16 gets 30*(k+1)/6, so 5, 10, 15 and 20,
                        // leaving a margin at both ends.
                        cr.x += (this.bounds.width - curRowWidth) * (curRowItems + 1) / (curRowCount + 2);
                    }
                } else if ((this.alignment & 256) != 0) {
                    cr.x += this.bounds.width - curRowWidth;
                }

                if ((this.alignment & 2) != 0) {
                    // Bit 2 centers the content vertically only when it is shorter than the panel;
                    // bit 8 with bit 32 spreads rows over the spare height by row index, and bit 8
                    // alone centers even when the offset is negative.
                    int vOffset = (this.bounds.height - contentHeight) / 2;
                    if (vOffset > 0) {
                        cr.y += vOffset;
                    }
                } else if ((this.alignment & 8) != 0) {
                    if ((this.alignment & 32) != 0) {
                        if (rowCounter > 1) {
                            cr.y += (this.bounds.height - contentHeight) * curRow / (rowCounter - 1);
                        }
                    } else {
                        cr.y += (this.bounds.height - contentHeight) / 2;
                    }
                }

                if ((this.fixedSpacing != -1) && (this.fixedSpacing > cr.height)) {
                    // The shift binds looser than the subtraction, so this adds half the gap
                    // between row height and child height, centering short children within their
                    // row.
                    cr.y += this.fixedSpacing - cr.height >> 1;
                }
                if ((this.fixedSpacing == -1) && (rowHeightSave > cr.height)) {
                    cr.y += rowHeightSave - cr.height >> 1;
                }

                curRowItems++;
            }
        }

        this.contentBounds.x = 0;
        // contentBounds records where content starts after vertical centering, clamped at 0, and
        // its total height; scrollBy uses both as its limits.
        this.contentBounds.y = (short)((this.alignment & 2) != 0 ? (this.bounds.height - contentHeight) / 2 : 0);
        this.contentBounds.y = (short)(0 > this.contentBounds.y ? 0 : this.contentBounds.y);
        this.contentBounds.width = this.bounds.width;
        this.contentBounds.height = (short)contentHeight;
        this.laidOut = true;
    }

    /* Word-wrap text and add TextItem nodes */
    public void addText(TextFont font, String message) {
        int pos = 0;
        this.laidOut = false;
        short charWidth = 0;

        // Bit 64 passes the widest single character of the message to each TextItem.
        if ((this.alignment & 64) != 0) {
            charWidth = font.maxCharWidth(message);
        }

        int charsPerLine;
        // Line length is a character count: the available width divided by the width of one
        // reference character, with useFullWidth substituting a width of 232. Example: width 120
        // and a reference width of 12 give 10 characters per line.
        if (ScrollPanel.useFullWidth) {
            charsPerLine = 232 / font.stringWidth("\u5b57"); // CJK char width reference
        } else {
            charsPerLine = this.bounds.width / font.stringWidth("\u5b57");
        }

        while (pos < message.length()) {
            if (this.pendingBreak) {
                this.addBreak(this.children.size());
                this.pendingBreak = false;
            }
            int lineStart = pos;
            int lineEnd = lineStart + charsPerLine;
            int pipePos = message.indexOf('|', lineStart) + 1;
            // A line ends after charsPerLine characters unless a '|' comes first; then it ends
            // just after the pipe and the next line starts a new row. With 10 per line,
            // "abc|defghijklmnop" gives "abc", a break, "defghijklm" and "nop". If charsPerLine is
            // 0 and no pipe remains, the rest becomes one line.
            if (charsPerLine > 0 && (lineEnd < pipePos || pipePos == 0)) {
                lineEnd = lineEnd > message.length() ? message.length() : lineEnd;
                pos = lineEnd;
            } else if (pipePos > 0) {
                pos = pipePos;
                this.pendingBreak = true;
            } else {
                pos = message.length();
            }

            // Copy characters for this line, filtering out pipe chars
            String lineText = "";
            for (int c = lineStart; c < pos; c++) {
                if (message.charAt(c) != '|') {
                    lineText = lineText + message.charAt(c);
                }
            }
            this.addChild(new TextItem(font, lineText, charWidth));
        }
    }

    /* Paint visible children within clipped viewport */
    public void paint(Graphics g) {
        if (!this.laidOut) return;

        GameScreen.pushViewport(this.bounds);
        // A child is drawn only if its rectangle, moved by the scroll offsets, overlaps the panel
        // area.
        for (int i = 0; i < this.children.size(); i++) {
            Node child = (Node)this.children.elementAt(i);
            if (child.bounds.x + child.bounds.width + this.scrollX > 0 &&
                child.bounds.x + this.scrollX < this.bounds.width &&
                child.bounds.y + child.bounds.height + this.scrollY > 0 &&
                child.bounds.y + this.scrollY < this.bounds.height) {

                if (!this.laidOut) break;

                // The child's bounds are swapped for childRect in screen coordinates, trimmed at
                // the panel's right and bottom edges, then the original is restored so that layout
                // coordinates survive the paint.
                currentChildRect = child.bounds;
                this.childRect.x = (short)(this.bounds.x + child.bounds.x + this.scrollX);
                this.childRect.y = (short)(this.bounds.y + child.bounds.y + this.scrollY);
                this.childRect.width = (short)((this.childRect.x + child.bounds.width < this.bounds.x + this.bounds.width) ? (this.childRect.x + child.bounds.width) : (this.bounds.x + this.bounds.width));
                this.childRect.width -= this.childRect.x;
                this.childRect.height = (short)((this.childRect.y + child.bounds.height < this.bounds.y + this.bounds.height) ? (this.childRect.y + child.bounds.height) : (this.bounds.y + this.bounds.height));
                this.childRect.height -= this.childRect.y;
                child.bounds = this.childRect;
                child.paint(g);
                child.bounds = currentChildRect;
            }
        }
        GameScreen.popViewport();
    }

    /* True when a key in mask 9 was newly pressed */
    public boolean handleKeys(int keys, int digit) {
        // XOR with the previous state keeps the bits that changed, and AND with the current state
        // keeps those that became set.
        return (((GameScreen.keyState ^ GameScreen.prevKeyState) & GameScreen.keyState) & 9) != 0;
    }

    /* Scroll by a fixed-point delta, clamped to content bounds */
    public boolean scrollBy(int delta) {
        int savedPos = this.scrollPosFixed;
        // The upper limit is -contentBounds.y and the lower limit is minus how far the content
        // extends past the panel height. Example: content height 300, panel height 100 and
        // contentBounds.y 0 give limits -200 and 0 pixels, both converted to 16.16.
        int maxScroll = -this.contentBounds.y;
        int minScroll = -(0 > this.contentBounds.height - this.bounds.height ? 0 : this.contentBounds.height - this.bounds.height);
        // Negative values are shifted as magnitudes so that conversion rounds toward zero; at
        // scrollY a position of -1.5 pixels (-98304) gives -1, where a plain arithmetic shift
        // would give -2.
        minScroll = 0 > minScroll ? -(-minScroll << 16) : minScroll << 16;
        maxScroll = 0 > maxScroll ? -(-maxScroll << 16) : maxScroll << 16;
        if (this.scrollPosFixed + delta < minScroll) {
            this.scrollPosFixed = minScroll;
        } else if (this.scrollPosFixed + delta > maxScroll) {
            this.scrollPosFixed = maxScroll;
        } else {
            this.scrollPosFixed += delta;
        }
        this.scrollY = (0 > this.scrollPosFixed) ? -(-this.scrollPosFixed >> 16) : this.scrollPosFixed >> 16;
        // Returns true when the position moved or delta is zero; a nonzero delta blocked at a
        // limit returns false.
        return savedPos != this.scrollPosFixed || delta == 0;
    }
}
