/*
 * Pairs a label string with an int position, which stays 0 until setPosition assigns it.
 */
package com.draranor.audio_video_manager.model;

public class IndexedLabel {

    int position;
    String label;

    public IndexedLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
