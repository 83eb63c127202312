/*
 * Lets the user choose which audio tracks are enabled and shows or clears an external audio file.
 * onCreateView binds the views and the adapter first, then reads the list and an optional file
 * path from the arguments. Checkbox changes come back through onAudioChanged. The done and add
 * buttons report to a RalleTiaListener and then pop the back stack, close only pops it, and remove
 * clears the path, reports it and keeps the screen open. The listener must be set from outside,
 * and the screen reports itself to ScreenNavStats on create and on resume.
 */
package app.ralletia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager.module.media.info.AudioInfo;
import com.draranor.audio_video_manager.module.media.util.FileNameUtils;
import com.draranor.video_converter_compressor.R;

import app.dialogutils.ScreenNavStats;

import java.util.ArrayList;

public class RalleTiaFragment extends Fragment implements RalleTiaAdapter.AudioChangeListener,
        View.OnClickListener{

    /**
     * Set in onCreateView; closeEditor uses it to reach the activity's fragment manager.
     */
    FragmentActivity hostActivity;
    RalleTiaAdapter audioAdapter;
    private RecyclerView audioList;
    private TextView doneButton, nameView, addButton;
    private CardView externalAudioCard;
    private ImageButton removeButton, closeButton;
    private String externalFilePath;
    /**
     * The same list object goes to the adapter and back to the listener, so checkbox edits appear
     * in what the listener receives.
     */
    private ArrayList<AudioInfo> audioInfoList;
    private RalleTiaListener listener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenNavStats.logScreenNavigation(getContext(), "RalleTiaFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenNavStats.logScreenNavigation(getContext(), "RalleTiaFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio_edit_fragment, container, false);
        getContext();
        hostActivity = getActivity();
        bindViews(view);
        // Must follow bindViews, because readArguments writes into nameView, externalAudioCard and
        // audioAdapter.
        readArguments(getArguments());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void bindViews(View root) {
        closeButton = root.findViewById(R.id.closeBtn);
        doneButton = root.findViewById(R.id.doneBtn);
        nameView = root.findViewById(R.id.externalAudioName);
        addButton = root.findViewById(R.id.addExternalAudioBtn);
        removeButton = root.findViewById(R.id.removeExternalAudio);
        externalAudioCard = root.findViewById(R.id.externalAudioCard);


        audioList = root.findViewById(R.id.recyclerView);
        audioAdapter = new RalleTiaAdapter(getContext());
        audioAdapter.setListener(this);
        audioList.setAdapter(audioAdapter);

        removeButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onAudioChanged(AudioInfo audioInfo) {
        // Puts the item back at the index where it was found; the adapter already changed that
        // same object, so the list already reflects the change.
        int pos = audioInfoList.indexOf(audioInfo);
        audioInfoList.set(pos, audioInfo);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.doneBtn:
                finishEditing();
                break;
            case R.id.addExternalAudioBtn:
                addExternalAudio();
                break;
            case R.id.removeExternalAudio:
                removeExternalAudio();
                break;
            case R.id.closeBtn:
                closeEditor();
                break;
        }
    }

    public void addExternalAudio() {
        // Without a listener, these actions do nothing, not even closing.
        if(listener == null) return;
        listener.onAudioListSaved(audioInfoList);
        closeEditor();

    }

    public void closeEditor() {
        // Pops only when an entry exists, so closing has an effect only if this screen was added
        // through a back-stack transaction.
        if (hostActivity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            hostActivity.getSupportFragmentManager().popBackStack();
        }
    }

    public void finishEditing() {
        if(listener == null) return;
        listener.onExternalAudioSaved(audioInfoList, externalFilePath);
        closeEditor();
    }

    public void removeExternalAudio() {
        if(listener == null) return;
        // The path is cleared before reporting, so the listener receives null.
        this.externalFilePath = null;
        externalAudioCard.setVisibility(View.GONE);
        listener.onExternalAudioSaved(audioInfoList, externalFilePath);
    }

    public void readArguments(Bundle args) {
        // The arguments must hold the list under this key; getString returns null when no path was
        // passed, which hides the card.
        audioInfoList = (ArrayList<AudioInfo>) args.getSerializable("AUDIO_INFO_LIST");
        this.externalFilePath = args.getString("EXTERNAL_FILE_PATH");
        if(externalFilePath != null) {
            nameView.setText(FileNameUtils.getFileName(externalFilePath));
            externalAudioCard.setVisibility(View.VISIBLE);
            externalAudioCard.setEnabled(false);
        } else {
            externalAudioCard.setVisibility(View.GONE);
            externalAudioCard.setEnabled(true);
        }

        audioAdapter.setItems(audioInfoList);
    }

    public void setListener(RalleTiaListener listener) {
        this.listener = listener;
    }



    public interface RalleTiaListener {
        void onAudioListSaved(ArrayList<AudioInfo> audioInfoList);

        void onExternalAudioSaved(ArrayList<AudioInfo> audioInfoList, String filePath);
    }
}
