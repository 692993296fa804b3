/*
 * What an AudioPlayer reports: playback started, all queued audio played, and the level of the
 * audio being played.
 */
package com.abc.learning.android.aliyuntts;

public interface AudioPlayerCallback {
    void playStart();

    void playOver();

    void playSoundLevel(int level);
}
