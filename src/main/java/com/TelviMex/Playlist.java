package com.TelviMex;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, metadata and tracks. FileTask loads and saves one as JSON in a private
 * file of the app; Expander builds one from parallel arrays of track data.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final String description;
    public final String album;
    public final String artist;
    public final String artwork;
    public final List<AudioItem> tracks;

    private Playlist(String id, String name, String description, String album, String artist,
            String artwork, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.artwork = artwork;
        this.tracks = tracks;
    }

    /**
     * Builds the playlist that a finished load read.
     */
    public Playlist(FileTask loaded, Context context) {
        this(loaded.playlist.id, loaded.playlist.name, loaded.playlist.description, loaded.playlist.album,
                loaded.playlist.artist, loaded.playlist.artwork, loaded.playlist.tracks);
    }

    /**
     * Loads or saves a playlist as JSON in a private file of the app. The file holds the time it
     * was saved, read back into timestamp. Setting state to CANCELLED from another thread stops a
     * running load.
     */
    public static class FileTask {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** Time (ms) the file was saved. */
        public long timestamp;
        /** The playlist to save, or the one loaded. */
        private Playlist playlist;

        public FileTask() {
        }

        public FileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return (state == State.CANCELLED);
        }

        /**
         * A missing file throws FileNotFoundException and a read error IOException; content that
         * is not a saved playlist sets FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            if(state == State.PENDING) {
                state = State.RUNNING;
            }
            StringBuilder text = new StringBuilder();
            InputStreamReader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
            try {
                char[] buffer = new char[4096];
                int count;
                while(!isCancelled() && ((count = reader.read(buffer)) != -1)) {
                    text.append(buffer, 0, count);
                }
            }
            finally {
                reader.close();
            }
            if(isCancelled()) {
                return;
            }

            try {
                JSONObject json = new JSONObject(text.toString());
                JSONArray items = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                for(int i = 0; (i < items.length()) && !isCancelled(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    tracks.add(new AudioItem(item.optString("location", null), item.optString("title", null),
                            item.optString("description", null), item.optString("trackType", null)));
                }
                if(isCancelled()) {
                    return;
                }
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.optString("id", null), json.optString("name", null),
                        json.optString("description", null), json.optString("album", null),
                        json.optString("artist", null), json.optString("artwork", null), tracks);
                state = State.FINISHED;
            }
            catch(JSONException e) {
                state = State.FAILED;
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp; throws IOException if the
         * file cannot be written.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            final long now = System.currentTimeMillis();
            String text;
            try {
                JSONArray items = new JSONArray();
                for(AudioItem track : playlist.tracks) {
                    JSONObject item = new JSONObject();
                    item.put("location", track.location);
                    item.put("title", track.title);
                    item.put("description", track.description);
                    item.put("trackType", track.trackType);
                    items.put(item);
                }
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("album", playlist.album);
                json.put("artist", playlist.artist);
                json.put("artwork", playlist.artwork);
                json.put("tracks", items);
                text = json.toString();
            }
            catch(JSONException e) {
                throw new IOException(e);
            }

            OutputStreamWriter writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                writer.write(text);
            }
            finally {
                writer.close();
            }
            timestamp = now;
            state = State.FINISHED;
        }
    }

    /**
     * Builds a playlist with the given id, name and metadata from parallel arrays of track data.
     * A cancel stops the adding of tracks.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile State state = State.PENDING;
        public String description;
        public String album;
        public String artist;
        public String artwork;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per file; the other arrays give, at the same index, its title,
         * description and track type.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] track_types) {
            if(state == State.PENDING) {
                state = State.RUNNING;
            }
            for(int i = 0; (i < files.length) && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], track_types[i]));
            }
            if(!isCancelled()) {
                state = State.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            return new Playlist(id, name, description, album, artist, artwork, tracks);
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return (state == State.CANCELLED);
        }
    }
}
