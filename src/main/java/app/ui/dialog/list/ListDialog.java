/*
 * Shows a titled list of StreamItem entries and reports the tapped one over the default EventBus.
 * newInstance puts the title, subtitle, preselected key, the items and a rewarded flag into the
 * arguments, and onCreateDialog reads them back while building the window and filling the adapter
 * through bindViews. A tap reaches onItemSelected through ListAdapter, which dismisses the dialog
 * and posts a DialogResultEvent carrying the name, the item and whether it is a pro item in a list
 * that is not rewarded.
 */
package app.ui.dialog.list;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager.dialog.common.BaseDialogFragment;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.video_converter_compressor.R;

import org.greenrobot.eventbus.EventBus;

import java.io.Serializable;
import java.util.List;

import app.core.common.dialog.DialogManager;
import app.dialogutils.ScreenNavStats;

public class ListDialog extends BaseDialogFragment
        implements ListAdapter.ItemClickListener {
    protected EventBus eventBus;
    protected DialogManager eventSourceFactory;
    private static final String ARG_SELECTED_ITEM = "ARG_SELECTED_ITEM";
    private static final String ARG_ITEMS = "ARG_ITEMS";
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_SUBTITLE = "ARG_SUBTITLE";
    private static final String ARG_IS_REWARDED = "ARG_IS_REWARDED";

    private RecyclerView recyclerView;
    private TextView titleView;
    private TextView subtitleView;
    private ListAdapter adapter;
    /**
     * Set from the arguments in onCreateDialog and then replaced with the tapped item's name
     * before the result is posted.
     */
    private String selectedItemKey;
    private List<StreamItem> items;
    private StreamItem selectedItem;
    private boolean rewarded = false;

    /**
     * The isProUnlockable value comes from onItemSelected; the key and item fields must already be
     * set, because they are read here when the event is built.
     */
    private void postSelection(boolean isProUnlockable) {
        dismiss();
        eventBus.post(new DialogResultEvent(
                eventSourceFactory.createEventSource(this), selectedItemKey, selectedItem, isProUnlockable));
    }

    private void bindViews(Dialog dialog) {
        recyclerView = dialog.findViewById(R.id.lv_items);
        titleView = dialog.findViewById(R.id.tv_title);
        subtitleView = dialog.findViewById(R.id.tv_subtitle);

        adapter = new ListAdapter(requireContext(), this);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        // The items must be present in the arguments: the adapter calls size() on whatever is
        // stored here.
        items = (List<StreamItem>) getArguments().getSerializable(ARG_ITEMS);
        rewarded = getArguments().getBoolean(ARG_IS_REWARDED);
        adapter.setItems(items, rewarded);

        // Title and subtitle are optional; when null, the text from the layout stays.
        if (getArguments().getString(ARG_TITLE) != null) {
            titleView.setText(getArguments().getString(ARG_TITLE));
        }
        if (getArguments().getString(ARG_SUBTITLE) != null) {
            subtitleView.setText(getArguments().getString(ARG_SUBTITLE));
        }
    }

    /**
     * The list is cast to Serializable to fit into the bundle, so the caller must pass a list type
     * that implements Serializable, such as ArrayList, or a ClassCastException is thrown here.
     */
    public static ListDialog newInstance(
            @Nullable String dialogTitle, String mSubtitle, String selectedKey, List<StreamItem> items, boolean isRewarded) {
        ListDialog dialog = new ListDialog();
        Bundle bd = new Bundle(4);
        bd.putString(ARG_SELECTED_ITEM, selectedKey);
        bd.putString(ARG_TITLE, dialogTitle);
        bd.putString(ARG_SUBTITLE, mSubtitle);
        bd.putSerializable(ARG_ITEMS, (Serializable) items);
        bd.putBoolean(ARG_IS_REWARDED, isRewarded);
        dialog.setArguments(bd);
        return dialog;
    }

    @Override
    public void onItemSelected(StreamItem item) {
        selectedItemKey = item.getName();
        selectedItem = item;
        // Non-short-circuit AND of two booleans: a pro item in a list that is not rewarded gives
        // true, and the same item with rewarded true gives false. Unlike the adapter's label, this
        // does not look at the user type.
        postSelection(item.isPro() & !rewarded);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenNavStats.logScreenNavigation(getContext(), "ListDialog");
        eventBus = EventBus.getDefault();
        eventSourceFactory = new DialogManager(requireActivity().getSupportFragmentManager());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // bindViews also reads the arguments, so this check guards every read that follows.
        if (getArguments() == null) {
            throw new IllegalStateException(
                    "arguments mustn't be null");
        }
        selectedItemKey = getArguments().getString(ARG_SELECTED_ITEM);

        Dialog dialog = new Dialog(requireContext());
        dialog.setContentView(R.layout.layout_dialog_list);
        // The transparent background and the full-width, content-height window match the
        // aspect-ratio dialog.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        bindViews(dialog);

        return dialog;
    }


    @Override
    public void onResume() {
        // Logs each resume, so a return to the dialog while it is still shown is counted too.
        super.onResume();
        ScreenNavStats.logScreenNavigation(getContext(), "ListDialog");
    }
}
