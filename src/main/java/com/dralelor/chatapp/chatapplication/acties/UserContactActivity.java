/*
 * Builds an invite list from the phone's contacts and texts an invite message to the ones the user
 * selects. Once READ_CONTACTS is granted (request 76), LoadContactsTask reads contacts in the
 * background, then on the UI thread keeps unique, letter-only entries in allContacts and binds
 * them to the RecyclerView. The invite button copies the entries marked selected into
 * selectedContacts and requires at least ten. It then obtains SEND_SMS (request 77) and runs
 * SendSmsTask, which texts inviteMessage to each number, sets the invite flag in UserPreferences
 * and closes the screen. Both tasks share the progressDialog field.
 */
package com.dralelor.chatapp.chatapplication.acties;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.d.a.a.h;
import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.UserPreferences;
import com.dralelor.chatapp.chatapplication.adapters.ContactListAdapter;
import com.dralelor.chatapp.chatapplication.model.UserContacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserContactActivity extends AppCompatActivity {
    RecyclerView contactList;
    /**
     * Filled by LoadContactsTask in the background and read by populateContacts on the UI thread,
     * which AsyncTask runs only after doInBackground returns.
     */
    List<com.d.a.a.b> contacts;
    /**
     * Used as a set of first phone numbers already listed; each key and its value are the same
     * number.
     */
    HashMap<String, String> seenNumbers;
    ArrayList<UserContacts> allContacts, selectedContacts;
    TextView inviteButton;
    String inviteMessage = "";
    UserPreferences userPrefs;
    ProgressDialog progressDialog;
    Boolean smsSent = false;

    /**
     * When the permission is already granted, contacts load at once. Otherwise the request with
     * code 76 is sent only on API 23 and up, and its result arrives in onRequestPermissionsResult.
     */
    private void checkContactsPermission() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            new LoadContactsTask().execute();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 76);
            }
        }
    }

    /**
     * Same pattern for SEND_SMS with request code 77, which starts SendSmsTask.
     */
    private void checkSmsPermission() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            new SendSmsTask().execute();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 77);
            }
        }
    }

    /**
     * Only the OK button closes this dialog, because back and outside taps are disabled. Used for
     * the ten-contact rule and for denied permissions.
     */
    public void showNoUsersDialog(String message) {
        final Dialog d = new Dialog(this);

        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCanceledOnTouchOutside(false);
        d.setCancelable(false);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.setContentView(R.layout.dialog_no_users);

        TextView textview = (TextView) d.findViewById(R.id.dialog_text);
        textview.setText(message);
        d.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    public class LoadContactsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the background thread through doInBackground. Passes the ContactId, DisplayName,
         * PhoneNumber, PhoneNormalizedNumber and Email keys to the manager, then stores the list
         * from manager.a() in contacts.
         */
        protected Void readContacts(Void... params) {
            h manager = com.d.a.a.c.a();
            manager.a(com.d.a.a.b.b_2.ContactId, com.d.a.a.b.b_2.DisplayName, com.d.a.a.b.b_2.PhoneNumber,
                    com.d.a.a.b.b_2.PhoneNormalizedNumber, com.d.a.a.b.b_2.Email);
            contacts = manager.a();
            return null;
        }

        /**
         * Called from onPostExecute on the UI thread, which is why it may touch the RecyclerView.
         */
        protected void populateContacts(Void result) {
            super.onPostExecute(result);
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if(progressDialog != null){
                            progressDialog.dismiss();
                        }
                    }
                });
            }

            // Keep one entry per phone number, only for names made of letters
            for (int i = 0; i < contacts.size(); i++) {
                UserContacts contact = new UserContacts();
                // Example: "Ann" with a number not yet seen is added, and a later entry with the
                // same first number is skipped. "Ann Lee" is dropped because the pattern allows no
                // space, and a contact with no numbers is skipped. Only each contact's first
                // number is checked.
                if (contacts.get(i).b().size() > 0 && contacts.get(i).b().get(0).a() != null &&
                        !seenNumbers.containsKey(contacts.get(i).b().get(0).a()) && contacts.get(i).a().matches("^[a-zA-Z]*$")) {
                    seenNumbers.put(contacts.get(i).b().get(0).a(), contacts.get(i).b().get(0).a());
                    contact.setPhonenumber(contacts.get(i).b().get(0).a());
                    contact.setUser_name(contacts.get(i).a());
                    allContacts.add(contact);
                }
            }
            // The adapter is set once, after the whole list is built.
            contactList.setAdapter(new ContactListAdapter(allContacts, UserContactActivity.this));
        }

        @Override
        protected Void doInBackground(Void... params) {
            return readContacts(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            populateContacts(result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (!isFinishing()) {
                progressDialog = new ProgressDialog(UserContactActivity.this);
                progressDialog.setMessage("Please wait");
                progressDialog.show();
            }
        }
    }

    public class SendSmsTask extends AsyncTask<Void, Void, Void> {
        // Copied on the UI thread when the task is made, so a later invite press that refills
        // selectedContacts does not change the list this task is sending to.
        final List<UserContacts> invitees = new ArrayList<>(selectedContacts);

        /**
         * Sends one SMS per copied invitee, in order. sendSms catches its own exceptions, so one
         * failing number does not stop the rest.
         */
        protected Void sendInvites(Void... params) {
            for (int i = 0; i < invitees.size(); i++) {
                sendSms(invitees.get(i).getPhonenumber(), inviteMessage);
            }
            return null;
        }

        /**
         * Runs on the UI thread. If the activity is already finishing, neither the invite flag nor
         * finish is applied. Otherwise the flag is set after every send was attempted, whether or
         * not each one succeeded.
         */
        protected void onSendComplete(Void result) {
            super.onPostExecute(result);
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
                userPrefs.setInvite(true);
                finish();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return sendInvites(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onSendComplete(result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (!isFinishing()) {
                progressDialog = new ProgressDialog(UserContactActivity.this);
                progressDialog.setMessage("Please wait");
                progressDialog.show();
            }
        }
    }

    /**
     * Passes null for the service center and for the sent and delivery intents, so no sending or
     * delivery status comes back here.
     */
    public void sendSms(String phone, String message) {
        try {
            SmsManager sms = SmsManager.getDefault();
            sms.sendTextMessage(phone, null, new StringBuffer().append(Uri.parse(message)).toString(), null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.action_contact);
        inviteMessage = getResources().getString(R.string.messagetotext);
        userPrefs =  new UserPreferences(this);
        // The lists and the map are created before checkContactsPermission, because a granted
        // permission starts LoadContactsTask at once and populateContacts then uses them.
        smsSent = false;

        seenNumbers = new HashMap<>();
        allContacts = new ArrayList<>();
        selectedContacts = new ArrayList<>();

        inviteButton = (TextView) findViewById(R.id.button_invite);
        contactList = (RecyclerView) findViewById(R.id.recyle_contact);
        contactList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        checkContactsPermission();

        // Each press rebuilds selectedContacts from the isSelected flags, so entries deselected
        // since an earlier press are dropped.
        inviteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedContacts.clear();
                for (int i = 0; i < allContacts.size(); i++) {
                    if (allContacts.get(i).isSelected()) {
                        selectedContacts.add(allContacts.get(i));
                    }
                }
                // Example: nine selected shows the select10 message, while ten or more go on to
                // the SMS permission check.
                if (selectedContacts.size() < 10) {
                    showNoUsersDialog(getResources().getString(R.string.select10));
                } else {
                    checkSmsPermission();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as from an interrupted request, is ignored. Otherwise only the first
        // result decides: a grant starts the matching task, and a denial shows the matching
        // explanation dialog.
        if (grantResults.length == 0) {
            return;
        }
        if (requestCode == 76 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new LoadContactsTask().execute();
        } else if (requestCode == 76 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            showNoUsersDialog(getResources().getString(R.string.readcontacts));
        } else if (requestCode == 77 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new SendSmsTask().execute();
        } else if (requestCode == 77 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            showNoUsersDialog(getResources().getString(R.string.sendsms));
        }
    }
}
