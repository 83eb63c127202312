/*
 * Drives the storage-write permission request for an activity, choosing among a rationale dialog,
 * the system request and a route to the app's settings screen. A private preferences file records
 * whether the request has been made before, which separates a first request from a later refusal.
 * Outcomes reach the activity's PermissionCallback if it implements one. Granted is reported only
 * when the permission is already held, and denied when a dialog's negative button is pressed. The
 * system request's result goes to the activity itself.
 */
package app.chooser;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.dialogutils.AppHelper;

public class PermissionHelper {

    private final Activity activity;
    private boolean settingsOpened;
    private PermissionCallback callback;

    private SharedPreferences prefs;

    public interface PermissionCallback{
        void onPermissionGranted();
        void onPermissionDenied();
    }

    public PermissionHelper(Activity activity){
        this.activity = activity;
        // Any other activity leaves callback null, and every notification below is then skipped.
        if (activity instanceof PermissionCallback) callback = (PermissionCallback) activity;
        prefs = activity.getSharedPreferences("permissionStatus", Activity.MODE_PRIVATE);
    }

    private void showSettingsDialog() {
        AppHelper.showSettingsPermissionDialog(activity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        settingsOpened=true;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        // Opens this app's own details page in system settings under request code
                        // 888; the activity receives the result.
                        activity.startActivityForResult(intent, 888);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (callback!=null)
                            callback.onPermissionDenied();
                        break;
                }
            }
        });
    }

    public void requestStoragePermission() {

        if (!hasStoragePermission()) {
            // This returns false both before the first request and after the user has blocked
            // further prompts, so the stored flag below tells those two cases apart.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //Show storage rationale dialog
                AppHelper.showPermissionDialog(activity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request code 777 identifies this request in the activity's
                                // permission result callback.
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        777);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                if (callback!=null)
                                    callback.onPermissionDenied();
                                break;
                        }
                    }
                });
            } else if (!prefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    false)) {
                // Show permission request popup for the first time
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        777);
            } else {
                // Permission refused previously, show settings
                AppHelper.showPermissionDialog(activity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // The positive button leads to a second dialog, the settings one,
                                // which must also be confirmed before settings open.
                                showSettingsDialog();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                if (callback!=null)
                                    callback.onPermissionDenied();
                                break;
                        }
                    }
                });
            }
            // The flag is written on every call that finds the permission missing, before the user
            // answers, so only the first such call goes straight to the system request. commit
            // writes synchronously, so the next call already sees the flag.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();
        } else {
            // Permission already granted
            if (callback!=null)
                callback.onPermissionGranted();
        }
    }

    /**
     * The platform is asked directly each time, so a grant given in settings is seen on the next
     * call.
     */
    public boolean hasStoragePermission(){
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not available
            return false;
        }
        return true;
    }

}
