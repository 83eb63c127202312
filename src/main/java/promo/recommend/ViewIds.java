package promo.recommend;

import com.draranor.video_converter_compressor.R;

/**
 * View IDs looked up by RecommendedAppsFragment (promo_fragment layout) and PromoAdapter
 * (promo_item layout).
 */
public final class ViewIds {
    public static final int promoRecyclerView = R.id.promoRecyclerView;
    public static final int titleText = R.id.titleText;
    public static final int ratingText = R.id.ratingText;
    public static final int downloadText = R.id.downloadText;
    public static final int iconImage = R.id.iconImage;
    public static final int itemContainer = R.id.itemContainer;

    private ViewIds() {
    }
}
