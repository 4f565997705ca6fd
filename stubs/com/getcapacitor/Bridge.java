// Stand-in for the Capacitor runtime (a host program that cannot run here), written from this project's callers.
package com.getcapacitor;

import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONException;

/**
 * Joins the activity and its plugins: creates and loads each registered plugin, calls a
 * {@link PluginMethod} by name the way the web layer does, delivers plugin events to the
 * listeners the host side adds, and hands activity results and permission answers back to the
 * plugin method named when they were asked for.
 */
public class Bridge {
    private final BridgeActivity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
    private final Map<Integer, SavedCall> savedCalls = new HashMap<>();
    private final Set<String> answeredAliases = new HashSet<>();
    private int nextRequestCode = 1;

    Bridge(BridgeActivity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(nameOf(plugin), plugin);
                plugin.load();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), error);
            }
        }
    }

    BridgeActivity getActivity() {
        return activity;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * Calls the plugin method with the JSON data the web layer sends. The returned call carries
     * the outcome.
     */
    public PluginCall call(String pluginName, String methodName, String jsonData) throws JSONException {
        PluginCall call = new PluginCall(new JSObject(jsonData));
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        try {
            method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException ignored) {
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject(pluginName + "." + methodName + " is not implemented.");
            return call;
        }
        // The method runs at once on the caller's thread. Capacitor instead queues plugin method
        // calls on its own background handler thread.
        invoke(plugin, method, call);
        return call;
    }

    public synchronized void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(pluginName + "." + eventName, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    void notifyListeners(Plugin plugin, String eventName, JSObject data) {
        List<Consumer<JSObject>> targets;
        synchronized (this) {
            targets = listeners.get(nameOf(plugin) + "." + eventName);
        }
        if (targets != null) targets.forEach(listener -> listener.accept(data));
    }

    synchronized void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        int requestCode = save(new SavedCall(plugin, call, callbackName, null));
        activity.startActivityForResult(intent, requestCode);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        SavedCall saved = takeSaved(requestCode);
        if (saved == null) return;
        // The callback is found by name and parameter types alone. Capacitor uses only methods
        // marked @ActivityCallback here, and @PermissionCallback for permissions.
        invoke(saved.plugin, saved.method(PluginCall.class, ActivityResult.class), saved.call,
            new ActivityResult(resultCode, data));
    }

    synchronized void requestPermissions(Plugin plugin, String alias, PluginCall call, String callbackName) {
        int requestCode = save(new SavedCall(plugin, call, callbackName, alias));
        activity.requestPermissions(permissionStrings(plugin, alias), requestCode);
    }

    void onRequestPermissionsResult(int requestCode) {
        SavedCall saved = takeSaved(requestCode);
        if (saved == null) return;
        synchronized (this) {
            answeredAliases.add(nameOf(saved.plugin) + "." + saved.alias);
        }
        invoke(saved.plugin, saved.method(PluginCall.class), saved.call);
    }

    /**
     * GRANTED when every string of the alias is held, DENIED once a request for the alias was
     * answered without them, PROMPT before that.
     */
    synchronized PermissionState getPermissionState(Plugin plugin, String alias) {
        boolean granted = true;
        for (String permission : permissionStrings(plugin, alias)) {
            granted &= activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) return PermissionState.GRANTED;
        return answeredAliases.contains(nameOf(plugin) + "." + alias) ? PermissionState.DENIED : PermissionState.PROMPT;
    }

    void onDestroy() {
        plugins.values().forEach(Plugin::handleOnDestroy);
    }

    private int save(SavedCall saved) {
        int requestCode = nextRequestCode++;
        savedCalls.put(requestCode, saved);
        return requestCode;
    }

    private synchronized SavedCall takeSaved(int requestCode) {
        return savedCalls.remove(requestCode);
    }

    private static void invoke(Plugin plugin, Method method, PluginCall call, Object... extra) {
        Object[] arguments = new Object[extra.length + 1];
        arguments[0] = call;
        System.arraycopy(extra, 0, arguments, 1, extra.length);
        try {
            method.setAccessible(true);
            method.invoke(plugin, arguments);
        } catch (InvocationTargetException error) {
            Throwable cause = error.getCause();
            // A thrown exception becomes a rejection that carries its message, and a Throwable
            // that is not an Exception is passed on as null.
            call.reject(String.valueOf(cause.getMessage()), cause instanceof Exception ? (Exception) cause : null);
        } catch (IllegalAccessException error) {
            call.reject(error.getMessage(), error);
        }
    }

    private static String nameOf(Plugin plugin) {
        return plugin.getClass().getAnnotation(CapacitorPlugin.class).name();
    }

    private static String[] permissionStrings(Plugin plugin, String alias) {
        for (Permission permission : plugin.getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        throw new IllegalArgumentException("Unknown permission alias " + alias);
    }

    private static final class SavedCall {
        final Plugin plugin;
        final PluginCall call;
        final String callbackName;
        final String alias;

        SavedCall(Plugin plugin, PluginCall call, String callbackName, String alias) {
            this.plugin = plugin;
            this.call = call;
            this.callbackName = callbackName;
            this.alias = alias;
        }

        Method method(Class<?>... parameterTypes) {
            try {
                return plugin.getClass().getDeclaredMethod(callbackName, parameterTypes);
            } catch (NoSuchMethodException error) {
                throw new IllegalStateException("No callback " + callbackName, error);
            }
        }
    }
}
