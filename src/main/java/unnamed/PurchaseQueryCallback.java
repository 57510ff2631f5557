// The answer to BillingManager's product query: puts the products that the billing client found
// into the donate dialog, or the billing error when it found none.
package unnamed;

import android.view.View;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public class PurchaseQueryCallback {
    public final DonateFragment fragment;

    public PurchaseQueryCallback(DonateFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Both outcomes first hide the progress view and show the header and cancel button, so after
     * this call the dialog has left its loading state either way.
     */
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) {
        fragment.progressView.setVisibility(View.GONE);
        fragment.headerText.setVisibility(View.VISIBLE);
        fragment.cancelButton.setVisibility(View.VISIBLE);
        // Response code 0 is the billing library's OK. A non-OK code or an empty list shows the
        // debug message and relabels cancel as OK, while the spinner and donate button stay as
        // they were.
        if (result.responseCode != 0 || details.isEmpty()) {
            fragment.headerText.setText(String.format("Billing error\n%s", result.debugMessage));
            fragment.cancelButton.setText(R.string.ok);
            return;
        }
        // One DonationItem per product, added in the order the query returned them; only after
        // that are the spinner and donate button shown.
        for (SkuDetails skuDetails : details) {
            DonateFragment.DonationItem item = new DonateFragment.DonationItem();
            item.skuDetails = skuDetails;
            fragment.spinnerAdapter.add(item);
        }
        fragment.amountSpinner.setVisibility(View.VISIBLE);
        fragment.donateButton.setVisibility(View.VISIBLE);
    }
}
