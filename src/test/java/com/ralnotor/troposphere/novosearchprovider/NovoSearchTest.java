/*
 * Drives the app under Robolectric against a local server to check the drug search panel.
 * openSearch loads a drug monograph page and taps its search entry. search types a term, presses
 * the search key and polls until the panel content starts with the setSearchResult call and
 * differs from what it held before. The tests cover results limited to the drug, panel state kept
 * across navigation, answers to earlier searches being dropped, short or unmatched terms, request
 * signing with a changed or missing key, and a login gate that holds the search until the modal
 * closes.
 */
package com.ralnotor.troposphere.novosearchprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.start.AppDriver;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NovoSearchTest {
    /**
     * Prefix of every answer written into the panel; search waits for it, and exact-result
     * assertions are built from it.
     */
    private static final String RESULT = "javascript:setSearchResult(";

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the class; each test then starts its own app with AppDriver.start.
        AppDriver.startServer();
    }

    private static AppDriver openSearch() {
        AppDriver app = AppDriver.start();
        app.open(AppDriver.url("novo/drug.monograph.json"));
        app.waitFor(() -> app.shows("Search this drug"));
        app.tap("Search this drug");
        return app;
    }

    private static NovoSearchProviderController novo(AppDriver app) {
        // Fetches the controller registered under "novosearch"; the cast throws if that entry
        // holds another type.
        return (NovoSearchProviderController) app.activity.getNavigationManager().getController("novosearch");
    }

    private static String result(AppDriver app) {
        // The panel view's content, where each search answer is written.
        return AppDriver.content(novo(app).getView());
    }

    private static String search(AppDriver app, String text) {
        // Snapshot taken before typing so the wait ends only on a new answer; without it, a panel
        // already showing an answer would satisfy the wait at once.
        String before = result(app);
        app.type(text);
        app.pressSearchKey();
        // Both checks are needed: an unanswered panel doesn't start with RESULT, and an equal
        // string is still the old answer.
        app.waitFor(() -> result(app).startsWith(RESULT) && !result(app).equals(before));
        return result(app);
    }

    @Test
    public void searchesFromDrugPage() {
        AppDriver app = openSearch();
        String html = search(app, "renal");
        assertTrue(html, html.contains("\"Title\":\"Renal impairment\""));
        // The answer echoes both the typed term and drug id 1001 taken from the monograph, so the
        // search is scoped to that drug.
        assertTrue(html, html.contains("\"search_term\":\"renal\"") && html.contains("\"drug_id\":\"1001\""));
        assertFalse(html, html.contains("Pregnancy"));

        // Leaving for the home page hides the term, and coming back shows it again with the layout
        // still expanded.
        app.open(AppDriver.url("home.hierarchy.json"));
        assertFalse(app.shows("renal"));
        app.back();
        app.waitFor(() -> app.shows("renal"));
        assertTrue(novo(app).getSearchLayout().getExpanded());
    }

    @Test
    public void aNewSearchDropsTheAnswerOfTheOneBefore() throws Exception {
        AppDriver app = openSearch();
        // The search field is whichever view has focus after openSearch's tap.
        EditText field = (EditText) app.activity.getWindow().getCurrentFocus();
        // Two searches fire back to back without letting the main looper run, so both are pending
        // at once.
        field.setText("preg");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        field.setText("renal");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // each answer is handled on its own, as it arrives
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        Set<String> shown = new HashSet<>();
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            // Runs a task only once its scheduled time has passed on the uptime clock, so delayed
            // tasks are not run early.
            if (main.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis()) main.runOneTask();
            shown.add(result(app));
        }
        app.waitFor(() -> result(app).contains("\"search_term\":\"renal\""));
        assertFalse(shown.toString(), shown.toString().contains("\"search_term\":\"preg\""));
    }

    @Test
    public void shortAndEmptyQueriesGiveNoResults() {
        AppDriver app = openSearch();
        // A one-letter term gives only the no_results flag and no Results list, matched as the
        // whole string.
        assertEquals(RESULT + "{\"no_results\":true})", search(app, "r"));
        String html = search(app, "zzz");
        // A term matching nothing still returns a Results array, empty, along with the flag.
        assertTrue(html, html.contains("\"Results\":[]") && html.contains("\"no_results\":true"));
    }

    @Test
    public void signsRequestsAndWrongSignatureIsRefused() throws Exception {
        AppDriver app = AppDriver.start();
        // %26 keeps drug_id inside the url parameter instead of making it a separate parameter of
        // the action.
        String api = "action://novosearch/api_get?url=" + AppDriver.url("api/novo/search?term=preg%26drug_id=1001");
        CacheResponse signed = app.request(api);
        assertEquals(200, signed.getStatusCode());
        assertTrue(signed.getStringValue().contains("Pregnancy"));
        // api_put is not an action of this controller and answers 404.
        assertEquals(404, app.request("action://novosearch/api_put").getStatusCode());

        // Reflection swaps the controller's private apiPrivateKey; the original value is kept in
        // real so it can be put back.
        Field key = NovoSearchProviderController.class.getDeclaredField("apiPrivateKey");
        key.setAccessible(true);
        Object real = key.get(novo(app));
        key.set(novo(app), "not-the-key");
        // With a wrong key the server refuses the signed request with 401, and a panel search
        // shows novo_error instead of results.
        assertEquals(401, app.request(api).getStatusCode());
        app.open(AppDriver.url("novo/drug.monograph.json"));
        app.waitFor(() -> app.shows("Search this drug"));
        app.tap("Search this drug");
        assertEquals(RESULT + "{\"novo_error\":true})", search(app, "dose"));

        key.set(novo(app), null);
        assertEquals(200, app.request(api).getStatusCode());

        // a device whose locale writes other digits still signs in ASCII digits
        key.set(novo(app), real);
        // The locale change is undone in finally so later tests keep the default even if the
        // assertion fails.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            assertEquals(200, app.request(api).getStatusCode());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void gaterOpensFailUrlAndSearchRunsOnceMet() {
        AppDriver app = openSearch();
        // While login_required is set, pressing search opens novo/gate.html as a started activity
        // and no answer is written.
        Environment.env.put("login_required", true);
        app.type("preg");
        app.pressSearchKey();
        Intent opened = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(AppDriver.url("novo/gate.html"), String.valueOf(opened.getData()));
        assertFalse(result(app).startsWith(RESULT));

        // Closing the modal while the flag is still set does not run the search.
        NotificationCenter.postNotification("app.hide_modal");
        app.settle();
        assertFalse(result(app).startsWith(RESULT));

        // Search is pressed again, the flag cleared, and then the modal closed; the held search
        // now runs and the "preg" answer arrives.
        app.pressSearchKey();
        Environment.env.put("login_required", false);
        NotificationCenter.postNotification("app.hide_modal");
        app.waitFor(() -> result(app).startsWith(RESULT));
        assertTrue(result(app), result(app).contains("\"Title\":\"Pregnancy\""));
    }
}
