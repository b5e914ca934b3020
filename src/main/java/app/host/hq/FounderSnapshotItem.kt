package app.host.hq

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One line of a snapshot section, pointing at its evidence by evidenceId. */
@Serializable
data class FounderSnapshotItem(
    val title: String,
    val detail: String,
    val observedAt: Instant?,
    val evidenceRefs: List<String> = emptyList(),
)
