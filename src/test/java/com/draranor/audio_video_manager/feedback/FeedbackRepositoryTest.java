/*
 * Saves one feedback entry and one review through FeedbackRepository, then idles the main looper
 * so the save callback fires. It then parses the database JSON and checks both records under their
 * dated v4 nodes. Feedback is stored as an object of named fields with a time stamp, while a
 * review is stored as a bare string under a generated key.
 */
package com.draranor.audio_video_manager.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Map;

import app.dialogutils.AppHelper;

@RunWith(RobolectricTestRunner.class)
public class FeedbackRepositoryTest {

    @Test
    public void savedFeedbackAndReviewCanBeReadBackFromTheDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array lets the lambda set the flag, since a local boolean used in it would
        // have to be effectively final.
        boolean[] saved = {false};
        FeedbackRepository repository = new FeedbackRepository(context);
        repository.saveFeedback("user@mail.example", "crashes on mkv", "in.mkv 12 MB", "-i in.mkv out.mp4",
                "no output", () -> saved[0] = true);
        repository.saveReview("fine app\nRating: 4");
        // The callback runs only when the main looper is idled, so the assertion that follows
        // proves it fired.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(saved[0]);

        JsonObject root;
        try (Reader reader = new FileReader(new File(context.getFilesDir(), "firebase-database.json"))) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // The repository keys both records by this date string, so the lookup matches only when
        // both use AppHelper's format.
        String date = AppHelper.currentDateString();
        JsonObject feedbackDay = root.getAsJsonObject("production").getAsJsonObject("feedback")
                .getAsJsonObject("VideoConverter").getAsJsonObject("v4").getAsJsonObject(date);
        assertEquals(1, feedbackDay.size());
        JsonObject feedback = feedbackDay.entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals("user@mail.example", feedback.get("email").getAsString());
        assertEquals("crashes on mkv", feedback.get("msg").getAsString());
        assertEquals("in.mkv 12 MB", feedback.get("inputInfo").getAsString());
        assertEquals("-i in.mkv out.mp4", feedback.get("executedCmd").getAsString());
        assertEquals("no output", feedback.get("outputInfo").getAsString());
        assertTrue(feedback.get("time").getAsString().length() > 0);

        JsonObject reviewDay = root.getAsJsonObject("production").getAsJsonObject("review")
                .getAsJsonObject("VideoConverter").getAsJsonObject("v4").getAsJsonObject(date);
        Map.Entry<String, ?> review = reviewDay.entrySet().iterator().next();
        // The review is read with getAsString, so it is stored as one string, newline and rating
        // line included.
        assertEquals("fine app\nRating: 4", reviewDay.get(review.getKey()).getAsString());
    }
}
