// BillingManager's task that asks the billing client to consume a purchase token.
package unnamed;

/**
 * Holds the token and callback, so the consume call can run later on whichever thread runs this
 * task.
 */
public class ConsumeTask implements Runnable {
    public final BillingManager manager;
    public final String token;
    public final ConsumeCallback callback;

    public ConsumeTask(BillingManager manager, String token, ConsumeCallback callback) {
        this.manager = manager;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The callback then receives the billing result for this token.
        manager.client.consume(token, callback);
    }
}
