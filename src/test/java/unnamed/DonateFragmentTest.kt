package unnamed

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DonateFragmentTest {

    /** Shown the way MainActivity's donate menu shows it. */
    private fun show(): Pair<AppCompatActivity, DonateFragment> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = DonateFragment()
        fragment.show(activity.supportFragmentManager, "DDF")
        shadowOf(Looper.getMainLooper()).idle()
        return activity to fragment
    }

    @Test
    fun showsTheBillingErrorAndClosesOnOk() {
        val (activity, fragment) = show()
        assertEquals(View.VISIBLE, fragment.headerText.visibility)
        assertEquals("Billing error\nBilling service unavailable on device.", fragment.headerText.text.toString())
        assertEquals(View.GONE, fragment.donateButton.visibility)
        assertEquals(activity.getString(R.string.ok), fragment.cancelButton.text.toString())
        fragment.cancelButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun consumesEachDonationOnceAndThanks() {
        val (activity, fragment) = show()
        val manager = fragment.billingClient
        val item = DonateFragment.DonationItem()
        item.skuDetails = SkuDetails("""{"productId":"donation.small","price":"1 EUR"}""")
        fragment.spinnerAdapter.add(item)
        fragment.amountSpinner.setSelection(0)
        fragment.donateButton.performClick()
        assertTrue(fragment.purchaseStarted)

        manager.connected = true
        val purchase = Purchase("""{"productId":"donation.small","purchaseToken":"token-1"}""")
        val other = Purchase("""{"productId":"something.else","purchaseToken":"token-2"}""")
        manager.onPurchasesUpdated(BillingResult(0, ""), listOf(purchase, other))
        manager.onPurchasesUpdated(BillingResult(0, ""), listOf(purchase))
        assertEquals(listOf("token-1"), (manager.client as BillingClientImpl).consumeRequests)
        assertEquals(View.VISIBLE, fragment.footerText.visibility)
        assertEquals(activity.getString(R.string.donation_pending), fragment.footerText.text.toString())
        assertEquals(false, fragment.purchaseStarted)
    }
}
