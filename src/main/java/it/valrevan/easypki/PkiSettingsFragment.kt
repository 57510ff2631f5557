/*
 * Builds the settings form for a PKI, wraps its views in a PkiSettingsBinding and exposes the
 * entered values through getters and validate. onCreateView must run first because it sets
 * binding, which every other method reads. The activity's "pki_id" intent extra drives the form. A
 * positive value means an existing record, whose saved values are loaded from PkiDatabase on first
 * creation. A value of 0 hides the layout section and makes the name field mandatory. Callers read
 * the trimmed values once validate returns true.
 */
package it.valrevan.easypki

import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.fragment.app.Fragment
import unnamed.PkiDatabase
import unnamed.PkiSettingsBinding

class PkiSettingsFragment : Fragment() {

    /**
     * Set only in onCreateView; as a lateinit field, any getter or validate called before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var binding: PkiSettingsBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.pki_settings, container, false)

        // Every view of the layout is required
        fun missingView(id: Int): Nothing =
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // Each lookup falls back to missingView, so a layout lacking any of these IDs fails at
        // once with the resource name in the message rather than at a later null dereference.
        val confirm = view.findViewById<EditText>(R.id.confirm) ?: missingView(R.id.confirm)
        val country = view.findViewById<EditText>(R.id.country) ?: missingView(R.id.country)
        val authAlg = view.findViewById<Spinner>(R.id.auth_alg) ?: missingView(R.id.auth_alg)
        val keyLength = view.findViewById<Spinner>(R.id.key_length) ?: missingView(R.id.key_length)
        val validityDays = view.findViewById<EditText>(R.id.validity_days) ?: missingView(R.id.validity_days)
        val layout = view.findViewById<LinearLayout>(R.id.layout) ?: missingView(R.id.layout)
        val locality = view.findViewById<EditText>(R.id.locality) ?: missingView(R.id.locality)
        val organization = view.findViewById<EditText>(R.id.organization) ?: missingView(R.id.organization)
        val organizationUnit = view.findViewById<EditText>(R.id.organization_unit) ?: missingView(R.id.organization_unit)
        val name = view.findViewById<EditText>(R.id.name) ?: missingView(R.id.name)
        val state = view.findViewById<EditText>(R.id.state) ?: missingView(R.id.state)

        // The inflated root must itself be a LinearLayout, otherwise this cast throws
        // ClassCastException.
        binding = PkiSettingsBinding(
                view as LinearLayout,
                confirm,
                country,
                authAlg,
                keyLength,
                validityDays,
                layout,
                locality,
                organization,
                organizationUnit,
                name,
                state
        )

        // A missing extra reads as 0, which is handled the same as a new PKI.
        val pkiId = requireActivity().intent.getLongExtra("pki_id", 0)

        if (pkiId > 0) {
            name.setHint(R.string.hint_new_name)
        } else {
            layout.visibility = View.GONE
        }

        // Defaults and stored values are written only on first creation, so a recreated fragment
        // does not overwrite field contents restored from savedInstanceState.
        if (savedInstanceState == null) {
            validityDays.setText("365")
            // Positions 1 and 3 index into each spinner's adapter entries; they are replaced below
            // when a stored record loads.
            keyLength.setSelection(1)
            authAlg.setSelection(3)

            if (pkiId > 0) {
                var db: PkiDatabase? = null
                var cursor: Cursor? = null
                try {
                    db = PkiDatabase(requireContext())
                    db.open()
                    cursor = db.getPki(pkiId)
                    validityDays.setText(cursor.getString(cursor.getColumnIndex("validity_days")))
                    // The stored key length is an integer, so it is turned into text to match the
                    // adapter's string entries; ArrayAdapter.getPosition returns -1 when no entry
                    // matches.
                    val keyLengthStr = cursor.getInt(cursor.getColumnIndex("key_length")).toString()
                    @Suppress("UNCHECKED_CAST")
                    keyLength.setSelection((keyLength.adapter as ArrayAdapter<String>).getPosition(keyLengthStr))
                    val authAlgStr = cursor.getString(cursor.getColumnIndex("auth_alg"))
                    @Suppress("UNCHECKED_CAST")
                    authAlg.setSelection((authAlg.adapter as ArrayAdapter<String>).getPosition(authAlgStr))
                    country.setText(cursor.getString(cursor.getColumnIndex("country")))
                    state.setText(cursor.getString(cursor.getColumnIndex("state")))
                    locality.setText(cursor.getString(cursor.getColumnIndex("locality")))
                    organization.setText(cursor.getString(cursor.getColumnIndex("organization")))
                    organizationUnit.setText(cursor.getString(cursor.getColumnIndex("organization_unit")))
                    cursor.close()
                    db.close()
                } catch (e: Exception) {
                    cursor?.close()
                    db?.close()
                }
            }
        }

        return binding.root
    }

    fun getAuthAlg(): String {
        return binding.authAlg.selectedItem as String
    }

    fun getCountry(): String {
        return binding.country.text.toString().trim()
    }

    fun getKeyLength(): Int {
        return (binding.keyLength.selectedItem as String).toInt()
    }

    fun getLocality(): String {
        return binding.locality.text.toString().trim()
    }

    fun getOrganization(): String {
        return binding.organization.text.toString().trim()
    }

    fun getOrganizationUnit(): String {
        return binding.organizationUnit.text.toString().trim()
    }

    /**
     * Returns the trimmed text of the name field.
     */
    fun getSecret(): String {
        return binding.name.text.toString().trim()
    }

    fun getState(): String {
        return binding.state.text.toString().trim()
    }

    /**
     * Returns false and sets an error on the failing field. For a new PKI (pki_id 0) a blank name
     * fails, while for an existing one the validity is clamped rather than rejected. In both cases
     * the confirm field must equal the name field exactly.
     */
    fun validate(): Boolean {
        val pkiId = requireActivity().intent.getLongExtra("pki_id", 0)
        if (pkiId == 0L) {
            if (binding.name.text.toString().trim().isEmpty()) {
                binding.name.error = getString(R.string.msg_invalid_value)
                return false
            }
        } else {
            try {
                // Clamps instead of failing: "0" or "-5" becomes "1", and text toInt cannot parse,
                // such as "" or "abc", lands in the catch and also becomes "1".
                if (binding.validityDays.text.toString().toInt() <= 0)
                    binding.validityDays.setText("1")
            } catch (e: Exception) {
                binding.validityDays.setText("1")
            }
        }
        // Compares untrimmed text, so a trailing space counts here even though getSecret trims it.
        if (binding.confirm.text.toString() != binding.name.text.toString()) {
            binding.confirm.error = getString(R.string.msg_confirm_fail)
            return false
        }
        return true
    }

}
