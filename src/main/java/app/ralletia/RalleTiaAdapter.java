/*
 * Binds a list of AudioInfo to rows that show the file name and a checkbox, where checked means
 * the audio is not disabled. Toggling a checkbox writes the flag back onto the same AudioInfo
 * object and reports it to the listener, which must be set before the first toggle. Entries with
 * no streams show an unchecked, disabled box.
 */
package app.ralletia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager.module.media.info.AudioInfo;
import com.draranor.video_converter_compressor.R;

import java.util.ArrayList;
import java.util.List;

public class RalleTiaAdapter extends RecyclerView.Adapter<RalleTiaAdapter.RalleTiaHolder> {

    private List<AudioInfo> items = new ArrayList<>();
    private AudioChangeListener listener;

    /**
     * Used to inflate rows instead of the parent view's context.
     */
    final Context context;

    RalleTiaAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onBindViewHolder(RalleTiaHolder ralleTiaHolder, int i) {
        AudioInfo info = items.get(i);
        // Removes the previous row's listener before setting the checked state, so rebinding a
        // recycled holder does not fire the old callback for a different item.
        ralleTiaHolder.enableCheckBox.setOnCheckedChangeListener(null);
        // An entry with zero streams cannot be toggled; its box is forced unchecked while its
        // stored disabled flag stays unchanged.
        if(info.getStreams().size() == 0) {
            ralleTiaHolder.enableCheckBox.setChecked(false);
            ralleTiaHolder.enableCheckBox.setEnabled(false);
        } else {
            ralleTiaHolder.enableCheckBox.setEnabled(true);
            ralleTiaHolder.enableCheckBox.setChecked(!info.isDisabled());
        }
        ralleTiaHolder.fileNameView.setText(info.getFileName());
        ralleTiaHolder.enableCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Stores the inverse of the box state, so unchecking sets disabled to
                        // true; the item is changed in place, so the list the fragment holds sees
                        // the change.
                        info.setDisabled(!ralleTiaHolder.enableCheckBox.isChecked());
                        listener.onAudioChanged(info);
                    }
                }
        );
    }

    @Override
    public RalleTiaHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.audio_edit_item, viewGroup, false);
        return new RalleTiaHolder(itemView);
    }

    public void setItems(List<AudioInfo> audioInfoList) {
        this.items = audioInfoList;
        notifyDataSetChanged();
    }

    public void setListener(AudioChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Covers setItems being given null, which is otherwise accepted.
        if (this.items == null) {
            return 0;
        } else {
            return this.items.size();
        }
    }

    public class RalleTiaHolder extends RecyclerView.ViewHolder {

        TextView fileNameView;
        CheckBox enableCheckBox;
        public RalleTiaHolder(View itemView) {
            super(itemView);
            this.fileNameView = (TextView) itemView.findViewById(R.id.fileName);
            this.enableCheckBox = (CheckBox) itemView.findViewById(R.id.enableStatus);
        }
    }

    public interface AudioChangeListener {
        void onAudioChanged(AudioInfo info);
    }
}
