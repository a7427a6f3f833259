package com.TelviMex;

/**
 * Keeps the playlist to play. Playback itself is not part of this code: the playlist manager only
 * tells it which playlist was loaded and which one an expansion replaced.
 */
public class AudioService {
    private static Playlist playlist = null;

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The expanded playlist replaces the original, so the original is dropped if it is the one
     * held.
     */
    static void playlistExpanded(Playlist original) {
        if(playlist == original) {
            playlist = null;
        }
    }
}
