/*
 * Turns the stored cache location from AppPrefs into a cache size: location 1 gives 100, 2 gives
 * 300, 3 gives 400, and 0 or any unmatched value keeps the default 200.
 */
package com.dralelor.chatapp.chatapplication.apputils;

import android.content.Context;

public class CacheSizeResolver {

    public static int getCacheSize(Context context) {
        int cacheSize = 200;
        final AppPrefs prefs = new AppPrefs(context);
        final int cacheLocation = prefs.getCacheLocation();

        switch (cacheLocation) {
            case 0:
                cacheSize = 200;
                break;
            case 1:
                cacheSize = 100;
                break;
            case 2:
                cacheSize = 300;
                break;
            case 3:
                cacheSize = 400;
                break;
        }

        return cacheSize;
    }
}
