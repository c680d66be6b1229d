/*
 * Shows one image, named by the "url" intent extra, in a zoomable PhotoView with screenshots
 * blocked and the action bar hidden. A URL without "token" is cut to its last path segment and
 * loaded through storageRef and a custom Glide loader, and any other URL is loaded by Glide
 * directly. Both requests are sized to a square of the screen width and show a placeholder until
 * the image arrives.
 */
package com.dralelor.chatapp.chatapplication.acties;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.WindowManager;

import com.bumptech.glide.Glide;
import com.google.firebase.b.c;
import com.google.firebase.b.h;
import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.UserPreferences;

import uk.co.senab.photoview.PhotoView;

public class FullScreenActivity extends AppCompatActivity {

    //UI
    PhotoView photoView;

    //Firebase and Google
    c storage;
    h storageRef;

    public UserPreferences prefs;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.fullscreen_imageview);
        getSupportActionBar().hide();

        prefs = new UserPreferences(getApplicationContext());

        photoView = (PhotoView) findViewById(R.id.fullscreen_imagevie);

        //Creating a storage Instance

        storage = c.a();
        storageRef = storage.a("gs://chat-storage.example");
        storageRef = storageRef.a("images");

        // The activity needs a "url" string extra; without one download_url is null and the
        // contains check below throws.
        String download_url = getIntent().getExtras().getString("url");

        int[] rectangle = new int[2];

        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();


        display.getSize(size);
        int width = size.x;


        // Both sides take the width, so a 1080-pixel-wide screen asks Glide for a 1080×1080 image.
        rectangle[0] = width;
        rectangle[1] = width;

        com.bumptech.glide.DrawableRequestBuilder glideRequest=null;
        if (!download_url.contains("token")) {
            // For example ".../images/cat.jpg" yields the name "cat.jpg", which is then resolved
            // from storageRef.
            String[] pathSegments = download_url.split("/");
            String name = pathSegments[pathSegments.length - 1];
            h imageRef = storageRef.a(name);


            glideRequest = Glide.with(this)
                    .using(new com.c.a.a.a.a_2())
                    .load(imageRef)
                    .override(rectangle[0], rectangle[1]);
        }else{
            glideRequest = Glide.with(getApplicationContext())
                    .load(download_url)
                    .override(rectangle[0], rectangle[1])
                    .fitCenter();

        }
        glideRequest.placeholder(R.drawable.image_uploading)
                .into(photoView);

    }
}
