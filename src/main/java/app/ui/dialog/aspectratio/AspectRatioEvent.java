package app.ui.dialog.aspectratio;

import com.draranor.audio_video_manager._enum.AspectRatio;

/**
 * Posted on EventBus when a ratio is picked in AspectRatioDialog; tag is the dialog's tag.
 */
public class AspectRatioEvent {
    private final String tag;
    private final AspectRatio aspectRatio;

    public AspectRatioEvent(String tag, AspectRatio aspectRatio) {
        this.tag = tag;
        this.aspectRatio = aspectRatio;
    }

    public String getTag() {
        return tag;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }
}
