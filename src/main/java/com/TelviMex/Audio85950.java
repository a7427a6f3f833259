/*
 * Lists the titles of the playlist that the playlist manager currently holds, and shows the stored
 * details of a tapped track. On creation it registers for the manager's local broadcasts. If no
 * playlist is current, it starts a load of the saved file; a not-loaded broadcast then triggers an
 * expansion of the shipped resource arrays, while loaded and expanded broadcasts redraw the list.
 * A tap shows a progress dialog and runs a blocking TrackInfoRequest on a worker thread. On
 * success the tags are read on that same thread, and the static helper classes then fill the
 * shared string fields on the main thread, build the dialog text and recreate the info dialog
 * before showing it. A failed request removes the progress dialog and shows a toast.
 */
package com.TelviMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: the playlist artwork above the list of the current playlist's tracks. Without
 * a playlist it has the playlist manager load the saved one, or else expand the shipped one and
 * save it. Tapping a track fetches its info and shows it in a dialog.
 */
public class Audio85950 extends Activity {
    /** the file the playlist is loaded from and saved to */
    static final String PLAYLIST_FILENAME = "playlist.json";

    /**
     * Dialog ids given to showDialog and removeDialog; onCreateDialog switches on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Filled on the main thread by ShowTrackDetails or ShowTrackWithoutDetails; itemTitle becomes
     * the info dialog's title, and the rest feed buildTrackInfoText.
     */
    String itemTitle;
    String trackArtist;
    String trackTitle;
    String trackAlbum;
    String trackComment;
    String itemDescription;
    /** the message of the last failed fetch; cleared when a fetch is over */
    String trackInfoError;
    /**
     * Set false when a fetch starts and true once the dialog text has been built.
     */
    boolean trackInfoReady;
    /** the text of dialog 2, built by buildTrackInfoText */
    private String trackInfoText;

    /**
     * Taken in the same call that sets the adapter, so a clicked position always indexes the list
     * whose titles are on screen, even if the manager's current playlist changes later.
     */
    private Playlist shownPlaylist;
    private ListView trackList;
    private LocalBroadcastManager localBroadcastManager;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Comparing from the constant keeps a null action from throwing; a null action falls
            // through to showTracks.
            if(Audio85950_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED_BROADCAST.equals(intent.getAction())) {
                expandShippedPlaylist();
            }
            else {
                // LOADED and EXPANDED, the other two registered actions, both redraw the list.
                showTracks();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio85950);

