/*
 * Manages push topic subscriptions whose names start with the fixed prefix prod-vcon_1, joined to
 * a suffix by a dash, for example prod-vcon_1-pro. initTopics initializes the push manager and
 * then drops a set of combined two-part topics. Each public subscribe or unsubscribe method
 * touches one single-suffix topic.
 */
package app.push;

import android.content.Context;

import com.welvaria.pushnotification.PushNotificationManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PushTopics {
    /**
     * Lowercasing with Locale.US keeps the prefix as vcon_1 under any device locale.
     */
    private static String getTopicPrefix() {
        return "prod-" + "VCON_1".toLowerCase(Locale.US);
    }

    public static void initTopics(Context context) {
        PushNotificationManager.Companion.initialize(context, 4);
        unsubscribeAllCombinations();
    }

    private static void subscribeTopic(String suffix) {
        PushNotificationManager.Companion.subscribeToTopic(getTopicPrefix() + "-" + suffix);
    }

    public static void subscribeAdFree() {
        subscribeTopic("ad-free");
    }

    public static void subscribeAll() {
        subscribeTopic("all");
    }

    public static void subscribeFree() {
        subscribeTopic("free");
    }

    public static void subscribePro() {
        subscribeTopic("pro");
    }

    private static void unsubscribeTopic(String suffix) {
        PushNotificationManager.Companion.unsubscribeFromTopic(getTopicPrefix() + "-" + suffix);
    }

    public static void unsubscribeAdFree() {
        unsubscribeTopic("ad-free");
    }

    public static void unsubscribeFree() {
        unsubscribeTopic("free");
    }

    /**
     * Unsubscribes from all eight two-part names, such as prod-vcon_1-general-free. Each call has
     * its own try, so one failure does not skip the rest.
     */
    private static void unsubscribeAllCombinations() {
        List<String> topics = Arrays.asList("general", "promotion");
        List<String> topics2 = Arrays.asList("all", "free", "ad-free", "pro");
        for (String topic1 : topics) {
            for (String topic2 : topics2) {
                try {
                    PushNotificationManager.Companion.unsubscribeFromTopic(getTopicPrefix() + "-" + topic1 + "-" + topic2);
                } catch (Exception e) {
                }
            }
        }
    }

    public static void unsubscribePro() {
        unsubscribeTopic("pro");
    }
}
