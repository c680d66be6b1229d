/*
 * Overrides the service callback a(). After super.a(), it reads a string from
 * FirebaseInstanceId.a().d() and saves it as "regId" in the private "ah_firebase" preferences. It
 * then logs the string through sendRegistrationToServer and announces it with a local
 * "registrationComplete" broadcast under the "token" extra. Only receivers in this app that are
 * registered with LocalBroadcastManager see that broadcast.
 */
package com.dralelor.chatapp.chatapplication.apputils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public  class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();


    @Override
    public void a() {
        super.a();
        String refreshedToken = FirebaseInstanceId.a().d();

        // saving reg id to shared preferences
        saveRegistrationId(refreshedToken);

        sendRegistrationToServer(refreshedToken);

        // Notify UI that registration has completed
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", refreshedToken);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }


    private void sendRegistrationToServer(final String token) {
        Log.e(TAG, "sendRegistrationToServer: " + token);
    }

    private void saveRegistrationId(String token) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences(
                "ah_firebase", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("regId", token);
        // commit writes synchronously, so "regId" is stored before the broadcast below reaches the
        // UI.
        editor.commit();
    }
}
