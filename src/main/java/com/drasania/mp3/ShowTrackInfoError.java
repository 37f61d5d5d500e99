/*
 * A Runnable bound to one Audio451257 instance. run removes a dialog and shows a toast, so it must
 * run on the main thread.
 */
package com.drasania.mp3;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
    final Audio451257 audio;

    ShowTrackInfoError(Audio451257 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes the progress dialog and shows a toast instead of the track info dialog.
        audio.removeDialog(Audio451257.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
