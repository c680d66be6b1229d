/*
 * Lets the current user edit their nickname, status, gender and profile photo. onCreate fetches
 * the stored profile through ServiceClient, and onResponse fills the two text fields, the gender
 * images and the avatar. Taps on the gender rows then set gen to "1" or "2". A photo comes from
 * the gallery or camera picker after a storage permission check, and imgPath holds the file later
 * used as the upload. The update button runs validateAndSubmit, which starts UpdateProfileTask; on
 * a "1" reply its results go to UserPreferences and to Firebase nodes under user/ before the
 * screen closes.
 */
package com.dralelor.chatapp.chatapplication.acties;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.kbeanie.multipicker.a.b_2;
import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.CircularImageView;
import com.dralelor.chatapp.chatapplication.UserPreferences;
import com.dralelor.chatapp.chatapplication.apputils.AppUtils;
import com.dralelor.chatapp.chatapplication.apputils.CacheSizeResolver;
import com.dralelor.chatapp.chatapplication.apputils.ServiceClient;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the update button, avatar and photo row, and
 * ServiceClient.ResponseCallback so the profile fetch started in onCreate comes back to
 * onResponse.
 */
public class UpdateActivity extends AppCompatActivity implements View.OnClickListener, com.kbeanie.multipicker.a.a.b, ServiceClient.ResponseCallback {
    EditText nicknameField, statusField;
    private b_2 imagePicker;
    private com.kbeanie.multipicker.a.a_2 cameraPicker;
    CircularImageView user;
    ProgressDialog progressDialog;
    public UserPreferences userPrefs;
    TextView update;
    LinearLayout photolayout, male, female;
    ImageView maleimg, femaleimg;
    /**
     * Last ResponseCode read by onResponse; the update reply is checked through its own local
     * variable instead.
     */
    String responsecode = "";
    /**
     * Gender code shared by onResponse, the two gender rows, validation and the upload: "1"
     * highlights the male image and "2" the female one, while "" or "0" fails validation.
     */
    String gen = "";
    /**
     * File to upload as the new picture; while empty, no image part is sent. Set by the picker
     * callback and by takePhotoWithCamera, and cleared on a cancelled capture.
     */
    String imgPath = "";
    ServiceClient userProfileFetcher;


    @Override
    public void a(String s) {

    }

    @Override
    public void a(List<com.kbeanie.multipicker.a.b.b> list) {
        // Only the first entry of a non-empty list is used; a null or empty list leaves imgPath
        // and the avatar unchanged.
        if (list != null && list.size() > 0) {
            imgPath = list.get(0).j();
            imgPath = list.get(0).i();
            Glide.with(UpdateActivity.this).load(Uri.fromFile(new File(list.get(0).j()))).into(user);

        }
    }

    /**
     * Shows msg as the title of a titleless white dialog that closes on OK, back or an outside
     * tap. Used both for validation messages and for error replies.
     */
    public void showMessageDialog(String msg) {
        final Dialog d = new Dialog(this);

        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        d.setCanceledOnTouchOutside(true);
        d.setCancelable(true);
        d.setContentView(R.layout.dialog_msg);
        TextView okButton = (TextView) d.findViewById(R.id.ok);
        TextView titleText = (TextView) d.findViewById(R.id.dialog_title);
        titleText.setText(msg);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }


    /**
     * Handles the profile JSON fetched in onCreate. With ResponseCode "1" it fills the form from
     * the User object, so the user edits the stored values; any other code shows update_message.
     * The three values are read before any view is set, so a missing key among them leaves the
     * form untouched. A missing user_pic fails only after the text and gender are already shown. A
     * JSONException is swallowed.
     */
    @Override
    public void onResponse(String response) {

        try {
            JSONObject jo = new JSONObject(response);
            responsecode = jo.getString("ResponseCode");


            if (responsecode.equalsIgnoreCase("1")) {
                JSONObject job = jo.getJSONObject("User");
                String nickname = job.getString("nickname");
                String status = job.getString("user_status");
                gen = job.getString("gender");

                nicknameField.setText(nickname);
                statusField.setText(status);

                // A gender other than "1" or "2", such as "0", leaves both images as laid out and
                // gen holding that value, so validateAndSubmit asks for a gender until a row is
                // tapped.
                if (gen.equalsIgnoreCase("1")) {
                    maleimg.setImageResource(R.drawable.gender_selected);
                    femaleimg.setImageResource(R.drawable.gender_deselected);
                } else if (gen.equalsIgnoreCase("2")) {
                    maleimg.setImageResource(R.drawable.gender_deselected);
                    femaleimg.setImageResource(R.drawable.gender_selected);
                }
                // The reply can arrive after the user has left, so Glide is not started for a
                // finishing activity; update_user_icon shows until the picture loads.
                if(!isFinishing()) {
                    Glide.with(UpdateActivity.this).load(job.getString("user_pic")).placeholder(R.drawable.update_user_icon).into(user);
                }
            } else {
                showMessageDialog(getString(R.string.update_message));
            }

        } catch (JSONException e) {

        }
    }

