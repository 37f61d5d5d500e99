/*
 * Runnable counterpart of ShowTrackMetadata for an item whose tags are not read: it needs no
 * lookup result and opens the same track info dialog. It must run on the main thread, because it
 * removes and shows dialogs on the activity.
 */
package com.drasania.mp3;

final class ShowUntaggedTrackInfo implements Runnable {
    final Audio451257 audio;
    final AudioItem item;

    ShowUntaggedTrackInfo(Audio451257 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This ends the same way as a result without metadata: only the name and path come from
        // the item, and every tag field is empty.
        audio.removeDialog(Audio451257.DIALOG_GETTING_TRACK_INFO);
        Audio451257.clearTrackState(audio);
        // Here the display is refreshed right after clearing, before the new fields are filled in.
        Audio451257.refreshTrackDisplay(audio);
        audio.trackInfoTitle = item.displayName;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.genre = "";
        audio.trackInfoDescription = "";
        audio.path = item.path;
        Audio451257.refreshTrackFields(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(Audio451257.DIALOG_TRACK_INFO_ID);
    }
}
