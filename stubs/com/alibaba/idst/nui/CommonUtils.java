/*
 * Stand-in for the NUI SDK's CommonUtils (com.alibaba.idst.nui, a vendor's native TTS library that
 * no registry serves): the engine's workspace folder in the app's files.
 */
package com.alibaba.idst.nui;

import android.content.Context;

import java.io.File;

public class CommonUtils {
    public static String getModelPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/nui";
    }

    /** The stand-in's engine needs no data of its own beyond the voices: it only makes the workspace. */
    public static boolean copyTtsAssetsDataAndCover(Context context) {
        File workspace = new File(getModelPath(context));
        return workspace.isDirectory() || workspace.mkdirs();
    }
}
