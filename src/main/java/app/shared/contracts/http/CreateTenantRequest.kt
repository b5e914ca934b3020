package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A null [workspaceId] means the host's current workspace. */
@Serializable
data class CreateTenantRequest(
    val idempotencyKey: String,
    val key: String,
    val displayName: String,
    val workspaceId: String? = null,
    val isDefault: Boolean = false,
)
