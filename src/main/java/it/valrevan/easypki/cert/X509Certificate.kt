/*
 * Wraps a native X.509 certificate from the "easypki" JNI library behind a Long handle, plus
 * Kotlin-side flags that steer how sign builds extensions. Every instance allocates a native
 * certificate in its initializer; release or finalize frees it, and fromPem swaps it for a parsed
 * one. sign runs on the issuing certificate and copies this certificate's subject name into the
 * subject certificate's issuer name. It then adds extensions chosen from the subject's ca,
 * pathLen, serverCert and subjectAltNames, and signs with the given key. The companion also offers
 * static wrappers that act on raw handles.
 */
package it.valrevan.easypki.cert

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Hashtable
import java.util.Locale

class X509Certificate {

    class Name {
        var commonName: String? = null
        var country: String? = null
        var locality: String? = null
        var organization: String? = null
        var organizationUnit: String? = null
        var state: String? = null

        /**
         * Renders the six parts in C, ST, L, O, OU, CN order; String.format prints a null part as
         * "null".
         */
        override fun toString(): String {
            return String.format(
                "C=%s, ST=%s, L=%s, O=%s, OU=%s, CN=%s",
                country, state, locality, organization, organizationUnit, commonName
            )
        }
    }

    // Handle of the native certificate
    @JvmField
    var handle: Long = 0
    /**
     * Keys are alt-name types and values the names; sign joins them when this certificate is the
     * subject. Hashtable rejects null keys and values and has no fixed iteration order, so the
     * joined order can differ from insertion order.
     */
    val subjectAltNames: MutableMap<String, String> = Hashtable()
    /**
     * Read by sign on the subject certificate to choose the CA extension set over the end-entity
     * set.
     */
    var ca = false
    /**
     * sign appends a pathlen constraint only when this is 0 or more.
     */
    val pathLen = -1
    /**
     * Consulted only when ca is false, picking server usages (serverAuth, keyEncipherment) over
     * client ones.
     */
    var serverCert = false
    @JvmField
    var selfSigned = false

    companion object {
        /**
         * Runs when the companion is first initialized, loading the native library before any
         * external function below can be called.
         */
        init {
            System.loadLibrary("easypki")
        }

        @JvmStatic
        private external fun _addExtension(
            cert: Long,
            name: String,
            value: String?,
            subjectCert: Long
        ): Boolean

        @JvmStatic
        private external fun _alloc(): Long
        @JvmStatic
        private external fun _free(handle: Long)
        @JvmStatic
        private external fun _fromDer(buffer: ByteArray): Long
        @JvmStatic
        private external fun _fromPem(buffer: ByteArray): Long
        @JvmStatic
        private external fun _getEndDate(handle: Long): String?
        @JvmStatic
        private external fun _getIssuerNameEntry(handle: Long, name: String): String
        @JvmStatic
        private external fun _getSerialNumber(handle: Long): Long
        @JvmStatic
        private external fun _getStartDate(handle: Long): String?
        @JvmStatic
        private external fun _getSubjectNameEntry(handle: Long, name: String): String?
        @JvmStatic
        private external fun _hasExtension(handle: Long, name: String): Boolean
        @JvmStatic
        private external fun _setEndDate(handle: Long, date: String)
        @JvmStatic
        private external fun _setIssuerNameEntry(handle: Long, name: String, value: String?)
        @JvmStatic
        private external fun _setPublicKey(handle: Long, keyHandle: Long)
        @JvmStatic
        private external fun _setSerialNumber(handle: Long, serial: Long)
        @JvmStatic
        private external fun _setStartDate(handle: Long, date: String)
        @JvmStatic
        private external fun _setSubjectNameEntry(handle: Long, name: String, value: String)
        @JvmStatic
        private external fun _sign(
            certHandle: Long,
            keyHandle: Long,
            subjectCertHandle: Long,
            digest: Int
        ): Boolean

        @JvmStatic
        private external fun _toDer(handle: Long): ByteArray
        @JvmStatic
        private external fun _toPem(handle: Long): ByteArray
        @JvmStatic
        private external fun _toPkcs12(
            certHandle: Long,
            keyHandle: Long,
            caHandle: Long,
            password: String?
        ): ByteArray?

        @JvmStatic
        private external fun _toString(handle: Long): String

        /**
         * Returns 0 when the native allocation fails; the instance initializer turns that into
         * CertificateException.
         */
        fun alloc(): Long {
            return _alloc()
        }

        fun free(handle: Long) {
            _free(handle)
        }

        @Throws(CertificateException::class)
        fun fromPem(buffer: ByteArray): X509Certificate {
            val cert = X509Certificate()
            // The constructor already allocated a native certificate, so it is freed before the
            // handle is replaced by the parsed one; a 0 result means the PEM bytes did not parse.
            cert.release()
            cert.handle = _fromPem(buffer)
            if (cert.handle == 0L) {
                throw CertificateException()
            }
            return cert
        }

        fun getEndDateString(handle: Long): String? {
            return _getEndDate(handle)
        }

        fun getSerialNumber(handle: Long): Long {
            return _getSerialNumber(handle)
        }

        fun getStartDateString(handle: Long): String? {
            return _getStartDate(handle)
        }

        fun setEndDate(handle: Long, date: String) {
            _setEndDate(handle, date)
        }

        fun setPublicKey(handle: Long, publicKeyHandle: Long) {
            _setPublicKey(handle, publicKeyHandle)
        }

        fun setSerialNumber(handle: Long, serial: Long) {
            _setSerialNumber(handle, serial)
        }

        fun setStartDate(handle: Long, date: String) {
            _setStartDate(handle, date)
        }

        fun setSubjectNameEntry(handle: Long, name: String, value: String) {
            _setSubjectNameEntry(handle, name, value)
        }

        fun toDer(handle: Long): ByteArray {
            return _toDer(handle)
        }

        fun toPem(handle: Long): ByteArray {
            return _toPem(handle)
        }

        /**
         * Returns the native PKCS#12 bytes, or null when the native side produces none.
         */
        fun toPkcs12(
            certHandle: Long,
            keyHandle: Long,
            caHandle: Long,
            password: String
        ): ByteArray? {
            return _toPkcs12(certHandle, keyHandle, caHandle, password)
        }

        fun toText(handle: Long): String? {
            return _toString(handle)
        }
    }

