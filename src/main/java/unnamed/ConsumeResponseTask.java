package unnamed;

/**
 * Logs a failed consume request and hands the result and token to the consume callback.
 */
public final class ConsumeResponseTask implements Runnable {

  public final int responseCode;
  public final ConsumeListener listener;
  public final BillingResult result;
  public final String token;

  public ConsumeResponseTask(int responseCode, ConsumeListener listener, BillingResult result, String token) {
    this.responseCode = responseCode;
    this.listener = listener;
    this.result = result;
    this.token = token;
  }

  @Override
  public final void run() {
    BillingLogger.logWarning(
        "BillingClient",
        "Error consuming purchase with token. Response code: " + responseCode);

    ((ConsumeCallback) listener).onConsumeResponse(result, token);
  }
}
