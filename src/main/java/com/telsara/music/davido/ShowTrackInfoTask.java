package com.telsara.music.davido;

/**
 * Shows the track info dialog with only the item's title and description; all other track fields
 * are cleared. Unlike TrackInfoResultListener, the dialog is prepared before the fields are filled.
 */
final class ShowTrackInfoTask implements Runnable {
  final Audio618953 audio;
  final AudioItem item;

  ShowTrackInfoTask(Audio618953 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(Audio618953.DIALOG_GETTING_TRACK_INFO);
    audio.clearTrackInfo();
    audio.prepareTrackInfoDialog();
    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackYear = "";
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.showDialog(Audio618953.DIALOG_TRACK_INFO);
  }
}
