/*
 * Writes user feedback and review text to Firebase Realtime Database under a tree split by app,
 * version and day. The constructor builds the two root references from FirebaseDatabaseKey values.
 * saveFeedback and saveReview add child keys for the whitespace-free app name, the fixed "v4"
 * version and the current date, then a unique push key. Write failures are only logged to
 * Crashlytics.
 */
package com.draranor.audio_video_manager.feedback;

import android.content.Context;

import androidx.annotation.NonNull;

import com.arthenica.ffmpegkit.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.dialogutils.AppHelper;

public class FeedbackRepository {
    private final DatabaseReference feedbackRef;
    private final DatabaseReference reviewRef;
    private String feedbackPath;
    private String reviewPath;
    private Context context;

    public FeedbackRepository(Context context) {

        this.feedbackPath =
                FirebaseDatabaseKey.PRODUCTION_ROOT.getValue() + FirebaseDatabaseKey.FEEDBACK.getValue();
        this.reviewPath = FirebaseDatabaseKey.PRODUCTION_ROOT.getValue() + FirebaseDatabaseKey.REVIEW.getValue();
        this.feedbackRef = FirebaseDatabase.getInstance().getReference(this.feedbackPath);
        this.reviewRef = FirebaseDatabase.getInstance().getReference(this.reviewPath);
        this.context = context;
    }

    /**
     * Strips all whitespace, e.g. "My App" becomes "MyApp", giving a single path segment.
     */
    private String getAppName(Context context) {
        return context.getString(R.string.app_name).replaceAll("\\s+", "");
    }

    /**
     * push() on the feedback root only generates a unique, time-ordered key locally; the key is
     * then used deeper in the tree.
     */
    private String newEntryKey() {
        return this.feedbackRef.push().getKey();
    }

    private String getApiVersion() {

        return "v4";
    }

    public void saveFeedback(String email, String msg, String fileInfoMsg, String executedCmd, String outputInfo, FeedbackSavedListener listener) {
        Feedback feedbackData = new Feedback(email, msg, fileInfoMsg, executedCmd, outputInfo);
        // Resulting path: feedback root, app name, v4, current date, new key, with the Feedback
        // object's fields stored under that key.
        this.feedbackRef.child(getAppName(this.context)).child(getApiVersion()).
                child(AppHelper.currentDateString()).child(this.newEntryKey()).setValue(feedbackData).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                FirebaseCrashlytics.getInstance().log("Feedback save error");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
        // Notified right away, without waiting for the write to finish
        listener.onSaved();
    }

    /**
     * Uses the review tree with the same app, version and date segments, but calls push() on the
     * date node and stores the plain string; no caller is notified.
     */
    public void saveReview(String review) {
        this.reviewRef.
                child(getAppName(this.context)).
                child(getApiVersion()).
                child(AppHelper.currentDateString())
                .push().setValue(review).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                FirebaseCrashlytics.getInstance().log("Review save error");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
    }
}
