package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A user's saved view of one message; [revision] counts stored writes (0 before the first). */
@Serializable
data class RichDataSavedStateDto(
    val tenantId: String,
    val companyId: String,
    val userId: String,
    val permissionVersion: String,
    val message: RichDataMessageDto,
    val revision: Long = 0,
)
