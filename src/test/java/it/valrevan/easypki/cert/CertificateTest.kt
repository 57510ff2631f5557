package it.valrevan.easypki.cert

import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.cert.X509Certificate as JdkCertificate

/** The crypto core as CertSaveCoroutine and MainActivity.buildExportList use it. */
@RunWith(RobolectricTestRunner::class)
class CertificateTest {

    private val jdk = CertificateFactory.getInstance("X.509")

    private fun read(bytes: ByteArray) = jdk.generateCertificate(ByteArrayInputStream(bytes)) as JdkCertificate

    @Test
    fun caSignsItselfAndLeaves() {
        val ca = newCertificate("Test CA", 1, ca = true)
        val caKey = newKey()
        X509Certificate.setPublicKey(ca.handle, caKey.handle)
        ca.sign(caKey, ca, "SHA-256")
        val jdkCa = read(X509Certificate.toPem(ca.handle))
        jdkCa.verify(jdkCa.publicKey)
        assertEquals(1L, jdkCa.serialNumber.toLong())
        assertEquals("SHA256withRSA", jdkCa.sigAlgName)
        assertTrue(jdkCa.subjectX500Principal.name.contains("CN=Test CA"))
        assertTrue("CA:true", jdkCa.basicConstraints >= 0)
        assertEquals(jdkCa.notAfter.time / 1000, ca.getEndDate()!!.time / 1000)
        assertEquals("Test CA", ca.subjectName.commonName)

        for (server in listOf(true, false)) {
            val leaf = newCertificate("leaf", 2, ca = false)
            leaf.serverCert = server
            leaf.subjectAltNames["DNS"] = "leaf.example"
            val leafKey = newKey()
            X509Certificate.setPublicKey(leaf.handle, leafKey.handle)
            ca.sign(caKey, leaf, "SHA-512")
            val jdkLeaf = read(X509Certificate.toDer(leaf.handle))
            jdkLeaf.verify(jdkCa.publicKey)
            assertEquals(jdkCa.subjectX500Principal, jdkLeaf.issuerX500Principal)
            assertEquals(-1, jdkLeaf.basicConstraints)
            val usage = if (server) "1.3.6.1.5.5.7.3.1" else "1.3.6.1.5.5.7.3.2"
            assertEquals(listOf(usage), jdkLeaf.extendedKeyUsage)
            assertEquals(listOf(listOf(2, "leaf.example")), jdkLeaf.subjectAlternativeNames.toList())
            assertTrue(leaf.toString().contains("Issuer: C=IT, O=Org, CN=Test CA"))

            val p12 = X509Certificate.toPkcs12(leaf.handle, leafKey.handle, ca.handle, "pass")!!
            val store = KeyStore.getInstance("PKCS12")
            store.load(ByteArrayInputStream(p12), "pass".toCharArray())
            val alias = store.aliases().nextElement()
            assertEquals(2, store.getCertificateChain(alias).size)
            assertTrue(store.getKey(alias, "pass".toCharArray()) != null)
            leafKey.free()
            leaf.release()
        }
        val again = X509Certificate.fromPem(X509Certificate.toPem(ca.handle))
        assertArrayEquals(X509Certificate.toDer(ca.handle), X509Certificate.toDer(again.handle))
        caKey.free()
        ca.release()
    }

    @Test
    fun storedKeyOpensOnlyWithItsSecret() {
        val key = newKey()
        val stored = AsymmetricKey.getEncryptedKey(key.handle, "secret")
        val right = AsymmetricKey.fromPem(stored, "secret")
        assertTrue(right.isPrivate)
        assertEquals(2048, AsymmetricKey.getKeyLength(right.handle))
        assertArrayEquals(AsymmetricKey.toDer(key.handle), AsymmetricKey.toDer(right.handle))
        val wrong = AsymmetricKey.fromPem(stored, "other")
        assertFalse(wrong.isPrivate)
        assertEquals(2048, AsymmetricKey.getKeyLength(wrong.handle))
        assertTrue(String(AsymmetricKey.toPem(key.handle, "pw")).startsWith("-----BEGIN ENCRYPTED PRIVATE KEY"))
        assertTrue(String(AsymmetricKey.toPem(key.handle, null)).startsWith("-----BEGIN PRIVATE KEY"))
        try {
            AsymmetricKey.fromPem("no key".toByteArray(), "secret")
            throw AssertionError("no KeyException")
        } catch (_: KeyException) {
        }
        listOf(key, right, wrong).forEach { it.free() }
    }

    @Test
    fun unknownDigestOrPublicKeyDoesNotSign() {
        val cert = newCertificate("x", 1, ca = true)
        val key = newKey()
        X509Certificate.setPublicKey(cert.handle, key.handle)
        for ((signer, digest) in listOf(key to "MD5", AsymmetricKey.fromPem(AsymmetricKey.getEncryptedKey(key.handle, "s"), "t") to "SHA-256")) {
            try {
                cert.sign(signer, cert, digest)
                throw AssertionError("signed with $digest")
            } catch (_: CertificateException) {
            }
        }
        key.free()
        cert.release()
    }

    companion object {
        private val format = SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        fun newKey() = AsymmetricKey(AsymmetricKey.generate(2048, null))

        /** A self-signed CA and its key, as CertSaveCoroutine makes a new PKI's. */
        fun newCa(cn: String): Pair<X509Certificate, AsymmetricKey> {
            val ca = newCertificate(cn, 1, ca = true)
            val key = newKey()
            X509Certificate.setPublicKey(ca.handle, key.handle)
            ca.sign(key, ca, "SHA-256")
            return ca to key
        }

        /** A certificate as NewCertificateActivity fills it: subject, serial, one year from now. */
        fun newCertificate(cn: String, serial: Long, ca: Boolean): X509Certificate {
            val cert = X509Certificate()
            X509Certificate.setSubjectNameEntry(cert.handle, "C", "IT")
            X509Certificate.setSubjectNameEntry(cert.handle, "O", "Org")
            X509Certificate.setSubjectNameEntry(cert.handle, "CN", cn)
            X509Certificate.setSerialNumber(cert.handle, serial)
            val now = System.currentTimeMillis()
            X509Certificate.setStartDate(cert.handle, format.format(Date(now)))
            X509Certificate.setEndDate(cert.handle, format.format(Date(now + 365L * 86400000)))
            cert.ca = ca
            return cert
        }
    }
}
