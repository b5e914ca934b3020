/*
 * Marks whether a compatibility reference belongs to one tenant or not.
 */
package app.host.module.controlplane

enum class CompatibilityReferenceTenantScope {
    NOT_TENANT_SCOPED,
    TENANT_SCOPED,
}
