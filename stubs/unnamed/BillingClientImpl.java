// Billing stand-in (the store's billing service is not rebuilt here): a client that binds to the
// store's billing service when the device has one. It cannot speak that service's protocol, so a
// bound service is reported unavailable too, and every call answers that the service is not
// connected: nothing is ever paid. consumeRequests records the tokens it was asked to consume.
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class BillingClientImpl extends BillingClient {
    /** 0 disconnected, 1 connecting, 2 connected, 3 closed */
    public int connectionState;
    public final String libraryVersion;
    public final Context context;
    public final BillingBroadcastManager broadcastManager;
    public SetupServiceConnection serviceConnection;
    public Object service;
    public ExecutorService executor;
    public final List<String> consumeRequests = new ArrayList<>();

    public BillingClientImpl(String libraryVersion, Context context, PurchaseUpdateListener listener) {
        this.libraryVersion = libraryVersion == null ? "stand-in" : libraryVersion;
        this.context = context.getApplicationContext();
        this.broadcastManager = new BillingBroadcastManager(this.context, listener);
    }

    @Override
    public boolean isReady() {
        return connectionState == 2 && service != null;
    }

    @Override
    public void querySkuDetails(String type, List<String> skus, PurchaseQueryCallback callback) {
        callback.onSkuDetailsResponse(BillingResults.SERVICE_DISCONNECTED, new ArrayList<>());
    }

    @Override
    public BillingResult queryPurchases(String type, List<Purchase> into) {
        return BillingResults.SERVICE_DISCONNECTED;
    }

    @Override
    public void consume(String token, ConsumeCallback callback) {
        consumeRequests.add(token);
        callback.onConsumeResponse(BillingResults.SERVICE_DISCONNECTED, token);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, SkuDetails skuDetails) {
        BillingResult result = BillingResults.SERVICE_DISCONNECTED;
        broadcastManager.listener.onPurchasesUpdated(result, null);
        return result;
    }
}
