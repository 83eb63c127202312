package app.notification;

/**
 * Positive answer of AppHelper.showConfirmDialog.
 */
public interface ConfirmCallback {
    void onConfirm();
}
