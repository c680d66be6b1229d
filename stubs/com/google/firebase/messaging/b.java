// Stand-in for Firebase Cloud Messaging's received message (obfuscated name): sender, data and an optional notification.
package com.google.firebase.messaging;

import java.util.Map;

public class b {
    private final String from;
    private final Map<String, String> data;
    private final a notification;

    public b(String from, Map<String, String> data, a notification) {
        this.from = from;
        this.data = data;
        this.notification = notification;
    }

    /** From. */
    public String a() {
        return from;
    }

    /** Data payload. */
    public Map<String, String> b() {
        return data;
    }

    /** Notification payload, or null. */
    public a c() {
        return notification;
    }

    public static class a {
        private final String title;
        private final String body;

        public a(String title, String body) {
            this.title = title;
            this.body = body;
        }

        /** Title. */
        public String a() {
            return title;
        }

        /** Body. */
        public String b() {
            return body;
        }
    }
}