    /**
     * Posts the edited profile off the UI thread and applies the reply back on it. The constructor
     * runs on the thread that creates the task, the UI thread in validateAndSubmit, so the
     * EditText values are captured there rather than read from the background thread.
     */
    public class UpdateProfileTask extends AsyncTask<Void, Void, Void> {
        String nickname = "";
        String status = "";
        String reply = "";

        public UpdateProfileTask() {
            nickname = nicknameField.getText().toString().trim();
            status = statusField.getText().toString().trim();
        }

        @SuppressLint("TrulyRandom")
        protected Void doInBackground(Void... params) {
            try {
                MultipartEntity ent = new MultipartEntity();
                // The image part and the imageavalable=yes flag are added together or not at all,
                // depending only on whether imgPath is non-empty.
                if (imgPath.length() > 0) {
                    ent.addPart("image", new FileBody(new File(imgPath)));
                    ent.addPart("imageavalable", new StringBody("yes"));
                }
                // Text goes as UTF-8, so accented and non-Latin letters arrive intact.
                ent.addPart("nickname", new StringBody(nickname, Charset.forName("UTF-8")));
                ent.addPart("status", new StringBody(status, Charset.forName("UTF-8")));
                ent.addPart("user_id", new StringBody(userPrefs.getUserId()));
                ent.addPart("gender", new StringBody(gen));

                HttpClient cli = new DefaultHttpClient();
                cli.getConnectionManager().closeExpiredConnections();
                HttpPost pos = new HttpPost(getString(R.string.url_chat_update));
                pos.setEntity(ent);

                HttpResponse rep = cli.execute(pos);
                rep.getStatusLine().getStatusCode();

                // The body is kept in reply for onPostExecute. After any exception above, reply stays
                // "".
                reply = EntityUtils.toString(rep.getEntity());
                // Shut down only after EntityUtils has read the body, because the response stream
                // depends on the open connection.
                cli.getConnectionManager().shutdown();
                Log.e("server", reply);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread. The progress dialog is dismissed first, so it never stays over
         * the screen whichever branch follows.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                JSONObject job = new JSONObject(reply);
                String responseCode = job.getString("responsecode");

                // Example: a reply {"responsecode":"1","photopath":"p"} with a picked photo stores
                // p as the user picture and writes it to Firebase. Without a photo, photopath is
                // never read, so its absence raises no JSONException.
                if (responseCode.equalsIgnoreCase("1")) {
                    if (imgPath.length() > 0) {
                        userPrefs.setUserPic(job.getString("photopath"));
                        updateFirebasePicture(userPrefs.getUserPic());
                    }
                    userPrefs.setGender(gen);
                    // Stored values are re-read from the fields, not taken from the strings that
                    // were posted.
                    userPrefs.setNickname(nicknameField.getText().toString().trim());
                    userPrefs.setUserStatus(statusField.getText().toString().trim());
                    updateFirebaseStatus(userPrefs.getUserStatus());
                    updateFirebaseNickname(userPrefs.getUsername());
                }
                // Reached for every parseable reply, whatever its code. An unparseable body (for
                // example "" after a network error) skips finish, so the screen stays open without
                // the progress dialog and shows the network message.
                finish();

            } catch (JSONException e) {
                if (!isFinishing())
                    showMessageDialog(getString(R.string.network));
            }
        }

