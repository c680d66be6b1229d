// Stand-in for the image picker library's gallery picker: asks the system for an image (request code 3111) and copies the one chosen into a local file.
package com.kbeanie.multipicker.a;

import android.app.Activity;
import android.content.Intent;

public class b_2 extends c {
    public b_2(Activity activity) {
        super(activity);
    }

    /** Names the folder the copies go into. */
    public void b(String folderName) {
        folder = folderName;
    }

    /** Largest width and height wanted; taken and not applied. */
    public void a(int width, int height) {
    }

    /** Opens the system's picker; the activity hands its result back through a(Intent). */
    public void a() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, 3111);
    }

    @Override
    public void a(Intent data) {
        if (data == null || data.getData() == null) fail("No image was picked");
        else deliver(data.getData());
    }
}
