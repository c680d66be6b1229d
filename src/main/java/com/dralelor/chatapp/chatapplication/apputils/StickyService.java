/*
 * A started, unbound service whose onTaskRemoved runs when the app's task is removed while the
 * service is running. It then hands the current time to the user's lastseen reference and "0" to
 * its connections reference in Firebase Realtime Database, using the Firebase uid from
 * UserPreferences. If the network is available, it also POSTs a status of "0" with the app user id
 * to the url_chat_status URL through StatusUpdateTask and fetchUrl.
 */
package com.dralelor.chatapp.chatapplication.apputils;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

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

public class StickyService extends Service {

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent, and the intent is not read here.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        UserPreferences pref = new UserPreferences(getApplicationContext());

        // The database updates are skipped only when FirebaseDatabase.a() returns null; unlike the
        // HTTP call below, they do not depend on network availability.
        if(FirebaseDatabase.a()!=null)
        {
            String currentTimestamp = String.valueOf(System.currentTimeMillis());

            DatabaseReference databaseLastSeen  = FirebaseDatabase.a().a("user/"+pref.getFirebaseUid()+"/lastseen");
            databaseLastSeen.a((Object) currentTimestamp);
            databaseLastSeen.a();

            DatabaseReference databaseConnection  = FirebaseDatabase.a().a("user/"+pref.getFirebaseUid()+"/connections");
            databaseConnection.a((Object) "0");
            databaseConnection.a();
        }

        if(AppUtils.isNetworkAvailable(getApplicationContext())) {

            // url_chat_status is filled with "0" first and the app user id second.
            String url = getString(R.string.url_chat_status, "0",pref.getAppUserId());
            StatusUpdateTask apiCallTask = new StatusUpdateTask(url);
            apiCallTask.execute();
            Log.e("stickyservice", "App just got removed from Recents!");
        }
    }
    
    
    
    public class StatusUpdateTask extends AsyncTask<Void, Void, Void> {

        String url = "";
        String response = "";

        public StatusUpdateTask(String url){
            this.url = url;
        }

        @Override
        protected Void doInBackground(Void... params) {
        	response = fetchUrl(url);
            return null;
        }
    }

    /**
     * Works like NetworkReceiver.fetchUrl: it returns an empty string on a malformed URL or
     * protocol error, null on any other I/O error, and otherwise the response text decoded as
     * UTF-8.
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
