/*
 * Collects the output file name, encoding speed and metadata choice for a conversion in a bottom
 * sheet, then hands them to the hosting activity through ConversionListener. onViewCreated runs
 * three steps in order: initViews reads the fragment arguments into fields and sets what is
 * visible, setListeners wires the controls, and resetSpeedSelection checks the default speed. The
 * speed handlers keep selectedPreset in step with the checked radio button. For a user who is not
 * subscribed, the fastest speed is gated behind a purchase prompt that can unlock it through a
 * rewarded ad. Start and queue clicks validate the name and check asynchronously whether the
 * output file exists; if the check passes, the listener receives the options and the sheet
 * dismisses.
 */
package app.pritedor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.RewardedAdManager;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;

import app.analytics.AnalyticsHelper;
import app.listeners.RewardCallback;
import app.dialogutils.FileHelper;
import app.dialogutils.AppHelper;

/**
 * The attached context is expected to implement ConversionListener; if the cast in onAttach fails,
 * listener stays null.
 */
public class ConversionOptionsDialog extends BottomSheetDialogFragment {

    private TextView fastestProLabel;
    private ImageView defaultHintIcon;
    private ImageView fastIcon;
    private ImageView fastestHintIcon;
    private Button startNowButton;
    private Button addToQueueButton;
    private Group conversionSpeedGroup;
    private Group fastestSpeedGroup;
    private ConstraintLayout purchasePromptContainer;
    private ConstraintLayout purchaseButton;
    private ConstraintLayout watchAdButton;
    private TextView purchasePromptTitle;
    private TextView purchasePromptSubtitle;
    private TextView purchaseHint;
    private ImageButton purchasePromptCloseButton;
    private boolean canShowSpeedOption;
    private boolean canKeepMetadata;
    private boolean canShowGeneratedFileName;
    private boolean canShowHardwareEncoding;
    /**
     * Read from the arguments and saved across state changes; it becomes true once a reward is
     * granted or the ad step is skipped by remote config.
     */
    private boolean isFastestSpeedUnlocked;
    private String selectedFormat;
    /**
     * Written by every speed-selection path through getPreset and read only when the options are
     * reported in onFileExistenceChecked.
     */
    private String selectedPreset;
    /**
     * Holds the string form of an int argument, so a missing key yields "0".
     */
    private String currentAudioBitRate;
    /**
     * Taken from the arguments; it decides the preset mapping, the button labels and whether the
     * metadata box can appear.
     */
    private ProcessorsFactory.ProcessorType processorType;
    private RewardedAdManager rewardedAdManager;
    /**
     * Set in both onAttach and onCreateView and cleared in onDestroyView, so async callbacks may
     * find it null.
     */
    private Context context;
    private ConversionListener listener;
    private ImageButton closeButton;
    private TextView fileNameLabel;
    private EditText fileNameEditText;
    private ProgressBar progressBar;
    private CheckBox originalFileNameCheckBox;
    private CheckBox keepMetadataCheckBox;
    private RadioGroup speedRadioGroup;
    private RadioButton defaultRadioButton;
    private RadioButton fastRadioButton;
    private RadioButton fastestRadioButton;
    private TextView defaultHintText;
    private TextView fastHintText;
    private TextView fastestHintText;
    private TextView fastestShortHintText;
    /**
     * When this is above 1, the name field acts as a prefix, and an existing output file does not
     * block the start.
     */
    private int selectedFileCount = 0;

