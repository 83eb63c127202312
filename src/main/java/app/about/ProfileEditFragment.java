/*
 * Edits one conversion profile: it loads the profile from the fragment arguments into eight
 * selections (format, resolution, fps, video and audio codec, quality, rotation, flip), shows them
 * as clickable labels and, on Done, writes them back and hands the profile to a
 * ProfileEditListener found among the parent fragments or the activity. Each label opens a bottom
 * list picker, and its confirmed choice passes through an apply* method. That method stores the
 * selection, updates the label and may switch the video codec between the FAST and RECOMMENDED
 * placeholders. Every video codec label change rechecks quality availability and the mpeg1 fps
 * floor.
 */
package app.about;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.arthenica.ffmpegkit.util.Pair;
import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.Resolution;
import com.draranor.audio_video_manager._enum.VideoFlip;
import com.draranor.audio_video_manager.model.ConversionSettings;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.audio_video_manager.processorFactory.BaseProcessor;
import com.draranor.video_converter_compressor.R;

import app.dialogutils.AppHelper;
import app.dialogutils.ScreenNavStats;
import app.media.common.utils.codec.CodecCatalog;
import app.listeners.OptionPickerListener;

import java.util.ArrayList;
import java.util.Arrays;

public class ProfileEditFragment extends Fragment {
    /**
     * Keys for the fragment arguments and the saved-state bundle; KEY_IS_CREATING is used in both,
     * while the SELECTED_* keys appear only in saved state.
     */
    private static final String KEY_PROFILE = "KEY_PROFILE";
    private static final String KEY_IS_CREATING = "KEY_IS_CREATING";
    private static final String SELECTED_FORMAT = "SELECTED_FORMAT";
    private static final String SELECTED_FPS = "SELECTED_FPS";
    private static final String SELECTED_RESOLUTION = "SELECTED_RESOLUTION";
    private static final String SELECTED_VIDEO_QUALITY = "SELECTED_VIDEO_QUALITY";
    private static final String SELECTED_AUDIO_CODEC = "SELECTED_AUDIO_CODEC";
    private static final String SELECTED_VIDEO_CODEC = "SELECTED_VIDEO_CODEC";
    private static final String SELECTED_ROTATION = "SELECTED_ROTATION";
    private static final String SELECTED_FLIP = "SELECTED_FLIP";

    /**
     * Profile being edited; it is read from the arguments in loadArguments and mutated in place by
     * onDoneClick before it is passed to the listener. Its values are read only at load and bind
     * time, and edits live in the selected* fields until Done.
     */
    private ConversionSettings profile;
    /**
     * Decides whether Done reports onProfileCreated or onProfileEdited, and which title string
     * bindViews shows.
     */
    private boolean isCreating;
    private EditText nameInput;
    private CheckBox defaultCheckBox;
    private Button doneButton;
    private TextView titleView;
    private TextView defaultLabel;
    private TextView defaultHint;
    private TextView formatView;
    private TextView resolutionView;
    private TextView fpsView;
    private TextView videoCodecView;
    private TextView audioCodecView;
    private TextView qualityView;
    private TextView rotationView;
    private TextView flipView;
    private TextView qualityHintView;

    /**
     * Current selections shown in the labels and written to the profile on Done. The codec fields
     * can hold the FAST and RECOMMENDED placeholders as well as real codecs; the apply* methods
     * set them, while onViewStateRestored writes them directly.
     */
    private String selectedFormat;
    private Resolution selectedResolution;
    private String selectedFps;
    private Codec selectedVideoCodec;
    private Codec selectedAudioCodec;
    private String selectedQuality;
    private String selectedRotation;
    private VideoFlip selectedFlip;
    /**
     * Maintained by applyRotation, applyFlip and onViewStateRestored for isDefaultSettings.
     */
    private boolean hasRotation = false;
    private boolean hasFlip = false;

    /**
     * Set in onAttach; it stays null when neither an ancestor fragment nor the activity implements
     * the interface, and Done then updates the profile without notifying anyone.
     */
    private ProfileEditListener listener;

    /**
     * Picker lists, each holding one StreamItem per option with the current selection checked. The
     * format, resolution, fps, quality, rotation and flip lists are cached once built, and the
     * resolution and fps caches are replaced by the lists the user confirms. The codec lists are
     * rebuilt on every call because they depend on the format and on isDefaultSettings.
     */
    private ArrayList<StreamItem> formatItems;
    private ArrayList<StreamItem> resolutionItems;
    private ArrayList<StreamItem> fpsItems;
    private ArrayList<StreamItem> videoCodecItems;
    private ArrayList<StreamItem> audioCodecItems;
    private ArrayList<StreamItem> qualityItems;
    private ArrayList<StreamItem> rotationItems;
    private ArrayList<StreamItem> flipItems;

    /**
     * Format choices in picker order; index 0, Original, is checked when no format is selected,
     * which makes it the value loadArguments falls back to.
     */
    private static final String[] formatNames =
        {"Original", "mp4", "3gp", "mov", "flv", "mkv", "avi", "mpg", "mpeg", "ts", "mts", "m4v",
            "vob", "f4v", "webm", "wmv"};

    /**
     * Set by updateQualityAvailability; when true, the quality views are greyed out and a quality
     * click shows an explanation instead of the picker.
     */
    private boolean qualityUnavailable = false;

