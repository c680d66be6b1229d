/*
 * Tests the contact invite screen against a fake contacts provider registered for the contacts
 * authority. Each test fills the provider's static rows, grants the chosen permissions, starts the
 * screen and waits for the list to show every row. It then ticks rows through their checkboxes and
 * presses invite. The result is read from the latest dialog, Robolectric's SMS shadow and the
 * stored invite flag. The Before step empties the rows and the last SMS, so tests never see each
 * other's data.
 */
package com.dralelor.chatapp.chatapplication.acties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.AppTestBase;
import com.dralelor.chatapp.chatapplication.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/** Device contacts listed, ten or more ticked are texted an invite, and the invite is stored. */
@Config(qualifiers = "h2000dp")
public class InviteTest extends AppTestBase {

    /** The device's contacts provider: answers the Data rows added here. */
    public static class Contacts extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; every query reads these
         * rows, and each test refills them.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        /**
         * Uri, selection, args and order are ignored: every stored row comes back, each column
         * looked up by its projection name, and null where the row lacks that column.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        /**
         * The other operations do nothing: creation succeeds, there is no type, nothing is
         * inserted and zero rows change.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void deviceContacts() {
        // Rows and the last sent SMS are reset before the provider is registered for
        // ContactsContract.AUTHORITY, so the screen's contact queries land on this test data.
        Contacts.rows.clear();
        sms().clearLastSentTextMessageParams();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /**
     * Adds one Data row per call: a phone row when a number is given, or a structured-name row
     * with a null NUMBER when the number is null.
     */
    private static void contact(long id, String name, String number) {
        ContentValues row = new ContentValues();
        row.put(Data.CONTACT_ID, id);
        row.put(Data.DISPLAY_NAME, name);
        row.put(Data.MIMETYPE, number == null ? StructuredName.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE);
        row.put(Phone.NUMBER, number);
        Contacts.rows.add(row);
    }

    /**
     * Ten names of letters only, so open(10) makes ten contacts that can all be listed.
     */
    private static final String[] NAMES = {"Ann", "Ben", "Cat", "Dan", "Eve", "Fay", "Gus", "Hal", "Ivy", "Jon"};

    private UserContactActivity open(int contacts, String... permissions) throws Exception {
        // Contact i+1 gets NAMES[i] and number "55500"+i: i 9 gives id 10, "Jon", "555009". A
        // count above ten overruns NAMES.
        for (int i = 0; i < contacts; i++) contact(i + 1, NAMES[i], "55500" + i);
        shadowOf(app()).grantPermissions(permissions);
        UserContactActivity screen = Robolectric.buildActivity(UserContactActivity.class).setup().get();
        // The wait's result is not checked. It ends once every adapter item has a child view; the
        // h2000dp height lets all rows fit, and tick reaches rows by child index.
        waitFor(() -> list(screen).getAdapter() != null && list(screen).getChildCount() == list(screen).getAdapter().getItemCount(), 10000);
        return screen;
    }

    private static RecyclerView list(UserContactActivity screen) {
        return screen.findViewById(R.id.recyle_contact);
    }

    private static void tick(UserContactActivity screen, int count) {
        // Clicks the checkbox of the first count child rows in screen order.
        for (int i = 0; i < count; i++) list(screen).getChildAt(i).findViewById(R.id.chkSelected).performClick();
    }

    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString();
    }

    /**
     * Shadow of the default SmsManager, whose last sent text the tests read.
     */
    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void tenTickedContactsAreTextedAndInviteStored() throws Exception {
        UserContactActivity screen = open(10, Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
        assertEquals(10, list(screen).getAdapter().getItemCount());
        tick(screen, 10);
        screen.findViewById(R.id.button_invite).performClick();

        assertTrue(waitFor(screen::isFinishing, 10000));
        assertTrue(new UserPreferences(app()).getInvite());
        // The last text goes to the tenth contact, 555009, with the messagetotext string as its
        // body.
        assertEquals("555009", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(screen.getString(R.string.messagetotext), sms().getLastSentTextMessageParams().getText());
    }

    /** A second invite press while the first send waits leaves the list that send texts alone. */
    @Test
    public void secondPressKeepsTheFirstSendsList() throws Exception {
        UserContactActivity screen = open(10, Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
        List<Runnable> waiting = new ArrayList<>();
        // Background tasks are held in waiting instead of run, so the first send stays pending
        // during the second press.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        tick(screen, 10);
        screen.findViewById(R.id.button_invite).performClick();
        // Unticking row 9 leaves nine ticked, so the second press shows select10.
        list(screen).getChildAt(9).findViewById(R.id.chkSelected).performClick();
        screen.findViewById(R.id.button_invite).performClick();
        assertEquals(screen.getString(R.string.select10), dialogText());

        // Running the held task lets the first send finish with its list of ten, still texting
        // 555009.
        waiting.get(0).run();
        assertTrue(waitFor(screen::isFinishing, 10000));
        assertEquals("555009", sms().getLastSentTextMessageParams().getDestinationAddress());
    }

    /**
     * One row per first phone number, for names of letters only; fewer than ten ticked shows
     * select10 and sends nothing.
     */
    @Test
    public void listingRulesAndTooFewTicked() throws Exception {
        // Only Al and Di's first number, 555103, are expected to be listed. Al Bo and Zoë fail the
        // name rule, Bea repeats Al's number, Cy has no phone row, and Di's second number is
        // dropped.
        contact(20, "Al", "555100");
        contact(21, "Al Bo", "555101");
        contact(22, "Zoë", "555102");
        contact(23, "Bea", "555100");
        contact(24, "Cy", null);
        contact(25, "Di", "555103");
        contact(25, "Di", "555104");
        // open(0) adds no further contacts, so only these seven rows exist.
        UserContactActivity screen = open(0, Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
        RecyclerView list = list(screen);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Al", ((TextView) list.getChildAt(0).findViewById(R.id.user_name)).getText().toString());
        assertEquals("555103", ((TextView) list.getChildAt(1).findViewById(R.id.user_phone)).getText().toString());

        // Two ticks are fewer than ten.
        tick(screen, 2);
        screen.findViewById(R.id.button_invite).performClick();
        assertEquals(screen.getString(R.string.select10), dialogText());
        assertFalse(screen.isFinishing());
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void refusedPermissionsShowTheirDialogs() throws Exception {
        // No permissions are granted, so the screen asks for READ_CONTACTS first.
        UserContactActivity screen = open(10);
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Manifest.permission.READ_CONTACTS, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // The result is fed in by hand with the code 76 the test uses for contacts, and later 77
        // for SMS; a contacts denial shows the readcontacts dialog.
        screen.onRequestPermissionsResult(76, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(screen.getString(R.string.readcontacts), dialogText());

        // Granting and then repeating the result as GRANTED lets the ten contacts load.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        screen.onRequestPermissionsResult(76, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> list(screen).getChildCount() == 10, 10000);
        tick(screen, 10);
        // Invite with ten ticked asks for SEND_SMS; denying it shows sendsms, sends nothing and
        // leaves the invite flag false.
        screen.findViewById(R.id.button_invite).performClick();
        assertEquals(Manifest.permission.SEND_SMS, shadow.getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(77, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(screen.getString(R.string.sendsms), dialogText());
        assertNull(sms().getLastSentTextMessageParams());
        assertFalse(new UserPreferences(app()).getInvite());
    }
}
