/*
 * Robolectric tests that start the app through AppDriver against a local test server and drive the
 * search UI the way a user would. They check live suggestions while typing, a full search whose
 * results come grouped into sections and end in a "Show more" row, opening a result, and a failed
 * search. The rows helper reads the labels straight from the search controller's view model. The
 * overlays helper counts what is still stacked over the page. The server starts once for the
 * class, and the search.style property is cleared after every test so each app start begins with
 * the default bar.
 */
package com.ralnotor.troposphere.fulltextsearchprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.core.controllers.ElasticSearchProviderController;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel;
import com.ralnotor.troposphere.start.AppDriver;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;

import org.jsonmap.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Native graphics: the menu's rows get real text heights, so a whole search fits on the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElasticSearchTest {
    /**
     * Used both as the row to tap and as the title expected in the captured selection.
     */
    private static final String CARDIOLOGY = "Cardiology: heart and vessels";

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    @After
    public void wideBar() {
        // Without this, the "tall" style set by one test would still apply to the next
        // AppDriver.start().
        System.clearProperty("search.style");
    }

    /** What the search menu lists. */
    private static List<String> rows(AppDriver app) {
        // Reads every item of the view's searchModel in order, so section headers and the "Show
        // more" row count as rows too; each item is cast to ClinadMenuSearchItem.
        ElasticSearchView view = ((ElasticSearchProviderController) app.activity.getNavigationManager()
                .getController("elasticsearch")).getView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.searchModel.getCount(); i++) {
            rows.add(((ClinadMenuSearchModel.ClinadMenuSearchItem) view.searchModel.getItem(i)).getLabel());
        }
        return rows;
    }

    private static int overlays(AppDriver app) {
        // Zero children means the search has left nothing over the page.
        return ((ViewGroup) app.activity.findViewById(R.id.overlay)).getChildCount();
    }

    /**
     * Records the extra of each "search.select_item" notification, once an instance is passed to
     * NotificationCenter.bind.
     */
    public static class Selections {
        final List<JSONObject> items = new ArrayList<>();

        @NotificationMethod("search.select_item")
        public void selected(NotificationCenter.AppMessage message) {
            items.add(message.getExtra());
        }
    }

    @Test
    public void searchesAndOpensResult() {
        AppDriver app = AppDriver.start();
        Selections selections = new Selections();
        // Bound before any tap, so the selection sent when the result opens is caught.
        NotificationCenter.bind(selections);
        app.tap("Search");
        app.type("heart");
        assertTrue(app.shows(CARDIOLOGY));
        app.pressSearchKey();
        assertTrue(app.shows("Topics"));
        app.tap(CARDIOLOGY);
        // The result page opens asynchronously, so the captured selection is read only after its
        // title appears.
        app.waitFor(() -> app.title().equals("Cardiology"));
        assertEquals(CARDIOLOGY, selections.items.get(0).get("title"));
        assertEquals(AppDriver.url("hierarchy/cardiology.hierarchy.json"), selections.items.get(0).get("url"));
        assertEquals(0, overlays(app));
    }

    @Test
    public void suggestsFromTwoCharactersInTallBar() {
        System.setProperty("search.style", "tall");
        AppDriver app = AppDriver.start();
        app.tap("Search");
        app.type("h");
        // One character gives no suggestions. The second character brings exactly five rows.
        assertEquals(List.of(), rows(app));
        app.type("e");
        assertEquals(5, rows(app).size());
        assertTrue(app.shows("Amoxicillin for heart valve patients"));
        ((EditText) app.activity.getWindow().getCurrentFocus()).setText("h");
        app.settle();
        assertEquals(List.of(), rows(app));
        app.back();
        assertEquals(0, overlays(app));
        assertEquals("Clinad", app.title());
    }

    @Test
    public void searchesEverySectionAndPagesOne() {
        AppDriver app = AppDriver.start();
        app.tap("Search");
        app.type("heart");
        app.pressSearchKey();
        // Sections come in the order Drugs, Polls, Slideshows, Topics, each header followed by its
        // hits. Topics lists three hits and then "Show more", 11 rows in all.
        assertEquals(Arrays.asList("Drugs", "Amoxicillin for heart valve patients", "Polls", "Blood pressure and heart health poll",
                "Slideshows", "Heart, lungs and kidney pictures", "Topics", CARDIOLOGY, "Heart topics overview",
                "Browse heart and lung topics", "Show more"), rows(app));
        app.tap("Show more");
        List<String> rows = rows(app);
        // "Show more" appends the remaining topic hit and then disappears because nothing is left
        // to page.
        assertEquals(Arrays.asList("Browse heart and lung topics", "Heart and lungs: pulmonology"), rows.subList(rows.size() - 2, rows.size()));
        assertFalse(app.shows("Show more"));

        // quotes in the text are searched and paged as text
        ((EditText) app.activity.getWindow().getCurrentFocus()).setText("\"heart\"");
        app.pressSearchKey();
        // The quoted query yields the same 11 rows, and its paging ends in exactly the list kept
        // from the unquoted search.
        assertEquals(11, rows(app).size());
        app.tap("Show more");
        assertEquals(rows, rows(app));
    }

    @Test
    public void failedSearchShowsErrorTitle() {
        // The overlay points the elasticsearch controller's search_url at a path the server
        // rejects, and Config.load applies it before the app starts. The failure then shows as the
        // single row "Error 405", and finally removes the property for later tests.
        System.setProperty("troposphere.config.overlay", "{\"controllers\":{\"elasticsearch\":{\"search_url\":\"{{server}}/nosearch\"}}}");
        try {
            Config.load(RuntimeEnvironment.getApplication());
            AppDriver app = AppDriver.start();
            app.tap("Search");
            app.type("heart");
            app.pressSearchKey();
            assertEquals(List.of("Error 405"), rows(app));
        } finally {
            System.clearProperty("troposphere.config.overlay");
        }
    }
}
