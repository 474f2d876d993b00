/*
 * Drives one running MIDlet through the title, the main menu and each of its pages by sending keys
 * through Emulator. After each step it checks which layer Screen.currentLayer shows and the static
 * flags in MainMenu, SoundManager and GameMidlet. The tests depend on one another: d expects the
 * sound turned on by a's answer, and f reads back the record store that the exit writes. The text
 * helper joins a page's labels into one string so that each page can be recognised by the start of
 * its words.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.slg.j2me.game.GameApp;

/**
 * The menus, one MIDlet for the whole class: the tests run in name order, each from the main
 * menu back to it, and the last one exits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void startGame() {
        // Runs once for the whole class, so every test acts on the same game instance and its
        // static state.
        Emulator.start();
    }

    @Test
    public void a_titleAsksForSoundThenShowsTheMainMenu() {
        // Stage 0 is the title screen, and fire leaves it for the sound question.
        assertEquals(0, GameApp.stage);
        Emulator.press(Emulator.fire());
        assertSame(Screen.dialog, Screen.currentLayer);
        assertEquals("\u5f00\u542f\u58f0\u97f3\uff1f", text(Screen.dialog));
        // The left soft key answers yes, which is why soundOn is true afterwards.
        Emulator.press(Emulator.SOFT_LEFT);
        // Lets the menu transition finish before the layer is compared.
        Emulator.settle();
        assertSame(MainMenu.mainMenuList, Screen.currentLayer);
        assertSame(MainMenu.startItem, MainMenu.mainMenuList.getFocused());
        assertTrue(MainMenu.soundOn);
        // The menu music was started; with no audio device MMAPI only prints its exception.
        assertEquals(0, SoundManager.currentTrack);
        Emulator.frames(5);
    }

    @Test
    public void b_eachMainMenuItemOpensItsPageAndRightSoftGoesBack() {
        // Expected starts of the pages, in the order of mainMenuList's items; the sixth item opens
        // the exit question, which the right soft key also closes.
        String[] headings = {"\u6e38\u620f\u6a21\u5f0f", "\u8bb0\u5f55", "\u9009\u9879", "\u5e2e\u52a9", "\u5173\u4e8e",
                "\u786e\u5b9a\u9000\u51fa\uff1f"};
        for (int i = 0; i < headings.length; i++) {
            Emulator.choose((Container) MainMenu.mainMenuList.items.elementAt(i));
            Emulator.settle();
            // The page text is also the failure message, so a wrong page shows what was on screen.
            assertTrue(text(Screen.currentLayer), text(Screen.currentLayer).startsWith(headings[i]));
            Emulator.press(Emulator.SOFT_RIGHT);
            Emulator.settle();
            assertSame(MainMenu.mainMenuList, Screen.currentLayer);
        }
        // Backing out of the exit question must not end the MIDlet, since the later tests still
        // need it.
        assertFalse(GameMidlet.destroyed);
    }

    @Test
    public void c_helpPagesOpenAndScrollWithUpAndDown() {
        String[] headings = {"\u64cd\u4f5c", "\u5982\u4f55\u6e38\u620f", "\u6e38\u620f\u89c4\u5219"};
        // Item 3 is the help entry, the same index used in b.
        Emulator.choose((Container) MainMenu.mainMenuList.items.elementAt(3));
        for (int i = 0; i < headings.length; i++) {
            // The pages start at index 1 of helpList, so page i is item i + 1.
            Emulator.choose((Container) MainMenu.helpList.items.elementAt(i + 1));
            Emulator.settle();
            StatusBar page = (StatusBar) Screen.currentLayer;
            assertTrue(text(page), text(page).startsWith(headings[i]));
            if (i == 0) {
                // scrollY starts at 0 and goes negative as the text moves up; 15 frames of down
                // must scroll it, and 5 frames of up must bring it back toward 0 without having to
                // reach it.
                assertEquals(0, page.header.scrollY);
                Emulator.hold(Emulator.down(), 15);
                int down = page.header.scrollY;
                assertTrue(down < 0);
                Emulator.hold(Emulator.up(), 5);
                assertTrue(page.header.scrollY > down);
            }
            Emulator.press(Emulator.SOFT_RIGHT);
            Emulator.settle();
            assertSame(MainMenu.helpList, Screen.currentLayer);
        }
        // A second right soft press leaves the help list for the main menu.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.settle();
        assertSame(MainMenu.mainMenuList, Screen.currentLayer);
    }

    /** A panel narrower than one character still ends its text at each '|'. */
    @Test(timeout = 10000)
    public void c_textInAPanelNarrowerThanOneCharacterBreaksAtEachPipe() {
        // A detached panel that is never shown, so the running MIDlet's layers are left alone; the
        // timeout fails the test instead of hanging it if line breaking makes no progress at width
        // 4.
        ScrollPanel panel = new ScrollPanel();
        panel.bounds.width = 4;
        panel.addText(Screen.font, "ab|cd|ef");
        // Two pipes give three lines, and each line becomes one child.
        assertEquals(3, panel.children.size());
    }

    @Test
    public void d_optionsToggleTheSound() {
        // Item 2 opens the options page.
        Emulator.choose((Container) MainMenu.mainMenuList.items.elementAt(2));
        Emulator.settle();
        FocusGroup options = (FocusGroup) Screen.currentLayer;
        // On since the title's yes: the first select turns it off.
        Emulator.choose((Container) options.items.elementAt(1));
        assertFalse(MainMenu.soundOn);
        assertFalse(SoundManager.enabled);
        // Fire acts on the item that is still focused and switches the sound back on.
        Emulator.press(Emulator.fire());
        assertTrue(MainMenu.soundOn);
        assertTrue(SoundManager.enabled);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.settle();
        assertSame(MainMenu.mainMenuList, Screen.currentLayer);
    }

    @Test
    public void e_aboutKeySequenceUnlocksEveryMode() {
        // Item 4 opens the about page, where the key sequence is read.
        Emulator.choose((Container) MainMenu.mainMenuList.items.elementAt(4));
        Emulator.settle();
        // An unlock earned in a quick game stays while keys are pressed on the page.
        MainMenu.raiseMode(2, 1);
        // Eight keys: only the last completes the sequence, so the first seven are checked one by
        // one to confirm they change nothing.
        int[] keys = {Emulator.up(), Emulator.up(), Emulator.down(), Emulator.down(), Emulator.left(), Emulator.right(),
                Emulator.left(), Emulator.right()};
        for (int i = 0; i < keys.length - 1; i++) {
            Emulator.press(keys[i]);
            assertArrayEquals(new int[] {2, 1, 1}, MainMenu.unlockLevels);
        }
        Emulator.press(keys[keys.length - 1]);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.settle();
        assertSame(MainMenu.mainMenuList, Screen.currentLayer);
        // The completed sequence sets these levels for all three modes and also switches hints
        // off.
        assertArrayEquals(new int[] {10, 2, 15}, MainMenu.unlockLevels);
        assertFalse(MainMenu.hintsEnabled);
    }

    /** Last: yes ends the MIDlet, and the settings changed since the start are in the record store. */
    @Test
    public void f_exitAsksAndYesEndsTheMidletKeepingTheSettings() throws Exception {
        // A quick-game win unlocks the next opponent this way.
        MainMenu.resetUnlockLevels();
        // Mode 0 is raised to 4 after the reset, so the saved record can be told apart from the
        // levels left by e.
        MainMenu.raiseMode(0, 4);
        // Item 5 opens the exit question.
        Emulator.choose((Container) MainMenu.mainMenuList.items.elementAt(5));
        Emulator.settle();
        assertSame(Screen.dialog, Screen.currentLayer);
        // Only pressed: no frame follows the one that ends the game.
        Method keyPressed = Emulator.canvas().getClass().getMethod("keyPressed", int.class);
        keyPressed.setAccessible(true);
        keyPressed.invoke(Emulator.canvas(), Emulator.SOFT_LEFT);
        // The MIDlet ends on another thread, so the test polls for up to 5 seconds until it is
        // destroyed and its instance has been cleared.
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return GameMidlet.destroyed && GameMidlet.instance == null;
            }
        }, 5000);
        // Resetting first means the levels checked below can only have come from the stored
        // record.
        MainMenu.resetUnlockLevels();
        // With false the store is only opened, not created, so the call fails if the exit never
        // wrote it.
        RecordStore store = RecordStore.openRecordStore("settings", false);
        MainMenu.instance2.load(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
        store.closeRecordStore();
        // These are the levels set before exiting, which shows the exit saved them.
        assertArrayEquals(new int[] {4, 1, 0}, MainMenu.unlockLevels);
    }

    /** The words on a page: its items' labels, or the lines of its text. */
    private static String text(Panel page) {
        // A FocusGroup's items, a StatusBar's header children, or otherwise the children of the
        // page as a ScrollPanel.
        Vector nodes = page instanceof FocusGroup ? ((FocusGroup) page).items
                : (page instanceof StatusBar ? ((StatusBar) page).header : (ScrollPanel) page).children;
        StringBuffer words = new StringBuffer();
        for (int i = 0; i < nodes.size(); i++) {
            Node node = (Node) nodes.elementAt(i);
            // Menu items wrap their label in a Container, so the label is its child.
            if (node instanceof Container) {
                node = ((Container) node).child;
            }
            // Nodes that are not text add nothing, and the texts are joined without separators.
            if (node instanceof TextItem) {
                words.append(((TextItem) node).text);
            }
        }
        return words.toString();
    }
}
