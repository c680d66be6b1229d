/*
 * Shows a splash screen for three seconds, then asks a server for the current app version and
 * decides where to go. startSplashThread waits off the UI thread and posts the request back to it,
 * and ServiceClient then calls onResponse, which compares the returned version with the fixed
 * appVersion. An older installed version opens a blocking update dialog and the splash stays;
 * otherwise, or when no version can be read, LoginMaleActivity starts and the splash finishes.
 */
package com.dralelor.chatapp.chatapplication.acties;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.UserPreferences;
import com.dralelor.chatapp.chatapplication.apputils.AppUtils;
import com.dralelor.chatapp.chatapplication.apputils.ServiceClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity implements ServiceClient.ResponseCallback {
    UserPreferences prefs;
    private Thread splashThread;
    /**
     * Used twice: once before the version request, and once more after it, where it only holds the
     * background thread.
     */
    protected int splashDelay = 3000; // milliseconds
    String deviceId = "";
    ServiceClient versionChecker;
    String serverVersion = "";
    String appVersion="";

    public void showUpdateDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog can't be cancelled by Back or an outside touch, so the update button is the
        // only way out of it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_update);
        dialog.findViewById(R.id.button_update).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String appPackageName = getPackageName();
                        try {
                            // The market: scheme opens the Play Store app; when no app handles it,
                            // the same page opens as a web URL.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id="
                                            + appPackageName)));
                        }

                        dialog.dismiss();
                    }
                });

        dialog.show();
    }

    public void startSplashThread() {
        splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    // wait() needs this thread's own monitor, hence the synchronized block; it
                    // returns after splashDelay milliseconds unless notified or interrupted.
                    synchronized (this) {
                        // Wait given period of time
                        wait(splashDelay);
                    }

                } catch (InterruptedException ex) {
                    // interrupted early, the version check below still runs
                } finally {
                    // Posted in finally, so the version check runs even when the wait is
                    // interrupted.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A splash the user has left asks nothing, so no login follows.
                            if (isFinishing())
                                return;
                            String url = getResources().getString(R.string.appversion, getPackageName());
                            // versionChecker is set at the end of onCreate; this runnable runs on
                            // the UI thread after onCreate has returned, so it is assigned by
                            // then.
                            versionChecker.request(url, true);
                        }
                    });
                    try {
                        sleep(splashDelay);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                }
            }
        };

        splashThread.start();
    }

    @Override
    public void onResponse(String response) {

        try {
            JSONObject jobj = new JSONObject(response);
            // A response that isn't JSON or lacks "version" leaves serverVersion as "" and falls
            // through to the login screen.
            serverVersion = jobj.getString("version");
        } catch (JSONException e) {

        }

        if ((!serverVersion.equals(""))) {
            // Versions compare as floats: with appVersion "1.21" a server "1.3" gives 1.21 < 1.3
            // and shows the update dialog, while "1.21" or "1.2" goes on to login.
            float appVer = Float.valueOf(appVersion);
            float serverVer = Float.valueOf(serverVersion);

             /*if version of code installed on mobile is less than version available on
                     * Google Play Store -- show dialog that asks user to perform the update*/
            if (!(appVer >= serverVer)) {
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUpdateDialog();
                        }
                    });
                }
                // Returning here keeps the splash open behind the update dialog, and no login
                // screen starts.
                return;
            }
            Intent intent = new Intent();
            intent.setClass(SplashScreen.this, LoginMaleActivity.class);
            startActivity(intent);
            finish();
        }else{
            Intent intent = new Intent();
            intent.setClass(SplashScreen.this, LoginMaleActivity.class);
            startActivity(intent);
            finish();
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.splash_screen_new);
        prefs = new UserPreferences(this);


        deviceId = Settings.Secure.getString(
                getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);


        appVersion = "1.21";


        // Stores the ANDROID_ID only on the first launch, so a saved value is kept.
        if(prefs.getDevice().equals("")){
            prefs.setDevice(deviceId);
        }


        // With no network the splash thread never starts, so nothing here requests the version or
        // leaves the splash.
        if (!AppUtils.isNetworkAvailable(this))
            AppUtils.showNoInternetDialog(this, true);
        else
              startSplashThread();



        versionChecker = new ServiceClient(this, this);
    }

}
