/*
 * The start example (README): starts the app as MainApplication and MainActivity do, then runs
 * each module and the view from the JS host's side with the input given as -D properties.
 */
package com.abc.learning.android;

import android.graphics.Bitmap;

import com.abc.learning.android.aliyuntts.AliyunTTSModule;
import com.abc.learning.android.react.SingSongManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The runner sets SoLoader to test mode before MainApplication starts; native graphics mode makes
 * the Bitmap drawing below produce real pixels.
 */
@RunWith(JsHost.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    private static String arg(String name, String fallback) {
        // Values come from -D options given to the JVM that runs the tests; the fallback is used
        // when one is not set.
        return System.getProperty(name, fallback);
    }

    @Test
    public void start() throws Exception {
        // true makes the host print every reply and event as it arrives.
        JsHost host = new JsHost(true);
        for (NativeModule module : host.modules) {
            System.out.println("module " + module.getName());
        }
        System.out.println("view manager " + host.viewManagers.get(0).getName());
        // Creating MainActivity sets MainActivity.instance, which SingSongManager needs for its
        // engine, so this has to come before sing.init.
        Robolectric.buildActivity(MainActivity.class).create();

        String text = arg("text", "Hello world");
        String voice = arg("voice", "aijia");
        AliyunTTSModule tts = host.module(AliyunTTSModule.class);
        tts.initialize(JavaOnlyMap.of("voiceName", voice), host.reply("AliyunTTS.initialize").promise());
        tts.speak(text, "1", "", host.reply("AliyunTTS.speak").promise());
        // Waits up to 30 s for the first text to finish playing, so its events, among them
        // onTtsAudioFile, are in before the controls run.
        host.waitFor(() -> host.named("onTtsEvent").stream().anyMatch(e -> "TTS_EVENT_PLAYBACK_COMPLETE".equals(e.get("event"))), 30000);
        // The playback control calls and the stop below all use the same "controls" string that
        // this speak passes.
        tts.speak(text, "1", "controls", host.reply("AliyunTTS.speak").promise());
        tts.isPlaying(host.reply("AliyunTTS.isPlaying").promise());
        tts.getCurrentTaskId(host.reply("AliyunTTS.getCurrentTaskId").promise());
        tts.pause(host.reply("AliyunTTS.pause").promise());
        tts.resume(host.reply("AliyunTTS.resume").promise());
        tts.stop("controls", host.reply("AliyunTTS.stop").promise());
        // A condition that never holds turns waitFor into 500 ms of pumping the main looper, so
        // events from the calls above are delivered.
        host.waitFor(() -> false, 500);
        tts.setParameter("speed_level", "1.5", host.reply("AliyunTTS.setParameter speed_level").promise());
        tts.getParameter("speed_level", host.reply("AliyunTTS.getParameter speed_level").promise());
        tts.setVoicePath("extend_font_name", voice, host.reply("AliyunTTS.setVoicePath").promise());
        tts.setVoiceName("font_name", voice, host.reply("AliyunTTS.setVoiceName").promise());
        tts.getParameter("model_sample_rate", host.reply("AliyunTTS.getParameter model_sample_rate").promise());
        // Edge cases follow: empty text, calls after release, and an unknown voice; each outcome
        // lands in its reply and is printed.
        tts.speak("", "1", "", host.reply("AliyunTTS.speak empty text").promise());
        tts.release(host.reply("AliyunTTS.release").promise());
        tts.initialize(JavaOnlyMap.of("voiceName", "no_such_voice"), host.reply("AliyunTTS.initialize no_such_voice").promise());
        host.waitFor(() -> false, 500);

        SingSongManager sing = host.module(SingSongManager.class);
        // Scoring before init shows what the module answers when it has no engine yet.
        sing.startScore(JavaOnlyMap.of("path", "", "text", "hello", "type", "word.eval"), host.reply("SingSongManager.startScore before init"));
        JsHost.Reply init = host.reply("SingSongManager.init");
        // The second argument is a time in seconds one hour ahead, for example 1700000000 + 3600 =
        // 1700003600.
        sing.init("warrant", String.valueOf(System.currentTimeMillis() / 1000 + 3600), init);
        // last pumps the looper for up to 5 s until init has replied, so scoring does not start
        // too early.
        init.last();
        String pcm = arg("pcm", null);
        // Without -Dpcm, the WAV from the first onTtsAudioFile event is reused: the bytes after
        // its 44-byte header are the raw PCM.
        if (pcm == null && !host.named("onTtsAudioFile").isEmpty()) {
            byte[] wav = Files.readAllBytes(new File((String) host.named("onTtsAudioFile").get(0).get("filePath")).toPath());
            File file = new File("target/sample.pcm");
            Files.write(file.toPath(), Arrays.copyOfRange(wav, 44, wav.length));
            pcm = file.getAbsolutePath();
        }
        // The count is taken first so the wait below looks only at results from this call.
        int results = host.named("singSongResult").size();
        sing.startScoreWithAudioFile(JavaOnlyMap.of("path", pcm, "text", arg("refText", text),
                "type", "sent.eval", "outputPhones", 1), host.reply("SingSongManager.startScoreWithAudioFile"));
        // Ends on whichever comes first, a result or an error event, or after 30 s.
        host.waitFor(() -> host.named("singSongResult").stream().skip(results)
                .anyMatch(e -> "onResult".equals(e.get("type")) || "oralEvaluatingDidEndError".equals(e.get("type"))), 30000);
        int scored = host.named("singSongResult").size();
        // A file that does not exist is expected to end in an oralEvaluatingDidEndError event,
        // which the next wait looks for.
        sing.startScoreWithAudioFile(JavaOnlyMap.of("path", "/no/such.pcm", "text", "hello", "type", "word.eval"),
                host.reply("SingSongManager.startScoreWithAudioFile /no/such.pcm"));
        host.waitFor(() -> host.named("singSongResult").stream().skip(scored).anyMatch(e -> "oralEvaluatingDidEndError".equals(e.get("type"))), 10000);
        // Expiry "1" lies one second after the epoch, so the warrant is already expired; the wait
        // then looks for a singSongSetAuth event.
        sing.setAuth("warrant", "1");
        sing.startScoreWithAudioFile(JavaOnlyMap.of("path", pcm, "text", "hello", "type", "word.eval"),
                host.reply("SingSongManager.startScoreWithAudioFile, warrant expired"));
        host.waitFor(() -> !host.named("singSongSetAuth").isEmpty(), 10000);

        // Six numbers in this order: baseWidth, baseHeight, horizontal start, horizontal length,
        // vertical start, vertical length.
        String[] sizes = arg("sizes", "60,40,20,20,14,12").split(",");
        // Two view sizes show whether the fixed parts keep their size while only the stretch range
        // grows.
        for (int[] size : new int[][]{{120, 40}, {200, 80}}) {
            Bitmap bitmap = host.draw(host.viewManagers.get(0), JavaOnlyMap.of("sourceName", arg("source", "nine_patch_sample"),
                    "baseWidth", Double.valueOf(sizes[0]), "baseHeight", Double.valueOf(sizes[1]),
                    "horizontalStretchStart", Double.valueOf(sizes[2]), "horizontalStretchLength", Double.valueOf(sizes[3]),
                    "verticalStretchStart", Double.valueOf(sizes[4]), "verticalStretchLength", Double.valueOf(sizes[5])),
                    size[0], size[1]);
            File png = new File("target/nine_patch_" + size[0] + "x" + size[1] + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Counts pixels matching the top-left colour along the top row and the left column;
            // this measures the fixed part only when the image's corner region has a single
            // colour.
            int corner = bitmap.getPixel(0, 0);
            int left = 0;
            while (left < size[0] && bitmap.getPixel(left, 0) == corner) {
                left++;
            }
            int top = 0;
            while (top < size[1] && bitmap.getPixel(0, top) == corner) {
                top++;
            }
            System.out.println("view " + size[0] + "x" + size[1] + " -> " + png + ": fixed left part " + left
                    + " px, fixed top part " + top + " px");
        }
    }
}
