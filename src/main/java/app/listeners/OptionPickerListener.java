package app.listeners;

import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.model.StreamItem;

import java.util.ArrayList;

/**
 * Result of the option picker sheet (BottomListDialog). onItemsSelected / onValueSelected answer
 * whether a tap may select (1 accept, -1 accept and select, 0 refuse); onItemsConfirmed /
 * onValueConfirmed report the confirmed choice; onDeleteModeChanged reports the delete check box.
 */
public interface OptionPickerListener {
    void onValueConfirmed(ProcessingInfo.StreamOperationType type);

    int onItemsSelected(ArrayList<StreamItem> items);

    void onItemsConfirmed(ArrayList<StreamItem> items);

    int onValueSelected(ProcessingInfo.StreamOperationType type);

    boolean onDeleteModeChanged(boolean checked);

    interface ItemClickListener {
        void onItemClick(StreamItem item);
    }

    interface CustomEventListener {
        void onCustomEvent();
    }

    interface CustomValueListener {
        void onCustomValueUnlocked();
    }
}
