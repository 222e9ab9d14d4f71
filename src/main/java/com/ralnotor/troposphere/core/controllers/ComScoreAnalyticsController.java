/*
 * Forwards app lifecycle notifications and two named actions to the comScore Analytics library.
 * onAppLaunch has to run first: it registers a publisher client whose id comes from config, starts
 * the library and reports the app as foreground. The later notifications only switch the
 * foreground and UX activity state.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

@TroposphereController
public class ComScoreAnalyticsController extends BaseController<View> {

    public ComScoreAnalyticsController(NavigationManager manager) {
        super(manager);
    }

    @NotificationMethod(messages = "app.launch")
    public void onAppLaunch() {
        // Secure transmission is always on, and the publisher id is read from this controller's
        // "client_id" config entry at launch.
        PublisherConfiguration c = new PublisherConfiguration.Builder()
                .publisherId(Config.getString(getAddress("client_id")))
                .secureTransmission(true).build();
        Analytics.getConfiguration().addClient(c);
        Analytics.start(BaseApp.getInstance());
        Analytics.notifyEnterForeground();
    }

    @NotificationMethod(messages = "app.launch_from_background")
    public void onAppLaunchFromBackground() {
        Analytics.notifyEnterForeground();
    }

    @NotificationMethod(messages = {"app.exit", "app.exit_to_background"})
    public void onExit() {
        Analytics.notifyExitForeground();
    }

    /**
     * Only "ux_active" and "ux_inactive" are handled, and they send the listener no reply; any
     * other action name is answered with a not-found response built from that name.
     */
    @Override
    public void handleAction(String name, JSONObject params, Object data, NavigationManager.ActionRequestListener listener) {
        switch (name) {
            case "ux_active":
                Analytics.notifyUxActive();
                break;
            case "ux_inactive":
                Analytics.notifyUxInactive();
                break;
            default:
                Utils.notifyAsyncListener(listener, CacheResponse.notFoundResponse(name));
        }
    }
}
