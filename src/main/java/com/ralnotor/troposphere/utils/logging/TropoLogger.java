package com.ralnotor.troposphere.utils.logging;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's logger. Records go to the device log and to every appender registered for the record's
 * logger or one of its parents ("ROOT.crash" gets the records of "ROOT.crash" and below). Uncaught
 * exceptions are recorded on "ROOT.crash" before the default handler runs.
 */
public final class TropoLogger {
    public static final String ROOT = "ROOT";
    public static final String CRASH = "ROOT.crash";

    /** Receives the records of the logger it is registered for. */
    public interface Appender {
        void append(String logger, int level, String message, Throwable error);
    }

    private static final List<Object[]> appenders = new ArrayList<>();
    private static boolean crashHandlerInstalled;

    private TropoLogger() {
    }

    public static synchronized void addAppender(String loggerName, String appenderClassName) {
        try {
            Appender appender = (Appender) Class.forName(appenderClassName).getDeclaredConstructor().newInstance();
            appenders.add(new Object[]{loggerName, appender});
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.e("TropoLogger", "Cannot add appender " + appenderClassName, e);
            return;
        }
        if (!crashHandlerInstalled) {
            crashHandlerInstalled = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                log(CRASH, Log.ERROR, "Uncaught exception in " + thread.getName(), error);
                if (previous != null) previous.uncaughtException(thread, error);
            });
        }
    }

    public static void log(String logger, int level, String message, Throwable error) {
        Log.println(level, logger, error == null ? message : message + '\n' + Log.getStackTraceString(error));
        List<Object[]> targets;
        synchronized (TropoLogger.class) {
            targets = new ArrayList<>(appenders);
        }
        for (Object[] a : targets) {
            String name = (String) a[0];
            if (logger.equals(name) || logger.startsWith(name + ".")) {
                ((Appender) a[1]).append(logger, level, message, error);
            }
        }
    }
}
