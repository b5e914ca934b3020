/*
 * A tenant's catalogue view: the module projections plus three module counts.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CustomerCatalogueProjectionDto(
    val tenantId: String,
    val modules: List<CustomerCatalogueModuleProjectionDto>,
    val availableModuleCount: Int,
    val entitledModuleCount: Int,
    val connectedModuleCount: Int,
)
