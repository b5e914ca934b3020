/*
 * Pairs a tenant with an optional correlation identifier, and generated equality compares both
 * fields.
 */
package app.host.artifact

internal data class PortalArtifactScope(
    val tenantId: String,
    val correlationId: String?,
)
