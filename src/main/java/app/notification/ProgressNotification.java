/*
 * Shows an ongoing progress notification for processing work and, when the work ends, a separate
 * result notification, each on its own channel. The first buildNotification call creates both
 * builders and the tap intent. notifyProgress, updateTitle and updateProgress then repost the
 * progress builder under id 111, while showResult cancels it and posts the result under id 222.
 * stop sets a flag that blocks every later progress update for the life of this object, but
 * showResult still works.
 */
package app.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.draranor.audio_video_manager.batch_processing.batchlistscreen.BatchListActivity;
import com.draranor.audio_video_manager.module.videoMergerModule.processingScreen.ProcessingScreenActivity;
import com.draranor.audio_video_manager.single_processing.ProgressActivity;
import com.draranor.video_converter_compressor.R;

import app.dialogutils.AppConstants;
import app.progress.ProgressDefaults;

import java.util.Locale;

public class ProgressNotification {
    private Context appContext;
    private NotificationCompat.Builder progressBuilder;
    private NotificationManager notificationManager;
    /**
     * Stays true until the first buildNotification call sets up the builders, after which calls
     * only update the progress builder.
     */
    private boolean firstShow = true;
    private boolean stopped = false;
    private NotificationCompat.Builder resultBuilder;

    public ProgressNotification(Context appContext) {
        this.appContext = appContext;

    }

    private Context getAppContext() {
        return appContext;
    }

    /**
     * The tap target is chosen from the global AppConstants flags as they are when the
     * notification is built. Single processing wins over merge, and if neither flag is set the
     * batch list is chosen.
     */
    private Class getTargetActivity() {
        if (AppConstants.isSingleProcess)
            return ProgressActivity.class;
        else if (AppConstants.isMergeProcessing)
            return ProcessingScreenActivity.class;
        else return BatchListActivity.class;
    }

    /**
     * From Android O on, a notification must name a channel, so the channel is created first.
     * Older versions use the constructor without one.
     */
    private NotificationCompat.Builder createBuilder(Context context,
                                                     final String channelId,
                                                     String channelName,
                                                     String channelDescription,
                                                     int priority
    ) {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.createNotificationChannel(context, channelId,
                    channelName,
                    channelDescription,
                    priority);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        return builder;
    }

    /**
     * Fetched lazily from the application context and cached for later calls.
     */
    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * A channel is created only if none exists with that id, so an existing channel keeps its
     * first settings and later calls with other values change nothing.
     */
    @TargetApi(26)
    private void createNotificationChannel(Context context,
                                           String channelId,
                                           String channelName,
                                           String channelDescription,
                                           int priority) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id of the channel.
        String id = channelId;
        // The user-visible name of the channel.
        CharSequence name = channelName;
        // The user-visible description of the channel.
        String description = channelDescription;
        int importance = priority;
        if (mNotificationManager != null && mNotificationManager.getNotificationChannel(id) == null) {
            android.app.NotificationChannel mChannel = new android.app.NotificationChannel(id, name, importance);
            // Configure the notification channel.
            mChannel.setDescription(description);
            mNotificationManager.createNotificationChannel(mChannel);
        }

    }

    /**
     * Later calls set only the title and blank the content text, ignoring the content argument,
     * then build from the same progress builder.
     */
    public Notification buildNotification(String title, String content) {
        if (firstShow) {

            Intent notificationIntent = new Intent(getAppContext(), getTargetActivity());
            // Single and merge screens reuse an existing instance at the top of the stack, while
            // the batch list starts in a fresh, cleared task.
            if (AppConstants.isSingleProcess || AppConstants.isMergeProcessing)
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            else notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            if (AppConstants.isSingleProcess) {
                notificationIntent.setAction(Intent.ACTION_MAIN);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            }

            notificationIntent.putExtra("FROM_NOTIFICATION_KEY", true);
            // Request code 0 with FLAG_UPDATE_CURRENT updates the extras of a matching pending
            // intent. FLAG_IMMUTABLE is required from Android 12 on.
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(getAppContext(), 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);


            this.progressBuilder = createBuilder(getAppContext(),
                    getAppContext().getString(R.string.notification_channel_progress_id),
                    appContext.getString(R.string.notification_channel_progress_name),
                    appContext.getString(R.string.notification_channel_progress_description),
                    NotificationManager.IMPORTANCE_LOW);

            this.progressBuilder.setSmallIcon(R.drawable.ic_avm_notification_icon)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pendingNotificationIntent)
                    .setPriority(NotificationCompat.PRIORITY_LOW);

            // The result builder shares the tap intent but uses a high-importance channel, default
            // sound, vibration and lights, auto-cancel and no progress bar.
            this.resultBuilder = this.createBuilder(getAppContext(),
                    getAppContext().getString(R.string.notification_channel_result_id),
                    getAppContext().getString(R.string.notification_channel_result_name),
                    getAppContext().getString(R.string.notification_channel_result_description),
                    NotificationManager.IMPORTANCE_HIGH);
            this.resultBuilder
                    .setSmallIcon(R.drawable.ic_avm_notification_icon)
                    .setOnlyAlertOnce(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingNotificationIntent)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setProgress(0, 0, false)
                    .setDefaults(Notification.DEFAULT_ALL);


            this.firstShow = false;
        } else {
            progressBuilder.setContentTitle(title);
            progressBuilder.setContentText("");
        }
        return progressBuilder.build();
    }

    public void showResult(String title, String content) {
        // The ongoing progress entry is removed first. If buildNotification never ran, there is no
        // result builder and nothing is shown.
        getNotificationManager().cancel(111);
        if (this.resultBuilder == null) return;
        resultBuilder
                .setContentTitle(title)
                .setContentText(content);
        getNotificationManager().notify(222, this.resultBuilder.build());
    }

    public void stop() {
        this.stopped = true;
        getNotificationManager().cancel(111);
    }

    public void notifyProgress(String title, String content) {
        if (stopped) return;
        this.getNotificationManager().notify(111, buildNotification(title, content));
    }

    /**
     * updateTitle and updateProgress use progressBuilder directly, so notifyProgress or
     * buildNotification must have run before them.
     */
    public void updateTitle(String title) {
        if (this.stopped) return;
        progressBuilder.setContentTitle(title);
        this.getNotificationManager().notify(111, progressBuilder.build());
    }

    public void updateProgress(double progress) {
        if (this.stopped) return;
        // The bar takes the integer part and the text shows two decimals with a dot, so 42.567
        // gives a bar at 42 and "42.57%".
        progressBuilder.setProgress(ProgressDefaults.MAX_PROGRESS, (int) progress, false);
        progressBuilder.setContentText(String.format(Locale.US, "%.2f%%", progress));
        this.getNotificationManager().notify(111, progressBuilder.build());
    }

}
