package com.TelviMex;

/**
 * Keeps the playlist to play. Playback itself is not part of this code: the playlist manager only
 * tells it which playlist was loaded and which one an expansion built.
 */
public class AudioService {
    static Playlist playlist = null;

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** The expanded playlist replaces the one held. */
    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
