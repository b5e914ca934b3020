/*
 * Catalogue summary of a module, with the version as one string and a capability count instead of
 * the capability list. lifecycleStatus has no backing field, so only lifecycle is serialized.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ModuleDefinitionSummaryDto(
    val id: String,
    val key: String,
    val name: String,
    val description: String,
    val category: ModuleCategoryDto,
    val provider: String,
    val connectorType: ConnectorTypeDto,
    val version: String,
    val lifecycle: ModuleLifecycleDto,
    val entitlementMode: EntitlementModeDto,
    val capabilityCount: Int,
) {
    /** Callers read the stored lifecycle_status under this name. */
    val lifecycleStatus: ModuleLifecycleDto get() = lifecycle
}
