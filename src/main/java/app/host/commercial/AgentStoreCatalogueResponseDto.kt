/*
 * Serializable catalogue response for one account's workspace and requested surface, carrying
 * products, private workspace agents and commercial category boundaries.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Decoding input that omits crossDeviceDiscoveryConsistent yields true; every other property lacks
 * a default, so omitting it fails decoding.
 */
@Serializable
data class AgentStoreCatalogueResponseDto(
    val accountId: String,
    val workspaceId: String,
    val workspaceName: String,
    val workspaceType: StoreWorkspaceCustomerType,
    val requestedSurface: String,
    val crossDeviceDiscoveryConsistent: Boolean = true,
    val products: List<AgentStoreProductDto>,
    val privateWorkspaceAgents: List<PrivateWorkspaceAgentSummaryDto>,
    val distinctCommercialBoundaries: List<ExcludedCommercialCategoryBoundaryDto>,
)
