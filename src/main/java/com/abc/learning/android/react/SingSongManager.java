/*
 * Bridges a scoring engine (SingEngine) to React Native as the native module SingSongManager. JS
 * first calls init, which builds and configures the engine on a background thread and reports
 * success or failure through its callback. Later, startScore or startScoreWithAudioFile configure
 * a session and start it from the recorder or from a PCM file. The module registers itself as the
 * engine's listener, so progress, results and errors arrive in the on* overrides and mostly go to
 * JS as "singSongResult" events told apart by their "type" field. The engine reference and the
 * static React context are shared between the JS-facing methods and those callbacks.
 */
package com.abc.learning.android.react;

import android.util.Log;

import com.abc.learning.android.MainActivity;
import com.constraint.CoreProvideTypeEnum;
import com.constraint.ResultBody;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.xs.SingEngine;
import com.xs.impl.OnRealTimeResultListener;
import com.xs.impl.WarrantIdNeedUpdateCallback;

import javax.annotation.Nonnull;

import org.json.JSONObject;

public class SingSongManager extends ReactContextBaseJavaModule implements OnRealTimeResultListener {
    /**
     * Stays null until the init thread has created it; every other JS-facing method checks for
     * null before use, and startScore answers with an onAuthError map in that case.
     */
    private SingEngine mSingEngine=null;
    private static final String TAG = "===========";
    private ReactApplicationContext reactContext;
    /**
     * Static copy of the React context that the listener callbacks use to emit events; each new
     * module instance overwrites it.
     */
    private static ReactContext context;
    private Thread mThread;

    public SingSongManager(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        ToJs.context= reactContext;
        context= reactContext;
    }

    @Nonnull
    @Override
    public String getName() {
        return "SingSongManager";
    }


    @ReactMethod
    public void startScore(ReadableMap readableMap, Callback callBack) {
        String path = readableMap.getString("path");
        String text = readableMap.getString("text");
        String type = readableMap.getString("type");
        int outputPhones = 0;
        // Only an explicit 1 enables phoneme-level output; a missing key or any other number, such
        // as 2, leaves it at 0.
        if (readableMap.hasKey("outputPhones") && readableMap.getInt("outputPhones") == 1) {
            outputPhones = 1;
        }
        // Runs synchronously on the calling thread, so the callback receives the start outcome
        // map, while scores arrive later through onResult.
        WritableMap json = startScore(path,text,type,outputPhones);
        callBack.invoke(json);

    }

    @ReactMethod
    public void startScoreWithAudioFile(ReadableMap readableMap, Callback callBack) {
        String path = readableMap.getString("path");
        String text = readableMap.getString("text");
        String type = readableMap.getString("type");
        int outputPhones = 0;
        if (readableMap.hasKey("outputPhones") && readableMap.getInt("outputPhones") == 1) {
            outputPhones = 1;
        }

        int rank = 100;
        final double precision = 1.0;
        final double rateScale = 1.1;

        // Without an engine the method returns early and the callback is never invoked.
        if (mSingEngine == null) {
            return;
        }

        try {
            JSONObject audioConfig = new JSONObject();
            // Same session settings as startScore(String, ...), except that the engine is started
            // from the file at path instead of the recorder.
            audioConfig.put("coreType", type).put("rank", rank).put("precision", precision)
                    .put("rateScale", rateScale).put("symbol", 1).put("outputPhones", outputPhones)    // 音素颗粒层
                    .put("refText", text);

            JSONObject startJson = mSingEngine.buildStartJson("guest", audioConfig);
            // 开始录音,配置参数
            mSingEngine.setStartCfg(startJson);
            // 开始评测
            mSingEngine.startWithPCM(path);
        } catch (Exception e) {
            // The callback gets the same failure map that startScore returns, instead of true.
            WritableMap error = Arguments.createMap();
            error.putString("code","-1");
            error.putString("data",e.toString());
            error.putString("type","oralEvaluatingStartError");
            error.putString("error","打分开始错误"+e.toString());
            callBack.invoke(error);
            return;
        }
        callBack.invoke(true);

    }

    /**
     * Neither stop nor cancel invokes the JS callback, and both ignore their arguments.
     */
    @ReactMethod
    public void stop(ReadableMap readableMap, Callback callBack) {
        stop();
    }

    @ReactMethod
    public void cancel(ReadableMap readableMap, Callback callBack) {
        cancel();
    }

