/*
 * Checks navigation in the started app: which controller a URL reaches by its content type, how
 * back walks the history or closes a modal page, and how action URLs are routed to a module by
 * their host. A listener bound to the notification centre counts modal closes.
 */
package com.ralnotor.troposphere.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralnotor.troposphere.start.AppDriver;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    public static class ModalListener {
        /**
         * Counts app.hide_modal notifications received while the listener is bound.
         */
        int hidden;

        @NotificationMethod("app.hide_modal")
        public void hidden() {
            hidden++;
        }
    }

    @Test
    public void pagesGoToTheirContentTypesControllerAndBackWalksTheHistory() {
        AppDriver app = AppDriver.start();
        NavigationManager navigation = app.activity.getNavigationManager();
        assertEquals("Clinad", app.title());
        // The home page is the bottom of the history, so there is nothing to go back to.
        assertFalse(navigation.canGoBack());
        app.tap("Browse by topic");
        assertEquals("Browse by topic", app.title());
        assertTrue(navigation.canGoBack());
        app.back();
        assertEquals("Clinad", app.title());
        assertFalse(navigation.canGoBack());
        // Back with an empty history finishes the activity.
        app.back();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void aContentTypeWithoutControllerOpensInTheBrowser() {
        AppDriver app = AppDriver.start();
        // No controller handles this content type, so the URL goes to the system as a view intent
        // and is not added to the history.
        app.open(AppDriver.url("art/logo.png"));
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(AppDriver.url("art/logo.png"), intent.getDataString());
        assertFalse(app.activity.getNavigationManager().canGoBack());
    }

    @Test
    public void modalPagesCloseOnBackAndTellTheApp() {
        AppDriver app = AppDriver.start();
        ModalListener listener = new ModalListener();
        NotificationCenter.bind(listener);
        LayoutManager layout = app.activity.getNavigationManager().getLayoutManager();
        // This entry opens as a modal page.
        app.tap("Anatomy pictures");
        assertTrue(layout.isModalMode());
        app.back();
        assertFalse(layout.isModalMode());
        // Back sends exactly one hide notification and closes only the modal, leaving the app
        // open.
        assertEquals(1, listener.hidden);
        assertEquals("Clinad", app.title());
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void actionUrlsGoToTheNamedModule() {
        AppDriver app = AppDriver.start();
        // A known module and action give 200; an unknown module gives 404.
        assertEquals(200, app.request("action://navigationmanager/invalidate_view_caches").getStatusCode());
        assertEquals(404, app.request("action://nosuch/thing").getStatusCode());
        app.tap("Anatomy pictures");
        // Closes the modal through an action URL, with the same result as back.
        assertEquals(200, app.request("action://layoutmanager/cancel_modal").getStatusCode());
        assertFalse(app.activity.getNavigationManager().getLayoutManager().isModalMode());
    }
}
