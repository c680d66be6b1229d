/*
 * Runs SplashScreen and LoginMaleActivity against the test server. The splash needs a network,
 * then weighs the server's version, taken from the chat.server.version property, against the app's
 * own as a decimal. It either shows an update dialog or opens the login screen. The login tests
 * cover validation, registration in the database and on the server, skipping login when a user id
 * is stored, and the "global" subscription after a token refresh. clearVersion resets the property
 * and the recorded topics after each test so neither carries into the next.
 */
package com.dralelor.chatapp.chatapplication.acties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.AppTestBase;
import com.dralelor.chatapp.chatapplication.UserPreferences;
import com.dralelor.chatapp.chatapplication.apputils.MyFirebaseInstanceIDService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The splash's network and version checks, then the login screen. */
@Config(shadows = SplashLoginTest.TopicRecorder.class)
public class SplashLoginTest extends AppTestBase {

    /** Records the topics the app subscribes to; the messaging stand-in keeps none. */
    @Implements(FirebaseMessaging.class)
    public static class TopicRecorder {
        /**
         * Static because Robolectric creates the shadow instances itself. The list is therefore
         * shared across tests and must be cleared in clearVersion.
         */
        static final List<String> topics = new ArrayList<>();

        @Implementation
        public void a(String topic) {
            topics.add(topic);
        }
    }

