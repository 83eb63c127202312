/*
 * Holds two integer layout identifiers, set in a static block.
 */
package promo.recommend;

public final class LayoutIds {
    public static final int promoFragmentLayout;
    public static final int promoItemLayout;

    static {
        promoFragmentLayout = 2131558536;
        promoItemLayout = 2131558669;
    }
}
