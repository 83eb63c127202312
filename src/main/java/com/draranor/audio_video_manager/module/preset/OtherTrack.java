package com.draranor.audio_video_manager.module.preset;

/**
 * A track that is neither video nor audio (e.g. subtitles); it is passed through.
 */
public class OtherTrack extends MediaTask {

    public OtherTrack(int source, String mimeType) {
        super(source, mimeType);
    }
}
