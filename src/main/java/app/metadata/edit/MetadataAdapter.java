/*
 * Lists the key/value pairs of a Metadata2 as rows, each with a label and an editable field, and
 * reports each edit to a MetadataValueListener. setMetadata and setEditable redraw every row. Each
 * bind shows a key and its value, greys out and disables the field when editing is off, and
 * attaches a watcher that sends the field's whole text for that key on each change.
 */
package app.metadata.edit;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager.model.Metadata2;
import com.draranor.video_converter_compressor.R;

public class MetadataAdapter extends RecyclerView.Adapter<MetadataAdapter.MetadataViewHolder> {

    private final Context context;
    /**
     * The row count comes from getValues().size() while rows are looked up by keyAt(position), so
     * both must index the same entries.
     */
    private Metadata2 metadata;
    private boolean editable = true;
    private MetadataValueListener valueListener;

    MetadataAdapter(Context ctx) {
        context = ctx;
    }

    @Override
    public void onBindViewHolder(@NonNull MetadataViewHolder holder, int position) {
        // The position picks a key, and the value is then fetched by that key.
        String key = metadata.keyAt(position);
        holder.bind(key, metadata.getValue(key));
    }

    @NonNull
    @Override
    public MetadataViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MetadataViewHolder(LayoutInflater.from(context).inflate(R.layout.metadata_edit_item, parent, false));
    }

    /**
     * Changes the styling and enabled state of every row, hence the full redraw.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    public void setValueListener(MetadataValueListener valueListener) {
        this.valueListener = valueListener;
    }

    public void setMetadata(Metadata2 metadata) {
        this.metadata = metadata;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return metadata == null ? 0 : metadata.getValues().size();
    }

    public class MetadataViewHolder extends RecyclerView.ViewHolder {

        TextView labelView;
        EditText editField;
        TextWatcher watcher;

        public MetadataViewHolder(@NonNull View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.tv_label);
            editField = itemView.findViewById(R.id.et_edit_field);
        }

        public void bind(String key, String value) {
            labelView.setText(key);
            labelView.setTextColor(context.getResources().getColor(editable ? R.color.wave_background_color : R.color.gray));
            // Detaching the previous watcher before setText stops a recycled row from reporting
            // the newly bound value under its old key.
            editField.removeTextChangedListener(watcher);
            editField.setText(value);
            editField.setHint(context.getString(R.string.set, key));
            editField.setEnabled(editable);
            editField.setTextColor(context.getResources().getColor(editable ? R.color.black : R.color.gray));
            // set textview drawable tint

            try {
                for (Drawable drawable : editField.getCompoundDrawables()) {
                    if (drawable != null) {
                        // Tints the field's compound drawables gray when editable and off-white
                        // when not; SRC_IN keeps each drawable's shape but replaces its colour.
                        drawable.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(editable ? R.color.gray : R.color.off_white), PorterDuff.Mode.SRC_IN));
                    }
                }
            } catch (Exception ignore) {
            }


            // Attached after setText, so binding itself does not reach the listener; the key for
            // this row is captured here.
            watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (valueListener != null) {
                        // Sends the field's full current text, not just the changed range, so the
                        // receiver can overwrite the stored value.
                        valueListener.onValueChanged(key, charSequence.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            };
            editField.addTextChangedListener(watcher);
        }
    }

    public interface MetadataValueListener {

        void onValueChanged(String key, String value);
    }
}
