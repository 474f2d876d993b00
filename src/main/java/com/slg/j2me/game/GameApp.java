package com.slg.j2me.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import unnamed.CareerMode;
import unnamed.GameMidlet;
import unnamed.GameScreen;
import unnamed.GameScreen2;
import unnamed.MainMenu;
import unnamed.Panel;
import unnamed.Screen;
import unnamed.SoundManager;

/**
 * The MIDlet. Starts the game thread once, switches between the menus (MainMenu) and the match
 * (GameScreen2), and keeps every save in the record store: the settings, one saved game per mode
 * (slot 0 career, 1 quick game, 2 two players) and the replays (0-4 saved, 5-9 best breaks, 10
 * "BestBreak", 11 "CurrentReplay").
 */
public class GameApp extends GameMidlet {
    /**
     * Set by the constructor; loadReplay(String) reaches the bundled resources through it, so the
     * MIDlet must exist before that call.
     */
    public static GameApp instance;
    public static GameScreen2 game;
    /** 1 menus, 2 match, 3 trick-shot page. */
    public static int state = 1;
    /** 0 title, 1 menus. */
    public static int stage = 0;
    public static boolean initialized = false;
    public static int platform = 0;
    /**
     * highScores and scores are one object. Its table is read from the "scores" store when this
     * class is first initialised.
     */
    public static final Scores scores = new Scores(), highScores = scores;
    private static boolean started = false;

    public GameApp() {
        instance = this;
    }

    public void startApp() {
        // startApp runs again after every pause, so this flag starts the game thread only on the
        // first call.
        if (!started) {
            started = true;
            startThread();
        }
    }

    /** The game waits for a key when it comes back; onRelease then lets the frames run again. */
    public void pauseApp() {
        paused = true;
        GameScreen.beginWaitForKey();
    }

    public void onRelease() {
        paused = false;
    }

    public void onPausedTick() {
        GameScreen.dispatchKeyEvents();
        GameScreen.current.requestRepaint();
    }

    public void onIdle() {
        try {
            // Sleeping 50 ms per idle call keeps the thread from spinning while no frame is due.
            Thread.sleep(50L);
        } catch (Exception e) {
        }
    }

