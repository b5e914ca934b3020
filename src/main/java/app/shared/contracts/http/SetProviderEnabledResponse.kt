/*
 * Returns the provider id, its enabled flag and a Long revision.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class SetProviderEnabledResponse(
    val providerId: String,
    val enabled: Boolean,
    val revision: Long,
)
