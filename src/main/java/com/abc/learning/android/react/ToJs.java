/*
 * Sends named events with an optional map payload from native code to JS listeners through React
 * Native's device event emitter.
 */
package com.abc.learning.android.react;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nullable;

/**
 * 向js层发消息
 */
public class ToJs {
    /**
     * Static slot filled by SingSongManager's constructor; sendEvent uses its parameter and never
     * reads this field.
     */
    public static ReactContext context;

    public static void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        // If the context has no active bridge instance, the event is dropped without any error.
        if(reactContext.hasActiveCatalystInstance()){
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }

    }

}
