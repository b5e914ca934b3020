package app.host.remote.crypto

/**
 * Label constants for remote session key derivation.
 */
object RemoteKeyLabels {
    const val MOBILE_TO_HOST = "colter/remote/v1/mobile-to-host"
    const val HOST_TO_MOBILE = "colter/remote/v1/host-to-mobile"
    const val MOBILE_TO_HOST_NONCE = "colter/remote/v1/mobile-to-host-nonce"
    const val HOST_TO_MOBILE_NONCE = "colter/remote/v1/host-to-mobile-nonce"
    const val DEVICE_CONFIRM = "colter/remote/v1/device-confirm"
    const val HOST_CONFIRM = "colter/remote/v1/host-confirm"
    const val REKEY = "colter/remote/v1/rekey"
    const val DIAGNOSTIC = "colter/remote/v1/diagnostic"

    /**
     * Compose the info string for a given label.
     * Format: "<label>|colter-remote-handshake-v1"
     * where successive segments are UTF-8 encoded and concatenated.
     */
    fun bytes(label: String): ByteArray {
        val version = "colter-remote-handshake-v1"
        // Sized from character counts, which match UTF-8 byte counts only for ASCII labels like
        // the constants above.
        val out = ByteArray(label.length + 1 + version.length)
        var offset = 0
        val labelBytes = label.encodeToByteArray()
        System.arraycopy(labelBytes, 0, out, offset, labelBytes.size)
        offset += labelBytes.size
        // A single '|' byte separates label from version, e.g. "x" gives
        // "x|colter-remote-handshake-v1".
        out[offset] = '|'.code.toByte()
        offset++
        val versionBytes = version.encodeToByteArray()
        System.arraycopy(versionBytes, 0, out, offset, versionBytes.size)
        return out
    }
}
