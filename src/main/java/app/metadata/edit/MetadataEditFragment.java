/*
 * Bottom sheet for editing metadata values, with an optional keep-metadata checkbox that locks the
 * fields. newInstance stores metadata.copy() in the arguments. onViewCreated reads the arguments,
 * creates the adapter whose edits are written back into that object, then binds the views. OK
 * hands the edited metadata and the checkbox state to the MetadataEditListener, and cancel only
 * notifies it.
 */
package app.metadata.edit;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.draranor.audio_video_manager.model.Metadata2;
import com.draranor.video_converter_compressor.R;

import app.dialogutils.ScreenNavStats;

public class MetadataEditFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    Group keepMetadataGroup;
    TextView keepMetadataLabel;
    CheckBox keepMetadataCheck;
    RecyclerView metadataList;
    ImageButton okButton;
    ImageButton cancelButton;

    /**
     * The object read from the arguments; the adapter's edits are written into it, and onSave
     * passes it on.
     */
    Metadata2 metadata;
    boolean keepMetadata;
    boolean showKeepMetadata;
    MetadataAdapter adapter;

    MetadataEditListener listener;

    /**
     * Expects non-null arguments, as newInstance sets them.
     */
    private void readArguments(Bundle bundle) {
        metadata = (Metadata2) bundle.getSerializable("key_metadata");
        keepMetadata = bundle.getBoolean("key_keep_metadata", false);
        showKeepMetadata = bundle.getBoolean("key_show_keep_metadata", false);
    }

    private void setupAdapter() {
        adapter = new MetadataAdapter(getContext());
        adapter.setValueListener(new MetadataAdapter.MetadataValueListener() {
            @Override
            public void onValueChanged(String key, String value) {
                // Each change overwrites the value for that key with the field's full text.
                metadata.putValue(key, value);
            }
        });
    }

    private void bindViews(View rootView) {
        keepMetadataGroup = rootView.findViewById(R.id.grp_keep_metadata);
        keepMetadataLabel = rootView.findViewById(R.id.tv_keep_metadata);
        keepMetadataCheck = rootView.findViewById(R.id.cb_keep_metadata);
        metadataList = rootView.findViewById(R.id.rv_metadata_items);
        okButton = rootView.findViewById(R.id.ib_ok);
        cancelButton = rootView.findViewById(R.id.ib_cancel);

        keepMetadataLabel.setOnClickListener(this);
        keepMetadataCheck.setOnClickListener(this);
        // Registered before setChecked below, so a true initial state also reaches the adapter.
        keepMetadataCheck.setOnCheckedChangeListener((compoundButton, b) -> onKeepMetadataChanged(rootView, compoundButton, b));
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // When the group is hidden, the checkbox still holds keepMetadata and onSave still returns
        // its state.
        keepMetadataGroup.setVisibility(showKeepMetadata ? View.VISIBLE : View.GONE);
        metadataList.setAdapter(adapter);
        adapter.setMetadata(metadata);
        // Set last so the adapter and metadata are ready when the change listener runs; true locks
        // every field.
        keepMetadataCheck.setChecked(keepMetadata);
    }

    /**
     * Checked means keep the existing metadata, so editing is turned off and the keyboard is
     * closed because no field can take input.
     */
    private void onKeepMetadataChanged(View view, CompoundButton compoundButton, boolean b) {
        adapter.setEditable(!b);
        try {
            if (b) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            }
        } catch (Exception ignored) {
        }
    }

    /**
     * metadata must be non-null here, since copy() is called on it.
     */
    public static MetadataEditFragment newInstance(Metadata2 metadata, boolean keepMetadata, boolean showKeepMetadata) {
        MetadataEditFragment fragment = new MetadataEditFragment();
        Bundle bundle = new Bundle();

        bundle.putSerializable("key_metadata", metadata.copy());
        bundle.putBoolean("key_keep_metadata", keepMetadata);
        bundle.putBoolean("key_show_keep_metadata", showKeepMetadata);

        fragment.setArguments(bundle);

        return fragment;
    }

    public void setListener(MetadataEditListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // A tap on the checkbox itself has no case here; its change listener handles it. Neither
        // OK nor cancel dismisses the sheet in this method.
        switch (view.getId()) {
            case R.id.ib_ok:
                if (listener != null) {
                    listener.onSave(metadata, keepMetadataCheck.isChecked());
                }
                break;
            case R.id.tv_keep_metadata:
                Log.d("MetadataEditFragment", "onClick: ");
                // Lets the label toggle the box, which fires the change listener just as a direct
                // tap would.
                keepMetadataCheck.setChecked(!keepMetadataCheck.isChecked());
                break;
            case R.id.ib_cancel:
                if (listener != null) {
                    listener.onCancel();
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate, before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.EditMetadataBottomSheet);
        ScreenNavStats.logScreenNavigation(getContext(), "MetadataEditFragment");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.metadata_edit_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenNavStats.logScreenNavigation(getContext(), "MetadataEditFragment");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: the adapter's listener writes into the metadata read here, and bindViews
        // needs both the adapter and the metadata.
        readArguments(getArguments());
        setupAdapter();
        bindViews(view);
    }

    public interface MetadataEditListener {

        void onCancel();

        void onSave(Metadata2 metadata, boolean keepMetadata);
    }
}
