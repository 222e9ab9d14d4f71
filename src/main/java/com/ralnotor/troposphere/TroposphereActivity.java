/*
 * Hosts the whole UI. onCreate builds the navigation manager, which starts out as the back
 * handler, has it create the controllers, posts app.launch and requests home_url. Later life cycle
 * callbacks become app.* notifications for going to the background, coming back, finishing and
 * changing orientation. Back presses go to an open drawer first, then to the current back handler,
 * and activity results go to the handler registered for their request code.
 */
package com.ralnotor.troposphere;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActivityResultHandler;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;

/**
 * The app's one activity: creates the controllers the config lists, posts the app.* life cycle
 * messages and opens the home page (config "home_url").
 */
public class TroposphereActivity extends AppCompatActivity {
    private NavigationManager navigationManager;
    private BackHandler backHandler;
    private boolean prestitialAllowed;
    /**
     * Only onStop sets this, and only when the activity leaves the screen for a reason other than
     * a configuration change or finishing, so onStart can tell a return from the background apart
     * from the first start.
     */
    private boolean inBackground;
    private final SparseArray<ActivityResultHandler> resultHandlers = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.troposphere_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Stored first so that onConfigurationChanged has a value to compare with.
        Environment.env.put("orientation", orientation(getResources().getConfiguration()));
        navigationManager = new NavigationManager(this);
        // The manager handles back presses until setBackHandler installs another; ending a search
        // hands them back to the manager.
        backHandler = navigationManager;
        navigationManager.createControllers();
        NotificationCenter.postNotification("app.launch");
        navigationManager.handleUrl(Config.getString("home_url"));
    }

    public NavigationManager getNavigationManager() {
        return navigationManager;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (inBackground) {
            inBackground = false;
            NotificationCenter.postNotification("app.launch_from_background");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A configuration change or a finishing activity also stops it, but neither counts as
        // going to the background.
        if (!isChangingConfigurations() && !isFinishing()) {
            inBackground = true;
            NotificationCenter.postNotification("app.exit_to_background");
        }
    }

    @Override
    protected void onDestroy() {
        // A destroy caused by a configuration change posts nothing; only a real finish posts
        // app.exit.
        if (isFinishing()) NotificationCenter.postNotification("app.exit");
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String orientation = orientation(newConfig);
        // A configuration change that keeps the orientation, such as a locale change, posts
        // nothing.
        if (!orientation.equals(Environment.env.get("orientation"))) {
            Environment.env.put("orientation", orientation);
            NotificationCenter.postNotification("app.orientation_changed", "orientation", orientation);
        }
    }

    private static String orientation(Configuration configuration) {
        // Every value other than landscape, undefined included, maps to portrait.
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // With no back handler set, the press falls through to the system default.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (backHandler != null) {
            backHandler.backPressed();
        } else {
            super.onBackPressed();
        }
    }

    public BackHandler getBackHandler() {
        return backHandler;
    }

    public void setBackHandler(BackHandler backHandler) {
        this.backHandler = backHandler;
    }

    public boolean isPrestitialAllowed() {
        return prestitialAllowed;
    }

    public void setPrestitialAllowed(boolean prestitialAllowed) {
        this.prestitialAllowed = prestitialAllowed;
    }

    public void addActivityResultHandler(int requestCode, ActivityResultHandler handler) {
        // There is one handler per request code. A second registration for the same code replaces
        // the first, and handlers are never removed.
        resultHandlers.put(requestCode, handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultHandler handler = resultHandlers.get(requestCode);
        if (handler != null) handler.onActivityResult(requestCode, resultCode, data);
    }
}
