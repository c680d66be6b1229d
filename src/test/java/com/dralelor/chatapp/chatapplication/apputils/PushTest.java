/*
 * Checks how MyFirebaseMessagingService handles pushed data messages and notification payloads
 * under Robolectric. Each test sends an intent through deliver or push, which builds the service
 * and runs one startCommand. It then reads the outcome back from shadowed system services: posted
 * notifications and their pending intents from the NotificationManager shadow, and sounds from the
 * MediaPlayer shadows that the create listener collects. appIs sets how important the app's
 * process looks to the ActivityManager. The before-method clears the static ChatActivity and
 * MainActivityOne fields so no chat is left open from an earlier test, and it registers media info
 * for the sound URI so the shadow player can prepare it.
 */
package com.dralelor.chatapp.chatapplication.apputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dralelor.chatapp.chatapplication.AppTestBase;
import com.dralelor.chatapp.chatapplication.UserPreferences;
import com.dralelor.chatapp.chatapplication.acties.ChatActivity;
import com.dralelor.chatapp.chatapplication.acties.LoginMaleActivity;
import com.dralelor.chatapp.chatapplication.acties.MainActivityOne;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A pushed message becomes a notification that opens the right screen, or a broadcast with a sound. */
public class PushTest extends AppTestBase {
    /**
     * Holds the shadow of every MediaPlayer created during one test and is filled by the create
     * listener. JUnit makes a new instance per test, so when soundPlayed finds exactly one entry,
     * exactly one player was created for that delivery.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Resource URI of the app's raw notification sound, built from the package name. Both the
     * media info registration and soundPlayed's data-source check use this same URI.
     */
    private final Uri sound = Uri.parse("android.resource://" + app().getPackageName() + "/raw/notification");

