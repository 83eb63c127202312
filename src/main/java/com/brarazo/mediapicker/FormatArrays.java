package com.brarazo.mediapicker;

import com.draranor.video_converter_compressor.R;

/**
 * String-array resources of file extensions (without the dot) that media store lists match on.
 * file holds every video extension the app takes, also those the media store does not file as
 * video, because videos are looked up in the files table.
 */
public final class FormatArrays {
    public static final int audio = R.array.picker_audio_formats;
    public static final int image = R.array.picker_image_formats;
    public static final int video = R.array.picker_video_formats;
    public static final int file = R.array.picker_file_formats;

    private FormatArrays() {
    }
}
