package app.shared.contracts.http

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signs the Host's statement that a service deliverable is stored: HMAC-SHA256 over tenant,
 * order, artifact id and content digest, joined with the unit separator, as lowercase hex.
 */
class SorenServiceDeliverableStoredProof(key: ByteArray) {
    /**
     * Copied so that later edits by the caller can't alter the key.
     */
    private val key: ByteArray = key.copyOf()

    init {
        require(this.key.size >= 32) { "Service deliverable storage proof key must be at least 32 bytes" }
    }

    fun sign(tenantId: String, orderId: String, artifactId: String, sha256: String): String {
        // A fresh Mac per call, because Mac instances aren't thread-safe.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        val payload = listOf(tenantId, orderId, artifactId, sha256).joinToString("\u001f")
        // 32 MAC bytes give 64 lowercase hex characters.
        return mac.doFinal(payload.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
