/*
 * Static helpers the screens share: network checks, dialogs and toasts, keyboard hiding, text
 * faces, time formatting and a shuffled range of numbers. The helpers keep no state between calls.
 * Only isLoading, counter and pageSize persist, and they are plain statics that live as long as
 * the process, so a change made by one screen is seen by every other.
 */
package com.dralelor.chatapp.chatapplication.apputils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dralelor.chatapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Shared helpers and the chat counter state. counter holds the number of chat partners; once it
 * reaches pageSize only purchased sessions open new chats.
 */
public class AppUtils {

    public static boolean isLoading = false;
    /**
     * Static, so the count survives screen changes but starts again at 0 when the process
     * restarts.
     */
    public static int counter = 0;
    public static int pageSize = 100;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and a null active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * With closeScreen true, dismissing the dialog (OK or back) finishes the calling activity.
     */
    public static void showNoInternetDialog(final Context context, final boolean closeScreen) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.connection_msg)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // The listener runs however the dialog closes; with a context that is not an Activity,
        // such as the application, closing only dismisses the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (closeScreen && context instanceof Activity)
                    ((Activity) context).finish();
            }
        });
        dialog.show();
    }

    public static void hideKeyboard(Context context, View view) {
        // The token ties the request to view's window, so view must be attached to a window for
        // the keyboard to close.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void setBoldFont(TextView textView, Context context) {
        // Uses the platform's default bold face, so no font asset is loaded.
        textView.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public static void setRegularFont(TextView textView, Context context) {
        textView.setTypeface(Typeface.DEFAULT);
    }

    /**
     * Milliseconds as a decimal string to "yyyy-MM-dd HH:mm:ss". Anything else gives "", which the
     * caller's parse rejects.
     */
    public static String formatTimestamp(String millis) {
        try {
            // trim lets padded input such as " 1500 " parse; the pattern uses the device's time
            // zone and default locale, so "0" gives "1970-01-01 00:00:00" only in UTC.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(millis.trim())));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * The last-seen text for a user last online at then, e.g. "Last seen 5 minutes ago".
     */
    public static String timeAgo(Date then, Date now) {
        // SECOND_IN_MILLIS as the minimum resolution lets spans under a minute read in seconds; a
        // then later than now gives a future phrase instead of a past one.
        return "Last seen " + DateUtils.getRelativeTimeSpanString(then.getTime(), now.getTime(), DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * The numbers from start to end, both included, in random order.
     */
    public static List<Integer> shuffledRange(int start, int end) {
        List<Integer> numbers = new ArrayList<Integer>();
        // The bound is inclusive, so 1..3 gives three numbers such as [2, 3, 1]; start greater
        // than end gives an empty list.
        for (int i = start; i <= end; i++)
            numbers.add(i);
        Collections.shuffle(numbers);
        return numbers;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
