package com.draranor.audio_video_manager.common;

import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;
import app.push.PushTopics;
import host.documents.StorageDocumentsProvider;
import host.mediastore.MediaStoreProvider;

/**
 * The application class: starts what no screen starts (Firebase, the output folders, the push
 * topics) and hands out the main-thread handler that helpers post to.
 */
public class CustomApplication extends Application {
    private static Handler mainHandler;

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The host's media store (a stand-in where no device answers it).
        MediaStoreProvider.install(this);
        // The host's storage documents provider, which answers a folder picked in the settings.
        StorageDocumentsProvider.install(this);
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        AppHelper.initPaths();
        // A storage folder the user chose in the settings stays the output root.
        String safAppDirUri = AppPrefs.getSafAppDirUri(this);
        if (!safAppDirUri.isEmpty()) {
            AppConstants.rootUri = Uri.parse(safAppDirUri);
        }
        PushTopics.initTopics(this);
    }
}
