/*
 * Provides the base for config-driven app modules, each a Context that wraps the activity.
 * NavigationManager builds each one, and setUp fixes its name before anything reads its settings,
 * since every config address is built as "controllers.<name>.<path>". configure then walks the
 * annotated fields of the controller and of any nested parts and fills them from that subtree. The
 * controller also provides an inflater bound to itself, main-thread posting and mustache rendering
 * with its settings, along with hooks (init, handleAction, handleMetadata, invalidateViewCaches)
 * that subclasses override.
 */
package com.ralnotor.troposphere.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.interfaces.ConfigArray;
import com.ralnotor.troposphere.interfaces.ConfigInteger;
import com.ralnotor.troposphere.interfaces.ConfigJSON;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.interfaces.ConfigStruct;
import com.ralnotor.troposphere.interfaces.ConfigUrl;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;
import com.samskivert.mustache.Mustache;

import org.jsonmap.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * A module of the app, named by its entry under "controllers" in the config. It is a Context
 * wrapping the activity, so views and dialogs can be made with it.
 */
public abstract class Controller extends ContextWrapper {
    protected static final String TAG = "Troposphere";
    /**
     * The compiler is shared and does no HTML escaping, and a template variable with no value
     * renders as an empty string rather than failing.
     */
    private static final Mustache.Compiler MUSTACHE = Mustache.compiler().escapeHTML(false).defaultValue("");

    public NavigationManager manager;
    private String name;
    private LayoutInflater inflater;
    /**
     * Bound to the main looper, so post and postDelayed run their work on the UI thread whichever
     * thread calls them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** A resource a page asked for: its response, the value made of it and the asker's params. */
    public static class AsyncState {
        public CacheResponse response;
        public Object value;
        public Map<String, Object> params;
        String url;
        CacheRequest request;
        boolean failed;

        public Object value() {
            return value;
        }
    }

    public Controller(NavigationManager manager) {
        super(manager.getActivity());
        this.manager = manager;
    }

    /**
     * Maps a status code to a short title, where a code of zero or below means no response
     * arrived; for example 0 gives "No internet connection", 503 gives "Server error", and 302
     * falls through to "Error 302".
     */
    public static String getErrorTitle(int statusCode) {
        if (statusCode <= 0) return "No internet connection";
        if (statusCode == 404) return "Not found";
        if (statusCode == 401 || statusCode == 403) return "Access denied";
        if (statusCode >= 500) return "Server error";
        return "Error " + statusCode;
    }

    /** The controller that context is or wraps, else null. */
    public static Controller of(Context context) {
        // Walks down the base-context chain until it reaches a context that is not a wrapper, so a
        // themed wrapper around a controller still resolves to it; a null context yields null.
        for (Context c = context; c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext()) {
            if (c instanceof Controller) return (Controller) c;
        }
        return null;
    }

    /** Names the controller, fills its config fields and those of its parts. */
    void setUp(String name) {
        // The name has to be set before configure runs, because every config address is built from
        // it.
        this.name = name;
        configure(this);
    }

    public String getName() {
        return name;
    }

    public String getAddress(String relPath) {
        // For example, a controller named "news" asking for "url" reads "controllers.news.url".
        return "controllers." + name + "." + relPath;
    }

    TroposphereController annotation() {
        return getClass().getAnnotation(TroposphereController.class);
    }

    public TroposphereActivity getActivity() {
        return manager.getActivity();
    }

    public LayoutInflater getLayoutInflater() {
        // The inflater is cloned in this controller and cached, so inflated views carry the
        // controller as their context and Controller.of can find it from any of them.
        if (inflater == null) inflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
        return inflater;
    }

    @Override
    public Object getSystemService(String service) {
        // Routing the inflater service here makes LayoutInflater.from(controller) return the
        // cloned inflater too, not the activity's.
        return Context.LAYOUT_INFLATER_SERVICE.equals(service) ? getLayoutInflater() : super.getSystemService(service);
    }

    public SharedPreferences prefs() {
        TroposphereController a = annotation();
        // The annotation's preferences name wins when it is not empty; otherwise the controller's
        // own name is used as the file name.
        String file = a != null && !a.preferences().isEmpty() ? a.preferences() : name;
        return getSharedPreferences(file, MODE_PRIVATE);
    }

