/*
 * Shows users in a RecyclerView and asks for more as the list is scrolled near its end. A null
 * entry stands for a loading row: getItemViewType gives it typeProgress, so it gets the progress
 * layout, while every other entry is bound to list_users. The scroll listener added in the
 * constructor calls listener.onDone() and sets loading, and no further request fires until
 * resetLoading clears it. addUser and removeLastUser change the end of the list with item-level
 * notifications, while refresh redraws everything.
 */
package com.dralelor.chatapp.chatapplication.adapters;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.CircularImageView;
import com.dralelor.chatapp.chatapplication.apputils.Callback;
import com.dralelor.chatapp.chatapplication.models.ChatMessage2;

import java.util.ArrayList;

public class PaginatedUserAdapter extends RecyclerView.Adapter {

    Activity activity;
    private final int typeUser = 1;
    private final int typeProgress = 0;
    private int totalItemCount;
    private int lastVisibleIndex;
    /**
     * The number of rows left before the end at which a request fires. With 20 items, a request
     * fires once item 15 is the last visible, since 20 <= 15 + 5.
     */
    private int threshold = 5;
    private Callback listener;
    private ArrayList<ChatMessage2> users;
    private boolean loading;

    public PaginatedUserAdapter(ArrayList<ChatMessage2> users, RecyclerView recyclerView, Activity activity) {
        this.users = users;
        this.activity = activity;

        // Paging only works with a LinearLayoutManager. With any other layout manager no scroll
        // listener is added, so onDone is never called.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleIndex = layoutManager.findLastVisibleItemPosition();
                    // Ask the listener for more items once the end of the list comes near
                    if (!loading && totalItemCount <= lastVisibleIndex + threshold) {
                        if (listener != null) listener.onDone();
                        // loading is set even when there is no listener, so a listener set later
                        // hears nothing until resetLoading runs.
                        loading = true;
                    }
                }
            });
        }
    }

    private CharSequence getRelativeTime(String time) {
        long current = System.currentTimeMillis();
        long timestamp = Long.parseLong(time);

        return DateUtils.getRelativeTimeSpanString(timestamp, current, DateUtils.SECOND_IN_MILLIS);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (users.get(position) != null) {
            return typeUser;
        }
        return typeProgress;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == typeUser) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_users, parent, false);
            return new ItemViewHolder(v);
        }

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.progress_layout, parent, false);
        return new ProgressViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {

            final ChatMessage2 user = users.get(position);

            // email must be non-null; an empty email hides the second text line.
            if (user.email.length() > 0) {
                ((ItemViewHolder) holder).messageText.setVisibility(View.VISIBLE);
            } else {
                ((ItemViewHolder) holder).messageText.setVisibility(View.GONE);
            }

            ((ItemViewHolder) holder).messageText.setText(user.email);
            ((ItemViewHolder) holder).nameText.setText(user.name);
            // A timestamp of zero or less shows no time.
            if (user.timestamp > 0) {
                ((ItemViewHolder) holder).timeText.setText(getRelativeTime(String.valueOf(user.timestamp)));
            } else {
                ((ItemViewHolder) holder).timeText.setText("");
            }
            // unreadCount chooses the status icon: "1" in any case shows icon_online, and any
            // other value shows icon_offline. It must be non-null.
            if (user.unreadCount.equalsIgnoreCase("1")) {
                ((ItemViewHolder) holder).statusImage.setImageResource(R.drawable.icon_online);
            } else {
                ((ItemViewHolder) holder).statusImage.setImageResource(R.drawable.icon_offline);
            }
            // lastSeen is used as the image source, with the avtar placeholder showing until it
            // loads.
            Glide.with(activity)
                    .load(user.lastSeen)
                    .placeholder(R.drawable.avtar)
                    .into(((ItemViewHolder) holder).userImage);
            ((ItemViewHolder) holder).user = user;
        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public void addUser(ChatMessage2 message) {
        // index equals the current size, so the user is appended and notifyItemInserted animates
        // only that row.
        int index = users.size();
        users.add(index, message);
        notifyItemInserted(index);
    }

    public void resetLoading() {
        this.loading = false;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public ChatMessage2 getUser(int index) {
        // An index past the end returns null instead of throwing. A negative index still throws,
        // and a progress row also yields null.
        if (index > users.size() - 1) {
            return null;
        }
        return users.get(index);
    }

    public void removeLastUser() {
        // Removes whatever entry is last. On an empty list the index is -1 and remove throws
        // IndexOutOfBoundsException.
        int index = users.size() - 1;
        users.remove(index);
        notifyItemRemoved(index);
    }

    public ArrayList<ChatMessage2> getUsers() {
        // Returns the adapter's own list, so changes made through it show only after refresh().
        return users;
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView messageText, nameText, timeText;
        CircularImageView userImage;
        ImageView statusImage;

        public ChatMessage2 user;

        public ItemViewHolder(View v) {
            super(v);

            messageText = (TextView) v.findViewById(R.id.txtMessage);
            nameText = (TextView) v.findViewById(R.id.firstLine);
            timeText = (TextView) v.findViewById(R.id.time);
            userImage = (CircularImageView) v.findViewById(R.id.user_imageview);
            statusImage = (ImageView) v.findViewById(R.id.user_imageview_status);

            // Made visible once here, since binding only swaps its icon.
            statusImage.setVisibility(View.VISIBLE);
        }
    }


}
