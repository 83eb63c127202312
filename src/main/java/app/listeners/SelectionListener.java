package app.listeners;

import com.draranor.audio_video_manager.model.StreamItem;

import java.util.ArrayList;

/**
 * From the option list adapter to its sheet: may the tapped row be selected, the selection
 * changed, a row's edit button was tapped.
 */
public interface SelectionListener {
    boolean canSelect(ArrayList<StreamItem> items, int position);

    void onSelectionChanged();

    void onEditClicked(StreamItem item);
}
