/*
 * Reports connectivity by checking the active network first and then falling back to the Wi-Fi
 * state; any exception is logged and treated as offline.
 */
package app.dialogutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context ctx) {
        try {
            boolean isNetworkAvl = false;
            ConnectivityManager connectivity = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    isNetworkAvl = activeNetwork.isConnectedOrConnecting();
                }
            }
            if (isNetworkAvl) {
                return true;
            }
            // The fallback needs Wi-Fi enabled and the TYPE_WIFI network in the CONNECTED state.
            // If the ConnectivityManager was null, this step throws and the catch leads to false.
            WifiManager wifi = (WifiManager) ctx
                    .getSystemService(Context.WIFI_SERVICE);
            NetworkInfo.State state_wifi = connectivity.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI).getState();
            return wifi.isWifiEnabled()
                    && state_wifi.toString().equalsIgnoreCase("CONNECTED");
        } catch (Exception e) {
            Log.e("Network Avail Error", e.getMessage());
        }
        return false;
    }

}
