/*
 * Drives login, registration and logout through the app against the local server. Once
 * startListening binds the instance, heard records every login, registration and logout
 * notification. The tests check what login leaves in Environment (the logged-in flag, the email
 * and the subscriber id), the redirect branches of the login form, and how profession and
 * specialties become ad tags.
 */
package com.ralnotor.troposphere.thoughtindustrieslogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> posted = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    @NotificationMethod({"thought_industries.login", "thought_industries.registration", "thought_industries.logout"})
    void heard(NotificationCenter.AppMessage message) {
        posted.add(message.getName());
    }

    private AppDriver startListening() {
        AppDriver app = AppDriver.start();
        // Registers heard with NotificationCenter; only notifications posted after this are
        // recorded.
        NotificationCenter.bind(this);
        return app;
    }

    /** The URL the top web view loaded last. */
    private static String topUrl(AppDriver app) {
        List<WebView> views = app.webViews();
        // The last web view in the list is the top one.
        return shadowOf(views.get(views.size() - 1)).getLastLoadedUrl();
    }

    private static boolean modal(AppDriver app) {
        return app.activity.getNavigationManager().getLayoutManager().isModalMode();
    }

    @Test
    public void logsInThroughTheLoginPage() {
        AppDriver app = startListening();
        app.open(Environment.env.optString("login_url"));
        List<WebView> views = app.webViews();
        // The login page stacks two web views: the top one holds the form posting to
        // /api/login/login, and the one beneath it offers registration.
        assertTrue(AppDriver.content(views.get(views.size() - 1)).contains("action=\"/api/login/login\""));
        assertTrue(AppDriver.content(views.get(views.size() - 2)).contains("Register"));
        // Opening the form's target URL with credentials carries out the login.
        app.open(AppDriver.url("api/login/login?email=ann@example.com&password=secret1"));
        assertEquals(true, Environment.env.get("is_logged_in"));
        assertEquals("ann@example.com", Environment.env.get("user_email"));
        assertEquals("hm-5001", Environment.env.searchString("ti_login.user.haymarket_id"));
        assertEquals("[thought_industries.login]", posted.toString());
        assertFalse(modal(app));
        app.tap("Open navigation");
        assertTrue(app.shows("ann@example.com"));
        String device = app.activity.getSharedPreferences("device_data", 0).getString("device_id", null);
        // The device id saved in device_data lets the server report the specialty it stored for
        // this device.
        assertEquals("Cardiology", app.request(AppDriver.url("api/device/" + device)).getJSONResources().get("ssp1"));
    }

    @Test
    public void redirectBranches() {
        AppDriver app = startListening();
        app.open(Environment.env.optString("login_url"));
        // A wrong password redirects to the form with error=login and stays in modal mode.
        app.open(AppDriver.url("api/login/login?email=ann@example.com&password=wrong"));
        assertTrue(topUrl(app).endsWith("form.html?error=login"));
        assertTrue(modal(app));
        // A SuccessfulLogin fragment with an unknown subscriber id, or with none, shows the
        // failure alert, leaves modal mode and does not log in.
        app.open(AppDriver.url("login/form.html#SuccessfulLogin?SubscriberId=hm-nobody"));
        assertTrue(app.shows("We could not log you in"));
        assertFalse(modal(app));
        app.tap("Ok");
        app.open(Environment.env.optString("login_url"));
        app.open(AppDriver.url("login/form.html#SuccessfulLogin"));
        assertTrue(app.shows("We could not log you in"));
        app.tap("Ok");
        assertFalse(Environment.env.optBoolean("is_logged_in"));

        String course = AppDriver.url("ti/course.ti-course.json");
        // The course URL is encoded so it arrives as a single after_success value.
        app.open(AppDriver.url("login/registration.ti-registration.json?after_success=" + Utils.encode(course)));
        app.open(AppDriver.url("api/login/register?email=ben@example.com&password=pw&profession=Nurse&specialty=Oncology"));
        assertEquals("ben@example.com", Environment.env.get("user_email"));
        assertEquals("[thought_industries.registration]", posted.toString());
        // After registration the top web view is sent to the access URL with a jwt; the server
        // accepts that URL and answers 401 once it is altered.
        app.waitFor(() -> String.valueOf(topUrl(app)).startsWith(AppDriver.url("api/ti/access?jwt=")));
        String access = topUrl(app);
        assertTrue(app.request(access).getStringValue().contains("Heart failure update"));
        assertEquals(401, app.request(access + "x").getStatusCode());
    }

    @Test
    public void loginStateChangesAloneAreAnnouncedWithTheAdTags() {
        AppDriver app = startListening();
        ThoughtIndustriesLoginController login =
                (ThoughtIndustriesLoginController) app.activity.getNavigationManager().getController("thoughtindustrieslogin");
        login.onLoginSuccessful(new JSONObject("{'email':'a@b.c','haymarket_id':'hm-1','profession':'Nurse','specialties':{'secondary':'Oncology'}}"),
                "thought_industries.login");
        JSONObject tags = Environment.env.searchJSONObject("google_ads.tags");
        // profession maps to spr and the secondary specialty to ssp.
        assertEquals("{\"ssp\":\"Oncology\",\"spr\":\"Nurse\"}", tags.toString());
        login.onLoginSuccessful(new JSONObject("{'email':'a@b.c','haymarket_id':'hm-1','specialties':{'primary':'Cardiology','secondary':'Nephrology'}}"),
                "thought_industries.login");
        // tags is the same object updated in place: with no profession, spr is removed, and
        // primary and secondary are joined with a comma into ssp.
        assertEquals("{\"ssp\":\"Cardiology,Nephrology\"}", tags.toString());
        // The second login, made while already logged in, posts no notification; likewise only the
        // first of two logouts is announced.
        assertEquals("[thought_industries.login]", posted.toString());
        app.request("action://thoughtindustrieslogin/logout");
        app.request("action://thoughtindustrieslogin/logout");
        assertEquals("[thought_industries.login, thought_industries.logout]", posted.toString());
        assertTrue(tags.isEmpty());
        assertNull(Environment.env.get("user_email"));
        assertEquals(false, Environment.env.get("is_logged_in"));
    }
}
