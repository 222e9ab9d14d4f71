/*
 * Shows a one-time review dialog once the app has started enough times and a configured delay has
 * passed. onStart runs at init and on each app.launch_from_background notification: it reads the
 * persisted opt-out, checks that some activity can open the review URL, and counts starts.
 * handleJump then shows the dialog when cached metadata carries prompt_for_review.is_allowed. The
 * in-memory promptsAllowed flag links the two, and it is cleared before the dialog shows, so at
 * most one dialog appears per onStart.
 */
package com.ralnotor.troposphere.core.controllers;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.reviewprompt.R;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

import java.util.List;

@TroposphereController
public class ReviewPromptController extends BaseController {
    /**
     * Preference key for the number of starts counted so far; the stored value stops growing once
     * the threshold is passed.
     */
    private static final String RUN_COUNT_PREFERENCE = "review_app_run_count";
    /**
     * Preference key for the persisted opt-out; once it is false, onStart returns early and no
     * prompt is shown again.
     */
    private static final String PROMPTS_ALLOWED_PREFERENCE = "review_prompts_alloweds";
    private boolean promptsAllowed;
    /**
     * Wall-clock time in milliseconds after which handleJump may show the prompt; it is set only
     * when the start threshold is passed.
     */
    private long promptTime;

    public ReviewPromptController(NavigationManager _manager) {
        super(_manager);
    }

    @Override
    protected void init() throws Exception {
        onStart();
    }

    @NotificationMethod(messages="app.launch_from_background")
    public void onStart() {
        promptsAllowed = prefs().getBoolean(PROMPTS_ALLOWED_PREFERENCE, true);
        if (!promptsAllowed) {
            return;
        }

        if (checkUrlSupport()) {
            // If we found a valid review url, increment the run count
            // and prompt if appropriate
            int runCount = prefs().getInt(RUN_COUNT_PREFERENCE, 0);
            runCount++;
            int promptRunCounts = Config.getInt(getAddress("starts_until_prompt"));
            // Example with starts_until_prompt 3: stored counts 0, 1 and 2 are saved as 1, 2 and
            // 3. On the fourth start runCount is 4 > 3, the count is not saved and stays 3, so
            // every later start also passes.
            if (runCount > promptRunCounts) {
                // Casting to long before multiplying keeps the seconds-to-milliseconds step from
                // overflowing int; 60 seconds gives now + 60000 ms.
                promptTime = (long)Config.getInt(getAddress("time_until_prompt")) * 1000 + System.currentTimeMillis();
            }
            else {
                prefs().edit().putInt(RUN_COUNT_PREFERENCE, runCount).apply();
                promptsAllowed = false;
            }
        }
        else {
            // If we didn't get a valid review url, don't allow prompts
            promptsAllowed = false;
        }
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        super.handleJump(response);

        // If this cached response includes a prompt_for_review request, then show the
        // review prompt dialog
        if (promptsAllowed && System.currentTimeMillis() > promptTime) {
            // Both checks must pass; a missing prompt_for_review object or a missing is_allowed
            // key counts as false.
            JSONObject data = response.getMetadata().optJSONObject("prompt_for_review");
            if (data != null && data.optBoolean("is_allowed", false)) {
                promptsAllowed = false;
                showPromptDialog();
            }
        }

        return false;
    }

    private void showPromptDialog() {
        // The app name is stripped of HTML markup and put in place of %@ in the rate-now label and
        // the prompt text.
        final String appName = Html.fromHtml(Config.getString("name")).toString();
        final String rateNow = Config.getString(getAddress("lang.label.rate_now")).replace("%@", appName);
        final String reminderText = Config.getString(getAddress("lang.text.prompt_text")).replace("%@", appName);
        final String title = Config.getString(getAddress("lang.label.title"));
        final String rateLater = Config.getString(getAddress("lang.label.rate_later"));
        final String noThanksText = Config.getString(getAddress("lang.label.no_thanks"));

        final View promptView = LayoutInflater.from(this).inflate(R.layout.review_prompt, null);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(reminderText)
                .setView(promptView)
                .create();
        // Neither back nor an outside tap closes the dialog, so one of the three buttons must be
        // chosen.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Button reviewButton = (Button)promptView.findViewById(R.id.rate_now);
        reviewButton.setText(rateNow);
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Persists the opt-out so later starts skip the prompt, then opens the review URL
                // that checkUrlSupport checked.
                prefs().edit().putBoolean(PROMPTS_ALLOWED_PREFERENCE, false).apply();
                getActivity().setPrestitialAllowed(false);
                String url = Config.getString(getAddress("android_review_url"));
                final Uri market = Uri.parse(url);
                final Intent intent = new Intent(Intent.ACTION_VIEW, market);
                getActivity().startActivity(intent);
            }
        });

        Button laterButton = (Button)promptView.findViewById(R.id.rate_later);
        laterButton.setText(rateLater);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only dismisses; nothing is saved, so the next onStart can arm the prompt again.
                dialog.dismiss();
            }
        });

        Button neverButton = (Button)promptView.findViewById(R.id.rate_never);
        neverButton.setText(noThanksText);
        neverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                prefs().edit().putBoolean(PROMPTS_ALLOWED_PREFERENCE, false).apply();
            }
        });

        dialog.show();
    }

    /**
     * True when at least one activity handles ACTION_VIEW for the configured review URL under
     * MATCH_DEFAULT_ONLY.
     */
    private boolean checkUrlSupport() {
        String url = Config.getString(getAddress("android_review_url"));
        final Uri market = Uri.parse(url);
        final Intent intent = new Intent(Intent.ACTION_VIEW, market);
        final List<ResolveInfo> resolveInfoList =
                getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfoList.size() > 0;
    }
}