    @Before
    public void noScreensOpenAndSoundOn() {
        // These fields are static and outlive a single test, so they are reset before each one;
        // otherwise a chat screen or chat user left from an earlier test would still look open.
        ChatActivity.instance = null;
        ChatActivity.chatUser = null;
        MainActivityOne.instance = null;
        // Without registered media info the shadow player cannot prepare this data source. The
        // MediaInfo arguments are a duration of 500 ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), sound), new ShadowMediaPlayer.MediaInfo(500, 0));
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Delivers a push as the system does: the manifest's MESSAGING_EVENT started on the service. */
    private static void deliver(Intent message) {
        // The Firebase messaging action and the from extra make the intent look like a delivered
        // message. startCommand(0, 1) then runs the service's normal start path with flags 0 and
        // start id 1.
        message.setAction("com.google.firebase.MESSAGING_EVENT").putExtra("from", "server");
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    /** A chat message as ChatActivity's fcm_url asks the server to push it. */
    private void push(String senderUid, String name, String userId, String body, String file) {
        // Every extra is a string. sentfbid repeats user_id and the device token is derived from
        // it, so user id 7 gives token7. The tests read the notification back under the same
        // number, as in text(7, …) and opens(7).
        deliver(new Intent().putExtra("senderid", senderUid).putExtra("title", name).putExtra("body", body)
                .putExtra("user_id", userId).putExtra("sentfbid", userId).putExtra("sentdevicetoken", "token" + userId)
                .putExtra("filepath", file));
    }

    /**
     * Makes the shadow ActivityManager report one running process for this package with the given
     * importance. IMPORTANCE_CACHED puts the app in the background and IMPORTANCE_FOREGROUND in
     * front.
     */
    private static void appIs(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pkgList = new String[]{app().getPackageName()};
        process.importance = importance;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** The app's own sound, which the resource holds, is playing. */
    private void soundPlayed() throws Exception {
        // Exactly one player must exist, set to the app's sound and in the STARTED state, not
        // merely prepared.
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(app(), sound), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Opening the resource and reading one byte proves the raw sound is there and not empty,
        // since read returns -1 at the end of the stream.
        try (InputStream in = app().getContentResolver().openInputStream(sound)) {
            assertTrue(in.read() >= 0);
        }
    }

    private static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * The saved intent is the one the notification's PendingIntent would start, so its target
     * class, flags and extras can be checked without firing it.
     */
    private static Intent opens(int id) {
        return shadowOf(notification(id).contentIntent).getSavedIntent();
    }

    private static String screen(int id) {
        return opens(id).getComponent().getClassName();
    }

    /**
     * String.valueOf turns a missing extra into the text "null" instead of throwing.
     */
    private static String text(int id, String key) {
        return String.valueOf(notification(id).extras.getCharSequence(key));
    }

    /**
     * In the background a message posts a notification that opens the chat with its sender; with
     * that chat open in the foreground, the sender's next message posts nothing, another's does.
     */
    @Test
    public void messageNotifiesAndOpensThatChat() throws Exception {
        // Cached importance means the first push arrives while the app is in the background.
        appIs(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        push("fbBob", "Bob", "7", "Hi there", "");

        assertEquals("Bob", text(7, Notification.EXTRA_TITLE));
        assertEquals("Hi there", text(7, Notification.EXTRA_TEXT));
        Intent open = opens(7);
        assertEquals(ChatActivity.class.getName(), screen(7));
        // Opened from the background, the chat starts in a new, cleared task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, open.getFlags());
        soundPlayed();

        FirebaseAuth.getInstance().c();
        // The main looper is idled after the FirebaseAuth call and again after setup, so work they
        // queued on the main thread has run before chatUser is read.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(ChatActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the notification's intent restores the sender: senderid becomes chatUser.id and
        // user_id becomes its recipientId.
        assertEquals("fbBob", ChatActivity.chatUser.id);
        assertEquals("7", ChatActivity.chatUser.recipientId);

        appIs(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        push("fbBob", "Bob", "7", "Again", "");
        // Notification 7 still holds the first text, so Bob's second message, sent while his chat
        // was open in the foreground, posted nothing.
        assertEquals("Hi there", text(7, Notification.EXTRA_TEXT));
        push("fbCy", "Cy", "8", "Hello", "");
        assertEquals(ChatActivity.class.getName(), screen(8));
        // From the foreground the chat opens over the existing task with single-top and clear-top
        // flags instead of a cleared new task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, opens(8).getFlags());
    }

    /**
     * The screen a notification opens: no name, or no title at all → login; ten or more chats → main screen; fewer,
     * with a sender not among the saved contacts → main screen, else the chat. Media shows its kind.
     */
    @Test
    public void targetFollowsNameChatCountAndContacts() throws Exception {
        appIs(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        UserPreferences prefs = new UserPreferences(app());
        push("fbA", "", "11", "a", "");
        assertEquals(LoginMaleActivity.class.getName(), screen(11));
        // Passing null to putExtra leaves the title extra null, which is the case of no title at
        // all.
        push("fbE", null, "15", "e", "");
        assertEquals(LoginMaleActivity.class.getName(), screen(15));

        // Ten saved chats send the tap to the main screen whatever the contacts are. The file path
        // "photo" appears as the notification text in place of the body.
        prefs.setChatList(10);
        push("fbB", "Bo", "12", "b", "photo");
        assertEquals(MainActivityOne.class.getName(), screen(12));
        assertEquals("photo", text(12, Notification.EXTRA_TEXT));

        prefs.setChatList(3);
        // With three chats and no contacts saved yet, the sender is unknown, so the target is
        // still the main screen. A path ending in .3gp is shown as Audio.
        push("fbC", "Cy", "13", "c", "http://host/a.3gp");
        assertEquals(MainActivityOne.class.getName(), screen(13));
        assertEquals("Audio", text(13, Notification.EXTRA_TEXT));

        // Contacts are matched against the user id "14", not the sender's Firebase id.
        prefs.saveContacts(new ArrayList<>(Collections.singletonList("14")));
        push("fbD", "Di", "14", "d", "");
        assertEquals(ChatActivity.class.getName(), screen(14));
        // The chat intent carries the sender's Firebase id under uid.
        assertEquals("fbD", opens(14).getStringExtra("uid"));
    }

    @Test
    public void notificationPayloadIsBroadcastWithSound() throws Exception {
        List<String> received = new ArrayList<>();
        // A local receiver on the pushNotification action collects the message extra of each
        // broadcast.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("pushNotification"));

        // The gcm.notification.* extras make this a notification payload; unlike push, no senderid
        // or user id is given.
        deliver(new Intent().putExtra("gcm.notification.title", "News").putExtra("gcm.notification.body", "Update out"));
        // LocalBroadcastManager delivers through the main looper, so the looper must be idled
        // before received is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The broadcast carries the body, not the title.
        assertEquals(Collections.singletonList("Update out"), received);
        soundPlayed();
    }
}
