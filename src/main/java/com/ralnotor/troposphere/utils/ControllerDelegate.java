package com.ralnotor.troposphere.utils;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;

/**
 * Work a controller hands to another object. The delegate's @NotificationMethod methods are bound
 * as the controller's are.
 */
public abstract class ControllerDelegate<C extends Controller> {
    protected final C controller;

    public ControllerDelegate(C controller) {
        this.controller = controller;
        NotificationCenter.bind(this);
    }

    public C getController() {
        return controller;
    }

    public NavigationManager getManager() {
        return controller.manager;
    }

    public TroposphereActivity getActivity() {
        return controller.getActivity();
    }
}
