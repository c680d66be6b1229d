/*
 * Turns the system close-system-dialogs broadcast into home-key and recent-apps calls on a
 * HomeKeyListener. setListener stores the listener and creates the inner receiver. register and
 * unregister act only once that receiver exists, so setListener must be called first. The receiver
 * is registered on the Context passed to the constructor. Each unregister should follow a matching
 * register, because Android rejects unregistering a receiver that is not registered.
 */
package com.dralelor.chatapp.chatapplication.apputils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class HomeKeyWatcher{
    private Context context;
    private IntentFilter filter;
    private HomeKeyListener listener;
    private SystemDialogReceiver receiver;

    public HomeKeyWatcher(Context context){
        this.context=context;
        filter=new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }
    //注册广播
    public void register(){
        if(receiver != null){
            context.registerReceiver(receiver, filter);
        }
    }
    //设置监听
    public void setListener(HomeKeyListener listener){
        this.listener=listener;
        // Each call replaces the receiver object, so register and unregister act on whichever
        // receiver the latest setListener created.
        receiver = new SystemDialogReceiver();
    }
    //取消注册
    public void unregister(){
        if(receiver != null){
            context.unregisterReceiver(receiver);
        }
    }

    public interface HomeKeyListener{
        void onHomeKey();
        void onRecentAppsOpened();
    }

    class SystemDialogReceiver extends BroadcastReceiver{
        final String REASON_KEY = "reason";
        final String GLOBAL_ACTIONS = "globalactions";
        final String RECENT_APPS = "recentapps";
        final String HOME_KEY = "homekey";


        /**
         * Receives "android.intent.action.CLOSE_SYSTEM_DIALOGS"; its "reason" extra
         * is "homekey" for the home key and "recentapps" for the recent apps key.
         */

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
                String reason = intent.getStringExtra(REASON_KEY);
                if(reason != null){
                    Log.e("hg","action:"+action+",reason:"+reason);
                    if(listener != null){
                        // Only "homekey" and "recentapps" reach the listener; any other reason is
                        // logged and ignored, and so is a broadcast without a reason.
                        if(reason.equals(HOME_KEY)){
                            listener.onHomeKey();
                        }else if(reason.equals(RECENT_APPS)){
                            listener.onRecentAppsOpened();
                        }
                    }
                }
            }
        }}
}
