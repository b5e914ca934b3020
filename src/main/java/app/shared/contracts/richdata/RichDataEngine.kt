package app.shared.contracts.richdata

import java.security.MessageDigest

/**
 * Returns lowercase hex, always 64 characters; masking with 0xff stops negative bytes printing as
 * ffffff..
 */
internal fun sha256(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val bytes = digest.digest(value.toByteArray(Charsets.UTF_8))
    return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
