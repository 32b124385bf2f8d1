package com.telsara.music.davido;

final class TrackLoadListener implements StreamStatsLoader.LoadListener {


  final Audio618953 audio;
  final AudioItem item;

  TrackLoadListener(Audio618953 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamStats stats) {
    audio.showTrackInfo(item, stats);
  }


  @Override
  public final void onError(String uri, int error) {
    // Only a page that is not statistics keeps the stream's uri in lastBadHtml. Other errors are
    // dropped without any other effect.
    if (error == StreamStatsLoader.BAD_STATISTICS || error == StreamStatsLoader.NOT_STATISTICS) {
      audio.lastBadHtml = uri;
    }
  }

}
