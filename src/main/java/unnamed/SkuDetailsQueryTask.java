// BillingManager's task that asks the billing client for the details of the donation products.
package unnamed;

import java.util.List;

public class SkuDetailsQueryTask implements Runnable {
    public final BillingManager manager;
    /**
     * Kept by reference, so a change to the list before run alters the query.
     */
    public final List<String> skus;
    public final String type;
    public final PurchaseQueryCallback callback;

    public SkuDetailsQueryTask(BillingManager manager, List<String> skus, String type, PurchaseQueryCallback callback) {
        this.manager = manager;
        this.skus = skus;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The response goes straight to callback; this task keeps no result.
        manager.client.querySkuDetails(type, skus, callback);
    }
}
