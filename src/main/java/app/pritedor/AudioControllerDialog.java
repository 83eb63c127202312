/*
 * Shows a non-cancelable dialog where the user names an output audio file and picks its format and
 * bitrate, then hands that choice to the hosting activity through SaveRequestListener. onAttach
 * stores the context and host, onCreate sets up the rewarded-ad manager, and onCreateDialog reads
 * the arguments and builds the format spinner, which builds the bitrate spinner through
 * updateFormatWarning. For users who are not subscribed, formats other than the source format, mp3
 * and aac are marked locked until a rewarded ad is watched; the list is then rebuilt unlocked.
 * Saving validates the name, checks asynchronously whether the output file exists, and only then
 * calls onSaveRequested and dismisses.
 */
package app.pritedor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;

import app.dialogutils.AppHelper;
import app.dialogutils.FileHelper;
import app.listeners.RewardCallback;
import app.media.adapters.SingleItemSpinnerAdapter;

import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.adController.RewardedAdManager;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.audio_video_manager.processorFactory.BaseProcessor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class AudioControllerDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Set in onAttach by casting the context, and cleared again in onDestroyView; it stays null if
     * the activity does not implement the interface.
     */
    private SaveRequestListener host;
    private AppCompatSpinner bitrateSpinner;
    @SuppressWarnings("FieldCanBeLocal")
    private TextView warningText;
    private EditText fileNameEdit;
    AppCompatSpinner formatSpinner;
    private ProgressBar progressBar;
    /**
     * Value passed to onSaveRequested; it stays null until the bitrate spinner reports a
     * selection, and afterwards holds either a kbps string from the list or originalBitrate.
     */
    private String selectedBitrate;
    /**
     * Position in the current bitrate list that matches originalBitrate, or 0; onNothingSelected
     * falls back to it.
     */
    private int bitrateIndex;
    /**
     * Name of the format item last accepted from the format spinner; getBitratesForFormat and the
     * save path read it, and a locked pick does not change it until the format is unlocked.
     */
    String currentFormat;

    /**
     * Source bitrate from the arguments: kbps digits, the text Original, or null.
     */
    private String originalBitrate;
    private ProcessorsFactory.ProcessorType processorType;

    // Formats (lowercase for matching)
    private final String[] formatNames = {"mp3", "aac (.m4a)", "ac3", "wav", "ogg", "flac", "mp4"};

    /**
     * Lower-cased text of the whole array, such as [mp3, aac (.m4a), ac3, ...], used for substring
     * tests, so populateFormatSpinner accepts a source format only when it appears somewhere in
     * this text.
     */
    private final String formatNamesText = Arrays.toString(formatNames)
            .toLowerCase(Locale.US);
    private String sampleRate;


    /**
     * Cleared by buildBitrateList when the source bitrate is Original; nothing here sets it back
     * to true, so from then on the list starts with the Original label and index 0 stands for
     * keeping the source bitrate.
     */
    boolean bitrateEnabled = true;

    private String originalFormat;
    FormatUnlockListener listener;
    /**
     * Starts from the REWARDED_FOR_FORMAT argument and becomes true after a rewarded ad; while it
     * is true, isLockedFormat reports nothing as locked.
     */
    boolean rewardedForFormat = false;
    Context context;

    RewardedAdManager rewardedAdManager;



    public interface SaveRequestListener {
        void onSaveRequested(String fileName, String format, String originalBitrate, String selectedBitrate);
    }

    public interface FormatUnlockListener {
        void onUnlocked();
    }

    /**
     * Shows the warning only for formats without a bitrate choice and rebuilds the bitrate spinner
     * to match, so each format change resets the bitrate list and its selection.
     */
    final void updateFormatWarning(String format) {
        boolean supportsBitrate = isBitrateFormat(format);
        warningText.setVisibility(supportsBitrate ? View.GONE : View.VISIBLE);
        setupBitrateSpinner(supportsBitrate);
    }

    // ---------------- Core Logic Helpers ---------------- //
    // Normalize AAC/M4A to “aac (.m4a)”
    private void normalizeAacFormat() {
        if (originalFormat != null && (originalFormat.equalsIgnoreCase("aac") || originalFormat.equalsIgnoreCase("m4a"))) {
            // Index 1 is the combined aac entry, so both spellings match the spinner label and the
            // source format is not listed a second time under that label.
            originalFormat = formatNames[1];
        }
    }

    // Build bitrate list (may be placeholder when unsupported)
    private ArrayList<String> buildBitrateList(boolean supportsBitrate) {
        // Returns just N/A for formats without bitrate control. Otherwise the ladder is walked
        // from highest to lowest and the source bitrate is slotted into place if the ladder lacks
        // it: with the default ladder and source 200 the list reads 320, 256, 224, 200, 192 down
        // to 32. Source 128 is already present and appears once. Source 16 is below every step and
        // is appended last. A missing source bitrate counts as 320.
        ArrayList<String> data = new ArrayList<>();
        if (!supportsBitrate) {
            data.add("N/A");
            return data; // early return
        }
        int[] bitRates = getBitratesForFormat();
        boolean isAdded = false;
        if (originalBitrate != null && originalBitrate.equalsIgnoreCase("Original"))
        {
            bitrateEnabled = false;
            data.add(context.getString(R.string.original));
        }
        // originalBitrate must be null, Original or plain digits; any other text makes parseInt
        // throw out of this method.
        int originalBitrateInt = bitrateEnabled ? (originalBitrate == null ? 320 : Integer.parseInt(originalBitrate)) : 320;

        // iterate from highest to lowest, inserting the original bitrate in order
        for (int i = bitRates.length - 1; i >= 0; i--) {
            if (bitRates[i] == originalBitrateInt) {
                isAdded = true;
            }
            else if (bitRates[i] < originalBitrateInt && !isAdded) {
                data.add(String.valueOf(originalBitrateInt));
                isAdded = true;
            }
            data.add(String.valueOf(bitRates[i]));
        }
        if (!isAdded && bitrateEnabled)
        {
            data.add(String.valueOf(originalBitrateInt));
        }
        return data;
    }

    // Determine bitrate values array by current format
    private int[] getBitratesForFormat() {
        // The ladder follows currentFormat, not the format passed to updateFormatWarning: AC3 goes
        // up to 640 kbps, OGG depends on the sample rate, and every other format uses 32 to 320.
        return switch (BaseProcessor.parseAudioFormat(currentFormat)) {
            case OGG -> getOggBitrates();
            case AC3 -> new int[]{32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 448, 640};
            default -> new int[]{32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        };
    }

    /**
     * Picks the OGG bitrate ladder (kbps) for the current sample rate.
     */
    private int[] getOggBitrates() {
        // Stays 0 when the argument is null or not a number, and 0 selects the default ladder; a
        // rate of 22050 Hz, for example, gives steps up to 80 kbps.
        int sampleRate = 0;
        try {
            sampleRate = Integer.parseInt(this.sampleRate);
        } catch (Exception e) {
            // unparsable sample rate falls back to the default ladder
        }

        return switch (sampleRate) {
            case 8000 -> new int[]{32};
            case 11025, 12000 -> new int[]{32, 48};
            case 16000 -> new int[]{32, 48, 56, 64, 80, 96};
            case 22050, 24000 -> new int[]{32, 48, 56, 64, 80};
            case 32000 -> new int[]{32, 48, 56, 64, 80, 96, 112, 128, 160};
            case 44100, 48000 -> new int[]{32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224};
            default -> new int[]{32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        };
    }

    /**
     * Case-insensitive lookup by item name; a missing name, a null format or a null list all give
     * 0, the first item, which holds the source format when populateFormatSpinner recognized it.
     */
    final int indexOfFormat(ArrayList<StreamItem> formats, String format) {
        try {
            for (int i = 0; i < formats.size(); i++) {
                if (format.equalsIgnoreCase(formats.get(i).getName())) return i;
            }
        } catch (Exception ignored) {}
        return 0;
    }

    // Map spinner label to actual extension
    private String toFileExtension(String spinnerLabel) {
        // Only the combined aac label needs mapping, to m4a; the other labels are already
        // extensions.
        if ("aac (.m4a)".equalsIgnoreCase(spinnerLabel)) {
            return "m4a";
        }
        return spinnerLabel;
    }

    /**
     * Returns 0 when there is no bitrate choice or when the list starts with the Original label,
     * since that first entry then stands for the source bitrate; a source bitrate that is not
     * found also gives 0.
     */
    private int findBitrateIndex(ArrayList<String> data, String bitrate, boolean supportsBitrate) {
        if (!supportsBitrate || !bitrateEnabled) return 0;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).equalsIgnoreCase(bitrate)) return i;
        }
        return 0;
    }

    /**
     * Needs an exact label from formatNames, so aac (.m4a) qualifies but a bare m4a or aac does
     * not; flac and wav are always excluded.
     */
    private boolean isBitrateFormat(String format) {
        if (format == null) return false;
        if (format.equalsIgnoreCase("flac") || format.equalsIgnoreCase("wav")) return false;
        boolean supported = false;
        for (String f : formatNames) {
            if (format.equalsIgnoreCase(f)) {
                supported = true;
                break;
            }
        }
        return supported;
    }
    // ---------------- Core Logic Helpers (Formats) ---------------- //
    private boolean isLockedFormat(String format) {
        // A format is locked only when the user is not subscribed, has not been rewarded, and the
        // format differs from the source and is not a substring of the free list text, which lets
        // mp3, m4a, aac and the aac label through. Any exception, such as a null format, leaves it
        // unlocked.
        boolean needsAd = false;
        try {
            String lowerCase = format.toLowerCase(Locale.US);
            if (User.instance.getType() != User.Type.SUBSCRIBED &&
                    !rewardedForFormat &&
                    !lowerCase.equalsIgnoreCase(originalFormat) &&
                    !("mp3 aac (.m4a) m4a".contains(lowerCase))) {
                needsAd = true;
            }
        } catch (Exception ignored) {}
        return needsAd;
    }

    /**
     * Rebuilds the formats field that the spinner listener reads. A recognized source format goes
     * first and is never locked; the loop then adds every other label in array order with its lock
     * state, so each item keeps its position across rebuilds and only its lock flag changes.
     */
    final void populateFormatSpinner() {
        String[] actualFormats = formatNames;
        formats = new ArrayList<>();
        if (originalFormat != null && formatNamesText.contains(originalFormat.toLowerCase(Locale.US))) {
            formats.add(new StreamItem(originalFormat, false));
        }
        for (int i = 0; i < actualFormats.length; i++) {
            if (!actualFormats[i].equalsIgnoreCase(originalFormat)) {
                formats.add(new StreamItem(actualFormats[i], isLockedFormat(actualFormats[i])));
            }
        }
        formatSpinner.setAdapter(createFormatAdapter(formatSpinner.getContext(), formats, originalFormat, true));
    }

    ArrayList<StreamItem> formats;

    /**
     * Must run after onCreateDialog has read the arguments, because the lock states and the first
     * item depend on originalFormat and rewardedForFormat.
     */
    private void setupFormatSpinner() {

        populateFormatSpinner();
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A locked pick opens the purchase prompt and moves the spinner straight back to
                // currentFormat, so the locked format does not stay selected.
                if (formats.get(position).isPro())
                {
                    AppHelper.showPrePurchaseDialog(
                            (AppCompatActivity)AudioControllerDialog.this.context,
                            "output_format",
                            RemoteConfigManager.getInstance().isCanRewardedFeature(context),
                            false,
                            true,
                            context.getString(R.string.pre_purchase_dialog_pro_format),
                            "",
                            new RewardCallback() {

                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onWatchAd() {
                                    // The reward action rebuilds the list with everything unlocked
                                    // and re-selects the same position, which still names the
                                    // chosen format because rebuilds keep the order.
                                    rewardedAdManager.setRewardAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            rewardedForFormat = true;
                                            populateFormatSpinner();
                                            formatSpinner.setSelection(position);
                                            currentFormat = formats.get(position).getName();
                                            updateFormatWarning(currentFormat);
                                            if (listener != null)
                                                listener.onUnlocked();
                                        }
                                    });
                                    // requireContext throws when the fragment is not attached, and
                                    // the ad is not shown once state is saved or the fragment is
                                    // leaving.
                                    if (isAdded() && !isStateSaved() && !isRemoving() && !isDetached()) {
                                        rewardedAdManager.showAd(
                                                AudioControllerDialog.this.requireContext()
                                        );
                                    }
                                }
                            });
                    // revert to the current format until the format is unlocked
                    formatSpinner.setSelection(indexOfFormat(formats, currentFormat));
                }
                else
                {

                    currentFormat = formats.get(position).getName();
                    updateFormatWarning(currentFormat);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, the first item, normally the source format, becomes
                // current.
                currentFormat = formats.get(0).getName();
                updateFormatWarning(currentFormat);
            }
        });
        // Builds the first bitrate list from the source format before any selection event has set
        // currentFormat.
        updateFormatWarning(originalFormat);
    }


    // ---------------- Save Flow ---------------- //
    private void onSaveClicked(DialogInterface dialog, int which, SaveRequestListener listener) {

        // Validation errors are shown on the field and return before any file check; the dialog
        // stays open because the button listener is installed in onShow.
        final String finalFileName = fileNameEdit.getText().toString();
        if (finalFileName == null || finalFileName.length() == 0) {  // check if file name is empty or not

            try {
                fileNameEdit.setError(getResources().getString(R.string.file_name_empty));
                fileNameEdit.requestFocus();
            }catch (SecurityException e) {

            }
            return;
        }
        else if (finalFileName.contains("/") || finalFileName.contains("\\") || finalFileName.contains("?") || finalFileName.contains("*") || finalFileName.contains("\"") || finalFileName.contains(":")) {
            // if file name contains invalid characters
            try {
                fileNameEdit.setError(getResources().getString(R.string.invalid_file_name));
                fileNameEdit.requestFocus();
            }
            catch (SecurityException e)
            {

            }

            return;
        }

        // The path uses the extension form of the format, so aac (.m4a) becomes .m4a, and the
        // listener receives that same extension.
        final String outputFilePath = FileHelper.buildOutputPath(processorType, finalFileName, "." + toFileExtension(currentFormat));
        // Shown while the existence check runs, and hidden in the callback unless the context is
        // gone by then.
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        FileHelper.checkFileExists(context, outputFilePath, true, new FileHelper.ExistsCallback() {
            @Override
            public void onExistsResult(boolean fileExists) {
                // context is read when the callback runs, so it reflects whether onDestroyView has
                // already cleared it.
                if (!AppHelper.isContextAlive(context, null)) {
                    return; // don't touch UI
                }
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (!fileExists) {
                    // The existence check used the raw name; only the name handed to the listener
                    // is sanitized.
                    String sanitizedName = AppHelper.sanitizeFileName(finalFileName);
                    // Passes both the source bitrate and the chosen one, which is still null if no
                    // bitrate selection event has fired.
                    listener.onSaveRequested(sanitizedName, AudioControllerDialog.this.toFileExtension(currentFormat), originalBitrate, selectedBitrate);
                    dialog.dismiss();
                } else {
                    // file exists
                    try {
                        // An existing file keeps the dialog open with an error so the user can
                        // choose another name.
                        fileNameEdit.setError(getResources().getString(R.string.file_name_exist_msg));
                        fileNameEdit.requestFocus();
                    } catch (SecurityException e) {

                    }
                }
            }
        });
    }
    // ---------------- Adapters ---------------- //
    public SingleItemSpinnerAdapter createBitrateAdapter(Context context, ArrayList<String> data, String bitrate) {
        return new SingleItemSpinnerAdapter(context, 0, data, bitrate);
    }

    public SingleItemSpinnerAdapter createFormatAdapter(Context context, ArrayList<StreamItem> data, String currentItem, boolean showIcon) {
        return new SingleItemSpinnerAdapter(context, 0, data, currentItem, showIcon);
    }

    // ---------------- UI Setup ---------------- //

    public void setListener(FormatUnlockListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the adapter and listener on each format change; the listener captures this call's
     * data list and supportsBitrate flag.
     */
    public void setupBitrateSpinner(boolean supportsBitrate) {

            ArrayList<String> data = buildBitrateList(supportsBitrate);
            bitrateIndex = findBitrateIndex(data, originalBitrate, supportsBitrate);
            // The source bitrate is given to the adapter as its current item only when it is a
            // number.
            bitrateSpinner.setAdapter(createBitrateAdapter(bitrateSpinner.getContext(), data, bitrateEnabled ? originalBitrate : null));
            bitrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 maps back to originalBitrate when it is the Original label, and
                    // every pick maps to it when the format has no bitrate; with source Original
                    // and 192 picked, the result is 192.
                    selectedBitrate = (supportsBitrate && (bitrateEnabled || position != 0)) ? data.get(position) : originalBitrate;

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // retain previous valid bitrate
                    bitrateSpinner.setSelection(bitrateIndex);
                    // Same mapping as onItemSelected, applied to the remembered index.
                    selectedBitrate = (!supportsBitrate || !bitrateEnabled && bitrateIndex == 0) ? originalBitrate : data.get(bitrateIndex);
                }
            });
            // Starts on the source bitrate, or on the first entry when the source bitrate is not
            // listed.
            bitrateSpinner.setSelection(bitrateIndex);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;


        // A host that does not implement the interface only logs the cast failure; host then stays
        // null, and that null is what onSaveClicked receives.
        try {
            host = (SaveRequestListener) context;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.MyDialogTheme);
        // Created for each fragment instance and released in onDestroy.
        rewardedAdManager = new RewardedAdManager();
        rewardedAdManager.initialize(getContext(), this, this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build dialog view
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.audio_controller_dialog, null, false);
        // Wire up views
        bitrateSpinner = contentView.findViewById(R.id.bitrateControlSpinner);
        warningText = contentView.findViewById(R.id.warningMsgTxtView);
        fileNameEdit = contentView.findViewById(R.id.namePickerEditText);
        formatSpinner = contentView.findViewById(R.id.audioFormatSpinner);
        progressBar = contentView.findViewById(R.id.namePickerProgressBar);

        // Extract initial arguments
        Bundle args = getArguments();
        // Without arguments every source value stays null, so the lists fall back to defaults such
        // as treating the source bitrate as 320 kbps.
        if (args != null) {
            originalBitrate = args.getString("CURRENT_AUDIO_BIT_RATE");
            originalFormat = args.getString("SELECTED_FORMAT");
            // AAC spellings are normalized here, before setupFormatSpinner, so the source format
            // matches the combined label.
            normalizeAacFormat();            processorType = (ProcessorsFactory.ProcessorType) args.getSerializable("PROCESSOR_TYPE");
            String oFileName = args.getString("ORIGINAL_FILE_NAME");
            sampleRate = args.getString("SAMPLE_RATE");
            fileNameEdit.setText(oFileName);
            rewardedForFormat = args.getBoolean("REWARDED_FOR_FORMAT", false);
        }

        setupFormatSpinner();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        builder.setView(contentView);
        // The placeholder listeners make the buttons exist; onShow replaces them so that a click
        // no longer dismisses the dialog on its own.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // will be overridden after show()
            }
        });
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // will be overridden after show()
            }
        });
        final AlertDialog nameDialog = builder.create();
        nameDialog.setCancelable(false);
        // Both the dialog and the fragment are made non-cancelable, so only the buttons close it.
        setCancelable(false);
        try {
            nameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (NullPointerException nex) {
            nex.printStackTrace();
        }
        nameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                final AlertDialog d = (AlertDialog) dialog;
                Button button = d.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The save runs only when storage access is already persisted or
                        // FileHelper.succeed allows it for the source format; otherwise the user
                        // sees storage instructions and the dialog stays open.
                        if (!FileHelper.hasPersistedUriAccess(context)
                                && !FileHelper.succeed(true, originalFormat)) {
                            // show instructions dialog
                            AppHelper.showStorageInstructions(getActivity());
                        } else {
                            onSaveClicked(dialog, DialogInterface.BUTTON_POSITIVE, host);
                        }
                    }
                });
                button = d.getButton(DialogInterface.BUTTON_NEGATIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
        return nameDialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared here, so later async callbacks see a null context and the host is not held past
        // the view.
        host = null;
        context = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the manager created in onCreate.
        rewardedAdManager.release(this);
    }

    @Override
    public void onClick(View v) {

    }
}
