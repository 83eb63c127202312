package com.draranor.audio_video_manager._enum;

import java.io.Serializable;

/**
 * A video size. width and height are strings as typed or probed ("" when unknown, "-1" to keep
 * the ratio); label is the shorter side ("720") or "Original".
 */
public class Resolution implements Serializable {
    private String width;
    private String height;
    private String label;
    private boolean maintainRatio;

    public Resolution(String width, String height, String label) {
        this.width = width;
        this.height = height;
        this.label = label;
    }

    public Resolution(String width, String height, String label, boolean maintainRatio) {
        this(width, height, label);
        this.maintainRatio = maintainRatio;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getLabel() {
        return label;
    }

    public boolean isMaintainRatio() {
        return maintainRatio;
    }

    /**
     * Same shorter side (label, ignoring case).
     */
    public boolean isSameAs(Resolution other) {
        return other != null && label != null && label.equalsIgnoreCase(other.label);
    }
}
