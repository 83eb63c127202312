package com.draranor.audio_video_manager.userController;

import android.content.Context;

/**
 * Which app build runs. This code base is also shipped as a stand-alone video converter
 * (package com.draranor.video_converter); the main menu of every other build is the full audio
 * and video manager, which opens the converter itself instead of sending the user to that app.
 */
public class UserManager {
    private static final String STANDALONE_CONVERTER = "com.draranor.video_converter";

    private static UserManager instance;
    private final Context context;

    private UserManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UserManager getInstance(Context context) {
        if (instance == null)
            instance = new UserManager(context);
        return instance;
    }

    public boolean isAudioVideoManager() {
        return !STANDALONE_CONVERTER.equals(context.getPackageName());
    }
}
