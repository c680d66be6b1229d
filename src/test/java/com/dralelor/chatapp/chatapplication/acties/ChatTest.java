/*
 * Drives the chat screen end to end with two users who sign in one after the other on one
 * simulated device. login() signs a user in through the login screen and builds the partner record
 * the chat screen reads. saveIdentity() and useIdentity() snapshot and restore the two preference
 * files so the two users can take turns. openChat() sets the static partner before starting the
 * activity. The tests then check the realtime database paths, the server's recent, favourite and
 * push records, the status line, the input helpers, refused sends and offline marking. Every wait
 * gives up after ten seconds, so the order is always login first, then openChat.
 */
package com.dralelor.chatapp.chatapplication.acties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.AppTestBase;
import com.dralelor.chatapp.chatapplication.UserPreferences;
import com.dralelor.chatapp.chatapplication.models.ChatMessage2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** The chat screen, between two users who logged in on this device one after the other. */
public class ChatTest extends AppTestBase {

    /** What the app stores for the signed-in user: its preferences and its sign-in. */
    private static final String[] IDENTITY = {"UserDetail", "firebase_auth"};

    /** Logs a new user in through the login screen; returns that user as the users list shows it (online). */
    private ChatMessage2 login(String nickname) throws Exception {
        // Both files are cleared first, so the token and user-id waits below can only pass on
        // values written by this sign-in, not by the previous user's.
        for (String file : IDENTITY)
            app().getSharedPreferences(file, 0).edit().clear().commit();
        ActivityController<LoginMaleActivity> login = Robolectric.buildActivity(LoginMaleActivity.class).setup();
        final UserPreferences prefs = new UserPreferences(app());
        // The login screen is already set up, but the clicks wait until a non-empty token has been
        // stored.
        assertTrue(waitFor(() -> prefs.getFirebaseToken().length() > 0, 10000));
        ((EditText) login.get().findViewById(R.id.login_edittext)).setText(nickname);
        login.get().findViewById(R.id.login_linear_male).performClick();
        login.get().findViewById(R.id.login_imageview_facebook).performClick();
        // A non-empty user id marks the sign-in as finished; without one the test fails after
        // 10000 ms.
        assertTrue(waitFor(() -> prefs.getUserId().length() > 0, 10000));
        // Tears the login screen down, then drains every queued started intent, so later checks of
        // started activities see only what comes after this point.
        login.pause().stop().destroy();
        while (shadowOf(app()).getNextStartedActivity() != null) ;
        // The partner record is built from the stored values; its id is the Firebase uid, which
        // the chat node and database paths are built from.
        ChatMessage2 user = new ChatMessage2(prefs.getFirebaseUid(), nickname, prefs.getFirebaseToken(), prefs.getUserId(), "0");
        // thumbnail carries the stored user id, which the tests send to the server as user_id and
        // fav_id.
        user.setThumbnail(prefs.getUserId());
        // An unread count of "1" is the value with which the status test expects the status to
        // read Online.
        user.setUnreadCount("1");
        return user;
    }

    /**
     * Each file's entries are copied into a new map, so clearing the files at the next login
     * leaves the snapshot intact.
     */
    private static Map<String, Map<String, ?>> saveIdentity() {
        Map<String, Map<String, ?>> saved = new HashMap<>();
        for (String file : IDENTITY)
            saved.put(file, new HashMap<>(app().getSharedPreferences(file, 0).getAll()));
        return saved;
    }

