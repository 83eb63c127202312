/*
 * Static helpers for a media converter app. They gate batch work by quota and purchase state, keep
 * ad, intro, rating and purchase flags in the default shared preferences, and build the app's
 * alert, permission, storage, battery-guide and pre-purchase dialogs. They also open store, web
 * and mail intents, resolve file and content URIs to view, share or delete outputs, and format
 * sizes, durations and dates. Most dialog helpers store what they build in the shared
 * currentDialog field and show it only when isContextAlive passes. The pre-purchase dialog hands
 * its view setup to PurchaseDialogListener, whose buttons call back into showPurchaseModule,
 * logPurchaseEvent and shareAppInvite here.
 */
package app.dialogutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import android.media.MediaScannerConnection;

import app.billing.BillingManager;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.draranor.audio_video_manager._enum.StorageLocation;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.common.CustomApplication;
import com.draranor.audio_video_manager.feedback.FeedbackRepository;
import com.draranor.audio_video_manager.model.NamedPath;
import com.draranor.audio_video_manager.model.NamedUri;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory.ProcessorType;
import com.draranor.video_converter_compressor.R;

import com.brarazo.mediapicker.domain.model.AudioItem;
import com.brarazo.mediapicker.domain.model.MediaQuery;
import com.brarazo.mediapicker.domain.model.VideoItem;
import com.brarazo.mediapicker.domain.result.FetchResult;
import com.brarazo.mediapicker.domain.usecase.fetch.AudioFetcher;
import com.brarazo.mediapicker.domain.usecase.fetch.VideoFetcher;
import com.brarazo.mediapicker.output.OutputMediaRepository;

import app.ads.AdPrefs;
import app.about.AboutFragment;
import app.chooser.MediaOpener;
import app.faq.FaqDialogFragment;
import app.notification.ConfirmCallback;
import app.premium.InAppPurchaseFragment;
import app.premium.InAppPurchaseFragment2;
import app.premium.RemoveAdPurchaseDialog;
import app.listeners.RewardCallback;
import app.settings.SettingsFragment;
import app.settings.StorageAdapter;
import app.update.UpdateFragment;

import ratingdialog.ContentDialog;
import ratingdialog.FeedbackOption;
import ratingdialog.RatingListener;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Extends AppPrefs, so preference helpers not declared here, such as getCounter, setRateUsCounter,
 * getStringPreference and the resolution-warning and background-processing flags, are inherited
 * and called unqualified.
 */
public class AppHelper extends AppPrefs {
    /**
     * Holds the last dialog assigned by the helpers that use it. Their button handlers dismiss
     * whatever this field holds at click time, which is not always the dialog the handler was
     * created with.
     */
    private static AlertDialog currentDialog;
    /**
     * Set by markBusy and reset one second later by clearBusyTask on the main handler. isBusy
     * reads it without locking.
     */
    private static boolean busy = false;

    /**
     * Also passed as the FileProvider authority in getFileUri and getMoviesFileUri.
     * FileProvider.getUriForFile throws when no provider is declared with this authority, so the
     * value has to match the manifest entry.
     */
    public static String appPackageName = "com.draranor.video_converter_compressor";
    /**
     * Posted by markBusy. postDelayed does not cancel earlier posts of the same Runnable, so after
     * repeated marks busy clears one second after the first pending post runs.
     */
    private static final Runnable clearBusyTask = new Runnable() {
        @Override
        public void run() {
            busy = false;
        }
    };

    /**
     * Subscribed users always pass. Everyone else passes only while the process count plus the new
     * batch stays within the limit computed below.
     */
    public static boolean canProcessWithinQuota(@NonNull Context context, int batchCount) {
        if (User.instance.getType() == User.Type.SUBSCRIBED) {
            return true;
        }
        // While AppConstants.isProcessing is set, the check passes without counting anything.
        if (AppConstants.isProcessing) {
            return true;
        }
        int activeProcesses = BatchProcessManager.getInstance().getProcessCount();
        // The remote maximum and AppConstants.getActiveTaskCount() are added together, so active
        // tasks raise the limit. For example, 2 running processes and a batch of 3, against a
        // remote max of 3 and 1 active task, gives 5 <= 4, which is false.
        long limit = RemoteConfigManager.getInstance().getMaxAllowedBatchProcess(context) + AppConstants.getActiveTaskCount();
        return activeProcesses + batchCount <= limit;
    }

    /**
     * Reads a timestamp stored under rewarded_ad_free and returns true while less than
     * trialPeriodMillis has passed since it.
     */
    public static boolean isRewardedAdFreeActive(@NonNull Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long rewardedUntil = prefs.getLong("rewarded_ad_free", 0);
        // With nothing stored, the default 0 makes this difference the full current epoch time, so
        // the result is false unless the trial period is at least that long.
        long remainingMillis = System.currentTimeMillis() - rewardedUntil;
        return remainingMillis < AppConstants.trialPeriodMillis;
    }

