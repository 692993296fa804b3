/*
 * Registers the app's native modules and view manager with React Native.
 */
package com.abc.learning.android.react;

import com.abc.learning.android.aliyuntts.AliyunTTSModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class LearningReactPackage implements ReactPackage {

    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
        // Each call builds new module instances bound to the given context; JsHost.module finds
        // them by type, so their order does not matter there.
        return Arrays.asList(new AliyunTTSModule(reactContext), new SingSongManager(reactContext));
    }

    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        // StartExample takes viewManagers.get(0), so it depends on this manager being first in the
        // list.
        return Collections.singletonList(new NinePatchBackgroundViewManager());
    }
}
