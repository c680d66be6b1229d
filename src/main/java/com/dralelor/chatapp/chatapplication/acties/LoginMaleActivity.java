package com.dralelor.chatapp.chatapplication.acties;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.UserPreferences;
import com.dralelor.chatapp.chatapplication.apputils.AppUtils;
import com.dralelor.chatapp.chatapplication.apputils.NotificationHelper;
import com.dralelor.chatapp.chatapplication.models.ChatMessage2;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen. The user enters a nickname and picks a gender. The facebook-named image then
 * starts the login.
 */
public class LoginMaleActivity extends AppCompatActivity implements View.OnClickListener {


    private static final String TAG = LoginMaleActivity.class.getSimpleName();

    EditText nicknameInput;
    LinearLayout maleLayout, femaleLayout;
    ImageView loginButton, maleImage, femaleImage;
    ProgressDialog progressDialog;
    public UserPreferences prefs;

    /*Set in onDestroy(); the login task checks it so that it does no UI work,
    such as dismissing the progress dialog, on a destroyed activity*/

    boolean destroyed = false;
    /**
     * An empty gender means none is picked yet, and attemptLogin refuses to continue. fcmToken
     * stays "" until the timer below reads a non-empty value.
     */
    String deviceId = "", osVersion = "", gender = "", fcmToken = "", timestamp = "";

    //Used for firebase communication
    private FirebaseAuth auth;
    /**
     * Written by storeUserData on the LoginTask background thread and read in onPostExecute. A
     * failed request clears responseCode and leaves userId in place.
     */
    String responseCode = "", userId = "";

