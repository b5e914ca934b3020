package app.host.hq

import app.shared.contracts.http.HqSnapshotSourceStateDto
import kotlinx.serialization.Serializable

/** How one snapshot source read went; detail names the failure class, never its message. */
@Serializable
data class FounderSnapshotSourceStatus(
    val source: String,
    val state: HqSnapshotSourceStateDto,
    val detail: String? = null,
)
