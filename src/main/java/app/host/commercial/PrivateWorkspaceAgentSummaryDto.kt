/*
 * Serializable agent summary; its defaults classify it as a private workspace agent, not a store
 * product or publishable, with an empty tool list.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class PrivateWorkspaceAgentSummaryDto(
    val agentId: String,
    val name: String,
    val role: String,
    val category: StoreCommercialCategory = StoreCommercialCategory.PRIVATE_WORKSPACE_AGENT,
    val publisher: String = "CUSTOMER_WORKSPACE",
    val storeProduct: Boolean = false,
    val storePublishable: Boolean = false,
    val allowedTools: List<String> = emptyList(),
)
