package app.chooser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import app.dialogutils.AppHelper;

/**
 * Opens or shares a media file through the system app chooser. A path is handed out as a
 * FileProvider Uri (AppHelper.getFileUri); a content:// string is used as it is.
 */
public class MediaOpener {

    private final String mimeType;

    public MediaOpener() {
        this(null);
    }

    public MediaOpener(String mimeType) {
        this.mimeType = mimeType;
    }

    private static Uri toUri(Context context, String path) {
        if (path.startsWith("content://")) {
            return Uri.parse(path);
        }
        if (path.startsWith("file://")) {
            return AppHelper.getFileUri(context, new File(Uri.parse(path).getPath()));
        }
        return AppHelper.getFileUri(context, new File(path));
    }

    private String typeOr(String fallback) {
        return mimeType != null ? mimeType : fallback;
    }

    /**
     * Views the file with an app the user picks.
     */
    public void open(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(toUri(context, path), typeOr("*/*"));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, null);
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Sends the file to an app the user picks.
     */
    public void share(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(typeOr("*/*"));
        intent.putExtra(Intent.EXTRA_STREAM, toUri(context, path));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, null);
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Views the given Uri as mime with an app the user picks.
     */
    public void openWith(Activity activity, Uri uri, String mime) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime != null ? mime : typeOr("*/*"));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
