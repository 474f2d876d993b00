/*
 * Manages a stack of panels shown on the game canvas, a shared dialog, timed actions and slide
 * animations, and turns key presses into the keyState bits that panels read. Layers change through
 * a small state machine. openPanel and onBack put the screen into state 2 or 3, and action 1,
 * arriving from a timer or a dialog key, then pushes the pending panel or pops the top one and
 * returns to state 0; from state 0, action 1 moves to state 1. tick advances timers before
 * animations, and paintContent draws the top layer or, when there is none, the background.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Screen extends GameScreen implements FocusListener {
    public static Screen instance;
    /**
     * Panels in the order they were pushed; the last one is currentLayer.
     */
    public Vector layerStack;
    public static Panel currentLayer;
    /**
     * Panel waiting to be pushed, either by pushLayer or by action 1 in state 2.
     */
    public static Panel pendingLayer;
    public static boolean fromGame = false;
    public Image background = null;
    public int backColor = -1;
    /**
     * Bits set per layer: 1 lets back keys reach onBack, 2 passes the left soft key straight to
     * the layer, and any of the low three bits makes onKeyPressed rebuild keyState. Cleared in
     * pushLayer before enterLayer.
     */
    public int keyFlags = 0;
    private int lastKey = 0;
    public int margin = 16;
    /**
     * One dialog panel shared by every showDialog call; its children are replaced each time.
     */
    public static ScrollPanel dialog = new ScrollPanel();
    /**
     * Actions run when the dialog is closed with the left or right key; a rightAction of -1 leaves
     * the right key inactive.
     */
    public static int leftAction = 1;
    public static int rightAction = 2;
    public static TextFont menuFont;
    public static TextFont titleFont;
    public static TextFont font;
    public static BitmapTextRenderer titleLabel;
    public static SpriteSheet icons;
    public static int state = 0;
    private static Vector animations = new Vector();
    /**
     * Each timer is an int pair holding an action and the milliseconds left.
     */
    private static Vector timers = new Vector();
    public int focusIndex = 0;
    public int padding = 3;
    private static Rect textRect = new Rect(0, 0, 0, 0);
    private static int highlightColor = 16777215;
    public abstract void init();

    public abstract void enterLayer(Panel panel);
    public abstract void onItemSelected(Panel panel, Container container);

    public Screen() {
        super(false);
        instance = this;
        this.layerStack = new Vector();
    }

    public void setBackColor(int color) {
        this.backColor = color;
    }

    /** Frees the memory of the background that loadBackground has just replaced. */
    public void releaseBackground() {
        GameMidlet.collectGarbage();
    }

    /** Back to state 0, with no animation or timer left from the page being left. */
    public void resetState() {
        state = 0;
        clearAnimations();
        clearTimers();
    }

    public void loadBackground(String path) {
        this.background = ImageSet.loadImage(path);
    	ready = true;
        if (this.background != null) {
            this.requestRepaint();
        }

    }

    public void setLayer(Panel layer) {
        // Drops every stacked layer without calling their onLeave, though pushLayer still calls
        // onLeave on the old currentLayer.
        this.layerStack.setSize(0);
        clearAnimations();
        clearTimers();
        pendingLayer = layer;
        // layout runs before enterLayer and onEnter.
        layer.layout();
        this.pushLayer();
        setState(0);
    }

    public boolean onBack() {
        setState(3);
        return true;
    }

    /**
     * keyState is cleared so the key that caused the pop does not reach the layer beneath. The
     * removed layer loses its owner, and the new top is re-entered (enterLayer, then onEnter). An empty stack
     * calls init(). Returns whether a layer remains.
     */
    public boolean popLayer() {
        keyState = 0;
        if (currentLayer != null) {
            currentLayer.onLeave();
            currentLayer.owner=null;

            this.layerStack.removeElement(currentLayer);
            if (this.layerStack.size() > 0) {
                currentLayer = (Panel)this.layerStack.elementAt(this.layerStack.size() - 1);
                this.enterLayer(currentLayer);
                currentLayer.onEnter();
            } else {
                currentLayer = null;
            }
        }

        if (currentLayer == null) {
            this.init();
        }

        return currentLayer != null;
    }

    public void openPanel(Panel layer) {
        pendingLayer = layer;
        // In any other state the panel is only stored in pendingLayer until pushLayer runs.
        if (state == 1) {
            this.setState(2);
        }

    }

    public void pushLayer() {
        if (currentLayer != null) {
            currentLayer.onLeave();
        }

        currentLayer = pendingLayer;
        currentLayer.owner=this;

        // Cleared before enterLayer, so each layer starts with no key flags unless enterLayer sets
        // them.
        this.keyFlags = 0;        
        this.enterLayer(pendingLayer);
        // keyState is cleared after enterLayer and before onEnter.
        keyState = 0;
        currentLayer.onEnter();
        // Added to the stack only after onEnter.
        this.layerStack.addElement(pendingLayer);
    }

    public void showDialog(String text, int leftActionId, int rightActionId, boolean immediate) {
        leftAction = leftActionId;
        rightAction = rightActionId;
        dialog.clearChildren();
        dialog.alignment = 3;
        // The dialog fills the screen height less margin.
        dialog.bounds.height = (short)(screenHeight - this.margin);
        dialog.addText(titleFont, text);
        // immediate pushes the dialog now. Otherwise openPanel is used, which moves on only in
        // state 1.
        if (immediate) {
            pendingLayer = dialog;
            this.pushLayer();
        } else {
            this.openPanel(dialog);
        }

    }

    public void handleAction(int action) {
        switch(action) {
        // Action 1 drives the layer state machine; action 2 and any other value do nothing here.
        case 1:
            switch(state) {
            case 0:
                this.setState(1);
                break;
            case 1:
            default:
                break;
            case 2:
                instance.pushLayer();
                this.setState(0);
                break;
            case 3:
                instance.popLayer();
                this.setState(0);
            }
        case 2:
        default:
        }
    }

    public void drawLabel(Graphics g, int side, String text, int top, int scroll, int iconFrame) {
        // Row height is icon frame 1 plus 4 scaled pixels, with text and icon centred in it.
        // iconArea reserves frame 4's width plus 4 scaled pixels for the icon column.
        int rowHeight = icons.getHeight(1) + mulScaleY(4);
        int textY = top + (rowHeight - font.lineHeight()) / 2;
        int iconY = top + (rowHeight - icons.getHeight(1)) / 2;
        int iconArea = icons.getWidth(4) + mulScaleX(4);
        textRect.width = font.stringWidth(text);
        textRect.height = font.lineHeight();
        textRect.y = (short)textY;
        if (side == 0) {
            // Scroll offset is a 16.16 fixed-point fraction of the text width.
            int scrollOffset = textRect.width * scroll < 0 ? -(-(textRect.width * scroll) >> 16) : textRect.width * scroll >> 16;
            textRect.x = (short)iconArea;
            // Text is drawn from iconArea minus the offset; e.g. 80 pixels of text with scroll
            // 32768 starts 40 pixels left of iconArea. The icon is centred within iconArea.
            font.drawText(g, text, iconArea - scrollOffset, textY, textRect);
            short iconWidth = icons.getWidth(iconFrame);
            icons.drawFrame(g, iconFrame, (iconArea - iconWidth) / 2, iconY);
        } else {
            // On the right side the text sits just left of an icon column at the right edge, and
            // the scroll offset moves it right.
            textRect.x = (short)(screenWidth - textRect.width - iconArea);
            int scrollOffset = textRect.width * scroll < 0 ? -(-(textRect.width * scroll) >> 16) : textRect.width * scroll >> 16;
            font.drawText(g, text, screenWidth - textRect.width - iconArea + scrollOffset, textY, textRect);
            short iconWidth = icons.getWidth(iconFrame);
            icons.drawFrame(g, iconFrame, screenWidth - iconArea + (iconArea - iconWidth) / 2, iconY);
        }

    }

    public void paintContent(Graphics g) {
        // With no layer, the screen is filled with backColor and the background, if any, is drawn
        // over it. With a layer, only the layer paints.
        if (currentLayer == null) {
            g.setColor(this.backColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }

        if (currentLayer != null) {
            currentLayer.paint(g);
        } else if (this.background != null) {
            // Anchored at the top left, so the centring comes from the arithmetic.
            g.drawImage(this.background, (screenWidth - this.background.getWidth()) / 2, (screenHeight - this.background.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        }

    }

    public void tick() {
        // Timers run first, so an action that clears animations takes effect before they step.
        updateTimers();
        updateAnimations();
    }

    public static final void slideIn(Node node, int direction, int delay, int duration) {
        int dx = 0;
        int dy = 0;
        // The low three bits pick the edge (0 left, 1 right, 2 top, 3 bottom), and the move
        // carries the node 16 pixels past that edge; e.g. x 10 and width 40 with direction 0 give
        // dx -66. Other values give no movement.
        switch(direction & 7) {
        case 0:
            dx = -(node.bounds.x + node.bounds.width + 16);
            break;
        case 1:
            dx = screenWidth - node.bounds.x + 16;
            break;
        case 2:
            dy = -(node.bounds.y + node.bounds.height + 16);
            break;
        case 3:
            dy = screenHeight - node.bounds.y + 16;
        }

        // Bit 0x10 reverses the move: start off-screen and slide back in.
        if ((direction & 16) != 0) {
            node.bounds.x += dx;
            node.bounds.y += dy;
            dy = -dy;
            dx = -dx;
        }

        addAnimation(new MoveAnimation(delay, duration, node, 0, dx, dy));
    }

    public void setState(int newState) {
        // Leaving state 0 for state 2 or 3 drops pending animations and timers.
        if (state == 0 && (newState == 2 || newState == 3)) {
            clearAnimations();
            clearTimers();
        }

        state = newState;
    }

    public static final void updateTimers() {
        for(int i = 0; i < timers.size(); ++i) {
            int[] timer = (int[])timers.elementAt(i);
            timer[1] -= GameMidlet.frameDelta;
            // Fires once the remaining time reaches zero; e.g. a 100 ms timer fires on the fifth
            // 20 ms frame. The i-- after removal keeps the next timer from being skipped.
            if (timer[1] <= 0) {
                instance.handleAction(timer[0]);
                timers.removeElementAt(i--);
            }
        }

    }

    public static final void addTimer(int action, int delay) {
        int[] timer = new int[]{action, delay};
        timers.addElement(timer);
    }

    public static final void clearTimers() {
        for(int i = 0; i < timers.size(); ++i) {
            // Only timers whose action is below 2 are removed; all others survive.
            if (((int[])timers.elementAt(i))[0] < 2) {
                timers.removeElementAt(i--);
            }
        }

    }

    public static final void addAnimation(MoveAnimation animation) {
        animations.addElement(animation);
    }

    public static final void clearAnimations() {
        animations.removeAllElements();
    }

    public static final void removeAnimation(MoveAnimation animation) {
        animations.removeElement(animation);
    }

    public static final void updateAnimations() {
        for(int i = 0; i < animations.size(); ++i) {
			((MoveAnimation)animations.elementAt(i)).step();
        }

    }

    /**
     * While waitingForKey only the base handler runs. In state 1 outside the dialog, flag 1 sends
     * the right soft key or -11 to onBack, and flag 2 hands the left soft key to the layer at once.
     */
    public void onKeyPressed(int keyCode) {
        if (!waitingForKey) {
            this.lastKey = keyCode;
            if (currentLayer != dialog && state == 1) {
                if ((this.keyFlags & 1) != 0 && (keyCode == -7 || keyCode == -11)) {
                    this.onBack();
                    return;
                }

                if ((this.keyFlags & 2) != 0 && keyCode == -6) {
                    if (currentLayer != null) {
                        keyState = 512;
                        currentLayer.handleKeys(keyState, 0);
                    }
                    return;
                }
            }

            // Stays -9999 if gameAction throws for this key code.
            int action = -9999;

            try {
                action = gameAction(keyCode);
            } catch (Exception e) {
            }

            // keyState bits: 512 for the left soft key, 1024 for the right soft key or -11, and 16
            // for key 5 or FIRE.
            if ((this.keyFlags & 7) != 0) {
                highlightColor = 0xff00;
                keyState = 0;
                if (keyCode == -6) {
                    keyState |= 512;
                    highlightColor = 0xffff;
                } else if (keyCode != -7 && keyCode != -11) {
                    if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
                        keyState |= 16;
                    }
                } else {
                    keyState |= 1024;
                    highlightColor = 16711935;
                }
            }

            if (currentLayer == dialog) {
                highlightColor = 16776960;
                // 528 is 512 | 16, so the left soft key, key 5 or FIRE pops the dialog and then
                // runs leftAction.
                if ((keyState & 528) != 0) {
                    highlightColor = 255;
                    this.popLayer();
                    this.handleAction(leftAction);
                    return;
                }

                // The right key closes the dialog only when rightAction is not -1. Otherwise the
                // key falls through to the base handler and the dialog.
                if ((keyState & 1024) != 0 && rightAction != -1) {
                    highlightColor = 16711680;
                    this.popLayer();
                    this.handleAction(rightAction);
                    return;
                }
            }
        }

        // Runs for every key not consumed above, including while waitingForKey. The layer then
        // gets keyState and lastDigit only when no key is awaited.
        super.onKeyPressed(keyCode);
        if (currentLayer != null && !waitingForKey) {
            currentLayer.handleKeys(keyState, lastDigit);
        }
    }

}
