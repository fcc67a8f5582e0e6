/*
 * Stand-in for Capacitor's CapConfig, holding Capacitor's documented defaults for the origin that
 * the app's pages are served from.
 */
package com.getcapacitor;

public class CapConfig {

    public String getAndroidScheme() {
        return "https";
    }

    public String getHostname() {
        return "localhost";
    }
}
