package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draranor.audio_video_manager._enum.StorageLocation;
import com.draranor.audio_video_manager.activity.OptionSelectorActivity;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.dialogutils.AppConstants;
import app.dialogutils.AppPrefs;

/**
 * The settings page as the main menu's drawer opens it: the language entry and the storage
 * location, whose custom folder comes back from the system folder picker (request 666).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private static final Uri TREE = Uri.parse(
            "content://com.android.externalstorage.documents/tree/primary%3AConverted");

    /** The device's storage documents provider: the picked folder exists, named as its path. */
    public static class StorageDocuments extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = DocumentsContract.Document.COLUMN_DISPLAY_NAME.equals(projection[i])
                        ? "Converted" : DocumentsContract.getDocumentId(uri);
            }
            c.addRow(row);
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return DocumentsContract.Document.MIME_TYPE_DIR;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    private Uri rootUri;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        rootUri = AppConstants.rootUri;
        // The consent step ran on an earlier start, so the menu does not recreate itself.
        app.getSharedPreferences("permissionStatus", Context.MODE_PRIVATE)
                .edit().putBoolean("consent_checked", true).commit();
        Robolectric.setupContentProvider(StorageDocuments.class, TREE.getAuthority());
    }

    @After
    public void tearDown() {
        AppConstants.rootUri = rootUri;
        idle(1100);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ActivityController<OptionSelectorActivity> openSettings() {
        ActivityController<OptionSelectorActivity> c = Robolectric.buildActivity(OptionSelectorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OptionSelectorActivity.class)).setup();
        idle(2000);
        NavigationView nav = c.get().findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().performIdentifierAction(R.id.action_settings, 0));
        idle(500);
        return c;
    }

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
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        idle(100);
        ShadowActivity.IntentForResult picker = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(666, picker.requestCode);
        c.pause().stop();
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
        assertEquals(TREE.toString(), AppPrefs.getSafAppDirUri(app));
        assertEquals(TREE, AppConstants.rootUri);
        assertEquals(app.getString(R.string.custom_location), locationLabel(menu));

        // Back to the default location.
        chooseLocation(menu, 0);
        assertEquals(StorageLocation.DEFAULT_LOCATION, AppPrefs.getStorageLocation(app));
        assertEquals("", AppPrefs.getSafAppDirUri(app));
        assertEquals(defaultLabel, locationLabel(menu));

        // A custom folder whose access was taken back falls back to the default on return.
        pickFolder(c, Activity.RESULT_OK);
        assertEquals(StorageLocation.CUSTOM_LOCATION, AppPrefs.getStorageLocation(app));
        app.getContentResolver().releasePersistableUriPermission(TREE,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        c.pause().resume();
        idle(100);
        assertEquals(StorageLocation.DEFAULT_LOCATION, AppPrefs.getStorageLocation(app));
        assertEquals(defaultLabel, locationLabel(menu));
    }

    @Test
    public void languageEntryHandsOverToTheMenuWhichRebuildsItself() {
        ActivityController<OptionSelectorActivity> c = openSettings();
        OptionSelectorActivity before = c.get();
        settings(before).getView().findViewById(R.id.language_settings).performClick();
        idle(500);
        assertNotSame(before, c.get());
        assertTrue(before.isDestroyed());
    }
}
