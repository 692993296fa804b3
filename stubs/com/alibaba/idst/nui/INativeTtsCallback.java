/*
 * Stand-in for the NUI SDK's INativeTtsCallback (com.alibaba.idst.nui, a vendor's native TTS
 * library that no registry serves): how NativeNui reports a task's events, audio, volume and log.
 */
package com.alibaba.idst.nui;

public interface INativeTtsCallback {
    enum TtsEvent {
        TTS_EVENT_START,
        TTS_EVENT_END,
        TTS_EVENT_CANCEL,
        TTS_EVENT_PAUSE,
        TTS_EVENT_RESUME,
        TTS_EVENT_ERROR
    }

    void onTtsEventCallback(TtsEvent event, String taskId, int ret_code);

    void onTtsDataCallback(String info, int infoLen, byte[] data);

    void onTtsVolCallback(int volume);

    void onTtsLogTrackCallback(Constants.LogLevel level, String logMessage);
}
