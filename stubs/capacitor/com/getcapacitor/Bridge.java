/*
 * Stand-in for Capacitor's Bridge: it creates and loads the registered plugins and runs their
 * @PluginMethod methods as the web layer calls them, by plugin name and method name.
 */
package com.getcapacitor;

import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    private final WebView webView;
    private final CapConfig config = new CapConfig();
    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(ComponentActivity activity, WebView webView, List<Class<? extends Plugin>> types) {
        this.webView = webView;
        for (Class<? extends Plugin> type : types) {
            Plugin plugin;
            try {
                plugin = type.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't create " + type.getName(), e);
            }
            plugin.bridge = this;
            plugin.activity = activity;
            plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public CapConfig getConfig() {
        return config;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("No plugin named " + pluginName);
            return;
        }
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException();
            }
            // This stub runs the method at once on the caller's thread, whereas Capacitor's Bridge
            // queues plugin calls on its own handler thread.
            method.invoke(plugin, call);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            call.reject(pluginName + " has no method " + methodName);
        } catch (InvocationTargetException e) {
            call.reject(pluginName + "." + methodName + " failed: " + e.getCause());
        }
    }
}
