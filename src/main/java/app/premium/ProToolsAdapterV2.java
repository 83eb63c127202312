/*
 * Shows ProFeature items as static rows of icon, title and description inflated from
 * premium_tool_item_v2. Unlike ProToolsAdapter, it keeps no expansion state and sets no click
 * handling, so rows are display-only. It expects items from the V2 getters in ProFeature, which
 * supply an icon for each entry.
 */
package app.premium;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.video_converter_compressor.R;

import java.util.ArrayList;
import java.util.List;

public class ProToolsAdapterV2 extends RecyclerView.Adapter<ProToolsAdapterV2.ProToolViewHolder> {
    private List<ProFeature> items = new ArrayList<>();

    public ProToolsAdapterV2(Context context) {

    }

    @Override
    public void onBindViewHolder(ProToolViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    @Override
    public ProToolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.premium_tool_item_v2, parent, false);
        return new ProToolViewHolder(view);
    }

    /**
     * Keeps the caller's list reference, and notifyDataSetChanged rebinds every row.
     */
    public void setItems(ArrayList<ProFeature> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
    }

    public class ProToolViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final ImageView iconView;
        private final TextView descriptionView;
        private final View itemView;

        public ProToolViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.titleView);
            iconView = itemView.findViewById(R.id.ivIcon);
            descriptionView = itemView.findViewById(R.id.tvDescriptionView);
            this.itemView = itemView;
        }

        /**
         * The image is set straight from imageRes. Items built with the two-argument constructor
         * have imageRes 0 rather than an icon.
         */
        public void bind(ProFeature item, int position) {
            titleView.setText(item.title);
            descriptionView.setText(item.descriptions);
            iconView.setImageResource(item.imageRes);
        }
    }
}
