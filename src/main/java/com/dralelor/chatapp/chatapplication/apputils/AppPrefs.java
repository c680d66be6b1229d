/*
 * Reads the cache location integer stored under "key_cache_location" in the private "app_prefs"
 * preferences, returning 0 when no value is stored.
 */
package com.dralelor.chatapp.chatapplication.apputils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
    private SharedPreferences prefs;

    public AppPrefs(Context context) {
        prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public int getCacheLocation() {
        return prefs.getInt("key_cache_location", 0);
    }

}
