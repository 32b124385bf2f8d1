package com.telsara.music.davido;

/**
 * How the audio player gets its tracks.
 */
enum PlayerType {
    STREAM
}
