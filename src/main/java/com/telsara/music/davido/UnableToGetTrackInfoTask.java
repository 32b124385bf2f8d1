package com.telsara.music.davido;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast, using audio as the toast's Context.
 */
final class UnableToGetTrackInfoTask implements Runnable {
  final Audio618953 audio;
  UnableToGetTrackInfoTask(Audio618953 audio) {
    super();
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
