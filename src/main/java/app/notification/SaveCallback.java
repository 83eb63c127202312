package app.notification;

/**
 * Result of BatchCallbackHolder.save, delivered on the main thread.
 */
public interface SaveCallback {
    void onSaved();

    void onError(Throwable e);
}
