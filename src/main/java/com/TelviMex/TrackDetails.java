/*
 * Holds the artist, title and album tags read from one track, fixed at construction.
 */
package com.TelviMex;

/** The tags read from a track. */
public class TrackDetails {
    public final String artist;
    public final String title;
    public final String album;

    TrackDetails(String artist, String title, String album) {
        this.artist = artist;
        this.title = title;
        this.album = album;
    }
}
