package com.draranor.audio_video_manager.module.preset;

import android.net.Uri;

import java.util.List;

/**
 * A source file and its tracks.
 */
public class MediaSource {
    public Uri uri;
    public long size;
    public long duration;
    public List<MediaTask> tracks;
}