    /** The menu screen comes first: it makes the canvas, which shows the logo. */
    public void onStart() {
        MainMenu menu = new MainMenu();
        GameScreen.setScreen(menu);
        // The settings reach the menu before initMenus, so the menus are built with them. A
        // missing record is skipped, and a damaged one is logged.
        byte[] settings = read("settings");
        if (settings != null) {
            try {
                menu.load(new DataInputStream(new ByteArrayInputStream(settings)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        holdSplash();
        menu.initMenus();
        holdSplash();
        game = new GameScreen2();
        SoundManager.setTracks(0, new String[]{"/menu.mid", "/select.mid", "/career.mid"});
        menu.showTitle();
    }

    /** The settings are read before the splash and written when the game ends. */
    public void destroyApp(boolean unconditional) {
        // A match still being played is kept as the pause menu's main-menu item keeps it.
        if (state == 2 && MainMenu.saveSlot != -1) {
            abortMatch();
        }
        saveSettings();
        super.destroyApp(unconditional);
    }

    public void onTick() {
        if (state == 2) {
            game.tick();
        } else {
            MainMenu.instance2.tick();
        }
        GameScreen.current.requestRepaint();
    }

    /** Called by the match after each physics step; this platform needs nothing done there. */
    public void advance(int step) {
    }

    /**
     * 2 shows the match, with its images loaded; any other state releases them and shows the
     * menus with theirs.
     */
    public static void setState(int newState) {
        // The old state is kept so that images load only on entering the match and are released
        // only on leaving it, not on a setState to the same kind of state.
        int oldState = state;
        state = newState;
        if (newState == 2) {
            // The menu resources are freed before the match images load, so both sets are not held
            // at once here.
            MainMenu.instance2.freeResources();
            if (oldState != 2) {
                game.loadImages();
            }
            GameScreen.setScreen(game);
        } else {
            if (oldState == 2) {
                game.releaseImages();
            }
            GameScreen.setScreen(MainMenu.instance2);
            // Runs for every non-match state, menu to menu included, reloading what entering the
            // match freed.
            refresh();
        }
    }

    public static void refresh() {
        MainMenu.instance2.loadResources();
    }

    /** Leaves the match for the main menu. */
    public static void dismiss() {
        setState(1);
        MainMenu.instance2.showMainMenu();
    }

    /** Leaves the match for a menu page. */
    public static void showScreen(Panel page) {
        setState(1);
        MainMenu.instance2.setLayer(page);
    }

    /** The career's page is left for the page it opens next (showMenu, enterScreen); nothing to do. */
    public static void leaveScreen(Panel page) {
    }

    /** Opens a menu page on its own. */
    public static void enterScreen(Panel page) {
        MainMenu.instance2.setLayer(page);
    }

    public static void showMenu() {
        MainMenu.instance2.showMainMenu();
    }

    /** Leaves the match for the page it was started from. */
    public static void back() {
        setState(1);
        MainMenu.instance2.onBack();
    }

    /** Keeps the match being left in its mode's slot, so that it can be continued. */
    public static void abortMatch() {
        // destroyApp calls this only when saveSlot is not -1.
        saveGame(MainMenu.saveSlot);
    }

    public static boolean hasSavedGame(int slot) {
        // A store that cannot be opened or has no record counts as no save.
        return read("game" + slot) != null;
    }

    public static void clearSave(int slot) {
        try {
            // The whole store is deleted, so hasSavedGame then finds none. Errors, such as a store
            // that does not exist, are ignored.
            RecordStore.deleteRecordStore("game" + slot);
        } catch (Exception e) {
        }
    }

    public static void saveGame(int slot) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Slot 0 holds the career state, and any other slot holds the match of the current game.
        if (slot == 0) {
            CareerMode.saveState(out);
        } else {
            game.saveState(out);
        }
        // Stores are named by slot, e.g. "game1" for a quick game. A failed write is only logged.
        write("game" + slot, bytes.toByteArray());
    }

    public static void loadGame(int slot) {
        byte[] data = read("game" + slot);
        // With no save nothing changes. A damaged save is logged and may leave the state partly
        // loaded.
        if (data == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            if (slot == 0) {
                CareerMode.loadState(in);
            } else {
                game.loadState(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The settings and the career. */
    public static void saveProgress() {
        saveSettings();
        saveGame(0);
    }

    private static void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MainMenu.instance2.save(new DataOutputStream(bytes));
        write("settings", bytes.toByteArray());
    }

    /** A replay record: the name, then the snapshots as GameScreen2.serializeSnapshots lays them out. */
    public static int saveReplay(String name, int slot) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // writeUTF writes a 2-byte length before the name, so readers can read or skip the
            // name without knowing its size.
            new DataOutputStream(bytes).writeUTF(name);
            bytes.write(GameScreen2.serializeSnapshots());
        } catch (Exception e) {
            // Returns 0 when the replay is stored and 1 when it is not.
            return 1;
        }
        return write("replay" + slot, bytes.toByteArray()) ? 0 : 1;
    }

    public static boolean loadReplay(int slot) {
        byte[] data = read("replay" + slot);
        if (data == null) {
            return false;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // The name is read only to move past it to the snapshots.
            in.readUTF();
        } catch (Exception e) {
            return false;
        }
        GameScreen2.loadSnapshots(in);
        return true;
    }

    /** A start position bundled with the game, in the replay layout without a name. */
    public static boolean loadReplay(String path) {
        // The path names a resource in the application jar. A missing resource gives false.
        InputStream in = instance.getClass().getResourceAsStream(path);
        if (in == null) {
            return false;
        }
        GameScreen2.loadSnapshots(new DataInputStream(in));
        return true;
    }

    /** The names of the five saved replays; an empty slot is "EMPTY". */
    public static String[] listReplays() {
        String[] names = new String[5];
        for (int slot = 0; slot < 5; slot++) {
            // "EMPTY" also stays for a record whose name cannot be read.
            names[slot] = "EMPTY";
            byte[] data = read("replay" + slot);
            if (data != null) {
                try {
                    names[slot] = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
                } catch (Exception e) {
                }
            }
        }
        return names;
    }

    /** The first record of the named store, or null when there is none. */
    private static byte[] read(String name) {
        try {
            // false: reading never creates a store.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // Each store keeps its data in record 1 only, and an empty store reads as null,
                // like a missing one.
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean write(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // The first record added to a newly created store gets ID 1, which read fetches.
                // Later writes overwrite it.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The best-break table (table 1): five rows of score and name, kept in the record store. A
     * new break takes the place of the lowest row.
     */
    public static class Scores {
        private final int[] values = new int[5];
        private final String[] names = {"", "", "", "", ""};

        public Scores() {
            // A missing or short record leaves the remaining rows at 0 and "".
            byte[] data = read("scores");
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                try {
                    for (int i = 0; i < 5; i++) {
                        values[i] = in.readInt();
                        names[i] = in.readUTF();
                    }
                } catch (Exception e) {
                }
            }
        }

        public int count(int table) {
            return values.length;
        }

        public int score(int table, int row) {
            return values[row];
        }

        public String name(int table, int row) {
            return names[row];
        }

        public int getInsertPosition(int table) {
            // Ties go to the first lowest row, e.g. scores {5, 3, 3, 8, 9} give row 1.
            int lowest = 0;
            for (int i = 1; i < values.length; i++) {
                if (values[i] < values[lowest]) {
                    lowest = i;
                }
            }
            return lowest;
        }

        public int getLowestScore(int table) {
            return values[getInsertPosition(table)];
        }

        public void setScore(int table, int row, int value) {
            // Each change is written at once, so a new score and its name cost two writes.
            values[row] = value;
            store();
        }

        public void setName(int table, int row, String name) {
            names[row] = name;
            store();
        }

        private void store() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                // Five pairs of int score and UTF name, in the order the constructor reads them.
                for (int i = 0; i < 5; i++) {
                    out.writeInt(values[i]);
                    out.writeUTF(names[i]);
                }
            } catch (Exception e) {
            }
            write("scores", bytes.toByteArray());
        }
    }
}
