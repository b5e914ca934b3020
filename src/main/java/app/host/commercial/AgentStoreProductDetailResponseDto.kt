/*
 * Serializable response holding one product plus its account and workspace ids, with defaults of
 * sixteen required fields, all present.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class AgentStoreProductDetailResponseDto(
    val accountId: String,
    val workspaceId: String,
    val workspaceType: StoreWorkspaceCustomerType,
    val product: AgentStoreProductDto,
    val requiredFieldCount: Int = 16,
    val allRequiredFieldsPresent: Boolean = true
)
