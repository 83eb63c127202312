/*
 * Extracts media properties from the text output of an ffmpeg probe of one file and packages them
 * as an AudioInfo. The constructor stores the raw output and the file path. parseAll must run
 * before buildMediaInfo, because it fills the stream lists, channels, bitrates, sample rate,
 * resolution, frame rate, extension, duration and rotation that buildMediaInfo reads through
 * getters. Most steps catch their own exceptions and leave a default instead of throwing.
 * parseProgressDuration and parseBitrateProgress handle live progress text and overwrite duration
 * and bitrate.
 */
package com.draranor.audio_video_manager.module.media.info;

import android.util.Log;

import app.dialogutils.AppHelper;
import com.draranor.audio_video_manager.module.media.model.StreamInfo;
import com.draranor.audio_video_manager.module.media.FileFormatResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MediaInfoParser {
    private int channels = 0;
    private int audioBitrate;
    private int sampleRate;
    private String extension = null, resolution;
    private String frameRate;
    private long duration;
    String rawOutput;
    private String filePath;
    int rotation;
    private ArrayList<StreamInfo> audioStreams;
    private ArrayList<StreamInfo> subtitleStreams;
    private ArrayList<StreamInfo> videoStreams;
    private int width, height;
    private int bitrate;

    /**
     * Creates a parser for the given ffmpeg output.
     *
     * @param ffmpegOutput ffmpeg output as string
     * @param filePath     path of the probed file
     */
    protected MediaInfoParser(final String ffmpegOutput, String filePath) {
        this.rawOutput = ffmpegOutput;
        this.filePath = filePath;
    }

    /**
     * Reads the number between the first "bitrate:" and the first "kb/s", so "bitrate: 1205 kb/s"
     * gives 1205. If the first "kb/s" comes before "bitrate:", nothing is stored, and text that is
     * not a number is swallowed by the catch.
     */
    private void parseBitrate() {

        try {
            if (this.rawOutput.contains("bitrate:")) {
                // The added 8 skips the length of "bitrate:".
                int bitrateStart = this.rawOutput.indexOf("bitrate:") + 8;
                int bitrateEnd = this.rawOutput.indexOf("kb/s");
                if (bitrateEnd > bitrateStart) {
                    this.bitrate = Integer.parseInt(this.rawOutput.substring(bitrateStart, bitrateEnd).trim());
                }
            }
        } catch (Exception ex) {
        }
    }

    private void parseResolution() {
        Matcher m;

        // Group 1 is the stream id such as 0:0, group 2 a parenthesised language tag and group 3
        // the codec name. Group 5 is the WxH token after a comma on the same line. For "Stream
        // #0:0(und): Video: h264 (High), yuv420p, 1920x1080, ..." the result is width 1920 and
        // height 1080. Only the first matching video stream is used.
        Pattern p = Pattern.compile("(?<=Stream #)(\\d+:\\d+)[\\[0-9A-Za-z\\]]{0,15}(\\([a-zA-z]*\\))*\\s*:\\s*Video:\\s*([a-zA-Z_0-9]+)(.*,|.*, |.*,)(\\d+x\\d+)");
        m = p.matcher(this.rawOutput);
        try {
            if (m.find()) {
                resolution = m.group(5);
                this.width = Integer.parseInt(resolution.split("x")[0]);
                this.height = Integer.parseInt(resolution.split("x")[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.width = 640;
            this.height = 480;
        }
    }

    /**
     * Lists every stream line of the given type ("Audio", "Subtitle" or "Video") in output order.
     * streamType goes into the regex unescaped, so it must be plain text. Group 1 becomes the
     * stream id and group 3 the codec. Group 2 keeps its parentheses, as in "(eng)", and because
     * it repeats, only its last occurrence is captured.
     */
    public static ArrayList<StreamInfo> findStreams(String streamType, String rawOutput) {
        Matcher matcher;
        Pattern pattern = Pattern.compile("(?<=Stream #)(\\d+:\\d+)[\\[0-9A-Za-z\\]]{0,15}(\\([a-zA-z]*\\))*\\s*:\\s*" + streamType + ":\\s*([a-zA-Z_0-9]+)");
        ArrayList<StreamInfo> streams = new ArrayList<>();
        matcher = pattern.matcher(rawOutput);
        try {
            while (matcher.find()) {
                StreamInfo si = new StreamInfo(matcher.group(1), streamType, matcher.group(3));
                if (matcher.group(2) != null) {
                    si.setLanguage(matcher.group(2));
                }
                streams.add(si);
            }
        } catch (Exception ignore) {
        }

        return streams;
    }

    /**
     * Tries a "rotate : 90" line first, whose minus sign is skipped, then "rotation of -90.00
     * degrees", a counterclockwise turn: -90 becomes 90 and 90 becomes 270. Returns 0 if neither
     * is present.
     */
    private int parseRotation(String ffmpegOutput) {
        int rotation = 0;
        try {
            Matcher matcher = Pattern.compile("rotate\\s*:\\s*-*\\s*(\\d+)").matcher(ffmpegOutput);
            if (matcher.find()) {
                String rot = matcher.group(1);
                rotation = Integer.parseInt(rot);
            } else {
                Matcher m2 = Pattern.compile(".*rotation of ((-?\\d+).*) degrees").matcher(ffmpegOutput);
                if (m2.find()) {
                    String rot = m2.group(2);
                    rotation = (360 - Integer.parseInt(rot)) % 360;
                }
            }
        } catch (Exception e) {
            Log.d("RotateExcept", "getRotationFromMessage: " + e);
        }

        return rotation;
    }

    /**
     * Keeps the last "video:" size token such as "video:2048kB" and converts it through
     * AppHelper.getActualFileSize. It returns 0 when no token is found or conversion throws. It is
     * used only by parseBitrateProgress.
     */
    private long parseStreamSize(String rawOutput) {
        long size = 0;
        try {
            // this pattern extracts total video stream size from ffmpeg result
            String sizeText = "";
            Matcher matcher;
            Pattern pattern = Pattern.compile("(?<=video:)(\\d+[kmgKMG]B)");
            matcher = pattern.matcher(rawOutput);
            while (matcher.find()) {
                if (matcher.group(1) != null) sizeText = matcher.group(1);
            }

            if (!sizeText.isEmpty()) {
                size = AppHelper.getActualFileSize(sizeText);
            }

        } catch (Exception ignore) {

        }
        return size;
    }

    /**
     * Takes the text after the first "Duration: " up to the next comma following the last
     * "Duration: ". For "Duration: 00:01:30.50, start: ..." the text is "00:01:30.50", which
     * AppHelper.parseDurationMillis converts. Any exception, such as a missing comma, sets the
     * duration to 0.
     */
    private void parseDuration(String rawOutput) {
        long duration = 0;
        try {
            int durationStartIndex = rawOutput.indexOf("Duration: ") + "Duration: ".length();
            int lastDurationIndex = rawOutput.lastIndexOf("Duration: ");
            int durationEndIndex = rawOutput.indexOf(',', lastDurationIndex + 1);

            String d = rawOutput.substring(durationStartIndex, durationEndIndex);
            duration = AppHelper.parseDurationMillis(d);
        } catch (Exception ex) {
            ex.printStackTrace();
            duration = 0;
        }
        this.duration = duration;

    }

    /**
     * Keeps the text after the last dot, so "/sdcard/clip.MP4" gives "MP4". A path with no dot
     * leaves extension null, which FileFormatResolver maps to UNKNOWN.
     */
    private void parseExtension() {
        if (filePath.contains(".")) {
            extension = filePath.substring(filePath.lastIndexOf(".") + 1);
        }
    }

    private void readFileSize() {
        if (fileExists(this.filePath)) {
            new File(this.filePath).length();
        }
    }

    /**
     * Searches output for audio sample rate using \d+HZ pattern
     * example, 22050Hz
     */
    public void parseSampleRate() {
        try {
            if (this.rawOutput.contains("Audio:")) {
                // Uses the last "Audio:" and the last "Hz", then takes the text after the final
                // comma between them. "Audio: aac, 44100 Hz" gives 44100. If the last "Hz" comes
                // before the last "Audio:", sampleRate keeps its previous value.
                int audioStart = this.rawOutput.lastIndexOf("Audio:");
                int hzEnd = this.rawOutput.lastIndexOf("Hz");
                if (hzEnd > audioStart) {
                    String log = this.rawOutput.substring(audioStart, hzEnd);
                    String hz = log.substring(log.lastIndexOf(',') + 1).trim();
                    sampleRate = Integer.parseInt(hz);
                }

            }
        } catch (Exception ignore) {

        }
    }

    /**
     * Keeps the last "bitrate=" integer in progress output, so "bitrate= 512.3kbits/s" gives 512.
     * With no such number and a positive duration, it estimates size * 1024 * 8 / duration: size
     * 100 and duration 1000 give 819. With neither, parseInt("") throws and the field is set to
     * -1.
     */
    public void parseBitrateProgress(String rawOutput) {
        int bitrate = -1;
        try {
            // this pattern extracts total bitrate from ffmpeg live progress result
            String sizeText = "";
            Matcher matcher;
            Pattern pattern = Pattern.compile("(?<=bitrate=)\\s*(\\d+)");
            matcher = pattern.matcher(rawOutput);

            while (matcher.find()) {
                if (matcher.group(1) != null) sizeText = matcher.group(1);
            }
            if (sizeText.isEmpty() && duration > 0) {
                long size = parseStreamSize(rawOutput);
                long unit = 1024;
                bitrate = (int) ((size * unit * 8) / duration);
            } else {
                bitrate = Integer.parseInt(sizeText);
            }

        } catch (Exception ignore) {

        }

        this.bitrate = bitrate;
    }

    /**
     * Requires parseAll to have run first. The builder's bitrate receives the audio bitrate, so
     * the overall bitrate from parseBitrate is reachable only through getVideoBitrate. The format
     * is resolved from the parsed extension.
     */
    public AudioInfo buildMediaInfo() {

        MediaInfoBuilder builder = new MediaInfoBuilder(filePath);

        builder.setBitrate(getAudioBitrate());
        builder.setChannels(channels);
        builder.setWidth(getWidth());
        builder.setHeight(getHeight());
        builder.setAudioStreams(getAudioStreams());
        builder.setSubtitleStreams(getSubtitleStreams());
        builder.setFormat(FileFormatResolver.parseFormat(getExtension()));
        builder.setSampleRate(getSampleRate());
        builder.setRotation(rotation);
        builder.setDuration(duration);
        builder.setRawOutput(rawOutput);
        builder.setVideoStreams(getVideoStreams());
        return builder.build();
    }

    public ArrayList<StreamInfo> getAudioStreams() {
        return audioStreams;
    }

    public int getAudioBitrate() {
        return this.audioBitrate;
    }

    /**
     * Returns the duration of the media (duration field).
     *
     * @return the parsed duration of the media, or zero if it could not be parsed
     */
    public long getDuration() {
        return this.duration;
    }

    public String getExtension() {
        return extension;
    }

    public int getHeight() {
        return this.height;
    }

    public String getRawOutput() {
        return rawOutput;
    }

    /**
     * Returns 1 if the text contains "mono" anywhere and 2 if it contains "stereo". Otherwise it
     * reads the digits just before the first "channel". It starts two characters back, walks left
     * to a space, collects digits in reverse, then flips them. For "16 channels" it collects "61"
     * and builds "016", giving 16. Non-digit text gives 0. Running past the start of the string
     * throws IndexOutOfBoundsException and gives 1.
     */
    protected int parseChannels(String mediaSnapshotString) {
        int channels = 1; //default: mono
        try {
            if (mediaSnapshotString != null) {
                String log = mediaSnapshotString.toLowerCase(Locale.US);
                if (log.contains("mono")) {
                    return channels;
                } else if (log.contains("stereo")) {
                    return 2;
                } else if (log.contains("channel")) {
                    int channelIdx = log.indexOf("channel") - 2;
                    String chText = "";
                    String chTotal = "0";
                    while (log.charAt(channelIdx) != ' ' && channelIdx >= 0) {
                        chText += log.charAt(channelIdx);
                        channelIdx--;
                    }
                    if (chText.matches("[0-9]+")) {
                        for (int i = chText.length() - 1; i >= 0; i--) {
                            chTotal += chText.charAt(i);
                        }
                        return Integer.parseInt(chTotal);
                    }
                }
            }
        } catch (IndexOutOfBoundsException ignore) {
            return channels;
        }
        return 0;
    }

    public String getFrameRate() {
        return frameRate;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public ArrayList<StreamInfo> getSubtitleStreams() {
        return subtitleStreams;
    }

    public int getVideoBitrate() {
        return this.bitrate;
    }

    public ArrayList<StreamInfo> getVideoStreams() {
        return videoStreams;
    }

    public int getWidth() {
        return this.width;
    }

    /**
     * Creates file object and sends query whether file exists or not
     *
     * @param path file path to check
     * @return return true if only the file exists otherwise false.
     */
    public boolean fileExists(String path) {
        if (path != null) {
            File file = new File(path);
            return file.exists();
        } else return false;
    }

    // Parses all the information needed, runs all the functions respectively.
    public void parseAll() {
        // The stream lists and channels come first. parseDuration runs before parseAll returns, so
        // a later parseBitrateProgress call can use the duration for its size-based estimate.
        audioStreams = findStreams("Audio", getRawOutput());
        subtitleStreams = findStreams("Subtitle", getRawOutput());
        videoStreams = findStreams("Video", getRawOutput());
        channels = parseChannels(rawOutput);
        parseAudioBitrate();
        parseSampleRate();
        parseChannelLayout();
        parseBitrate();
        parseFrameRate(rawOutput);
        parseResolution();
        parseExtension();
        parseDuration(rawOutput);
        readFileSize();
        rotation = parseRotation(rawOutput);
    }

    /**
     * Searches bitrate from pattern "Audio:(.* )(\d+)(\s*kb\/s)"
     * example, Audio: aac (LC) (mp4a / 0x6134706D), 44100 Hz, stereo, fltp, 15 kb/s (default)
     */
    public void parseAudioBitrate() {
        Matcher m;
        Pattern p;
        // The greedy ".* " must end at a space, so group 2 is the whole number just before "kb/s"
        // on the first "Audio:" line that has one. "fltp, 15 kb/s" gives 15. When there is no
        // match or parsing fails, 128 is used.
        p = Pattern.compile("Audio:(.* )(\\d+)(\\s*kb\\/s)");
        m = p.matcher(this.rawOutput);
        try {
            if (m.find()) {
                this.audioBitrate = Integer.parseInt(m.group(2));
            } else this.audioBitrate = 128;
        } catch (Exception ex) {
            this.audioBitrate = 128;

        }
    }

    public void parseChannelLayout() {
        try {
            String audioLayout = rawOutput.substring(rawOutput.indexOf("Audio:") + "Audio:".length(), rawOutput.indexOf('\n', rawOutput.indexOf("Audio:"))).toLowerCase(Locale.US);

            if (audioLayout.contains("mono")) {
                ;
            } else if (audioLayout.contains("stereo")) {
                ;
            } else {

            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Parses the elapsed time from an ffmpeg progress output and stores it as the duration.
     */
    public void parseProgressDuration(String rawOutput) {
        long duration = 0;
        try {
            // this pattern extracts the elapsed time from ffmpeg live progress result
            String sizeText = "";
            Matcher matcher;
            // Every "time=" match is scanned and the last one wins. Its h:m:s text goes to
            // AppHelper.parseDurationMillis, and any exception stores 0.
            Pattern pattern = Pattern.compile("(?<=time=).*(\\d+:\\d+:\\d+.\\d*)");
            matcher = pattern.matcher(rawOutput);

            while (matcher.find()) {
                if (matcher.group(1) != null) sizeText = matcher.group(1);
            }
            duration = AppHelper.parseDurationMillis(sizeText);
        } catch (Exception ex) {
            ex.printStackTrace();
            duration = 0;
        }
        this.duration = duration;
    }

    /**
     * Searches the video stream line for the frame rate given before "fps"
     * example, 29.97 fps
     */
    public void parseFrameRate(String log) {
        Matcher m;
        Pattern p;
        // Group 8 is the number before "fps" when the optional part matches. The loop keeps the
        // value from the last video stream, so if that stream shows no fps the result is null.
        p = Pattern.compile("(?<=Stream #)(\\d+:\\d+)[\\[0-9A-Za-z\\]]{0,15}(\\([a-zA-z]*\\))*\\s*:\\s*Video:\\s*([a-zA-Z_0-9]+)((.*)((\\s+|,)(\\d+(.\\d+)*)\\s*fps\\s*))*");
        m = p.matcher(log);
        while (m.find()) {
            frameRate = m.group(8);
        }
    }
}
