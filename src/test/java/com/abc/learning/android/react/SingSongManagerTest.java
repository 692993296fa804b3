/*
 * Tests the oral scoring module through JsHost in three ways: init with a warrant and an expiry
 * time, scoring of PCM files written here, and live recording fed through Robolectric's
 * ShadowAudioRecord. The module answers each call on a reply and reports progress as
 * singSongResult events whose type names the step. The helpers count and wait on these events
 * because scoring finishes on other threads. Init succeeds only once a MainActivity exists, so
 * most tests create one first.
 */
package com.abc.learning.android.react;

import com.abc.learning.android.JsHost;
import com.abc.learning.android.MainActivity;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(JsHost.Runner.class)
public class SingSongManagerTest {
    /**
     * An expiry one hour ahead, in seconds since the epoch, so the warrant stays valid for the
     * whole run.
     */
    private static final String LATER = String.valueOf(System.currentTimeMillis() / 1000 + 3600);
    private JsHost host;
    private SingSongManager sing;

    @Before
    public void setUp() throws Exception {
        host = new JsHost(false);
        sing = host.module(SingSongManager.class);
    }

    private Map<String, Object> init(String time) {
        JsHost.Reply reply = host.reply("init");
        sing.init("warrant", time, reply);
        return ((ReadableMap) reply.last()).toHashMap();
    }

    private Map<String, Object> initWithActivity(String time) {
        Robolectric.buildActivity(MainActivity.class).create();
        return init(time);
    }

    private List<String> types() {
        return host.named("singSongResult").stream().map(e -> (String) e.get("type")).collect(Collectors.toList());
    }

    /**
     * Returns the count-th event of the type. The count matters because results from earlier calls
     * in the same test stay recorded.
     */
    private JsHost.Event waitForType(String type, int count) {
        assertTrue(type, host.waitFor(() -> types().stream().filter(type::equals).count() >= count, 10000));
        return host.named("singSongResult").stream().filter(e -> type.equals(e.get("type"))).skip(count - 1).findFirst().get();
    }

