package app.touchhelper;

/**
 * An adapter whose rows can be reordered by drag (and, in vertical lists, removed by swipe)
 * through app.media.adapters.ItemMoveCallback.
 */
public interface ItemTouchAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Only vertical lists swipe rows away; a horizontal grid never calls this.
     */
    default void onItemDismiss(int position) {
    }
}
