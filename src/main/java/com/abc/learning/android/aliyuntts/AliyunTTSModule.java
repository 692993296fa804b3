/*
 * Bridges a native text-to-speech engine (NativeNui) to React Native JavaScript, and each exported
 * method settles the promise it is given. initialize must succeed first: it copies voice assets,
 * builds a JSON config, and then sets either an online voice by name (when a token is given) or a
 * local voice file path. After that the engine drives the work through the callback built by
 * createTtsCallback. Audio chunks go to an AudioPlayer and are appended to a per-task .wav file,
 * while engine events update the shared isPlaying and currentTaskId fields and are re-emitted to
 * JavaScript on the main thread. The sampleRate field, set at init or on a voice change, is
 * written into the finished file's header.
 */
package com.abc.learning.android.aliyuntts;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.idst.nui.CommonUtils;
import com.alibaba.idst.nui.Constants;
import com.alibaba.idst.nui.INativeTtsCallback;
import com.alibaba.idst.nui.NativeNui;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One module instance holds a single engine handle and one player, so every exported method and
 * every engine callback reads and writes the same fields below.
 */
public class AliyunTTSModule extends ReactContextBaseJavaModule {
    private static final String TAG = "AliyunTTSModule";
    private final ReactApplicationContext reactContext;
    /**
     * Engine handle, null until initialize creates it and set back to null after a successful
     * release; the methods guarded by isInitialized only reach it after a successful initialize.
     */
    private NativeNui nuiTtsInstance;
    /**
     * Becomes true only after tts_initialize returns 0 and the voice is set; while true, repeated
     * initialize calls resolve true without touching the engine.
     */
    private boolean isInitialized = false;
    /**
     * Cached playback flag, updated by the exported methods, by engine events and by the player's
     * playOver; isPlaying() reports it without asking the engine.
     */
    private boolean isPlaying = false;
    /**
     * Task id of the latest started synthesis: set by speak and by the start event, cleared to ""
     * on cancel or error and to null by stop and release, so getCurrentTaskId may resolve an id,
     * "" or null.
     */
    private String currentTaskId = "";
    /**
     * Directory for the per-task .wav files, filled in by initialize and empty before that.
     */
    private String debugPath = "";
    private String workspacePath = "";
    /**
     * Prefix that voice file names are appended to with no separator added, so it must end in "/"
     * (the default is workspace + "/tts/voices/").
     */
    private String voicePath = "";
    private String encodeType = "pcm";
    /**
     * Bound to the main looper; sendEvent posts through it so JavaScript events are emitted on the
     * main thread whatever thread the engine calls back on.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Path of the .wav file for the task being written; it is kept after the stream closes so the
     * end event can fix the header and report the path.
     */
    private String mSynthesisAudioFilePath = "" ; 
    /**
     * Open stream for the current task's audio, non-null only between a start event and the
     * matching end, cancel or error event.
     */
    private OutputStream mSynthesisAudioFile = null;
    /**
     * Mode string from the config key "mode_type"; the value "2" makes speak choose long or short
     * online text mode by text length.
     */
    private String modeType = "";
    /**
     * Decides which chunks are sent to the player, allowing only "pcm" or "wav"; it stays "pcm" in
     * this class, so every non-empty chunk is played.
     */
    private String mEncodeType = "pcm";
    /**
     * Rate written into the .wav header at task end: 16000 for online voices, otherwise the
     * model's rate read by UpdateAudioPlayerSampleRate.
     */
    private int sampleRate = 16000;
    
