/*
 * Checks the PlataGoogle and PlataLetra plugins through the bridge. Sign-in runs against
 * ShadowCredentialManager, whose chosen account decides between a token and a cancellation, and
 * the font scale is changed through Robolectric.
 */
package com.selsavo.plata;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.selsavo.plata.host.ShadowCredentialManager;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    @Test
    public void signInAnswersTheChosenAccountsTokenOrCancelled() throws Exception {
        MainActivity app = Start.launch(new Intent());
        ShadowCredentialManager.account = "ana@example.com";
        String token = Start.call(app, "PlataGoogle", "signIn", "{\"clientId\":\"web-123\"}")
            .getJSONObject("resolved").getString("idToken");
        // The JWT's second dot-separated part is URL-safe base64 of the claims JSON, e.g.
        // {"aud":"web-123",...}.
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), UTF_8));
        assertEquals("web-123", claims.getString("aud"));

        // A null account makes the shadow report a user cancel, which the plugin must reject with
        // code CANCELLED.
        ShadowCredentialManager.account = null;
        assertEquals("CANCELLED", Start.call(app, "PlataGoogle", "signIn", "{\"clientId\":\"web-123\"}")
            .getJSONObject("rejected").getString("code"));
    }

    @Test
    public void escalaReportsTheCurrentFontScale() throws Exception {
        MainActivity app = Start.launch(new Intent());
        assertEquals(1.0, Start.call(app, "PlataLetra", "escala", "{}").getJSONObject("resolved").getDouble("escala"), 0);
        RuntimeEnvironment.setFontScale(1.3f);
        // 1.3f is not exactly 1.3 as a double, hence the tolerance here and 0 for the exact 1.0
        // above.
        assertEquals(1.3, Start.call(app, "PlataLetra", "escala", "{}").getJSONObject("resolved").getDouble("escala"), 1e-6);
    }
}
