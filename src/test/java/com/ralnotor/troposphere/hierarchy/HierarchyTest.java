/*
 * Robolectric tests for hierarchy pages, driven through AppDriver against the test server. They
 * check that tapping an item opens its target and that back returns, that an HTML variant renders
 * its template with the page data, and that the tablet layout shows two columns and keeps the
 * chosen item. They also check that a child that fails to load leaves the page in place with a
 * toast. The test object binds itself to NotificationCenter in the tablet test so that bookmark()
 * can record the URLs of "bookmark.change_url" notifications.
 */
package com.ralnotor.troposphere.hierarchy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnotor.troposphere.start.AppDriver;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HierarchyTest {
    /**
     * Filled only after NotificationCenter.bind(this), so it stays empty in the other tests.
     */
    private final List<String> bookmarks = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    @NotificationMethod("bookmark.change_url")
    public void bookmark(NotificationCenter.AppMessage message) {
        bookmarks.add(message.getExtra().getString("bookmark_url"));
    }

    private static String html(AppDriver app) {
        // Returns the first web view's content, or "" when there is none, so a contains() check
        // fails rather than throwing.
        return app.webViews().isEmpty() ? "" : AppDriver.content(app.webViews().get(0));
    }

    @Test
    public void tapOpensTargetAndBackReturns() {
        AppDriver app = AppDriver.start();
        app.tap("Browse by topic");
        assertEquals("Browse by topic", app.title());
        assertFalse(app.shows("Anatomy pictures"));
        app.tap("Cardiology");
        assertEquals("Cardiology", app.title());
        assertTrue(app.shows("Amoxicillin"));
        app.back();
        assertTrue(app.shows("Topics"));
    }

    @Test
    public void htmlVariantRendersTemplateWithItsData() {
        AppDriver app = AppDriver.start();
        app.tap("About the app");
        assertTrue(html(app).contains("<h1>Clinad</h1><h3>Drugs</h3>"));
        assertFalse(app.shows("Browse by topic"));
    }

    @Test
    public void tabletShowsTwoColumnsAndKeepsSelection() {
        // Tablet landscape qualifiers must be set before start for the two-column layout to apply.
        RuntimeEnvironment.setQualifiers("xlarge-land");
        AppDriver app = AppDriver.start();
        NotificationCenter.bind(this);
        app.open(AppDriver.url("hierarchy/two-level.hierarchy.json"));
        // The parent's items on the left, the page's own on the right.
        assertTrue(app.shows("Anatomy pictures") && app.shows("Cardiology") && app.shows("Topics"));

        app.open(AppDriver.url("hierarchy/topics.hierarchy.json"));
        assertTrue(html(app).contains("<li>Pulmonology</li>"));
        app.tap("Cardiology");
        assertEquals("Topics", app.title());
        assertTrue(app.shows("Amoxicillin"));
        // The title stays "Topics", but the bookmark sent is the URL of the child shown on the
        // right.
        assertEquals(AppDriver.url("hierarchy/cardiology.hierarchy.json"), bookmarks.get(bookmarks.size() - 1));

        // The selection is kept in the jump state: back on the page, its target is on the right again.
        app.open(AppDriver.url("hierarchy/two-level.hierarchy.json"));
        app.back();
        assertTrue(app.shows("Amoxicillin"));
        // Returning shows the kept child again, not the HTML content that was there before the
        // tap.
        assertTrue(app.webViews().isEmpty());
    }

    @Test
    public void failedColumnShowsErrorAndKeepsPage() {
        RuntimeEnvironment.setQualifiers("xlarge-land");
        AppDriver app = AppDriver.start();
        app.open(AppDriver.url("hierarchy/topics.hierarchy.json"));
        app.tap("Archive");
        // The failure shows as a toast, while the title and items of the page stay as they were.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not found"));
        assertEquals("Topics", app.title());
        assertTrue(app.shows("Overview") && app.shows("Archive"));
    }
}
