// BillingManager's restore task, run once connected: hands the purchases that the billing client
// still holds to onPurchasesUpdated, so unconsumed ones are consumed.
package unnamed;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public class RestoreFinishedCallback implements Runnable {
    public final BillingManager manager;

    public RestoreFinishedCallback(BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        List<Purchase> purchases = new ArrayList<>();
        // queryPurchases fills the list passed in for the type "inapp" and returns the billing
        // result. Both then go to onPurchasesUpdated, so restored purchases take the same path as
        // new ones.
        BillingResult result = manager.client.queryPurchases("inapp", purchases);
        manager.onPurchasesUpdated(result, purchases);
    }
}