    //Used to receive notification from Firebase using FCM
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);

        getSupportActionBar().hide();

        auth=FirebaseAuth.getInstance();
        prefs = new UserPreferences(getApplicationContext());

        //Android id and OS version of the device
        deviceId = Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.ANDROID_ID);
        osVersion = Build.VERSION.RELEASE;
        destroyed = false;


        nicknameInput = (EditText)findViewById(R.id.login_edittext);
        maleLayout = (LinearLayout) findViewById(R.id.login_linear_male);
        femaleLayout = (LinearLayout) findViewById(R.id.login_linear_female);
        loginButton = (ImageView) findViewById(R.id.login_imageview_facebook);
        maleImage = (ImageView) findViewById(R.id.imageview_gender_male);
        femaleImage = (ImageView) findViewById(R.id.imageview_gender_female);

        loginButton.setOnClickListener(this);
        maleImage.setOnClickListener(this);
        femaleImage.setOnClickListener(this);

        maleLayout.setOnClickListener(this);
        femaleLayout.setOnClickListener(this);

        prefs = new UserPreferences(this);
        // The store link is built from the package name, e.g. ...details?id=<package>.
        prefs.setApp("http://play.google.com/store/apps/details?id="+getPackageName());


        //Broadcast Receiver to receive Device Token from firebase
        receiver = new BroadcastReceiver() {



            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {
                    // gcm successfully registered
                    // now subscribe to `global` topic to receive app wide notifications
                    FirebaseMessaging.a().a("global");
                    readRegistrationId();

                } else if (intent.getAction().equals("pushNotification")) {

                }
            }
        };


        // Polls every 500 ms after a 100 ms delay. It stops only once a non-empty token is read.
        // It runs on the Timer thread, not the UI thread.
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                String token = FirebaseInstanceId.a().d();


                if (token != null && token.length() > 0) {
                    fcmToken = token;
                    new UserPreferences(getApplicationContext()).setFcmToken(fcmToken);
                    prefs.setFcmToken(fcmToken);
                    timer.cancel();
                }
            }

        }, 100, 500);



        // A non-empty login id means an earlier login succeeded. finish() does not end onCreate,
        // so the listeners below are still set.
        if(!prefs.getUserId().equals("")){

            //already logged in, skip the login screen
            Intent intent=new Intent(LoginMaleActivity.this, MainActivityOne.class);
            startActivity(intent);
            finish();

        }

        nicknameInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Enter clears the nickname instead of submitting. Returning true consumes the
                // key, so no newline or IME action follows.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    nicknameInput.getText().clear();

                    return true;
                }
                return false;
            }
        });


    }


    //The dismissProgress will be called in onDestroy() method
    private void dismissProgress() {


        // progressDialog is null until the first login attempt, and may already be dismissed by a
        // callback.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    //This function used to call the login request
    public void storeUserData(String loginUrl) {
        String jsonString=null;

        try {
            URL url;

            /*Encoding the URL because the display name may contain special characters*/
            String encoded_url = Uri.encode(loginUrl, "@#&=*+-_.,:!?()/~'%");
            System.out.println("storeUserdata()--> uri: "+encoded_url);
            url = new URL(encoded_url);

            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            InputStream in = new BufferedInputStream(conn.getInputStream());
            jsonString = IOUtils.toString(in, "UTF-8");
            conn.disconnect();
        }
        catch (MalformedURLException e) {
            e.printStackTrace();

        } catch (ProtocolException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();
        }

        // jsonString is null when any exception above was caught. responseCode is cleared and the
        // login is treated as a network failure.
        if (jsonString == null) {
            Log.e("storeUserdata ", "Could not get response it is null");
            responseCode = "";
            return;
        }

        try {

            System.out.println("storeUserdata()--> URL: "+loginUrl);
            System.out.println("storeUserdata()--> REsponse: "+jsonString);
            JSONObject jobj = new JSONObject(jsonString);

            // getString throws when a key is missing. If only "user_id" is absent, responseCode is
            // updated while userId keeps its old value.
            responseCode = jobj.getString("ResponseCode");
            userId = jobj.getString("user_id");

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }


    public void showMessageDialog(String message) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.WHITE));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_msg);
        TextView okButton = (TextView) dialog.findViewById(R.id.ok);
        TextView titleText = (TextView) dialog.findViewById(R.id.dialog_title);
        titleText.setText(message);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Checks run in order: network, non-blank nickname, chosen gender. Only once all pass is the
     * progress dialog shown. Every later failure path must dismiss it.
     */
    public void attemptLogin() {

        /*if Internet is available -- proceed and attempt to connect to server
         * else show no internet dialog*/

        if (AppUtils.isNetworkAvailable(LoginMaleActivity.this)) {
            if (nicknameInput.getText().toString().trim().length() > 0) {

                if(gender.length()>0) {

                    //hide keyboard
                    AppUtils.hideKeyboard(getApplicationContext(), nicknameInput);
                    // A new dialog is made per attempt. Only the latest one is tracked for
                    // dismissal.
                    progressDialog = new ProgressDialog(LoginMaleActivity.this);
                    progressDialog.setMessage("Please wait");
                    progressDialog.show();

                    /*Register user in firebase and get authId, then run the
                    login task to perform the login request*/

                    registerUserInFirebase();

                }else{
                    showMessageDialog(getString(R.string.enter_gender));
                }

            }
            else {
                showMessageDialog(getString(R.string.enter_nickname));
            }

        }else{
            AppUtils.showNoInternetDialog(LoginMaleActivity.this, false);
        }
    }


    //This method is used to register user in firebase



    public void registerUserInFirebase()
    {

        // This is the activity-scoped listener form, which is removed when the activity stops.
        auth.c().addOnCompleteListener(LoginMaleActivity.this, new OnCompleteListener<AuthResult>() {

            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.b()) {
                    //login was successfull

                    final FirebaseUser firebaseUser=auth.getCurrentUser();
                    prefs.setFirebaseUid(firebaseUser.a());

                    prefs.setNickname(nicknameInput.getText().toString().trim());
                    prefs.setGender(gender);
                    // The same timestamp goes into the database record and the login URL, and is
                    // saved as the login time on success.
                    timestamp = String.valueOf(System.currentTimeMillis());

                    String encodedString="";
                    try {
                         // For the database record, e.g. "a b" becomes "a+b". If encoding fails,
                         // an empty string is stored.
                         encodedString = URLEncoder.encode(nicknameInput.getText().toString().trim(), "utf-8");
                        encodedString.trim();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }



                    final ChatMessage2 chatUser=new ChatMessage2(firebaseUser.a(), encodedString,
                            prefs.getUserPic(), timestamp, "0");
                    chatUser.setGender(gender);
                    FirebaseDatabase.a().b().a("user").
                            a(firebaseUser.a()).a(chatUser).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.b()) {

                                String nickname = "";

                                try {
                                    // Form-encoded as UTF-8 for the query, e.g. "Zoë & co" becomes
                                    // "Zo%C3%AB+%26+co", so no letter is lost and no delimiter
                                    // leaves the nickname parameter.
                                    nickname=URLEncoder.encode(nicknameInput.getText().toString().trim(), "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                nickname.trim();

                                //record successfully added to server, call the login request
                                String loginUrl = getResources().getString(R.string.url_login, nickname, firebaseUser.a(), fcmToken, timestamp,gender);

                                Log.e("calllogin ", "URL Login: " + loginUrl);
                                // The login request must not run on the UI thread, so it goes
                                // through LoginTask.
                                new LoginTask(loginUrl).execute();


                            }else{
                                Log.e("call_login ", "Could not add record on firebase server");
                                //record was not successfully added
                                if (progressDialog!=null)
                                    progressDialog.dismiss();
                            }
                        }
                    });

                } else {

                    Toast.makeText(getApplicationContext(), "Could not connect to firebase google server", Toast.LENGTH_SHORT).show();
                    if (progressDialog!=null)
                        progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

        //there are two tabs -- male and female tab
        switch (v.getId()) {
            case R.id.login_linear_male:
            case R.id.imageview_gender_male:

                maleImage.setImageResource(R.drawable.gender_selected);
                femaleImage.setImageResource(R.drawable.gender_deselected);
                gender = "1";
                break;

            case R.id.login_linear_female:
            case R.id.imageview_gender_female:

                maleImage.setImageResource(R.drawable.gender_deselected);
                femaleImage.setImageResource(R.drawable.gender_selected);
                gender = "2";
                break;

            //attempt a login when Login button is pressed, checking fields are validated
            case R.id.login_imageview_facebook:
                attemptLogin();
                break;
        }
    }

    /**
     * Runs storeUserData off the UI thread, then acts on responseCode and userId on the UI thread.
     */
    public class LoginTask extends AsyncTask<Void, Void, Void> {
        String url="";

        public LoginTask(String url) {
            this.url=url;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            storeUserData(url);

            return null;
        }//End of background activity


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // destroyed is set in onDestroy. isFinishing() covers the window before that. Either
            // way, no dialog or navigation is started.
            if (destroyed)
                return;


            /*If isFinishing() returns true the activity is going away,
             * so no UI related task is performed*/

            if (isFinishing())
                return;

            if (progressDialog != null)
                progressDialog.dismiss();

            // Only "1" counts as success. "" after a failed request shows the network message, and
            // any other value the nickname dialog.
            if (responseCode.equalsIgnoreCase("1")) {



                prefs.setLoginTime(timestamp);
                prefs.setUserId(userId);

                Intent intent = new Intent(LoginMaleActivity.this, MainActivityOne.class);

                startActivity(intent);
                finish();
            }else if (responseCode.equals("")) {
                showMessageDialog(getString(R.string.network));
            }else{
                showMessageDialog(getString(R.string.dialog_nickname));
            }

        }
    }

    @Override
    protected void onDestroy() {
        // Set before the dialog is dismissed, so a LoginTask finishing afterwards skips its UI
        // work.
        destroyed = true;
        dismissProgress();
        super.onDestroy();
    }

    private void readRegistrationId(){

        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        String regId = pref.getString("regId", null);

    }


    @Override
    protected void onPause() {
        // Pairs with the registrations in onResume. This one call removes the receiver for both
        // filters.
        LocalBroadcastManager.getInstance(this).
                unregisterReceiver(receiver);
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // register GCM registration complete receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("registrationComplete"));

        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("pushNotification"));
        NotificationHelper.cancelAllNotifications(getApplicationContext());
    }
}
