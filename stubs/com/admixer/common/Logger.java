// Stands in for the ad SDK's Logger: writes to the Android log.
package com.admixer.common;

import android.util.Log;

public class Logger {
    public enum LogLevel {
        Error(Log.ERROR);

        final int priority;

        LogLevel(int priority) {
            this.priority = priority;
        }
    }

    public static void writeLog(LogLevel level, String message) {
        Log.println(level.priority, "AdMixer", message);
    }
}
