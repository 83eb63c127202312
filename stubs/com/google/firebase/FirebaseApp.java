// Stand-in for com.google.firebase.FirebaseApp (Firebase SDK; no Firebase project or server can be reached here).
// It keeps the application context under which the other Firebase stand-ins (database, messaging) store their
// local data. A process has one application context; the stand-in follows the latest one it is handed, so its
// files stay under the running application when a test host starts a new one in the same JVM.
package com.google.firebase;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private static final Object LOCK = new Object();
    private static FirebaseApp defaultApp;

    private volatile Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    private static Context appContextOf(Context context) {
        Context appContext = context.getApplicationContext();
        return appContext != null ? appContext : context;
    }

    /**
     * The initialized apps: empty until initializeApp has run, then the default app.
     */
    @NonNull
    public static List<FirebaseApp> getApps(@NonNull Context context) {
        synchronized (LOCK) {
            if (defaultApp == null) {
                return Collections.emptyList();
            }
            defaultApp.applicationContext = appContextOf(context);
            List<FirebaseApp> apps = new ArrayList<>();
            apps.add(defaultApp);
            return apps;
        }
    }

    /**
     * Creates the default app once; later calls return the same app.
     */
    public static FirebaseApp initializeApp(@NonNull Context context) {
        synchronized (LOCK) {
            if (defaultApp == null) {
                defaultApp = new FirebaseApp(appContextOf(context));
            } else {
                defaultApp.applicationContext = appContextOf(context);
            }
            return defaultApp;
        }
    }

    /**
     * The default app; throws IllegalStateException before initializeApp, as the SDK does.
     */
    @NonNull
    public static FirebaseApp getInstance() {
        synchronized (LOCK) {
            if (defaultApp == null) {
                throw new IllegalStateException(
                        "Default FirebaseApp is not initialized. Call FirebaseApp.initializeApp(Context) first.");
            }
            return defaultApp;
        }
    }

    @NonNull
    public Context getApplicationContext() {
        return applicationContext;
    }
}
