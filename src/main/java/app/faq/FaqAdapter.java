/*
 * Lists FAQ entries in a RecyclerView, each with a numbered question and an answer built from step
 * views that collapse and expand. setItems replaces the whole list and refreshes every row. Each
 * bind rebuilds the answer's step views from the item and shows or hides them according to the
 * item's expanded flag. Tapping a row flips that flag on the item and rebinds only that position,
 * so the expanded state lives in the data rather than in the recycled holder.
 */
package app.faq;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.video_converter_compressor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView Adapter to display the FAQ entries with expandable answers
 */
public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {

    /**
     * Starts empty so getItemCount works before setItems is called.
     */
    private List<FaqItem> items = new ArrayList<>();

    public FaqAdapter(Context context) {

    }

    @Override
    public void onBindViewHolder(FaqViewHolder holder, int position) {
        // The position is passed so the question can be numbered from one.
        holder.bind(items.get(position), position);
    }

    @Override
    public FaqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.faq_item, parent, false);
        return new FaqAdapter.FaqViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Keeps the caller's list rather than copying it, so later changes the caller makes appear
     * only after another notify.
     */
    public void setItems(ArrayList<FaqItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public class FaqViewHolder extends RecyclerView.ViewHolder {

        public TextView questionView;
        public ImageView expandIcon;
        private LinearLayout answerContainer;
        private FaqItem item;
        public View rootView;

        public FaqViewHolder(View itemView) {
            super(itemView);
            questionView = (TextView) itemView.findViewById(R.id.question_view);
            expandIcon = (ImageView) itemView.findViewById(R.id.btn_expand);
            answerContainer = (LinearLayout) itemView.findViewById(R.id.ans_container);
            rootView = itemView;
            setClickListener();

        }

        private View createStepView( FaqStep step) {

            // Inflated with a null parent because bind adds the view to answerContainer, so layout
            // attributes on the layout's root are not applied.
            View root = LayoutInflater.from(rootView.getContext()).inflate(R.layout.faq_ans_step_layout, null);
            TextView stepDescription = (TextView) root.findViewById(R.id.step_text);
            ImageView stepImage = (ImageView) root.findViewById(R.id.step_image);
            // Step text is parsed as HTML, so markup in the FAQ data is rendered.
            stepDescription.setText(Html.fromHtml(step.text));
            // A step without an image name leaves the image view as the layout defines it.
            if(step.imageName != null) {
                stepImage.setImageDrawable(
                        FaqDeserializer.getDrawable(rootView.getContext(), step.imageName));
            }
            return root;
        }

        private void setClickListener() {
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the holder's position at click time, which stays
                    // correct after rows shift, unlike the position passed to bind.
                    items.get(getAdapterPosition()).expanded = !items.get(getAdapterPosition()).expanded;
                    FaqAdapter.this.notifyItemChanged(getAdapterPosition());
                }
            });
        }

        private void rotateExpandIcon(boolean expanded) {
            if(expanded) {
                // Rotation is absolute, 180 degrees when expanded and 0 when collapsed, over 200
                // ms, so rebinding with the same state leaves the icon where it is.
                expandIcon.animate().setDuration(200).rotation(180);
            } else {
                expandIcon.animate().setDuration(200).rotation(0);
            }
        }

        public void bind(FaqItem item, int position) {

            this.item = item;
            // For example, the third item with question "How?" reads "3.", a tab, then "How?".
            questionView.setText(Html.fromHtml((position + 1) + ".\t" + item.question));
            // Clears the step views left over from the item this recycled holder showed before.
            answerContainer.removeAllViews();
            for(FaqStep step : item.steps) {
                answerContainer.addView(createStepView(step));
            }
            answerContainer.setVisibility(
                    (item.expanded) ? View.VISIBLE : View.GONE);
            rotateExpandIcon(this.item.expanded);
        }

    }
}
