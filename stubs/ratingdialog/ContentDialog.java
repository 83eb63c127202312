// Stand-in for ratingdialog.ContentDialog (the rating dialog library, which no registry serves): a simple dialog
// with a five-star bar, the listener's feedback options as check boxes and a text field. On OK a rating at or
// above the Play Store threshold goes to onPlayStoreRating; a lower one goes to onSubmitFeedback with the checked
// options and the text.
package ratingdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContentDialog {
    private final Activity activity;
    private RatingListener listener;
    private int minRatingForPlayStore = 5;

    public ContentDialog(@NonNull Activity activity) {
        this.activity = activity;
    }

    public void setListener(RatingListener listener) {
        this.listener = listener;
    }

    public void setMinRatingForPlayStore(int minRating) {
        this.minRatingForPlayStore = minRating;
    }

    public void show() {
        if (activity.isFinishing()) {
            return;
        }
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, 0);

        final RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        content.addView(ratingBar, barParams);

        final List<FeedbackOption> options = listener != null && listener.getFeedbackOptions() != null
                ? listener.getFeedbackOptions() : Collections.<FeedbackOption>emptyList();
        final List<CheckBox> boxes = new ArrayList<>();
        for (FeedbackOption option : options) {
            CheckBox box = new CheckBox(activity);
            box.setText(option.getTitle());
            content.addView(box);
            boxes.add(box);
        }
        final EditText details = new EditText(activity);
        content.addView(details);

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);

        new AlertDialog.Builder(activity)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int rating = Math.round(ratingBar.getRating());
                        if (listener == null || rating <= 0) {
                            return;
                        }
                        if (rating >= minRatingForPlayStore) {
                            listener.onPlayStoreRating(rating);
                        } else {
                            List<FeedbackOption> checked = new ArrayList<>();
                            for (int i = 0; i < boxes.size(); i++) {
                                if (boxes.get(i).isChecked()) {
                                    checked.add(options.get(i));
                                }
                            }
                            listener.onSubmitFeedback(checked, details.getText().toString(), rating);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
