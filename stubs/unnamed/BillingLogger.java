// Billing stand-in (the store's billing service is not rebuilt here): its log.
package unnamed;

import android.util.Log;

public final class BillingLogger {
    private BillingLogger() {
    }

    public static void logVerbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }
}
