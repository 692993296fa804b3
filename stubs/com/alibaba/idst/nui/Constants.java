/*
 * Stand-in for the NUI SDK's Constants (com.alibaba.idst.nui, a vendor's native TTS library that
 * no registry serves): the engine mode and the log levels the app uses.
 */
package com.alibaba.idst.nui;

public class Constants {
    public enum ModeType {
        MODE_TTS
    }

    public enum LogLevel {
        LOG_LEVEL_VERBOSE(0),
        LOG_LEVEL_INFO(2);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }

        public static int toInt(LogLevel level) {
            return level.value;
        }
    }
}
