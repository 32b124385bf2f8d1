package com.telsara.music.davido;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast, using audio as the toast's Context.
 */
final class UnableToGetTrackInfoTask implements Runnable {
  final Audio618953 audio;
  UnableToGetTrackInfoTask(Audio618953 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(Audio618953.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
