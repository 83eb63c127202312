/*
 * Associates a display name with a path string and a flag that says whether resetting the location
 * is enabled, under JSON keys fixed by the Gson annotations.
 */
package com.draranor.audio_video_manager.model;

import com.google.gson.annotations.SerializedName;

public class NamedPath {

    @SerializedName("name")
    String name;

    @SerializedName("path")
    String path;

    @SerializedName("resetLocationEnabled")
    boolean resetLocationEnabled;

    public NamedPath(String name, String path, boolean resetLocationEnabled) {
        this.name = name;
        this.path = path;
        this.resetLocationEnabled = resetLocationEnabled;
    }

    /**
     * This constructor leaves path null, so callers of getPath must handle a missing path.
     */
    public NamedPath(String name, boolean resetLocationEnabled) {
        this.name = name;
        this.resetLocationEnabled = resetLocationEnabled;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isResetLocationEnabled() {
        return resetLocationEnabled;
    }
}