    /** 16 kHz PCM, 100 ms a character: 's' a tone, '-' silence. */
    private String pcm(String pattern) throws Exception {
        // At 16 kHz, each 100 ms character is 1600 samples, or 3200 bytes. The tone steps 0.12
        // radians a sample, about 306 Hz, at amplitude 8000.
        ByteBuffer pcm = ByteBuffer.allocate(pattern.length() * 3200).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < pattern.length() * 1600; i++) {
            pcm.putShort(pattern.charAt(i / 1600) == 's' ? (short) (8000 * Math.sin(i * 0.12)) : 0);
        }
        File file = File.createTempFile("score", ".pcm");
        Files.write(file.toPath(), pcm.array());
        return file.getPath();
    }

    private JSONObject scoreFile(String path, String text, int outputPhones, int count) throws Exception {
        JsHost.Reply reply = host.reply("startScoreWithAudioFile");
        // Resolves true at once. The score arrives later as the count-th onResult, whose path
        // names the saved WAV.
        sing.startScoreWithAudioFile(JavaOnlyMap.of("path", path, "text", text, "type", "sent.eval", "outputPhones", outputPhones), reply);
        assertEquals(true, reply.last());
        JsHost.Event result = waitForType("onResult", count);
        assertTrue(((String) result.get("path")).endsWith(".wav") && new File((String) result.get("path")).isFile());
        return new JSONObject((String) result.get("data")).getJSONObject("result");
    }

    @Test
    public void initNeedsTheActivity() {
        // Clearing the static instance makes init run without an activity. Init answers with code
        // -1 on the reply and also emits an oralEvaluatingStartError event.
        MainActivity.instance = null;
        Map<String, Object> error = init(LATER);
        assertEquals("-1", error.get("code"));
        assertEquals("oralEvaluatingStartError", error.get("type"));
        assertEquals(List.of("oralEvaluatingStartError"), types());
        assertEquals("200", initWithActivity(LATER).get("code"));
    }

    @Test
    public void fileScoreDependsOnAudioAndText() throws Exception {
        initWithActivity(LATER);
        // Two half-second tones separated by gaps match the two words of "hello world". Setting
        // outputPhones to 1 adds phonemes, five of them for the first word.
        String speech = pcm("--sssss-sssss--");
        JSONObject matching = scoreFile(speech, "hello world", 1, 1);
        assertEquals(2, matching.getJSONArray("words").length());
        assertEquals(5, matching.getJSONArray("words").getJSONObject(0).getJSONArray("phonemes").length());
        JSONObject longer = scoreFile(speech, "hello world and many more words to say", 0, 2);
        assertTrue(longer.getDouble("overall") < matching.getDouble("overall"));
        assertFalse(longer.getJSONArray("words").getJSONObject(0).has("phonemes"));
        assertEquals(0, scoreFile(pcm("----------"), "hello world", 0, 3).getDouble("overall"), 0);
        assertTrue(types().containsAll(List.of("onBegin", "onResult")));

        // A missing file is not refused on the reply; the failure arrives later as an
        // oralEvaluatingDidEndError event.
        sing.startScoreWithAudioFile(JavaOnlyMap.of("path", "/no/such.pcm", "text", "hello", "type", "sent.eval"), host.reply("x"));
        waitForType("oralEvaluatingDidEndError", 1);
        JsHost.Reply noText = host.reply("startScoreWithAudioFile");
        sing.startScoreWithAudioFile(JavaOnlyMap.of("path", speech, "text", "", "type", "sent.eval"), noText);
        assertEquals("-1", ((ReadableMap) noText.last()).getString("code"));
    }

    @Test
    public void expiredWarrantAsksForNewOneAndSetAuthRenewsIt() throws Exception {
        // An expiry of 1, long past, still lets init answer 200. The expired warrant only shows
        // when scoring asks for a new one through singSongSetAuth.
        assertEquals("200", initWithActivity("1").get("code"));
        String speech = pcm("sssss");
        sing.startScoreWithAudioFile(JavaOnlyMap.of("path", speech, "text", "hello", "type", "word.eval"), host.reply("x"));
        assertTrue(host.waitFor(() -> host.named("singSongSetAuth").size() == 1, 5000));
        assertEquals("setAuth", host.named("singSongSetAuth").get(0).get("type"));
        waitForType("oralEvaluatingDidEndError", 1);
        assertFalse(types().contains("onResult"));
        sing.setAuth("warrant2", LATER);
        scoreFile(speech, "hello", 0, 1);
    }

    @Test
    public void startScoreWithoutEngineAnswersAuthError() {
        JsHost.Reply reply = host.reply("startScore");
        // Without init, startScore answers onAuthError on the reply and emits only that event.
        sing.startScore(JavaOnlyMap.of("path", "", "text", "hello", "type", "word.eval"), reply);
        assertEquals("onAuthError", ((ReadableMap) reply.last()).getString("type"));
        assertEquals(List.of("onAuthError"), types());
    }

    @Test
    public void recordingOfSilenceEndsWithFrontVadTimeOut() {
        // Drops any custom source, so the recording gets no tone. The module then reports a front
        // VAD timeout and stops recording.
        ShadowAudioRecord.clearSource();
        initWithActivity(LATER);
        JsHost.Reply reply = host.reply("startScore");
        sing.startScore(JavaOnlyMap.of("path", "", "text", "hello", "type", "word.eval"), reply);
        assertEquals("200", ((ReadableMap) reply.last()).getString("code"));
        waitForType("onRecordStop", 1);
        assertEquals(List.of("onBegin", "oralEvaluatingDidVADFrontTimeOut", "onRecordStop"), types());
    }

    @Test
    public void stopScoresTheRecordingAndCancelDropsIt() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int at;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes each 16-bit sample as two little-endian bytes. The field at carries the
                // phase across reads, so the tone stays continuous.
                for (int i = offset; i + 1 < offset + size; i += 2, at++) {
                    short sample = (short) (8000 * Math.sin(at * 0.12));
                    data[i] = (byte) sample;
                    data[i + 1] = (byte) (sample >> 8);
                }
                try {
                    // Pauses for size / 32 ms, which matches 16 kHz 16-bit mono audio at 32 bytes
                    // a millisecond. For example, 3200 bytes take 100 ms.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        initWithActivity(LATER);
        ReadableMap request = JavaOnlyMap.of("path", "", "text", "hello", "type", "word.eval");
        sing.startScore(request, host.reply("startScore"));
        waitForType("onBegin", 1);
        // About 300 ms of tone is recorded before stop, which scores it with overall above 0.
        Thread.sleep(300);
        sing.stop(request, host.reply("stop"));
        assertTrue(new JSONObject((String) waitForType("onResult", 1).get("data")).getJSONObject("result").getDouble("overall") > 0);

        sing.startScore(request, host.reply("startScore"));
        waitForType("onBegin", 2);
        // Cancel ends the second recording with onRecordStop but scores nothing. After waiting 200
        // ms, only the first onResult exists.
        sing.cancel(request, host.reply("cancel"));
        waitForType("onRecordStop", 2);
        Thread.sleep(200);
        assertEquals(1, types().stream().filter("onResult"::equals).count());
        ShadowAudioRecord.clearSource();
    }
}
