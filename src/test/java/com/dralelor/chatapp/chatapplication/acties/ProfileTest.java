/*
 * Checks UpdateActivity against the test server. loggedIn registers "Ann" as gender 2 and stores
 * user id 1 before every test, and the screen fetches that profile into its fields. Saving must
 * post to the server, update the shared preferences, and mirror nickname, status and photo into
 * the user's database record. Other tests cover a cancelled camera capture, the permission round
 * trip before a gallery pick and upload, and the validation order for an unknown user id. Each
 * test waits for the screen to finish as the sign that the update call has returned.
 */
package com.dralelor.chatapp.chatapplication.acties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.AppTestBase;
import com.dralelor.chatapp.chatapplication.UserPreferences;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The profile screen loads, validates, posts the update and stores and mirrors it. */
public class ProfileTest extends AppTestBase {
    private String uid;
    private UserPreferences prefs;

    /** Signed in, and registered on the server as "Ann" (female), as the login leaves a user. */
    @Before
    public void loggedIn() throws Exception {
        prefs = new UserPreferences(app());
        FirebaseAuth.getInstance().c();
        // Idles the main looper so pending work runs before the current user is read.
        shadowOf(Looper.getMainLooper()).idle();
        uid = FirebaseAuth.getInstance().getCurrentUser().a();
        // gender=2 is female here, matching the class comment. Picking male later must change it
        // to "1".
        serverGet("/login?nickname=Ann&firebasekey=" + uid + "&gcm_id=token&last_time=0&gender=2");
        // User id 1 assumes Ann is the first user the server registers in each test.
        prefs.setUserId("1");
    }

    /** Accented and non-Latin text reaches the server as typed. */
    @Test
    public void loadsEditsAndSavesProfile() throws Exception {
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        EditText nickname = screen.findViewById(R.id.update_edittext_nickname);
        // The profile arrives asynchronously, so the nickname field filling with Ann is the sign
        // that the fetch is done.
        assertTrue(waitFor(() -> nickname.getText().toString().equals("Ann"), 10000));

        // A nickname with an accent and a Cyrillic status check the encoding end to end, and
        // picking male checks that gender changes.
        nickname.setText("Zoë");
        ((EditText) screen.findViewById(R.id.update_edittext_status)).setText("Привет");
        screen.findViewById(R.id.update_linear_male).performClick();
        screen.findViewById(R.id.update_textview_update).performClick();

        assertTrue(waitFor(screen::isFinishing, 10000));
        assertEquals("Zoë", prefs.getUsername());
        assertEquals("Привет", prefs.getUserStatus());
        // Gender lands in the UserDetail preferences file as "1" for male.
        assertEquals("1", app().getSharedPreferences("UserDetail", 0).getString("gender", ""));
        assertEquals("Zoë", dbValue("user/" + uid + "/nickname"));
        assertEquals("Привет", dbValue("user/" + uid + "/user_status"));
        // The server's profile JSON must carry all three new values, which shows the post encoded
        // them correctly.
        String profile = serverGet("/profile?user_id=1");
        assertTrue(profile, profile.contains("\"nickname\":\"Zoë\"") && profile.contains("\"user_status\":\"Привет\"")
                && profile.contains("\"gender\":\"1\""));
    }

    /** A cancelled camera capture leaves no photo to send, and the profile still saves. */
    @Test
    public void cancelledCaptureStillSaves() throws Exception {
        // Storage permission is granted in advance, so the camera choice goes straight to the
        // capture intent with no permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        EditText nickname = screen.findViewById(R.id.update_edittext_nickname);
        assertTrue(waitFor(() -> nickname.length() > 0, 10000));
        ((EditText) screen.findViewById(R.id.update_edittext_status)).setText("Hi");

        screen.findViewById(R.id.update_linear_updatephoto).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_linear_camera).performClick();
        // The capture intent the screen started is answered with RESULT_CANCELED and no data, so
        // no photo is attached to the update.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        screen.findViewById(R.id.update_textview_update).performClick();

        assertTrue(waitFor(screen::isFinishing, 10000));
        assertEquals("Hi", prefs.getUserStatus());
    }

    @Test
    public void pickedPhotoIsUploadedStoredAndMirrored() throws Exception {
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        EditText nickname = screen.findViewById(R.id.update_edittext_nickname);
        assertTrue(waitFor(() -> nickname.length() > 0, 10000));
        ((EditText) screen.findViewById(R.id.update_edittext_status)).setText("Hi");

        // storage permission is asked first; its grant reopens the source dialog
        screen.findViewById(R.id.update_linear_updatephoto).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_linear_gallery).performClick();
        // Request code 1 is the code the test then passes back to onRequestPermissionsResult.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not call onRequestPermissionsResult by itself, so the grant is both
        // recorded on the shadow app and delivered by hand.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_linear_gallery).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A file named as a JPEG but holding plain text is enough, since only the bytes coming
        // back from the server are compared.
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), "photo data".getBytes("UTF-8"));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        screen.findViewById(R.id.update_textview_update).performClick();

        assertTrue(waitFor(screen::isFinishing, 10000));
        // The stored picture URL must be an http address, and the same value must be written to
        // user_pic.
        String url = prefs.getUserPic();
        assertTrue(url, url.startsWith("http://"));
        assertEquals(url, dbValue("user/" + uid + "/user_pic"));
        // Strips the host and port to fetch the uploaded path through serverGet; the port defaults
        // to 8085 when chat.server.port is unset.
        assertEquals("photo data", serverGet(url.replace("http://localhost:" + System.getProperty("chat.server.port", "8085"), "")));
    }

    /**
     * A profile the server doesn't know shows update_message and leaves no gender; the checks then
     * refuse an empty nickname, an empty status and a missing gender in turn, and a refused update
     * closes the screen without storing anything.
     */
    @Test
    public void refusedFetchChecksAndRefusedUpdate() throws Exception {
        // User id 99 was never registered, so the server refuses the profile fetch and the fields
        // stay empty.
        prefs.setUserId("99");
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // Waits for the refusal dialog, since no field will ever fill.
        assertTrue(waitFor(() -> dialogText().equals(screen.getString(R.string.update_message)), 10000));
        EditText nickname = screen.findViewById(R.id.update_edittext_nickname);
        EditText status = screen.findViewById(R.id.update_edittext_status);
        View update = screen.findViewById(R.id.update_textview_update);

        status.setText("Busy");
        // With a status but no nickname, the nickname check fails first.
        update.performClick();
        assertEquals(screen.getString(R.string.enter_nickname), dialogText());
        nickname.setText("Bob");
        // A status of a single space is refused, so blank text counts as empty.
        status.setText(" ");
        update.performClick();
        assertEquals(screen.getString(R.string.enter_status), dialogText());
        status.setText("Busy");
        update.performClick();
        // Gender is checked last, and a refused check leaves the screen open.
        assertEquals(screen.getString(R.string.enter_gender), dialogText());
        assertFalse(screen.isFinishing());

        // With every field valid, the update is sent for user 99 and the server refuses it. The
        // screen still finishes, but neither the preferences nor the database get Bob.
        screen.findViewById(R.id.update_linear_female).performClick();
        update.performClick();
        assertTrue(waitFor(screen::isFinishing, 10000));
        assertEquals("", prefs.getUsername());
        assertEquals(null, dbValue("user/" + uid + "/nickname"));
    }

    /**
     * Returns the latest dialog's dialog_title text, or "" when there is no dialog or no such
     * view, so comparisons never hit null.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog == null ? null : dialog.findViewById(R.id.dialog_title);
        return title == null ? "" : title.getText().toString();
    }
}
