package unnamed;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import com.slg.j2me.game.GameApp;

/**
 * Runs GameApp in MicroEmulator with no window, the way the phone runs it, and presses its keys.
 * Each test class gets a JVM of its own (see the pom), since the MIDlet lives in static state.
 */
public final class Emulator {
    /**
     * Soft keys have no Canvas game action, so their raw key codes are used.
     */
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    private Emulator() {
    }

    /** Starts the MIDlet and waits for the title screen. */
    public static void start() {
        // The system class loader loads the MIDlet, so the tests read the same static classes the
        // game runs.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "com.slg.j2me.game.GameApp"});
        waitUntil(new Condition() {
            public boolean holds() {
                return GameApp.game != null && MainMenu.instance2 != null && MainMenu.instance2.ready
                        && GameMidlet.running;
            }
        }, 20000);
        frames(3);
    }

    /** From the title: any key, sound off, and the main menu is up. */
    public static void toMainMenu() {
        start();
        press(fire());
        frames(5);
        // SOFT_RIGHT answers the sound prompt with off.
        press(SOFT_RIGHT);
        waitUntil(new Condition() {
            public boolean holds() {
                return Screen.currentLayer == MainMenu.mainMenuList && Screen.state == 1;
            }
        }, 10000);
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitUntil(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The condition is polled every 20 ms until the deadline, then the wait fails.
            sleep(20);
        }
    }

    /** Waits until the game has painted n more frames. */
    public static void frames(int n) {
        // The target is counted from the frame count now, so n means n more frames.
        final int target = GameScreen.frameCount + n;
        waitUntil(new Condition() {
            public boolean holds() {
                return GameScreen.frameCount >= target;
            }
        }, 10000 + n * 200L);
    }

    public static int fire() {
        // The game action is mapped to the canvas's own key code, as the device would send it.
        return canvas().getKeyCode(Canvas.FIRE);
    }

    public static int up() {
        return canvas().getKeyCode(Canvas.UP);
    }

    public static int down() {
        return canvas().getKeyCode(Canvas.DOWN);
    }

    public static int left() {
        return canvas().getKeyCode(Canvas.LEFT);
    }

    public static int right() {
        return canvas().getKeyCode(Canvas.RIGHT);
    }

    /** A key pressed and released, a few frames apart, through the canvas as the phone sends it. */
    public static void press(int keyCode) {
        hold(keyCode, 3);
    }

    public static void hold(int keyCode, int frameCount) {
        // Released after frameCount frames, then 3 more frames so the release is handled before
        // the next key.
        call("keyPressed", keyCode);
        frames(frameCount);
        call("keyReleased", keyCode);
        frames(3);
    }

    /** A touch at x, y lifted where it landed, a few frames apart. */
    public static void tap(int x, int y) {
        call("pointerPressed", new Object[] {new Integer(x), new Integer(y)});
        frames(3);
        call("pointerReleased", new Object[] {new Integer(x), new Integer(y)});
        frames(3);
    }

    /** Waits for the menus to settle on a page after its transition. */
    public static void settle() {
        waitUntil(new Condition() {
            public boolean holds() {
                return Screen.state == 1;
            }
        }, 10000);
        frames(2);
    }

    /** Moves the focus of the current menu page to item and selects it. */
    public static void choose(Container item) {
        settle();
        FocusGroup page = (FocusGroup) Screen.currentLayer;
        // At most one DOWN per item, so a page without item fails instead of looping.
        for (int i = 0; i < page.items.size() && page.getFocused() != item; i++) {
            press(down());
        }
        if (page.getFocused() != item) {
            throw new AssertionError("item not on the page");
        }
        press(fire());
    }

    public static Canvas canvas() {
        // Valid only while a Canvas is the current displayable.
        return (Canvas) GameMidlet.display.getCurrent();
    }

    private static void call(String name, int keyCode) {
        call(name, new Object[] {new Integer(keyCode)});
    }

    private static void call(String name, Object[] args) {
        try {
            Class[] types = new Class[args.length];
            // Every argument is an int, which matches the (int) key and (int, int) pointer
            // signatures.
            java.util.Arrays.fill(types, int.class);
            Method m = canvas().getClass().getMethod(name, types);
            // setAccessible allows the call where the canvas class is not public.
            m.setAccessible(true);
            m.invoke(canvas(), args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