    @ReactMethod
    public void setAuth(String id, String time) {
        Log.i(TAG,"id--"+id+"--time---"+time);
        // Long.valueOf throws NumberFormatException on a non-numeric time, and that exception
        // propagates to the bridge; new auth data is applied only once the engine exists.
        long times = Long.valueOf(time);
        if (mSingEngine != null) {
            mSingEngine.setAuthInfo(id,times);
        }
    }
    @ReactMethod
    public void  init(String id,String time,Callback callBack){
        // Parsed on the bridge thread before the worker starts, so a malformed time throws here
        // and neither the callback nor an event fires.
        long times = Long.valueOf(time);
        // Engine creation runs on its own thread so the bridge thread isn't blocked; mSingEngine
        // is assigned from that thread, so JS must wait for the init callback before starting a
        // session.
        mThread =new Thread() {
            @Override
            public void run() {
                try {
                    Log.e(TAG, "id-**-"+id+"--time---"+time);
                    mSingEngine = SingEngine.newInstance(MainActivity.instance);
                    Log.e(TAG, "mSingEngine--"+mSingEngine.toString());

                    // Registers this module so the engine's begin, result, end and timeout
                    // notifications reach the overrides below.
                    mSingEngine.setListener(SingSongManager.this);
                    // When the engine needs a fresh warrant, it tells JS through a separate
                    // singSongSetAuth event, which JS can answer by calling setAuth with a new id
                    // and time.
                    mSingEngine.setWarrantIdNeedUpdateCallback(new WarrantIdNeedUpdateCallback() {
                        @Override
                        public void onWarrantIdNeedUpdate() {
                            WritableMap json = Arguments.createMap();
                            json.putString("type", "setAuth");
                            ToJs.sendEvent(context,"singSongSetAuth",json);

                        }
                    });
                    // SingEngine 初始化参数设置
                    mSingEngine.setServerType(CoreProvideTypeEnum.NATIVE);
                    mSingEngine.setLogLevel(4L);
                    mSingEngine.switchLog(true,true);
                    mSingEngine.setAuthInfo(id,times);
                    // Recordings go into a record folder under the app's private files directory;
                    // onResult sends getWavPath back to JS with each result.
                    mSingEngine.setWavPath(context.getFilesDir().getAbsolutePath() + "/record/");

                    JSONObject authInfo = mSingEngine.buildInitJson("YOUR_APP_KEY","YOUR_SECRET_KEY");
                    mSingEngine.setNewCfg(authInfo);
                    // Created only after every setting above has been applied; the success
                    // callback fires once createEngine returns without throwing.
                    mSingEngine.createEngine();
                    WritableMap success = Arguments.createMap();
                    success.putString("code","200");
                    success.putString("data", "success");
                    callBack.invoke(success);

                } catch (Exception e) {
                    // Two identical maps are built because a WritableMap passed over the bridge is
                    // consumed and can't be sent twice: one goes to the singSongResult event and
                    // one to the callback.
                    WritableMap error = Arguments.createMap();
                    error.putString("code","-1");
                    error.putString("data",e.toString());
                    error.putString("type","oralEvaluatingStartError");
                    error.putString("error","初始化错误"+e.toString());
                    WritableMap json = Arguments.createMap();
                    json.putString("code","-1");
                    json.putString("data",e.toString());
                    json.putString("type","oralEvaluatingStartError");
                    json.putString("error","初始化错误"+e.toString());
                    ToJs.sendEvent(context,"singSongResult",json);
                    callBack.invoke(error);
                }

            }
        };
        mThread.start();

    }

