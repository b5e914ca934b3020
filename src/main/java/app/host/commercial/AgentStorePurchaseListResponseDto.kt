/*
 * Serializable payload that returns a list of purchase records alongside an account id, a
 * workspace id and a workspace customer type.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class AgentStorePurchaseListResponseDto(
    val accountId: String,
    val workspaceId: String,
    val workspaceType: StoreWorkspaceCustomerType,
    val purchases: List<AgentStorePurchaseRecordDto>,
)
