/*
 * Runs one scripted session of the app as a single Robolectric test. The stub server starts once
 * before the test; then the app starts, and its first screen is reported and saved as step-0.png
 * in target/start. The steps arrive as newline-separated text in the start.steps property, each
 * written as name or name=argument. Each step maps to one AppDriver call and is followed by a
 * report with its own numbered screenshot. An unknown step name throws, so the run ends as a
 * failure.
 */
package com.ralnotor.troposphere.start;

import com.ralnotor.troposphere.cache.CacheResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The steps of one start, run by Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
    @BeforeClass
    public static void server() throws Exception {
        System.out.println("stub server: " + AppDriver.startServer());
    }

    @Test
    public void run() throws Exception {
        // The qualifiers are set before AppDriver.start, so the activity is first created in the
        // tablet landscape configuration.
        if (Boolean.getBoolean("start.tablet")) RuntimeEnvironment.setQualifiers("xlarge-land");
        File dir = new File("target/start");
        dir.mkdirs();
        // comScore's service isn't reached from here: its log shows the calls the app makes.
        com.comscore.util.log.Logger.setOnErrorLogListener((message, error) ->
                android.util.Log.w("comScore", error == null ? message : error.getMessage()));
        AppDriver app = AppDriver.start();
        int n = 0;
        System.out.println("== start");
        app.report(System.out, new File(dir, "step-0.png").getPath());
        String steps = System.getProperty("start.steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\n")) {
            // Only the first = splits a step, so tap=a=b gives the name tap and the argument a=b;
            // a step without = gets an empty argument.
            String name = step.contains("=") ? step.substring(0, step.indexOf('=')) : step;
            String arg = step.contains("=") ? step.substring(step.indexOf('=') + 1) : "";
            System.out.println("== " + step);
            switch (name) {
                // A full URL is used as given. A server path loses one leading slash before it is
                // appended to the server's base URL, so url=/news and url=news open the same
                // address.
                case "url": app.open(arg.contains("://") ? arg : AppDriver.url(arg.replaceFirst("^/", ""))); break;
                case "tap": app.tap(arg); break;
                case "type": app.type(arg); break;
                case "search": app.pressSearchKey(); break;
                case "back": app.back(); break;
                // Any argument other than prev, including an empty one, swipes to the next page.
                case "swipe": app.swipe(!"prev".equals(arg)); break;
                case "background": app.toBackground(); break;
                case "foreground": app.toForeground(); break;
                case "drawer": app.tap("Open navigation"); break;
                case "rotate": app.rotate(); break;
                case "wait": app.settle(); break;
                case "action":
                    CacheResponse answer = app.request(arg);
                    System.out.println("answer: " + answer.getStatusCode() + " " + answer.getStringValue());
                    break;
                default: throw new IllegalArgumentException("Unknown step " + step);
            }
            app.report(System.out, new File(dir, "step-" + (++n) + ".png").getPath());
        }
    }
}
