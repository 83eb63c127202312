/*
 * Lets the user pick one aspect ratio from a fixed set of options and reports the choice through
 * the default EventBus. The caller builds the dialog with newInstance, which stores the current
 * ratio and whether the "original" option is allowed in the fragment arguments. onCreate prepares
 * the bus and the event-source factory, and onCreateDialog then reads the arguments, inflates the
 * layout, wires the buttons and highlights the current ratio. Any click on a ratio's icon or its
 * check mark dismisses the dialog and posts an AspectRatioEvent.
 */
package app.ui.dialog.aspectratio;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.draranor.audio_video_manager._enum.AspectRatio;
import com.draranor.audio_video_manager.dialog.common.BaseDialogFragment;
import com.draranor.video_converter_compressor.R;

import org.greenrobot.eventbus.EventBus;

import app.core.common.dialog.DialogManager;
import app.dialogutils.ScreenNavStats;

public class AspectRatioDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Argument key for the preselected ratio, stored as the enum constant's name and restored with
     * AspectRatio.valueOf in onCreateDialog.
     */
    private static final String ARG_SELECT_RATIO = "ARG_SELECT_RATIO";
    private static final String ARG_CAN_KEEP_ORIGINAL_RATIO = "ARG_CAN_KEEP_ORIGINAL_RATIO";
    protected EventBus eventBus;
    /**
     * Builds the source object attached to each posted event; created in onCreate from the host
     * activity's fragment manager.
     */
    protected DialogManager eventSourceFactory;

    /**
     * Each ratio has an icon button here and a matching check button in the next group; both lead
     * to the same ratio in onClick.
     */
    private ImageButton ratio16By9Button,
            ratio1By1Button,
            ratio9By16Button,
            ratio4By3Button,
            ratio4By5Button,
            ratio2By1Button,
            ratio1By2Button,
            originalRatioButton;

    private TextView originalHintView;

    private ImageButton checkRatio16By9Button,
            checkRatio1By1Button,
            checkRatio9By16Button,
            checkRatio4By3Button,
            checkRatio4By5Button,
            checkRatio2By1Button,
            checkRatio1By2Button,
            checkOriginalRatioButton;
    /**
     * Boxed flag, so it is null until onCreateDialog reads it from the arguments; bindViews
     * unboxes it and would throw if it ran first.
     */
    private Boolean canKeepOriginalRatio;

    /**
     * The ratio travels as its name string, so selectedRatio must not be null: name() on null
     * throws before the dialog exists. The bundle size is only a capacity hint; two entries are
     * stored.
     */
    public static AspectRatioDialog newInstance(AspectRatio selectedRatio, boolean canKeepOriginalRatio) {
        AspectRatioDialog f = new AspectRatioDialog();
        Bundle bd = new Bundle(4);
        bd.putString(ARG_SELECT_RATIO, selectedRatio.name());
        bd.putBoolean(ARG_CAN_KEEP_ORIGINAL_RATIO, canKeepOriginalRatio);
        f.setArguments(bd);
        return f;
    }

    /**
     * Asks the dialog to close first and then posts, so subscribers get the chosen ratio together
     * with a source built from this fragment.
     */
    private void postRatioSelection(AspectRatio aspectRatio) {
        dismiss();
        eventBus.post(new AspectRatioEvent(eventSourceFactory.createEventSource(this), aspectRatio));
    }

    /**
     * Looks up every view in the inflated layout, so it must run after setContentView; a missing
     * id gives null and the setOnClickListener calls below then throw.
     */
    private void bindViews(Dialog dialog) {
        ratio16By9Button = dialog.findViewById(R.id.ib_16_9);
        ratio1By1Button = dialog.findViewById(R.id.ib_1_1);
        ratio9By16Button = dialog.findViewById(R.id.ib_9_16);
        ratio4By3Button = dialog.findViewById(R.id.ib_4_3);
        ratio4By5Button = dialog.findViewById(R.id.ib_4_5);
        ratio2By1Button = dialog.findViewById(R.id.ib_2_1);
        ratio1By2Button = dialog.findViewById(R.id.ib_1_2);
        originalRatioButton = dialog.findViewById(R.id.ib_original);

        checkRatio16By9Button = dialog.findViewById(R.id.ib_check_16_9);
        checkRatio1By1Button = dialog.findViewById(R.id.ib_check_1_1);
        checkRatio9By16Button = dialog.findViewById(R.id.ib_check_9_16);
        checkRatio4By3Button = dialog.findViewById(R.id.ib_check_4_3);
        checkRatio4By5Button = dialog.findViewById(R.id.ib_check_4_5);
        checkRatio2By1Button = dialog.findViewById(R.id.ib_check_2_1);
        checkRatio1By2Button = dialog.findViewById(R.id.ib_check_1_2);
        checkOriginalRatioButton = dialog.findViewById(R.id.ib_check_original);

        // All sixteen buttons share this fragment as their listener; onClick tells them apart by
        // view id.
        ratio16By9Button.setOnClickListener(this);
        ratio1By1Button.setOnClickListener(this);
        ratio9By16Button.setOnClickListener(this);
        ratio4By3Button.setOnClickListener(this);
        ratio4By5Button.setOnClickListener(this);
        ratio2By1Button.setOnClickListener(this);
        ratio1By2Button.setOnClickListener(this);
        originalRatioButton.setOnClickListener(this);
        checkRatio16By9Button.setOnClickListener(this);
        checkRatio1By1Button.setOnClickListener(this);
        checkRatio9By16Button.setOnClickListener(this);
        checkRatio4By3Button.setOnClickListener(this);
        checkRatio4By5Button.setOnClickListener(this);
        checkRatio2By1Button.setOnClickListener(this);
        checkRatio1By2Button.setOnClickListener(this);
        checkOriginalRatioButton.setOnClickListener(this);

        originalHintView = dialog.findViewById(R.id.tv_hint_original);
        // Hide original ratio
        if (!canKeepOriginalRatio) {
            originalRatioButton.setVisibility(View.GONE);
            checkOriginalRatioButton.setVisibility(View.GONE);
            originalHintView.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps in the active drawables for only the given ratio's icon and check mark; every other
     * button keeps the image set in the layout, so this relies on being called once on a fresh
     * dialog. For example, RATIO_4_3 activates the 4:3 icon and the 4:3 check mark.
     */
    private void showSelectedRatio(AspectRatio selectedRatio) {
        ImageButton activeCheckButton;
        switch (selectedRatio) {
            case RATIO_16_9:
                ratio16By9Button.setImageResource(R.drawable.ic_ratio_icon_16_9_active);
                activeCheckButton = checkRatio16By9Button;
                break;
            case RATIO_1_1:
                ratio1By1Button.setImageResource(R.drawable.ic_ratio_icon_1_1_active);
                activeCheckButton = checkRatio1By1Button;
                break;
            case RATIO_9_16:
                ratio9By16Button.setImageResource(R.drawable.ic_ratio_icon_9_16_active);
                activeCheckButton = checkRatio9By16Button;
                break;
            case RATIO_4_3:
                ratio4By3Button.setImageResource(R.drawable.ic_ratio_icon_4_3_active);
                activeCheckButton = checkRatio4By3Button;
                break;
            case RATIO_4_5:
                ratio4By5Button.setImageResource(R.drawable.ic_ratio_icon_4_5_active);
                activeCheckButton = checkRatio4By5Button;
                break;
            case RATIO_2_1:
                ratio2By1Button.setImageResource(R.drawable.ic_ratio_icon_2_1_active);
                activeCheckButton = checkRatio2By1Button;
                break;
            case RATIO_1_2:
                ratio1By2Button.setImageResource(R.drawable.ic_ratio_icon_1_2_active);
                activeCheckButton = checkRatio1By2Button;
                break;
            case RATIO_ORIGINAL:
                originalRatioButton.setImageResource(R.drawable.ic_ratio_icon_original_active);
                activeCheckButton = checkOriginalRatioButton;
                break;
            // A constant with no case here leaves every button unchanged, and the return skips the
            // check-mark update because activeCheckButton was never set.
            default:
                return;
        }
        activeCheckButton.setImageResource(R.drawable.ic_ratio_icon_check_active);
    }

    @Override
    public void onClick(View v) {
        // Both the icon id and the check id of a ratio fall through to the same case; for example,
        // a tap on ib_check_9_16 yields RATIO_9_16 exactly as a tap on ib_9_16 does.
        int viewId = v.getId();
        AspectRatio aspectRatio = null;
        switch (viewId) {
            case R.id.ib_16_9:
            case R.id.ib_check_16_9:
                aspectRatio = AspectRatio.RATIO_16_9;
                break;
            case R.id.ib_1_1:
            case R.id.ib_check_1_1:
                aspectRatio = AspectRatio.RATIO_1_1;
                break;
            case R.id.ib_9_16:
            case R.id.ib_check_9_16:
                aspectRatio = AspectRatio.RATIO_9_16;
                break;
            case R.id.ib_4_3:
            case R.id.ib_check_4_3:
                aspectRatio = AspectRatio.RATIO_4_3;
                break;
            case R.id.ib_4_5:
            case R.id.ib_check_4_5:
                aspectRatio = AspectRatio.RATIO_4_5;
                break;
            case R.id.ib_2_1:
            case R.id.ib_check_2_1:
                aspectRatio = AspectRatio.RATIO_2_1;
                break;
            case R.id.ib_1_2:
            case R.id.ib_check_1_2:
                aspectRatio = AspectRatio.RATIO_1_2;
                break;
            case R.id.ib_original:
            case R.id.ib_check_original:
                aspectRatio = AspectRatio.RATIO_ORIGINAL;
                break;
            // Clicks from any other view post nothing and leave the dialog open.
            default:
                return;
        }
        postRatioSelection(aspectRatio);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenNavStats.logScreenNavigation(getContext(), "AspectRatioDialog");
        eventBus = EventBus.getDefault();
        eventSourceFactory = new DialogManager(requireActivity().getSupportFragmentManager());
    }

    @NonNull
    @Override
    public final Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Both values read below come only from the arguments, so a dialog made without
        // newInstance fails here at once.
        if (getArguments() == null) {
            throw new IllegalStateException(
                    "arguments mustn't be null");
        }
        canKeepOriginalRatio = getArguments().getBoolean(ARG_CAN_KEEP_ORIGINAL_RATIO);
        Dialog dialog = new Dialog(requireContext());
        dialog.setContentView(R.layout.layout_dialog_aspect_ratio);
        // The transparent window background leaves only the layout's own drawing visible, and the
        // width fills the screen while the height follows the content.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        bindViews(dialog);

        // valueOf throws if the stored name matches no AspectRatio constant, so the string must
        // have come from name() in newInstance.
        AspectRatio selectedRatio = AspectRatio.valueOf(getArguments().getString(ARG_SELECT_RATIO));
        showSelectedRatio(selectedRatio);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenNavStats.logScreenNavigation(getContext(), "AspectRatioDialog");
    }
}
