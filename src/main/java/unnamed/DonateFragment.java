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

import java.util.concurrent.ExecutorService;

/**
 * Lists donation SKUs in a spinner and starts a purchase through BillingManager, which reports
 * results back to this fragment as its PurchaseListener.
 */
public class DonateFragment extends bb implements BillingManager.PurchaseListener {
    /**
     * The SKU ids offered; each spinner entry wraps the SkuDetails of one of them.
     */
    public String[] skuIds = {"donation.small", "donation.medium", "donation.large"};

    public boolean purchaseStarted;
    public View progressView;
    public TextView headerText;
    public TextView footerText;
    public Button donateButton;
    public Button cancelButton;
    public Spinner amountSpinner;
    public ArrayAdapter<DonationItem> spinnerAdapter;
    public BillingManager billingClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        k0.setTitle(2131689538);

        View view = inflater.inflate(2131492915, container);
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
                DonationItem item = (DonationItem) amountSpinner.getSelectedItem();
                PurchaseFlowTask task = new PurchaseFlowTask(manager, null, item.skuDetails, null);
                // Runs the purchase now if connected, otherwise once the connection is up
                if (manager.serviceConnected) {
                    task.run();
                } else {
                    manager.startServiceConnection(task);
                }
                // Set as soon as the flow is requested, whether the task ran now or is queued
                // until the connection is up.
                purchaseStarted = true;
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                G0(false, false);
            }
        });

        spinnerAdapter = new ArrayAdapter<>(o(), android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        amountSpinner.setAdapter(spinnerAdapter);
        // The adapter starts empty, so every control is hidden and only the progress view is
        // shown.
        showLoading();

        return view;
    }

    @Override
    public void X() {
        I = true;
        // Ends the billing connection and drops the client
        BillingManager manager = billingClient;
        // Nothing is torn down unless a manager and client exist and client.a() is true;
        // manager.client is cleared only in that case.
        if (manager != null) {
            kh client = manager.client;
            if (client != null && client.a()) {
                lh impl = (lh) manager.client;
                try {
                    impl.d.a();
                    ai connection = impl.g;
                    if (connection != null) {
                        // c and b are changed together under the lock on connection.a, so no
                        // reader sees one changed without the other.
                        synchronized (connection.a) {
                            connection.c = null;
                            connection.b = true;
                        }
                    }
                    // Unbinds only when both g and f are set; g is cleared afterwards so the
                    // unbind is not repeated.
                    if (impl.g != null && impl.f != null) {
                        ri.a("BillingClient", "Unbinding from service.");
                        impl.e.unbindService(impl.g);
                        impl.g = null;
                    }
                    impl.f = null;
                    ExecutorService executor = impl.t;
                    if (executor != null) {
                        executor.shutdownNow();
                        impl.t = null;
                    }
                } catch (Exception e) {
                    // Failures while ending the connection are logged, not rethrown, and the
                    // finally block sets impl.a to 3 either way.
                    ri.b("BillingClient", "There was an exception while ending connection: " + e);
                } finally {
                    impl.a = 3;
                }
                manager.client = null;
            }
        }
    }

    @Override
    public void i0() {
        I = true;
        // Created once, then reused on later calls.
        if (billingClient == null) {
            billingClient = new BillingManager(o(), this);
        }
    }

    @Override
    public void T(Bundle savedInstanceState) {
        super.T(savedInstanceState);
        E0(true);
    }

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
