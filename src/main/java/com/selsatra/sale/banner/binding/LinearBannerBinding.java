/*
 * Connects a banner view tree rooted in a LinearLayout to typed fields, including a nested
 * SwitcherPairBinding for the included switcher pair. inflate inflates detached, optionally
 * attaches, then calls bind. bind runs eleven lookups in a fixed order and throws a
 * NullPointerException naming the first missing ID; the header here must be a LinearLayout. Badge,
 * header, caption, tag, background and footer layout are required but not stored.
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
 * View binding for the banner layout with a LinearLayout root and an included switcher pair.
 */
public final class LinearBannerBinding implements ViewBinding {
    /**
     * The view passed to bind, cast to LinearLayout and returned by getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ConstraintLayout contentLayout;

    @NonNull
    public final TextView descriptionText;

    /**
     * Result of SwitcherPairBinding.bind on the view under ViewIds.switcherPair.
     */
    @NonNull
    public final SwitcherPairBinding includedBinding;

    /**
     * Holds the view under ViewIds.textFooter, and titleText the one under ViewIds.textHeadline.
     */
    @NonNull
    public final TextView secondaryText;

    @NonNull
    public final TextView titleText;

    private LinearBannerBinding(@NonNull LinearLayout rootView,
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
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Because attachToRoot is false, inflate hands back the banner root, which bind casts to
     * LinearLayout; addView needs a non-null parent when attachToParent is true.
     */
    @NonNull
    public static LinearBannerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutIds.layoutLinearBanner, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LinearBannerBinding bind(@NonNull View rootView) {
        // Tracks the ID being looked up so the shared error path can name it.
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
            // Typed as LinearLayout, so a header of another view type throws ClassCastException on
            // assignment.
            LinearLayout headerLayout = rootView.findViewById(id);
            if (headerLayout == null) {
                break missingId;
            }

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
            // Kept as a plain View; the nested bind below looks up and casts its children itself.
            View includedBinding = rootView.findViewById(id);
            if (includedBinding == null) {
                break missingId;
            }
            // The nested bind can throw before layoutFooter is checked, so its error names a
            // switcher ID even if the footer layout is also missing.
            SwitcherPairBinding binding_includedBinding = SwitcherPairBinding.bind(includedBinding);

            id = ViewIds.layoutFooter;
            LinearLayout footerLayout = rootView.findViewById(id);
            if (footerLayout == null) {
                break missingId;
            }

            // Throws ClassCastException if the root is not a LinearLayout, even after every lookup
            // succeeded.
            return new LinearBannerBinding((LinearLayout) rootView, contentLayout, descriptionText,
                    binding_includedBinding, secondaryText, titleText);
        }
        // The message uses the full package:type/entry resource name; an ID with no resource makes
        // getResourceName throw Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
