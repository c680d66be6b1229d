/*
 * Handles incoming push messages in a(). When c() is non-null, its b() text goes out as a local
 * "pushNotification" broadcast with a sound; when the b() map is non-empty, the message goes to
 * handleDataMessage. handleDataMessage copies the sender fields into the "tempdata" preferences,
 * which NotificationHelper later reads for the notification id. It then picks the activity a tap
 * should open and hands the title, body and chosen Intent to NotificationHelper. No notification
 * is posted while the app is in the foreground and ChatActivity is either open on the sender or
 * has no chat user.
 */
package com.dralelor.chatapp.chatapplication.apputils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.dralelor.chatapp.chatapplication.acties.ChatActivity;
import com.dralelor.chatapp.chatapplication.acties.LoginMaleActivity;
import com.dralelor.chatapp.chatapplication.acties.MainActivityOne;
import com.dralelor.chatapp.chatapplication.UserPreferences;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    private NotificationHelper notifier;
    UserPreferences session;
    String userId = "";

    @Override
    public void a(com.google.firebase.messaging.b remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.a());
        Log.e(TAG, "Notification remoteMessage: " + remoteMessage);
        Log.e(TAG, "Notification getNotification: " + remoteMessage.c());

        if (remoteMessage == null)
            return;

        // Check if message contains a notification payload.
        if (remoteMessage.c() != null) {
            Log.e(TAG, "Notification Body: " + remoteMessage.c().b());
            Log.e(TAG, "Notification Body: " + remoteMessage.c().a());
            broadcastMessage(remoteMessage.c().b());
        }

        // Check if message contains a data payload.
        if (remoteMessage.b().size() > 0) {
            Log.e(TAG, "Data Payload: " + remoteMessage.b().toString());

            handleDataMessage(remoteMessage);
        }
    }

    /**
     * Sets launch flags on the chosen Intent and passes it to NotificationHelper, with "0" as the
     * timestamp argument and filePath as the media hint; the notification id itself comes from the
     * intent's "sentfbid" extra.
     */
    private void showNotification(Context context, String msgTitle, String message,String notiId,Intent intent,String filePath){
        notifier =new NotificationHelper(context);
        int flags;
        // While a ChatActivity instance is alive, SINGLE_TOP with CLEAR_TOP reuses an existing
        // instance of the target and finishes whatever sits above it. Otherwise CLEAR_TASK starts
        // the target in a fresh task and discards the old back stack.
        if(ChatActivity.getInstance() !=null)
            flags=Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP;
        else
            flags=Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK;
        intent.setFlags(flags);
        intent.putExtra("","");
        notifier.showNotification(msgTitle,message,notiId,intent,filePath);
    }

    private void handleDataMessage(com.google.firebase.messaging.b message) {
        Intent intent = null;
        String uid = "";
        String sentdevicetoken="";
        String name="";
        String sentfbid="";

        // Each field is read from the b() map by key; "title" serves both as the notification
        // title and as the sender name.
        userId=message.b().get("user_id");
        String title = message.b().get("title");
        String body = message.b().get("body");
        uid= message.b().get("senderid");
        String imageUrl = message.b().get("filepath");

        sentdevicetoken = message.b().get("sentdevicetoken");
        name = message.b().get("title");
        // A message without a title has an empty name, which the branches below send to login.
        if (name == null)
            name = "";
        sentfbid = message.b().get("sentfbid");
        session=new UserPreferences(MyFirebaseMessagingService.this);

        // These values are written before any routing because
        // NotificationHelper.showMediaNotification reads "sentfbid" back from "tempdata" to use
        // this message's sender as the notification id. commit makes the write synchronous.
        SharedPreferences myPref =getSharedPreferences("tempdata",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = myPref.edit();
        editor.putString("uid",uid);
        editor.putString("sentdevicetoken",sentdevicetoken);
        editor.putString("name",name);
        editor.putString("sentfbid",sentfbid);
        editor.commit();

        // This runs for every data message, whatever branch follows, so an open MainActivityOne
        // refreshes its chat list even when no notification is shown.
        if(MainActivityOne.getInstance()!=null){
            MainActivityOne.getInstance().updateChatFragment(true);
        }

        if (!NotificationHelper.isAppInBackground(getApplicationContext())) {

            // When ChatActivity is open on the sender (a case-insensitive match against uid), the
            // Intent is built but the method returns before showNotification. The message then
            // appears only in the open chat.
            if(ChatActivity.getInstance() !=null && ChatActivity.chatUser !=null)
            {
                if(ChatActivity.chatUser.id.equalsIgnoreCase(uid))
                {
                    // The same routing is used in every branch. An empty name goes to
                    // LoginMaleActivity, and a chat-list count of 10 or more goes to
                    // MainActivityOne. Below 10, a userId found in the contacts goes to
                    // ChatActivity, a count from 1 to 9 goes to MainActivityOne, and anything else
                    // goes to ChatActivity. For example, count 0 with an unknown sender opens
                    // ChatActivity, and count 4 opens MainActivityOne.
                    if(name.length()>0) {
                        if(session.getChatList()<10)
                        {
                            // These statics are set whenever the count is below 10 and before the
                            // target is chosen, so they change even on paths that return without a
                            // notification.
                            AppUtils.isLoading=true;
                            AppUtils.counter=session.getChatList();

                            if(session.getContacts().contains(userId))
                            {
                                intent= new Intent(MyFirebaseMessagingService.this, ChatActivity.class);
                            }
                            else if(AppUtils.counter<10 && AppUtils.counter!=0){
                                intent= new Intent(MyFirebaseMessagingService.this, MainActivityOne.class);
                            }
                            else{
                                intent= new Intent(MyFirebaseMessagingService.this, ChatActivity.class);
                            }
                        }
                        else
                        {
                            intent= new Intent(MyFirebaseMessagingService.this, MainActivityOne.class);
                        }
                    }
                    else{
                        intent= new Intent(MyFirebaseMessagingService.this, LoginMaleActivity.class);
                    }
                    intent.putExtra("user_id",userId);
                    intent.putExtra("message",body);
                    intent.putExtra("uid", uid);
                    intent.putExtra("sentdevicetoken", sentdevicetoken);
                    intent.putExtra("name", name);
                    intent.putExtra("sentfbid", sentfbid);
                    return;
                }
                else
                {
                    // When ChatActivity is open on another user, the same routing applies, the
                    // common extras are added after the branches, and a notification is shown.
                    if(name.length()>0) {
                        if(session.getChatList()<10)
                        {
                            AppUtils.isLoading=true;
                            AppUtils.counter=session.getChatList();
                            if(session.getContacts().contains(userId))
                            {
                                intent= new Intent(MyFirebaseMessagingService.this, ChatActivity.class);
                            }
                            else if(AppUtils.counter<10 && AppUtils.counter!=0){
                                intent= new Intent(MyFirebaseMessagingService.this, MainActivityOne.class);
                            }
                            else{
                                intent= new Intent(MyFirebaseMessagingService.this, ChatActivity.class);
                            }
                        }
                        else
                        {
                            intent= new Intent(MyFirebaseMessagingService.this, MainActivityOne.class);
                        }
                    }
                    else{
                        intent= new Intent(MyFirebaseMessagingService.this, LoginMaleActivity.class);
                    }
                    intent.putExtra("user_id",userId);
                    intent.putExtra("message",body);
                }
            }
            else if(ChatActivity.getInstance() !=null)
            {
                return;
            }
            else
            {
                Log.e("noti","chat null");
                if(name.length()>0) {
                    if(session.getChatList()<10)
                    {
                        AppUtils.isLoading=true;
                        AppUtils.counter=session.getChatList();

                        if(session.getContacts().contains(userId))
                        {
                            intent= new Intent(MyFirebaseMessagingService.this, ChatActivity.class);
                        }
                        else if(AppUtils.counter<10 && AppUtils.counter!=0){
                            intent= new Intent(MyFirebaseMessagingService.this, MainActivityOne.class);
                        }
                        else{
                            intent= new Intent(MyFirebaseMessagingService.this, ChatActivity.class);
                        }
                    }
                    else
                    {
                        intent= new Intent(MyFirebaseMessagingService.this, MainActivityOne.class);
                    }
                }
                else{
                    intent= new Intent(MyFirebaseMessagingService.this, LoginMaleActivity.class);
                }

                intent.putExtra("message", body);
                intent.putExtra("user_id",userId);
            }
            // This is reached by both notifying foreground branches; it repeats "message" and adds
            // "uid", which the "chat null" branch otherwise lacks.
            intent.putExtra("message", body);
            intent.putExtra("uid", uid);
        }
        else {


            // With the app in the background, the same routing applies and is followed by a
            // notification.
            if(name.length()>0) {
                if(session.getChatList()<10)
                {
                    AppUtils.isLoading=true;
                    AppUtils.counter=session.getChatList();

                    if(session.getContacts().contains(userId))
                    {
                        intent= new Intent(MyFirebaseMessagingService.this, ChatActivity.class);
                    }
                    else if(AppUtils.counter<10 && AppUtils.counter!=0){
                        intent= new Intent(MyFirebaseMessagingService.this, MainActivityOne.class);
                    }
                    else{
                        intent= new Intent(MyFirebaseMessagingService.this, ChatActivity.class);
                    }
                }
                else
                {
                    intent= new Intent(MyFirebaseMessagingService.this, MainActivityOne.class);
                }
            }
            else{
                intent= new Intent(MyFirebaseMessagingService.this, LoginMaleActivity.class);
            }
            intent.putExtra("message", body);
            intent.putExtra("uid", uid);
            intent.putExtra("user_id",userId);

        }
        // These extras are common to every path that reaches showNotification;
        // NotificationHelper.showNotificationMessage reads "sentfbid" from them for the
        // PendingIntent request code.
        intent.putExtra("sentdevicetoken", sentdevicetoken);
        intent.putExtra("name", name);
        intent.putExtra("sentfbid", sentfbid);

        // The "filepath" value only serves as the media hint: "photo" makes the notification line
        // read "photo", any other non-blank value makes it read "Audio", and a blank value shows
        // the body.
        showNotification(getApplicationContext(), title, body,"0",intent,imageUrl);


    }

    /**
     * The broadcast reaches only in-app LocalBroadcastManager receivers of "pushNotification"; the
     * sound plays whether or not any receiver handles it.
     */
    private void broadcastMessage(String msg) {
        Intent pushNotification = new Intent("pushNotification");
        pushNotification.putExtra("message", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
        // play notification sound
        NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
        notificationHelper.playSound();
    }
}
