/*
 * Lists users, each row with a tappable body and an unfav button. Tapping a row stores the user in
 * ChatActivity.chatUser and starts ChatActivity. Tapping the button builds the updatefav URL from
 * the app user id and the user's thumbnail, then runs FavouriteUpdateTask, which POSTs to it off
 * the UI thread and removes the row when ResponseCode is "3". The url field and selectedPosition
 * are shared adapter state: the task reads selectedPosition when it is made and url when its
 * background work starts, so the click listener sets both before execute().
 */
package com.dralelor.chatapp.chatapplication.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.CircularImageView;
import com.dralelor.chatapp.chatapplication.UserPreferences;
import com.dralelor.chatapp.chatapplication.acties.ChatActivity;
import com.dralelor.chatapp.chatapplication.models.ChatMessage2;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserListAdapter extends RecyclerView.Adapter {

    private ArrayList<ChatMessage2> users;
    Activity activity;
    FirebaseUser firebaseUser;
    /**
     * Set by the unfav click just before each task starts; sendFavouriteUpdate reads it later, on
     * the background thread.
     */
    String url = "";
    UserPreferences session;
    /**
     * The row last bound or tapped. Each FavouriteUpdateTask keeps the index it was made with, and
     * handleResponse removes that row when the server reports success.
     */
    int selectedPosition = -1;


    public UserListAdapter(ArrayList<ChatMessage2> users, Activity activity) {
        this.users = users;
        this.activity = activity;
        session = new UserPreferences(this.activity);
        // Read once, when the adapter is made; getCurrentUser() is null if no one is signed in.
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
    }

    @Override
    public int getItemCount() {
        return users.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createUserViewHolder(parent, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindUser((UserViewHolder) holder, position);
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        ImageView unfavButton;
        LinearLayout rightLayout;
        RelativeLayout rootLayout;
        CircularImageView userImage;

        public UserViewHolder(View v) {
            super(v);

            nameText = (TextView) v.findViewById(R.id.firstLine);
            unfavButton = (ImageView) v.findViewById(R.id.unfav);
            rightLayout = (LinearLayout) v.findViewById(R.id.linear_right);
            rootLayout = (RelativeLayout) v.findViewById(R.id.relative_root);
            userImage = (CircularImageView) v.findViewById(R.id.user_imageview);

            // The unfav button and the right-hand panel are made visible here because binding
            // never changes their visibility.
            unfavButton.setVisibility(View.VISIBLE);
            rightLayout.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Both listeners capture position at bind time. After a removal, handleResponse's
     * notifyDataSetChanged rebinds every row, so the captured indexes match the list again.
     */
    public void bindUser(final UserViewHolder holder, final int position) {
        final ChatMessage2 user = users.get(position);

        holder.nameText.setText(user.name);
        // Binding also writes selectedPosition, so after scrolling it holds the last row bound
        // rather than a tapped one; the click listener sets it again before each task.
        selectedPosition = position;

        holder.unfavButton.setTag(users.get(position));
        holder.unfavButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedPosition = position;
                // updatefav is a format string filled with the app user id and then the user's
                // thumbnail.
                url = activity.getResources().getString(R.string.updatefav, session.getAppUserId(), user.thumbnail);
                new FavouriteUpdateTask().execute();
            }
        });

        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user is handed over through the static ChatActivity.chatUser, with an empty
                // "uid" extra.
                ChatActivity.chatUser = users.get(position);
                Intent intent = new Intent(activity, ChatActivity.class);
                intent.putExtra("uid", "");
                activity.startActivity(intent);
            }
        });

        // lastSeen is used as the image source, with avtar as the placeholder.
        Glide.with(activity)
                .load(user.lastSeen)
                .placeholder(R.drawable.avtar)
                .into(holder.userImage);
    }


    /**
     * Sends a POST to url. ResponseCode "3" removes removePosition, "4" shows the network
     * dialog, and any other code changes nothing.
     */
    public class FavouriteUpdateTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;
        String response = "";
        // Taken when the unfav tap makes the task: binding other rows overwrites selectedPosition.
        int removePosition = selectedPosition;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is only shown while the activity is not finishing, and handleResponse
            // checks the same thing before dismissing it.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Please wait");
            if (!activity.isFinishing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            return sendFavouriteUpdate(voids);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }

        protected String sendFavouriteUpdate(Void... params) {
            try {
                // UserListAdapter.this.url reads the adapter's field, which the local url shadows.
                URL url = new URL(UserListAdapter.this.url);
                // No request body is written; getInputStream sends the POST and throws an
                // IOException when the server answers with an error status.
                HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
                httpcon.setRequestMethod("POST");

                InputStream inputStream = new BufferedInputStream(httpcon.getInputStream());
                response = IOUtils.toString(inputStream, "UTF-8");
                inputStream.close();
                httpcon.disconnect();

                Log.w("GetFavService: ", "Url: " + url + " ---> Response:" + response);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                response = null;
                e.printStackTrace();
            }

            // Returns null only for an IOException other than MalformedURLException or
            // ProtocolException; those two leave the initial "". With "", the JSONObject
            // constructor in handleResponse throws JSONException, which is caught, so both failure
            // paths leave the list unchanged.
            return response;
        }

        protected void handleResponse(String response) {
            super.onPostExecute(response);
            try {
                if (!activity.isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A null response skips parsing, so a failed request leaves the list as it was and
                // shows no message.
                if (response == null) {
                    return;
                }
                final JSONObject jsonObject = new JSONObject(response);
                // A body without ResponseCode makes getString throw JSONException, which is caught
                // below just like malformed JSON.
                if (jsonObject.getString("ResponseCode").equals("3")) {
                    // remove(int) deletes by index, and removePosition was taken when the task was
                    // made.
                    users.remove(removePosition);
                    notifyDataSetChanged();
                } else if (jsonObject.getString("ResponseCode").equals("4")) {
                    showNoUsersDialog(activity.getResources().getString(R.string.network));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * message is the text itself, not a resource id. The dialog cannot be cancelled; only
     * the OK button closes it.
     */
    public void showNoUsersDialog(String message) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // A transparent window background leaves only the background of dialog_no_users visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_no_users);

        TextView text = (TextView) dialog.findViewById(R.id.dialog_text);
        text.setText(message);

        dialog.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public UserViewHolder createUserViewHolder(ViewGroup parent, int type) {
        // Uses list_users, the same layout PaginatedUserAdapter uses for its user rows; type is
        // ignored.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_users, parent, false);
        return new UserViewHolder(v);
    }

}
