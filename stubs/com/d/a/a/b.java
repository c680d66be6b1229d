// Stand-in for the device-contacts library's contact: a display name and its phone numbers.
package com.d.a.a;

import java.util.ArrayList;
import java.util.List;

public class b {
    /** The fields a query may ask for. */
    public enum b_2 {
        ContactId, DisplayName, PhoneNumber, PhoneNormalizedNumber, Email
    }

    String name;
    final List<i> phones = new ArrayList<>();

    public String a() {
        return name;
    }

    public List<i> b() {
        return phones;
    }
}