    /** Switches the device to a user who logged in before. */
    private static void useIdentity(Map<String, Map<String, ?>> saved) {
        // Each file is cleared and refilled in one editor and committed synchronously, so the next
        // screen reads only the saved user's values.
        for (String file : IDENTITY) {
            SharedPreferences.Editor editor = app().getSharedPreferences(file, 0).edit().clear();
            for (Map.Entry<String, ?> e : saved.get(file).entrySet()) {
                // Only Boolean and Integer are put back by type; every other value is cast to
                // String.
                if (e.getValue() instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) e.getValue());
                else if (e.getValue() instanceof Integer) editor.putInt(e.getKey(), (Integer) e.getValue());
                else editor.putString(e.getKey(), (String) e.getValue());
            }
            // commit rather than apply, so the values are on disk before openChat builds the
            // screen.
            editor.commit();
        }
    }

    /** Opens the chat with a user as the users list does, and lets it load. */
    private static ActivityController<ChatActivity> openChat(ChatMessage2 with) throws Exception {
        // chatUser is static and is read by the screen as its partner, so it has to be set before
        // the activity is built; the uid extra is empty.
        ChatActivity.chatUser = with;
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app(), ChatActivity.class).putExtra("uid", "")).setup();
        // Returns only once both the chat key and the node name are non-empty, so callers can
        // compare them and send at once.
        assertTrue(waitFor(() -> chat.get().chatKey.length() > 0 && chat.get().chatNode.length() > 0, 10000));
        return chat;
    }

    /**
     * Text of the title view in the most recent dialog shown during the test.
     */
    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString();
    }

    /**
     * The resource id the button's current drawable was created from, so icon swaps can be
     * compared with R.drawable ids.
     */
    private static int iconOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * A message from the second user reaches the first user's open screen, the database node, both
     * chat lists and the server.
     */
    @Test
    public void whatOneSendsTheOthersOpenChatShows() throws Exception {
        final ChatMessage2 bob = login("bob");
        // Bob's files must be saved before ann's login clears them.
        Map<String, Map<String, ?>> bobDevice = saveIdentity();
        final ChatMessage2 ann = login("ann");
        Map<String, Map<String, ?>> annDevice = saveIdentity();

        // Restoring bob's files makes the next chat open as bob.
        useIdentity(bobDevice);
        final ChatActivity bobChat = openChat(ann).get();
        // The node is opened first by bob and is named bob's id, an underscore, then ann's id: ids
        // "7" and "9" give "7_9".
        assertEquals(bob.id + "_" + ann.id, bobChat.chatNode);
        useIdentity(annDevice);
        // Ann opens second and is expected to reuse bob's node rather than one named ann's id
        // first; the chat keys match as well.
        final ChatActivity annChat = openChat(bob).get();
        assertEquals("both sides use the node that exists", bob.id + "_" + ann.id, annChat.chatNode);
        assertEquals(bobChat.chatKey, annChat.chatKey);

        // ann types: bob sees it
        annChat.messageEditText.setText("hello bob");
        // Text typed on ann's side alone must turn bob's status line into Typing... within ten
        // seconds.
        assertTrue(waitFor(() -> "Typing...".equals(bobChat.statusText.getText().toString()), 10000));

        annChat.sendButton.performClick();
        // After the send, both adapters hold exactly one row, bob's status goes back to Online and
        // ann's input is cleared.
        assertTrue(waitFor(() -> bobChat.messageAdapter.getItemCount() == 1 && annChat.messageAdapter.getItemCount() == 1, 10000));
        assertEquals("Online", bobChat.statusText.getText().toString());
        assertEquals("", annChat.messageEditText.getText().toString());
        // bob's open chat shows it received (left), ann's as her own (right)
        assertEquals("hello bob", bobChat.messageAdapter.getMessage(0).text);
        // View type 1 marks a received row and 0 the sender's own.
        assertEquals(1, bobChat.messageAdapter.getItemViewType(0));
        assertEquals(0, annChat.messageAdapter.getItemViewType(0));
        RecyclerView rows = bobChat.messageRecycler;
        // The recycler is measured and laid out at 480 by 800 by hand, so it creates child rows
        // for visibleTexts to read.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        assertTrue(visibleTexts(rows).contains("hello bob"));

        // the database message and both chat lists
        Map<?, ?> chat = (Map<?, ?>) dbValue("user/" + bob.id + "_" + ann.id);
        // The node maps message keys to message maps; at least one of them must carry the text
        // with ann's id as senderId.
        boolean found = false;
        for (Object m : chat.values())
            found |= "hello bob".equals(((Map<?, ?>) m).get("text")) && ann.id.equals(((Map<?, ?>) m).get("senderId"));
        assertTrue(found);
        // Each user's chat list lives under user/<own id>_user/user/<partner id>, with the last
        // text under email. Ann's entry for bob gets status "1" and bob's entry for ann gets "0".
        assertEquals("hello bob", dbValue("user/" + ann.id + "_user/user/" + bob.id + "/email"));
        assertEquals("1", dbValue("user/" + ann.id + "_user/user/" + bob.id + "/status"));
        assertEquals("hello bob", dbValue("user/" + bob.id + "_user/user/" + ann.id + "/email"));
        assertEquals("0", dbValue("user/" + bob.id + "_user/user/" + ann.id + "/status"));
        // the server: each in the other's recent chats, and a push to bob's device
        assertTrue(waitFor(() -> serverGet("/recent/list?user_id=" + bob.thumbnail).contains("\"ann\""), 10000));
        // Bob's recent list on the server, asked for by thumbnail, must name ann. Then a push with
        // the matching body and senderid must be recorded for bob.imageUrl.
        assertTrue(waitFor(() -> {
            for (Map<String, String> push : server.pushesFor(bob.imageUrl))
                if ("hello bob".equals(push.get("body")) && ann.id.equals(push.get("senderid"))) return true;
            return false;
        }, 10000));
    }

    /** ann's device, in a chat with bob. */
    private ChatMessage2 bob;

    /**
     * Signs in bob, then ann, leaving ann's files active, and opens her chat with bob; the bob
     * field keeps his record so tests can change it.
     */
    private ActivityController<ChatActivity> annChatWithBob() throws Exception {
        bob = login("bob");
        login("ann");
        return openChat(bob);
    }

    /**
     * Each openChat assigns the same bob object to chatUser, so changing its fields before
     * reopening changes what the screen reads.
     */
    @Test
    public void statusShowsOnlineOrLastSeenOrNothing() throws Exception {
        ActivityController<ChatActivity> chat = annChatWithBob();
        // With the unread count "1" that login set, the status reads Online.
        assertEquals("Online", chat.get().statusText.getText().toString());
        chat.pause().stop().destroy();

        // With an unread count of "0", deviceToken is read as epoch milliseconds: a time 5 * 60000
        // = 300000 ms in the past shows "Last seen 5 minutes ago".
        bob.setUnreadCount("0");
        bob.deviceToken = String.valueOf(System.currentTimeMillis() - 5 * 60000);
        chat = openChat(bob);
        assertEquals(View.VISIBLE, chat.get().statusText.getVisibility());
        assertEquals("Last seen 5 minutes ago", chat.get().statusText.getText().toString());
        chat.pause().stop().destroy();

        // A deviceToken of "0" hides the status line entirely.
        bob.deviceToken = "0";
        chat = openChat(bob);
        assertEquals(View.GONE, chat.get().statusText.getVisibility());
    }

    @Test
    public void suggestionsAndEmojiFillTheMessage() throws Exception {
        ChatActivity chat = annChatWithBob().get();
        // Each click on the suggestion icon flips the scroll between visible and gone.
        View suggestionIcon = chat.findViewById(R.id.icon_sugg);
        suggestionIcon.performClick();
        assertEquals(View.VISIBLE, chat.suggestionScroll.getVisibility());
        suggestionIcon.performClick();
        assertEquals(View.GONE, chat.suggestionScroll.getVisibility());

        // layout_plus shows the phrase list filled from the suggestionlist array; the looper is
        // idled so the list creates its rows before visibleTexts reads them.
        chat.findViewById(R.id.layout_plus).performClick();
        assertEquals(View.VISIBLE, chat.listLayout.getVisibility());
        String[] phrases = chat.getResources().getStringArray(R.array.suggestionlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visibleTexts(chat.suggestionList).contains(phrases[0]));
        // Clicking position 1 adds a space and the second phrase to the empty field; tapping the
        // field then hides the list.
        chat.suggestionList.performItemClick(null, 1, 1);
        assertEquals(" " + phrases[1], chat.messageEditText.getText().toString());
        chat.messageEditText.performClick();
        assertEquals(View.GONE, chat.listLayout.getVisibility());

        // the emoji button waits for the keyboard, then shows the emoji over it
        chat.emojiButton.performClick();
        // The first click only swaps the icon. Setting the height qualifier to 200dp and
        // requesting layout shrinks the window, which the screen is expected to take as the
        // keyboard opening; the idle lets that layout run before the popup is read.
        assertEquals(R.drawable.ic_action_keyboard, iconOf(chat.emojiButton));
        RuntimeEnvironment.setQualifiers("+h200dp");
        root(chat).requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup != null && popup.isShowing());
        // The popup content holds the emoji grid as child 0 and a button as child 1. Item 0
        // appends one emoji of two UTF-16 chars, and the button takes it off again.
        GridView emoji = (GridView) ((android.view.ViewGroup) popup.getContentView()).getChildAt(0);
        emoji.performItemClick(null, 0, 0);
        assertEquals(" " + phrases[1] + "\uD83D\uDE00", chat.messageEditText.getText().toString());
        ((android.view.ViewGroup) popup.getContentView()).getChildAt(1).performClick();
        assertEquals(" " + phrases[1], chat.messageEditText.getText().toString());
        // A second click on the emoji button closes the popup and puts back the emoji icon.
        chat.emojiButton.performClick();
        assertFalse(popup.isShowing());
        assertEquals(R.drawable.emoji, iconOf(chat.emojiButton));
    }

    /**
     * Each click on the favourite button must flip both its icon and bob's place in the server's
     * favourite list.
     */
    @Test
    public void favouriteToggleFollowsTheServer() throws Exception {
        bob = login("bob");
        login("ann");
        String me = new UserPreferences(app()).getAppUserId();
        // Bob is marked a favourite straight on the server, using ann's app user id and bob's
        // thumbnail, so the button must start on the unfavourite icon.
        serverGet("/fav/toggle?user_id=" + me + "&fav_id=" + bob.thumbnail);
        ChatActivity chat = openChat(bob).get();
        assertTrue("bob is a favourite already", waitFor(() -> iconOf(chat.favButton) == R.drawable.unfavourite, 10000));
        chat.favButton.performClick();
        assertTrue(waitFor(() -> iconOf(chat.favButton) == R.drawable.favourit_icon, 10000));
        assertFalse(serverGet("/fav/list?user_id=" + me).contains("\"bob\""));
        chat.favButton.performClick();
        assertTrue(waitFor(() -> iconOf(chat.favButton) == R.drawable.unfavourite, 10000));
        assertTrue(serverGet("/fav/list?user_id=" + me).contains("\"bob\""));
    }

    @Test
    public void sendRefusesAnEmptyMessageOrAChatStillLoading() throws Exception {
        bob = login("bob");
        login("ann");
        // create through resume is run without setup's visible step and without any wait, so the
        // send tap comes while chatNode is still empty.
        ChatActivity.chatUser = bob;
        // tapped before the chat node is read
        ActivityController<ChatActivity> loading = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app(), ChatActivity.class).putExtra("uid", "")).create().start().postCreate(null).resume();
        loading.get().messageEditText.setText("too soon");
        loading.get().sendButton.performClick();
        // A send before the node is read shows the load_conversation dialog.
        assertEquals(app().getString(R.string.load_conversation), dialogText());
        assertTrue(waitFor(() -> loading.get().chatNode.length() > 0, 10000));

        // Whitespace alone counts as empty and shows the enter_message dialog.
        loading.get().messageEditText.setText("   ");
        loading.get().sendButton.performClick();
        assertEquals(app().getString(R.string.enter_message), dialogText());
        // The condition never holds, so this is a fixed 500 ms pause that gives any stray send
        // time to arrive before counting.
        waitFor(() -> false, 500);
        assertEquals(0, loading.get().messageAdapter.getItemCount());
        // Every message already in the node must have empty text, so neither refused send reached
        // the database.
        for (Object m : ((Map<?, ?>) dbValue("user/" + loading.get().chatNode)).values())
            assertEquals("", ((Map<?, ?>) m).get("text"));
    }

    @Test
    public void withoutSignInOrConnectionTheScreenClosesInsteadOfCrashing() throws Exception {
        // Built with no sign-in stored, create alone must finish the screen and start the login
        // screen.
        ActivityController<ChatActivity> signedOut = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app(), ChatActivity.class).putExtra("uid", "")).create();
        assertTrue(signedOut.get().isFinishing());
        assertEquals(LoginMaleActivity.class.getName(), nextStarted(1000).getComponent().getClassName());
        signedOut.destroy();

        bob = login("bob");
        login("ann");
        ChatActivity.chatUser = bob;
        // The active network is removed before setup; the screen must show the connection_msg
        // dialog, and once it is dismissed and the looper idled, the screen finishes.
        shadowOf((android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<ChatActivity> offline = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app(), ChatActivity.class).putExtra("uid", "")).setup();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(dialog.getWindow().getDecorView()).contains(app().getString(R.string.connection_msg)));
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offline.get().isFinishing());
        offline.pause().stop().destroy();
    }

    @Test
    public void homeKeyAndLeavingMarkTheUserOffline() throws Exception {
        ActivityController<ChatActivity> chat = annChatWithBob();
        String me = new UserPreferences(app()).getFirebaseUid();
        // connections is "1" while the chat is open.
        assertEquals("1", dbValue("user/" + me + "/connections"));

        // A close-system-dialogs broadcast with reason homekey sets connections to "0" and writes
        // lastseen.
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", dbValue("user/" + me + "/connections"));
        assertNotNull(dbValue("user/" + me + "/lastseen"));
        // Resuming sets connections back to "1"; pausing followed by userLeaving sets it to "0"
        // again.
        chat.pause().resume();
        assertEquals("1", dbValue("user/" + me + "/connections"));
        chat.pause().userLeaving();
        assertEquals("0", dbValue("user/" + me + "/connections"));
    }
}
