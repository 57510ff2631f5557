// Billing stand-in (the store's billing service is not rebuilt here): the results it answers with.
package unnamed;

public final class BillingResults {
    public static final BillingResult CONNECTED = new BillingResult(0, "");
    public static final BillingResult SERVICE_DISCONNECTED = new BillingResult(-1, "Service connection is disconnected.");
    public static final BillingResult BILLING_UNAVAILABLE = new BillingResult(3, "Billing service unavailable on device.");
    public static final BillingResult CLIENT_CONNECTING = new BillingResult(5, "Client is already in the process of connecting to billing service.");
    public static final BillingResult CLIENT_CLOSED = new BillingResult(5, "Client is already closed and can't be reused.");

    private BillingResults() {
    }
}
