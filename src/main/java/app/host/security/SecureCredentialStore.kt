package app.host.security

/**
 * Secret storage outside the database. [store] returns a reference `"<storageNamespace>/<name>"`
 * that is kept in place of the secret; [retrieve] and [remove] take that reference. Operations
 * throw [SecureCredentialStoreException] when the backing store is unavailable.
 */
interface SecureCredentialStore {
    val storageNamespace: String

    fun isAvailable(): Boolean

    fun store(connectionId: String, blob: String): String

    fun retrieve(ref: String): String?

    fun remove(ref: String)

    /** The secret stored under a provider id, the name a provider credential reference carries. */
    fun retrieveByProviderId(providerId: String): String? = retrieve(refFor(providerId))

    /**
     * Resolves to the same reference retrieveByProviderId uses for a provider API key.
     */
    fun get(providerId: String, kind: ProviderSecretKind): String? = retrieve(refFor(nameFor(providerId, kind)))

    /**
     * Passes the derived name as the base store's connection id, so the returned reference is
     * "<storageNamespace>/<providerId>".
     */
    fun store(providerId: String, kind: ProviderSecretKind, value: String): String = store(nameFor(providerId, kind), value)

    fun delete(providerId: String, kind: ProviderSecretKind) = remove(refFor(nameFor(providerId, kind)))

    /**
     * For namespace "ns" and name "p1" this gives "ns/p1".
     */
    fun refFor(name: String): String = "$storageNamespace/$name"

    // A provider API key lives under the bare provider id, matching the stored credential reference.
    private fun nameFor(providerId: String, kind: ProviderSecretKind): String = when (kind) {
        ProviderSecretKind.PROVIDER_API_KEY -> providerId
    }
}
