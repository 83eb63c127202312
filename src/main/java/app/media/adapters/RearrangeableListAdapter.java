/*
 * Shows media entries as draggable rows with a name, duration, size and icon, and applies the drag
 * and swipe gestures from ItemTouchAdapter to the list. setItems keeps the caller's list itself,
 * so reorders and removals made here change that list directly. onItemMove swaps entries, and
 * onItemDismiss removes one unless it is the last, optionally telling a RemoveCallback. When
 * playOnClick is set, tapping a row opens its URI in an external video player.
 */
package app.media.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.draranor.video_converter_compressor.R;
import com.brarazo.mediapicker.domain.model.AudioItem;
import com.brarazo.mediapicker.domain.model.FilterOption;
import com.brarazo.mediapicker.domain.model.VideoItem;

import androidx.core.view.MotionEventCompat;

import app.dialogutils.AppHelper;

import app.touchhelper.ItemTouchAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class RearrangeableListAdapter extends RecyclerView
        .Adapter<RearrangeableListAdapter.RearrangeableViewHolder>
        implements ItemTouchAdapter {


    /**
     * When true, bindItem attaches a click handler that plays the row's URI.
     */
    boolean playOnClick = false;

    /**
     * Gates the RemoveCallback call in onItemDismiss; both this flag and a set callback are
     * needed.
     */
    boolean notifyRemoval = false;

    private ArrayList<FilterOption> items;
    private RemoveCallback callback;

    private Context context;

    public RearrangeableListAdapter(Context context) {
        this.context = context;
    }

    public interface RemoveCallback {
        void onItemRemoved(int position);
    }

    public interface ReorderMarker {

    }

    private void playVideo(Uri path) {
        if (path == null) {
            AppHelper.showToast(context, "Error playing video", Toast.LENGTH_SHORT);
        }

        Intent openVideoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(path.toString()));
        openVideoIntent.setDataAndType(path, "video/*");
        context.startActivity(openVideoIntent);
    }


    public ArrayList<FilterOption> getItems() {
        return this.items;
    }

    @Override
    public void onBindViewHolder(RearrangeableViewHolder holder, int position) {
        holder.bindItem(items.get(position), holder);
        // Returning false leaves the touch unconsumed, so it still reaches the other handlers on
        // the view tree.
        holder.handle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                MotionEventCompat.getActionMasked(motionEvent);
                return false;
            }
        });
    }

    @Override
    public RearrangeableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater
                .inflate(R.layout.rearrangeable_list_item, parent, false);
        return new RearrangeableViewHolder(view);
    }

    public class RearrangeableViewHolder extends RecyclerView.ViewHolder {

        private TextView displayName;
        private TextView secondaryInfo;
        private TextView fileSize;
        private ImageView fileIcon;
        public ImageView handle;


        private RearrangeableViewHolder(View itemView) {
            super(itemView);

            this.displayName = (TextView) itemView.findViewById(R.id.display_name_txt_view);
            this.secondaryInfo = (TextView) itemView.findViewById(R.id.secondary_info_txt_view);
            this.fileSize = (TextView) itemView.findViewById(R.id.file_size_txt_view);
            this.fileIcon = (ImageView) itemView.findViewById(R.id.file_icon_img_view);
            this.handle = (ImageView) itemView.findViewById(R.id.handle);

        }

        /**
         * Text and icon are overwritten on each bind because holders are recycled across rows of
         * different types. Audio rows get the fixed music icon, and all other rows get a Glide
         * thumbnail from the item's URI.
         */
        private void bindItem(FilterOption item, RearrangeableViewHolder holder) {
            setDisplayName(item.getDisplayName());
            // Only audio and video items carry a duration, so other types are left with empty
            // secondary info.
            setSecondaryInfo("");
            if (item instanceof AudioItem) {
                setSecondaryInfo(AppHelper.formatDuration(((AudioItem) item).getDuration()));
            }

            if (item instanceof VideoItem) {
                setSecondaryInfo(AppHelper.formatDuration(((VideoItem) item).getDuration()));
            }

            setFileSize(AppHelper.formatFileSize(item.getSize()));

            if (item instanceof AudioItem) {
                loadAudioIcon();
            } else {
                loadThumbnail(Uri.parse(item.getUriString()));
            }

            // The click handler captures this item, so it is replaced on each bind with the new
            // row's item.
            if (playOnClick) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playVideo(Uri.parse(item.getUriString()));
                    }
                });

            }

        }

        private void setSecondaryInfo(String info) {
            this.secondaryInfo.setText(info);
        }

        private void setFileSize(String size) {
            this.fileSize.setText(size);
        }

        private void loadAudioIcon() {
            try {
                Glide.with(context)
                        .load(R.drawable.avm_music_icon)
                        .centerCrop()
                        .into(this.fileIcon);
                this.fileIcon.setBackgroundColor(context.getResources().getColor(R.color.no_color));
            } catch (Exception e) {
            }
        }

        /**
         * If Glide throws while starting the load, the placeholder is set directly so the row
         * still shows an image.
         */
        private void loadThumbnail(Uri thumbUri) {
            try {

                Glide.with(context)
                        .load(thumbUri)
                        .centerCrop()
                        .placeholder(R.drawable.placeholdeer_video)
                        .into(this.fileIcon);
            } catch (Exception e) {
                this.fileIcon.setImageResource(R.drawable.placeholdeer_video);
            }
        }

        private void setDisplayName(String displayName) {
            this.displayName.setText(displayName);
        }

    }

    public void setMarker(ReorderMarker reorderMarkerCallback) {
    }

    public void setItems(ArrayList<FilterOption> files) {
        this.items = files;
        notifyDataSetChanged();
    }

    /**
     * Swiping the only remaining row redraws it in place instead of removing it, so a swipe cannot
     * empty the list.
     */
    @Override
    public void onItemDismiss(int position) {
        if (getItemCount() == 1) {
            notifyItemChanged(position);
        } else {
            items.remove(position);
            notifyItemRemoved(position);
            // The callback receives the position the item held before removal.
            if (notifyRemoval && callback != null) {
                callback.onItemRemoved(position);
            }
        }

    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Exchanges the two entries, e.g. moving 0 to 1 in [A, B, C] gives [B, A, C]; returning
        // true tells the touch helper the move was accepted.
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        // items stays null until setItems is called, and the catch turns that case into an empty
        // list.
        try {
            return items.size();

        } catch (Exception ex) {
            return 0;
        }

    }
}
