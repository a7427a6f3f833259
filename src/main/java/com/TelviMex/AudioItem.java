package com.TelviMex;

/**
 * One track of a playlist: where its audio is (a URL or a path), its title, description and
 * track type.
 */
public class AudioItem {
    public final String location;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String location, String title, String description, String trackType) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
