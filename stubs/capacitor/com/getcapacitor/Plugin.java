/*
 * Stand-in for Capacitor's Plugin: the Bridge gives each plugin itself and the activity, then calls
 * load() once.
 */
package com.getcapacitor;

import android.content.Context;

import androidx.activity.ComponentActivity;

public class Plugin {

    Bridge bridge;
    ComponentActivity activity;

    public Context getContext() {
        return activity;
    }

    public ComponentActivity getActivity() {
        return activity;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public void load() {
    }
}
