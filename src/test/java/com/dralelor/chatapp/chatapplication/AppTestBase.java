/*
 * Base class for Robolectric tests that run with a paused main looper. Before each test it starts
 * ApiServer on the chat.server.port property (8085 if unset) and resets the database, the billing
 * store and FileProvider's cache; after each test it stops the server. Because the looper is
 * paused, posted work runs only when a test idles it, which waitFor and the helpers below do while
 * they poll for background threads.
 */
package com.dralelor.chatapp.chatapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubserver.ApiServer;

/** Runs each test against a fresh server stand-in, database and store. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        // serverGet reads the same property, so both reach the server started here.
        server = ApiServer.start(Integer.parseInt(System.getProperty("chat.server.port", "8085")));
        FirebaseDatabase.reset();
        billingstore.Store.reset();
        // FileProvider keeps the folders it resolved first, which were an earlier test's
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, letting background threads answer. */
    protected static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        // Wall-clock time bounds the wait because idle runs only work that is already due; with
        // millis 10000 the loop polls about every 20 ms for 10 s.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            Thread.sleep(20);
        }
        // One last idle and check after the deadline, so a condition met during the final sleep
        // still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.call();
    }

    /** Waits for the next activity that the app starts. */
    protected static Intent nextStarted(long millis) throws Exception {
        final Intent[] found = new Intent[1];
        // The lambda stores each intent it takes from the queue, so the one that ended the wait is
        // returned, or null if none was started in time.
        waitFor(() -> (found[0] = shadowOf(app()).getNextStartedActivity()) != null, millis);
        return found[0];
    }

    /** The texts of the visible TextViews under a view. */
    protected static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not visible hides its whole subtree, so the walk stops there; empty texts
        // are left out.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    protected static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The body of a GET to the server stand-in, as UTF-8 text. */
    protected static String serverGet(String pathAndQuery) throws Exception {
        try (InputStream in = new URL("http://localhost:" + System.getProperty("chat.server.port", "8085") + pathAndQuery).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** The value at a database path, read once. */
    protected static Object dbValue(String path) throws Exception {
        // Slot 1 records that the callback ran, so a path holding null still ends the wait; a
        // failed read leaves it false, and the method returns null after 10 s.
        final Object[] value = {null, false};
        FirebaseDatabase.a().a(path).b(new ValueEventListener() {
            public void a(DataSnapshot snapshot) {
                value[0] = snapshot.a();
                value[1] = true;
            }

            public void a(DatabaseError error) {
            }
        });
        waitFor(() -> (Boolean) value[1], 10000);
        return value[0];
    }
}