        trackList = findViewById(R.id.tracks);
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks only arrive once showTracks has set an adapter, so shownPlaylist is
                // assigned by then; titles were added in track order, so position maps straight to
                // the track.
                getTrackInfo(shownPlaylist.tracks.get(position));
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(Audio85950_PlaylistManager.ACTION_PLAYLIST_LOADED_BROADCAST);
        filter.addAction(Audio85950_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
        filter.addAction(Audio85950_PlaylistManager.ACTION_PLAYLIST_EXPANDED_BROADCAST);
        // the manager's broadcasts carry this category
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before any service is started, so a broadcast sent by a quick
        // load is not missed; local broadcasts are not kept for late receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(playlistReceiver, filter);

        // A playlist already held, for example after the activity is recreated, is shown at once
        // without reloading.
        if(Audio85950_PlaylistManager.getCurrentPlaylist() == null) {
            startService(Audio85950_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        }
        else {
            showTracks();
        }
        // The cache service is started on every creation, in either branch.
        startService(new Intent("com.TelviMex.AudioCache.action.START", null, this, AudioCacheService.class));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the manager drops its reference to this
        // activity's receiver.
        localBroadcastManager.unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** No saved playlist: the shipped tracks are expanded into one holding the app's metadata. */
    private void expandShippedPlaylist() {
        // An Expander without an addTracks call builds a playlist with id and name and an empty
        // track list; it becomes current before the expand request is sent.
        Audio85950_PlaylistManager.setCurrentPlaylist(new Playlist.Expander(getString(R.string.playlist_id), getString(R.string.playlist_name)).build());

        Intent intent = new Intent(Audio85950_PlaylistManager.ACTION_EXPAND, null, this, Audio85950_PlaylistManager.class);
        // Parallel resource arrays: the same index in each gives one track's file, title,
        // description and type.
        intent.putExtra(Audio85950_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audio85950_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audio85950_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audio85950_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        // Asks for the expanded playlist to be saved under the same file name that onCreate loads
        // from.
        intent.putExtra(Audio85950_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(Audio85950_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        startService(intent);
    }

    private void showTracks() {
        shownPlaylist = Audio85950_PlaylistManager.getCurrentPlaylist();
        List<String> titles = new ArrayList<String>();
        for(AudioItem item : shownPlaylist.tracks) {
            titles.add(item.title);
        }
        trackList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    /** Shows dialog 3 while a worker thread requests the track's info. */
    private void getTrackInfo(final AudioItem item) {
        trackInfoReady = false;
        // showDialog must run on the main thread, so the progress dialog appears before the worker
        // starts.
        showDialog(DIALOG_GETTING_TRACK_INFO);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // execute blocks; on success the listener's onTrackInfo runs readTrackDetails on
                // this thread before true comes back. On false, onError has already run and the
                // toast is posted to the main thread.
                if(!new TrackInfoRequest(item.location, new TrackInfoListener(Audio85950.this, item)).execute()) {
                    runOnUiThread(new ShowTrackInfoFailed(Audio85950.this));
                }
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO:
                // The dialog captures itemTitle and trackInfoText when it is created, and
                // showDialog reuses a created dialog, which is why the text is rebuilt and the
                // dialog removed before each show.
                return new AlertDialog.Builder(this)
                        .setTitle(itemTitle)
                        .setMessage(trackInfoText)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                // Each outcome removes rather than dismisses this dialog, so it is created afresh
                // for the next tap.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The track info arrived. Called on the request's worker thread, so the tags are read here,
     * off the main thread; the result is handed on on the main thread.
     */
    static void readTrackDetails(final Audio85950 audio, final AudioItem item, final TrackInfo info) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackDetails details = null;
        try {
            retriever.setDataSource(info.location);
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            // details stays null when none of the three tags exists; with only an album tag it
            // becomes TrackDetails(null, null, album), and the null fields are later skipped by
            // appendLine.
            if((artist != null) || (title != null) || (album != null)) {
                details = new TrackDetails(artist, title, album);
            }
        }
        catch(RuntimeException e) {
            // setDataSource or extractMetadata threw, for example on an unreadable source; the
            // track is shown without tags, and the finally block still releases the retriever
            // before the return.
            audio.runOnUiThread(new ShowTrackWithoutDetails(audio, item));
            return;
        }
        finally {
            try {
                retriever.release();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }

        // A final copy, so the anonymous Runnable can capture the result.
        final TrackDetails result = details;
        audio.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ShowTrackDetails(audio, item).onTrackDetails(result);
            }
        });
    }

    /** Builds the text of dialog 2 from the track fields: one labelled line each, empty ones left out. */
    static void buildTrackInfoText(Audio85950 audio) {
        StringBuilder text = new StringBuilder();
        audio.appendLine(text, R.string.track_info_title, audio.trackTitle);
        audio.appendLine(text, R.string.track_info_artist, audio.trackArtist);
        audio.appendLine(text, R.string.track_info_album, audio.trackAlbum);
        audio.appendLine(text, R.string.track_info_comment, audio.trackComment);
        audio.appendLine(text, R.string.track_info_description, audio.itemDescription);
        audio.trackInfoText = text.toString();
    }

    private void appendLine(StringBuilder text, int label_res_id, String value) {
        // isEmpty is true for null and "", so missing fields add no line. A newline is added only
        // between lines: title "Intro" and description "Live" give two labelled lines joined by
        // one newline.
        if(!TextUtils.isEmpty(value)) {
            if(text.length() > 0) {
                text.append('\n');
            }
            // The label resource is formatted with the value as its argument.
            text.append(getString(label_res_id, value));
        }
    }

    /** The fetch is over. */
    static void clearTrackInfoError(Audio85950 audio) {
        audio.trackInfoError = null;
    }

    /** Forgets dialog 2, so that the next showDialog(DIALOG_TRACK_INFO) builds it with the new text. */
    static void removeTrackInfoDialog(Audio85950 audio) {
        audio.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Called on the worker thread that runs the request.
     */
    static final class TrackInfoListener implements TrackInfoRequest.Listener {
        final Audio85950 audio;
        final AudioItem item;

        TrackInfoListener(Audio85950 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            readTrackDetails(audio, item, info);
        }

        @Override
        public final void onError(final String message, final int error_id) {
            // only the not-audio and unreadable errors keep their message
            if((error_id == TrackInfoRequest.ERROR_NOT_AUDIO) || (error_id == TrackInfoRequest.ERROR_UNREADABLE)) {
                audio.trackInfoError = message;
            }
        }
    }

    /**
     * Runs on the main thread, posted by readTrackDetails.
     */
    static final class ShowTrackDetails implements TrackDetailsListener {
        final Audio85950 audio;
        final AudioItem item;

        ShowTrackDetails(Audio85950 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackDetails(final TrackDetails info) {
            // Dismisses the progress dialog and forgets it.
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            clearTrackInfoError(audio);
            audio.itemTitle = item.title;
            if(info != null) {
                audio.trackArtist = info.artist;
                audio.trackTitle = info.title;
                audio.trackAlbum = info.album;
            }
            else {
                audio.trackArtist = "";
                audio.trackTitle = "";
                audio.trackAlbum = "";
            }
            // trackComment is set to "" on every path, so its line never appears.
            audio.trackComment = "";
            audio.itemDescription = item.description;
            buildTrackInfoText(audio);
            audio.trackInfoReady = true;
            // Must come before showDialog, or the dialog created for an earlier track would be
            // shown with stale text.
            removeTrackInfoDialog(audio);
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Used when the tags cannot be read; it fills the fields as ShowTrackDetails does for null
     * details.
     */
    static final class ShowTrackWithoutDetails implements Runnable {
        final Audio85950 audio;
        final AudioItem item;

        ShowTrackWithoutDetails(Audio85950 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            clearTrackInfoError(audio);
            removeTrackInfoDialog(audio);
            audio.itemTitle = item.title;
            audio.trackArtist = "";
            audio.trackTitle = "";
            audio.trackAlbum = "";
            audio.trackComment = "";
            audio.itemDescription = item.description;
            buildTrackInfoText(audio);
            audio.trackInfoReady = true;
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Runs when execute returns false; the track fields and any created info dialog are left as
     * they were.
     */
    static final class ShowTrackInfoFailed implements Runnable {
        final Audio85950 audio;

        ShowTrackInfoFailed(Audio85950 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
