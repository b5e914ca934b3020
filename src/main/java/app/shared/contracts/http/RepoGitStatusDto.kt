/*
 * Git working-tree status: branch, head commit, clean flag, and counts of untracked and modified
 * files.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RepoGitStatusDto(
    val currentBranch: String? = null,
    val headSha: String? = null,
    val clean: Boolean,
    val untrackedFiles: Int = 0,
    val modifiedFiles: Int = 0,
)
