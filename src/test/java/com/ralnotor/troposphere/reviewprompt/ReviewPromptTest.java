/*
 * Checks the rating prompt: it shows only after enough app starts, where a return from the
 * background counts as a start, and only on a page that allows it. Its buttons decide whether it
 * comes back. prompted opens the rating page and reports whether the latest dialog is showing.
 * Tests read the counters kept in the "reviewprompt" preferences, and some change the
 * controllers.reviewprompt config before starting the app.
 */
package com.ralnotor.troposphere.reviewprompt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralnotor.troposphere.start.AppDriver;
import com.ralnotor.troposphere.utils.Config;

import org.jsonmap.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReviewPromptTest {
    private static final String RATE = "Rate Clinad";

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    private static SharedPreferences prefs() {
        // The preferences file holding review_app_run_count and review_prompts_alloweds, read by
        // the assertions.
        return RuntimeEnvironment.getApplication().getSharedPreferences("reviewprompt", Context.MODE_PRIVATE);
    }

    /** Starts the app three times (two returns from the background): one more than starts_until_prompt. */
    private static AppDriver startThrice(boolean checkEachStart) {
        AppDriver app = AppDriver.start();
        for (int i = 0; i < 2; i++) {
            // When checking, the rating page is opened after each of the first two starts to prove
            // no prompt shows yet; otherwise no page is opened between starts.
            if (checkEachStart) assertFalse(prompted(app));
            restart(app);
        }
        return app;
    }

    private static void restart(AppDriver app) {
        // One trip to the background and back counts as one more start.
        app.toBackground();
        app.toForeground();
    }

    private static boolean prompted(AppDriver app) {
        app.open(AppDriver.url("review/rate.hierarchy.json"));
        // getLatestDialog can return a dialog that was already dismissed, so isShowing is checked
        // as well.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void promptsOnAllowedPageAndRateNowOpensReview() {
        AppDriver app = startThrice(true);
        app.open(AppDriver.url("novo/drug.monograph.json"));
        // Opening a page that doesn't allow the prompt creates no dialog at all.
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertTrue(prompted(app));
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Enjoying the app?",
                "If you find Clinad useful, please take a moment to rate it.", RATE, "Remind me later", "No, thanks")));
        // After three starts the stored count reads 2.
        assertEquals(2, prefs().getInt("review_app_run_count", 0));
        app.tap(RATE);
        Intent review = shadowOf(app.activity).getNextStartedActivity();
        // Rate opens the configured android_review_url.
        assertEquals(Config.getString("controllers.reviewprompt.android_review_url"), String.valueOf(review.getData()));
        restart(app);
        // Once rated, a later start no longer prompts.
        assertFalse(prompted(app));
    }

    @Test
    public void laterWaitsForReturnAndNoThanksStops() {
        AppDriver app = startThrice(false);
        assertTrue(prompted(app));
        // "Remind me later" hides the prompt for the current run only; it returns after the next
        // trip to the background.
        app.tap("Remind me later");
        assertFalse(prompted(app));
        restart(app);
        assertTrue(prompted(app));
        app.tap("No, thanks");
        restart(app);
        assertFalse(prompted(app));
        // "No, thanks" stores false, and the default of true passed here makes a missing key fail
        // the check.
        assertFalse(prefs().getBoolean("review_prompts_alloweds", true));
    }

    @Test
    public void waitsForConfiguredTime() throws InterruptedException {
        ((JSONObject) Config.opt("controllers.reviewprompt")).put("time_until_prompt", 6);
        AppDriver app = startThrice(false);
        assertFalse(prompted(app));
        Thread.sleep(6000);
        assertTrue(prompted(app));
    }

    @Test
    public void noPromptWithoutAppForReviewUrl() {
        ((JSONObject) Config.opt("controllers.reviewprompt")).put("android_review_url", "market://details?id=x");
        AppDriver app = startThrice(false);
        assertFalse(prompted(app));
        assertEquals(0, prefs().getInt("review_app_run_count", 0));
    }
}
