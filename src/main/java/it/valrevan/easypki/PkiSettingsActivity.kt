/*
 * Edits a stored PKI's certificate defaults, and optionally its secret, and writes them to the pki
 * row named by the pki_id extra. The settings fragment is added once and later found by its
 * container id. The save menu item runs the fragment's validation, and only when it passes are the
 * fields written and the activity finished.
 */
package it.valrevan.easypki

import android.content.ContentValues
import android.os.Bundle
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import unnamed.PkiDatabase

/**
 * The settings of the PKI pki_id: the defaults of its new certificates and, when one is typed, a
 * new secret. The secret extra is PkiDatabase.getSecret's value, the block that the new secret
 * encrypts again.
 */
class PkiSettingsActivity : AppCompatActivity() {

    private val fragment
        get() = supportFragmentManager.findFragmentById(R.id.settings) as PkiSettingsFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pki_settings_activity)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.settings, PkiSettingsFragment()).commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.pki_settings, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Other items, such as up, get the default handling. Save returns true even when
        // validation fails, so the item counts as handled and the screen stays open.
        if (item.itemId != R.id.save) return super.onOptionsItemSelected(item)
        if (fragment.validate()) save()
        return true
    }

    private fun save() {
        val values = ContentValues()
        // toInt throws on text that is not a number, so this relies on validate having accepted
        // the field.
        values.put("validity_days", fragment.binding.validityDays.text.toString().toInt())
        values.put("key_length", fragment.getKeyLength())
        values.put("auth_alg", fragment.getAuthAlg())
        values.put("country", fragment.getCountry())
        values.put("state", fragment.getState())
        values.put("locality", fragment.getLocality())
        values.put("organization", fragment.getOrganization())
        values.put("organization_unit", fragment.getOrganizationUnit())
        val newSecret = fragment.getSecret()
        // An empty new secret keeps the old one, because the secret column is left out of the
        // update.
        if (newSecret.isNotEmpty()) {
            val block = Base64.decode(intent.getStringExtra("secret"), Base64.NO_WRAP)
            values.put("secret", PkiDatabase.encryptSecret(block, newSecret))
        }
        val db = PkiDatabase(this)
        db.open()
        // Only the row whose _id equals the extra changes, and the id is passed as a bound
        // argument.
        db.db.update("pki", values, "_id = ?", arrayOf(intent.getLongExtra("pki_id", 0).toString()))
        db.close()
        finish()
    }
}
