/*
 * Checks course filtering and loading. ids runs a CourseFilter built from JSON params over three
 * fixed courses and condenses the answer to their ids, with braces marking the single-object
 * answer that "first" produces. Other tests go through the app's action URLs for bookmarks, set
 * per-user state (courses on the login record in Environment, a bookmark in the "t" preferences)
 * and check the flags the filter adds. The last test checks that getCourses shares one loaded list
 * between callers until a navigation notification drops it.
 */
package com.ralnotor.troposphere.thoughtindustries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.start.AppDriver;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

@RunWith(RobolectricTestRunner.class)
public class CoursesTest {
    /**
     * A is paid, has an expiration, and covers heart/md/cardio; B is unpaid, expires at 1000, and
     * covers lung with md and rn; C is paid with no expiration and covers heart and kidney, rn,
     * nephro.
     */
    private static final String COURSES = "[{'Id':'A','IsPaid':true,'ExpirationDate':4102444800,'Topics':['heart'],'Professions':['md'],'Specialties':['cardio']},"
            + "{'Id':'B','IsPaid':false,'ExpirationDate':1000,'Topics':['lung'],'Professions':['md','rn'],'Specialties':['pulmo']},"
            + "{'Id':'C','IsPaid':true,'Topics':['heart','kidney'],'Professions':['rn'],'Specialties':['nephro']}]";

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    private static JSONArray array(String json) {
        // Parses a bare JSON array by wrapping it as the value of key v and reading it back.
        return new JSONObject("{'v':" + json + "}").getJSONArray("v");
    }

    /** The ids of what the filter with params (JSON) answers. */
    private static String ids(String params) {
        Object result = new CourseFilter(new JSONObject(params)).filter(array(COURSES));
        // A single-object answer becomes "{Id}"; the eye case below shows that a "first" with no
        // match yields "{}".
        if (result instanceof JSONObject) return "{" + ((JSONObject) result).optString("Id") + "}";
        StringBuilder ids = new StringBuilder();
        for (JSONObject course : ((JSONArray) result).toJSONList()) ids.append(course.getString("Id"));
        return ids.toString();
    }

    @Test
    public void filtersBookmarkedCoursesThroughTheApp() {
        AppDriver app = AppDriver.start();
        // The bookmark is added through the action URL and deleted in finally, so the last
        // assertion and later tests see no bookmarks.
        assertEquals(200, app.request("action://thoughtindustries/add_bookmark?id=C200").getStatusCode());
        try {
            JSONArray list = array(app.request("action://thoughtindustries/filter?bookmarked=true").getStringValue());
            assertEquals(1, list.size());
            assertEquals("C200", list.getJSONObject(0).getString("Id"));
            assertEquals(true, list.getJSONObject(0).get("IsBookmarked"));
            // sort is not an action of this controller and answers 404.
            assertEquals(404, app.request("action://thoughtindustries/sort").getStatusCode());
        } finally {
            app.request("action://thoughtindustries/delete_bookmark?id=C200");
        }
        assertEquals("[]", app.request("action://thoughtindustries/filter?bookmarked=true").getStringValue());
    }

    @Test
    public void combinesConditionsWithAndOrLimitAndFirst() {
        // No conditions keeps all three courses; "or" with no conditions keeps none. Heart AND md
        // keeps only A, since C is rn and B is lung. OR keeps A, B (md) and C (heart). limit 2
        // cuts that to AB. "first" returns C alone as an object.
        assertEquals("ABC", ids("{}"));
        assertEquals("", ids("{'or':true}"));
        assertEquals("A", ids("{'topic':['heart'],'profession':['md']}"));
        assertEquals("ABC", ids("{'or':true,'topic':['heart'],'profession':['md']}"));
        assertEquals("AB", ids("{'or':true,'topic':['heart'],'profession':['md'],'limit':2}"));
        assertEquals("{C}", ids("{'topic':['kidney'],'first':true,'limit':5}"));
        assertEquals("{}", ids("{'topic':['eye'],'first':true}"));
    }