    /**
     * Returns a status map with code 200 when the session started or -1 on failure. Failures are
     * also emitted as singSongResult events, so listeners that only watch events see them too; for
     * example, with no engine the map has code -1 and type onAuthError.
     */
    public WritableMap  startScore(String path,String text,String type,int outputPhones) {

        final WritableMap json = Arguments.createMap();
        if (mSingEngine == null) {
            json.putString("code","-1");
            json.putString("data", "先声sdk还未初始化，出现情况为鉴权信息");
            json.putString("error", "开始录音出错，先声sdk还未初始化，出现情况为鉴权信息");
            json.putString("type","onAuthError");
            // A second map is built for the event for the same single-use reason as in init.
            WritableMap outerJson = Arguments.createMap();
            outerJson.putString("code","-1");
            outerJson.putString("data", "先声sdk还未初始化，出现情况为鉴权信息");
            outerJson.putString("error", "开始录音出错，先声sdk还未初始化，出现情况为鉴权信息");
            outerJson.putString("type","onAuthError");
            ToJs.sendEvent(context,"singSongResult",outerJson);
            return json;
        }

        // Fixed session settings; startScoreWithAudioFile uses the same values, so change both
        // together.
        int rank = 100;
        final double precision = 1.0;
        final double rateScale = 1.1;
        try {
            JSONObject audioConfig = new JSONObject();
            audioConfig.put("coreType", type).put("rank", rank).put("precision", precision)
                    .put("rateScale", rateScale).put("symbol", 1).put("outputPhones", outputPhones)    // 音素颗粒层
                    .put("refText", text);
            Log.e(TAG, "mSingEngine-111-"+mSingEngine);
            JSONObject startJson = mSingEngine.buildStartJson("guest", audioConfig);
            // 开始录音,配置参数
            mSingEngine.setStartCfg(startJson);
            // 开始评测
            mSingEngine.start();
            json.putString("code", "200");
            json.putString("data", "success");
        } catch (Exception e) {
            json.putString("code","-1");
            json.putString("data",e.toString());
            json.putString("type","oralEvaluatingStartError");
            json.putString("error","打分开始错误"+e.toString());

            WritableMap outerJson = Arguments.createMap();
            outerJson.putString("code","-1");
            outerJson.putString("data",e.toString());
            outerJson.putString("type","oralEvaluatingStartError");
            outerJson.putString("error","打分开始错误"+e.toString());
            ToJs.sendEvent(context,"singSongResult",outerJson);
        }
        return json;
    }


    public void stop() {
        if (mSingEngine != null) {
            mSingEngine.stop();
        }
    }

    public void cancel() {
        if (mSingEngine != null) {
            mSingEngine.cancel();
        }
    }

    @Override
    public void onBegin() {
        Log.d("===========mzy2", "jsonObject.toString()");
        WritableMap json = Arguments.createMap();
        json.putString("type","onBegin");
        // data holds JSON text, like the payload onResult sends.
        json.putString("data", "{\"data\":\"onBegin\"}");
        ToJs.sendEvent(context,"singSongResult",json);
    }

    @Override
    public void onResult(JSONObject jsonObject) {
        WritableMap json = Arguments.createMap();
        json.putString("type","onResult");
        json.putString("data", jsonObject.toString());
        // Adds the location the engine wrote the recording to, so JS gets it together with the
        // score.
        json.putString("path", mSingEngine.getWavPath());
        // Emits directly through the static context rather than through ToJs.sendEvent, so this
        // event is sent without the active-instance check.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("singSongResult",json);
        Log.d("===========mzy1", jsonObject.toString());

    }

    /**
     * Hook that receives real-time partial results from onRealTimeEval; it is empty, so nothing
     * reaches JS unless a subclass overrides it.
     */
    protected void getResultFromServerRealTime(JSONObject resJson) {
        //在此获取服务器返回的实时数据
    }

    @Override
    public void onEnd(ResultBody resbody) {
        Log.e("===========onEnd", resbody.toString());

        // A zero code emits nothing here; any other code first cancels the engine, then reports
        // oralEvaluatingDidEndError with the whole result body as text.
        if(resbody.getCode() == 0){

        } else {
            WritableMap json = Arguments.createMap();
            json.putString("type","oralEvaluatingDidEndError");
            json.putString("error",resbody.toString());
            cancel();
            ToJs.sendEvent(context,"singSongResult",json);
        }

    }

    @Override
    public void onRecordStop() {
        Log.i("mzyonRecordStop", "onRecordStop");
        WritableMap json = Arguments.createMap();
        json.putString("type","onRecordStop");
        json.putString("data", "{\"data\":\"onRecordStop\"}");
        ToJs.sendEvent(context,"singSongResult",json);
    }

    @Override
    public void onRealTimeEval(JSONObject jsonObject) {
        getResultFromServerRealTime(jsonObject);
    }

    @Override
    public void onUpdateVolume(int volume) {

    }

    @Override
    public void onFrontVadTimeOut() {
        // Front and back voice-activity timeouts are reported as distinct types on the same result
        // event.
        WritableMap json = Arguments.createMap();
        json.putString("type","oralEvaluatingDidVADFrontTimeOut");
        ToJs.sendEvent(context,"singSongResult",json);
    }

    @Override
    public void onBackVadTimeOut() {
        WritableMap json = Arguments.createMap();
        json.putString("type","oralEvaluatingDidVADBackTimeOut");
        ToJs.sendEvent(context,"singSongResult",json);
    }

    @Override
    public void onRecordLengthOut() {

    }

    @Override
    public void onPlayCompeleted() {

    }

    @Override
    public void onReady() {
        Log.i("mzy10", "success");
    }

    @Override
    public void onRecordingBuffer(byte[] buffer, int length) {

    }


}
