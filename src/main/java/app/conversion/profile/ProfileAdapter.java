/*
 * Shows a list of ConversionSettings profiles as RecyclerView rows and passes row taps to a
 * ProfileActionListener. setProfiles keeps the caller's list by reference and redraws every row.
 * The adapter reads that same list on each count and bind, so the owner edits the list directly
 * and then calls removeItem to animate a removal. Each bound row shows the profile name, a
 * selected or unselected icon, and a hidden details text that the expand button toggles. Select,
 * name, edit and delete taps pass the bound profile to the listener.
 */
package app.conversion.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager.model.ConversionSettings;
import com.draranor.video_converter_compressor.R;

import java.util.ArrayList;

public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder> {

    /**
     * Held by reference, not copied; null means no data yet, which getItemCount reports as zero
     * rows.
     */
    private ArrayList<ConversionSettings> profiles;
    /**
     * Read at click time, so a listener set after rows are bound still receives taps.
     */
    private ProfileActionListener listener;

    public ProfileAdapter(Context context) {
    }

    /**
     * Returns null rather than throwing for a null list or an index outside 0..size-1; for a list
     * of 3, position 3 or -1 gives null.
     */
    private ConversionSettings getProfile(int position) {
        if (profiles != null && position < profiles.size() && position >= 0) {
            return profiles.get(position);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull ProfileViewHolder holder, int position) {
        // A null profile makes bind return early, so the recycled row keeps its earlier content
        // and click handlers.
        holder.bind(getProfile(position));
    }

    @NonNull
    @Override
    public ProfileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversion_profile_item, parent, false);
        return new ProfileViewHolder(itemView);
    }

    /**
     * Only notifies the RecyclerView. The element at index must already be removed from the list
     * given to setProfiles, so the item count matches the removal.
     */
    public void removeItem(int index) {
        notifyItemRemoved(index);
    }

    public void setListener(ProfileActionListener listener) {
        this.listener = listener;
    }

    public void setProfiles(ArrayList<ConversionSettings> profiles) {
        this.profiles = profiles;
        // Replaces the whole data set, so every visible row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return profiles != null ? profiles.size() : 0;
    }

    /**
     * Non-static inner class so the click handlers can read the adapter's current listener.
     */
    class ProfileViewHolder extends RecyclerView.ViewHolder {

        private final ImageButton selectButton;
        private final TextView nameView;
        private final TextView editButton;
        private final TextView deleteButton;
        private final TextView expandButton;
        private final TextView infoView;

        public ProfileViewHolder(@NonNull View itemView) {
            super(itemView);
            ConstraintLayout container = itemView.findViewById(R.id.container);
            selectButton = itemView.findViewById(R.id.ib_select);
            nameView = itemView.findViewById(R.id.name);
            editButton = itemView.findViewById(R.id.btn_edit);
            deleteButton = itemView.findViewById(R.id.btn_delete);
            expandButton = itemView.findViewById(R.id.btn_expand);
            infoView = itemView.findViewById(R.id.item_info);
        }

        /**
         * Each bind sets fresh click handlers that capture this profile, so a recycled row never
         * reports the profile it showed before.
         */
        public void bind(ConversionSettings profile) {
            if (profile == null) {
                return;
            }

            nameView.setText(profile.getName());
            infoView.setText(profile.toString());
            // Details start collapsed on every bind, including when an expanded row is recycled.
            infoView.setVisibility(View.GONE);
            selectButton.setImageResource(profile.isSelected() ? R.drawable.ic_check_circle_fill_24 : R.drawable.ic_circle_24);
            expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles between VISIBLE and GONE; GONE frees the space, so the row shrinks
                    // back.
                    infoView.setVisibility(infoView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onSelect(profile);
                    }
                }
            });
            // The name is a second tap target for selection, the same as the select icon.
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onSelect(profile);
                    }
                }
            });
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onEdit(profile);
                    }
                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onDelete(profile);
                    }
                }
            });
        }
    }

    public interface ProfileActionListener {
        void onSelect(ConversionSettings profile);

        void onEdit(ConversionSettings profile);

        void onDelete(ConversionSettings profile);
    }
}