    /**
     * Defaults to true when the key has never been written. showPrePurchase uses this flag to
     * decide whether the purchase button reads as a free trial.
     */
    public static boolean isAdsEnabled(@NonNull Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AppConstants.adsEnabledKey, true);
    }

    /**
     * commit blocks until the preference file is written and returns a success flag, which is
     * ignored here.
     */
    public static void setAdsEnabled(@NonNull Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(AppConstants.adsEnabledKey, enabled).commit();
    }

    public static boolean isBusy() {
        return busy;
    }

    /**
     * synchronized only orders concurrent setters. The one-second reset still runs later on the
     * main handler, and any thread can read busy through isBusy.
     */
    public static synchronized void markBusy() {
        busy = true;
        CustomApplication.getMainHandler().postDelayed(clearBusyTask, 1000);
    }

    /**
     * Returns the display name of the tree at AppConstants.rootUri after sanitizeValue, so an
     * id-like name comes back empty.
     */
    public static String getSavedLocationPath(@NonNull Context context) {
        String path;
        try {
            // Any exception, for example from an unusable rootUri or a null DocumentFile, is
            // printed, and the method returns null.
            path = sanitizeValue(DocumentFile.fromTreeUri(context, AppConstants.rootUri).getName());
        } catch (Exception ex) {
            ex.printStackTrace();
            path = null;
        }
        return path;
    }

    /**
     * A "0" or any value that containsHexCode matches becomes an empty string. Everything else,
     * including null, is returned unchanged.
     */
    public static String sanitizeValue(String str) {
        if ("0".equals(str)) {
            return "";
        }
        if (AppHelper.containsHexCode(str)) {
            return "";
        }
        return str;
    }

    /**
     * Looks for four characters from the digits or uppercase A to F, then a hyphen, then four
     * more, anywhere in the string. "x1A2B-3C4Dy" matches, but the lowercase "1a2b-3c4d" does not.
     * A null input gives false.
     */
    public static boolean containsHexCode(String str) {
        final String hex = "[ABCDEF0-9]";
        String qualifier1 = hex + hex + hex + hex;
        String qualifier2 = hex + hex + hex + hex;
        // String.matches must cover the whole input, hence the leading and trailing ".*". Because
        // "." does not cross line breaks, a match on a later line of a multi-line string is
        // missed.
        String regex = ".*" + qualifier1 + "-" + qualifier2 + ".*";

        if (str != null) {
            return str.matches(regex);
        } else {
            return false;
        }
    }

    /**
     * Derives the temp, cache and JSON tracker paths from AppConstants.externalStorageRoot, which
     * must already be set. FileHelper.createMediaDirectories runs only after every path field here
     * is assigned.
     */
    public static void initPaths() {
        AppConstants.tempDir = AppConstants.externalStorageRoot + File.separator + "temp/";
        AppConstants.cacheDir = AppConstants.externalStorageRoot + File.separator + "cache/";
        // tempCacheDir nests inside cacheDir, so it ends in "cache/temp/" below the storage root.
        AppConstants.tempCacheDir = AppConstants.cacheDir + "temp/";
        AppConstants.processingInfoTrackerPath = AppConstants.cacheDir +
                "processingInfoTracker.json";
        AppConstants.mediaInfoPath = AppConstants.cacheDir + "media_info.json";
        AppConstants.mergeProcessJsonPath = AppConstants.cacheDir +
                "merge_process.json";
        AppConstants.batchProcessorPath = AppConstants.cacheDir +
                "batch_processor.json";
        // Both root-with-separator fields receive the same value: the storage root plus one
        // separator.
        AppConstants.rootPathWithSeparator =
                AppConstants.externalStorageRoot + File.separator;
        AppConstants.storageRootPathWithSeparator =
                AppConstants.externalStorageRoot + File.separator;
        FileHelper.createMediaDirectories();
    }

    /**
     * A missing handler is ignored without any message, unlike the store helpers, which show a
     * caution dialog.
     */
    public static void openUrl(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets a non-Activity context start the viewer. CLEAR_TASK applies to that new
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Do nothing
        }
    }

    /**
     * Tells the two builds apart by comparing the app_name string, ignoring case, with "Video
     * Converter". Any other name counts as the audio build.
     */
    private static boolean isVideoConverterBuild(Context context) {
        return context.getResources().getString(com.arthenica.ffmpegkit.R.string.app_name).equalsIgnoreCase("Video Converter");
    }

    /**
     * Logs a referral event named for the current build, then opens that build's listing in the
     * iOS store. No handler, or a SecurityException, each show a caution dialog with its own
     * message.
     */
    public static void openIosApp(@NonNull Context context) {
        String appUrl;
        if (isVideoConverterBuild(context)) {
            FirebaseAnalytics.getInstance(context).logEvent("refer_ios_video_converter", new Bundle());
            appUrl = "https://apps.apple.com/us/app/video-converter-and-compressor/id1463931354";
        } else {
            FirebaseAnalytics.getInstance(context).logEvent("refer_ios_audio_cutter", new Bundle());
            appUrl = "https://apps.apple.com/us/app/audio-cutter-converter-merger/id1488754127";
        }
        Uri appUri = Uri.parse(appUrl);
        Intent appIntent = new Intent(Intent.ACTION_VIEW, appUri);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        String txt;
        try {
            context.startActivity(appIntent);
        } catch (ActivityNotFoundException e) {
            txt = context.getString(R.string.no_application_found_to_handle_this_action);
            showMessageDialog(context, context.getString(R.string.caution_txt), txt, false, null);
        } catch (SecurityException x) {
            txt = context.getString(R.string.something_went_wrong);
            showMessageDialog(context, context.getString(R.string.caution_txt), txt, false, null);
        }
    }

    /**
     * Tries the store app's market: scheme first and falls back to the web listing only when no
     * app handles it. The user sees a dialog only if the fallback also finds no handler. A
     * SecurityException from the first attempt shows the generic error instead and skips the
     * fallback.
     */
    public static void rateApp(@NonNull Context context) {
        Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        // The store page opens as a new document task that is not kept in history, so it does not
        // remain on this app's back stack.
        marketIntent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            context.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            // The message is prepared before the fallback so that the inner catch can show it if
            // the web intent also has no handler.
            String txt = context.getString(R.string.no_application_found_to_handle_this_action);
            try {
                Uri webUri = Uri.parse("http://play.google.com/store/apps/details?id=" +
                        context.getPackageName());
                Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
                context.startActivity(webIntent);
            } catch (ActivityNotFoundException ex) {
                showMessageDialog(context, context.getString(R.string.caution_txt), txt, false, null);
            }
        } catch (SecurityException e) {
            String txt = context.getString(R.string.something_went_wrong);
            showMessageDialog(context, context.getString(R.string.caution_txt), txt, false, null);
        }
    }

    /**
     * The five audio-producing types, including VIDEO_TO_AUDIO, count as audio, and every other
     * type, TEMP included, does not. createOutputFile and shareMediaFile use this to pick an audio
     * or video MIME type. A null type throws NullPointerException from the switch.
     */
    public static boolean isAudioProcessor(ProcessorType processorType) {
        switch (processorType) {
            case AUDIO_CUTTER:
            case AUDIO_TRIMMER:
            case AUDIO_MERGER:
            case AUDIO_CONVERTER:
            case VIDEO_TO_AUDIO:
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds the device block appended to feedback mails and saved reviews. Version code and name
     * are fixed text here, not read from the installed package.
     */
    public static String buildDeviceInfo() {
        String deviceBrand = Build.BRAND; // Reported build brand.
        String deviceModel = Build.MODEL; // Reported build device model
        int apiVersion = Build.VERSION.SDK_INT; // Current API level

        // Every line ends in a newline, so callers can append further lines, as the rating dialog
        // does with the rating and last process type.
        return "Additional Information:\n" +
                "Device Brand: " + deviceBrand + "\n" +
                "Device Model: " + deviceModel + "\n" +
                "API Version: " + apiVersion + "\n" +
                "Version Code: 4\n" +
                "Version Name: 1.0.0\n";
    }

    /**
     * Puts three blank lines ahead of the device block before handing the text to
     * sendFeedbackEmail as the mail body.
     */
    public static void sendFeedback(@NonNull final Context context) {
        String txt = "\n\n\n";
        txt += AppHelper.buildDeviceInfo();
        sendFeedbackEmail(context, txt);
    }

    /**
     * Used by openAppOrStore only after isPackageInstalled returned true. A SecurityException
     * shows a short toast, and any other exception is only printed.
     */
    private static void launchApp(@NonNull Context context, String packageName) {
        try {
            // getLaunchIntentForPackage returns null for a package with no launcher entry. The
            // failure from starting it then lands in the generic catch.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            context.startActivity(launchIntent);
        } catch (SecurityException ex) {
            Toast.makeText(context, context.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a mailto: URI from the remote-config support address, a formatted subject and the
     * given body. Any failure, including having no mail app, shows a long toast instead.
     */
    public static void sendFeedbackEmail(@NonNull Context context, String message) {
        try {
            String supportEmail = RemoteConfigManager.getInstance().getSupportEmail(context);
            String appName = context.getString(com.arthenica.ffmpegkit.R.string.app_name);
            // The subject format receives the app name and the fixed version 4. Locale.US keeps
            // digits ASCII whatever the device language.
            String subject = String.format(Locale.US, context.getString(R.string.feedback_email_sub_format), appName, 4);
            String body = message;
            // ACTION_SENDTO with mailto data limits handlers to mail apps, so a missing client
            // surfaces as an exception rather than a general share sheet.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO); // email intent
            emailIntent.setData(Uri.parse("mailto:" + supportEmail + "?subject=" + subject + "&body=" + body));
            context.startActivity(emailIntent);
        } catch (Exception e) {
            e.printStackTrace();
            String noEmailClientFound = context.getResources().getString(R.string.no_email_client_found);
            showToast(context, noEmailClientFound, Toast.LENGTH_LONG);
        }
    }

    /**
     * Decides whether this build is below the minimum version stored in preferences. A missing
     * preference, no entry for this package, or any parse failure all give false.
     */
    public static boolean isUpdateRequired(@NonNull Context context) {
        boolean updaterRequired = false;
        try {
            // The preference holds a JSON object that maps package names to minimum version codes,
            // such as {"pkg.name": "5"}.
            String json = AppPrefs.getStringPreference(context, "minimum_allowed_version_code", null);

            if (json == null) {
                return false;
            }

            // Parsed into a raw Map, Gson stores JSON numbers as Double. The values must therefore
            // be JSON strings, because reading a Double as String throws and the catch returns
            // false.
            Map<String, String> map = new Gson().fromJson(json, Map.class);
            String appPackageName = context.getApplicationContext().getPackageName();
            // Fixed current version code compared against the minimum. A minimum of "5" gives
            // true, while "4" gives false because the test is strictly less than.
            int previousVersionCode = 4;

            if (map.containsKey(appPackageName)) {
                //noinspection ConstantConditions
                int minVersionCode = Integer.parseInt(map.get(appPackageName));

                if (previousVersionCode < minVersionCode) {
                    updaterRequired = true;
                }
            }
        } catch (Exception ignore) {
        }
        return updaterRequired;
    }

    /**
     * Join calls callback.onComplete and Later calls callback.onStart. Both buttons first dismiss
     * the shared dialog, and with a null callback they do nothing else.
     */
    public static void showJoinFacebookDialog(@NonNull final Context context, TaskCallback callback) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.join_us_facebook_layout, null, false);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses whatever currentDialog holds when clicked. If another helper has
                // replaced it since, that newer dialog is the one closed.
                currentDialog.dismiss();

                if (callback == null) {
                    return;
                }

                switch (v.getId()) {
                    case R.id.join_us:
                        callback.onComplete();
                        break;
                    case R.id.later_btn:
                        callback.onStart();
                        break;
                }
            }
        };
        Button later = view.findViewById(R.id.later_btn);
        Button joinUS = view.findViewById(R.id.join_us);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setCancelable(false);
        builder.setView(view);

        currentDialog = builder.create();

        // The listeners are attached after show. This works because the buttons belong to the
        // already inflated view, which the dialog only hosts.
        if (isContextAlive(context, null)) {
            currentDialog.show();
        }

        later.setOnClickListener(listener);
        joinUS.setOnClickListener(listener);
    }

    /**
     * Cancel has no listener and only closes the dialog. Confirm calls callback.onConfirm, so
     * callback must be non-null.
     */
    public static void showConfirmDialog(@NonNull final Context context, Fragment fragment, String title, String msg, final ConfirmCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setIcon(R.drawable.ic_warning_yellow_24dp);
        builder.setTitle(title);
        builder.setMessage(msg);
        // A null listener makes the button simply dismiss.
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        builder.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onConfirm();
            }
        });
        currentDialog = builder.create();
        try {
            // Asks for the soft keyboard to be shown with the dialog. A null window from getWindow
            // is caught and printed so that the dialog still shows.
            currentDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        // Passing the fragment makes the liveness check also require it to be added, not removing,
        // not detached and not past its saved state.
        if (isContextAlive(context, fragment)) {
            currentDialog.show();
        }
    }


    /**
     * Built on the default dialog theme, not cancelable, with a single button that only closes it.
     * The checkbox writes the fast-mode dialog preference as the user toggles it.
     */
    public static void showAudioSyncIssueDialog(@NonNull final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.audio_sync_issue_dialog, null, false);
        final Button positiveButton = view.findViewById(R.id.pos_btn);

        final CheckBox checkBox = view.findViewById(R.id.checkBox);
        positiveButton.setSelected(true);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
            }
        });

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the opposite of the box state on every click, so a ticked box stores false
                // and an unticked one stores true.
                AppPrefs.setFastModeDialog(context, !checkBox.isChecked());
            }
        });
        builder.setView(view);
        builder.setCancelable(false);
        currentDialog = builder.create();
        if (isContextAlive(context, null)) {
            currentDialog.show();
        }
    }

    /**
     * Null or empty labels fall back to OK and Cancel, and the negative button exists only when
     * showCancelB is true. Each button dismisses before calling the optional callback. The dialog
     * is not stored in currentDialog, so other helpers' handlers never close it.
     */
    public static void showAlertDialog(@NonNull final Context context, String title, String msg,
                                       String posB, String negB, boolean showCancelB, final DialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);

        builder.setCancelable(false);

        // A non-empty posB replaces the default OK label. The same rule applies to negB below.
        String posButton = ((posB == null) || posB.length() <= 0) ? context.getString(R.string.ok) : posB;
        builder.setPositiveButton(posButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onPositive();
                }
            }
        });

        if (showCancelB) {
            String negButton = ((negB == null) || negB.length() <= 0) ? context.getString(R.string.cancel) : negB;
            builder.setNegativeButton(negButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (callback != null) {
                        callback.onNegative();
                    }
                }
            });
        }
        // The title is set on the built dialog rather than the builder so that the icon choice
        // below can depend on it.
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(title);

        // Titles equal to the attention, caution or warning strings, ignoring case, get the
        // warning icon. Any other non-null title gets the info icon, and a null title gets no
        // icon.
        if (title != null) {
            int resourceId = 0;
            if (title.equalsIgnoreCase(context.getString(R.string.attention)) ||
                    title.equalsIgnoreCase(context.getString(R.string.caution_txt)) ||
                    title.equalsIgnoreCase(context.getString(R.string.warning_txt))) {
                resourceId = R.drawable.ic_warning_yellow_24dp;
            } else {
                resourceId = R.drawable.ic_info_white_24dp;
            }
            alertDialog.setIcon(resourceId);
        }

        alertDialog.setMessage(msg);
        if (isContextAlive(context, null)) {
            alertDialog.show();
        }
    }

    /**
     * The extension is passed without its leading dot. A path with no dot passes the whole path on.
     */
    public static void playMedia(@NonNull Context context, String pathName) {
        // "clip.mp4" gives "mp4", and "dir.v2/clip" gives "v2/clip", because only the last dot
        // counts.
        String extension = pathName.substring(Math.max(pathName.lastIndexOf(".") + 1, 0));
        // An unlisted extension yields null, and MediaOpener receives that null MIME type.
        String mimeType = getMediaMimeType(extension);
        MediaOpener mediaOpener = new MediaOpener(mimeType);
        mediaOpener.open(context, pathName);
    }

    @Nullable
    public static String getMediaMimeType(String extension) {
        String mimeType = null;
        if (("mp4 mkv 3gp 3gpp mov flv avi mpg m4v mpeg vob wmv webm mts ts m2ts dav dat f4v mod movie"
                .matches(".*\\b" + extension.toLowerCase(Locale.US) + "\\b.*"))) {
            mimeType = "video/*";
        }
        // The audio test runs second and would overwrite a video result if a word appeared in both
        // lists.
        if (("flac ogg aac mp3 mp2 wma amr wav m4a opus ac3"
                .matches(".*\\b" + extension.toLowerCase(Locale.US) + "\\b.*"))) {
            mimeType = "audio/*";
        }
        return mimeType;
    }

    /**
     * Shows the rating dialog, with fixed feedback options and the remote star threshold for
     * sending the user to the store. Analytics events, a saved review, a mail and a feedback
     * status follow from the user's answers.
     */
    public static void showRatingDialog(@NonNull final FragmentActivity activity, boolean rateusshow) {
        if (rateusshow) {
            // When rateusshow is true, the rate-us counter is set to the current lastErrorCode
            // before the dialog appears.
            AppHelper.markRateUsShown(activity);
        }
        ContentDialog contentDialog = new ContentDialog(activity);
        contentDialog.setListener(new RatingListener() {
            @Override
            public List<FeedbackOption> getFeedbackOptions() {
                List<FeedbackOption> list = new ArrayList<>();
                list.add(new FeedbackOption("fb_process_failed", activity.getString(R.string.fb_process_failed)));
                list.add(new FeedbackOption("fb_low_quality", activity.getString(R.string.fb_low_quality)));
                list.add(new FeedbackOption("fb_slow_process", activity.getString(R.string.fb_slow_process)));
                list.add(new FeedbackOption("fb_poor_translation", activity.getString(R.string.fb_poor_translation)));

                return list;
            }

            @Override
            public void onSubmitFeedback(List<FeedbackOption> options, String details, int rating) {
                // Logs each chosen option under its key and the rating as its own event, such as
                // "star_3" for three stars.
                for (FeedbackOption item : options) {
                    FirebaseAnalytics.getInstance(activity).logEvent(item.getKey(), new Bundle());
                }
                FirebaseAnalytics.getInstance(activity).logEvent("star_" + rating, new Bundle());
                // Only non-empty details are saved and mailed. The saved review also gets the
                // rating and the last processor name, while the mail body gets just the details
                // and the device block.
                if (details != null && !details.isEmpty()) {
                    details += "\n\n\n";
                    final String deviceInfo = AppHelper.buildDeviceInfo();
                    details += deviceInfo;

                    new FeedbackRepository(activity).saveReview(details +
                            "\nRating: " + rating +
                            "\nLast Process Type: " + AppPrefs.getRecentProcessorName(activity));
                    AppHelper.sendFeedbackEmail(activity, details);
                }
                // The feedback status is set to 4 whether or not any details were written.
                AppPrefs.setFeedbackKeyStatus(activity, 4);
            }

            @Override
            public void onPlayStoreRating(int rating) {
                // The store opens only while the stored rate-us status is unset. The status is set
                // before rateApp runs, so repeated high ratings do not reopen it.
                if (AppPrefs.isRateUsStatus(activity)) {
                    return;
                }
                AppPrefs.setRateUsStatus(activity);
                AppHelper.rateApp(activity);
            }
        });

        // The remote threshold is truncated to an int by the cast, so 3.9 becomes 3.
        contentDialog.setMinRatingForPlayStore((int) RemoteConfigManager.getInstance().getMinRatingForEnablePlay(activity));
        contentDialog.show();
    }


    /**
     * Writes adFreeStatusKey, the same flag that isAdFree checks first.
     */
    public static void setShowHint(@NonNull Context context, boolean isShowing) {
        getPreferences(context).edit().putBoolean(AppConstants.adFreeStatusKey, isShowing).commit();
    }

    /**
     * A stored ad-free flag wins outright. Otherwise the rewarded ad-free window from
     * isRewardedAdFreeActive decides.
     */
    public static boolean isAdFree(@NonNull Context context) {
        if (getPreferences(context).getBoolean(AppConstants.adFreeStatusKey, false)) {
            return true;
        }
        return isRewardedAdFreeActive(context);
    }

    /**
     * The intro, tutorial and guide flags below all default to false until their setter commits
     * true.
     */
    public static boolean isIntroShown(@NonNull Context context) {
        return getPreferences(context).getBoolean(AppConstants.introShownKey, false);
    }

    public static void setIntroShown(@NonNull Context context, boolean shown) {
        getPreferences(context).edit().putBoolean(AppConstants.introShownKey, shown).commit();
    }

    public static boolean isTutorialShown(@NonNull Context context) {
        return getPreferences(context).getBoolean(AppConstants.tutorialShownKey, false);
    }

    public static void setTutorialShown(@NonNull Context context, boolean shown) {
        getPreferences(context).edit().putBoolean(AppConstants.tutorialShownKey, shown).commit();
    }

    public static boolean isGuideShown(@NonNull Context context) {
        return getPreferences(context).getBoolean(AppConstants.guideShownKey, false);
    }

    public static void setGuideShown(@NonNull Context context, boolean shown) {
        getPreferences(context).edit().putBoolean(AppConstants.guideShownKey, shown).commit();
    }

    /**
     * Does nothing for a finishing or destroyed Activity or a null context.
     */
    public static void showToast(@NonNull Context context, String txt, int duration) {
        if (!isContextAlive(context, null)) {
            return;
        }

        // On API 25 (N_MR1) only, ToastCompat builds the toast instead of the platform Toast.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            me.drakeet.support.toast.ToastCompat.makeText(context, txt, duration).show();
        } else {
            Toast.makeText(context, txt, duration).show();
        }
    }

    /**
     * Exact match against four ad-remover product ids. A null key throws NullPointerException.
     */
    public static boolean isPriteDorProduct(String key) {
        return key.equals("com.draranor.audio_video_manager_ad_remover_for_one_month") ||
                key.equals("com.draranor.audio_video_manager_ad_remover_only_for_one_year") ||
                key.equals("com.draranor.audio_video_manager_ad_remover_only_for_lifetime") ||
                key.equals("com.draranor.audio_video_manager_ad_remover_for_six_months");
    }

    /**
     * special_price_for_lifetime also satisfies isLifetimeProduct, so callers checking both see
     * true for it from each.
     */
    public static boolean isSpecialPriceProduct(String key) {
        return key.equals("special_price_for_lifetime");
    }

    /**
     * Exact match against six lifetime product ids, which include the special-price id.
     */
    public static boolean isLifetimeProduct(String key) {
        return key.equals("lifetime_pack") ||
                key.equals("com.draranor.audio_video_manager_lifetime_product_for_ad_free") ||
                key.equals("special_price_for_lifetime") ||
                key.equals("lifetime_sale_product_1") ||
                key.equals("lifetime_sale_product_2") ||
                key.equals("lifetime_sale_product_3");
    }

    /**
     * Treats clickedFor as a package name. If it is installed the app is launched, otherwise its
     * store page opens. Both paths log user_clicked_record with USER_STATE set to installed or
     * not_installed, and analytics failures are swallowed so the navigation still happens.
     */
    public static void openAppOrStore(Context context, String clickedFor) {
        Bundle params = new Bundle();
        params.putString("user_clicked_for", clickedFor);
        // On newer Android, package visibility rules can make an installed app look absent, which
        // sends the user to the store page instead.
        if (isPackageInstalled(context, clickedFor)) {
            try {
                params.putString("USER_STATE", "installed");
                FirebaseAnalytics.getInstance(context).logEvent("user_clicked_record", params);
            } catch (Exception ignore) {
            }

            launchApp(context, clickedFor);
        } else {
            try {
                params.putString("USER_STATE", "not_installed");
                FirebaseAnalytics.getInstance(context).logEvent("user_clicked_record", params);
            } catch (Exception ignore) {
            }
            // This app's package is passed as utm_source in the referrer parameter, already
            // percent-encoded as utm_source%3D.
            Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id="
                    + clickedFor
                    + "&referrer=utm_source%3D"
                    + context.getApplicationContext().getPackageName());
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            try {
                context.startActivity(marketIntent);
            } catch (SecurityException x) {
                String txt = context.getString(R.string.something_went_wrong);
                showMessageDialog(context, context.getString(R.string.caution_txt), txt, false, null);
            } catch (ActivityNotFoundException e) {
                String txt = context.getString(R.string.no_application_found_to_handle_this_action);
                showMessageDialog(context, context.getString(R.string.caution_txt), txt, false, null);
            }
        }
    }

    /**
     * Only NameNotFoundException maps to false. Any other exception from the package manager
     * propagates to the caller.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        try {
            context.getApplicationContext().getPackageManager().getPackageInfo(packagename, 1);
            return true;
        } catch (PackageManager.NameNotFoundException localNameNotFoundException) {
            return false;
        }
    }

    /**
     * Logs the click, then opens a publisher search page in the store. ActivityNotFoundException
     * shows the no-handler message, and any other exception shows the generic error.
     */
    public static void openDeveloperPage(Context context) {
        Bundle params = new Bundle();
        params.putString("user_clicked_for", "more from us");
        try {
            FirebaseAnalytics.getInstance(context).logEvent("user_clicked_record", params);
        } catch (Exception ignore) {
        }

        Uri marketUri = Uri.parse("http://play.google.com/store/search?q=pub:Inverse.AI");
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            context.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            String txt = context.getString(R.string.no_application_found_to_handle_this_action);
            showMessageDialog(context, context.getString(R.string.caution_txt), txt, false, null);
        } catch (Exception exception) {
            String txt = context.getString(R.string.something_went_wrong);
            showMessageDialog(context, context.getString(R.string.caution_txt), txt, false, null);
        }
    }

    public static void reloadSettings(Context context) {
        AppPrefs.setVersionName(context);
    }

    /**
     * Loads the stored counter into AppConstants.lastErrorCode. markRateUsShown and requestReview
     * later write that value back as the rate-us counter.
     */
    public static void refreshVersionCode(@NonNull Context context) {
        AppConstants.lastErrorCode = getCounter(context);
    }

    /**
     * Delegates to showAlertDialog with default button labels and an optional Cancel button.
     */
    public static void showMessageDialog(@NonNull final Context context, String title,
                                         String msg, boolean showCancel, final DialogCallback callback) {
        showAlertDialog(context, title, msg, null, null, showCancel, callback);
    }

    /**
     * A remote variant of 1 selects InAppPurchaseFragment, and any other value selects
     * InAppPurchaseFragment2. Both get the same arguments, with KEY_SHOW_ONLY_TRIAL true only for
     * mode 1 and the product id list passed as given, possibly null.
     */
    private static Fragment createPurchaseFragment(Context context, int mode, ArrayList<String> arrayList) {
        Fragment curFragment = null;
        Bundle args = new Bundle();
        int variant = RemoteConfigManager.getInstance().getVcon1PurchaseScreenVariant(context);
        if (variant == 1) {
            args.putBoolean("KEY_SHOW_ONLY_TRIAL", mode == 1);
            args.putStringArrayList("KEY_PRODUCT_IDS", arrayList);
            curFragment = new InAppPurchaseFragment();
        } else {
            args.putBoolean("KEY_SHOW_ONLY_TRIAL", mode == 1);
            args.putStringArrayList("KEY_PRODUCT_IDS", arrayList);
            curFragment = new InAppPurchaseFragment2();
        }
        curFragment.setArguments(args);
        return curFragment;
    }

    private static Fragment createRemoveAdFragment() {
        return new RemoveAdPurchaseDialog();
    }


    private static Fragment createPromoFragment() {
        return new AboutFragment();
    }


    private static Fragment createForceUpdateFragment() {
        return new UpdateFragment();
    }


    private static Fragment createSettingsFragment() {
        return new SettingsFragment();
    }

    /**
     * Divides by 1,000,000, not 1024 squared as formatFileSize does, so 2,500,000 bytes gives 2.5.
     * A null Long throws on unboxing.
     */
    public static float bytesToMb(Long bytes) {
        return (float) (bytes / 1000000.0);
    }

    /**
     * The first attempt also asks for a persistable grant. If no activity accepts it, a second
     * intent with only the read grant is tried before showing the no-handler dialog. A
     * SecurityException from the first attempt shows the security message instead.
     */
    public static void viewMediaFile(@NonNull Context context, Uri uri, String mimeType) {
        String txt;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Any exception from this retry, not just ActivityNotFoundException, ends in the
            // caution dialog.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            } catch (Exception x) {
                txt = context.getString(R.string.no_application_found_to_handle_this_action);
                showMessageDialog(context, context.getString(R.string.caution_txt), txt, false, null);
            }
        } catch (SecurityException x) {
            txt = context.getString(R.string.security_error_for_play_or_share);
            showMessageDialog(context, context.getString(R.string.caution_txt), txt, false, null);
        }
    }

    /**
     * Returns null when the platform MimeTypeMap knows no type for the path's extension.
     * openMediaFile then falls back to a bare audio or video type.
     */
    public static String getMimeType(String pathname) {
        String mimeType = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(pathname);

        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension);
        }
        return mimeType;

    }

    /**
     * A null path returns at once. Nothing opens if both ways of building a URI throw, and any
     * failure while viewing is swallowed.
     */
    public static void openMediaFile(@NonNull Context context, String path, boolean isAudio) {
        if (path == null) {
            return;
        }
        File output = new File(path);
        Uri uri;
        try {
            // getFileUri throws for files outside the provider's configured roots. The catch then
            // resolves or registers the path in MediaStore instead.
            uri = getFileUri(context, output);
        } catch (Exception ignore) {
            try {
                uri = getMediaUriForPath(context, path, isAudio);
            } catch (Exception ex) {
                return;
            }
        }
        try {
            String mimeType = getMimeType(path);
            // The fallback types are "audio" or "video" without a subtype, chosen by isAudio.
            if (mimeType == null) {
                mimeType = isAudio ? "audio" : "video";
            }

            viewMediaFile(context, uri, mimeType);
        } catch (Exception ignore) {
        }
    }

    /**
     * Looks up the audio or video collection for a row whose DATA column equals the path. It
     * returns the collection URI with that row's _ID appended, so id 42 in the video table gives
     * the video collection URI ending in /42.
     */
    public static Uri getMediaUriForPath(@NonNull Context context, String path, boolean isAudio) {
        ContentResolver resolver = context.getContentResolver();

        // The selection uses a bound argument, so characters in the path need no escaping.
        Cursor cursor = resolver.query(isAudio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI :
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{BaseColumns._ID},
                MediaStore.MediaColumns.DATA + "=? ",
                new String[]{path}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndexID = cursor.getColumnIndex(BaseColumns._ID);
            int imageID = cursor.getInt(columnIndexID);
            cursor.close();
            return Uri.withAppendedPath(isAudio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    "" + imageID);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // When no row matches but the file exists, a new row holding only DATA is inserted and
            // its URI returned. A missing file gives null.
            File file = new File(path);
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, path);
                return context.getContentResolver().insert(isAudio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI :
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        values);
            }
        }
        return null;
    }

    /**
     * Builds the URI to share in stages. It starts with a file URI, then asks the media fetcher
     * for the output by folder and title, switching to a FileProvider URI on a fetch error. Any
     * exception falls back to getMediaUriForPath, whose null result is shared as is. A fetch
     * result that is neither success nor error keeps the file URI.
     */
    public static void shareMediaFile(@NonNull final Context context, String path, boolean isAudio) {
        Uri uri = Uri.fromFile(new File(path));
        try {
            // A path without "/Video_Converter" gives lastIndexOf -1, and substring then throws,
            // which sends control to the MediaStore fallback.
            String root = path.substring(0, path.lastIndexOf("/Video_Converter"));
            OutputMediaRepository outputMediaRepository = new OutputMediaRepository(context);
            if (isAudio) {
                AudioFetcher obj = new AudioFetcher(outputMediaRepository);

                // The title is everything after the last slash, so "a.mp4" keeps its extension.
                int lastIndex = path.lastIndexOf("/");
                String fileTitle = path.substring(lastIndex + 1);

                int rootInd = root.lastIndexOf("/");
                // For "/storage/emulated/0/Movies/Video_Converter/VideoConverter/a.mp4", root is
                // "/storage/emulated/0/Movies", and the bucket becomes
                // "Movies/Video_Converter/VideoConverter".
                String bucketName = path.substring(rootInd + 1, lastIndex);

                FetchResult<AudioItem> fetchResult = obj.fetch(new MediaQuery(
                        null,
                        bucketName,
                        fileTitle,
                        null,
                        null
                ));

                // A successful fetch supplies the content URI string of the matched item.
                if (fetchResult instanceof FetchResult.FetchSuccess) {
                    uri = Uri.parse(((FetchResult.FetchSuccess<AudioItem>) fetchResult).getData().getUri());
                } else if (fetchResult instanceof FetchResult.Error) {
                    uri = getFileUri(context, new File(path));
                }
            } else {
                VideoFetcher obj = new VideoFetcher(outputMediaRepository);

                int lastIndex = path.lastIndexOf("/");
                String fileTitle = path.substring(lastIndex + 1);

                int rootInd = root.lastIndexOf("/");
                String bucketName = path.substring(rootInd + 1, lastIndex);

                FetchResult<VideoItem> fetchResult = obj.fetch(new MediaQuery(
                        null,
                        bucketName,
                        fileTitle,
                        null,
                        null
                ));
                if (fetchResult instanceof FetchResult.FetchSuccess) {
                    uri = Uri.parse(((FetchResult.FetchSuccess<VideoItem>) fetchResult).getData().getUri());
                } else if (fetchResult instanceof FetchResult.Error) {
                    uri = getFileUri(context, new File(path));
                }
            }
        } catch (Exception exception1) {
            try {
                // getMediaUriForPath may return null rather than throw. That null is still added
                // to the list and shared.
                uri = getMediaUriForPath(context, path, isAudio);
            } catch (Exception exception2) {
                return;
            }
        }
        // The MIME type is a wildcard for the kind of media, not the file's exact type.
        String mime = isAudio ? "audio/*" : "video/*";
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uri);
        shareFiles(context, uris, mime);
    }

    /**
     * Shares the given uris through a chooser.
     */
    public static void shareFiles(@NonNull Context context, ArrayList<Uri> uris, String mime) {
        String txt;
        try {
            // The chooser title is fixed English text and is not localized.
            ShareCompat.IntentBuilder shareBuilder = new ShareCompat.IntentBuilder(context)
                    .setType(mime)
                    .setChooserTitle("Share Using");
            for (Uri uri : uris) {
                shareBuilder.addStream(uri);
            }
            // The read grant is added to the chooser intent itself. No handler, or a
            // SecurityException, each show a caution dialog with its own message.
            context.startActivity(shareBuilder
                    .createChooserIntent()
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException e) {
            txt = context.getString(R.string.no_application_found_to_handle_this_action);
            showMessageDialog(context, context.getString(R.string.caution_txt), txt, false, null);
        } catch (SecurityException x) {
            txt = context.getString(R.string.security_error_for_play_or_share);
            showMessageDialog(context, context.getString(R.string.caution_txt), txt, false, null);
        }
    }

    /**
     * FileProvider.getUriForFile throws IllegalArgumentException for a file outside the provider's
     * declared paths. openMediaFile relies on that to fall back.
     */
    public static Uri getFileUri(@NonNull Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, appPackageName, file);
        return uri;
    }

    /**
     * Returns a provider URI for the public Movies directory itself, not for a file inside it, and
     * throws like getFileUri if that directory is not among the provider's paths.
     */
    public static Uri getMoviesFileUri(Context context) {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                .getAbsolutePath();
        File file = new File(path);
        return FileProvider.getUriForFile(context, appPackageName, file);
    }

    /**
     * Deletes each path in list order on one named background thread. A null list does nothing,
     * and no result is reported.
     */
    public static void deleteFilesAsync(ArrayList<String> pathList) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (pathList != null) {
                    for (String path : pathList) {
                        deleteFile(path);
                    }
                }
            }
        });
        t.setName("DeleteFileList");
        t.start();
    }

    /**
     * Runs on a background thread and picks a deletion strategy by API level, each with a
     * fallback. The callback, when given, is invoked on that background thread.
     */
    public static void deleteOriginalFile(Uri uri, Activity activity, FileHelper.CompletionCallback callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                ContentResolver contentResolver = activity.getContentResolver();
                try {
                    // Taking a persistable grant fails for URIs that were not granted that way.
                    // The failure is ignored and deletion is still attempted.
                    contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ignore) {

                }
                // From Android 11 on, deleting media the app does not own needs user consent,
                // which MediaStore.createDeleteRequest asks for with request code 120.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ArrayList<Uri> uriList = new ArrayList<>();
                    uriList.add(uri);
                    try {
                        PendingIntent pendingIntent = MediaStore.createDeleteRequest(contentResolver, uriList);
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                120, null, 0,
                                0, 0, null);
                        // Success is reported as soon as the consent screen is launched, before
                        // the user answers. The real outcome arrives in the activity's result
                        // callback for request code 120.
                        if (callback != null) {
                            callback.onComplete(true, null);
                        }
                        return;
                    } catch (Exception e) {
                    }
                    try {
                        DocumentFile documentFile = DocumentFile.fromSingleUri(activity, uri);
                        documentFile.delete();
                        if (callback != null) {
                            // Success is judged by whether the document still exists afterwards,
                            // not by the return value of delete.
                            callback.onComplete(!documentFile.exists(), null);
                        }
                        return;
                    } catch (Exception ex1) {
                        if (callback != null) {
                            callback.onComplete(false, ex1);
                        }
                    }

                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    // On Android 10, deleting another app's media through the resolver throws a
                    // security exception. The catch ignores it and moves on to DocumentFile.
                    try {
                        contentResolver.delete(uri, null, null);
                        if (callback != null) {
                            callback.onComplete(true, null);
                        }
                        return;
                    } catch (Exception ignore) {

                    }
                    try {
                        DocumentFile documentFile = DocumentFile.fromSingleUri(activity, uri);
                        documentFile.delete();
                        if (callback != null) {
                            callback.onComplete(!documentFile.exists(), null);
                        }
                    } catch (Exception ex2) {
                        if (callback != null) {
                            callback.onComplete(false, ex2);
                        }
                    }
                } else {
                    // Below Android 10 the resolver delete is tried first, and a document-based
                    // delete follows if it throws.
                    try {
                        contentResolver.delete(uri, null, null);
                        if (callback != null) {
                            callback.onComplete(true, null);
                        }
                        return;
                    } catch (Exception ignored) {

                    }
                    // Read and write grants are taken separately. If either throws, the catch
                    // reports false with that exception.
                    try {
                        contentResolver = activity.getContentResolver();
                        contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        DocumentFile documentFile = DocumentFile.fromSingleUri(activity, uri);
                        Uri deleteUri = documentFile.getUri();
                        DocumentsContract.deleteDocument(contentResolver, deleteUri);
                        if (callback != null) {
                            // documentFile still wraps the same URI, so exists() shows whether
                            // DocumentsContract removed the document.
                            callback.onComplete(!documentFile.exists(), null);
                        }
                        return;
                    } catch (Exception ex3) {
                        if (callback != null) {
                            callback.onComplete(false, ex3);
                        }
                    }
                }
            }
        });
        t.setName("DeleteOriginal");
        t.start();
    }

    /**
     * File.length returns 0 for a missing file, so absence and empty files look the same.
     */
    public static long getFileSize(String pathName) {
        return new File(pathName).length();
    }

    /**
     * Parses size text ending in a two-letter unit and returns kilobytes. "12kB" gives 12, "12MB"
     * gives 12,288 and "2GB" gives 2,097,152. An unknown two-letter suffix returns the bare
     * number, and text that does not parse, such as "12 MB" with a space, returns 0.
     */
    public static long getActualFileSize(String fileName) {
        long size = 0;
        try {
            // The last two characters are dropped before parsing, so the unit must be exactly two
            // letters with no space before it.
            size = Long.parseLong(fileName.substring(0, fileName.length() - 2));
            if (fileName.endsWith("kB") || fileName.endsWith("KB")) {
                return size;
            }
            if (fileName.endsWith("mB") || fileName.endsWith("MB")) {
                return size * 1024;
            }
            if (fileName.endsWith("gB") || fileName.endsWith("GB")) {
                return size * 1024 * 1024;
            }
        } catch (Exception ignored) {
        }
        return size;
    }

    /**
     * Prints up to two decimals with a dot separator in any locale. 500 gives "0.49KB", 1536 gives
     * "1.5KB", 5,242,880 gives "5MB", and 3,221,225,472 gives "3GB".
     */
    public static String formatFileSize(long size) {
        DecimalFormat formatter = new DecimalFormat("#.##");
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        symbols.setDecimalSeparator('.');
        formatter.setDecimalFormatSymbols(symbols);

        String hrSize = null;
        // Integer division decides the unit. Sizes below 1,048,576 bytes stay in KB, and sizes
        // below 1024 MB stay in MB.
        long capacity = size / 1024;
        if (capacity < 1024) {
            hrSize = formatter.format(size / 1024.0);
            hrSize += "KB";
        } else if ((size / (1024 * 1024)) < 1024) {
            hrSize = formatter.format(size / (1024.0 * 1024.0));
            hrSize += "MB";
        } else {
            hrSize = formatter.format(size / (1024.0 * 1024.0 * 1024.0));
            hrSize += "GB";
        }

        return hrSize;
    }


    /**
     * Adds, rather than replaces, the settings fragment over the container and puts it on the back
     * stack, so Back removes it. The about and force-update helpers follow the same pattern. A
     * plain commit throws if the activity has already saved its state.
     */
    public static void showSettingsPage(@NonNull AppCompatActivity activity, int containerId) {
        FragmentTransaction fm = activity.getSupportFragmentManager().beginTransaction();
        fm.add(containerId, createSettingsFragment(), "SETTINGS_PAGE");
        fm.addToBackStack("SETTINGS_PAGE");
        fm.commit();
    }

    public static void showAboutPage(@NonNull AppCompatActivity activity, int containerId) {
        FragmentTransaction fm = activity.getSupportFragmentManager().beginTransaction();
        fm.add(containerId, createPromoFragment(), "ABOUT_PAGE");
        fm.addToBackStack("ABOUT_PAGE");
        fm.commit();
    }

    public static void showForceUpdatePage(@NonNull AppCompatActivity activity, int containerId) {
        FragmentTransaction fm = activity.getSupportFragmentManager().beginTransaction();
        fm.add(containerId, createForceUpdateFragment(), "FORCE_UPDATE");
        fm.addToBackStack("FORCE_UPDATE");
        fm.commit();
    }

    /**
     * Added with no container and no back stack entry. commitAllowingStateLoss lets the call run
     * after state saving, at the cost of the fragment possibly not being restored.
     */
    public static void showFaqPage(@NonNull AppCompatActivity activity) {
        FragmentTransaction fm = activity.getSupportFragmentManager().beginTransaction();
        fm.add(new FaqDialogFragment(), "FAQ_PAGE");
        fm.commitAllowingStateLoss();
    }


    /**
     * Mode 1 requests the trial-only purchase screen, and any other value does not. No product id
     * list is passed.
     */
    public static void showPurchaseModule(@NonNull AppCompatActivity activity, String key, int i) {
        openPurchaseModule(activity, key, i, null);
    }

    public static void showPrePurchaseDialog(@NonNull final AppCompatActivity activity, String key,
                                             boolean enableWatchAndTry, boolean showAdIcon, boolean allowRewardOnShare, String title, String msg, RewardCallback callback) {
        showPrePurchase(activity, key, enableWatchAndTry, showAdIcon, allowRewardOnShare, title, msg, callback);
    }

    @NonNull
    public static ProgressDialog createProgressDialog(@NonNull final Context context) {
        return createProgressDialog(context, null);
    }

    /**
     * Returns the dialog without showing it. It uses the dark Holo theme and the default
     * please-wait text when txt is null.
     */
    @NonNull
    public static ProgressDialog createProgressDialog(@NonNull final Context context, String txt) {
        ProgressDialog progressDialog = new ProgressDialog(context,
                ProgressDialog.THEME_HOLO_DARK);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        String msg = txt == null ? context.getString(R.string.please_wait) : txt;
        progressDialog.setMessage(msg);
        // Back and outside touches do not close it, so the caller must dismiss it.
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * Allow and Don't allow both forward to the same listener, which must be non-null. The which
     * argument tells the two buttons apart.
     */
    public static void showPermissionDialog(@NonNull final Context context, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        builder.setTitle(context.getResources().getString(R.string.required_permission));
        builder.setMessage(context.getResources().getString(R.string.permission_msg));
        builder.setCancelable(false);
        builder.setPositiveButton(context.getResources().getString(R.string.allow), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(dialog, which);
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.dont_allow), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(dialog, which);
            }
        });
        // An earlier dialog in currentDialog is dismissed first, but only while the context is
        // alive. Errors from that dismissal are ignored.
        if (currentDialog != null && isContextAlive(context, null)) {
            try {
                currentDialog.dismiss();
            } catch (Exception ex) {
            }
        }
        currentDialog = builder.create();
        if (isContextAlive(context, null)) {
            currentDialog.show();
        }
    }

    /**
     * Not cancelable and with only an Open settings button, so the user leaves it only through
     * that button, which forwards to the listener.
     */
    public static void showSettingsPermissionDialog(@NonNull final Context AppContext, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder permissionBuilder = new AlertDialog.Builder(AppContext, R.style.MyDialogTheme);
        permissionBuilder.setTitle(R.string.required_permission);
        permissionBuilder.setMessage(R.string.permission_instruction_steps);
        permissionBuilder.setCancelable(false);

        permissionBuilder.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(dialog, which);
            }
        });
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        currentDialog = permissionBuilder.create();
        if (isContextAlive(AppContext, null)) {
            currentDialog.show();
        }
    }

    /**
     * Builds a cancelable dialog from layout_purchase_dialog. Filling in its text and buttons is
     * left to PurchaseDialogListener.onShow, which runs once the dialog is showing and its views
     * can be found. The share reward is offered only when the caller allows it, remote config
     * enables it, and the last share is unrecorded or over a day old.
     */
    private static void showPrePurchase(@NonNull final AppCompatActivity activity, @androidx.annotation.NonNull String
            purchasingKey, boolean enableWatchAndTry, boolean showAdIcon, boolean allowRewardOnShare, String titleTxt, String message, RewardCallback callback) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(R.layout.layout_purchase_dialog, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.PrePurchaseDialogTheme);
        builder.setView(view);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        RemoteConfigManager remoteConfigManager = RemoteConfigManager.getInstance();
        int sharePoints = remoteConfigManager.getAppShareRewardPoint(activity);
        // 24 * 60 * 60_000 is one day in milliseconds, 86,400,000.
        boolean isAfterRefreshIntervalDays = (System.currentTimeMillis() - AppConstants.lastCheckTime) > 24 * 60 * 60_000;
        // A lastCheckTime of -1 counts as no share recorded, so the reward is offered straight
        // away.
        boolean shareRewardAvailable = allowRewardOnShare &&
                remoteConfigManager.isCanRewardOnAppShare(activity) &&
                (AppConstants.lastCheckTime == -1 || isAfterRefreshIntervalDays);

        // The ads-enabled flag is what decides whether the purchase button reads as a free trial.
        // PurchaseButtonListener then opens the purchase module in mode 1 or 2 from the same
        // value.
        boolean isTrialEnabled = isAdsEnabled(activity);

        // The listener keeps the dialog itself so that its buttons can dismiss this dialog without
        // going through currentDialog.
        dialog.setOnShowListener(new PurchaseDialogListener(message, shareRewardAvailable, activity, sharePoints, titleTxt, isTrialEnabled, enableWatchAndTry, purchasingKey, dialog, callback));

        if (isContextAlive(activity, null)) {
            dialog.show();
        }

        // The shown event is logged even when the context is not alive and nothing was displayed.
        logPurchaseEvent(activity, message, false);
    }

    /**
     * Stores the key and the trial mode in the AdPrefs singleton and prepares it before the
     * purchase fragment is added. That state is therefore in place by the time the transaction
     * runs.
     */
    private static void openPurchaseModule(@NonNull AppCompatActivity activity, String key, int i, ArrayList<String> arrayList) {
        final boolean trialMode = i == 1;
        AdPrefs adPrefs = AdPrefs.getInstance();
        adPrefs.setPurchaseKey(key);
        adPrefs.setTrialMode(activity, trialMode);
        // Committed with state loss allowed, so this also works after onSaveInstanceState, though
        // the fragment may not be restored.
        adPrefs.prepare(activity);

        FragmentTransaction fm = activity.getSupportFragmentManager().beginTransaction();
        fm.add(createPurchaseFragment(activity, i, arrayList), "PURCHASE_MODULE");
        fm.commitAllowingStateLoss();
    }

    public static void showPremiumPage(@NonNull AppCompatActivity activity, String key, int i, ArrayList<String> arrayList) {
        openPurchaseModule(activity, key, i, arrayList);
    }

    public static void removeAdPurchaseModule(@NonNull AppCompatActivity activity) {
        FragmentTransaction fm = activity.getSupportFragmentManager().beginTransaction();
        fm.add(createRemoveAdFragment(), "REMOVE_AD_PURCHASE_MODULE");
        fm.commitAllowingStateLoss();
    }

    /**
     * OK does nothing when the choice is unchanged. Picking custom shows the storage instructions,
     * while picking default clears rootUri to an empty Uri, saves it and notifies the listener.
     * The context must be an Activity, because both the reset and custom paths cast it.
     */
    public static void showStorageLocationDialog(@NonNull final Context context, final SettingsFragment.StorageLocationListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setTitle(context.getString(R.string.storage_location));
        builder.setCancelable(true);
        String current = context.getString(AppPrefs.getStorageLocation(context) == StorageLocation.DEFAULT_LOCATION ? R.string.default_location : R.string.custom_location);
        // A one-element array lets the adapter callback, an anonymous class, update the choice,
        // which a captured local could not do.
        final String[] selected = new String[]{current};

        StorageAdapter adapter = new StorageAdapter(context, R.layout.storage_location_item, current,
                getStorageLocationItems(context),
                new StorageAdapter.StorageSelectionListener() {
                    @Override
                    public void onStorageSelected(String storage) {
                        selected[0] = storage;
                    }

                    @Override
                    public void onResetLocation() {
                        requestTreeAccess((Activity) context);
                    }
                });

        // The click listener is empty because the adapter reports the selection through
        // onStorageSelected.
        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // current is the label text, so the comparison works only because the adapter
                // reports the same label strings.
                if (current.equals(selected[0])) {
                    return;
                }
                if (selected[0].equals(context.getString(R.string.custom_location))) {
                    showStorageInstructions((Activity) context);
                } else {
                    // The empty Uri is saved as text through setSafAppDirUri, so the default
                    // location persists across restarts.
                    AppConstants.rootUri = Uri.parse("");
                    AppPrefs.setSafAppDirUri(context, AppConstants.rootUri.toString());
                    if (listener != null) {
                        listener.onStorageLocationPicked(StorageLocation.DEFAULT_LOCATION);
                    }
                }
            }
        });
        if (isContextAlive(context, null)) {
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    /**
     * The default entry lists the music and movies Video_Converter folders on two lines and is
     * never marked. The custom entry is marked when the stored location is custom.
     */
    private static List<NamedPath> getStorageLocationItems(Context context) {
        List<NamedPath> items = new ArrayList<>();

        NamedPath def = new NamedPath(context.getString(R.string.default_location),
                AppConstants.musicDir + "/Video_Converter" + "\n" +
                        AppConstants.moviesDir + "/Video_Converter",
                false);
        items.add(def);

        NamedPath custom = new NamedPath(context.getString(R.string.custom_location),
                AppPrefs.getStorageLocation(context) == StorageLocation.CUSTOM_LOCATION);
        items.add(custom);

        return items;
    }

    /**
     * Continue dismisses the shared dialog and opens the folder picker through requestTreeAccess.
     * Cancel only dismisses.
     */
    public static void showStorageInstructions(@NonNull final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(R.layout.dialog_storage_location, null, false);
        final Button posBtn = view.findViewById(R.id.pos_btn);

        posBtn.setSelected(true);
        posBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
                requestTreeAccess(activity);
            }
        });

        Button negBtn = view.findViewById(R.id.neg_btn);
        negBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
            }
        });

        builder.setTitle(R.string.attention);
        builder.setIcon(R.drawable.ic_warning_yellow_24dp);
        builder.setView(view);
        currentDialog = builder.create();
        if (isContextAlive(activity, null)) {
            currentDialog.show();
        }
    }

    /**
     * The callback runs once, from finally, with true and null on success or false with the caught
     * exception.
     */
    private static void deleteBatchItem(Context context, BatchProcess item, FileHelper.CompletionCallback callback) {
        boolean result = true;
        Exception lastException = null;
        try {
            String output = item.getProcessingInfo().getOutputFilePath();
            // Outputs under the app folders are deleted through FileHelper together with their
            // media entry. Any other output is treated as a document tree URI.
            if (isInAppFolder(output)) {
                FileHelper.deleteFileAndEntry(context, item.getProcessingInfo().getOutputFilePath(), isAudioProcessor(item.getProcessorType()));
            } else {
                DocumentFile documentFile = DocumentFile.fromTreeUri(context, item.getProcessingInfo().getOutputFileUri());
                if (documentFile != null) {
                    documentFile.delete();
                }
            }
        } catch (Exception e) {
            result = false;
            lastException = e;
        } finally {
            if (callback != null) {
                callback.onComplete(result, lastException);
            }
        }
    }

    /**
     * With background false, the deletion and the callback run on the caller's thread.
     */
    public static void deleteBatchProcessAsync(Context context, BatchProcess item, boolean background, FileHelper.CompletionCallback callback) {
        if (background) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    deleteBatchItem(context, item, callback);
                }
            });
            t.setName("DelBatchProcess");
            t.start();
        } else {
            deleteBatchItem(context, item, callback);
        }
    }

    /**
     * The chosen folder comes back in the activity's result callback with request code 666.
     */
    public static void requestTreeAccess(@NonNull Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, 666);
        } catch (ActivityNotFoundException e) {
            try {
                // setFlags replaces all three flags with the persistable one alone before the
                // retry. If that also finds no handler, a caution dialog appears.
                intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                activity.startActivityForResult(intent, 666);
            } catch (ActivityNotFoundException x) {
                showMessageDialog(activity, activity.getString(R.string.caution_txt),
                        activity.getString(R.string.no_application_found_to_handle_this_action), false, null);
            }
        }
    }

    private static SharedPreferences getPreferences(@NonNull Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Always returns an array of five. The first manufacturer match and the fallback fill two
     * steps with the app name substituted, while the second match fills four. Unfilled slots stay
     * null.
     */
    @Nullable
    public static String[] getBatteryGuideSteps(Context context) {
        String[] steps = new String[5];
        try {
            String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
            if (manufacturer.contains("samsung")) {
                steps[0] = context.getResources().getString(R.string.samsung_battery_opt_step2, context.getResources().getString(com.arthenica.ffmpegkit.R.string.app_name));
                steps[1] = context.getResources().getString(R.string.samsung_battery_opt_step3, context.getResources().getString(com.arthenica.ffmpegkit.R.string.app_name));
            } else if (manufacturer.contains("oppo") || manufacturer.contains("realme")) {
                steps[0] = context.getResources().getString(R.string.oppo_battery_opt_step2);
                steps[1] = context.getResources().getString(R.string.oppo_battery_opt_step3);
                steps[2] = context.getResources().getString(R.string.oppo_battery_opt_step4,
                        context.getResources().getString(com.arthenica.ffmpegkit.R.string.app_name));
                steps[3] = context.getResources().getString(R.string.oppo_battery_opt_step5);
            } else {
                steps[0] = context.getResources().getString(R.string.xiomi_battery_opt_step2, context.getResources().getString(com.arthenica.ffmpegkit.R.string.app_name));
                steps[1] = context.getResources().getString(R.string.xiomi_battery_opt_step3, context.getResources().getString(com.arthenica.ffmpegkit.R.string.app_name));
            }
        } catch (Exception e) {
            steps[0] = context.getResources().getString(R.string.xiomi_battery_opt_step2,
                    context.getResources().getString(com.arthenica.ffmpegkit.R.string.app_name));
            steps[1] = context.getResources().getString(R.string.xiomi_battery_opt_step3,
                    context.getResources().getString(com.arthenica.ffmpegkit.R.string.app_name));
        }
        return steps;
    }

    /**
     * Parallel to getBatteryGuideSteps, with images at the same indices. Unfilled slots stay 0,
     * and the same manufacturer tests pick the set.
     */
    @Nullable
    public static int[] getBatteryGuideImages(Context context) {
        int[] imageRes = new int[5];
        try {
            String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
            if (manufacturer.contains("samsung")) {
                imageRes[0] = R.drawable.samsung_battry_opt_guide_ss2;
                imageRes[1] = R.drawable.samsung_battry_opt_guide_ss3;
            } else if (manufacturer.contains("oppo") || manufacturer.contains("realme")) {
                imageRes[0] = R.drawable.oppo_battry_opt_guide_ss2;
                imageRes[1] = R.drawable.oppo_battry_opt_guide_ss3;
                imageRes[2] = R.drawable.oppo_battry_opt_guide_ss4;
                imageRes[3] = R.drawable.oppo_battry_opt_guide_ss5;
            } else {
                imageRes[0] = R.drawable.xiomi_battry_opt_guide_ss2;
                imageRes[1] = R.drawable.xiomi_battry_opt_guide_ss3;
            }
        } catch (Exception e) {
            imageRes[0] = R.drawable.xiomi_battry_opt_guide_ss2;
            imageRes[1] = R.drawable.xiomi_battry_opt_guide_ss3;
        }
        return imageRes;
    }

    /**
     * On API 23 and later, opens the battery optimization settings list. Any failure to start it
     * is printed and ignored.
     */
    public static void requestBatteryOptimizationExemption(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // The returned exemption state is discarded, so the settings screen opens whether
                // or not the app is already exempt.
                powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
                Intent whiteListIntent = new Intent();
                whiteListIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                context.startActivity(whiteListIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static boolean isOfflineMode(Context context) {
        boolean status = isResolutionIncreaseWarning(context);
        return status;
    }

    public static boolean isPremiumEnabled(Context context) {
        boolean status = isEnableBackgroundProcessingForBatch(context);
        return status;
    }

    /**
     * OK only dismisses the shared dialog. The checkbox writes the resolution-increase warning
     * flag as the user toggles it.
     */
    public static void showResolutionWarning(@NonNull final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.dialog_resolution_increase_warning, null, false);
        final Button posBtn2 = view.findViewById(R.id.pos_btn2);
        final CheckBox checkBox = view.findViewById(R.id.checkBox2);
        posBtn2.setSelected(true);

        // Resolution increase warning
        String resIncreaseWarning = context.getString(R.string.resolution_increase_warning);
        TextView data2 = view.findViewById(R.id.textView61);
        data2.setText(resIncreaseWarning);

        posBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
            }
        });

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the opposite of the box state, so a ticked box stores false and an
                // unticked one stores true.
                setResolutionIncreaseWarning(context, !checkBox.isChecked());
            }
        });
        builder.setTitle(R.string.attention);
        builder.setIcon(R.drawable.ic_warning_yellow_24dp);
        builder.setView(view);
        builder.setCancelable(false);
        currentDialog = builder.create();
        if (isContextAlive(context, null)) {
            currentDialog.show();
        }
    }

    /**
     * steps and imageRes need at least two entries, and four when isOppoDevice is true, because
     * those indices are read directly. callback must be non-null, since the settings button calls
     * it.
     */
    public static void showBatteryGuideDialog(@NonNull Context context, @NonNull String[] steps, @NonNull int[] imageRes, DialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.enable_bg_processing_guide, null, false);
        final Button posBtn = view.findViewById(R.id.pos_btn);
        final Button settingsBtn = view.findViewById(R.id.enable_bg_processing);
        settingsBtn.setSelected(true);

        TextView step2 = view.findViewById(R.id.step2);
        TextView step3 = view.findViewById(R.id.step3);
        TextView step4 = view.findViewById(R.id.step4);
        TextView step5 = view.findViewById(R.id.step5);
        ImageView ss2 = view.findViewById(R.id.ss_guide2);
        ImageView ss3 = view.findViewById(R.id.ss_guide3);
        ImageView ss4 = view.findViewById(R.id.ss_guide4);
        ImageView ss5 = view.findViewById(R.id.ss_guide5);

        Group extraStep = view.findViewById(R.id.extra_step_for_oppo);
        // The extra-step group and the third and fourth entries are used only on devices where
        // isOppoDevice is true.
        extraStep.setVisibility(isOppoDevice() ? View.VISIBLE : View.GONE);

        step2.setText(steps[0]);
        step3.setText(steps[1]);
        ss2.setImageResource(imageRes[0]);
        ss3.setImageResource(imageRes[1]);

        if (isOppoDevice()) {
            step4.setText(steps[2]);
            step5.setText(steps[3]);
            ss4.setImageResource(imageRes[2]);
            ss5.setImageResource(imageRes[3]);
        }

        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onPositive runs before the dismissal. The guide closes even if the callback
                // opens another screen.
                callback.onPositive();
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
            }
        });

        posBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
            }
        });

        builder.setView(view);
        builder.setCancelable(false);
        currentDialog = builder.create();
        if (isContextAlive(context, null)) {
            currentDialog.show();
        }
    }

    /**
     * Either button saves the opposite of the checkbox. Because the box starts ticked, the
     * background-processing flag becomes false unless the user unticks it. Enable then opens the
     * battery guide with steps and imageRes, which that dialog indexes, so they must be non-null
     * there.
     */
    public static void showBackgroundProcessingDialog(@NonNull final Context context,
                                                      @Nullable String[] steps, @Nullable int[] imageRes, String msg, DialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.enable_bg_processing, null, false);
        final Button posBtn = view.findViewById(R.id.pos_btn);
        final Button enableBtn = view.findViewById(R.id.enable_bg_processing);
        enableBtn.setSelected(true);

        final CheckBox checkBox = view.findViewById(R.id.checkBox2);
        // Starting ticked makes false the value saved by default on either button.
        checkBox.setChecked(true);

        TextView data = view.findViewById(R.id.textView61);
        data.setText(msg);

        posBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
                setEnableBackgroundProcessingForBatch(context, !checkBox.isChecked());
            }
        });
        enableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
                setEnableBackgroundProcessingForBatch(context, !checkBox.isChecked());
                // The guide replaces currentDialog, so later handlers in that guide dismiss the
                // guide and not this dialog.
                showBatteryGuideDialog(context, steps, imageRes, callback);
            }
        });

        builder.setView(view);
        builder.setCancelable(false);
        currentDialog = builder.create();
        if (isContextAlive(context, null)) {
            currentDialog.show();
        }
    }

    /**
     * Opens the group page in a new task. No handler, or a SecurityException, each show a caution
     * dialog with its own message.
     */
    public static void openFacebookGroup(Context context) {
        Uri fbUri = Uri.parse("https://www.facebook.com/groups/video.audio.editor/");
        Intent fbIntent = new Intent(Intent.ACTION_VIEW, fbUri);
        fbIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        String txt;
        try {
            context.startActivity(fbIntent);
        } catch (ActivityNotFoundException e) {
            txt = context.getString(R.string.no_application_found_to_handle_this_action);
            showMessageDialog(context, context.getString(R.string.caution_txt), txt, false, null);
        } catch (SecurityException x) {
            txt = context.getString(R.string.something_went_wrong);
            showMessageDialog(context, context.getString(R.string.caution_txt), txt, false, null);
        }
    }

    /**
     * A plain prefix test against the storage root and the music, movies and downloads folders. A
     * null path gives false.
     */
    public static boolean isInAppFolder(String path) {
        if (path == null) {
            return false;
        }
        return path.startsWith(AppConstants.externalStorageRoot) ||
                path.startsWith(AppConstants.musicDir) ||
                path.startsWith(AppConstants.moviesDir) ||
                path.startsWith(AppConstants.downloadsDir);
    }

    /**
     * Shares a text invite with the store link. Non-null medium and campaign values are appended
     * as utm_medium and utm_campaign with & separators. Any failure, including having no share
     * target, is ignored.
     */
    public static void shareAppInvite(Context context, String medium, String campaign) {
        try {
            Intent txtShareIntent = new Intent(Intent.ACTION_SEND);
            txtShareIntent.setType("text/plain");
            txtShareIntent.putExtra(Intent.EXTRA_SUBJECT,
                    context.getString(R.string.recommended_apps));
            String msgText = context.getString(R.string.app_invitation_message) +
                    "\n\nhttps://play.google.com/store/apps/details?id=com.draranor.video_converter_compressor&referrer=utm_source=self";
            // ShareRewardListener passes "social" and "app-share-reward", giving
            // "&utm_medium=social&utm_campaign=app-share-reward" after the fixed utm_source.
            if (medium != null) {
                msgText += "&utm_medium=" + medium;
            }
            if (campaign != null) {
                msgText += "&utm_campaign=" + campaign;
            }
            msgText += "\n\n";
            txtShareIntent.putExtra(Intent.EXTRA_TEXT, msgText);

            context.startActivity(Intent.createChooser(txtShareIntent, "Choose one"));
        } catch (Exception ignore) {

        }
    }

    /**
     * Maps each processor type to its output folder from AppConstants. TEMP uses the tempDir set
     * in initPaths.
     */
    public static String getOutputFolder(ProcessorType processorType) {
        switch (processorType) {
            case VIDEO_CONVERTER:
                return AppConstants.videoConverterDir;
            case VIDEO_CUTTER:
                return AppConstants.videoCutterDir;
            case VIDEO_MERGER:
                return AppConstants.mergedVideoDir;
            case AUDIO_CONVERTER:
                return AppConstants.audioConverterDir;
            case AUDIO_CUTTER:
                return AppConstants.audioCutterDir;
            case AUDIO_TRIMMER:
                return AppConstants.audioTrimmerDir;
            case VIDEO_TO_AUDIO:
                return AppConstants.videoToAudioDir;
            case AUDIO_MERGER:
                return AppConstants.mergedAudioDir;
            case TEMP:
                return AppConstants.tempDir;
        }
        // A type with no case returns an empty string, which callers receive as a folder path.
        return "";
    }

    /**
     * Returns the display name for each output type. TEMP and any other unlisted type give null,
     * unlike getOutputFolder's empty string.
     */
    public static String getProcessorName(ProcessorType processorType) {
        switch (processorType) {
            case VIDEO_CONVERTER:
                return "VideoConverter";
            case VIDEO_CUTTER:
                return "VideoCutter";
            case VIDEO_MERGER:
                return "MergedVideo";
            case AUDIO_CONVERTER:
                return "AudioConverter";
            case AUDIO_CUTTER:
                return "AudioCutter";
            case AUDIO_TRIMMER:
                return "AudioTrimmer";
            case VIDEO_TO_AUDIO:
                return "VideoToAudio";
            case AUDIO_MERGER:
                return "MergedAudio";
        }
        return null;
    }

    /**
     * Uses a local dialog rather than currentDialog, so other helpers' dismissals never close it.
     * dialogCallback must be non-null, since OK calls it.
     */
    public static void showWhatsNewDialog(Context context, final DialogCallback dialogCallback) {

        LayoutInflater factory = LayoutInflater.from(context);
        View aboutLayout = factory
                .inflate(R.layout.what_new_layout, null, false);
        Button okayButton = aboutLayout.findViewById(R.id.pos_btn);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);

        builder.setCancelable(false);
        builder.setView(aboutLayout);

        final AlertDialog alertDialog = builder.create();

        if (isContextAlive(context, null)) {
            alertDialog.show();
        }

        // Attached after show, which still works because the button belongs to the already
        // inflated layout.
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                dialogCallback.onPositive();
            }
        });
    }

    /**
     * Works out which prompt a message came from by comparing it with the known prompt strings.
     * The first match logs either its shown event or its confirm event and returns. Unmatched
     * messages log nothing, and a null msg throws inside the try, where the exception is only
     * printed.
     */
    public static void logPurchaseEvent(@NonNull Context context, String msg, boolean confirmClick) {
        try {
            Bundle bundle = null;
            String param = null;

            // The batch-limit prompt is rebuilt with the current remote maximum cut to an int. A
            // message formatted with a different maximum matches none of the cases.
            String TotalDialog = context.getString(R.string.pre_purchase_dialog_msg, (int) RemoteConfigManager.getInstance().getMaxAllowedBatchProcess(context));
            if (msg.equals(TotalDialog)) {
                bundle = new Bundle();
                param = confirmClick ? "PURCHASE_CONFIRM_COUNT" : "TOTAL_PURCHASE_DIALOG_SHOWN";
                FirebaseAnalytics.getInstance(context).logEvent(param, bundle);
                return;
            }

            String audioDialog = context.getString(R.string.pre_purchase_dialog_high_quality_video);
            if (msg.equals(audioDialog)) {
                bundle = new Bundle();
                param = confirmClick ? "AND_HIGH_QUALITY_CONFIRM" : "AND_HIGH_QUALITY_DIALOG";
                FirebaseAnalytics.getInstance(context).logEvent(param, bundle);
                return;
            }

            String audioAll = context.getString(R.string.audio_all_premium);
            String audioPartial = context.getString(R.string.audio_premium_txt);
            if (msg.equals(audioAll) || msg.equals(audioPartial)) {
                bundle = new Bundle();
                param = confirmClick ? "AND_AUDIO_CONFIRM" : "AND_AUDIO_DIALOG";
                FirebaseAnalytics.getInstance(context).logEvent(param, bundle);
                return;
            }

            String premiumSub = context.getString(R.string.subtitle_premium);
            String premiumSubAll = context.getString(R.string.subtitle_all_premium);
            if (msg.equals(premiumSub) || msg.equals(premiumSubAll)) {
                bundle = new Bundle();
                param = confirmClick ? "AND_SUBTITLE_CONFIRM" : "AND_SUBTITLE_DIALOG";
                FirebaseAnalytics.getInstance(context).logEvent(param, bundle);
                return;
            }

            String premiumForAudioCutter = context.getString(R.string.premium_format_for_audio_cutter);
            if (msg.equals(premiumForAudioCutter)) {
                bundle = new Bundle();
                param = confirmClick ? "AND_PRO_FOR_ACUT_CONFIRM" : "AND_PRO_FOR_ACUT_DIALOG";
                FirebaseAnalytics.getInstance(context).logEvent(param, bundle);
                return;
            }

        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Parses "H:M:S.f" into milliseconds. "01:02:03.5" gives 3,600,000 + 120,000 + 3,000 + 500 =
     * 3,723,500. Fewer than three colon fields gives -1, and seconds without a fractional part, or
     * fields that are not numbers, throw.
     */
    public static long parseDurationMillis(String durationStr) {
        String[] hms = durationStr.split(":");
        if (hms.length < 3) {
            return -1;
        }
        long hr = Integer.parseInt(hms[0]);
        long min = Integer.parseInt(hms[1]);

        String[] sSplits = hms[2].split("\\.");
        long sec = Integer.parseInt(sSplits[0]);
        long millis = Integer.parseInt(sSplits[1]);

        // Fractions of one or two digits are scaled up to milliseconds, so ".5" and ".50" both
        // give 500.
        if (sSplits[1].length() == 1) {
            millis = millis * 100;
        } else if (sSplits[1].length() == 2) {
            millis = millis * 10;
        }

        return hr * 3600000 + min * 60000 + sec * 1000 + millis;
    }

    /**
     * Returns the trimmed text after the last dot. A name with no dot returns whole, because
     * lastIndexOf gives -1, and a null name returns an empty string.
     */
    public static String getFileExtension(String fileName) {
        String extension = "";
        try {
            String separator = ".";
            int seperatorInd = fileName.lastIndexOf(separator);
            extension = fileName.substring(seperatorInd + 1, fileName.length()).trim();
        } catch (Exception ignore) {
        }
        return extension;
    }

    /**
     * A null name, or one without a dot, gives "UNKNOWN". "clip.mp4" gives "MP4".
     */
    public static String getFileExtensionUpper(String fileName) {
        String extension = "UNKNOWN";
        try {
            if (fileName != null && fileName.contains(".")) {
                extension = fileName.substring(fileName.lastIndexOf(".") + 1);
            }
        } catch (Exception ignore) {

        }
        return extension.toUpperCase(Locale.US);
    }

    /**
     * Breaks millis into days, hours, minutes and seconds, and prints days and hours only when
     * they are nonzero. Negative input gives "Undefined".
     */
    public static String formatDuration(long millis) {
        if (millis < 0) {
            return "Undefined";
        }
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        millis -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        millis -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        millis -= TimeUnit.SECONDS.toMillis(seconds);

        StringBuilder sb = new StringBuilder(64);
        if (days > 0) {
            sb.append(String.format("%02d", days));
            sb.append(":");
        }
        if (hours > 0) {
            sb.append(String.format("%02d", hours));
            sb.append(":");
        }
        if (minutes > 0) {
            sb.append(String.format("%02d", minutes));
            sb.append(":");
        } else if (seconds >= 0) {
            sb.append("00");
            sb.append(":");
        }
        // The leftover millis is never negative here, so a seconds field of zero is raised to one.
        // 0 and 500 both give "00:01", 65,000 gives "01:05", and 3,600,000 gives "01:00:01".
        seconds = millis >= 0 && seconds <= 0 ? seconds + 1 : seconds;
        if (seconds >= 0) {
            sb.append(String.format("%02d", seconds));
        } else {
            sb.append("00");
        }

        return (sb.toString());
    }

    /**
     * Hours are not wrapped at 24. With withMillis, the remainder prints with three digits:
     * 3,723,450 ms gives "01:02:03.450" and 1,050 ms "00:00:01.050".
     */
    public static String formatTimestamp(long ms, boolean withMillis) {
        TimeUnit tu = TimeUnit.MILLISECONDS;
        Long hours = tu.toHours(ms);
        Long minutes = tu.toMinutes(ms) % 60;
        Long seconds = tu.toSeconds(ms) % 60;

        if (withMillis) {
            Long millis = tu.toMillis(ms) -
                    (TimeUnit.HOURS.toMillis(hours) +
                            TimeUnit.MINUTES.toMillis(minutes) +
                            TimeUnit.SECONDS.toMillis(seconds));
            return String.format(Locale.US, "%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);
        }
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * The value is divided as milliseconds: 3,723,000 gives "01:02:03". Hours do not wrap at 24.
     */
    public static String formatTime(int seconds) {
        int hours = seconds / (1000 * 60 * 60);
        int minutes = (seconds % (1000 * 60 * 60)) / (1000 * 60);
        int secs = ((seconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        return padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(secs);
    }

    /**
     * Values of 100 or more are printed in full, and negative values get no zero, so -5 gives
     * "-5".
     */
    private static String padTwoDigits(int day) {
        return (day < 10 ? "0" + day : "" + day);
    }

    /**
     * Formatted in the device's default time zone with US month and digit symbols. "unknown_date"
     * is returned only if formatting throws.
     */
    public static String currentDateString() {
        try {
            Date date = Calendar.getInstance().getTime();
            @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            return dateFormat.format(date);
        } catch (Exception ex) {
            return "unknown_date";
        }
    }

    /**
     * Day, short month name, year and 24-hour time with seconds, in the device's default time
     * zone.
     */
    public static String currentDateTimeString() {
        try {
            Date date = Calendar.getInstance().getTime();
            @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US);
            return dateFormat.format(date);
        } catch (Exception ex) {
            return "unknown_date";
        }
    }

    /**
     * A finishing or destroyed Activity fails the check, and a non-Activity context passes if it
     * is not null.
     */
    public static boolean isContextAlive(Context context, @Nullable Fragment fragment) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing()) {
                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                return false;
            }
        }

        // && binds tighter than ||, so a given fragment must be added, not removing, not detached
        // and not past its saved state, while a null fragment skips all four tests.
        return context != null && (fragment == null || fragment.isAdded() && !fragment.isRemoving() && !fragment.isDetached() && !fragment.isStateSaved());
    }

    /**
     * Asks for review info and launches the in-app review flow only when that request succeeds. A
     * failed request leaves the rate-us counter unchanged.
     */
    public static void requestReview(@NonNull final Activity activity) {
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            Log.d("RateUs", "proceedRateus: task " + task.isSuccessful());
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                // The counter is set whenever the flow completes, because the review API does not
                // report whether the user actually left a review.
                manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(flowTask ->
                        setRateUsCounter(activity, AppConstants.lastErrorCode));
            }
        });
    }

    /**
     * Below API 30, and for null, the value is returned unchanged. Otherwise control characters,
     * DEL and the characters " * / : < \ | > ? each become an underscore, so "a:b/c?.mp4" gives
     * "a_b_c_.mp4".
     */
    public static String sanitizeFileName(String value) {
        if (Build.VERSION.SDK_INT < 30) {
            return value;
        }

        if (value == null) {
            return value;
        }
        char[] chars = value.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (char c : chars) {
            if (c >= 0x00 && c <= 0x1F
                    || c == '\"' ||
                    c == '*' ||
                    c == '/' ||
                    c == ':' ||
                    c == '<' ||
                    c == '\\' ||
                    c == '|' ||
                    c == 0x7F ||
                    c == '>' ||
                    c == '?') {
                sb.append("_");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Walks from rootUri into the app folder, then dirName, then fileName. When any level is
     * missing, findFile returns null, the next call throws, and the catch returns null.
     */
    public static DocumentFile getOutputDocumentFile(Context context, String fileName, String dirName) {
        try {
            DocumentFile doc = DocumentFile.fromTreeUri(context, AppConstants.rootUri);
            // Removing the slash turns the folder constant into the bare child name that findFile
            // expects.
            String root = "/Video_Converter".replaceAll("/", "");
            doc = doc.findFile(root);
            doc = doc.findFile(dirName);
            doc = doc.findFile(fileName);
            return doc;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Treats fileName as a path relative to rootUri and creates the file in its last folder. It
     * returns the final name and URI, or null after logging the inputs and the exception to
     * Crashlytics when any step throws, such as a folder that could not be created.
     */
    public static NamedUri createOutputFile(@NonNull Context context,
                                            String fileName,
                                            String fileFormat,
                                            ProcessorType processorType) {

        try {
            DocumentFile doc = DocumentFile.fromTreeUri(context, AppConstants.rootUri);
            // Walk the folder part of the name, creating missing folders
            String remaining = fileName;
            int index = remaining.indexOf('/');
            while (index != -1) {
                String substr = remaining.substring(0, index);
                if (!substr.isEmpty()) {
                    DocumentFile mDoc = doc.findFile(substr);
                    if (mDoc == null) {
                        doc = doc.createDirectory(substr);
                    } else {
                        doc = mDoc;
                    }
                }
                remaining = remaining.substring(index + 1);
                index = remaining.indexOf('/');
            }
            // Only the part after the last slash is used as the base name for uniqueness, so
            // "VideoConverter/clip" becomes "clip".
            int lastSlashIndex = fileName.lastIndexOf('/');
            int i = 1;
            if (lastSlashIndex != -1) {
                fileName = fileName.substring(lastSlashIndex + 1);
            }
            String uniqueFileName = fileName;
            // Adds _1, _2 and so on until no file with the name and extension exists. With
            // clip.mp4 and clip_1.mp4 present, clip_2.mp4 is created.
            while (doc.findFile(uniqueFileName + "." + fileFormat) != null) {
                uniqueFileName = fileName + "_" + i;
                i++;
            }
            String mime = isAudioProcessor(processorType) ? "audio/*" : "video/*";
            // The MIME type is a wildcard chosen by isAudioProcessor. If createFile returns null,
            // getUri throws and the catch returns null.
            Uri uri = doc.createFile(mime, uniqueFileName + "." + fileFormat).getUri();
            return new NamedUri(uniqueFileName + "." + fileFormat, uri);
        } catch (Exception ex) {
            ex.printStackTrace();
            // The vertical bars mark where each value starts and ends, so leading or trailing
            // spaces show in the log.
            FirebaseCrashlytics.getInstance().log("fileName: |" + fileName
                    + "| fileFormat: |" + fileFormat + "| processorType: |" + processorType + "|");
            FirebaseCrashlytics.getInstance().recordException(ex);
            return null;
        }
    }

    /**
     * Like formatTimestamp, but with a colon before the three-digit milliseconds and no wrap on
     * hours, so 3,723,450 gives "01:02:03:450".
     */
    public static String getPrettyDuration(long millis) {
        long hr = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hr);
        long min = TimeUnit.MILLISECONDS.toMinutes(millis);
        millis -= TimeUnit.MINUTES.toMillis(min);
        long sec = TimeUnit.MILLISECONDS.toSeconds(millis);
        millis -= TimeUnit.SECONDS.toMillis(sec);
        return String.format(Locale.US, "%02d:%02d:%02d:%03d", hr, min, sec, millis);
    }

    /**
     * The same as showMessageDialog with the Cancel button always shown.
     */
    public static void showInfoDialog(Context context, String title, String msg, DialogCallback callback) {
        showAlertDialog(context, title, msg, null, null, true, callback);

    }

    /**
     * Uses the same two manufacturer substrings as the four-step branch of getBatteryGuideSteps.
     * Any exception reading the manufacturer gives false.
     */
    public static boolean isOppoDevice() {
        try {
            String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
            if (manufacturer.contains("oppo") || manufacturer.contains("realme")) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Uses the system display density, not a context's, and truncates toward zero, so 10 dp at a
     * density of 2.75 gives 27.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * A null path or a missing file does nothing, and the result of delete is ignored.
     */
    public static void deleteFile(String path) {
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Stores the current lastErrorCode, as loaded by refreshVersionCode, as the rate-us counter.
     */
    public static void markRateUsShown(Context context) {
        setRateUsCounter(context, AppConstants.lastErrorCode);
    }


    /**
     * Purchase state flags kept by BillingManager: an active subscription (or trial), the
     * lifetime packs, the ad-free (ad remover) state and the premium prompt.
     */
    public static void setSubscribedUser(@NonNull Context context, boolean subscribed) {
        getPreferences(context).edit().putBoolean(AppConstants.subscriptionStatusKey, subscribed).commit();
    }

    /**
     * Either the subscription flag or the trial flag counts as active.
     */
    public static boolean isPurchaseOrTrialActive(@NonNull Context context) {
        return getPreferences(context).getBoolean(AppConstants.subscriptionStatusKey, false)
                || getPreferences(context).getBoolean(AppConstants.trialStatusKey, false);
    }

    /**
     * The value is written under lifetimeStatusKey, the same key that isTrialPurchased reads.
     */
    public static void setHasSubscription(@NonNull Context context, boolean hasSubscription) {
        getPreferences(context).edit().putBoolean(AppConstants.lifetimeStatusKey, hasSubscription).commit();
    }

    public static boolean isTrialPurchased(@NonNull Context context) {
        return getPreferences(context).getBoolean(AppConstants.lifetimeStatusKey, false);
    }

    /**
     * Stored under lifetimeAdFreeStatusKey, which nothing in this class reads back.
     */
    public static void setHasPriteDor(@NonNull Context context, boolean hasPriteDor) {
        getPreferences(context).edit().putBoolean(AppConstants.lifetimeAdFreeStatusKey, hasPriteDor).commit();
    }

    public static void setShowPremiumPrompt(@NonNull Context context, boolean show) {
        getPreferences(context).edit().putBoolean("show_premium_prompt", show).commit();
    }

    /**
     * Ignores the context and returns the AppConstants flag as it is in memory.
     */
    public static boolean hasPremiumOverride(@NonNull Context context) {
        return AppConstants.premiumOverride;
    }

    public static boolean isSpecialOfferShown(@NonNull Context context) {
        return getPreferences(context).getBoolean("special_offer_shown", false);
    }

    /**
     * The premium subscription packs; ad-remover subscriptions are not among them.
     */
    public static boolean isSubscriptionSku(String sku) {
        return BillingManager.getInstance().getSubscriptionSkus().contains(sku) && !isPriteDorProduct(sku);
    }

    /**
     * Lets the media store pick up a finished output file.
     */
    public static void scanMediaFile(@NonNull Context context, String path) {
        // A null path returns early. The scan uses the application context and passes no MIME type
        // and no completion callback.
        if (path == null) return;
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }
}
