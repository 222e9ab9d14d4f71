package com.ralnotor.troposphere.crashlytics;

import android.util.Log;

import com.ralnotor.troposphere.utils.logging.TropoLogger;

/**
 * Stand-in for the crash-reporting service's appender (the service is not rebuilt): it writes the
 * crash logger's records to the device log under the tag "Crashlytics" instead of sending them.
 */
public class CrashlyticsAppender implements TropoLogger.Appender {
    @Override
    public void append(String logger, int level, String message, Throwable error) {
        Log.println(Math.max(level, Log.WARN), "Crashlytics",
                logger + ": " + message + (error == null ? "" : '\n' + Log.getStackTraceString(error)));
    }
}
