/*
 * Opens a four-picture slideshow from the local server. The tests check paging, the "n of 4"
 * counter with the title and caption, the bars toggle, the start index taken from the URL
 * fragment, and the error image shown for a picture that fails to load. image searches the view
 * tree under the pager for an ImageView holding a given drawable.
 */
package com.ralnotor.troposphere.slideshow;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.start.AppDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {
    private static final String SHOW = "slideshow/pictures.slideshow.json";

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    @Test
    public void opensAtSecondSwipesAndSlidesBars() {
        AppDriver app = AppDriver.start();
        // The fragment is a 1-based start index: #2 shows "2 of 4" and not the first picture's
        // title.
        app.open(AppDriver.url(SHOW + "#2"));
        assertTrue(app.shows("2 of 4"));
        assertFalse(app.shows("Heart"));
        // swipe(true) moves forward one picture.
        app.swipe(true);
        assertTrue(app.shows("3 of 4") && app.shows("Lungs") && app.shows("The lungs take in oxygen."));
        // The first tap hides the counter and title, and the second tap brings them back.
        app.tap("Bars");
        assertFalse(app.shows("3 of 4") || app.shows("Lungs"));
        app.tap("Bars");
        assertTrue(app.shows("3 of 4") && app.shows("Lungs"));
        app.back();
        assertTrue(app.shows("Browse by topic"));
    }

    @Test
    public void startIndexOutOfRangeOrNotANumberIsTheFirst() {
        AppDriver app = AppDriver.start();
        // Zero, a number past four, a non-number and no fragment all start at the first picture;
        // back between opens makes each one start from the same page.
        for (String fragment : new String[]{"#0", "#99", "#two", ""}) {
            app.open(AppDriver.url(SHOW + fragment));
            assertTrue(fragment, app.shows("1 of 4") && app.shows("Heart"));
            app.back();
        }
    }

    @Test
    public void failedImageShowsErrorImageAndTitleOnlyWhenSelected() {
        AppDriver app = AppDriver.start();
        app.open(AppDriver.url(SHOW + "#3"));
        // The fourth image fails while its neighbour is shown: the shown page keeps its texts.
        assertTrue(app.shows("Lungs") && !app.shows("Not found"));
        app.swipe(true);
        // The failed fourth picture shows "Not found", and its own title text does not appear.
        assertTrue(app.shows("4 of 4") && app.shows("Not found"));
        assertFalse(app.shows("Kidney"));
        // The drawable the controller names error_image; assertSame requires that very object to
        // be set on an ImageView in the pager.
        Object error = ((BaseController<?>) app.activity.getNavigationManager().getController("slideshow")).getDrawable("error_image");
        assertSame(error, image(app.activity.findViewById(R.id.pager), error));
    }

    private static Object image(View view, Object wanted) {
        // Compares by identity, not equals.
        if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() == wanted) return wanted;
        if (!(view instanceof android.view.ViewGroup)) return null;
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            Object found = image(group.getChildAt(i), wanted);
            // Depth-first search that returns the first match found; it returns null when no view
            // in the subtree holds the drawable.
            if (found != null) return found;
        }
        return null;
    }
}
