/*
 * Backs a list of storage choices; each row shows a name, a path, a radio button and an optional
 * reset icon. The checked row is tracked by one index shared by all rows. The index starts unset
 * and is set while binding to the first row whose name equals currentPath. Radio taps move it,
 * redraw the list and report the chosen name, and reset taps go to the same listener.
 */
package app.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.draranor.audio_video_manager.model.NamedPath;
import com.draranor.video_converter_compressor.R;

import java.util.List;

public class StorageAdapter extends BaseAdapter {
    private final int layoutResId;
    private final Context context;
    private String currentPath;
    private StorageSelectionListener listener;
    private List<NamedPath> locations;
    private int selectedIndex = -1;

    public StorageAdapter(Context context, int layoutResId, String currentPath, List<NamedPath> locations,
                          StorageSelectionListener listener) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.currentPath = currentPath;
        this.locations = locations;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public Object getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(layoutResId, parent, false);
        }

        TextView storageName = convertView.findViewById(R.id.storage_name);
        TextView storagePath = convertView.findViewById(R.id.storage_path);
        RadioButton radioButton = convertView.findViewById(R.id.radio_button);
        ImageView resetButton = convertView.findViewById(R.id.reset_location);

        String name = locations.get(position).getName();
        String path = locations.get(position).getPath();
        boolean isCustomStorage = locations.get(position).isResetLocationEnabled();

        // Set the initially selected radio button based on currentPath
        if (selectedIndex == -1 && (name.equals(currentPath))) {
            selectedIndex = position;
        }

        // Only the row at position 1 gets the select-location prompt when its path is null or
        // empty; other rows show an empty path as it is.
        if (position == 1 && (path == null || path.isEmpty())) {
            path = context.getString(R.string.select_storage_location);
        }
        storageName.setText(name);
        storagePath.setText(path);
        radioButton.setChecked(position == selectedIndex);
        if (isCustomStorage) {
            resetButton.setVisibility(View.VISIBLE);
            resetButton.setEnabled(true);
        } else {
            // INVISIBLE keeps the icon's space in the row, unlike GONE.
            resetButton.setVisibility(View.INVISIBLE);
            resetButton.setEnabled(false);
        }
        // Listeners are attached again on every bind, because a recycled view still holds the
        // handlers from the row it showed before; each handler captures this bind's position.
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedIndex = position;
                // notifyDataSetChanged rebinds all rows, so the previously checked radio is
                // cleared.
                notifyDataSetChanged();
                if (listener != null)
                    listener.onStorageSelected(locations.get(selectedIndex).getName());
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onResetLocation();
            }
        });

        return convertView;
    }

    public interface StorageSelectionListener {
        void onStorageSelected(String selectedLocation);

        void onResetLocation();
    }
}
