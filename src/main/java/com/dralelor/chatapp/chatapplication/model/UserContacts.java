/*
 * Serializable contact entry pairing a name and phone number with a selected flag, reachable both
 * as public fields and through getters and setters that read and write those fields directly.
 */
package com.dralelor.chatapp.chatapplication.model;

import java.io.Serializable;

public class UserContacts implements Serializable {
    public String user_name = "";
    public String phonenumber = "";
    /**
     * Starts unselected; only setSelected or a direct field write changes it.
     */
    public boolean selected = false;

    public String getPhonenumber() {
        return phonenumber;
    }

    public String getUser_name() {
        return user_name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }
}
