package com.draranor.audio_video_manager._enum;

/**
 * Video and audio codec choices. The constant names of the real codecs are ffmpeg codec names,
 * so toString() gives the name used on the command line; RECOMMENDED, FAST (stream copy) and
 * NONE (drop the stream) are choices, not codecs.
 */
public enum Codec {
    RECOMMENDED, FAST, NONE,
    libxvid, libdivx, libx264, libx265, mpeg4, mpeg1video, mpeg2video, wmv1, wmv2, flv1, av1,
    h261, h262, h263, h264, h264high_l4, h264high, h264main, h264baseline, h265, h266, hevc,
    vp6, vp6f, vp8, vp9,
    mp1, mp2, mp3, aac, alac, ac3, eac3, flac, amr_nb, amr_wb, opus, vorbis, speex, wma, wmav1,
    wmav2, pcm
}
