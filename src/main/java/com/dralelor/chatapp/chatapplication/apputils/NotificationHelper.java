/*
 * Builds and posts chat notifications and offers related helpers. showNotification goes through
 * showNotificationMessage, which makes a PendingIntent from the caller's Intent, keyed by its
 * "sentfbid" extra. It then posts a big-picture notification when a web image URL yields a bitmap,
 * and an inbox-style media notification otherwise. The media path takes its notification id from
 * "sentfbid" in the "tempdata" preferences written by the messaging service, so a newer message
 * from the same sender replaces the older notification. isAppInBackground, cancelAllNotifications,
 * downloadBitmap and playSound are standalone helpers.
 */
package com.dralelor.chatapp.chatapplication.apputils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.dralelor.chatapp.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class NotificationHelper {

    private static String TAG = "c";
    private Context context;


    /**
     * Matches digit-only strings, including the empty string, which is why showMediaNotification
     * also checks for empty.
     */
    String NUMERIC_PATTERN = "^[0-9]*$";







    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Posts a big-picture notification with the HTML-stripped message as its summary; the id is
     * fixed at 101, so each new big-picture notification replaces the previous one.
     */
    private void showBigPictureNotification(Bitmap picture, NotificationCompat.Builder builder, int img, String title, String message, String timeStamp, PendingIntent resultPendingIntent,
                                            Uri alarmSound){

        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.setBigContentTitle(title);
        bigPictureStyle.setSummaryText(Html.fromHtml(message).toString());
        bigPictureStyle.bigPicture(picture);
        Notification notification;

            notification = builder.setSmallIcon(R.drawable.icon_with_border)
                    .setTicker(title)
                    .setWhen(0L)
                    .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentIntent(resultPendingIntent)
                    .setSound(alarmSound)
                    .setStyle(bigPictureStyle)
                    .setSmallIcon(R.drawable.icon_with_border)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), img))
                    .setContentText(message)
                    .build();


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(101, notification);
    }


    /**
     * Builds a one-line inbox notification whose text depends on filepath: "photo" in any letter
     * case gives "photo", any other non-blank value gives "Audio", and a blank value gives the
     * message itself.
     */
    private void showMediaNotification(NotificationCompat.Builder builder, int img, String title, String message, String timeStamp,
                                       PendingIntent resultPendingIntent, Uri alarmSound, String filepath){

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        Log.e("imagepath",filepath);
        String content="";

        if(filepath.trim().length()>0) {
            if(filepath.equalsIgnoreCase("photo"))
            content = "photo";
            else
                content = "Audio";

        }
        else
        {
            content=message;
        }
        Log.e("imagepath",content);
        inboxStyle.addLine(content);
        Notification notification;

        notification = builder.setSmallIcon(R.drawable.icon_with_border)
                .setTicker(title)
                .setWhen(0L)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(resultPendingIntent)
                .setSound(alarmSound)
                .setStyle(inboxStyle)
                .setSmallIcon(R.drawable.icon_with_border)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), img))
                .setContentText(content)
                .build();

        // The id comes from "tempdata" rather than from the intent, so it must be written before
        // this call; an empty or non-numeric value posts nothing.
        SharedPreferences myPref =context.getSharedPreferences("tempdata",Context.MODE_PRIVATE);
        String sentfbid = myPref.getString("sentfbid","");

        if(!sentfbid.equals("") && sentfbid.matches(NUMERIC_PATTERN)){
            // Values beyond the int range keep only their low 32 bits: "12345678901" becomes
            // -539222987.
            int id=(int)Long.valueOf(sentfbid).longValue();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id, notification);
        }
    }

    // Returns true unless a foreground process of this app is found
    public static boolean isAppInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Up to KITKAT_WATCH, getRunningTasks(1) gives the top task, and the app counts as
        // foreground if its top activity belongs to this package. Later versions instead scan
        // processes marked IMPORTANCE_FOREGROUND for this package name.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
            if(task.get(0).topActivity.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        } else {
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String packageName : processInfo.pkgList) {
                        if (packageName.equals(context.getPackageName())) {
                            isInBackground = false;
                        }

                    }
                }
            }
        }
        return isInBackground;
    }

    /**
     * Cancelling all notifications
     *
     * @param context -Application context
     */
    public static void cancelAllNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Opens the URL, decodes its stream into a Bitmap and returns it. An I/O error returns null,
     * and decodeStream itself returns null for undecodable data, which callers treat the same way.
     */
    public Bitmap downloadBitmap(String url) {
        HttpURLConnection urlConnection = null;
        Bitmap image;
        try {

            URL uri  = new URL(url);

            urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.connect();
            InputStream input = urlConnection.getInputStream();
            image = BitmapFactory.decodeStream(input);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return image;
    }

    /**
     * Plays res/raw "notification". Any exception is printed and leaves no sound.
     */
    public void playSound() {
        try {
            Uri notification = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification");
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();

        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * This passes a null imageUrl, so every call through here takes the media-notification path
     * followed by playSound.
     */
    public void showNotification(String title, String message, String timeStamp,Intent i,String filepath) {
        showNotificationMessage(title, message, timeStamp, i, null,filepath);
    }


    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent, String imageUrl,String filepath) {

        Log.e(TAG, "showNotificationMessage called");
        Log.e(TAG, "showNotificationMessage Timestamp: " + System.currentTimeMillis() / 1000);
        // The caller's intent must carry "sentfbid" as a decimal string. It is narrowed to int the
        // same way as in showMediaNotification and used as the PendingIntent request code.
        int id=(int)Long.valueOf(intent.getExtras().getString("sentfbid")).longValue();

        // notification icon
        final int icon = R.drawable.icon;

        // FLAG_CANCEL_CURRENT drops any existing matching PendingIntent with the same request
        // code, so the notification opens with the newest message's extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity( context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context);

        Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification");

        // if there is an image
        if (!TextUtils.isEmpty(imageUrl)) {
            if (imageUrl != null && imageUrl.length() > 4 && Patterns.WEB_URL.matcher(imageUrl).matches()) {
                Bitmap bitmap = downloadBitmap(imageUrl);

                if (bitmap != null) {
                    showBigPictureNotification(bitmap, builder, icon, title, message, timeStamp, resultPendingIntent, alarmSound);
                } else {
                    showMediaNotification(builder, icon, title, message, timeStamp, resultPendingIntent, alarmSound,filepath);
                }
            }
        } else {
            // playSound runs here in addition to the sound set on the builder.
            showMediaNotification(builder, icon, title, message, timeStamp, resultPendingIntent, alarmSound,filepath);
            playSound();
        }
    }


}
