/*
 * Holds one synced item's type, id, content hash, timestamp and tombstone flag.
 */
package app.host.remote.ops

import kotlinx.datetime.Instant

data class SyncChange(
    val type: String,
    val id: String,
    val contentHash: String,
    val timestamp: Instant,
    val tombstone: Boolean = false,
)
