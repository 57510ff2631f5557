/*
 * Connects a Play billing client for the donation screen and consumes in-app purchases whose
 * product id is in the fragment's SKU list. The constructor builds the client and connects; once
 * connected it queries SKU details and restores purchases. onPurchasesUpdated collects purchases
 * and starts one consume per new token. startConnection binds the billing service and hands the
 * outcome to a listener that runs the waiting task or shows an error. The listener is cast to
 * DonateFragment throughout, so it must be one.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.View;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class BillingManager implements PurchaseUpdateListener {

	public final Activity activity;
	public final PurchaseListener listener;
	public final List<Purchase> purchases = new ArrayList<>();
	public BillingClient client;
	/**
	 * Set true once setup reports code 0 and never reset here, so later tasks run directly instead
	 * of reconnecting.
	 */
	public boolean connected;
	/**
	 * Tokens already handed to a consume task, created lazily on the first consume, so a token
	 * seen again is skipped.
	 */
	public Set<String> pendingTokens;
	/**
	 * Latest setup result; it starts as response code -1 with an empty message until
	 * startConnection's listener replaces it.
	 */
	public BillingResult billingResult;

	public BillingManager(Activity activity, PurchaseListener listener) {
		BillingResult result = new BillingResult();
		result.responseCode = -1;
		result.debugMessage = "";
		this.billingResult = result;
		this.activity = activity;
		this.listener = listener;

		// The null check comes before the client is built, so a missing activity fails before any
		// connection attempt.
		if (activity == null) {
			throw new IllegalArgumentException("Please provide a valid Context.");
		}
		client = new BillingClientImpl(null, activity, this);

		startConnection(() -> {
			DonateFragment donateFragment = (DonateFragment) this.listener;
			BillingManager manager = donateFragment.billingClient;
			List<String> skuList = Arrays.asList(donateFragment.skuIds);
			PurchaseQueryCallback queryCallback = new PurchaseQueryCallback(donateFragment);
			SkuDetailsQueryTask queryTask = new SkuDetailsQueryTask(manager, skuList, "inapp", queryCallback);
			// Each follow-up task runs at once when already connected; otherwise it becomes the
			// onConnected callback of a new connection.
			if (manager.connected) {
				queryTask.run();
			} else {
				manager.startConnection(queryTask);
			}
			RestoreFinishedCallback restoreTask = new RestoreFinishedCallback(this);
			if (this.connected) {
				restoreTask.run();
			} else {
				this.startConnection(restoreTask);
			}
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// Only response code 0 is handled; other codes leave the list and the views unchanged.
		if (billingResult.responseCode == 0) {
			if (purchases != null) {
				for (Purchase purchase : purchases) {
					// Purchases accumulate across calls and are never removed, so earlier ones are
					// checked again each time and pendingTokens stops a repeat consume.
					this.purchases.add(purchase);
				}
			}

			DonateFragment donateFragment = (DonateFragment) listener;
			List<String> iapList = Arrays.asList(donateFragment.skuIds);
			for (Purchase purchase : this.purchases) {
				String productId = purchase.c.optString("productId");
				if (iapList.contains(productId)) {
					// consume purchase
					BillingManager manager = donateFragment.billingClient;
					JSONObject purchaseJson = purchase.c;
					// Prefers the token field and falls back to purchaseToken.
					String token = purchaseJson.optString(
							"token",
							purchaseJson.optString("purchaseToken"));
					// 如果我们已经在处理对给定令牌的消耗，请跳过它
					if (manager.pendingTokens == null) {
						manager.pendingTokens = new HashSet<>();
					} else if (manager.pendingTokens.contains(token)) {
						continue;
					}
					manager.pendingTokens.add(token);

					ConsumeCallback callback = new ConsumeCallback(manager);
					ConsumeTask consumeTask = new ConsumeTask(manager, token, callback);
					if (manager.connected) {
						consumeTask.run();
					} else {
						manager.startConnection(consumeTask);
					}
				}
			}

			// Only a purchase started from the fragment switches it to the pending-donation
			// message with an OK button; clearing the flag makes this happen once per started
			// purchase.
			if (donateFragment.purchaseStarted) {
				donateFragment.purchaseStarted  = false;
				donateFragment.progressView.setVisibility(View.GONE);
				donateFragment.headerText.setVisibility(View.GONE);
				donateFragment.amountSpinner.setVisibility(View.GONE);
				donateFragment.donateButton.setVisibility(View.GONE);
				donateFragment.footerText.setVisibility(View.VISIBLE);
				donateFragment.footerText.setText(R.string.donation_pending);
				donateFragment.cancelButton.setVisibility(View.VISIBLE);
				donateFragment.cancelButton.setText(R.string.ok);
			}
		}
	}

	public void startConnection(Runnable onConnected) {
		// Records the result, then runs onConnected on code 0, or replaces the fragment's form
		// with the debug message and an OK button.
		BillingClientStateListener stateListener = billingResult -> {
			this.billingResult = billingResult;

			if (billingResult.responseCode == 0) {
				this.connected = true;

				if (onConnected != null) {
					onConnected.run();
				}
			} else {
				DonateFragment donateFragment = (DonateFragment) listener;
				String errorMsg = String.format("Billing error\n%s", billingResult.debugMessage);
				donateFragment.progressView.setVisibility(View.GONE);
				donateFragment.footerText.setVisibility(View.GONE);
				donateFragment.amountSpinner.setVisibility(View.GONE);
				donateFragment.donateButton.setVisibility(View.GONE);
				donateFragment.headerText.setVisibility(View.VISIBLE);
				donateFragment.headerText.setText(errorMsg);
				donateFragment.cancelButton.setVisibility(View.VISIBLE);
				donateFragment.cancelButton.setText(R.string.ok);
			}
		};

		BillingClientImpl clientImpl = (BillingClientImpl) client;
		BillingResult result;
		// An already ready client skips binding and reports CONNECTED at once, so the waiting task
		// runs now.
		if (clientImpl.isReady()) {
			BillingLogger.logVerbose("BillingClient", "Service connection is valid. No need to re-initialize.");
			result = BillingResults.CONNECTED;
		} else {
			int state = clientImpl.connectionState;
			// Per the log texts, state 1 means connecting and 3 means closed; both report a result
			// without binding.
			if (state == 1) {
				BillingLogger.logWarning("BillingClient", "Client is already in the process of connecting to billing service.");
				result = BillingResults.CLIENT_CONNECTING;
			} else if (state == 3) {
				BillingLogger.logWarning("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
				result = BillingResults.CLIENT_CLOSED;
			} else {
				// Marked as connecting before binding, so another call meanwhile takes the state 1
				// branch.
				clientImpl.connectionState = 1;
				// 注册购买更新广播接收器
				BillingBroadcastManager broadcastManager = clientImpl.broadcastManager;
				BillingBroadcastReceiver receiver = broadcastManager.receiver;
				Context context = broadcastManager.context;
				IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
				if (!receiver.registered) {
					context.registerReceiver(receiver.manager.receiver, filter);
					receiver.registered = true;
				}
				BillingLogger.logVerbose("BillingClient", "Starting in-app billing setup.");
				clientImpl.serviceConnection = new SetupServiceConnection(clientImpl, stateListener);
				Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				intent.setPackage("com.android.vending");
				List<ResolveInfo> services = clientImpl.context.getPackageManager().queryIntentServices(intent, 0);
				if (services != null && !services.isEmpty()) {
					ServiceInfo serviceInfo = services.get(0).serviceInfo;
					if (serviceInfo != null) {
						String packageName = serviceInfo.packageName;
						String className = serviceInfo.name;
						String message;
						if ("com.android.vending".equals(packageName) && className != null) {
							ComponentName component = new ComponentName(packageName, className);
							Intent bindIntent = new Intent(intent);
							bindIntent.setComponent(component);
							bindIntent.putExtra("playBillingLibraryVersion", clientImpl.libraryVersion);
							// After a successful bind the method returns without calling
							// stateListener here; the listener was handed to
							// SetupServiceConnection instead.
							if (clientImpl.context.bindService(bindIntent, clientImpl.serviceConnection, 1)) {
								BillingLogger.logVerbose("BillingClient", "Service was bonded successfully.");
								return;
							}
							message = "Connection to Billing service is blocked.";
						} else {
							message = "The device doesn't have valid Play Store.";
						}
						BillingLogger.logWarning("BillingClient", message);
					}
				}
				// Any failure to resolve or bind the Play Store service resets the state to 0 and
				// reports BILLING_UNAVAILABLE, which shows the error in the fragment.
				clientImpl.connectionState = 0;
				BillingLogger.logVerbose("BillingClient", "Billing service unavailable on device.");
				result = BillingResults.BILLING_UNAVAILABLE;
			}
		}
		stateListener.onBillingSetupFinished(result);
	}

	public interface PurchaseListener {

	}
}
