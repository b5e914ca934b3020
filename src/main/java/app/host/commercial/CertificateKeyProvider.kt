package app.host.commercial

/**
 * Supplies the key used to mint and verify execution certificates.
 */
fun interface CertificateKeyProvider {
    /**
     * Called on every sign and verify; both must get identical bytes.
     */
    fun issuerKey(): ByteArray
}
