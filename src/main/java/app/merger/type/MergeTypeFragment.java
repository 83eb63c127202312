/*
 * Screen for choosing how merged files are laid out: one after another, side by side, or top and
 * bottom. The arguments supply the file count and the current type. onCreateView binds three rows
 * and three radio buttons to one click handler and checks the radio for the current type. Taps are
 * mapped to a type and reported to the MergeTypeListener. The two stacked layouts are offered only
 * for exactly two files; otherwise the previous radio is re-checked and a toast explains why.
 */
package app.merger.type;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.draranor.audio_video_manager._enum.MergeType;
import com.draranor.video_converter_compressor.R;

import app.dialogutils.AppHelper;
import app.dialogutils.ScreenNavStats;

public class MergeTypeFragment extends Fragment implements View.OnClickListener {

    /**
     * Each option has a tappable row and its own radio button, and both go to onClick.
     */
    LinearLayout sequentialLayout;
    LinearLayout sideBySideLayout;
    LinearLayout topBottomLayout;

    RadioButton sequentialRadio;
    RadioButton topDownRadio;
    RadioButton sideBySideRadio;

    @Nullable
    private MergeTypeListener listener;
    /**
     * Type read from the arguments. The select methods report new choices to the listener without
     * changing this field, so it keeps the value restored at creation.
     */
    private MergeType mergeType;

    /**
     * The default of 2 keeps stacked layouts available until restoreState overwrites it; getInt
     * gives 0 when the key is absent.
     */
    int fileCount = 2;

    /**
     * Captured in onCreateView for the toasts; null before then.
     */
    FragmentActivity activity;



    /*--------------------------------------------------------------------------------------------*
     * Private Methods
     *--------------------------------------------------------------------------------------------*/

    private void bindViews(View rootView) {
        sideBySideLayout = rootView.findViewById(R.id.sideBySide);
        topBottomLayout = rootView.findViewById(R.id.topBottom);
        sequentialLayout = rootView.findViewById(R.id.sequentially);

        sideBySideRadio = rootView.findViewById(R.id.radioSideBySide);
        sequentialRadio = rootView.findViewById(R.id.radioSequential);
        topDownRadio = rootView.findViewById(R.id.radioTopDown);

        sideBySideLayout.setOnClickListener(this);
        topBottomLayout.setOnClickListener(this);
        sequentialLayout.setOnClickListener(this);

        sideBySideRadio.setOnClickListener(this);
        sequentialRadio.setOnClickListener(this);
        topDownRadio.setOnClickListener(this);
    }

    private void restoreState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // For example, a FILE_COUNT of 3 makes both stacked options fall back with a toast.
        fileCount = bundle.getInt("FILE_COUNT");
        mergeType = (MergeType) bundle.getSerializable("MERGER_TYPE");
        // A missing or null type defaults to sequential, so one radio is checked from the start.
        if (mergeType == null) {
            mergeType = MergeType.SEQUENTIAL;
        }
        updateSelection(mergeType);
    }

    @Override
    public void onClick(View view) {
        // Row ids and radio ids map to the same action, so a tap anywhere in an option behaves the
        // same.
        switch (view.getId()) {

            case R.id.sequentially:
            case R.id.radioSequential:
                selectSequential();
                break;
            case R.id.radioSideBySide:
            case R.id.sideBySide:
                selectSideBySide();
                break;
            case R.id.radioTopDown:
            case R.id.topBottom:
                selectTopBottom();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenNavStats.logScreenNavigation(getContext(), "MergerTypeFragment");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mergert_type_selector, container, false);
        activity = getActivity();
        bindViews(rootView);
        // Runs after bindViews because updateSelection writes to the radios.
        restoreState(getArguments());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenNavStats.logScreenNavigation(getContext(), "MergerTypeFragment");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


     /*--------------------------------------------------------------------------------------------*
     * Public Methods
     *--------------------------------------------------------------------------------------------*/

    public void selectSequential() {
        // Sequential has no file-count limit, so it is reported whenever a listener is set.
        if (listener != null) {
            listener.onMergeTypeSelected(MergeType.SEQUENTIAL);
        }
    }

    public void selectSideBySide() {
        // Stacked layouts need exactly two inputs; a count of 1 or 3 both take the else branch.
        if (fileCount == 2) {
            if (listener != null) {
                listener.onMergeTypeSelected(MergeType.SIDE_BY_SIDE);
            }
        } else {
            // A tapped radio has already checked itself, so re-applying the stored type restores
            // the previous check mark.
            updateSelection(mergeType);
            AppHelper.showToast(activity, getString(R.string.merger_hstack_unavailable), Toast.LENGTH_SHORT);
        }
    }

    public void selectTopBottom() {
        if (fileCount == 2) {
            if (listener != null) {
                listener.onMergeTypeSelected(MergeType.TOP_BOTTOM);
            }
        } else {
            updateSelection(mergeType);
            AppHelper.showToast(activity, getString(R.string.merger_vstack_unavailable), Toast.LENGTH_SHORT);
        }
    }

    public void setListener(@Nullable MergeTypeListener listener) {
        this.listener = listener;
    }

    public void updateSelection(MergeType mergeType) {
        // Null leaves the radios as they are.
        if (mergeType == null) {
            return;
        }

        // Clearing all three first leaves a single radio checked, since the checks are set by hand
        // here.
        sideBySideRadio.setChecked(false);
        topDownRadio.setChecked(false);
        sequentialRadio.setChecked(false);

        RadioButton targetRadio;
        switch (mergeType) {

            case SEQUENTIAL:
                targetRadio = sequentialRadio;
                break;
            case SIDE_BY_SIDE:
                targetRadio = sideBySideRadio;
                break;
            case TOP_BOTTOM:
                targetRadio = topDownRadio;
                break;
            // An unlisted enum value leaves all three unchecked.
            default:
                return;
        }
        targetRadio.setChecked(true);
    }

    /*--------------------------------------------------------------------------------------------*
     * Public Interfaces
     *--------------------------------------------------------------------------------------------*/

    public interface MergeTypeListener {

        void onMergeTypeSelected(MergeType newMergeType);
    }


}