    /**
     * Puts the profile as a Serializable and the create flag into the arguments, which
     * loadArguments reads back each time the view is created.
     */
    public static ProfileEditFragment newInstance(ConversionSettings profile, boolean isCreating) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_PROFILE, profile);
        bundle.putBoolean(KEY_IS_CREATING, isCreating);

        ProfileEditFragment profileEditFragment = new ProfileEditFragment();
        profileEditFragment.setArguments(bundle);

        return profileEditFragment;
    }

    /**
     * Becomes true at the end of bindViews; onViewStateRestored checks it before touching the
     * label views.
     */
    private boolean viewsBound = false;

    /**
     * Arguments are loaded before binding because bindViews reads profile and the selected values
     * to fill the labels and resolve the codecs. The fragment framework calls onViewStateRestored
     * after this, so any saved selections then replace the ones taken from the arguments.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadArguments(getArguments());
        bindViews(view);
    }

    /**
     * Receives the finished profile from onDoneClick; one Done click calls onProfileCreated when
     * the fragment was opened for creation and onProfileEdited otherwise.
     */
    public interface ProfileEditListener {
        void onProfileCreated(ConversionSettings profile);
        void onProfileEdited(ConversionSettings profile);
    }

    /**
     * Walks up the parent-fragment chain and takes the first ancestor that implements
     * ProfileEditListener; only when no ancestor does is the hosting activity tried. Any exception
     * during the lookup is swallowed, and listener keeps its previous value.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            Fragment parent = getParentFragment();
            while (parent != null && !(parent instanceof ProfileEditListener)) {
                parent = parent.getParentFragment();
            }

            if (parent != null) {
                listener = (ProfileEditListener)parent;
            }

            if (parent == null && getActivity() instanceof ProfileEditListener) {
                listener = (ProfileEditListener)getActivity();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Logs the screen on creation; onResume logs the same tag again each time the fragment
     * resumes.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        ScreenNavStats.logScreenNavigation(getContext(), "VidConvPrflEdtFragment");
    }

    /**
     * Only inflates the layout; the views are looked up and wired later in onViewCreated through
     * bindViews.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_conversion_profile_edit, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        ScreenNavStats.logScreenNavigation(getContext(), "VidConvPrflEdtFragment");
    }

    /**
     * Saves the create flag and the eight selections; the codecs are stored as Codec enums, so the
     * FAST and RECOMMENDED placeholders are restored as placeholders rather than as label text.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_IS_CREATING, isCreating);
        outState.putString(SELECTED_FORMAT, selectedFormat);
        outState.putSerializable(SELECTED_RESOLUTION, selectedResolution);
        outState.putString(SELECTED_FPS, selectedFps);
        outState.putSerializable(SELECTED_VIDEO_CODEC, selectedVideoCodec);
        outState.putSerializable(SELECTED_AUDIO_CODEC, selectedAudioCodec);
        outState.putString(SELECTED_VIDEO_QUALITY, selectedQuality);
        outState.putString(SELECTED_ROTATION, selectedRotation);
        outState.putSerializable(SELECTED_FLIP, selectedFlip);
    }

    /**
     * Only the selections are saved; the profile comes back from the arguments. Labels are set
     * directly, without the apply* methods, so the codec resets are not re-run here; hasRotation
     * and hasFlip are recomputed from the restored selections.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState == null) {
            return;
        }

        isCreating = savedInstanceState.getBoolean(KEY_IS_CREATING);
        selectedFormat = savedInstanceState.getString(SELECTED_FORMAT);
        selectedResolution = (Resolution) savedInstanceState.getSerializable(SELECTED_RESOLUTION);
        selectedFps = savedInstanceState.getString(SELECTED_FPS);
        selectedVideoCodec = (Codec) savedInstanceState.getSerializable(SELECTED_VIDEO_CODEC);
        selectedAudioCodec = (Codec) savedInstanceState.getSerializable(SELECTED_AUDIO_CODEC);
        selectedQuality = savedInstanceState.getString(SELECTED_VIDEO_QUALITY);
        selectedRotation = savedInstanceState.getString(SELECTED_ROTATION);
        selectedFlip = (VideoFlip) savedInstanceState.getSerializable(SELECTED_FLIP);
        hasFlip = selectedFlip != VideoFlip.NO_FLIP;
        try {
            // The regex keeps only digits, '-', '+' and '.', so "-90" parses to -90 and sets
            // hasRotation, while a value with a decimal point such as "90.0" fails parseInt and
            // counts as no rotation.
            hasRotation = Integer.parseInt(selectedRotation.replaceAll("[^\\d-+.]", "")) != 0;
        } catch (NumberFormatException ex) {
            hasRotation = false;
        }


        // The label setters need the views found in bindViews, so without them only the fields are
        // restored.
        if (!viewsBound) {
            return;
        }

        // The plain setters are used here, but setVideoCodecLabel still recomputes quality
        // availability and may raise an mpeg1 fps below 23 to 23.98.
        setFormatLabel(selectedFormat);
        setResolutionLabel(selectedResolution);
        setFpsLabel(selectedFps);
        setVideoCodecLabel(getCodecName(selectedVideoCodec));
        setAudioCodecLabel(getCodecName(selectedAudioCodec));
        setQualityLabel(selectedQuality);
        setRotationLabel(selectedRotation);
        setFlipLabel(selectedFlip);
    }

    /**
     * Fills each selection from the profile and, where the profile has no value, from the checked
     * item of a newly built default list. The selections are still null at that point, so the
     * lists check their defaults: Original format, the first resolution item, Original fps,
     * quality 3, rotation 0 and NO_FLIP. Codecs are not read here; resolveCodecs picks them once
     * the views are bound.
     */
    private void loadArguments(Bundle arguments) {
        if (arguments == null) {
            return;
        }

        isCreating = arguments.getBoolean(KEY_IS_CREATING);
        profile = (ConversionSettings) arguments.getSerializable(KEY_PROFILE);


        selectedFormat = profile.getFormat();
        if (selectedFormat == null) {
            // Building the list stores it in formatItems, which getSelectedItem then scans; the
            // format picker later offers that same cached list.
            getFormatItems();
            selectedFormat = getSelectedItem(formatItems).getFirst();
        }

        selectedResolution = profile.getResolution();
        if (selectedResolution == null) {
            getResolutionItems();
            // Returns the checked item or else the first one, the Original entry, because nothing
            // is inserted at the front while selectedResolution is null.
            selectedResolution = findResolutionInItems(resolutionItems);
        }

        selectedFps = profile.getFps();
        if (selectedFps == null) {
            getFpsItems();
            selectedFps = getSelectedItem(fpsItems).getFirst();
        }

        selectedQuality = profile.getVideoQuality();
        if (selectedQuality == null) {
            getQualityItems();
            selectedQuality = getSelectedItem(qualityItems).getFirst();
        }

        selectedRotation = profile.getRotation();
        if (selectedRotation == null) {
            getRotationItems();
            selectedRotation = getSelectedItem(rotationItems).getFirst();
        }

        // VideoFlip.valueOf needs the stored text to equal a constant name exactly, otherwise it
        // throws IllegalArgumentException; onDoneClick writes selectedFlip.getFlipType() into this
        // same profile field.
        selectedFlip = profile.getFlip() == null ? findFlipInItems(getFlipItems()) : VideoFlip
            .valueOf(profile.getFlip());
    }

    /**
     * Looks up every view, fills the title, name and default box from the profile, wires the click
     * handlers and then replays the loaded selections through the apply* methods so the codec
     * placeholders follow from them. applyFormat picks FAST or RECOMMENDED from isDefaultSettings
     * while hasRotation and hasFlip still hold their earlier values. The later applyResolution,
     * applyFps, applyRotation and applyFlip calls then promote FAST to RECOMMENDED once a
     * non-Original value or a transform is seen.
     */
    private void bindViews(View rootView) {
        doneButton = rootView.findViewById(R.id.btn_done);
        nameInput = rootView.findViewById(R.id.et_name);
        defaultCheckBox = rootView.findViewById(R.id.cb_default_profile);
        titleView = rootView.findViewById(com.bumptech.glide.R.id.title);
        defaultLabel = rootView.findViewById(R.id.tv_default_profile_label);
        defaultHint = rootView.findViewById(R.id.tv_default_profile_hint);
        formatView = rootView.findViewById(R.id.format_selector);
        resolutionView = rootView.findViewById(R.id.resolution_selector);
        fpsView = rootView.findViewById(R.id.fps_selector);
        videoCodecView = rootView.findViewById(R.id.video_codec_selector);
        audioCodecView = rootView.findViewById(R.id.audio_codec_selector);
        qualityView = rootView.findViewById(R.id.video_quality_selector);
        rotationView = rootView.findViewById(R.id.video_rotation_selector);
        flipView = rootView.findViewById(R.id.video_flip_selector);

        qualityHintView = rootView.findViewById(R.id.video_quality_hint);

        titleView.setText(getString(isCreating ? R.string.create_profile : R.string.edit_profile));
        // A null or empty profile name leaves the input field as inflated.
        if (profile.getName() != null && !profile.getName().isEmpty()) {
            nameInput.setText(profile.getName());
        }
        defaultCheckBox.setChecked(profile.isDefault());

        doneButton.setOnClickListener(this::onDoneClick);


        defaultLabel.setOnClickListener(this::onDefaultLabelClick);
        defaultHint.setOnClickListener(this::onDefaultHintClick);
        formatView.setOnClickListener(this::onFormatClick);
        resolutionView.setOnClickListener(this::onResolutionClick);
        fpsView.setOnClickListener(this::onFpsClick);
        videoCodecView.setOnClickListener(this::onVideoCodecClick);
        audioCodecView.setOnClickListener(this::onAudioCodecClick);
        qualityView.setOnClickListener(this::onQualityClick);
        rotationView.setOnClickListener(this::onRotationClick);
        flipView.setOnClickListener(this::onFlipClick);

        applyFormat(selectedFormat);
        applyResolution(selectedResolution);
        applyFps(selectedFps);
        setVideoCodecLabel(getCodecName(selectedVideoCodec));
        setAudioCodecLabel(getCodecName(selectedAudioCodec));
        applyQuality(selectedQuality);
        applyRotation(selectedRotation);
        applyFlip(selectedFlip);

        // Resolve codecs after format/resolution/fps are set
        resolveCodecs();

        viewsBound = true;
    }

    private void setFpsLabel(String fps) {
        fpsView.setText(fps);
    }

    /**
     * Case-insensitive string equality in which null matches only null; ("original", "Original")
     * gives true and (null, "Original") gives false.
     */
    private boolean equalsNullSafe(String first, String second) {
        if (first == null) {
            return second == null;
        } else {
            return first.equalsIgnoreCase(second);
        }
    }

    private void setResolutionLabel(Resolution resolution) {
        resolutionView.setText(resolution.getLabel());
    }

    private void setRotationLabel(String rotation) {
        rotationView.setText(rotation);
    }

    /**
     * Every codec label change also refreshes quality availability and the mpeg1 fps floor, so
     * these stay in step with selectedVideoCodec even when a caller only sets the label. The text
     * shown is the name passed in, which in placeholder modes is the localized string rather than
     * getCodecName of the stored codec.
     */
    private void setVideoCodecLabel(String codec) {
        videoCodecView.setText(codec);
        // Update quality availability since video codec changed
        updateQualityAvailability();

        fixMpeg1Fps();
    }

    /**
     * Raises the fps to 23.98 when the video codec is mpeg1video and the fps parses below 23; for
     * example "15" becomes "23.98". A non-numeric fps such as Original throws in parseDouble and
     * is left alone. The nested applyFps passes its own mpeg1 check because 23.98 is not below 23.
     */
    private void fixMpeg1Fps() {
        try {
            if (this.selectedVideoCodec == Codec.mpeg1video && Double.parseDouble(this.selectedFps) < 23) {
                applyFps("23.98");
            }
        } catch (Exception ignore) {}
    }

    private void setAudioCodecLabel(String codec) {
        audioCodecView.setText(codec);
    }

    private void setQualityLabel(String quality) {
        qualityView.setText(quality);
    }

    /**
     * Shows the flip type with underscores replaced by spaces; the flip picker and findFlipInItems
     * turn spaces back into underscores before VideoFlip.valueOf.
     */
    private void setFlipLabel(VideoFlip flip) {
        flipView.setText(flip.getFlipType().replaceAll("_", " "));
    }

    /**
     * Picks the codecs once the other selections exist. When the profile stores a codec and the
     * current selection is non-null, BaseProcessor parses the stored name. Otherwise the checked
     * item of a freshly built list for the current format is used, or else its first item, the
     * recommendation entry. Both labels are then reset to getCodecName of the result, which also
     * reruns the quality and mpeg1 checks.
     */
    private void resolveCodecs() {
        selectedVideoCodec = profile
            .getVideoCodec() != null && selectedVideoCodec != null ? BaseProcessor
            .parseVideoCodec(profile.getVideoCodec()) : findCodecInItems(buildVideoCodecItems(selectedFormat), true);

        selectedAudioCodec = profile
            .getAudioCodec() != null && selectedAudioCodec != null ? BaseProcessor
            .parseAudioCodec(profile.getAudioCodec()) : findCodecInItems(buildAudioCodecItems(selectedFormat), false);

        setVideoCodecLabel(getCodecName(selectedVideoCodec));
        setAudioCodecLabel(getCodecName(selectedAudioCodec));
    }

    /**
     * Returns the codec of the first checked item, parsed as video or audio according to isVideo,
     * and otherwise the first item's codec. An empty list would throw from get(0), but both
     * builders always add the recommendation entry first.
     */
    private Codec findCodecInItems(ArrayList<StreamItem> items, boolean isVideo) {
        for (StreamItem item : items) {
            if (item.isChecked() && isVideo) {
                return BaseProcessor.parseVideoCodec(item.getName());
            }
            if (item.isChecked() && !isVideo) {
                return BaseProcessor.parseAudioCodec(item.getName());
            }
        }

        String codecName = items.get(0).getName();
        return isVideo ? BaseProcessor.parseVideoCodec(codecName) : BaseProcessor.parseAudioCodec(codecName);
    }

    /**
     * A format change resets both codecs to placeholders: video becomes FAST when all other
     * settings are default and RECOMMENDED otherwise, and audio always becomes FAST. A specific
     * codec chosen before is dropped, since the codec lists are built per format.
     */
    private void applyFormat(String format) {
        selectedFormat = format;
        setFormatLabel(selectedFormat);

        if (isDefaultSettings()) {
            String fastCodec = getString(R.string.fast_codec);
            // In applyVideoCodec, mode 1 stores Codec.FAST and mode 2 stores Codec.RECOMMENDED,
            // and the label shows the localized string.
            applyVideoCodec(fastCodec, 1);
        } else {
            String recommendedCodec = getString(R.string.codec_recommendation);
            applyVideoCodec(recommendedCodec, 2);
        }

        String fastCodec = getString(R.string.fast_codec);
        applyAudioCodec(fastCodec, 1);
    }

    /**
     * With mpeg1video selected, an fps below 23 is refused with a dialog and the previous fps
     * stays; choosing 15, for example, keeps the old value. A non-numeric fps such as Original
     * throws in parseDouble, is caught, and is accepted.
     */
    private void applyFps(String fps) {
        try {
            if (this.selectedVideoCodec == Codec.mpeg1video && Double.parseDouble(fps) < 23) {
                AppHelper.showMessageDialog(getContext(), getString(R.string.attention), getString(R.string.warning_lower_fps_for_mpeg1), false, null);
                return;
            }
        } catch (Exception ignore) {}

        selectedFps = fps;
        setFpsLabel(selectedFps);

        // Any fps other than Original promotes the FAST placeholder to RECOMMENDED, matching the
        // fps test in isDefaultSettings; a specific codec or RECOMMENDED is left as it is.
        if (!equalsNullSafe(selectedFps, "Original") && selectedVideoCodec == Codec.FAST) {
            String recommendedCodec = getString(R.string.codec_recommendation);
            applyVideoCodec(recommendedCodec, 2);
        }
    }

    /**
     * Same rule as applyFps: a resolution whose label is not Original turns FAST into RECOMMENDED.
     * The resolution must be non-null because its label is read.
     */
    private void applyResolution(Resolution resolution) {
        selectedResolution = resolution;
        setResolutionLabel(selectedResolution);

        if (!equalsNullSafe(selectedResolution.getLabel(), "Original") && selectedVideoCodec == Codec.FAST) {
            String recommendedCodec = getString(R.string.codec_recommendation);
            applyVideoCodec(recommendedCodec, 2);
        }
    }

    /**
     * Mode 0 parses codecName into a real codec, mode 1 stores Codec.FAST and mode 2
     * Codec.RECOMMENDED; in modes 1 and 2 codecName only sets the label. toCodecMode derives these
     * modes from a picker index.
     */
    private void applyVideoCodec(String codecName, int mode) {
        selectedVideoCodec = (mode == 0) ? BaseProcessor.parseVideoCodec(codecName) : ((mode == 1) ? Codec.FAST : Codec.RECOMMENDED);
        setVideoCodecLabel(codecName);
    }

    /**
     * Audio counterpart of applyVideoCodec with the same mode meanings; its label setter does not
     * touch quality availability.
     */
    private void applyAudioCodec(String codecName, int mode) {
        selectedAudioCodec = (mode == 0) ? BaseProcessor.parseAudioCodec(codecName) : ((mode == 1) ? Codec.FAST : Codec.RECOMMENDED);
        setAudioCodecLabel(codecName);
    }

    /**
     * Quality cannot be picked for any h264 variant, for h265, libx265, hevc and av1, for the FAST
     * placeholder, and for RECOMMENDED when the format's preferred video codec is h264baseline.
     * The flag only drives the colours and the quality click; selectedQuality is kept and still
     * saved on Done.
     */
    private void updateQualityAvailability() {
        Codec codec = selectedVideoCodec;
        qualityUnavailable = (codec == Codec.h264baseline || codec == Codec.h264high || codec == Codec.h264main || codec == Codec.h264high_l4);
        qualityUnavailable |= (codec == Codec.RECOMMENDED && getPreferredVideoCodec() == Codec.h264baseline);
        qualityUnavailable |= (codec == Codec.h265 || codec == Codec.libx265 || codec == Codec.hevc);
        qualityUnavailable |= (codec == Codec.av1);
        qualityUnavailable |= (codec == Codec.FAST);

        setHintColor(qualityUnavailable);
    }

    /**
     * Greys out or restores to white both the hint and the quality text, and tints their compound
     * drawables with SRC_IN so the icons follow the text colour. Exceptions while tinting are
     * swallowed, and the text colours already set stay in place.
     */
    private void setHintColor(boolean qualityUnavailable) {
        qualityHintView.setTextColor(qualityUnavailable?getResources().getColor(R.color.gray):getResources().getColor(com.arthenica.ffmpegkit.R.color
            .white));

        qualityView.setTextColor(qualityUnavailable?getResources().getColor(R.color.gray):getResources().getColor(com.arthenica.ffmpegkit.R.color
            .white));

        try {
            Drawable[] drawables = qualityHintView.getCompoundDrawables();
            for (Drawable drawable : drawables) {
                if (drawable != null) {
                    drawable.setColorFilter(
                        new PorterDuffColorFilter(qualityUnavailable? getResources().getColor(R.color.gray) : getResources()
                            .getColor(com.arthenica.ffmpegkit.R.color.white),
                            PorterDuff.Mode.SRC_IN)
                    );
                }
            }

            drawables = qualityView.getCompoundDrawables();
            for (Drawable drawable : drawables) {
                if (drawable != null) {
                    drawable.setColorFilter(
                        new PorterDuffColorFilter(qualityUnavailable? getResources().getColor(R.color.gray) : getResources()
                            .getColor(com.arthenica.ffmpegkit.R.color.white),
                            PorterDuff.Mode.SRC_IN)
                    );
                }
            }

        } catch (Exception ex) {
        }
    }

    private void setFormatLabel(String format) {
        formatView.setText(format);
    }

    private void applyQuality(String quality) {
        selectedQuality = quality;
        setQualityLabel(selectedQuality);
    }

    /**
     * hasRotation is true when the characters left after stripping parse to a non-zero int; "0" or
     * an unparsable value counts as no rotation. For example "-90" gives -90, so a FAST codec
     * becomes RECOMMENDED.
     */
    private void applyRotation(String rotation) {
        selectedRotation = rotation;
        setRotationLabel(selectedRotation);

        int rotVal = 0;
        try {
            rotVal = Integer.parseInt(rotation.replaceAll("[^\\d-+.]", ""));
        } catch (NumberFormatException ex) {
        }

        hasRotation = rotVal != 0;

        if (hasRotation && selectedVideoCodec == Codec.FAST) {
            String recommendedCodec = getString(R.string.codec_recommendation);
            applyVideoCodec(recommendedCodec, 2);
        }
    }

    /**
     * Any flip other than NO_FLIP sets hasFlip and, as with rotation, promotes FAST to
     * RECOMMENDED.
     */
    private void applyFlip(VideoFlip flip) {
        selectedFlip = flip;
        setFlipLabel(selectedFlip);

        hasFlip = selectedFlip != VideoFlip.NO_FLIP;

        if (hasFlip && selectedVideoCodec == Codec.FAST) {
            String recommendedCodec = getString(R.string.codec_recommendation);
            applyVideoCodec(recommendedCodec, 2);
        }
    }

    /**
     * Common arguments for every picker dialog; callers add the "data" list and their own extras
     * to the returned bundle.
     */
    private Bundle createPickerBundle(String title) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putBoolean("ismultiple", true);
        bundle.putBoolean("divider", true);
        bundle.putBoolean("endline", false);
        bundle.putBoolean("radiobutton", true);
        return bundle;
    }

    /**
     * The dialog goes on the child fragment manager under the given tag, and only while
     * AppHelper.isContextAlive accepts this fragment's context; otherwise it is created and
     * dropped.
     */
    private void showPicker(String tag, Bundle bundle, OptionPickerListener listener) {
        BottomListDialog dialog = new BottomListDialog();
        dialog.setArguments(bundle);
        dialog.setListener(listener);

        if (AppHelper.isContextAlive(getContext(), this)) {
            dialog.show(getChildFragmentManager(), tag);
        }
    }

    /**
     * A confirmed format goes through applyFormat, so every format change also resets both codecs.
     */
    private void showFormatPicker() {
        Bundle bundle = createPickerBundle(getString(R.string.format_txt));
        bundle.putSerializable("data", getFormatItems());

        showPicker("FRAGMENT_FORMAT", bundle, new OptionPickerListener() {
            @Override
            public int onValueSelected(ProcessingInfo.StreamOperationType operationType) {
                return 0;
            }

            @Override
            public int onItemsSelected(ArrayList<StreamItem> items) {
                return 1;
            }

            @Override
            public boolean onDeleteModeChanged(boolean isAudio) {
                return false;
            }

            @Override
            public void onItemsConfirmed(ArrayList<StreamItem> items) {
                String selected = ProfileEditFragment.this.getSelectedItem(items).getFirst();
                applyFormat(selected);
            }

            @Override
            public void onValueConfirmed(ProcessingInfo.StreamOperationType operationType) {
            }
        });
    }

    /**
     * This picker allows custom values, and the confirmed list replaces the cache so a custom
     * resolution is offered again next time. The index from getSelectedItem selects the Resolution
     * object, and it is 0 when nothing is checked.
     */
    private void showResolutionPicker() {
        Bundle bundle = createPickerBundle(getString(R.string.resolution));
        bundle.putSerializable("data", getResolutionItems());
        bundle.putBoolean("canAddCustomValue", true);
        bundle.putBoolean("requestForResolution", true);
        bundle.putSerializable("original_resolution", null);
        bundle.putBoolean("is_batch_process", true);

        showPicker("FRAGMENT_RESOLUTION", bundle, new OptionPickerListener() {
            @Override
            public int onValueSelected(ProcessingInfo.StreamOperationType operationType) {
                return 1;
            }

            @Override
            public int onItemsSelected(ArrayList<StreamItem> items) {
                return 1;
            }

            @Override
            public boolean onDeleteModeChanged(boolean isAudio) {
                return false;
            }

            @Override
            public void onItemsConfirmed(ArrayList<StreamItem> items) {
                resolutionItems = items;
                Pair<String, Integer> selected = ProfileEditFragment.this.getSelectedItem(items);
                Resolution resolution = items.get(selected.getSecond()).getResolution();
                applyResolution(resolution);
            }

            @Override
            public void onValueConfirmed(ProcessingInfo.StreamOperationType operationType) {
            }
        });
    }

    /**
     * A confirmed fps list replaces the cache just as resolutions do; the chosen text goes through
     * applyFps, which may still refuse it for mpeg1.
     */
    private void showFpsPicker() {
        Bundle bundle = createPickerBundle(getString(R.string.format_txt));
        bundle.putSerializable("data", getFpsItems());
        bundle.putBoolean("canAddCustomValue", true);
        bundle.putBoolean("requestForResolution", false);

        showPicker("FRAGMENT_FPS", bundle, new OptionPickerListener() {
            @Override
            public int onValueSelected(ProcessingInfo.StreamOperationType operationType) {
                return 0;
            }

            @Override
            public int onItemsSelected(ArrayList<StreamItem> items) {
                return 1;
            }

            @Override
            public boolean onDeleteModeChanged(boolean isAudio) {
                return false;
            }

            @Override
            public void onItemsConfirmed(ArrayList<StreamItem> items) {
                fpsItems = items;
                String fps = ProfileEditFragment.this.getSelectedItem(items).getFirst();
                applyFps(fps);
            }

            @Override
            public void onValueConfirmed(ProcessingInfo.StreamOperationType operationType) {
            }
        });
    }

    /**
     * The list is rebuilt for the current format each time. The chosen index goes through
     * toCodecMode because the leading entries are placeholders rather than parseable codec names.
     */
    private void showVideoCodecPicker() {
        Bundle bundle = createPickerBundle(getString(R.string.select_video_codec));
        bundle.putSerializable("data", buildVideoCodecItems(selectedFormat));

        showPicker("FRAGMENT_VIDEO_CODEC", bundle, new OptionPickerListener() {
            @Override
            public int onValueSelected(ProcessingInfo.StreamOperationType operationType) {
                return 1;
            }

            @Override
            public int onItemsSelected(ArrayList<StreamItem> items) {
                return 1;
            }

            @Override
            public boolean onDeleteModeChanged(boolean isAudio) {
                return false;
            }

            @Override
            public void onItemsConfirmed(ArrayList<StreamItem> items) {
                Pair<String, Integer> selected = ProfileEditFragment.this.getSelectedItem(items);
                int mode = ProfileEditFragment.this.toCodecMode(selected.getSecond(), true);
                applyVideoCodec(selected.getFirst(), mode);
            }

            @Override
            public void onValueConfirmed(ProcessingInfo.StreamOperationType operationType) {
            }
        });
    }

    /**
     * Works like the video picker, with the audio list and the "default" argument set to 0.
     */
    private void showAudioCodecPicker() {
        Bundle bundle = createPickerBundle(getString(R.string.select_audio_codec));
        bundle.putInt("default", 0);
        bundle.putSerializable("data", buildAudioCodecItems(selectedFormat));

        showPicker("FRAGMENT_AUDIO_CODEC", bundle, new OptionPickerListener() {
            @Override
            public int onValueSelected(ProcessingInfo.StreamOperationType operationType) {
                return 1;
            }

            @Override
            public int onItemsSelected(ArrayList<StreamItem> items) {
                return 1;
            }

            @Override
            public boolean onDeleteModeChanged(boolean isAudio) {
                return false;
            }

            @Override
            public void onItemsConfirmed(ArrayList<StreamItem> items) {
                Pair<String, Integer> selected = ProfileEditFragment.this.getSelectedItem(items);
                int mode = ProfileEditFragment.this.toCodecMode(selected.getSecond(), false);
                applyAudioCodec(selected.getFirst(), mode);
            }

            @Override
            public void onValueConfirmed(ProcessingInfo.StreamOperationType operationType) {
            }
        });
    }

    /**
     * While quality is unavailable for the current codec, a message listing the blocking cases is
     * shown instead of the picker, and no selection changes.
     */
    private void showQualityPicker() {
        if (qualityUnavailable) {
            String message = getString(R.string.quality_selection_unavailable) + "\n";
            message += "\n\t\t\u2022 " + getString(R.string.quality_disable_fast_codec) + "\n";
            message += "\n\t\t\u2022 " + getString(R.string.quality_disable_h264_codec) + "\n";
            message += "\n\t\t\u2022 " + getString(R.string.quality_disable_h265_codec) + "\n";
            message += "\n\t\t\u2022 " + getString(R.string.quality_disable_av1_codec) + "\n";
            message += "\n\t\t\u2022 " + getString(R.string.quality_disable_res_change);
            AppHelper.showMessageDialog(
                getContext(), getResources().getString(R.string.attention),
                message, false, null);
            return;
        }

        Bundle bundle = createPickerBundle(getString(R.string.select_video_quality));
        bundle.putSerializable("data", getQualityItems());
        bundle.putBoolean("showWarningMessage", true);
        bundle.putString("warningMessage", getString(R.string.quality_warning));
        bundle.putBoolean("radiobutton", true);

        showPicker("FRAGMENT_VIDEO_QUALITY", bundle, new OptionPickerListener() {
            @Override
            public int onValueSelected(ProcessingInfo.StreamOperationType operationType) {
                return 0;
            }

            @Override
            public int onItemsSelected(ArrayList<StreamItem> items) {
                return 1;
            }

            @Override
            public boolean onDeleteModeChanged(boolean isAudio) {
                return false;
            }

            @Override
            public void onItemsConfirmed(ArrayList<StreamItem> items) {
                String selected = ProfileEditFragment.this.getSelectedItem(items).getFirst();
                applyQuality(selected);
            }

            @Override
            public void onValueConfirmed(ProcessingInfo.StreamOperationType operationType) {
            }
        });
    }

    /**
     * The labels carry spaces in place of underscores, so the confirmed text is converted back
     * before VideoFlip.valueOf.
     */
    private void showFlipPicker() {
        Bundle bundle = createPickerBundle(getString(R.string.video_flip_text));
        bundle.putSerializable("data", getFlipItems());

        showPicker("FRAGMENT_FLIP", bundle, new OptionPickerListener() {
            @Override
            public int onValueSelected(ProcessingInfo.StreamOperationType operationType) {
                return 0;
            }

            @Override
            public int onItemsSelected(ArrayList<StreamItem> items) {
                return 1;
            }

            @Override
            public boolean onDeleteModeChanged(boolean isAudio) {
                return false;
            }

            @Override
            public void onItemsConfirmed(ArrayList<StreamItem> items) {
                String selected = ProfileEditFragment.this.getSelectedItem(items).getFirst();
                applyFlip(VideoFlip.valueOf(selected.replaceAll(" ", "_")));
            }

            @Override
            public void onValueConfirmed(ProcessingInfo.StreamOperationType operationType) {
            }
        });
    }

    /**
     * Rotations are kept as their text, e.g. "-90", and applyRotation derives hasRotation from it.
     */
    private void showRotationPicker() {
        Bundle bundle = createPickerBundle(getString(R.string.video_rotation_text));
        bundle.putSerializable("data", getRotationItems());

        showPicker("FRAGMENT_ROTATION", bundle, new OptionPickerListener() {
            @Override
            public int onValueSelected(ProcessingInfo.StreamOperationType operationType) {
                return 0;
            }

            @Override
            public int onItemsSelected(ArrayList<StreamItem> items) {
                return 1;
            }

            @Override
            public boolean onDeleteModeChanged(boolean isAudio) {
                return false;
            }

            @Override
            public void onItemsConfirmed(ArrayList<StreamItem> items) {
                String selected = ProfileEditFragment.this.getSelectedItem(items).getFirst();
                applyRotation(selected);
            }

            @Override
            public void onValueConfirmed(ProcessingInfo.StreamOperationType operationType) {
            }
        });
    }

    /**
     * Returns the name and index of the first checked item. With a null list or no checked item it
     * returns a null name and index 0, so callers that index the list get the first entry, while
     * callers that use the name pass null on.
     */
    private Pair<String, Integer> getSelectedItem(ArrayList<StreamItem> codecItems) {
        if (codecItems != null) {
            for (int i = 0; i < codecItems.size(); i++) {
                StreamItem item = codecItems.get(i);
                if (item.isChecked()) {
                    return new Pair(((StreamItem) codecItems.get(i)).getName(), i);
                }
            }
        }
        return new Pair(null, 0);
    }

    /**
     * Returns the first checked item's resolution, or else the first item's; the list must not be
     * empty.
     */
    private Resolution findResolutionInItems(ArrayList<StreamItem> codecItems) {
        for (StreamItem item : codecItems) {
            if (item.isChecked()) {
                return item.getResolution();
            }
        }
        return codecItems.get(0).getResolution();
    }

    /**
     * Turns the checked item's label, or else the first item's, back into a VideoFlip constant by
     * restoring underscores; a label that matches no constant name makes valueOf throw.
     */
    private VideoFlip findFlipInItems(ArrayList<StreamItem> codecItems) {
        for (StreamItem item : codecItems) {
            if (item.isChecked()) {
                return VideoFlip.valueOf(item.getName().replaceAll(" ", "_"));
            }
        }
        return VideoFlip.valueOf(codecItems.get(0).getName().replaceAll(" ", "_"));
    }

    /**
     * Built once from formatNames. Index 0 is checked when no format is selected, and so is any
     * entry equal to the selection ignoring case. For example "MP4" checks "mp4", while a value
     * outside formatNames leaves nothing checked and getSelectedItem then yields a null name.
     */
    private ArrayList<StreamItem> getFormatItems() {
        if (formatItems == null) {
            formatItems = new ArrayList<>();
            ArrayList<String> formatList = new ArrayList<>(Arrays.asList(formatNames));

            for (int i = 0; i < formatList.size(); i++) {
                String item = formatList.get(i);
                StreamItem streamItem = new StreamItem(item);

                if (selectedFormat == null && i == 0) {
                    streamItem.setChecked(true);
                }

                if (equalsNullSafe(item, selectedFormat)) {
                    streamItem.setChecked(true);
                }

                formatItems.add(streamItem);
            }
        }
        return formatItems;
    }

    /**
     * The order is Original, then 1080 down to 144, because the loop walks the array backwards. If
     * none of these ten matches the selection by isSameAs and a selection exists, it is inserted
     * checked at index 0, so a custom 400 gives eleven items with the custom one first.
     */
    private ArrayList<StreamItem> getResolutionItems() {
        if (resolutionItems == null) {
            resolutionItems = new ArrayList<>();
            boolean match = false;

            Resolution originalRes = new Resolution("", "", "Original");
            resolutionItems.add(new StreamItem(originalRes, "", originalRes.isSameAs(selectedResolution)));
            match |= originalRes.isSameAs(selectedResolution);

            int[] addedResolutions = new int[]{144, 240, 320, 360, 480, 640, 720, 960, 1080};
            for (int i = 8; i >= 0; i--) {
                Resolution res = new Resolution("", "", String.valueOf(addedResolutions[i]));
                match |= res.isSameAs(selectedResolution);
                resolutionItems.add(new StreamItem(res, "", res.isSameAs(selectedResolution)));
            }

            if (!match && selectedResolution != null)
                resolutionItems.add(0, new StreamItem(selectedResolution, "", true));
        }
        return resolutionItems;
    }

    /**
     * Original plus eleven presets labelled with String.valueOf(double), so whole numbers appear
     * as "24.0" or "30.0". A selection that matches no label as text, such as "24" or a custom
     * "15", is inserted checked at index 0; Original is checked when the selection is null.
     */
    private ArrayList<StreamItem> getFpsItems() {
        if (fpsItems == null) {
            fpsItems = new ArrayList<>();

            fpsItems.add(new StreamItem("Original", "", selectedFps == null || equalsNullSafe(selectedFps, "Original")));

            boolean match = (selectedFps == null || equalsNullSafe(selectedFps, "Original"));
            double[] presetFps = new double[]{23.98, 24, 25, 29.97, 30, 50, 60, 72, 120, 240, 300};

            for (int i = 0; i < 11; i++) {
                fpsItems.add(new StreamItem(String.valueOf(presetFps[i]), "", equalsNullSafe(selectedFps, String.valueOf(presetFps[i]))));
                match |= equalsNullSafe(selectedFps, String.valueOf(presetFps[i]));
            }

            if (!match && selectedFps != null) {
                fpsItems.add(0, new StreamItem(selectedFps, "", true));
            }
        }
        return fpsItems;
    }

    /**
     * Index 0 is always the recommendation entry, and the fast entry follows only when
     * isDefaultSettings holds, which is what toCodecMode relies on for index 1. For a format other
     * than Original, the preferred codec comes next, then the format's codecs minus any name found
     * as a substring of the preferred name plus " h264" or of the unsupported-codecs text. With
     * format Original only the placeholders are offered.
     */
    private ArrayList<StreamItem> buildVideoCodecItems(String format) {
        videoCodecItems = new ArrayList<>();

        videoCodecItems.add(new StreamItem(getString(R.string.codec_recommendation), "", "", selectedVideoCodec != null && equalsNullSafe(getCodecName(selectedVideoCodec), getString(R.string.codec_recommendation)), "", buildVideoCodecDescription("recommended", 2)));

        if (isDefaultSettings()) {
            videoCodecItems.add(new StreamItem(getString(R.string.fast_codec), "", "", selectedVideoCodec == null || equalsNullSafe(getCodecName(selectedVideoCodec), getString(R.string.fast_codec)), "", buildVideoCodecDescription("fast", 1)));
        }

        if (!equalsNullSafe(format, "Original")) {
            String preferred = getCodecName(getPreferredVideoCodec());
            String match = preferred + " h264";
            String conflictCodecs = CodecCatalog.getInstance().getUnsupportedCodecs();
            videoCodecItems.add(new StreamItem(preferred, "", "", selectedVideoCodec != null && equalsNullSafe(getCodecName(selectedVideoCodec), preferred), "", buildVideoCodecDescription(preferred, 0)));

            String[] codecs = getVideoCodecNames(format);
            if (codecs != null) {
                for (String codec : codecs) {
                    if (!match.contains(codec) && !conflictCodecs.contains(codec)) {
                        videoCodecItems.add(new StreamItem(codec, "", "", selectedVideoCodec != null && equalsNullSafe(getCodecName(selectedVideoCodec), codec), "", buildVideoCodecDescription(codec, 0)));
                    }
                }
            }
        }

        return videoCodecItems;
    }

    /**
     * Like the video list, but the fast entry is always at index 1, and format must be non-null
     * because equalsIgnoreCase is called on it. Catalog codecs are skipped when they occur as a
     * substring of the preferred name or of the unsupported-codecs text.
     */
    private ArrayList<StreamItem> buildAudioCodecItems(String format) {
        audioCodecItems = new ArrayList<>();

        audioCodecItems.add(new StreamItem(getString(R.string.codec_recommendation), "", "", selectedAudioCodec != null && equalsNullSafe(getCodecName(selectedAudioCodec), getString(R.string.codec_recommendation)), "", buildAudioCodecDescription("recommended", 2)));
        audioCodecItems.add(new StreamItem(getString(R.string.fast_codec), "", "", selectedAudioCodec == null || equalsNullSafe(getCodecName(selectedAudioCodec), getString(R.string.fast_codec)), "", buildAudioCodecDescription("fast", 1)));

        if (!format.equalsIgnoreCase("Original")) {
            String preferred = getCodecName(getPreferredAudioCodec());
            String conflictCodecs = CodecCatalog.getInstance().getUnsupportedCodecs();
            audioCodecItems.add(new StreamItem(preferred, "", "", selectedAudioCodec != null && equalsNullSafe(getCodecName(selectedAudioCodec), preferred), "", buildAudioCodecDescription(preferred, 0)));

            String[] codecs = getAudioCodecNames(format);
            if (codecs != null) {
                for (String codec : codecs) {
                    if (!preferred.contains(codec) && !conflictCodecs.contains(codec)) {
                        audioCodecItems.add(new StreamItem(codec, "", "", selectedAudioCodec != null && equalsNullSafe(getCodecName(selectedAudioCodec), codec), "", buildAudioCodecDescription(codec, 0)));
                    }
                }
            }
        }

        return audioCodecItems;
    }

    private String[] getVideoCodecNames(String format) {
        return CodecCatalog.getInstance().getVideoCodecs(BaseProcessor.parseVideoFormat(format));
    }

    private String[] getAudioCodecNames(String format) {
        return CodecCatalog.getInstance().getAudioCodecs(BaseProcessor.parseVideoFormat(format));
    }

    private String[] getVideoCodecDetails(String codecName, int mode) {
        return CodecCatalog.getInstance().getVideoCodecDetails(getContext(), codecName, mode);
    }

    private String[] getAudioCodecDetails(String codecName, int mode) {
        return CodecCatalog.getInstance().getAudioCodecDetails(getContext(), codecName, mode);
    }

    /**
     * Joins the catalog's two detail strings as a plus line and a minus line, leaving out each
     * empty part; details {"A", ""} give "+\tA". The details array needs at least two entries.
     */
    private String buildVideoCodecDescription(String codecName, int mode) {
        String[] details = getVideoCodecDetails(codecName, mode);
        String description = "";
        if (!details[0].equals("")) description += "+\t" + details[0];
        if (!details[1].equals("")) description += "\n\n-\t" + details[1];
        return description;
    }

    /**
     * Unlike the video version, both lines are always added, even when a detail is empty.
     */
    private String buildAudioCodecDescription(String codecName, int mode) {
        String[] details = getAudioCodecDetails(codecName, mode);
        return "+\t" + details[0] + "\n\n-\t" + details[1];
    }

    /**
     * Quality levels 1 to 5 as text; levels 1, 3 and 5 carry the high, medium and low hints, and 3
     * is checked when no quality is selected.
     */
    private ArrayList<StreamItem> getQualityItems() {
        if (qualityItems == null) {
            qualityItems = new ArrayList<>();

            for (int i = 1; i <= 5; i++) {
                switch (i) {
                    case 1:
                        qualityItems.add(new StreamItem(String.valueOf(i), "", "", equalsNullSafe(selectedQuality, String.valueOf(i)), " ( " + getString(R.string.high_quality_hint) + " )"));
                        break;
                    case 3:
                        qualityItems.add(new StreamItem(String.valueOf(i), "", "", selectedQuality == null || equalsNullSafe(selectedQuality, String.valueOf(i)), " ( " + getString(R.string.medium_quality_hint) + " )"));
                        break;
                    case 5:
                        qualityItems.add(new StreamItem(String.valueOf(i), "", "", equalsNullSafe(selectedQuality, String.valueOf(i)), " ( " + getString(R.string.low_quality_hint) + " )"));
                        break;
                    default:
                        qualityItems.add(new StreamItem(String.valueOf(i), "", "", equalsNullSafe(selectedQuality, String.valueOf(i))));
                        break;
                }
            }
        }
        return qualityItems;
    }

    /**
     * NO_FLIP comes first, checked when the selection is null or NO_FLIP, followed by horizontal
     * and vertical flips, which carry icons.
     */
    private ArrayList<StreamItem> getFlipItems() {
        if (flipItems == null) {
            flipItems = new ArrayList<>();

            VideoFlip[] flips = new VideoFlip[]{VideoFlip.FLIP_HORIZONTAL, VideoFlip.FLIP_VERTICAL};
            int[] icons = new int[]{R.drawable.flip_horizontal, R.drawable.flip_vertical};

            StreamItem noFlipItem = new StreamItem(VideoFlip.NO_FLIP.getFlipType().replaceAll("_", " "), "", "", selectedFlip == null || selectedFlip == VideoFlip.NO_FLIP);
            flipItems.add(noFlipItem);
            for (int i = 0; i < 2; i++) {
                StreamItem item = new StreamItem(flips[i].getFlipType().replaceAll("_", " "), "", "", selectedFlip == flips[i]);
                item.setHasImageIcon(true);
                item.setImageIconId(icons[i]);
                flipItems.add(item);
            }
        }
        return flipItems;
    }

    /**
     * Four rotations, 0, 90, -90 and 180, with matching icons; -90 uses the anticlockwise label
     * and the others the clockwise one. Index 0 is checked when no rotation is selected.
     */
    private ArrayList<StreamItem> getRotationItems() {
        if (rotationItems == null) {
            rotationItems = new ArrayList<>();

            int[] rotations = new int[]{0, 90, -90, 180};
            int[] icons = new int[]{R.drawable.lone_tree_0, R.drawable.lone_tree_90, R.drawable.lone_tree_n90, R.drawable.lone_tree_180};
            String[] labels = new String[]{
                    getString(R.string.clockwise_rotation),
                    getString(R.string.clockwise_rotation),
                    getString(R.string.anti_clockwise_rotation),
                    getString(R.string.clockwise_rotation)
            };

            for (int i = 0; i < 4; i++) {
                StreamItem item = new StreamItem(String.valueOf(rotations[i]), "", "", (selectedRotation == null && i == 0) || equalsNullSafe(selectedRotation, String.valueOf(rotations[i])), labels[i]);
                item.setHasImageIcon(true);
                item.setImageIconId(icons[i]);
                rotationItems.add(item);
            }
        }
        return rotationItems;
    }

    /**
     * The default codecs come from the catalog for the selected format as parsed by BaseProcessor.
     */
    private Codec getPreferredAudioCodec() {
        return CodecCatalog.getInstance().getDefaultAudioCodec(BaseProcessor.parseVideoFormat(selectedFormat));
    }

    private Codec getPreferredVideoCodec() {
        return CodecCatalog.getInstance().getDefaultVideoCodec(BaseProcessor.parseVideoFormat(selectedFormat));
    }

    /**
     * Requires a name that is not blank after trimming; otherwise the field gets focus and an
     * error, and nothing is saved. The untrimmed text is stored. All selections are then copied
     * into the profile, the codecs as their getCodecName display names and the flip as
     * getFlipType, and the same profile object goes to the listener.
     */
    private void onDoneClick(View view) {
        if (nameInput.getText() == null || nameInput.getText().toString().trim().isEmpty()) {
            try {
                nameInput.requestFocus();
                nameInput.setError(getString(R.string.enter_a_valid_name));
            } catch (SecurityException ignored) {}
            return;
        }

        profile.setName(nameInput.getText().toString());
        profile.setDefault(defaultCheckBox.isChecked());

        profile.setFormat(selectedFormat);
        profile.setResolution(selectedResolution);
        profile.setFps(selectedFps);
        profile.setVideoCodec(getCodecName(selectedVideoCodec));
        profile.setAudioCodec(getCodecName(selectedAudioCodec));
        profile.setVideoQuality(selectedQuality);
        profile.setRotation(selectedRotation);
        profile.setFlip(selectedFlip.getFlipType());

        if (isCreating && listener != null) {
            listener.onProfileCreated(profile);
            return;
        }

        if (!isCreating && listener != null) {
            listener.onProfileEdited(profile);
        }
    }

    /**
     * The label and the hint both flip the checkbox; its state is read only when Done is pressed.
     */
    private void onDefaultLabelClick(View view) {
        toggleDefaultProfile();
    }

    private void onDefaultHintClick(View view) {
        toggleDefaultProfile();
    }

    private void toggleDefaultProfile() {
        defaultCheckBox.setChecked(!defaultCheckBox.isChecked());
    }

    /**
     * Each selector click returns early while AppHelper.isBusy() is true, and otherwise calls
     * markBusy before opening its picker; the other seven handlers follow the same pattern.
     */
    private void onFormatClick(View view) {
        if (AppHelper.isBusy()) return;
        AppHelper.markBusy();
        showFormatPicker();
    }

    private void onResolutionClick(View view) {
        if (AppHelper.isBusy()) return;
        AppHelper.markBusy();
        showResolutionPicker();
    }

    private void onFpsClick(View view) {
        if (AppHelper.isBusy()) return;
        AppHelper.markBusy();
        showFpsPicker();
    }

    private void onVideoCodecClick(View view) {
        if (AppHelper.isBusy()) return;
        AppHelper.markBusy();
        showVideoCodecPicker();
    }

    private void onAudioCodecClick(View view) {
        if (AppHelper.isBusy()) return;
        AppHelper.markBusy();
        showAudioCodecPicker();
    }

    private void onQualityClick(View view) {
        if (AppHelper.isBusy()) return;
        AppHelper.markBusy();
        showQualityPicker();
    }

    private void onRotationClick(View view) {
        if (AppHelper.isBusy()) return;
        AppHelper.markBusy();
        showRotationPicker();
    }

    private void onFlipClick(View view) {
        if (AppHelper.isBusy()) return;
        AppHelper.markBusy();
        showFlipPicker();
    }

    /**
     * Maps a picker index to an apply mode. Index 0 is the recommendation entry, mode 2. Index 1
     * is the fast entry for audio, mode 1, and for video only when isDefaultSettings holds;
     * otherwise the video list has the preferred codec there, and mode 0 parses its name. Any
     * higher or negative index gives mode 0, so at non-default settings video index 1 gives 0.
     */
    private int toCodecMode(int index, boolean value) {
        if (index > 1) {
            return 0;
        } else {
            if (index == 0) return 2;
            if (index == 1 && value) {
                return isDefaultSettings() ? 1 : 0;
            }
            if (index == 1 && !value) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * True only when resolution and fps are both Original, ignoring case, and neither rotation nor
     * flip is set; selectedResolution must be non-null. It decides whether the fast codec is
     * offered and whether applyFormat chooses it.
     */
    private boolean isDefaultSettings() {
        Resolution resolution = selectedResolution;
        String fps = selectedFps;
        boolean rotation = hasRotation;
        boolean flip = hasFlip;
        return equalsNullSafe(resolution.getLabel(), "Original") && equalsNullSafe(fps, "Original") && !rotation && !flip;
    }

    /**
     * Display names for some codecs, e.g. h264baseline becomes "h264 (baseline)", while other
     * constants use toString() and null gives null. These names are what the labels show, what the
     * codec lists compare against and what onDoneClick stores.
     */
    private String getCodecName(Codec codec) {
        if (codec == null) {
            return null;
        }
        switch (codec) {
            case mpeg1video:
                return "mpeg1";
            case mpeg2video:
                return "mpeg2";
            case libxvid:
                return "xvid";
            case libdivx:
                return "divx";
            case h264baseline:
                return "h264 (baseline)";
            case h264high:
                return "h264 (high)";
            case h264main:
                return "h264 (main)";
            case h264high_l4:
                return "h264 (high) level 4.2";
            case libx265:
                return "x265 (hevc)";
            default:
                return codec.toString();
        }
    }
}
