/*
 * The app's only screen: a React Native activity that runs the JS component "learning". Native
 * modules that need an Activity (SingSongManager builds its engine with it) read the static
 * instance, which is set as soon as the activity is created.
 */
package com.abc.learning.android;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
    public static MainActivity instance;

    @Override
    protected String getMainComponentName() {
        return "learning";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);
    }
}
