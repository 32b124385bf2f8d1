package com.telsara.music.davido;

final class TrackLoadListener implements StreamStatsLoader.LoadListener {


  final Audio618953 audio;
  final AudioItem item;

  TrackLoadListener(Audio618953 audio, AudioItem item) {
    super();
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamStats stats) {
    audio.showTrackInfo(item, stats);
  }


  @Override
  public final void onError(String html, int error) {
    // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other errors are dropped
    // without any other effect.
    if (error == -3 || error == -1) {
      audio.lastBadHtml = html;
    }
  }

}