    /**
     * Copies each file in the assets folder tts_voices into voicePath, so it must run after
     * initialize has set that field. Files that already exist are never overwritten, so a changed
     * asset with an unchanged name is not recopied. An IOException deletes the file being copied,
     * stops the remaining copies and is only printed.
     */
    private void copyVoiceFilesFromAssets() {
        try {
            // 确保目标目录存在
            File voiceDir = new File(voicePath);
            if (!voiceDir.exists()) {
                // mkdirs also creates missing parents; if it fails, the error shows up as an
                // IOException when a target file is opened.
                voiceDir.mkdirs();
            }
            
            // 从assets中复制所有声音文件
            String[] voiceFiles = reactContext.getAssets().list("tts_voices");
            if (voiceFiles != null) {
                for (String fileName : voiceFiles) {
                    File targetFile = new File(voicePath, fileName);
                    
                    // 如果文件不存在才复制
                    if (!targetFile.exists()) {
                        try (InputStream inputStream = reactContext.getAssets().open("tts_voices/" + fileName);
                             OutputStream outputStream = new FileOutputStream(targetFile)) {
                            
                            // Copies in 1 KB chunks, writing only bytesRead bytes so the last
                            // short chunk carries no stale buffer data.
                            byte[] buffer = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                            
                            outputStream.flush();
                        } catch (IOException e) {
                            // A partial copy is removed so that a later run copies it again.
                            targetFile.delete();
                            throw e;
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Player fed by onTtsDataCallback; playOver is the only source of TTS_EVENT_PLAYBACK_COMPLETE,
     * which reports that playback finished, separate from the engine's TTS_EVENT_END reporting
     * that synthesis finished.
     */
    private AudioPlayer mAudioTrack = new AudioPlayer(new AudioPlayerCallback()
    {
        @Override
        public void playStart() {
            Log.i(TAG, "playStart");
        }

        @Override
        public void playOver() {
           WritableMap params = Arguments.createMap();
            params.putString("event", "TTS_EVENT_PLAYBACK_COMPLETE");
            isPlaying = false;
            sendEvent("onTtsEvent", params);
            Log.i(TAG, "playOver");
        }

        @Override
        public void playSoundLevel(int level) {
        }
    });

    public AliyunTTSModule(ReactApplicationContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;
        Log.d(TAG, "AliyunTTSModule initialized");
    }

    /**
     * JavaScript looks the module up in NativeModules under the returned name.
     */
    @Override
    public String getName() {
        return "AliyunTTS";
    }

    /**
     * Reads the config, with a default for each absent key, and stores the paths in fields before
     * anything uses them. It then copies assets, creates the engine and initializes it with JSON
     * from generateInitParams. On success a non-empty token selects an online voice by name;
     * otherwise a local voice file is set and its sample rate is read. Every failure path rejects
     * with isInitialized still false, so the caller may try again, which creates a fresh
     * NativeNui.
     */
    @ReactMethod
    public void initialize(ReadableMap config, Promise promise) {
        Log.d(TAG, "initialize called");
        if (isInitialized) {
            Log.w(TAG, "TTS is already initialized");
            promise.resolve(true);
            return;
        }

        try {
            // Because every key has a fallback, an empty config still reaches tts_initialize, with
            // empty credentials and the default voice, mode and service URL.
            String appKey = config.hasKey("appKey") ? config.getString("appKey") : "";
            String akId = config.hasKey("akId") ? config.getString("akId") : "";
            String akSecret = config.hasKey("akSecret") ? config.getString("akSecret") : "";
            String token = config.hasKey("token") ? config.getString("token") : "";
            String deviceId = config.hasKey("deviceId") ? config.getString("deviceId") : "default_device_id";

            // Model path from the SDK, used as the engine workspace and as the base of the default
            // voice directory.
            String workspace = CommonUtils.getModelPath(reactContext);
            // The folder is created here because the start event opens files in it without
            // creating it.
            String debugPath = reactContext.getCacheDir().getAbsolutePath() + "/audios";
            Utils.createDir(debugPath);

            String voiceName = config.hasKey("voiceName") ? config.getString("voiceName") : "aijia";
            String voicePath = config.hasKey("voicePath") ? config.getString("voicePath") : "";
            boolean saveLog = config.hasKey("saveLog") ? config.getBoolean("saveLog") : false;
            // mode_type stays a string, "0" by default; only "2" gets special handling, in speak.
            modeType = config.hasKey("mode_type") ? config.getString("mode_type") : "0";
            String sdkCode = config.hasKey("sdk_code") ? config.getString("sdk_code") : "software_nls_tts_offline_standard";
            String url = config.hasKey("url") ? config.getString("url") : "wss://nls-gateway.cn-shanghai.aliyuncs.com:443/ws/v1";

            // 设置全局路径变量
            this.workspacePath = workspace;
            this.debugPath = debugPath;
            // A voicePath given by the caller is used as is, so it needs a trailing slash for the
            // names appended later.
            this.voicePath = voicePath.isEmpty() ? workspace + "/tts/voices/" : voicePath;

            Log.d(TAG, "Initializing TTS with parameters:");
            Log.d(TAG, " - appKey: " + appKey);
            Log.d(TAG, " - akId: " + akId);
            Log.d(TAG, " - deviceId: " + deviceId);
            Log.d(TAG, " - workspace: " + workspace);
            Log.d(TAG, " - debugPath: " + debugPath);
            Log.d(TAG, " - voiceName: " + voiceName);
            Log.d(TAG, " - voicePath: " + voicePath);
            Log.d(TAG, " - this.voicePath: " + this.voicePath);
            Log.d(TAG, " - saveLog: " + saveLog);
            Log.d(TAG, " - modeType: " + modeType);
            Log.d(TAG, " - sdkCode: " + sdkCode);
            Log.d(TAG, " - url: " + url);

            // 确保资源文件已复制
            if (!CommonUtils.copyTtsAssetsDataAndCover(reactContext)) {
                Log.e(TAG, "copy assets failed");
            } else {
                Log.i(TAG, "copy assets data done");
            }
            // Placed after this.voicePath is assigned, because it copies into that directory.
            copyVoiceFilesFromAssets();

            // 创建TTS实例
            nuiTtsInstance = new NativeNui(Constants.ModeType.MODE_TTS);
            Log.d(TAG, "NativeNui instance created");

            // 创建回调
            INativeTtsCallback ttsCallback = createTtsCallback();

            // 生成初始化参数
            String initParams = generateInitParams(
                appKey, akId, akSecret, deviceId, token,
                workspace, debugPath, voiceName, modeType, sdkCode, url, saveLog);

            // generateInitParams returns null only when building the JSON throws.
            if (initParams != null) {
                Log.d(TAG, "Initializing TTS with generated params");
                // 初始化TTS
                int ret = nuiTtsInstance.tts_initialize(ttsCallback, initParams,
                    Constants.LogLevel.LOG_LEVEL_VERBOSE, saveLog);
                // Every engine call in this class treats 0 as success; non-zero codes are paired
                // with the engine's "error_msg" parameter in the rejection.
                if (ret == 0) {
                    // With a token the voice is selected online by font_name; with no token a
                    // local voice file is loaded instead.
                    if(!"".equals(token))
                    {
                        // 设置为使用在线音色
                        nuiTtsInstance.setparamTts("tts_version", "0");
                        // 设置音色名称
                        nuiTtsInstance.setparamTts("font_name", voiceName);

                        // Online voices are taken as 16 kHz here, and this value affects only the
                        // .wav header written at task end.
                        sampleRate = 16000;
                    }else
                    {
                        // 使用类成员变量voicePath
                        String fullVoicePath = this.voicePath + voiceName;

                        Log.d(TAG, "Setting voice path to: " + fullVoicePath);
                        // The local voice is the file voicePath + voiceName; for example
                        // ".../tts/voices/" plus "aijia" gives ".../tts/voices/aijia".
                        int voiceRet = nuiTtsInstance.setparamTts("extend_font_name", fullVoicePath);
                        if (voiceRet != 0) {
                            Log.e(TAG, "Failed to set voice path, error: " + voiceRet);
                            // The engine is released and the method returns before isInitialized
                            // is set, so the next initialize call runs the whole setup again.
                            nuiTtsInstance.tts_release();
                            promise.reject("VOICE_ERROR", "Failed to set voice path");
                            return;
                        }

                        // Reads the loaded model's rate so the player and the .wav header both
                        // match the local voice.
                        UpdateAudioPlayerSampleRate();
                    }
                    isInitialized = true;
                    Log.d(TAG, "TTS initialized successfully");
                    promise.resolve(true);
                } else {
                    Log.e(TAG, "TTS initialization failed with error: " + ret);
                    String errorMsg = nuiTtsInstance.getparamTts("error_msg");
                    Log.e(TAG, "Error message: " + errorMsg);
                    promise.reject("INIT_ERROR", "Initialization failed with error: " + ret + ", " + errorMsg);
                }
            } else {
                Log.e(TAG, "Failed to generate initialization parameters");
                promise.reject("INIT_ERROR", "Failed to generate initialization parameters");
            }
        } catch (Exception e) {
            // Any runtime exception here is turned into an INIT_ERROR rejection carrying the
            // exception message.
            Log.e(TAG, "Error during initialization: " + e.getMessage(), e);
            promise.reject("INIT_ERROR", e.getMessage());
        }
    }

    /**
     * Starts one synthesis and resolves with the task id actually used, before any audio exists;
     * progress then arrives as onTtsEvent events carrying that id. If the module is not
     * initialized or the text is empty, it rejects without touching the engine. priority is passed
     * to startTts unchanged.
     */
    @ReactMethod
    public void speak(String text, String priority, String taskId, Promise promise) {
        Log.d(TAG, "speak called with text: " + text + ", priority: " + priority + ", taskId: " + taskId);
        if (!isInitialized) {
            Log.e(TAG, "TTS not initialized");
            promise.reject("NOT_INITIALIZED", "TTS not initialized");
            return;
        }

        if (text == null || text.isEmpty()) {
            Log.e(TAG, "Invalid text provided");
            promise.reject("INVALID_TEXT", "Text cannot be empty");
            return;
        }

        try {
            // 如果没有提供taskId,生成一个新的
            if (taskId == null || taskId.isEmpty()) {
                // A missing or empty id is replaced by a 32-character hex id, so the resolved
                // value always matches the id in later events.
                taskId = generateTaskId();
            }
            Log.d(TAG, "Starting speech with task ID: " + taskId);

            // In mode "2" tts_version is reset on every call from the UTF-8 character count
            // reported by the engine: for example 301 characters picks "1" (long text) and exactly
            // 300 picks "0" (short text). The setting stays on the engine until the next call
            // changes it.
            if ("2".equals(modeType))
            {
                int  totalNum = nuiTtsInstance.getUtf8CharsNum(text);
                if ( totalNum > 300) {
                    Log.w(TAG, "text exceed 300 chars.");
                    //设置为使用在线长文本音色
                    nuiTtsInstance.setparamTts("tts_version", "1");
                
                    Log.d(TAG, "共" + totalNum + "字符，使用长文本语音合成模式");
                } else {
                    //设置为使用在线短文本音色
                    nuiTtsInstance.setparamTts("tts_version", "0");
                    Log.d(TAG, "共" + totalNum + "字符，使用短文本语音合成模式");
                }
    
            }

            // 开始TTS合成
            int ret = nuiTtsInstance.startTts(priority, taskId, text);
            if (ret == 0) {
                // Set as soon as startTts accepts the task; the engine's start event later sets
                // the same values again.
                isPlaying = true;
                currentTaskId = taskId;
                Log.d(TAG, "Speech started successfully with task ID: " + taskId);
                promise.resolve(taskId);
            } else {
                Log.e(TAG, "Failed to start speech, error: " + ret);
                String errorMsg = nuiTtsInstance.getparamTts("error_msg");
                Log.e(TAG, "Error message: " + errorMsg);
                promise.reject("SPEAK_ERROR", "Failed to start speech: " + ret + ", " + errorMsg);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error during speak: " + e.getMessage(), e);
            promise.reject("SPEAK_ERROR", e.getMessage());
        }
    }

    /**
     * Silences local playback first, so buffered audio stops even if the engine's cancel fails. A
     * null id is sent to cancelTts as "". On success the state is cleared and currentTaskId
     * becomes null; a later cancel event sets it to "".
     */
    @ReactMethod
    public void stop(String taskId, Promise promise) {
        Log.d(TAG, "stop called with taskId: " + taskId);
        if (!isInitialized) {
            Log.e(TAG, "TTS not initialized");
            promise.reject("NOT_INITIALIZED", "TTS not initialized");
            return;
        }

        try {
            // 取消当前任务
            mAudioTrack.stop();
            int ret = nuiTtsInstance.cancelTts(taskId == null ? "" : taskId);
            if (ret == 0) {
                isPlaying = false;
                currentTaskId = null;
                Log.d(TAG, "Speech stopped successfully");
                promise.resolve(true);
            } else {
                Log.e(TAG, "Failed to stop speech, error: " + ret);
                String errorMsg = nuiTtsInstance.getparamTts("error_msg");
                Log.e(TAG, "Error message: " + errorMsg);
                promise.reject("STOP_ERROR", "Failed to stop speech: " + ret + ", " + errorMsg);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error during stop: " + e.getMessage(), e);
            promise.reject("STOP_ERROR", e.getMessage());
        }
    }

    /**
     * Pauses the player before asking the engine to pause synthesis; the engine's TTS_EVENT_PAUSE
     * callback pauses the player once more.
     */
    @ReactMethod
    public void pause(Promise promise) {
        Log.d(TAG, "pause called");
        if (!isInitialized) {
            Log.e(TAG, "TTS not initialized");
            promise.reject("NOT_INITIALIZED", "TTS not initialized");
            return;
        }

        try {
            mAudioTrack.pause();
            int ret =  nuiTtsInstance.pauseTts();
            if (ret == 0) {
                isPlaying = false;
                Log.d(TAG, "Speech paused successfully");
                promise.resolve(true);
            } else {
                Log.e(TAG, "Failed to pause speech, error: " + ret);
                String errorMsg = nuiTtsInstance.getparamTts("error_msg");
                Log.e(TAG, "Error message: " + errorMsg);
                promise.reject("PAUSE_ERROR", "Failed to pause speech: " + ret + ", " + errorMsg);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error during pause: " + e.getMessage(), e);
            promise.reject("PAUSE_ERROR", e.getMessage());
        }
    }

    /**
     * Works in the reverse order of pause: the engine resumes first and the player restarts
     * afterwards, only when the engine resumed; the TTS_EVENT_RESUME callback also calls play.
     */
    @ReactMethod
    public void resume(Promise promise) {
        Log.d(TAG, "resume called");
        if (!isInitialized) {
            Log.e(TAG, "TTS not initialized");
            promise.reject("NOT_INITIALIZED", "TTS not initialized");
            return;
        }

        try {
            int ret = nuiTtsInstance.resumeTts();
            if (ret == 0) {
                isPlaying = true;
                Log.d(TAG, "Speech resumed successfully");
                promise.resolve(true);
            } else {
                Log.e(TAG, "Failed to resume speech, error: " + ret);
                String errorMsg = nuiTtsInstance.getparamTts("error_msg");
                Log.e(TAG, "Error message: " + errorMsg);
                promise.reject("RESUME_ERROR", "Failed to resume speech: " + ret + ", " + errorMsg);
                return;
            }

            mAudioTrack.play();
        } catch (Exception e) {
            Log.e(TAG, "Error during resume: " + e.getMessage(), e);
            promise.reject("RESUME_ERROR", e.getMessage());
        }
    }

    /**
     * Passes any name and value straight to setparamTts. In mode "2" speak overwrites tts_version,
     * so a value set here for that key lasts only until the next speak.
     */
    @ReactMethod
    public void setParameter(String param, String value, Promise promise) {
        Log.d(TAG, "setParameter called with param: " + param + ", value: " + value);
        if (!isInitialized) {
            Log.e(TAG, "TTS not initialized");
            promise.reject("NOT_INITIALIZED", "TTS not initialized");
            return;
        }

        try {
            int ret = nuiTtsInstance.setparamTts(param, value);
            if (ret == 0) {
                Log.d(TAG, "Parameter set successfully");
                promise.resolve(true);
            } else {
                Log.e(TAG, "Failed to set parameter, error: " + ret);
                String errorMsg = nuiTtsInstance.getparamTts("error_msg");
                Log.e(TAG, "Error message: " + errorMsg);
                promise.reject("SET_PARAM_ERROR", "Failed to set parameter: " + ret + ", " + errorMsg);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error during setParameter: " + e.getMessage(), e);
            promise.reject("SET_PARAM_ERROR", e.getMessage());
        }
    }

    /**
     * Switches the local voice: value is a file name appended to voicePath, and param is only
     * logged. The model's sample rate is then read again so playback and the .wav header follow
     * the new voice. It resolves true once these calls return, and rejects when the engine refuses
     * the file.
     */
    @ReactMethod
    public void setVoicePath(String param, String value, Promise promise) {
        Log.d(TAG, "setVoicePath called with param: " + param + ", value: " + value);
        if (!isInitialized) {
            Log.e(TAG, "TTS not initialized");
            promise.reject("NOT_INITIALIZED", "TTS not initialized");
            return;
        }
        String fullVoicePath = this.voicePath + value;
        
        int ret = nuiTtsInstance.setparamTts("extend_font_name", fullVoicePath);
        if (ret != 0) {
            promise.reject("VOICE_ERROR", "Failed to set voice path: " + ret + ", " + nuiTtsInstance.getparamTts("error_msg"));
            return;
        }
        UpdateAudioPlayerSampleRate();
        promise.resolve(true);
    }

    /**
     * Switches the online voice by name and resets the header rate to 16000; param is only logged.
     */
    @ReactMethod
    public void setVoiceName(String param, String value, Promise promise) {
        Log.d(TAG, "setVoiceName called with param: " + param + ", value: " + value);
        if (!isInitialized) {
            Log.e(TAG, "TTS not initialized");
            promise.reject("NOT_INITIALIZED", "TTS not initialized");
            return;
        }
        
        nuiTtsInstance.setparamTts("font_name", value);

        sampleRate = 16000;

        promise.resolve(true);
    }


    /**
     * Resolves whatever string the engine returns for the name, which may be null.
     */
    @ReactMethod
    public void getParameter(String param, Promise promise) {
        Log.d(TAG, "getParameter called with param: " + param);
        if (!isInitialized) {
            Log.e(TAG, "TTS not initialized");
            promise.reject("NOT_INITIALIZED", "TTS not initialized");
            return;
        }

        try {
            String value = nuiTtsInstance.getparamTts(param);
            Log.d(TAG, "Got parameter value: " + value);
            promise.resolve(value);
        } catch (Exception e) {
            Log.e(TAG, "Error during getParameter: " + e.getMessage(), e);
            promise.reject("GET_PARAM_ERROR", e.getMessage());
        }
    }

    /**
     * Releases the engine, then stops and frees the player whatever tts_release returned. Only a 0
     * result clears the state and drops the engine handle, so a fresh initialize can run; on
     * failure isInitialized stays true.
     */
    @ReactMethod
    public void release(Promise promise) {
        Log.d(TAG, "release called");
        if (!isInitialized) {
            Log.e(TAG, "TTS not initialized");
            promise.reject("NOT_INITIALIZED", "TTS not initialized");
            return;
        }

        try {
            int ret = nuiTtsInstance.tts_release();
            mAudioTrack.stop();
            mAudioTrack.releaseAudioTrack();
            if (ret == 0) {
                isInitialized = false;
                isPlaying = false;
                currentTaskId = null;
                nuiTtsInstance = null;
                Log.d(TAG, "TTS released successfully");
                promise.resolve(true);
            } else {
                Log.e(TAG, "Failed to release TTS, error: " + ret);
                String errorMsg = nuiTtsInstance.getparamTts("error_msg");
                Log.e(TAG, "Error message: " + errorMsg);
                promise.reject("RELEASE_ERROR", "Failed to release TTS: " + ret + ", " + errorMsg);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error during release: " + e.getMessage(), e);
            promise.reject("RELEASE_ERROR", e.getMessage());
        }
    }

    /**
     * Reports the cached flag, which follows the exported methods, engine events and the end of
     * playback.
     */
    @ReactMethod
    public void isPlaying(Promise promise) {
        Log.d(TAG, "isPlaying called");
        promise.resolve(isPlaying);
    }

    /**
     * May resolve an id, "" after a cancel or error event, or null after stop or release.
     */
    @ReactMethod
    public void getCurrentTaskId(Promise promise) {
        Log.d(TAG, "getCurrentTaskId called");
        promise.resolve(currentTaskId);
    }

    /**
     * Builds the single callback passed to tts_initialize; every task started later reports
     * through it. Each event first updates local state and the player, then is forwarded to
     * JavaScript as onTtsEvent with its name, taskId and retCode.
     */
    private INativeTtsCallback createTtsCallback() {
        return new INativeTtsCallback() {
            @Override
            public void onTtsEventCallback(TtsEvent event, String taskId, int ret_code) {
                Log.d(TAG, "onTtsEventCallback - event: " + event + ", taskId: " + taskId + ", retCode: " + ret_code);
                WritableMap params = Arguments.createMap();
                params.putString("event", event.toString());
                params.putString("taskId", taskId);
                params.putInt("retCode", ret_code);

                switch (event) {
                    // Any stream still open is closed before a new one is opened.
                    case TTS_EVENT_START:
                        isPlaying = true;
                        currentTaskId = taskId;
                        mAudioTrack.play();

                        try {
                            if(mSynthesisAudioFile != null)
                            {
                                mSynthesisAudioFile.close();
                                mSynthesisAudioFile = null;                    
                            }  
                            // Each task writes to tts_task_id_<taskId>.wav in debugPath, opened in
                            // append mode, so a repeated task id adds to the existing file.
                            if (mSynthesisAudioFile == null && !currentTaskId.isEmpty()) {
                                try {
                                    mSynthesisAudioFilePath =  debugPath +  "/tts_task_id_" + taskId + ".wav";
                                    Log.i(TAG,
                                        "save tts data into " + mSynthesisAudioFilePath);
                                    mSynthesisAudioFile = new FileOutputStream(mSynthesisAudioFilePath, true);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
    
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    case TTS_EVENT_END:
                        // Marks the data as fully sent so the player can drain and report
                        // playOver. The file is closed before its header is fixed, so all bytes
                        // are on disk when Utils.fixWavHeader rewrites it with sampleRate. Only
                        // then is onTtsAudioFile sent with the path and taskId.
                        mAudioTrack.isFinishSend(true);
                        try {
                            if(mSynthesisAudioFile != null)
                            {
                                mSynthesisAudioFile.close();
                                mSynthesisAudioFile = null;      

                                Utils.fixWavHeader(mSynthesisAudioFilePath, sampleRate);       
                                
                                WritableMap fileParams = Arguments.createMap();
                                fileParams.putString("filePath", mSynthesisAudioFilePath);
                                fileParams.putString("taskId", taskId);
                                sendEvent("onTtsAudioFile", fileParams);
                                Log.i(TAG, "存储TTS音频到 " + mSynthesisAudioFilePath);
                            } 
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Cancel and error share the same reset of state, the end-of-data signal to the
                    // player and the closing of the task's file; only an error also logs the
                    // engine's message.
                    case TTS_EVENT_CANCEL:
                    case TTS_EVENT_ERROR:
                        isPlaying = false;
                        currentTaskId = "";
                        mAudioTrack.isFinishSend(true);
                        try {
                            if(mSynthesisAudioFile != null)
                            {
                                mSynthesisAudioFile.close();
                                mSynthesisAudioFile = null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if(event == TtsEvent.TTS_EVENT_ERROR){
                            Log.d(TAG, "*************** 错误码:" + ret_code + " 错误信息:" + nuiTtsInstance.getparamTts("error_msg"));
                    
                        }
                        break;
                    // Pause and resume events are mirrored onto the player and the cached flag.
                    case TTS_EVENT_PAUSE:
                        isPlaying = false;
                        mAudioTrack.pause();
                        break;
                    case TTS_EVENT_RESUME:
                        isPlaying = true;
                        mAudioTrack.play();
                        break;
                    default:
                        break;
                }

                // Sent for every event, including those the switch ignores.
                sendEvent("onTtsEvent", params);
            }

            @Override
            public void onTtsDataCallback(String info,int infoLen, byte[] data) {
                Log.d(TAG, "onTtsDataCallback - info: " + info + ", data length: " + data.length);
                if (data.length > 0) {
                     if(mEncodeType.equals("pcm") || mEncodeType.equals("wav")) {
                        mAudioTrack.setAudioData(data);
                    }

                    Log.d(TAG, "write:" + data.length);
                    try {
                        if(mSynthesisAudioFile != null)
                        {
                            // Bytes are written raw; the end event fixes the header once the
                            // length is known.
                            mSynthesisAudioFile.write(data);       
                        }         
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onTtsVolCallback(int volume) {
                Log.d(TAG, "onTtsVolCallback - volume: " + volume);
                WritableMap params = Arguments.createMap();
                params.putInt("volume", volume);
                sendEvent("onTtsVolume", params);
            }
            
         
            @Override
            public void onTtsLogTrackCallback(Constants.LogLevel level, String logMessage) {
                // Engine log lines go to logcat only and are not forwarded to JavaScript.
                Log.d(TAG, "onTtsLogTrackCallback - level: " + level + ", log: " + logMessage);
            }
        };
    }

    /**
     * Posts the emit to the main looper, so events reach JavaScript asynchronously, in the order
     * they were posted. An exception while emitting is logged, not thrown.
     */
    private void sendEvent(String eventName, WritableMap params) {
        Log.d(TAG, "Sending event: " + eventName + " with params: " + params.toString());
        mainHandler.post(() -> {
            try {
                reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
            } catch (Exception e) {
                Log.e(TAG, "Error sending event: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Builds the JSON string for tts_initialize and returns null only if a put throws
     * JSONException. extend_font_name uses the voicePath field, not a parameter, so this must run
     * after initialize sets that field. save_wav is always "true" and the log level is fixed at
     * INFO, while saveLog only reaches tts_initialize.
     */
    private String generateInitParams(
        String appKey,
        String akId,
        String akSecret,
        String deviceId,
        String token,
        String workspace,
        String debugPath,
        String voiceName,
        String modeType,
        String sdkCode,
        String url,
        boolean saveLog) {
        try {
           
            JSONObject nls_config = new JSONObject();
            nls_config.put("app_key", appKey);
            nls_config.put("ak_id", akId);
            nls_config.put("ak_secret", akSecret);
            nls_config.put("token", token);
            nls_config.put("device_id", deviceId);
            nls_config.put("workspace", workspace);
            nls_config.put("mode_type", modeType);
            nls_config.put("sdk_code", sdkCode);
            nls_config.put("url", url);
            nls_config.put("save_wav", "true");
            nls_config.put("debug_path", debugPath);
            nls_config.put("log_track_level", Constants.LogLevel.toInt(Constants.LogLevel.LOG_LEVEL_INFO));
            nls_config.put("extend_font_name", voicePath + voiceName);

            Log.d(TAG, "Generated init params");
            return nls_config.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Error generating init params: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * A random UUID with its dashes removed, giving 32 hex characters.
     */
    private String generateTaskId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

   
    /**
     * Reads model_sample_rate from the engine and, when it is not null, applies it to both the
     * player and the field; "16000", for example, sets both to 16000. A null answer leaves both
     * unchanged, and the local variable shadows the field, which is why this.sampleRate is used.
     */
    private void UpdateAudioPlayerSampleRate() {
          // 获取和设置采样率
          String sampleRate = nuiTtsInstance.getparamTts("model_sample_rate");   
         
          if (sampleRate != null) {
              // 配置 AudioTracker
              mAudioTrack.setSampleRate(Integer.parseInt(sampleRate));
              this.sampleRate = Integer.parseInt(sampleRate);
          } 
      }
    
}
