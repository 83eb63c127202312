/*
 * Shows a list of StreamItem options in a bottom sheet, built from fragment arguments read in
 * onCreate, and reports picks to an OptionPickerListener. BottomListAdapter calls back through
 * SelectionListener, and each change runs syncDeleteCheck, notifySelection and an optional dismiss
 * in that order. For resolution or FPS lists it can also offer a custom value. The click opens
 * either an AlertDialog, whose helper listeners in this package share this fragment's fields
 * (aspectRatioCheckBox, the focused-field pair, lengthTextWatcher), or, for non-subscribers, a
 * purchase prompt whose watch-ad path ends in a reward that unlocks the option. The validation and
 * aspect-ratio arithmetic helpers live here so those listeners can reach them.
 */
package app.about;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.draranor.audio_video_manager._enum.Resolution;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.adController.RewardedAdManager;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.video_converter_compressor.R;

import app.analytics.AnalyticsHelper;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.listeners.OptionPickerListener;
import app.listeners.RewardCallback;
import app.listeners.SelectionListener;
import app.media.adapters.BottomListAdapter;

import java.util.ArrayList;

public class BottomListDialog extends BottomSheetDialogFragment implements SelectionListener {

    String itemType;
    /**
     * Set by the ismultiple argument, which defaults to true there. When set, the Done button is
     * hidden, the sheet dismisses after any selection change, and canSelect narrows to the tapped
     * row when the listener returns 1.
     */
    boolean isMultiple = false;
    /**
     * Set by the multiple argument; switches the listener calls from whole-list (onItemsSelected,
     * onItemsConfirmed) to a single item's selection type (onValueSelected, onValueConfirmed).
     */
    boolean isMultipleSelect = false;
    boolean showDeleteButton = false;
    /**
     * Tracks the delete checkbox. While true, the checkbox and its hint are disabled, so it is
     * cleared only when syncDeleteCheck sees a selection.
     */
    boolean deleteChecked = false;
    boolean showEndLine = false;
    boolean useRadioButtons = false;
    /**
     * Passed to the adapter in setupList; stays -1 when the default argument is absent.
     */
    int defaultIndex = -1;
    boolean showDivider = true;
    TextView warningView;
    String emptyMessage = "No Option is available";
    private boolean useOriginalName = true;
    private boolean showTitleAndLanguage = false;
    OptionPickerListener.ItemClickListener itemClickListener;
    Context context;
    TextView bottomListHintView;
    Button doneButton;
    String title;
    TextView deleteHintView;
    ArrayList<StreamItem> items;
    TextView emptyItemsView;
    CheckBox deleteCheckBox;
    TextView customValueView, proTextView;
    TextView customEventButton, customEventProView;

    String deleteText;
    Group bottomGroup;
    OptionPickerListener listener;
    RewardedAdManager rewardedAdManager;
    private TextView promptTitleView;
    private TextView promptSubtitleView;
    private TextView promptHintView;
    private ConstraintLayout purchasePromptContainer;
    private ConstraintLayout purchaseButtonLayout;
    private ImageButton promptCloseButton;
    private ConstraintLayout watchAdButtonLayout;
    private TextView toastMessageView;
    private Handler toastHandler;
    private Runnable hideToastRunnable;
    private AlertDialog customValueDialog;
    RecyclerView recyclerView;
    BottomListAdapter adapter;

    private boolean showWarningMessage = false;
    String warningMessage = "";

    private boolean canAddCustomValue = false;
    private boolean requestForResolution = false;

    /**
     * From is_batch_process: with aspect ratio on, a custom resolution may leave one side blank
     * (auto), and the dialog fields are not prefilled from originalResolution.
     */
    boolean isBatchProcess = false;

    private boolean showCustomEvent = false;
    String customEventTitle = "Add";
    private int customEventIcon;
    private View buttonDividerView;

