/*
 * Stand-in for Capacitor's PluginCall: one call from the web layer, with its options. Its outcome
 * goes to whoever made the call, as {"resolved": data} or {"rejected": {"message", "code"}}.
 */
package com.getcapacitor;

import java.util.function.Consumer;

import org.json.JSONObject;

public class PluginCall {

    private final JSONObject options;
    private final Consumer<JSObject> answer;

    public PluginCall(JSONObject options, Consumer<JSObject> answer) {
        this.options = options;
        this.answer = answer;
    }

    public String getString(String key) {
        return options.isNull(key) ? null : options.optString(key);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        answer.accept(new JSObject().set("resolved", data));
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, String code) {
        answer.accept(new JSObject().set("rejected", new JSObject().put("message", message).put("code", code)));
    }
}