    /**
     * Each instance owns one native certificate from creation; a 0 handle means allocation failed
     * and construction throws.
     */
    init {
        handle = alloc()
        if (handle == 0L) {
            throw CertificateException()
        }
    }

    /**
     * Resetting handle to 0 makes repeated calls and the later finalize skip the native free, so a
     * handle is freed at most once.
     */
    fun release() {
        if (handle != 0L) {
            free(handle)
            handle = 0
        }
    }

    /**
     * Returns null when the native side has no end date or the text does not parse. A trailing "Z"
     * is rewritten to "+0000" before parsing with the Z offset letter, and kk reads hours as 1 to
     * 24.
     */
    fun getEndDate(): Date? {
        val date = getEndDateString(handle) ?: return null
        try {
            return SimpleDateFormat("yyyyMMddkkmmssZ", Locale.getDefault()).parse(
                if (date.endsWith("Z")) date.replace("Z", "+0000") else date
            )
        } catch (e: ParseException) {
        }
        return null
    }

    val subjectName: Name
        get() {
            // A fresh Name is built on every access, so changes to it do not reach the native
            // certificate; an absent entry comes back as "" rather than null.
            val name = Name()
            name.country = _getSubjectNameEntry(handle, "C") ?: ""
            name.country!!.trim { it <= ' ' }
            name.state = _getSubjectNameEntry(handle, "ST") ?: ""
            name.state!!.trim { it <= ' ' }
            name.locality = _getSubjectNameEntry(handle, "L") ?: ""
            name.locality!!.trim { it <= ' ' }
            name.organization = _getSubjectNameEntry(handle, "O") ?: ""
            name.organization!!.trim { it <= ' ' }
            name.organizationUnit = _getSubjectNameEntry(handle, "OU") ?: ""
            name.organizationUnit!!.trim { it <= ' ' }
            name.commonName = _getSubjectNameEntry(handle, "CN") ?: ""
            name.commonName!!.trim { it <= ' ' }
            return name
        }

