/*
 * Full module definition: identity, category, provider, connector type, structured version,
 * lifecycle, commercial metadata, optional risk metadata and declared capabilities.
 * lifecycleStatus is a getter with no backing field, so the serializer neither writes nor reads
 * it; only lifecycle appears in JSON.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ModuleDefinitionDetailDto(
    val id: String,
    val key: String,
    val name: String,
    val description: String,
    val category: ModuleCategoryDto,
    val provider: String,
    val connectorType: ConnectorTypeDto,
    val version: ModuleVersionDto,
    val lifecycle: ModuleLifecycleDto,
    val commercial: CommercialMetadataDto,
    val riskMetadata: String? = null,
    val declaredCapabilities: List<ModuleCapabilityDto> = emptyList(),
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    /** Callers read the stored lifecycle_status under this name. */
    val lifecycleStatus: ModuleLifecycleDto get() = lifecycle
}
