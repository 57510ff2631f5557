/*
 * Collects a certificate's subject, key length, digest and end date from two fragments, and hands
 * them to a CertificateGenerator that survives recreation. onCreate adds the fragments only on
 * first creation. onStart fills the form once, from the PKI's stored row or from fixed defaults.
 * save builds an X509Certificate and starts the generator. The generator's progress flow disables
 * saving while work runs. Its result flow either returns the new PKI's id and secret to the caller
 * or shows an error dialog.
 */
package it.valrevan.easypki

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import it.valrevan.common.viewmodel.FlowObserver
import it.valrevan.easypki.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import unnamed.CertificateGenerator
import unnamed.PkiDatabase
import unnamed.showMessageDialog

/**
 * Makes a certificate: with pki_id 0 a new PKI's self-signed CA, whose secret PkiSettingsFragment
 * asks for; else a client or server certificate under that PKI, opened with the secret extra.
 */
class NewCertificateActivity : AppCompatActivity(), CertificateFragment.OnDateSelectedListener {

    /**
     * Taken from ViewModelProvider, so caId, caSecret and a running generation outlive a
     * configuration change.
     */
    private lateinit var generator: CertificateGenerator
    private var pkiId: Long = 0
    /**
     * Set to true after a restore, so onStart does not overwrite fields the user already edited
     * with defaults.
     */
    private var formFilled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_certificate)
        pkiId = intent.getLongExtra("pki_id", 0)
        generator = ViewModelProvider(this)[CertificateGenerator::class.java]
        if (savedInstanceState == null) {
            // Set only on first creation, because the view model keeps its own values across
            // restores.
            generator.caId = pkiId
            generator.caSecret = intent.getStringExtra("secret")
            val transaction = supportFragmentManager.beginTransaction()
                .add(R.id.certificate, CertificateFragment(), CERTIFICATE)
            // Only a new CA gets the settings fragment. save looks it up by tag, and when it is
            // missing the certificate goes under an existing PKI.
            if (pkiId == 0L) transaction.add(R.id.settings, PkiSettingsFragment(), SETTINGS)
            transaction.commit()
        } else formFilled = true
        findViewById<View>(R.id.save).setOnClickListener { save() }
        FlowObserver(this, generator.progress) {
            // Null means no work is running: the spinner hides and save is enabled. True shows the
            // spinner and blocks a second save.
            findViewById<View>(R.id.progress).visibility = if (it == null) View.GONE else View.VISIBLE
            findViewById<View>(R.id.save).isEnabled = it == null
        }
        FlowObserver(this, generator.result) { result ->
            when (result) {
                is CertificateGenerator.Result.Success -> {
                    val data = Intent()
                    // For a new PKI the caller gets the id and secret the generator now holds. A
                    // certificate under an existing PKI returns an intent with no extras.
                    if (pkiId == 0L) data.putExtra("pki_id", generator.caId).putExtra("secret", generator.caSecret)
                    setResult(RESULT_OK, data)
                    finish()
                }
                is CertificateGenerator.Result.Error ->
                    showMessageDialog(this, getString(R.string.error), getString(result.message), false, false, null, null)
            }
        }
    }

    /**
     * Looked up by tag on each use, so after rotation it is always the restored fragment instance.
     */
    private val certificateFragment
        get() = supportFragmentManager.findFragmentByTag(CERTIFICATE) as CertificateFragment

    // The form starts from the PKI's defaults once the fragments have their views
    override fun onStart() {
        super.onStart()
        if (formFilled) return
        formFilled = true
        val binding = certificateFragment.binding
        var validityDays = 365
        if (pkiId > 0) {
            val db = PkiDatabase(this)
            db.open()
            val pki = db.getPki(pkiId)
            // Local helper that reads a text column by name from the row getPki returned.
            fun column(name: String) = pki.getString(pki.getColumnIndex(name))
            binding.country.setText(column("country"))
            binding.state.setText(column("state"))
            binding.locality.setText(column("locality"))
            binding.organization.setText(column("organization"))
            binding.organizationUnit.setText(column("organization_unit"))
            select(binding.keyLength, column("key_length"))
            select(binding.authAlg, column("auth_alg"))
            validityDays = pki.getInt(pki.getColumnIndex("validity_days"))
            pki.close()
            db.close()
        } else {
            // Fixed item positions for a new PKI, which depend on the order of the items in each
            // spinner's array.
            binding.keyLength.setSelection(1)
            binding.authAlg.setSelection(3)
        }
        // The end date is now plus the validity, so 365 days adds 365 × 86,400,000 =
        // 31,536,000,000 ms. The Long literal keeps the product from overflowing Int, which would
        // happen past about 24 days.
        certificateFragment.setEndDate(Date(System.currentTimeMillis() + validityDays * 86400000L))
    }

    private fun select(spinner: Spinner, value: String) {
        @Suppress("UNCHECKED_CAST")
        spinner.setSelection((spinner.adapter as ArrayAdapter<String>).getPosition(value))
    }

    override fun onDateSelected(date: Date) {
        // The picker opens on the date now shown. Only year, month and day are replaced, so the
        // time of day from date stays.
        val calendar = Calendar.getInstance().apply { time = date }
        DatePickerDialog(this, { _, year, month, day ->
            calendar.set(year, month, day)
            certificateFragment.setEndDate(calendar.time)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun save() {
        // A new PKI's settings must pass validation first. Without that fragment, for an existing
        // PKI, the check is skipped.
        val settings = supportFragmentManager.findFragmentByTag(SETTINGS) as PkiSettingsFragment?
        if (settings != null && !settings.validate()) return
        val binding = certificateFragment.binding
        val certificate = X509Certificate()
        // The same order as the issuer name that X509Certificate.sign() writes
        for ((entry, field) in listOf(
            "C" to binding.country, "ST" to binding.state, "L" to binding.locality,
            "O" to binding.organization, "OU" to binding.organizationUnit, "CN" to binding.commonName
        )) X509Certificate.setSubjectNameEntry(certificate.handle, entry, field.text.toString().trim())
        // Dates reach the native certificate as text: four-digit year, then month, day, hour,
        // minute and second, then a literal Z.
        val format = SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.US)
        // Without the UTC zone the digits would be local time while the trailing Z claims UTC.
        format.timeZone = TimeZone.getTimeZone("UTC")
        X509Certificate.setStartDate(certificate.handle, format.format(Date()))
        // The chosen end date is read from the endDate view's tag, which must hold a Date.
        X509Certificate.setEndDate(certificate.handle, format.format(binding.endDate.tag as Date))
        // A certificate made with pki_id 0 is the new PKI's CA. Position 1 of the type spinner
        // marks a server certificate, and any other position a client one.
        certificate.ca = pkiId == 0L
        certificate.serverCert = binding.certType.selectedItemPosition == 1
        // An existing PKI passes an empty secret, because the generator already holds caSecret
        // from the extra.
        generator.generate(
            this,
            (binding.keyLength.selectedItem as String).toInt(),
            certificate,
            binding.authAlg.selectedItem as String,
            settings?.getSecret() ?: ""
        )
    }

    companion object {
        private const val CERTIFICATE = "certificate"
        private const val SETTINGS = "settings"
    }
}
