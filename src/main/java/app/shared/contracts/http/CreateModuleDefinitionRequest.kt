package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Capability and module ids are assigned by the host; callers leave them blank. */
@Serializable
data class CreateModuleDefinitionRequest(
    val idempotencyKey: String,
    val key: String,
    val name: String,
    val description: String,
    val category: ModuleCategoryDto,
    val provider: String,
    val connectorType: ConnectorTypeDto,
    val version: ModuleVersionDto,
    val commercial: CommercialMetadataDto,
    val riskMetadata: String? = null,
    val capabilities: List<ModuleCapabilityDto> = emptyList(),
)
