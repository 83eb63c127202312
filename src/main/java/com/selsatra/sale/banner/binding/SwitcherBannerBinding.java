/*
 * Connects a banner view tree rooted in a LinearLayout to typed fields, including two
 * TextSwitchers found directly in the tree rather than through a nested binding. inflate inflates
 * detached, optionally attaches to the parent, then calls bind. bind performs twelve lookups in a
 * fixed order, the two switchers last, and throws a NullPointerException naming the first missing
 * ID. Six views are kept; badge, header, caption, tag, background and footer layout must exist but
 * are not stored.
 */
package com.selsatra.sale.banner.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.selsatra.sale.banner.LayoutIds;
import com.selsatra.sale.banner.ViewIds;

/**
 * View binding for the banner layout with a LinearLayout root and two text switchers.
 */
public final class SwitcherBannerBinding implements ViewBinding {
    /**
     * Cast from the view given to bind; getRoot returns it.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ConstraintLayout contentLayout;

    @NonNull
    public final TextView descriptionText;

    /**
     * Holds the view under ViewIds.textFooter.
     */
    @NonNull
    public final TextView footerText;

    /**
     * Holds the view under ViewIds.switcherPrimary; secondarySwitcher below comes from
     * ViewIds.switcherSecondary.
     */
    @NonNull
    public final TextSwitcher primarySwitcher;

    @NonNull
    public final TextSwitcher secondarySwitcher;

    /**
     * Holds the view under ViewIds.textHeadline.
     */
    @NonNull
    public final TextView titleText;

    private SwitcherBannerBinding(@NonNull LinearLayout rootView,
            @NonNull ConstraintLayout contentLayout, @NonNull TextView descriptionText,
            @NonNull TextView footerText, @NonNull TextSwitcher primarySwitcher,
            @NonNull TextSwitcher secondarySwitcher, @NonNull TextView titleText) {
        this.rootView = rootView;
        this.contentLayout = contentLayout;
        this.descriptionText = descriptionText;
        this.footerText = footerText;
        this.primarySwitcher = primarySwitcher;
        this.secondarySwitcher = secondarySwitcher;
        this.titleText = titleText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With attachToRoot false, inflate returns the banner root for bind's LinearLayout cast;
     * parent must be non-null when attachToParent is true because addView is called on it.
     */
    @NonNull
    public static SwitcherBannerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutIds.layoutSwitcherBanner, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SwitcherBannerBinding bind(@NonNull View rootView) {
        // Reassigned before every lookup so that, after a break, it names the view that was not
        // found.
        int id;
        missingId: {
            id = ViewIds.textBadge;
            TextView badgeText = rootView.findViewById(id);
            if (badgeText == null) {
                break missingId;
            }

            id = ViewIds.textHeadline;
            TextView titleText = rootView.findViewById(id);
            if (titleText == null) {
                break missingId;
            }

            id = ViewIds.layoutHeader;
            LinearLayout headerLayout = rootView.findViewById(id);
            if (headerLayout == null) {
                break missingId;
            }

            // caption must be a LinearLayout here; a view of another type throws
            // ClassCastException at the assignment.
            id = ViewIds.caption;
            LinearLayout captionLayout = rootView.findViewById(id);
            if (captionLayout == null) {
                break missingId;
            }

            id = ViewIds.contentLayout;
            ConstraintLayout contentLayout = rootView.findViewById(id);
            if (contentLayout == null) {
                break missingId;
            }

            id = ViewIds.textTag;
            TextView tagText = rootView.findViewById(id);
            if (tagText == null) {
                break missingId;
            }

            id = ViewIds.imageBackground;
            ImageView backgroundImage = rootView.findViewById(id);
            if (backgroundImage == null) {
                break missingId;
            }

            id = ViewIds.textDescription;
            TextView descriptionText = rootView.findViewById(id);
            if (descriptionText == null) {
                break missingId;
            }

            id = ViewIds.textFooter;
            TextView footerText = rootView.findViewById(id);
            if (footerText == null) {
                break missingId;
            }

            id = ViewIds.layoutFooter;
            LinearLayout footerLayout = rootView.findViewById(id);
            if (footerLayout == null) {
                break missingId;
            }

            // The switchers are checked after layoutFooter, so when several views are missing the
            // footer layout is reported first.
            id = ViewIds.switcherPrimary;
            TextSwitcher primarySwitcher = rootView.findViewById(id);
            if (primarySwitcher == null) {
                break missingId;
            }

            id = ViewIds.switcherSecondary;
            TextSwitcher secondarySwitcher = rootView.findViewById(id);
            if (secondarySwitcher == null) {
                break missingId;
            }

            // A root that is not a LinearLayout throws ClassCastException here even when all
            // twelve children exist.
            return new SwitcherBannerBinding((LinearLayout) rootView, contentLayout,
                    descriptionText, footerText, primarySwitcher, secondarySwitcher, titleText);
        }
        // getResourceName gives the full package:type/entry name, or throws
        // Resources.NotFoundException if the ID has no resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