    /**
     * The receiver acts as issuer: its subject name feeds subjectCert's issuer name, and caKey
     * signs subjectCert with the chosen digest. Extensions are added before the digest name is
     * checked, so an unknown digest throws after subjectCert has already been changed.
     */
    @Throws(CertificateException::class)
    fun sign(caKey: AsymmetricKey, subjectCert: X509Certificate, digest: String) {
        val subject = subjectName
        _setIssuerNameEntry(subjectCert.handle, "C", subject.country)
        _setIssuerNameEntry(subjectCert.handle, "ST", subject.state)
        _setIssuerNameEntry(subjectCert.handle, "L", subject.locality)
        _setIssuerNameEntry(subjectCert.handle, "O", subject.organization)
        _setIssuerNameEntry(subjectCert.handle, "OU", subject.organizationUnit)
        _setIssuerNameEntry(subjectCert.handle, "CN", subject.commonName)

        // Alt names come from subjectCert's map. With no entries the value stays null.
        // {DNS=a, IP=b} joins to "DNS:a,IP:b" once the trailing comma is dropped.
        var value: String? = null
        if (subjectCert.subjectAltNames.isNotEmpty()) {
            var joined = ""
            for ((type, name) in subjectCert.subjectAltNames) joined += "$type:$name,"
            value = joined.substring(0, joined.length - 1)
        }
        _addExtension(subjectCert.handle, "subjectAltName", value, handle)
        _addExtension(subjectCert.handle, "subjectKeyIdentifier", "hash", handle)
        // issuerAltName is added only when the issuer itself carries subjectAltName, and its value
        // copies it via "issuer:copy".
        if (_hasExtension(handle, "subjectAltName")) {
            _addExtension(subjectCert.handle, "issuerAltName", "issuer:copy", handle)
        }
        // CA subjects get keyCertSign and cRLSign usages; the others get CA:false plus server or
        // client usages chosen by serverCert.
        if (subjectCert.ca) {
            if (subjectCert.pathLen >= 0) {
                _addExtension(
                    subjectCert.handle,
                    "basicConstraints",
                    "critical,CA:true,pathlen:" + subjectCert.pathLen,
                    handle
                )
            } else {
                _addExtension(
                    subjectCert.handle,
                    "basicConstraints",
                    "critical,CA:true",
                    handle
                )
            }
            _addExtension(
                subjectCert.handle,
                "authorityKeyIdentifier",
                "keyid:always,issuer:always",
                handle
            )
            _addExtension(
                subjectCert.handle,
                "keyUsage",
                "critical,cRLSign,keyCertSign,digitalSignature",
                handle
            )
        } else {
            _addExtension(
                subjectCert.handle,
                "basicConstraints",
                "critical,CA:false",
                handle
            )
            // End-entity certificates use "keyid" without "always", unlike the CA branch above.
            _addExtension(
                subjectCert.handle,
                "authorityKeyIdentifier",
                "keyid,issuer:always",
                handle
            )
            if (subjectCert.serverCert) {
                _addExtension(
                    subjectCert.handle,
                    "keyUsage",
                    "critical,digitalSignature,keyEncipherment",
                    handle
                )
                _addExtension(subjectCert.handle, "extendedKeyUsage", "serverAuth", handle)
                _addExtension(subjectCert.handle, "nsCertType", "server", handle)
            } else {
                _addExtension(
                    subjectCert.handle,
                    "keyUsage",
                    "critical,digitalSignature",
                    handle
                )
                _addExtension(subjectCert.handle, "extendedKeyUsage", "clientAuth", handle)
                _addExtension(subjectCert.handle, "nsCertType", "client", handle)
            }
        }
        // Maps the digest name to the code the native signer takes: for example, "SHA-256" gives
        // 3. Any other name throws, including lowercase "sha-256".
        val alg: Int = when (digest) {
            "SHA-1" -> 1
            "SHA-224" -> 2
            "SHA-256" -> 3
            "SHA-384" -> 4
            "SHA-512" -> 5
            "SHA" -> 0
            else -> throw CertificateException()
        }
        if (!_sign(handle, caKey.handle, subjectCert.handle, alg)) {
            throw CertificateException()
        }
    }

    // Native text dump with the leading indentation of each line halved
    override fun toString(): String {
        // A null native dump throws NullPointerException through !!. Leading spaces are counted
        // and halved by integer division, so 8 become 4, 5 become 2 and 1 becomes 0; indented
        // lines also lose trailing whitespace to trim.
        val lines = toText(handle)!!.split("\n".toRegex()).toTypedArray()
        var text = ""
        for (line in lines) {
            var indent = 0
            while (indent < line.length && line[indent] == ' ') indent++
            var str = line
            if (indent > 0) {
                str = line.trim()
                var i = indent / 2
                while (i-- > 0) str = " $str"
            }
            text += str + "\n"
        }
        return text
    }

    /**
     * Frees the native certificate when the object is collected without release having been
     * called.
     */
    protected fun finalize() {
        if (handle != 0L) release()
    }
}
