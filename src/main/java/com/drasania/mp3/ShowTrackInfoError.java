package com.drasania.mp3;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
    final Audio451257 audio;

    ShowTrackInfoError(Audio451257 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a toast instead of dialog 2. Duration 1 is Toast.LENGTH_LONG.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
