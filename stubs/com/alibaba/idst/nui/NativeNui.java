/*
 * Stand-in for the NUI SDK's NativeNui (com.alibaba.idst.nui, a vendor's native TTS library that
 * no registry serves), with only the TTS calls the app makes. It keeps its parameters, loads
 * local voices from the stand-in's own plain voice files, and synthesizes PCM from the text with a
 * tone voice on a worker thread (a little faster than real time), honouring cancel, pause and
 * resume. Credentials are kept but not checked. Every call returns 0 on success; on failure it
 * returns a non-zero code and sets "error_msg".
 *
 * A voice file holds key=value lines: name, sample_rate, pitch (Hz) and char_ms (the length of
 * one spoken character). An online voice (font_name) is a tone voice at 16 kHz whose pitch
 * follows its name.
 */
package com.alibaba.idst.nui;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeNui {
    public static final int ERROR_NOT_INITIALIZED = 140001;
    public static final int ERROR_INVALID_PARAM = 140002;
    public static final int ERROR_VOICE = 140003;
    public static final int ERROR_NO_TASK = 140004;

    private static final int CHUNK_MS = 100;
    /** Synthesis runs this many times faster than the audio plays. */
    private static final int SPEED_UP = 4;

    private final Map<String, String> params = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Object lock = new Object();
    private INativeTtsCallback callback;
    private ExecutorService worker;
    private Voice voice;
    private boolean paused;

    private static class Voice {
        int sampleRate;
        double pitch;
        int charMs;
    }

    private static class Task {
        final String id;
        final String text;
        volatile boolean cancelled;

        Task(String id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    public NativeNui(Constants.ModeType mode) {
        params.put("mode", mode.name());
    }

    public int tts_initialize(INativeTtsCallback callback, String parameters, Constants.LogLevel level, boolean saveLog) {
        synchronized (lock) {
            try {
                JSONObject config = new JSONObject(parameters);
                for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, config.getString(key));
                }
            } catch (JSONException | NullPointerException e) {
                return fail(ERROR_INVALID_PARAM, "invalid parameters: " + e.getMessage());
            }
            if (callback == null) {
                return fail(ERROR_INVALID_PARAM, "no callback");
            }
            String workspace = params.get("workspace");
            if (workspace == null || !new java.io.File(workspace).isDirectory()) {
                return fail(ERROR_INVALID_PARAM, "workspace is not a folder: " + workspace);
            }
            String sdkCode = params.get("sdk_code");
            if (sdkCode == null || sdkCode.isEmpty()) {
                return fail(ERROR_INVALID_PARAM, "sdk_code is required");
            }
            // A voice named in the parameters is loaded when it exists; another may be set later.
            String font = params.get("extend_font_name");
            if (font != null && !font.isEmpty()) {
                loadVoice(font);
            }
            this.callback = callback;
            worker = Executors.newSingleThreadExecutor();
        }
        callback.onTtsLogTrackCallback(level, "tts initialized, workspace " + params.get("workspace"));
        return 0;
    }

    public int setparamTts(String name, String value) {
        synchronized (lock) {
            if (callback == null) {
                return fail(ERROR_NOT_INITIALIZED, "not initialized");
            }
            if (name == null || value == null) {
                return fail(ERROR_INVALID_PARAM, "name and value are required");
            }
            if (name.equals("extend_font_name")) {
                int ret = loadVoice(value);
                if (ret != 0) {
                    return ret;
                }
            } else if (name.equals("font_name")) {
                Voice online = new Voice();
                online.sampleRate = 16000;
                online.pitch = 150 + Math.floorMod(value.hashCode(), 150);
                online.charMs = 120;
                voice = online;
                params.put("model_sample_rate", "16000");
            }
            params.put(name, value);
            return 0;
        }
    }

    public String getparamTts(String name) {
        synchronized (lock) {
            return params.get(name);
        }
    }

    public int getUtf8CharsNum(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length());
    }

    public int startTts(String priority, String taskId, String text) {
        synchronized (lock) {
            if (callback == null) {
                return fail(ERROR_NOT_INITIALIZED, "not initialized");
            }
            if (text == null || text.isEmpty() || taskId == null) {
                return fail(ERROR_INVALID_PARAM, "text and task id are required");
            }
            if (voice == null) {
                return fail(ERROR_VOICE, "no voice set");
            }
            Task task = new Task(taskId, text);
            tasks.add(task);
            Voice taskVoice = voice;
            worker.execute(() -> synthesize(task, taskVoice));
            return 0;
        }
    }

    /** Cancels the task with this id, or every task when the id is empty. */
    public int cancelTts(String taskId) {
        synchronized (lock) {
            if (callback == null) {
                return fail(ERROR_NOT_INITIALIZED, "not initialized");
            }
            for (Task task : tasks) {
                if (taskId.isEmpty() || task.id.equals(taskId)) {
                    task.cancelled = true;
                }
            }
            paused = false;
            lock.notifyAll();
            return 0;
        }
    }

    public int pauseTts() {
        return setPaused(true);
    }

    public int resumeTts() {
        return setPaused(false);
    }

    /** Cancels every task and waits for the worker to end, so no event follows the release. */
    public int tts_release() {
        ExecutorService ended;
        synchronized (lock) {
            if (callback == null) {
                return fail(ERROR_NOT_INITIALIZED, "not initialized");
            }
            for (Task task : tasks) {
                task.cancelled = true;
            }
            tasks.clear();
            paused = false;
            lock.notifyAll();
            ended = worker;
            callback = null;
            voice = null;
        }
        ended.shutdownNow();
        try {
            ended.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }

    private int setPaused(boolean pause) {
        synchronized (lock) {
            if (callback == null) {
                return fail(ERROR_NOT_INITIALIZED, "not initialized");
            }
            if (tasks.isEmpty()) {
                return fail(ERROR_NO_TASK, "no task is running");
            }
            paused = pause;
            lock.notifyAll();
            return 0;
        }
    }

    private int loadVoice(String path) {
        Properties file = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            file.load(in);
            Voice loaded = new Voice();
            loaded.sampleRate = Integer.parseInt(file.getProperty("sample_rate").trim());
            loaded.pitch = Double.parseDouble(file.getProperty("pitch").trim());
            loaded.charMs = Integer.parseInt(file.getProperty("char_ms").trim());
            voice = loaded;
            params.put("model_sample_rate", String.valueOf(loaded.sampleRate));
            return 0;
        } catch (IOException | RuntimeException e) {
            return fail(ERROR_VOICE, "cannot load voice " + path + ": " + e);
        }
    }

    private int fail(int code, String message) {
        params.put("error_msg", message);
        return code;
    }

    /** Runs on the worker: START, the audio in chunks with their volume, then END (or CANCEL). */
    private void synthesize(Task task, Voice voice) {
        INativeTtsCallback target = callback;
        try {
            if (target == null) {
                return;
            }
            if (task.cancelled) {
                target.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_CANCEL, task.id, 0);
                return;
            }
            target.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_START, task.id, 0);
            byte[] audio = render(task.text, voice);
            int chunkBytes = voice.sampleRate * 2 * CHUNK_MS / 1000;
            for (int offset = 0; offset < audio.length; offset += chunkBytes) {
                boolean pausedHere = false;
                while (true) {
                    synchronized (lock) {
                        if (!paused || task.cancelled) {
                            break;
                        }
                        if (pausedHere) {
                            lock.wait();
                            continue;
                        }
                    }
                    pausedHere = true;
                    target.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_PAUSE, task.id, 0);
                }
                if (pausedHere && !task.cancelled) {
                    target.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_RESUME, task.id, 0);
                }
                if (task.cancelled) {
                    target.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_CANCEL, task.id, 0);
                    return;
                }
                int length = Math.min(chunkBytes, audio.length - offset);
                byte[] chunk = new byte[length];
                System.arraycopy(audio, offset, chunk, 0, length);
                target.onTtsDataCallback("", 0, chunk);
                target.onTtsVolCallback(volume(chunk));
                Thread.sleep(CHUNK_MS / SPEED_UP);
            }
            target.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_END, task.id, 0);
        } catch (InterruptedException e) {
            target.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_CANCEL, task.id, 0);
        } finally {
            synchronized (lock) {
                tasks.remove(task);
            }
        }
    }

    /**
     * One tone a character, its pitch moved by the character's code within an octave; white space
     * is a short pause and punctuation a long one.
     */
    static byte[] render(String text, Voice voice) {
        int charSamples = voice.sampleRate * voice.charMs / 1000;
        int[] codes = text.codePoints().toArray();
        short[] pcm = new short[codes.length * charSamples];
        int at = 0;
        for (int code : codes) {
            if (Character.isWhitespace(code)) {
                at += charSamples / 2;
            } else if (!Character.isLetterOrDigit(code)) {
                at += charSamples;
            } else {
                double frequency = voice.pitch * Math.pow(2, (code % 12) / 12.0);
                for (int i = 0; i < charSamples; i++) {
                    double envelope = Math.sin(Math.PI * i / charSamples);
                    double t = (double) i / voice.sampleRate;
                    double wave = 0.7 * Math.sin(2 * Math.PI * frequency * t) + 0.3 * Math.sin(4 * Math.PI * frequency * t);
                    pcm[at + i] = (short) (envelope * wave * 12000);
                }
                at += charSamples;
            }
        }
        byte[] bytes = new byte[at * 2];
        for (int i = 0; i < at; i++) {
            bytes[2 * i] = (byte) pcm[i];
            bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        return bytes;
    }

    /** Peak of the chunk on a 0 to 100 scale. */
    private static int volume(byte[] chunk) {
        int peak = 0;
        for (int i = 0; i + 1 < chunk.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((chunk[i] & 0xff) | (chunk[i + 1] << 8))));
        }
        return peak * 100 / 32768;
    }
}
