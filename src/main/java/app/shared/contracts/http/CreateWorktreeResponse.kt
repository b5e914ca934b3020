/*
 * Returns the created worktree's id and its canonical path.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CreateWorktreeResponse(
    val worktreeId: String,
    val canonicalPath: String,
)
