/*
 * Removal result listing the removed model ids and whether the stored credential was removed.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RemoveProviderResponse(
    val providerId: String,
    val removedModelIds: List<String> = emptyList(),
    val credentialRemoved: Boolean = false,
)
