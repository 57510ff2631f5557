/*
 * Reads one certificate row and parses its stored PEM into a native certificate. It shows the
 * certificate's text form, with the row's cn as the title, and then frees the native handle. The
 * cursor and database are closed before the view is filled, since only the parsed certificate is
 * needed after that.
 */
package it.valrevan.easypki

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import it.valrevan.easypki.cert.X509Certificate
import unnamed.PkiDatabase

/**
 * Shows the text of the certificate whose row is the extra cert_id.
 */
class ShowCertificateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.show_certificate)
        val db = PkiDatabase(this)
        db.open()
        val row = db.getCertificate(intent.getLongExtra("cert_id", 0))
        val certificate = X509Certificate.fromPem(row.getBlob(row.getColumnIndex("crt")))
        title = row.getString(row.getColumnIndex("cn"))
        row.close()
        db.close()
        findViewById<TextView>(R.id.text).text = certificate.toString()
        // The text is taken before release, which frees the native certificate.
        certificate.release()
    }
}
