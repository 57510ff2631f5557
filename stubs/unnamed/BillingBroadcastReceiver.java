// Billing stand-in (the store's billing service is not rebuilt here): hands the purchases that a
// store's broadcast carries (RESPONSE_CODE, INAPP_PURCHASE_DATA_LIST) to the listener.
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public class BillingBroadcastReceiver extends BroadcastReceiver {
    public final BillingBroadcastManager manager;
    public boolean registered;

    public BillingBroadcastReceiver(BillingBroadcastManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        List<Purchase> purchases = new ArrayList<>();
        ArrayList<String> data = intent.getStringArrayListExtra("INAPP_PURCHASE_DATA_LIST");
        try {
            if (data != null) for (String json : data) purchases.add(new Purchase(json));
        } catch (Exception e) {
            BillingLogger.logWarning("BillingClient", "Unreadable purchase: " + e);
            return;
        }
        manager.listener.onPurchasesUpdated(new BillingResult(intent.getIntExtra("RESPONSE_CODE", 6), ""), purchases);
    }
}
