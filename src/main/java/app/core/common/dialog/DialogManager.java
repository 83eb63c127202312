package app.core.common.dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Shows dialog fragments by tag on one FragmentManager, and names the source of a dialog's
 * result event: the tag the dialog was shown under.
 */
public class DialogManager {

    private final FragmentManager fragmentManager;

    public DialogManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void show(DialogFragment dialog, String tag) {
        if (fragmentManager.isStateSaved()) return;
        dialog.show(fragmentManager, tag);
    }

    public String createEventSource(Fragment fragment) {
        return fragment.getTag();
    }
}
