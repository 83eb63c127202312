package app.notification;

/**
 * Result of BatchCallbackHolder.load, delivered on the main thread: the saved batch JSON, or the
 * reason it could not be read (FileNotFoundException when nothing is saved).
 */
public interface BatchLoadCallback {
    void onLoaded(String json);

    void onError(Throwable e);
}
