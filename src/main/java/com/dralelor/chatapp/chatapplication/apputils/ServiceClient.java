/*
 * Each instance binds one callback and one context. request shows an optional dialog on the
 * calling thread, queues the download on a single static worker, and then posts the body back
 * through a main-looper handler; there the dialog is dismissed before the callback runs. Because
 * the worker is shared by every instance, a slow request delays all later requests, whichever
 * instance made them.
 */
package com.dralelor.chatapp.chatapplication.apputils;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Sends a GET (the URL encoded as LoginMaleActivity encodes it) on a background thread and hands
 * the reply body to the callback on the UI thread.
 * A failed request hands over "", which the callers' JSON parsing rejects.
 */
public class ServiceClient {

    public interface ResponseCallback {
        void onResponse(String response);
    }

    private final ResponseCallback callback;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // One worker for all requests, so replies come back in the order the requests were made.
    private static final Executor worker = Executors.newSingleThreadExecutor();

    public ServiceClient(ResponseCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    /**
     * With showProgress true, a progress dialog shows until the reply arrives.
     */
    public void request(final String url, boolean showProgress) {
        // Final so the posted runnable can capture it; null means no dialog was shown. The dialog
        // is built on the calling thread, so request must be called on the UI thread when
        // showProgress is true.
        final ProgressDialog progressDialog;
        if (showProgress) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else {
            progressDialog = null;
        }

        worker.execute(new Runnable() {
            @Override
            public void run() {
                final String body = get(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The check skips a dialog that is no longer showing, so dismiss is not
                        // called on it again.
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        callback.onResponse(body);
                    }
                });
            }
        });
    }

    private static String get(String url) {
        HttpURLConnection connection = null;
        try {
            // Uri.encode escapes every character except letters, digits and the listed ones, so
            // spaces or non-ASCII text become %-escapes while the URL's structural characters and
            // existing %-escapes stay as they are.
            connection = (HttpURLConnection) new URL(Uri.encode(url, "@#&=*+-_.,:!?()/~'%")).openConnection();
            connection.setRequestMethod("GET");
            // getInputStream throws IOException for error statuses such as 404 or 500, so those
            // replies also come back as "".
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            in.close();
            // The body is decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
