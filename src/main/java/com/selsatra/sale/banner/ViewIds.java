/*
 * Copies layout view IDs from the app's R.id into constants under short names, so the banner
 * binding classes refer to them through one class; the private constructor keeps it from being
 * instantiated.
 */
package com.selsatra.sale.banner;

import com.draranor.video_converter_compressor.R;

/**
 * View IDs looked up by the sale banner bindings (binding/*Binding.java); they name views of the
 * sale_banner_* layouts.
 */
public final class ViewIds {
    /**
     * Each constant equals its R.id value, so renaming or removing a view in a layout breaks the
     * matching line here at compile time.
     */
    public static final int caption = R.id.caption;
    public static final int contentLayout = R.id.contentLayout;
    public static final int imageBackground = R.id.imageBackground;
    public static final int imageIcon = R.id.imageIcon;
    public static final int imageLeft = R.id.imageLeft;
    public static final int imageRight = R.id.imageRight;
    public static final int layoutFooter = R.id.layoutFooter;
    public static final int layoutHeader = R.id.layoutHeader;
    public static final int layoutImages = R.id.layoutImages;
    public static final int switcherPair = R.id.switcherPair;
    public static final int switcherPrimary = R.id.switcherPrimary;
    public static final int switcherSecondary = R.id.switcherSecondary;
    public static final int textBadge = R.id.textBadge;
    public static final int textDescription = R.id.textDescription;
    public static final int textDetail = R.id.textDetail;
    public static final int textFooter = R.id.textFooter;
    public static final int textHeadline = R.id.textHeadline;
    public static final int textLabel = R.id.textLabel;
    public static final int textNote = R.id.textNote;
    public static final int textTag = R.id.textTag;
    public static final int textTitle = R.id.textTitle;

    private ViewIds() {
    }
}
