/*
 * Stand-in for the SingEngine SDK's engine (com.xs, a vendor's native speech-scoring SDK that no
 * registry serves), with only the calls the app makes. It keeps and checks its settings, checks
 * the warrant's expiry (epoch seconds) against the clock at every start, and scores 16 kHz 16-bit
 * mono PCM, from a file or from the microphone, against the reference text from the audio itself:
 * speech is found by the energy of 20 ms frames, and the speech span is shared among the words of
 * the reference text by their expected lengths; a word scores by how much of its share is speech.
 * Keys and warrants are kept, not verified: the stand-in has no server.
 */
package com.xs;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.constraint.CoreProvideTypeEnum;
import com.constraint.ResultBody;
import com.xs.impl.OnRealTimeResultListener;
import com.xs.impl.WarrantIdNeedUpdateCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingEngine {
    public static final int ERROR_WARRANT = 60001;
    public static final int ERROR_AUDIO = 60002;
    public static final int ERROR_RECORD = 60003;

    private static final String TAG = "SingEngine";
    private static final int SAMPLE_RATE = 16000;
    private static final int FRAME = SAMPLE_RATE / 50;
    /** A 20 ms frame whose root mean square is above this is speech. */
    private static final double SPEECH_RMS = 500;
    private static final int FRONT_VAD_MS = 3000;
    private static final int BACK_VAD_MS = 2000;

    private final Context context;
    private OnRealTimeResultListener listener;
    private WarrantIdNeedUpdateCallback warrantCallback;
    private CoreProvideTypeEnum serverType;
    private long logLevel;
    private boolean logEnabled;
    private String warrantId;
    private long expireTime;
    private String wavFolder;
    private String lastWav;
    private JSONObject initCfg;
    private JSONObject startCfg;
    private boolean created;
    private volatile Session session;

    private static class Session {
        final JSONObject request;
        volatile boolean stopRequested;
        volatile boolean cancelled;

        Session(JSONObject request) {
            this.request = request;
        }
    }

    private SingEngine(Context context) {
        this.context = context;
    }

    public static SingEngine newInstance(Context context) {
        return new SingEngine(context);
    }

    public void setListener(OnRealTimeResultListener listener) {
        this.listener = listener;
    }

    public void setWarrantIdNeedUpdateCallback(WarrantIdNeedUpdateCallback callback) {
        this.warrantCallback = callback;
    }

    public void setServerType(CoreProvideTypeEnum serverType) {
        this.serverType = serverType;
    }

    public void setLogLevel(long level) {
        this.logLevel = level;
    }

    public void switchLog(boolean enabled, boolean toFile) {
        this.logEnabled = enabled;
    }

    public void setAuthInfo(String warrantId, long expireTime) {
        this.warrantId = warrantId;
        this.expireTime = expireTime;
    }

    public void setWavPath(String folder) {
        this.wavFolder = folder;
    }

    /** The wav of the latest scored session, or the folder before any. */
    public String getWavPath() {
        return lastWav != null ? lastWav : wavFolder;
    }

    public JSONObject buildInitJson(String appKey, String secretKey) throws JSONException {
        return new JSONObject().put("appKey", appKey).put("secretKey", secretKey)
                .put("provideType", String.valueOf(serverType)).put("logLevel", logLevel);
    }

    public void setNewCfg(JSONObject cfg) {
        this.initCfg = cfg;
    }

    public void createEngine() {
        if (context == null) {
            throw new IllegalStateException("no context");
        }
        if (listener == null || serverType == null || wavFolder == null) {
            throw new IllegalStateException("listener, server type and wav path must be set");
        }
        if (initCfg == null || initCfg.optString("appKey").isEmpty() || initCfg.optString("secretKey").isEmpty()) {
            throw new IllegalStateException("init config needs appKey and secretKey");
        }
        File folder = new File(wavFolder);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IllegalStateException("cannot create " + wavFolder);
        }
        created = true;
        listener.onReady();
    }

    public JSONObject buildStartJson(String userId, JSONObject request) throws JSONException {
        JSONObject app = new JSONObject().put("userId", userId).put("warrantId", warrantId);
        JSONObject audio = new JSONObject().put("audioType", "wav").put("sampleRate", SAMPLE_RATE)
                .put("channel", 1).put("sampleBytes", 2);
        return new JSONObject().put("app", app).put("audio", audio).put("request", request);
    }

    public void setStartCfg(JSONObject cfg) {
        JSONObject request = cfg.optJSONObject("request");
        if (request == null || request.optString("coreType").isEmpty() || request.optString("refText").isEmpty()) {
            throw new IllegalArgumentException("start config needs request.coreType and request.refText");
        }
        this.startCfg = cfg;
    }

    /** Records from the microphone until stop(), a VAD time-out or cancel(). */
    public void start() {
        Session current = begin();
        if (current == null) {
            return;
        }
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), FRAME * 2);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            throw new IllegalStateException("microphone not available");
        }
        recorder.startRecording();
        new Thread(() -> record(current, recorder), TAG).start();
    }

    /** Scores a 16 kHz 16-bit mono PCM file. */
    public void startWithPCM(String path) {
        Session current = begin();
        if (current == null) {
            return;
        }
        new Thread(() -> {
            listener.onBegin();
            byte[] pcm;
            try {
                pcm = Files.readAllBytes(Paths.get(path));
            } catch (IOException | RuntimeException e) {
                listener.onEnd(new ResultBody(ERROR_AUDIO, "cannot read audio " + path + ": " + e));
                return;
            }
            finish(current, pcm);
        }, TAG).start();
    }

    public void stop() {
        Session current = session;
        if (current != null) {
            current.stopRequested = true;
        }
    }

    public void cancel() {
        Session current = session;
        if (current != null) {
            current.cancelled = true;
        }
    }

    @Override
    public String toString() {
        return "SingEngine{serverType=" + serverType + ", created=" + created + ", wavPath=" + wavFolder + "}";
    }

    /** The checks every start makes; null when the warrant stops the session. */
    private Session begin() {
        if (!created || startCfg == null) {
            throw new IllegalStateException("engine not created or no start config");
        }
        if (warrantId == null || warrantId.isEmpty() || expireTime * 1000 <= System.currentTimeMillis()) {
            log("warrant missing or expired");
            if (warrantCallback != null) {
                warrantCallback.onWarrantIdNeedUpdate();
            }
            listener.onEnd(new ResultBody(ERROR_WARRANT, "warrant missing or expired"));
            return null;
        }
        Session current = new Session(startCfg.optJSONObject("request"));
        session = current;
        return current;
    }

    private void record(Session current, AudioRecord recorder) {
        listener.onBegin();
        java.io.ByteArrayOutputStream audio = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[FRAME * 2];
        int audioMs = 0;
        int lastSpeechMs = -1;
        boolean failed = false;
        boolean frontTimeOut = false;
        while (!current.stopRequested && !current.cancelled) {
            int read = recorder.read(buffer, 0, buffer.length);
            if (read <= 0) {
                failed = true;
                break;
            }
            audio.write(buffer, 0, read);
            listener.onRecordingBuffer(buffer, read);
            double rms = rms(toSamples(buffer, read), 0, read / 2);
            listener.onUpdateVolume((int) Math.min(100, rms * 100 / 32768));
            audioMs += read * 1000 / (SAMPLE_RATE * 2);
            if (rms > SPEECH_RMS) {
                lastSpeechMs = audioMs;
            } else if (lastSpeechMs < 0 && audioMs >= FRONT_VAD_MS) {
                listener.onFrontVadTimeOut();
                frontTimeOut = true;
                break;
            } else if (lastSpeechMs >= 0 && audioMs - lastSpeechMs >= BACK_VAD_MS) {
                listener.onBackVadTimeOut();
                break;
            }
        }
        recorder.stop();
        recorder.release();
        listener.onRecordStop();
        if (failed) {
            listener.onEnd(new ResultBody(ERROR_RECORD, "recording failed"));
        } else if (!frontTimeOut) {
            finish(current, audio.toByteArray());
        }
    }

    /** Writes the wav, then reports the score and a successful end, unless the session was cancelled. */
    private void finish(Session current, byte[] pcm) {
        if (current.cancelled) {
            return;
        }
        try {
            String tokenId = UUID.randomUUID().toString().replace("-", "");
            String wav = new File(wavFolder, tokenId + ".wav").getAbsolutePath();
            writeWav(wav, pcm);
            lastWav = wav;
            JSONObject result = score(toSamples(pcm, pcm.length), current.request);
            if (current.cancelled) {
                return;
            }
            listener.onResult(new JSONObject().put("tokenId", tokenId).put("audioUrl", wav)
                    .put("refText", current.request.optString("refText")).put("result", result));
            listener.onEnd(new ResultBody(0, "success"));
        } catch (IOException | JSONException e) {
            listener.onEnd(new ResultBody(ERROR_AUDIO, "cannot score: " + e));
        }
    }

    static JSONObject score(short[] samples, JSONObject request) throws JSONException {
        int frames = samples.length / FRAME;
        boolean[] speech = new boolean[frames];
        int first = -1;
        int last = -1;
        for (int f = 0; f < frames; f++) {
            speech[f] = rms(samples, f * FRAME, FRAME) > SPEECH_RMS;
            if (speech[f]) {
                last = f;
                if (first < 0) {
                    first = f;
                }
            }
        }
        List<String> words = words(request.optString("refText"));
        double[] expected = new double[words.size()];
        double expectedMs = 0;
        for (int i = 0; i < expected.length; i++) {
            expected[i] = expectedMs(words.get(i));
            expectedMs += expected[i];
        }
        int spanFrames = first < 0 ? 0 : last - first + 1;
        boolean phones = request.optInt("outputPhones") == 1;
        JSONArray details = new JSONArray();
        double wordSum = 0;
        int spoken = 0;
        double from = first;
        for (int i = 0; i < words.size(); i++) {
            double to = from + spanFrames * expected[i] / expectedMs;
            double wordScore = 100 * speechShare(speech, from, to);
            wordSum += wordScore;
            if (wordScore >= 50) {
                spoken++;
            }
            JSONObject detail = new JSONObject().put("word", words.get(i)).put("score", round(wordScore, request))
                    .put("start", (int) (from * 20)).put("end", (int) (to * 20));
            if (phones) {
                String word = words.get(i);
                int[] codes = word.codePoints().toArray();
                JSONArray phonemes = new JSONArray();
                for (int p = 0; p < codes.length; p++) {
                    double pFrom = from + (to - from) * p / codes.length;
                    double pTo = from + (to - from) * (p + 1) / codes.length;
                    phonemes.put(new JSONObject().put("phoneme", new String(Character.toChars(codes[p])))
                            .put("score", round(100 * speechShare(speech, pFrom, pTo), request)));
                }
                detail.put("phonemes", phonemes);
            }
            details.put(detail);
            from = to;
        }
        double spanMs = spanFrames * 20.0;
        double fluency = spanMs == 0 ? 0 : 100 * Math.min(spanMs, expectedMs) / Math.max(spanMs, expectedMs);
        double pronunciation = words.isEmpty() ? 0 : wordSum / words.size();
        double integrity = words.isEmpty() ? 0 : 100.0 * spoken / words.size();
        double overall = (0.6 * pronunciation + 0.2 * fluency + 0.2 * integrity) * request.optInt("rank", 100) / 100;
        return new JSONObject().put("overall", round(overall, request))
                .put("pronunciation", round(pronunciation, request)).put("fluency", round(fluency, request))
                .put("integrity", round(integrity, request)).put("duration", samples.length * 1000L / SAMPLE_RATE)
                .put("coreType", request.optString("coreType")).put("words", details);
    }

    /** Words of the reference text; each Chinese character counts as a word, punctuation is dropped. */
    private static List<String> words(String refText) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        for (int code : (refText + " ").codePoints().toArray()) {
            boolean ideograph = Character.isIdeographic(code);
            if (Character.isLetterOrDigit(code) && !ideograph || code == '\'') {
                word.appendCodePoint(code);
                continue;
            }
            if (word.length() > 0) {
                words.add(word.toString());
                word.setLength(0);
            }
            if (ideograph) {
                words.add(new String(Character.toChars(code)));
            }
        }
        return words;
    }

    private static double expectedMs(String word) {
        return Character.isIdeographic(word.codePointAt(0)) ? 300 : 150 + 70 * word.length();
    }

    /** The share of the frames in [from, to) that are speech. */
    private static double speechShare(boolean[] speech, double from, double to) {
        int start = (int) Math.floor(from);
        int end = Math.max(start + 1, (int) Math.ceil(to));
        if (start < 0 || end > speech.length) {
            return 0;
        }
        int voiced = 0;
        for (int f = start; f < end; f++) {
            voiced += speech[f] ? 1 : 0;
        }
        return (double) voiced / (end - start);
    }

    private static double round(double value, JSONObject request) {
        double precision = request.optDouble("precision", 1.0);
        return Math.round(value / precision) * precision;
    }

    private static double rms(short[] samples, int from, int count) {
        double sum = 0;
        for (int i = from; i < from + count; i++) {
            sum += (double) samples[i] * samples[i];
        }
        return count == 0 ? 0 : Math.sqrt(sum / count);
    }

    private static short[] toSamples(byte[] pcm, int length) {
        short[] samples = new short[length / 2];
        ByteBuffer.wrap(pcm, 0, length / 2 * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    private static void writeWav(String path, byte[] pcm) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes("US-ASCII")).putInt(36 + pcm.length).put("WAVEfmt ".getBytes("US-ASCII"))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes("US-ASCII")).putInt(pcm.length);
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(header.array());
            out.write(pcm);
        }
    }

    private void log(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        }
    }
}
