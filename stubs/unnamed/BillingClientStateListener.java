// Billing stand-in (the store's billing service is not rebuilt here): told how a connection ended.
package unnamed;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);
}
