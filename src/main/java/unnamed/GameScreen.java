package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Abstract base for screens. One canvas, one key queue and one viewport stack are shared through
 * static fields, and only the screen in current receives paint and input.
 */
public abstract class GameScreen {
    /** Currently active screen */
    public static GameScreen current;
    /** Whether a repaint is needed */
    public static boolean needsRedraw = true;

    /** Current rendering viewport */
    public static Rect viewport = new Rect(0, 0, 240, 320);

    /** Screen width */
    public static int screenWidth = 240;
    /** Screen height */
    public static int screenHeight = 320;
    /** Y coordinate for bottom action area */
    public static int bottomY = screenHeight - 24;

    /**
     * The stack holds at most STACK_SIZE saved viewports. A further push indexes past the array
     * and throws ArrayIndexOutOfBoundsException.
     */
    private static int STACK_SIZE = 5;
    private static Rect[] viewportStack = new Rect[STACK_SIZE];
    private static int viewportStackTop = 0;

    /** X scale factor (16.16 fixed point) */
    public static int scaleX = 65536;
    /** Y scale factor (16.16 fixed point) */
    public static int scaleY = 65536;

    /** Incremented when the canvas is shown, decremented when it is hidden */
    public static int shownDepth = 0;

    /** True once the screen may paint and take input */
    public boolean ready = false;

    /** Render frame counter */
    public static int frameCount = 0;

    /** Current key bitmask */
    public static int keyState = 0;
    /** Previous frame's key state */
    public static int prevKeyState = 0;
    /** Last digit key pressed (0-9), or -1 */
    public static int lastDigit = -1;

    /**
     * keyCodes and keyActions are parallel arrays filled by the canvas callbacks and drained by
     * dispatchKeyEvents. Actions are 1 press, 2 release, 3 pointer press, 4 pointer release and 5
     * drag; for pointer actions the code packs x in the high 16 bits and y in the low 16.
     */
    private static int keyEventCount = 0;
    private static int[] keyCodes = new int[32];
    private static int[] keyActions = new int[32];

    /**
     * Created once by the first GameScreen constructed; later screens reuse it.
     */
    private static GameCanvas canvas = null;
    public static int pointerX;
    public static int pointerY;
    public static int lastPointerX;
    public static int lastPointerY;

    /** True while waiting for a key press to continue */
    public static boolean waitingForKey = false;

    /**
     * Held keys and queued events are cleared on every switch, so a key pressed on the old screen
     * never reaches the new one.
     */
    public static void setScreen(GameScreen screen) {
        if (screen != null) {
            resetInput();
        }

        if (current != null) {
            resetInput();
        }

        current = screen;
    }

