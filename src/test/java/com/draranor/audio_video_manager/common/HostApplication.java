package com.draranor.audio_video_manager.common;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Path;

/**
 * The app under its Robolectric host, with the device storage laid out as a phone has it: primary
 * storage at a folder ending in storage/emulated/0 inside Robolectric's temp folder, and the public
 * folders (Music, Movies, Download ...) inside it. Set before the app's own start reads them; one
 * storage for the whole run, as a device keeps its files. Named in robolectric.properties.
 */
public class HostApplication extends CustomApplication {

    private static Path storage;

    @Override
    public void onCreate() {
        if (storage == null) {
            storage = RuntimeEnvironment.getTempDirectory().createIfNotExists("storage").resolve("emulated/0");
        }
        storage.toFile().mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        super.onCreate();
    }
}
