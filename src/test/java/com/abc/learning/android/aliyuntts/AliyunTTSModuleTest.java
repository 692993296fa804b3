/*
 * Exercises the TTS module through a JsHost, which hands each call a promise, records what that
 * promise settles to, and records every event the module emits by name. Each test builds a fresh
 * host and module. Most tests first initialize with the local voice aijia, because speak and the
 * voice setters reject NOT_INITIALIZED before that. The tests then drive speak, pause, resume,
 * stop and release. They wait on onTtsEvent, onTtsAudioFile and onTtsVolume events, which arrive
 * asynchronously, and they read back the WAV files the module writes.
 */
package com.abc.learning.android.aliyuntts;

import com.abc.learning.android.JsHost;
import com.facebook.react.bridge.JavaOnlyMap;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(JsHost.Runner.class)
public class AliyunTTSModuleTest {
    private JsHost host;
    private AliyunTTSModule tts;

    @Before
    public void setUp() throws Exception {
        host = new JsHost(false);
        tts = host.module(AliyunTTSModule.class);
    }

    /**
     * Runs one module method against a fresh reply named what and returns the value that reply
     * last received. The assertions below read a rejection as a string that starts with "reject "
     * followed by its code.
     */
    private Object call(String what, java.util.function.Consumer<com.facebook.react.bridge.Promise> method) {
        JsHost.Reply reply = host.reply(what);
        method.accept(reply.promise());
        return reply.last();
    }

    private void initLocal() {
        assertEquals(true, call("initialize", p -> tts.initialize(JavaOnlyMap.of("voiceName", "aijia"), p)));
    }

    /**
     * Keeps only the event names of one task, in arrival order, so that events from other tasks
     * spoken earlier in the same test do not mix into the comparison.
     */
    private List<String> ttsEvents(String taskId) {
        return host.named("onTtsEvent").stream().filter(e -> taskId.equals(e.get("taskId")))
                .map(e -> (String) e.get("event")).collect(java.util.stream.Collectors.toList());
    }

    /**
     * Matches the event name across all tasks, not just one. It returns whether such an event was
     * recorded within the limit of 20000.
     */
    private boolean waitForEvent(String event) {
        return host.waitFor(() -> host.named("onTtsEvent").stream().anyMatch(e -> event.equals(e.get("event"))), 20000);
    }

    private byte[] speakAndWait(String text, String taskId) throws Exception {
        // Counts the audio-file events so far. After speaking, the event at index done is then the
        // one for this call, even if earlier speaks in the test already produced files.
        int done = host.named("onTtsAudioFile").size();
        assertEquals(taskId, call("speak", p -> tts.speak(text, "1", taskId, p)));
        assertTrue(host.waitFor(() -> host.named("onTtsAudioFile").size() > done, 20000));
        return Files.readAllBytes(new File((String) host.named("onTtsAudioFile").get(done).get("filePath")).toPath());
    }

    @Test
    public void initializeLoadsLocalVoiceFromAssetsOrOnlineVoiceWithToken() {
        initLocal();
        assertEquals("16000", call("get", p -> tts.getParameter("model_sample_rate", p)));
        // Initialization copies the local voice into nui/tts/voices under the files folder, and
        // getParameter then reports the voice's 16000 sample rate.
        assertTrue(new File(host.context.getFilesDir(), "nui/tts/voices/aijia").isFile());

        // A second module built directly takes the online path, with a token and an online voice
        // name and no local voice file.
        AliyunTTSModule online = new AliyunTTSModule(host.context);
        JsHost.Reply reply = host.reply("initialize");
        online.initialize(JavaOnlyMap.of("token", "t", "voiceName", "xiaoyun"), reply.promise());
        assertEquals(true, reply.last());
    }

    @Test
    public void initializeRejectsMissingVoiceAndEngineFailure() {
        assertTrue(((String) call("initialize", p -> tts.initialize(JavaOnlyMap.of("voiceName", "nobody"), p)))
                .startsWith("reject VOICE_ERROR"));
        // An empty sdk_code makes the engine's own initialization fail, which the module rejects
        // as INIT_ERROR rather than VOICE_ERROR.
        assertTrue(((String) call("initialize", p -> tts.initialize(JavaOnlyMap.of("sdk_code", ""), p)))
                .startsWith("reject INIT_ERROR"));
    }

    @Test
    public void speakWritesWavAndEmitsEventsInOrder() throws Exception {
        initLocal();
        byte[] wav = speakAndWait("Hello world", "task1");
        // Reads the canonical 44-byte WAV header in little-endian order. Bytes 4 to 7 hold the
        // RIFF size, which is the file length minus 8. Byte 24 holds the sample rate. Byte 40
        // holds the data size, which is the file length minus 44.
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals(16000, header.getInt(24));
        assertEquals(wav.length - 44, header.getInt(40));
        assertTrue(new File(host.context.getCacheDir(), "audios/tts_task_id_task1.wav").isFile());
        assertTrue(waitForEvent("TTS_EVENT_PLAYBACK_COMPLETE"));
        assertEquals(false, call("isPlaying", tts::isPlaying));
        // Volume events interleave with everything else, so they are dropped before comparing. The
        // audio file is reported between START and END, and playback completion comes last.
        List<String> order = host.events.stream().filter(e -> !e.name().equals("onTtsVolume"))
                .map(e -> e.name().equals("onTtsEvent") ? (String) e.get("event") : e.name())
                .collect(java.util.stream.Collectors.toList());
        assertEquals(List.of("TTS_EVENT_START", "onTtsAudioFile", "TTS_EVENT_END", "TTS_EVENT_PLAYBACK_COMPLETE"), order);
        assertEquals("task1", host.named("onTtsEvent").get(0).get("taskId"));
        assertTrue(host.named("onTtsVolume").size() > 0);
        // Audio length grows with the text, so "Hi" (2 characters) gives a shorter file than
        // "Hello world" (11).
        assertTrue(speakAndWait("Hi", "short").length < wav.length);
    }

