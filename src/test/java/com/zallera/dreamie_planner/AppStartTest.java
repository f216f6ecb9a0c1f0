/*
 * Starts the app's launcher activity from its manifest launch intent under Robolectric and draws
 * its window into a PNG file. A calendar provider is registered and a storage folder property is
 * set before launch. Background work is then flushed around one second of main looper time so the
 * first screen has its data when drawn.
 */
package com.zallera.dreamie_planner;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CalendarContract;
import android.view.View;


import com.android.providers.calendar.CalendarProvider;

import org.junit.Test;

import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app's launcher activity as Android would, through the manifest, with the
 * stand-ins of stubs/ registered, and saves the screen to target/app-start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTest {
    @Test
    public void launcherActivityStartsAndDraws() throws Exception {
        System.setProperty("firebase.storage.dir", "stubs/storage");
        // Registered under the calendar authority so the app's calendar queries have a provider to
        // answer them.
        Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarContract.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Resolving the class through the launch intent checks that the manifest's launcher entry
        // is MainActivity.
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(MainActivity.class, start);

        Activity activity = Robolectric.buildActivity(start, launch).setup().get();
        // The first flush ends start-up work; idling one second runs delayed posts, and the second
        // flush drains the work they queue.
        flush();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        flush();
        View screen = activity.getWindow().getDecorView();
        // setup() has laid out the window, so the decor view has a size to draw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A non-empty file shows that the bitmap was encoded and written.
        assertTrue(png.length() > 0);
    }
}
