package app.shared.core.consent;

import android.app.Activity;

/**
 * Privacy consent step of the home screen. The consent form service can't be reached here, so
 * there is no form to show: the flow ends at once with onComplete.
 */
public class ConsentManager {

    public interface Callback {
        void onComplete();
    }

    public static void show(Activity activity, Callback callback) {
        if (callback != null) callback.onComplete();
    }
}
