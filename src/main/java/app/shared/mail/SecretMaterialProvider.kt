package app.shared.mail

/** Reads the mailbox secret on demand; the caller zeroes the returned bytes after use. */
fun interface SecretMaterialProvider {
    /**
     * Returning null or an empty array means no secret, and the send fails without connecting.
     */
    fun readSecret(): ByteArray?
}
