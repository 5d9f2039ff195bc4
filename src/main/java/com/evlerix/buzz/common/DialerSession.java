/*
 * Wraps the app-private preferences file "DialerSession". saveServiceCode stores the text under
 * "service_code", replacing any earlier value, and apply writes it to disk without blocking.
 */
package com.evlerix.buzz.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps what the server told this user in the app's preferences.
 */
public final class DialerSession {
    private final SharedPreferences preferences;

    public DialerSession(Context context) {
        preferences = context.getSharedPreferences("DialerSession", Context.MODE_PRIVATE);
    }

    public void saveServiceCode(String serviceCode) {
        preferences.edit().putString("service_code", serviceCode).apply();
    }
}
