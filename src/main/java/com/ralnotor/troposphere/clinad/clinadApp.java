/*
 * Application class that runs BaseApp's onCreate first and then registers the CrashlyticsAppender
 * class, by name, for the ROOT.crash logger.
 */
package com.ralnotor.troposphere.clinad;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

public class clinadApp extends BaseApp {
    @Override
    public void onCreate() {
        super.onCreate();
        TropoLogger.addAppender("ROOT.crash", "com.ralnotor.troposphere.crashlytics.CrashlyticsAppender");
    }
}
