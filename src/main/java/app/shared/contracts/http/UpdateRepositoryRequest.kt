package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Null fields keep the stored value. */
@Serializable
data class UpdateRepositoryRequest(
    val displayName: String? = null,
    val remoteUrl: String? = null,
)
