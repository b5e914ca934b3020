/*
 * Turns provider, connection and artifact records read from the host repositories into flat
 * compatibility reference objects. Each public method looks up one record, returns null when it is
 * missing, and otherwise copies fields across, converting enum values to their names so the
 * references hold plain strings. Connection and artifact lookups pass the tenant id to the
 * repository along with the record id, while providers are looked up by id alone. The class keeps
 * no state beyond the three repositories it is given.
 */
package app.host.module.controlplane

import app.host.persistence.ArtifactRepository
import app.host.persistence.ConnectionRepository
import app.host.persistence.ProviderRepository

class CommercialCompatibilityProjection(
    private val providers: ProviderRepository,
    private val connections: ConnectionRepository,
    private val artifacts: ArtifactRepository,
) {
    /**
     * Makes two repository calls: first the provider record, then its models keyed by the stored
     * provider id; a missing provider returns null before any models are read.
     */
    fun provider(providerId: String): ProviderCompatibilityReference? {
        val provider = providers.provider(providerId) ?: return null
        return ProviderCompatibilityReference(
            providerId = provider.id,
            providerType = provider.type.name,
            label = provider.label,
            executionLocation = provider.executionLocation.name,
            privacyClassification = provider.privacyClassification.name,
            enabled = provider.enabled,
            healthStatus = provider.healthStatus.name,
            deploymentName = provider.deploymentName,
            credentialReference = provider.credentialRef,
            models = providers.modelsForProvider(provider.id).map { model ->
                ProviderModelCompatibilityMetadata(
                    modelId = model.modelId,
                    displayName = model.displayName,
                    enabled = model.enabled,
                    available = model.available,
                    healthStatus = model.healthStatus.name,
                    revision = model.revision,
                )
            },
        )
    }

    fun integration(tenantId: String, connectionId: String): IntegrationCompatibilityReference? {
        val connection = connections.connectionForTenant(tenantId, connectionId) ?: return null
        // The scope summary is split on runs of commas and whitespace, with blanks dropped and
        // duplicates merged, so "read, write,,read" becomes {read, write}; a null summary yields
        // an empty set. The credential reference comes from a separate repository call with the
        // same tenant and connection ids.
        return IntegrationCompatibilityReference(
            connectionId = connection.id,
            tenantId = connection.tenantId,
            moduleId = connection.moduleId,
            providerIdentity = connection.providerIdentity,
            authType = connection.authType.name,
            environment = connection.environment.name,
            executionMode = connection.executionMode.name,
            status = connection.status.name,
            healthStatus = connection.healthStatus.name,
            readiness = connection.readiness.name,
            reauthorizationRequired = connection.reauthorizationRequired,
            scopes = connection.scopeSummary
                ?.split(Regex("[,\\s]+"))
                ?.map { it.trim() }
                ?.filter { it.isNotBlank() }
                ?.toSet()
                .orEmpty(),
            credentialReference = connections.connectionSecretRef(tenantId, connectionId),
            updatedAt = connection.updatedAt,
        )
    }

    fun artifactSpecification(tenantId: String, specificationId: String): ArtifactCompatibilityReference? {
        val specification = artifacts.specificationReferenceMetadata(tenantId, specificationId) ?: return null
        // Specifications have no renderer or content hash, so those fields stay null and the
        // specification id also serves as the artifact id.
        return ArtifactCompatibilityReference(
            artifactId = specification.specificationId,
            tenantId = specification.tenantId,
            type = ArtifactCompatibilityReferenceType.SPECIFICATION,
            specificationId = specification.specificationId,
            artifactClass = specification.artifactClass,
            audience = specification.audience,
            rendererId = null,
            contentHash = null,
            storageKind = "HOST_ARTIFACT_REPOSITORY",
            recordedAt = specification.createdAt,
        )
    }

    fun renderedArtifact(tenantId: String, renderedArtifactId: String): ArtifactCompatibilityReference? {
        val rendered = artifacts.renderedArtifactReferenceMetadata(tenantId, renderedArtifactId) ?: return null
        // Rendered artifacts leave class and audience null but keep the source specification id,
        // which links them back to their specification.
        return ArtifactCompatibilityReference(
            artifactId = rendered.renderedArtifactId,
            tenantId = rendered.tenantId,
            type = ArtifactCompatibilityReferenceType.RENDERED_ARTIFACT,
            specificationId = rendered.specificationId,
            artifactClass = null,
            audience = null,
            rendererId = rendered.rendererId,
            contentHash = rendered.contentHash,
            storageKind = "HOST_ARTIFACT_REPOSITORY",
            recordedAt = rendered.renderedAt,
        )
    }
}
