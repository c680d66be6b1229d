/*
 * Checks the recent chats and favourites tabs of the main screen against data added on the server
 * with serverGet. list reaches each page's RecyclerView through the pager adapter (page 0 for
 * recent chats, 2 for favourites), row finds a row by its shown name, and shows checks that
 * exactly the given names are laid out. Opening a chat is verified through the next started intent
 * and the static ChatActivity.chatUser. The tests clear that field before tapping, so a value left
 * from earlier cannot pass the check.
 */
package com.dralelor.chatapp.chatapplication.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.acties.ChatActivity;
import com.dralelor.chatapp.chatapplication.acties.MainActivityOne;
import com.dralelor.chatapp.chatapplication.acties.MainScreenBase;
import com.dralelor.chatapp.chatapplication.adapters.MainPagerAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The recent chats and favourites lists, and the chats they open. */
public class ChatListsTest extends MainScreenBase {

    private static RecyclerView list(MainActivityOne main, int page) {
        // getItem returns the fragment for a page; its view exists only after the main screen has
        // started.
        return (RecyclerView) ((MainPagerAdapter) main.viewPager.getAdapter()).getItem(page).getView().findViewById(R.id.messageRecyclerView);
    }

    private static boolean shows(RecyclerView list, String... names) {
        for (String name : names)
            if (row(list, name) == null) return false;
        // Only laid-out children are counted, so every given name must be on screen and no other
        // row may be present.
        return list.getChildCount() == names.length;
    }

    /** The row that shows this name. */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.firstLine)).getText().toString()))
                return list.getChildAt(i);
        return null;
    }

    /** The chat that was opened, and the user it was opened with. */
    private static Intent assertChatWithBob(String bob) throws Exception {
        // Waits up to 2000 ms for an activity to be started.
        Intent chat = nextStarted(2000);
        assertNotNull("no chat opened", chat);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Chats opened from these lists carry an empty uid.
        assertEquals("", chat.getStringExtra("uid"));
        assertEquals("Bob", ChatActivity.chatUser.name);
        assertEquals("bobkey", ChatActivity.chatUser.id);
        // chatUser.thumbnail must equal the id that register returned for Bob.
        assertEquals(bob, ChatActivity.chatUser.thumbnail);
        return chat;
    }

    @Test
    public void recentChatTapOpensThatChat() throws Exception {
        signIn();
        String ann = register("Ann", "annkey"), bob = register("Bob", "bobkey");
        // User 1 gets a recent chat with Bob first and Ann second.
        serverGet("/recent/add?to_user_id=" + bob + "&from_user_id=1&to_user_name=Bob&from_user_name=Me");
        serverGet("/recent/add?to_user_id=" + ann + "&from_user_id=1&to_user_name=Ann&from_user_name=Me");
        ActivityController<MainActivityOne> controller = startMain();
        MainActivityOne main = controller.get();
        RecyclerView recent = list(main, 0);
        assertTrue(waitFor(() -> shows(recent, "Ann", "Bob"), 10000));
        assertEquals(0, main.viewPager.getCurrentItem());

        ChatActivity.chatUser = null;
        View row = row(recent, "Bob");
        long now = SystemClock.uptimeMillis();
        // A down and an up event 50 ms apart, 5 pixels inside the row, are dispatched to the list
        // so the tap goes through its touch handling.
        recent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getX() + 5, row.getY() + 5, 0));
        recent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, row.getX() + 5, row.getY() + 5, 0));
        Intent chatIntent = assertChatWithBob(bob);
        // The opened chat user also becomes the main screen's active session.
        assertEquals(ChatActivity.chatUser, MainActivityOne.activeSession);
        controller.userLeaving(); // opening a chat does not take the user offline
        // After the main screen is left, the user's connections count still reads 1.
        assertEquals("1", dbValue("user/" + uid + "/connections"));
        // A chat screen built from the same intent shows Bob's name.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent).setup().get();
        assertTrue(visibleTexts(root(chat)).contains("Bob"));
    }

    @Test
    public void noRecentChatsTurnsToTheUsersTab() throws Exception {
        signIn();
        MainActivityOne main = startMain().get();
        // With no recent chats the pager moves to page 1, the users tab, and that tab's label
        // turns white.
        assertTrue(waitFor(() -> main.viewPager.getCurrentItem() == 1, 10000));
        assertEquals(ContextCompat.getColor(main, R.color.white), ((TextView) main.findViewById(R.id.recent_textview_users)).getCurrentTextColor());
    }

    @Test
    public void favouriteTapOpensChatAndUnfavouriteRemovesIt() throws Exception {
        signIn();
        String ann = register("Ann", "annkey"), bob = register("Bob", "bobkey");
        // Each toggle adds a favourite for user 1.
        serverGet("/fav/toggle?user_id=1&fav_id=" + ann);
        serverGet("/fav/toggle?user_id=1&fav_id=" + bob);
        MainActivityOne main = startMain().get();
        // Selects the favourites tab by its label before its list is read.
        main.findViewById(R.id.recent_linear_favourite).performClick();
        RecyclerView favourites = list(main, 2);
        assertTrue(waitFor(() -> shows(favourites, "Ann", "Bob"), 10000));

        ChatActivity.chatUser = null;
        // Favourite rows are opened by a click on relative_root rather than by touch events on the
        // list.
        row(favourites, "Bob").findViewById(R.id.relative_root).performClick();
        assertChatWithBob(bob);

        row(favourites, "Bob").findViewById(R.id.unfav).performClick();
        assertTrue(waitFor(() -> shows(favourites, "Ann"), 10000));
        // After the unfavourite, the server's favourite record for Bob contains "3".
        assertTrue(serverGet("/fav/get?user_id=1&fav_id=" + bob).contains("\"3\""));
    }
}
