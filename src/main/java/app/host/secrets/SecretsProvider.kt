package app.host.secrets

/**
 * Read-only contract for a process-scoped secret. Implementations MUST NOT
 * mutate the secret and MUST NOT log its value. The contract returns
 * `null` for "no secret configured" so callers can decide whether absence is a
 * specification issue or a hard bootstrap failure.
 */
interface SecretsProvider {
    /** Logical name of the secret; never carries the value. */
    val secretRef: String

    /**
     * Returns the secret bytes, or null if none is configured for this host.
     */
    fun readSecret(): ByteArray?

    /** True iff a non-empty secret is configured. Convenience for pure "is set?" probes. */
    fun isPresent(): Boolean = readSecret()?.isNotEmpty() == true
}
