package unnamed

// The bytes whose MD5 is the AES key of the database backups
val cipherPad: ByteArray = "it.valrevan.easypki backup key pad".toByteArray(Charsets.UTF_8)
