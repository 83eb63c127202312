/*
 * Probes a media input with ffmpeg and turns the printed listing into fields: duration, audio,
 * subtitle and video streams, a shared audio format, bitrates, frame rate, resolution, sample
 * rate, channel layout, rotation and container metadata. The constructor installs the result
 * handler, and start then runs the input-only command on a worker thread; the handler parses every
 * field from the output. When duration or video bitrate is still missing, a second stream-copy run
 * into the null muxer fills them from its progress lines before the callback is told. Getters
 * supply defaults for values never found, and videoStreamId is static, so it is shared by every
 * instance.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;
import android.util.Log;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.bugHandling.BugReportManager;
import com.draranor.audio_video_manager.model.Metadata2;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.model.StreamItem;

import app.dialogutils.AppHelper;
import app.dialogutils.SafUris;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaProbeProcessor extends BaseProcessor implements Processor {



    /**
     * Full text of the initial probe, kept so getCodecName, getPixelFormat and getAudioDetails can
     * search it later; null until the probe's handler runs.
     */
    private String probeOutput;

    private String codec = null;
    private String audioChannels;
    private String resolution;
    private int sampleRate;
    private int rotation = 0;
    /**
     * Set when start's worker thread begins and cleared only just before the callback is told, so
     * it stays true through a copy probe; stop checks it.
     */
    private boolean running = false;


    private ExecuteBinaryResponseHandler callback;
    private ProcessingInfo processingInfo;
    private ArrayList<StreamItem> audioStreams;
    private ArrayList<StreamItem> subtitleStreams;
    private ArrayList<StreamItem> videoStreams;
    private Metadata2 mediaInfo;
    private HashMap<String, String> codecMap;

    /**
     * Static, so each Video parse by any instance resets and overwrites the one value all
     * instances read.
     */
    private static String videoStreamId; // id of the last video stream that has a frame rate

    private int videoBitrate;
    private int audioBitrate;
    private String frameRate;
    private boolean hasAudio;
    private boolean hasVideo;
    private long duration;
    /**
     * Duration taken from ProcessingInfo in start before the probe runs; parseDuration and
     * parseProgressTime return it when their parsing throws.
     */
    private long fallbackDuration;


    public MediaProbeProcessor(Context context, ExecuteBinaryResponseHandler callback) {
        // No handler goes to the base class here; startInitialProbe installs one right after, and
        // the caller's handler is kept separately as callback.
        super(context, null);
        this.callback = callback;
        initCodecMap();
        startInitialProbe();
    }


    private void detectVideo(String output) {
        if (output.contains("Video:")) {
            hasVideo = true;
        }
    }

    /**
     * Maps ffmpeg audio codec names to a format name for parseCodec; a codec absent from this map
     * yields null, e.g. "opus" gives "ogg" but "eac3" gives null.
     */
    private void initCodecMap() {
        codecMap = new HashMap<>();
        codecMap.put("aac", "aac");
        codecMap.put("mp3", "mp3");
        codecMap.put("mp2", "mp2");
        codecMap.put("vorbis", "ogg");
        codecMap.put("opus", "ogg");
        codecMap.put("wmav2", "wma");
        codecMap.put("wmav1", "wma");
        codecMap.put("amr_nb", "amr");
        codecMap.put("amr_wb", "amr");
        codecMap.put("pcm_s16le", "wav");
        codecMap.put("alac", "alac");
        codecMap.put("flac", "flac");
        codecMap.put("ac3", "ac3");
        codecMap.put("m4b", "m4b");
    }

    /**
     * Fallback when duration or video bitrate could not be found.
     * Runs a copy of the input into the null muxer, which encodes nothing,
     * and reads duration and bitrate from its progress output.
     */
    private void runCopyProbe() {
        String[] commandArgs = "-hide_banner -y -i INPUT_FILE_PATH -c copy -f null /dev/null".split(" ");
        String inpurFileArg;
        if(processingInfo.getInputFileUri() != null) {
            inpurFileArg = SafUris.readSafParameter(context, processingInfo.getInputFileUri());
        }
        else {
            inpurFileArg = processingInfo.getInputFilePath();
        }
        // The template is split on spaces before the input goes in, so a path containing spaces
        // stays one argument.
        replaceArgument(commandArgs, "INPUT_FILE_PATH", inpurFileArg);
        ExecuteBinaryResponseHandler handler = new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String s) {
                super.onFailure(s);
                // Only values still missing are replaced; a duration found by the first probe is
                // kept even if the progress time differs.
                if (duration <= 0)
                    duration = parseProgressTime(s);

                if (videoBitrate <= 0)
                    videoBitrate = estimateVideoBitrate(s);

                // Cleared before the callback is told, so a later stop() no longer reaches the
                // base class.
                running = false;

                // use generic handler
                if(callback !=null)
                    callback.onFailure(s);
            }

            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);

                if (duration <= 0)
                    duration = parseProgressTime(s);

                if (videoBitrate <= 0)
                    videoBitrate = estimateVideoBitrate(s);

                running = false;

                // use generic handler
                if (callback != null)
                    callback.onFailure(s);

            }
        };
        executeWithHandler(commandArgs, handler);

    }

    private void scheduleCopyProbe() {
        startThread(()->runCopyProbe());
    }

    private void startInitialProbe() {
        setHandler(new ExecuteBinaryResponseHandler() {
            // The probe names no output file, so ffmpeg prints the input's details and exits with
            // an error; that is why all parsing happens in onFailure.
            @Override
            public void onFailure(String s) {
                super.onFailure(s);
                BugReportManager.getInstance().appendFileInfo(s);

                probeOutput = s;

                duration = parseDuration(s);

                // Parse streams
                audioStreams = parseStreams("Audio", s);
                subtitleStreams = parseStreams("Subtitle", s);
                // Resets and then sets the static videoStreamId, which isVideoReady and the
                // stream-value getters read.
                videoStreams = parseStreams("Video", s);
                // parseCodec reads audioStreams through getAudioCodecs, so it has to follow the
                // Audio parse above.
                codec = parseCodec(s);

                // container metadata
                mediaInfo = parseMediaInfo(s);

                // frame rate
                frameRate = parseFrameRate(s);

                parseResolution(s);
                parseAudioStream(s);
                parseVideoBitrate(s);
                detectAudio(s);
                detectVideo(s);
                parseSampleRate(s);
                parseAudioChannels(s);
                parseRotation(s);

                // without duration or bitrate, fall back to a copy probe
                if(duration<=0 || videoBitrate<=0) {
                    scheduleCopyProbe();
                }
                else {
                    if(callback!=null) {
                        running=false;
                        callback.onFailure(s);
                    }
                    else {
                        running = false;
                    }
                }
            }

            @Override
            public void onFinish() {
                // The copy probe's handler does not override onFinish, so only this run forwards
                // onFinish to the callback.
                super.onFinish();
                if (callback != null)
                    callback.onFinish();
            }
        });
    }

    // Checks the codecs of all audio streams; if they differ this returns null,
    // otherwise the format mapped to that codec
    private String parseCodec(String output) {
        try {
            String[] audioCodecs = getAudioCodecs(output);

            String lastCodec = null;
            if (audioCodecs.length > 0) {
                lastCodec = audioCodecs[0];
            }

            for (String codec : audioCodecs) {
                if (!codec.equalsIgnoreCase(lastCodec)) {
                    return null;
                }
            }

            // With no audio streams lastCodec is null and this line throws, so the catch returns
            // null; ["aac","AAC"] passes the loop and maps to "aac", while ["aac","mp3"] returns
            // null at the first mismatch.
            return codecMap.get(lastCodec.toLowerCase(Locale.US));
        } catch (Exception e) {
            return null;
        }
    }

    public int getAudioBitrate() {
        // 0 means no Audio: bitrate was read; this getter then reports 128, while
        // getAudioBitrateText reports "Original".
        if (audioBitrate == 0) {
            return defaultAudioBitrate();
        }
        return audioBitrate;
    }

    public void parseAudioStream(String s) {
        if (s.contains("Audio:")) {
            // Takes the text from the last Audio: tag to the last kb/s, so only the final audio
            // stream is read; if that kb/s comes earlier, audioBitrate is left unchanged.
            int audioIndex = s.lastIndexOf("Audio:");
            int endIndex = s.lastIndexOf("kb/s") + 4;
            if (endIndex > audioIndex) {
                audioBitrate = parseAudioBitrate(s.substring(audioIndex, endIndex));
            }
        }
    }

    private int parseAudioBitrate(String output) {
        // Commas and newlines become spaces so "Audio: aac (LC), 44100 Hz, stereo, fltp, 128 kb/s"
        // splits into tokens where "128" directly precedes "kb/s"; doubled spaces only add empty
        // tokens.
        output = output.replaceAll(",", " ");
        output = output.replaceAll("\n", " ");
        String[] parts = output.split(" ");

        // returns the first kb/s value that follows an Audio: tag
        boolean audioStarted = false;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("Audio:")) {
                audioStarted = true;
            } else if (parts[i].equals("Video:")) {
                // A Video: tag clears the flag so a kb/s value belonging to a video stream is not
                // taken as audio.
                audioStarted = false;
            }
            if (parts[i].equalsIgnoreCase("kb/s") && audioStarted) {
                try {
                    return Integer.parseInt(parts[i - 1]);
                } catch (NumberFormatException e) {
                    // A non-integer token before kb/s, or no audio kb/s at all, gives the 128
                    // default rather than 0.
                    return defaultAudioBitrate();
                }
            }
        }

        return defaultAudioBitrate();

    }

    private int defaultAudioBitrate() {
        return 128;
    }

    private long parseDuration(String s) {
        long duration;
        try {
            // The lookbehind starts the match right after "Duration:" and '.' does not cross
            // lines, so "Duration: 00:01:23.45, start: 0.000000" yields the trimmed text
            // "00:01:23.45".
            Pattern r = Pattern.compile("(?<=Duration:).* (\\d+:\\d+:\\d+.\\d*)");
            Matcher matcher = r.matcher(s);
            if (matcher.find()) {
                String time = s.substring(matcher.start(), matcher.end()).trim();
                duration = AppHelper.parseDurationMillis(time);
            } else {
                // Otherwise the text between the first "Duration: " and the comma after the last
                // one is parsed; any exception falls back to fallbackDuration.
                int startIndex = s.indexOf("Duration: ");
                int endIndex = s.indexOf(',', s.lastIndexOf("Duration: ") + 1);
                String time = s.substring(startIndex + 10, endIndex);
                duration = AppHelper.parseDurationMillis(time);
            }
        } catch (Exception e) {
            e.printStackTrace();
            duration = fallbackDuration;
        }
        return duration;
    }

    private long parseProgressTime(String s) {
        long duration;
        try {
            // The loop keeps group 1 of the last time= match, the final progress report, so the
            // result is the time reached at the end of the copy run.
            Pattern r = Pattern.compile("(?<=time=).*(\\d+:\\d+:\\d+.\\d*)");
            Matcher matcher = r.matcher(s);
            String time = "";
            while(matcher.find()) {
                if(matcher.group(1)!=null)
                    time = matcher.group(1);
            }
            duration = AppHelper.parseDurationMillis(time);
        } catch (Exception e) {
            e.printStackTrace();
            duration = fallbackDuration;
        }
        return duration;
    }

    private Metadata2 parseMediaInfo(String output) {
        Metadata2 metadata = new Metadata2();
        java.util.List<String> info = metadata.getKeys();

        for (String key : info) {
            // The key is matched case-insensitively after the Input # header; the repetition stops
            // at the first position followed by "Stream", so only container tags before the stream
            // lines are read, and group 3 is the value after "key :".
            Pattern r = Pattern.compile("(?<=Input #).*(((?i)" + key + "\\s*:\\s*([^\\n]+)\\s*|.|\\n)(?!Stream))*");

            Matcher m = r.matcher(output);
            // Each find that captured a value is handed to putValue in output order.
            while (m.find()) {
                if (m.groupCount() >= 3) {
                    String result = m.group(3);
                    if (result != null) {
                        metadata.putValue(key, result);
                    }
                }
            }
        }

        return metadata;
    }

    public static String parseFrameRate(String output) {
        // Group 8 is the number before "fps"; "0:0(und): Video: h264 (High), yuv420p, 1920x1080,
        // 29.97 fps, 29.97 tbr" gives "29.97".
        Pattern r = Pattern.compile("(\\d+:\\d+)[\\[0-9A-Za-z\\]]{0,15}(\\([a-zA-z]*\\))*\\s*:\\s*Video:\\s*([a-zA-Z_0-9]+)((.*)((\\s+|,)(\\d+(.\\d+)*)\\s*fps\\s*))*");

        Matcher m = r.matcher(output);
        String fps = null;
        // Every find overwrites fps, so the last Video line decides, even when that line has no
        // fps and group 8 is null.
        while (m.find()) {
            fps = m.group(8);
        }

        try {
            // A null or non-numeric fps makes parseDouble throw and the method return null; a
            // whole number comes back with a decimal, "30" becoming "30.0".
            double result = Double.parseDouble(fps);
            return String.valueOf(result);
        } catch (Exception e) {
        }

        return null;
    }

    public String getFrameRate() {
        if (frameRate == null) return "23.98";
        return frameRate;
    }

    /**
     * Parses the streams of the given type (Audio, Subtitle or Video).
     * Video streams that have a frame rate are not listed; their id is kept as the video stream id.
     *
     * @param strmname stream type as printed by ffmpeg
     * @param output ffmpeg output
     * @return the parsed streams
     */
    public static ArrayList<StreamItem> parseStreams(String strmname, String output) {
        // Group 1 is the id such as "0:1", group 2 the last parenthesised tag such as "(eng)",
        // group 3 the codec and group 6 a title value; the repetition runs up to the next
        // "Stream", so one match spans the stream's own metadata lines.
        String regexStr = "(?<=Stream #)(\\d+:\\d+)[\\[0-9A-Za-z\\]]{0,15}(\\([a-zA-z]*\\))*\\s*:\\s*" + strmname + ":\\s*([a-zA-Z_0-9]+)((title\\s*:\\s*([^\\n]+)\\s*|.|\\n)(?!Stream))*";

        ArrayList<StreamItem> allStreams = new ArrayList<>();
        if (strmname.equalsIgnoreCase("Video")) {
            // Reset only for Video, so when no video stream has an fps the id ends null and
            // isVideoReady returns false.
            videoStreamId = null;
        }
        Pattern r = Pattern.compile(regexStr);

        Matcher m = r.matcher(output);

        try {
            while (m.find()) {
                String strmId = m.group(1);
                String strmCodec = m.group(3);
                String strmTitle = null;

                StreamItem streamItem = new StreamItem(strmId, strmname, true);
                streamItem.setCodec(strmCodec);


                if (m.group(2) != null) {
                    streamItem.setAppendText(m.group(2));
                }
                try {
                    if (m.group(2) != null) {
                        // Parentheses are stripped, so "(eng)" is stored as language "eng".
                        streamItem.setLanguage(m.group(2).replaceAll("[()]", ""));
                    }
                    if (m.groupCount() >= 6) {
                        if (m.group(6) != null) {
                            strmTitle = m.group(6);
                            streamItem.setTitle(strmTitle);
                        }
                    }
                } catch (Exception e) {

                }
                String _fps = parseFrameRate(m.group());

                // Non-video streams are always listed; a video stream is listed only without fps,
                // and one with fps supplies videoStreamId instead, the last such stream winning.
                if( (strmname.equalsIgnoreCase("Video") && _fps == null) ||( !strmname.equalsIgnoreCase("Video"))) {
                    allStreams.add(streamItem);
                }
                if (strmname.equalsIgnoreCase("Video") && _fps != null) {
                    videoStreamId = m.group(1);
                }

            }
        }catch(Exception e) {
            e.printStackTrace();
        }


        return allStreams;
    }

    private void parseVideoBitrate(String output) {
        try {
            if (output.contains("bitrate:")) {
                // Reads from the first "bitrate:" to the first "kb/s", normally the total on the
                // Duration line, then keeps 85%: 1234 becomes 1048. With "bitrate: N/A" the span
                // reaches a later stream line, parseInt throws and videoBitrate stays 0.
                int index = output.indexOf("bitrate:") + 8;
                int index2 = output.indexOf("kb/s");
                if (index2 > index) {
                    String bitrate = output.substring(index, index2);
                    videoBitrate = Integer.parseInt(bitrate.trim());
                    videoBitrate = (int)(videoBitrate - videoBitrate * 0.15);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Estimates the video bitrate.
     * Uses the bitrate stated in the output; if none is found and the duration is known,
     * estimates it from the video stream size and the duration.
     * The result is reduced by 15%.
     * @param s ffmpeg output
     * @return the estimated bitrate, or -1 if it could not be found
     */
    private int estimateVideoBitrate(String s) {
        try {
            // Digits after the last "bitrate=" are used, so "bitrate=1500.3kbits/s" gives 1500 and
            // then 1275 after the 15% cut.
            Pattern r = Pattern.compile("(?<=bitrate=)\\s*(\\d+)");
            Matcher matcher = r.matcher(s);
            int estimatedBitrate = 0;
            String bitrateTxt = "";
            while(matcher.find()) {
                if(matcher.group(1)!=null)
                    bitrateTxt = matcher.group(1);
            }

            // Without a numeric bitrate= (such as "bitrate=N/A") and with a known duration, the
            // last "video:" size is scaled by 1024*8 and divided by duration; with no duration
            // parseInt("") throws and -1 is returned.
            if(bitrateTxt.isEmpty() && duration > 0) {
                long videoSize = parseOutputSize(s);
                estimatedBitrate = (int)((videoSize*1024*8)/duration);
            }
            else {
                estimatedBitrate = Integer.parseInt(bitrateTxt);
            }

            return (int)(estimatedBitrate - estimatedBitrate*0.15);
        }catch (Exception e) {

        }

        return -1;

    }

    public int getVideoBitrate() {
        // 0 is reported as -1; a -1 stored from estimateVideoBitrate comes back unchanged.
        if (videoBitrate == 0) return -1;

        return videoBitrate;
    }

    public String getAudioChannels() {
        if (audioChannels == null)
            return "Original";
        return audioChannels;
    }

    public void parseAudioChannels(String s) {
        try {
            // Only the first Audio: line is read; layouts other than mono and stereo leave
            // audioChannels null, which the getter reports as "Original".
            int index = s.indexOf("Audio:") + 6;
            int index2 = s.indexOf('\n', s.indexOf("Audio:"));
            String audio = s.substring(index, index2).toLowerCase(Locale.US);
            if (audio.contains("mono")) {
                this.audioChannels = "mono";
            } else if (audio.contains("stereo")) {
                this.audioChannels = "stereo";
            }
        } catch (Exception e) {

        }
    }

    public String getAudioBitrateText() {
        if (audioBitrate == 0) return "Original";
        return String.valueOf(audioBitrate);
    }

    public String getSampleRateText() {
        if (sampleRate == 0) {
            return "Original";
        }
        return String.valueOf(sampleRate);
    }

    public void parseSampleRate(String r) {
        try {
            if (r.contains("Audio:")) {
                // Spans the last Audio: tag to the last "Hz" and keeps the text after the final
                // comma, so "Audio: aac (LC), 44100 Hz" gives 44100; a failure leaves sampleRate
                // at its previous value.
                int index1 = r.lastIndexOf("Audio:");
                int index2 = r.lastIndexOf("Hz");
                if (index2 > index1) {
                    String line = r.substring(index1, index2);
                    int index3 = line.lastIndexOf(',');
                    String sample = line.substring(index3 + 1);
                    sampleRate = Integer.parseInt(sample.trim());
                }
            }
        } catch (Exception e) {
        }
    }

    public String[] getResolution() {
        if (resolution == null) {
            // Used when no WxH token was found; otherwise "1920x1080" splits into {"1920",
            // "1080"}.
            return new String[]{"640", "480"};
        }

        return resolution.split("x");
    }

    private void parseResolution(String s) {
        if (s.contains("Video:")) {
            int start = s.indexOf("Video: ");
            // Commas become spaces so "1920x1080," yields a clean token; the first token after
            // "Video: " made of digits around an x wins.
            String parts = s.substring(start + 7);
            parts = parts.replaceAll(",", " ");
            String[] stringParts = parts.split(" ");
            for (int i = 0; i < stringParts.length; i++) {
                if (stringParts[i].matches("\\d+x\\d+")) {
                    this.resolution = stringParts[i];
                    return;
                }
            }
        }
    }


    /**
     * Reads the rotation from a "rotate : 90" tag, or else from a
     * "rotation of -90.00 degrees" display matrix line.
     *
     * @param s ffmpeg output
     */
    private void parseRotation(String s) {
        int mrotation = 0;
        try {

            // The tag's sign is outside the captured group, so -90 and 90 both give 90. The display
            // matrix turns counterclockwise, so "rotation of -90.00" gives 90 and "rotation of
            // 90.00" gives 270.
            Pattern r = Pattern.compile("rotate\\s*:\\s*-*\\s*(\\d+)");

            Matcher m = r.matcher(s);
            String result = "";
            if (m.find()) {
                result = m.group(1);
                mrotation = Integer.parseInt(result);
            } else {
                // Reached only when no rotate tag exists; group 2 is the integer part, so "-90.00"
                // is read as -90.
                r = Pattern.compile(".*rotation of ((-?\\d+).*) degrees");
                m = r.matcher(s);
                if (m.find()) {
                    result = m.group(2);
                    mrotation = (360 - Integer.parseInt(result)) % 360;
                }
            }
        } catch (Exception e) {
            Log.d("RotateExcept", "getRotationFromMessage: " + e);
        }

        // Set on every call, so input with neither line clears an earlier rotation to 0; an
        // exception is logged and also leaves 0.
        this.rotation = mrotation;
    }


    private long parseOutputSize(String s) {
        long size = 0;

        try {
            // Keeps the last "video:" total such as "1024kB", converted by
            // AppHelper.getActualFileSize; 0 when none is present or conversion throws.
            Pattern r = Pattern.compile("(?<=video:)(\\d+[kmgKMG]B)");
            Matcher matcher = r.matcher(s);
            String sizeTxt = "";
            while(matcher.find()) {
                if(matcher.group(1)!=null)
                    sizeTxt = matcher.group(1);
            }

            if(!sizeTxt.isEmpty()) {
                size = AppHelper.getActualFileSize(sizeTxt);
            }

        }catch (Exception e) {

        }

        return size;
    }

    private void detectAudio(String s) {
        if (s.contains("Audio:")) {
            hasAudio = true;
        }
    }

    public int getRotation() {
        return rotation;
    }


    // Ready once a video was detected and a video stream with a frame rate was found
    public boolean isVideoReady() {
        return hasVideo && videoStreamId!=null;
    }

    public String getVideoStreamId() {
        return videoStreamId;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public String[] getAudioCodecs(String output) {
        // Built from audioStreams, which is null until the first probe's handler runs, so calling
        // this earlier throws.
        String[] codecs = new String[audioStreams.size()];
        for (int i = 0; i < audioStreams.size(); i++) {
            codecs[i] = audioStreams.get(i).getCodec();
        }
        return codecs;
    }

    public String getCodec() {
        return codec;
    }

    public ArrayList<StreamItem> getVideoStreams() {
        return videoStreams;
    }

    /**
     * Group 1 of the pattern on the main video stream's line (the one with a frame rate), else on
     * the first video stream's line.
     */
    private String findVideoStreamValue(String pattern) {
        if (videoStreamId != null) {
            // [^:\n]* skips tags such as "(eng)" or "[0x1]" between the id and the colon without
            // leaving that stream's line; the id is quoted so it matches literally.
            Matcher m = Pattern.compile("Stream #" + Pattern.quote(videoStreamId) + "[^:\\n]*" + pattern).matcher(probeOutput);
            if (m.find())
                return m.group(1);
        }
        // Fallback: the first stream line that fits the pattern, which for a ": Video:" pattern is
        // the first video stream.
        Matcher m = Pattern.compile("Stream #\\d+:\\d+[^:\\n]*" + pattern).matcher(probeOutput);
        return m.find() ? m.group(1) : null;
    }

    /**
     * ffmpeg's name of the video codec ("h264", "hevc" ...) of the main video stream, or null.
     */
    public String getCodecName() {
        if (probeOutput == null)
            return null;
        return findVideoStreamValue(": Video: ([a-zA-Z0-9_]+)");
    }

    /**
     * Pixel format of the main video stream ("yuv420p" ...), or null.
     */
    public String getPixelFormat() {
        if (probeOutput == null)
            return null;
        // [^,\n]* consumes the codec part up to its first comma, so "Video: h264 (High),
        // yuv420p(tv, bt709)" yields "yuv420p".
        return findVideoStreamValue(": Video: [^,\\n]*, ([a-z0-9_]+)");
    }

    /**
     * ffmpeg's description of the first audio stream ("aac (LC), 44100 Hz, stereo, fltp, 128 kb/s"),
     * or null.
     */
    public String getAudioDetails() {
        if (probeOutput == null)
            return null;
        Matcher m = Pattern.compile("Stream #\\d+:\\d+[^:\\n]*: Audio: ([^\\n]+)").matcher(probeOutput);
        return m.find() ? m.group(1).trim() : null;
    }

    public String getProbeOutput() {
        return probeOutput;
    }

    @Override
    public void stop() {
        // running is false before start's thread begins and after results reach the callback, so
        // only an active probe or copy probe is stopped.
        if (running)
            super.stop();
    }

    public ArrayList<StreamItem> getAudioStreams() {
        if (audioStreams == null)
            audioStreams = new ArrayList<>();
        return audioStreams;
    }

    public Metadata2 getMediaInfo() {
        // A fresh empty Metadata2 each time until the probe sets mediaInfo; it is not stored.
        if (mediaInfo == null)
            return new Metadata2();
        return mediaInfo;


    }

    public ArrayList<StreamItem> getSubtitleStreams() {
        if (subtitleStreams == null)
            subtitleStreams = new ArrayList<>();
        return subtitleStreams;
    }


    public String[] buildProbeCommand(ProcessingInfo procInfo) {
        String[] commandArgs = "-hide_banner -y -i INPUT_FILE_PATH".split(" ");
        String inpurFileArg;
        // An SAF URI takes precedence over a plain path when both are set.
        if(procInfo.getInputFileUri() != null) {
            inpurFileArg = SafUris.readSafParameter(context, procInfo.getInputFileUri());
        }
        else {
            inpurFileArg = procInfo.getInputFilePath();
        }
        replaceArgument(commandArgs, "INPUT_FILE_PATH", inpurFileArg);
        return commandArgs;
    }

    @Override
    public void start(ProcessingInfo processingInfo) {
        // start thread
        this.processingInfo = processingInfo;
        startThread(new Runnable() {
            @Override
            public void run() {
                running = true;
                String[] cmd = buildProbeCommand(MediaProbeProcessor.this.processingInfo);
                // Set before execute2 so the duration parsers already have it if they fail.
                fallbackDuration = MediaProbeProcessor.this.processingInfo.getDuration();
                // The output reaches the handler installed by startInitialProbe, whereas
                // runCopyProbe passes its own handler.
                execute2(cmd);

            }
        });
    }

    public long getDuration() {
        // Holds fallbackDuration when parsing failed, or the copy probe's last time= value when
        // the first probe found none.
        return duration;
    }
}
