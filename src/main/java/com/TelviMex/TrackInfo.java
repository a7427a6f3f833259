package com.TelviMex;

/** What a TrackInfoRequest found: where the track's audio can be read from. */
public class TrackInfo {
    public final String location;

    TrackInfo(String location) {
        this.location = location;
    }
}
