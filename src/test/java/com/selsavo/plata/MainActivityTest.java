/*
 * Launches MainActivity with a link extra and checks that all four plugins share the activity's
 * bridge, that the WebView's text zoom is 100, and that PlataAvisos.takeLink hands out each link
 * once.
 */
package com.selsavo.plata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Object takeLink(MainActivity app) throws Exception {
        return Start.call(app, "PlataAvisos", "takeLink", "{}").getJSONObject("resolved").get("link");
    }

    @Test
    public void startsWithItsPluginsAndHandsOutEachLinkOnce() throws Exception {
        MainActivity app = Start.launch(new Intent().putExtra(AvisosWorker.LINK, "/avisos/1"));
        for (String name : new String[] {"PlataVoz", "PlataAvisos", "PlataGoogle", "PlataLetra"}) {
            assertSame(app.getBridge(), app.getBridge().getPlugin(name).getBridge());
        }
        assertEquals(100, app.getBridge().getWebView().getSettings().getTextZoom());
        assertEquals("/avisos/1", takeLink(app));
        // The first take consumed the link, so a second gives JSON null.
        assertEquals(JSONObject.NULL, takeLink(app));

        app.onNewIntent(new Intent().putExtra(AvisosWorker.LINK, "/a"));
        app.onNewIntent(new Intent().putExtra(AvisosWorker.LINK, "/b"));
        app.onNewIntent(new Intent());
        // Only the latest link from onNewIntent is kept, and an intent without one leaves it in
        // place.
        assertEquals("/b", takeLink(app));
        assertEquals(JSONObject.NULL, takeLink(app));
    }
}
