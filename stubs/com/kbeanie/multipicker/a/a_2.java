// Stand-in for the image picker library's camera picker: has the camera app write a photo into a file it made (request code 4222),
// shared through the FileProvider that the manifest declares for <package>.fileprovider.
package com.kbeanie.multipicker.a;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class a_2 extends c {
    private String path;

    public a_2(Activity activity) {
        super(activity);
    }

    /** Makes the photo's file, opens the camera on it and returns its path (null when no file could be made). */
    public String a() {
        try {
            path = newFile("jpg").getAbsolutePath();
        } catch (IOException e) {
            fail(e.getMessage());
            return null;
        }
        Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, 4222);
        return path;
    }

    /** Restores the path a() returned, for a picker made anew after the activity was recreated. */
    public void a(String path) {
        this.path = path;
    }

    /** Hands on the photo: the file the camera wrote, or a copy of the image the result names. */
    @Override
    public void a(Intent data) {
        File file = path == null ? null : new File(path);
        if (file != null && file.length() > 0) deliver(file);
        else if (data != null && data.getData() != null) deliver(data.getData());
        else fail("The camera gave no photo");
    }
}