        /**
         * Shows the progress dialog before doInBackground starts and keeps it in the activity
         * field, so onPostExecute can dismiss it.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(UpdateActivity.this);
            progressDialog.setMessage("Please wait");
            progressDialog.show();
        }
    }

    /**
     * Builds the path user/<id>/user_pic from the current FirebaseAuth user and passes loc to that
     * reference. getCurrentUser() must not be null, or building the path throws a
     * NullPointerException.
     */
    public void updateFirebasePicture(String loc) {
        DatabaseReference firebase = FirebaseDatabase.a().a("user/" + FirebaseAuth.getInstance().getCurrentUser().a() + "/user_pic");
        firebase.a((Object) loc);
        firebase.a();
    }

    /**
     * Same pattern as updateFirebasePicture, for the user_status child.
     */
    public void updateFirebaseStatus(String status) {
        DatabaseReference firebase = FirebaseDatabase.a().a("user/" + FirebaseAuth.getInstance().getCurrentUser().a() + "/user_status");
        firebase.a((Object) status);
        firebase.a();
    }

    /**
     * Same pattern as updateFirebasePicture, for the nickname child.
     */
    public void updateFirebaseNickname(String name) {
        DatabaseReference firebase = FirebaseDatabase.a().a("user/" + FirebaseAuth.getInstance().getCurrentUser().a() + "/nickname");
        firebase.a((Object) name);
        firebase.a();
    }


    /**
     * Checks connectivity first, then the fields in order (nickname, status, gender), and reports
     * only the first check that fails. Example: a nickname of "  " trims to length 0 and shows
     * enter_nickname even if gender is also unset. When every check passes, the task starts and
     * the early return skips the message dialog.
     */
    public void validateAndSubmit() {
        if (AppUtils.isNetworkAvailable(this)) {
            String message = "";

            if (nicknameField.getText().toString().trim().length() == 0) {
                message = getString(R.string.enter_nickname);
            } else if (statusField.getText().toString().trim().length() == 0) {
                message = getString(R.string.enter_status);
            } else if (gen.length() == 0 || gen.equalsIgnoreCase("0")) {
                message = getString(R.string.enter_gender);
            } else {
                Log.e("gender", gen);
                new UpdateProfileTask().execute();
                return;
            }
            showMessageDialog(message);
        } else {
            AppUtils.showNoInternetDialog(this, false);
        }
    }

    /**
     * Hides the support action bar and wires the layout's own back image, which closes the screen
     * without saving.
     */
    public void setupToolbar() {
        getSupportActionBar().hide();

        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Both choices check the storage permission first. If it has to be requested, the dialog still
     * closes, and onRequestPermissionsResult reopens it on a grant so the user chooses again.
     */
    public void showImageSourceDialog() {
        final Dialog d = new Dialog(this);

        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCanceledOnTouchOutside(true);
        d.setCancelable(true);
        d.setContentView(R.layout.dialog_image);
        LinearLayout gallery = (LinearLayout) d.findViewById(R.id.dialog_linear_gallery);
        LinearLayout camera = (LinearLayout) d.findViewById(R.id.dialog_linear_camera);

        gallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (checkStoragePermission()) {
                    pickFromGallery();
                }
                d.dismiss();
            }
        });
        camera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (checkStoragePermission()) {
                    takePhotoWithCamera();
                }
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Creates a fresh gallery picker on each call and registers this activity with it; the result
     * comes back through onActivityResult.
     */
    public void pickFromGallery() {
        imagePicker = new b_2(this);
        imagePicker.b("Random");
        imagePicker.b(1234);
        imagePicker.a(500, 500);
        imagePicker.b(true);
        imagePicker.a(true);
        imagePicker.a(this);
        Bundle extras = new Bundle();
        extras.putInt("android.intent.extras.CAMERA_FACING", 1);
        imagePicker.a(CacheSizeResolver.getCacheSize(this));
        imagePicker.a();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture wrote no file at imgPath, so it is cleared and no photo is sent;
        // other cancelled picks are ignored.
        if (resultCode != RESULT_OK && requestCode == 4222) {
            imgPath = "";
        }
        if (resultCode == RESULT_OK) {
            // 3111: gallery picker result, 4222: camera picker result
            if (requestCode == 3111) {
                // The field can be null here, for example after the activity was recreated while
                // the picker was open, so a new picker is made and registered before the result is
                // handed over.
                if (imagePicker == null) {
                    imagePicker = new b_2(this);
                    imagePicker.a(this);
                }
                imagePicker.a(data);
            } else if (requestCode == 4222) {
                // A rebuilt camera picker has none of the earlier setup, so it is configured again
                // and given the imgPath saved by takePhotoWithCamera before the capture.
                if (cameraPicker == null) {
                    cameraPicker = new com.kbeanie.multipicker.a.a_2(this);
                    cameraPicker.a(this);
                    cameraPicker.b(requestCode);
                    cameraPicker.a(true);
                    cameraPicker.b(true);
                    cameraPicker.a(imgPath);
                }
                cameraPicker.a(data);
            }
        }
    }

