/*
 * Holds a Codec value together with a codec name and its level and profile strings, mapped to JSON
 * keys of the same names through Gson's @SerializedName. The accessors only read and write the
 * fields and do no checking.
 */
package com.draranor.audio_video_manager.model;

import com.google.gson.annotations.SerializedName;
import com.draranor.audio_video_manager._enum.Codec;

public class CodecInfo {
    @SerializedName("codec")
    Codec codec;
    @SerializedName("codecName")
    String codecName;
    @SerializedName("level")
    String level;
    @SerializedName("profile")
    String profile;

    public Codec getCodec() {
        return codec;
    }

    public String getLevel() {
        return level;
    }

    public String getProfile() {
        return profile;
    }

    public void setCodec(Codec codec) {
        this.codec = codec;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }
}