    /**
     * Handles a tap on the fastest radio button. Subscribers, and users who already unlocked it,
     * get selectFastestSpeed directly. Everyone else goes through the purchase prompt, whose
     * watch-ad option is shown only if remote config allows the rewarded feature.
     */
    private void unlockFastestSpeed() {
        if (User.instance.getType() != User.Type.SUBSCRIBED && !isFastestSpeedUnlocked) {
            // Moves the selection back to default first, so fastest is not left checked while the
            // prompt is open or if the user cancels.
            selectDefaultSpeed();
            showPurchasePrompt(RemoteConfigManager.getInstance().isCanRewardedFeature(getContext()), "", "",
                    "hardware_encoding", new RewardCallback() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onWatchAd() {
                            // The reward action is registered before showAd so it is in place when
                            // the reward arrives. It marks the speed unlocked, hides the pro
                            // label, checks fastest and notifies the listener.
                            rewardedAdManager.setRewardAction(new Runnable() {
                                @Override
                                public void run() {
                                    isFastestSpeedUnlocked = true;
                                    fastestProLabel.setVisibility(View.GONE);
                                    selectFastestSpeed();
                                    if (listener != null) {
                                        listener.onFastestSpeedUnlocked();
                                    }
                                }
                            });
                            // If the fragment is detached, removing, or past saving its state,
                            // nothing happens, and the default speed stays selected.
                            if (isAdded() && !isStateSaved() && !isRemoving() && !isDetached()) {
                                // When config disallows the ad, the same four unlock steps as the
                                // reward action run immediately.
                                if (RemoteConfigManager.getInstance().isVcon1CanShowRewardedAd(requireContext())) {
                                    rewardedAdManager.showAd(requireContext());
                                } else {
                                    // No ad to show: unlock right away
                                    isFastestSpeedUnlocked = true;
                                    fastestProLabel.setVisibility(View.GONE);
                                    selectFastestSpeed();
                                    if (listener != null) {
                                        listener.onFastestSpeedUnlocked();
                                    }
                                }
                            }
                        }
                    });
            // Stops here so that the locked path never reaches selectFastestSpeed below.
            return;
        }
        selectFastestSpeed();
    }

    // Maps the speed option index to an encoder preset for the current processor
    private String getPreset(int index) {
        // Worked mapping: for VIDEO_CUTTER, index 0 gives "turbo" and any other index gives
        // "default". For VIDEO_CONVERTER, index 0 gives "ultrafast", index 1 gives "medium", and
        // others give "default". For any other type the index goes straight into this array.
        // Callers in this class pass only 0 (fast or fastest) or 1 (default), so for those types
        // the result is "ultrafast" or "veryfast".
        String[] presets = {"ultrafast", "veryfast", "fast", "faster", "medium", "slow", "slower", "veryslow"};
        ProcessorsFactory.ProcessorType type = processorType;
        if (type == ProcessorsFactory.ProcessorType.VIDEO_CUTTER) {
            if (index != 0) {
                return "default";
            }
            return "turbo";
        }
        if (type == ProcessorsFactory.ProcessorType.VIDEO_CONVERTER) {
            if (index != 0) {
                if (index != 1) {
                    return "default";
                }
                return presets[4];
            }
            return presets[0];
        }
        return presets[index];
    }

    /**
     * Builds the output path with the chosen extension, cuts it at the last dot, and asks
     * FileHelper for an available name off the main flow. For example, a built path ending
     * "clip.mp4" is passed on as base "clip" with ".mp4".
     */
    private void loadGeneratedFileName(String fileName) {
        String outputFileName = FileHelper.buildOutputPath(processorType, fileName, "." + selectedFormat);
        String baseName = outputFileName.substring(0, outputFileName.lastIndexOf("."));
        FileHelper.findAvailableNameAsync(getContext(), baseName, "." + selectedFormat, processorType,
                new FileHelper.PathCallback() {
                    @Override
                    public void onPathReady(boolean success, String generatedName, Throwable error) {
                        // The callback writes a name only if it succeeded and the field is empty
                        // at that moment, so it never overwrites typed text or the name set in
                        // initViews. Exceptions are swallowed because getResources throws once the
                        // fragment is no longer attached.
                        try {
                            if (success && fileNameEditText != null
                                    && fileNameEditText.getText().toString().isEmpty() && generatedName != null) {
                                fileNameEditText.setTextColor(
                                        getResources().getColor(com.arthenica.ffmpegkit.R.color.white));
                                fileNameEditText.setText(generatedName);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
    }

    /**
     * Apart from the analytics log, this does nothing unless the container and all five child
     * views were found. Click listeners are re-bound on every call, so they capture this call's
     * feature, subtitle and callback. A tap on the container backdrop or on the close button
     * counts as a cancel.
     */
    private void showPurchasePrompt(boolean showWatchAd, String title, String subtitle, String feature,
                                    RewardCallback callback) {
        // The ads-enabled state picks both the hint text (free trial or purchase) and the mode
        // value passed to the purchase module.
        boolean freeTrialAvailable = AppHelper.isAdsEnabled(getContext());
        AnalyticsHelper.getInstance().logPromptShown(getContext(), feature);
        if (purchasePromptContainer != null) {
            if (purchasePromptTitle != null && purchasePromptSubtitle != null && purchaseHint != null
                    && watchAdButton != null && purchaseButton != null) {
                purchasePromptTitle.setText(title);
                purchaseHint.setText(getString(freeTrialAvailable ? R.string.free_trial : R.string.purchase));
                // An empty or null subtitle keeps whatever text the view already has;
                // unlockFastestSpeed passes "".
                if (subtitle != null && !subtitle.isEmpty()) {
                    purchasePromptSubtitle.setText(subtitle);
                }
                if (showWatchAd) {
                    purchasePromptSubtitle.setVisibility(View.VISIBLE);
                    watchAdButton.setVisibility(View.VISIBLE);
                } else {
                    purchasePromptSubtitle.setVisibility(View.GONE);
                    watchAdButton.setVisibility(View.GONE);
                }
                purchaseButton.setOnClickListener(view -> {
                    AnalyticsHelper.getInstance().logEvent(getContext(), "purchase_button_clicked");
                    purchasePromptContainer.setVisibility(View.GONE);
                    // The host context must be an AppCompatActivity for this cast to succeed. The
                    // value is 1 when a free trial is available and 2 otherwise.
                    AppHelper.showPurchaseModule((AppCompatActivity) getContext(), feature,
                            freeTrialAvailable ? 1 : 2);
                    AppHelper.logPurchaseEvent(getContext(), subtitle, true);
                });
                watchAdButton.setOnClickListener(view -> {
                    AnalyticsHelper.getInstance().logEvent(getContext(), "watch_ad_clicked");
                    // The prompt is hidden before the callback runs, so an ad or an unlock happens
                    // with the prompt already gone.
                    purchasePromptContainer.setVisibility(View.GONE);
                    if (callback != null) {
                        callback.onWatchAd();
                    }
                });
                purchasePromptContainer.setOnClickListener(view -> {
                    AnalyticsHelper.getInstance().logEvent(getContext(), "cancel_button_clicked");
                    purchasePromptContainer.setVisibility(View.GONE);
                    if (callback != null) {
                        callback.onCancel();
                    }
                });
                if (purchasePromptCloseButton != null) {
                    purchasePromptCloseButton.setOnClickListener(view -> {
                        AnalyticsHelper.getInstance().logEvent(getContext(), "cancel_button_clicked");
                        purchasePromptContainer.setVisibility(View.GONE);
                        if (callback != null) {
                            callback.onCancel();
                        }
                    });
                }
                // Title and subtitle are hidden after the branch above, so both are gone when the
                // prompt appears; of that branch's settings, only the watch-ad button visibility
                // lasts.
                purchasePromptTitle.setVisibility(View.GONE);
                purchasePromptSubtitle.setVisibility(View.GONE);
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up_slow);
                purchasePromptContainer.setVisibility(View.VISIBLE);
                purchasePromptContainer.startAnimation(animation);
                // Logged with false when the prompt is shown; the purchase click logs the same
                // subtitle with true.
                AppHelper.logPurchaseEvent(getContext(), subtitle, false);
            }
        }
    }

    /**
     * Finds all views, reads the arguments, then sets visibility from the flags. The flag steps
     * depend on the argument step having run first.
     */
    private void initViews(View view) {
        closeButton = (ImageButton) view.findViewById(R.id.ib_close);
        fileNameLabel = (TextView) view.findViewById(R.id.tv_file_name);
        fileNameEditText = (EditText) view.findViewById(R.id.et_file_name);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_file_name);
        originalFileNameCheckBox = (CheckBox) view.findViewById(R.id.cb_original_file_name);
        keepMetadataCheckBox = (CheckBox) view.findViewById(R.id.cb_keep_metadata);
        speedRadioGroup = (RadioGroup) view.findViewById(R.id.rg_conversion_speed);
        defaultRadioButton = (RadioButton) view.findViewById(R.id.rb_default);
        fastRadioButton = (RadioButton) view.findViewById(R.id.rb_fast);
        fastestRadioButton = (RadioButton) view.findViewById(R.id.rb_fastest);
        defaultHintText = (TextView) view.findViewById(R.id.tv_default_hint);
        fastHintText = (TextView) view.findViewById(R.id.tv_fast_hint);
        fastestHintText = (TextView) view.findViewById(R.id.tv_fastest_hint);
        fastestShortHintText = (TextView) view.findViewById(R.id.tv_fastest_short_hint);
        fastestProLabel = (TextView) view.findViewById(R.id.tv_fastest_pro);
        defaultHintIcon = (ImageView) view.findViewById(R.id.iv_default_hint);
        fastIcon = (ImageView) view.findViewById(R.id.iv_fast);
        fastestHintIcon = (ImageView) view.findViewById(R.id.iv_fastest_hint);
        startNowButton = (Button) view.findViewById(R.id.btn_start_now);
        addToQueueButton = (Button) view.findViewById(R.id.btn_add_to_queue);
        conversionSpeedGroup = (Group) view.findViewById(R.id.grp_conversion_speed);
        fastestSpeedGroup = (Group) view.findViewById(R.id.grp_fastest_speed);
        // A remote-config variant of 1 uses the first prompt layout, and any other value uses the
        // v2 one. initPurchasePromptViews must follow, so the child lookups search inside the
        // chosen container.
        purchasePromptContainer = (ConstraintLayout) view.findViewById(
                RemoteConfigManager.getInstance().getVcon1PurchaseScreenVariant(context) == 1
                        ? R.id.purchase_prompt_container
                        : R.id.purchase_prompt_container_v2);
        initPurchasePromptViews(purchasePromptContainer);
        startNowButton.setSelected(true);
        // Without arguments, every flag stays false and processorType stays null. The sheet then
        // shows non-cutter labels, no metadata box, no fastest option and no speed group.
        Bundle arguments = getArguments();
        if (arguments != null) {
            selectedFormat = arguments.getString("SELECTED_FORMAT");
            selectedFileCount = arguments.getInt("SELECTED_FILE_COUNT");
            currentAudioBitRate = String.valueOf(arguments.getInt("CURRENT_AUDIO_BIT_RATE"));
            canShowSpeedOption = arguments.getBoolean("CAN_SHOW_SPEED_OPTION");
            canKeepMetadata = arguments.getBoolean("CAN_KEEP_METADATA");
            canShowGeneratedFileName = arguments.getBoolean("CAN_SHOW_GENERATED_FILE_NAME");
            canShowHardwareEncoding = arguments.getBoolean("CAN_SHOW_HARDWARE_ENCODING", false);
            isFastestSpeedUnlocked = arguments.getBoolean("IS_FASTEST_SPEED_UNLOCKED", false);
            processorType = (ProcessorsFactory.ProcessorType) arguments.getSerializable("PROCESSOR_TYPE");
            String fileNameKey;
            // With several files, the field holds a prefix from AUTO_GENERATED_FILE_NAME, and the
            // original-name box starts checked with the field greyed out. A single file shows
            // ORIGINAL_FILE_NAME instead.
            if (selectedFileCount > 1) {
                originalFileNameCheckBox.setVisibility(View.VISIBLE);
                originalFileNameCheckBox.setChecked(true);
                fileNameLabel.setText(R.string.set_prefix_name);
                setFileNameEditable(false);
                fileNameKey = "AUTO_GENERATED_FILE_NAME";
            } else {
                originalFileNameCheckBox.setVisibility(View.GONE);
                fileNameLabel.setText(R.string.output_file_name);
                fileNameKey = "ORIGINAL_FILE_NAME";
            }
            String fileName = arguments.getString(fileNameKey);
            fileNameEditText.setText(fileName);
            if (canShowGeneratedFileName) {
                loadGeneratedFileName(fileName);
            }
        }
        // Both branches relabel startNowButton. Cutters show OK and Cancel, which matches
        // onAddToQueueClicked simply dismissing; other types show Start now and Add to queue.
        Button button;
        int textRes;
        if (processorType == ProcessorsFactory.ProcessorType.VIDEO_CUTTER) {
            addToQueueButton.setText(getString(R.string.cancel));
            button = startNowButton;
            textRes = R.string.ok;
        } else {
            addToQueueButton.setText(getString(R.string.add_to_queue));
            button = startNowButton;
            textRes = R.string.start_now;
        }
        button.setText(getString(textRes));
        // The metadata box appears only for the converter when the argument allows it, and it
        // starts checked.
        if (processorType == ProcessorsFactory.ProcessorType.VIDEO_CONVERTER && canKeepMetadata) {
            keepMetadataCheckBox.setVisibility(View.VISIBLE);
            keepMetadataCheckBox.setChecked(true);
        }
        // The long fastest hint is hidden only in the else branch; when the option is shown, that
        // hint is left to the speed handlers.
        if (canShowHardwareEncoding) {
            fastestShortHintText.setVisibility(View.VISIBLE);
            fastestSpeedGroup.setVisibility(View.VISIBLE);
        } else {
            fastestHintText.setVisibility(View.GONE);
            fastestShortHintText.setVisibility(View.GONE);
            fastestSpeedGroup.setVisibility(View.GONE);
        }
        // With the speed choice hidden, the preset is fixed to index 1 (for example "medium" for
        // the converter), and focus moves to the name field with the keyboard raised.
        if (!canShowSpeedOption) {
            selectedPreset = getPreset(1);
            conversionSpeedGroup.setVisibility(View.GONE);
            showKeyboard(fileNameEditText);
        }
        // The pro label shows only when the fastest option is visible and still locked.
        if (!isFastestSpeedUnlocked && canShowHardwareEncoding) {
            fastestProLabel.setVisibility(View.VISIBLE);
        } else {
            fastestProLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Only changes the text colour (white when editable, grey when not) and clears focus when
     * disabling. The field stays enabled, so it still receives touches, which is how
     * onFileNameTouched turns editing back on.
     */
    private void setFileNameEditable(boolean editable) {
        EditText fileNameEditText = this.fileNameEditText;
        if (fileNameEditText != null) {
            fileNameEditText.setTextColor(context.getResources()
                    .getColor(editable ? com.arthenica.ffmpegkit.R.color.white : R.color.gray));
        }
        EditText editText = this.fileNameEditText;
        if (editText != null && !editable) {
            editText.clearFocus();
        }
    }

    /**
     * A touch while the original-name box is checked unchecks it and restores the editable colour.
     * setChecked(false) also fires onOriginalFileNameChecked, which repeats the same change.
     * Returning false lets the EditText still handle the touch for focus and cursor.
     */
    private boolean onFileNameTouched(View view, MotionEvent event) {
        CheckBox originalFileNameCheckBox = this.originalFileNameCheckBox;
        if (originalFileNameCheckBox != null && originalFileNameCheckBox.isChecked()) {
            setFileNameEditable(true);
            this.originalFileNameCheckBox.setChecked(false);
        }
        return false;
    }

    /**
     * Checked means the original names are used, so the field is greyed; unchecking restores the
     * editable look.
     */
    private void onOriginalFileNameChecked(CompoundButton button, boolean checked) {
        setFileNameEditable(!checked);
    }

    /**
     * An empty name, or one containing any of / \ ? * " :, gets an error and then focus. For
     * example, "my:clip" is rejected, while "my clip" goes on. A valid name shows the progress
     * bar, starts the async existence check and returns; the result continues in
     * onFileExistenceChecked. If setting the error throws SecurityException, the method returns
     * without requesting focus.
     */
    private void validateAndStart(boolean startNow, boolean useOriginalName, ConversionListener conversionListener) {
        String fileName = fileNameEditText.getText().toString();
        if (fileName.length() == 0) {
            try {
                fileNameEditText.setError(getResources().getString(R.string.file_name_empty));
            } catch (SecurityException e) {
                return;
            }
        } else {
            if (!fileName.contains("/") && !fileName.contains("\\") && !fileName.contains("?")
                    && !fileName.contains("*") && !fileName.contains("\"") && !fileName.contains(":")) {
                String outputFileName = FileHelper.buildOutputPath(processorType, fileName, "." + selectedFormat);
                ProgressBar progressBar = this.progressBar;
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                FileHelper.checkFileExists(context, outputFileName, false,
                        exists -> onFileExistenceChecked(fileName, conversionListener, useOriginalName, startNow,
                                exists));
                return;
            }
            try {
                fileNameEditText.setError(getResources().getString(R.string.invalid_file_name));
            } catch (SecurityException e) {
                return;
            }
        }
        try {
            fileNameEditText.requestFocus();
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Flips the default hint between GONE and VISIBLE; any other visibility, such as INVISIBLE,
     * becomes GONE.
     */
    private void toggleDefaultHint(View view) {
        int visibility = this.defaultHintText.getVisibility();
        int newVisibility = View.GONE;
        TextView defaultHintText;
        if (visibility == View.GONE) {
            defaultHintText = this.defaultHintText;
            newVisibility = View.VISIBLE;
        } else {
            defaultHintText = this.defaultHintText;
        }
        defaultHintText.setVisibility(newVisibility);
    }

    /**
     * Same toggle as the default hint, applied to the fast hint text.
     */
    private void toggleFastHint(View view) {
        int visibility = this.fastHintText.getVisibility();
        int newVisibility = View.GONE;
        TextView fastHintText;
        if (visibility == View.GONE) {
            fastHintText = this.fastHintText;
            newVisibility = View.VISIBLE;
        } else {
            fastHintText = this.fastHintText;
        }
        fastHintText.setVisibility(newVisibility);
    }

    /**
     * Same toggle applied to the fastest hint text.
     */
    private void toggleFastestHint(View view) {
        int visibility = this.fastestHintText.getVisibility();
        int newVisibility = View.GONE;
        TextView fastestHintText;
        if (visibility == View.GONE) {
            fastestHintText = this.fastestHintText;
            newVisibility = View.VISIBLE;
        } else {
            fastestHintText = this.fastestHintText;
        }
        fastestHintText.setVisibility(newVisibility);
    }

    /**
     * Without persisted URI access, and when FileHelper.succeed is false for this format, storage
     * instructions are shown and nothing starts. Otherwise validation runs with startNow set to
     * true.
     */
    private void onStartNowClicked(View view) {
        if (!FileHelper.hasPersistedUriAccess(context) && !FileHelper.succeed(false, selectedFormat)) {
            AppHelper.showStorageInstructions(getActivity());
            return;
        }
        validateAndStart(true, originalFileNameCheckBox.isChecked(), listener);
    }

    /**
     * For the cutter this button reads Cancel and only dismisses. Other types go through the same
     * storage check as start, but with startNow set to false so the job is queued.
     */
    private void onAddToQueueClicked(View view) {
        if (processorType == ProcessorsFactory.ProcessorType.VIDEO_CUTTER) {
            dismiss();
            return;
        }
        if (!FileHelper.hasPersistedUriAccess(context) && !FileHelper.succeed(false, selectedFormat)) {
            AppHelper.showStorageInstructions(getActivity());
            return;
        }
        validateAndStart(false, originalFileNameCheckBox.isChecked(), listener);
    }

    /**
     * Runs from the existence-check callback, so it first makes sure the context is still alive
     * before touching views. An existing file is an error only for a single file, because with
     * several files the name is a prefix. Otherwise the name is sanitized and all options go to
     * the listener captured at click time, then the sheet dismisses.
     */
    private void onFileExistenceChecked(String fileName, ConversionListener conversionListener,
                                        boolean useOriginalName, boolean startNow, boolean exists) {
        if (!AppHelper.isContextAlive(context, this)) {
            return;
        }
        ProgressBar progressBar = this.progressBar;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (exists && selectedFileCount == 1) {
            try {
                fileNameEditText.setError(getResources().getString(R.string.file_name_exist_msg));
                fileNameEditText.requestFocus();
            } catch (SecurityException ignored) {
            }
        } else {
            String normalizedName = AppHelper.sanitizeFileName(fileName);
            String preset = selectedPreset;
            String audioBitRate = currentAudioBitRate;
            CheckBox keepMetadataCheckBox = this.keepMetadataCheckBox;
            // Null-safe read: a missing box counts as false.
            boolean keepMetadata = keepMetadataCheckBox != null && keepMetadataCheckBox.isChecked();
            RadioButton fastestRadioButton = this.fastestRadioButton;
            // The fastest flag comes from the radio button's checked state, not from
            // isFastestSpeedUnlocked.
            conversionListener.onConversionOptionsSelected(preset, audioBitRate, normalizedName, useOriginalName,
                    startNow, keepMetadata, fastestRadioButton != null && fastestRadioButton.isChecked());
            dismiss();
        }
    }

    /**
     * Sets all three radio states by hand and restores the metadata box that selectFastestSpeed
     * hides. It uses preset index 1, for example "medium" for the converter or "default" for the
     * cutter.
     */
    private void selectDefaultSpeed() {
        defaultRadioButton.setChecked(true);
        fastRadioButton.setChecked(false);
        fastestRadioButton.setChecked(false);
        if (processorType == ProcessorsFactory.ProcessorType.VIDEO_CONVERTER && canKeepMetadata) {
            keepMetadataCheckBox.setVisibility(View.VISIBLE);
        }
        selectedPreset = getPreset(1);
        defaultHintText.setVisibility(View.VISIBLE);
        fastHintText.setVisibility(View.GONE);
        fastestHintText.setVisibility(View.GONE);
    }

    /**
     * Uses preset index 0, which gives "ultrafast" for the converter and "turbo" for the cutter.
     * The warning text shown depends on whether the processor is the cutter.
     */
    private void selectFastSpeed() {
        defaultRadioButton.setChecked(false);
        fastRadioButton.setChecked(true);
        fastestRadioButton.setChecked(false);
        if (processorType == ProcessorsFactory.ProcessorType.VIDEO_CONVERTER && canKeepMetadata) {
            keepMetadataCheckBox.setVisibility(View.VISIBLE);
        }
        selectedPreset = getPreset(0);
        TextView fastHintText;
        int textRes;
        if (processorType == ProcessorsFactory.ProcessorType.VIDEO_CUTTER) {
            fastHintText = this.fastHintText;
            textRes = R.string.video_cutter_speed_increase_issue;
        } else {
            fastHintText = this.fastHintText;
            textRes = R.string.speed_increase_warning;
        }
        fastHintText.setText(getString(textRes));
        defaultHintText.setVisibility(View.GONE);
        this.fastHintText.setVisibility(View.VISIBLE);
        fastestHintText.setVisibility(View.GONE);
    }

    /**
     * Uses the same preset index as the fast speed, so fastest is distinguished only by the radio
     * flag passed to the listener. The metadata box is hidden whatever the processor type.
     */
    private void selectFastestSpeed() {
        defaultRadioButton.setChecked(false);
        fastRadioButton.setChecked(false);
        fastestRadioButton.setChecked(true);
        keepMetadataCheckBox.setVisibility(View.GONE);
        selectedPreset = getPreset(0);
        defaultHintText.setVisibility(View.GONE);
        fastHintText.setVisibility(View.GONE);
        fastestHintText.setVisibility(View.VISIBLE);
    }

    /**
     * The flag value 1 is InputMethodManager.SHOW_IMPLICIT. Exceptions, such as requireActivity
     * failing when detached, are ignored.
     */
    private void showKeyboard(View view) {
        try {
            view.requestFocus();
            ((InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(view, 1);
        } catch (Exception ignored) {
        }
    }

    /**
     * Must run after initViews because every line dereferences a view it found. The fastest radio
     * goes through the unlock gate rather than selecting directly.
     */
    private void setListeners() {
        fileNameEditText.setOnTouchListener((view, event) -> onFileNameTouched(view, event));
        originalFileNameCheckBox.setOnCheckedChangeListener(
                (button, checked) -> onOriginalFileNameChecked(button, checked));
        defaultRadioButton.setOnClickListener(view -> selectDefaultSpeed());
        fastRadioButton.setOnClickListener(view -> selectFastSpeed());
        fastestRadioButton.setOnClickListener(view -> unlockFastestSpeed());
        defaultHintIcon.setOnClickListener(view -> toggleDefaultHint(view));
        fastIcon.setOnClickListener(view -> toggleFastHint(view));
        fastestHintIcon.setOnClickListener(view -> toggleFastestHint(view));
        startNowButton.setOnClickListener(view -> onStartNowClicked(view));
        addToQueueButton.setOnClickListener(view -> onAddToQueueClicked(view));
        closeButton.setOnClickListener(view -> dismiss());
    }

    /**
     * Runs last in onViewCreated. It checks default through selectDefaultSpeed, then hides the
     * default hint that call showed, so the sheet opens with default checked and no hint text.
     */
    public void resetSpeedSelection() {
        speedRadioGroup.check(R.id.rb_default);
        defaultRadioButton.setChecked(true);
        fastRadioButton.setChecked(false);
        fastestRadioButton.setChecked(false);
        selectDefaultSpeed();
        defaultHintText.setVisibility(View.GONE);
        selectedPreset = getPreset(1);
    }

    /**
     * Looks up the prompt's children inside the given container, which must be non-null.
     */
    void initPurchasePromptViews(View view) {
        purchaseButton = (ConstraintLayout) view.findViewById(R.id.btn_purchase);
        watchAdButton = (ConstraintLayout) view.findViewById(R.id.btn_watch_ad);
        purchasePromptTitle = (TextView) view.findViewById(R.id.tv_purchase_prompt_title);
        purchasePromptCloseButton = (ImageButton) view.findViewById(R.id.ib_close_btn);
        purchasePromptSubtitle = (TextView) view.findViewById(R.id.tv_purchase_prompt_subtitle);
        purchaseHint = (TextView) view.findViewById(R.id.tv_purchase_hint);
    }

    /**
     * If the context does not implement ConversionListener, the exception is printed and listener
     * stays null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            listener = (ConversionListener) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Style 0 is STYLE_NORMAL. The rewarded-ad manager is created per fragment and released in
     * onDestroy.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStyle(0, R.style.EditMetadataBottomSheet);
        rewardedAdManager = new RewardedAdManager();
        rewardedAdManager.initialize(requireContext(), this, this);
    }

    /**
     * The layout is inflated without attaching it to the parent, as onCreateView requires; the
     * context field is refreshed here as well.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = inflater.inflate(R.layout.dialog_video_controller_layout, group, false);
        context = getContext();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rewardedAdManager.release(this);
    }

    /**
     * Clears listener and context. The unlock path null-checks the listener, and
     * onFileExistenceChecked checks whether the context is alive before using any view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listener = null;
        context = null;
    }

    /**
     * The saved key differs from the argument key "IS_FASTEST_SPEED_UNLOCKED"; only
     * onViewStateRestored reads it.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("isFastestSpeedUnlocked", isFastestSpeedUnlocked);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        initViews(view);
        setListeners();
        resetSpeedSelection();
    }

    /**
     * Runs after onViewCreated, so a saved flag replaces the argument value read in initViews for
     * later taps.
     */
    @Override
    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
        if (bundle != null) {
            isFastestSpeedUnlocked = bundle.getBoolean("isFastestSpeedUnlocked");
        }
    }

    /**
     * onConversionOptionsSelected is called once per accepted start or queue, just before the
     * sheet dismisses. onFastestSpeedUnlocked follows a granted reward or an unlock that skipped
     * the ad.
     */
    public interface ConversionListener {
        void onConversionOptionsSelected(String preset, String audioBitRate, String fileName,
                                         boolean useOriginalName, boolean startNow, boolean keepMetadata,
                                         boolean useFastestSpeed);

        void onFastestSpeedUnlocked();
    }
}
