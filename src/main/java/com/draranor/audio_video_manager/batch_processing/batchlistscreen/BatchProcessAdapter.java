/*
 * Shows a list of batch jobs as RecyclerView cards, one per BatchProcess, each with its input
 * files, status, codec and format details, output path and action buttons. The adapter holds the
 * list, a ProcessActionListener and a selected position. onBindViewHolder hands each process to
 * ProcessViewHolder.bind, which fills the file rows, delete-state visuals, paths and hints, then
 * calls bindStatus for status colours, success-only panels and the ad slot, and bindProcessInfo
 * last for the codec, size and resolution fields. Button taps come back through the holder's
 * onClick, which passes the process last bound to that holder to the listener. No rows appear
 * until setProcesses supplies a list.
 */
package com.draranor.audio_video_manager.batch_processing.batchlistscreen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;
import com.brarazo.mediapicker.domain.model.FilterOption;

import app.dialogutils.AppHelper;
import app.dialogutils.FileHelper;
import app.media.common.utils.codec.CodecCatalog;

import java.util.List;
import java.util.Locale;

public class BatchProcessAdapter extends RecyclerView.Adapter<BatchProcessAdapter.ProcessViewHolder> {

    /**
     * Callbacks for every row action. The adapter itself never cancels, deletes, shares or opens
     * anything; it only reports which process or ProcessingInfo the tap belongs to.
     */
    public interface ProcessActionListener {
        void onCancel(BatchProcess process);

        void onDelete(BatchProcess process);

        void onDeleteOriginal(BatchProcess process);

        void onShare(ProcessingInfo info, ProcessorsFactory.ProcessorType processorType);

        void onOpenFile(ProcessingInfo info, ProcessorsFactory.ProcessorType processorType);

        void onFeedback(ProcessingInfo info);

        void onOpenFaq();

        void onShowAd(LinearLayout holder);

        void onRemoveAd();
    }

    /**
     * The caller's list is stored by reference, so later changes to it show up only after refresh,
     * setProcesses or a notify call triggers a rebind.
     */
    private List<BatchProcess> processes;
    private ProcessActionListener listener;
    /**
     * Used to inflate file rows and read resources. showCodecInfoDialog casts it to
     * AppCompatActivity, so it must be an activity for the codec info dialog to open.
     */
    private Context context;
    /**
     * Index of the single row that hosts the bottom ad. It starts at 0, so the first row asks for
     * an ad until another position is set.
     */
    private int selectedPosition = 0;

