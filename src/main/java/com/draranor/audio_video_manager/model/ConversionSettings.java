/*
 * Holds one named set of media conversion options (container format, resolution, frame rate,
 * codecs, quality, rotation, flip), plus flags for default and selected state and a generated id.
 * Each setter returns the same instance, so options can be chained, as in new
 * ConversionSettings().setFormat("mp4").setFps("30"). toString turns the non-null options into a
 * one-line summary. The Gson annotations fix the JSON keys, and Serializable lets instances travel
 * as serialized objects.
 */
package com.draranor.audio_video_manager.model;

import com.google.gson.annotations.SerializedName;
import com.draranor.audio_video_manager._enum.Resolution;
import java.io.Serializable;
import java.util.Locale;
import java.util.UUID;

public class ConversionSettings implements Serializable {
    @SerializedName("name")
    protected String name;

    @SerializedName("format")
    private String format;

    @SerializedName("resolution")
    private Resolution resolution;

    /**
     * Starts false, so a newly built instance is not the default until setDefault(true) is called.
     */
    @SerializedName("isDefault")
    private boolean isDefault = false;

    @SerializedName("maintainAspectRatio")
    private boolean maintainAspectRatio;

    @SerializedName("fps")
    private String fps;

    @SerializedName("videoCodec")
    private String videoCodec;

    @SerializedName("audioCodec")
    private String audioCodec;

    @SerializedName("videoQuality")
    private String videoQuality;

    @SerializedName("rotation")
    private String rotation;

    @SerializedName("flip")
    private String flip;

    @SerializedName("isSelected")
    protected boolean isSelected = false;

    /**
     * The id is left out of toString, as are name, the default and selected flags, and
     * maintainAspectRatio.
     */
    @SerializedName("id")
    protected String id;

    {
        // This instance initializer runs on every construction, so each new object gets its own
        // random UUID string before any setter runs.
        id = UUID.randomUUID().toString();
    }

    public String getAudioCodec() {
        return audioCodec;
    }

    public String getFlip() {
        return flip;
    }

    public String getFormat() {
        return format;
    }

    public String getFps() {
        return fps;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public String getRotation() {
        return rotation;
    }

    public String getVideoCodec() {
        return videoCodec;
    }

    public String getVideoQuality() {
        return videoQuality;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Stores the value as given, null included, and returns this so that calls can be chained.
     */
    public ConversionSettings setAudioCodec(String audioCodec) {
        this.audioCodec = audioCodec;
        return this;
    }

    public ConversionSettings setDefault(boolean aDefault) {
        isDefault = aDefault;
        return this;
    }

    public ConversionSettings setFlip(String flip) {
        this.flip = flip;
        return this;
    }

    public ConversionSettings setFormat(String format) {
        this.format = format;
        return this;
    }

    public ConversionSettings setFps(String fps) {
        this.fps = fps;
        return this;
    }

    public ConversionSettings setName(String name) {
        this.name = name;
        return this;
    }

    public ConversionSettings setResolution(Resolution resolution) {
        this.resolution = resolution;
        return this;
    }

    public ConversionSettings setRotation(String rotation) {
        this.rotation = rotation;
        return this;
    }

    public ConversionSettings setSelected(boolean selected) {
        isSelected = selected;
        return this;
    }

    public ConversionSettings setVideoCodec(String videoCodec) {
        this.videoCodec = videoCodec;
        return this;
    }

    public ConversionSettings setVideoQuality(String videoQuality) {
        this.videoQuality = videoQuality;
        return this;
    }

    @Override
    public String toString() {
        // Each option is appended as "Label: value, " only when it is non-null, and the trailing
        // ", " is kept. With only format "mp4" and fps "30" set, the result is "Format: MP4, Frame
        // Rate: 30, "; with nothing set it is an empty string.
        StringBuilder desc = new StringBuilder();
        if (format != null) {
            // Locale.US keeps upper-casing independent of the device locale, so a letter such as i
            // always becomes I.
            desc.append("Format: ").append(format.toUpperCase(Locale.US)).append(", ");
        }
        // Skipped when either the resolution or its label is null, so a resolution without a label
        // adds nothing to the summary.
        if (resolution != null && resolution.getLabel() != null) {
            desc.append("Resolution: ").append(resolution.getLabel()).append(", ");
        }

        if (fps != null) {
            desc.append("Frame Rate: ").append(fps).append(", ");
        }

        if (videoCodec != null) {
            desc.append("Video Codec: ").append(videoCodec.toUpperCase(Locale.US)).append(", ");
        }

        if (audioCodec != null) {
            desc.append("Audio Codec: ").append(audioCodec.toUpperCase(Locale.US)).append(", ");
        }

        if (videoQuality != null) {
            desc.append("Quality: ").append(videoQuality).append(", ");
        }

        if (rotation != null) {
            desc.append("Rotation: ").append(rotation).append(", ");
        }
        if (flip != null) {
            desc.append("Flip: ").append(flip).append(", ");
        }
        return desc.toString();
    }
}
