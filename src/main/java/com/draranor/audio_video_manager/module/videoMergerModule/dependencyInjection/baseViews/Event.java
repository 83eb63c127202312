/*
 * Ten constants, one per button; they carry no data, so a handler can only tell clicks apart by
 * which constant arrives.
 */
package com.draranor.audio_video_manager.module.videoMergerModule.dependencyInjection.baseViews;

/**
 * Clicks of the merge processing screen.
 */
public enum Event {
    ON_PLAY_BTN_CLICKED, ON_SHARE_BTN_CLICKED, ON_DONE_BTN_CLICKED, ON_REPORT_ISSUE_BTN_CLICKED,
    ON_CLOSE_BTN_CLICKED, ON_BATTERY_OPTIMIZE__BTN_CLICKED, ON_FEEDBACK_BTN_CLICKED,
    ON_HELP_BTN_CLICKED, ON_REMOVE_AD_CLICKEd, ON_STOP_BTN_CLICKED
}
