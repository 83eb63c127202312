package app.ui.dialog.list;

import com.draranor.audio_video_manager.model.StreamItem;

/**
 * Posted on EventBus when a row is picked in ListDialog: the dialog's tag, the picked key and
 * item, and whether the item is locked (pro and not rewarded).
 */
public class DialogResultEvent {
    private final String tag;
    private final String value;
    private final StreamItem selectedItem;
    private final boolean locked;

    public DialogResultEvent(String tag, String value, StreamItem selectedItem, boolean locked) {
        this.tag = tag;
        this.value = value;
        this.selectedItem = selectedItem;
        this.locked = locked;
    }

    public String getTag() {
        return tag;
    }

    public String getValue() {
        return value;
    }

    public StreamItem getSelectedItem() {
        return selectedItem;
    }

    public boolean isLocked() {
        return locked;
    }
}
