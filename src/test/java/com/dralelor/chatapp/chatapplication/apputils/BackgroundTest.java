/*
 * Exercises background code with no screen open: a connectivity broadcast, StickyService's task
 * removal, and HomeKeyWatcher's filtering of close-system-dialogs reasons. onlineUser prepares the
 * state they act on: a user registered and set online on the server, with uid and user id 1 in the
 * preferences. The tests then expect connections "0", a lastseen time and server status 0, or no
 * write at all. Every broadcast is followed by idling the main looper so receivers run before the
 * assertions.
 */
package com.dralelor.chatapp.chatapplication.apputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dralelor.chatapp.chatapplication.AppTestBase;
import com.dralelor.chatapp.chatapplication.UserPreferences;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** NetworkReceiver, StickyService and HomeKeyWatcher. */
public class BackgroundTest extends AppTestBase {

    private String uid;

    /** A signed-in user, registered on the server as user 1 and online there, with the login stored. */
    private UserPreferences onlineUser() throws Exception {
        FirebaseAuth.getInstance().c();
        uid = FirebaseAuth.getInstance().getCurrentUser().a();
        serverGet("/login?nickname=bob&firebasekey=" + uid + "&gcm_id=&last_time=1&gender=1");
        // The server starts with the user online, so a later "0" shows the receiver or service
        // changed it.
        serverGet("/status?status=1&user_id=1");
        UserPreferences prefs = new UserPreferences(app());
        prefs.setFirebaseUid(uid);
        prefs.setUserId("1");
        return prefs;
    }

    private static void sendConnectivity(NetworkInfo.DetailedState state) {
        // Builds a Wi-Fi NetworkInfo whose state is CONNECTED only for the CONNECTED detailed
        // state and DISCONNECTED otherwise, and sends it in the connectivity action's extra.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reconnectMarksUserOfflineInDatabaseAndOnServer() throws Exception {
        onlineUser();
        // Regaining a connection is what writes the offline status; the next test covers the
        // disconnect case.
        sendConnectivity(NetworkInfo.DetailedState.CONNECTED);

        assertEquals("0", dbValue("user/" + uid + "/connections"));
        // lastseen is stored as a numeric string, which is parsed to check it is a positive time.
        assertTrue(Long.parseLong((String) dbValue("user/" + uid + "/lastseen")) > 0);
        assertTrue(waitFor(() -> serverGet("/profile?user_id=1").contains("\"status\":\"0\""), 10000));
    }

    @Test
    public void networkReceiverIgnoresDisconnectAndLoggedOutUser() throws Exception {
        UserPreferences prefs = onlineUser();
        sendConnectivity(NetworkInfo.DetailedState.DISCONNECTED);
        // A disconnect writes nothing, so the whole user node stays absent.
        assertNull(dbValue("user/" + uid));

        // An empty user id counts as logged out, so even a connect is ignored.
        prefs.setUserId("");
        sendConnectivity(NetworkInfo.DetailedState.CONNECTED);
        assertNull(dbValue("user/" + uid));
    }

    @Test
    public void taskRemovalMarksUserOfflineInDatabaseAndOnServer() throws Exception {
        onlineUser();
        StickyService service = Robolectric.buildService(StickyService.class).create().get();
        // START_STICKY asks the system to restart the service if it is killed.
        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));

        // Removing the task must mark the user offline in both stores, the same as a reconnect
        // does.
        service.onTaskRemoved(new Intent());
        assertEquals("0", dbValue("user/" + uid + "/connections"));
        assertTrue(Long.parseLong((String) dbValue("user/" + uid + "/lastseen")) > 0);
        assertTrue(waitFor(() -> serverGet("/profile?user_id=1").contains("\"status\":\"0\""), 10000));
    }

    @Test
    public void homeKeyWatcherTellsHomeAndRecentKeysUntilUnregistered() {
        final List<String> keys = new ArrayList<>();
        HomeKeyWatcher watcher = new HomeKeyWatcher(app());
        watcher.setListener(new HomeKeyWatcher.HomeKeyListener() {
            public void onHomeKey() { keys.add("home"); }
            public void onRecentAppsOpened() { keys.add("recent"); }
        });
        watcher.register();
        // Only "homekey" and "recentapps" reach the listener; "globalactions" and a missing reason
        // are ignored, which leaves [home, recent].
        for (String reason : new String[]{"homekey", "recentapps", "globalactions", null})
            app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[home, recent]", keys.toString());

        // After unregister the watcher no longer hears the broadcast, so the list is unchanged.
        watcher.unregister();
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[home, recent]", keys.toString());
    }
}
