package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/** One record of a holdout evaluation opening: which candidate version, against which corpus,
 * requested by whom, and when. */
@Serializable
public data class HoldoutUsageEntry(
    val executiveId: String,
    val candidateVersion: String,
    val corpusSha256: String,
    val requester: String,
    val openedAt: String,
)