    public BatchProcessAdapter(Context context, ProcessActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Returns -1 both when no list has been set and when the process is not in it. The lookup uses
     * indexOf, so it depends on BatchProcess equality.
     */
    public int positionOf(BatchProcess process) {
        if (processes == null) return -1;
        return processes.indexOf(process);
    }

    /**
     * Rebinds every visible row, which picks up changes made to the held list or to BatchProcess
     * objects inside it.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ProcessViewHolder holder, int position) {
        // The holder reads the adapter's context and selectedPosition, and it needs the position
        // to decide whether this row hosts the ad.
        holder.bind(context, processes.get(position), position);
    }

    @NonNull
    @Override
    public ProcessViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final ProcessViewHolder mHolder;
        final View bodyView;
        final LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        // The parent is passed so the row's layout parameters are resolved, but attachToRoot is
        // false because RecyclerView attaches the view itself.
        bodyView = mInflater.inflate(R.layout.process_info_single_item, parent, false);
        mHolder = new ProcessViewHolder(bodyView);

        return mHolder;
    }

    /**
     * Replaces the whole list and redraws all rows. Passing null leaves the adapter with zero
     * rows.
     */
    public void setProcesses(List<BatchProcess> processes) {
        this.processes = processes;
        notifyDataSetChanged();
    }

    /**
     * Out-of-range values are still stored, so no row shows the ad, but only an in-range position
     * is redrawn. The previously selected row is redrawn too, so its ad is removed.
     */
    public void setSelectedPosition(int selectedPosition) {
        int previousPosition = this.selectedPosition;
        this.selectedPosition = selectedPosition;
        if (previousPosition != selectedPosition && previousPosition >= 0 && processes != null && previousPosition < processes.size()) {
            notifyItemChanged(previousPosition);
        }
        if (selectedPosition >= 0 && processes != null && selectedPosition < processes.size()) {
            notifyItemChanged(selectedPosition);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder is never reached before
        // setProcesses.
        return processes != null ? processes.size() : 0;
    }

    /**
     * Holders are recycled across processes, so every bind must set each view's text, colour and
     * visibility again. The holder is also the click listener for all of its buttons and tells
     * them apart by view id.
     */
    public class ProcessViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CardView deleteCard;
        private TextView deleteLabel;
        private ImageView deleteIcon;

        private ConstraintLayout infoContainer;
        private ConstraintLayout sizeContainer;

        private TextView formatLabel;
        private TextView format;
        private TextView videoCodecLabel;
        private TextView videoCodec;
        private TextView audioCodecLabel;
        private TextView audioCodec;
        private TextView bitrateLabel;
        private TextView bitrate;
        private TextView qualityLabel;
        private TextView quality;
        private TextView originalSize;
        private TextView outputSize;
        private TextView originalResolution;
        private TextView outputResolution;
        private ImageView videoCodecInfo;
        private ImageView audioCodecInfo;

        private ImageButton cancelButton;
        private LinearLayout filesContainer;
        private TextView statusDetails;
        private LinearLayout successPanel;
        private ImageButton deleteFileButton;
        private ImageButton shareButton;
        private ImageButton openFileButton;
        private ImageButton faqButton;
        private ImageButton feedbackButton;
        private TextView expectedOutputPath;
        private TextView outputPath;
        private LinearLayout adHolder;
        private Button removeAdButton;

        private TextView mediaApiHints;
        /**
         * Set at the start of bind and read by onClick, so a tap always refers to the process
         * currently shown, even after recycling.
         */
        private BatchProcess process;

        public ProcessViewHolder(@NonNull View itemView) {
            super(itemView);

            deleteCard = itemView.findViewById(R.id.cv_delete_original);
            deleteLabel = itemView.findViewById(R.id.tv_delete_original);
            deleteIcon = itemView.findViewById(R.id.iv_delete_original);

            infoContainer = itemView.findViewById(R.id.info_container);
            sizeContainer = itemView.findViewById(R.id.size_container);

            formatLabel = itemView.findViewById(R.id.tv_format_label);
            format = itemView.findViewById(R.id.tv_format);
            videoCodecLabel = itemView.findViewById(R.id.tv_video_codec_label);
            videoCodec = itemView.findViewById(R.id.tv_video_codec);
            audioCodecLabel = itemView.findViewById(R.id.tv_audio_codec_label);
            audioCodec = itemView.findViewById(R.id.tv_audio_codec);
            bitrateLabel = itemView.findViewById(R.id.tv_bitrate_label);
            bitrate = itemView.findViewById(R.id.tv_bitrate);
            qualityLabel = itemView.findViewById(R.id.tv_quality_label);
            quality = itemView.findViewById(R.id.tv_quality);
            originalSize = itemView.findViewById(R.id.tv_original_size);
            outputSize = itemView.findViewById(R.id.tv_output_size);
            originalResolution = itemView.findViewById(R.id.tv_original_resolution);
            outputResolution = itemView.findViewById(R.id.tv_output_resolution);
            videoCodecInfo = itemView.findViewById(R.id.iv_video_codec_info);
            audioCodecInfo = itemView.findViewById(R.id.iv_audio_codec_info);

            cancelButton = itemView.findViewById(R.id.process_cancelBtn);
            filesContainer = itemView.findViewById(R.id.process_files_container);
            statusDetails = itemView.findViewById(R.id.status_details);
            successPanel = itemView.findViewById(R.id.success_control_panel);
            deleteFileButton = itemView.findViewById(R.id.delete_file_btn);
            shareButton = itemView.findViewById(R.id.share_file_btn);
            openFileButton = itemView.findViewById(R.id.open_file_btn);
            faqButton = itemView.findViewById(R.id.open_faq_btn);
            feedbackButton = itemView.findViewById(R.id.feedback_btn);
            expectedOutputPath = itemView.findViewById(R.id.expected_output_file_path);
            // Both path views start hidden; bindStatus and bind decide later whether each is
            // shown.
            expectedOutputPath.setVisibility(View.GONE);
            outputPath = itemView.findViewById(R.id.output_file_path);
            outputPath.setVisibility(View.GONE);
            adHolder = itemView.findViewById(R.id.ad_holder_bottom);
            removeAdButton = itemView.findViewById(R.id.btn_remove_ad);

            mediaApiHints = itemView.findViewById(R.id.media_api_hints);

            // These containers stay hidden until bindProcessInfo or bindStatus makes them visible
            // for a given process.
            infoContainer.setVisibility(View.GONE);
            sizeContainer.setVisibility(View.GONE);
            deleteCard.setVisibility(View.GONE);
        }

        /**
         * Inflates one file row and appends it to filesContainer. The name is the text after the
         * last '/', so "/a/b/clip.mp4" shows "clip.mp4"; with no '/', lastIndexOf returns -1 and
         * the whole string is used.
         */
        private void addFileRow(boolean isAudio, String originalFilepath, Uri thumbnailUri) {
            LayoutInflater layoutInflater
                    = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null root the row's own root layout attributes are not applied, and addView
            // gives it the container's default layout parameters.
            View inflatedLayout = layoutInflater.inflate(R.layout.single_batch_file, null, false);

            TextView fileNameView = inflatedLayout.findViewById(R.id.file_name_txt_view);
            TextView filePath = inflatedLayout.findViewById(R.id.file_path_txt_view);
            ImageView fileIcon = inflatedLayout.findViewById(R.id.file_icon);
            fileNameView.setText(originalFilepath.substring(originalFilepath.lastIndexOf('/') + 1));
            filePath.setText(originalFilepath);
            if (!isAudio) {
                // Video rows get a centre-cropped thumbnail from the content URI. If Glide throws
                // while the request is set up, the placeholder is set directly instead.
                try {
                    Glide.with(fileIcon)
                            .load(thumbnailUri)
                            .centerCrop()
                            .placeholder(R.drawable.placeholdeer_video)
                            .into(fileIcon);
                } catch (Exception e) {
                    fileIcon.setImageResource(R.drawable.placeholdeer_video);
                }

            } else {
                // Audio rows load no thumbnail; the icon only gets a background colour.
                fileIcon.setBackgroundColor(context.getResources().getColor(R.color.no_color));
            }
            filesContainer.addView(inflatedLayout);
        }

        /**
         * Clears earlier rows first, because a recycled holder would otherwise keep the file rows
         * of the process it showed before and the list would grow on each rebind.
         */
        private void bindFiles(BatchProcess process) {
            filesContainer.removeAllViews();
            boolean isAudio = isAudioProcessor(process.getProcessorType());
            for (Object fObj : process.getSelectedMediaFiles()) {
                // Each element must be a FilterOption, or the cast throws. The shown path is the
                // folder path joined directly to the file name, so "/sdcard/Movies/" plus
                // "clip.mp4" gives "/sdcard/Movies/clip.mp4". A null folder leaves just the file
                // name.
                FilterOption file = (FilterOption) fObj;
                String filepath = (file.getFolderPath() != null ? file.getFolderPath() : "" ) + file.getFileName();
                addFileRow(isAudio, filepath, Uri.parse(file.getUriString()));
            }
        }

        /**
         * Only AUDIO_CONVERTER and AUDIO_MERGER count as audio; every other processor type gets
         * video thumbnails.
         */
        private boolean isAudioProcessor(ProcessorsFactory.ProcessorType processorType) {
            switch (processorType) {
                case AUDIO_CONVERTER:
                case AUDIO_MERGER:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * A null info string means the codec lookup in bindProcessInfo failed, so the tap does
         * nothing. The other three tap handlers follow the same rule.
         */
        private void onVideoIconClick(String info, View view) {
            if (info != null) {
                showCodecInfoDialog(info);
            }
        }

        private void onVideoTextClick(String info, View view) {
            if (info != null) {
                showCodecInfoDialog(info);
            }
        }

        private void onAudioIconClick(String info, View view) {
            if (info != null) {
                showCodecInfoDialog(info);
            }
        }

        private void onAudioTextClick(String info, View view) {
            if (info != null) {
                showCodecInfoDialog(info);
            }
        }

        /**
         * Hands adHolder to the listener, which fills the slot; this method itself makes no change
         * to the holder's visibility.
         */
        private void showBottomAd(int position) {
            if (listener != null) listener.onShowAd(adHolder);
        }

        /**
         * Opens a non-cancelable message dialog titled with the codec info string resource and
         * showing the text built in bindProcessInfo.
         */
        private void showCodecInfoDialog(String info) {
            AppHelper.showMessageDialog((AppCompatActivity) context, context.getResources().getString(R.string.codec_info_title), info,
                    false, null);
        }

        /**
         * Every optional field is shown or hidden in both branches because the views are reused; a
         * field left alone would keep the visibility and text of the process bound before.
         */
        private void bindProcessInfo(BatchProcess process) {
            infoContainer.setVisibility(View.VISIBLE);
            CodecCatalog codecCatalog = CodecCatalog.getInstance();
            ProcessingInfo processingInfo = process.getProcessingInfo();
            if (processingInfo.getOutputFormat() != null) {
                format.setText(processingInfo.getOutputFormat());
                formatLabel.setVisibility(View.VISIBLE);
                format.setVisibility(View.VISIBLE);
            } else {
                formatLabel.setVisibility(View.GONE);
                format.setVisibility(View.GONE);
            }

            // The video codec name decides whether the whole video codec row appears. The catalog
            // lookup only adds tap-to-read details and an optional subscript.
            String videoCodecName = processingInfo.getVideoCodecName();
            if (videoCodecName != null) {
                String codecInfo = null;
                try {
                    String keyCodec = processingInfo.getVideoCodecName();
                    // For Codec.FAST the catalog key is the enum's toString instead of the display
                    // name; every other codec is looked up by its name.
                    if(processingInfo.getVideoCodec() != null && processingInfo.getVideoCodec() == Codec.FAST) {
                        keyCodec = processingInfo.getVideoCodec().toString();
                    }
                    // The details array is read as [short, long] at indexes 0 and 1. A short of
                    // "A" and a long of "B" give "+   A\n\n-    B\n", and an empty part is
                    // skipped. Any exception, such as an array shorter than two entries, leaves
                    // codecInfo null.
                    String[] vCodecInfo = codecCatalog.getVideoCodecDetails(context, keyCodec, 0);
                    String shortInfo = (vCodecInfo[0] != null && vCodecInfo[0].length() > 0) ? "+   " + vCodecInfo[0] + "\n\n" : "";
                    String longInfo = (vCodecInfo[1] != null && vCodecInfo[1].length() > 0) ? "-    " + vCodecInfo[1] + "\n" : "";
                    codecInfo = shortInfo + longInfo;
                } catch (Exception ignored) {

                }
                String codecText = videoCodecName;
                // The subscript is added only when the lookup succeeded and the subscript differs
                // from the name, ignoring case, so "H264" with "avc" shows "H264 (avc)" and "H264"
                // with "h264" shows just "H264".
                if (codecInfo != null && processingInfo.getVideoCodecSubscript() != null && !videoCodecName.equalsIgnoreCase(processingInfo.getVideoCodecSubscript()))
                    codecText += " (" + processingInfo.getVideoCodecSubscript() + ")";
                // A final copy is needed because the click lambdas capture it, and codecInfo is
                // assigned more than once.
                String finalCodecInfo = codecInfo;
                videoCodecInfo.setOnClickListener(v -> onVideoIconClick(finalCodecInfo, v));
                videoCodec.setOnClickListener(v -> onVideoTextClick(finalCodecInfo, v));
                videoCodec.setText(codecText);
                videoCodecLabel.setVisibility(View.VISIBLE);
                videoCodec.setVisibility(View.VISIBLE);
                videoCodecInfo.setVisibility(View.VISIBLE);
            } else {
                videoCodecInfo.setVisibility(View.GONE);
                videoCodecLabel.setVisibility(View.GONE);
                videoCodec.setVisibility(View.GONE);
            }

            // Mirrors the video block: same FAST key rule, same [short, long] formatting, same
            // subscript condition, and the audio lookup is used instead of the video one.
            if (processingInfo.getAudioCodecName() != null) {
                String codecInfo = null;
                try {
                    String keyCodec = processingInfo.getAudioCodecName();
                    if(processingInfo.getAudioCodec() != null && processingInfo.getAudioCodec() == Codec.FAST) {
                        keyCodec = processingInfo.getAudioCodec().toString();
                    }
                    String[] vCodecInfo = codecCatalog.getAudioCodecDetails(context, keyCodec, 0);
                    String shortInfo = (vCodecInfo[0] != null && vCodecInfo[0].length() > 0) ? "+   " + vCodecInfo[0] + "\n\n" : "";
                    String longInfo = (vCodecInfo[1] != null && vCodecInfo[1].length() > 0) ? "-    " + vCodecInfo[1] + "\n" : "";
                    codecInfo = shortInfo + longInfo;
                } catch (Exception ignored) {
                }
                String codecText = processingInfo.getAudioCodecName();
                if (codecInfo != null && processingInfo.getAudioCodecSubscript() != null && !codecText .equalsIgnoreCase(processingInfo.getAudioCodecSubscript())) {
                    codecText += " (" + processingInfo.getAudioCodecSubscript() + ")";
                }
                String finalCodecInfo1 = codecInfo;
                audioCodecInfo.setOnClickListener(v -> onAudioIconClick(finalCodecInfo1, v));
                audioCodec.setOnClickListener(v -> onAudioTextClick(finalCodecInfo1, v));
                audioCodec.setText(codecText);
                audioCodecLabel.setVisibility(View.VISIBLE);
                audioCodec.setVisibility(View.VISIBLE);
                audioCodecInfo.setVisibility(View.VISIBLE);
            } else {
                audioCodecInfo.setVisibility(View.GONE);
                audioCodecLabel.setVisibility(View.GONE);
                audioCodec.setVisibility(View.GONE);
            }

            if (processingInfo.getQuality() != null) {
                quality.setText(processingInfo.getQuality());
                qualityLabel.setVisibility(View.VISIBLE);
                quality.setVisibility(View.VISIBLE);
            } else {
                qualityLabel.setVisibility(View.GONE);
                quality.setVisibility(View.GONE);
            }

            if (processingInfo.getBitrate() != null) {
                String val = processingInfo.getBitrate();
                // Values that start with a digit and contain no '%' are taken as kilobits and get
                // a "K" suffix, so "800" becomes "800K" while "50%" stays as it is.
                if (Character.isDigit(val.charAt(0)) && !val.contains("%")) val = val + "K";
                // A value that starts with '-', such as "-1", hides the bitrate row.
                if (val.charAt(0) != '-') {
                    bitrate.setText(val);
                    bitrateLabel.setVisibility(View.VISIBLE);
                    bitrate.setVisibility(View.VISIBLE);
                } else {
                    bitrateLabel.setVisibility(View.GONE);
                    bitrate.setVisibility(View.GONE);
                }
            } else {
                bitrateLabel.setVisibility(View.GONE);
                bitrate.setVisibility(View.GONE);
            }

            // -1 marks an unknown output size. The size of the output media model is then used
            // instead, if that model exists.
            long outputSizeInBytes = processingInfo.getOutputFileSize();
            if (outputSizeInBytes == -1 && processingInfo.getOutputMediaModel() != null) {
                outputSizeInBytes = processingInfo.getOutputMediaModel().getSize();
            }
            String originalSizeStr = AppHelper.formatFileSize(processingInfo.getInputFileSize());
            String outputSizeStr = AppHelper.formatFileSize(outputSizeInBytes);
            originalSize.setText(originalSizeStr);
            outputSize.setText(outputSizeStr);

            // width and height are swapped when the video is rotated by 90 or 270 degrees
            String origRes = null, outRes = null;
            // Width and height must both be present and non-blank. A 90° or 270° angle with width
            // "1920" and height "1080" gives "1080x1920".
            if (processingInfo.getIRes() != null && processingInfo.getIRes().getWidth() != null && processingInfo.getIRes().getHeight() != null && !processingInfo.getIRes().getWidth().trim().isEmpty() && !processingInfo.getIRes().getHeight().trim().isEmpty()) {
                if (processingInfo.getOriginalRotationAngle() == 0 || processingInfo.getOriginalRotationAngle() == 180)
                    origRes = processingInfo.getIRes().getWidth() + "x" + processingInfo.getIRes().getHeight();
                else origRes = processingInfo.getIRes().getHeight() + "x" + processingInfo.getIRes().getWidth();
            }
            // The output resolution is oriented with the original rotation angle too, so both
            // values swap in the same way.
            if (processingInfo.getORes() != null && processingInfo.getORes().getWidth() != null && processingInfo.getORes().getHeight() != null && !processingInfo.getORes().getWidth().trim().isEmpty() && !processingInfo.getORes().getHeight().trim().isEmpty()) {
                if (processingInfo.getOriginalRotationAngle() == 0 || processingInfo.getOriginalRotationAngle() == 180)
                    outRes = processingInfo.getORes().getWidth() + "x" + processingInfo.getORes().getHeight();
                else outRes = processingInfo.getORes().getHeight() + "x" + processingInfo.getORes().getWidth();
            }
            // The two resolutions are shown only as a pair; if either is missing, both views are
            // hidden.
            if (origRes != null && outRes != null) {
                originalResolution.setText(origRes);
                originalResolution.setVisibility(View.VISIBLE);
                outputResolution.setText(outRes);
            } else {
                originalResolution.setVisibility(View.GONE);
            }
            outputResolution.setVisibility((origRes != null && outRes != null) ? View.VISIBLE : View.GONE);
        }

        /**
         * The first switch sets the status text colour: grey by default, the update colour while
         * running, red for retryable or failed, green for success. The second switch shows the
         * size, output path, success panel and delete-original card only on success.
         */
        private void bindStatus(BatchProcess process, int pos) {
            switch (process.getStatusCode()) {
                default:
                    statusDetails.setVisibility(View.VISIBLE);
                    statusDetails.setTextColor(Color.LTGRAY);
                    break;
                case RUNNING:
                    statusDetails.setVisibility(View.VISIBLE);
                    statusDetails.setTextColor(context.getResources().getColor(R.color.updateBtnColor));
                    break;
                case RETRYABLE:
                case FAILED:
                    statusDetails.setVisibility(View.VISIBLE);
                    statusDetails.setTextColor(Color.RED);
                    break;
                case SUCCESSFUL:
                    statusDetails.setVisibility(View.VISIBLE);
                    statusDetails.setTextColor(Color.GREEN);
                    break;
            }
            switch (process.getStatusCode()) {
                case SUCCESSFUL:
                    sizeContainer.setVisibility(View.VISIBLE);
                    outputPath.setVisibility(View.VISIBLE);
                    successPanel.setVisibility(View.VISIBLE);
                    // AUDIO_MERGER jobs never offer to delete the original, even when they
                    // succeed.
                    if (process.getProcessorType() != ProcessorsFactory.ProcessorType.AUDIO_MERGER)
                        deleteCard.setVisibility(View.VISIBLE);
                    else deleteCard.setVisibility(View.GONE);
                    break;
                default:
                    sizeContainer.setVisibility(View.GONE);
                    outputPath.setVisibility(View.GONE);
                    successPanel.setVisibility(View.GONE);
                    deleteCard.setVisibility(View.GONE);
                    break;
            }

            try {
                // Only the selected row asks the listener for an ad. Every other row hides the
                // slot and empties its frame, so a recycled holder does not keep an ad that
                // belonged to another position.
                if (pos == selectedPosition) showBottomAd(pos);
                else {
                    adHolder.setVisibility(View.GONE);
                    removeAdButton.setVisibility(View.GONE);
                    ((FrameLayout)adHolder.findViewById(R.id.adFrameLayout)).removeAllViews();
                }
            } catch (Exception e) {
            }
        }

        /**
         * Fills a row in a fixed order: file rows, delete icons, delete-original card, status text
         * and paths, hints, status and ad slot, then the info fields. The context parameter is the
         * one used here, while the helper methods use the adapter's context.
         */
        public void bind(Context context, BatchProcess process, int position) {
            this.process = process;

            String codecName = process.getProcessorType().name().replace("_", " ").toLowerCase(Locale.US);

            StringBuilder processorName = new StringBuilder();
            for (int i = 0; i < codecName.length(); i++) {
                if (i == 0 || (codecName.charAt(i - 1) == ' ')) {
                    processorName.append(Character.toUpperCase(codecName.charAt(i)));
                    continue;
                }
                processorName.append(codecName.charAt(i));
            }

            bindFiles(process);
            // Click listeners are set on every bind; they all point to this holder, which reads
            // the current process at tap time.
            cancelButton.setOnClickListener(this);


            // Shows an animated loading image in place of the delete icon while the output file is
            // being deleted.
            if (process.isDeleting()) {
                Glide.with(deleteFileButton)
                        .load(R.drawable.loading_gif)
                        .fitCenter()
                        .into(deleteFileButton);
            } else {
                Glide.with(deleteFileButton)
                        .load(R.drawable.ic_delete_gray_24dp)
                        .into(deleteFileButton);
            }

            if (process.isDeletingOriginal()) {
                Glide.with(deleteIcon)
                        .load(R.drawable.loading_gif)
                        .fitCenter()
                        .into(deleteIcon);
            } else {
                Glide.with(deleteIcon)
                        .load(R.drawable.ic_delete_gray_24dp)
                        .fitCenter()
                        .into(deleteIcon);
            }

            // getOriginalDeleted works as a tri-state: 1 means already deleted, -1 means deletion
            // failed, and any other value offers deletion. Only the last case keeps the card
            // enabled.
            if (process.getOriginalDeleted() == 1) {
                deleteIcon.setColorFilter(context.getResources().getColor(R.color.off_white));
                deleteLabel.setTextColor(context.getResources().getColor(R.color.off_white));
                deleteCard.setCardBackgroundColor(context.getResources().getColor(R.color.secondary_black));
                deleteLabel.setText(context.getString(R.string.original_file_deleted));
                deleteCard.setEnabled(false);
            } else if (process.getOriginalDeleted() != -1) {
                deleteIcon.setColorFilter(context.getResources().getColor(R.color.video_converter_section_bg2));
                deleteLabel.setTextColor(context.getResources().getColor(R.color.video_converter_section_bg2));
                deleteCard.setCardBackgroundColor(context.getResources().getColor(R.color.light_black));
                deleteLabel.setText(context.getString(R.string.delete_original));
                deleteCard.setEnabled(true);
            } else {
                deleteIcon.setColorFilter(context.getResources().getColor(R.color.off_white));
                deleteLabel.setTextColor(context.getResources().getColor(R.color.off_white));
                deleteCard.setCardBackgroundColor(context.getResources().getColor(R.color.secondary_black));
                deleteLabel.setText(context.getString(R.string.delete_failed));
                deleteCard.setEnabled(false);
            }

            // The status details are wrapped in a formatted string resource. The colour and
            // visibility are set afterwards in bindStatus.
            statusDetails.setText(context.getString(R.string.status_msg, process.getStatusDetails()));
            String op = null;
            // The actual output path comes from the output media model (folder plus file name)
            // when its folder is known, and from getOutputFilePath otherwise; op stays null if
            // neither is set.
            String expectedOp = FileHelper.getPersistedPath(context);
            if (process.getProcessingInfo().getOutputMediaModel() != null && process.getProcessingInfo().getOutputMediaModel().getFolderPath() != null) {
                op = process.getProcessingInfo().getOutputMediaModel().getFolderPath() +
                        process.getProcessingInfo().getOutputMediaModel().getFileName();
            } else if (process.getProcessingInfo().getOutputFilePath() != null) {
                op = process.getProcessingInfo().getOutputFilePath() + "";
            }
            // expected location: the persisted folder plus the part of the actual path from "/Video_Converter" on
            int idx = op != null ? op.indexOf("/Video_Converter") : -1;
            // With op "/x/Video_Converter/a.mp4" and a persisted folder "/y", expectedOp becomes
            // "/y/Video_Converter/a.mp4". Without the marker it stays as the persisted folder
            // alone.
            if (expectedOp != null && idx != -1) {
                expectedOp += op.substring(idx);
            }

            int color;
            // The expected path appears, underlined and with the output path in the attention
            // colour, only for successful jobs whose actual and expected paths do not contain each
            // other in either direction.
            if (process.getStatusCode() == BatchProcess.StatusCode.SUCCESSFUL && op != null && expectedOp != null && !op.contains(expectedOp) && !expectedOp.contains(op)) {
                expectedOutputPath.setPaintFlags(expectedOutputPath.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                expectedOutputPath.setText(expectedOp);
                expectedOutputPath.setVisibility(View.VISIBLE);
                color = context.getResources().getColor(R.color.attention_color);
            } else {
                expectedOutputPath.setVisibility(View.GONE);
                color = context.getResources().getColor(R.color.off_white);
            }
            outputPath.setTextColor(color);
            // When op is null the view is cleared, so no text from an earlier process remains.
            outputPath.setText(op);
            // The hint appears only when the media API attempt failed: one text while the retry is
            // running, another after it succeeds, and hidden in every other state.
            if (process.getStatusCode() == BatchProcess.StatusCode.RUNNING && process.getProcessingInfo().isTriedAndFailedMediaApi()) {
                mediaApiHints.setText(R.string.retrying_with_software_encoding);
                mediaApiHints.setVisibility(View.VISIBLE);
            } else if (process.getStatusCode() == BatchProcess.StatusCode.SUCCESSFUL && process.getProcessingInfo().isTriedAndFailedMediaApi()) {
                mediaApiHints.setText(R.string.retried_with_software_encoding);
                mediaApiHints.setVisibility(View.VISIBLE);
            } else {
                mediaApiHints.setVisibility(View.GONE);
            }
            bindStatus(process, position);
            shareButton.setOnClickListener(this);
            openFileButton.setOnClickListener(this);
            faqButton.setOnClickListener(this);
            deleteFileButton.setOnClickListener(this);
            feedbackButton.setOnClickListener(this);
            deleteCard.setOnClickListener(this);
            removeAdButton.setOnClickListener(this);
            // Runs last and reads getProcessingInfo without a null check, as the path code above
            // does, so every bound process needs ProcessingInfo set.
            bindProcessInfo(process);
        }

        @Override
        public void onClick(View view) {
            // Without a listener, taps on every button are ignored.
            if (listener == null) return;
            // Each button id is mapped to one listener callback. Share, open file and feedback
            // pass ProcessingInfo, and cancel and both delete actions pass the whole process.
            switch (view.getId()) {
                case R.id.process_cancelBtn:
                    listener.onCancel(process);
                    break;
                case R.id.share_file_btn:
                    listener.onShare(process.getProcessingInfo(), process.getProcessorType());
                    break;
                case R.id.open_file_btn:
                    listener.onOpenFile(process.getProcessingInfo(), process.getProcessorType());
                    break;
                case R.id.open_faq_btn:
                    listener.onOpenFaq();
                    break;
                case R.id.feedback_btn:
                    listener.onFeedback(process.getProcessingInfo());
                    break;
                case R.id.delete_file_btn:
                    listener.onDelete(process);
                    break;
                case R.id.cv_delete_original:
                    listener.onDeleteOriginal(process);
                    break;
                case R.id.btn_remove_ad:
                    listener.onRemoveAd();
                    break;
            }
        }
    }
}
