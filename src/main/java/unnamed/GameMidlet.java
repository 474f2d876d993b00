/*
 * Runs a MIDlet game loop on top of abstract lifecycle hooks that a subclass fills in, and keeps
 * the game's shared timing, pause and loading state in statics. startThread runs run, which calls
 * onStart and then starts a runnable that does one gameLoop pass and re-queues itself through
 * display.callSerially until destroyed is set. Each unpaused pass with a shown screen turns a
 * smoothed, clamped frame time into frameDelta and scaledDelta, dispatches keys, applies pending
 * sound and calls onTick. Small helpers cover memory reporting, splash timing, theme colour and
 * zero-padded numbers.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet implements Runnable {
    public static GameMidlet instance = null;
    public static Display display = null;
    public static boolean running = false;
    public static boolean paused = false;
    public static boolean loading = false;
    public static boolean loadingShown = false;
    public static long initialMemory;
    public static int theme;
    public static long splashTime;
    private static long[] frameTimes;
    private static int frameIndex;
    public static long lastTime;
    public static int frameDelta;
    public static int scaledDelta;
    public static Image logoImage;
    public Thread gameThread;
    public static boolean destroyed;

    public abstract void onStart();

    public abstract void onTick();

    public abstract void startApp() throws MIDletStateChangeException;

    public abstract void pauseApp();

    public abstract void onIdle();

    public abstract void onPausedTick();

    public abstract void onRelease();

    public GameMidlet() {
        // Set first so that static helpers such as quit can reach this MIDlet.
        instance = this;

        try {
            // If the logo cannot be loaded, only a stack trace is printed and logoImage stays
            // null.
            logoImage = Image.createImage("/cmcc.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        display = Display.getDisplay(this);
        reportMemory();
    }

    public static void reportMemory() {
        collectGarbage();
        long freeMemory = Runtime.getRuntime().freeMemory();
        // Used memory is initialMemory, taken when the class loaded, minus the free memory after a
        // collection, so it comes out negative if more is free now than at start.
        System.out.println("Memory Status: " + String.valueOf(initialMemory - freeMemory) + " / " + String.valueOf(initialMemory) + " [" + String.valueOf(freeMemory) + " free]");
    }

    public static void holdSplash() {
        // Sleeps out whatever is left of 2500 ms since splashTime; for example 1000 ms after
        // splashTime it sleeps 1500 ms, and after 3000 ms it does not sleep at all. splashTime is
        // then reset, so the next call measures from here.
        long remaining = 2500L - (System.currentTimeMillis() - splashTime);
        if (remaining > 0L) {
            try {
                Thread.sleep(remaining);
            } catch (Exception e) {
            }
        }

        splashTime = System.currentTimeMillis();
    }

    public static void setTheme(int newTheme) {
        // Only the first call with a non-zero theme takes effect; any theme other than 1, 2 or 3
        // gets the default colour. Screen.instance must already exist.
        if (theme == 0) {
            theme = newTheme;
            int color = 16744319;
            switch(newTheme) {
            case 1:
                color = 16711680;
                break;
            case 2:
                color = 16711935;
                break;
            case 3:
                color = 16776960;
            }

            Screen.instance.setBackColor(color);
        }

    }

    public final void startThread() {
        try {
            (new Thread(this)).start();
        } catch (Error e) {
            // If the thread cannot be created or started, the application quits.
            quit();
        }
    }

    /**
     * Setting loading makes the next frame restart its clock, so the pause does not show up as one
     * long frameDelta. Does nothing while loadingShown.
     */
    public static void showLoading() {
        if (!loadingShown) {
            loading = true;

            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }

            GameScreen.flushRepaint();

            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }

    }

    public final void run() {
        this.onStart();
        GameScreen.resetInput();
        running = true;
        lastTime = System.currentTimeMillis();

        try {
            // The runnable does one gameLoop pass and then hands itself back to callSerially, so
            // later passes run one at a time on the display's event thread rather than in this new
            // thread; the chain ends once destroyed is true.
            this.gameThread = new Thread(new Runnable() {
                public void run() {
                    if (!GameMidlet.destroyed) {
                        GameMidlet.this.gameLoop();
                        GameMidlet.display.callSerially(this);
                    }

                }
            });
            this.gameThread.start();
        } catch (Error e) {
            // If the loop thread cannot be started, the MIDlet shuts itself down.
            this.destroyApp(false);
            this.notifyDestroyed();
        }

    }

    public void gameLoop() {
        // onPausedTick runs only while paused with at least one screen shown.
        if (GameScreen.shownDepth > 0 && paused) {
            this.onPausedTick();
        }

        if (paused) {
            try {
                this.wait(50L);
            } catch (Exception e) {
            }

            // Keeps lastTime current while paused, so resuming does not produce one huge frame.
            lastTime = System.currentTimeMillis();
        } else if (GameScreen.shownDepth == 0) {
            this.onIdle();
        } else {
            try {
                Thread.sleep(5L);
            } catch (Exception e) {
            }

            long now = System.currentTimeMillis();
            if (loading) {
                loading = false;
                lastTime = now;
            }

            frameDelta = (int)(now - lastTime);
            lastTime = now;
            // The first frame fills the history as if frames came 32 ms apart, slot 0 the oldest,
            // which gives an initial average of 32.
            if (frameIndex == -1) {
                for(int i = 0; i < frameTimes.length; ++i) {
                    frameTimes[i] = lastTime - (frameTimes.length - i) * 32;
                }

                frameIndex = 0;
            }

            // Average the frame time over the last few frames.
            frameDelta = (int) (lastTime - frameTimes[frameIndex]) / frameTimes.length;
            // The slot just read held the oldest of the three stored times; e.g. with 1000, 1030
            // and 1070 stored and now 1100, the average is (1100-1000)/3 = 33, and 1100 replaces
            // 1000.
            frameTimes[frameIndex++] = lastTime;
            if (frameIndex >= frameTimes.length) {
                frameIndex = 0;
            }

            // Clamped to 10..100 ms, so a stall counts as at most 100 ms and a burst of fast
            // frames as at least 10.
            if (frameDelta < 10) {
                frameDelta = 10;
            } else if (frameDelta > 100) {
                frameDelta = 100;
            }

            // For example, a 20 ms frame gives a scaledDelta of 1320.
            scaledDelta = frameDelta * 66;
            // While a key is awaited the tick still runs, but it sees zero elapsed time.
            if (GameScreen.waitingForKey) {
                scaledDelta = frameDelta = 0;
            }

            GameScreen.dispatchKeyEvents();
            SoundManager.applyPending();

            // An exception from onTick is printed, and the loop goes on with the next pass.
            try {
                this.onTick();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void destroyApp(boolean unconditional) {
        try {
            // Only sets the flag that stops the callSerially chain at its next pass.
            destroyed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static final void quit() {
        try {
            instance.destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // instance is null after this.
        instance.notifyDestroyed();
        instance = null;
    }

    public static final void collectGarbage() {
        System.gc();
    }

    /**
     * Adds one padChar for each of the first width-1 powers of ten (1, 10, ...) where the value
     * divided by that power is under 10, then appends the value. For example, (7, 3, '0') gives
     * "007" and (42, 3, '0') gives "042". A value of 0 gives width pad characters and no digit,
     * and a value with width or more digits gets no padding.
     */
    public static final String padNumber(int value, int width, char padChar) {
        String result = "";
        int divisor = 1;

        for(int digit = 1; digit < width; ++digit) {
            if (value / divisor < 10) {
                result = result + String.valueOf(padChar);
            }

            divisor *= 10;
        }

        return value == 0 ? result + String.valueOf(padChar) : result + String.valueOf(value);
    }

    static {
        // Baseline for reportMemory, taken when the class is first loaded.
        initialMemory = Runtime.getRuntime().freeMemory();
        theme = 0;
        lastTime = System.currentTimeMillis();
        frameTimes = new long[3];
        // -1 marks the frame history as not yet seeded.
        frameIndex = -1;
        frameDelta = 20;
        scaledDelta = 0;
        destroyed = false;
    }
}
