/*
 * Serves a fixed secret from memory, returning a fresh copy per read.
 */
package app.host.secrets

class InMemorySecretProvider(
    override val secretRef: String,
    private val secret: ByteArray?,
) : SecretsProvider {
    override fun readSecret(): ByteArray? = secret?.copyOf()
}
