/*
 * Adapts OnlineMetadataTask.ResultCallback to the Audio451257 activity. It holds the item being
 * looked up, so a success reaches Audio451257.onTrackInfo together with that item.
 */
package com.drasania.mp3;

final class OnlineTrackInfoCallback implements OnlineMetadataTask.ResultCallback {
    final Audio451257 audio;
    final AudioItem item;

    OnlineTrackInfoCallback(Audio451257 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onSuccess(TrackInfo trackInfo) {
        Audio451257.onTrackInfo(audio, item, trackInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 store the message on the activity; any other code is dropped
        // without a trace.
        if ((errorCode == -3) || (errorCode == -1)) {
            audio.errorMessage = errorMessage;
        }
    }
}
