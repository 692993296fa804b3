/*
 * The React Native application: its host hands React Native's main package and the app's own
 * package (AliyunTTS, SingSongManager, NinePatchBackgroundView) to the bridge.
 */
package com.abc.learning.android;

import android.app.Application;

import com.abc.learning.android.react.LearningReactPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.Arrays;
import java.util.List;

/**
 * Android creates this Application before any activity, and React Native's activity reaches the
 * host below through the ReactApplication interface.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, the bridge runs the JS bundle packed into the app
            // instead of loading it from a development server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // The JsHost test reads this list by reflection and takes modules and view managers
            // only from the LearningReactPackage entry.
            return Arrays.asList(new MainReactPackage(), new LearningReactPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SoLoader has to be set up before React Native loads its native libraries, so it runs as
        // the application starts; the test runner switches SoLoader to test mode before this
        // point.
        SoLoader.init(this, false);
    }
}
