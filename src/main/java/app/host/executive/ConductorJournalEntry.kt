package app.host.executive

import kotlinx.serialization.Serializable

/**
 * Journal entry recording a stage transition with its context.
 */
@Serializable
data class ConductorJournalEntry(
    val entryId: String,
    val tenantId: String,
    val itemId: String,
    val fromStage: ConductorStage?,
    val toStage: ConductorStage,
    val runState: ConductorRunState,
    val actorId: String,
    /** Plain-English explanation of the transition. */
    val plainEnglishNote: String,
    /** Evidence references. May be empty. */
    val evidenceRefs: List<String>,
    val occurredAt: String,
)
