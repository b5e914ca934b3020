/*
 * A tenant with an id, a key and a display name; workspaceId is optional and isDefault defaults to
 * false.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class TenantDto(
    val id: String,
    val key: String,
    val displayName: String,
    val workspaceId: String? = null,
    val isDefault: Boolean = false,
    val createdAt: Instant,
    val updatedAt: Instant,
)