    public void requestRepaint() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so the frame is on screen when this
     * returns.
     */
    public static void flushRepaint() {
        if (canvas != null) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * Returns 0 when the canvas is missing or the code has no game action. 0 matches none of the
     * Canvas direction or FIRE constants, so the callers' switches ignore it.
     */
    public static int gameAction(int key) {
        try {
            return canvas.getGameAction(key);
        } catch (Exception e) {
            return 0;
        }
    }

    public GameScreen(boolean skipCreate) {
        if (canvas == null) {
            // Only the first constructor call gets here; the canvas is never replaced afterwards.
            canvas =
                new GameCanvas(false) {
                    {
                        setFullScreenMode(true);
                        // Dimensions stay fixed at 240x320 whatever the device reports, and the
                        // layout fields above depend on that.
                        screenWidth = 240;
                        screenHeight = 320;
                    }

                    public void paint(Graphics g) {
                        // Draw logo on first frame after startup
                        if (logoPending) {
                            g.setColor(0xFFFFFF);
                            g.fillRect(0, 0, 240, 320);
                            g.drawImage(
                                GameMidlet.logoImage,
                                (screenWidth - GameMidlet.logoImage.getWidth()) / 2,
                                (screenHeight
                                        - GameMidlet.logoImage.getHeight())
                                    / 2,
                                Graphics.TOP | Graphics.LEFT);
                            // Cleared before the image is released so the next paint never
                            // dereferences the null logoImage.
                            logoPending = false;
                            // Release logo to free memory
                            GameMidlet.logoImage = null;
                        }
                        try {
                            // With no current screen the NullPointerException is caught and
                            // printed, and that frame paints nothing more.
                            GameScreen.current.renderFrame(g);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    public void keyPressed(int e) {
                        // Events beyond 32 queued since the last dispatch are dropped silently.
                        if (getKeyEventCount() < 32) {
                            getKeyCodes()[getKeyEventCount()] = e;
                            getKeyActions()[getKeyEventCount()] = 1;
                            nextKeyEvent();
                        }
                    }

                    public void keyReleased(int e) {
                        if (getKeyEventCount() < 32) {
                            getKeyCodes()[getKeyEventCount()] = e;
                            getKeyActions()[getKeyEventCount()] = 2;
                            nextKeyEvent();
                        }
                    }

                    public void pointerPressed(int x, int y) {
                        queuePointer(3, x, y);
                    }

                    public void pointerReleased(int x, int y) {
                        queuePointer(4, x, y);
                    }

                    public void pointerDragged(int x, int y) {
                        queuePointer(5, x, y);
                    }

                    private void queuePointer(int action, int x, int y) {
                        if (getKeyEventCount() < 32) {
                            getKeyCodes()[getKeyEventCount()] = x << 16 | y & 0xFFFF;
                            getKeyActions()[getKeyEventCount()] = action;
                            nextKeyEvent();
                        }
                    }

                    // shownDepth changes exactly once per call, either in onHide or here, so it
                    // stays paired with showNotify.
                    public void hideNotify() {
                        if (GameScreen.current != null) {
                            GameScreen.current.onHide();
                        } else {
                            shownDepth--;
                        }
                        super.hideNotify();
                    }

                    public void showNotify() {
                        super.showNotify();
                        if (GameScreen.current != null) {
                            GameScreen.current.onShow();
                        } else {
                            shownDepth++;
                        }
                    }

                    private boolean logoPending = true;
                };
            GameMidlet.display.setCurrent(canvas);
        }
    }

    /**
     * Paints the scene content. Called from {@link #renderFrame} before the
     * overlays.
     */
    public abstract void paintContent(Graphics g);

    /** Busy-waits until {@link #ready} becomes true. */
    public void waitUntilReady() {
        // Polls every 50 ms and ignores interrupts. It never returns if ready is never set.
        while (!ready) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Calculates X and Y scale from current screen size to a base resolution.
     *
     * @param baseWidth base resolution width
     * @param baseHeight base resolution height
     */
    public static void setScale(int baseWidth, int baseHeight) {
        // Ratio screen/base in 16.16, e.g. 240/176 gives 240*65536/176 = 89367 (about 1.36); an
        // equal base gives 65536. A base of 0 throws ArithmeticException.
        scaleX = (int) (((long) (screenWidth << 16) << 16) / (baseWidth << 16));
        scaleY = (int) (((long) (screenHeight << 16) << 16) / (baseHeight << 16));
    }

    /** Scale a value by the X scale factor. */
    public static int mulScaleX(int v) {
        // v is shifted into 16.16 first, so v must stay within 16 signed bits. Example: scaleX
        // 89367 and v 100 give 8936700 in 16.16, which returns 136.
        int product = ((scaleX ^ (v << 16)) & 0x8000000) != 0
                ? -(int) ((long) -scaleX * (v << 16) >> 16)
                : (int) ((long) scaleX * (v << 16) >> 16);
        return product < 0 ? -(-product >> 16) : product >> 16;
    }

    /** Scale a value by the Y scale factor. */
    public static int mulScaleY(int v) {
        // Same as mulScaleX but with scaleY.
        int product = ((scaleY ^ (v << 16)) & 0x8000000) != 0
                ? -(int) ((long) -scaleY * (v << 16) >> 16)
                : (int) ((long) scaleY * (v << 16) >> 16);
        return product < 0 ? -(-product >> 16) : product >> 16;
    }

    /**
     * Main rendering pipeline for one frame. Called from the canvas paint method.
     * Order of operations:
     *
     *   - Pop all leftover viewports
     *   - Paint scene content
     *   - Draw wait-for-key overlay
     *   - Draw loading overlay
     *   - Increment frame counter
     *
     */
    public void renderFrame(Graphics g) {
        // Until ready, nothing is drawn and needsRedraw and frameCount are left unchanged.
        if (!ready)
            return;

        // Clean up any leftover viewport pushes from previous frame
        popAllViewports();

        // Paint scene content (subclass implements paintContent)
        try {
            paintContent(g);
        } catch (Exception e) {
            // Graphics errors shouldn't crash the app
            e.printStackTrace();
        }

        // Wait-for-key overlay — 按任意键继续 + fill + double border
        if (waitingForKey) {
            drawWaitOverlay(g);
        }

        // Loading overlay — draws 载入中... at the bottom
        if (GameMidlet.loading) {
            drawLoadingOverlay(g);
            // loadingShown follows loading on every painted frame, so it changes only while the screen
            // is ready and painting.
            GameMidlet.loadingShown = true;
        } else {
            GameMidlet.loadingShown = false;
        }

        // Reset redraw flag
        needsRedraw = false;

        frameCount++;
    }

    /** Handle a key-press event. Maps key codes to the internal keyState bitmask. */
    public void onKeyPressed(int code) {
        // Any accepted key clears the pause. lastDigit is reset, so it names a digit only when
        // this press was one.
        if (!ready)
            return;
        GameMidlet.paused = false;
        lastDigit = -1;

        // Set key state bits based on MIDP key codes
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            lastDigit = code - Canvas.KEY_NUM0;
            // 0x20000 means "some digit is down". Releasing any digit clears it even if another
            // digit is still held.
            keyState |= 0x20000;
        }
        // code -6 (left softkey):
        if (code == -6)
            keyState |= 0x8000;
        // code -7 (right softkey):
        if (code == -7 || code == -11)
            keyState |= 0x10000;

        // Use game action mapping for directional keys.
        // Soft key codes (-6/-7/-11) are kept out of FIRE; their bits are
        // set above directly from the code mapping.
        try {
            switch (gameAction(code)) {
            case Canvas.UP:
                keyState |= 0x1;
                break;
            case Canvas.LEFT:
                keyState |= 0x2;
                break;
            case Canvas.RIGHT:
                keyState |= 0x4;
                break;
            case Canvas.DOWN:
                keyState |= 0x8;
                break;
            case Canvas.FIRE:
                if (code != -6 /* left softkey */
                    && code != -7 /* right softkey */ && code != -11)
                    keyState |= 0x10;
                break;
            }

            // Direct keycode mapping for numeric keys and menu keys
            switch (code) {
            // Digits set the same bits as the directions and FIRE regardless of gameAction. A key
            // that matches both just ORs the same bit twice.
            case Canvas.KEY_NUM2: // '2'
                keyState |= 0x1;
                break; // up
            case Canvas.KEY_NUM4: // '4'
                keyState |= 0x2;
                break; // left
            case Canvas.KEY_NUM6: // '6'
                keyState |= 0x4;
                break; // right
            case Canvas.KEY_NUM8: // '8'
                keyState |= 0x8;
                break; // down
            case Canvas.KEY_NUM5: // '5'
                keyState |= 0x10;
                break; // ok/select
            case Canvas.KEY_STAR: // '*'
                keyState |= 0x4000;
                break; // star
            case Canvas.KEY_POUND: // '#'
                keyState |= 0x2000;
                break; // hash
            case Canvas.KEY_NUM0: // '0'
                keyState |= 0x1000;
                break; // zero
            case Canvas.KEY_NUM1: // '1'
                keyState |= 0x20;
                break; // one
            case Canvas.KEY_NUM3: // '3'
                keyState |= 0x40;
                break; // three
            case Canvas.KEY_NUM7: // '7'
                keyState |= 0x80;
                break; // seven
            case Canvas.KEY_NUM9: // '9'
                keyState |= 0x100;
                break; // nine
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /** Handle a key-release event. Clears corresponding keyState bits. */
    public void onKeyReleased(int code) {
        if (!ready)
            return;
        // Clear key state bits for released keys
        if (code == -6)
            keyState &= ~0x8200;
        if (code == -7 || code == -11)
            keyState &= ~0x10400;
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9)
            keyState &= ~0x20000;
        try {
            switch (gameAction(code)) {
            case Canvas.UP:
                keyState &= ~0x1;
                break;
            case Canvas.LEFT:
                keyState &= ~0x2;
                break;
            case Canvas.RIGHT:
                keyState &= ~0x4;
                break;
            case Canvas.DOWN:
                keyState &= ~0x8;
                break;
            case Canvas.FIRE:
                if (code != -6 /* left softkey */
                    && code != -7 /* right softkey */ && code != -11)
                    keyState &= ~0x10;
                break;
            }
            switch (code) {
            case Canvas.KEY_NUM2:
                keyState &= ~0x1;
                break;
            case Canvas.KEY_NUM4:
                keyState &= ~0x2;
                break;
            case Canvas.KEY_NUM6:
                keyState &= ~0x4;
                break;
            case Canvas.KEY_NUM8:
                keyState &= ~0x8;
                break;
            case Canvas.KEY_NUM5:
                keyState &= ~0x10;
                break;
            case Canvas.KEY_STAR:
                keyState &= ~0x4000;
                break;
            case Canvas.KEY_POUND:
                keyState &= ~0x2000;
                break;
            case Canvas.KEY_NUM0:
                keyState &= ~0x1000;
                break;
            case Canvas.KEY_NUM1:
                keyState &= ~0x20;
                break;
            case Canvas.KEY_NUM3:
                keyState &= ~0x40;
                break;
            case Canvas.KEY_NUM7:
                keyState &= ~0x80;
                break;
            case Canvas.KEY_NUM9:
                keyState &= ~0x100;
                break;
            }
        } catch (Exception e) {
        }
    }

    /** Pointer press — remember the position and mark a possible tap above the bottom area. */
    public void onPointerPressed(int x, int y) {
        pointerX = x;
        lastPointerX = x;
        pointerY = y;
        lastPointerY = y;
        // 0x800 marks a possible tap. Presses in the bottom action area never set it, so they can
        // never become an OK press.
        if (y < bottomY) {
            keyState |= 0x800;
        }
    }

    /** Pointer drag — update last pointer position for tap threshold. */
    public void onPointerDragged(int x, int y) {
        lastPointerX = x;
        lastPointerY = y;
    }

    /** Touch release — if small movement, trigger OK fire key. */
    public void onPointerReleased(int x, int y) {
        int dx = pointerX - x;
        if (dx < 0)
            dx = -dx;
        int dy = pointerY - y;
        if (dy < 0)
            dy = -dy;
        // A tap is a release under 3 px from the press on both axes. It sends only a '5' press, so
        // 0x10 stays set until a '5' or FIRE release or resetInput.
        if (dx < 3 && dy < 3 && (keyState & 0x800) != 0) {
            onKeyPressed(Canvas.KEY_NUM5);
        }
        // Cleared on every release, so the next tap needs a fresh press.
        keyState &= ~0x800;
        lastPointerX = x;
        lastPointerY = y;
    }

    /** Called when the screen is hidden (app paused / focus lost). */
    public void onHide() {
        // Input is cleared so keys held when focus was lost do not stay down after resume.
        shownDepth--;
        resetInput();
    }

    /** Called when the screen is shown (app resumed / focus gained). */
    public void onShow() {
        // Stop music while the wait-for-key dialog is active
        if (waitingForKey)
            SoundManager.stopPlayback(0);
        shownDepth++;
        resetInput();
        needsRedraw = true;
    }

    /** Clear all input state. */
    public static void resetInput() {
        // Also throws away queued events that have not been dispatched yet.
        keyEventCount = 0;
        keyState = 0;
        lastDigit = -1;
        prevKeyState = 0;
    }

    public static void beginWaitForKey() {
        waitingForKey = true;
    }

    public static void endWaitForKey() {
        waitingForKey = false;
        GameMidlet.instance.onRelease();
    }

    public static boolean canHandleKey(int key) {
        return true;
    }

    /** Scanlines plus a "按任意键继续" box with a double red border. */
    public void drawWaitOverlay(Graphics g) {
        // The clip is widened only when SpriteSheet marks it dirty, so the overlay is not cut off
        // by a leftover sprite clip.
        if (SpriteSheet.clipDirty) {
            g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            SpriteSheet.clipDirty = false;
        }
        // Scanline effect: alternate black rows
        g.setColor(0);
        // Every second row is drawn black, darkening the scene behind the box.
        for (int y = 0; y < screenHeight; y += 2) {
            g.drawLine(0, y, screenWidth, y);
        }
        if (Screen.menuFont != null) {
            String s = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
            int tw = Screen.menuFont.stringWidth(s);
            // The box is 8 px wider than the text on each side. It starts 4 px above the text,
            // which is drawn at screenHeight/2. Example: tw 96 gives pw 112 and px 64.
            int pw = tw + 16;
            int ph = Screen.menuFont.lineHeight() + 8;
            int px = (screenWidth - pw) / 2;
            int py = screenHeight / 2 - 4;
            // Fill
            g.setColor(0xC67000);
            g.fillRect(px, py, pw, ph);
            // Double red border
            g.setColor(0xFF0000);
            g.drawRect(px, py, pw,
                       ph);
            // The second rectangle is 1 px further out, making the border two pixels thick.
            g.drawRect(px - 1, py - 1,
                       pw + 2, ph + 2);
            Screen.menuFont.drawText(g, s, (screenWidth - tw) / 2,
                                     screenHeight / 2, viewport);
        }
    }

    /** Draws "载入中..." at the bottom of the screen. */
    public void drawLoadingOverlay(Graphics g) {
        if (SpriteSheet.clipDirty) {
            g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            SpriteSheet.clipDirty = false;
        }
        if (Screen.menuFont != null) {
            String msg = "\u8f7d\u5165\u4e2d...";
            int tw = Screen.menuFont.stringWidth(msg);
            int ph = Screen.menuFont.lineHeight() + 2;
            int px = (screenWidth - tw) / 2;
            // The white band starts 4 px above py and is ph+8 tall, so it runs 4 px past the
            // bottom edge. Its top 2 px are drawn black.
            int py = screenHeight - ph; // bottom of screen
            // White fill, black border at top
            g.setColor(0xFFFFFF);
            g.fillRect(0, py - 4,
                       screenWidth, ph + 8);
            g.setColor(0);
            g.fillRect(0, py - 4,
                       screenWidth, 2);
            Screen.menuFont.drawText(g, msg, (screenWidth - tw) / 2,
                                     py + (ph - Screen.menuFont.lineHeight()) / 2, viewport);
        }
    }

    /** Push a new viewport onto the stack. Max 5 nesting levels. */
    public static void pushViewport(Rect vp) {
        // The current viewport is saved before vp replaces it, so each pop restores the one in use
        // before the matching push.
        viewportStack[viewportStackTop++] = viewport;
        viewport = vp;
    }

    /** Pop the top viewport from the stack. */
    public static void popViewport() {
        // Popping an empty stack does nothing. The slot is nulled so the stack keeps no reference
        // to the popped rectangle.
        if (viewportStackTop > 0) {
            viewport = viewportStack[viewportStackTop - 1];
            viewportStack[--viewportStackTop] = null;
        }
    }

    /** Clear all pushed viewports (pop all). */
    public static void popAllViewports() {
        while (viewportStackTop > 0) {
            popViewport();
        }
    }

    /** Dispatch pending key events to the current screen's handlers. */
    public static void dispatchKeyEvents() {
        // Snapshot taken before this batch, so comparing with keyState afterwards shows what
        // changed in this dispatch.
        prevKeyState = keyState;
        for (int i = 0; i < keyEventCount; i++) {
            // While waiting for a key, a key release ends the wait
            if (waitingForKey) {
                // While waiting, only a release ends the wait. That release and every other event
                // in the batch are not passed to the screen.
                if (keyActions[i] == 2 && canHandleKey(keyCodes[i])) {
                    endWaitForKey();
                }
                continue; // other events are discarded
            }
            switch (keyActions[i]) {
            case 1:
                current.onKeyPressed(keyCodes[i]);
                break;
            case 2:
                current.onKeyReleased(keyCodes[i]);
                break;
            case 3:
                // x comes from an arithmetic shift and y from the low 16 bits without sign.
                current.onPointerPressed(keyCodes[i] >> 16, keyCodes[i] & 0xFFFF);
                break;
            case 4:
                current.onPointerReleased(keyCodes[i] >> 16, keyCodes[i] & 0xFFFF);
                break;
            case 5:
                current.onPointerDragged(keyCodes[i] >> 16, keyCodes[i] & 0xFFFF);
                break;
            }
        }
        keyEventCount = 0;
    }

    public static int getKeyEventCount() {
        return keyEventCount;
    }

    public static int[] getKeyCodes() {
        return keyCodes;
    }

    public static int[] getKeyActions() {
        return keyActions;
    }

    public static int nextKeyEvent() {
        // Returns the count after the increment.
        return ++keyEventCount;
    }

}
