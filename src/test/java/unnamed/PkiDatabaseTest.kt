package unnamed

import it.valrevan.easypki.cert.AsymmetricKey
import it.valrevan.easypki.cert.CertificateTest.Companion.newCa
import it.valrevan.easypki.cert.CertificateTest.Companion.newCertificate
import it.valrevan.easypki.cert.CertificateTest.Companion.newKey
import it.valrevan.easypki.cert.X509Certificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PkiDatabaseTest {

    @Test
    fun pkiLifecycle() {
        val db = PkiDatabase(RuntimeEnvironment.getApplication())
        db.open()
        val (ca, caKey) = newCa("My CA")
        val pki = db.insertPki("user secret", ca, caKey, "SHA-256")

        val secret = db.getSecret(pki, "user secret")
        assertNotNull(secret)
        assertNull(db.getSecret(pki, "wrong"))
        val row = db.getPki(pki)
        assertEquals(365, row.getInt(row.getColumnIndex("validity_days")))
        assertEquals(2048, row.getInt(row.getColumnIndex("key_length")))
        assertEquals("Org", row.getString(row.getColumnIndex("organization")))
        row.close()

        val caRow = db.getCaCertificate(pki)
        assertEquals("My CA", caRow.getString(caRow.getColumnIndex("cn")))
        assertTrue(AsymmetricKey.fromPem(caRow.getBlob(caRow.getColumnIndex("key")), secret).isPrivate)
        assertFalse(AsymmetricKey.fromPem(caRow.getBlob(caRow.getColumnIndex("key")), "user secret").isPrivate)
        caRow.close()

        val serial = db.nextSerial(pki)
        assertEquals(2L, serial)
        val leaf = newCertificate("leaf", serial, ca = false)
        val leafKey = newKey()
        X509Certificate.setPublicKey(leaf.handle, leafKey.handle)
        ca.sign(caKey, leaf, "SHA-256")
        db.insertCertificate(pki, secret, false, leaf, leafKey)
        assertEquals(3L, db.nextSerial(pki))
        val rows = db.db.query("certificate", arrayOf("_id", "cn", "serial"), "pki = $pki", null, null, null, "serial")
        assertEquals(2, rows.count)
        rows.moveToLast()
        assertEquals("leaf", rows.getString(1))
        val leafRow = db.getCertificate(rows.getLong(0))
        assertEquals(2L, leafRow.getLong(leafRow.getColumnIndex("serial")))
        leafRow.close()
        rows.close()

        db.deletePki(pki)
        assertEquals(0, db.getCaCertificate(pki).count)
        assertEquals(0, db.db.query("certificate", null, null, null, null, null, null).count)
        db.close()
    }
}
