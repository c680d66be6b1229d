// Stand-in for the device-contacts library's query: reads the contacts provider through ContactsContract.
package com.d.a.a;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class h {
    private final Context context;
    private final Set<b.b_2> fields = EnumSet.noneOf(b.b_2.class);

    h(Context context) {
        this.context = context;
    }

    /** Chooses the fields that a() fills. */
    public h a(b.b_2... wanted) {
        fields.addAll(Arrays.asList(wanted));
        return this;
    }

    /**
     * Runs the query: one contact per contact id, in display-name order, with its phone numbers
     * (as entered, or normalized when only that field was asked for). Email is accepted but not
     * read. An absent provider gives an empty list.
     */
    public List<b> a() {
        Map<Long, b> contacts = new LinkedHashMap<>();
        int numberColumn = fields.contains(b.b_2.PhoneNumber) ? 3 : 4;
        boolean phones = fields.contains(b.b_2.PhoneNumber) || fields.contains(b.b_2.PhoneNormalizedNumber);
        String[] columns = {Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Phone.NUMBER, Phone.NORMALIZED_NUMBER};
        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, columns,
                Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=?",
                new String[]{StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE},
                Data.DISPLAY_NAME + " ASC");
        if (cursor == null) return new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                b contact = contacts.get(cursor.getLong(0));
                if (contact == null) {
                    contact = new b();
                    if (fields.contains(b.b_2.DisplayName)) contact.name = cursor.getString(1);
                    contacts.put(cursor.getLong(0), contact);
                }
                if (phones && Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(2))) {
                    contact.phones.add(new i(cursor.getString(numberColumn)));
                }
            }
        } finally {
            cursor.close();
        }
        return new ArrayList<>(contacts.values());
    }
}
