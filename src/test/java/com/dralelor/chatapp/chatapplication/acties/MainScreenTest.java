/*
 * Drives MainActivityOne with a user signed in through MainScreenBase, and each test calls signIn
 * before startMain. The tests check that tab labels and pager pages stay in step. They check that
 * the user's status in the database and on the server follows lifecycle calls and the home key.
 * They check the boom popup's two entries, and that back unwinds the popup, then the search, then
 * the exit dialog, in that order. Anything that depends on a server reply is polled with waitFor
 * instead of relying on fixed timing.
 */
package com.dralelor.chatapp.chatapplication.acties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.fragments.ChatUserFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's tabs, presence, boom menu and back key. */
public class MainScreenTest extends MainScreenBase {

    private static int color(int res) {
        return ContextCompat.getColor(app(), res);
    }

    /** The tab whose label is highlighted. */
    private static int highlighted(MainActivityOne main) {
        // A label counts as highlighted only when its text colour equals R.color.white exactly.
        // found stays -1 when no label is white.
        int white = color(R.color.white);
        int[] labels = {R.id.recent_textview_chats, R.id.recent_textview_users, R.id.recent_textview_favourite};
        int found = -1;
        // A second white label fails the test at once, so the result is always a single index or
        // -1.
        for (int i = 0; i < labels.length; i++)
            if (((TextView) main.findViewById(labels[i])).getCurrentTextColor() == white) {
                assertEquals("two tabs highlighted", -1, found);
                found = i;
            }
        return found;
    }

    @Test
    public void tabsSwitchByTapAndByPager() throws Exception {
        signIn();
        // from_user_id=1 relies on "Me" being the first user the server registered in this test,
        // because signIn runs before Bob's registration. Bob then has a recent entry and a
        // favourite, so those tabs have content.
        String bob = register("Bob", "bobkey");
        serverGet("/recent/add?to_user_id=" + bob + "&from_user_id=1&to_user_name=Bob&from_user_name=Me");
        serverGet("/fav/toggle?user_id=1&fav_id=" + bob);
        MainActivityOne main = startMain().get();
        // Three pages, in the order of the labels checked by highlighted; the screen opens on page
        // 0.
        assertEquals(3, main.viewPager.getAdapter().getCount());
        assertEquals(0, main.viewPager.getCurrentItem());

        main.findViewById(R.id.recent_linear_users).performClick();
        waitFor(() -> false, 300);
        assertEquals(1, main.viewPager.getCurrentItem());
        assertEquals(1, highlighted(main));

        main.viewPager.setCurrentItem(2); // a swipe
        waitFor(() -> false, 300);
        assertEquals(2, main.viewPager.getCurrentItem());
        // Moving the pager directly checks the reverse link: a page change must recolour the
        // labels as well.
        assertEquals(2, highlighted(main));

        main.findViewById(R.id.recent_linear_chats).performClick();
        waitFor(() -> false, 300);
        assertEquals(0, main.viewPager.getCurrentItem());
        assertEquals(0, highlighted(main));
    }

    private boolean online() throws Exception {
        // The user counts as online when page 1 of the server's user list contains user_id 1. This
        // assumes the signed-in user is user 1 and appears on the first page.
        return serverGet("/users?page=1").contains("\"user_id\":\"1\"");
    }