    @Test
    public void eachConditionAndFlag() {
        // The login record lists A as started and B as completed, and C is bookmarked in the "t"
        // preferences, which finally clears.
        Environment.env.put("ti_login", new JSONObject("user", new JSONObject("courses",
                array("[{'course_id':'A','status':'started'},{'course_id':'B','status':'completed'}]"))));
        BookmarksKt.addBookmark(RuntimeEnvironment.getApplication().getSharedPreferences("t", 0), "C");
        try {
            assertEquals("B", ids("{'id':'B'}"));
            // Values within one condition match if any one matches: heart or eye gives A and C.
            assertEquals("AC", ids("{'topic':['heart','eye']}"));
            assertEquals("BC", ids("{'profession':['rn']}"));
            assertEquals("C", ids("{'specialty':['nephro']}"));
            assertEquals("A", ids("{'purchased':true}"));
            assertEquals("A", ids("{'started':true}"));
            assertEquals("C", ids("{'bookmarked':true}"));
            // A flag set to false doesn't filter, so all three courses remain.
            assertEquals("ABC", ids("{'purchased':false,'bookmarked':false}"));
            JSONArray flagged = (JSONArray) new CourseFilter(new JSONObject()).filter(array(COURSES));
            // Flags in order IsExpired, IsPurchased, IsBookmarked, IsStarted. C, which has no
            // ExpirationDate, counts as expired, and B counts as not started although it is
            // completed.
            assertEquals("false true false true", flags(flagged.getJSONObject(0), "IsExpired", "IsPurchased", "IsBookmarked", "IsStarted"));
            assertEquals("true false false false", flags(flagged.getJSONObject(1), "IsExpired", "IsPurchased", "IsBookmarked", "IsStarted"));
            assertEquals("true false true false", flags(flagged.getJSONObject(2), "IsExpired", "IsPurchased", "IsBookmarked", "IsStarted"));
        } finally {
            BookmarksKt.deleteBookmark(RuntimeEnvironment.getApplication().getSharedPreferences("t", 0), "C");
        }
    }

    private static String flags(JSONObject course, String... keys) {
        StringBuilder out = new StringBuilder();
        // Joins the values with single spaces in the order of the keys.
        for (String key : keys) out.append(out.length() > 0 ? " " : "").append(course.get(key));
        return out.toString();
    }

    /**
     * Adapts a Java list to the Kotlin callback: each delivered list is appended to got.
     */
    private static Function1<JSONArray, Unit> into(List<JSONArray> got) {
        return list -> {
            got.add(list);
            return Unit.INSTANCE;
        };
    }

    @Test
    public void concurrentCallersShareOneRequestUntilTheListIsDropped() {
        AppDriver app = AppDriver.start();
        // Clears the module's cached list so the first call has to load.
        RequestsKt.setCourses(null);
        List<JSONArray> got = new ArrayList<>();
        String url = AppDriver.url("ti/courses.json");
        // Both calls are made before any answer arrives, and both then receive the same list
        // object.
        for (int i = 0; i < 2; i++) RequestsKt.getCourses(url, "t", null, into(got));
        app.waitFor(() -> got.size() == 2);
        assertSame(got.get(0), got.get(1));
        // Once the list is loaded, a call is answered from the cache before it returns, so
        // got.get(2) is read without waiting.
        RequestsKt.getCourses(url, "t", null, into(got));
        assertSame(got.get(0), got.get(2));
        // navigation.before_jump for that URL drops the cached list.
        NotificationCenter.postNotification("navigation.before_jump", "url", url);
        assertNull(RequestsKt.getCourses());
        CacheResponse[] failed = new CacheResponse[1];
        // A failing URL passes the 404 response to the error callback and never calls the success
        // one, so got stays at 3.
        RequestsKt.getCourses(AppDriver.url("ti/none.json"), "t", r -> failed[0] = r, into(got));
        app.waitFor(() -> failed[0] != null);
        assertEquals(404, failed[0].getStatusCode());
        assertEquals(3, got.size());
        // After the failure, a call to the good URL loads again and delivers a non-empty list.
        RequestsKt.getCourses(url, "t", null, into(got));
        app.waitFor(() -> got.size() == 4);
        assertTrue(got.get(3).size() > 0);
    }
}
