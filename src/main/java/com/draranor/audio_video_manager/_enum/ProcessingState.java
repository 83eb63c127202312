package com.draranor.audio_video_manager._enum;

/**
 * Stage of the running multi-stage job. The state is global: MediaProcessor polls currentState
 * and nextState.
 */
public class ProcessingState {

    public static State currentState = State.IDEAL;
    public static State nextState = State.IDEAL;

    public enum State {
        IDEAL, EXTRACTING_INFO, SPLITTING_FILE, CONVERTING_FILES, MERGING_FILES, FINISHING_PROCESS,
        DIRECT_CONVERSION, EXTRACTING_AUDIO_FROM_VIDEO, COPYING_AUDIO_FROM_VIDEO,
        CUT_AND_CONVERT_VIDEO, CUTTING_FILE, TRIMMING_FILE, SAVING_FILE, MAKING_SUPPORT_CONVERSION
    }
}