    /**
     * The avatar and the photo row both open the source dialog; the gender rows use their own
     * listeners, set in onCreate.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_textview_update:
                validateAndSubmit();
                break;

            case R.id.update_imageview_user:
                showImageSourceDialog();
                break;

            case R.id.update_linear_updatephoto:
                showImageSourceDialog();
                break;
        }

    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this screen out of screenshots and non-secure displays.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.update_profile);

        userProfileFetcher = new ServiceClient(this, this);
        userPrefs = new UserPreferences(getApplicationContext());
        nicknameField = (EditText) findViewById(R.id.update_edittext_nickname);
        statusField = (EditText) findViewById(R.id.update_edittext_status);
        // Returning true for an Enter key-down consumes it, so no line break is typed into the
        // nickname; other keys and the key-up pass through.
        nicknameField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });

        // Same Enter handling for the status field.
        statusField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });

        update = (TextView) findViewById(R.id.update_textview_update);
        user = (CircularImageView) findViewById(R.id.update_imageview_user);
        photolayout = (LinearLayout) findViewById(R.id.update_linear_updatephoto);
        male = (LinearLayout) findViewById(R.id.update_linear_male);
        female = (LinearLayout) findViewById(R.id.update_linear_female);
        maleimg = (ImageView) findViewById(R.id.imageview_gender_male);
        femaleimg = (ImageView) findViewById(R.id.imageview_gender_female);
        userPrefs = new UserPreferences(this);
        // gen starts empty, so the submit check fails until the fetched profile or a gender tap
        // sets it.
        gen = "";
        setupToolbar();

        // Offline, the profile is not fetched and the form stays empty. Online, the URL is
        // formatted with the stored user id and the reply comes back to onResponse.
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetDialog(this, true);
        } else {
            String url = getString(R.string.url_chat_profile, userPrefs.getUserId());

            userProfileFetcher.request(url, true);
        }

        update.setOnClickListener(this);
        user.setOnClickListener(this);
        photolayout.setOnClickListener(this);
        // A gender tap flips both images and sets gen; after the fetch, this is the only way gen
        // changes.
        female.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                maleimg.setImageResource(R.drawable.gender_deselected);
                femaleimg.setImageResource(R.drawable.gender_selected);
                gen = "2";
            }
        });

        male.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                maleimg.setImageResource(R.drawable.gender_selected);
                femaleimg.setImageResource(R.drawable.gender_deselected);
                gen = "1";
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.showImageSourceDialog();
            }
        }
    }

    /**
     * Creates and configures a camera picker and stores in imgPath the value its a() returns,
     * before any capture happens. onActivityResult relies on that saved value and clears it if the
     * capture is cancelled.
     */
    public void takePhotoWithCamera() {
        cameraPicker = new com.kbeanie.multipicker.a.a_2(this);
        cameraPicker.c(true);
        cameraPicker.a(200);
        cameraPicker.a(this);
        cameraPicker.b(true);
        cameraPicker.a(true);
        imgPath = cameraPicker.a();
    }

    /**
     * Below API 23, permissions are granted at install, so the method returns true. From 23 on, if
     * the permission is not yet granted, it asks for WRITE_EXTERNAL_STORAGE with request code 1
     * and returns false, and the caller waits for onRequestPermissionsResult.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            return true;
        }
    }
}
