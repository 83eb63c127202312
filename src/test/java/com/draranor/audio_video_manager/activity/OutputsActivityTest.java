/*
 * Robolectric test of the outputs screen with one one-second MP4 that ffmpeg writes into
 * Movies/Video_Converter/VideoConverter. It shares that file and then deletes it through the item
 * popup menu. It uses MediaPickerTest's static helpers: start records the screen for closeStarted
 * in @After, waitUntil polls the main looper, and row and shownTitles read the laid-out rows of
 * rv_picker_media. The share step is checked by resolving the streamed content Uri back to the
 * file's path through the content resolver, and the delete step by confirming the dialog and
 * waiting until both the file and its row are gone.
 */
package com.draranor.audio_video_manager.activity;

import static com.draranor.audio_video_manager.activity.MediaPickerTest.row;
import static com.draranor.audio_video_manager.activity.MediaPickerTest.start;
import static com.draranor.audio_video_manager.activity.MediaPickerTest.shownTitles;
import static com.draranor.audio_video_manager.activity.MediaPickerTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import com.draranor.video_converter_compressor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.Collections;

/**
 * The outputs list with one converted file in the app's output folder, made here with ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class OutputsActivityTest {

    @After
    public void closeScreens() {
        // The started list is static in MediaPickerTest and shared by every class that uses start,
        // so it is emptied here as well.
        MediaPickerTest.closeStarted();
    }

    @Test
    public void listsSharesAndDeletesAnOutput() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "Video_Converter/VideoConverter");
        File output = MediaPickerTest.ffmpeg(new File(folder, "converted.mp4"),
                "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10", "-pix_fmt", "yuv420p");

        OutputsActivity outputs = start(OutputsActivity.class, new Intent(app, OutputsActivity.class));
        // The list fills after the screen starts, so it is polled until converted.mp4 is the only
        // title.
        waitUntil(() -> shownTitles(outputs).equals(Collections.singletonList("converted.mp4")), "outputs list",
                () -> shownTitles(outputs));

        // item menu: share
        row(outputs, "converted.mp4").findViewById(R.id.ib_picker_item_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The click is fed straight to the listener the screen set on the popup, standing in for a
        // tap on the Share entry.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_share));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading the DATA column of the streamed Uri shows that the share points at the generated
        // file itself.
        try (Cursor c = app.getContentResolver().query(stream, new String[]{MediaStore.MediaColumns.DATA},
                null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(output.getAbsolutePath(), c.getString(0));
        }

        // item menu: delete, confirmed
        row(outputs, "converted.mp4").findViewById(R.id.ib_picker_item_menu).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_delete));
        // The cast assumes the most recent dialog is the delete confirmation; any other dialog
        // type fails the test here.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !output.exists() && shownTitles(outputs).isEmpty(), "deleted output gone",
                () -> output.exists() + " " + shownTitles(outputs));
        assertFalse(output.exists());
    }
}
