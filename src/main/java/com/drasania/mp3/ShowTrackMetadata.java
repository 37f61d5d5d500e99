/*
 * Receives a TrackInfoListener result for one item and fills the activity's track info fields from
 * it before opening the track info dialog. The title and path always come from the item, never
 * from the metadata. The order matters: state is cleared first, then the fields are set,
 * refreshTrackFields runs on them, and only then does the display refresh and the dialog open.
 */
package com.drasania.mp3;

final class ShowTrackMetadata implements TrackInfoListener {
    final Audio451257 audio;
    final AudioItem item;

    ShowTrackMetadata(Audio451257 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        // The progress dialog is removed first, so it is gone before the track info dialog opens
        // at the end.
        audio.removeDialog(Audio451257.DIALOG_GETTING_TRACK_INFO);
        Audio451257.clearTrackState(audio);
        audio.trackInfoTitle = item.displayName;
        // A null result still opens the track info dialog. Artist, album and genre fall back to
        // empty strings, and comment is always cleared.
        audio.trackInfoArtist = (metadata != null ? metadata.artist : "");
        audio.trackInfoAlbum = (metadata != null ? metadata.album : "");
        audio.genre = (metadata != null ? metadata.genre : "");
        audio.trackInfoDescription = "";
        audio.path = item.path;
        Audio451257.refreshTrackFields(audio);
        audio.showingTrackInfo = true;
        Audio451257.refreshTrackDisplay(audio);
        audio.showDialog(Audio451257.DIALOG_TRACK_INFO_ID);
    }
}
