/*
 * A registered repository with its path, display name and registration time, plus optional remote
 * URL, default branch and git status.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class RepositoryDto(
    val id: String,
    val canonicalPath: String,
    val displayName: String,
    val remoteUrl: String? = null,
    val defaultBranch: String? = null,
    val registeredAt: Instant,
    val gitStatus: RepoGitStatusDto? = null,
)
