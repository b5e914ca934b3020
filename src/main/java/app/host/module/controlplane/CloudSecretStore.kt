/*
 * Declares a secret store whose entries are keyed by tenant, module and connection ids, supporting
 * write, read, rotation, deletion and existence checks.
 */
package app.host.module.controlplane

interface CloudSecretStore {
    fun put(tenantId: String, moduleId: String, connectionId: String, secret: String): String
    /**
     * The nullable return lets callers see an absent secret.
     */
    fun getForTrustedRuntime(tenantId: String, moduleId: String, connectionId: String): String?
    fun rotate(tenantId: String, moduleId: String, connectionId: String, newSecret: String): String
    fun delete(tenantId: String, moduleId: String, connectionId: String)
    fun exists(tenantId: String, moduleId: String, connectionId: String): Boolean
    fun isCloudBacked(): Boolean
}
