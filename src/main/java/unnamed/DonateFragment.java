/*
 * A cancelable dialog that lists donation amounts in a spinner and starts a purchase for the
 * selected SKU through BillingManager. onCreateView inflates the layout, wires both buttons,
 * attaches an empty adapter and shows only the progress view. onStart creates the billing manager
 * with this fragment as its purchase listener, and onDestroy ends the underlying billing client
 * connection.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;

import androidx.fragment.app.DialogFragment;

import java.util.concurrent.ExecutorService;

public class DonateFragment extends DialogFragment implements BillingManager.PurchaseListener {
    /**
     * Product ids of the three donation options.
     */
    public String[] skuIds = {"donation.small", "donation.medium", "donation.large"};

    /**
     * Set once the donate button has started a purchase flow; nothing here resets it.
     */
    public boolean purchaseStarted;
    public View progressView;
    public TextView headerText;
    public TextView footerText;
    public Button donateButton;
    public Button cancelButton;
    public Spinner amountSpinner;
    public ArrayAdapter<DonationItem> spinnerAdapter;
    /**
     * Created in onStart only when null, so one manager is kept across stop and start.
     */
    public BillingManager billingClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        requireDialog().setTitle(R.string.donate);

        View view = inflater.inflate(R.layout.donate, container, false);
        progressView = view.findViewById(R.id.progress);
        headerText = view.findViewById(R.id.donate_header);
        footerText = view.findViewById(R.id.donate_footer);
        amountSpinner = view.findViewById(R.id.donate_spinner);
        donateButton = view.findViewById(R.id.donate_button);
        cancelButton = view.findViewById(R.id.donate_cancel_button);

        donateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BillingManager manager = billingClient;
                // The cast relies on the adapter holding only DonationItem entries, and a
                // selection must exist, since an empty spinner returns null here.
                DonationItem item = (DonationItem) amountSpinner.getSelectedItem();
                PurchaseFlowTask task = new PurchaseFlowTask(manager, null, item.skuDetails, null);
                // Runs the purchase now if connected, otherwise once the connection is up
                if (manager.connected) {
                    task.run();
                } else {
                    manager.startConnection(task);
                }
                purchaseStarted = true;
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The adapter starts empty; each entry's label comes from DonationItem.toString.
        spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        amountSpinner.setAdapter(spinnerAdapter);
        // The screen opens in its loading state, with every control hidden.
        showLoading();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the billing connection and drops the client
        BillingManager manager = billingClient;
        // Nothing is torn down unless a manager and client exist and client.isReady() is true;
        // manager.client is cleared only in that case.
        if (manager != null) {
            BillingClient client = manager.client;
            if (client != null && client.isReady()) {
                // The cast relies on the manager's client being a BillingClientImpl.
                BillingClientImpl impl = (BillingClientImpl) manager.client;
                try {
                    impl.broadcastManager.destroy();
                    SetupServiceConnection connection = impl.serviceConnection;
                    if (connection != null) {
                        // listener and disconnected are changed together under connection.lock, so no
                        // reader sees one changed without the other.
                        synchronized (connection.lock) {
                            connection.listener = null;
                            connection.disconnected = true;
                        }
                    }
                    // Unbinds only when both serviceConnection and service are set; serviceConnection is cleared afterwards so the
                    // unbind is not repeated.
                    if (impl.serviceConnection != null && impl.service != null) {
                        BillingLogger.logVerbose("BillingClient", "Unbinding from service.");
                        impl.context.unbindService(impl.serviceConnection);
                        impl.serviceConnection = null;
                    }
                    // The service is cleared even when the unbind above was skipped.
                    impl.service = null;
                    ExecutorService executor = impl.executor;
                    if (executor != null) {
                        // shutdownNow interrupts running tasks and drops queued ones; clearing the
                        // field stops the executor from being reused.
                        executor.shutdownNow();
                        impl.executor = null;
                    }
                } catch (Exception e) {
                    // Failures while ending the connection are logged, not rethrown, and the
                    // finally block sets impl.connectionState to 3 either way.
                    BillingLogger.logWarning("BillingClient", "There was an exception while ending connection: " + e);
                } finally {
                    impl.connectionState = 3;
                }
                // With client cleared, a later onDestroy on the same manager skips the teardown.
                manager.client = null;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (billingClient == null) {
            billingClient = new BillingManager(getActivity(), this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Allows the dialog to be dismissed with back or an outside tap.
        setCancelable(true);
    }

    /**
     * Hides every control and leaves only the progress indicator visible.
     */
    private void showLoading() {
        amountSpinner.setVisibility(View.GONE);
        donateButton.setVisibility(View.GONE);
        headerText.setVisibility(View.GONE);
        footerText.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
    }

    public static class DonationItem {
        public SkuDetails skuDetails;

        // Shown in the spinner as the price of the SKU
        @Override
        public String toString() {
            return skuDetails.b.optString("price");
        }
    }
}
