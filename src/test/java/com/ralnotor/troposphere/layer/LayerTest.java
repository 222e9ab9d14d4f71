/*
 * Robolectric tests for the swipeable layer of story pages. They check that swipes step through
 * stories with an ad page among them, that a page three steps away releases its web view, and that
 * the layer is restored after visiting another page. A standalone test covers AdPositioner's
 * position arithmetic. LayerPage.setResources is tested for linking prev and next neighbours.
 * Pull-to-refresh is checked for skipping the reload when nothing changed, reloading when the
 * validators are stale, and stopping with a toast when offline. Pages are reached through the
 * controller registered as "layer", and what a page shows is read from its web view's last
 * loadDataWithBaseURL.
 */
package com.ralnotor.troposphere.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ralnotor.troposphere.start.AppDriver;

import org.jsonmap.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LayerTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    /**
     * Opens the first layer page, then returns the view of the controller registered as "layer".
     */
    private static LayerView open(AppDriver app) {
        app.open(AppDriver.url("layer/first.layer.json"));
        return ((LayerController) app.activity.getNavigationManager().getController("layer")).getView();
    }

    /**
     * Returns the whole record of the last load, so identity checks can tell whether anything was
     * loaded again.
     */
    private static Object shown(LayerPage page) {
        return shadowOf(page.htmlView).getLastLoadDataWithBaseURL();
    }

    private static String html(LayerPage page) {
        return shadowOf(page.htmlView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void swipesToNextPageAndToAnAd() {
        AppDriver app = AppDriver.start();
        LayerView layer = open(app);
        // Kept so the test can check later that it released its web view.
        LayerPage first = layer.mSelectedPage;
        assertTrue(html(first).contains("A cough that lingers"));
        assertEquals("Story 1 of 4", app.title());
        app.swipe(true);
        assertTrue(html(layer.mSelectedPage).contains("Night-time leg cramps"));
        assertEquals("Story 2 of 4", app.title());
        app.swipe(true);
        // The third page is flagged as an ad and sets the title "Advertisement" instead of a story
        // count.
        assertTrue(layer.mSelectedPage.isAd);
        assertTrue(html(layer.mSelectedPage).contains("Read this week's reader poll"));
        assertEquals("Advertisement", app.title());
        app.swipe(true);
        assertTrue(html(layer.mSelectedPage).contains("A new heart murmur"));
        // Three pages on, the first page is released.
        assertNull(first.htmlView);
        // A page on and back: the layer as it was left.
        String title = app.title();
        app.open(AppDriver.url("hierarchy/cardiology.hierarchy.json"));
        app.back();
        assertEquals(title, app.title());
        assertTrue(html(layer.mSelectedPage).contains("A new heart murmur"));
    }

    @Test
    public void adPositionsCycleThroughTheInterval() {
        // Interval examples: 3 starts at 2, 5 at 3 and 4 at 2. With interval 3, positions run 0 to
        // 3: next of 2 is 3, next of 3 wraps to 0, prev of 0 is 3 and prev of 2 is 1. Only 3 is an
        // ad position.
        AdPositioner three = new AdPositioner(3);
        assertEquals(2, three.getInitialPosition());
        assertEquals(3, new AdPositioner(5).getInitialPosition());
        assertEquals(2, new AdPositioner(4).getInitialPosition());
        assertEquals(3, three.getNextPosition(2));
        assertEquals(0, three.getNextPosition(3));
        assertEquals(3, three.getPrevPosition(0));
        assertEquals(1, three.getPrevPosition(2));
        assertTrue(three.isAdPosition(3) && !three.isAdPosition(2));
        for (int off : new int[]{0, -1}) {
            // Zero or a negative interval turns ads off: every lookup gives -1 and no position is
            // an ad.
            AdPositioner none = new AdPositioner(off);
            assertEquals(-1, none.getInitialPosition());
            assertEquals(-1, none.getNextPosition(1));
            assertEquals(-1, none.getPrevPosition(1));
            assertFalse(none.isAdPosition(off));
        }
    }

    @Test
    public void setResourcesLinksKnownAndNewNeighbours() {
        AppDriver app = AppDriver.start();
        LayerView layer = open(app);
        LayerPage first = layer.mSelectedPage;
        String base = AppDriver.url("layer/");
        // Position 0 must be set before linking, because the neighbours' positions are checked
        // against it.
        LayerPage page = new LayerPage(layer, base + "extra.layer.json");
        page.position = 0;
        page.setResources(base, new JSONObject("template_url", "page.mustache", "prev_url", "first.layer.json",
                "next_url", "more.layer.json"));
        // A prev_url naming an open page links both ways, and that page's position becomes 2. The
        // next_url creates a new page at position 1 that links back.
        assertSame(first, page.prevPage);
        assertSame(page, first.nextPage);
        assertEquals(2, first.position);
        assertEquals(base + "more.layer.json", page.nextPage.url);
        assertSame(page, page.nextPage.prevPage);
        assertEquals(1, page.nextPage.position);
        // A link already there is kept; an ad page links nothing.
        LayerPage ad = new LayerPage(layer, base + "ad.layer.json");
        ad.isAd = true;
        ad.setResources(base, new JSONObject("template_url", "ad.mustache", "next_url", "first.layer.json"));
        assertNull(ad.nextPage);
        page.prevPage = ad;
        // The existing prevPage is kept even though prev_url names another page.
        page.setResources(base, new JSONObject("template_url", "page.mustache", "prev_url", "first.layer.json"));
        assertSame(ad, page.prevPage);
    }

    @Test
    public void refreshRendersOnlyChangesAndNeedsNetwork() {
        AppDriver app = AppDriver.start();
        LayerPage page = open(app).mSelectedPage;
        Object before = shown(page);
        page.refreshLayout.setRefreshing(true);
        page.onRefresh();
        app.settle();
        assertFalse(page.refreshLayout.isRefreshing());
        // Unchanged validators: the spinner stops and the same load record remains, so nothing was
        // rendered again.
        assertSame(before, shown(page));
        // Stale validators: the data comes anew, the template is not modified.
        page.dataEtag = "\"stale\"";
        page.dataLastModified = null;
        page.onRefresh();
        app.settle();
        assertNotSame(before, shown(page));
        assertTrue(html(page).contains("A cough that lingers"));

        // With the network disconnected, a refresh ends within five simulated seconds with the
        // spinner off and the offline toast shown.
        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        page.refreshLayout.setRefreshing(true);
        page.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(page.refreshLayout.isRefreshing());
        assertEquals("No internet connection. Pull again when you are back online.", ShadowToast.getTextOfLatestToast());
    }
}