    @After
    public void clearVersion() {
        // Without this, a raised version set by one test would carry over into later splash tests.
        System.clearProperty("chat.server.version");
        TopicRecorder.topics.clear();
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still on screen counts; one that was dismissed earlier gives null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String dialogText() {
        Dialog dialog = shownDialog();
        // Joins all visible text under the dialog's decor view, so assertions use contains rather
        // than equals.
        return dialog == null ? "" : visibleTexts(dialog.getWindow().getDecorView()).toString();
    }

    @Test
    public void splashWithoutNetworkShowsNoInternetDialog() {
        // Removing the active network makes the splash show its no-connection dialog.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        assertTrue(dialogText().contains(app().getString(R.string.connection_msg)));
        shownDialog().dismiss();
        // Idling runs the dismiss handling, which must finish the splash.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue("dismissing the dialog closes the splash", splash.isFinishing());
    }

    @Test
    public void newerServerVersionShowsUpdateDialogInsteadOfLogin() throws Exception {
        // 1.3 is above the app's 1.21 as a decimal, so the update dialog must appear and no login
        // may start behind it.
        System.setProperty("chat.server.version", "1.3");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        assertTrue(waitFor(() -> shownDialog() != null && shownDialog().findViewById(R.id.button_update) != null, 10000));
        assertNull("no login behind the update dialog", shadowOf(app()).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        shownDialog().findViewById(R.id.button_update).performClick();
        Intent store = shadowOf(app()).getNextStartedActivity();
        // The update button opens the store page for this package through a market URI.
        assertEquals("market://details?id=" + app().getPackageName(), store.getDataString());
    }

    /** The versions compare as decimals: 1.210 equals the app's 1.21 and 1.100 is older, so both go on to login. */
    @Test
    public void equalOrOlderDecimalVersionGoesOnToLogin() throws Exception {
        // Compared part by part as integers, both versions would rank above 1.21, since 210 and
        // 100 exceed 21. This loop would then see the update dialog instead of login.
        for (String version : new String[]{"1.210", "1.100"}) {
            System.setProperty("chat.server.version", version);
            Robolectric.buildActivity(SplashScreen.class).setup();
            // The version check waits on a server reply, hence the 10 s allowance.
            Intent next = nextStarted(10000);
            assertEquals(version, LoginMaleActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void backDuringSplashOpensNoLogin() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Back during the splash must finish it and keep login from starting later; waiting 6 s
        // covers any delayed start.
        splash.onBackPressed();

        assertTrue(splash.isFinishing());
        assertNull(nextStarted(6000));
    }

    @Test
    public void loginRegistersUserAndOpensMainScreen() throws Exception {
        LoginMaleActivity login = Robolectric.buildActivity(LoginMaleActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edittext)).setText("bob");
        // Picking female must record gender "2"; the facebook image is the button that submits the
        // form.
        login.findViewById(R.id.login_linear_female).performClick();
        login.findViewById(R.id.login_imageview_facebook).performClick();

        Intent next = nextStarted(10000);
        assertEquals(MainActivityOne.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());

        String uid = FirebaseAuth.getInstance().getCurrentUser().a();
        Map<?, ?> record = (Map<?, ?>) dbValue("user/" + uid);
        assertEquals("bob", record.get("name"));
        assertEquals("2", record.get("gender"));

        // The server answered user id 1, the first registration in this test, and that id must be
        // stored.
        assertEquals("1", new UserPreferences(app()).getAppUserId());
        String profile = serverGet("/profile?user_id=1");
        assertTrue(profile, profile.contains("\"nickname\":\"bob\"") && profile.contains("\"firebasekey\":\"" + uid + "\""));
    }

    /** The taken nickname is accented, so the server is seen to compare the nickname as typed. */
    @Test
    public void loginRefusesEmptyNicknameMissingGenderAndTakenNickname() throws Exception {
        // Registers the URL-encoded Zoë under another firebase key first, so the same nickname
        // typed later is already taken.
        serverGet("/login?nickname=Zo%C3%AB&firebasekey=someoneelse&gcm_id=&last_time=1&gender=1");
        LoginMaleActivity login = Robolectric.buildActivity(LoginMaleActivity.class).setup().get();
        EditText nickname = login.findViewById(R.id.login_edittext);

        // Two spaces are refused like an empty nickname, so the nickname is checked after
        // trimming.
        nickname.setText("  ");
        login.findViewById(R.id.login_imageview_facebook).performClick();
        assertTrue(dialogText().contains(app().getString(R.string.enter_nickname)));
        shownDialog().dismiss();

        // A valid nickname with no gender picked fails on gender next.
        nickname.setText("Zoë");
        login.findViewById(R.id.login_imageview_facebook).performClick();
        assertTrue(dialogText().contains(app().getString(R.string.enter_gender)));
        shownDialog().dismiss();

        // With male picked the request reaches the server, which refuses the taken nickname.
        // Nothing starts and no user id is stored.
        login.findViewById(R.id.imageview_gender_male).performClick();
        login.findViewById(R.id.login_imageview_facebook).performClick();
        assertTrue(waitFor(() -> dialogText().contains(app().getString(R.string.dialog_nickname)), 10000));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("", new UserPreferences(app()).getAppUserId());
    }

    @Test
    public void storedLoginSkipsLoginScreen() throws Exception {
        // Any non-empty stored user id, here 7, sends the login screen on to the main screen
        // during setup. This happens synchronously, so no wait is needed before reading the
        // started activity.
        new UserPreferences(app()).setUserId("7");
        LoginMaleActivity login = Robolectric.buildActivity(LoginMaleActivity.class).setup().get();

        assertEquals(MainActivityOne.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void enterKeyClearsNickname() {
        LoginMaleActivity login = Robolectric.buildActivity(LoginMaleActivity.class).setup().get();
        EditText nickname = login.findViewById(R.id.login_edittext);
        nickname.setText("bob");

        // The enter key is consumed, so dispatch returns true, and it clears the field.
        assertTrue(nickname.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertEquals("", nickname.getText().toString());
    }

    @Test
    public void tokenRefreshSubscribesLoginScreenToGlobalTopic() {
        Robolectric.buildActivity(LoginMaleActivity.class).setup();
        // The service started with the instance-id event must store the current token as regId in
        // ah_firebase. The login screen built above must then subscribe to "global".
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        // Idling lets the posted work reach the login screen before the topics are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(FirebaseInstanceId.a().d(), app().getSharedPreferences("ah_firebase", 0).getString("regId", null));
        // LocalBroadcastManager is one per process, so login screens of earlier tests may answer too
        assertTrue(TopicRecorder.topics.toString(), TopicRecorder.topics.contains("global"));
    }
}
