package com.TelviMex;

final class Audio85950$17 implements TrackDetailsListener {
    final Audio85950 audio;
    final AudioItem item;

    Audio85950$17(Audio85950 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(final TrackDetails info) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        Audio85950.access$4900(audio);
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
        audio.trackComment = "";
        audio.itemDescription = item.description;
        Audio85950.access$4700(audio);
        // Set only after every field is filled, just before dialog 2 is shown.
        audio.trackInfoReady = true;
        Audio85950.access$5100(audio);
        audio.showDialog(2);
    }
}
