package com.TelviMex;

import android.widget.Toast;

final class Audio85950$19 implements Runnable {
    final Audio85950 audio;

    Audio85950$19(Audio85950 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
