/*
 * Shows a chat conversation in a RecyclerView, one row per ChatMessage. Each row uses one of six
 * layouts, chosen by whether the message has an image URL, an audio URL or only text, and by
 * whether currentUid sent it. getItemViewType picks the type, createMessageViewHolder inflates the
 * matching layout, and bindMessage fills in the text, the relative time and the image or audio
 * controls. One MediaPlayer shared by all rows plays a single clip at a time, and playingPosition
 * records which row it belongs to. The play button listener, playAudio and bindMessage together
 * keep each row's play or stop icon in line with that state. addMessage and updateLastMessage edit
 * the list and then redraw every row.
 */
package com.dralelor.chatapp.chatapplication.adapters;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.google.firebase.b.h;
import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.acties.FullScreenActivity;
import com.dralelor.chatapp.chatapplication.models.ChatMessage;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.util.ArrayList;

/**
 * messages is the list passed to the constructor, not a copy, so anyone else holding that list
 * sees the changes addMessage and updateLastMessage make.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter {

    com.google.firebase.b.c storage;
    h storageRef;
    Activity activity;
    String currentUid = "";
    /**
     * Index of the row whose clip was last started. It starts at 0, but bindMessage still shows a
     * play icon on row 0 then, because isPlaying() is false.
     */
    int playingPosition = 0;
    /**
     * Made here, then released and replaced by a new instance on every playAudio call, so its
     * listeners always belong to the latest clip.
     */
    MediaPlayer mediaPlayer;
    private ArrayList<ChatMessage> messages;

    public ChatMessageAdapter(ArrayList<ChatMessage> messages, String currentUid, Activity activity, String otherUid) {
        this.messages = messages;
        this.currentUid = currentUid;

        // storageRef is built once here; loadImage passes each tokenless path's last segment to
        // storageRef.a and loads the result.
        storage = com.google.firebase.b.c.a();
        storageRef = storage.a("gs://storage-bucket.example").a("images");

        this.activity = activity;
        mediaPlayer = new MediaPlayer();
    }

    /**
     * time must be a decimal millisecond count, or Long.parseLong throws NumberFormatException.
     * Resolution is one second, so a timestamp 30 seconds before now reads as "30 seconds ago".
     */
    private CharSequence getRelativeTime(String time) {
        long current = System.currentTimeMillis();
        long timestamp = Long.parseLong(time);

        return DateUtils.getRelativeTimeSpanString(timestamp, current, DateUtils.SECOND_IN_MILLIS);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    // 0/1: text, 2/3: image, 4/5: audio; the even type is used for the current user's own messages
    @Override
    public int getItemViewType(int position) {
        ChatMessage msg = messages.get(position);

        // imageUrl is tested before audioUrl, so a message with both is shown as an image. Both
        // fields must be non-null, and the sender match ignores case.
        if (msg.imageUrl.length() > 0) {
            if (currentUid.equalsIgnoreCase(msg.senderId)) {
                return 2;
            }
            return 3;
        } else if (msg.audioUrl.length() > 0) {
            if (currentUid.equalsIgnoreCase(msg.senderId)) {
                return 4;
            }
            return 5;
        } else {
            if (currentUid.equalsIgnoreCase(msg.senderId)) {
                return 0;
            }
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createMessageViewHolder(parent, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast always holds, because createMessageViewHolder returns a MessageViewHolder for
        // every type.
        bindMessage((MessageViewHolder) holder, position);
    }

    /**
     * One holder serves all six layouts. The constructor sets click listeners on chatImage and
     * audioPlayButton without null checks, and bindMessage writes messageText and timeText on
     * every row, so each layout must contain those four views.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout chatRoot;

        EmojiconTextView messageText;
        TextView timeText;
        ImageView chatImage, audioPlayButton;
        RelativeLayout audioRoot;
        LinearLayout audioLayout;
        CircleProgressView audioProgress;

        public MessageViewHolder(View v) {
            super(v);

            if (v != null) {
                messageText = (EmojiconTextView) v.findViewById(R.id.txtMessage);
                timeText = (TextView) v.findViewById(R.id.timestamp);
                chatImage = (ImageView) v.findViewById(R.id.img_chat);
                audioPlayButton = (ImageView) v.findViewById(R.id.image_audio_play);
                chatRoot = (RelativeLayout) v.findViewById(R.id.chat_root);
                audioRoot = (RelativeLayout) v.findViewById(R.id.relative_audio);
                audioLayout = (LinearLayout) v.findViewById(R.id.linear_audio_play);
                audioProgress = (CircleProgressView) v.findViewById(R.id.circleView);

                chatImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getAdapterPosition();
                        ChatMessage message = messages.get(position);
                        // Only image rows open the full-screen view, and the image URL goes along
                        // as the "url" extra.
                        if (message.imageUrl.length() > 0) {
                            Intent intent = new Intent(activity, FullScreenActivity.class);
                            intent.putExtra("url", message.imageUrl);
                            activity.startActivity(intent);
                        }
                    }
                });

                audioPlayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getAdapterPosition();
                        ChatMessage message = messages.get(position);

                        // Values of 25 characters or fewer are not played; this is the same
                        // cut-off bindMessage uses to hide the player. A tap on a row with a
                        // 20-character value does nothing.
                        if (message.audioUrl.length() > 25) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                                // After stop(), isPlaying() is false, so the rebind resets every
                                // audio row but a clip playing by then to its play icon.
                                notifyDataSetChanged();
                                // A tap on another row stops the old clip and starts this one. A
                                // tap on the row that was playing leaves playback stopped and puts
                                // its play icon back.
                                if (playingPosition != position) {
                                    playingPosition = position;
                                    playAudio(message.audioUrl, audioPlayButton, message.senderId);
                                } else {
                                    if (currentUid.equalsIgnoreCase(message.senderId)) {
                                        audioPlayButton.setImageResource(R.drawable.play_audio);
                                    } else {
                                        audioPlayButton.setImageResource(R.drawable.black_player);
                                    }
                                }
                            } else {
                                playingPosition = position;
                                // The stop icon is set first, so playAudio can put the play icon
                                // back when the clip cannot be loaded.
                                if (currentUid.equalsIgnoreCase(message.senderId)) {
                                    audioPlayButton.setImageResource(R.drawable.stop_audio);
                                } else {
                                    audioPlayButton.setImageResource(R.drawable.stop_black);
                                }
                                playAudio(message.audioUrl, audioPlayButton, message.senderId);
                            }
                        }

                    }
                });
            }
        }
    }

    public void bindMessage(final MessageViewHolder holder, int position) {
        // Every row gets its text and time. Image rows then start a load and audio rows set their
        // controls, while plain text rows need nothing more.
        final ChatMessage message = messages.get(position);

        holder.messageText.setText(message.text);
        // The long timestamp becomes a string here, and getRelativeTime parses it back.
        holder.timeText.setText(getRelativeTime(String.valueOf(message.timestamp)));

        if (message.imageUrl.length() > 0) {
            loadImage(message.imageUrl, holder.chatImage);
        } else if (message.audioUrl.length() > 0) {
            // Audio rows show the audio URL itself in messageText, replacing message.text.
            holder.messageText.setText(message.audioUrl);
            // Short audio values show the progress view instead of the player
            if (message.audioUrl.length() > 25) {
                holder.audioLayout.setVisibility(View.VISIBLE);
                holder.audioProgress.setVisibility(View.GONE);
            } else {
                holder.audioProgress.setVisibility(View.VISIBLE);
                holder.audioLayout.setVisibility(View.GONE);
            }

            // The row whose clip plays shows its stop icon and every other row its play icon,
            // whichever holder a rebind gives them.
            if (mediaPlayer != null && (position != playingPosition || !mediaPlayer.isPlaying())) {
                if (currentUid.equalsIgnoreCase(message.senderId)) {
                    holder.audioPlayButton.setImageResource(R.drawable.play_audio);
                } else {
                    holder.audioPlayButton.setImageResource(R.drawable.black_player);
                }
            } else if (currentUid.equalsIgnoreCase(message.senderId)) {
                holder.audioPlayButton.setImageResource(R.drawable.stop_audio);
            } else {
                holder.audioPlayButton.setImageResource(R.drawable.stop_black);
            }
        }
    }


    /**
     * Appends at the end and redraws all rows rather than notifying a single insertion.
     */
    public void addMessage(ChatMessage message) {
        messages.add(message);
        notifyDataSetChanged();
    }

    public void loadImage(String path, ImageView image) {
        // A null ImageView makes this a no-op, so no load is started.
        if (image == null) {
            return;
        }

        int drawable = 0;
        // The placeholder depends only on the path length: a 40-character URL gets
        // image_uploading, while a 6-character value gets image_uploading_upload.
        if (path.length() > 10) {
            drawable = R.drawable.image_uploading;
        } else {
            drawable = R.drawable.image_uploading_upload;
        }

        DrawableTypeRequest imageLoader;

        // Paths without a download token are loaded through the storage reference
        if (!path.contains("token")) {
            // Only the text after the last '/' is used, so "chat/abc.jpg" gives "abc.jpg"; a path
            // without any '/' is used whole.
            String[] segments = path.split("/");
            String localImage = segments[segments.length - 1];
            h ref = storageRef.a(localImage);
            // This branch hands the reference to Glide with the model loader passed to using().
            // Paths containing "token" go to Glide as plain URLs.
            imageLoader = Glide.with(image.getContext())
                    .using(new com.c.a.a.a.a_2())
                    .load(ref);
        } else {
            imageLoader = Glide.with(image.getContext()).load(path);
        }

        // Both override sizes read chat_image_height, so the image is fitted into a square of that
        // side.
        imageLoader.override(
                activity.getResources().getInteger(R.integer.chat_image_height),
                activity.getResources().getInteger(R.integer.chat_image_height)
        )
                .fitCenter()
                .placeholder(drawable)
                .into(image);

    }

    public void playAudio(final String url, final ImageView button, final String senderUid) {
        // If setDataSource or prepareAsync throws, the button gets its play icon back.
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                notifyDataSetChanged();
            }
            // Releasing and recreating the player drops the old data source and listeners; calling
            // setDataSource on a player that already has a source throws IllegalStateException.
            mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(url);
            // prepareAsync() returns at once, so a remote clip buffers off the UI thread. The clip
            // starts once the source is ready, and the rebind shows its row's stop icon.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    notifyDataSetChanged();
                }
            });
            mediaPlayer.prepareAsync();

            // The stop icon is set on the tapped button right away, before the clip has been
            // prepared.
            if (currentUid.equalsIgnoreCase(senderUid)) {
                button.setImageResource(R.drawable.stop_audio);
            } else {
                button.setImageResource(R.drawable.stop_black);
            }
            // The listener is set on the new instance and restores the play icon on the button of
            // the row that was clicked. It also runs when the clip fails to prepare or play, as no
            // error listener is set.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if (currentUid.equalsIgnoreCase(senderUid)) {
                        button.setImageResource(R.drawable.play_audio);
                    } else {
                        button.setImageResource(R.drawable.black_player);
                    }
                }
            });
        } catch (Exception e) {
            if (currentUid.equalsIgnoreCase(senderUid)) {
                button.setImageResource(R.drawable.play_audio);
            } else {
                button.setImageResource(R.drawable.black_player);
            }
        }
    }


    public void updateLastMessage(ChatMessage message) {
        // The list must not be empty: with no messages the index is -1 and ArrayList.set throws
        // IndexOutOfBoundsException.
        messages.set(getItemCount() - 1, message);
        notifyDataSetChanged();
    }


    public MessageViewHolder createMessageViewHolder(ViewGroup parent, int viewType) {
        // Even types inflate the right-hand layouts and odd types the left-hand ones; any type
        // outside 0 to 4 falls through to the left audio layout.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_right, parent, false);
            return new MessageViewHolder(v);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_left, parent, false);
            return new MessageViewHolder(v);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_right_img, parent, false);
            return new MessageViewHolder(v);
        } else if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_left_img, parent, false);
            return new MessageViewHolder(v);
        } else if (viewType == 4) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_right_audio, parent, false);
            return new MessageViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_left_audio, parent, false);
            return new MessageViewHolder(v);
        }
    }

    public ChatMessage getMessage(int index) {
        return messages.get(index);
    }


}
