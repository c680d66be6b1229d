/*
 * Finds the app's launcher activity through a MAIN/LAUNCHER intent, runs it and waits for the next
 * started screen, which must be the login screen. The login screen is then built, its visible
 * texts are printed, and its root view is drawn into target/start-screen.png.
 */
package com.dralelor.chatapp.chatapplication.acties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dralelor.chatapp.chatapplication.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;

/**
 * The README's start: the launcher activity, its splash, then the screen it opens. The
 * picture shows the screen when run with -Drobolectric.graphicsMode=NATIVE (see README).
 */
public class LaunchTest extends AppTestBase {

    @Test
    public void launcherOpensLoginAfterSplash() throws Exception {
        // setPackage limits the query to this app; the first match is taken as the launcher.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<?> launcher = Class.forName(info.activityInfo.name);
        Robolectric.buildActivity(launcher.asSubclass(android.app.Activity.class), launch).setup();

        // Waits up to ten seconds for the splash to start another activity.
        Intent next = nextStarted(10000);
        assertNotNull("the splash opened no screen", next);
        assertEquals(LoginMaleActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<LoginMaleActivity> login = Robolectric.buildActivity(LoginMaleActivity.class, next).setup();
        View root = root(login.get());
        System.out.println("Screen: " + login.get().getClass().getName());
        System.out.println("Texts: " + visibleTexts(root));
        // The bitmap takes the root's laid-out size; it is compressed at quality 100 to a path
        // relative to the working directory.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Passes as long as the login screen shows any text at all.
        assertTrue(visibleTexts(root).size() > 0);
    }
}
