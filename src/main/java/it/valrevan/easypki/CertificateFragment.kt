/*
 * Builds the certificate form by inflating the layout and wrapping its views in a binding. It
 * hides the PKI section unless the activity's intent carries a nonzero pki_id, and hands end-date
 * picking to the host activity through OnDateSelectedListener. The chosen date lives in the
 * end-date view's tag, which setEndDate writes and state saving reads.
 */
package it.valrevan.easypki

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Date
import unnamed.FragmentCertificateBinding

class CertificateFragment : Fragment() {
    lateinit var binding: FragmentCertificateBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_certificate, container, false)
        // Looks up a view of the layout, failing with its resource name when it is absent
        fun <V : View> requiredView(id: Int): V =
            view.findViewById<V>(id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        // Each lookup throws if its view is missing, so the layout must contain every one of these
        // IDs.
        binding = FragmentCertificateBinding(
            view as LinearLayout,
            requiredView<Spinner>(R.id.auth_alg),
            requiredView<EditText>(R.id.common_name),
            requiredView<EditText>(R.id.country),
            requiredView<TextView>(R.id.end_date),
            requiredView<Spinner>(R.id.key_length),
            requiredView<EditText>(R.id.locality),
            requiredView<EditText>(R.id.organization),
            requiredView<EditText>(R.id.organization_unit),
            requiredView<Spinner>(R.id.cert_type),
            requiredView<LinearLayout>(R.id.pki_layout),
            requiredView<EditText>(R.id.state)
        )
        // A missing extra reads as 0, so both an absent and a zero pki_id hide the section.
        if (requireActivity().intent.getLongExtra("pki_id", 0L) == 0L) {
            binding.pkiLayout.visibility = View.GONE
        }
        binding.endDate.setOnClickListener {
            // The host activity must implement OnDateSelectedListener, and the tag must already
            // hold a Date, or these casts throw.
            val listener = activity as OnDateSelectedListener
            listener.onDateSelected(binding.endDate.tag as Date)
        }
        savedInstanceState?.apply {
            // Restores the date that onSaveInstanceState stored under the same key.
            setEndDate(getSerializable(STATE_END_DATE) as Date?)
        }
        return binding.root
    }

    fun setEndDate(date: Date?) {
        // A null date leaves the previous tag and text unchanged.
        date?.also {
            binding.endDate.tag = it
            binding.endDate.text = SimpleDateFormat.getDateInstance().format(it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(STATE_END_DATE, binding.endDate.tag as Date)
    }

    interface OnDateSelectedListener {
        fun onDateSelected(date: Date)
    }

    companion object {
        private const val STATE_END_DATE = "mEndDate"
    }
}
