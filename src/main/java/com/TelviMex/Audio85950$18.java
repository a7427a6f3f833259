package com.TelviMex;

final class Audio85950$18 implements Runnable {
    final Audio85950 audio;
    final AudioItem item;

    Audio85950$18(Audio85950 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio85950.access$4900(audio);
        Audio85950.access$5100(audio);
        audio.itemTitle = item.title;
        audio.trackArtist = "";
        audio.trackTitle = "";
        audio.trackAlbum = "";
        audio.trackComment = "";
        audio.itemDescription = item.description;
        Audio85950.access$4700(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
