/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, reporting each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static helpers such as
 * readStatus and isExpanding let other components check progress without a service reference. The
 * last loaded or expanded playlist sits in a static field that expand and save read; an expand
 * fails with ERROR_EXPANDING while it is null. A cancel intent is caught in onStartCommand on the
 * main thread, where it flags the running file task or expander and stops the service.
 */
package com.TelviMex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio85950_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.TelviMex.Audio85950.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.TelviMex.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX +"action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
    static final String ACTION_PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Carries the PlaylistStatus name, so receivers can tell a stale, missing or failed playlist
     * apart.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Age limit in milliseconds for a loaded file; 0 or less turns the age check off, and when the
     * extra is absent onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Status is stored in this file, not only in the field, so the static helpers can read it from
     * any ContextWrapper.
     */
    private static final String STATUS_PREFS_NAME = "com.TelviMex.Audio85950.PlaylistManager";
    private static final String STATUS_PREFS_TAG_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance, since IntentService stops itself once its queue
     * is empty; shared with the static getter and setter.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * set them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.FileTask fileTask;
    private volatile Playlist.Expander expandTask;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Returns null for every outcome but a fresh playlist. A cancelled or FAILED task leaves the
     * status untouched, still LOADING from onHandleIntent. Age is measured from the task's
     * timestamp: with a one-day max_age (86,400,000 ms), a file written two days ago is STALE, and
     * so is a timestamp in the future, which gives a negative age.
     */
    private Playlist loadPlaylist(final String filename, final long max_age) {
        Playlist playlist = null;
        // Stored in the field before loading so a cancel arriving meanwhile can mark this task.
        fileTask = new Playlist.FileTask();

        if(fileTask != null) {
            try {
                final long date = System.currentTimeMillis();
                fileTask.load(this, filename);

                if(fileTask.isCancelled() || (fileTask.state == Playlist.FileTask.State.FAILED)) {
                    playlist = null;
                }
                else {
                    final long age = (date - fileTask.timestamp);

                    if((max_age > 0) && ((age < 0) || (age > max_age))) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        playlist = new Playlist(fileTask, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist as soon as it is built, before the loaded
                        // broadcast goes out and before it becomes current.
                        AudioService.playlistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException fnf_e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    private void putStatus(final String tag, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);

        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {
                editor.putString(tag, status.name());
                // commit writes synchronously, so a readStatus call right after setStatus sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus new_status) {
        status = new_status;
        putStatus(STATUS_PREFS_TAG_STATUS, status);
    }

    private void sendPlaylistSavedBroadcast(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast.
     * The save task is held in fileTask, and onDestroy does not cancel it while the status is
     * SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if((playlist != null) && (filename != null) && !filename.equals("")) {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.FileTask(playlist);
            if(fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, filename);
                // SAVED is stored before the broadcast so receivers that read the status see the
                // final state.
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(filename);
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void sendErrorBroadcast(final String filename, final String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which failure occurred; filename and id are added
        // only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio85950_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so loads built here accept a file of any
        // age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static PlaylistStatus readStatus(ContextWrapper context_wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context_wrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);

        if((preferences != null) && preferences.contains(STATUS_PREFS_TAG_STATUS)) {
            // Round-trips the name written by putStatus; with nothing stored the result is
            // UNKNOWN.
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFS_TAG_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Each helper reads the stored status, so it works from any ContextWrapper without binding to
     * the service.
     */
    static boolean isExpanding(ContextWrapper context_wrapper) {
        PlaylistStatus status = readStatus(context_wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context_wrapper) {
        PlaylistStatus status = readStatus(context_wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context_wrapper) {
        PlaylistStatus status = readStatus(context_wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Audio85950_PlaylistManager() {
        super("Audio85950_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int start_id) {
        // Runs on the main thread, possibly while an earlier job is still on the worker;
        // onHandleIntent checks the flag and task states after that job returns.
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never cleared, so any LOAD or EXPAND later handled by this same instance
            // reports a cancellation.
            cancelled = true;
            if(fileTask != null) {
                fileTask.state = Playlist.FileTask.State.CANCELLED;
            }
            if(expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, start_id);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; pending or running loads and expansions are
        // cancelled as the service goes away.
        if((status != PlaylistStatus.SAVING) && (fileTask != null) &&
                ((fileTask.state == Playlist.FileTask.State.PENDING) || (fileTask.state == Playlist.FileTask.State.RUNNING))) {
            fileTask.state = Playlist.FileTask.State.CANCELLED;
        }
        if((expandTask != null) &&
                ((expandTask.state == Playlist.Expander.State.PENDING) || (expandTask.state == Playlist.Expander.State.RUNNING))) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                if((filename == null) || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, max_age);

                    // Cancellation takes precedence over a result, and an expander cancelled by an
                    // earlier cancel counts here too.
                    if(cancelled || ((fileTask != null) && fileTask.isCancelled()) ||
                            ((expandTask != null) && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else if(playlist != null) {
                        if(playlist != null) {
                            Intent loaded_intent = new Intent();
                            loaded_intent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                            loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static current playlist is replaced only on success, so a failed
                            // load keeps the previous one for expand and save.
                            currentPlaylist = playlist;
                            loaded_intent.putExtra(EXTRA_FILENAME, filename);
                            loaded_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(loaded_intent);
                        }
                    }
                    else {
                        // The status extra is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
                        // or still LOADING when the task reported FAILED.
                        Intent not_loaded_intent = new Intent();
                        not_loaded_intent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                        not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        not_loaded_intent.putExtra(EXTRA_STATUS, status.name());
                        not_loaded_intent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(not_loaded_intent);
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current static playlist, copying its id, name and
                // metadata into a new Expander.
                final Playlist original = currentPlaylist;

                if(original != null) {
                    final String playlist_id = original.id;
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;

                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, original.id);
                    }
                    else if(original != null) {
                        Resources resources = getResources();

                        if(resources != null) {
                            expandTask = new Playlist.Expander(original.id, original.name);

                            if(expandTask != null) {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);
                                expandTask.description = original.description;
                                expandTask.album = original.album;
                                expandTask.artist = original.artist;
                                expandTask.artwork = original.artwork;
                                playlist = expandTask.addTracks(files, titles, descriptions, track_types).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                    }

                    // A cancelled expander reports CANCELLED_EXPANDING even if a playlist was
                    // built.
                    if((expandTask != null) && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist_id);
                    }
                    else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which replaces the original.
                        AudioService.playlistExpanded(playlist);

                        if(playlist != null) {
                            Intent expanded_intent = new Intent();
                            expanded_intent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                            expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast, so
                            // receivers calling getCurrentPlaylist see it.
                            currentPlaylist = playlist;
                            expanded_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(expanded_intent);
                        }

                        // Saving runs on this same worker thread after the expanded broadcast, so
                        // its saved or error broadcast comes after it.
                        if(save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlist_id);
                    }
                }
                else {
                    // No current playlist: nothing to expand, and the error carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; it saves whatever playlist the last load,
                // expand or setCurrentPlaylist left current.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }
}
