/*
 * Plain data holder for one message. The no-argument constructor lets the database build it from
 * stored fields. The six-argument one fills in a text message, leaving both media links empty
 * until setImagePath or setAudioPath is called.
 */
package com.dralelor.chatapp.chatapplication.models;

/**
 * One chat message, stored at user/<chat node>/<timestamp> by its public fields, so the field
 * names are the database keys. imageUrl and audioUrl hold a placeholder while an upload runs,
 * then the download link. Every field starts non-null.
 */
public class ChatMessage {
    public String senderName = "";
    public String receiverName = "";
    public String senderId = "";
    public String receiverId = "";
    public String text = "";
    /**
     * Stays 0 when the no-argument constructor is used.
     */
    public long timestamp;
    public String imageUrl = "";
    public String audioUrl = "";

    public ChatMessage() {
    }

    public ChatMessage(String senderName, String receiverName, String senderId, String receiverId,
                       String text, long timestamp) {
        this.senderName = senderName;
        this.receiverName = receiverName;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.text = text;
        this.timestamp = timestamp;
    }

    public void setImagePath(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setAudioPath(String audioUrl) {
        this.audioUrl = audioUrl;
    }
}
