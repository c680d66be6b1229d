/*
 * Checks the users list on the main screen's second page against users registered on the server.
 * The before-method registers the signed-in user as me and stores the returned id. Every test
 * therefore starts with that user on the server, and waitShown never lists it. openMain builds the
 * main screen and takes the fragment at index 1 and its RecyclerView. shown reads the adapter's
 * whole user list, so it also sees rows that are not laid out and the null loading row. Taps are
 * real touch events followed by the double-tap timeout, and the static AppUtils.counter and
 * ChatActivity.chatUser are read and set directly to drive the gates.
 */
package com.dralelor.chatapp.chatapplication.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.AppTestBase;
import com.dralelor.chatapp.chatapplication.UserPreferences;
import com.dralelor.chatapp.chatapplication.acties.ChatActivity;
import com.dralelor.chatapp.chatapplication.acties.MainActivityOne;
import com.dralelor.chatapp.chatapplication.adapters.PaginatedUserAdapter;
import com.dralelor.chatapp.chatapplication.apputils.AppUtils;
import com.dralelor.chatapp.chatapplication.models.ChatMessage2;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The users list, the second tab of the main screen, on the server stand-in. */
public class UsersListTest extends AppTestBase {

    /**
     * These three fields are set by openMain, which each test calls once after registering its
     * users.
     */
    private MainActivityOne main;
    private ChatUserFragment fragment;
    private RecyclerView list;

    /** Registers a user through the server's login (gender "1" male, "2" female); online ones also report their status. */
    private static String register(String nickname, String gender, boolean online) throws Exception {
        // me registers with the current Firebase user's key; everyone else gets fb_ plus the
        // nickname, as in fb_bob, which the opened chat later carries as chatUser.id.
        String key = "me".equals(nickname) ? FirebaseAuth.getInstance().getCurrentUser().a() : "fb_" + nickname;
        // The login answer is JSON whose user_id is the server's id for the user; last_time is the
        // same 1000 for everyone.
        String id = new JSONObject(serverGet("/login?nickname=" + nickname + "&firebasekey=" + key
                + "&gcm_id=tok_" + nickname + "&last_time=1000&gender=" + gender)).getString("user_id");
        // Only online users report status 1; the rest stay offline.
        if (online) serverGet("/status?status=1&user_id=" + id);
        return id;
    }

