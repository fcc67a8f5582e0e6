/*
 * Stand-in for Capacitor's JSObject: a JSONObject whose puts return it and throw nothing. A null
 * String is kept as JSON null.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    JSObject set(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // A null key or a non-finite number is left out.
        }
        return this;
    }

    @Override
    public JSObject put(String key, boolean value) {
        return set(key, value);
    }

    @Override
    public JSObject put(String key, double value) {
        return set(key, value);
    }

    public JSObject put(String key, String value) {
        return set(key, value == null ? NULL : value);
    }
}
