/*
 * Records comScore's error log during a test. Each logged failure is reduced to the name of the
 * notify call it came from, and the test checks which calls app start, the action URLs and the
 * lifecycle changes produce, and in what order.
 */
package com.ralnotor.troposphere.analytics;

import static org.junit.Assert.assertEquals;

import com.comscore.util.log.Logger;
import com.ralnotor.troposphere.start.AppDriver;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** comScore's native core is not on this host: each call that reaches it is logged by comScore as an error naming it. */
@RunWith(RobolectricTestRunner.class)
public class ComScoreAnalyticsTest {
    private final List<String> calls = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    @After
    public void quiet() {
        // Removing the listener stops a finished test's list from collecting errors logged in
        // later tests.
        Logger.setOnErrorLogListener(null);
    }

    private void record() {
        Logger.setOnErrorLogListener((message, error) -> {
            String m = String.valueOf(error == null ? message : error.getMessage());
            // Keeps only the notify part of a native call's name, so text containing
            // Analytics.notifyUxActiveNative becomes notifyUxActive. Messages that do not match
            // pass through unchanged.
            calls.add(m.replaceAll(".*Analytics\\.(notify\\w+)Native.*", "$1"));
        });
    }

    @Test
    public void lifecycleAndUxActionsReachComScore() {
        record();
        AppDriver app = AppDriver.start();
        app.open("action://comscore/ux_active");
        app.open("action://comscore/ux_inactive");
        app.toBackground();
        app.toForeground();
        // Unrelated errors are dropped so that only these four calls are compared in order. The
        // first enter comes from starting the app, before the two actions.
        calls.retainAll(Arrays.asList("notifyEnterForeground", "notifyExitForeground", "notifyUxActive", "notifyUxInactive"));
        assertEquals(Arrays.asList("notifyEnterForeground", "notifyUxActive", "notifyUxInactive",
                "notifyExitForeground", "notifyEnterForeground"), calls);
    }

    @Test
    public void unknownActionIsNotFound() {
        AppDriver app = AppDriver.start();
        // page_view is not one of the module's actions, so the request gets 404.
        assertEquals(404, app.request("action://comscore/page_view").getStatusCode());
    }
}
