/*
 * Holds one immutable compatibility reference from a tenant's artifact to a specification,
 * exposing origin and commercial authority through CommercialCompatibilityReference.
 */
package app.host.module.controlplane

import kotlinx.datetime.Instant

/**
 * Unless set, origin is LEGACY_LOCAL, scope TENANT_SCOPED and authority REFERENCE_ONLY; data-class
 * equality compares every field, including recordedAt.
 */
data class ArtifactCompatibilityReference(
    val artifactId: String,
    val tenantId: String,
    val type: ArtifactCompatibilityReferenceType,
    val specificationId: String,
    val artifactClass: String?,
    val audience: String?,
    val rendererId: String?,
    val contentHash: String?,
    val storageKind: String,
    val recordedAt: Instant,
    override val origin: CompatibilityReferenceOrigin = CompatibilityReferenceOrigin.LEGACY_LOCAL,
    val tenantScope: CompatibilityReferenceTenantScope = CompatibilityReferenceTenantScope.TENANT_SCOPED,
    override val commercialAuthority: CompatibilityReferenceAuthority = CompatibilityReferenceAuthority.REFERENCE_ONLY,
) : CommercialCompatibilityReference
