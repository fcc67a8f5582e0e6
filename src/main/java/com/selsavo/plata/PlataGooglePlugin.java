/*
 * Signs the user in with Google through Android's Credential Manager and returns the Google ID
 * token to the web layer. signIn builds a request with a Sign in with Google option for the
 * caller's clientId and shows the system picker over the current activity. It answers the
 * PluginCall from callbacks run on the main thread. Cancellation is rejected with code CANCELLED
 * so the web side can tell it apart from other failures, which share one message.
 */
package com.selsavo.plata;

import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

@CapacitorPlugin(name = "PlataGoogle")
public class PlataGooglePlugin extends Plugin {

    @PluginMethod
    public void signIn(PluginCall call) {
        GetCredentialRequest request = new GetCredentialRequest.Builder()
            .addCredentialOption(new GetSignInWithGoogleOption.Builder(call.getString("clientId")).build())
            .build();
        // The picker needs the current activity to show its UI. The CancellationSignal is never
        // cancelled here, so the request ends only through onResult or onError.
        CredentialManager.create(getContext()).getCredentialAsync(
            getActivity(),
            request,
            new CancellationSignal(),
            ContextCompat.getMainExecutor(getContext()),
            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override
                public void onResult(GetCredentialResponse response) {
                    Credential credential = response.getCredential();
                    // A Google ID token arrives as a CustomCredential, so any other credential
                    // type means no Google account was returned.
                    if (!(credential instanceof CustomCredential)) {
                        call.reject("Google no devolvió una cuenta");
                        return;
                    }
                    try {
                        // createFrom parses the credential's data bundle. If that fails, the call
                        // gets the same rejection as a wrong credential type.
                        GoogleIdTokenCredential google = GoogleIdTokenCredential.createFrom(credential.getData());
                        JSObject result = new JSObject();
                        // Only the ID token is passed on; other fields of the credential are not
                        // returned.
                        result.put("idToken", google.getIdToken());
                        call.resolve(result);
                    } catch (Exception e) {
                        call.reject("Google no devolvió una cuenta");
                    }
                }

                @Override
                public void onError(GetCredentialException error) {
                    // The user dismissing the picker ends up here, separate from connection or
                    // configuration errors.
                    if (error instanceof GetCredentialCancellationException) {
                        call.reject("Cancelado", "CANCELLED");
                    } else {
                        call.reject("No se pudo entrar con Google. Revisa tu conexión e inténtalo de nuevo");
                    }
                }
            }
        );
    }
}
