package tech.zenneria.callvault.util

import java.io.File
import java.security.MessageDigest

/** Content hashes of recordings. */
object Hashing {

    /** SHA-256 of the file's bytes as lowercase hex, read in a stream. */
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
