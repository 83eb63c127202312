/*
 * Shows StreamItem entries in a RecyclerView as selectable cards and passes taps on to an
 * ItemClickListener. setItems replaces the list and a single rewarded flag used for all rows. Each
 * bind sets the selection styling, the optional secondary text and a "pro" label from the item,
 * the flag and the current user type.
 */
package app.ui.dialog.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.video_converter_compressor.R;

import java.util.ArrayList;
import java.util.List;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ItemViewHolder> {
    private final Context context;
    /**
     * Starts as an empty list so getItemCount works before setItems is called; setItems then keeps
     * the caller's list itself, not a copy.
     */
    private List<StreamItem> items = new ArrayList<>();
    private ItemClickListener listener;
    private boolean rewarded;

    public ListAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * A null source makes getItemCount throw on the next layout pass, because size() is called on
     * it without a check.
     */
    public void setItems(List<StreamItem> source, boolean rewarded) {
        items = source;
        this.rewarded = rewarded;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ListAdapter.ItemViewHolder holder, int position) {
        StreamItem item = items.get(position);
        holder.bind(item, rewarded);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item, parent, false);
        // Inner, non-static class, so each holder uses the adapter's context and listener.
        ItemViewHolder holder = new ItemViewHolder(view);
        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView primaryTextView;
        private final TextView secondaryTextView;
        private final ImageButton selectionMarkButton;
        private final CardView containerCard;
        private final TextView proTextView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            containerCard = itemView.findViewById(R.id.container_parent);
            primaryTextView = itemView.findViewById(R.id.tv_primary_text);
            secondaryTextView = itemView.findViewById(R.id.tv_secondary_text);
            selectionMarkButton = itemView.findViewById(R.id.ib_selection_mark);
            proTextView = itemView.findViewById(R.id.proTxt);
        }

        /**
         * Every branch sets each property on both sides because holders are recycled; leaving one
         * out would carry the previous row's state over to this item.
         */
        public void bind(final StreamItem item, boolean rewarded) {
            if (item.isChecked()) {
                selectionMarkButton.setVisibility(View.VISIBLE);
                containerCard.setCardBackgroundColor(context.getResources().getColor(R.color.wave_selection_color));
                primaryTextView.setTextColor(context.getResources().getColor(R.color.navy_blue_light));
                secondaryTextView.setTextColor(context.getResources().getColor(R.color.off_black));
            } else {
                selectionMarkButton.setVisibility(View.GONE);
                containerCard.setCardBackgroundColor(context.getResources().getColor(R.color.wave_background_color));
                primaryTextView.setTextColor(context.getResources().getColor(com.arthenica.ffmpegkit.R.color.white));
                secondaryTextView.setTextColor(context.getResources().getColor(R.color.off_white));
            }
            // Null and empty text are treated alike: the secondary line is removed instead of
            // being shown blank.
            if (item.getAppendText() == null || item.getAppendText().isEmpty()) {
                secondaryTextView.setVisibility(View.GONE);
            } else {
                secondaryTextView.setText(item.getAppendText());
                secondaryTextView.setVisibility(View.VISIBLE);
            }
            // The label appears only when all three hold: the item is pro, the list is not
            // rewarded, and the user type is not SUBSCRIBED. A pro item for a subscribed user
            // therefore shows no label.
            if (item.isPro() && !rewarded && User.instance.getType() != User.Type.SUBSCRIBED) {
                proTextView.setVisibility(View.VISIBLE);
            } else {
                proTextView.setVisibility(View.GONE);
            }
            primaryTextView.setText(item.getName());
            // A new listener is made on each bind so that it captures the item now shown in this
            // recycled holder, not one bound earlier.
            containerCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemSelected(item);
                }
            });
        }
    }

    public interface ItemClickListener {
        void onItemSelected(StreamItem item);
    }
}
