package com.ralnotor.troposphere.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.clinad.TroposphereActivity;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Drives the app under Robolectric as a user would: starts the stub server and the app as Android
 * does, lets time pass, taps, types, goes back, swipes, leaves and returns, and reports what the
 * screen shows. The start runner and the tests use it.
 */
public class AppDriver {
    public ActivityController<TroposphereActivity> controller;
    public TroposphereActivity activity;
    private final Map<WebView, Object> rendered = new IdentityHashMap<>();
    private int logged;
    private final Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    /**
     * Starts the stub server once in this JVM (port from stub.port, a free one by default) and
     * points the app at it.
     */
    public static synchronized String startServer() throws IOException {
        String running = System.getProperty(Config.SERVER_PROPERTY);
        if (running == null) {
            running = StubServer.start(Integer.getInteger("stub.port", 0)).baseUrl();
            System.setProperty(Config.SERVER_PROPERTY, running);
        }
        return running;
    }

    public static String url(String path) {
        return System.getProperty(Config.SERVER_PROPERTY) + path;
    }

    /** The app started as Android starts it, on a device that has a web browser. */
    public static AppDriver start() {
        installBrowser();
        // A phone's screen is in touch mode: a view that turns focusable takes no focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        AppDriver driver = new AppDriver();
        driver.controller = Robolectric.buildActivity(TroposphereActivity.class).setup();
        driver.activity = driver.controller.get();
        driver.settle();
        return driver;
    }

    private static void installBrowser() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** Lets about two seconds of app time pass, with the network answering. */
    public void settle() {
        for (int i = 0; i < 40; i++) step();
    }

