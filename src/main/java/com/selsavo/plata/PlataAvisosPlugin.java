/*
 * Exposes the notice system to the web layer as the PlataAvisos plugin. register stores the device
 * token and schedules AvisosWorker every 15 minutes with network required. unregister clears the
 * token, cancels that work and tells the server with a DELETE. pollNow runs one fetch at once, and
 * takeLink hands over the link MainActivity kept from a notification tap. The token lives in
 * AvisosWorker's preferences, so both classes see the same state.
 */
package com.selsavo.plata;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(name = "PlataAvisos")
public class PlataAvisosPlugin extends Plugin {

    /**
     * Unique work name; register and unregister must use the same value to target the same
     * schedule.
     */
    private static final String WORK = "plata-avisos";

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(AvisosWorker.PREFS, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject resolved = new JSObject();
        // Reflects only whether a token is stored, which AvisosWorker also clears on a 401.
        resolved.put("registered", prefs().contains(AvisosWorker.TOKEN));
        call.resolve(resolved);
    }

    @PluginMethod
    public void register(PluginCall call) {
        // The worker reads the token from preferences on every run, so a new token takes effect
        // even while the existing schedule is kept.
        prefs().edit().putString(AvisosWorker.TOKEN, call.getString("token")).apply();
        // 15 minutes is WorkManager's minimum periodic interval. KEEP leaves an already scheduled
        // job untouched, so calling register again does not restart the period.
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(AvisosWorker.class, 15, TimeUnit.MINUTES)
            .setConstraints(new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
            .build();
        WorkManager.getInstance(getContext())
            .enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, work);
        call.resolve();
    }

    @PluginMethod
    public void unregister(PluginCall call) {
        // Read before removal so the DELETE can still identify the device to the server.
        String token = prefs().getString(AvisosWorker.TOKEN, null);
        prefs().edit().remove(AvisosWorker.TOKEN).apply();
        WorkManager.getInstance(getContext()).cancelUniqueWork(WORK);
        if (token != null) {
            // The request runs on its own thread, waits at most 20 seconds to connect and 20 to
            // read, and the call resolves at once without waiting for the server's answer.
            new Thread(() -> {
                try {
                    HttpURLConnection conn = (HttpURLConnection)
                        new URL(AvisosWorker.URL_BASE).openConnection();
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(20000);
                    conn.setRequestMethod("DELETE");
                    conn.setRequestProperty("X-Device-Token", token);
                    try {
                        conn.getResponseCode();
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    // Mejor esfuerzo: el error se ignora.
                }
            }).start();
        }
        call.resolve();
    }

    @PluginMethod
    public void pollNow(PluginCall call) {
        // poll blocks, so it runs on a new thread. The call resolves after poll ends whether or
        // not it succeeded.
        new Thread(() -> {
            try {
                AvisosWorker.poll(getContext());
            } catch (Exception e) {
                // Que falte internet no es un fallo: la próxima revisión lo alcanza.
            }
            call.resolve();
        }).start();
    }

    @PluginMethod
    public void takeLink(PluginCall call) {
        JSObject resolved = new JSObject();
        // Consumes the pending link, and "link" is null when none is waiting.
        resolved.put("link", MainActivity.takePendingLink());
        call.resolve(resolved);
    }
}
