/*
 * Makes the phone's font scale available to the web layer in two ways. It sets a global before any
 * page script runs, and it offers the escala method on demand. Both read fontScale from the
 * current Configuration.
 */
package com.selsavo.plata;

import android.content.Context;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.Locale;

@CapacitorPlugin(name = "PlataLetra")
public class PlataLetraPlugin extends Plugin {

    // Factor de escala de letra configurado en el teléfono.
    static float delTelefono(Context context) {
        return context.getResources().getConfiguration().fontScale;
    }

    @Override
    public void load() {
        // Inyecta el factor de letra del teléfono al inicio de cada documento
        // del origen de la app.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
        // The script is limited to the app's own origin, built from the bridge's scheme and
        // hostname, so pages from other origins don't get the global.
        String origen = getBridge().getConfig().getAndroidScheme() + "://"
            + getBridge().getConfig().getHostname();
        // Locale.US: el decimal se escribe con punto sin importar el idioma del
        // teléfono, para que el script sea JavaScript válido.
        String script = String.format(Locale.US, "window.__plataEscalaTelefono=%.3f;", delTelefono(getContext()));
        // The script carries the value read at load, formatted to three decimals, for example 1.15
        // becomes "1.150".
        WebViewCompat.addDocumentStartJavaScript(getBridge().getWebView(), script, Collections.singleton(origen));
    }

    /**
     * Reads the configuration again on each call, so it reports the current setting rather than
     * the value injected at load.
     */
    @PluginMethod
    public void escala(PluginCall call) {
        JSObject dato = new JSObject();
        dato.put("escala", delTelefono(getContext()));
        call.resolve(dato);
    }
}
