/*
 * Drives the Audio85950 activity under Robolectric: a first launch must expand, save and list the
 * shipped tracks, and tapping a track on a local test HTTP server must show its tags and
 * description in a dialog or, for no audio or a missing file, a toast. The playlist manager is run
 * by hand on the intents the activity starts.
 */
package com.TelviMex;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio85950Test {
    private ActivityController<Audio85950> controller;

    @After
    public void reset() {
        // Clearing the static current playlist keeps one test's playlist out of the next launch.
        controller.destroy();
        Audio85950_PlaylistManager.setCurrentPlaylist(null);
    }

    private Audio85950 start() {
        controller = Robolectric.buildActivity(Audio85950.class).setup();
        return controller.get();
    }

    private static void runManager(Intent intent) {
        // onHandleIntent is called directly, so the job finishes on this thread; idling the main
        // looper then delivers the broadcasts it sent.
        Robolectric.buildService(Audio85950_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchExpandsSavesAndListsShippedTracks() {
        Audio85950 audio = start();
        ShadowApplication app = shadowOf(audio.getApplication());
        runManager(app.getNextStartedService()); // LOAD: no file, NOT_LOADED
        // This call takes the cache service start off the queue, so the next started intent is the
        // expand request.
        assertEquals(AudioCacheService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        runManager(app.getNextStartedService()); // EXPAND and save
        String[] titles = audio.getResources().getStringArray(R.array.playlist_titles);
        ListView list = audio.findViewById(R.id.tracks);
        assertEquals(titles.length, list.getCount());
        for(int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getItemAtPosition(i));
        }
        assertTrue(audio.getFileStreamPath(Audio85950.PLAYLIST_FILENAME).exists());
        View artwork = audio.findViewById(R.id.artwork);
        assertTrue(artwork.getWidth() > 0);
        // Height must be three quarters of the width, with integer division, so 400 wide gives
        // 300.
        assertEquals(artwork.getWidth() * 3 / 4, artwork.getHeight());
    }

    /** Taps track i and waits for the fetch to show dialog 2 or a toast. */
    private static AlertDialog tap(Audio85950 audio, int i) throws InterruptedException {
        // The dialog and toast count from before the click tell a new result from an old one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        int toasts = ShadowToast.shownToastCount();
        shadowOf((ListView) audio.findViewById(R.id.tracks)).performItemClick(i);
        assertTrue(shadowOf(audio).getDialogById(3).isShowing());
        // Polls up to 1000 times, 10 ms apart, about ten seconds in all; sleeping lets the worker
        // fetch run and idling runs what it posted to the main thread. A new toast ends the loop
        // and yields null, and progress dialogs are skipped.
        for(int n = 0; n < 1000 && ShadowToast.shownToastCount() == toasts; n++) {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if(latest != before && !(latest instanceof ProgressDialog)) {
                return latest;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    private Audio85950 launch(TestHttpServer server, String... paths) {
        String[] files = new String[paths.length];
        String[] texts = new String[paths.length];
        for(int i = 0; i < paths.length; i++) {
            files[i] = server.url(paths[i]);
            texts[i] = "T" + i;
        }
        // The same labels serve as titles, descriptions and track types, and the playlist is set
        // before start so the activity lists it.
        Audio85950_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("id", "name").addTracks(files, texts, texts, texts).build());
        return start();
    }

    @Test
    public void tapShowsTagsOrTitleAndDescription() throws Exception {
        try(TestHttpServer server = new TestHttpServer().serve("/a", 200, "audio/mpeg", "x").serve("/b", 200, "audio/mpeg", "x")) {
            ShadowMediaMetadataRetriever.addMetadata(server.url("/a"), METADATA_KEY_TITLE, "Song");
            ShadowMediaMetadataRetriever.addMetadata(server.url("/a"), METADATA_KEY_ARTIST, "Singer");
            ShadowMediaMetadataRetriever.addMetadata(server.url("/a"), METADATA_KEY_ALBUM, "Record");
            // /a has three tags; reading /b throws, so it has none and only its description is
            // shown.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(server.url("/b")), new IllegalArgumentException());
            Audio85950 audio = launch(server, "/a", "/b");

            AlertDialog dialog = tap(audio, 0);
            // The dialog title is the playlist title T0, not the tag title Song.
            assertEquals("T0", shadowOf(dialog).getTitle());
            assertEquals("Title: Song\nArtist: Singer\nAlbum: Record\nDescription: T0", shadowOf(dialog).getMessage());
            assertTrue(audio.trackInfoReady);

            dialog = tap(audio, 1);
            assertEquals("T1", shadowOf(dialog).getTitle());
            assertEquals("Description: T1", shadowOf(dialog).getMessage());
        }
    }

    @Test
    public void tapOnNoAudioOrMissingTrackShowsToast() throws Exception {
        // A text/html page is no audio and a 404 is an HTTP error; both must end in the same
        // toast, with dialog 3 removed and no track info ready.
        try(TestHttpServer server = new TestHttpServer().serve("/page", 200, "text/html", "<html/>").serve("/gone", 404, "text/plain", "")) {
            Audio85950 audio = launch(server, "/page", "/gone");
            for(int i = 0; i < 2; i++) {
                assertNull(tap(audio, i));
                assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
                assertNull(shadowOf(audio).getDialogById(3));
                assertFalse(audio.trackInfoReady);
            }
        }
    }
}
