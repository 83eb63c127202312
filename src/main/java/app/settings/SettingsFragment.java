/*
 * Shows the settings screen with entries for language, storage location and going back. Language
 * taps are forwarded to the host activity, which must implement LanguageListener. Storage taps
 * open a picker dialog, and its choice goes through updateStorageLocation. That method both saves
 * the choice to AppPrefs and updates the label. onResume calls it every time to check the saved
 * option against current folder access.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draranor.audio_video_manager._enum.StorageLocation;
import com.draranor.video_converter_compressor.R;

import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;
import app.dialogutils.FileHelper;
import app.dialogutils.ScreenNavStats;

public class SettingsFragment extends Fragment {

    private View rootView;
    private LanguageListener listener;
    private LinearLayout languageSettings;
    private LinearLayout storageLocationSettings;
    private ImageButton homeButton;
    private StorageLocation storageLocation;
    private TextView storageLocationText;

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Back navigation is handed to the activity; the null check covers a click that arrives after
     * the fragment is detached.
     */
    private View.OnClickListener createHomeClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        };
    }

    private void onLanguageSettingsClicked() {
        if (listener != null) {
            listener.onLanguageRequested();
        }
    }

    private void showStorageLocationDialog() {
        AppHelper.showStorageLocationDialog(getActivity(), new StorageLocationListener() {
            @Override
            public void onStorageLocationPicked(StorageLocation storageLocation) {
                updateStorageLocation(storageLocation);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement LanguageListener, so
        // this fragment can only be attached to such an activity.
        listener = (LanguageListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logged here and again in every onResume; the repeat of the current screen logs nothing.
        ScreenNavStats.logScreenNavigation(getContext(), "SettingsFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenNavStats.logScreenNavigation(getContext(), "SettingsFragment");
        // A saved custom location is kept only while persisted URI access still exists. Any other
        // saved value, including custom without access, resolves to default, and default is then
        // written back to AppPrefs, replacing the stored choice.
        StorageLocation storageLocationPrev = storageLocation = AppPrefs.getStorageLocation(rootView.getContext());

        if (storageLocationPrev == StorageLocation.CUSTOM_LOCATION && FileHelper.hasPersistedUriAccess(rootView.getContext()))
            updateStorageLocation(StorageLocation.CUSTOM_LOCATION);
        else
            updateStorageLocation(StorageLocation.DEFAULT_LOCATION);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up on rootView, the same view that onCreateView returned and that is
        // passed in here.
        languageSettings = (LinearLayout) rootView.findViewById(R.id.language_settings);
        languageSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLanguageSettingsClicked();
            }
        });

        storageLocationSettings = (LinearLayout) rootView.findViewById(R.id.storage_location_settings);
        storageLocationSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStorageLocationDialog();
            }
        });

        homeButton = rootView.findViewById(R.id.home_btn);
        homeButton.setOnClickListener(createHomeClickListener());
        // storageLocationText is assigned only here, so a call to updateStorageLocation before
        // this point still saves the option but skips the label.
        storageLocationText = rootView.findViewById(R.id.storage_location);
    }

    /**
     * Saves the enum name through AppPrefs and updates the label. It reads rootView, so it must
     * run after onCreateView. A null location saves nothing, and values other than default and
     * custom leave the label unchanged.
     */
    public void updateStorageLocation(StorageLocation storageLocation) {
        this.storageLocation = storageLocation;
        if (this.storageLocation != null)
            AppPrefs.setStorageLocationOption(rootView.getContext(), this.storageLocation.name());
        if (storageLocationText != null) {
            if (storageLocation == StorageLocation.DEFAULT_LOCATION)

                storageLocationText.setText(getString(R.string.default_location));
            else if (storageLocation == StorageLocation.CUSTOM_LOCATION)
                storageLocationText.setText(getString(R.string.custom_location));
        }
    }

    public interface LanguageListener {
        void onLanguageRequested();
    }

    public interface StorageLocationListener {
        void onStorageLocationPicked(StorageLocation storageLocation);
    }
}
