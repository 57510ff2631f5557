// BillingManager's answer to a consume: a consumed purchase leaves its list.
package unnamed;

import com.android.billingclient.api.Purchase;

public class ConsumeCallback {
    public final BillingManager manager;

    public ConsumeCallback(BillingManager manager) {
        this.manager = manager;
    }

    public void onConsumeResponse(BillingResult result, String token) {
        // Any non-zero response code leaves the purchase list untouched.
        if (result.responseCode != 0) return;
        for (Purchase purchase : manager.purchases) {
            // Matches the token field, falling back to purchaseToken. Returning right after remove
            // keeps the loop from going on over a changed list.
            if (token.equals(purchase.c.optString("token", purchase.c.optString("purchaseToken")))) {
                manager.purchases.remove(purchase);
                return;
            }
        }
    }
}
