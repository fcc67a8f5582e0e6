/*
 * Stand-in for the device's Google sign-in service, which is not rebuilt here: a Robolectric shadow
 * of the platform's CredentialManager, to which androidx.credentials hands requests from SDK 34 on.
 * With an account chosen, getCredential answers a Google ID token for it whose audience ("aud") is
 * the client id that the request asked for; an unsigned JWT, as no Google key signs it here. With no
 * account chosen, the user dismissed the picker. The start chooses one with -Dplata.account.
 */
package com.selsavo.plata.host;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {

    /** The account chosen in the picker, or null to dismiss it. */
    public static String account = System.getProperty("plata.account");

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver) {
        String chosen = account;
        if (chosen == null) {
            executor.execute(() -> receiver.onError(
                new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "Picker dismissed")));
            return;
        }
        String clientId = GetSignInWithGoogleOption.createFrom(
            request.getCredentialOptions().get(0).getCredentialRetrievalData()).getServerClientId();
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String claims = "{\"aud\":" + JSONObject.quote(clientId) + ",\"email\":" + JSONObject.quote(chosen) + "}";
        String token = base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
        Credential credential = new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
            new GoogleIdTokenCredential.Builder().setId(chosen).setIdToken(token).build().getData());
        executor.execute(() -> receiver.onResult(new GetCredentialResponse(credential)));
    }
}
