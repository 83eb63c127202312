package com.draranor.audio_video_manager._enum;

/**
 * Output aspect ratio of a merge. RATIO_ORIGINAL keeps the inputs' shape and has no ratio.
 */
public enum AspectRatio {
    RATIO_16_9(16, 9), RATIO_9_16(9, 16), RATIO_1_1(1, 1), RATIO_4_3(4, 3), RATIO_4_5(4, 5),
    RATIO_2_1(2, 1), RATIO_1_2(1, 2), RATIO_ORIGINAL(0, 0);

    private final int widthRatio;
    private final int heightRatio;

    AspectRatio(int widthRatio, int heightRatio) {
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
    }

    public int getWidthRatio() {
        return widthRatio;
    }

    public int getHeightRatio() {
        return heightRatio;
    }
}
