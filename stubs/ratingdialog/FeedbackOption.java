// Stand-in for ratingdialog.FeedbackOption (the rating dialog library, which no registry serves): one feedback
// choice, a key for analytics and the text shown for it.
package ratingdialog;

import androidx.annotation.NonNull;

public class FeedbackOption {
    private final String key;
    private final String title;

    public FeedbackOption(@NonNull String key, @NonNull String title) {
        this.key = key;
        this.title = title;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    @NonNull
    public String getTitle() {
        return title;
    }
}
