/*
 * Shows a list of StreamItem rows whose checked flags are the selection state, and lets the user
 * pick rows by tapping them. A row tap goes from the view holder to toggleSelection. That method
 * flips the item, asks the SelectionListener through canSelect whether the new state may stand,
 * then calls onSelectionChanged and rebinds every row. onBindViewHolder picks one of four label
 * styles from the two label flags, and draws the check, hint, badge, icon and edit controls from
 * the item's fields. setDefaultIndex must be called before addItems for the default row to be
 * pre-checked, and without a listener a tapped row is always unchecked again.
 */
package app.media.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.video_converter_compressor.R;

import app.listeners.SelectionListener;

import java.util.ArrayList;

public class BottomListAdapter extends RecyclerView.Adapter<BottomListAdapter.BottomItemViewHolder> {

    /**
     * When true, a row shows the radio-style marker only while checked and hides its checkbox;
     * otherwise the checkbox mirrors the checked flag.
     */
    boolean checkMode = false;
    ArrayList<StreamItem> items;
    Context context;

    boolean showExtra = true;
    SelectionListener listener;
    /**
     * Label choice in onBindViewHolder: resolution labels win when the item has a resolution, name
     * labels come next, and the last two branches are chosen by useResolutionLabels alone.
     */
    boolean useResolutionLabels = true, useNameLabels = true;
    /**
     * Row to pre-check in addItems; -1, or any index outside the list, means none.
     */
    int defaultIndex = -1;


    public BottomListAdapter(Context context, String title, boolean checkMode) {
        this.context = context;
        this.checkMode = checkMode;
        items = new ArrayList<>();
    }

