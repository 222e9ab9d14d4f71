/*
 * A Robolectric test of the first screen and the navigation drawer header. It checks that the app
 * class is clinadApp, that the activity is resumed on the "Clinad" home page, and that the header
 * shows a logo and the login state. The login link opens whatever login_url the environment holds
 * at tap time. After the environment marks a user as logged in and a "haymarket.login"
 * notification is posted, the header shows that state and the user's email. Tapping the email
 * starts a mailto activity.
 */
package com.ralnotor.troposphere.haymarketheaderview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import androidx.lifecycle.Lifecycle;

import com.ralnotor.troposphere.clinad.clinadApp;
import com.ralnotor.troposphere.start.AppDriver;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartAndHeaderTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    @Test
    public void startsOnHomeAndDrawerHeaderFollowsLogin() {
        AppDriver app = AppDriver.start();
        assertTrue(RuntimeEnvironment.getApplication() instanceof clinadApp);
        assertEquals(Lifecycle.State.RESUMED, app.activity.getLifecycle().getCurrentState());
        assertEquals("Clinad", app.title());
        assertTrue(app.shows("Browse by topic"));
        assertTrue(app.shows("Anatomy pictures"));

        app.tap("Open navigation");
        // The header logo has a drawable loaded by the time the drawer opens.
        assertNotNull(((ImageView) app.activity.findViewById(R.id.logo)).getDrawable());
        assertTrue(app.shows("Not logged in"));
        // The login link opens the environment's login_url, read when it is tapped.
        Environment.env.put("login_url", AppDriver.url("hierarchy/cardiology.hierarchy.json"));
        app.tap("Log in");
        assertEquals("Cardiology", app.title());
        app.back();
        app.tap("Open navigation");

        // The environment values alone change nothing on screen; the posted notification followed
        // by settle updates the header.
        Environment.env.put("is_logged_in", true);
        Environment.env.put("user_email", "ann@example.com");
        NotificationCenter.postNotification("haymarket.login");
        app.settle();
        assertTrue(app.shows("Logged in"));
        assertTrue(app.shows("ann@example.com"));
        assertFalse(app.shows("Log in"));
        app.tap("ann@example.com");
        // The email row starts an activity whose data is the support mailto address rather than
        // the user's own address.
        assertEquals("mailto:support@example.com", String.valueOf(shadowOf(app.activity).getNextStartedActivity().getData()));
    }
}
