/*
 * Binds a list of FormatFeature.FormatOption entries to rows with a name and a fixed crown icon,
 * dimming both views for disabled options. The list is set directly and the row count follows it.
 */
package app.premium;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.video_converter_compressor.R;

import java.util.ArrayList;

class PremiumFormatAdapter extends RecyclerView.Adapter<PremiumFormatAdapter.FormatViewHolder> {
    /**
     * May be null; getItemCount then reports zero rows.
     */
    ArrayList<FormatFeature.FormatOption> formats;

    @Override
    public FormatViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        FormatViewHolder holder;
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.layout_premium_formats, null, false);
        holder = new FormatViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(FormatViewHolder holder,
                                 int position) {
        FormatFeature.FormatOption option = formats.get(position);
        holder.bind(option);
    }

    @Override
    public int getItemCount() {
        if (formats == null) {
            return 0;
        } else {
            return formats.size();
        }
    }

    /**
     * Replaces the reference without a notify call, so rows change only when the owner notifies or
     * the adapter is attached.
     */
    public void setFormats(ArrayList<FormatFeature.FormatOption> formats) {
        this.formats = formats;
    }

    static class FormatViewHolder extends RecyclerView.ViewHolder {
        private ImageView formatIconView;
        private TextView formatNameView;

        public FormatViewHolder(View itemView) {
            super(itemView);
            formatNameView = itemView.findViewById(R.id.format_name);
            formatIconView = itemView.findViewById(R.id.format_icon);
        }
        public void bind(FormatFeature.FormatOption format) {
            formatNameView.setText(format.name);
            // Every row shows the same icon; only the enabled flag separates options visually.
            formatIconView.setImageResource(R.drawable.sub_crown_icon);
            formatNameView.setEnabled(format.enabled);
            formatIconView.setEnabled(format.enabled);
        }
    }
}
