package com.dralelor.chatapp.chatapplication.acties;

import com.dralelor.chatapp.chatapplication.AppTestBase;
import com.dralelor.chatapp.chatapplication.UserPreferences;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.b;
import com.google.firebase.database.c;
import com.google.firebase.database.o;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/** Shared by the main screen's tests: a signed-in user known to the server, and the main screen. */
public abstract class MainScreenBase extends AppTestBase {
    protected String uid;

    /** A user registered on the server, as the login leaves them: returns the server's user_id. */
    protected static String register(String nickname, String firebaseKey) throws Exception {
        String answer = http("/login?nickname=" + nickname + "&firebasekey=" + firebaseKey + "&gcm_id=tok-" + nickname + "&last_time=0&gender=Male");
        return new org.json.JSONObject(answer).getString("user_id");
    }

    /** Signs in and logs in as "Me", as the login screen leaves the app. */
    protected void signIn() throws Exception {
        FirebaseAuth.getInstance().c();
        uid = FirebaseAuth.getInstance().a().a();
        UserPreferences prefs = new UserPreferences(app());
        prefs.setFirebaseUid(uid);
        prefs.setNickname("Me");
        prefs.setUserId(register("Me", uid));
    }

    protected ActivityController<MainActivityOne> startMain() throws Exception {
        ActivityController<MainActivityOne> main = Robolectric.buildActivity(MainActivityOne.class).setup().windowFocusChanged(true);
        waitFor(() -> false, 300);
        return main;
    }

    protected static String http(String pathAndQuery) throws Exception {
        URL url = new URL("http://localhost:" + System.getProperty("chat.server.port", "8085") + pathAndQuery);
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** The value stored at a database path. */
    protected static Object dbValue(String path) throws Exception {
        final Object[] value = {null};
        final boolean[] read = {false};
        waitFor(() -> false, 100);
        FirebaseDatabase.a().a(path).b(new o() {
            @Override
            public void a(b snapshot) {
                value[0] = snapshot.a();
                read[0] = true;
            }

            @Override
            public void a(c error) {
            }
        });
        waitFor(() -> read[0], 5000);
        return value[0];
    }
}
