/*
 * Sets up app-wide state when the process starts: keeps a static reference to the application,
 * clears the notification and search registries, then loads the config and the environment.
 */
package com.ralnotor.troposphere;

import android.app.Application;

import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.SearchManager;

/**
 * The application: loads the config and the environment before any activity starts.
 */
public class BaseApp extends Application {
    private static BaseApp instance;

    public static BaseApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        NotificationCenter.reset();
        SearchManager.reset();
        Config.load(this);
        Environment.load(this);
    }
}
