/*
 * Derives the time values an ffmpeg merge command needs from a MergeTask's input items and formats
 * them as strings. An item's duration is always end minus start. Durations are summed for
 * sequential merges and the longest is taken otherwise. Single values are rendered either as
 * seconds with three decimals or as an HH:mm:ss.SSS clock, and the remaining getters pass session
 * values through unchanged.
 */
package com.draranor.audio_video_manager.module.merge;

import com.draranor.audio_video_manager._enum.MergeType;
import com.draranor.audio_video_manager.module.media.model.InputItem;
import com.draranor.audio_video_manager.module.media.model.MergeTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MergeTimeline {

    private MergeTask session;

    public MergeTimeline(MergeTask session){
        this.session = session;
    }

    /**
     * UTC keeps the device time zone out of the result: 83500 ms gives "00:01:23.500".
     */
    private String formatTime(long ms){
        Date d = new Date(ms);
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(d);
    }

    private String formatScaledSeconds(long ms ,float speed){
        double scaledMs = (ms * 1.0)*(speed / 100.0f);
        return  String.format(
                Locale.US,
                "%.3f",
                (((long)scaledMs) / 1000.0)
        );
    }

    /**
     * baseLength is not used; an item with start 2000 and end 7500 lasts 5500 ms.
     */
    private long durationOf(long baseLength, long start, long end) {

        return end - start;
    }
    /**
     * Longest item duration; 0 when there are no items.
     */
    private long maxDuration() {

        long longestDuration =0;

        for(InputItem item : getSession().getInputFiles()) {

            longestDuration = Math.max(
                    longestDuration,
                    durationOf(item.getLength(),
                            item.getStart(),
                            item.getEnd())
            );
        }

        return longestDuration;
    }

    private long totalDuration() {

        long totalDur = 0;
        for(InputItem item : getSession().getInputFiles()){
            totalDur = totalDur + durationOf(item.getLength(), item.getStart(), item.getEnd());
        }

        return totalDur;
    }

    /**
     * Two items of 4000 and 6000 ms give 10000 for SEQUENTIAL and 6000 for every other type.
     */
    public long getDuration(MergeType mergeType) {

        switch (mergeType) {
            case SEQUENTIAL:
                return totalDuration();

            case SIDE_BY_SIDE:
            case TOP_BOTTOM:
            default:
                return maxDuration();
        }
    }

    /**
     * Milliseconds to seconds with three decimals, with Locale.US forcing a dot: 12345 gives
     * "12.345".
     */
    public String formatSeconds(long duration) {
        return  String.format(
                Locale.US,
                "%.3f",
                (duration / 1000.0)
        );
    }

    public String formatStartTime(int item) {

        InputItem inputItem = session.getItem(item);
        return formatTime(inputItem.getStart());
    }

    /**
     * Start 2000 and end 7500 give "5.500".
     */
    public String formatItemDuration(int itemIndex) {

        InputItem inputItem = session.getItem(itemIndex);

        long start = inputItem.getStart();

        return formatSeconds(inputItem.getEnd() - start);
    }

    public long getTotalDuration() {

        return session.getTotalDuration();
    }

    public MergeType getMergeType() {

        return session.getMergeType();
    }

    public int getWidth() {

        return session.getWidth();
    }

    public int getHeight() {

        return session.getHeight();
    }

    public String getOutputPath() {

        return session.getOutputPath();
    }

    public MergeTask getSession() {
        return session;
    }

    /**
     * Start of the item in seconds; 1500 gives "1.500".
     */
    public String formatTrimOffset(int item) {

        InputItem curItem = session.getItem(item);
        return formatSeconds(curItem.getStart());
    }

    /**
     * Returns the same two-position layout for any item index, chosen only by merge type. Anything
     * but SIDE_BY_SIDE or TOP_BOTTOM, including null, gets "unknown_merge_type".
     */
    public String getOverlayPosition(int item) {

        if(session.getMergeType() == null) {
            return "unknown_merge_type";
        }
        switch (session.getMergeType()) {

            case SIDE_BY_SIDE:
                return "0_0|w0_0";

            case TOP_BOTTOM:
                return"0_0|0_h0";

            default:
                return  "unknown_merge_type";
        }
    }

    public long getOutputDuration() {
        return session.getOutputDuration();
    }

    /**
     * The long start is compared as a float, so any non-zero start counts as an offset.
     */
    public boolean hasOffset(int item) {

        InputItem inputItem = session.getItem(item);
        return inputItem.getStart() != 0.0f;
    }
}
