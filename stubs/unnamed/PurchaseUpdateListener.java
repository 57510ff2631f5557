// Billing stand-in (the store's billing service is not rebuilt here): told of purchases.
package unnamed;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchaseUpdateListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
