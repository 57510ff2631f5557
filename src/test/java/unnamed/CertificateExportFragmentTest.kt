package unnamed

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CertificateExportFragmentTest {

    private var result: CertificateExportFragment? = null

    /** Shown the way MainActivity's export action shows it. */
    private fun show(): CertificateExportFragment {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = CertificateExportFragment()
        fragment.callback = { result = it }
        fragment.show(activity.supportFragmentManager, true, null)
        idle()
        return fragment
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun select(fragment: CertificateExportFragment, position: Int) {
        fragment.binding.formatSpinner.setSelection(position)
        val root = fragment.requireDialog().window!!.decorView
        root.measure(0, 0)
        root.layout(0, 0, 480, 800)
        idle()
    }

    private fun ok(fragment: CertificateExportFragment) {
        (fragment.requireDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun p12NeedsAPassword() {
        val fragment = show()
        select(fragment, 0)
        assertTrue(fragment.binding.keyProtectionCheckBox.isChecked)
        assertFalse(fragment.binding.keyProtectionCheckBox.isEnabled)
        ok(fragment)
        assertNotNull(fragment.binding.passwordInput.error)
        assertNull(result)
        fragment.binding.passwordInput.setText("pw")
        fragment.binding.confirmPasswordInput.setText("pw")
        ok(fragment)
        assertEquals("p12", result!!.certificateFormat)
        assertEquals("pw", result!!.password)
        assertTrue(result!!.isConfirmed)
    }

    @Test
    fun cancelOrBackAfterARefusedOkIsNotConfirmed() {
        for (close in listOf<(AlertDialog) -> Unit>({ it.getButton(AlertDialog.BUTTON_NEGATIVE).performClick() }, { it.cancel() })) {
            result = null
            val fragment = show()
            select(fragment, 0)
            ok(fragment)
            close(fragment.requireDialog() as AlertDialog)
            idle()
            assertFalse(result!!.isConfirmed)
        }
    }

    @Test
    fun pemChecksTheConfirmationOnlyWithKeys() {
        val fragment = show()
        select(fragment, 1)
        fragment.binding.keyProtectionCheckBox.isChecked = true
        fragment.binding.passwordInput.setText("a")
        fragment.binding.confirmPasswordInput.setText("b")
        ok(fragment)
        assertEquals(fragment.getString(R.string.password_not_matching), fragment.binding.confirmPasswordInput.error)
        assertNull(result)
        fragment.binding.keyProtectionCheckBox.isChecked = false
        assertEquals(View.GONE, fragment.binding.passwordSection.visibility)
        ok(fragment)
        assertEquals("pem", result!!.certificateFormat)
        assertFalse(result!!.keyProtected)
    }

    @Test
    fun derKeysShowTheHint() {
        val fragment = show()
        select(fragment, 2)
        fragment.binding.keyProtectionCheckBox.isChecked = true
        assertEquals(View.GONE, fragment.binding.passwordSection.visibility)
        assertEquals(View.VISIBLE, fragment.binding.privateKeyHint.visibility)
    }
}
