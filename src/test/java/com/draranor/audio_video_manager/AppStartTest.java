/*
 * Drives the app from the manifest's launch intent through each activity it starts, and checks
 * that the chain ends on OptionSelectorActivity. Each pass builds the screen named by the current
 * intent, then lets two simulated seconds of main-looper time run so that delayed hand-offs fire.
 * It then takes the next started intent, skipping any that has no component. When the chain stops,
 * the front screen's decor view is drawn into a bitmap and written as a PNG. The class assertion
 * comes last, so the picture is written even when the wrong screen is in front.
 */
package com.draranor.audio_video_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.draranor.audio_video_manager.activity.OptionSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start under Robolectric: the manifest's launcher activity, the splash left to run on,
 * then whatever it starts. Prints the screen in front and writes its picture to target/screen.png
 * (a screen tall enough for the whole menu, so it shows every tool button).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1120dp")
public class AppStartTest {

    @Test
    public void startsOnTheMainMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest names a launcher activity", intent);
        Activity front = null;
        // At most five screens are followed, so a screen that keeps starting others cannot loop
        // without end; the loop also stops when a screen starts nothing.
        for (int screens = 0; intent != null && screens < 5; screens++) {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            front = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("Screen started: " + type.getName());
            // Without this idle the splash's delayed start would not have run yet, and
            // getNextStartedActivity would return null after the first screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            intent = shadowOf(app).getNextStartedActivity();
            // An intent with no component cannot be built as an activity here, so it is printed
            // and the next one is taken.
            while (intent != null && intent.getComponent() == null) {
                System.out.println("Started elsewhere: " + intent);
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen in front: " + front.getClass().getName());

        View decor = front.getWindow().getDecorView();
        // setup() laid the window out at the configured screen size, so the decor has a nonzero
        // size; createBitmap throws on a zero width or height.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Screen picture: " + png.getAbsolutePath());
        // Checked only after the picture is saved, so a wrong front screen still leaves its
        // picture for inspection.
        assertEquals(OptionSelectorActivity.class, front.getClass());
    }
}
