/*
 * Bottom sheet for choosing, editing, deleting or creating a conversion profile, or choosing no
 * profile at all. newInstance puts the profile list and the current selection in the arguments.
 * Once the view exists, bindViews builds the adapter and click handlers, and restoreState reads
 * the arguments back, gives the list to the adapter and sets the empty-state and none-selected
 * views. Row actions arrive through ProfileAdapter.ProfileActionListener and are passed on to the
 * ProfileSelectionListener. Deletion asks for confirmation first, then updates the shared list and
 * the adapter in place.
 */
package app.conversion.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.draranor.audio_video_manager.model.ConversionSettings;
import com.draranor.video_converter_compressor.R;

import app.notification.ConfirmCallback;
import app.dialogutils.AppHelper;
import app.dialogutils.ScreenNavStats;

import java.util.ArrayList;

public class ProfileSelectorFragment extends BottomSheetDialogFragment implements ProfileAdapter.ProfileActionListener {

    private TextView createButton;
    private TextView infoMessage;
    private RecyclerView profilesView;
    private ConstraintLayout nonePanel;
    private ImageButton noneSelectButton;

    /**
     * The same list instance is given to the adapter, so removing an element here changes what the
     * adapter shows.
     */
    private ArrayList<ConversionSettings> profiles;
    /**
     * Null means the "none" option is the current choice.
     */
    private ConversionSettings selectedProfile;

    private ProfileSelectionListener listener;

    private ProfileAdapter adapter;

    /**
     * Wraps the name in double quotes for the delete confirmation message; a null profile becomes
     * the plain text null.
     */
    private String quoteProfileName(ConversionSettings profile) {
        if (profile == null) {
            return "null";
        }
        return "\"" + profile.getName() + "\"";
    }

    /**
     * Reads fragment arguments, not saved instance state, so the list and selection always come
     * from newInstance. Must run after bindViews because it uses the adapter and the views.
     */
    private void restoreState(Bundle bundle) {

        if (bundle == null) return;

        profiles = (ArrayList<ConversionSettings>) bundle.getSerializable("KEY_PROFILES");
        selectedProfile = (ConversionSettings) bundle.getSerializable("KEY_SELECTED_PROFILE");

        adapter.setProfiles(profiles);
        updateViews();
        // The adapter already holds the list before it is attached, so the first layout draws
        // every row.
        profilesView.setAdapter(adapter);
    }

    private void bindViews(View rootView) {
        createButton = rootView.findViewById(R.id.btn_create_profile);
        infoMessage = rootView.findViewById(R.id.info_message);

        profilesView = rootView.findViewById(R.id.rv_profiles);
        noneSelectButton = rootView.findViewById(R.id.ib_select_none);
        nonePanel = rootView.findViewById(R.id.none_profile);

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        adapter = new ProfileAdapter(getContext());
        adapter.setListener(this);

        infoMessage.setVisibility(View.GONE);

        // Replaces the handler set above. The listener is notified before the sheet closes.
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCreateRequested();
                }
                dismiss();
            }
        });

        // Tapping anywhere on the none row selects no profile and closes the sheet.
        nonePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onNoneSelected();
                }
                dismiss();
            }
        });


    }

    /**
     * The list and the selection must be Serializable to go into the Bundle; a null selection
     * means none is chosen.
     */
    public static ProfileSelectorFragment newInstance(ArrayList<ConversionSettings> profiles, ConversionSettings selectedProfile) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_PROFILES", profiles);
        bundle.putSerializable("KEY_SELECTED_PROFILE", selectedProfile);

        ProfileSelectorFragment fragment = new ProfileSelectorFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    private void updateViews() {

        // An empty list shows the message and hides the none row, since there is nothing to choose
        // between; a non-empty list does the reverse.
        if (profiles == null || profiles.isEmpty()) {
            infoMessage.setText(R.string.conversion_profile_empty);
            infoMessage.setVisibility(View.VISIBLE);
            nonePanel.setVisibility(View.GONE);
        } else {
            infoMessage.setVisibility(View.GONE);
            nonePanel.setVisibility(View.VISIBLE);

        }
        // The none icon is filled exactly when no profile is selected.
        noneSelectButton.setImageResource(selectedProfile == null ? R.drawable.ic_check_circle_fill_24 : R.drawable.ic_circle_24);
    }

    public void setListener(ProfileSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDelete(ConversionSettings profile) {
        AppHelper.showConfirmDialog(getContext(), this, getString(R.string.delete_profile_title), getString(R.string.delete_profile_msg, quoteProfileName(profile)), new ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Removes from the shared list first, then notifies the adapter with the same
                // index, so its count drops together with the list.
                int indexToRemove = profiles.indexOf(profile);
                profiles.remove(indexToRemove);
                adapter.removeItem(indexToRemove);

                // Reference comparison: only the same instance as selectedProfile clears the
                // selection, which makes updateViews switch the none icon to checked.
                if (profile == selectedProfile) {
                    selectedProfile = null;
                }

                updateViews();

                if (listener != null) {
                    listener.onDeleted(profile);
                }
            }
        });
    }

    @Override
    public void onEdit(ConversionSettings profile) {
        // With no listener the sheet stays open and the tap does nothing.
        if (listener != null) {
            dismiss();
            listener.onEdit(profile);
        }
    }

    @Override
    public void onSelect(ConversionSettings profile) {
        if (listener != null) {
            // The sheet is already dismissing when the listener runs.
            dismiss();
            listener.onSelect(profile);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also called in onResume, so a first open calls it twice.
        ScreenNavStats.logScreenNavigation(getContext(), "VidConvPrflSlctFrgmnt");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_conversion_profile_selector, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenNavStats.logScreenNavigation(getContext(), "VidConvPrflSlctFrgmnt");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views and the adapter are set up before restoreState, which needs both.
        bindViews(view);
        restoreState(getArguments());
    }


    public interface ProfileSelectionListener {
        void onSelect(ConversionSettings profile);

        void onEdit(ConversionSettings profile);

        void onDeleted(ConversionSettings profile);

        void onCreateRequested();

        void onNoneSelected();
    }
}
