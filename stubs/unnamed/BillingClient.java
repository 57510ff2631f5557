// Billing stand-in (the store's billing service is not rebuilt here): what BillingManager and its
// tasks ask of a billing client.
package unnamed;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public abstract class BillingClient {
    public abstract boolean isReady();

    public abstract void querySkuDetails(String type, List<String> skus, PurchaseQueryCallback callback);

    public abstract BillingResult queryPurchases(String type, List<Purchase> into);

    public abstract void consume(String token, ConsumeCallback callback);

    public abstract BillingResult launchBillingFlow(Activity activity, SkuDetails skuDetails);
}
