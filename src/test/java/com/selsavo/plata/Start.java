/*
 * The app's start under Robolectric, the Android host here. It launches MainActivity as Android
 * launches it, with WorkManager initialised as InitializationProvider does and POST_NOTIFICATIONS
 * granted as a user grants it. It then makes the calls in -Dplata.calls ("Plugin.method {options}",
 * separated by ";") as the web layer makes them, and prints each answer and then the notifications
 * that were posted. The tests launch and call the app through it too.
 */
package com.selsavo.plata;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    static MainActivity launch(Intent extras) {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.selsavo.plata.androidx-startup");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.selsavo.plata");
        return Robolectric.buildActivity(MainActivity.class, launcher.putExtras(extras)).setup().get();
    }

    /** Makes one call through the app's bridge and waits up to ten seconds for its answer. */
    static JSObject call(MainActivity app, String plugin, String method, String options) throws Exception {
        CompletableFuture<JSObject> answer = new CompletableFuture<>();
        app.getBridge().callPluginMethod(plugin, method, new PluginCall(new JSONObject(options), answer::complete));
        for (int i = 0; i < 1000 && !answer.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer.get(0, TimeUnit.SECONDS);
    }

    @Test
    public void start() throws Exception {
        MainActivity app = launch(new Intent());
        for (String line : System.getProperty("plata.calls", "").split(";")) {
            String[] part = line.trim().split("[. ]", 3);
            if (part.length > 1) {
                System.out.println(line.trim() + " -> " + call(app, part[0], part[1], part.length > 2 ? part[2] : "{}"));
            }
        }
        for (Notification note : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + note.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + note.extras.getCharSequence(Notification.EXTRA_TEXT) + " | tap opens "
                + shadowOf(note.contentIntent).getSavedIntent().getStringExtra(AvisosWorker.LINK));
        }
    }
}
