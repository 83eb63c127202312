/*
 * Shows ProFeature items as expandable rows in a RecyclerView. Tapping a row flips that item's
 * expanded flag, asks the adapter to rebind the row, and reports the tap to the registered
 * listener. On each bind, the holder rebuilds the description view and, for FormatFeature items, a
 * four-column grid of formats backed by PremiumFormatAdapter. The expanded state lives on the
 * items themselves, so it survives view recycling.
 */
package app.premium;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.video_converter_compressor.R;

import java.util.ArrayList;
import java.util.List;

public class ProToolsAdapter extends RecyclerView.Adapter<ProToolsAdapter.ProToolViewHolder> {
    private List<ProFeature> items = new ArrayList<>();
    private OnItemClickListener listener;
    private Context context;

    public ProToolsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onBindViewHolder(ProToolViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    @Override
    public ProToolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.premium_tool_item, parent, false);
        return new ProToolViewHolder(view);
    }

    /**
     * Keeps the caller's list rather than a copy. Taps therefore change the caller's ProFeature
     * objects, and notifyDataSetChanged rebinds every row.
     */
    public void setItems(ArrayList<ProFeature> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Must be called before the first tap, since the click handler calls the listener without a
     * null check.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public class ProToolViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView expandButton;
        private LinearLayout descContainer;
        private Group hiddenItems;
        private RecyclerView formatRecyclerView;
        public View itemView;
        private ProFeature item;

        public ProToolViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title_view);
            expandButton = itemView.findViewById(R.id.btn_expand);
            descContainer = itemView.findViewById(R.id.desc_container);
            hiddenItems = itemView.findViewById(R.id.hidden_items);
            formatRecyclerView = itemView.findViewById(R.id.format_recycler_view);
            this.itemView = itemView;

            setupClickListener();
        }

        private void setupClickListener() {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is NO_POSITION, which is -1, while a row is being removed or
                    // the data change is not yet laid out. Returning here keeps items.get(-1) from
                    // being called.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    ProToolsAdapter.this.items.get(getAdapterPosition()).expanded = !ProToolsAdapter.this.items.get(getAdapterPosition()).expanded;
                    // Rebinding the row makes bind apply the new expanded value to the hidden
                    // group and the arrow rotation.
                    getOuterAdapter().notifyItemChanged(getAdapterPosition());

                    // Positions reported to the listener are one-based: tapping the first row
                    // reports 1.
                    listener.onItemClick(getAdapterPosition() + 1);
                }
            });
        }

        /**
         * Rotates to the absolute angles 180 and 0 over 200 ms. Repeated binds therefore never add
         * up to extra rotation.
         */
        private void animateExpandIcon(boolean isExpanded) {
            if (isExpanded) {
                expandButton.animate().setDuration(200).rotation(180);
            } else {
                expandButton.animate().setDuration(200).rotation(0);
            }
        }

        public void bind(ProFeature item, int position) {
            this.item = item;
            titleView.setText(Html.fromHtml("\u25CF" + "\t\t" + item.title));

            // Holders are recycled, so the previous row's description view and format adapter are
            // removed first. Without this, a plain row could show a stale description or format
            // grid.
            descContainer.removeAllViews();
            formatRecyclerView.setAdapter(null);

            // A null or empty description adds no view, which leaves the container empty.
            if (item.descriptions != null && item.descriptions.length() > 0) {
                TextView descView = new TextView(context);
                descView.setText(Html.fromHtml("\u25BA" + "\t" + item.descriptions));
                descView.setTextAppearance(context, R.style.proItemDescTextStyle);
                descContainer.addView(descView);
            }

            hiddenItems.setVisibility(item.expanded ? View.VISIBLE : View.GONE);
            animateExpandIcon(this.item.expanded);

            // For format rows, a fresh adapter and a four-column grid are created on every bind,
            // so each row shows only its own option list.
            if (item instanceof FormatFeature && formatRecyclerView != null) {
                PremiumFormatAdapter formatAdapter = new PremiumFormatAdapter();
                GridLayoutManager layoutManager = new GridLayoutManager(this.itemView.getContext(), 4);
                formatRecyclerView.setLayoutManager(layoutManager);
                formatRecyclerView.setAdapter(formatAdapter);
                formatAdapter.setFormats(((FormatFeature) item).formats);
            }
        }

        final ProToolsAdapter getOuterAdapter() {
            return ProToolsAdapter.this;
        }
    }
}
