package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** What one caller may see: conversations, evidence, rows and the single dataset granted. */
@Serializable
data class RichDataAccessContext(
    val tenantId: String,
    val companyId: String,
    val userId: String,
    val permissionVersion: String,
    val conversationIds: Set<String>,
    val evidenceIds: Set<String> = emptySet(),
    val rowIds: Set<String> = emptySet(),
    val dataset: RichDataReferenceDto? = null,
)
