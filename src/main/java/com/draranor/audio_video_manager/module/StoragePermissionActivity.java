/*
 * Runs the WRITE_EXTERNAL_STORAGE request flow and reports the outcome through the abstract
 * onStoragePermissionGranted and onStoragePermissionDenied. requestStoragePermission chooses among
 * a rationale dialog, a direct system request and a dialog leading to app settings. It makes that
 * choice using a private preference that records whether the permission was ever asked for.
 * Results arrive through onRequestPermissionsResult (request 777), onActivityResult on return from
 * settings (888), and onPostResume while returnedFromSettings is set. onActivityResult also stores
 * a folder chosen in the tree picker (666) as the custom storage location.
 */
package com.draranor.audio_video_manager.module;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.draranor.audio_video_manager._enum.StorageLocation;
import com.draranor.audio_video_manager.common.BaseProcessingActivity;

import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;

public abstract class StoragePermissionActivity extends BaseProcessingActivity {

    /**
     * Holds one boolean keyed by the permission name, set to true once requestStoragePermission
     * has run while the permission was missing. It is opened in onCreate, so
     * requestStoragePermission must not run before that.
     */
    private SharedPreferences permissionPrefs;
    private boolean returnedFromSettings = false;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * The confirm dialog's positive button opens this app's system details page through a package:
     * URI; the negative button reports denial.
     */
    private void openAppSettings() {
        AppHelper.showSettingsPermissionDialog(StoragePermissionActivity.this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Set before leaving the screen. onActivityResult clears it on return, so
                        // later resumes do not recheck.
                        returnedFromSettings = true;

                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 888);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        StoragePermissionActivity.this.onStoragePermissionDenied();
                        break;

                    default:
                        break;
                }
            }
        });
    }

    /**
     * With the permission already granted, this reports a grant with no dialog. Otherwise, when
     * the system asks for a rationale, an explanatory dialog re-requests on confirm; a first
     * request goes straight to the system; in any other case (typically after the user chose not
     * to be asked again), a dialog offers the settings page.
     */
    public void requestStoragePermission() {
        if (!hasStoragePermission()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an educational UI to the user.
                DialogInterface.OnClickListener requestPermission = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(StoragePermissionActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 777);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                StoragePermissionActivity.this.onStoragePermissionDenied();
                                break;
                            default:
                                break;
                        }
                    }
                };
                AppHelper.showPermissionDialog(StoragePermissionActivity.this, requestPermission);

            } else if (!permissionPrefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
                ActivityCompat.requestPermissions(StoragePermissionActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 777);
            } else {
                DialogInterface.OnClickListener openSettings = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                openAppSettings();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                StoragePermissionActivity.this.onStoragePermissionDenied();
                                break;
                            default:
                                break;
                        }
                    }
                };
                AppHelper.showPermissionDialog(StoragePermissionActivity.this, openSettings);
            }
            // The flag is written after the dialog or request is started, so the first call takes
            // the direct request path and later calls can reach the settings path; commit writes
            // it synchronously.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();
        } else {
            onStoragePermissionGranted();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a grant produces a callback here. Coming back still denied stays silent.
        // The flag is cleared so onPostResume does not check again after the same return.
        if (requestCode == 888) {
            returnedFromSettings = false;
            int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                onStoragePermissionGranted();
            }
        }
        // The folder picked through AppHelper.requestTreeAccess becomes the custom storage location.
        if (requestCode == 666 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Persistable read and write grants keep the tree URI usable after a restart; the URI
            // is then held in AppConstants.rootUri and saved to prefs.
            getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            AppConstants.rootUri = data.getData();
            AppPrefs.setSafAppDirUri(this, AppConstants.rootUri.toString());
            AppPrefs.setStorageLocationOption(this, StorageLocation.CUSTOM_LOCATION.name());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission preference lives in its own private file, "permissionStatus".
        permissionPrefs = getSharedPreferences("permissionStatus", MODE_PRIVATE);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Reports a grant made in settings once the screen is back in front; a permission still
        // denied produces no callback.
        if (returnedFromSettings) {
            int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                onStoragePermissionGranted();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 777) {//storage permission
            // An empty grantResults, which a cancelled request gives, falls through to the denied
            // branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onStoragePermissionGranted();
            } else//Permission denied

            {
                // If the permission is still explainable, the rationale dialog is shown again.
                // Otherwise the denial is final: it is reported and a toast is shown.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AppHelper.showPermissionDialog(StoragePermissionActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(StoragePermissionActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 777);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    StoragePermissionActivity.this.onStoragePermissionDenied();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });

                } else {
                    onStoragePermissionDenied();
                    AppHelper.showToast(getBaseContext(), "Unable to get Permission", Toast.LENGTH_LONG);

                }
            }
        }
    }

    /**
     * Called on each grant path: already granted, the request result, or a return from settings.
     */
    public abstract void onStoragePermissionGranted();

    /**
     * Called from each dialog's negative button and from a final denial in
     * onRequestPermissionsResult.
     */
    public abstract void onStoragePermissionDenied();


    /**
     * Checks the same single permission that every request in this class asks for.
     */
    public boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

}
