/*
 * Robolectric tests for ad display, driven through AppDriver and the test server. They cover
 * docked banners at the top and bottom and their timed refresh, a banner rendered from an HTML
 * template, and AdHelper's size, unit and tag rules. They also cover tags matched by ad size
 * through the get_foresite_tags action, and the conditions under which a prestitial shows when the
 * app returns to the foreground. Timed behaviour is reached by advancing the main Looper with
 * idleFor and then settling. Some tests change Environment.env or the config overlay to switch a
 * rule on or off. Ad views are found through the dock containers by the two helpers.
 */
package com.ralnotor.troposphere.googleads.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.ads.AdViewSize;
import com.ralnotor.troposphere.start.AppDriver;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.AdContainer;
import com.ralnotor.troposphere.views.HtmlView;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    /**
     * Each dock holds an AdContainer as its first child, with the ad as the container's first
     * child. The method returns null when the dock or the container is empty or the ad is not
     * VISIBLE, so waitFor keeps polling until the ad has loaded.
     */
    private static View ad(AppDriver app, int dock) {
        ViewGroup d = app.activity.findViewById(dock);
        if (d.getChildCount() == 0) return null;
        AdContainer c = (AdContainer) d.getChildAt(0);
        return c.getChildCount() == 0 || c.getChildAt(0).getVisibility() != View.VISIBLE ? null : c.getChildAt(0);
    }

    /**
     * True as soon as a container is attached, whether or not an ad has loaded into it.
     */
    private static boolean docked(AppDriver app, int dock) {
        return ((ViewGroup) app.activity.findViewById(dock)).getChildCount() > 0;
    }

    @Test
    public void pageWithBottomAdShowsDockedBanner() {
        AppDriver app = AppDriver.start();
        // The advertising_id is already in the environment right after start.
        assertNotNull(Environment.env.get("advertising_id"));
        app.open(AppDriver.url("ads/bottom.hierarchy.json"));
        app.waitFor(() -> ad(app, R.id.dock_bottom) != null);
        PublisherAdView banner = (PublisherAdView) ad(app, R.id.dock_bottom);
        assertEquals("/1234/clinad/cardiology", banner.getAdUnitId());
        assertEquals("320x100", banner.getAdSize().toString());
        assertTrue(!docked(app, R.id.dock_top));
        // refresh_time 60 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        app.settle();
        // After 61 simulated seconds a new banner view has replaced the old one, and the bottom
        // dock is not left empty.
        assertNotSame(banner, ad(app, R.id.dock_bottom));
        assertNotNull(ad(app, R.id.dock_bottom));
        // a modal page without an ad closes: the banner of the page below is back
        app.open(AppDriver.url("slideshow/pictures.slideshow.json"));
        app.back();
        app.waitFor(() -> ad(app, R.id.dock_bottom) != null);

        // A page without ad data leaves both docks empty.
        app.open(AppDriver.url("ads/plain.hierarchy.json"));
        assertTrue(!docked(app, R.id.dock_bottom) && !docked(app, R.id.dock_top));

        app.open(AppDriver.url("ads/top.hierarchy.json"));
        app.waitFor(() -> ad(app, R.id.dock_top) != null);
        PublisherAdView top = (PublisherAdView) ad(app, R.id.dock_top);
        assertEquals("/1234/clinad/oncology_top 320x50", top.getAdUnitId() + " " + top.getAdSize());
        // Asking for the bottom position moves the ad: the bottom dock fills and the top dock
        // empties.
        NotificationCenter.postNotification("google_ads.load", "position", "bottom");
        app.waitFor(() -> ad(app, R.id.dock_bottom) != null);
        assertTrue(!docked(app, R.id.dock_top));
        // The hide takes effect at once, with no wait before the check.
        NotificationCenter.postNotification("google_ads.hide");
        assertTrue(!docked(app, R.id.dock_bottom));
        // the kept "320x50" size reaches the monograph's ads
        app.open(AppDriver.url("monograph/drug.monograph.json"));
        assertEquals("Amoxil", app.title());
    }

    @Test
    public void htmlBannerIsTheRenderedTemplate() {
        // The overlay makes the googleads controller render banners from a mustache template on
        // the test server. It is cleared in finally so other tests get plain banners.
        System.setProperty("troposphere.config.overlay",
                "{\"controllers\":{\"googleads\":{\"html_banner_url\":\"{{server}}/ads/banner.mustache\"}}}");
        try {
            Config.load(RuntimeEnvironment.getApplication());
            AppDriver app = AppDriver.start();
            app.open(AppDriver.url("ads/bottom.hierarchy.json"));
            app.waitFor(() -> ad(app, R.id.dock_bottom) instanceof HtmlView);
            HtmlView banner = (HtmlView) ad(app, R.id.dock_bottom);
            String html = AppDriver.content(banner);
            // The template output holds the page's ad unit and its section tag.
            assertTrue(html, html.contains("Advertisement /1234/clinad/cardiology") && html.contains("section: cardiology"));
            // The view is 100 dp tall in pixels, which matches the 320x100 size chosen for the
            // bottom ad.
            assertEquals(Utils.dp2px(100), banner.getLayoutParams().height);
            app.open(AppDriver.url("ads/plain.hierarchy.json"));
            assertTrue(!docked(app, R.id.dock_bottom));
        } finally {
            System.clearProperty("troposphere.config.overlay");
        }
    }

    @Test
    public void sizesUnitsAndTagOrder() {
        AppDriver app = AppDriver.start();
        // The cast through Object lets the handler be used as an AdHelper whatever its declared
        // type.
        AdHelper<?> helper = (AdHelper<?>) (Object) app.activity.getNavigationManager().getAdHandler();
        JSONObject data = new JSONObject("sizes", new JSONArray(Arrays.asList("320x50", "320x100", "728x90", "300x250")));
        // Size picks for one list: 360 dp gives 320x100 and 800 dp gives 728x90. At 299 dp every
        // listed width is at least 300, so nothing fits and the result is null.
        assertEquals("320x100", String.valueOf(helper.getAdSize(data, Utils.dp2px(360))));
        assertEquals("728x90", String.valueOf(helper.getAdSize(data, Utils.dp2px(800))));
        assertNull(helper.getAdSize(data, Utils.dp2px(299)));
        // A "size" key overrides the list.
        data.put("size", new AdViewSize(300, 250));
        assertEquals("300x250", String.valueOf(helper.getAdSize(data, Utils.dp2px(800))));

        // Unit rules: null or empty data gives the base unit; ad_unit_suffix is appended to the
        // base even when ad_unit is present; ad_unit alone is used unchanged.
        assertEquals("/1234/clinad/", helper.getUnit(null));
        assertEquals("/1234/clinad/", helper.getUnit(new JSONObject()));
        assertEquals("/1234/clinad/heart", helper.getUnit(new JSONObject("ad_unit", "/9/x", "ad_unit_suffix", "heart")));
        assertEquals("/9/x", helper.getUnit(new JSONObject("ad_unit", "/9/x")));

        // Tag merge: the environment's section "env" beats the page's "page"; CPN takes the
        // campaign's codes_from_past_year "C1"; the page-only pos stays and the environment-only
        // ssp is added. The expected string also fixes the key order.
        Environment.env.put("campaign", new JSONObject("codes_from_past_year", "C1"));
        Environment.env.put("google_ads", new JSONObject("tags", new JSONObject("section", "env", "ssp", "1")));
        JSONObject page = new JSONObject("tags", new JSONObject("section", "page", "CPN", "page", "pos", "1"));
        assertEquals("{\"section\":\"env\",\"CPN\":\"C1\",\"pos\":\"1\",\"ssp\":\"1\"}",
                AdHelperKt.getTags(page).toString());
    }

    /**
     * Runs the app action with the given size and returns the JSON resources of its answer.
     */
    private static JSONObject foresiteTags(AppDriver app, int w, int h) {
        return app.request("action://googleads/get_foresite_tags?width=" + w + "&height=" + h).getJSONResources();
    }

    @Test
    public void foresiteTagsMatchBySizeOnce() {
        AppDriver app = AppDriver.start();
        // A plain request to the tags endpoint answers 401.
        assertEquals(401, app.request(AppDriver.url("api/foresite/ads?smap=cardiology")).getStatusCode());
        app.open(AppDriver.url("ads/bottom.hierarchy.json"));
        app.waitFor(() -> ad(app, R.id.dock_bottom) != null);
        JSONObject tags = foresiteTags(app, 320, 50);
        assertEquals("fs-1002 1.10 Lipidor", tags.get("asid") + " " + tags.get("price") + " " + tags.get("brand"));
        // An entry is handed out only once, so the second 320x50 request finds none.
        assertNull(foresiteTags(app, 320, 50).get("asid"));
        // the banner's 320x100 request took its entry
        assertNull(foresiteTags(app, 320, 100).get("asid"));
        // The 728x90 size still has its own entry.
        assertEquals("fs-1003", foresiteTags(app, 728, 90).get("asid"));
        // a page without a site map ends the refreshes of the one before
        app.open(AppDriver.url("ads/plain.hierarchy.json"));
        // Eleven simulated minutes on the plain page bring no new entry for 320x50.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        app.settle();
        assertNull(foresiteTags(app, 320, 50).get("asid"));
    }

    /**
     * True only when the latest dialog is showing and the screen texts name the prestitial unit.
     * The dialog is dismissed in either case, so the next check starts without it.
     */
    private static boolean prestitialShown(AppDriver app) {
        Dialog d = ShadowDialog.getLatestDialog();
        boolean shown = d != null && d.isShowing() && app.texts().toString().contains("Ad unit: /1234/clinad/prestitial");
        if (d != null) d.dismiss();
        return shown;
    }

    /**
     * Simulates leaving and reopening the app, settling twice before looking for the dialog.
     */
    private static boolean returnShowsPrestitial(AppDriver app) {
        app.toBackground();
        app.toForeground();
        app.settle();
        app.settle();
        return prestitialShown(app);
    }

    @Test
    public void prestitialRules() {
        AppDriver app = AppDriver.start();
        app.open(AppDriver.url("ads/plain.hierarchy.json"));
        app.settle();
        assertTrue(!prestitialShown(app)); // not on jumps of the first start
        assertTrue(!returnShowsPrestitial(app)); // first launch delay
        // A first_run of 0 lifts the first-launch delay, which leaves only the Wi-Fi rule
        // blocking.
        Environment.env.put("first_run", 0L);
        assertTrue(!returnShowsPrestitial(app)); // Wi-Fi required
        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(returnShowsPrestitial(app));
        assertTrue(!returnShowsPrestitial(app)); // the return after a show only allows the next
        Environment.env.put("login_required", true);
        assertTrue(!returnShowsPrestitial(app)); // login required, logged out
        Environment.env.remove("login_required");
        // Once login_required is removed, the next return shows the prestitial again.
        assertTrue(returnShowsPrestitial(app));
    }
}
