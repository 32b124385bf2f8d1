package com.telsara.music.davido;

final class TrackInfoResultListener implements TrackInfoListener {
  final Audio618953 audio;
  final AudioItem item;

  TrackInfoResultListener(Audio618953 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // The progress dialog is removed before the fields are filled. A null trackInfo blanks artist,
    // album and year, so values from a previous track never show.
    audio.removeDialog(Audio618953.DIALOG_GETTING_TRACK_INFO);
    audio.clearTrackInfo();
    audio.trackTitle = item.title;
    if (trackInfo != null) {
      audio.trackArtist = trackInfo.artist;
      audio.trackAlbum = trackInfo.album;
      audio.trackYear = trackInfo.year;
    }
    else {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
    }
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    audio.updateTrackInfoViews();
    // All fields are set before the dialog is prepared and the info dialog is shown.
    audio.showingTrackInfo = true;
    audio.prepareTrackInfoDialog();
    audio.showDialog(Audio618953.DIALOG_TRACK_INFO);
  }
}
