// Billing stand-in (the store's billing service is not rebuilt here): the connection to the
// store's billing service. The stand-in cannot talk to a service it binds, so it reports it
// unavailable and lets it go.
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class SetupServiceConnection implements ServiceConnection {
    public final Object lock = new Object();
    public boolean disconnected;
    public BillingClientStateListener listener;
    public final BillingClientImpl client;

    public SetupServiceConnection(BillingClientImpl client, BillingClientStateListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        BillingLogger.logWarning("BillingClient", "Billing service connected, but the stand-in cannot use it.");
        client.context.unbindService(this);
        onServiceDisconnected(name);
        BillingClientStateListener target;
        synchronized (lock) {
            target = disconnected ? null : listener;
        }
        if (target != null) target.onBillingSetupFinished(BillingResults.BILLING_UNAVAILABLE);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.service = null;
        client.connectionState = 0;
    }
}
