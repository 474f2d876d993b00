/*
 * Plays one music track at a time from resources through MMAPI, keeping the player, its volume
 * control and the loaded index in static fields. setTracks must supply the resource paths before
 * anything plays. playTrack loads a new track through loadTrack or rewinds the loaded one, and
 * stopPlayback frees the player. applyPending carries out queued changes: first requestedVolume,
 * then a stop or play request held in pendingCommand. Only group 0 is handled; other groups return
 * at once.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundManager implements PlayerListener {
    public static boolean enabled = true;
    public static int volume = 100;
    public static int maxVolume = 100;
    public static int currentTrack = -1;
    public static boolean looping = false;
    public static boolean stopped = false;
    public static int trackCount = 0;             // number of tracks
    public static Player player;
    private static VolumeControl volumeControl;
    private static SoundManager instance = null;
    private static String[] trackUrls;            // resource paths of the tracks

    // File type → MMAPI mime mapping
    private static final String[][] TRACK_TYPES =
            new String[][] {
                {".amr", "audio/amr"},
                {".mid", "audio/midi"}
            };

    /**
     * currentTrack is reset so the next playTrack loads from the new list, even for an index that
     * was already playing.
     */
    public static void setTracks(int group, String[] names) {
        if (group != 0) return;
        trackUrls = names;
        trackCount = trackUrls.length;
        if (instance == null) instance = new SoundManager();
        currentTrack = -1;
    }

    private static int pendingCommand = -2; // -2=none, -1=stop, >=0=play track
    public static int requestedVolume = 100;
    public static boolean pendingLoop = false;

    /**
     * The old player is freed before a new one is created, so at most one player is held at a
     * time. An index outside trackUrls throws and ends in the false return.
     */
    public static boolean loadTrack(int trackIndex) {
        // Release previous player
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            } catch (MediaException e) {
            } catch (Exception e) {
            }
        }
        volumeControl = null;
        currentTrack = -1;
        try {
            String type = null;
            // The MIME type comes from the path's ending, matched by the case-sensitive endsWith,
            // so a path ending in .MID finds no type.
            for (int j = 0; j < TRACK_TYPES.length; j++) {
                if (trackUrls[trackIndex].endsWith(TRACK_TYPES[j][0])) {
                    type = TRACK_TYPES[j][1];
                }
            }
            // An unknown extension or a missing resource returns false, with no track loaded.
            if (type == null) return false;
            InputStream stream =
                    GameMidlet.instance.getClass().getResourceAsStream(trackUrls[trackIndex]);
            if (stream == null) return false;
            player = Manager.createPlayer(stream, type);
            if (player != null) {
                // getControl needs a realized player, which is why the volume control is fetched
                // after realize. prefetch readies the data before start.
                player.realize();
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
                if (volumeControl == null) {
                    // volume control not available
                }
                player.prefetch();
            }
            currentTrack = trackIndex;
            return true;
        } catch (MediaException e) {
            // ignore
        } catch (IOException e) {
            // Problem loading
        } catch (Exception e) {
            // Any other error
        }
        // A track that fails to load is not marked as loaded, so the next play tries again.
        return false;
    }

    /**
     * Besides closing the player, this clears currentTrack so the next play reloads, and it
     * triggers a garbage collection.
     */
    public static void releasePlayer() {
        if (player != null) {
            try {
                player.stop();
                player.close();
                player = null;
            } catch (MediaException e) {
                // Player may already be closed
            } catch (Exception e) {
                // Any other error
            }
        }
        volumeControl = null;
        currentTrack = -1;
        GameMidlet.collectGarbage();
    }

    public static void playTrack(int group, int trackIndex, boolean loop, int arg3) {
        if (!enabled) return;
        if (group != 0) return;
        try {
            // A different index reloads the track. The same index stops and rewinds to time 0, so
            // the track restarts from its beginning instead of resuming.
            if (trackIndex != currentTrack) {
                if (!loadTrack(trackIndex)) return;
            } else {
                player.stop();
                player.setMediaTime(0);
            }
            // A loop count of -1 repeats without end in MMAPI. The stored volume is applied again
            // on every start.
            player.setLoopCount(loop ? -1 : 1);
            if (volumeControl != null) volumeControl.setLevel(volume);
            player.start();
            stopped = false;
            looping = loop;
        } catch (MediaException e) {
            // MediaException during playback
        } catch (Exception e) {
            // Unexpected error during playback
        }
    }

    public static void stopPlayback(int group) {
        if (group != 0) return;
        releasePlayer();
    }

    public static void setVolume(int group, int vol) {
        if (group != 0) return;
        volume = vol;
        requestedVolume = vol;
        // All three fields take the new value, so applyPending sees requestedVolume equal to
        // volume and does not set it again.
        maxVolume = vol;
        if (volumeControl != null) volumeControl.setLevel(volume);
    }

    public static void setEnabled(boolean on) {
        enabled = on;
        // Disabling also releases the player, and playTrack returns early while sound is disabled.
        if (!enabled) stopPlayback(0);
    }

    public void playerUpdate(Player p, String event, Object eventData) {}

    /** Applies pending volume and playback changes. */
    public static void applyPending() {
        if (requestedVolume != volume) {
            setVolume(0, requestedVolume);
        }
        // Each command runs only once, because pendingCommand goes back to -2 after a stop or
        // play. Volume is applied first, so a track started here gets the new level.
        if (pendingCommand == -1) {
            stopPlayback(0);
            pendingCommand = -2;
        } else if (pendingCommand != -2) {
            playTrack(0, pendingCommand, pendingLoop, 0);
            pendingCommand = -2;
        }
    }
}
