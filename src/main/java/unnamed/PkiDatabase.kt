/*
 * Stores certificate authorities (pki rows) and the certificates they hold in a SQLite database
 * opened through DatabaseHelper. open must run before any other method, since every query goes
 * through the nullable database field; close releases it, and open can run again afterwards. Each
 * pki row keeps a random 16-byte block starting with 'P', 'W', 'D', encrypted with AES under the
 * MD5 digest of the user's secret. getSecret reverses that, and the Base64 of the decrypted block,
 * not the user's secret, is what insertPki hands on together with the CA key. The cipher and
 * digest live in the companion object and are shared by every instance.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Base64

import it.valrevan.easypki.cert.AsymmetricKey
import it.valrevan.easypki.cert.X509Certificate

import java.security.MessageDigest
import java.security.SecureRandom
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class PkiDatabase(context: Context) {
    
    class DatabaseHelper(
        context: Context
    ) : SQLiteOpenHelper(
        context,
        DATABASE_NAME,
        null,
        DATABASE_VERSION
    ) {
        
        /**
         * Absolute file path of the database, as resolved by the context.
         */
        val path: String = context.getDatabasePath(DATABASE_NAME).absolutePath
        
        override fun onCreate(database: SQLiteDatabase) {
            database.execSQL(PKI_CREATE_SQL)
            database.execSQL(CERT_CREATE_SQL)
        }
        
        override fun onUpgrade(
            database: SQLiteDatabase,
            oldVersion: Int,
            newVersion: Int
        ) {
            // Only the step from version 1 to 2 exists. It adds auth_alg and fills it with SHA-1
            // on every existing row, matching the column that onCreate creates directly.
            if (oldVersion == 1) {
                database.execSQL("ALTER TABLE pki ADD COLUMN auth_alg text ;")
                val defaultValues = ContentValues().apply {
                    put("auth_alg", "SHA-1")
                }
                database.update("pki", defaultValues, null, null)
            }
        }
        
    }
    
    companion object {
        
        /**
         * Shared by all instances and re-set on each use. If getInstance throws in the init block
         * below, they stay unset, and the first access throws.
         */
        lateinit var cipher: Cipher
        lateinit var digest: MessageDigest
        
        private const val DATABASE_NAME = "pki"
        
        private const val DATABASE_VERSION = 2
        
        private const val PKI_CREATE_SQL =
            "CREATE TABLE pki (_id integer primary key autoincrement, last_serial integer not null, validity_days integer not null, key_length integer not null, secret text not null, country text not null, state text not null, locality text not null, organization text not null, organization_unit text not null, auth_alg text not null );"
        
        private const val CERT_CREATE_SQL =
            "CREATE TABLE certificate (_id integer primary key autoincrement, pki integer not null, is_ca integer not null, serial integer not null, cn text not null, start_date datetime not null, end_date datetime not null, crt blob, key blob, status text not null );"
        
        // The secret column: the "PWD" block encrypted with the key that the user's secret gives
        fun encryptSecret(block: ByteArray, secret: String): String {
            // The AES key is the 16-byte MD5 digest of the secret's bytes, so the same secret
            // always yields the same key. The result is Base64 without line breaks.
            digest.reset()
            val aesKey = digest.digest(secret.toByteArray())
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"))
            return Base64.encodeToString(cipher.doFinal(block), Base64.NO_WRAP)
        }

        init {
            try {
                cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
                digest = MessageDigest.getInstance("MD5")
            } catch (e: Exception) {
            }
        }
    }
    
    val helper: DatabaseHelper
    
    private var database: SQLiteDatabase? = null

    /**
     * Throws if open has not been called, or if close has run since.
     */
    val db: SQLiteDatabase get() = database!!
    
    init {
        this.helper = DatabaseHelper(context)
    }
    
    fun open() {
        // Calling open twice keeps the first connection.
        database = database ?: helper.writableDatabase
    }
    
    fun close() {
        database?.close()
        database = null
    }
    
    /**
     * Reads last_serial, adds one, then stores and returns the new value: with last_serial 5 this
     * returns 6 and leaves 6 in the row. The pki row must exist; otherwise the read after
     * moveToFirst throws.
     */
    fun nextSerial(pki: Long): Long {
        
        val cursor = database!!.query(
            "pki",
            arrayOf("last_serial"),
            "_id = $pki",
            null,
            null, null, null
        )
        val serialIndex: Int = cursor.getColumnIndex("last_serial")
        cursor.moveToFirst()
        
        var serial: Long = cursor.getLong(serialIndex)
        cursor.close()
        serial++
        
        val values = ContentValues().apply {
            put("last_serial", serial)
        }
        database!!.update("pki", values, "_id = $pki", null)
        
        return serial
    }
    
    fun getSecret(pki: Long, userSecret: String): String? {
        
        val cursor = getPki(pki = pki)
        val index: Int = cursor.getColumnIndex("secret")
        val enc = cursor.getString(index)
        val dec: ByteArray
        var ret: String? = null
        
        // Returns the Base64 of the whole decrypted block, marker included, or null. A wrong
        // secret either fails while unpadding or yields bytes without the P, W, D marker. Both
        // cases end as null, as does any other exception inside this block.
        try {
            
            dec = Base64.decode(enc, Base64.NO_WRAP)
            digest.reset()
            val aesKey = digest.digest(userSecret.toByteArray())
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"))
            val buf = cipher.doFinal(dec)
            
            // è stata usata la chiave giusta?
            if (buf[0] != 'P'.code.toByte() || buf[1] != 'W'.code.toByte() || buf[2] != 'D'.code.toByte()) {
                ret = null
            } else {
                ret = Base64.encodeToString(buf, Base64.NO_WRAP)
            }
        } catch (e: Exception) {
            ret = null
        }
        
        cursor.close()
        return ret
    }
    
    /**
     * The returned cursor is already on the first row, or past the end if nothing matched, and the
     * caller must close it.
     */
    fun getPki(pki: Long): Cursor {
        
        val cursor: Cursor = database!!.query(
            "pki",
            null,
            "_id = $pki",
            null,
            null, null, null
        )
        cursor.moveToFirst()
        
        return cursor
    }
    
    fun getCertificate(certificate: Long): Cursor {
        
        // Only rows with status 'V' are returned, the same value that insertCertificate writes.
        val cursor: Cursor = database!!.query(
            "certificate", null,
            "_id = $certificate AND status = 'V'",
            null,
            null, null, null
        )
        cursor.moveToFirst()
        
        return cursor
    }
    
    fun getCaCertificate(pki: Long): Cursor {
        
        val cursor: Cursor = database!!.query(
            "certificate", null,
            "pki = $pki AND is_ca = 1 AND status = 'V'",
            null,
            null, null, null
        )
        cursor.moveToFirst()
        
        return cursor
    }
    
    /**
     * Removes the pki row and every certificate that refers to it.
     */
    fun deletePki(pkiId: Long) {
        database!!.delete("pki", "_id = $pkiId", null)
        database!!.delete("certificate", "pki = $pkiId", null)
    }
    
    fun insertPki(
        secret: String,
        ca: X509Certificate,
        key: AsymmetricKey,
        alg: String
    ): Long {
        
        val serial = X509Certificate.getSerialNumber(ca.handle)
        // Days left until the CA expires, counted from now, using integer division plus one: an
        // end date 10.5 days ahead gives 10 + 1 = 11.
        val validityDays = (ca.getEndDate()!!.time - Date().time) / (1000 * 60 * 60 * 24) + 1
        
        val keyLength = AsymmetricKey.getKeyLength(key.handle)
        
        // A random block whose first three bytes are overwritten with P, W, D, so that getSecret
        // can tell a correct decryption from a wrong one.
        val block = ByteArray(16)
        SecureRandom().nextBytes(block)
        block[0] = 'P'.code.toByte()
        block[1] = 'W'.code.toByte()
        block[2] = 'D'.code.toByte()
        
        val encSecret: String? = try {
            encryptSecret(block, secret)
        } catch (e: Exception) {
            null
        }
        
        val values = ContentValues().apply {
            // last_serial starts at the CA's own serial, so the first nextSerial call hands out
            // the CA serial plus one.
            put("last_serial", serial)
            put("validity_days", validityDays)
            put("key_length", keyLength)
            put("secret", encSecret)
            val subject = ca.subjectName
            put("country", subject.country)
            put("state", subject.state)
            put("locality", subject.locality)
            put("organization", subject.organization)
            put("organization_unit", subject.organizationUnit)
            put("auth_alg", alg)
        }
        
        // The new row id is needed before the CA certificate can refer to it. The key is then
        // given the Base64 block that getSecret recovers from this row, so the user's secret only
        // unlocks that block.
        val pki = database!!.insert("pki", null, values)
        
        // note: secret is plain text
        insertCertificate(pki, getSecret(pki, secret), true, ca, key)
        
        return pki
    }
    
    fun insertCertificate(
        pkiId: Long, secret: String?,
        isCa: Boolean, crt: X509Certificate,
        key: AsymmetricKey
    ) {
        
        val values = ContentValues().apply {
            put("pki", pkiId)
            put("serial", X509Certificate.getSerialNumber(crt.handle))
            put("is_ca", if (isCa) 1 else 0)
            put("cn", crt.subjectName.commonName)
            
            //start date
            
            var sdt: Date? = null
            // A trailing Z in the start date string is rewritten to a +0000 offset before parsing
            // with the Z pattern; kk reads hours 1 to 24.
            val sd = X509Certificate.getStartDateString(crt.handle)
            if (sd != null) {
                try {
                    val utc = "+0000"
                    var startDateString = sd
                    if (sd.endsWith("Z")) {
                        startDateString = sd.replace("Z", utc)
                    }
                    val sf = SimpleDateFormat("yyyyMMddkkmmssZ", Locale.getDefault())
                    sdt = sf.parse(startDateString)
                } catch (e: ParseException) {
                    sdt = null
                }
            }
            
            // A missing or unparseable start date leaves sdt null, and the !! then throws before
            // anything is inserted.
            put("start_date", sdt!!.time)
            
            //end date
            put("end_date", crt.getEndDate()!!.time)
            // New certificates are stored with status V, which getCertificate and getCaCertificate
            // filter on.
            put("status", "V")
            put("crt", X509Certificate.toPem(crt.handle))
            put("key", AsymmetricKey.getEncryptedKey(key.handle, secret))
        }
        
        database!!.insert("certificate", null, values)
    }
}
