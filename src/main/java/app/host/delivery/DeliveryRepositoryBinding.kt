/*
 * Immutable value pairing a repository and worktree ID with claim IDs.
 */
package app.host.delivery

data class DeliveryRepositoryBinding(val repositoryId: String, val worktreeId: String, val claimIds: List<String>)