    /** A stored login: signed in, and registered as "me" (the first user id) with the id kept as the login keeps it. */
    @Before
    public void signIn() throws Exception {
        // The chat counter is static, so it is reset before each test.
        AppUtils.counter = 0;
        FirebaseAuth.getInstance().c();
        // Waits up to 10 s for a current user before me is registered.
        waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null, 10000);
        new UserPreferences(app()).setUserId(register("me", "1", true));
    }

    private void openMain() {
        main = Robolectric.buildActivity(MainActivityOne.class).setup().get();
        // Index 1 among the fragments is the users list.
        fragment = (ChatUserFragment) main.getSupportFragmentManager().getFragments().get(1);
        list = (RecyclerView) fragment.getView().findViewById(R.id.messageRecyclerView);
    }

    /** The nicknames the list shows, null for the loading row. */
    private List<String> shown() {
        List<String> names = new ArrayList<>();
        // getUsers is the whole adapter list, so rows not yet laid out count too; a null entry is
        // the loading row.
        for (ChatMessage2 u : ((PaginatedUserAdapter) list.getAdapter()).getUsers()) names.add(u == null ? null : u.name);
        return names;
    }

    private void waitShown(String... names) throws Exception {
        // Polls up to 10 s for the exact sequence, then asserts it so that a timeout shows the
        // difference.
        waitFor(() -> shown().equals(Arrays.asList(names)), 10000);
        assertEquals(Arrays.asList(names), shown());
    }

    private void scrollToEnd() throws Exception {
        // Scrolls to the last adapter position, which is the loading row when one is present, and
        // waits 300 ms so a next page can arrive.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> false, 300);
    }

    /** A finger tap on the row at this position; the next one comes after the double-tap timeout. */
    private void tap(int position) throws Exception {
        list.scrollToPosition(position);
        // scrollToPosition takes effect on a later layout, so the view holder may appear only
        // after a wait.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 5000);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // Targets a point 5 px inside the row's top-left corner, in the list's coordinates.
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the main looper by the double-tap timeout runs anything delayed by it, so this
        // tap is finished before the next one starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
        waitFor(() -> false, 100);
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog is showing; otherwise the text of its text_remove view,
        // which serves as the dialog's title.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.text_remove)).getText().toString() : null;
    }

    @Test
    public void listsUsersAndTapOpensChatWithThatUser() throws Exception {
        // alice is online and bob offline, and online users come first, so bob is at position 1.
        register("alice", "2", true);
        String bob = register("bob", "1", false);
        openMain();
        waitShown("alice", "bob");

        tap(1);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("no chat opened", started);
        assertEquals(ChatActivity.class.getName(), started.intent.getComponent().getClassName());
        // The chat is started for a result with request code 100.
        assertEquals(100, started.requestCode);
        assertEquals(bob, ChatActivity.chatUser.thumbnail);
        assertEquals("fb_bob", ChatActivity.chatUser.id);
        // imageUrl holds the gcm_id sent at login.
        assertEquals("tok_bob", ChatActivity.chatUser.imageUrl);
        assertTrue("a new partner counts as a new chat", AppUtils.isLoading);
    }

    @Test
    public void tapWithAnUnsearchedNameTypedOpensThatUsersChat() throws Exception {
        register("alice", "2", true);
        openMain();
        waitShown("alice");
        // Typing into search without the search action leaves the list as it was, so position 0 is
        // still alice.
        fragment.searchText.setText("al");
        tap(0);
        assertEquals("alice", ChatActivity.chatUser.name);
        assertEquals(ChatActivity.chatUser, MainActivityOne.activeSession);
    }

    @Test
    public void pagesOnlineThenOfflineAfterTheLastIdWithoutDuplicates() throws Exception {
        // Registers 3 online users and then 25 offline ones, so the expected order is on1 to on3,
        // then off1 to off25.
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            register("on" + i, "1", true);
            expected.add("on" + i);
        }
        for (int i = 1; i <= 25; i++) {
            register("off" + i, "2", false);
            expected.add("off" + i);
        }
        // The first 23 rows are the 3 online users plus a first offline page of 20; the other 5
        // arrive after one scroll.
        openMain();
        // a short online page is followed by the first offline page at once
        waitShown(expected.subList(0, 23).toArray(new String[0]));
        scrollToEnd();
        waitShown(expected.toArray(new String[0]));
        scrollToEnd();
        // Scrolling again adds nothing, so no page repeated a user and no loading row remains.
        assertEquals(expected, shown());
    }

    @Test
    public void genderFilterNeedsThePurchaseThenListsOnlyThatGender() throws Exception {
        register("m1", "1", true);
        register("f1", "2", true);
        register("f2", "2", false);
        register("m2", "1", false);
        openMain();
        waitShown("m1", "f1", "f2", "m2");

        // Without the gender purchase, the male filter only opens the purchase dialog and all four
        // users stay listed.
        fragment.getView().findViewById(R.id.linear_user_male).performClick();
        waitFor(() -> false, 300);
        assertEquals(main.getString(R.string.purchase_gender), dialogTitle());
        assertEquals(Arrays.asList("m1", "f1", "f2", "m2"), shown());

        // With the purchase set in the Store, the dialog's buy button completes it; the test polls
        // until the gender flag is saved.
        billingstore.Store.setPurchase("com.dralelor.chatapp.gender", "token-1");
        ShadowDialog.getLatestDialog().findViewById(R.id.text_invite).performClick();
        waitFor(() -> new UserPreferences(app()).getPGender(), 5000);

        fragment.getView().findViewById(R.id.linear_user_female).performClick();
        // The female filter keeps f1 (online) before f2 (offline).
        waitShown("f1", "f2");
    }

    @Test
    public void searchPagesMatchesAndAllResetsTheList() throws Exception {
        register("anna", "2", true);
        register("bob", "1", true);
        // anna and hanna1 to hanna22 all contain ann whatever the case, which gives 23 matches for
        // "ANN".
        List<String> matches = new ArrayList<>(Arrays.asList("anna"));
        for (int i = 1; i <= 22; i++) {
            register("hanna" + i, "2", false);
            matches.add("hanna" + i);
        }
        openMain();
        waitFor(() -> shown().size() >= 20, 10000);
        // The list asks for the next page once laid out: let that answer land before searching.
        waitFor(() -> false, 1000);

        // The search runs on the editor's search action, not as the text changes.
        fragment.searchText.setText("ANN");
        fragment.searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The first result page is anna plus 20 offline matches, 21 rows; the last two arrive
        // after a scroll.
        waitShown(matches.subList(0, 21).toArray(new String[0]));
        scrollToEnd();
        waitShown(matches.toArray(new String[0]));

        fragment.getView().findViewById(R.id.linear_user_all).performClick();
        // The all filter reloads from the start and clears the search text, so bob (online) is
        // back at position 1.
        waitFor(() -> shown().size() >= 2 && shown().get(1) != null && shown().get(1).equals("bob"), 10000);
        assertEquals(Arrays.asList("anna", "bob"), shown().subList(0, 2));
        assertEquals("", fragment.searchText.getText().toString());
    }

    @Test
    public void tapGatesFollowTheChatCounterAndPurchases() throws Exception {
        // stranger is online with no recent chat; p1 to p50 each get a recent chat from me, 50 in
        // all.
        register("stranger", "1", true);
        String me = new UserPreferences(app()).getAppUserId();
        for (int i = 1; i <= 50; i++)
            serverGet("/recent/add?to_user_id=" + register("p" + i, "2", false) + "&from_user_id=" + me + "&to_user_name=p" + i + "&from_user_name=me");
        openMain();
        // Starting the main screen brings AppUtils.counter to the 50 recent chats.
        waitFor(() -> AppUtils.counter == 50, 10000);
        main.findViewById(R.id.recent_linear_users).performClick();
        // Switches to the users tab and waits until p1, the first offline user, is at position 1.
        waitFor(() -> shown().size() >= 2 && "p1".equals(shown().get(1)), 10000);

        // 50 chats: a new partner needs the invite, a recent partner opens
        tap(0);
        // Position 0 is stranger, a new partner, so the invite dialog opens and no chat starts.
        assertEquals(main.getString(R.string.invite), dialogTitle());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        ShadowDialog.getLatestDialog().dismiss();
        tap(1);
        assertEquals(ChatActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals("p1", ChatActivity.chatUser.name);

        // At a count of 70 a new partner gets the rate dialog instead.
        AppUtils.counter = 70;
        tap(0);
        assertEquals(main.getString(R.string.rateapp), dialogTitle());
        ShadowDialog.getLatestDialog().dismiss();

        // at the page size only the ping purchase opens a chat
        AppUtils.counter = AppUtils.pageSize;
        tap(1);
        // Even p1, a recent partner, now gets the purchase dialog and no chat starts.
        assertEquals(main.getString(R.string.purvchaseapp), dialogTitle());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        billingstore.Store.setPurchase("com.dralelor.chatapp.ping", "token-2");
        ShadowDialog.getLatestDialog().findViewById(R.id.text_invite).performClick();
        waitFor(() -> new UserPreferences(app()).isPurchased(), 5000);
        // Once the ping purchase is saved, the new partner stranger opens a chat as well.
        tap(0);
        Intent chat = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("stranger", ChatActivity.chatUser.name);
    }
}
