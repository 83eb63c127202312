/*
 * Wraps a LinearLayout holding two TextSwitchers and is built only through bind, which the Frame
 * and Linear banner bindings call on their included switcher pair.
 */
package com.selsatra.sale.banner.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.selsatra.sale.banner.ViewIds;

/**
 * View binding for a LinearLayout holding two text switchers.
 */
public final class SwitcherPairBinding implements ViewBinding {
    /**
     * The view passed to bind, cast to LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextSwitcher primarySwitcher;

    @NonNull
    public final TextSwitcher secondarySwitcher;

    private SwitcherPairBinding(@NonNull LinearLayout rootView,
            @NonNull TextSwitcher primarySwitcher, @NonNull TextSwitcher secondarySwitcher) {
        this.rootView = rootView;
        this.primarySwitcher = primarySwitcher;
        this.secondarySwitcher = secondarySwitcher;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Looks up switcherPrimary then switcherSecondary inside rootView; the first one missing is
     * named in the NullPointerException.
     */
    @NonNull
    public static SwitcherPairBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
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

            // A root that is not a LinearLayout throws ClassCastException here after both
            // switchers are found.
            return new SwitcherPairBinding((LinearLayout) rootView, primarySwitcher,
                    secondarySwitcher);
        }
        // getResourceName supplies the package:type/entry name and throws
        // Resources.NotFoundException for an ID with no resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