    /** Once every status request has been answered (their progress dialogs closed), both stores agree. */
    private void assertPresence(boolean online) throws Exception {
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing), 10000);
        // connections is stored as the string "1" or "0", not as a boolean.
        assertEquals(online ? "1" : "0", dbValue("user/" + uid + "/connections"));
        // The server is polled for up to 10 s because its status may lag behind the database
        // write.
        assertTrue("server status", waitFor(() -> online() == online, 10000));
    }

    @Test
    public void presenceFollowsResumeHomeKeyLeaveAndDestroy() throws Exception {
        signIn();
        ActivityController<MainActivityOne> controller = startMain();
        assertPresence(true);

        // A close-system-dialogs broadcast with reason "homekey" must take the user offline and
        // also stamp lastseen.
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        waitFor(() -> false, 200);
        assertPresence(false);
        assertNotNull(dbValue("user/" + uid + "/lastseen"));

        // pause followed by resume brings the user back online.
        controller.pause().resume();
        assertPresence(true);

        // userLeaving alone, with no pause, already marks the user offline.
        controller.userLeaving();
        assertPresence(false);

        controller.resume();
        assertPresence(true);
        // A full teardown must leave the user offline in both stores.
        controller.pause().stop().destroy();
        assertPresence(false);

        // a reconnect after the screen closed leaves the user offline
        com.google.firebase.database.FirebaseDatabase.a().a(".info/connected").a((Object) false);
        com.google.firebase.database.FirebaseDatabase.a().a(".info/connected").a((Object) true);
        assertEquals("0", dbValue("user/" + uid + "/connections"));
    }

    @Test
    public void openedSignedOutOrOfflineItClosesWithoutCrashing() throws Exception {
        // The activity is built with create only and without signIn, so no user is stored. It must
        // finish inside onCreate and start LoginMaleActivity.
        ActivityController<MainActivityOne> signedOut = org.robolectric.Robolectric.buildActivity(MainActivityOne.class).create();
        assertTrue(signedOut.get().isFinishing());
        assertEquals(LoginMaleActivity.class.getName(), nextStarted(1000).getComponent().getClassName());
        signedOut.destroy();

        signIn();
        android.net.ConnectivityManager network = (android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo connected = network.getActiveNetworkInfo();
        // The active network is removed only while the screen starts, then put back from the saved
        // NetworkInfo so teardown's status updates can reach the server.
        shadowOf(network).setActiveNetworkInfo(null);
        ActivityController<MainActivityOne> offline = startMain();
        shadowOf(network).setActiveNetworkInfo(connected);
        offline.pause().stop().destroy();
        assertPresence(false);
        // After destroy the static instance field is null, so no finished screen is left
        // referenced for later tests.
        assertNull(MainActivityOne.instance);
    }

    @Test
    public void boomMenuOpensProfileOrRemoveAdsDialog() throws Exception {
        signIn();
        MainActivityOne main = startMain().get();
        // Drains the started-activity queue so that nextStarted later sees only the activity
        // opened from the popup.
        shadowOf(app()).getNextStartedActivity();

        // Child 0 of the popup's content opens the profile screen, and clicking it must close the
        // popup before UpdateActivity starts.
        main.findViewById(R.id.imageview_update_screen).performClick();
        PopupWindow menu = shadowOf(app()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        ((ViewGroup) menu.getContentView()).getChildAt(0).performClick();
        assertFalse(menu.isShowing());
        assertEquals(UpdateActivity.class.getName(), nextStarted(1000).getComponent().getClassName());

        // Child 1 only shows the remove-ads dialog and starts no activity, which the final
        // assertion checks.
        main.findViewById(R.id.imageview_update_screen).performClick();
        ((ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.remove_ads), ((TextView) dialog.findViewById(R.id.text_remove)).getText().toString());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void backClosesMenuThenResetsSearchThenAsksToExit() throws Exception {
        signIn();
        ActivityController<MainActivityOne> controller = startMain();
        MainActivityOne main = controller.get();

        main.findViewById(R.id.imageview_update_screen).performClick();
        PopupWindow menu = shadowOf(app()).getLatestPopupWindow();
        // The first back press only dismisses the open popup.
        main.onBackPressed();
        assertFalse(menu.isShowing());

        // The users tab's fragment is taken from the adapter so that its search field can be
        // filled directly.
        ChatUserFragment users = (ChatUserFragment) main.pagerAdapter.getItem(1);
        users.searchText.setText("zz");
        main.onBackPressed();
        waitFor(() -> false, 300);
        assertEquals("", users.searchText.getText().toString());
        // This relies on some dialog having been shown already, and checks that it has no exit
        // button; the second back press only clears the search.
        assertNull("no exit dialog yet", ShadowDialog.getLatestDialog().findViewById(R.id.button_exit));
        assertFalse(main.isFinishing());

        // With the popup closed and the search empty, back opens the exit dialog, and its exit
        // button finishes the screen.
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.button_exit).performClick();
        assertTrue(main.isFinishing());
    }
}
