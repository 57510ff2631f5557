/*
 * Exercises MainActivity end to end under Robolectric: creating a PKI through
 * NewCertificateActivity, opening one with its secret, deleting, exporting as PEM, and backup and
 * restore. PKIs are seeded straight into PkiDatabase by makePki. The grid is then driven by item
 * clicks, checked items and action-mode menu items, and dialogs are confirmed through their
 * positive button. Background work is awaited by waitFor, which polls and idles the looper until a
 * condition holds. names() reads the grid's cursor adapter, so it gives what the list shows: CA
 * names at the top level, and a PKI's certificates once it is open.
 */
package it.valrevan.easypki

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import it.valrevan.common.saveto.SaveToDeviceStorageActivity
import it.valrevan.common.saveto.SendToChooserActivity
import it.valrevan.common.textfield.TextInputLayout
import it.valrevan.easypki.cert.CertificateTest.Companion.newCa
import it.valrevan.easypki.cert.CertificateTest.Companion.newCertificate
import it.valrevan.easypki.cert.CertificateTest.Companion.newKey
import it.valrevan.easypki.cert.X509Certificate
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.CertificateExportFragment
import unnamed.PkiDatabase

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // FileProvider keeps the roots it resolved in a static cache, which outlives each test's data folder
    @org.junit.Before
    fun forgetFileProviderRoots() {
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Polls every 20 ms for up to 30 s, idling the looper each round so that results posted back
     * to the main thread run; the test fails with "timed out" past the deadline.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle()
        }
    }

    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    /**
     * Each adapter item is a Cursor positioned on its row, so the "cn" column is read straight
     * from it.
     */
    private fun names(activity: MainActivity) = (0 until activity.mAdapter.count).map {
        val cursor = activity.mAdapter.getItem(it) as Cursor
        cursor.getString(cursor.getColumnIndex("cn"))
    }

    /** A PKI with its CA and the given leaves, made as CertSaveCoroutine stores them. */
    private fun makePki(cn: String, secret: String, vararg leaves: String): Long {
        // The database is opened here and closed before returning, so the activity started later
        // opens its own connection to the same rows.
        val db = PkiDatabase(context)
        db.open()
        val (ca, key) = newCa(cn)
        val pki = db.insertPki(secret, ca, key, "SHA-256")
        for (leaf in leaves) {
            // Leaves take their serials from nextSerial, so they follow the CA's serial in the
            // PKI.
            val cert = newCertificate(leaf, db.nextSerial(pki), ca = false)
            val leafKey = newKey()
            // The leaf's own new key is set before signing, so the CA's signature covers that
            // public key.
            X509Certificate.setPublicKey(cert.handle, leafKey.handle)
            ca.sign(key, cert, "SHA-256")
            // getSecret turns the typed secret into the stored value that insertCertificate takes.
            db.insertCertificate(pki, db.getSecret(pki, secret), false, cert, leafKey)
        }
        db.close()
        return pki
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun findLayout(view: View): TextInputLayout? {
        if (view is TextInputLayout) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findLayout(view.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * Clicking a row opens a secret dialog; typing into its text field and pressing OK either
     * opens the PKI or leaves mPkiId at 0.
     */
    private fun open(activity: MainActivity, position: Int, secret: String) {
        val grid = activity.mBinding.grid
        grid.performItemClick(grid.adapter.getView(position, null, grid), position, grid.adapter.getItemId(position))
        idle()
        findLayout(dialog().window!!.decorView)!!.text = secret
        ok()
    }

    /**
     * Checking the items starts the action mode, whose menu then runs the given action.
     */
    private fun select(activity: MainActivity, vararg positions: Int, action: Int) {
        for (position in positions) activity.mBinding.grid.setItemChecked(position, true)
        idle()
        activity.mActionMode!!.menu.performIdentifierAction(action, 0)
        idle()
    }

    @Test
    fun newPkiThroughTheButtonIsListed() {
        val activity = start()
        assertEquals(emptyList<String>(), names(activity))
        activity.mBinding.fab.performClick()
        // The fab starts NewCertificateActivity for a result, so the test builds it from that
        // recorded intent and later feeds its result back.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(NewCertificateActivity::class.java.name, request.component!!.className)
        val form = Robolectric.buildActivity(NewCertificateActivity::class.java, request).setup().get()
        idle()
        (form.supportFragmentManager.findFragmentByTag("certificate") as CertificateFragment).binding.commonName.setText("Main CA")
        val settings = (form.supportFragmentManager.findFragmentByTag("settings") as PkiSettingsFragment).binding
        settings.name.setText("pw")
        settings.confirm.setText("pw")
        form.findViewById<View>(R.id.save).performClick()
        // Saving runs off the main thread, hence the wait until the form finishes.
        waitFor { form.isFinishing }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(form).resultIntent)
        idle()
        assertTrue(activity.mPkiId > 0)
        assertEquals(listOf("Main CA"), names(activity))
        // Back leaves the open PKI: mPkiId returns to 0 while the list still holds the new CA.
        activity.onBackPressed()
        assertEquals(0L, activity.mPkiId)
        assertEquals(listOf("Main CA"), names(activity))
    }

    @Test
    fun opensAPkiOnlyWithItsSecret() {
        makePki("First CA", "one", "client")
        val activity = start()
        // With a wrong secret the PKI stays closed and the grid stays at the top level.
        open(activity, 0, "wrong")
        assertEquals(0L, activity.mPkiId)
        assertEquals(listOf("First CA"), names(activity))
        open(activity, 0, "one")
        assertEquals(listOf("First CA", "client"), names(activity))
        activity.onBackPressed()
        assertEquals(listOf("First CA"), names(activity))
    }

    @Test
    fun deletesACertificateThenAWholePki() {
        makePki("Del CA", "s", "leaf")
        val activity = start()
        open(activity, 0, "s")
        // Once a PKI is open, position 0 is its CA and position 1 is the leaf; the delete waits
        // for the confirmation that ok() gives.
        select(activity, 1, action = R.id.certificates_delete)
        ok()
        assertEquals(listOf("Del CA"), names(activity))
        activity.onBackPressed()
        // At the top level, deleting a row removes the whole PKI, and the empty certificate table
        // below shows that its certificates go too.
        select(activity, 0, action = R.id.certificates_delete)
        ok()
        assertEquals(emptyList<String>(), names(activity))
        val db = PkiDatabase(context)
        db.open()
        assertEquals(0, db.db.query("certificate", null, null, null, null, null, null).use { it.count })
        db.close()
    }

    @Test
    fun exportsTwoCertificatesAsPem() {
        makePki("Exp CA", "s", "alpha", "beta")
        val activity = start()
        open(activity, 0, "s")
        // Positions 1 and 2 are the two leaves, after the CA at position 0.
        select(activity, 1, 2, action = R.id.certificates_export)
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<CertificateExportFragment>().single()
        // Format index 1 gives the PEM files checked below.
        fragment.binding.formatSpinner.setSelection(1)
        fragment.requireDialog().window!!.decorView.apply { measure(0, 0); layout(0, 0, 480, 800) }
        idle()
        fragment.binding.keyProtectionCheckBox.isChecked = false
        ok()
        var sent: Intent? = null
        // The export finishes off the main thread and then starts the save screen with one
        // ACTION_SEND_MULTIPLE holding both files.
        waitFor { sent = shadowOf(activity).nextStartedActivity; sent != null }
        assertEquals(SaveToDeviceStorageActivity::class.java.name, sent!!.component!!.className)
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent!!.action)
        val uris = sent!!.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The names are sorted because the order of the streams is not fixed.
        assertEquals(listOf("alpha.pem", "beta.pem"), uris.map { it.lastPathSegment }.sortedBy { it })
        for (uri in uris) {
            val text = context.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) }
            assertTrue(text.startsWith("-----BEGIN CERTIFICATE-----"))
        }
    }

    @Test
    fun backupThenRestoreBringsBackADeletedPki() {
        val pki = makePki("Kept CA", "s")
        val activity = start()
        shadowOf(activity).clickMenuItem(R.id.backup)
        var chooser: Intent? = null
        waitFor { chooser = shadowOf(activity).nextStartedActivity; chooser != null }
        assertEquals(SendToChooserActivity::class.java.name, chooser!!.component!!.className)
        val backup = File(context.filesDir, "copy.bak")
        // The backup reaches the chooser as the P02 stream; it is copied to a plain file so it can
        // be restored after the PKI is deleted.
        context.contentResolver.openInputStream(chooser!!.getParcelableExtra<Uri>("P02")!!)!!.use { input ->
            backup.outputStream().use { input.copyTo(it) }
        }
        activity.mDatabase.deletePki(pki)

        restore(activity, backup)
        assertEquals(listOf("Kept CA"), names(activity))

        val notABackup = File(context.filesDir, "notes.txt").apply { writeText("not a backup at all") }
        // A file that is not a backup shows pki_import_error and leaves the list as it was.
        restore(activity, notABackup)
        val message = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertEquals(activity.getString(R.string.pki_import_error), message)
        assertEquals(listOf("Kept CA"), names(activity))

        // A backup that cannot read the database shows the error, offers no file and reopens it
        File(activity.mDatabase.helper.path).delete()
        val shown = dialog()
        shadowOf(activity).clickMenuItem(R.id.backup)
        waitFor { ShadowDialog.getLatestDialog() !== shown }
        assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.contains("FileNotFoundException"))
        // generateSequence drains every recorded start until it yields null and checks that none
        // of them is the chooser.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }
            .none { it.component?.className == SendToChooserActivity::class.java.name })
        assertTrue(activity.mDatabase.db.isOpen)
    }

    /**
     * The restore menu shows a dialog first; after OK a picker is started for a result, which the
     * test answers with a P03 list holding the file's URI.
     */
    private fun restore(activity: MainActivity, file: File) {
        shadowOf(activity).clickMenuItem(R.id.restore)
        idle()
        ok()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val result = Intent().putParcelableArrayListExtra("P03", arrayListOf(Uri.fromFile(file)))
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result)
        idle()
    }
}
