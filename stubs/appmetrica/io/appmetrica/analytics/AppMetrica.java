// Stand-in for AppMetrica's SDK (analytics service), not the real one: it sends nothing anywhere.
// Once activated, it writes each reported event to the log under the tag "AppMetrica", so a run
// or a test can follow what the app reports.
package io.appmetrica.analytics;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import java.util.Map;

public final class AppMetrica {
    private static final String TAG = "AppMetrica";
    private static AppMetricaConfig config;

    private AppMetrica() {}

    public static synchronized void activate(Context context, AppMetricaConfig cfg) {
        config = cfg;
        Log.i(TAG, "activated, session timeout " + cfg.sessionTimeout + " s");
    }

    public static synchronized void enableActivityAutoTracking(Application application) {
        if (config != null) Log.i(TAG, "activity auto-tracking on");
    }

    public static void reportEvent(String name) {
        reportEvent(name, null);
    }

    public static synchronized void reportEvent(String name, Map<String, Object> params) {
        if (config == null) return; // events before activation are dropped
        Log.i(TAG, params == null || params.isEmpty() ? name : name + " " + params);
    }
}
