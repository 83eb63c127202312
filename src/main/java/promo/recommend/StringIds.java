/*
 * Holds the string resource identifier shown in error toasts.
 */
package promo.recommend;

public final class StringIds {
    public static final int errorMessage;

    static {
        errorMessage = 2131886984;
    }
}
