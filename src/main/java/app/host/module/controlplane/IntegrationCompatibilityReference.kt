/*
 * Immutable snapshot of one integration connection's identity, auth, environment, status and
 * granted scopes, exposed through the CommercialCompatibilityReference contract along with an
 * origin and an authority.
 */
package app.host.module.controlplane

import kotlinx.datetime.Instant

/**
 * Unless the caller passes other values, each instance defaults to legacy-local origin, tenant
 * scope and reference-only authority.
 */
data class IntegrationCompatibilityReference(
    val connectionId: String,
    val tenantId: String,
    val moduleId: String,
    val providerIdentity: String,
    val authType: String,
    val environment: String,
    val executionMode: String,
    val status: String,
    val healthStatus: String,
    val readiness: String,
    val reauthorizationRequired: Boolean,
    val scopes: Set<String>,
    val credentialReference: String?,
    val updatedAt: Instant,
    override val origin: CompatibilityReferenceOrigin = CompatibilityReferenceOrigin.LEGACY_LOCAL,
    val tenantScope: CompatibilityReferenceTenantScope = CompatibilityReferenceTenantScope.TENANT_SCOPED,
    override val commercialAuthority: CompatibilityReferenceAuthority = CompatibilityReferenceAuthority.REFERENCE_ONLY,
) : CommercialCompatibilityReference