    OptionPickerListener.CustomEventListener customEventListener;
    OptionPickerListener.CustomValueListener customValueListener;
    /**
     * Source resolution used to prefill the custom dialog and as the ratio in formatCustomValue;
     * null if the argument is missing, in which case formatCustomValue returns an empty string.
     */
    Resolution originalResolution;

    /**
     * Set before the custom-value dialog opens and cleared by resetClickLock one second later, so
     * rapid taps or a reward arriving in that window open only one dialog.
     */
    Boolean clickLocked = false;

    /**
     * Set once a rewarded ad is granted; from then on the custom-value button opens the dialog
     * without the purchase prompt, as it does for a subscriber.
     */
    boolean rewardedForCustomOption = false;

    /**
     * Removes the given item from the adapter; does nothing before setupList has built one.
     */
    public void refreshItem(StreamItem item) {
        if (adapter != null)
            adapter.removeItem(item);
    }

    public void setCustomEventListener(OptionPickerListener.CustomEventListener customEventListener) {
        this.customEventListener = customEventListener;
    }

    public void setItemClickListener(OptionPickerListener.ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setCustomValueListener(OptionPickerListener.CustomValueListener customValueListener) {
        this.customValueListener = customValueListener;
    }

    public void setListener(OptionPickerListener optionPickerListener) {
        listener = optionPickerListener;
    }

    /**
     * Asks the listener whether the tap at pos may proceed. A result of 0, or no listener,
     * refuses. A result of -1, or 1 when isMultiple is set, first narrows the adapter to that
     * single row. Any nonzero result allows the tap.
     */
    @Override
    public boolean canSelect(ArrayList<StreamItem> items, int pos) {

        int result = 0;

        if (listener != null) {

            if (!isMultipleSelect) {
                result = listener.onItemsSelected(adapter.getItems());
            } else {

                result = listener.onValueSelected(
                        adapter.getItems().get(pos).getSelectionType()
                );

            }
        }

        if ((result == 1 && isMultiple) || result == -1) {
            adapter.selectOnly(pos);
        }

        return result != 0;
    }

    public void showToast(String statusMsg) {
        toastMessageView.setText(statusMsg);
        if (toastMessageView.getVisibility() != View.VISIBLE) {
            toastMessageView.setVisibility(View.VISIBLE);
        }

        if (toastHandler == null) {
            // The no-argument Handler binds to the looper of the thread that first calls this, and
            // the hide runs there.
            toastHandler = new Handler();
        }

        // One runnable is kept and reused so removeCallbacks below can cancel the pending hide;
        // each call therefore restarts the ten-second timer.
        if (hideToastRunnable == null) {
            hideToastRunnable = new Runnable() {
                @Override
                public void run() {
                    toastMessageView.setVisibility(View.GONE);
                }
            };
        }

        // Remove any existing callbacks
        toastHandler.removeCallbacks(hideToastRunnable);

        // Show the toast for 10 seconds
        toastHandler.postDelayed(hideToastRunnable, 10000); // 10000 ms = 10 seconds
    }

    @Override
    public void onSelectionChanged() {
        // The delete box is synced and the listener told before a possible dismiss, and the
        // adapter is redrawn last.
        syncDeleteCheck();
        notifySelection();
        dismissIfSingle();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onEditClicked(StreamItem item) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            readArguments(args);
        }
        // The ad manager is created per fragment and released in onDestroy.
        rewardedAdManager = new RewardedAdManager();
        rewardedAdManager.initialize(requireContext(), this, this);
        // Re-runs updateProVisibility whenever User reports a type change.
        observeUserType();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View dialogView = inflater.inflate(
                R.layout.bottom_list_layout,
                container, false
        );
        // context must be set before bindViews, which passes it to the remote-config lookup.
        context = getContext();
        bindViews(dialogView);
        setupViews();

        if (showEndLine) {
            dialogView.findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
        }

        return dialogView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rewardedAdManager.release(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Closes a still-open custom-value dialog so it does not outlive the fragment it calls
        // back into.
        if (customValueDialog != null && customValueDialog.isShowing()) {
            customValueDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (canAddCustomValue) {
            // Recomputed on every resume so a subscription or reward gained meanwhile hides the
            // label.
            proTextView.setVisibility(isSubscribed() || rewardedForCustomOption ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs when the dialog window appears. It forces the sheet fully expanded and, when
        // isMultiple is set, scrolls to the first checked row.
        getDialog().setOnShowListener(dialog -> {
            if (getDialog() == null)
                return;

            FrameLayout bottomSheet = getDialog().findViewById(com.arthenica.ffmpegkit.R.id.design_bottom_sheet);

            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            if (isMultiple)
                scrollToSelected();
        });
    }

    /**
     * Visibility is taken from isSubscribed() and the reward flag; the null check covers a type
     * change arriving before onCreateView binds the view.
     */
    private void updateProVisibility(User.Type userType) {
        if (canAddCustomValue) {
            if (proTextView != null)
                proTextView.setVisibility(isSubscribed() || rewardedForCustomOption ? View.GONE : View.VISIBLE);
        }
    }

    private void onPurchaseClick(String placement, boolean isFreeTrial, String purchaseId, View v) {
        AnalyticsHelper.getInstance().logEvent(getContext(), "purchase_button_clicked");
        purchasePromptContainer.setVisibility(View.GONE);
        // Opens the purchase screen in mode 1 when ads are enabled (the free-trial case) and 2
        // otherwise; the purchaseId argument receives the prompt subtitle.
        AppHelper.showPurchaseModule((AppCompatActivity) getContext(), placement, isFreeTrial ? 1 : 2);
        AppHelper.logPurchaseEvent(getContext(), purchaseId, true);
    }

    private void onWatchAdClick(RewardCallback callback, View v) {
        AnalyticsHelper.getInstance().logEvent(getContext(), "watch_ad_clicked");
        purchasePromptContainer.setVisibility(View.GONE);
        if (callback != null) callback.onWatchAd();
    }

    private void onCancelClick(RewardCallback callback, View v) {
        AnalyticsHelper.getInstance().logEvent(getContext(), "cancel_button_clicked");
        purchasePromptContainer.setVisibility(View.GONE);
        if (callback != null) callback.onCancel();
    }

    /**
     * A tap on the prompt's backdrop is handled like the close button.
     */
    private void onDismissClick(RewardCallback callback, View v) {
        AnalyticsHelper.getInstance().logEvent(getContext(), "cancel_button_clicked");
        purchasePromptContainer.setVisibility(View.GONE);
        if (callback != null) callback.onCancel();
    }

    private void setDeleteChecked(boolean checked) {
        // The listener hears the new mode before local state changes.
        if (listener != null) listener.onDeleteModeChanged(checked);

        deleteChecked = checked;
        // With both views disabled while checked, a tap cannot uncheck the box; syncDeleteCheck
        // unchecks it once something is selected.
        deleteCheckBox.setEnabled(!deleteChecked);
        deleteHintView.setEnabled(!deleteChecked);
    }

    // Re-enables custom value clicks after one second
    final void resetClickLock() {
        // Clears clickLocked one second after the caller set it, on the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clickLocked = Boolean.FALSE;
            }
        }, 1000L);
    }

    private void scrollToSelected() {
        if (items == null || recyclerView == null)
            return;
        // Only the first checked item is scrolled to; items is the argument list the adapter was
        // filled from.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isChecked()) {
                recyclerView.smoothScrollToPosition(i);
                break;
            }
        }
    }

    private void bindViews(View dialogView) {
        recyclerView = dialogView.findViewById(R.id.bottomListRecycler);
        bottomListHintView = dialogView.findViewById(R.id.bottom_list_hint);
        doneButton = dialogView.findViewById(R.id.btnDone);
        emptyItemsView = dialogView.findViewById(R.id.notItemtext);
        deleteHintView = dialogView.findViewById(R.id.bottom_delete_hint);
        bottomGroup = dialogView.findViewById(R.id.bottom_group);
        deleteCheckBox = dialogView.findViewById(R.id.bottom_delete_checkbox);
        warningView = dialogView.findViewById(R.id.warning_msg);
        toastMessageView = dialogView.findViewById(R.id.toastMessage);
        customValueView = dialogView.findViewById(R.id.custom_value);
        proTextView = dialogView.findViewById(R.id.pro_text);
        customEventButton = dialogView.findViewById(R.id.custom_event_button);
        customEventProView = dialogView.findViewById(R.id.custom_event_pro);
        buttonDividerView = dialogView.findViewById(R.id.customButtonDividerView);

        // customEventIcon is 0 when no icon argument was given, which leaves no start drawable.
        customEventButton.setCompoundDrawablesWithIntrinsicBounds(customEventIcon, 0, 0, 0);

        // Remote config picks the prompt layout: variant 1 uses the first container and any other
        // value the v2 one. Both must hold the ids bindPromptViews looks up.
        int activeCampaign = RemoteConfigManager.getInstance().getVcon1PurchaseScreenVariant(context);
        purchasePromptContainer = activeCampaign == 1 ? dialogView.findViewById(R.id.purchase_prompt_container) : dialogView.findViewById(R.id.purchase_prompt_container_v2);

        bindPromptViews(purchasePromptContainer);
    }

    private void setupViews() {
        doneButton.setOnClickListener(createDismissListener());

        if (title != null)
            bottomListHintView.setText(title);

        if (showWarningMessage) {
            warningView.setText(warningMessage);
            warningView.setVisibility(View.VISIBLE);
        }

        // An empty or missing list skips setupList, so the adapter stays null. onSelectionChanged,
        // addItem and syncDeleteCheck all need a non-empty list.
        if (items == null || items.size() == 0) {
            emptyItemsView.setText(emptyMessage);
            emptyItemsView.setVisibility(View.VISIBLE);
        } else {
            emptyItemsView.setVisibility(View.GONE);
            setupList();
        }

        // With isMultiple set a selection itself closes the sheet, so Done is not needed.
        if (isMultiple) {
            doneButton.setVisibility(View.GONE);
        }

        if (showDeleteButton) {
            if (deleteChecked) {
                deleteCheckBox.setChecked(true);
            }

            if (deleteText != null) {
                deleteHintView.setText(deleteText);
            }

            if (isMultipleSelect) {
                // Multi-select lists use a tick-mark style for the delete box.
                deleteCheckBox.setButtonDrawable(R.drawable.checkboxtickmarselector);
            }

        }

        // The custom value row's label and click handler depend on whether a resolution or an FPS
        // value is asked for.
        if (canAddCustomValue) {
            customValueView.setVisibility(View.VISIBLE);
            buttonDividerView.setVisibility(View.VISIBLE);
            proTextView.setVisibility(isSubscribed() && !rewardedForCustomOption ? View.GONE : View.VISIBLE);
            setupCustomValueButton(requestForResolution);
        }

        if (showCustomEvent) {
            customEventButton.setVisibility(View.VISIBLE);
            // The pro badge hides for subscribers or after a rewarded unlock.
            customEventProView.setVisibility(isSubscribed() || rewardedForCustomOption ? View.GONE : View.VISIBLE);
            customEventButton.setText(customEventTitle);
            customEventButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (customEventListener != null) customEventListener.onCustomEvent();
                }
            });
        }

    }

    private void setupCustomValueButton(boolean shouldRequestForResolution) {
        // The button text and the dialog mode both follow shouldRequestForResolution.
        customValueView.setText(getContext().getText(shouldRequestForResolution ? R.string.add_custom_resolution_underlined : R.string.add_custom_fps_underlined));

        customValueView.setOnClickListener(new CustomValueClickListener(this, shouldRequestForResolution));

    }

    final boolean isSubscribed() {
        return User.instance.getType() == User.Type.SUBSCRIBED;
    }

    final void showCustomValueDialog(boolean shouldRequestForResolution) {
        // No dialog is built once the fragment is leaving or not attached, since the dialog needs
        // its context and fields.
        if (!isAdded() || isRemoving() || isDetached()) {
            return;
        }
        View dialogView = getLayoutInflater().inflate(R.layout.custom_resolution_layout, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
        dialogBuilder.setView(dialogView);
        // Not cancelable, so only Cancel or a valid OK closes it.
        dialogBuilder.setCancelable(false);
        // The positive button gets no listener here. CustomValueDialogShowListener later replaces
        // its click handling, so the dialog closes only when validation passes.
        dialogBuilder.setPositiveButton(getResources().getString(R.string.ok), null);
        dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        customValueDialog = dialogBuilder.create();
        // getWindow() can return null, hence the catch; the keyboard is asked to open on show.
        try {
            customValueDialog
                    .getWindow()
                    .setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        customValueDialog.setOnShowListener(new CustomValueDialogShowListener(this, shouldRequestForResolution));
        customValueDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cleared so onDetach does not try to dismiss a closed dialog.
                customValueDialog = null;
            }
        });
        customValueDialog
                .show();
    }


    /**
     * Attached only to the field that has focus, because the focus listeners move it. Text set on
     * the other field therefore does not trigger it back.
     */
    TextWatcher lengthTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Five or more characters flag the focused field and skip the ratio update.
            // focusedHeightField is always the field being typed into and focusedWidthField the
            // other one, whichever side each is.
            if (s.length() >= 5) {
                focusedHeightField.setError("Too Long");
            } else if (!isBatchProcess && aspectRatioCheckBox != null && aspectRatioCheckBox.isChecked()) {
                String value = String.valueOf(s);
                String newHeight = formatCustomValue(value, widthFieldFocused);
                focusedWidthField.setText(newHeight);
            }

        }
    };
    /**
     * Written by AspectRatioCheckListener; the confirm and focus listeners read the checkbox
     * itself.
     */
    boolean aspectRatioChecked = true;
    CheckBox aspectRatioCheckBox;
    EditText focusedWidthField;
    EditText focusedHeightField;
    /**
     * True while the width field has focus; passed to formatCustomValue to choose which side is
     * computed.
     */
    boolean widthFieldFocused = false;

    final void showPurchasePrompt(boolean showWatchAd,
                            final boolean showUnlockAllButton,
                            final boolean shouldIncludeVideo,
                            String title, String subTitle, String placement, RewardCallback callback) {


        AnalyticsHelper.getInstance().logPurchasePromptShown(getContext(), placement);
        RemoteConfigManager.getInstance().initRemoteConfig(requireActivity());
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - AppConstants.lastCheckTime;
        boolean isToday = false, isTomorrow = false, validWaitTime = true;

        // Check if waiting time is configured and last check time is valid
        if (shouldIncludeVideo && RemoteConfigManager.getInstance().isCanRewardOnAppShare(getContext()) && AppConstants.lastCheckTime != -1) {
            if (diff < 24 * 60 * 60 * 1000) {
                // If less than 24 hours, set isToday to false
                isToday = false;
            } else if (diff == 24 * 60 * 60 * 1000) {
                // If exactly 24 hours, set isToday to true (today)
                isToday = true;
            } else {
                // If greater than 24 hours, set isTomorrow to true
                isTomorrow = true;
            }

            if (isTomorrow) {
                validWaitTime = false;
            } else validWaitTime = !isToday;
        }

        // Chooses the free-trial or purchase hint and the purchase-screen mode.
        boolean isFreeTrialEligible = AppHelper.isAdsEnabled(getContext());

        // If any of these prompt views is missing from the chosen layout, nothing is shown and the
        // callback is never reached.
        if (purchasePromptContainer != null && promptTitleView != null && promptSubtitleView != null && promptHintView != null && watchAdButtonLayout != null && purchaseButtonLayout != null) {
            promptTitleView.setText(title);
            promptHintView.setText(getString(isFreeTrialEligible ? R.string.free_trial : R.string.purchase));
            // An empty subtitle keeps whatever text the view already had.
            if (subTitle != null && !subTitle.isEmpty()) {
                promptSubtitleView.setText(subTitle);
            }

            // The subtitle is shown only together with the watch-ad button.
            if (showWatchAd)
            {
                promptSubtitleView.setVisibility(View.VISIBLE);
                watchAdButtonLayout.setVisibility(View.VISIBLE);
            } else {
                promptSubtitleView.setVisibility(View.GONE);
                watchAdButtonLayout.setVisibility(View.GONE);
            }
            // Every prompt button hides the container. Watch-ad forwards to the callback's
            // onWatchAd, and close or backdrop to onCancel.
            purchaseButtonLayout.setOnClickListener(v -> onPurchaseClick(placement, isFreeTrialEligible, subTitle, v));
            watchAdButtonLayout.setOnClickListener(v -> onWatchAdClick(callback, v));
            if (promptCloseButton != null) promptCloseButton.setOnClickListener(v -> onCancelClick(callback, v));
            purchasePromptContainer.setOnClickListener(v -> onDismissClick(callback, v));

            promptTitleView.setVisibility(View.VISIBLE);

            Animation slideUpAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up_slow);
            purchasePromptContainer.setVisibility(View.VISIBLE);
            purchasePromptContainer.startAnimation(slideUpAnim);
            AppHelper.logPurchaseEvent(getContext(), subTitle, false);
        }
    }

    private void setupList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Adapter settings are applied before any items are added.
        adapter = new BottomListAdapter(requireContext(), itemType, useRadioButtons);
        adapter.setResolutionLabels(useOriginalName);
        adapter.setNameLabels(showTitleAndLanguage);
        adapter.setShowExtra(showDivider);
        adapter.setListener(this);
        adapter.setDefaultIndex(defaultIndex);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        if (items != null) {

            adapter.addItems(items);

            // Delete controls are set up only for a non-empty list, since setupList runs only
            // then.
            if (showDeleteButton) {
                setupDeleteCheckBox();
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void setupDeleteCheckBox() {

        bottomGroup.setVisibility(View.VISIBLE);
        // CompoundButton toggles before it delivers the click, so deleteChecked is already updated
        // here; a checked box selects every item.
        deleteCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteChecked) {
                    adapter.selectAll(true);
                }
            }
        });

        // Set before the change listener is attached, so the initial state does not call
        // onDeleteModeChanged.
        if (deleteChecked) {
            deleteCheckBox.setChecked(true);
        }

        deleteCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        setDeleteChecked(isChecked);
                    }
                });

        deleteHintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCheckBox.setChecked(!deleteCheckBox.isChecked());

                if (deleteChecked) {
                    adapter.selectAll(true);
                }
            }
        });
    }

    /**
     * Returns the other side of a resolution at the source ratio, rounded down to an even number.
     * With widthFieldFocused the value is a width and the result is value * H / W; otherwise it is
     * a height and the result is value * W / H. A parse failure, a zero side or a missing
     * originalResolution yields an empty string.
     */
    final String formatCustomValue(String value, boolean widthFieldFocused) {
        try {
            int val = Integer.parseInt(value);
            int newVal;
            if (widthFieldFocused) {
                // Here width holds the source height and height the source width, so the shared
                // formula yields value * H / W.
                int width = Integer.parseInt(originalResolution.getHeight());
                int height = Integer.parseInt(originalResolution.getWidth());
                newVal = val * width / height;
            } else {
                int width = Integer.parseInt(originalResolution.getWidth());
                int height = Integer.parseInt(originalResolution.getHeight());
                newVal = val * width / height;
            }
            // Clearing the lowest bit rounds down to even: a height of 721 on 1920x1080 gives 1281
            // after integer division, then 1280.
            newVal = newVal & ~1;
            return String.valueOf(newVal);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Matches width and height case-insensitively against each item's resolution; any exception,
     * such as a null list or resolution, counts as no duplicate.
     */
    final boolean hasDuplicateResolution(String width, String height) {
        try {
            for (int i = 0; i < items.size(); i++) {
                Resolution resolution = items.get(i).getResolution();
                if (resolution.getHeight().equalsIgnoreCase(height) && resolution.getWidth()
                        .equalsIgnoreCase(width)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Builds the message for a rejected value, and later checks overwrite earlier ones. '8002'
     * gives too_high_res, '1081' gives enter_even_value and 'abc' gives the generic invalid
     * message. A duplicate name shows already_added unless a numeric rule also matches.
     */
    final String getCustomValueError(boolean shouldRequestForResolution, String value) {
        String msg = getResources().getString(shouldRequestForResolution ? R.string.invalid_resolution : R.string.invalid_fps);
        if (hasDuplicateValue(value)) {
            msg = getResources().getString(R.string.already_added);
        }
        if (value.matches("^\\d{1,4}$")) {
            int valueInt = Integer.parseInt(value);
            if (shouldRequestForResolution && valueInt > 8000) {
                msg = getResources().getString(R.string.too_high_res);
            } else if (shouldRequestForResolution && valueInt % 2 != 0) {
                msg = getResources().getString(R.string.enter_even_value);
            }
        }
        return msg;
    }

    /**
     * Compares against item names case-insensitively; a null list or any failure counts as no
     * duplicate.
     */
    final boolean hasDuplicateValue(String value) {
        try {
            for (int i = 0; i < items.size(); i++) {
                if (value.equalsIgnoreCase(items.get(i).getName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    final boolean isValidFps(String value) {
        if (hasDuplicateValue(value)) {
            return false;
        }
        // Accepts up to three digits, optionally with up to three decimals: '30' and '29.97' pass,
        // '1000' and '.5' do not.
        return value.matches("^\\d{1,3}$") || value.matches("^\\d{1,3}\\.\\d{1,3}$");
    }

    /**
     * A blank value counts as valid so a side can be left for aspect-ratio auto. Otherwise it must
     * be one to four digits, even and at most 8000: '1280' passes, '1281' and '9000' fail.
     */
    final boolean isValidValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return true;
        }
        if (value.matches("^\\d{1,4}$")) {
            int valueInt = Integer.parseInt(value);
            return valueInt % 2 == 0 && valueInt <= 8000;
        }
        return false;
    }

    /**
     * Returns the smaller side as text, e.g. 1920 and 1080 give '1080'; a blank or non-numeric
     * side gives an empty string.
     */
    final String minOfValues(String height, String width) {
        try {
            return String.valueOf(Math.min(Integer.parseInt(height), Integer.parseInt(width)));
        } catch (Exception e) {
            return "";
        }
    }

    final void addItem(StreamItem item) {
        // In batch mode with aspect ratio on, a blank side is stored as -1; if both are blank only
        // the width is set.
        if (requestForResolution && isBatchProcess && aspectRatioCheckBox.isChecked()) {
            if (TextUtils.isEmpty(item.getResolution().getWidth())) {
                item.getResolution().setWidth("-1");

            } else if (TextUtils.isEmpty(item.getResolution().getHeight())) {
                item.getResolution().setHeight("-1");
            }
        }
        // New items go to the top of the list; this needs the adapter from setupList.
        adapter.getItems().add(0, item);
        adapter.notifyDataSetChanged();
        adapter.onItemAdded(0);
    }

    private void syncDeleteCheck() {
        if (!showDeleteButton)
            return;

        int selectedListSize = adapter.countSelected();

        // With nothing selected, the delete mode is turned on and selectOnly(-1) is applied; any
        // selection turns it off.
        if (selectedListSize == 0) {
            deleteCheckBox.setChecked(true);
            adapter.selectOnly(-1);
        } else deleteCheckBox.setChecked(false);
    }

    private void dismissIfSingle() {
        // Dismisses only when isMultiple is set.
        if (isMultiple) dismiss();
    }

    private void notifySelection() {
        if (listener == null || adapter == null) {
            return;
        }
        // In per-item mode the first checked item's selection type is confirmed; otherwise the
        // whole list goes to the listener.
        if (isMultipleSelect) {
            for (StreamItem item : adapter.getItems()) {
                if (item.isChecked()) {
                    listener.onValueConfirmed(item.getSelectionType());
                    break;
                }
            }
        } else {
            listener.onItemsConfirmed(adapter.getItems());
        }
    }

    private View.OnClickListener createDismissListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
    }

    private void readArguments(Bundle args) {
        // ismultiple defaults to true here, unlike the field's initial false.
        isMultiple = args.getBoolean("ismultiple", true);
        showDeleteButton = args.getBoolean("deletebutton", false);
        deleteChecked = args.getBoolean("deletestatus", false);
        showEndLine = args.getBoolean("endline", false);
        useOriginalName = args.getBoolean("originalname", true);
        showTitleAndLanguage = args.getBoolean("showTitleAndLanguage", false);
        showDivider = args.getBoolean("divider", true);
        useRadioButtons = args.getBoolean("radiobutton", false);
        itemType = args.getString("type", "");
        deleteText = args.getString("deletetext");
        title = args.getString("title");
        defaultIndex = args.getInt("default", -1);
        isMultipleSelect = args.getBoolean("multiple", false);
        // The list and original_resolution arrive as Serializable; either may be null when absent.
        items = (ArrayList<StreamItem>) args.getSerializable("data");
        showWarningMessage = args.getBoolean("showWarningMessage", false);
        warningMessage = args.getString("warningMessage", "");
        canAddCustomValue = args.getBoolean("canAddCustomValue", false);
        requestForResolution = args.getBoolean("requestForResolution", false);
        if (args.getString("emptymessage") != null) {
            emptyMessage = args.getString("emptymessage");
        }
        showCustomEvent = args.getBoolean("custom_event", false);
        // Keeps 'Add' when no title is given.
        customEventTitle = args.getString("custom_event_title", customEventTitle);
        customEventIcon = args.getInt("custom_event_icon", 0);
        originalResolution = (Resolution) args.getSerializable("original_resolution");
        isBatchProcess = args.getBoolean("is_batch_process");
        rewardedForCustomOption = args.getBoolean("is_rewarded_for_custom_option", false);
    }

    private void observeUserType() {
        User.instance.observe(this, this::updateProVisibility);
    }

    void bindPromptViews(View dialogView) {
        // The lookups run inside the chosen prompt container, so these ids are resolved per layout
        // variant.
        purchaseButtonLayout = dialogView.findViewById(R.id.btn_purchase);
        watchAdButtonLayout = dialogView.findViewById(com.draranor.video_converter_compressor.R.id.btn_watch_ad);
        promptTitleView = dialogView.findViewById(com.draranor.video_converter_compressor.R.id.tv_purchase_prompt_title);
        promptCloseButton = (ImageButton) dialogView.findViewById(com.draranor.video_converter_compressor.R.id.ib_close_btn);
        promptSubtitleView = dialogView.findViewById(com.draranor.video_converter_compressor.R.id.tv_purchase_prompt_subtitle);
        promptHintView = dialogView.findViewById(com.draranor.video_converter_compressor.R.id.tv_purchase_hint);
    }
}
