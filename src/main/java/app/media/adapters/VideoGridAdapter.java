/*
 * Shows FilterOption thumbnails in a grid where one selected cell shows copy and delete buttons,
 * and reports taps and drags to a VideoGridListener. setSelectedPosition rebinds every cell so the
 * old selection hides its buttons and the new one shows them. Thumbnail, copy and delete taps pass
 * the item and its current adapter position to the listener, and a thumbnail tap is reported as
 * onShare. Drag moves swap list entries and tell the listener before the move is animated.
 */
package app.media.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.draranor.video_converter_compressor.R;
import com.brarazo.mediapicker.domain.model.FilterOption;

import java.util.ArrayList;
import java.util.Collections;

public class VideoGridAdapter extends RecyclerView.Adapter<VideoGridAdapter.VideoGridViewHolder> implements app.touchhelper.ItemTouchAdapter {

    private ArrayList<FilterOption> items = new ArrayList<>();


    private VideoGridListener listener;

    /**
     * Starts at 0, so the first cell shows its option buttons until another position is set.
     */
    private int selectedPosition = 0;


    public VideoGridAdapter(Context context) {
    }

    /**
     * Returns null instead of throwing for an out-of-range position, e.g. the -1 that
     * getAdapterPosition gives for a row being removed.
     */
    private FilterOption getItem(int position) {
        if (items != null && items.size() > position && position >= 0) {
            return items.get(position);
        } else {
            return null;
        }
    }


    @Override
    public void onBindViewHolder(VideoGridViewHolder holder, int position) {
        holder.bind(items.get(position), holder, position, selectedPosition, listener);
    }

    @Override
    public VideoGridViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.layout_video_grid_view_item, viewGroup, false);
        return new VideoGridViewHolder(view);
    }

    /**
     * Stores the caller's list itself, so swaps in onItemMove change it directly; getItemCount and
     * getItem tolerate a null list.
     */
    public void setItems(ArrayList<FilterOption> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setListener(VideoGridListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Swaps rather than removing and reinserting, e.g. moving 2 to 3 in [A, B, C, D] gives [A, B,
     * D, C]; the listener hears of it before the view animates.
     */
    public boolean onItemMove(int fromPosition, int toPosition) {
        Collections.swap(items, fromPosition, toPosition);
        if (listener != null) {
            listener.onItemMoved(fromPosition, toPosition);
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;

    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    public interface VideoGridListener {
        void onItemMoved(int fromPosition, int toPosition);

        void onDelete(FilterOption item, int position);

        void onShare(FilterOption item, int position);

        void onCopy(FilterOption item, int position);
    }

    class VideoGridViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView deleteButton;
        ImageView copyButton;
        Group optionGroup;

        public VideoGridViewHolder(View view) {
            super(view);
            this.thumbnail = (ImageView) view.findViewById(R.id.imageView);
            this.deleteButton = (ImageView) view.findViewById(R.id.btnDelete);
            this.copyButton = (ImageView) view.findViewById(R.id.btnCopy);
            this.optionGroup = (Group) view.findViewById(R.id.optionGroup);
        }

        /**
         * Click handlers are set again on each bind and read getAdapterPosition when clicked, so
         * they report the row's position at click time. They use the listener passed in at bind
         * time, so a later setListener reaches a cell only after it is rebound.
         */
        private void bind(FilterOption item, VideoGridViewHolder holder, int position, int selectedPosition, VideoGridListener listener) {
            holder.copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onCopy(getOuter().getItem(getAdapterPosition()), getAdapterPosition());
                    }
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onDelete(getOuter().getItem(getAdapterPosition()), getAdapterPosition());
                    }
                }
            });

            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onShare(getOuter().getItem(getAdapterPosition()), getAdapterPosition());
                    }
                }
            });

            loadThumbnail(Uri.parse(item.getUriString()));
            // Only the cell whose bound position equals the selected one shows the copy and delete
            // group.
            holder.optionGroup.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
        }

        private void loadThumbnail(Uri thumbUri) {
            // Glide ties the request to the view, so a recycled cell's pending load is replaced by
            // the new one.
            Glide.with(this.thumbnail)
                    .load(thumbUri)
                    .centerCrop()
                    .placeholder(R.drawable.placeholdeer_video)
                    .into(this.thumbnail);
        }


        private VideoGridAdapter getOuter() {
            return VideoGridAdapter.this;
        }

    }


}
