/*
 * Computes the combined duration of a list of input clips, either summed end to end or taken as
 * the longest clip, depending on the merge type. Each clip's span is its end time minus its start
 * time. Two private loops walk the list from the start, and the public methods pick one by type,
 * passing -1 for the whole list or an index to stop after that item.
 */
package com.draranor.audio_video_manager.module.media;

import com.draranor.audio_video_manager._enum.MergeType;
import com.draranor.audio_video_manager.module.media.model.InputItem;

import java.util.List;

public class DurationCalculator {
    /**
     * Held by reference, so later changes to the caller's list show up in every result.
     */
    final List<InputItem> items;

    public DurationCalculator(List<InputItem> items) {
        this.items = items;
    }

    /**
     * Returns the longest span among items 0 through limit inclusive. Because n never equals -1, a
     * limit of -1 scans every item. Starting at 0 means an empty list or all-negative spans yield
     * 0. For spans 3, 5 and 2, a limit of 1 gives 5.
     */
    private long calculatePrefixMorphMetadataDuration(int limit) {
        long currentMax = 0;
        long value;
        int n = 0;
        for (InputItem clip : items) {

            value = clip.getEndTime() - clip.getStartTime();
            if (value > currentMax) {
                currentMax = value;
            }
            if (n == limit) {
                break;
            }
            n++;
        }
        return currentMax;
    }

    /**
     * Sums the spans of items 0 through limit inclusive, counting a negative span as 0. For spans
     * 3, 5 and 2, a limit of 1 gives 8 and a limit of -1 gives 10.
     */
    private long calculatePrefixTrimDuration(int limit) {
        long sum = 0;
        long value;
        int n = 0;
        for (InputItem clip : items) {
            value = Math.max(0, clip.getEndTime() - clip.getStartTime());
            sum += value;
            if (n == limit) {
                break;
            }
            n++;
        }
        return sum;
    }

    public long getTotalDuration(MergeType type) {
        // SEQUENTIAL sums the spans; every other merge type uses the longest span.
        switch (type) {
            case SEQUENTIAL:
                return calculatePrefixTrimDuration(-1);
            default:
                return calculatePrefixMorphMetadataDuration(-1);
        }

    }

    public long getDurationAt(MergeType type, int index) {
        switch (type) {
            case SEQUENTIAL:
                return calculatePrefixTrimDuration(index);
            default:
                return calculatePrefixMorphMetadataDuration(index);
        }
    }
}
