/*
 * Gives the main screen's tests a shared setup: a signed-in user and the main screen. signIn puts
 * the user in the auth and preference stores, registers them on the server as "Me", and stores the
 * user_id that comes back. startMain should only run after signIn, because the screen reads those
 * stored values. uid is set by signIn and read by tests to build database paths. register and
 * dbValue wrap the base class's server and database access.
 */
package com.dralelor.chatapp.chatapplication.acties;

import com.dralelor.chatapp.chatapplication.AppTestBase;
import com.dralelor.chatapp.chatapplication.UserPreferences;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Shared by the main screen's tests: a signed-in user known to the server, and the main screen. */
public abstract class MainScreenBase extends AppTestBase {
    protected String uid;

    /** A user registered on the server, as the login leaves them: returns the server's user_id. */
    protected static String register(String nickname, String firebaseKey) throws Exception {
        // The query is not URL-encoded, so nickname and key must already be URL-safe. gcm_id is
        // "tok-" plus the nickname, so "Bob" gets tok-Bob. getString throws if the answer is not
        // JSON holding a user_id string.
        String answer = serverGet("/login?nickname=" + nickname + "&firebasekey=" + firebaseKey + "&gcm_id=tok-" + nickname + "&last_time=0&gender=Male");
        return new org.json.JSONObject(answer).getString("user_id");
    }

    /** Signs in and logs in as "Me", as the login screen leaves the app. */
    protected void signIn() throws Exception {
        FirebaseAuth.getInstance().c();
        uid = FirebaseAuth.getInstance().getCurrentUser().a();
        // The uid is also sent to the server as firebasekey. The user_id stored last is the one
        // the server answered, so the preferences match the server's record.
        UserPreferences prefs = new UserPreferences(app());
        prefs.setFirebaseUid(uid);
        prefs.setNickname("Me");
        prefs.setUserId(register("Me", uid));
    }

    protected ActivityController<MainActivityOne> startMain() throws Exception {
        // setup() takes the activity through create, start and resume, and
        // windowFocusChanged(true) then gives it focus. A condition that is never true makes
        // waitFor pass the full 300 ms, so queued work and server replies can land.
        ActivityController<MainActivityOne> main = Robolectric.buildActivity(MainActivityOne.class).setup().windowFocusChanged(true);
        waitFor(() -> false, 300);
        return main;
    }

    /** The value stored at a database path, once the work pending on the main looper has run. */
    protected static Object dbValue(String path) throws Exception {
        // This hides the base class's static dbValue of the same signature. It pauses 100 ms first
        // so writes queued by the screen are in place before the read.
        waitFor(() -> false, 100);
        return AppTestBase.dbValue(path);
    }
}
