package app.host.remote.crypto

import java.security.SecureRandom
import java.util.Base64

/** Base64-encode bytes. */
internal fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

private fun decodeB64(s: String): ByteArray = Base64.getDecoder().decode(s)

/** Decode a Base64 string; returns null when invalid. */
internal fun decodeB64OrNull(s: String): ByteArray? =
    try {
        decodeB64(s)
    } catch (_: IllegalArgumentException) {
        null
    }

/** `n` bytes from java.security.SecureRandom. */
internal fun randomBytes(n: Int): ByteArray {
    val buf = ByteArray(n)
    SecureRandom().nextBytes(buf)
    return buf
}
