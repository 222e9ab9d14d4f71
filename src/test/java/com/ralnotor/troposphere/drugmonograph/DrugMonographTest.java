/*
 * Exercises the monograph page in Robolectric, on a phone and in one test on a large landscape
 * tablet. It covers folding fields, every field type and where its taps lead, links inside text,
 * the inline ad, and state kept across leaving and returning. Helpers walk the whole view tree to
 * find, reveal and tap text, since fields may be off screen. Links inside text are tapped with
 * real touch events at the link's place in the text layout. A recorder bound to the notification
 * centre collects what the page posts.
 */
package com.ralnotor.troposphere.drugmonograph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.ralnotor.troposphere.start.AppDriver;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.views.AdContainer;
import com.ralnotor.troposphere.views.DrugMonographView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrugMonographTest {
    /**
     * Start of the indications text. On a phone it shows only while the fields are expanded.
     */
    private static final String INDICATIONS = "Infections caused by susceptible bacteria:";

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    /** Records the notifications the monograph posts. */
    public static class Recorder {
        /**
         * Kept in arrival order, so tests read the first message at index 0.
         */
        final List<NotificationCenter.AppMessage> messages = new ArrayList<>();

        @NotificationMethod(messages = {"monograph.call_manufacturer", "monograph.interactions_viewed",
                "hierarchy.collapse_monograph_fields"})
        public void on(NotificationCenter.AppMessage message) {
            messages.add(message);
        }
    }

    private static AppDriver open(String path) {
        AppDriver app = AppDriver.start();
        app.open(AppDriver.url(path));
        return app;
    }

    private static DrugMonographView monograph(AppDriver app) {
        return controller(app).getView();
    }

    private static DrugMonographController controller(AppDriver app) {
        return (DrugMonographController) app.activity.getNavigationManager().getController("drugmonograph");
    }

    /** Whether a shown text of the monograph, on screen or scrolled off it, has part. */
    private static boolean showsText(AppDriver app, String part) {
        // isShown needs this view and every ancestor to be visible, so folded descriptions do not
        // count. The scroll position makes no difference.
        for (View view : all(monograph(app))) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(part)) return true;
        }
        return false;
    }

    @Test
    public void expandsAndCollapsesOnPhone() {
        AppDriver app = open("monograph/drug.monograph.json");
        Recorder recorder = new Recorder();
        NotificationCenter.bind(recorder);
        assertEquals("Amoxil", app.title());
        assertTrue(app.shows("Indications"));
        // Folded at first: the field's name shows but its description does not.
        assertFalse(showsText(app, INDICATIONS));
        // Tapping the heading text expands the fields.
        app.tap("Rx only");
        assertTrue(showsText(app, INDICATIONS));
        assertTrue(app.shows("amoxicillin capsules and tablets"));
        // Tapping a field's name while expanded folds it again and posts a message carrying the
        // field's label.
        app.tap("Indications");
        assertFalse(showsText(app, INDICATIONS));
        assertEquals("Indications", recorder.messages.get(0).getExtra().get("field_label"));

        // a field after one of a type the monograph skips
        app.open(AppDriver.url("monograph/interactions/amoxicillin.monograph.json"));
        // Two taps expand and then fold. The second message's label shows that the index carried
        // by the tap still names this field.
        app.tap("Interacting drugs");
        app.tap("Interacting drugs");
        assertEquals("Interacting drugs", recorder.messages.get(1).getExtra().get("field_label"));
    }

    @Test
    public void showsEveryFieldTypeAndItsTapsReachTheirTargets() {
        AppDriver app = open("monograph/drug.monograph.json");
        Recorder recorder = new Recorder();
        NotificationCenter.bind(recorder);
        app.tap("Manufacturer");
        assertNotNull(monograph(app).findViewById(R.id.description).getBackground());
        // List items are shown one per line, each with a bullet, U+2022.
        assertTrue(showsText(app, "\u2022 Ear, nose and throat\n\u2022 Urinary tract\n\u2022 Uncomplicated cystitis"));
        assertTrue(showsText(app, "Pharmaco Labs"));
        assertTrue(showsText(app, "Lowest price: $14.20 at Main Street Pharmacy"));

        // The phone number is drawn in opaque green, 0xff2e7d32 as ARGB.
        assertEquals(0xff2e7d32, ((TextView) find(app, "1-800-555-0100")).getCurrentTextColor());
        // Tapping the number opens the dialler with digits only and posts the number as shown,
        // along with the page title.
        app.tap("1-800-555-0100");
        Intent dial = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:18005550100", dial.getDataString());
        assertEquals("1-800-555-0100", recorder.messages.get(0).getExtra().get("phone_number"));
        assertEquals("Amoxil", recorder.messages.get(0).getExtra().get("title"));

        // Each pair is a link's text and the path its view intent must carry.
        String[][] external = {{"Manufacturer website", "monograph/manufacturer.html"},
                {"View coupons", "monograph/goodrx/coupons.html"}, {"Prescribing information", "monograph/prescribing.html"}};
        for (String[] tap : external) {
            // Each row is scrolled onto the screen before it is tapped.
            reveal(app, tap[0]);
            app.tap(tap[0]);
            Intent view = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(AppDriver.url(tap[1]), view.getDataString());
        }
        reveal(app, "Generic amoxicillin");
        app.tap("Generic amoxicillin");
        // This link opens another monograph in the app instead of the browser.
        assertEquals("Amoxicillin", app.title());
    }

    @Test
    public void headingWithoutUrlTogglesAndOffersInteractionsAndGoodRxErrorShows() {
        AppDriver app = open("monograph/generic.monograph.json");
        // This heading has no URL, so a tap folds or expands the fields instead of navigating.
        app.tap("Amoxicillin");
        // An error from the price service is shown in place of the coupon link.
        assertTrue(app.shows("GoodRx has no prices for amoxicillin right now."));
        assertFalse(app.shows("View coupons"));
        app.tap("Interactions");
        assertEquals("Amoxicillin interactions", app.title());
    }

    @Test
    public void linksOpenTheirPagesAndNotificationLinksPostTheirMessage() {
        AppDriver app = open("monograph/drug.monograph.json");
        Recorder recorder = new Recorder();
        NotificationCenter.bind(recorder);
        app.tap("Rx only");
        tapLink(app, "interactions");
        // The interactions link posts its message, naming the drug, and also opens the page.
        assertEquals("monograph.interactions_viewed", recorder.messages.get(0).getName());
        assertEquals("amoxil", recorder.messages.get(0).getExtra().get("drug"));
        assertEquals("Amoxicillin interactions", app.title());
        // The interactions page is shown by the monograph controller, now based at that page's
        // URL.
        assertEquals(AppDriver.url("monograph/interactions/amoxicillin.monograph.json"),
                controller(app).getBaseLocation());
        app.back();
        tapLink(app, "Generic monograph");
        assertEquals("Amoxicillin", app.title());
        // The generic link navigates without posting, so only one message was recorded.
        assertEquals(1, recorder.messages.size());
    }

    private static void tapLink(AppDriver app, String label) {
        for (View view : all(monograph(app))) {
            // Only text carrying spans can hold URL links.
            if (!(view instanceof TextView) || !(((TextView) view).getText() instanceof Spanned)) continue;
            TextView text = (TextView) view;
            Spanned spanned = (Spanned) text.getText();
            for (URLSpan span : spanned.getSpans(0, spanned.length(), URLSpan.class)) {
                int start = spanned.getSpanStart(span);
                // A link is matched by its exact visible text.
                if (!spanned.subSequence(start, spanned.getSpanEnd(span)).toString().equals(label)) continue;
                // The first point of the line whose text offset has this link only.
                Layout layout = text.getLayout();
                int line = layout.getLineForOffset(start);
                // getSpans at a single offset also returns a link that only starts or ends there,
                // so a point is used only where exactly this link covers it.
                for (int x = 0; x < layout.getWidth(); x++) {
                    int offset = layout.getOffsetForHorizontal(line, x);
                    URLSpan[] at = spanned.getSpans(offset, offset, URLSpan.class);
                    if (at.length != 1 || at[0] != span) continue;
                    // Vertical middle of the line, shifted by the top padding because layout
                    // coordinates start inside the padding.
                    float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop();
                    long now = SystemClock.uptimeMillis();
                    // A down event and an up event 50 ms later at the same point, which the text
                    // view takes as a tap on the link.
                    text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + text.getTotalPaddingLeft(), y, 0));
                    text.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x + text.getTotalPaddingLeft(), y, 0));
                    // Lets the navigation the tap queued run before the test checks its result.
                    app.settle();
                    return;
                }
            }
        }
        // Reached when no link has that text, or no point on its line maps to that link alone.
        throw new AssertionError("No link " + label);
    }

    private static View find(AppDriver app, String text) {
        for (View view : all(monograph(app))) {
            // Returns the first exact match in tree order and throws instead of returning null.
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        }
        throw new AssertionError("No view shows " + text);
    }

    /** Scrolls the monograph so that the view showing text is on screen. */
    private static void reveal(AppDriver app, String text) {
        DrugMonographView monograph = monograph(app);
        // Centres the view vertically: its offset in the monograph minus half the monograph's
        // height.
        monograph.scrollTo(0, top(find(app, text), monograph) - monograph.getHeight() / 2);
        app.settle();
    }

    private static int top(View view, View monograph) {
        int top = 0;
        // Each top is relative to its parent, so the tops are summed up to the monograph. For
        // example, 40 inside a child at 200 gives 240. The view must lie inside the monograph, or
        // the loop runs past the root.
        for (View v = view; v != monograph; v = (View) v.getParent()) top += v.getTop();
        return top;
    }

    private static List<View> all(View view) {
        List<View> views = new ArrayList<>();
        views.add(view);
        if (view instanceof ViewGroup) {
            // Depth first, with each parent listed before its children.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.addAll(all(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    @Test
    public void inlineAdLoadsOnlyOnceExpandedAndScrolledIntoView() {
        AppDriver app = open("monograph/drug.monograph.json");
        DrugMonographView monograph = monograph(app);
        AdContainer ad = app.activity.findViewById(R.id.ad_container);
        app.tap("Rx only");
        int top = top(ad, monograph);
        // After expanding, the ad lies below the visible part, so it has requested nothing yet.
        assertTrue("ad below the screen", top > monograph.getScrollY() + monograph.getHeight());
        assertNull(ad.getMetadata());

        // Scrolling the ad to mid screen makes it load, with metadata for this section and drug.
        monograph.scrollTo(0, top - monograph.getHeight() / 2);
        app.settle();
        assertEquals("dosage", ad.getMetadata().get("ad_unit_suffix"));
        assertEquals("amoxil", ad.getMetadata().getJSONObject("tags").get("drug"));
        assertEquals(301, ad.getMetadata().getJSONObject("tags").get("pos"));

        // Folding clears the ad's metadata and hides it while it keeps its space, since the ad is
        // INVISIBLE rather than GONE.
        app.tap("Adult dosage");
        assertNull(ad.getMetadata());
        assertEquals(View.INVISIBLE, ad.getVisibility());
    }

    @Test
    public void scrollAndExpansionComeBackAfterLeavingAndReturning() {
        AppDriver app = open("monograph/drug.monograph.json");
        app.tap("Rx only");
        // Expanded fields and a scroll of 120 pixels, both expected back after returning.
        monograph(app).scrollTo(0, 120);
        app.settle();
        app.open(AppDriver.url("monograph/generic.monograph.json"));
        assertEquals("Amoxicillin", app.title());
        app.back();
        assertEquals("Amoxil", app.title());
        assertTrue(showsText(app, INDICATIONS));
        assertEquals(120, monograph(app).getScrollY());
    }

    @Test
    public void tabletShowsEveryFieldExpandedInTwoPanes() {
        // These qualifiers make the page lay out as on a large landscape tablet.
        RuntimeEnvironment.setQualifiers("xlarge-land");
        AppDriver app = open("monograph/drug.monograph.json");
        // Already expanded, with no tap.
        assertTrue(showsText(app, INDICATIONS));
        View name = app.activity.findViewById(R.id.drug_field_name);
        // The row holding the first field name sits two levels above it.
        View item = (View) name.getParent().getParent();
        // The name column takes 30% of the row's inner width, with 1 pixel of tolerance for
        // rounding. For example, a width of 1000 with 20 padding on each side gives 288.
        assertEquals((item.getWidth() - item.getPaddingLeft() - item.getPaddingRight()) * 30 / 100, name.getWidth(), 1);
        assertTrue(app.shows("Amoxil"));
    }
}
