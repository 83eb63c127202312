/*
 * Runs an in-app update through the AppUpdateManager, but only when a stored version list marks
 * this build as needing one. checkForUpdate does its work once per instance: it checks the list,
 * then asks asynchronously for update info and starts the update flow if availability reports 2
 * and type 1 is allowed. onResume queries again on each call and restarts the flow when
 * availability reports 3. Errors from starting a flow are printed, and other failures in the calls
 * are mostly ignored.
 */
package app.chooser;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.draranor.audio_video_manager.adController.AdConfig;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import app.dialogutils.AppPrefs;

public class UpdateHelper {

    private AppUpdateManager updateManager;
    private int requestCode = 999;
    private boolean pending;

    public UpdateHelper(AppUpdateManager updateManager){
        this.updateManager = updateManager;
        pending = true;
    }

    private AppUpdateManager getUpdateManager(){
        return updateManager;
    }

    private void startFlexibleUpdateIfAvailable(final Activity activity, AppUpdateInfo resultInfo){
        if(resultInfo.updateAvailability() == 2 && resultInfo.isUpdateTypeAllowed(1)) {
            startUpdate(resultInfo, activity);
        }
    }

    private void completeUpdate(Activity activity, AppUpdateInfo updateInfo){
        if(updateInfo.updateAvailability() == 3){
            try {
                // Uses the same update type, 1, and request code as startUpdate, so the activity
                // sees one request code for both paths.
                getUpdateManager().startUpdateFlowForResult(
                        updateInfo,
                        1,
                        activity,
                        requestCode
                );
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isUpdateRequired(Activity activity) {
        try {
            String forceUpdateConfig = AppPrefs.getStringPreference(activity, AdConfig.forceUpdateKey, AdConfig.defaultVersion);
            if (forceUpdateConfig == null)
                return false;
            // Any number in the configured list that matches this build forces the update
            String[] versions = forceUpdateConfig.replaceAll("[^0-9]+", ",").split(",");
            for (int i = 0; i < versions.length; i++) {
                try {
                    int forceVer = Integer.parseInt(versions[i].trim());
                    if (forceVer == 4) {
                        return true;
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    private void startUpdate(AppUpdateInfo resultInfo, Activity activity) {
        try {
            getUpdateManager().startUpdateFlowForResult(
                    resultInfo,
                    1,
                    activity,
                    requestCode
            );
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }


    public void checkForUpdate(final Activity activity) {
        try {
            if (!pending)
                return;
            // The flag is cleared before the version check, so a build that does not need updating
            // also makes every later call on this instance return at once.
            pending = false;
            if (!isUpdateRequired(activity))
                return;
            getUpdateManager()
                    .getAppUpdateInfo()
                    .addOnSuccessListener(resultInfo -> {
                        startFlexibleUpdateIfAvailable(activity, resultInfo);
                    });
        }catch (Exception ignored){}
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int ownRequestCode = this.requestCode;
    }

    public void onResume(Activity activity) {
        try {
            getUpdateManager()
                    .getAppUpdateInfo()
                    .addOnSuccessListener(updateInfo -> {
                        completeUpdate(activity, updateInfo);
                    });
        }catch (Exception ignored){}
    }
}
