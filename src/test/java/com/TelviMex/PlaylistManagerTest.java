/*
 * Tests the playlist manager service under Robolectric: loading a saved playlist, the load errors,
 * expanding from the shipped string arrays and saving, saving alone, running without a playlist,
 * and cancels. check starts each intent on a new manager, runs its loopers and compares the
 * broadcasts collected in got and the status stored in preferences; tearDown clears the static
 * playlists so no test sees another's.
 */
package com.TelviMex;

import static com.TelviMex.Audio85950_PlaylistManager.getCurrentPlaylist;
import static com.TelviMex.Audio85950_PlaylistManager.setCurrentPlaylist;
import static com.TelviMex.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * A is the action prefix and X the extra prefix; both are joined to short names below.
     */
    private static final String A = "com.TelviMex.Audio85950.PlaylistManager.";
    private static final String X = "com.TelviMex.PlaylistManager.extra.";
    /**
     * Kept in the order of the AudioItem fields location, title, description and trackType, which
     * expandsSavesAndReloads relies on.
     */
    private static final int[] ARRAYS = {R.array.playlist_files, R.array.playlist_titles,
            R.array.playlist_descriptions, R.array.playlist_track_types};
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<>();
    private Class<? extends Audio85950_PlaylistManager> type = Audio85950_PlaylistManager.class;

    /** Its expander is cancelled after it is created, while the track arrays are read. */
    public static class CancellingManager extends Audio85950_PlaylistManager {
        @Override
        public Resources getResources() {
            final Resources r = super.getResources();
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // The cancel reaches the manager through onStartCommand, with startId 9, each
                    // time an array is read.
                    onStartCommand(new Intent(A + "action.CANCEL"), 0, 9);
                    return r.getStringArray(id);
                }
            };
        }
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for(String b : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(A + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // A.length() + 10 also drops broadcast., so each entry reads name, status extra
                // and playlist id, with null printed for an absent extra.
                got.add(i.getAction().substring(A.length() + 10) + " " + i.getStringExtra(X + "STATUS") + " " + i.getStringExtra(X + "PLAYLIST_ID"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        setCurrentPlaylist(null);
        AudioService.playlistLoaded(null);
    }

    /** Starts the intents on a new manager, runs its queue, checks broadcasts and stored status. */
    private void check(PlaylistStatus status, String broadcasts, Intent... intents) {
        got.clear();
        ServiceController<?> c = Robolectric.buildService(type).create();
        for(int i = 0; i < intents.length; i++) {
            // startIds run from 1 in the given order, so a CANCEL placed first reaches the manager
            // before the load.
            c.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // Worker loopers go first so the jobs finish, then the main looper delivers their
        // broadcasts.
        for(Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(broadcasts, got.toString());
        // readStatus gives the status stored in shared preferences after the last job.
        assertEquals(status, Audio85950_PlaylistManager.readStatus(app));
        c.destroy();
    }

    private static Intent intent(String action, String filename) {
        return new Intent(A + "action." + action).putExtra(X + "FILENAME", filename);
    }

    private static Intent expand() {
        return intent("EXPAND", "ex.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", ARRAYS[0]).putExtra(X + "TITLES_RES_ID", ARRAYS[1])
                .putExtra(X + "DESCRIPTIONS_RES_ID", ARRAYS[2]).putExtra(X + "TRACK_TYPES_RES_ID", ARRAYS[3]);
    }

    private Intent load(String filename) {
        return Audio85950_PlaylistManager.createLoadIntent(app, filename);
    }

    private void write(String filename, String text) throws Exception {
        Files.write(app.getFileStreamPath(filename).toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void loadsSavedPlaylist() throws Exception {
        new Playlist.FileTask(new Playlist.Expander("p1", "One").build()).save(app, "p.json");
        // The file was saved just now, well inside the one-hour maximum age of 3600000 ms, so it
        // is FRESH.
        check(FRESH, "[PLAYLIST_LOADED null p1]", load("p.json").putExtra(X + "MAX_AGE_MILLISECS", 3600000L));
        assertEquals("p1", getCurrentPlaylist().id);
    }

    @Test
    public void loadErrors() throws Exception {
        check(NOT_FOUND, "[PLAYLIST_NOT_LOADED NOT_FOUND null]", load("none.json"));
        write("old.json", "{\"timestamp\":1000,\"tracks\":[]}");
        // A timestamp of 1000 ms is far older than one hour, so the playlist is STALE and not
        // loaded.
        check(STALE, "[PLAYLIST_NOT_LOADED STALE null]", load("old.json").putExtra(X + "MAX_AGE_MILLISECS", 3600000L));
        write("bad.json", "not a playlist");
        // Text that is no JSON is not loaded, and LOADING is both broadcast and stored.
        check(LOADING, "[PLAYLIST_NOT_LOADED LOADING null]", load("bad.json"));
        // An empty file name is expected to send ERROR with ERROR_LOADING instead.
        check(ERROR_LOADING, "[ERROR ERROR_LOADING null]", load(""));
    }

    @Test
    public void expandsSavesAndReloads() {
        Playlist.Expander e = new Playlist.Expander("p1", "One");
        e.album = "Album";
        e.artwork = "art.png";
        setCurrentPlaylist(e.build());
        // Expanding keeps the id, name, album and artwork and, with SAVE_AFTER_EXPANDING, saves to
        // ex.json in the same run.
        check(SAVED, "[PLAYLIST_EXPANDED null p1, PLAYLIST_SAVED null null]", expand());
        Playlist p = getCurrentPlaylist();
        // The expanded playlist is also handed to AudioService as the same object.
        assertSame(p, AudioService.playlist);
        assertEquals("p1 One Album art.png", p.id + " " + p.name + " " + p.album + " " + p.artwork);
        setCurrentPlaylist(null);
        // With no current playlist, loading ex.json must give back the expanded tracks.
        check(FRESH, "[PLAYLIST_LOADED null p1]", load("ex.json"));
        for(Playlist q : new Playlist[] {p, getCurrentPlaylist()}) {
            for(int k = 0; k < 4; k++) {
                String[] values = app.getResources().getStringArray(ARRAYS[k]);
                assertEquals(values.length, q.tracks.size());
                for(int i = 0; i < values.length; i++) {
                    AudioItem t = q.tracks.get(i);
                    // Index k picks the field that matches the k-th array, so each track must
                    // equal its array entries in order, both before and after the reload.
                    assertEquals(values[i], new String[] {t.location, t.title, t.description, t.trackType}[k]);
                }
            }
        }
    }

    @Test
    public void savesCurrentPlaylist() {
        setCurrentPlaylist(new Playlist.Expander("p1", "One").build());
        // SAVE writes the current playlist to s.json.
        check(SAVED, "[PLAYLIST_SAVED null null]", intent("SAVE", "s.json"));
        assertTrue(app.getFileStreamPath("s.json").exists());
    }

    @Test
    public void expandAndSaveWithoutPlaylist() {
        // Without a current playlist both jobs fail and broadcast ERROR.
        check(ERROR_EXPANDING, "[ERROR ERROR_EXPANDING null]", expand());
        check(ERROR_SAVING, "[ERROR ERROR_SAVING null]", intent("SAVE", "s.json"));
    }

    @Test
    public void cancels() throws Exception {
        new Playlist.FileTask(new Playlist.Expander("p1", "One").build()).save(app, "p.json");
        // The CANCEL is handled before the load, so the load ends CANCELLED_LOADING and sets no
        // playlist.
        check(CANCELLED_LOADING, "[ERROR CANCELLED_LOADING null]", intent("CANCEL", null), load("p.json"));
        assertNull(getCurrentPlaylist());

        Playlist.Expander e = new Playlist.Expander("p1", "One");
        e.cancel();
        // addTracks checks the cancel before each add, so a cancelled expander adds nothing and
        // stays CANCELLED instead of FINISHED.
        assertEquals(0, e.addTracks(new String[] {"f"}, new String[] {"t"}, new String[] {"d"}, new String[] {"a"}).build().tracks.size());
        assertTrue(e.isCancelled());
        Playlist original = e.build();
        setCurrentPlaylist(original);
        type = CancellingManager.class;
        // The cancel arrives while the arrays are read; the broadcast carries id p1 and the
        // current playlist stays the original object.
        check(CANCELLED_EXPANDING, "[ERROR CANCELLED_EXPANDING p1]", expand());
        assertSame(original, getCurrentPlaylist());
    }
}
