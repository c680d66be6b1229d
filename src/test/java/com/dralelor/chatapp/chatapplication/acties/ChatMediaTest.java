/*
 * Drives ChatActivity from the signed-in user's side through its media menu. Each test opens the
 * chat with bob, picks an image, camera photo or audio clip through the recorded picker intents
 * and feeds back a result. It then checks the message list, the database node at user/<chatKey>
 * and the row's views. Picker results go in through receiveResult, uploads and Glide loads are
 * awaited with runUntil, and playback is checked through the players ShadowMediaPlayer records and
 * the media info registered for each link. The tests read chatKey, messageAdapter,
 * messageRecycler, bottomLayout and filePath directly from the activity.
 */
package com.dralelor.chatapp.chatapplication.acties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.AppTestBase;
import com.dralelor.chatapp.chatapplication.UserPreferences;
import com.dralelor.chatapp.chatapplication.models.ChatMessage;
import com.dralelor.chatapp.chatapplication.models.ChatMessage2;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Images and audio in the chat, through the pickers, the storage stand-in and the message list. */
public class ChatMediaTest extends AppTestBase {
    private static final int PHOTO_COLOR = 0xFF00AA55;

    /** Signs in as "ann" and opens the chat with "bob" as the users list does. */
    private ChatActivity openChat() throws Exception {
        FirebaseAuth.getInstance().c();
        // The current user appears asynchronously, so the test waits before reading the user's
        // uid.
        assertTrue(waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null, 10000));
        UserPreferences prefs = new UserPreferences(app());
        prefs.setUsername("ann");
        prefs.setFirebaseUid(FirebaseAuth.getInstance().getCurrentUser().a());
        // Uses the five-argument constructor, so by ChatMessage2's mapping imageUrl is "bobToken",
        // recipientId "2" and deviceToken "0" (no last-seen time); thumbnail "2" is bob's server
        // user id.
        ChatMessage2 bob = new ChatMessage2("bobUid", "bob", "bobToken", "2", "0");
        bob.setThumbnail("2");
        // Set before the activity is built, since the chat partner comes through this static
        // field; the intent carries only an empty uid.
        ChatActivity.chatUser = bob;
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app(), ChatActivity.class).putExtra("uid", "")).setup();
        // chatKey starts empty and is filled in asynchronously; every database check below reads
        // user/<chatKey>.
        assertTrue(waitFor(() -> c.get().chatKey.length() > 0, 10000));
        return c.get();
    }

    /** Runs the main looper with its clock moving on, as uploads and animations take time, until the condition holds (10 s at most). */
    private static boolean runUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // idleFor moves the looper clock 100 ms each round, so delayed posts and animations
            // run; waitFor's plain idle runs only what is already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return true;
        }
        return false;
    }

    /** Taps the media button, then a menu item; returns the picker it starts. */
    private static ShadowActivity.IntentForResult pick(ChatActivity a, int item) {
        a.findViewById(R.id.buttonmedia).performClick();
        a.findViewById(item).performClick();
        // Null when the menu item started nothing, which the camera test relies on.
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** Lets the menu's closing animation end (LEGACY graphics: NATIVE runs no reveal animation to its end). */
    private static void menuClosed(ChatActivity a) throws Exception {
        // Each pick opens the menu again, so the next step waits here until bottomLayout is GONE.
        assertTrue(runUntil(() -> a.bottomLayout.getVisibility() == View.GONE));
    }

    private static File photo(File file) throws Exception {
        // 60x20 gives the 3:1 shape that isPhoto looks for.
        Bitmap bitmap = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PHOTO_COLOR);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A 200 kB clip: the upload sends it in four chunks. */
    private static Uri clip() throws Exception {
        File clip = new File(app().getCacheDir(), "clip.mp3");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[200000]);
        }
        return Uri.fromFile(clip);
    }

    private static View row(ChatActivity a, int position) {
        // A position that is not laid out has no holder and throws here, so callers wait for
        // layout first.
        return a.messageRecycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean shows(ImageView view, int drawable) {
        // Compares constant states, because two drawables loaded from the same resource are
        // separate objects that share one constant state.
        return view.getDrawable().getConstantState().equals(app().getDrawable(drawable).getConstantState());
    }

    @Test
    public void galleryImageIsUploadedShownAndOpensFullScreen() throws Exception {
        ChatActivity a = openChat();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult gallery = pick(a, R.id.menu_gallery);
        assertEquals(3111, gallery.requestCode);
        File picked = photo(new File(app().getCacheDir(), "picked.png"));

        // The picked file's URI comes back as the result's data, as a gallery answers.
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The message first appears with a placeholder link; once the upload ends, its imageUrl
        // holds a link containing "token".
        assertTrue(runUntil(() -> a.messageAdapter.getItemCount() == 1 && a.messageAdapter.getMessage(0).imageUrl.contains("token")));
        String link = a.messageAdapter.getMessage(0).imageUrl;
        // The link points at a local file whose length matches the picked one, so the upload
        // copied every byte.
        assertEquals(picked.length(), new File(Uri.parse(link).getPath()).length());
        // The stored chat node must carry the final link as well, not only the adapter.
        assertTrue(String.valueOf(dbValue("user/" + a.chatKey)).contains(link));

        ImageView image = (ImageView) row(a, 0).findViewById(R.id.img_chat);
        // Glide loads asynchronously and shows a placeholder first, so the test waits for the 3:1
        // bitmap.
        assertTrue(runUntil(() -> isPhoto(loaded(image.getDrawable()))));
        image.performClick();
        Intent full = shadowOf(app()).getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName(), full.getComponent().getClassName());
        // The started intent alone must be enough for FullScreenActivity to load the same picture.
        FullScreenActivity screen = Robolectric.buildActivity(FullScreenActivity.class, full).setup().get();
        assertTrue(runUntil(() -> isPhoto(loaded(screen.photoView.getDrawable()))));
    }

    /** The picture Glide put in place of the placeholder (it fades it in over it), or null while the placeholder shows. */
    private static Bitmap loaded(Drawable drawable) {
        // Layer 1 of the TransitionDrawable is the new picture fading in over layer 0.
        if (drawable instanceof TransitionDrawable) drawable = ((TransitionDrawable) drawable).getDrawable(1);
        return drawable instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) drawable).getBitmap() : null;
    }

    /** Whether the bitmap has the picked photo's 3:1 shape (fitted to the requested size), which no placeholder has. */
    private static boolean isPhoto(Bitmap bitmap) {
        // The tolerance allows 2 pixels of rounding; for example, a 60x20 photo scaled to 300 wide
        // becomes 300x100, and 300 - 3*100 is 0.
        return bitmap != null && Math.abs(bitmap.getWidth() - 3 * bitmap.getHeight()) < 3;
    }

    @Test
    public void cameraNeedsStorageAndUploadsOnlyATakenPhoto() throws Exception {
        ChatActivity a = openChat();
        a.findViewById(R.id.buttonmedia).performClick();
        a.findViewById(R.id.menu_camera).performClick();
        // Without storage permission the tap starts only request code 1 and asks for
        // WRITE_EXTERNAL_STORAGE; no camera intent follows.
        assertEquals(1, shadowOf(a).getNextStartedActivityForResult().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // Tapping the media button again closes the menu that stayed open.
        a.findViewById(R.id.buttonmedia).performClick();
        menuClosed(a);

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult camera = pick(a, R.id.menu_camera);
        menuClosed(a);
        assertEquals(4222, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        // Two seconds of looper time let any delayed work run, so a count of 0 shows that a
        // cancelled capture sends nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, a.messageAdapter.getItemCount());

        camera = pick(a, R.id.menu_camera);
        menuClosed(a);
        // The photo is written to the activity's filePath; the OK result carries no data, so the
        // upload has to read that file.
        File taken = photo(new File(a.filePath));
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(runUntil(() -> a.messageAdapter.getItemCount() == 1 && a.messageAdapter.getMessage(0).imageUrl.contains("token")));
        assertEquals(taken.length(), new File(Uri.parse(a.messageAdapter.getMessage(0).imageUrl).getPath()).length());
    }

    @Test
    public void audioUploadsWithProgressThenPlaysAndStops() throws Exception {
        final List<MediaPlayer> players = new ArrayList<>();
        // Records every player the app creates, so the test can reach the one that is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ChatActivity a = openChat();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult audio = pick(a, R.id.menu_audio);
        assertEquals("audio/*", audio.intent.getType());

        shadowOf(a).receiveResult(audio.intent, Activity.RESULT_OK, new Intent().setData(clip()));
        // One idle adds the message with its placeholder while the upload is still running.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, a.messageAdapter.getItemCount());
        assertEquals("Audio uploading...", a.messageAdapter.getMessage(0).audioUrl);
        // Nested scrolling is off while the upload runs and comes back on once it ends.
        assertFalse(a.messageRecycler.isNestedScrollingEnabled());
        assertTrue(runUntil(() -> a.messageAdapter.getMessage(0).audioUrl.contains("token")));
        assertTrue(a.messageRecycler.isNestedScrollingEnabled());
        String link = a.messageAdapter.getMessage(0).audioUrl;
        assertTrue(String.valueOf(dbValue("user/" + a.chatKey)).contains(link));
        // circleView is hidden once the upload is done.
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.circleView).getVisibility());

        // MediaInfo(5000, 0) registers a 5000 ms clip with no preparation delay, so playback
        // starts on the next idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ImageView play = (ImageView) row(a, 0).findViewById(R.id.image_audio_play);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        // The last player created is the one this tap made.
        MediaPlayer player = players.get(players.size() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(link), shadowOf(player).getDataSource());
        // While playing, the same button shows the stop icon; after the second tap it shows play
        // again.
        assertTrue(shows(play, R.drawable.stop_audio));
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        // The button is looked up again, since the rebind may have moved the row to another
        // holder.
        assertTrue(shows((ImageView) row(a, 0).findViewById(R.id.image_audio_play), R.drawable.play_audio));
    }

    /** Adds an audio message from ann with this link to the chat; returns its play button once its row is laid out. */
    private static ImageView audioRow(ChatActivity a, String link) throws Exception {
        // The sender id is the signed-in user's, so the row is laid out as ann's own message.
        ChatMessage message = new ChatMessage("ann", "bob", FirebaseAuth.getInstance().getCurrentUser().a(), "bobUid", "", 1000);
        message.setAudioPath(link);
        a.messageAdapter.addMessage(message);
        int position = a.messageAdapter.getItemCount() - 1;
        // The wait covers the adapter's layout pass, after which the row has a holder.
        assertTrue(runUntil(() -> a.messageRecycler.findViewHolderForAdapterPosition(position) != null));
        return playButton(a, position);
    }

    /** The play button that shows at this position now (a rebind may hand rows other holders). */
    private static ImageView playButton(ChatActivity a, int position) {
        return (ImageView) row(a, position).findViewById(R.id.image_audio_play);
    }

    /** A link to a remote clip that takes a second to buffer. */
    private static String remoteClip(String name) {
        String link = "http://localhost/audio/" + name + ".mp3";
        // A 1000 ms preparation delay, so isPlaying turns true only after the looper clock has
        // moved a second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(5000, 1000));
        return link;
    }

    @Test
    public void audioBuffersAfterTheTapAndTheNextClipFreesTheLastPlayer() throws Exception {
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ChatActivity a = openChat();
        audioRow(a, remoteClip("one"));
        audioRow(a, remoteClip("two"));
        long tapped = SystemClock.uptimeMillis();
        playButton(a, 0).performClick();
        // The uptime clock has not moved, so the click returned without waiting for the clip to
        // prepare.
        assertEquals("the tap waits for no buffering", tapped, SystemClock.uptimeMillis());
        MediaPlayer first = players.get(players.size() - 1);
        // runUntil moves the clock in 100 ms steps, so the first clip starts after about ten
        // rounds.
        assertTrue(runUntil(first::isPlaying));
        playButton(a, 1).performClick();
        // Starting the second clip releases the first player, which ShadowMediaPlayer reports as
        // END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void audioThatCannotLoadKeepsItsPlayIcon() throws Exception {
        ChatActivity a = openChat();
        String link = "http://localhost/audio/gone.mp3";
        // Setting this link as the data source throws, so the player never starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(link), new IOException("not found"));
        ImageView play = audioRow(a, link);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The icon stays on play, since playback never began.
        assertTrue(shows(play, R.drawable.play_audio));
    }

    @Test
    public void backRemovesUnfinishedAudio() throws Exception {
        ChatActivity a = openChat();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult audio = pick(a, R.id.menu_audio);
        menuClosed(a);
        shadowOf(a).receiveResult(audio.intent, Activity.RESULT_OK, new Intent().setData(clip()));
        shadowOf(Looper.getMainLooper()).idle();
        // Right after the pick, the chat node already holds the placeholder text.
        assertTrue(String.valueOf(dbValue("user/" + a.chatKey)).contains("Audio uploading..."));

        // Back during the upload must finish the activity and remove the placeholder message from
        // the node.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertFalse(String.valueOf(dbValue("user/" + a.chatKey)).contains("Audio uploading..."));
    }
}
