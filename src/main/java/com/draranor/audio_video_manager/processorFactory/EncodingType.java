package com.draranor.audio_video_manager.processorFactory;

/**
 * SIMPLE, VBR and CBR are the audio encodings; CONVERT, COMPRESS and HIGH_QUALITY_COMPRESS the
 * video ones. Stored by name.
 */
public enum EncodingType {
    SIMPLE, VBR, CBR, CONVERT, COMPRESS, HIGH_QUALITY_COMPRESS
}
