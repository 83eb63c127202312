/*
 * Feeds a spinner from its own StreamItem list instead of ArrayAdapter's storage, showing each
 * name with optional Original, pro and beta badges. One constructor wraps plain strings into
 * StreamItems, and the other takes StreamItems as given. getCount and getItem are overridden to
 * read that list, and drop-down rows reuse getView so the open and closed states look alike.
 */
package app.media.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.video_converter_compressor.R;

import java.util.ArrayList;

public class SingleItemSpinnerAdapter extends ArrayAdapter<String> {
    private ArrayList<StreamItem> items;

    private Context context;
    private String originalName;

    public SingleItemSpinnerAdapter(Context context, int resource, ArrayList<String> items, String originalName) {
        // The superclass is given no items, so the spinner relies on the getCount and getItem
        // overrides below.
        super(context, resource);
        loadItems(items);
        this.context = context;
        this.originalName = originalName;
    }

    public SingleItemSpinnerAdapter(Context context, int resource, ArrayList<StreamItem> items, String originalName, boolean unused) {
        super(context, resource);
        this.items = items;
        this.context = context;
        this.originalName = originalName;
    }

    /**
     * Wraps each string in a new StreamItem in order, so a list of three strings gives three rows.
     */
    private void loadItems(ArrayList<String> items) {
        this.items = new ArrayList<StreamItem>();
        for (int i = 0; i < items.size(); i++) {
            this.items.add(new StreamItem(items.get(i), false));
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns the item's name, so callers of getItem see the string, not the StreamItem.
     */
    @Override
    public String getItem(int position) {
        return items.get(position).getName();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = getView(position, convertView, parent);
        return view;
    }

    /**
     * Reuses a recycled row by reading its holder from the tag, and otherwise inflates and tags a
     * new one. Each badge is set to visible or gone on every call, so recycled rows carry nothing
     * over.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        final SingleItemSpinnerAdapter.SpinnerItemHolder holder;
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.spinner_single_item, parent, false);
            holder = new SingleItemSpinnerAdapter.SpinnerItemHolder();
            holder.label = (TextView) view.findViewById(R.id.text_field);
            holder.proBadge = (TextView) view.findViewById(R.id.pro_text);
            holder.proIconBadge = (TextView) view.findViewById(R.id.pro_icon_text);
            holder.betaBadge = (TextView) view.findViewById(R.id.beta_icon_text);

            view.setTag(holder);
        } else {
            holder = (SingleItemSpinnerAdapter.SpinnerItemHolder) view.getTag();
        }

        holder.label.setText(items.get(position).getName());

        // Names are matched ignoring case, e.g. an original name of MP4 marks a row named mp4.
        if (originalName != null && items.get(position).getName().equalsIgnoreCase(originalName)) {
            holder.proBadge.setText("Original");
            holder.proBadge.setVisibility(View.VISIBLE);
        } else {
            holder.proBadge.setVisibility(View.GONE);
        }

        if (items.get(position).isPro() == true) {
            holder.proIconBadge.setVisibility(View.VISIBLE);
        } else {
            holder.proIconBadge.setVisibility(View.GONE);
        }

        if (items.get(position).isBeta() == true) {
            holder.betaBadge.setVisibility(View.VISIBLE);
        } else {
            holder.betaBadge.setVisibility(View.GONE);
        }

        return view;
    }

    private static class SpinnerItemHolder {
        TextView label;
        TextView proBadge;
        TextView proIconBadge;
        TextView betaBadge;
    }
}
