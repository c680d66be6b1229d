/*
 * Lists recent chats in a RecyclerView with a single row layout, showing each RecentChat's
 * nickname and picture. bindChat loads user_pic through Glide with the avtar placeholder. When
 * user_pic is empty, it cancels any load left on the recycled view and shows avtar directly.
 */
package com.dralelor.chatapp.chatapplication.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.CircularImageView;
import com.dralelor.chatapp.chatapplication.model.RecentChat;

import java.util.ArrayList;

public class RecentChatAdapter extends RecyclerView.Adapter {

    private ArrayList<RecentChat> chats;

    Activity activity;

    public RecentChatAdapter(ArrayList<RecentChat> chatList, Activity activity) {
        this.chats = chatList;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // type is always 0 here, because getItemViewType is not overridden; createChatViewHolder
        // ignores it anyway.
        return createChatViewHolder(parent, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createChatViewHolder only makes RecentChatViewHolder instances.
        bindChat((RecentChatViewHolder) holder, position);
    }


    public class RecentChatViewHolder extends RecyclerView.ViewHolder {

        TextView nameText, timeText;
        LinearLayout rightLayout;
        CircularImageView userImage;

        public RecentChatViewHolder(View v) {
            super(v);

            nameText = (TextView) v.findViewById(R.id.firstLine);
            timeText = (TextView) v.findViewById(R.id.time);
            rightLayout = (LinearLayout) v.findViewById(R.id.linear_right);
            userImage = (CircularImageView) v.findViewById(R.id.user_imageview);
        }
    }

    public void bindChat(final RecentChatViewHolder holder, int position) {
        final RecentChat chat = chats.get(position);

        holder.nameText.setText(chat.nickname);

        // user_pic must be non-null. When it is empty, no load call is made for this row, and a
        // reused row drops its earlier load for the placeholder.
        if (chat.user_pic.length() > 0) {
            Glide.with(activity)
                    .load(chat.user_pic)
                    .placeholder(R.drawable.avtar)
                    .into(holder.userImage);
        } else {
            Glide.clear(holder.userImage);
            holder.userImage.setImageResource(R.drawable.avtar);
        }
    }

    public RecentChatViewHolder createChatViewHolder(ViewGroup parent, int type) {
        // The view is inflated against parent without being attached, so the layout params on the
        // root of list_recent_users take effect.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_recent_users, parent, false);
        return new RecentChatViewHolder(v);
    }

}
