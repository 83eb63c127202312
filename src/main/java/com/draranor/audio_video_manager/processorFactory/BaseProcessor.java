/*
 * Shared base for media processors that run FFmpeg argument arrays. Static helpers turn
 * user-facing format, codec and thread-count labels into enums or numbers, and instance methods
 * pass commands to the FFmpeg holder with a completion handler. Subclasses build a command on a
 * worker started by startThread, record it with logCommand, then hand it to execute2 or
 * executeWithHandler. stop cancels the FFmpeg task and the media API queue task and interrupts
 * that worker. The log string is written by logging threads and read by callers under this
 * object's monitor.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager.bugHandling.BugReportManager;
import com.draranor.audio_video_manager.module.converter.MediaApiTaskQueue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class BaseProcessor {
    public Context context;
    /**
     * Default completion handler used by execute2; it can be replaced through setHandler.
     */
    private ExecuteBinaryResponseHandler handler;
    /**
     * Accumulates logged commands, one per line; logCommand appends to it and getOutputPath reads
     * it, both under this object's lock.
     */
    protected String log="";

    /**
     * Latest worker started by startThread; stop interrupts only this one, so an earlier worker is
     * no longer reachable once a new one starts.
     */
    private Thread thread;

    public BaseProcessor(Context context, ExecuteBinaryResponseHandler handler){
        // Keeping the application context rather than the caller's avoids holding an activity
        // beyond its lifetime.
        this.context = context.getApplicationContext();
        this.handler = handler;
    }
    /**
     * Compares the whole argument, ignoring case, against bare extensions; null or any unlisted
     * value yields UNKNOWN, never null.
     */
    public static FileFormat parseAudioFormat(String audioFormat) {
        if (audioFormat == null)
            return FileFormat.UNKNOWN;
        else if (audioFormat.equalsIgnoreCase("wav"))
            return FileFormat.WAV;
        else if (audioFormat.equalsIgnoreCase("mp3"))
            return FileFormat.MP3;
        else if (audioFormat.equalsIgnoreCase("ogg"))
            return FileFormat.OGG;
        else if (audioFormat.equalsIgnoreCase("opus"))
            return FileFormat.OPUS;
        else if (audioFormat.equalsIgnoreCase("ac3"))
            return FileFormat.AC3;
        else if (audioFormat.equalsIgnoreCase("aac"))
            return FileFormat.AAC;
        else if (audioFormat.equalsIgnoreCase("m4a"))
            return FileFormat.M4A;
        else if (audioFormat.equalsIgnoreCase("amr"))
            return FileFormat.AMR;
        else if (audioFormat.equalsIgnoreCase("pcm"))
            return FileFormat.PCM;
        else if (audioFormat.equalsIgnoreCase("flac"))
            return FileFormat.FLAC;
        else if (audioFormat.equalsIgnoreCase("mp4"))
            return FileFormat.MP4;
        else if (audioFormat.equalsIgnoreCase("m4b"))
            return FileFormat.M4B;
        else
            return FileFormat.UNKNOWN;
    }

    /**
     * Unlike the audio parser, a null input returns null rather than UNKNOWN, so callers can get
     * either result.
     */
    public static FileFormat parseVideoFormat(String videoFormat) {
        if (videoFormat == null)
            return null;

        // Upper-casing with Locale.US keeps the result the same whatever the device language;
        // several spellings share one enum, e.g. "3gpp" becomes GP3 and "m2ts" becomes MTS.
        switch (videoFormat.toUpperCase(Locale.US)) {
            case "LVF":
                return FileFormat.LVF;
            case "AVI":
                return FileFormat.AVI;
            case "MKV":
                return FileFormat.MKV;
            case "MOV":
                return FileFormat.MOV;
            case "TS":
                return FileFormat.TS;
            case "MPG":
                return FileFormat.MPG;
            case "3GP":
            case "3GPP":
                return FileFormat.GP3;
            case "DAT":
                return FileFormat.DAT;
            case "MP4":
                return FileFormat.MP4;
            case "M4V":
                return FileFormat.M4V;
            case "FLV":
                return FileFormat.FLV;
            case "F4V":
                return FileFormat.F4V;
            case "DAV":
                return FileFormat.DAV;
            case "MTS":
            case "M2TS":
                return FileFormat.MTS;
            case "MXF":
                return FileFormat.MXF;
            case "MOD":
                return FileFormat.MOD;
            case "VOB":
                return FileFormat.VOB;
            case "WMV":
                return FileFormat.WMV;
            case "H264":
                return FileFormat.H264;
            case "MPEG":
                return FileFormat.MPEG;
            case "WEBM":
                return FileFormat.WEBM;
            case "MOVIE":
                return FileFormat.MOVIE;
            default:
                return FileFormat.UNKNOWN;
        }
    }

    /**
     * Cancels both engines, the FFmpeg task and the queued media API task, then interrupts the
     * command-building worker; any exception is printed and swallowed, so stop never throws.
     */
    public void stop(){
        try {
            FFmpegHolder.getInstance(context).getFFmpeg().cancelTask();
            MediaApiTaskQueue.getInstance().cancelTask();
            if(thread!=null){
                thread.interrupt();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Returns the accumulated command log text, synchronized on the same monitor that logCommand's
     * threads use when appending.
     */
    public synchronized String getOutputPath() {
        return log;
    }

    public static Codec parseVideoCodec(String videoCodec) {
        // Lower-cases with Locale.US and matches whole labels, e.g. "H264 (High)" gives h264high;
        // an unmatched label returns null, and a null argument throws because toLowerCase is
        // called on it.
        switch (videoCodec.toLowerCase(Locale.US)) {
            case "recommended":
                return Codec.RECOMMENDED;
            case "fast":
                return Codec.FAST;
            case "xvid":
            case "libxvid":
                return Codec.libxvid;
            case "divx":
            case "libdivx":
                return Codec.libdivx;
            case "mpeg4":
                return Codec.mpeg4;
            case "mpeg1":
                return Codec.mpeg1video;
            case "mpeg2":
                return Codec.mpeg2video;
            case "wmv1":
                return Codec.wmv1;
            case "flv1":
                return Codec.flv1;
            case "wmv2":
                return Codec.wmv2;
            case "av1":
                return Codec.av1;
            case "h261":
                return Codec.h261;
            case "h262":
                return Codec.h262;
            case "h263":
                return Codec.h263;
            case "h264":
                return Codec.h264;
            case "h264 (high) level 4.2":
                return Codec.h264high_l4;
            case "h264 (high)":
                return Codec.h264high;
            case "h264 (main)":
                return Codec.h264main;
            case "h264 (baseline)":
                return Codec.h264baseline;
            case "h265":
                return Codec.h265;
            case "h266":
                return Codec.h266;
            case "hevc":
                return Codec.hevc;
            case "vp6":
                return Codec.vp6;
            case "vp6f":
                return Codec.vp6f;
            case "vp8":
                return Codec.vp8;
            case "vp9":
                return Codec.vp9;
            case "x265 (hevc)":
                return Codec.libx265;
        }
        return null;
    }

    public static Codec parseAudioCodec(String audioCodec) {
        // Same matching rules as parseVideoCodec: a case-insensitive whole-label match, with null
        // for unknown labels; "none" maps to NONE and "e-ac3" maps to eac3.
        switch (audioCodec.toLowerCase(Locale.US)) {
            case "recommended":
                return Codec.RECOMMENDED;
            case "fast":
                return Codec.FAST;
            case "none":
                return Codec.NONE;
            case "mp2":
                return Codec.mp2;
            case "mp1":
                return Codec.mp1;
            case "vorbis":
                return Codec.vorbis;
            case "opus":
                return Codec.opus;
            case "speex":
                return Codec.speex;
            case "mp3":
                return Codec.mp3;
            case "aac":
                return Codec.aac;
            case "alac":
                return Codec.alac;
            case "wma":
                return Codec.wma;
            case "wmav1":
                return Codec.wmav1;
            case "wmav2":
                return Codec.wmav2;
            case "ac3":
                return Codec.ac3;
            case "e-ac3":
                return Codec.eac3;
            case "flac":
                return Codec.flac;
            case "amr_nb":
                return Codec.amr_nb;
            case "amr_wb":
                return Codec.amr_wb;
            case "pcm":
                return Codec.pcm;
        }
        return null;
    }

    /**
     * Maps a level from "1" to "5" onto a thread count, e.g. "4" gives 6; any other string returns
     * 0, and a null string throws, as any switch on a null String does.
     */
    public static int parseThreadCount(String thread) {
        switch (thread) {
            case "1": return 2;
            case "2": return 3;
            case "3": return 4;
            case "4": return 6;
            case "5": return 8;
        }
        return 0;
    }

    public static int getVideoRotation(Context context, Uri videoFileUri) {
        // Stays 0 when the metadata cannot be read or parsed.
        int rotation = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, videoFileUri);
            String temp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // If the rotation key is absent, extractMetadata returns null and parseInt throws,
            // which the catch below turns into a 0 result.
            rotation = Integer.parseInt(temp);
        } catch (Exception ex) {
            ex.printStackTrace();
            // The failure is also reported to Crashlytics, but the method still returns the
            // default rotation.
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            try {
                // Runs whether or not reading succeeded, so the retriever is released on every
                // path.
                retriever.release();
            } catch (IOException ex) {
                // release() declares IOException; pass it on without wrapping
                throw sneakyThrow(ex);
            }
        }
        return rotation;
    }

    /**
     * Exact, case-sensitive match against the listed subtitle codec names; null gives false.
     */
    public static boolean isSubtitleCodec(String codec) {
        if (codec == null) {
            return false;
        }
        switch (codec) {
            case "dvd_subtitle":
            case "sub":
            case "idx":
            case "vobsub":
            case "pgs":
            case "dvbsub":
            case "dvdsub":
                return true;
            default:
                return false;
        }
    }

    /**
     * Reports to the handler held by this processor; exceptions thrown while submitting are
     * printed and not rethrown.
     */
    public void execute2(String[] command){
        try {
            FFmpegHolder.getInstance(context).getFFmpeg().execute(command, handler);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same as execute2, but reports to the given handler instead of the stored one and leaves the
     * field unchanged.
     */
    public void executeWithHandler(String[] command, ExecuteBinaryResponseHandler handler){
        try {
            FFmpegHolder.getInstance(context).getFFmpeg().execute(command, handler);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Picks encoder flags by passing the argument through parseAudioFormat, so only a string equal
     * to a known extension selects a specific branch. WAV and FLAC add nothing, and every other
     * result, including UNKNOWN and OPUS, gets the resample default. Each returned string ends in
     * a space so it can be concatenated.
     */
    public String getAudioOptions(String outputPath) {
        switch (parseAudioFormat(outputPath)) {
            case MP3:
                return "-acodec libmp3lame -ar 48000 -ab 16 ";
            case OGG:
                return "-acodec libvorbis ";
            case M4A:
            case AAC:
                return "-c:a aac ";
            case AC3:
                return "-acodec ac3 ";
            case WAV:
            case FLAC:
                return "";
        }
        return "-ar 48000 -ab 16 ";
    }

    /**
     * Edits the array in place and returns the same array. Only the first element that equals or
     * contains search is changed, e.g. with search "END_TIME" the element "END_TIME" becomes the
     * replacement and the loop stops, so each placeholder must appear once per call.
     */
    public String[] replaceArgument(String[] argument, String search, String replace) {
        for (int i = 0; i < argument.length; i++) {
            if (argument[i].equals(search)) {
                argument[i] = replace;
                break;
            }
            // A partial match replaces every occurrence of search inside that one element.
            if (argument[i].contains(search)) {
                argument[i] = argument[i].replace(search, replace);
                break;
            }
        }
        return argument;
    }

    /**
     * Keeps the started thread in the field so stop can interrupt it; a failure to create or start
     * it is only recorded to Crashlytics.
     */
    protected void startThread(Runnable runnable) {
        try {
            thread = new Thread(runnable);
            thread.setName("CommandGenerator");
            thread.start();
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void setHandler(ExecuteBinaryResponseHandler handler) {
        this.handler = handler;
    }

    /**
     * The work runs on a separate thread so callers are not blocked; as a result, lines from
     * overlapping calls may be appended in any order.
     */
    public void logCommand(String tag, String[] command){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                StringBuilder s = new StringBuilder();
                for(String cmd: command){
                    s.append(cmd).append(" ");
                }
                // The bug report gets the bracketed, comma-separated form, while the log gets the
                // space-joined line built above.
                BugReportManager.getInstance().appendCommand(Arrays.toString(command));
                // Locks the outer processor, the same monitor that getOutputPath uses, because the
                // anonymous Runnable's own this is a different object.
                synchronized (BaseProcessor.this) {
                    log += s.toString() + "\n";
                }
            }
        });
        thread.setName("CommandVisual");
        thread.start();
    }

    /**
     * Casting to an erased type variable lets a checked exception escape without a throws clause;
     * the RuntimeException return type lets callers write throw sneakyThrow(e) so the statement
     * ends that branch.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