    private StreamItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Appends rather than replaces, so earlier rows stay and count toward the check below. E.g.
     * with defaultIndex 2, adding two items checks nothing because index 2 is not in the list yet;
     * a later call that makes the list longer checks it if still nothing is checked.
     */
    public void addItems(ArrayList items) {
        this.items.addAll(items);
        // With nothing checked, the default row (if any) starts checked.
        if (countSelected() == 0 && defaultIndex >= 0 && defaultIndex < this.items.size()) {
            this.items.get(defaultIndex).setChecked(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Scans the whole list on each call; addItems uses a zero result to decide on the default row.
     */
    public int countSelected() {
        int count = 0;
        for (StreamItem item: items) {
            if (item.isChecked()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it are drawn only after
     * a notify call.
     */
    public ArrayList<StreamItem> getItems() {
        return items;
    }

    /**
     * Flips the row first and asks the listener afterwards, so canSelect sees the list with the
     * new state already applied. E.g. a listener that allows one checked row sees two when a
     * second row is tapped, and returning false undoes that check. Unchecking is never reverted,
     * since the revert only acts on a row that is checked.
     */
    public void toggleSelection(int position) {

        getItem(position);
        getItem(position).setChecked(!getItems().get(position).isChecked());
        boolean canSelect = listener != null ? listener.canSelect(items, position) : false;
        // revert the check when the listener does not allow this selection
        if (canSelect == false && getItem(position).isChecked()) {
            getItems().get(position).setChecked(false);
        }

        // Called even when the check was just reverted, so the listener cannot assume the
        // selection changed.
        if (listener != null) {
            listener.onSelectionChanged();
        }

        // A full rebind rather than a single-row update, so any other rows whose flags the
        // listener changed through the list it was given are redrawn too.
        notifyDataSetChanged();

    }

    public boolean getShowExtra() {
        return showExtra;
    }

    public void removeItem(StreamItem item) {
        int position = getItems().indexOf(item);
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    @Override
    public void onBindViewHolder(BottomItemViewHolder holder, int position) {
        StreamItem item = items.get(position);

        // The label gets a P suffix unless it reads original, but width and height replace it when
        // both are non-empty; e.g. width 1280 and height 720 give 1280P X 720P, and width -1 with
        // height 720 gives 720P.
        if (useResolutionLabels && item.getResolution() != null) {
            String displayRes = item.getResolution().getLabel();
            if (displayRes != null && !displayRes.equalsIgnoreCase("original")) {
                displayRes = displayRes + "P";
            }
            if (!item.getResolution().getWidth().isEmpty() && !item.getResolution().getHeight().isEmpty()) {
                String widthStr = item.getResolution().getWidth();
                String heightStr = item.getResolution().getHeight();

                if (widthStr.equalsIgnoreCase("-1")) {
                    displayRes = heightStr + "P";
                } else if (heightStr.equalsIgnoreCase("-1")) {
                    displayRes = widthStr + "P";
                } else {
                    displayRes = item.getResolution().getWidth() + "P X " + item.getResolution().getHeight() + "P";
                }
            }
            holder.deleteHint.setText(displayRes);
        } else if (useNameLabels) {
            // A missing title falls back to the type and a one-based row number, and an empty
            // language shows as und; e.g. an untitled row at position 1 with no language reads the
            // type, then 2 (und).
            String displayName = item.getTitle() != null ? item.getTitle() : item.getType() + " " + (position + 1);
            displayName = displayName + " ";
            if (item.getLanguage() != null && !item.getLanguage().isEmpty()) {
                displayName = displayName + "(" + item.getLanguage() + ")";
            } else {
                displayName = displayName + "(und)";
            }

            holder.deleteHint.setText(displayName);
            // Name labels turn off all caps and use a 16sp size so the mixed-case title and
            // language read as written.
            holder.deleteHint.setAllCaps(false);
            holder.deleteHint.setTextSize(16);
        } else  if (useResolutionLabels) {
            holder.deleteHint.setText(item.getType() + " " + item.getName());
        } else {
            holder.deleteHint.setText(item.getType() +"  " + (position + 1) + "   " + (item.getAppendText() == null ? "" : item.getAppendText()));
        }


        // Outside check mode the radio marker is left as the layout defines it, and only the
        // checkbox follows the item.
        if (checkMode) {
            holder.checkBox.setVisibility(View.GONE);
            if (item.isChecked()) {
                holder.radioButton.setVisibility(View.VISIBLE);
            } else {
                holder.radioButton.setVisibility(View.GONE);
            }

        } else {
            holder.checkBox.setChecked(item.isChecked());
        }

        if(!getShowExtra()){
            holder.divider.setVisibility(View.GONE);
        }

        if (item.getType() != null) {
            holder.extraText.setVisibility(View.VISIBLE);
            holder.extraText.setText(item.getExtraText());
        }

        // Unselectable rows are dimmed. The else branch restores the colours the holder saved from
        // the layout, which matters because a recycled holder may still carry the grey and red
        // from an unselectable row.
        if (item.isSelectable() == false) {
            holder.checkBox.setAlpha(0.2f);
            holder.deleteHint.setTextColor(Color.GRAY);
            holder.extraText.setTextColor(Color.RED);
        } else {
            holder.checkBox.setAlpha(1f);
            holder.deleteHint.setTextColor(holder.deleteHintColors);
            ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams) holder.extraText.getLayoutParams());

            // With a codec hint the extra text sits flush and black; without one it is pushed down
            // by a 15-pixel top margin and takes seekBarColor, a step that is skipped when no
            // context was given.
            if (item.getType() != null &&
                    item.getVideoCodecHint() != null && !item.getVideoCodecHint().isEmpty()) {
                holder.extraText.setTextColor(Color.BLACK);
                params.setMargins(0, 0, 0, 0);
                holder.extraText.setLayoutParams(params);
            } else if(context != null){
                params.setMargins(0, 15, 0, 0);
                holder.extraText.setLayoutParams(params);
                holder.extraText.setTextColor(context.getResources().getColor(R.color.seekBarColor));
            }

        }

        // Only an exact empty string hides the recommendation line.
        if (!"".equals(item.getVideoCodecHint())) {
            holder.recommendHint.setVisibility(View.VISIBLE);
            holder.recommendHint.setText(item.getVideoCodecHint());
        } else {
            holder.recommendHint.setVisibility(View.GONE);
        }

        if (item.isPro()) {
            holder.proText.setVisibility(View.VISIBLE);
        } else if(!item.isPro()) {
            holder.proText.setVisibility(View.GONE);
        }

        // The expand button is shown only for items with a hint; its click handler in the holder
        // toggles the hint text.
        if (item.getItemHint() != null) {
            holder.expandButton.setVisibility(View.VISIBLE);
            holder.hintText.setText(item.getItemHint());
        } else {
            holder.expandButton.setVisibility(View.GONE);
        }

        if (item.hasImageIcon()) {
            holder.icon.setImageResource(item.getImageIconId());
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        if (item.canEdit()) {
            holder.editButton.setVisibility(View.VISIBLE);
        } else {
            holder.editButton.setVisibility(View.GONE);
        }
    }

    @Override
    public BottomItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflates with the adapter's own context rather than the parent's, so the row takes the
        // theme of the context passed to the constructor.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.bottom_list_item, viewGroup, false);
        return new BottomItemViewHolder(view);
    }

    /**
     * Single-choice selection that bypasses the listener's canSelect check and onSelectionChanged;
     * a position outside the list leaves every row unchecked.
     */
    public void selectOnly(int position) {
        for (int i = 0; i < getItems().size(); i++) {
            StreamItem item = getItems().get(i);
            if (i == position) {
                item.setChecked(true);
            } else {
                item.setChecked(false);
            }
        }
        notifyDataSetChanged();
    }

    public void onSelectionCleared(int position) {

    }

    public void selectAll(boolean checked) {
        if (!checked) {
            return;
        }
        for (int i = 0; i < getItems().size(); i++) {
            StreamItem item = getItems().get(i);
            item.setChecked(false);
        }
        notifyDataSetChanged();
    }

    public class BottomItemViewHolder extends RecyclerView.ViewHolder {
        TextView deleteHint;
        /**
         * Read from the freshly inflated layout before any bind, so onBindViewHolder can restore
         * the default text colours after an unselectable row greyed them.
         */
        ColorStateList deleteHintColors;
        View divider;
        TextView extraText;
        TextView proText;
        TextView recommendHint;
        CheckBox checkBox;
        TextView radioButton;
        TextView expandButton;
        TextView hintText;
        ImageView icon;
        TextView editButton;

        public BottomItemViewHolder(View view) {
            super(view);

            deleteHint = (TextView) view.findViewById(R.id.bottom_delete_hint);
            deleteHintColors = deleteHint.getTextColors();
            checkBox = (CheckBox) view.findViewById(R.id.bottom_item_checkbox);
            divider = view.findViewById(R.id.dividerView);
            extraText = (TextView) view.findViewById(R.id.bottom_item_extra);
            radioButton = (TextView) view.findViewById(R.id.bottom_item_radiobutton);
            recommendHint = (TextView) view.findViewById(R.id.video_codec_hint_recommend);
            proText = (TextView) view.findViewById(R.id.pro_text12);
            hintText = (TextView) view.findViewById(R.id.bottom_list_item_hint);
            icon = (ImageView)view.findViewById(R.id.iconImage);
            expandButton = (TextView)view.findViewById(R.id.btnExpand);
            editButton = (TextView) view.findViewById(R.id.btnEdit);


            // Toggles the hint text and swaps the icon between an info symbol and an up arrow to
            // match.
            expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hintText.getVisibility() == View.VISIBLE) {
                        hintText.setVisibility(View.GONE);
                        expandButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_info_outline_black_24dp, 0, 0, 0);
                    } else {
                        hintText.setVisibility(View.VISIBLE);
                        expandButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_keyboard_arrow_up_black_24dp, 0, 0, 0);
                    }
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position at click time, so a row moved since binding still reports
                    // its current item.
                    BottomListAdapter listAdapter= getOuter();
                    if (listAdapter.listener != null) {
                        listAdapter.listener.onEditClicked(listAdapter.getItem(getAdapterPosition()));
                    }
                }
            });

            // Every tap on the row goes through toggleSelection, so the listener decides whether
            // the check stays.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getOuter().toggleSelection(getAdapterPosition());
                }
            });
        }

        private BottomListAdapter getOuter() {
            return BottomListAdapter.this;
        }
    }

    public void setShowExtra(boolean showExtra) {
        this.showExtra = showExtra;
    }

    public void setResolutionLabels(boolean resolutionLabels) {
        this.useResolutionLabels = resolutionLabels;
    }

    public void setNameLabels(boolean useNameLabels) {
        this.useNameLabels = useNameLabels;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Only read in addItems, so it must be set before the items are added to take effect.
     */
    public void setDefaultIndex(int defaultIndex) {
        this.defaultIndex = defaultIndex;
    }

    /**
     * A newly added row is picked as if it had been tapped, so the listener's rules apply.
     */
    public void onItemAdded(int position) {
        // Out-of-range positions are ignored, so a stale index does nothing.
        if (position >= 0 && position < getItemCount()) {
            toggleSelection(position);
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }
}
