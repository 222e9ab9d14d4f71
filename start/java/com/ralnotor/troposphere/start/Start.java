package com.ralnotor.troposphere.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The app's start: runs the stub server and the app under Robolectric, opens the home page, then
 * takes the steps given as arguments, printing the screen after each and saving it as a PNG in
 * target/start/. Steps: url=<url or server path>, tap=<text>, type=<text>, search, back,
 * swipe=next|prev, background, foreground, drawer, rotate, action=<action:// url>, wait.
 * -Dstart.tablet=true runs it on a tablet.
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        System.setProperty("start.steps", String.join("\n", args));
        Result result = JUnitCore.runClasses(StartRun.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
