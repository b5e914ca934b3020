package app.host.provider

import java.security.MessageDigest

/**
 * Lowercase hex SHA-256 over the parts, each prefixed with its length, so parts that split the
 * same text differently never collide.
 */
fun actionFingerprint(vararg parts: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    parts.forEach { part ->
        val bytes = part.toByteArray(Charsets.UTF_8)
        // The length is in UTF-8 bytes: ("ab","c") hashes "2:ab1:c" and ("a","bc") hashes
        // "1:a2:bc".
        digest.update("${bytes.size}:".toByteArray(Charsets.UTF_8))
        digest.update(bytes)
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
