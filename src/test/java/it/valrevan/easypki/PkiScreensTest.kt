/*
 * Covers ShowCertificateActivity and PkiSettingsActivity against a PKI, with secret "old", that is
 * seeded before each test. The seeding goes through a PkiDatabase that stays open until the test
 * ends. The certificate screen is checked by the text it renders, and the settings screen by
 * saving through its menu item and reading back the pki row and getSecret.
 */
package it.valrevan.easypki

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import it.valrevan.easypki.cert.CertificateTest.Companion.newCa
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.PkiDatabase

@RunWith(RobolectricTestRunner::class)
class PkiScreensTest {

    private val context = RuntimeEnvironment.getApplication()
    private val db = PkiDatabase(context)
    /**
     * Set by makePki before each test, together with the stored secret that "old" maps to.
     */
    private var pki = 0L
    private lateinit var secret: String

    @Before
    fun makePki() {
        db.open()
        val (ca, key) = newCa("Settings CA")
        pki = db.insertPki("old", ca, key, "SHA-256")
        secret = db.getSecret(pki, "old")!!
    }

    @After
    fun closeDatabase() = db.close()

    @Test
    fun showsTheCertificateText() {
        val row = db.getCaCertificate(pki)
        // The CA row's _id is what the screen takes as cert_id.
        val id = row.getLong(row.getColumnIndex("_id"))
        row.close()
        val intent = Intent(context, ShowCertificateActivity::class.java).putExtra("cert_id", id)
        val activity = Robolectric.buildActivity(ShowCertificateActivity::class.java, intent).setup().get()
        val text = activity.findViewById<TextView>(R.id.text).text.toString()
        // Subject and issuer are equal because the CA signs itself; C=IT and O=Org come from
        // newCa.
        assertTrue(text, text.contains("Subject: C=IT, O=Org, CN=Settings CA"))
        assertTrue(text.contains("Issuer: C=IT, O=Org, CN=Settings CA"))
    }

    private fun settings(): PkiSettingsActivity {
        val intent = Intent(context, PkiSettingsActivity::class.java).putExtra("pki_id", pki).putExtra("secret", secret)
        val activity = Robolectric.buildActivity(PkiSettingsActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun binding(activity: PkiSettingsActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.settings) as PkiSettingsFragment).binding

    /**
     * Reads one column of the pki row as a string; use closes the cursor.
     */
    private fun column(name: String) = db.getPki(pki).use { it.getString(it.getColumnIndex(name)) }

    @Test
    fun savesDefaultsAndANewSecret() {
        val activity = settings()
        val form = binding(activity)
        assertEquals("Org", form.organization.text.toString())
        form.organization.setText("New Org")
        // Index 2 is stored as key length 4096.
        form.keyLength.setSelection(2)
        // A typed validity of 0 days is stored as 1.
        form.validityDays.setText("0")
        form.name.setText("new")
        form.confirm.setText("new")
        shadowOf(activity).clickMenuItem(R.id.save)
        assertTrue(activity.isFinishing)
        assertEquals("New Org", column("organization"))
        assertEquals("4096", column("key_length"))
        assertEquals("1", column("validity_days"))
        // After the change, "new" maps to the same stored secret and "old" maps to nothing.
        assertEquals(secret, db.getSecret(pki, "new"))
        assertNull(db.getSecret(pki, "old"))
    }

    @Test
    fun aDifferentConfirmationStopsTheSave() {
        val activity = settings()
        val form = binding(activity)
        form.validityDays.setText("ten")
        form.name.setText("new")
        form.confirm.setText("other")
        shadowOf(activity).clickMenuItem(R.id.save)
        // The mismatch keeps the screen open, marks the confirm field and leaves "old" valid.
        assertFalse(activity.isFinishing)
        assertEquals(activity.getString(R.string.msg_confirm_fail), form.confirm.error)
        assertNotNull(db.getSecret(pki, "old"))
        form.confirm.setText("new")
        // With both secret fields empty the save goes through without touching the secret, and the
        // non-numeric "ten" leaves validity_days at 1.
        form.name.setText("")
        form.confirm.setText("")
        shadowOf(activity).clickMenuItem(R.id.save)
        assertEquals("1", column("validity_days"))
        assertNotNull(db.getSecret(pki, "old"))
    }
}
