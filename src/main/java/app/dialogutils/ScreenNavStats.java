/*
 * Logs screen changes as SCREEN_NODE Firebase Analytics events, keeping the last screen in a
 * static field shared by all callers. The first visit to a screen named Home logs the edge
 * INITIAL_Home.
 */
package app.dialogutils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ScreenNavStats {
    private static String currentScreen = "INITIAL";
    public ScreenNavStats() {
    }
    public static void logScreenNavigation(Context context, String screenName){
        // A repeat of the current screen logs nothing; a null name is never treated as a repeat
        // and becomes the new current screen.
        if (screenName != null && screenName.equals(currentScreen))
            return;
        Log.d("ScreenNavigationStats","logEvent: " +currentScreen + " -> " + screenName);
        String nodeEdge = currentScreen + "_" + screenName;
        currentScreen = screenName;

        Bundle bundle = new Bundle();
        bundle.putString("SCREEN_EDGE",nodeEdge);
        // currentScreen is already updated here, so it still advances when logEvent throws.
        try {
            FirebaseAnalytics.getInstance(context).logEvent("SCREEN_NODE",bundle);
        }catch (Exception e) {
            Log.e("ScreenNavigationStats", "logEvent: " , e);
        }
    }
}
