/*
 * Holds one user or one chat-list row, with field meanings that differ from the names, so read
 * each field by the mapping in the class comment, not by its name. The five-argument constructor
 * fills in a listed user, the seven-argument one a chat-list entry, and the setters fill in the
 * rest afterwards. Identity rests on id alone, so lists and sets treat two rows with the same id
 * as one user even when every other field differs.
 */
package com.dralelor.chatapp.chatapplication.models;

/**
 * A chat user, or an entry of a user's chat list in the database (stored by its public fields).
 * For a listed user: id is the firebase key, thumbnail the server user_id, imageUrl the device
 * token pushes go to, recipientId the uniq_id (the notification id), deviceToken the last-seen
 * time in milliseconds ("0" for none), lastSeen the picture, email the status text and
 * unreadCount "1" online or "0" offline. Every field starts non-null.
 */
public class ChatMessage2 {
    public String id = "";
    public String name = "";
    public String imageUrl = "";
    public String recipientId = "";
    /**
     * Starts at "0", the value that stands for no last-seen time; the other strings start empty.
     */
    public String deviceToken = "0";
    public String thumbnail = "";
    public String lastSeen = "";
    public String email = "";
    public String unreadCount = "";
    public String gender = "";
    public String status = "";
    public String groupName = "";
    public String profileUrl = "";
    public long timestamp;

    public ChatMessage2() {
    }

    public ChatMessage2(String id, String name, String imageUrl, String recipientId, String deviceToken) {
        // Here imageUrl is the third argument and recipientId the fourth.
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.recipientId = recipientId;
        this.deviceToken = deviceToken;
    }

    /**
     * A chat-list entry: lastSeen the picture, email the last message, timestamp its time.
     */
    public ChatMessage2(String id, String name, String recipientId, String imageUrl, String lastSeen,
                        String email, long timestamp) {
        // In this constructor recipientId comes third and imageUrl fourth, the reverse of the
        // other constructor; swapping them at a call site compiles but stores each value in the
        // other field.
        this.id = id;
        this.name = name;
        this.recipientId = recipientId;
        this.imageUrl = imageUrl;
        this.lastSeen = lastSeen;
        this.email = email;
        this.timestamp = timestamp;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUnreadCount(String unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    /**
     * Two entries for the same firebase key are the same user.
     */
    @Override
    public boolean equals(Object o) {
        // id must stay non-null for equals and hashCode to work; comparing id alone keeps hashCode
        // consistent with equals.
        return o instanceof ChatMessage2 && id.equals(((ChatMessage2) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
