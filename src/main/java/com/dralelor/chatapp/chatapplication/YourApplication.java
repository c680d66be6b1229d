/*
 * Sets up the application process by installing MultiDex when the base context is attached, then
 * makes further setup calls there and at creation.
 */
package com.dralelor.chatapp.chatapplication;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.d.a.a.c;
import com.e.a.aa;

public class YourApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex needs the attached base context, so it must follow the super call.
        MultiDex.install(this);
        aa.a(this, "YOUR_APP_ID");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        c.a(this);
    }
}
