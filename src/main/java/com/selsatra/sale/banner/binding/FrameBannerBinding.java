/*
 * Connects a banner view tree rooted in a FrameLayout to typed fields, one of which wraps an
 * included switcher pair. inflate inflates detached, optionally attaches to the parent, then calls
 * bind. bind checks eleven child IDs in order, hands the switcherPair view to
 * SwitcherPairBinding.bind, and throws a NullPointerException naming the first ID that is absent.
 * Only the content layout, description, footer text, headline text and nested binding are kept as
 * fields.
 */
package com.selsatra.sale.banner.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
 * View binding for the banner layout with a FrameLayout root and an included switcher pair.
 */
public final class FrameBannerBinding implements ViewBinding {
    /**
     * Cast from the view passed to bind; getRoot returns it.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ConstraintLayout contentLayout;

    @NonNull
    public final TextView descriptionText;

    /**
     * Built by SwitcherPairBinding.bind on the view found under ViewIds.switcherPair.
     */
    @NonNull
    public final SwitcherPairBinding includedBinding;

    /**
     * Holds the view under ViewIds.textFooter; titleText below holds the one under
     * ViewIds.textHeadline.
     */
    @NonNull
    public final TextView secondaryText;

    @NonNull
    public final TextView titleText;

    private FrameBannerBinding(@NonNull FrameLayout rootView,
            @NonNull ConstraintLayout contentLayout, @NonNull TextView descriptionText,
            @NonNull SwitcherPairBinding includedBinding, @NonNull TextView secondaryText,
            @NonNull TextView titleText) {
        this.rootView = rootView;
        this.contentLayout = contentLayout;
        this.descriptionText = descriptionText;
        this.includedBinding = includedBinding;
        this.secondaryText = secondaryText;
        this.titleText = titleText;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * The detached inflate returns the banner root, not the parent, so bind's FrameLayout cast
     * sees it; parent must be non-null when attachToParent is true.
     */
    @NonNull
    public static FrameBannerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutIds.layoutFrameBanner, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FrameBannerBinding bind(@NonNull View rootView) {
        // Set before each lookup so the error path after the block reports the ID that failed.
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
            ConstraintLayout headerLayout = rootView.findViewById(id);
            if (headerLayout == null) {
                break missingId;
            }

            // caption is typed as a LinearLayout here; a view of another type under this ID throws
            // ClassCastException at this assignment.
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
            TextView secondaryText = rootView.findViewById(id);
            if (secondaryText == null) {
                break missingId;
            }

            id = ViewIds.switcherPair;
            // Fetched as a plain View because SwitcherPairBinding.bind does its own lookups and
            // casts it to LinearLayout.
            View includedBinding = rootView.findViewById(id);
            if (includedBinding == null) {
                break missingId;
            }
            // This runs before layoutFooter is checked, so a missing switcher inside the include
            // throws from the nested bind with that switcher's ID, even when layoutFooter is also
            // absent.
            SwitcherPairBinding binding_includedBinding = SwitcherPairBinding.bind(includedBinding);

            id = ViewIds.layoutFooter;
            LinearLayout footerLayout = rootView.findViewById(id);
            if (footerLayout == null) {
                break missingId;
            }

            // The cast needs a FrameLayout root; any other root type throws ClassCastException
            // after all lookups pass.
            return new FrameBannerBinding((FrameLayout) rootView, contentLayout, descriptionText,
                    binding_includedBinding, secondaryText, titleText);
        }
        // getResourceName gives the package:type/entry name and throws Resources.NotFoundException
        // for an ID with no resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
