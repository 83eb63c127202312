/*
 * Binds a list of PromoApp records to RecyclerView rows. onCreateViewHolder inflates the item
 * layout, and the ViewHolder looks up its child views once. onBindViewHolder fills in the title,
 * rating, download text and a Glide-loaded icon. Row clicks go to the listener set by
 * setOnItemClickListener, along with the whole list and the row position. setItems replaces the
 * list and redraws all rows.
 */
package promo.recommend;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class PromoAdapter extends RecyclerView.Adapter<PromoAdapter.ViewHolder> {

    /**
     * Caches the child views found in one row so that rebinding does not search the view tree
     * again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView ratingView;
        TextView downloadView;
        View container;
        ImageView iconView;

        public ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(ViewIds.titleText);
            ratingView = (TextView) itemView.findViewById(ViewIds.ratingText);
            downloadView = (TextView) itemView.findViewById(ViewIds.downloadText);
            iconView = (ImageView) itemView.findViewById(ViewIds.iconImage);
            container = itemView.findViewById(ViewIds.itemContainer);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ArrayList<PromoApp> items, int position);
    }

    private OnItemClickListener listener;
    private ArrayList<PromoApp> items = new ArrayList<>();

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        final PromoApp item = items.get(position);
        viewHolder.titleView.setText(item.getTitle());
        // Loads the icon from the item's icon string, and shows the bundled loading animation as a
        // thumbnail until the real image arrives.
        Glide.with(viewHolder.iconView)
            .load(item.getIcon())
            .fitCenter()
            .thumbnail(
                Glide.with(viewHolder.iconView)
                .load("file:///android_asset/loading_gif.gif")
                .fitCenter())
            .into(viewHolder.iconView);
        viewHolder.ratingView.setText(item.getRating());
        viewHolder.downloadView.setText(item.getDownload());
        // The position is captured when the row is bound and passed unchanged to the listener.
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(items, position);

            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches each row itself.
        View root = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.promoItemLayout, viewGroup, false);
        return new ViewHolder(root);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<PromoApp> items){
        // Keeps the caller's list by reference, then makes every visible row rebind.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
