/*
 * Serializable record for one recent-chat entry: public string fields describing a user plus the
 * sender and receiver of a conversation, nearly all defaulting to an empty string.
 */
package com.dralelor.chatapp.chatapplication.model;

import java.io.Serializable;

public class RecentChat implements Serializable{
    public String user_id = "";
    public String nickname = "";
    public String firebasekey = "";
    public String gcm_id = "";
    public String uniq_id = "";
    public String status = "";
    public String user_pic = "";
    public String user_status = "";
    public String gender = "";
    public String last_time= "";
    /**
     * Unlike the other fields, this starts as the string "0" rather than empty.
     */
    public String device_id = "0";
    public String recent_chat_id = "";

    public String from_user_id ="";
    public String from_user_name ="";
    public String to_user_id = "";
    public String to_user_name="";
}
