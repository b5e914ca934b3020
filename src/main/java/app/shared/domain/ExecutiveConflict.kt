package app.shared.domain

import kotlinx.serialization.Serializable

/** Executives holding different positions on one topic; cross-domain conflicts escalate to COLTER. */
@Serializable
data class ExecutiveConflict(
    val conflictId: String,
    val objectiveId: String? = null,
    val topic: String,
    val parties: List<String>,
    val proposedPositions: Map<String, String> = emptyMap(),
    val evidence: Map<String, List<String>> = emptyMap(),
    val crossDomain: Boolean = false,
    val escalateTo: String? = null,
    val status: ConflictStatus = ConflictStatus.OPEN,
    val traceId: String,
) {
    /**
     * Alias of topic; computed, not serialized. Nothing here sets escalateTo from crossDomain;
     * both are stored as given.
     */
    val domain: String get() = topic
}
