// Stand-in for the device-contacts library's phone number of a contact.
package com.d.a.a;

public class i {
    private final String number;

    i(String number) {
        this.number = number;
    }

    public String a() {
        return number;
    }
}
