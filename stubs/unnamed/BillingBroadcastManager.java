// Billing stand-in (the store's billing service is not rebuilt here): holds the receiver of the
// store's purchase broadcasts.
package unnamed;

import android.content.Context;

public class BillingBroadcastManager {
    public final Context context;
    public final PurchaseUpdateListener listener;
    public final BillingBroadcastReceiver receiver;

    public BillingBroadcastManager(Context context, PurchaseUpdateListener listener) {
        this.context = context;
        this.listener = listener;
        this.receiver = new BillingBroadcastReceiver(this);
    }

    public void destroy() {
        if (receiver.registered) {
            context.unregisterReceiver(receiver);
            receiver.registered = false;
        }
    }
}
