// BillingManager's task that starts the store's purchase flow for a product; the outcome comes
// back through onPurchasesUpdated.
package unnamed;

import com.android.billingclient.api.SkuDetails;

/**
 * Holds a billing request until BillingManager runs it.
 */
public class PurchaseFlowTask implements Runnable {
    public final BillingManager manager;
    public final String oldSku;
    public final SkuDetails skuDetails;
    public final String purchaseToken;

    public PurchaseFlowTask(BillingManager manager, String oldSku, SkuDetails skuDetails, String purchaseToken) {
        this.manager = manager;
        this.oldSku = oldSku;
        this.skuDetails = skuDetails;
        this.purchaseToken = purchaseToken;
    }

    @Override
    public void run() {
        // The flow opens over manager.activity, so this must run while that activity is alive. The
        // outcome is not returned here.
        manager.client.launchBillingFlow(manager.activity, skuDetails);
    }
}
