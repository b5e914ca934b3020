package app.host.module.controlplane

/*
 * Descriptive provider compatibility data. By default it is a legacy-local,
 * non-tenant-scoped, reference-only entry.
 */
data class ProviderCompatibilityReference(
    val providerId: String,
    val providerType: String,
    val label: String,
    val executionLocation: String,
    val privacyClassification: String,
    val enabled: Boolean,
    val healthStatus: String,
    val deploymentName: String?,
    val credentialReference: String?,
    val models: List<ProviderModelCompatibilityMetadata>,
    override val origin: CompatibilityReferenceOrigin = CompatibilityReferenceOrigin.LEGACY_LOCAL,
    val tenantScope: CompatibilityReferenceTenantScope = CompatibilityReferenceTenantScope.NOT_TENANT_SCOPED,
    override val commercialAuthority: CompatibilityReferenceAuthority = CompatibilityReferenceAuthority.REFERENCE_ONLY,
) : CommercialCompatibilityReference
