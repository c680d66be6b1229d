/*
 * Reacts to connectivity broadcasts. When the delivered network info reports CONNECTED and
 * UserPreferences holds a user id, it hands the current time to the signed-in user's lastseen
 * reference and "0" to its connections reference in Firebase Realtime Database. It then POSTs to
 * the networkstatus URL on a background AsyncTask. The database references are built on the first
 * connected broadcast this instance sees and are reused afterwards. fetchUrl makes the blocking
 * HTTP call for NetworkCheckTask.
 */
package com.dralelor.chatapp.chatapplication.apputils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.UserPreferences;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class NetworkReceiver  extends BroadcastReceiver {

    private FirebaseAuth auth;
    private FirebaseUser user;
    DatabaseReference lastSeenRef,connectionsRef;
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Only a fully CONNECTED state proceeds; a connecting or disconnected state, or
            // missing network info, is ignored.
            if (ni != null && ni.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                this.context=context;
                final UserPreferences userPrefs = new UserPreferences(context);
                String currentTimestamp = String.valueOf(System.currentTimeMillis());

                // An empty stored user id skips every update, and the Firebase user below is read
                // only on this path.
                if (!userPrefs.getUserId().equals("")) {
                    auth = FirebaseAuth.getInstance();
                    user = auth.getCurrentUser();

                    if (lastSeenRef==null){
                        // The reference is built from user.a() on first use and kept in the field,
                        // so later broadcasts on this receiver instance reuse the same path.
                        lastSeenRef = FirebaseDatabase.a().a("user/"+user.a()+"/lastseen");
                    }
                    if(connectionsRef==null){
                        connectionsRef = FirebaseDatabase.a().a("user/"+user.a()+"/connections");
                    }
                    lastSeenRef.a((Object) currentTimestamp);
                    lastSeenRef.a();

                    connectionsRef.a((Object) "0");
                    connectionsRef.a();

                    // The URL is the networkstatus string resource formatted with the app user id.
                    // execute runs fetchUrl off the main thread, and the response is kept only
                    // inside the task.
                    NetworkCheckTask apiCallTask = new NetworkCheckTask(context.getResources().getString(R.string.networkstatus,userPrefs.getAppUserId()));
                    apiCallTask.execute();
                }
            }
        }
    }

    public class NetworkCheckTask extends AsyncTask<Void, Void, Void> {

        String url = "";
        String response = "";

        public NetworkCheckTask(String url){
            this.url = url;
        }

        @Override
        protected Void doInBackground(Void... params) {
            response = fetchUrl(url);
            return null;
        }
    }


    /**
     * POSTs to url with no body and returns the response text decoded as UTF-8. A malformed URL or
     * a protocol error returns an empty string, and any other I/O error returns null. The
     * connection is disconnected in every case where one was opened.
     */
    public String fetchUrl(String url){
        HttpURLConnection urlConnection = null;
        InputStream in = null;

        try {
            URL uri  = new URL(url);

            urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.setRequestMethod("POST");
            in = new BufferedInputStream(urlConnection.getInputStream());

            return IOUtils.toString(in, "UTF-8");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "";
        } catch (ProtocolException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }
}
