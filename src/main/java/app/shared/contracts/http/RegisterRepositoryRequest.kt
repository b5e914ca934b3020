/*
 * Registers a repository by canonical path; display name and remote URL are optional.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRepositoryRequest(
    val canonicalPath: String,
    val displayName: String? = null,
    val remoteUrl: String? = null,
)
