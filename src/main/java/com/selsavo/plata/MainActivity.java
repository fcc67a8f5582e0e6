/*
 * Hosts the Capacitor bridge and registers the app's own plugins. It also holds a deep link from a
 * notification tap until the web side collects it through PlataAvisosPlugin.takeLink.
 */
package com.selsavo.plata;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // Enlace profundo pendiente: una notificación puede abrir la app antes de
    // que la web lo pida, así que el enlace se guarda aquí hasta que el plugin
    // lo entregue a la app.
    private static String pendingLink;

    /**
     * Hands out each stored link at most once. Clearing the field makes later calls return null
     * until another intent brings a link.
     */
    static synchronized String takePendingLink() {
        String link = pendingLink;
        pendingLink = null;
        return link;
    }

    /**
     * An intent without the extra leaves an unread link in place, and a newer link replaces an
     * older one. It shares the lock with takePendingLink because both touch the static field.
     */
    private static synchronized void remember(Intent intent) {
        String link = intent == null ? null : intent.getStringExtra(AvisosWorker.LINK);
        if (link != null) {
            pendingLink = link;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Los plugins propios se registran antes de super.onCreate, que crea el puente.
        registerPlugin(PlataVozPlugin.class);
        registerPlugin(PlataAvisosPlugin.class);
        registerPlugin(PlataGooglePlugin.class);
        registerPlugin(PlataLetraPlugin.class);
        // Catches the link when a notification tap starts the app from scratch.
        remember(getIntent());
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        // La WebView no escala el texto con el ajuste de letra del sistema.
        getBridge().getWebView().getSettings().setTextZoom(100);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Covers taps that reach an already running MainActivity, which the notification's
        // SINGLE_TOP flag routes here.
        remember(intent);
    }
}
