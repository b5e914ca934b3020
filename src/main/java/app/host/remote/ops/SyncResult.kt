/*
 * Bundles a batch of sync changes, the next cursor and an optional error.
 */
package app.host.remote.ops

data class SyncResult(
    val changes: List<SyncChange>,
    val newCursor: String,
    val errorMessage: String?
)
