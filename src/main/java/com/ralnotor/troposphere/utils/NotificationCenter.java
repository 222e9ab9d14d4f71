/*
 * Dispatches named app messages to annotated methods found by reflection. bind records target and
 * method pairs per message name in a map guarded by the class lock. postNotification copies the
 * list for a name and invokes each pair, passing an AppMessage to methods that take a parameter.
 * Bound targets stay referenced until reset clears the map.
 */
package com.ralnotor.troposphere.utils;

import android.util.Log;

import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import org.jsonmap.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App-wide messages. bind registers an object's @NotificationMethod methods; postNotification calls
 * those bound to the message's name, in binding order, on the calling thread.
 */
public final class NotificationCenter {
    /** A posted message: its name and the extra data that came with it. */
    public static class AppMessage {
        private final String name;
        private final JSONObject extra;

        public AppMessage(String name, JSONObject extra) {
            this.name = name;
            this.extra = extra;
        }

        public String getName() {
            return name;
        }

        public JSONObject getExtra() {
            return extra;
        }
    }

    private static final Map<String, List<Object[]>> handlers = new HashMap<>();

    private NotificationCenter() {
    }

    /** Forgets every binding; a new app start binds its objects again. */
    public static synchronized void reset() {
        handlers.clear();
    }

    public static synchronized void bind(Object target) {
        // Walks from the runtime class up to Object, so private handlers in superclasses are found
        // too; as subclasses come first, a superclass method with the same name and parameters as
        // one already bound is skipped.
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                NotificationMethod annotation = method.getAnnotation(NotificationMethod.class);
                if (annotation == null) continue;
                method.setAccessible(true);
                List<String> names = new ArrayList<>();
                Collections.addAll(names, annotation.value());
                Collections.addAll(names, annotation.messages());
                for (String name : names) {
                    List<Object[]> list = handlers.computeIfAbsent(name, k -> new ArrayList<>());
                    boolean bound = false;
                    // The target is compared by identity, so binding one object twice adds
                    // nothing, while two distinct but equal objects are both bound.
                    for (Object[] h : list) bound |= h[0] == target && sameSignature((Method) h[1], method);
                    if (!bound) list.add(new Object[]{target, method});
                }
            }
        }
    }

    public static void postNotification(String name) {
        postNotification(name, new JSONObject());
    }

    public static void postNotification(String name, Object... keysAndValues) {
        // A call with one JSONObject argument never lands here, since Java tries fixed-arity
        // overloads before varargs.
        postNotification(name, Utils.json(keysAndValues));
    }

    public static void postNotification(String name, JSONObject extra) {
        if (name == null) return;
        List<Object[]> targets;
        synchronized (NotificationCenter.class) {
            List<Object[]> list = handlers.get(name);
            if (list == null) return;
            // The copy is taken under the lock and the handlers run outside it, so a handler may
            // bind or post without concurrent modification; a binding made during dispatch first
            // hears the next post.
            targets = new ArrayList<>(list);
        }
        AppMessage message = new AppMessage(name, extra != null ? extra : new JSONObject());
        for (Object[] h : targets) {
            Method method = (Method) h[1];
            try {
                // Methods with no parameters are invoked bare; any other is given the message as
                // its only argument.
                if (method.getParameterTypes().length == 0) {
                    method.invoke(h[0]);
                } else {
                    method.invoke(h[0], message);
                }
            } catch (InvocationTargetException e) {
                // A handler's own exception is logged with its cause, and the remaining handlers
                // still run.
                TropoLogger.log(TropoLogger.CRASH, Log.ERROR, "Notification " + name + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean sameSignature(Method a, Method b) {
        return a.getName().equals(b.getName()) && Arrays.equals(a.getParameterTypes(), b.getParameterTypes());
    }
}
