/*
 * Exercises the settings page opened from the main menu's drawer. It covers switching the storage
 * location between the default and a custom folder chosen through ACTION_OPEN_DOCUMENT_TREE, where
 * audio conversions write under each choice, and the language entry. Helpers open the menu, reach
 * SettingsFragment by its tag, tick a row in the storage dialog and feed the picker's result back
 * into the stopped activity. The conversion tests run a real job through the save-as sheet,
 * BatchProcessingService and ProgressActivity, then inspect the written file. AppConstants.rootUri
 * and the batch queue are static, so they are saved or reset around each test.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarazo.mediapicker.domain.model.AudioItem;
import com.draranor.audio_video_manager._enum.StorageLocation;
import com.draranor.audio_video_manager.activity.AudioConverterActivity;
import com.draranor.audio_video_manager.activity.OptionSelectorActivity;
import com.draranor.audio_video_manager.activity.PickedFiles;
import com.draranor.audio_video_manager.batch_processing.BatchQueueTest;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.batch_processing.service.BatchProcessingService;
import com.draranor.audio_video_manager.common.ControllerFactory;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.single_processing.ProgressActivity;
import com.draranor.video_converter_compressor.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.dialogutils.AppConstants;
import app.dialogutils.AppPrefs;

/**
 * The settings page as the main menu's drawer opens it: the language entry and the storage
 * location, whose custom folder comes back from the system folder picker (request 666).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * The tree Uri returned as the picked folder. primary%3AConverted is the percent-encoded form
     * of primary:Converted, the same Converted folder that setUp creates on external storage.
     */
    private static final Uri TREE = Uri.parse(
            "content://com.android.externalstorage.documents/tree/primary%3AConverted");

    private Application app;
    private Uri rootUri;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // rootUri is a static field that picking a folder overwrites, so its starting value is
        // kept here and written back in tearDown.
        rootUri = AppConstants.rootUri;
        // The consent step ran on an earlier start, so the menu does not recreate itself.
        app.getSharedPreferences("permissionStatus", Context.MODE_PRIVATE)
                .edit().putBoolean("consent_checked", true).commit();
        // The folder the user picks: a new folder on the device's storage.
        File picked = new File(Environment.getExternalStorageDirectory(), "Converted");
        // Accepts a folder left over from an earlier test or creates a new one; the assert fails
        // only if neither holds.
        assertTrue(picked.isDirectory() || picked.mkdirs());
    }

    @After
    public void tearDown() {
        AppConstants.rootUri = rootUri;
        BatchProcessManager.getInstance().reset();
        // Idles after the reset so that delayed work posted by the closed screens runs now rather
        // than during the next test.
        idle(1100);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Builds the menu through setup, gives it two seconds of startup time, then fires the drawer's
     * settings item. performIdentifierAction returns false when no item with that id handles the
     * call, which fails the assert.
     */
    private static ActivityController<OptionSelectorActivity> openSettings() {
        ActivityController<OptionSelectorActivity> c = Robolectric.buildActivity(OptionSelectorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OptionSelectorActivity.class)).setup();
        idle(2000);
        NavigationView nav = c.get().findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().performIdentifierAction(R.id.action_settings, 0));
        idle(500);
        return c;
    }

    /**
     * Looks the page up by the tag SETTINGS_PAGE, so this returns null if the drawer action did
     * not add it.
     */
    private static SettingsFragment settings(Activity menu) {
        return (SettingsFragment) ((OptionSelectorActivity) menu).getSupportFragmentManager()
                .findFragmentByTag("SETTINGS_PAGE");
    }

    private static String locationLabel(Activity menu) {
        return ((TextView) settings(menu).getView().findViewById(R.id.storage_location)).getText().toString();
    }

    /** Opens the storage dialog, ticks row {@code row} and confirms. */
    private static void chooseLocation(Activity menu, int row) {
        settings(menu).getView().findViewById(R.id.storage_location_settings).performClick();
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.getListView();
        // The storage dialog must have exactly two rows. The tests below use row 0 for the default
        // location and row 1 for the custom one.
        assertEquals(2, list.getCount());
        list.getChildAt(row).findViewById(R.id.radio_button).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /**
     * Custom location: the instructions, the system folder picker, and back to the menu with the
     * picker's result.
     */
    private static void pickFolder(ActivityController<OptionSelectorActivity> c, int resultCode) {
        OptionSelectorActivity menu = c.get();
        chooseLocation(menu, 1);
        // Ticking row 1 shows a second dialog with instructions, and its pos_btn is what launches
        // the system folder picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        idle(100);
        ShadowActivity.IntentForResult picker = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The launched intent must carry the tree-picker action and request code 666, and
        // receiveResult below answers that same intent.
        assertEquals(666, picker.requestCode);
        // The activity is paused and stopped before the result arrives and restarted afterwards.
        // This follows the order in which the platform delivers a result to an activity that
        // another screen covered.
        c.pause().stop();
        // The read and write grant flags are on the result intent just as the picker returns them.
        // The RESULT_CANCELED call passes the same intent, so only the result code decides the
        // outcome.
        shadowOf(menu).receiveResult(picker.intent, resultCode, new Intent().setData(TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        c.restart().resume();
        idle(100);
    }

    @Test
    public void chosenFolderIsStoredAsTheCustomLocationUntilDefaultIsChosenOrAccessIsLost() {
        ActivityController<OptionSelectorActivity> c = openSettings();
        OptionSelectorActivity menu = c.get();
        String defaultLabel = app.getString(R.string.default_location);
        assertEquals(defaultLabel, locationLabel(menu));

        // The picker is left without a choice: nothing changes.
        pickFolder(c, Activity.RESULT_CANCELED);
        assertEquals(StorageLocation.DEFAULT_LOCATION, AppPrefs.getStorageLocation(app));
        assertEquals(defaultLabel, locationLabel(menu));

        pickFolder(c, Activity.RESULT_OK);
        assertEquals(StorageLocation.CUSTOM_LOCATION, AppPrefs.getStorageLocation(app));
        // A successful pick stores CUSTOM_LOCATION, saves the tree's string form as the app folder
        // Uri and replaces the static rootUri.
        assertEquals(TREE.toString(), AppPrefs.getSafAppDirUri(app));
        assertEquals(TREE, AppConstants.rootUri);
        assertEquals(app.getString(R.string.custom_location), locationLabel(menu));

        // Back to the default location.
        chooseLocation(menu, 0);
        assertEquals(StorageLocation.DEFAULT_LOCATION, AppPrefs.getStorageLocation(app));
        // Choosing the default location clears the saved folder Uri to an empty string instead of
        // keeping the old tree.
        assertEquals("", AppPrefs.getSafAppDirUri(app));
        assertEquals(defaultLabel, locationLabel(menu));

        // A custom folder whose access was taken back falls back to the default on return.
        pickFolder(c, Activity.RESULT_OK);
        assertEquals(StorageLocation.CUSTOM_LOCATION, AppPrefs.getStorageLocation(app));
        // The grant is withdrawn outside the menu's own flow. The pause and resume that follow are
        // the only events the menu gets before the location must have fallen back.
        app.getContentResolver().releasePersistableUriPermission(TREE,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        c.pause().resume();
        idle(100);
        assertEquals(StorageLocation.DEFAULT_LOCATION, AppPrefs.getStorageLocation(app));
        assertEquals(defaultLabel, locationLabel(menu));
    }

    /**
     * Converts one picked tone with the audio converter (the default options) under the name given,
     * through the save-as sheet, the service and the progress screen; returns the finished job's
     * progress screen.
     */
    private ActivityController<ProgressActivity> convert(String name) {
        // The source tone is named after the job and handed over as a file picked from the Music
        // folder.
        File tone = BatchQueueTest.tone(name + ".wav", 2);
        ActivityController<AudioConverterActivity> screen = PickedFiles.start(AudioConverterActivity.class,
                ProcessorsFactory.ProcessorType.AUDIO_CONVERTER, true, PickedFiles.folder("Music"), tone.getName());
        View convert = screen.get().findViewById(R.id.convert_btn);
        // The button gets its click listener only once the screen's options are ready, so an
        // earlier click would do nothing.
        PickedFiles.waitFor("the screen's options", 20000, convert::hasOnClickListeners);
        convert.performClick();
        idle(100);
        AlertDialog saveAs = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) saveAs.findViewById(R.id.editText)).setText(name);
        saveAs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The job is run before the converter screen is torn down. The progress screen is returned
        // still open so callers can read its message and press its buttons.
        ActivityController<ProgressActivity> progress = runJob();
        screen.pause().stop().destroy();
        return progress;
    }

    /** The job just handed to the service, run to its end with its progress screen open. */
    private ActivityController<ProgressActivity> runJob() {
        // A one-slot array lets the lambda record the matching intent, since a lambda can only
        // capture effectively final locals.
        Intent[] opened = new Intent[1];
        PickedFiles.waitFor("the progress screen", 20000, () -> {
            // Each poll consumes the next started intent, so intents for other screens are dropped
            // until one for ProgressActivity turns up.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && ProgressActivity.class.getName().equals(next.getComponent().getClassName())) opened[0] = next;
            return opened[0] != null;
        });
        ActivityController<ProgressActivity> progress = Robolectric.buildActivity(ProgressActivity.class, opened[0]).setup();
        // The service is started only once the progress screen exists. The job counts as finished
        // when that screen hides its progressViewer, with a limit of 120000 ms, that is two
        // minutes.
        ServiceController<BatchProcessingService> service = BatchQueueTest.startStartedService(app);
        BatchQueueTest.await(() -> progress.get().findViewById(R.id.progressViewer).getVisibility() == View.GONE, 120000);
        // The service is destroyed once the job has finished, so each call to runJob starts its
        // own.
        service.destroy();
        return progress;
    }

    @Test
    public void conversionsWriteIntoTheCustomFolderAcrossAStartAndToMusicOnceDefaultIsChosen() throws Exception {
        ActivityController<OptionSelectorActivity> c = openSettings();
        pickFolder(c, Activity.RESULT_OK);
        c.pause().stop().destroy();

        // The app starts again: a new process keeps only its preferences and the folder grant.
        AppConstants.rootUri = rootUri;
        app.onCreate();
        c = openSettings();
        assertEquals(app.getString(R.string.custom_location), locationLabel(c.get()));

        ActivityController<ProgressActivity> progress = convert("to_custom");
        File out = new File(Environment.getExternalStorageDirectory(),
                "Converted" + AppConstants.audioConverterDir + "to_custom.wav");
        // The ffmpeg probe must report 16-bit little-endian PCM for the written wav. The probe
        // text doubles as the failure message.
        assertTrue(BatchQueueTest.ffmpegInfo(out), BatchQueueTest.ffmpegInfo(out).contains("Audio: pcm_s16le"));
        // The success message names the path below external storage: Converted, then the converter
        // subfolder, then the file name.
        assertEquals(app.getString(R.string.processing_successful_with_file_path,
                        "Converted" + AppConstants.audioConverterDir + "to_custom.wav"),
                ((TextView) progress.get().findViewById(R.id.dialogMsg)).getText().toString());
        // Share hands the output to a chooser as a content Uri.
        progress.get().findViewById(R.id.shareBtn).performClick();
        idle(100);
        PickedFiles.shared(out);
        PickedFiles.tap(progress.get().getWindow().getDecorView(), R.string.lbl_close);
        idle(100);

        // Back to the default location: the next output goes to the music folder.
        chooseLocation(c.get(), 0);
        convert("to_default").pause().stop().destroy();
        // length() is 0 for a missing file, so this one check proves the default-location output
        // both exists and is not empty.
        assertTrue(new File(AppConstants.musicDir + AppConstants.audioConverterDir + "to_default.wav").length() > 0);
        // The second output must not also have been written into the custom folder.
        assertFalse(new File(out.getParentFile(), "to_default.wav").exists());
    }

    @Test
    public void aFailedJobRemovesItsOwnOutputFromTheCustomFolderAndNothingElse() throws Exception {
        ActivityController<OptionSelectorActivity> c = openSettings();
        pickFolder(c, Activity.RESULT_OK);
        // A file the job did not create is placed in the custom folder, to show that the cleanup
        // after a failure leaves it alone.
        File kept = new File(Environment.getExternalStorageDirectory(), "Converted/kept.txt");
        Files.write(kept.toPath(), new byte[]{1});
        // A picked file gone before the job runs, handed over as the audio converter does in a custom folder.
        File input = BatchQueueTest.tone("gone.wav", 1);
        AudioItem item = BatchQueueTest.audioItem(input);
        // The input is deleted only after its AudioItem is built, so the job is handed valid item
        // details for a file that no longer exists.
        assertTrue(input.delete());
        // The job goes straight to the processing controller without the converter screen. Its
        // output is set to broken_out.mp3 in the converter subfolder.
        new ControllerFactory(app).getProcessingController().startSingleProcess(app,
                ProcessorsFactory.ProcessorType.AUDIO_CONVERTER, item,
                BatchQueueTest.converterInfo(item, AppConstants.audioConverterDir + "broken_out.mp3", "broken_out"));
        ActivityController<ProgressActivity> progress = runJob();
        // Process 0 is the only job queued in this test, and it must end as FAILED.
        assertEquals(BatchProcess.StatusCode.FAILED, BatchProcessManager.getInstance().getProcess(0).getStatusCode());
        assertTrue(kept.isFile());
        // The failed job's own output must be gone while kept.txt stays in place.
        assertFalse(new File(kept.getParentFile(), AppConstants.audioConverterDir + "broken_out.mp3").exists());
        progress.get().findViewById(R.id.cv_close).performClick();
    }

    @Test
    public void languageEntryHandsOverToTheMenuWhichRebuildsItself() {
        ActivityController<OptionSelectorActivity> c = openSettings();
        OptionSelectorActivity before = c.get();
        // Tapping the language entry must make the menu rebuild itself: the controller then holds
        // a new activity and the old one is destroyed.
        settings(before).getView().findViewById(R.id.language_settings).performClick();
        idle(500);
        assertNotSame(before, c.get());
        assertTrue(before.isDestroyed());
    }
}
