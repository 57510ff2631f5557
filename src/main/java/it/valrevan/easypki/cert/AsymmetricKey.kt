/*
 * Wraps a native RSA key held as a long handle, where 0 means no key. Static functions generate,
 * read and export keys by handle. An instance adds only the private check and free, which releases
 * the native key once and then zeroes the handle, so a second free does nothing. The native
 * library loads when the companion object is first used, before any external call.
 */
package it.valrevan.easypki.cert

/**
 * Owns a native RSA key handle, as X509Certificate owns a certificate's. free() releases it.
 */
class AsymmetricKey(handle: Long?) {

    /**
     * Told of the progress of a key generation; returning false stops it.
     */
    interface Callback {
        fun onKeyGenerationProgress(p: Int, n: Int): Boolean
    }

    // Handle of the native key
    @JvmField
    var handle: Long = handle ?: 0

    // False for a key read without its secret: only its public half is there
    val isPrivate: Boolean
        get() = handle != 0L && _isPrivate(handle)

    fun free() {
        if (handle != 0L) {
            _free(handle)
            // Zeroing after release makes free safe to repeat and keeps later calls from passing a
            // stale handle.
            handle = 0
        }
    }

    companion object {
        init {
            // Runs before any external function below can be called, since they all belong to this
            // companion object.
            System.loadLibrary("easypki")
        }

        @JvmStatic
        private external fun _generate(bits: Int, callback: Callback?): Long
        @JvmStatic
        private external fun _free(handle: Long)
        @JvmStatic
        private external fun _fromPem(pem: ByteArray, secret: String?): Long
        @JvmStatic
        private external fun _isPrivate(handle: Long): Boolean
        @JvmStatic
        private external fun _getKeyLength(handle: Long): Int
        @JvmStatic
        private external fun _getEncryptedKey(handle: Long, secret: String?): ByteArray
        @JvmStatic
        private external fun _toPem(handle: Long, password: String?): ByteArray
        @JvmStatic
        private external fun _toDer(handle: Long): ByteArray

        /**
         * A new RSA key of the given bits; 0 when generation fails or the callback stops it.
         */
        @JvmStatic
        fun generate(bits: Int, callback: Callback?): Long {
            return _generate(bits, callback)
        }

        /**
         * Reads a key stored by getEncryptedKey. With the right secret the key is private; with a
         * wrong one only its public half is read. Throws KeyException when neither reads.
         */
        @Throws(KeyException::class)
        fun fromPem(pem: ByteArray, secret: String?): AsymmetricKey {
            val handle = _fromPem(pem, secret)
            // 0 is the native side's answer when neither the private nor the public half could be
            // read.
            if (handle == 0L) {
                throw KeyException()
            }
            return AsymmetricKey(handle)
        }

        fun getKeyLength(handle: Long): Int {
            return _getKeyLength(handle)
        }

        // The private key encrypted with secret, followed by the public key
        fun getEncryptedKey(handle: Long, secret: String?): ByteArray {
            return _getEncryptedKey(handle, secret)
        }

        // PKCS#8 PEM of the private key, encrypted when a password is given
        fun toPem(handle: Long, password: String?): ByteArray {
            return _toPem(handle, password)
        }

        fun toDer(handle: Long): ByteArray {
            return _toDer(handle)
        }
    }
}
