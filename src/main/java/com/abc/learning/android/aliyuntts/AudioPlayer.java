/*
 * Plays 16-bit mono PCM through an AudioTrack. Chunks handed to setAudioData are queued and
 * written by the player's own thread; isFinishSend(true) marks the end of a task's audio, and once
 * the audio before that mark has played the callback's playOver is called.
 */
package com.abc.learning.android.aliyuntts;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioPlayer {
    private static final String TAG = "AudioPlayer";
    /** Queued after a task's last chunk. */
    private static final byte[] END_OF_DATA = new byte[0];

    private final AudioPlayerCallback callback;
    /**
     * Unbounded, so setAudioData never blocks; chunks wait here until the worker writes them, and
     * stop empties it.
     */
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    /**
     * Guards audioTrack, worker, paused, pausedAt, playedUntil and sampleRate, which the caller's
     * thread and the worker thread both touch.
     */
    private final Object lock = new Object();
    private AudioTrack audioTrack;
    private int sampleRate = 16000;
    private Thread worker;
    private boolean paused = false;
    /** Time (now()) at which the audio written so far has finished playing. */
    private long playedUntil = 0;
    /**
     * Holds now() from when pause began; play adds the paused span to playedUntil so the end
     * estimate moves on by the length of the pause.
     */
    private long pausedAt = 0;

    public AudioPlayer(AudioPlayerCallback callback) {
        this.callback = callback;
    }

    public void setAudioData(byte[] data) {
        // Chunks offered before play are kept and written once a worker starts.
        queue.offer(data);
    }

    /** Starts playback, or resumes it after pause; calling it while playing changes nothing. */
    public void play() {
        boolean started = false;
        synchronized (lock) {
            if (audioTrack == null) {
                audioTrack = createTrack(sampleRate);
            }
            if (paused) {
                paused = false;
                // Example: playedUntil 5000, paused at 4000, resumed at 7000, so playedUntil
                // becomes 8000, still 1000 ms after now.
                playedUntil += now() - pausedAt;
                lock.notifyAll();
            }
            audioTrack.play();
            if (worker == null) {
                // stop sets worker back to null, so the next play starts a fresh thread and
                // reports playStart again.
                worker = new Thread(this::writeLoop, TAG);
                worker.start();
                started = true;
            }
        }
        if (started) {
            // Called outside the lock, so callback code that calls into the player does not run
            // while lock is held.
            callback.playStart();
        }
    }

    public void pause() {
        synchronized (lock) {
            // Pausing before play, or pausing twice, changes nothing, so pausedAt keeps the time
            // of the first pause.
            if (worker != null && !paused) {
                paused = true;
                pausedAt = now();
                audioTrack.pause();
            }
        }
    }

    /** Stops playback and drops the audio still queued. */
    public void stop() {
        synchronized (lock) {
            queue.clear();
            if (worker != null) {
                // The interrupt ends the worker's poll, wait or sleep; a chunk it already took is
                // dropped by its worker != self check.
                worker.interrupt();
                worker = null;
            }
            paused = false;
            if (audioTrack != null) {
                // flush only discards unplayed data on a paused or stopped streaming track, so the
                // pause has to come first.
                audioTrack.pause();
                audioTrack.flush();
                audioTrack.stop();
            }
        }
    }

    public void isFinishSend(boolean isFinish) {
        if (isFinish) {
            synchronized (lock) {
                if (worker != null) {
                    // The end mark is queued only while a worker runs; with no worker no playOver
                    // would follow it.
                    queue.offer(END_OF_DATA);
                }
            }
        }
    }

    public void setSampleRate(int rate) {
        synchronized (lock) {
            if (rate == sampleRate) {
                return;
            }
            sampleRate = rate;
            if (audioTrack != null) {
                // The new track starts idle, so it is started again only when playback was running
                // and not paused.
                boolean wasPlaying = worker != null && !paused;
                audioTrack.release();
                audioTrack = createTrack(rate);
                if (wasPlaying) {
                    audioTrack.play();
                }
            }
        }
    }

    public void releaseAudioTrack() {
        // Stopping first keeps the worker from writing into the track while it is released.
        stop();
        synchronized (lock) {
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
        }
    }

    private static AudioTrack createTrack(int rate) {
        int minSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        return new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, rate / 5), AudioTrack.MODE_STREAM);
    }

    private void writeLoop() {
        Thread self = Thread.currentThread();
        try {
            while (!self.isInterrupted()) {
                // The timeout lets the loop see an interrupt every 100 ms even when no audio
                // arrives.
                byte[] data = queue.poll(100, TimeUnit.MILLISECONDS);
                if (data == null) {
                    continue;
                }
                long waitUntil;
                synchronized (lock) {
                    // While paused the worker waits here; play's notifyAll or stop's interrupt
                    // wakes it.
                    while (paused && worker == self) {
                        lock.wait();
                    }
                    // After stop, possibly followed by play and a new worker, the old worker
                    // returns here instead of writing into the track.
                    if (worker != self) {
                        return;
                    }
                    if (data != END_OF_DATA) {
                        audioTrack.write(data, 0, data.length);
                        // Counting starts at now() when the track has already caught up. Example:
                        // 3200 bytes at 16000 Hz add 1600 samples, 100 ms.
                        playedUntil = Math.max(playedUntil, now())
                                + data.length / 2 * 1000L / sampleRate;
                    }
                    waitUntil = playedUntil;
                }
                if (data == END_OF_DATA) {
                    // The track still plays what was written; the task is over when that has played.
                    long rest = waitUntil - now();
                    if (rest > 0) {
                        Thread.sleep(rest);
                    }
                    callback.playOver();
                } else {
                    // The level is reported as the chunk is written, which can be ahead of what is
                    // heard by up to the track's buffer.
                    callback.playSoundLevel(soundLevel(data));
                }
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "player stopped");
        }
    }

    private static long now() {
        // nanoTime is monotonic, so changes to the wall clock do not move the end estimate.
        return System.nanoTime() / 1_000_000;
    }

    /** Root mean square of the chunk's samples, from 0 (silence) to 100 (full scale). */
    static int soundLevel(byte[] data) {
        long sum = 0;
        int samples = data.length / 2;
        for (int i = 0; i < samples; i++) {
            // Samples are little-endian: the low byte is masked to 0..255, the high byte keeps its
            // sign, and the cast makes a signed 16-bit value.
            int sample = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
            sum += (long) sample * sample;
        }
        // An empty chunk gives 0 instead of dividing by zero; a trailing odd byte is ignored.
        // Example: every sample 32767 gives 32767 * 100 / 32768, truncated to 99.
        return samples == 0 ? 0 : (int) (Math.sqrt((double) sum / samples) * 100 / 32768);
    }
}
