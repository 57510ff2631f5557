/*
 * Checks NewCertificateActivity in both uses: a new PKI when started with pki_id 0 and no secret,
 * and a new certificate in an existing PKI when started with its id and secret. A test fills the
 * fragments tagged certificate and settings, presses save and, since signing runs in the
 * background, polls with the looper idled until the activity finishes or shows a dialog. The
 * stored rows are read back from PkiDatabase and parsed with the JDK's X.509 CertificateFactory to
 * check serial numbers, signatures, extensions and subject.
 */
package it.valrevan.easypki

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate as JdkCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.PkiDatabase

@RunWith(RobolectricTestRunner::class)
class NewCertificateTest {

    private val context = RuntimeEnvironment.getApplication()

    /** As MainActivity's button starts it: pki_id 0 and no secret for a new PKI. */
    private fun start(pkiId: Long, secret: String?): NewCertificateActivity {
        val intent = Intent(context, NewCertificateActivity::class.java).putExtra("pki_id", pkiId).putExtra("secret", secret)
        val activity = Robolectric.buildActivity(NewCertificateActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun form(activity: NewCertificateActivity) =
        (activity.supportFragmentManager.findFragmentByTag("certificate") as CertificateFragment).binding

    private fun settings(activity: NewCertificateActivity) =
        (activity.supportFragmentManager.findFragmentByTag("settings") as PkiSettingsFragment).binding

    /**
     * Polls every 20 ms for up to 30 s, idling the main looper each round so work posted back from
     * the save runs.
     */
    private fun saveAndWait(activity: NewCertificateActivity, done: () -> Boolean) {
        activity.findViewById<android.view.View>(R.id.save).performClick()
        val end = System.currentTimeMillis() + 30000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Returns the pki_id and secret from the result intent; the secret is the value that getSecret
     * later gives for the typed one.
     */
    private fun newPki(secret: String): Pair<Long, String> {
        val activity = start(0, null)
        form(activity).commonName.setText("Test CA")
        form(activity).organization.setText("Org")
        settings(activity).name.setText(secret)
        settings(activity).confirm.setText(secret)
        saveAndWait(activity) { activity.isFinishing }
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        return result.resultIntent.getLongExtra("pki_id", 0) to result.resultIntent.getStringExtra("secret")!!
    }

    private fun read(bytes: ByteArray) =
        CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(bytes)) as JdkCertificate

    /**
     * Counts every certificate row of the PKI, its CA included.
     */
    private fun count(db: PkiDatabase, pki: Long) = db.db.query("certificate", null, "pki = $pki", null, null, null, null).use { it.count }

    @Test
    fun newPkiThenServerCertificate() {
        val (pki, secret) = newPki("s3cret")
        val db = PkiDatabase(context)
        db.open()
        assertEquals(secret, db.getSecret(pki, "s3cret"))
        val caRow = db.getCaCertificate(pki)
        val ca = read(caRow.getBlob(caRow.getColumnIndex("crt")))
        caRow.close()
        // The CA takes serial 1, so the first leaf of the PKI gets 2.
        assertEquals(1L, ca.serialNumber.toLong())
        // getBasicConstraints returns -1 for a certificate that is not a CA, so any value from 0
        // up marks the CA.
        assertTrue(ca.basicConstraints >= 0)
        // verify throws if the signature does not check against the given key, so this proves the
        // CA is self-signed.
        ca.verify(ca.publicKey)

        val activity = start(pki, secret)
        // A new certificate's form starts from the PKI's stored organization and algorithm.
        assertEquals("Org", form(activity).organization.text.toString())
        assertEquals("SHA-256", form(activity).authAlg.selectedItem)
        form(activity).commonName.setText("www.example.org")
        form(activity).certType.setSelection(1)
        saveAndWait(activity) { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val rows = db.db.query("certificate", arrayOf("crt"), "pki = $pki AND is_ca = 0", null, null, null, null)
        assertEquals(1, rows.count)
        rows.moveToFirst()
        val leaf = read(rows.getBlob(0))
        rows.close()
        assertEquals(2L, leaf.serialNumber.toLong())
        leaf.verify(ca.publicKey)
        // The second certificate type must yield exactly this single extended key usage OID.
        assertEquals(listOf("1.3.6.1.5.5.7.3.1"), leaf.extendedKeyUsage)
        assertTrue(leaf.subjectX500Principal.name.startsWith("CN=www.example.org"))
        db.close()
    }

    @Test
    fun newPkiSecretMustBeGivenTwice() {
        val activity = start(0, null)
        settings(activity).name.setText("one")
        settings(activity).confirm.setText("two")
        activity.findViewById<android.view.View>(R.id.save).performClick()
        // A confirmation that differs puts msg_confirm_fail on the confirm field.
        assertEquals(activity.getString(R.string.msg_confirm_fail), settings(activity).confirm.error)
        // A blank secret is rejected with msg_invalid_value on the name field, and after idling
        // the activity is still open.
        settings(activity).name.setText(" ")
        activity.findViewById<android.view.View>(R.id.save).performClick()
        assertEquals(activity.getString(R.string.msg_invalid_value), settings(activity).name.error)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun wrongSecretStoresNothing() {
        val (pki, _) = newPki("right")
        val activity = start(pki, "wrong")
        // With a wrong secret the signing fails, so the wait ends on the error dialog rather than
        // on finishing.
        saveAndWait(activity) { ShadowDialog.getLatestDialog() != null }
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text
        assertEquals(activity.getString(R.string.error_sign), message.toString())
        assertFalse(activity.isFinishing)
        val db = PkiDatabase(context)
        db.open()
        // Only the CA row remains for the PKI, and the right secret still maps to a stored value.
        assertEquals(1, count(db, pki))
        assertNotNull(db.getSecret(pki, "right"))
        db.close()
    }
}
