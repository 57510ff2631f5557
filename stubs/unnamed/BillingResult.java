// Billing stand-in (the store's billing service is not rebuilt here): the outcome of a billing call.
package unnamed;

public class BillingResult {
    public int responseCode;
    public String debugMessage;

    public BillingResult() {
    }

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }
}
