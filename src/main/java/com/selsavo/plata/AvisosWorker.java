/*
 * Fetches the device's pending notices from the server and posts each one as a system
 * notification. WorkManager calls doWork on its periodic schedule, and PlataAvisosPlugin.pollNow
 * calls poll directly. poll reads the device token that the plugin stored under PREFS and TOKEN,
 * and sends it in a header. It then parses the response's "items" array and passes each object to
 * show. show builds a notification whose tap opens MainActivity with a link extra under LINK,
 * which MainActivity keeps for the web layer.
 */
package com.selsavo.plata;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Consulta al servidor los avisos pendientes del dispositivo y los muestra
 * como notificaciones.
 */
public class AvisosWorker extends Worker {

    /**
     * Pending notices come from this base plus "/pending", and the plugin sends its DELETE to the
     * base itself. The system property plata.api (scheme://host:port) points it at another server.
     */
    static final String URL_BASE = System.getProperty("plata.api", "https://api.example") + "/api/notifications/device";
    /**
     * PREFS and TOKEN are shared with PlataAvisosPlugin, which writes and removes the token. The
     * token being present is what marks the device as registered.
     */
    static final String PREFS = "plata_avisos";
    static final String TOKEN = "token";
    /**
     * Name of the intent extra that MainActivity reads back as the pending deep link.
     */
    static final String LINK = "plata_link";
    /**
     * The same channel id is used to create the channel and to build each notification, so the two
     * must match.
     */
    private static final String CHANNEL = "plata_anuncios";

    public AvisosWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Worker.doWork runs on a WorkManager background thread, which is why the blocking network
     * call in poll is allowed here.
     */
    @Override
    public Result doWork() {
        try {
            poll(getApplicationContext());
            return Result.success();
        } catch (IOException | JSONException e) {
            // Intenta de nuevo en la siguiente vuelta; nunca se cae.
            return Result.success();
        }
    }

    /**
     * Blocks on the network, so callers must run it off the main thread, as doWork and pollNow's
     * thread do. It returns quietly when there is no token, on a 401 or on any status other than
     * 200. It throws only for I/O or JSON failures.
     */
    static void poll(Context context) throws IOException, JSONException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(TOKEN, null);
        if (token == null) {
            return; // no registrado
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(URL_BASE + "/pending").openConnection();
        // Each run waits at most 20 seconds to connect and at most 20 seconds between reads.
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("X-Device-Token", token);
        try {
            int code = conn.getResponseCode();
            // With the token removed, status reports unregistered and later poll calls stop at the
            // null check until register stores a new one.
            if (code == 401) {
                // El servidor olvidó el token: vuelve a "desvinculado".
                prefs.edit().remove(TOKEN).apply();
                return;
            }
            if (code != 200) {
                return; // intenta después
            }
            // readLine drops line breaks. Joining the lines without separators still parses,
            // because JSON allows no raw line breaks inside strings.
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
            }
            // A response without an "items" array throws JSONException to the caller, and an empty
            // array posts nothing.
            JSONArray items = new JSONObject(body.toString()).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                show(context, items.getJSONObject(i));
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Each item is posted on its own, and an item that can't be shown is dropped, not kept for a
     * later run.
     */
    private static void show(Context context, JSONObject item) {
        // From API 33 notifications need the POST_NOTIFICATIONS runtime permission; without it the
        // item is skipped.
        if (Build.VERSION.SDK_INT >= 33
            && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            return; // sin permiso no se puede notificar
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        // Channels exist from API 26. Creating a channel that already exists leaves it in place,
        // so doing it before every notification is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel =
                new NotificationChannel(CHANNEL, "Anuncios de Plata", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }
        // Items with the same "id" string get the same number, so a repeat replaces the earlier
        // notification. The number is also the PendingIntent request code, which keeps each
        // notification's tap intent separate; with FLAG_UPDATE_CURRENT a repeat overwrites the
        // stored link.
        int notificationId = item.optString("id").hashCode();
        // CLEAR_TOP with SINGLE_TOP sends the tap to an existing MainActivity through onNewIntent.
        // An item whose "link" is missing or JSON null opens "/avisos".
        Intent open = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(LINK, item.isNull("link") ? "/avisos" : item.optString("link"));
        PendingIntent tap = PendingIntent.getActivity(context, notificationId, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String body = item.isNull("body") ? "" : item.optString("body");
        // The body fills both the collapsed text and the expanded BigTextStyle, and auto-cancel
        // removes the notification once it is tapped.
        Notification note = new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_plata)
            .setColor(0xFF0FA672)
            .setContentTitle(item.optString("title"))
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build();
        manager.notify(notificationId, note);
    }
}
