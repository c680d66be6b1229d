/*
 * Serializable holder for a list of RecentChat entries that starts empty; the setter keeps the
 * caller's list reference rather than copying it.
 */
package com.dralelor.chatapp.chatapplication.model;

import java.io.Serializable;
import java.util.ArrayList;

public class RecentChatInfo implements Serializable{
    ArrayList<RecentChat> recetusers = new ArrayList<RecentChat>();

    public ArrayList<RecentChat> getRecetusers()
    {
        return recetusers;
    }

    public void setRecetusers(ArrayList<RecentChat> recetusers)
    {
        this.recetusers = recetusers;
    }
}
