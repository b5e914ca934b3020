/*
 * Keeps module connection secrets in a SecureCredentialStore, keyed per tenant, module and
 * connection, and reports itself as not cloud-backed. put stores the secret and records the
 * reference the store returns in an in-memory index. Reads, deletes and existence checks all go
 * through that index, so only secrets put through this same instance are visible.
 */
package app.host.module.controlplane

import app.host.security.SecureCredentialStore

import java.util.concurrent.ConcurrentHashMap

class LocalDevCloudSecretStore(
    private val backing: SecureCredentialStore,
) : CloudSecretStore {
    /**
     * Maps each composite key to the reference that backing.store returned for it.
     */
    private val refIndex = ConcurrentHashMap<String, String>()

    private fun key(tenantId: String, moduleId: String, connectionId: String): String {
        return "colter/module/$tenantId/$moduleId/$connectionId"
    }

    override fun isCloudBacked(): Boolean = false

    override fun put(
        tenantId: String,
        moduleId: String,
        connectionId: String,
        secret: String,
    ): String {
        val k = key(tenantId, moduleId, connectionId)
        val generated = backing.store(k, secret)
        refIndex[k] = generated
        // This reference is built from the ids alone, and lookups ignore it and derive the key
        // again.
        return "cloud-local://$tenantId/$moduleId/$connectionId"
    }

    override fun getForTrustedRuntime(
        tenantId: String,
        moduleId: String,
        connectionId: String,
    ): String? {
        val k = key(tenantId, moduleId, connectionId)
        // With no index entry, this returns null without asking the backing store.
        val ref = refIndex[k] ?: return null
        return backing.retrieve(ref)
    }

    override fun rotate(
        tenantId: String,
        moduleId: String,
        connectionId: String,
        newSecret: String,
    ): String {
        return put(tenantId, moduleId, connectionId, newSecret)
    }

    override fun delete(
        tenantId: String,
        moduleId: String,
        connectionId: String,
    ) {
        val k = key(tenantId, moduleId, connectionId)
        refIndex.remove(k)?.let { backing.remove(it) }
    }

    override fun exists(
        tenantId: String,
        moduleId: String,
        connectionId: String,
    ): Boolean = refIndex.containsKey(key(tenantId, moduleId, connectionId))
}
