package app.core.common.dialog;

import androidx.fragment.app.FragmentActivity;

import com.draranor.audio_video_manager._enum.AspectRatio;
import com.draranor.audio_video_manager.model.StreamItem;

import java.util.List;

import app.ui.dialog.aspectratio.AspectRatioDialog;
import app.ui.dialog.list.ListDialog;

/**
 * Builds the option dialogs of the video merge screen and the DialogManager that shows them.
 */
public class DialogFactory {

    private final FragmentActivity activity;

    public DialogFactory(FragmentActivity activity) {
        this.activity = activity;
    }

    public DialogManager createDialogManager() {
        return new DialogManager(activity.getSupportFragmentManager());
    }

    public AspectRatioDialog createAspectRatioDialog(AspectRatio selectedRatio, boolean canKeepOriginalRatio) {
        return AspectRatioDialog.newInstance(selectedRatio, canKeepOriginalRatio);
    }

    public ListDialog createListDialog(String title, String subtitle, String selectedKey,
                                       List<StreamItem> items, boolean isRewarded) {
        return ListDialog.newInstance(title, subtitle, selectedKey, items, isRewarded);
    }
}