    @Test
    public void speakGeneratesTaskIdRejectsBadCallsAndSwitchesVersionInMode2() {
        assertTrue(((String) call("speak", p -> tts.speak("Hi", "1", "", p))).startsWith("reject NOT_INITIALIZED"));
        // With mode_type 2, tts_version follows the text length: 301 characters give "1" and 300
        // give "0".
        assertEquals(true, call("initialize", p -> tts.initialize(JavaOnlyMap.of("voiceName", "aijia", "mode_type", "2"), p)));
        assertTrue(((String) call("speak", p -> tts.speak("", "1", "", p))).startsWith("reject INVALID_TEXT"));
        // An empty task id makes speak generate one of 32 lowercase hex digits and resolve with
        // it.
        String id = (String) call("speak", p -> tts.speak("x".repeat(301), "1", "", p));
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals("1", call("get", p -> tts.getParameter("tts_version", p)));
        call("stop", p -> tts.stop(id, p));
        call("speak", p -> tts.speak("x".repeat(300), "1", "next", p));
        assertEquals("0", call("get", p -> tts.getParameter("tts_version", p)));
    }

    @Test
    public void pauseResumeAndStopControlTheTask() {
        initLocal();
        call("speak", p -> tts.speak("Pause and then resume this sentence", "1", "p1", p));
        assertEquals(true, call("pause", tts::pause));
        assertTrue(waitForEvent("TTS_EVENT_PAUSE"));
        assertEquals(false, call("isPlaying", tts::isPlaying));
        assertEquals(true, call("resume", tts::resume));
        assertTrue(waitForEvent("TTS_EVENT_END"));
        // Only the first four events of p1 are compared, because more events can follow END.
        assertEquals(List.of("TTS_EVENT_START", "TTS_EVENT_PAUSE", "TTS_EVENT_RESUME", "TTS_EVENT_END"),
                ttsEvents("p1").subList(0, 4));

        call("speak", p -> tts.speak("Stop this long sentence before it ends", "1", "s1", p));
        assertEquals(true, call("stop", p -> tts.stop("s1", p)));
        assertTrue(waitForEvent("TTS_EVENT_CANCEL"));
        // A stopped task ends with CANCEL, and END is never reported for it.
        assertTrue(!ttsEvents("s1").contains("TTS_EVENT_END"));
    }

    @Test
    public void parametersAndVoiceChanges() throws Exception {
        initLocal();
        assertEquals(true, call("set", p -> tts.setParameter("speed_level", "1.5", p)));
        assertEquals("1.5", call("get", p -> tts.getParameter("speed_level", p)));
        File voices = new File(host.context.getFilesDir(), "nui/tts/voices");
        // Writes a voice file of key=value lines, the form NativeNui.loadVoice reads. It goes into
        // the folder where initialize placed aijia, so setVoicePath can find it by name alone.
        Files.write(new File(voices, "low").toPath(), "sample_rate=8000\npitch=110\nchar_ms=100\n".getBytes());
        call("voice", p -> tts.setVoicePath("extend_font_name", "low", p));
        assertEquals("8000", call("get", p -> tts.getParameter("model_sample_rate", p)));
        byte[] wav = speakAndWait("Low", "low1");
        // Loading the 8000 Hz voice changes both model_sample_rate and the rate written at byte 24
        // of the next WAV.
        assertEquals(8000, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(24));
        call("voice", p -> tts.setVoiceName("font_name", "xiaoyun", p));
        assertEquals("xiaoyun", call("get", p -> tts.getParameter("font_name", p)));
    }

    @Test
    public void releaseEndsTheEngineAndResetsState() {
        initLocal();
        call("speak", p -> tts.speak("Hello there", "1", "r1", p));
        assertEquals("r1", call("taskId", tts::getCurrentTaskId));
        assertEquals(true, call("isPlaying", tts::isPlaying));
        // Release, called mid-task, clears the current task and the playing state. It also leaves
        // the module uninitialized, so calls reject until initialize runs again.
        assertEquals(true, call("release", tts::release));
        assertEquals(false, call("isPlaying", tts::isPlaying));
        assertNull(call("taskId", tts::getCurrentTaskId));
        assertTrue(((String) call("speak", p -> tts.speak("Hi", "1", "", p))).startsWith("reject NOT_INITIALIZED"));
        assertTrue(((String) call("voice", p -> tts.setVoicePath("extend_font_name", "aijia", p))).startsWith("reject NOT_INITIALIZED"));
    }
}
