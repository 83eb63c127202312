/*
 * Maps a file extension string to a FileFormat constant, ignoring case. It returns UNKNOWN for
 * null or any unlisted text. The media parser passes it the text after the last dot of a probed
 * path.
 */
package com.draranor.audio_video_manager.module.media;

import com.draranor.audio_video_manager._enum.FileFormat;

import java.util.Locale;

public class FileFormatResolver {
    public static FileFormat parseFormat(String extension) {
        if (extension == null) {
            return FileFormat.UNKNOWN;
        }
        String ext = extension.toUpperCase(Locale.US);
        switch (ext) {
            case "MP4":
                return FileFormat.MP4;
            case "WEBM":
                return FileFormat.WEBM;
            // Several spellings share one constant: "3gp" and "3gpp" both give GP3, and "mts" and
            // "m2ts" both give MTS.
            case "3GP":
            case "3GPP":
                return FileFormat.GP3;
            case "AVI":
                return FileFormat.AVI;
            case "MKV":
                return FileFormat.MKV;
            case "FLV":
                return FileFormat.FLV;
            case "WMV":
                return FileFormat.WMV;
            case "MOV":
                return FileFormat.MOV;
            case "MPG":
                return FileFormat.MPG;
            case "MPEG":
                return FileFormat.MPEG;
            case "VOB":
                return FileFormat.VOB;
            case "M4V":
                return FileFormat.M4V;
            case "TS":
                return FileFormat.TS;
            case "MTS":
            case "M2TS":
                return FileFormat.MTS;
            case "DAT":
                return FileFormat.DAT;
            case "DAV":
                return FileFormat.DAV;
            case "MOD":
                return FileFormat.MOD;
            case "MOVIE":
                return FileFormat.MOVIE;
            case "F4V":
                return FileFormat.F4V;
            // Extensions that still include their dot, such as ".mp4", land here and give UNKNOWN.
            default:
                return FileFormat.UNKNOWN;
        }
    }
}
