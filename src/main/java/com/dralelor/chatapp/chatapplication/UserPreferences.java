package com.dralelor.chatapp.chatapplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

/**
 * Wraps the private "UserDetail" file. Each setter commits synchronously on the calling thread.
 * Plain setters ignore the result; saveContacts returns it.
 */
public class UserPreferences {

    //preference file name
    public static  String prefFileName="UserDetail"; //user info pref file name
    public static  String genderKey="gender"; //gender key
    public static  String usernameKey="username"; //username(name) key
    public static  String userEmailKey="useremail"; //user email key
    public static  String userIdKey="userid"; //user id key
    public static  String facebookTokenKey="facebooktoken"; //facebook token for the user
    public static  String purchaseKey="purchase"; //purchase state key
    public static  String appLanguageKey="app_language_selected"; //App language

    //shared preferences variable
    Context context;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    //user details key
    public String appUserIdKey=userIdKey;//app user id key: the login's server user id
    public String userStatusKey="user_status"; //user status key
    public String userPicKey="user_pic"; //user picture(url) pref key

    //user firebase keys
    public String firebaseTokenKey="firebase_token"; //user firebase token key
    public String firebaseUidKey="firebase_uid"; //user firebase uid key


    /**
     * Only setPurchase updates this field. It starts false in every instance whatever is stored,
     * and isPurchased reads the stored value instead.
     */
    public boolean purchased=false;
    //constructor
    public UserPreferences(Context context){
        this.context=context;
        preferences=context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
    }




    //opens the preference editor
    public void openEditor(){
        // Replaces the shared editor on each call, so every setter writes through a fresh editor.
        editor=preferences.edit();
    }


    //this get the pgender state if wanted
    public Boolean getPGender(){
        // Defaults to false when never set. The same holds for INVITE, RATE and ADS.
        return preferences.getBoolean("PGENDER",false);
    }

    //this set the pgender state
    public void  setPGender(Boolean bool){

        openEditor();
        // A null Boolean throws NullPointerException when unboxed.
        editor.putBoolean("PGENDER",bool).commit();

    }

    public void setChatList(Integer purchase) {
        openEditor();
        // A null Integer throws NullPointerException when unboxed. getChatList reads the value
        // back with 0 as default.
        editor.putInt("CHATLIST",purchase).commit();
    }


    public  void setApp(String value){
        openEditor();
        editor.putString("APP",value).commit();

    }

    //set whether the user is purchased or not?
    public void setPurchase(boolean purchase) {
        openEditor();
        editor.putBoolean(purchaseKey,purchase).commit();
        // Set after the commit so the field matches what was stored.
        this.purchased=purchase;
    }

    //save contacts
    public boolean saveContacts(ArrayList<String> contacts){

        openEditor();

        // A null list throws NullPointerException here. Entries beyond the new size, left from an
        // earlier and longer list, stay in the file, but getContacts never reads them.
        editor.putInt("contact_size", contacts.size());
        Log.e("size save", String.valueOf(contacts.size()));
        for (int i = 0; i < contacts.size(); i++) {

            // Within one commit, removals are applied before puts, so the new value is kept. A
            // null entry is stored as a removal and reads back as "".
            editor.remove("name" + i);
            editor.putString("name" + i, contacts.get(i));
        }

        return editor.commit();
    }

    //this get the invite state if wanted
    public Boolean getInvite(){
        return preferences.getBoolean("INVITE",false);
    }

    //set the invite state
    public void  setInvite(Boolean bool){

        openEditor();
        editor.putBoolean("INVITE",bool).commit();

    }


    //set gender
    public void  setGender(String value){
        openEditor();
        editor.putString(genderKey,value).commit();
    }

    //this get the rate state if wanted
    public Boolean getRate(){
        return preferences.getBoolean("RATE",false);
    }

    //set the rate state
    public void  setRate(Boolean bool){

        openEditor();
        editor.putBoolean("RATE",bool).commit();

    }
    //set user id----------
    public void setUserId(String id) {
        openEditor();
        editor.putString(userIdKey,id).commit();
    }

    //this get the ads state if wanted
    public Boolean getAds(){
        return preferences.getBoolean("ADS",false);
    }

    //set the ads state
    public void  setAds(Boolean bool){

        openEditor();
        editor.putBoolean("ADS",bool).commit();
    }

    //set user status-----------
    public void setUserStatus(String status) {
        openEditor();
        editor.putString(userStatusKey, status).commit();
    }

    public  Integer getChatList(){
        return preferences.getInt("CHATLIST",0);
    }


    //set user profile pic url------------
    public void setUserPic(String url) {
        openEditor();
        editor.putString(userPicKey, url).commit();
    }


    //set app user id------------------
    public void setAppUserId(String id) {
        openEditor();
        editor.putString(appUserIdKey, id).commit();
    }

    public boolean isPurchased() {

        //is purchased return
        return preferences.getBoolean(purchaseKey, false);
    }



    //get the facebook token
    public String getFacebookToken() {
        // Returns "" when nothing is stored.
        return preferences.getString(facebookTokenKey,"");
    }

    //set username(name)
    public void setUsername(String username) {
        openEditor();
        editor.putString(usernameKey, username).commit();
    }

    public void setNickname(String nickname) { setUsername(nickname); }

    public void setFcmToken(String token) { setFirebaseToken(token); }

    //set the time of the last successful login
    public void setLoginTime(String time) {
        openEditor();
        editor.putString("login_time", time).commit();
    }




    public  String getUserId(){
        //return the user id
        return preferences.getString(userIdKey,"");
    }

    public  void setDevice(String value){
        openEditor();
        editor.putString("DEVICE",value).commit();

    }
    //get the app user id
    public String getAppUserId() {
        return preferences.getString(appUserIdKey,"");
    }

    //set user firebase token
    public void setFirebaseToken(String token) {
        openEditor();
        editor.putString(firebaseTokenKey, token).commit();
    }

    //get the user status
    public String getUserStatus() {
        return preferences.getString(userStatusKey,"");
    }

    //set user firebase uid
    public void setFirebaseUid(String uid) {
        openEditor();
        editor.putString(firebaseUidKey, uid).commit();
    }

    //get the user pic url
    public String getUserPic() {
        return preferences.getString(userPicKey,"");
    }

    public ArrayList<String> getContacts() {
        openEditor();
        // Reads exactly as many "name"+i entries as saveContacts last counted. With none saved, it
        // returns an empty list.
        int contactSize = preferences.getInt("contact_size", 0);
        Log.e("size got", String.valueOf(contactSize));
        ArrayList<String> arrayList = new ArrayList<String>();

        for (int i = 0; i < contactSize; i++) {
            String value;

            // A missing entry comes back as "".
            value = preferences.getString("name" + i, "");
            arrayList.add(value);
        }
        return arrayList;
    }

    public String getUsername() {

        //return the username
        return preferences.getString(usernameKey,"");
    }

    public  String getDevice(){
        return preferences.getString("DEVICE","");
    }



    public String getUserEmail() {

        //return user email
        return preferences.getString(userEmailKey,"not available");
    }
    //get firebase user token
    public String getFirebaseToken() {

        //return the firebase token
        return preferences.getString(firebaseTokenKey,"");
    }

    //get firebase user uid
    public String getFirebaseUid() {

        //return the firebase uid
        return preferences.getString(firebaseUidKey,"");
    }
}