    public String getTag() {
        return getClass().getSimpleName();
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, int delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public void logf(String format, Object... args) {
        TropoLogger.log(TropoLogger.ROOT + "." + name, Log.DEBUG, Utils.format(format, args), null);
    }

    public String renderTemplate(String template) {
        return renderTemplate(template, null);
    }

    /**
     * Renders a mustache template with context (by default the page's resources); "env" and
     * "config" name the environment and this controller's settings in it.
     */
    public String renderTemplate(String template, Map<?, ?> context) {
        // A null template gives null rather than an empty string.
        if (template == null) return null;
        JSONObject data = new JSONObject();
        data.put("env", Environment.env);
        data.put("config", Config.opt("controllers." + name));
        // The context entries are put after "env" and "config", so a context key with either name
        // replaces it; here templateContext gives null, so the default render sees only those two
        // keys.
        Map<?, ?> values = context != null ? context : templateContext();
        if (values != null) {
            for (Map.Entry<?, ?> e : values.entrySet()) data.put(String.valueOf(e.getKey()), e.getValue());
        }
        // The template is compiled again on every call.
        return MUSTACHE.compile(template).execute(data);
    }

    Map<?, ?> templateContext() {
        return null;
    }

    public void processUrl(String url) {
        manager.handleUrl(url);
    }

    public View inflate(int layout, ViewGroup root, boolean attachToRoot) {
        return getLayoutInflater().inflate(layout, root, attachToRoot);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T inflate(int layout) {
        // The content frame is passed only so the layout's root gets fitting layout params, and
        // the view is not attached to it.
        return (T) getLayoutInflater().inflate(layout, manager.getLayoutManager().getContentFrame(), false);
    }

    /** Takes a view off the screen, and destroys the web views in it. */
    public void destroyView(View view) {
        // The view is detached before it is destroyed, so a destroyed WebView never stays in the
        // hierarchy.
        LayoutManager.clearParentView(view);
        if (view instanceof WebView) {
            ((WebView) view).destroy();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) destroyView(group.getChildAt(i));
        }
    }

    protected void init() throws Exception {
    }

    public void handleAction(String action, JSONObject params, Object tag,
                             NavigationManager.ActionRequestListener listener) {
        // By default every action is answered not-found, naming the action.
        Utils.notifyAsyncListener(listener, CacheResponse.notFoundResponse(action));
    }

    public void handleMetadata(JSONObject metadata, String url) {
    }

    public void invalidateViewCaches() {
    }

    /** Fills the @Config fields of target (and of its @ConfigStruct parts) from this controller's settings. */
    protected void configure(Object target) {
        // Walks up from the concrete class and stops before Object, so fields a subclass inherits
        // from its parents are filled as well.
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                try {
                    configureField(target, field);
                } catch (ReflectiveOperationException e) {
                    // A reflective failure on any field aborts setup and names that field.
                    throw new IllegalStateException("Cannot configure " + field, e);
                }
            }
        }
    }

    private void configureField(Object target, Field field) throws ReflectiveOperationException {
        Object value;
        ConfigString string = field.getAnnotation(ConfigString.class);
        ConfigUrl url = field.getAnnotation(ConfigUrl.class);
        ConfigJSON json = field.getAnnotation(ConfigJSON.class);
        ConfigArray array = field.getAnnotation(ConfigArray.class);
        ConfigInteger integer = field.getAnnotation(ConfigInteger.class);
        ConfigStruct struct = field.getAnnotation(ConfigStruct.class);
        // Only one annotation is acted on per field, checked in this order: string, url, json or
        // array, integer, struct.
        if (string != null) {
            Object raw = Config.opt(getAddress(string.path()));
            if (raw == null) {
                // A missing string is set to null, else to its non-empty default, else left
                // untouched when optional; otherwise setup fails.
                if (string.nullIfMissing()) {
                    value = null;
                } else if (!string.defaultValue().isEmpty()) {
                    value = string.defaultValue();
                } else if (string.isOptional()) {
                    return;
                } else {
                    throw missing(string.path());
                }
            } else {
                // Non-string values are stringified, so a config value of 5 becomes "5".
                value = String.valueOf(raw);
            }
        } else if (url != null) {
            value = Utils.getAlternativeResourceUrl(Config.opt(getAddress(url.path())));
            // A null result from the URL lookup counts as missing, the same as an absent key.
            if (value == null && !url.isOptional()) throw missing(url.path());
            if (value == null) return;
        } else if (json != null || array != null) {
            String path = json != null ? json.path() : array.path();
            value = Config.opt(getAddress(path));
            if (value == null && !(json != null ? json.isOptional() : array.isOptional())) throw missing(path);
            if (value == null) return;
        } else if (integer != null) {
            Object raw = Config.opt(getAddress(integer.path()));
            if (raw == null && !integer.isOptional()) throw missing(integer.path());
            if (raw == null) return;
            // Accepts a number or numeric text; for example a raw value of "30" with a multiplier
            // of 1000 stores 30000.
            value = (raw instanceof Number ? ((Number) raw).intValue() : Integer.parseInt(raw.toString())) * integer.multiplier();
        } else if (struct != null) {
            // An empty path skips the presence check, so the part is always built.
            if (!struct.path().isEmpty() && Config.opt(getAddress(struct.path())) == null) {
                if (struct.isOptional()) return;
                throw missing(struct.path());
            }
            value = newPart(field.getType());
            // The part's own fields are looked up with this controller's getAddress, so their
            // paths are relative to the controller, not to the struct's path.
            configure(value);
        } else {
            return;
        }
        field.setAccessible(true);
        field.set(target, value);
    }

    /** A new object of type, made with this controller when it takes one. */
    protected Object newPart(Class<?> type) throws ReflectiveOperationException {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            // A constructor taking one parameter that this controller satisfies (a Controller or
            // Context type, say) is preferred, so parts can reach their controller.
            if (params.length == 1 && params[0].isInstance(this)) {
                constructor.setAccessible(true);
                return constructor.newInstance(this);
            }
        }
        // Without such a constructor a no-argument one is required, and its absence throws, which
        // configure wraps.
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private IllegalStateException missing(String path) {
        // The message holds the full address, such as "controllers.news.url".
        return new IllegalStateException("Missing config value " + getAddress(path));
    }
}
