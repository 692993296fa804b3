/*
 * Stand-in for the SingEngine SDK's OnRealTimeResultListener (com.xs.impl, a vendor's native
 * speech-scoring SDK that no registry serves): what a scoring session reports.
 */
package com.xs.impl;

import com.constraint.ResultBody;

import org.json.JSONObject;

public interface OnRealTimeResultListener {
    void onBegin();

    void onResult(JSONObject result);

    void onEnd(ResultBody resultBody);

    void onRecordStop();

    void onRealTimeEval(JSONObject result);

    void onUpdateVolume(int volume);

    void onFrontVadTimeOut();

    void onBackVadTimeOut();

    void onRecordLengthOut();

    void onPlayCompeleted();

    void onReady();

    void onRecordingBuffer(byte[] buffer, int length);
}
