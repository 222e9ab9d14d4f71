/*
 * Drives the poll page in Robolectric against the local test server: opening it, saving answers
 * through action URLs, submitting, and reading the HTML the controller last loaded into its web
 * view. Each test acts as a new reader with a random id, so one test's submission does not count
 * as earlier in another. The test object binds itself to count completion notifications. The
 * server's message codes decide whether results, an error message or nothing is rendered.
 */
package com.ralnotor.troposphere.clinadpoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.start.AppDriver;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;

import org.jsonmap.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ClinadPollTest {
    /**
     * Path of the poll under the test server. openPoll appends a fragment such as #ShowResults to
     * choose the first view.
     */
    private static final String POLL = "poll/poll.poll.json";
    /**
     * JUnit makes a new instance for each test, so this count starts at 0 in every test.
     */
    private int completed;

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    @NotificationMethod("clinad_poll.completed")
    public void onCompleted() {
        completed++;
    }

    /** The app on the poll page, as a reader with a fresh id. */
    private AppDriver openPoll(String fragment) {
        AppDriver app = AppDriver.start();
        // Stored before the page opens so the poll reads this login.
        Environment.env.put("ti_login", Utils.json("user", Utils.json("haymarket_id", "reader " + UUID.randomUUID())));
        // Bound before the page opens, so a completion posted while it renders is counted too.
        NotificationCenter.bind(this);
        app.open(AppDriver.url(POLL + fragment));
        return app;
    }

    private static ClinadPollController poll(AppDriver app) {
        return (ClinadPollController) app.activity.getNavigationManager().getController("clinadpoll");
    }

    private static String content(AppDriver app) {
        // The last HTML passed to loadDataWithBaseURL, or null when nothing has been loaded yet.
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(poll(app).getView().htmlView).getLastLoadDataWithBaseURL();
        return load == null ? null : load.data;
    }

    private static JSONObject question(AppDriver app, int i) {
        // Questions are addressed by position, answers to them by id. In this poll, position 0 is
        // question 11, 1 is 12 and 2 is 13.
        return poll(app).getJumpResources().searchJSONObject("Exam.Questions[" + i + "]");
    }

    private static boolean selected(AppDriver app, int q, int a) {
        return question(app, q).searchBoolean("Answers[" + a + "].IsSelected");
    }

    @Test
    public void answersSubmitsAndSeesResults() {
        AppDriver app = openPoll("");
        assertTrue(content(app).contains("How often do you check blood pressure"));
        assertTrue(AppDriver.content(poll(app).getView().navbar).contains("action://layoutmanager/cancel_modal\">Done"));
        // Single-choice answer 112 to question 11. It appears as checked in the results HTML
        // below.
        app.open("action://clinadpoll/#SaveAnswer?question_id=11&answer_id=112");
        app.open("action://clinadpoll/#SubmitPoll");
        String results = content(app);
        assertTrue(results.contains("Thank you for taking part"));
        assertTrue(results.contains("value=\"112\" onchange=\"save(this)\" checked> Once a year</label> <span class=\"pct\">"));
        // Each answer's percentage is followed by its count. No one picked this answer, so it
        // shows 0% (0).
        assertTrue(results.contains("Every visit</label> <span class=\"pct\">0% (0)"));
        assertEquals(1, completed);
        // The same reader opening the poll's results sees them again.
        app.open(AppDriver.url(POLL + "#ShowResults"));
        assertTrue(content(app).contains("Thank you for taking part"));
        assertEquals(2, completed);
    }

    @Test
    public void saveAnswerUpdatesEachQuestionType() {
        AppDriver app = openPoll("");
        ClinadPollController poll = poll(app);
        // Free-text question. The decoded text, with %20 turned into a space, is stored as
        // AnswerText.
        poll.processUrl("action://clinadpoll/#SaveAnswer?question_id=13&answer_text=Gout%20flares");
        assertEquals("Gout flares", question(app, 2).get("AnswerText"));
        // Multi-choice question. answer_ids lists every selected id, here the first and third of
        // three answers.
        poll.processUrl("action://clinadpoll/#SaveAnswer?question_id=12&answer_ids=121,123");
        assertTrue(selected(app, 1, 0) && !selected(app, 1, 1) && selected(app, 1, 2));
        // An empty list leaves the earlier selections as they were.
        poll.processUrl("action://clinadpoll/#SaveAnswer?question_id=12&answer_ids=");
        assertTrue(selected(app, 1, 0) && selected(app, 1, 2));
        poll.processUrl("action://clinadpoll/#SaveAnswer?question_id=11&answer_id=113");
        // Single choice: picking 111 after 113 clears 113, so only one answer stays selected.
        poll.processUrl("action://clinadpoll/#SaveAnswer?question_id=11&answer_id=111");
        assertTrue(selected(app, 0, 0) && !selected(app, 0, 2));
        // A missing or unknown question changes nothing; a non-numeric id is refused.
        String before = poll.getJumpResources().toString();
        poll.processUrl("action://clinadpoll/#SaveAnswer?answer_id=112");
        poll.processUrl("action://clinadpoll/#SaveAnswer?question_id=99&answer_id=112");
        assertEquals(before, poll.getJumpResources().toString());
        // Ids are parsed as numbers, so a non-numeric question or answer id throws instead of
        // being ignored.
        assertThrows(NumberFormatException.class, () -> poll.processUrl("action://clinadpoll/#SaveAnswer?question_id=x&answer_id=112"));
        assertThrows(NumberFormatException.class, () -> poll.processUrl("action://clinadpoll/#SaveAnswer?question_id=11&answer_id=two"));
    }

    @Test
    public void messageCodesDecideBetweenResultsAndError() {
        AppDriver app = openPoll("#ShowResults");
        // Not submitted yet (-1): the content stays empty.
        assertNull(content(app));
        // Back and reopen give a fresh poll page for the following steps.
        app.back();
        app.open(AppDriver.url(POLL));
        // Nothing answered (-3): the error flag, for this render only.
        app.open("action://clinadpoll/#SubmitPoll");
        assertTrue(content(app).contains("could not be sent"));
        assertFalse(poll(app).getJumpResources().containsKey("poll_error"));
        app.open("action://clinadpoll/#SaveAnswer?question_id=13&answer_text=Asthma");
        app.open("action://clinadpoll/#SubmitPoll");
        // Reopens after a successful submit, so the next submit is refused as a repeat.
        app.open(AppDriver.url(POLL));
        // Submitted before (-2): the results, as completed.
        app.open("action://clinadpoll/#SubmitPoll");
        assertTrue(content(app).contains("Thank you for taking part"));
        // Two completions: the accepted submit, and the results for the repeat. The -1 open and
        // the -3 submit post none.
        assertEquals(2, completed);
        assertEquals(404, app.request("action://clinadpoll/other").getStatusCode());
        // The module also answers a direct poll request, returning the server's JSON with
        // MessageCode 0.
        assertTrue(app.request("action://clinadpoll/get_poll?slideshow_id=4101").getStringValue().contains("\"MessageCode\":0"));
    }

    @Test
    public void failedSubmitShowsErrorOrNoConnection() {
        AppDriver app = openPoll("");
        // Points submission at a path the server does not have, so the submit fails while the
        // device is still online.
        poll(app).getMod().submitUrl = AppDriver.url("api/poll/none");
        app.open("action://clinadpoll/#SubmitPoll");
        assertTrue(content(app).contains("could not be sent") && !content(app).contains("No internet"));
        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same failure shows the offline message in place of the
        // general error.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.open("action://clinadpoll/#SubmitPoll");
        assertTrue(content(app).contains("No internet connection") && !content(app).contains("could not be sent"));
        // The test server answers 400 to a submit without answers and to a results request with a
        // malformed subscriber id.
        assertEquals(400, post(app, "{\"Id\":1}").getStatusCode());
        assertEquals(400, app.request(AppDriver.url("api/poll/results?subscriber_id=a")).getStatusCode());
        // Done on the poll's bar leaves the poll.
        app.open("action://layoutmanager/cancel_modal");
        // Closing the modal poll returns to the home page.
        assertEquals("Clinad", app.title());
    }

    private static CacheResponse post(AppDriver app, String body) {
        return app.request(AppDriver.url("api/poll/submit"), body.getBytes());
    }
}
