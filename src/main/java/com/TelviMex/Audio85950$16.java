package com.TelviMex;

/**
 * Receives the track info result for one item and forwards a success to Audio85950 together with
 * that item.
 */
final class Audio85950$16 implements TrackInfoRequest.Listener {
    final Audio85950 audio;
    final AudioItem item;

    Audio85950$16(Audio85950 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        Audio85950.access$3200(audio, item, info);
    }

    @Override
    public final void onError(final String message, final int error_id) {
        // only error codes -3 and -1 keep their message
        if((error_id == -3) || (error_id == -1)) {
            // Any other error code leaves trackInfoError as it was.
            audio.trackInfoError = message;
        }
    }
}
