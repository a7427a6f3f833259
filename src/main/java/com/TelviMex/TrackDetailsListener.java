package com.TelviMex;

/** Receives the tags read from a track, or null when the track has none. */
interface TrackDetailsListener {
    void onTrackDetails(TrackDetails info);
}
