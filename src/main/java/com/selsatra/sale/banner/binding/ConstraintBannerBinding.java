/*
 * Connects a banner view tree rooted in a ConstraintLayout to typed fields for eight of its
 * children. inflate inflates the layout detached from the parent, attaches it itself when asked,
 * then calls bind. bind looks up thirteen child IDs in a fixed order and, at the first one not
 * found, throws a NullPointerException naming that resource. Five required views (images layout,
 * header layout, label, tag, background image) are checked but not kept.
 */
package com.selsatra.sale.banner.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.selsatra.sale.banner.LayoutIds;
import com.selsatra.sale.banner.ViewIds;

/**
 * View binding for the banner layout with a ConstraintLayout root.
 */
public final class ConstraintBannerBinding implements ViewBinding {
    /**
     * The view given to bind, cast to ConstraintLayout; getRoot returns this same object.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView captionText;

    @NonNull
    public final TextView detailText;

    @NonNull
    public final ImageView imageIcon;

    @NonNull
    public final ImageView imageLeft;

    @NonNull
    public final ImageView imageRight;

    @NonNull
    public final TextView noteText;

    /**
     * Holds the view found under ViewIds.textHeadline, while titleText below comes from
     * ViewIds.textTitle.
     */
    @NonNull
    public final TextView subtitleText;

    @NonNull
    public final TextView titleText;

    /**
     * Private so that every instance comes from bind, which has already checked each argument for
     * null.
     */
    private ConstraintBannerBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextView captionText, @NonNull TextView detailText,
            @NonNull ImageView imageIcon, @NonNull ImageView imageLeft, @NonNull ImageView imageRight,
            @NonNull TextView noteText, @NonNull TextView subtitleText, @NonNull TextView titleText) {
        this.rootView = rootView;
        this.captionText = captionText;
        this.detailText = detailText;
        this.imageIcon = imageIcon;
        this.imageLeft = imageLeft;
        this.imageRight = imageRight;
        this.noteText = noteText;
        this.subtitleText = subtitleText;
        this.titleText = titleText;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflating with attachToRoot false returns the banner itself rather than the parent, which
     * bind casts; addView then attaches it, so parent must be non-null when attachToParent is
     * true.
     */
    @NonNull
    public static ConstraintBannerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutIds.layoutConstraintBanner, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ConstraintBannerBinding bind(@NonNull View rootView) {
        // id is set before each lookup, so after a break it holds the missing view's ID.
        int id;
        // Any failed check breaks to the shared error path after this block.
        missingId: {
            id = ViewIds.imageLeft;
            ImageView imageLeft = rootView.findViewById(id);
            if (imageLeft == null) {
                break missingId;
            }

            id = ViewIds.imageRight;
            ImageView imageRight = rootView.findViewById(id);
            if (imageRight == null) {
                break missingId;
            }

            id = ViewIds.textTitle;
            TextView titleText = rootView.findViewById(id);
            if (titleText == null) {
                break missingId;
            }

            id = ViewIds.imageIcon;
            ImageView imageIcon = rootView.findViewById(id);
            if (imageIcon == null) {
                break missingId;
            }

            // Like the header, label, tag and background views below, this one must exist but is
            // not stored.
            id = ViewIds.layoutImages;
            LinearLayout imagesLayout = rootView.findViewById(id);
            if (imagesLayout == null) {
                break missingId;
            }

            id = ViewIds.textHeadline;
            TextView subtitleText = rootView.findViewById(id);
            if (subtitleText == null) {
                break missingId;
            }

            id = ViewIds.layoutHeader;
            ConstraintLayout headerLayout = rootView.findViewById(id);
            if (headerLayout == null) {
                break missingId;
            }

            // caption is bound as a TextView here, so a view with this ID of another type throws
            // ClassCastException at the assignment.
            id = ViewIds.caption;
            TextView captionText = rootView.findViewById(id);
            if (captionText == null) {
                break missingId;
            }

            id = ViewIds.textLabel;
            TextView labelText = rootView.findViewById(id);
            if (labelText == null) {
                break missingId;
            }

            id = ViewIds.textTag;
            TextView tagText = rootView.findViewById(id);
            if (tagText == null) {
                break missingId;
            }

            id = ViewIds.textDetail;
            TextView detailText = rootView.findViewById(id);
            if (detailText == null) {
                break missingId;
            }

            id = ViewIds.imageBackground;
            ImageView backgroundImage = rootView.findViewById(id);
            if (backgroundImage == null) {
                break missingId;
            }

            id = ViewIds.textNote;
            TextView noteText = rootView.findViewById(id);
            if (noteText == null) {
                break missingId;
            }

            // The cast assumes the root is a ConstraintLayout; any other root type throws
            // ClassCastException even when all thirteen children exist.
            return new ConstraintBannerBinding((ConstraintLayout) rootView, captionText, detailText,
                    imageIcon, imageLeft, imageRight, noteText, subtitleText, titleText);
        }
        // getResourceName yields the full package:type/entry name for the message and throws
        // Resources.NotFoundException if the ID has no resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
