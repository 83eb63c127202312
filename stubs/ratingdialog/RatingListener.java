// Stand-in for ratingdialog.RatingListener (the rating dialog library, which no registry serves): what the rating
// dialog asks of and reports to the app.
package ratingdialog;

import java.util.List;

public interface RatingListener {
    List<FeedbackOption> getFeedbackOptions();

    void onSubmitFeedback(List<FeedbackOption> options, String details, int rating);

    void onPlayStoreRating(int rating);
}
