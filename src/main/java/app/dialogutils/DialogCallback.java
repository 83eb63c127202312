package app.dialogutils;

/**
 * Answer of a two-button dialog shown by AppHelper: onPositive for the positive button,
 * onNegative for the negative one.
 */
public interface DialogCallback {
    void onPositive();

    void onNegative();
}