    /** Lets app time pass until condition holds (at most 15 s of real time). */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            step();
        }
        settle();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // A frame is drawn, as the screen would: scrolling animations (drawer, pagers) move on draws.
        activity.getWindow().getDecorView().draw(frame);
        finishRendering(activity.getWindow().getDecorView());
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Tells web views that got new content that it is rendered, as the web engine would. */
    private void finishRendering(View view) {
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            Object load = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL() : web.getLastLoadedUrl();
            if (load != null && rendered.get(view) != load && web.getWebViewClient() != null) {
                rendered.put((WebView) view, load);
                web.getWebViewClient().onPageFinished((WebView) view, web.getLastLoadedUrl());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) finishRendering(group.getChildAt(i));
        }
    }

    // Steps a user takes

    /** Opens url as a tap on a link in the page on top would. */
    public void open(String url) {
        WebView web = topWebView();
        if (web != null && shadowOf(web).getWebViewClient() != null) {
            follow(web, url);
        } else {
            activity.getNavigationManager().handleUrl(url);
        }
        settle();
    }

    /** As the web engine does: loads a URL its client leaves to it, and hands a redirect to the client again. */
    private static void follow(WebView web, String url) {
        if (shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url) || !url.startsWith("http")) return;
        String location = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() / 100 == 3) location = connection.getHeaderField("Location");
            connection.disconnect();
        } catch (IOException e) {
            // The engine shows its error page for the URL.
        }
        if (location != null) follow(web, URI.create(url).resolve(location).toString());
        else web.loadUrl(url);
    }

    /** Taps the shown view whose text or description is text (or its clickable parent). */
    public void tap(String text) {
        View view = find(text);
        if (view == null) throw new AssertionError("Nothing shows \"" + text + "\"");
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    /** Types into the focused field. */
    public void type(String text) {
        View focus = focused();
        if (!(focus instanceof EditText)) throw new AssertionError("No field has the focus");
        ((EditText) focus).append(text);
        settle();
    }

    /** Presses the keyboard's action key (search) in the focused field. */
    public void pressSearchKey() {
        View focus = focused();
        if (!(focus instanceof TextView)) throw new AssertionError("No field has the focus");
        ((TextView) focus).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    public void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else {
            activity.onBackPressed();
        }
        settle();
    }

    /** Swipes the shown pager one page on (next) or back. */
    public void swipe(boolean next) {
        ViewPager pager = (ViewPager) first(activity.getWindow().getDecorView(), ViewPager.class);
        if (pager == null) throw new AssertionError("No pager is shown");
        pager.setCurrentItem(pager.getCurrentItem() + (next ? 1 : -1), false);
        settle();
    }

    public void toBackground() {
        controller.pause().stop();
        settle();
    }

    public void toForeground() {
        controller.restart().start().resume();
        settle();
    }

    public void rotate() {
        boolean land = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        settle();
    }

    /** Requests url (an action:// URL too) as the app's code does; the response, failed or not. */
    public CacheResponse request(String url) {
        return request(url, null);
    }

    /** The same, posting body when there is one. */
    public CacheResponse request(String url, byte[] body) {
        final CacheResponse[] answer = new CacheResponse[1];
        new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                answer[0] = response;
            }

            @Override
            public void requestFailed(CacheResponse response) {
                answer[0] = response;
            }
        }, body).execute();
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    // What the screen shows

    public String title() {
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(com.ralnotor.troposphere.R.id.toolbar);
        return String.valueOf(toolbar.getTitle());
    }

    /** The texts shown, in the showing dialog first, else on the screen. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(root(), texts);
        return texts;
    }

    public boolean shows(String text) {
        return find(text) != null;
    }

    public List<WebView> webViews() {
        List<WebView> views = new ArrayList<>();
        collectWeb(activity.getWindow().getDecorView(), views);
        return views;
    }

    /** What a web view shows: the HTML it was given, or the URL it loaded last. */
    public static String content(WebView web) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
        String url = shadowOf(web).getLastLoadedUrl();
        if (url != null && (data == null || url.startsWith("javascript:"))) return url;
        return data == null ? "" : data.data;
    }

    public void report(PrintStream out, String screenshot) throws IOException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        out.println("title: " + title());
        if (dialog != null && dialog.isShowing()) out.println("dialog: " + texts());
        List<String> screen = new ArrayList<>();
        collect(screen(), screen);
        out.println("texts: " + screen);
        for (WebView web : webViews()) {
            String html = content(web).replaceAll("\\s+", " ");
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
            // A script called on a page: the call, then the page.
            if (html.startsWith("javascript:") && page != null) html = "[" + html + "] " + page.data.replaceAll("\\s+", " ");
            out.println("web view: " + (html.length() > 600 ? html.substring(0, 600) + "..." : html));
        }
        if (ShadowToast.getTextOfLatestToast() != null) out.println("message: " + ShadowToast.getTextOfLatestToast());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = logged; i < logs.size(); i++) {
            ShadowLog.LogItem item = logs.get(i);
            if (item.type >= Log.WARN || item.tag.startsWith(TropoLogger.ROOT)) {
                String line = item.msg.split("\n")[0];
                out.println("log: " + item.tag + ": " + (line.length() > 200 ? line.substring(0, 200) + "..." : line));
            }
        }
        logged = logs.size();
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            out.println("opened: " + started.getAction() + " " + started.getData());
        }
        if (screenshot != null) {
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            if (dialog != null && dialog.isShowing()) {
                View d = dialog.getWindow().getDecorView();
                canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
                d.draw(canvas);
            }
            try (FileOutputStream file = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
            out.println("screenshot: " + screenshot);
        }
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen();
    }

    /** The modal layer when it is open (it covers the rest), else the whole window. */
    private View screen() {
        View modal = activity.findViewById(com.ralnotor.troposphere.R.id.modal);
        return modal.getVisibility() == View.VISIBLE ? modal : activity.getWindow().getDecorView();
    }

    private View focused() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View focus = dialog != null && dialog.isShowing() ? dialog.getCurrentFocus() : null;
        return focus != null ? focus : activity.getWindow().getCurrentFocus();
    }

    private WebView topWebView() {
        List<WebView> views = webViews();
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    private View find(String text) {
        return find(root(), text);
    }

    private static View find(View view, String text) {
        if (!shown(view)) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) return view;
        return text.equals(String.valueOf(view.getContentDescription())) ? view : null;
    }

    private static View first(View view, Class<?> type) {
        if (!shown(view)) return null;
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = first(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (!shown(view)) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) texts.add(t.toString().trim());
            else if (view instanceof EditText && ((EditText) view).getHint() != null) texts.add("[" + ((EditText) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    private static void collectWeb(View view, List<WebView> views) {
        if (!shown(view)) return;
        if (view instanceof WebView) views.add((WebView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectWeb(group.getChildAt(i), views);
        }
    }

    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE && view.getAlpha() > 0
                && (view.getWidth() == 0 || view.getGlobalVisibleRect(new Rect()));
    }
}
